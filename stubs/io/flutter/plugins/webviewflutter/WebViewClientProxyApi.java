// Stand-in for the webview_flutter plugin's WebViewClientProxyApi: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class WebViewClientProxyApi {
    public static class WebViewClientCompatImpl {
        public static void p(WebViewClientCompatImpl client, WebView view, ClientCertRequest request) {}
        public static void A(WebViewClientCompatImpl client, WebView view, WebResourceRequest request) {}
    }

    public static class WebViewClientImpl {
        public static void s(WebViewClientImpl client, WebView view, WebResourceRequest request) {}
        public static void j(WebViewClientImpl client, WebView view, ClientCertRequest request) {}
    }
}
