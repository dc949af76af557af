package com.jaltalio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RetroWebGameActivityTest {
    static RetroWebGameActivity start(String title, String platform, String rom) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RetroWebGameActivity.class)
                .putExtra("title", title).putExtra("platform", platform).putExtra("rom_url", rom);
        return Robolectric.buildActivity(RetroWebGameActivity.class, i).setup().get();
    }

    @Test public void aLocalRomLoadsTheEmulatorPageAndIsServedFromTheFile() throws Exception {
        // The space in the file name tests both sides: the page names it unencoded, and the
        // intercepted request with %20 is decoded back to the file.
        File rom = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Mario Quest.nes");
        byte[] bytes = {'N', 'E', 'S', 0x1A, 1, 2, 3};
        Files.write(rom.toPath(), bytes);
        RetroWebGameActivity a = start("Mario's <Quest>", "NES", "file://" + rom.getPath());
        String page = shadowOf(a.web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("window.EJS_core='nes';"));
        assertTrue(page.contains("window.EJS_gameUrl='https://neon.local/retro/game/Mario Quest.nes';"));
        // The title is escaped for a JavaScript string (quote to \', < and > to \x3c and \x3e) and
        // separately as HTML entities for the visible heading.
        assertTrue(page.contains("window.EJS_gameName='Mario\\'s \\x3cQuest\\x3e';"));
        assertTrue(page.contains("<b>Mario&#39;s &lt;Quest&gt;</b>"));

        WebResourceResponse r = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, "https://neon.local/retro/game/Mario%20Quest.nes");
        assertEquals("application/x-nes-rom", r.getMimeType());
        assertArrayEquals(bytes, r.getData().readAllBytes());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertNull(shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, "https://cdn.emulatorjs.org/stable/data/loader.js"));
    }

    /**
     * An empty rom_url leaves web null and shows a text message instead.
     */
    @Test public void withoutARomTheGameSaysSo() {
        RetroWebGameActivity a = start("Sem Arquivo", "SNES", "");
        assertNull(a.web);
        assertTrue(Host.texts(a.getWindow().getDecorView()).contains("Game sem arquivo disponível."));
    }

    @Test public void eachPlatformGetsItsCore() {
        RetroWebGameActivity a = start("G", "", "https://roms.example/g.zip");
        // Platform names map to core ids, Game Boy is checked beside Game Boy Advance and Color,
        // and unknown names fall back to snes.
        String[][] cases = {{"Super Nintendo", "snes"}, {"nes", "nes"}, {"Game Boy Advance", "gba"}, {"Game Boy Color", "gbc"},
                {"Game Boy", "gb"}, {"Mega Drive", "segaMD"}, {"Master System", "segaMS"}, {"PS1", "psx"},
                {"Nintendo 64", "n64"}, {"Atari 2600", "atari2600"}, {"MAME", "arcade"}, {"Desconhecida", "snes"}};
        // platform is a field that core() reads on each call, so one activity serves every case.
        for (String[] c : cases) { a.platform = c[0]; assertEquals(c[0], c[1], a.core()); }
        // A remote rom_url goes into the page as given.
        assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data.contains("window.EJS_gameUrl='https://roms.example/g.zip';"));
        // mimeFor goes by extension, ignoring case.
        assertEquals("application/zip", a.mimeFor("G.ZIP"));
        assertEquals("application/x-snes-rom", a.mimeFor("g.smc"));
    }
}
