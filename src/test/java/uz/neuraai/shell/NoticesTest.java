/*
 * Tests the background notice path against SiteStub. One test schedules the job, runs
 * NoticeService by hand, waits for it to finish, then checks the shown notification and the page
 * saved to disk. The other breaks the HTTPS proxy port to show that the "last" and "synced" prefs
 * change only after a complete successful pass.
 */
package uz.neuraai.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    private final Application c = RuntimeEnvironment.getApplication();

    /**
     * Polls every 50 ms up to 300 times, about 15 s. A condition that never becomes true fails the
     * assertion instead of hanging.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void scheduledJobShowsNoticesAndSyncsChangedPages() throws Exception {
        SiteStub site = SiteStub.start();
        site.notice(Notices.device(c), 42, "Yangi xabar", "Salom", "/xabar/42", "");
        site.put("/yangilik", "text/html", "<p>Yangilik</p>");
        // Only checks that the job targets NoticeService. The job is then run directly with null
        // params, which are only handed back to jobFinished.
        Notices.schedule(c);
        assertEquals(NoticeService.class.getName(),
            c.getSystemService(JobScheduler.class).getPendingJob(Notices.JOB_ID).getService().getClassName());
        NoticeService service = Robolectric.setupService(NoticeService.class);
        assertTrue(service.onStartJob(null));
        // onStartJob returns at once, so the test waits for the worker thread to call jobFinished.
        await(() -> shadowOf(service).getIsJobFinished());
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(42);
        assertEquals("Yangi xabar", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/xabar/42", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        // sync saved "/yangilik" on disk under the language key "uz".
        assertArrayEquals("<p>Yangilik</p>".getBytes("UTF-8"), (byte[]) SiteCache.readDisk(c, "/yangilik", "uz")[1]);
    }

    @Test
    public void lastAndSyncedMoveOnlyAfterAWholePass() throws Exception {
        SiteStub site = SiteStub.start();
        site.notice(Notices.device(c), 7, "a", "", "/", "");
        site.notice(Notices.device(c), 9, "b", "", "/", "call");
        site.put("/bor", "text/html", "bor");
        SharedPreferences p = Notices.prefs(c);
        // Port 1 makes every HTTPS connection fail. fetchAndShow then throws IOException, and sync
        // in the finally block fails too before the port is restored.
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        try {
            Notices.fetchAndShow(c);
            fail("the site is out of reach");
        } catch (IOException expected) {
        } finally {
            Notices.sync(c);
            System.setProperty("https.proxyPort", port);
        }
        // Neither failed pass wrote "last" or "synced".
        assertFalse(p.contains("last") || p.contains("synced"));
        Notices.fetchAndShow(c);
        // With notices 7 and 9 queued, a full poll stores the highest id, 9.
        assertEquals(9, p.getLong("last", 0));
        // Seconds, the same unit the "synced" value is compared in.
        long before = System.currentTimeMillis() / 1000;
        Notices.sync(c);
        assertTrue(p.getLong("synced", 0) >= before);
    }
}
