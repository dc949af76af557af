/*
 * Checks the game alert receiver. A show broadcast posts a notification with the game's title,
 * start text and first channel, and marks the game as sent in the app's preferences. A boot
 * broadcast re-creates alarms from the pending list kept in those same preferences, dropping
 * entries that are past or already sent. show sends the broadcast directly and runs the main
 * looper until something is posted, so each test reads notifications or alarms only after
 * Host.until returns.
 */
package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import panel.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationReceiverTest {
    static Context app() { return RuntimeEnvironment.getApplication(); }
    static NotificationManager notifications() { return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE); }
    /**
     * The preference file and keys used below must match the receiver's own names, because the
     * tests write and read them directly.
     */
    static SharedPreferences prefs() { return app().getSharedPreferences("neon_native_v8", Context.MODE_PRIVATE); }

    /** Sends the alert broadcast the way its alarm does and returns the posted notification. */
    static Notification show(String key, String channels, String logo1, String logo2) {
        Intent i = new Intent(app(), GameNotificationReceiver.class).setAction(GameNotificationReceiver.ACTION_SHOW)
                .putExtra("game_title", "Clássico").putExtra("game_channels", channels).putExtra("game_key", key)
                .putExtra("game_logo1", logo1).putExtra("game_logo2", logo2);
        app().sendBroadcast(i);
        // The broadcast is handled on the main looper, so nothing is posted until Host.until runs
        // it.
        Host.until("the notification", () -> notifications().getActiveNotifications().length > 0);
        // Only the first active notification is read, which is why the second case cancels earlier
        // ones first.
        return notifications().getActiveNotifications()[0].getNotification();
    }

    @Test public void anAlertIsPostedMarkedSentAndShowsTheLogos() throws Exception {
        Notification n = show("g-1", "Futebol 24h, Esporte HD", "", "");
        // Without logos the alert is plain text, and the subtext is the first of the
        // comma-separated channels.
        assertEquals("jogos_destaque_v140", n.getChannelId());
        assertEquals("⚽ Clássico", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Começa em 5 minutos • Toque para assistir", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Futebol 24h", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.ic_v277_bell, n.getSmallIcon().getResId());
        // The key g-1 is stored as game_notify_sent_g_1, with the dash turned into an underscore,
        // and it holds a positive value.
        assertTrue(prefs().getLong("game_notify_sent_g_1", 0) > 0);

        // The stub is started before the second alert so that the logo URLs, made absolute with
        // ApiClient.abs, can be fetched from it.
        PanelStub stub = PanelStub.start();
        notifications().cancelAll();
        show("g-2", "Esporte HD", ApiClient.abs("/logos/casa.png"), ApiClient.abs("/logos/fora.png"));
        // The picture arrives after the first posting, so the wait is for the big-picture template
        // and not just for any notification.
        Host.until("the big picture", () -> notifications().getActiveNotifications().length > 0
                && Notification.BigPictureStyle.class.getName().equals(notifications().getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEMPLATE)));
        assertFalse(stub.received("GET /logos/fora.png").isEmpty());
    }

    static JsonObject pending(String key, long at) {
        JsonObject o = new JsonObject();
        o.addProperty("game_title", "Jogo " + key);
        o.addProperty("game_channels", "Esporte HD");
        o.addProperty("game_key", key);
        o.addProperty("notify_at", at);
        return o;
    }

    @Test public void bootReschedulesOnlyTheUnsentFutureAlerts() {
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        // Four entries cover each case: future is kept as it is, soon is 30 seconds overdue, past
        // is ten minutes overdue, and sent lies in the future but is already marked in
        // game_notify_sent_sent.
        list.add(pending("future", now + 600000));
        list.add(pending("soon", now - 30000));
        list.add(pending("past", now - 600000));
        list.add(pending("sent", now + 600000));
        // commit rather than apply writes the list before the broadcast is sent.
        prefs().edit().putString("game_notify_pending_v380", list.toString()).putLong("game_notify_sent_sent", now - 1000).commit();

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        Host.until("the alarms", () -> !shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly two alarms and two kept entries remain, for future and soon; past and sent are
        // dropped.
        assertEquals(2, alarms.size());
        JsonArray kept = JsonParser.parseString(prefs().getString("game_notify_pending_v380", "")).getAsJsonArray();
        assertEquals(2, kept.size());
        assertEquals("future", kept.get(0).getAsJsonObject().get("game_key").getAsString());
        assertEquals(now + 600000, kept.get(0).getAsJsonObject().get("notify_at").getAsLong());
        // The overdue soon entry is moved to at least 15 seconds from now instead of firing at
        // once.
        assertTrue(kept.get(1).getAsJsonObject().get("notify_at").getAsLong() >= now + 15000);
        // The alarm's PendingIntent carries ACTION_SHOW, the same path the show helper sends.
        Intent fire = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(GameNotificationReceiver.ACTION_SHOW, fire.getAction());
    }
}
