package uz.neuraai.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.SiteStub;

/**
 * The README's start (mvn -q test -Dtest=Start): the host's part and no more. It starts the
 * stand-in site with a home page, creates MainActivity as the launcher would, hands the start URL
 * to the activity's WebViewClient as the WebView engine would, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SiteStub.start().put("/", "text/html; charset=utf-8",
            "<!doctype html><title>Yaqinda</title><h1>Xush kelibsiz!</h1>");
        // A launcher intent carries no url extra, so "/" is loaded.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String url = shadowOf(app.web).getLastLoadedUrl();
        // Robolectric runs no WebView engine, so the start URL is handed to the client directly.
        WebResourceResponse page = shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, new Get(url));
        // "charset=utf-8" gives encoding "utf-8" here; new String needs it to be non-null.
        System.out.println("MainActivity opens " + url + " and shows (" + page.getMimeType() + "):\n"
            + new String(SiteCache.readAll(page.getData()), page.getEncoding()));
    }
}
