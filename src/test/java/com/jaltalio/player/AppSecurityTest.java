/*
 * Checks AppSecurity's three guards: the headers that identify the app on panel requests, the URL
 * checks that refuse plain HTTP and foreign hosts before anything is sent, and the rules a signed
 * panel reply must pass. The first test initialises AppSecurity by starting MainActivity, as the
 * app does. The signed-reply test calls init itself, and each rule is checked by changing or
 * removing one field of an otherwise complete reply.
 */
package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Request;
import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class AppSecurityTest {
    @Test public void startupTagsPanelRequestsWithTheAppsIdentity() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A test build is not blocked, so MainActivity shows its menu rather than the blocked
        // message.
        assertFalse(AppSecurity.shouldBlockLocalRelease());
        Request.Builder b = new Request.Builder().url(Config.API_URL + "catalog");
        AppSecurity.applyHeaders(b);
        Request tagged = b.build();
        assertEquals("com.jaltalio.player", tagged.header("X-Unibox-App"));
        assertEquals(Config.PANEL_LOCK_ID, tagged.header("X-Unibox-Panel"));
        assertEquals(BuildConfig.SECURITY_BUILD_NAME, tagged.header("X-Unibox-Build"));
        // The device header must be exactly 64 uppercase hex characters.
        assertTrue(tagged.header("X-Unibox-Device").matches("[0-9A-F]{64}"));
        // The tamper header must carry a result other than "unknown".
        assertNotEquals("unknown", tagged.header("X-Unibox-Tamper"));
    }

    @Test public void plainHttpAndForeignPanelsAreRefusedBeforeAnyRequest() throws Exception {
        PanelStub stub = PanelStub.start();
        ApiClient api = new ApiClient();
        // Counting the stub's requests before and after the refusals proves that none of them
        // reached the network.
        int before = stub.requests.size();
        String insecure = Config.API_URL.replace("https://", "http://") + "catalog";
        assertEquals("fail: Conexão insegura bloqueada", ApiClientTest.call(cb -> api.getUrl(insecure, cb)));
        // An https URL is still refused when its host is not the official panel, whether it is an
        // IP address or another domain.
        assertEquals("fail: Painel não autorizado", ApiClientTest.call(cb -> api.getUrl("https://127.0.0.1/api/?action=catalog", cb)));
        assertEquals("fail: Painel não autorizado", ApiClientTest.call(cb -> api.getUrl("https://other.example/game_channel_lookup.php", cb)));
        assertEquals(before, stub.requests.size());
        assertTrue(AppSecurity.isOfficialUrl(Config.WEB_BASE_URL + "x"));
        // The test passes only if this call returns without throwing for a local http player_api
        // address, even though getUrl refused plain http above.
        AppSecurity.validatePanelUrlOrThrow("http://127.0.0.1/player_api.php");
    }

    /**
     * Builds a reply carrying every field the check reads, with expires as text and a fixed nonce;
     * each case below changes or removes one field of it.
     */
    static JsonObject signed(long expires) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("panel_id", Config.PANEL_LOCK_ID);
        o.addProperty("host", AppSecurity.officialHost());
        o.addProperty("package", BuildConfig.OFFICIAL_PACKAGE_NAME);
        o.addProperty("expires", String.valueOf(expires));
        o.addProperty("nonce", "n1");
        o.addProperty("signature", java.util.Base64.getEncoder().encodeToString(new byte[256]));
        return o;
    }

    @Test public void signedPanelRepliesAreRefusedWhenAnyRuleFails() {
        AppSecurity.init(RuntimeEnvironment.getApplication());
        // later is ten minutes ahead, and the later - 1200 used below is ten minutes in the past.
        long later = System.currentTimeMillis() / 1000 + 600;
        assertFalse(AppSecurity.verifySignedPanelResponse(signed(later), Config.PANEL_LOCK_ID));
        String[][] changes = {{"ok", "false"}, {"panel_id", "x"}, {"host", "other.example"}, {"package", "x.y"},
                {"expires", String.valueOf(later - 1200)}, {"expires", "soon"}, {"device_hash", "00"}, {"cert_sha256", "AA:BB"}};
        for (String[] c : changes) {
            JsonObject o = signed(later);
            // ok is set as a boolean false, not the text "false", which is why it is handled apart
            // from the other pairs.
            if ("ok".equals(c[0])) o.addProperty("ok", false); else o.addProperty(c[0], c[1]);
            assertFalse(c[0], AppSecurity.verifySignedPanelResponse(o, Config.PANEL_LOCK_ID));
        }
        for (String missing : new String[] {"expires", "nonce", "signature"}) {
            JsonObject o = signed(later);
            o.remove(missing);
            assertFalse(missing, AppSecurity.verifySignedPanelResponse(o, Config.PANEL_LOCK_ID));
        }
        assertFalse(AppSecurity.verifySignedPanelResponse(null, Config.PANEL_LOCK_ID));
        assertFalse(AppSecurity.verifySignedPanelResponse(signed(later), null));
        // The signed text joins the eight fields with "|" in argument order, and null fields
        // become empty, so all seven separators remain.
        assertEquals("p|h|k|b|9|d|c|n", AppSecurity.signedPayload("p", "h", "k", "b", "9", "d", "c", "n"));
        assertEquals("p|||||||", AppSecurity.signedPayload("p", null, null, null, null, null, null, null));
        // normalizeSha drops colons and spaces and upper-cases the hex.
        assertEquals("0AFF", AppSecurity.normalizeSha("0a:ff "));
    }
}
