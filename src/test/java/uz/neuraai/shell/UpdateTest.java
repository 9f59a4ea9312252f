/*
 * Tests the update path. A download listener call for an .apk fetches the file through SiteStub
 * and commits a PackageInstaller session, and a PDF triggers nothing. The test waits for the
 * commit broadcast and runs the main looper so UpdateReceiver's toast appears. Separately,
 * UpdateReceiver is fed each install status directly.
 */
package uz.neuraai.shell;

import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import site.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application c = RuntimeEnvironment.getApplication();

    @Test
    public void apkLinkInstallsThroughPackageInstaller() throws Exception {
        SiteStub site = SiteStub.start();
        site.put("/yuklab/ilova.apk", "application/vnd.android.package-archive", new byte[]{'P', 'K', 3, 4});
        site.put("/hujjat.pdf", "application/pdf", "%PDF");
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadListener download = shadowOf(app.web).getDownloadListener();
        // The PDF is dropped by the listener. The .apk is fetched and installed on a background
        // thread.
        download.onDownloadStart(Notices.HOST + "/hujjat.pdf", "", "", "application/pdf", 4);
        download.onDownloadStart(Notices.HOST + "/yuklab/ilova.apk", "", "", "application/vnd.android.package-archive", 4);
        // The test waits for the commit broadcast, then sleeps 500 ms so a stray second broadcast
        // would also arrive. Idling the main looper then runs the receiver.
        NoticesTest.await(() -> !shadowOf(c).getBroadcastIntents().isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast and one session, so the PDF produced neither.
        assertEquals(1, shadowOf(c).getBroadcastIntents().size());
        assertEquals(1, c.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Robolectric reports the commit without a status extra, which UpdateReceiver reads as a failure.
        assertEquals("Yangilab bo‘lmadi", ShadowToast.getTextOfLatestToast());
        // A missing file gets a 404, so install stops before creating a second session.
        app.install(Notices.HOST + "/yuklab/yoq.apk");
        assertEquals(1, c.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void receiverConfirmsToastsFailuresAndKeepsQuietOnAbortAndSuccess() {
        // Pending user action starts the installer's confirm intent with FLAG_ACTIVITY_NEW_TASK.
        Intent confirm = new Intent(Intent.ACTION_VIEW);
        new UpdateReceiver().onReceive(c, new Intent().putExtra(EXTRA_STATUS,
            PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An abort or a success shows no toast.
        new UpdateReceiver().onReceive(c, new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        new UpdateReceiver().onReceive(c, new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(0, ShadowToast.shownToastCount());
        // Any other failure shows the toast, with the status message appended after ": ".
        new UpdateReceiver().onReceive(c, new Intent().putExtra(EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "imzo mos emas"));
        assertEquals("Yangilab bo‘lmadi: imzo mos emas", ShadowToast.getTextOfLatestToast());
    }
}
