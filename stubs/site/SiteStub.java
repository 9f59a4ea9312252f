package site;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for https://site.example, which is out of reach here. A loopback HTTPS proxy: it
 * answers CONNECT site.example:443 and speaks TLS with the self-signed certificate for
 * site.example in stubs/site.p12. start() points the JVM at it (https.proxyHost/Port and the
 * trust store), so the app's own HOST and HttpURLConnection calls reach it unchanged. It serves
 * only what the app calls, from what a run puts into it: pages, the notice poll and the sync list.
 */
public final class SiteStub {
    static final String HOST = "site.example", STORE = "stubs/site.p12", PASSWORD = "changeit";
    private static SiteStub running;

    /** path (with or without query) -> {content type, body, second it was put}. */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    /** device -> {id, notice as JSON}. */
    private final Map<String, List<Object[]>> notices = new ConcurrentHashMap<>();
    private final SSLSocketFactory tls;

    /** Starts the stand-in once per JVM, or empties the running one. */
    public static synchronized SiteStub start() throws Exception {
        if (running != null) {
            running.pages.clear();
            running.notices.clear();
            return running;
        }
        System.setProperty("javax.net.ssl.trustStore", STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        final SiteStub site = new SiteStub();
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    new Thread(() -> site.serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return running = site;
    }

    private SiteStub() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
    }

    public void put(String path, String type, String body) {
        put(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String path, String type, byte[] body) {
        pages.put(path, new Object[]{type, body, System.currentTimeMillis() / 1000});
    }

    /** Queues a notice for the device, as the site would when something happens for its user. */
    public void notice(String device, long id, String title, String body, String url, String tag) {
        notices.computeIfAbsent(device, d -> new ArrayList<>()).add(new Object[]{id,
            "{\"id\":" + id + ",\"title\":" + q(title) + ",\"body\":" + q(body)
                + ",\"url\":" + q(url) + ",\"tag\":" + q(tag) + "}"});
    }

    private void serve(Socket raw) {
        try (Socket s = raw) {
            InputStream in = s.getInputStream();
            String connect = line(in);
            while (!line(in).isEmpty()) {}
            if (!connect.startsWith("CONNECT " + HOST + ":443 ")) {
                s.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            SSLSocket t = (SSLSocket) tls.createSocket(s, HOST, 443, true);
            t.setUseClientMode(false);
            in = t.getInputStream();
            String target = line(in).split(" ")[1];
            while (!line(in).isEmpty()) {}
            Object[] page = answer(target);
            byte[] body = page == null ? "Not found".getBytes(StandardCharsets.UTF_8) : (byte[]) page[1];
            OutputStream o = t.getOutputStream();
            o.write(((page == null ? "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain"
                : "HTTP/1.1 200 OK\r\nContent-Type: " + page[0]) + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            o.write(body);
            o.flush();
            t.close();
        } catch (Exception ignored) {}
    }

    /** {content type, body} for a request target, or null for 404. */
    private Object[] answer(String target) {
        int qi = target.indexOf('?');
        String path = qi < 0 ? target : target.substring(0, qi);
        long n = 0;
        if (qi >= 0)
            for (String kv : target.substring(qi + 1).split("&"))
                if (kv.startsWith("keyin=") || kv.startsWith("since=")) n = Long.parseLong(kv.substring(6));
        StringBuilder sb = new StringBuilder();
        if (path.startsWith("/api/ilova/xabar/")) {
            for (Object[] it : notices.getOrDefault(path.substring(17), new ArrayList<Object[]>()))
                if ((Long) it[0] > n) sb.append(sb.length() > 0 ? "," : "").append(it[1]);
            return json("{\"items\":[" + sb + "]}");
        }
        if (path.equals("/api/ilova/yangilanish")) {
            for (Map.Entry<String, Object[]> e : pages.entrySet())
                if ((Long) e.getValue()[2] >= n) sb.append(sb.length() > 0 ? "," : "").append(q(e.getKey()));
            return json("{\"urls\":[" + sb + "],\"now\":" + System.currentTimeMillis() / 1000 + "}");
        }
        Object[] page = pages.get(target);
        return page != null ? page : pages.get(path);
    }

    private static Object[] json(String s) {
        return new Object[]{"application/json", s.getBytes(StandardCharsets.UTF_8)};
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }
}
