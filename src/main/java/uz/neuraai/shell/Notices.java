/*
 * Holds the app's notification and background-sync helpers, all sharing one private preferences
 * file. schedule and cancel add and remove a persisted NoticeService job under JOB_ID. sync asks
 * the server which site paths changed since a stored mark, downloads them through SiteCache and
 * then stores the new mark. fetchAndShow polls for messages addressed to this install's random
 * device id, posts each one through show and remembers the highest id seen, while permission
 * reports notification access as "granted", "denied" or "default".
 */
package uz.neuraai.shell;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notices {
    private Notices() {}

    /**
     * HOST is prefixed to every request path here and in SiteCache; HOST_NAME is the same host
     * without the scheme.
     */
    static final String HOST = "https://site.example";
    static final String HOST_NAME = "site.example";
    static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    static final String CHANNEL = "xabarlar";
    /**
     * schedule and cancel both use this id, so scheduling again replaces the existing job rather
     * than adding a second one.
     */
    static final int JOB_ID = 7001;
    /**
     * A self-contained page with no external resources; its button goes back in history and
     * reloads 300 ms later.
     */
    static final String OFFLINE_HTML =
        "<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>body{font-family:sans-serif;display:flex;flex-direction:column;align-items:center;"
            + "justify-content:center;height:90vh;margin:0;color:#1f2937;text-align:center;padding:0 24px}"
            + "button{margin-top:18px;padding:12px 28px;border:0;border-radius:12px;background:#2563eb;"
            + "color:#fff;font-size:16px}</style></head><body>"
            + "<div style='font-size:48px'>\uD83D\uDCF6</div><h2>Internet yo‘q</h2>"
            + "<p>Internetga ulanib, qayta urinib ko‘ring.<br>Нет интернета — проверьте подключение.</p>"
            + "<button onclick='history.back();setTimeout(function(){location.reload()},300)'>Qayta urinish</button>"
            + "</body></html>";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ilova", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first-time callers cannot each generate and store a different id.
     * The 16 random bytes become 32 lowercase hex characters, with & 0xff keeping each byte in
     * 0–255 so it prints as exactly two digits.
     */
    static synchronized String device(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString("device", null);
        if (id == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            id = sb.toString();
            p.edit().putString("device", id).apply();
        }
        return id;
    }

    static boolean subscribed(Context c) {
        return prefs(c).getBoolean("subscribed", false);
    }

    /**
     * Returns "granted" only when notifications are enabled and, on Android 13 and later,
     * POST_NOTIFICATIONS is held; if the reflective areNotificationsEnabled call throws, enabled
     * stays true. Otherwise the result is "denied" once "asked" is set, or on older versions with
     * notifications switched off, and "default" in every other case. Example: on Android 13, with
     * the permission not granted and "asked" false, the result is "default".
     */
    static String permission(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                enabled = (Boolean) NotificationManager.class.getMethod("areNotificationsEnabled").invoke(nm);
            } catch (Exception ignored) {}
        }
        boolean runtime = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || c.checkSelfPermission(POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (enabled && runtime) {
            return "granted";
        }
        return prefs(c).getBoolean("asked", false)
            || (!enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            ? "denied" : "default";
    }

    /**
     * The job runs every 15 minutes, survives reboots and waits for any network connection.
     */
    static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, NoticeService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build());
    }

    static void cancel(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancel(JOB_ID);
    }

    /**
     * The reply to the "synced" mark is JSON holding "urls" and a new "now". Each listed path is
     * refetched and stored under the current lang cookie, and paths that do not start with "/" are
     * skipped. A refused page (NOT_OK) is skipped, but a network failure (null) returns before
     * "now" is stored, so the next run starts again from the old mark.
     */
    static void sync(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        long since = p.getLong("synced", 1793113158L);
        String ua = p.getString("ua", "YaqindaApp/1.0.7");
        Object[] r = SiteCache.fetch(c, HOST + "/api/ilova/yangilanish?since=" + since, null, ua, 15000);
        if (r == null || r == SiteCache.NOT_OK) return;
        JSONObject j = new JSONObject(new String((byte[]) r[1], "UTF-8"));
        JSONArray urls = j.getJSONArray("urls");
        String lang = SiteCache.lang();
        for (int i = 0; i < urls.length(); i++) {
            String u = urls.getString(i);
            if (!u.startsWith("/")) continue;
            Object[] page = SiteCache.fetch(c, HOST + u, null, ua, 15000);
            if (page == null) return;
            if (page != SiteCache.NOT_OK) {
                SiteCache.writeDisk(c, SiteCache.key(Uri.parse(HOST + u)), lang,
                    (String) page[0], (byte[]) page[1]);
            }
        }
        p.edit().putLong("synced", j.getLong("now")).apply();
        SiteCache.trim(c);
    }

    static void fetchAndShow(Context c) throws Exception {
        fetchAndShow(c, 0);
    }

    /**
     * Synchronized so that overlapping calls cannot read the same "last" and post the same
     * messages twice. A kut above zero is sent as a query parameter and extends the read timeout
     * by kut seconds: kut 30 gives 50000 ms. A non-200 reply leaves "last" unchanged.
     */
    static synchronized void fetchAndShow(Context c, int kut) throws Exception {
        SharedPreferences p = prefs(c);
        long since = p.getLong("last", 0);
        HttpURLConnection conn = (HttpURLConnection) new URL(HOST
            + "/api/ilova/xabar/" + device(c) + "?keyin=" + since
            + (kut > 0 ? "&kut=" + kut : "")).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(kut * 1000 + 20000);
        conn.setRequestProperty("User-Agent", "YaqindaApp/1.0.7 (bildirishnoma)");
        try {
            if (conn.getResponseCode() != 200) return;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = is.read(b)) > 0; ) bo.write(b, 0, n);
            JSONArray items = new JSONObject(bo.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                long id = it.getLong("id");
                // Folds the long id into the int range, so 2147483650 becomes 3. A repeated id
                // replaces the earlier notification, and a tag starting with "call" marks the
                // message as a call.
                show(c, (int) (id % Integer.MAX_VALUE),
                    it.optString("title", "Yaqinda"), it.optString("body", ""),
                    it.optString("url", "/"), it.optString("tag", "").startsWith("call"));
                if (id > since) since = id;
            }
            // This write is skipped if an exception occurs partway through the list, so those
            // items come back on the next call.
            p.edit().putLong("last", since).apply();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The notification opens MainActivity with the given path in "url", or with "/" when the path
     * is not site-relative.
     */
    static void show(Context c, int id, String title, String body, String url, boolean call) throws Exception {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Class<?> chCls = Class.forName("android.app.NotificationChannel");
            // Creating a channel that already exists does not add a second one.
            Object ch = chCls.getConstructor(String.class, CharSequence.class, int.class)
                .newInstance(CHANNEL, "Yaqinda", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager.class.getMethod("createNotificationChannel", chCls).invoke(nm, ch);
            b = Notification.Builder.class
                .getConstructor(Context.class, String.class).newInstance(c, CHANNEL);
        } else {
            // DEFAULT_ALL gives sound, vibration and lights before channels existed.
            b = new Notification.Builder(c).setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL);
        }
        if (call) b.setCategory(Notification.CATEGORY_CALL).setPriority(Notification.PRIORITY_MAX);
        Intent intent = new Intent(c, MainActivity.class).putExtra("url", url.startsWith("/") ? url : "/")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the notification id as the request code keeps one PendingIntent per notification,
        // and FLAG_UPDATE_CURRENT refreshes its extras when the id repeats.
        PendingIntent pi = PendingIntent.getActivity(c, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.drawable.ic_stat).setColor(0xFF2563EB)
            .setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(pi);
        nm.notify(id, b.build());
    }
}
