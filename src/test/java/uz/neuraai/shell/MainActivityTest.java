/*
 * Robolectric tests that play the WebView engine's part for MainActivity. They call the activity's
 * client, JavaScript bridge and permission callback directly. Each test starts SiteStub with only
 * a home page, builds the activity, and checks loaded URLs, the served bytes, prefs and the
 * scheduled jobs.
 */
package uz.neuraai.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application c = RuntimeEnvironment.getApplication();
    private SiteStub site;
    private MainActivity app;

    @Before
    public void launch() throws Exception {
        // start empties the pages from earlier tests, so each test begins with only "/" on the
        // site.
        site = SiteStub.start();
        site.put("/", "text/html; charset=utf-8", "<h1>Bosh sahifa</h1>");
        // setup runs create, start and resume, so onCreate has already loaded HOST + "/" before
        // any assertion.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends a Get for HOST + path through the activity's client and decodes the body as UTF-8.
     * Gives null when intercept lets the WebView load the request itself.
     */
    private String show(String path) throws Exception {
        WebResourceResponse r = shadowOf(app.web).getWebViewClient()
            .shouldInterceptRequest(app.web, new Get(Notices.HOST + path));
        return r == null ? null : new String(SiteCache.readAll(r.getData()), "UTF-8");
    }

    @Test
    public void opensTheSiteThroughTheCache() throws Exception {
        assertEquals(Notices.HOST + "/", shadowOf(app.web).getLastLoadedUrl());
        assertTrue(app.web.getSettings().getJavaScriptEnabled());
        assertTrue(Notices.prefs(c).getString("ua", "").endsWith(" YaqindaApp/1.0.7"));
        assertEquals("<h1>Bosh sahifa</h1>", show("/"));
    }

    @Test
    public void offlineFallsBackToDiskThenBundledAssets() throws Exception {
        // Order matters here. Offline with nothing on disk gives the bundled page. Back online,
        // "/" is fetched and kept. The site then changes to "Yangi", but offline again still gives
        // "Bosh sahifa", which proves the answer comes from disk and not the network.
        ShadowConnectivityManager cm = shadowOf(c.getSystemService(ConnectivityManager.class));
        // The original network info is kept so it can be restored between the offline steps.
        NetworkInfo net = c.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        cm.setActiveNetworkInfo(null);
        assertTrue(show("/").contains("<h1>Yaqinda</h1>"));
        cm.setActiveNetworkInfo(net);
        assertEquals("<h1>Bosh sahifa</h1>", show("/"));
        site.put("/", "text/html", "<h1>Yangi</h1>");
        cm.setActiveNetworkInfo(null);
        assertEquals("<h1>Bosh sahifa</h1>", show("/"));
    }

    @Test
    public void failedMainFrameLoadShowsOfflinePage() {
        // The error callback is called directly with a DNS failure for the main page.
        shadowOf(app.web).getWebViewClient().onReceivedError(app.web, WebViewClient.ERROR_HOST_LOOKUP,
            "net::ERR_NAME_NOT_RESOLVED", Notices.HOST + "/");
        assertEquals(Notices.OFFLINE_HTML, shadowOf(app.web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void notificationOpensItsUrl() throws Exception {
        // Notification id 5 carries "/buyurtma/5". Its content intent is rebuilt from the shadow
        // and used to launch a fresh activity.
        Notices.show(c, 5, "Buyurtma", "Tayyor", "/buyurtma/5", false);
        Intent tap = shadowOf(shadowOf(c.getSystemService(NotificationManager.class)).getNotification(5)
            .contentIntent).getSavedIntent();
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(Notices.HOST + "/buyurtma/5", shadowOf(open.get().web).getLastLoadedUrl());
        // newIntent on a running activity goes through onNewIntent and loads the new extra.
        open.newIntent(new Intent(c, MainActivity.class).putExtra("url", "/xabarlar"));
        assertEquals(Notices.HOST + "/xabarlar", shadowOf(open.get().web).getLastLoadedUrl());
    }

    @Test
    public void pageOptsInAndOut() {
        // The bridge object registered as "Ilova" is the activity itself.
        MainActivity ilova = (MainActivity) shadowOf(app.web).getJavascriptInterface("Ilova");
        JobScheduler js = c.getSystemService(JobScheduler.class);
        assertEquals("default", ilova.permission());
        ilova.subscribe();
        // A request is made, so the Android 13+ branch of subscribe ran.
        assertEquals(Notices.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted in the shadow first, so permission() reports "granted" once
        // the callback is delivered by hand.
        shadowOf(c).grantPermissions(Notices.POST_NOTIFICATIONS);
        app.onRequestPermissionsResult(1, new String[]{Notices.POST_NOTIFICATIONS},
            new int[]{PackageManager.PERMISSION_GRANTED});
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(Notices.JOB_ID, jobs.get(0).getId());
        assertTrue(jobs.get(0).isPeriodic() && ilova.subscribed());
        assertEquals("granted", ilova.permission());
        // After every job is cancelled, a new activity reschedules it from the "subscribed" flag
        // in prefs.
        js.cancelAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, js.getAllPendingJobs().size());
        // unsubscribe clears the flag and cancels the job, leaving no pending jobs.
        ilova.unsubscribe();
        assertTrue(js.getAllPendingJobs().isEmpty());
        assertFalse(ilova.subscribed());
    }

    @Test
    public void refusalLeavesPermissionDeniedAndAsksOnce() {
        MainActivity ilova = (MainActivity) shadowOf(app.web).getJavascriptInterface("Ilova");
        // This is the first subscribe, so it requests the permission and the denial is then
        // delivered.
        ilova.subscribe();
        app.onRequestPermissionsResult(1, new String[]{Notices.POST_NOTIFICATIONS},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", ilova.permission());
        assertFalse(ilova.subscribed());
        // A second activity's subscribe requests nothing, because "asked" is already stored in
        // prefs.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity) shadowOf(again.web).getJavascriptInterface("Ilova")).subscribe();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
