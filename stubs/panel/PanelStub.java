/*
 * STAND-IN, not part of the app: replaces the web panel and the Xtream-style server, which can't be
 * had here. Every answer is computed from the request and from stubs/panel-data.json.
 *
 * Panel (https on 127.0.0.1 at the port of Config.WEB_BASE_URL, for the host that Config names):
 * api/?action=catalog (section, category_id), api/?action=stream_url (type, id, name, container),
 * game_channel_lookup.php, online_watch.php and watch_progress.php (stored), media paths
 * /media/<type>/<id>.m3u8 and /proxy/<type>/<id>.m3u8 with their segments, and /logos/<name>.png.
 * Xtream (plain http on a free local port, see xtreamBase): player_api.php with username and
 * password, and /live/<user>/<pass>/<id>.<ext>, /series/<user>/<pass>/<id>.<ext>.
 * Media is HLS (or a plain stream) of silent ADTS audio frames; a channel marked offline answers 404.
 *
 * "prepare" (run by Maven before the tests) makes a certificate for the panel's host, a trust store
 * for the app's JVM and a hosts file that maps the host to 127.0.0.1, all in target/stub, read
 * through -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file. Without arguments it serves until
 * stopped. Each request is printed as one line: method, path, User-Agent, Cookie and the app's
 * X-Unibox-App identity header.
 */
