/*
 * Serves the site to the WebView from a private file cache, with bundled assets as the last
 * fallback. intercept handles same-site GET requests that cacheable accepts. Static-prefix paths
 * are read from disk first and fetched only on a miss, while other pages go to the network first
 * and are written back, falling back to disk and then to assets. Entries are keyed by path plus
 * query and, except for static paths, by the lang cookie, and trim removes the least recently used
 * files.
 */
package uz.neuraai.shell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saytni brauzer keshi o‘rniga oddiy saqlovchi kesh. */
final class SiteCache {
    private SiteCache() {}

    /**
     * An empty marker that callers compare by identity: fetch returns it for any non-200 reply,
     * while null means the request itself failed.
     */
    static final Object[] NOT_OK = new Object[0];
    /**
     * 300 MiB; trim starts deleting above this size and stops once usage is at four fifths of it.
     */
    static final long MAX_BYTES = 300L << 20;

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "site");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static boolean online(Context c) {
        NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Reads the "lang" cookie for HOST, so "a=1; lang=ru" gives "ru", and falls back to "uz" when
     * there is no such cookie.
     */
    static String lang() {
        String cookies = CookieManager.getInstance().getCookie(Notices.HOST);
        if (cookies != null) {
            for (String kv : cookies.split(";")) {
                kv = kv.trim();
                if (kv.startsWith("lang=")) return kv.substring(5);
            }
        }
        return "uz";
    }

    static boolean langFree(String path) {
        for (String p : BuildInfo.STATIC) if (path.startsWith(p)) return true;
        return false;
    }

    static String key(Uri u) {
        String q = u.getEncodedQuery();
        return u.getEncodedPath() + (q != null ? "?" + q : "");
    }

    /**
     * .apk files and /yuklab/ are refused before the static-prefix check. Every other static path
     * is cached, and the remaining paths are cached only if they avoid the listed prefixes and do
     * not contain "chiqish".
     */
    static boolean cacheable(Uri u) {
        String p = u.getEncodedPath();
        if (p == null || p.endsWith(".apk") || p.startsWith("/yuklab/")) return false;
        if (langFree(p)) return true;
        return !p.startsWith("/admin") && !p.startsWith("/api/ilova/")
            && !p.startsWith("/api/jsxato") && !p.startsWith("/tolov")
            && !p.startsWith("/api/tolov") && !p.contains("chiqish")
            && !p.startsWith("/hamyon");
    }

    /**
     * Falls back to the hex of hashCode if SHA-1 or UTF-8 is unavailable, so a file name is always
     * produced.
     */
    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /**
     * Static paths share one file across languages, while other keys are hashed with a language
     * prefix, so "ru|/x" and "uz|/x" are stored separately.
     */
    private static File file(Context c, String key, String lang) {
        return new File(dir(c), sha1(langFree(key) ? key : lang + "|" + key));
    }

    /**
     * "text/html; charset=windows-1251" gives the mime type "text/html" and the encoding
     * "windows-1251". Text, JSON and JavaScript without a charset default to utf-8, and every
     * response is a 200 with no-cache.
     */
    static WebResourceResponse respond(byte[] body, String ct) {
        String mime = ct, enc = null;
        int i = ct.indexOf(';');
        if (i > 0) {
            mime = ct.substring(0, i).trim();
            int j = ct.toLowerCase().indexOf("charset=");
            if (j > 0) enc = ct.substring(j + 8).trim();
        }
        if (enc == null && (mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript")))
            enc = "utf-8";
        Map<String, String> h = new HashMap<String, String>();
        h.put("Cache-Control", "no-cache");
        h.put("Access-Control-Allow-Origin", Notices.HOST);
        return new WebResourceResponse(mime, enc, 200, "OK", h, new ByteArrayInputStream(body));
    }

    /**
     * The file holds the content type, one newline, then the raw body. A file with no newline
     * yields the whole file as the type and an empty body.
     */
    static Object[] readDisk(Context c, String key, String lang) {
        File f = file(c, key, lang);
        if (!f.exists()) return null;
        try {
            byte[] data = readAll(new FileInputStream(f));
            int nl = 0;
            while (nl < data.length && data[nl] != '\n') nl++;
            String ct = new String(data, 0, nl, "UTF-8");
            // Touching the file on each read updates the order that trim deletes by.
            f.setLastModified(System.currentTimeMillis());
            return new Object[]{ct, Arrays.copyOfRange(data, Math.min(nl + 1, data.length), data.length)};
        } catch (Exception e) {
            return null;
        }
    }

    static void writeDisk(Context c, String key, String lang, String ct, byte[] body) {
        // Writing to a .tmp sibling and then renaming it keeps readers from seeing a half-written
        // entry. On failure the temporary file is removed and the error is dropped.
        File f = file(c, key, lang), tmp = new File(f.getPath() + ".tmp");
        try {
            FileOutputStream o = new FileOutputStream(tmp);
            try {
                o.write((ct + "\n").getBytes("UTF-8"));
                o.write(body);
            } finally {
                o.close();
            }
            tmp.renameTo(f);
        } catch (Exception e) {
            tmp.delete();
        }
    }

    /**
     * Built lazily from site/index.json, mapping each key to an asset file name and its content
     * type.
     */
    private static Map<String, String[]> assetIndex;

    static synchronized Object[] readAsset(Context c, String key, String lang) {
        try {
            if (assetIndex == null) {
                assetIndex = new HashMap<String, String[]>();
                JSONObject idx = new JSONObject(new String(
                    readAll(c.getAssets().open("site/index.json")), "UTF-8"));
                Iterator<String> it = idx.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONArray a = idx.getJSONArray(k);
                    assetIndex.put(k, new String[]{a.getString(0), a.getString(1)});
                }
            }
            String[] e;
            // Static keys try the exact key and then the key without its query. Other keys try the
            // "lang|key" entry unless the language is "uz", then the plain key, and any /api/map
            // query falls back to "/api/map".
            if (langFree(key)) {
                e = assetIndex.get(key);
                if (e == null && key.contains("?")) e = assetIndex.get(key.substring(0, key.indexOf('?')));
            } else {
                e = "uz".equals(lang) ? null : assetIndex.get(lang + "|" + key);
                if (e == null) e = assetIndex.get(key);
                if (e == null && key.startsWith("/api/map?")) e = assetIndex.get("/api/map");
            }
            if (e == null) return null;
            // Returns the same {content type, body} shape as fetch and readDisk.
            return new Object[]{e[1], readAll(c.getAssets().open("site/" + e[0]))};
        } catch (Exception ex) {
            return null;
        }
    }

    /** null — tarmoq yo‘q; NOT_OK — server rad etdi (keshga yozilmaydi). */
    static Object[] fetch(Context c, String url, Map<String, String> headers, String ua, int timeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so any 3xx reply comes back as NOT_OK.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout * 2);
            if (headers != null)
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    String k = e.getKey().toLowerCase();
                    // Cookie, Accept-Encoding and Range headers from the WebView are dropped;
                    // cookies are taken from CookieManager instead.
                    if (!k.equals("cookie") && !k.equals("accept-encoding") && !k.equals("range"))
                        conn.setRequestProperty(e.getKey(), e.getValue());
                }
            if (ua != null) conn.setRequestProperty("User-Agent", ua);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) conn.setRequestProperty("Cookie", cookies);
            int code = conn.getResponseCode();
            Map<String, List<String>> hf = conn.getHeaderFields();
            // Set-Cookie headers are stored into CookieManager even on non-200 replies.
            List<String> sc = hf.get("Set-Cookie");
            if (sc == null) sc = hf.get("set-cookie");
            if (sc != null)
                for (String s : sc) CookieManager.getInstance().setCookie(url, s);
            if (code != 200) return NOT_OK;
            String ct = conn.getContentType();
            InputStream is = conn.getInputStream();
            return new Object[]{ct != null ? ct : "application/octet-stream", readAll(is)};
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static WebResourceResponse intercept(Context ctx, Uri u, String method,
                                         Map<String, String> whdr, String ua) {
        if (!"GET".equals(method) || !MainActivity.ours(u.toString()) || !cacheable(u)) return null;
        String key = key(u), lang = lang();
        boolean on = online(ctx);
        Object[] r;
        if (langFree(key)) {
            r = readDisk(ctx, key, lang);
            if (r == null && on) {
                r = fetch(ctx, u.toString(), whdr, ua, 8000);
                if (r == NOT_OK) r = null;
                if (r != null) writeDisk(ctx, key, lang, (String) r[0], (byte[]) r[1]);
            }
            if (r == null) r = readAsset(ctx, key, lang);
        } else {
            // A server refusal returns null, which leaves the WebView to load the page itself; a
            // missing or failed fetch falls back to disk and then to assets.
            r = on ? fetch(ctx, u.toString(), whdr, ua, 6000) : null;
            if (r == NOT_OK) return null;
            if (r != null) writeDisk(ctx, key, lang, (String) r[0], (byte[]) r[1]);
            if (r == null) r = readDisk(ctx, key, lang);
            if (r == null) r = readAsset(ctx, key, lang);
        }
        return r == null ? null : respond((byte[]) r[1], (String) r[0]);
    }

    /**
     * Deletes files oldest first until the total is at most 4/5 of MAX_BYTES; for example, 320 MiB
     * in use drops files until 240 MiB or less remain.
     */
    static void trim(Context c) {
        File[] files = dir(c).listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        if (total <= MAX_BYTES) return;
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= MAX_BYTES * 4 / 5) break;
            total -= f.length();
            f.delete();
        }
    }

    /**
     * Closes the stream in every case, even when a read throws.
     */
    static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = is.read(b)) > 0; ) o.write(b, 0, n);
            return o.toByteArray();
        } finally {
            is.close();
        }
    }
}
