package com.jaltalio.player;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launcherStartShowsLiveTvAndMultiScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String texts = Host.texts(a.getWindow().getDecorView());
        assertTrue(texts, texts.contains("TV AO VIVO"));
        assertTrue(texts, texts.contains("MULTI TELA"));
    }
}
