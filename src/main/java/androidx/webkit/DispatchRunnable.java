/*
 * Defers a call until run on whatever executor receives this Runnable, so the three captured
 * values and the selector are fixed at construction and read only when run executes. The switch
 * casts each stored value to the type its chosen target expects and passes them in stored order. A
 * value that does not match the selected branch fails only at run time, with a ClassCastException.
 */
package androidx.webkit;

import android.content.Context;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.work.WorkerParameters;
import androidx.work.impl.Processor;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkerWrapper;

import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import java.io.InputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

// Runs one of several captured callbacks, selected by kind.
public final class DispatchRunnable implements Runnable {
    /**
     * Read only inside run. Values 0 through 6 each pick one fixed target, and every other value,
     * including negatives and 7 or higher, reaches the default branch.
     */
    public final int kind;
    /**
     * Kept as Object so one class can carry the arguments of every branch. Each of first, second
     * and third is cast separately per branch, so their meaning depends entirely on kind.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The selector comes last here, after the three values it governs. Passing values in an order
     * that differs from the branch's casts is not caught until run.
     */
    public DispatchRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every branch passes first, second, third in that order and discards any result, since
        // run returns void.
        switch (this.kind) {
            case 0:
                WebViewCompat.b((WebViewStartUpConfig) this.first, (WebViewCompat.WebViewStartUpCallback) this.second, (Context) this.third);
                break;
            case 1:
                Processor.c((Processor) this.first, (J0.a) this.second, (WorkerWrapper) this.third);
                break;
            case 2:
                WorkLauncherImpl.a((WorkLauncherImpl) this.first, (StartStopToken) this.second, (WorkerParameters.RuntimeExtras) this.third);
                break;
            case 3:
                WebViewClientProxyApi.WebViewClientCompatImpl.p((WebViewClientProxyApi.WebViewClientCompatImpl) this.first, (WebView) this.second, (ClientCertRequest) this.third);
                break;
            case 4:
                WebViewClientProxyApi.WebViewClientCompatImpl.A((WebViewClientProxyApi.WebViewClientCompatImpl) this.first, (WebView) this.second, (WebResourceRequest) this.third);
                break;
            case 5:
                WebViewClientProxyApi.WebViewClientImpl.s((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, (WebResourceRequest) this.third);
                break;
            case 6:
                WebViewClientProxyApi.WebViewClientImpl.j((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, (ClientCertRequest) this.third);
                break;
            // Catches any kind outside 0 to 6, so a mistyped selector silently lands here instead
            // of failing at the switch.
            default:
                ExternalParser.c((ExternalParser) this.first, (InputStream) this.second, (Metadata) this.third);
                break;
        }
    }
}
