/*
 * Drives ApiClient against two servers: a MockWebServer whose queued replies show how raw replies
 * become callback results, and the PanelStub panel for named actions and the game lookup. call
 * turns each asynchronous request into one string, so checks compare whole JSON texts or "fail:
 * message" strings. Later tests check the limited and progressive list loaders. The last one
 * covers the static path and field readers, which need no server.
 */
package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    MockWebServer server = new MockWebServer();
    ApiClient api = new ApiClient();

    /**
     * The server is started before and shut down after every test, so no queued reply leaks from
     * one test into the next.
     */
    @Before public void startServer() throws Exception { server.start(); }
    @After public void stopServer() throws Exception { server.shutdown(); }

    /**
     * Queues one reply with the given status, body and raw header lines, and returns the URL it
     * will be served on. Each queued reply answers only the next request, so every request needs
     * its own url call.
     */
    String url(String body, int code, String... headers) {
        MockResponse r = new MockResponse().setResponseCode(code).setBody(body);
        for (String h : headers) r.addHeader(h);
        server.enqueue(r);
        return server.url("/list").toString();
    }

    /** The JSON handed to ok, or "fail: message". */
    static String call(Consumer<ApiClient.Callback> request) throws Exception {
        CompletableFuture<String> out = new CompletableFuture<>();
        request.accept(new ApiClient.Callback() {
            public void ok(JsonObject o) { out.complete(o.toString()); }
            public void fail(String m) { out.complete("fail: " + m); }
        });
        // Both callbacks complete the same future, so a request that never answers fails the test
        // after ten seconds instead of hanging it.
        return out.get(10, TimeUnit.SECONDS);
    }

    @Test public void panelActionsGoToTheStandInAndMergeItsSessionCookie() throws Exception {
        PanelStub stub = PanelStub.start();
        // AppSecurity is initialised first, as MainActivity does before any panel request.
        AppSecurity.init(org.robolectric.RuntimeEnvironment.getApplication());
        // A cookie set beforehand must survive the merge: the check below expects lang=pt first
        // and the panel's session cookie appended after "; ".
        api.setCookie("lang=pt");
        Map<String, String> p = new HashMap<>(); p.put("section", "live"); p.put("category_id", "1");
        JsonObject catalog = JsonParser.parseString(call(cb -> api.get("catalog", p, cb))).getAsJsonObject();
        assertEquals(2, catalog.getAsJsonArray("items").size());
        assertTrue(api.getCookie(), api.getCookie().matches("lang=pt; panel_session=s\\d+"));
        // The request logged for category_id=1 must show App=com.jaltalio.player, so panel
        // requests are tagged with the package name.
        assertTrue(stub.received("category_id=1").toString().contains("App=com.jaltalio.player"));

        // A null form value is put in on purpose; the post still reaches the panel, and the
        // panel's error message comes back through fail.
        Map<String, String> f = new HashMap<>(); f.put("type", "movie"); f.put("id", "999"); f.put("name", null);
        assertEquals("fail: Conteúdo não encontrado: movie 999", call(cb -> api.post("stream_url", f, cb)));
        Map<String, String> g = new HashMap<>(); g.put("game_channels", "Jornal Agora");
        // The lookup posts to a full URL rather than an action name, and the channel name Jornal
        // Agora must resolve to stream_id 201.
        assertTrue(call(cb -> api.postUrl(Config.GAME_CHANNEL_LOOKUP_URL, g, cb)).contains("\"stream_id\":\"201\""));
    }

    @Test public void wholeRepliesWrapArraysAndReportErrors() throws Exception {
        api.setCookie("a=1; b=2");
        // A bare JSON array is wrapped as {ok:true, items:[...]}. The two Set-Cookie headers
        // update b and add c, while the request itself still carried the cookie as it was before
        // the reply.
        assertEquals("{\"ok\":true,\"items\":[1,2]}", call(cb -> api.getUrl(url("[1,2]", 200, "Set-Cookie: b=3; Path=/", "Set-Cookie: c=4"), cb)));
        assertEquals("a=1; b=3; c=4", api.getCookie());
        assertEquals("a=1; b=2", server.takeRequest().getHeader("Cookie"));
        // The error cases map in this order: ok:false gives its message, a 500 with valid JSON
        // gives the generic "Falha API", an unparsable body gives "Resposta inválida" even with
        // status 502, and an empty body gives "Resposta vazia".
        assertEquals("fail: sem saldo", call(cb -> api.getUrl(url("{\"ok\":false,\"message\":\"sem saldo\"}", 200), cb)));
        assertEquals("fail: Falha API", call(cb -> api.getUrl(url("{\"x\":1}", 500), cb)));
        assertEquals("fail: Resposta inválida", call(cb -> api.getUrl(url("{broken", 502), cb)));
        assertEquals("fail: Resposta vazia", call(cb -> api.getUrl(url("", 200), cb)));

        CompletableFuture<String> text = new CompletableFuture<>();
        // The text variant reports a non-2xx status as "HTTP" plus the code, instead of passing
        // the body on.
        api.getTextUrl(url("plain", 503), new ApiClient.TextCallback() {
            public void ok(String d) { text.complete(d); }
            public void fail(String m) { text.complete("fail: " + m); }
        });
        assertEquals("fail: HTTP 503", text.get(10, TimeUnit.SECONDS));
    }

    @Test public void limitedListsStopAtTheirMaximum() throws Exception {
        // With a maximum of 2, a three-item array keeps [1,2] and gains limited:true. An object
        // body is refused because only a top-level array is read, and a 404 is reported by its
        // code even though its body is a valid array.
        assertEquals("{\"ok\":true,\"items\":[1,2],\"limited\":true}", call(cb -> api.getArrayUrlLimited(url("[1,2,3]", 200), 2, cb)));
        assertEquals("fail: Resposta inválida", call(cb -> api.getArrayUrlLimited(url("{\"items\":[1]}", 200), 2, cb)));
        assertEquals("fail: HTTP 404", call(cb -> api.getArrayUrlLimited(url("[]", 404), 2, cb)));

        // For reels the array is taken from the reels key, echoed under both reels and items, and
        // max records the limit used.
        JsonObject reels = JsonParser.parseString(call(cb -> api.getReelsUrlLimited(url("{\"meta\":{\"n\":3},\"reels\":[1,2,3]}", 200), 2, cb))).getAsJsonObject();
        assertEquals("[1,2]", reels.get("reels").toString());
        assertEquals("[1,2]", reels.get("items").toString());
        assertEquals(2, reels.get("max").getAsInt());
        // A maximum of 0 still yields one item, and an object without reels gives an empty list
        // instead of a failure.
        assertEquals("[5]", JsonParser.parseString(call(cb -> api.getReelsUrlLimited(url("[5,6]", 200), 0, cb))).getAsJsonObject().get("items").toString());
        assertEquals("[]", JsonParser.parseString(call(cb -> api.getReelsUrlLimited(url("{\"other\":[1]}", 200), 5, cb))).getAsJsonObject().get("items").toString());
    }

    @Test public void progressiveListsComeInChunksAndCountTheRest() throws Exception {
        List<String> events = new ArrayList<>();
        CompletableFuture<Void> end = new CompletableFuture<>();
        ApiClient.ProgressiveArrayCallback cb = new ApiClient.ProgressiveArrayCallback() {
            public void first(JsonArray a, int total) { events.add("first " + a + " " + total); }
            public void batch(JsonArray a, int total) { events.add("batch " + a + " " + total); }
            public void done(JsonArray all, int total, boolean truncated) { events.add("done " + all.size() + " " + total + " " + truncated); end.complete(null); }
            public void fail(String m) { events.add("fail " + m); end.complete(null); }
        };
        // Arguments 2, 3 and 6 trace as the expected events show: first delivers 2 items, then
        // batches of up to 3 follow ([3,4,5], then [6] cut at the cap), and done stops at 6 of the
        // 10 items with truncated true. Each first or batch total counts the items delivered so
        // far, while done's total is the full list length.
        api.getArrayUrlProgressive(url("{\"data\":[1,2,3,4,5,6,7,8,9,10]}", 200), 2, 3, 6, cb);
        end.get(10, TimeUnit.SECONDS);
        assertEquals("[first [1,2] 2, batch [3,4,5] 5, batch [6] 6, done 6 10 true]", events.toString());

        events.clear();
        CompletableFuture<Void> failed = new CompletableFuture<>();
        // A body with no array gives a single fail event and none of the other callbacks.
        api.getArrayUrlProgressive(url("{\"none\":1}", 200), 2, 3, 6, new ApiClient.ProgressiveArrayCallback() {
            public void first(JsonArray a, int t) {} public void batch(JsonArray a, int t) {} public void done(JsonArray a, int t, boolean x) {}
            public void fail(String m) { events.add(m); failed.complete(null); }
        });
        failed.get(10, TimeUnit.SECONDS);
        assertEquals("[Resposta inválida]", events.toString());
    }

    @Test public void mediaPathsAndLooseFieldsAreRead() {
        // root is the base URL with its /web/ segment removed. Paths starting with / resolve
        // against root, while /web/ paths and bare names resolve under WEB_BASE_URL, and
        // surrounding spaces are trimmed.
        String root = Config.WEB_BASE_URL.replace("/web/", "/");
        assertEquals(root + "img/a.jpg", ApiClient.abs(" /img/a.jpg "));
        assertEquals(Config.WEB_BASE_URL + "img/b.jpg", ApiClient.abs("/web/img/b.jpg"));
        assertEquals(Config.WEB_BASE_URL + "c.jpg", ApiClient.abs("c.jpg"));
        assertEquals("https://media.example/xy.mp4", ApiClient.abs("https:///media-old.example/x y.mp4"));
        assertEquals("", ApiClient.abs(null));
        // absCache joins its _cb parameter with & because the URL already has a query.
        assertTrue(ApiClient.absCache("http://h/a?b=1").startsWith("http://h/a?b=1&_cb="));

        // str reads loosely: a number becomes text, an object yields its image field, an array
        // yields 7 from the {id:7} element after the null, and JSON null gives an empty string.
        JsonObject o = JsonParser.parseString("{\"n\":12,\"f\":\"12.5\",\"logo\":{\"image\":\"i.png\"},\"list\":[null,{\"id\":7}],\"nil\":null}").getAsJsonObject();
        assertEquals("12", ApiClient.str(o, "n"));
        assertEquals("i.png", ApiClient.str(o, "logo"));
        assertEquals("7", ApiClient.str(o, "list"));
        assertEquals("", ApiClient.str(o, "nil"));
        assertEquals(12, ApiClient.integer(o, "n"));
        // integer does not parse decimal text, so "12.5" gives 0.
        assertEquals(0, ApiClient.integer(o, "f"));
        // arr on a non-array field returns an empty array that can be sized, not null and not an
        // exception.
        assertFalse(ApiClient.arr(o, "n").size() > 0);
        // enc is form encoding: a space becomes + and & becomes %26.
        assertEquals("a+b%26", ApiClient.enc("a b&"));
    }
}
