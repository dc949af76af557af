/*
 * Wraps an OkHttp client that runs each request on a new background thread and reports the outcome
 * through callbacks, so the callbacks run off the caller's thread. Every request is built by base,
 * which validates the URL, sets no-cache headers and attaches the session cookie. Each response's
 * Set-Cookie values are folded back into that cookie through mergeCookie. Small responses are read
 * whole by execute. Large lists are streamed with JsonReader and cut at a maximum item count,
 * returned either as one result or in progressive chunks. Static helpers resolve relative media
 * paths and read loosely typed JSON fields.
 */
package com.jaltalio.player;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiClient {
    /**
     * Result callbacks for single-response requests, invoked on the worker thread; an exception
     * thrown from ok is caught by the same handler and then also reported to fail.
     */
    public interface Callback { void ok(JsonObject o); void fail(String m); }
    public interface TextCallback { void ok(String data); void fail(String m); }
    /**
     * Used by getArrayUrlProgressive: first receives the first chunk once and batch each later
     * chunk. Then done ends the stream with the retained list, the count of elements seen
     * including skipped ones, and whether the list is shorter than that count.
     */
    public interface ProgressiveArrayCallback {
        void first(JsonArray first, int total);
        void batch(JsonArray items, int total);
        void done(JsonArray all, int total, boolean truncated);
        void fail(String m);
    }

    /**
     * Shared by all requests; redirects are followed, including switches between http and https,
     * with a 15 second connect limit and a 30 second read limit.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Gson gson = new Gson();
    /**
     * Session cookie header value in "name=value; name=value" form; never null because setCookie
     * maps null to empty, and it is rewritten from each parsed response's Set-Cookie headers.
     */
    private String cookie = "";

    public void setCookie(String c) { cookie = c == null ? "" : c; }
    public String getCookie() { return cookie; }

    public void post(String action, Map<String,String> fields, Callback cb) {
        new Thread(() -> {
            try {
                FormBody.Builder fb = new FormBody.Builder();
                // Null values are sent as empty strings, so FormBody.add never receives null.
                if (fields != null) for (Map.Entry<String,String> e : fields.entrySet()) fb.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                // The action name is URL-encoded and appended directly to Config.API_URL, with no
                // separator added.
                Request req = base(Config.API_URL + enc(action)).post(fb.build()).build();
                cb.ok(execute(req));
            } catch (Exception | OutOfMemoryError e) { cb.fail(e.getMessage() == null ? "Falha" : e.getMessage()); }
        }).start();
    }

    public void getUrl(String url, Callback cb) {
        new Thread(() -> {
            try { Request req = base(url).get().build(); cb.ok(execute(req)); }
            catch (Exception | OutOfMemoryError e) { cb.fail(e.getMessage() == null ? "Falha" : e.getMessage()); }
        }).start();
    }

    /*
     * Reels massive-safe parser: reads only the first N items from items/series/reels/shorts/data
     * and does not keep the whole JSON array in memory. This avoids OOM on large panels.
     */
    public void getReelsUrlLimited(String url, int maxItems, Callback cb) {
        new Thread(() -> {
            try {
                Request req = base(url).header("Accept", "application/json,*/*").get().build();
                cb.ok(executeReelsLimited(req, maxItems));
            } catch (Exception | OutOfMemoryError e) {
                cb.fail(e.getMessage() == null ? "Falha" : e.getMessage());
            }
        }).start();
    }


    /*
     * Progressive parser for large arrays. It emits the first chunk quickly,
     * then keeps reading additional chunks in background; the full list is
     * only kept in memory when maxItems is below 1000000.
     */
    public void getArrayUrlProgressive(String url, int firstItems, int batchItems, int maxItems, ProgressiveArrayCallback cb) {
        new Thread(() -> {
            try {
                Request req = base(url).header("Accept", "application/json,*/*").get().build();
                executeArrayProgressive(req, firstItems, batchItems, maxItems, cb);
            } catch (Exception | OutOfMemoryError e) {
                // The callback may be null on this path and is checked, unlike in the other
                // request methods.
                if (cb != null) cb.fail(e.getMessage() == null ? "Falha" : e.getMessage());
            }
        }).start();
    }

    private JsonArray copyArray(JsonArray in) {
        JsonArray out = new JsonArray();
        try { for (JsonElement e : in) out.add(e); } catch (Exception ignored) {}
        return out;
    }

    /**
     * Hands the pending items to the callback as a fresh array and empties pending in place, so
     * later reads do not change what the callback holds. The element objects themselves are still
     * shared with the full list. The first non-empty emission goes to first and sets firstSent;
     * later ones go to batch.
     */
    private void emitProgressBatch(ProgressiveArrayCallback cb, JsonArray pending, int total, boolean[] firstSent) {
        if (cb == null || pending == null || pending.size() == 0) return;
        JsonArray out = copyArray(pending);
        while (pending.size() > 0) pending.remove(pending.size() - 1);
        if (!firstSent[0]) {
            firstSent[0] = true;
            cb.first(out, total);
        } else {
            cb.batch(out, total);
        }
    }

    /**
     * Streams one JSON array element by element, appending to all when it is non-null and emitting
     * chunks as thresholds are reached. firstSent and total are one-element arrays so their state
     * is shared with the caller and survives across calls.
     */
    private void progressiveReadArray(JsonReader jr, int firstItems, int batchItems, int maxItems, ProgressiveArrayCallback cb, JsonArray all, boolean[] firstSent, int[] total) throws IOException {
        jr.beginArray();
        JsonArray pending = new JsonArray();
        // Values below 1 are raised to 1, so a zero or negative size still emits chunks and reads
        // at least one item.
        int safeFirst = Math.max(1, firstItems);
        int safeBatch = Math.max(1, batchItems);
        int safeMax = Math.max(1, maxItems);
        // Example with firstItems 20, batchItems 50, maxItems 100 and a 130-element array: first
        // gets items 1 to 20, batch gets 21 to 70, and the loop stops at 100. The flush below then
        // sends 71 to 100, and the skip loop raises total to 130.
        while (jr.hasNext() && total[0] < safeMax) {
            JsonElement item = JsonParser.parseReader(jr);
            if (all != null) all.add(item);
            pending.add(item);
            total[0]++;

            if (!firstSent[0] && total[0] >= safeFirst) {
                emitProgressBatch(cb, pending, total[0], firstSent);
            } else if (firstSent[0] && pending.size() >= safeBatch) {
                emitProgressBatch(cb, pending, total[0], firstSent);
            }
        }
        // Flushes the leftover tail; when the array holds fewer than firstItems elements, this is
        // the call that fires first.
        emitProgressBatch(cb, pending, total[0], firstSent);
        // Elements past the cap are skipped without building trees but still counted, so total
        // reflects the full array length when skipping succeeds.
        try { while (jr.hasNext()) { jr.skipValue(); total[0]++; } } catch (Exception ignored) {}
        try { jr.close(); } catch (Exception ignored) {}
    }

    private void executeArrayProgressive(Request req, int firstItems, int batchItems, int maxItems, ProgressiveArrayCallback cb) throws IOException {
        try (Response r = http.newCall(req).execute()) {
            for (String s : r.headers().values("Set-Cookie")) {
                String p = s.split(";", 2)[0];
                if (!TextUtils.isEmpty(p)) synchronized (this) { cookie = mergeCookie(cookie, p); }
            }
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            // The whole list is retained only below one million; at or above that, done receives
            // an empty array and truncated is false.
            JsonArray all = (maxItems < 1000000) ? new JsonArray() : null;
            boolean[] firstSent = new boolean[]{false};
            int[] total = new int[]{0};
            JsonReader jr;
            try {
                // A missing body reads as an empty array, which emits nothing and ends with done
                // at zero.
                jr = new JsonReader(r.body() == null ? new StringReader("[]") : r.body().charStream());
                jr.setLenient(true);
                // Accepts a bare array, or an object in which the first items, series, reels,
                // shorts or data key holding an array is streamed; other keys are skipped.
                JsonToken token = jr.peek();
                if (token == JsonToken.BEGIN_ARRAY) {
                    progressiveReadArray(jr, firstItems, batchItems, maxItems, cb, all, firstSent, total);
                } else if (token == JsonToken.BEGIN_OBJECT) {
                    boolean found = false;
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String name = jr.nextName();
                        boolean wanted = "items".equals(name) || "series".equals(name) || "reels".equals(name) || "shorts".equals(name) || "data".equals(name);
                        if (wanted && jr.peek() == JsonToken.BEGIN_ARRAY) {
                            found = true;
                            progressiveReadArray(jr, firstItems, batchItems, maxItems, cb, all, firstSent, total);
                            break;
                        }
                        try { jr.skipValue(); } catch (Exception ignored) {}
                    }
                    try { jr.close(); } catch (Exception ignored) {}
                    // This message is caught just below and replaced, so an object with no wanted
                    // array reaches fail as "Resposta inválida".
                    if (!found) throw new IOException("Lista vazia");
                } else {
                    throw new IOException("Resposta inválida");
                }
            } catch (Exception ex) {
                if (cb != null) cb.fail("Resposta inválida");
                return;
            }
            // Continuing the example above, 100 retained of 130 counted gives truncated true.
            if (cb != null) cb.done(all == null ? new JsonArray() : all, total[0], all != null && all.size() < total[0]);
        }
    }

    /**
     * Builds an object with ok, limited and max, plus items holding at most safeMax parsed
     * entries. The entries come from a top-level array or from the first wanted key holding an
     * array, and that key is also stored under its own name. Unlike the progressive reader,
     * remaining elements are left unread.
     */
    private JsonObject executeReelsLimited(Request req, int maxItems) throws IOException {
        try (Response r = http.newCall(req).execute()) {
            for (String s : r.headers().values("Set-Cookie")) {
                String p = s.split(";", 2)[0];
                if (!TextUtils.isEmpty(p)) synchronized (this) { cookie = mergeCookie(cookie, p); }
            }
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            JsonArray picked = new JsonArray();
            int safeMax = Math.max(1, maxItems);
            JsonReader jr;
            try {
                jr = new JsonReader(r.body() == null ? new StringReader("[]") : r.body().charStream());
                jr.setLenient(true);
                JsonToken token = jr.peek();
                if (token == JsonToken.BEGIN_ARRAY) {
                    jr.beginArray();
                    for (int n = 0; jr.hasNext() && n < safeMax; n++) picked.add(JsonParser.parseReader(jr));
                } else if (token == JsonToken.BEGIN_OBJECT) {
                    jr.beginObject();
                    while (jr.hasNext()) {
                        String name = jr.nextName();
                        boolean wanted = "items".equals(name) || "series".equals(name) || "reels".equals(name) || "shorts".equals(name) || "data".equals(name);
                        if (wanted && jr.peek() == JsonToken.BEGIN_ARRAY) {
                            jr.beginArray();
                            JsonArray arr = new JsonArray();
                            for (int n = 0; jr.hasNext() && n < safeMax; n++) arr.add(JsonParser.parseReader(jr));
                            out.add(name, arr);
                            // picked is filled only in the array branch, so here it always takes
                            // arr.
                            if (picked.size() == 0) picked = arr;
                            break;
                        } else {
                            try { jr.skipValue(); } catch (Exception ignored) {}
                        }
                    }
                } else {
                    throw new IOException("Resposta inválida");
                }
            } catch (Exception e) { throw new IOException("Resposta inválida"); }
            try { jr.close(); } catch (Exception ignored) {}
            // Example: {"reels":[...]} yields both reels and items pointing to the same array,
            // {"items":[...]} keeps items as stored, and an object with no wanted array yields an
            // empty items.
            if (!out.has("items")) out.add("items", picked);
            out.addProperty("limited", true);
            out.addProperty("max", safeMax);
            return out;
        }
    }

    /**
     * Returns the raw body without JSON parsing; Set-Cookie headers are not merged on this path.
     */
    public void getTextUrl(String url, TextCallback cb) {
        new Thread(() -> {
            try {
                Request req = base(url).header("Accept", "*/*").get().build();
                try (Response r = http.newCall(req).execute()) {
                    String body = r.body() == null ? "" : r.body().string();
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    cb.ok(body);
                }
            } catch (Exception | OutOfMemoryError e) { cb.fail(e.getMessage() == null ? "Falha" : e.getMessage()); }
        }).start();
    }


    /**
     * Wraps at most max(1, maxItems) elements of a top-level array in an object with ok, items and
     * limited.
     */
    public void getArrayUrlLimited(String url, int maxItems, Callback cb) {
        new Thread(() -> {
            try {
                Request req = base(url).header("Accept", "application/json,*/*").get().build();
                cb.ok(executeArrayLimited(req, maxItems));
            } catch (Exception | OutOfMemoryError e) {
                cb.fail(e.getMessage() == null ? "Falha" : e.getMessage());
            }
        }).start();
    }

    /**
     * Same form handling as post, but sends to a full URL instead of an action under
     * Config.API_URL.
     */
    public void postUrl(String url, Map<String,String> fields, Callback cb) {
        new Thread(() -> {
            try {
                FormBody.Builder fb = new FormBody.Builder();
                if (fields != null) for (Map.Entry<String,String> e : fields.entrySet()) fb.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                Request req = base(url).post(fb.build()).build();
                cb.ok(execute(req));
            } catch (Exception | OutOfMemoryError e) { cb.fail(e.getMessage() == null ? "Falha" : e.getMessage()); }
        }).start();
    }

    /**
     * Parameters are appended with '&', so Config.API_URL followed by the encoded action has to
     * already form an open query string; keys and values are URL-encoded and null values become
     * empty.
     */
    public void get(String action, Map<String,String> params, Callback cb) {
        new Thread(() -> {
            try {
                StringBuilder u = new StringBuilder(Config.API_URL).append(enc(action));
                if (params != null) for (Map.Entry<String,String> e : params.entrySet()) u.append('&').append(enc(e.getKey())).append('=').append(enc(e.getValue() == null ? "" : e.getValue()));
                Request req = base(u.toString()).get().build();
                cb.ok(execute(req));
            } catch (Exception | OutOfMemoryError e) { cb.fail(e.getMessage() == null ? "Falha" : e.getMessage()); }
        }).start();
    }

    private Request.Builder base(String url) {
        // Validation runs first, so a rejected URL throws before any request is made and reaches
        // the caller's fail. Later .header("Accept", ...) calls by callers replace the default set
        // here.
        AppSecurity.validatePanelUrlOrThrow(url);
        Request.Builder b = new Request.Builder().url(url)
                .header("User-Agent", Config.APP_USER_AGENT)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store, max-age=0")
                .header("Pragma", "no-cache");
        // Only URLs starting with Config.WEB_BASE_URL receive the extra AppSecurity headers.
        if (url != null && url.startsWith(Config.WEB_BASE_URL)) {
            AppSecurity.applyHeaders(b);
        }
        if (!TextUtils.isEmpty(cookie)) b.header("Cookie", cookie);
        return b;
    }

    private JsonObject executeArrayLimited(Request req, int maxItems) throws IOException {
        try (Response r = http.newCall(req).execute()) {
            for (String s : r.headers().values("Set-Cookie")) {
                String p = s.split(";", 2)[0]; if (!TextUtils.isEmpty(p)) synchronized (this) { cookie = mergeCookie(cookie, p); }
            }
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            JsonArray arr = new JsonArray();
            try {
                JsonReader jr = new JsonReader(r.body() == null ? new StringReader("[]") : r.body().charStream());
                jr.setLenient(true);
                // An object body fails here and is reported as "Resposta inválida"; only a
                // top-level array is accepted.
                jr.beginArray();
                int n = 0;
                while (jr.hasNext() && n < Math.max(1, maxItems)) { arr.add(JsonParser.parseReader(jr)); n++; }
                try { jr.close(); } catch (Exception ignored) {}
            } catch (Exception e) { throw new IOException("Resposta inválida"); }
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            o.add("items", arr);
            o.addProperty("limited", true);
            return o;
        }
    }

    /**
     * Reads the whole body into memory and wraps an array root as {ok: true, items: [...]}. The
     * status check comes after parsing, so an HTTP error whose body is not JSON is reported with
     * the parse message rather than the status code.
     */
    private JsonObject execute(Request req) throws IOException {
        try (Response r = http.newCall(req).execute()) {
            for (String s : r.headers().values("Set-Cookie")) {
                String p = s.split(";", 2)[0];
                if (!TextUtils.isEmpty(p)) synchronized (this) { cookie = mergeCookie(cookie, p); }
            }
            String body = r.body() == null ? "" : r.body().string();
            JsonObject o = null;
            try {
                JsonElement root = JsonParser.parseString(body);
                if (root != null && root.isJsonArray()) {
                    o = new JsonObject();
                    o.addProperty("ok", true);
                    o.add("items", root.getAsJsonArray());
                } else if (root != null && root.isJsonObject()) {
                    o = root.getAsJsonObject();
                }
            } catch (Exception e) { throw new IOException("Resposta inválida"); }
            // JsonParser returns JsonNull for an empty body, which is neither array nor object, so
            // an empty body ends here.
            if (o == null) throw new IOException("Resposta vazia");
            if (!r.isSuccessful() || (o.has("ok") && !o.get("ok").getAsBoolean())) {
                // The message is taken from error, then message, then detail; for example
                // {"ok":false,"message":"x"} throws "x", and a failed status without those keys
                // throws "Falha API".
                String err = o.has("error") ? o.get("error").getAsString() : (o.has("message") ? o.get("message").getAsString() : (o.has("detail") ? o.get("detail").getAsString() : "Falha API"));
                throw new IOException(err);
            }
            return o;
        }
    }

    /**
     * Example: old "a=1; b=2" with add "b=3" gives "a=1; b=3"; a replaced cookie keeps its first
     * position because the map is insertion-ordered.
     */
    private String mergeCookie(String old, String add) {
        Map<String,String> m = new LinkedHashMap<>();
        // Pairs without '=' are dropped, both from the stored string and from the added pair.
        if (!TextUtils.isEmpty(old)) for (String p : old.split(";")) { String[] kv = p.trim().split("=", 2); if (kv.length == 2) m.put(kv[0], kv[1]); }
        String[] kv = add.trim().split("=", 2); if (kv.length == 2) m.put(kv[0], kv[1]);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e : m.entrySet()) { if (sb.length() > 0) sb.append("; "); sb.append(e.getKey()).append('=').append(e.getValue()); }
        return sb.toString();
    }

    /**
     * Removes all whitespace, collapses a triple slash after the scheme and rewrites the listed
     * hosts. URLs with http, https, file or content schemes are then returned unchanged, and null
     * becomes empty.
     */
    public static String abs(String u) {
        if (u == null) return "";
        String s = u.trim().replaceAll("\\s+", "")
                .replace("https:///", "https://").replace("http:///", "http://")
                .replace("media-old.example/", "media.example/")
                .replace("media-typo.example/", "media.example/");
        if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file://") || s.startsWith("content://")) return s;
        // Both leading-slash branches drop the slash and join the path to WEB_BASE_URL with its
        // "/web/" segment turned into "/". For example, a base ending in "/web/" resolves
        // "/img/a.jpg" against the site root. Paths without a leading slash join WEB_BASE_URL
        // unchanged.
        if (s.startsWith("/web/")) return Config.WEB_BASE_URL.replace("/web/", "/") + s.substring(1);
        if (s.startsWith("/")) return Config.WEB_BASE_URL.replace("/web/", "/") + s.substring(1);
        return Config.WEB_BASE_URL + s;
    }

    /**
     * Adds a timestamp parameter to defeat caching: "x?y=1" becomes "x?y=1&_cb=<millis>", and "x"
     * becomes "x?_cb=<millis>"; an empty resolved URL stays empty.
     */
    public static String absCache(String u) {
        String x = abs(u);
        if (TextUtils.isEmpty(x)) return "";
        String sep = x.contains("?") ? "&" : "?";
        return x + sep + "_cb=" + System.currentTimeMillis();
    }
    /**
     * Null becomes an empty string; form encoding turns spaces into '+'.
     */
    public static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
    /**
     * Both helpers return an empty array or object instead of null when the key is missing or has
     * another type.
     */
    public static JsonArray arr(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
    public static JsonObject obj(JsonElement e) { return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
    /**
     * Reads a loosely typed field as text. A primitive is returned as its string, and null or
     * missing gives empty. For an object, the first non-empty of url, image, name and id is used,
     * recursively. For an array, the first primitive element is used, or the first object element
     * that yields one of those keys.
     */
    public static String str(JsonObject o, String k) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) return "";
            if (e.isJsonPrimitive()) return e.getAsString();
            if (e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                for (JsonElement x : a) {
                    if (x == null || x.isJsonNull()) continue;
                    if (x.isJsonPrimitive()) return x.getAsString();
                    if (x.isJsonObject()) {
                        JsonObject xo = x.getAsJsonObject();
                        String v = str(xo, "url"); if (!TextUtils.isEmpty(v)) return v;
                        v = str(xo, "image"); if (!TextUtils.isEmpty(v)) return v;
                        v = str(xo, "name"); if (!TextUtils.isEmpty(v)) return v;
                        v = str(xo, "id"); if (!TextUtils.isEmpty(v)) return v;
                    }
                }
                return "";
            }
            if (e.isJsonObject()) {
                JsonObject xo = e.getAsJsonObject();
                String v = str(xo, "url"); if (!TextUtils.isEmpty(v)) return v;
                v = str(xo, "image"); if (!TextUtils.isEmpty(v)) return v;
                v = str(xo, "name"); if (!TextUtils.isEmpty(v)) return v;
                v = str(xo, "id"); if (!TextUtils.isEmpty(v)) return v;
            }
        } catch (Exception ignored) {}
        return "";
    }
    /**
     * Parses the text from str as a whole integer; empty text, "12.5" or an out-of-range number
     * gives 0.
     */
    public static int integer(JsonObject o, String k) { try { String s = str(o, k); return TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s); } catch (Exception e) { return 0; } }
}
