// Stand-in for androidx.webkit.WebViewCompat: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.webkit;

import android.content.Context;

public final class WebViewCompat {
    public interface WebViewStartUpCallback {}

    public static void b(WebViewStartUpConfig config, WebViewStartUpCallback callback, Context context) {}
}
