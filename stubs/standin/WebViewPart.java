/*
 * Stand-in for the WebView's engine, which Robolectric does not run: for what MainActivity last
 * asked its WebView to load, it calls the clients as a WebView would (onPageStarted, the main-frame
 * request through shouldInterceptRequest, onReceivedHttpError, onPageFinished), and follows the
 * activity's next loadUrl when the load ended in a 204. It runs no page script.
 */
package standin;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class WebViewPart {
    private WebViewPart() {}

    public static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/html"); }
        };
    }

    /** Loads what the WebView was last asked for; returns the main frame's text as served, or null where the WebView would load it itself. */
    public static String load(WebView web) throws IOException {
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        for (int hop = 0; hop < 10; hop++) {
            String url = shadow.getLastLoadedUrl();
            client.onPageStarted(web, url, null);
            WebResourceRequest request = request(url, true);
            WebResourceResponse response = client.shouldInterceptRequest(web, request);
            byte[] body = response == null ? null : response.getData().readAllBytes();
            if (response != null && response.getStatusCode() >= 400) client.onReceivedHttpError(web, request, response);
            client.onPageFinished(web, url);
            shadowOf(Looper.getMainLooper()).idle();
            if (response == null || response.getStatusCode() != 204 || url.equals(shadow.getLastLoadedUrl()))
                return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }
        throw new IOException("Too many loads");
    }
}
