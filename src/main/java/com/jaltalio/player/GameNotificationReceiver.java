/*
 * Posts "featured game" alerts when an alarm fires, and re-arms those alarms after a reboot or app
 * update. For ACTION_SHOW, onReceive posts a text-only notification at once. If logo URLs are
 * present, a worker thread downloads them, draws a banner and re-posts under the same id.
 * reschedulePersisted reads a JSON array of pending games from shared preferences, skips games
 * whose sent marker from postNotification is under six hours old, re-arms the rest through
 * schedulePayload and writes back the kept entries. The notification id, tap request code and
 * alarm request code all come from the game key's hash, so repeats of one game replace each other
 * instead of stacking.
 */
package com.jaltalio.player;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GameNotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_SHOW = "com.jaltalio.player.SHOW_GAME_NOTIFICATION";
    /**
     * Channel id used for every notification this receiver posts on API 26 and later.
     */
    static final String CHANNEL_ID = "jogos_destaque_v140";
    /**
     * Preference key holding the JSON array of pending game payloads that reschedulePersisted
     * reads and rewrites.
     */
    static final String PENDING_KEY = "game_notify_pending_v380";
    /**
     * Preferences file shared by the pending list, the highlights toggle and the per-game sent
     * markers.
     */
    static final String PREFS = "neon_native_v8";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        try {
            String action = intent.getAction();
            // AlarmManager alarms do not survive a reboot, so these system broadcasts rebuild them
            // from the persisted list instead of showing anything.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                reschedulePersisted(ctx);
                return;
            }
            if (!ACTION_SHOW.equals(action)) return;

            // On API 26+ the channel must exist before notify, or the notification is not shown.
            ensureChannel(ctx);
            String title = nz(intent.getStringExtra("game_title"), "Jogo em destaque");
            String subtitle = nz(intent.getStringExtra("game_subtitle"), "Começa em 5 minutos • Toque para assistir");
            String channels = nz(intent.getStringExtra("game_channels"), "");
            String logo1 = nz(intent.getStringExtra("game_logo1"), "");
            String logo2 = nz(intent.getStringExtra("game_logo2"), "");
            // Without an explicit key the game is identified by title plus channels, e.g. "A x B"
            // with "C1" gives "A x BC1"; the same fallback feeds the id, the tap intent and the
            // sent marker.
            String key = nz(intent.getStringExtra("game_key"), title + channels);
            int notifyId = Math.abs(("notify_" + key).hashCode());
            // The plain post comes first so the user is alerted even if the logo download is slow
            // or fails.
            postNotification(ctx, notifyId, title, subtitle, channels, key, null);

            if (!TextUtils.isEmpty(logo1) || !TextUtils.isEmpty(logo2)) {
                // goAsync keeps the broadcast alive past onReceive; pending.finish must run
                // exactly once, which the finally block guarantees even when drawing throws.
                BroadcastReceiver.PendingResult pending = goAsync();
                Runnable runnable = () -> {
                    try {
                        Bitmap pic = makeGamePicture(logo1, logo2, title, subtitle);
                        // Same notifyId, so this replaces the text notification; with a picture,
                        // postNotification sets only-alert-once so the update does not sound
                        // again.
                        if (pic != null) postNotification(ctx, notifyId, title, subtitle, channels, key, pic);
                    } catch (Throwable ignored) {
                    } finally {
                        try { pending.finish(); } catch (Throwable ignored) {}
                    }
                };
                // onReceive runs on the main thread, so network and decoding are moved to a
                // separate thread.
                new Thread(runnable, "game-notify-image").start();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the tap intent for MainActivity with the game extras. The request code is derived
     * from "open_" + key, so each game gets its own PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes its extras on a re-post.
     */
    static void postNotification(Context ctx, int notifyId, String title, String subtitle, String channels, String key, Bitmap pic) {
        try {
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("open_game", true);
            open.putExtra("game_title", title);
            open.putExtra("game_channels", channels);
            open.putExtra("game_key", key);
            PendingIntent openPi = PendingIntent.getActivity(ctx, Math.abs(("open_" + key).hashCode()), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(ctx, CHANNEL_ID);
            else b = new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_v277_bell)
                .setContentTitle("⚽ " + title)
                .setContentText(subtitle)
                .setContentIntent(openPi)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_EVENT)
                .setPriority(Notification.PRIORITY_HIGH);
            // Sub-text shows only the first listed channel, e.g. "C1, C2" gives "C1".
            if (!TextUtils.isEmpty(channels)) b.setSubText(firstChannel(channels));
            if (pic != null) {
                b.setOnlyAlertOnce(true);
                b.setLargeIcon(pic);
                b.setStyle(new Notification.BigPictureStyle().bigPicture(pic).setBigContentTitle("⚽ " + title).setSummaryText(subtitle + (TextUtils.isEmpty(channels) ? "" : " • " + firstChannel(channels))));
            } else {
                // Without a picture the expanded text shows the full channel list on its own line.
                b.setStyle(new Notification.BigTextStyle().bigText(subtitle + (TextUtils.isEmpty(channels) ? "" : "\nCanal: " + channels)));
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(notifyId, b.build());
                // Save local sent marker after success so restarts do not resend the same alert.
                try {
                    // This sanitising must stay identical to sentRecently, or the marker written
                    // here will never be found. Example: "A x B" becomes "A_x_B", capped at 120
                    // characters.
                    String safe = (key == null ? "" : key).replaceAll("[^A-Za-z0-9_]", "_");
                    if (safe.length() > 120) safe = safe.substring(0, 120);
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("game_notify_sent_" + safe, System.currentTimeMillis()).apply();
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Does nothing when the highlights toggle is off; the toggle is treated as on when never set.
     */
    static void reschedulePersisted(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            boolean enabled = sp.getBoolean("game_notify_highlights", true);
            if (!enabled) return;
            String raw = sp.getString(PENDING_KEY, "");
            if (TextUtils.isEmpty(raw)) return;
            JsonElement el = JsonParser.parseString(raw);
            if (el == null || !el.isJsonArray()) return;
            JsonArray keep = new JsonArray();
            long now = System.currentTimeMillis();
            for (JsonElement item : el.getAsJsonArray()) {
                if (item == null || !item.isJsonObject()) continue;
                JsonObject o = item.getAsJsonObject();
                String key = get(o, "game_key", get(o, "game_title", "") + get(o, "game_channels", ""));
                // A game alerted within the last six hours is neither re-armed nor kept in the
                // list.
                if (sentRecently(ctx, key)) continue;
                long at = getLong(o, "notify_at");
                // Keeps games due no more than a minute ago and pushes anything due in under 15 s
                // to now+15 s. Example with now=1,000,000: at=970,000 is kept and moved to
                // 1,015,000; at=930,000 is dropped.
                if (at > now - 60000L) {
                    if (at < now + 15000L) at = now + 15000L;
                    schedulePayload(ctx, o, at);
                    // A copy is stored so the saved entry carries the adjusted time.
                    JsonObject copy = o.deepCopy();
                    copy.addProperty("notify_at", at);
                    keep.add(copy);
                }
            }
            // The list is rewritten with the kept entries only, so an empty array is stored when
            // nothing survives.
            sp.edit().putString(PENDING_KEY, keep.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Request code from "game_" + key plus FLAG_UPDATE_CURRENT means scheduling the same game
     * again replaces its alarm. setAndAllowWhileIdle fires even in Doze, but with inexact timing.
     */
    static void schedulePayload(Context ctx, JsonObject o, long notifyAt) {
        try {
            String title = get(o, "game_title", "Jogo em destaque");
            String channels = get(o, "game_channels", "");
            String key = get(o, "game_key", title + channels);
            Intent i = new Intent(ctx, GameNotificationReceiver.class);
            i.setAction(ACTION_SHOW);
            i.putExtra("game_title", title);
            i.putExtra("game_subtitle", get(o, "game_subtitle", "Começa em 5 minutos • Toque para assistir"));
            i.putExtra("game_channels", channels);
            i.putExtra("game_time", get(o, "game_time", ""));
            i.putExtra("game_logo1", get(o, "game_logo1", ""));
            i.putExtra("game_logo2", get(o, "game_logo2", ""));
            i.putExtra("game_key", key);
            int req = Math.abs(("game_" + key).hashCode());
            PendingIntent pi = PendingIntent.getBroadcast(ctx, req, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notifyAt, pi);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true only when a marker exists and is under 6 h (21,600,000 ms) old; a missing
     * marker (0) or any error returns false, so the game is rescheduled.
     */
    static boolean sentRecently(Context ctx, String key) {
        try {
            String safe = (key == null ? "" : key).replaceAll("[^A-Za-z0-9_]", "_");
            if (safe.length() > 120) safe = safe.substring(0, 120);
            long t = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("game_notify_sent_" + safe, 0L);
            return t > 0L && (System.currentTimeMillis() - t) < 6L * 60L * 60L * 1000L;
        } catch (Throwable e) { return false; }
    }

    /**
     * A missing key, JSON null, blank value or a value getAsString rejects (e.g. an object) all
     * yield the default; other values are trimmed.
     */
    static String get(JsonObject o, String k, String d) { try { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? d : nz(e.getAsString(), d); } catch (Throwable e) { return d; } }
    /**
     * A missing or non-numeric value gives 0, which reschedulePersisted treats as long past and
     * drops.
     */
    static long getLong(JsonObject o, String k) { try { JsonElement e = o.get(k); return e == null ? 0L : e.getAsLong(); } catch (Throwable e) { return 0L; } }

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creation is skipped once the channel exists, so the settings below apply only the
            // first time.
            if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Jogos em destaque", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Avisos 5 minutos antes dos jogos em destaque");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    /**
     * Blank or whitespace-only strings count as missing; other values come back trimmed.
     */
    static String nz(String v, String d) { return v == null || v.trim().isEmpty() ? d : v.trim(); }
    static String firstChannel(String ch) { try { return ch.split(",")[0].trim(); } catch (Throwable e) { return ch; } }

    /**
     * Returns null only when both logos fail, so one logo still yields a banner. On a 900x360
     * canvas, the 145 px logo plates sit at x=150 and x=605 (900-150-145), y=82. "X" is drawn with
     * baseline 172, the title cut to 38 chars at 282 and the subtitle cut to 52 at 318. Source
     * bitmaps are recycled after being drawn into the output.
     */
    static Bitmap makeGamePicture(String url1, String url2, String title, String subtitle) {
        try {
            Bitmap a = loadBitmap(url1);
            Bitmap b = loadBitmap(url2);
            if (a == null && b == null) return null;
            int w = 900, h = 360;
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            linearGradientBg(c, p, w, h);
            int sz = 145;
            if (a != null) drawRoundBitmap(c, a, 150, 82, sz, p);
            if (b != null) drawRoundBitmap(c, b, w - 150 - sz, 82, sz, p);
            p.setColor(0xFFFFFFFF);
            p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(true);
            p.setTextSize(72f);
            c.drawText("X", w / 2f, 172, p);
            p.setTextSize(34f);
            p.setFakeBoldText(true);
            c.drawText(trim(title, 38), w / 2f, 282, p);
            p.setTextSize(24f);
            p.setFakeBoldText(false);
            p.setColor(0xFFD7F6FF);
            c.drawText(trim(nz(subtitle, "Começa em 5 minutos • Toque para assistir"), 52), w / 2f, 318, p);
            try { if (a != null) a.recycle(); } catch (Throwable ignored) {}
            try { if (b != null) b.recycle(); } catch (Throwable ignored) {}
            return out;
        } catch (Throwable e) { return null; }
    }

    static void linearGradientBg(Canvas c, Paint p, int w, int h) {
        // Diagonal gradient from the top-left to the bottom-right corner; the shader is cleared so
        // later draws with the same Paint use plain colours.
        LinearGradient g = new LinearGradient(0, 0, w, h, 0xFF00152C, 0xFF083B66, Shader.TileMode.CLAMP);
        p.setShader(g);
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
    }

    static Bitmap loadBitmap(String url) {
        // Only http and https URLs are fetched; anything else counts as no logo.
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) return null;
        HttpURLConnection con = null;
        try {
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(1000);
            con.setReadTimeout(1400); // bounded logo fetch
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", Config.APP_USER_AGENT);
            // getContentLength is -1 when unknown, so this pre-check only catches declared
            // oversize bodies; the read loop enforces the same 2,000,000-byte cap.
            int len = con.getContentLength();
            if (len > 2_000_000) return null;
            InputStream in = new BufferedInputStream(con.getInputStream());
            // The initial buffer is the declared length clamped to 16384..512000, or 65536 when
            // unknown. Example: len=1,000,000 gives 512000, len=5000 gives 16384.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(16384, Math.min(len > 0 ? len : 65536, 512000)));
            byte[] buf = new byte[8192];
            int r, total = 0;
            while ((r = in.read(buf)) > 0) {
                total += r;
                if (total > 2_000_000) return null;
                out.write(buf, 0, r);
            }
            byte[] data = out.toByteArray();
            try { in.close(); } catch (Throwable ignored) {}
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // First pass reads dimensions only. sample then doubles until the longest side divided
            // by it is at most 600, e.g. 2000 px goes 1, 2, 4 and decodes at 500 px. If bounds are
            // unreadable, max is negative, sample stays 1 and the final decode returns null.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            int max = Math.max(opts.outWidth, opts.outHeight);
            while (max / sample > 600) sample *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = Math.max(1, sample);
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } catch (Throwable e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Draws a rounded plate (radius 28) in 80% white, then stretches the whole bitmap into a
     * square inset 7 px, ignoring aspect ratio. It leaves p's colour changed, so callers set their
     * own colour afterwards.
     */
    static void drawRoundBitmap(Canvas c, Bitmap bm, int x, int y, int sz, Paint p) {
        Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        RectF dst = new RectF(x, y, x + sz, y + sz);
        p.setColor(0xCCFFFFFF);
        c.drawRoundRect(dst, 28, 28, p);
        RectF inner = new RectF(x + 7, y + 7, x + sz - 7, y + sz - 7);
        c.drawBitmap(bm, src, inner, null);
    }

    /**
     * A longer string keeps max-1 characters plus an ellipsis, e.g. 50 chars with max 38 gives 37
     * + "…".
     */
    static String trim(String s, int max) { if (s == null) return ""; return s.length() <= max ? s : s.substring(0, max - 1) + "…"; }
}
