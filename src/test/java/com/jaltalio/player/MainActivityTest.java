/*
 * Starts MainActivity from the launcher and checks that it asks for the notification permission
 * and shows the live TV button. It also checks that MULTI TELA opens MultiScreenActivity with the
 * session cookie in the cookies extra.
 */
package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // onCreate asks for this permission only from API 33 on, so the recorded request also
        // shows the test runs at that level or above.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(texts, texts.contains("TV AO VIVO"));
        Host.find(a.getWindow().getDecorView(), "MULTI TELA").performClick();
        Intent multi = shadowOf(a).getNextStartedActivity();
        assertEquals(MultiScreenActivity.class.getName(), multi.getComponent().getClassName());
        assertTrue(multi.hasExtra("cookies"));
    }
}
