/*
 * Follows the app's entry points into the player. MainActivity's live TV button and a tapped game
 * notification each start NativePlayerActivity for a result, and the started Intent is checked. In
 * the first test that Intent is then replayed into the player. PanelStub answers the catalog and
 * game lookups and records every request, including the session cookie the catalog hands out.
 */
package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    static PanelStub stub;

    @BeforeClass public static void startStub() throws Exception { stub = PanelStub.start(); }

    /**
     * Granted before each test so that posting the game notification is allowed.
     */
    @Before public void userAllowedNotifications() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS"); }

    @Test public void liveTvButtonPlaysTheFirstCatalogChannel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Host.find(main.getWindow().getDecorView(), "TV AO VIVO").performClick();
        Host.until("the player to be started", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Taking the started Intent removes it from the queue. The first catalog channel is 101,
        // Esporte HD, and the cookie is the panel_session the catalog set when the request had
        // none.
        Intent live = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NativePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("live", live.getStringExtra("type"));
        assertEquals("Esporte HD", live.getStringExtra("title"));
        assertEquals("101", live.getStringExtra("active_live_id"));
        assertTrue(live.getStringExtra("url"), live.getStringExtra("url").endsWith("/media/live/101.m3u8"));
        assertTrue(live.getStringExtra("cookies"), live.getStringExtra("cookies").startsWith("panel_session="));

        NativePlayerActivity player = Robolectric.buildActivity(NativePlayerActivity.class, live).setup().get();
        // The player must send the cookie the main screen received; the trailing space stops a
        // longer cookie from matching.
        String request = "GET /proxy/live/101.m3u8 UA=" + Config.APP_USER_AGENT + " Cookie=" + live.getStringExtra("cookies") + " ";
        Host.until(request, () -> !stub.received(request).isEmpty());
        assertTrue(Host.texts(player.getWindow().getDecorView()).contains("Esporte HD"));
    }

    @Test public void tappingTheGameAlertPlaysTheGameChannelOrShowsTheFailure() {
        // The lookup tries the names in order, trimmed and ignoring case. Canal Inexistente
        // matches nothing, and "futebol 24h" matches Futebol 24h, id 102.
        Notification alert = GameNotificationReceiverTest.show("g1", "Canal Inexistente, futebol 24h", "", "");
        Intent game = shadowOf(alert.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        Host.until("the game channel", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent live = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Futebol 24h", live.getStringExtra("title"));
        assertTrue(live.getStringExtra("proxy_url").endsWith("/proxy/live/102.m3u8"));

        // With only an unknown channel, the lookup fails and the failure text appears. No new
        // activity starts, and the earlier Intent has already been taken off the queue.
        main.onNewIntent(new Intent().putExtra("open_game", true).putExtra("game_title", "Outro").putExtra("game_channels", "Canal Inexistente"));
        Host.until("the failure", () -> Host.texts(main.getWindow().getDecorView()).contains("Canal do jogo não encontrado"));
        assertFalse(shadowOf(main).peekNextStartedActivityForResult() != null);
    }
}
