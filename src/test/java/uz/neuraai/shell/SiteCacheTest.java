/*
 * Unit tests for SiteCache's rules. They cover which URLs and methods it caches, null answers for
 * requests it leaves to the WebView, and language-keyed disk copies against language-free files.
 * They also check how content types split into MIME type and encoding, and how trim deletes oldest
 * files first.
 */
package uz.neuraai.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class SiteCacheTest {
    private final Application c = RuntimeEnvironment.getApplication();

    /**
     * Runs intercept as a GET with empty headers and the agent "test".
     */
    private WebResourceResponse get(String url) {
        return SiteCache.intercept(c, Uri.parse(url), "GET", new HashMap<String, String>(), "test");
    }

    @Test
    public void downloadsAccountsPaymentsAndOtherSitesAreNotCached() {
        // Each of these paths must be uncacheable. A listing with a query string stays cacheable.
        for (String p : new String[]{"/ilova.apk", "/yuklab/1", "/admin/", "/api/ilova/xabar/1", "/api/jsxato",
                "/tolov/3", "/api/tolov", "/profil/chiqish", "/hamyon"})
            assertFalse(p, SiteCache.cacheable(Uri.parse(Notices.HOST + p)));
        assertTrue(SiteCache.cacheable(Uri.parse(Notices.HOST + "/elonlar?sahifa=2")));
        assertNull(get("https://boshqa.example/"));
        // POST gets null even with null headers, so intercept rejects the method without reading
        // the headers.
        assertNull(SiteCache.intercept(c, Uri.parse(Notices.HOST + "/"), "POST", null, "test"));
    }

    @Test
    public void rejectedPageGoesBackToTheWebViewUncached() throws Exception {
        // Nothing is put, so "/yoq" gets a 404. intercept returns null and nothing is written to
        // disk.
        SiteStub.start();
        assertNull(get(Notices.HOST + "/yoq"));
        assertNull(SiteCache.readDisk(c, "/yoq", "uz"));
    }

    @Test
    public void languageFreeFilesComeFromDiskFirstForEveryLanguage() throws Exception {
        SiteStub site = SiteStub.start();
        site.put("/static/app.js", "application/javascript", "v1");
        site.put("/", "text/html", "uz");
        // The lang cookie picks the language key that pages are stored under.
        CookieManager.getInstance().setCookie(Notices.HOST, "lang=uz");
        get(Notices.HOST + "/static/app.js");
        get(Notices.HOST + "/");
        // After v1 and the "uz" home page are saved, the site moves to v2 and the language to
        // "ru". The script still comes back as v1 from disk and is readable under "ru", since
        // /static/ files ignore language. "/" has no "ru" copy.
        site.put("/static/app.js", "application/javascript", "v2");
        CookieManager.getInstance().setCookie(Notices.HOST, "lang=ru");
        assertEquals("v1", new String(SiteCache.readAll(get(Notices.HOST + "/static/app.js").getData()), "UTF-8"));
        assertNotNull(SiteCache.readDisk(c, "/static/app.js", "ru"));
        assertNull(SiteCache.readDisk(c, "/", "ru"));
    }

    @Test
    public void respondSplitsCharsetAndDefaultsTextToUtf8() {
        // The charset parameter becomes the encoding. Text-like types without one, such as JSON,
        // default to utf-8, and images get null.
        WebResourceResponse r = SiteCache.respond(new byte[0], "text/html; charset=windows-1251");
        assertEquals("text/html", r.getMimeType());
        assertEquals("windows-1251", r.getEncoding());
        assertEquals("utf-8", SiteCache.respond(new byte[0], "application/json").getEncoding());
        assertNull(SiteCache.respond(new byte[0], "image/png").getEncoding());
    }

    @Test
    public void trimDeletesOldestFirstDownToFourFifths() throws Exception {
        // 60 + 200 + 50 = 310 MiB, with modification times 1000, 2000 and 3000. Deleting old alone
        // leaves 250 MiB, still too much. Deleting mid too leaves 50 MiB, so fresh survives.
        File old = sized("old", 60, 1000), mid = sized("mid", 200, 2000), fresh = sized("fresh", 50, 3000);
        SiteCache.trim(c);
        assertFalse(old.exists() || mid.exists());
        assertTrue(fresh.exists());
    }

    private File sized(String name, long mib, long modified) throws Exception {
        File f = new File(SiteCache.dir(c), name);
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        // mib << 20 converts MiB to bytes, for example 60 << 20 = 62914560. setLength sets the
        // size without writing any content.
        r.setLength(mib << 20);
        r.close();
        // Times are in milliseconds since the epoch. Only their order matters for trim.
        f.setLastModified(modified);
        return f;
    }
}
