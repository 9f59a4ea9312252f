/*
 * Implements WebResourceRequest with fixed answers: a main-frame GET with no redirect and no
 * gesture. Each call returns a new empty header map, so intercept sees no request headers from it.
 */
package uz.neuraai.shell;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A main-frame GET as the WebView engine hands it to the WebViewClient. */
final class Get implements WebResourceRequest {
    private final Uri url;

    Get(String url) {
        this.url = Uri.parse(url);
    }

    public Uri getUrl() { return url; }
    public boolean isForMainFrame() { return true; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return false; }
    public String getMethod() { return "GET"; }
    public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
}
