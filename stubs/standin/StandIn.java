/*
 * Stand-in for the two servers the app talks to, which can't be had here: the farm portal
 * (portal.example: login, the /moderator/ pages, a PDF report, the radio API at /radio64/api) and
 * the update server (updates.example: update.json and the release APK). One HTTPS server on
 * 127.0.0.1:443 answers both by Host. stubs/hosts points the names here, and the build's
 * self-signed certificate is trusted through javax.net.ssl.trustStore (see pom.xml).
 * Settings (system properties): standin.keyStore, standin.apk, standin.versionCode,
 * standin.versionName, and standin.minimumSupported, which raises minimum_supported_code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn {
    private static HttpsServer server;
    private static final SecureRandom random = new SecureRandom();

    /** A logged-in portal user: the session cookie maps to one of these. */
    static final class Session {
        final String name; final long id; final String csrf = secret();
        Session(String name, long id) { this.name = name; this.id = id; }
    }
    static final class Message { long id, user; byte[] audio; }

    private static final Map<String, Long> users = new ConcurrentHashMap<>();
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    // The one radio channel: member tokens, who holds the talk slot, and the stored clips.
    private static final Map<String, Long> members = new ConcurrentHashMap<>();
    private static final TreeMap<Long, Message> messages = new TreeMap<>();
    private static String talking, talkKey;

    private static final Map<String, String> PAGES = new LinkedHashMap<>();
    static {
        String[] p = {"dashboard", "Genel durum", "lands", "Tarlalar", "hr/pending-jobs", "İşler", "team", "Ekip",
            "crops", "Ürün grupları", "jobs/types", "İş grupları", "landowners", "Mülk sahipleri & icar",
            "equipments", "Araçlar & ekipmanlar", "reports", "Raporlar", "profile", "İşletme & profil"};
        for (int i = 0; i < p.length; i += 2) PAGES.put("/moderator/" + p[i], p[i + 1]);
    }

    /** Starts the server once in this JVM; a second sandbox finding the port taken leaves it be. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        try { server = serve("127.0.0.1", StandIn::handle); } catch (BindException taken) { /* already serving in this JVM */ }
    }

    /** An HTTPS server on address:443 with the build's certificate. */
    public static HttpsServer serve(String address, HttpHandler handler) throws Exception {
        // Robolectric puts Conscrypt first; the JDK's server TLS must be set up without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            char[] pass = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) { keys.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
            HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", handler);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
            s.start();
            return s;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
    }

    /** Stops serving, as when the servers are down. */
    public static synchronized void stop() { if (server != null) { server.stop(0); server = null; } }

    static String secret() { byte[] b = new byte[16]; random.nextBytes(b); return hex(b); }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            // The JDK server closes after such a request but doesn't say so, which would leave the client reusing it.
            if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) ex.getResponseHeaders().set("Connection", "close");
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            if (host.equals("updates.example")) updates(ex);
            else if (host.equals("portal.example")) portal(ex);
            else send(ex, 404, "text/plain", "Bilinmeyen sunucu".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally { ex.close(); }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
    private static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title
            + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }
    private static void error(HttpExchange ex, int code, String message) throws Exception { json(ex, code, new JSONObject().put("error", message)); }
    private static void redirect(HttpExchange ex, String path) throws IOException {
        ex.getResponseHeaders().set("Location", "https://portal.example" + path); send(ex, 302, null, new byte[0]);
    }
    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ---- updates.example ----

    private static void updates(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), name = System.getProperty("standin.versionName");
        byte[] apk = Files.readAllBytes(Paths.get(System.getProperty("standin.apk")));
        if (path.equals("/indir/yonetim/update.json")) {
            json(ex, 200, new JSONObject().put("schema", 1).put("package_name", "net.alsazo.manager")
                .put("version_code", Long.getLong("standin.versionCode")).put("version_name", name)
                .put("minimum_supported_code", Long.getLong("standin.minimumSupported", 1))
                .put("min_sdk", 26) // the manifest's minSdkVersion, which the APK keeps
                .put("size_bytes", apk.length)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("apk_url", "https://updates.example/indir/yonetim/releases/yonetim-" + name + ".apk")
                .put("notes", "AlsaZo Yönetim " + name));
        } else if (path.equals("/indir/yonetim/releases/yonetim-" + name + ".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else send(ex, 404, "text/plain", "Bulunamadı".getBytes(StandardCharsets.UTF_8));
    }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 0xff)); return s.toString(); }

    // ---- portal.example ----

    private static Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) for (String c : cookies.split(";\\s*")) if (c.startsWith("sid=")) return sessions.get(c.substring(4));
        return null;
    }

    private static String loginForm(String error) {
        return (error == null ? "" : "<p class=\"error\">" + error + "</p>")
            + "<form method=\"post\" action=\"/yonetici/login\"><input name=\"username\" placeholder=\"Kullanıcı adı\">"
            + "<input name=\"password\" type=\"password\" placeholder=\"Şifre\"><button type=\"submit\">Giriş yap</button></form>";
    }

    private static void portal(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Session s = session(ex);
        if (path.equals("/yonetici/login")) {
            if (!method.equals("POST")) { html(ex, 200, "Yönetici girişi", loginForm(null)); return; }
            Map<String, String> form = form(new String(body(ex), StandardCharsets.UTF_8));
            String user = form.getOrDefault("username", "").trim(), password = form.getOrDefault("password", "");
            if (user.isEmpty() || password.isEmpty()) { html(ex, 422, "Yönetici girişi", loginForm("Kullanıcı adı ve şifre gerekli.")); return; }
            // Any non-empty user name and password sign in here, because the password is never
            // checked. A name seen for the first time gets the next id (the first user 1, the
            // second 2), and later logins with the same name reuse that id, so all of that name's
            // sessions share one user.
            long id = users.computeIfAbsent(user, u -> (long) users.size() + 1);
            String sid = secret(); sessions.put(sid, new Session(user, id));
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; Secure; HttpOnly");
            redirect(ex, "/moderator/dashboard");
        } else if (path.equals("/logout")) {
            sessions.values().remove(s);
            ex.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0; Secure; HttpOnly");
            redirect(ex, "/yonetici/login");
        } else if (path.equals("/radio64/api")) {
            radio(ex, s);
        } else if (path.startsWith("/moderator/")) {
            if (s == null) { redirect(ex, "/yonetici/login"); return; }
            if (path.equals("/moderator/reports/ozet.pdf")) { send(ex, 200, "application/pdf", pdf(s)); return; }
            String title = PAGES.get(path);
            if (title == null) { html(ex, 404, "Sayfa bulunamadı", ""); return; }
            html(ex, 200, title, "<p>Hoş geldiniz, " + escape(s.name) + "</p>"
                + (path.equals("/moderator/reports") ? "<a href=\"/moderator/reports/ozet.pdf\">Özet raporu (PDF)</a>" : ""));
        } else html(ex, 404, "Sayfa bulunamadı", "");
    }

    /** A one-page PDF naming the session's user and its radio clips. */
    static byte[] pdf(Session s) {
        long clips; synchronized (messages) { clips = messages.values().stream().filter(m -> m.user == s.id).count(); }
        String text = ("AlsaZo ozet raporu - " + s.name + " (#" + s.id + "), telsiz kaydi: " + clips).replaceAll("[()\\\\]", "");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            null, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        String stream = "BT /F1 14 Tf 50 780 Td (" + text + ") Tj ET";
        objects[3] = "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream";
        StringBuilder out = new StringBuilder("%PDF-1.4\n"); List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) { offsets.add(out.length()); out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n"); }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- /radio64/api ----

    private static void radio(HttpExchange ex, Session s) throws Exception {
        if (s == null) { error(ex, 401, "Oturum bulunamadı. Panele yeniden giriş yapın."); return; }
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> f = post ? fields(ex, parts) : form(ex.getRequestURI().getRawQuery());
        String action = f.getOrDefault("action", ""), token = f.getOrDefault("token", "");
        if (!post) {
            if (action.equals("state")) { json(ex, 200, new JSONObject().put("csrf", s.csrf).put("user", s.id).put("allowed", true)); return; }
            if (action.equals("file")) {
                Message m; synchronized (messages) { m = messages.get(Long.parseLong(f.getOrDefault("id", "0"))); }
                if (!Long.valueOf(s.id).equals(members.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Radio-Token"))))) error(ex, 403, "Telsize yeniden katılın.");
                else if (m == null) error(ex, 404, "Ses bulunamadı.");
                else send(ex, 200, "audio/mp4", m.audio);
                return;
            }
            error(ex, 405, "Bilinmeyen işlem."); return;
        }
        if (!s.csrf.equals(ex.getRequestHeaders().getFirst("X-Radio-CSRF"))) { error(ex, 403, "Güvenlik anahtarı geçersiz."); return; }
        if (action.equals("join")) {
            String t = secret(); members.put(t, s.id);
            long cursor; synchronized (messages) { cursor = messages.isEmpty() ? 0 : messages.lastKey(); }
            json(ex, 200, new JSONObject().put("token", t).put("cursor", cursor)); return;
        }
        if (!Long.valueOf(s.id).equals(members.get(token))) { error(ex, 403, "Telsize yeniden katılın."); return; }
        synchronized (messages) {
            String key = f.getOrDefault("key", "");
            boolean holder = token.equals(talking) && key.equals(talkKey);
            switch (action) {
                case "claim":
                    if (talking != null && !token.equals(talking)) { error(ex, 409, "Başka bir katılımcı konuşuyor."); return; }
                    talking = token; talkKey = secret();
                    json(ex, 200, new JSONObject().put("key", talkKey)); return;
                case "upload":
                    if (!holder) { error(ex, 409, "Konuşma sırası bulunamadı."); return; }
                    if (!parts.containsKey("audio")) { error(ex, 400, "Ses dosyası eksik."); return; }
                    // Clips live only in this JVM's memory and none is ever removed. Ids continue
                    // from the largest stored id and start at 1, so two uploads on an empty
                    // channel get ids 1 and 2.
                    Message m = new Message(); m.id = messages.isEmpty() ? 1 : messages.lastKey() + 1; m.user = s.id; m.audio = parts.get("audio");
                    messages.put(m.id, m); talking = null;
                    json(ex, 200, new JSONObject().put("id", m.id)); return;
                case "cancel":
                case "leave":
                    if (holder || (action.equals("leave") && token.equals(talking))) talking = null;
                    if (action.equals("leave")) members.remove(token);
                    json(ex, 200, new JSONObject().put("ok", true)); return;
                case "poll":
                    JSONArray list = new JSONArray(), present = new JSONArray();
                    for (Message x : messages.tailMap(Long.parseLong(f.getOrDefault("after", "0")), false).values())
                        list.put(new JSONObject().put("id", x.id).put("user_id", x.user));
                    for (long u : new TreeSet<>(members.values())) present.put(new JSONObject().put("user_id", u));
                    json(ex, 200, new JSONObject().put("messages", list).put("members", present).put("talking", talking == null ? JSONObject.NULL : members.get(talking)));
                    return;
                default: error(ex, 400, "Bilinmeyen işlem.");
            }
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ex.getRequestBody().transferTo(out); return out.toByteArray();
    }
    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) if (!pair.isEmpty()) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }
    /** A POST's fields, url-encoded or multipart; multipart file parts land in files. */
    static Map<String, String> fields(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] b = body(ex);
        if (!type.startsWith("multipart/form-data")) return form(new String(b, StandardCharsets.UTF_8));
        Map<String, String> m = new HashMap<>();
        String data = new String(b, StandardCharsets.ISO_8859_1), boundary = "--" + type.replaceFirst(".*boundary=", "");
        for (String part : data.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.endsWith("\r\n")) continue;
            String headers = part.substring(0, head), value = part.substring(head + 4, part.length() - 2);
            String name = headers.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            else m.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
