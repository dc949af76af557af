package com.jaltalio.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: reads the text views on a screen and waits for the app's background requests. */
public final class Host {
    public static List<TextView> all(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(root, new ArrayList<>())) if (t.isShown()) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    public static TextView find(View root, String text) {
        for (TextView t : all(root, new ArrayList<>())) if (t.getText().toString().contains(text)) return t;
        throw new AssertionError("no view shows '" + text + "' in:\n" + texts(root));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void until(String what, BooleanSupplier condition) {
        run(what, condition, 0);
    }

    /** Like until, but the app's clock also moves on half a second each round, so media plays. */
    public static void play(String what, BooleanSupplier condition) {
        run(what, condition, 500);
    }

    static void run(String what, BooleanSupplier condition, long stepMs) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
