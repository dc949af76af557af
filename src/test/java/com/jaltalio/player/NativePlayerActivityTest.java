/*
 * Drives NativePlayerActivity under Robolectric against the local PanelStub servers, which record
 * every request line and every posted form. Each test builds an Intent with the extras the player
 * reads and starts the activity through setup. It then feeds key events or lifecycle steps and
 * checks overlay views, the current media item, stored preferences and the recorded traffic.
 * Several tests write preferences first, and the player started afterwards reflects them in its
 * track limits and routed URLs.
 */
package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Map;

import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {
    /**
     * Shared by every test in the class. PanelStub.start returns the already running instance on
     * later calls, so requests and posts build up across tests, and checks look for lines
     * containing a text rather than exact counts.
     */
    static PanelStub stub;

    @BeforeClass public static void startStub() throws Exception { stub = PanelStub.start(); }

    /**
     * Base Intent carrying the content type and stream URL; the other helpers chain further extras
     * onto it.
     */
    static Intent intent(String type, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), NativePlayerActivity.class).putExtra("type", type).putExtra("url", url);
    }

    /**
     * A panel live channel: the media path as url, the proxy path as proxy_url and the id as
     * active_live_id. For id 101 the player is expected to request /proxy/live/101.m3u8.
     */
    static Intent live(String id) {
        return intent("live", ApiClient.abs("/media/live/" + id + ".m3u8")).putExtra("proxy_url", ApiClient.abs("/proxy/live/" + id + ".m3u8")).putExtra("active_live_id", id);
    }

    /**
     * Adds the Xtream server's base, with a trailing slash, and the credentials from the stub's
     * data, matching the /live/<user>/<pass>/ paths that server accepts.
     */
    static Intent xtream(Intent i) {
        return i.putExtra("direct_xtream", true).putExtra("direct_dns", stub.xtreamBase() + "/").putExtra("direct_user", stub.user()).putExtra("direct_pass", stub.pass());
    }

    /**
     * setup runs create, start and resume, so the player is already loading its item when the test
     * gets the activity.
     */
    static NativePlayerActivity start(Intent i) { return Robolectric.buildActivity(NativePlayerActivity.class, i).setup().get(); }

    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("neon_native_v8", Context.MODE_PRIVATE); }

    /**
     * The URI actually handed to the player, which can differ from the activity's url field: in
     * the Xtream test one ends in .m3u8 and the other in .ts.
     */
    static String playing(NativePlayerActivity a) { return a.player.getCurrentMediaItem().localConfiguration.uri.toString(); }

    /**
     * Goes through dispatchKeyEvent so the activity's own key handling runs; this KeyEvent
     * constructor leaves the repeat count at zero.
     */
    static void key(NativePlayerActivity a, int action, int code) { a.dispatchKeyEvent(new KeyEvent(action, code)); }

    /**
     * Substring match over recorded lines of the form "METHOD uri UA=... Cookie=... App=...", so
     * "watch_progress.php" also matches the POST that delivers the progress form.
     */
    static boolean got(String request) { return !stub.received(request).isEmpty(); }

    @Test public void livePanelOverlayListsNarrowsPicksAndBackCloses() {
        NativePlayerActivity a = start(live("101").putExtra("cookies", "panel_session=t1"));
        // The trailing space pins the Cookie to exactly panel_session=t1, because the recorded
        // line continues with " App=".
        Host.until("the proxy stream", () -> got("GET /proxy/live/101.m3u8 UA=" + Config.APP_USER_AGENT + " Cookie=panel_session=t1 "));
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, a.liveOverlay.getVisibility());
        // Channels are listed as a three-digit number, two spaces and the name, and categories
        // carry a "◆ " prefix. Jornal Agora is 004 in the full list and 002 once the Notícias
        // category narrows it.
        Host.until("the catalog in the overlay", () -> Host.texts(a.overlayChans).contains("004  Jornal Agora"));
        assertTrue(Host.texts(a.overlayCats).contains("◆ Esportes"));

        Host.find(a.overlayCats, "Notícias").performClick();
        // Esporte HD leaving the list is the sign that the category's channels have replaced the
        // full list.
        Host.until("the category's channels", () -> !Host.texts(a.overlayChans).contains("Esporte HD"));
        assertTrue(Host.texts(a.overlayChans).contains("002  Jornal Agora"));

        Host.find(a.overlayChans, "Jornal Agora").performClick();
        // Picking a channel sets activeLiveId, hides the overlay, sets the title and plays the
        // proxy form of the new stream. It then reports the watch to online_watch.php.
        Host.until("the picked channel", () -> "201".equals(a.activeLiveId));
        assertEquals(View.GONE, a.liveOverlay.getVisibility());
        assertEquals("Jornal Agora", a.title.getText().toString());
        assertTrue(playing(a).endsWith("/proxy/live/201.m3u8"));
        Host.until("its stream", () -> got("GET /proxy/live/201.m3u8"));
        // The stub appends each reported form with "_to" set to the file name, so the last entry
        // is the most recent report.
        Map<String, String> watch = stub.posts.get(stub.posts.size() - 1);
        assertEquals("online_watch.php", watch.get("_to"));
        assertEquals("live", watch.get("content_type"));

        // Reopens the overlay so the first BACK only hides it; the second BACK, with nothing left
        // to close, finishes the activity.
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, a.liveOverlay.getVisibility());
        assertFalse(a.isFinishing());
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test public void liveXtreamOverlayPlaysTheM3u8FormFirst() {
        // The starting URL is already in Xtream form, so the overlay is filled from
        // player_api.php, as the get_live_categories request shows, rather than from the panel
        // catalog.
        NativePlayerActivity a = start(xtream(intent("live", stub.xtreamBase() + "/live/demo/demo123/101.m3u8")));
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        Host.until("the Xtream channels", () -> Host.texts(a.overlayChans).contains("Futebol 24h"));
        assertTrue(Host.texts(a.overlayCats).contains("◆ Notícias"));
        assertTrue(got("action=get_live_categories"));
        Host.find(a.overlayChans, "Futebol 24h").performClick();
        assertTrue(playing(a), playing(a).endsWith("/live/demo/demo123/102.m3u8"));
        assertTrue(a.url.endsWith("/live/demo/demo123/102.ts"));
        Host.until("the m3u8 request", () -> got("GET /live/demo/demo123/102.m3u8"));
    }

    @Test public void zappingPlaysTheNextAndPreviousChannelAndWraps() throws Exception {
        NativePlayerActivity a = start(live("101"));
        // With 101 current, DOWN steps to 102 and CHANNEL_UP back to 101. DPAD_UP from the first
        // entry then wraps to the last, 201.
        Host.until("the channel list", () -> a.currentOverlayChannels.size() == 4);
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.until("the next channel", () -> "102".equals(a.activeLiveId));
        assertTrue(playing(a).endsWith("/proxy/live/102.m3u8"));
        Thread.sleep(450);
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP);
        Host.until("the previous channel", () -> "101".equals(a.activeLiveId));
        Thread.sleep(450);
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        Host.until("the last channel, wrapped", () -> "201".equals(a.activeLiveId));
        // titleTxt follows the zapped channel, here the name of id 201.
        assertEquals("Jornal Agora", a.titleTxt);
    }

    @Test public void movieResumesAndSavesContinueWatching() {
        // resume_position is in milliseconds; 120000 starts the movie two minutes in.
        NativePlayerActivity a = start(intent("movie", ApiClient.abs("/media/movie/501.m3u8")).putExtra("title", "Filme Demo")
                .putExtra("content_id", "movie:501").putExtra("content_image", "/logos/filme.png").putExtra("resume_position", 120000L));
        assertTrue(a.pv.getUseController());
        // The entry is stored under "cw_" plus the content id, and cw_last names the most recent
        // entry.
        Host.play("the progress save", () -> prefs().contains("cw_movie:501"));
        JsonObject saved = JsonParser.parseString(prefs().getString("cw_movie:501", "")).getAsJsonObject();
        assertTrue(saved.toString(), saved.get("position_ms").getAsLong() >= 120000);
        // 600000 ms is the sum of the VOD playlist's EXTINF lengths, which the server builds in 6
        // s segments from the item's duration in seconds.
        assertEquals(600000, saved.get("duration_ms").getAsLong());
        assertEquals("cw_movie:501", prefs().getString("cw_last", ""));
        Host.until("the progress post", () -> got("watch_progress.php"));
        boolean posted = false;
        // posts is a synchronized list, so iterating holds its lock while server threads may still
        // append.
        synchronized (stub.posts) { for (Map<String, String> p : stub.posts) posted |= "watch_progress.php".equals(p.get("_to")) && "movie:501".equals(p.get("content_id")); }
        assertTrue(posted);
    }

    @Test public void progressIsNotSavedNearTheStartOrTheEnd() {
        // Without resume_position the movie starts at zero and plays to STATE_ENDED, and neither
        // its start nor its end leaves a cw_movie:502 entry.
        NativePlayerActivity a = start(intent("movie", ApiClient.abs("/media/movie/502.m3u8")).putExtra("content_id", "movie:502"));
        Host.play("the end of the short movie", () -> a.player.getPlaybackState() == androidx.media3.common.Player.STATE_ENDED);
        assertFalse(prefs().contains("cw_movie:502"));
    }

    @Test public void endOfItemPlaysTheNextReelAndTheNextEpisode() {
        // When the first reel ends, the player moves to the next entry and takes its title.
        NativePlayerActivity reels = start(intent("reels", ApiClient.abs("/media/series/701.m3u8"))
                .putExtra("reel_playlist", "[{\"url\":\"/media/series/701.m3u8\"},{\"url\":\"/media/series/702.m3u8\",\"title\":\"Reel 2\"}]"));
        Host.play("the next reel", () -> "Reel 2".equals(reels.titleTxt));
        assertTrue(playing(reels).endsWith("/media/series/702.m3u8"));

        // A panel series: the next episode id becomes /media/series/<id>.m3u8 in url and
        // "series:<id>" in contentId, while the player is handed the /proxy/ form.
        NativePlayerActivity panel = start(intent("series", ApiClient.abs("/media/series/701.m3u8"))
                .putExtra("series_playlist", "[{\"episode_id\":\"701\"},{\"episode_id\":\"702\",\"title\":\"T1E2\"}]"));
        Host.play("the next episode", () -> panel.url.endsWith("/media/series/702.m3u8"));
        assertEquals("series:702", panel.contentId);
        assertTrue(playing(panel).endsWith("/proxy/series/702.m3u8"));

        // For a direct Xtream episode, container_extension mkv names the file. The server answers
        // a non-m3u8 name with the whole stream at once.
        NativePlayerActivity direct = start(xtream(intent("series", stub.xtreamBase() + "/series/demo/demo123/701.m3u8"))
                .putExtra("series_playlist", "[{\"episode_id\":\"701\"},{\"episode_id\":\"702\",\"container_extension\":\"mkv\"}]"));
        Host.play("the next Xtream episode", () -> got("GET /series/demo/demo123/702.mkv"));
    }

    @Test public void errorsRetryDirectThenTheOtherUrlThenLiveFails() {
        // With the smart route on, media URLs go through the template. Here it points at /route on
        // the Xtream server, which answers that two-part path with 404, so every routed attempt
        // fails.
        prefs().edit().putBoolean("smart_route_enabled_v172", true).putString("smart_route_template_v172", stub.xtreamBase() + "/route?u={url}").commit();
        NativePlayerActivity a = start(live("202"));
        Host.play("the live failure", a::isFinishing);
        // Uri.encode with an empty allowed set escapes every reserved character, the way {url} is
        // filled. The attempts seen are the routed proxy URL, the plain proxy URL and the routed
        // media URL.
        assertTrue(got("GET /route?u=" + android.net.Uri.encode(ApiClient.abs("/proxy/live/202.m3u8"), "")));
        assertTrue(got("GET /proxy/live/202.m3u8"));
        assertTrue(got("GET /route?u=" + android.net.Uri.encode(ApiClient.abs("/media/live/202.m3u8"), "")));
        // After giving up on live playback, the activity finishes with result code 78 and a
        // live_failed extra for its caller.
        assertEquals(78, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("live_failed", false));
    }

    @Test public void qualityBadgeFourKCapAndTravelMode() {
        NativePlayerActivity a = start(intent("movie", ApiClient.abs("/media/movie/501.m3u8")));
        // The labels go by size regardless of orientation, so portrait 1080x1920 still counts as
        // FHD.
        a.atualizarBadgeNaTela(3840, 2160);
        assertEquals("4K", a.qualityBadge.getText().toString());
        assertEquals(View.VISIBLE, a.qualityBadge.getVisibility());
        assertEquals("FHD", a.qualityLabelForSize(1080, 1920));
        assertEquals("HD", a.qualityLabelForSize(1280, 720));
        assertEquals("SD", a.qualityLabelForSize(640, 360));
        // With no HEVC decoder registered, track selection is capped at 1920 px wide.
        assertEquals(1920, a.player.getTrackSelectionParameters().maxVideoWidth);

        // Travel mode, read by the next activity, caps playback at 854 px and 1.2 Mbit/s.
        prefs().edit().putBoolean("travel_mode", true).commit();
        NativePlayerActivity travel = start(intent("movie", ApiClient.abs("/media/movie/501.m3u8")));
        assertEquals(854, travel.player.getTrackSelectionParameters().maxVideoWidth);
        assertEquals(1_200_000, travel.player.getTrackSelectionParameters().maxVideoBitrate);
    }

    @Test public void anHevcDecoderLiftsTheFourKCap() {
        // Registers a video/hevc decoder for 3840x2160 in Robolectric's codec list, and a player
        // started afterwards lifts the width cap to Integer.MAX_VALUE.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.hevc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 3840, 2160))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        NativePlayerActivity hevc = start(intent("movie", ApiClient.abs("/media/movie/501.m3u8")));
        assertEquals(Integer.MAX_VALUE, hevc.player.getTrackSelectionParameters().maxVideoWidth);
    }

    @Test public void theSmartRouteWrapsOnlyMediaUrls() {
        // {url} is replaced by the percent-encoded URL and {raw_url} by the URL as given.
        prefs().edit().putBoolean("smart_route_enabled_v172", true).putString("smart_route_template_v172", "http://r/{url}?raw={raw_url}").commit();
        NativePlayerActivity a = start(intent("movie", ApiClient.abs("/media/movie/501.m3u8")));
        assertEquals("http://r/http%3A%2F%2Fh%2Fv.ts?raw=http://h/v.ts", a.applySmartRouteUrl("http://h/v.ts"));
        // Left unchanged: Xtream API calls, the app's own API base, images (the extension check
        // ignores case and the query), file URIs and the empty string.
        for (String keep : new String[] {"http://h/player_api.php?a=1", Config.API_URL + "catalog", "http://h/logo.PNG?x=1", "file:///sdcard/v.mp4", ""}) {
            assertEquals(keep, a.applySmartRouteUrl(keep));
        }
        // A template without a placeholder leaves URLs as they are, and the running activity picks
        // up the changed preference.
        prefs().edit().putString("smart_route_template_v172", "http://r/no-placeholder").commit();
        assertEquals("http://h/v.ts", a.applySmartRouteUrl("http://h/v.ts"));
    }

    @Test public void leavingTheAppEntersPictureInPictureAndClosingThatWindowPauses() {
        ActivityController<NativePlayerActivity> c = Robolectric.buildActivity(NativePlayerActivity.class, live("101")).setup();
        // Leaving enters picture-in-picture, and a pause there keeps playWhenReady. Only closing
        // the window after stop pauses playback, and start plus resume turns it back on.
        c.userLeaving();
        assertTrue(c.get().isInPictureInPictureMode());
        c.pause();
        assertTrue(c.get().player.getPlayWhenReady());
        c.stop();
        c.get().onPictureInPictureModeChanged(false, new Configuration());
        assertFalse(c.get().player.getPlayWhenReady());
        c.start().resume();
        assertTrue(c.get().player.getPlayWhenReady());
    }
}
