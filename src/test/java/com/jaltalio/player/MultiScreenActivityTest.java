/*
 * Exercises MultiScreenActivity against one PanelStub shared by every test. The tests cover
 * loading the live catalog or an Xtream channel list, filling two to four screens, moving audio by
 * tapping a screen, choosing a channel by long press, pausing on leave, and building stream URLs.
 * Each test waits with Host.until for the four channels before touching the screens, because the
 * list arrives from a background request.
 */
package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class MultiScreenActivityTest {
    /**
     * Started once for the whole class by startStub.
     */
    static PanelStub stub;

    @BeforeClass public static void startStub() throws Exception { stub = PanelStub.start(); }

    static MultiScreenActivity start(Intent i) { return Robolectric.buildActivity(MultiScreenActivity.class, i).setup().get(); }

    /**
     * Reads the URI of a slot player's current item, so it throws if that slot has no player.
     */
    static String playing(MultiScreenActivity a, int slot) { return a.slots.get(slot).player.getCurrentMediaItem().localConfiguration.uri.toString(); }

    @Test public void catalogFillsTwoThreeAndFourScreensAndATapMovesTheAudio() {
        // The cookies extra must reach the catalog request, and active_live_id 102 picks the
        // channel the starting screens play.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MultiScreenActivity.class).putExtra("cookies", "panel_session=m1").putExtra("active_live_id", "102");
        MultiScreenActivity a = start(i);
        Host.until("the catalog", () -> a.channels.size() == 4);
        assertTrue(stub.received("action=catalog&section=live").toString().contains("Cookie=panel_session=m1"));
        assertTrue(playing(a, 0).endsWith("/media/live/102.m3u8"));
        // Both starting screens play channel 102, and each added screen takes the next channel,
        // 202 and then 201.
        assertTrue(playing(a, 1).endsWith("/media/live/102.m3u8"));
        Host.find(a.side, "3 TELAS").performClick();
        assertTrue(playing(a, 2).endsWith("/media/live/202.m3u8"));
        Host.find(a.side, "4 TELAS").performClick();
        assertTrue(playing(a, 3).endsWith("/media/live/201.m3u8"));
        assertTrue(Host.texts(a.slots.get(3).box).contains("Tela 4  •  Jornal Agora"));

        // Tapping a screen gives it full volume and mutes the others, as the volumes and the audio
        // label show.
        a.slots.get(3).box.performClick();
        assertEquals(0f, a.slots.get(0).player.getVolume(), 0f);
        assertEquals(1f, a.slots.get(3).player.getVolume(), 0f);
        assertEquals("Áudio: Tela 4", a.audioInfo.getText().toString());
        // Going back to two screens releases screen 4's player and moves audio back to screen 1.
        Host.find(a.side, "2 TELAS").performClick();
        assertEquals(0, a.activeIndex);
        assertEquals(null, a.slots.get(3).player);
    }

    @Test public void xtreamChooserReplacesAScreenAndAFailedStreamRetriesM3u8Once() {
        // direct_xtream with a DNS, user and password reads the channels from the stub's Xtream
        // server, and streams are built as live/user/pass/id.ts.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MultiScreenActivity.class).putExtra("direct_xtream", true)
                .putExtra("direct_dns", stub.xtreamBase()).putExtra("direct_user", stub.user()).putExtra("direct_pass", stub.pass());
        MultiScreenActivity a = start(i);
        Host.until("the Xtream channels", () -> a.channels.size() == 4);
        assertTrue(playing(a, 0).endsWith("/live/demo/demo123/101.ts"));
        Host.find(a.side, "3 TELAS").performClick();
        // The third screen's .ts stream fails and is retried once as .m3u8; when that fails too
        // the screen shows "Falha neste canal". Host.play moves the clock on so the player reaches
        // those errors.
        Host.play("the m3u8 retry", () -> playing(a, 2).endsWith("/live/demo/demo123/202.m3u8"));
        Host.play("the failure", () -> Host.texts(a.slots.get(2).box).contains("Falha neste canal"));

        // A long press opens the channel chooser for that screen, and picking the Notícias
        // category filters the list before 002 Jornal Agora is chosen.
        assertTrue(a.slots.get(0).box.performLongClick());
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(chooser.getWindow().getDecorView()).contains("Escolha canal para Tela 1"));
        Host.find(chooser.getWindow().getDecorView(), "◆ Notícias").performClick();
        Host.until("the category", () -> !Host.texts(chooser.getWindow().getDecorView()).contains("Esporte HD"));
        Host.find(chooser.getWindow().getDecorView(), "002  Jornal Agora").performClick();
        // Choosing a channel closes the dialog and switches screen 1 to channel 201, which the
        // stub then sees requested.
        assertFalse(chooser.isShowing());
        assertTrue(playing(a, 0).endsWith("/live/demo/demo123/201.ts"));
        Host.until("the new stream", () -> !stub.received("GET /live/demo/demo123/201.ts").isEmpty());

        // Back finishes the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test public void leavingPausesEveryScreenAndClosingBeforeTheListArrivesPlaysNothing() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MultiScreenActivity.class);
        ActivityController<MultiScreenActivity> c = Robolectric.buildActivity(MultiScreenActivity.class, i).setup();
        Host.until("the catalog", () -> c.get().channels.size() == 4);
        // pause and stop leave both players not ready to play, and start and resume set them
        // playing again.
        c.pause().stop();
        assertFalse(c.get().slots.get(0).player.getPlayWhenReady() || c.get().slots.get(1).player.getPlayWhenReady());
        c.start().resume();
        assertTrue(c.get().slots.get(0).player.getPlayWhenReady() && c.get().slots.get(1).player.getPlayWhenReady());

        // This activity is destroyed before its catalog arrives: the list still loads, but no
        // player is created for its screens.
        MultiScreenActivity closed = Robolectric.buildActivity(MultiScreenActivity.class, i).setup().pause().stop().destroy().get();
        Host.until("the catalog after closing", () -> closed.channels.size() == 4);
        assertEquals(null, closed.slots.get(0).player);
    }

    @Test public void streamUrlsPreferTheListedLinkThenTheXtreamPath() {
        MultiScreenActivity a = start(new Intent(RuntimeEnvironment.getApplication(), MultiScreenActivity.class)
                .putExtra("direct_dns", "http://x:8080//").putExtra("direct_user", "a b").putExtra("direct_pass", "p/1"));
        com.google.gson.JsonObject c = new com.google.gson.JsonObject();
        c.addProperty("stream_id", "9");
        // Without a link, the URL is the DNS with its trailing slashes trimmed plus
        // live/user/pass/id.ext, with user and password percent-encoded, so the space becomes %20
        // and the slash %2F.
        assertEquals("http://x:8080/live/a%20b/p%2F1/9.ts", a.streamUrl(c, "ts"));
        c.addProperty("link", "/hls/9.m3u8");
        // A link field wins over the Xtream path and is resolved with ApiClient.abs.
        assertEquals(ApiClient.abs("/hls/9.m3u8"), a.streamUrl(c, "ts"));
        // With neither a link nor Xtream settings the result is empty.
        assertEquals("", start(new Intent(RuntimeEnvironment.getApplication(), MultiScreenActivity.class)).streamUrl(new com.google.gson.JsonObject(), "ts"));
        // clean trims the name and turns the run of underscores into one space.
        assertEquals("Canal HD", a.clean(" Canal__HD  "));
    }
}
