/*
 * Shows the site in one WebView and hands each of its requests to SiteCache.intercept, using the
 * default user agent plus an app tag that is also saved in prefs so install can reuse it. Pages
 * talk to the app through the "Ilova" JavaScript bridge. The bridge reports device id, permission
 * and subscription state, and turns the Notices job on or off. Both launcher and notification
 * intents go through open, which loads HOST plus an optional "url" path. Only .apk downloads from
 * the site's own host are fetched, on a separate thread, and handed to PackageInstaller.
 */
package uz.neuraai.shell;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.OutputStream;

/** Saytni to‘liq ekranli WebView’da ochadi; so‘rovlar SiteCache orqali o‘tadi. */
public class MainActivity extends Activity {
    /**
     * Package-visible field; the tests reach its client, bridge, download listener and last loaded
     * URL through it.
     */
    WebView web;

    /**
     * True only when the host equals HOST_NAME exactly: a subdomain, another host, or a URL with
     * no host (getHost gives null) all give false.
     */
    static boolean ours(String url) {
        return Notices.HOST_NAME.equals(Uri.parse(url).getHost());
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // The agent is built once per onCreate and captured by the client below, so every
        // intercepted request sends the same string. install reads it back from prefs under "ua".
        final String ua = s.getUserAgentString() + " YaqindaApp/1.0.7";
        s.setUserAgentString(ua);
        Notices.prefs(this).edit().putString("ua", ua).apply();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // When intercept returns null, the WebView loads the request itself. The tests
                // show this for another host, for POST and for a page the site rejects.
                return SiteCache.intercept(MainActivity.this, r.getUrl(), r.getMethod(),
                    r.getRequestHeaders(), ua);
            }

            @Override
            public void onReceivedError(WebView v, int code, String description, String url) {
                // The offline page is loaded with HOST + "/" as base, so its relative links
                // resolve against the site. The failing URL is passed as the history URL.
                v.loadDataWithBaseURL(Notices.HOST + "/", Notices.OFFLINE_HTML, "text/html", "utf-8", url);
            }
        });
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String agent, String disposition,
                                        String mime, long length) {
                // Any other download, such as a PDF or a file from another host, is ignored and
                // nothing is fetched.
                if (!ours(url) || !Uri.parse(url).getPath().endsWith(".apk")) return;
                // The fetch is blocking network I/O and this callback arrives on the UI thread,
                // where Android forbids network calls.
                new Thread() {
                    @Override
                    public void run() {
                        install(url);
                    }
                }.start();
            }
        });
        // Only methods marked @JavascriptInterface are callable from page script as window.Ilova.
        web.addJavascriptInterface(this, "Ilova");
        setContentView(web);
        // Rescheduling on every launch while subscribed brings back a job that was cancelled. The
        // test cancels all jobs, opens a new activity and finds one job again.
        if (Notices.subscribed(this)) Notices.schedule(this);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent, for example a tapped
        // notification, instead of the launch intent.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String url = intent.getStringExtra("url");
        // The extra must be a path starting with "/": "/buyurtma/5" loads HOST + "/buyurtma/5",
        // and no extra loads HOST + "/".
        web.loadUrl(Notices.HOST + (url != null ? url : "/"));
    }

    /** Yangi versiya .apk faylini PackageInstaller sessiyasiga yozadi; natija UpdateReceiver’ga. */
    void install(String url) {
        // fetch signals failure with null or the NOT_OK marker, compared by identity next.
        // Otherwise r[1] holds the body bytes.
        Object[] r = SiteCache.fetch(this, url, null, Notices.prefs(this).getString("ua", null), 30000);
        // On failure no session is created, as UpdateTest checks with a missing .apk.
        if (r == null || r == SiteCache.NOT_OK) return;
        byte[] apk = (byte[]) r[1];
        // Any exception in this block ends the install without feedback. Only a committed session
        // leads to an UpdateReceiver broadcast.
        try {
            PackageInstaller pi = getPackageManager().getPackageInstaller();
            // The session id doubles as the PendingIntent request code, so each session gets its
            // own broadcast intent even with FLAG_UPDATE_CURRENT.
            int id = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = pi.openSession(id);
            // The whole file is written at offset 0 with its exact length. fsync runs before close
            // so the bytes are on disk before commit.
            OutputStream o = session.openWrite("ilova.apk", 0, apk.length);
            try {
                o.write(apk);
                session.fsync(o);
            } finally {
                o.close();
            }
            // FLAG_MUTABLE lets the installer add EXTRA_STATUS and related extras to the broadcast
            // intent, which UpdateReceiver reads.
            session.commit(PendingIntent.getBroadcast(this, id, new Intent(this, UpdateReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            session.close();
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String device() {
        return Notices.device(this);
    }

    @JavascriptInterface
    public String permission() {
        return Notices.permission(this);
    }

    @JavascriptInterface
    public boolean subscribed() {
        return Notices.subscribed(this);
    }

    /**
     * Bridge calls arrive on a WebView background thread, which is why the permission request is
     * posted to the UI thread.
     */
    @JavascriptInterface
    public void subscribe() {
        // If permission is already granted, subscription starts at once. Otherwise only Android
        // 13+ asks, and only once ever: "asked" is stored before the dialog, so after a refusal
        // later calls do nothing. Below 13 a non-granted state changes nothing.
        if ("granted".equals(Notices.permission(this))) {
            subscribeNow();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !Notices.prefs(this).getBoolean("asked", false)) {
            Notices.prefs(this).edit().putBoolean("asked", true).apply();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The request code 1 is not checked in onRequestPermissionsResult.
                    requestPermissions(new String[]{Notices.POST_NOTIFICATIONS}, 1);
                }
            });
        }
    }

    @JavascriptInterface
    public void unsubscribe() {
        // "asked" is left as it is, so unsubscribing and subscribing again never shows the dialog
        // a second time.
        Notices.prefs(this).edit().putBoolean("subscribed", false).apply();
        Notices.cancel(this);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the first result counts. An empty result array, as for an interrupted request,
        // leaves the subscription off.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) subscribeNow();
    }

    private void subscribeNow() {
        Notices.prefs(this).edit().putBoolean("subscribed", true).apply();
        Notices.schedule(this);
    }
}