package panel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltalio.player.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PanelStub {
    static final File DIR = new File("target/stub");
    static final String PASSWORD = "changeit";
    private static PanelStub running;

    final JsonObject data;
    /** One line a request, as printed. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The forms posted to online_watch.php and watch_progress.php, each with "_to" naming the file. */
    public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
    HttpsServer panel;
    HttpServer xtream;
    int sessions;

    PanelStub() throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/panel-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "prepare".equals(args[0])) { prepare(); return; }
        PanelStub s = start();
        System.out.println("stub: panel " + Config.WEB_BASE_URL + " and Xtream " + s.xtreamBase() + " (user " + s.user() + ")");
        Thread.currentThread().join();
    }

    static String host() { return URI.create(Config.WEB_BASE_URL).getHost(); }
    static int port() { int p = URI.create(Config.WEB_BASE_URL).getPort(); return p < 0 ? 443 : p; }

    static void prepare() throws Exception {
        DIR.mkdirs();
        Files.write(new File(DIR, "hosts").toPath(), ("127.0.0.1 " + host() + "\n127.0.0.1 localhost\n").getBytes(StandardCharsets.UTF_8));
        File key = new File(DIR, "panel.p12"), cert = new File(DIR, "panel.crt"), trust = new File(DIR, "trust.p12");
        key.delete(); cert.delete(); trust.delete();
        keytool("-genkeypair", "-alias", "panel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + host(),
                "-ext", "SAN=dns:" + host(), "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "panel", "-keystore", key.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "panel", "-file", cert.getPath(), "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    /** Starts both servers once per JVM; later calls return the same running stand-in. */
    public static synchronized PanelStub start() throws Exception {
        if (running != null) return running;
        PanelStub s = new PanelStub();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "panel.p12"))) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables load once per JVM with the providers of that moment; loaded here,
        // before Robolectric puts Conscrypt first, they keep the JDK's own EC parameters.
        ssl.createSSLEngine().getSession();
        s.panel = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        s.panel.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.panel.createContext("/", ex -> s.handle(ex, true));
        s.panel.setExecutor(Executors.newCachedThreadPool());
        s.panel.start();
        s.xtream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.xtream.createContext("/", ex -> s.handle(ex, false));
        s.xtream.setExecutor(Executors.newCachedThreadPool());
        s.xtream.start();
        running = s;
        return s;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.panel.stop(0);
        running.xtream.stop(0);
        running = null;
    }

    public String xtreamBase() { return "http://127.0.0.1:" + xtream.getAddress().getPort(); }
    public String user() { return data.get("user").getAsString(); }
    public String pass() { return data.get("pass").getAsString(); }

    /** The requests so far whose line contains the text. */
    public List<String> received(String text) {
        List<String> out = new ArrayList<>();
        synchronized (requests) { for (String r : requests) if (r.contains(text)) out.add(r); }
        return out;
    }

    void handle(HttpExchange ex, boolean isPanel) {
        try {
            URI u = ex.getRequestURI();
            String line = ex.getRequestMethod() + " " + u + " UA=" + ex.getRequestHeaders().getFirst("User-Agent") + " Cookie=" + ex.getRequestHeaders().getFirst("Cookie")
                    + " App=" + ex.getRequestHeaders().getFirst("X-Unibox-App");
            requests.add(line);
            System.out.println("stub: " + line);
            Map<String, String> f = form(u.getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (isPanel) panel(ex, u.getPath(), f); else xtream(ex, u.getPath(), f);
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    void panel(HttpExchange ex, String path, Map<String, String> f) throws Exception {
        if (path.endsWith("/api/")) {
            String action = f.getOrDefault("action", "");
            if ("catalog".equals(action)) catalog(ex, f);
            else if ("stream_url".equals(action)) streamUrl(ex, f);
            else json(ex, 400, fail("Ação desconhecida: " + action));
        } else if (path.endsWith("game_channel_lookup.php")) {
            gameLookup(ex, f);
        } else if (path.endsWith("online_watch.php") || path.endsWith("watch_progress.php")) {
            f.put("_to", path.substring(path.lastIndexOf('/') + 1));
            posts.add(f);
            JsonObject o = new JsonObject(); o.addProperty("ok", true);
            json(ex, 200, o);
        } else if (path.contains("/logos/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", logo(path));
        } else if (path.contains("/media/") || path.contains("/proxy/")) {
            String[] p = path.substring(path.indexOf(path.contains("/media/") ? "/media/" : "/proxy/")).split("/");
            media(ex, p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "");
        } else {
            json(ex, 404, fail("Não encontrado"));
        }
    }

    void catalog(HttpExchange ex, Map<String, String> f) throws Exception {
        String section = f.getOrDefault("section", "");
        JsonArray items = new JsonArray();
        for (JsonElement e : inCategory(section, f.getOrDefault("category_id", ""))) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            // The catalog's own link to each item's stream, which the multi-screen view plays.
            item.addProperty("stream_url", "/media/" + section + "/" + str(item, "stream_id") + ".m3u8");
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.add("categories", data.getAsJsonArray("categories"));
        o.add("items", items);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("panel_session=")) {
            ex.getResponseHeaders().add("Set-Cookie", "panel_session=s" + (++sessions) + "; Path=/; HttpOnly");
        }
        json(ex, 200, o);
    }

    void streamUrl(HttpExchange ex, Map<String, String> f) throws Exception {
        String type = f.getOrDefault("type", ""), id = f.getOrDefault("id", "");
        JsonObject item = find(type, id);
        if (item == null) { json(ex, 200, fail("Conteúdo não encontrado: " + type + " " + id)); return; }
        json(ex, 200, stream(type, item));
    }

    JsonObject stream(String type, JsonObject item) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("stream_id", str(item, "stream_id"));
        o.addProperty("name", str(item, "name"));
        o.addProperty("url", "/media/" + type + "/" + str(item, "stream_id") + ".m3u8");
        o.addProperty("proxy_url", "/proxy/" + type + "/" + str(item, "stream_id") + ".m3u8");
        return o;
    }

    /** Answers the live channel named first among the posted comma-separated channel names. */
    void gameLookup(HttpExchange ex, Map<String, String> f) throws Exception {
        for (String wanted : f.getOrDefault("game_channels", "").split(",")) {
            for (JsonElement e : section("live")) {
                if (!wanted.trim().isEmpty() && wanted.trim().equalsIgnoreCase(str(e.getAsJsonObject(), "name"))) {
                    json(ex, 200, stream("live", e.getAsJsonObject()));
                    return;
                }
            }
        }
        json(ex, 200, fail("Canal do jogo não encontrado"));
    }

    void xtream(HttpExchange ex, String path, Map<String, String> f) throws Exception {
        if (path.endsWith("/player_api.php")) {
            if (!user().equals(f.get("username")) || !pass().equals(f.get("password"))) { json(ex, 401, fail("Credenciais inválidas")); return; }
            String action = f.getOrDefault("action", "");
            if ("get_live_categories".equals(action)) { json(ex, 200, data.getAsJsonArray("categories")); return; }
            if ("get_live_streams".equals(action)) { json(ex, 200, inCategory("live", f.getOrDefault("category_id", ""))); return; }
            JsonObject info = new JsonObject(), o = new JsonObject();
            info.addProperty("username", user()); info.addProperty("auth", 1);
            o.add("user_info", info);
            json(ex, 200, o);
            return;
        }
        String[] p = path.split("/");
        if (p.length == 5 && ("live".equals(p[1]) || "series".equals(p[1]))) {
            if (!user().equals(p[2]) || !pass().equals(p[3])) { json(ex, 401, fail("Credenciais inválidas")); return; }
            media(ex, p[1], p[4]);
            return;
        }
        json(ex, 404, fail("Não encontrado"));
    }

    /**
     * file is "<id>.m3u8" (a playlist: live has no end, movie and series last the item's duration),
     * "<id>_<n>.aac" (a playlist segment) or "<id>.<ext>" (the whole stream at once).
     */
    void media(HttpExchange ex, String type, String file) throws Exception {
        int dot = file.lastIndexOf('.');
        String base = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "" : file.substring(dot + 1);
        String id = base.contains("_") ? base.substring(0, base.indexOf('_')) : base;
        JsonObject item = find(type, id);
        if (item == null || (item.has("offline") && item.get("offline").getAsBoolean())) { send(ex, 404, "text/plain", "offline".getBytes(StandardCharsets.UTF_8)); return; }
        if ("m3u8".equals(ext)) {
            boolean live = "live".equals(type);
            int total = live ? 18 : Math.max(1, item.has("duration") ? item.get("duration").getAsInt() : 60);
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n");
            if (!live) m.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int n = 0, left = total; left > 0; n++, left -= 6) m.append("#EXTINF:").append(Math.min(6, left)).append(".0,\n").append(id).append('_').append(n).append(".aac\n");
            if (!live) m.append("#EXT-X-ENDLIST\n");
            send(ex, 200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "aac".equals(ext) ? "audio/aac" : "video/mp2t", adts(40));
        }
    }

    /** Silent-looking AAC-LC ADTS frames (44.1 kHz mono): headers the extractors read, zero payload. */
    static byte[] adts(int frames) {
        int len = 7 + 16;
        byte[] out = new byte[frames * len];
        for (int i = 0; i < frames; i++) {
            int o = i * len;
            out[o] = (byte) 0xFF; out[o + 1] = (byte) 0xF1; out[o + 2] = (byte) 0x50;
            out[o + 3] = (byte) (0x40 | (len >> 11)); out[o + 4] = (byte) ((len >> 3) & 0xFF);
            out[o + 5] = (byte) (((len & 7) << 5) | 0x1F); out[o + 6] = (byte) 0xFC;
        }
        return out;
    }

    /** A 64x64 square in a colour taken from the logo's name. */
    static byte[] logo(String path) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    JsonArray section(String name) {
        JsonElement e = data.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The section's items of that category, or all of them when the category is empty. */
    JsonArray inCategory(String name, String cat) {
        JsonArray out = new JsonArray();
        for (JsonElement e : section(name)) if (cat.isEmpty() || cat.equals(str(e.getAsJsonObject(), "category_id"))) out.add(e);
        return out;
    }

    JsonObject find(String type, String id) {
        for (JsonElement e : section(type)) if (id.equals(str(e.getAsJsonObject(), "stream_id"))) return e.getAsJsonObject();
        return null;
    }

    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", error);
        return o;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    void json(HttpExchange ex, int code, JsonElement body) throws Exception {
        send(ex, code, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
