package com.jaltalio.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds the text views on a screen. */
final class Views {
    static List<TextView> all(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(root, new ArrayList<>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static TextView find(View root, String text) {
        for (TextView t : all(root, new ArrayList<>())) if (t.getText().toString().contains(text)) return t;
        throw new AssertionError("no view shows '" + text + "' in:\n" + texts(root));
    }
}
