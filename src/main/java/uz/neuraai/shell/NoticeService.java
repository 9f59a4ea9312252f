/*
 * Runs the periodic Notices work on a new thread: fetchAndShow first, then sync. Each step has its
 * own try, so a failed notice poll still lets the sync run. onStartJob returns true because the
 * work continues after it returns. jobFinished(params, false) runs after both steps and asks for
 * no retry.
 */
package uz.neuraai.shell;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Notices.schedule ishga tushiradigan davriy ish: xabarlar, keyin kesh yangilanishi. */
public class NoticeService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Notices.fetchAndShow(NoticeService.this);
                } catch (Exception ignored) {}
                try {
                    Notices.sync(NoticeService.this);
                } catch (Exception ignored) {}
                jobFinished(params, false);
            }
        }.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
