/*
 * The app's start. It initialises AppSecurity before any panel request and shows only a blocked
 * message when the local-release check fails. Otherwise it offers live TV, which plays the first
 * channel of the panel's live catalog, and the multi-screen view. The game alert opens it with
 * open_game, and the game's channel is looked up on the panel and played live.
 */
package com.jaltalio.player;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    ApiClient api = new ApiClient();
    /**
     * Stays null when the app is blocked, which also keeps open_game from playing anything.
     */
    TextView status;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        AppSecurity.init(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.col(this);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Ui.BG);
        setContentView(root);
        if (Config.APP_LOCK_ENABLED && AppSecurity.shouldBlockLocalRelease()) {
            root.addView(Ui.text(this, "Aplicativo bloqueado: esta cópia não é a versão oficial.", 18, Ui.RED, true));
            return;
        }
        root.addView(Ui.text(this, getString(R.string.app_name), 26, Ui.CYAN, true));
        TextView live = Ui.btn(this, "TV AO VIVO");
        TextView multi = Ui.btn(this, "MULTI TELA");
        root.addView(live, button());
        root.addView(multi, button());
        status = Ui.text(this, "", 14, Ui.WHITE, false);
        root.addView(status, button());
        live.setOnClickListener(v -> openLive());
        multi.setOnClickListener(v -> startActivity(new Intent(this, MultiScreenActivity.class).putExtra("cookies", api.getCookie())));
        live.requestFocus();
        // Game alerts need this permission from Android 13 on.
        String notify = "android.permission.POST_NOTIFICATIONS";
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(notify) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] {notify}, 1);
        openGame(getIntent());
    }

    /**
     * The notification opens this activity single-top, so a tap while it runs arrives here.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        openGame(i);
    }

    LinearLayout.LayoutParams button() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 320), WRAP_CONTENT);
        p.topMargin = Ui.dp(this, 12);
        return p;
    }

    /**
     * Same requests as the player's channel overlay: the live catalog, then stream_url for its
     * first channel. The catalog goes along so the player's overlay and zapping have the list.
     */
    void openLive() {
        status.setText("Carregando canais...");
        Map<String,String> p = new HashMap<>(); p.put("section", "live");
        api.get("catalog", p, new ApiClient.Callback() {
            public void ok(JsonObject j) {
                JsonArray cats = ApiClient.arr(j, "categories"), items = ApiClient.arr(j, "items");
                if (items.size() == 0) { fail("Nenhum canal encontrado."); return; }
                JsonObject ch = ApiClient.obj(items.get(0));
                String id = ApiClient.str(ch, "stream_id");
                String name = first(ApiClient.str(ch, "name"), ApiClient.str(ch, "title"));
                Map<String,String> f = new HashMap<>();
                f.put("type", "live"); f.put("id", id); f.put("name", name); f.put("container", first(ApiClient.str(ch, "container_extension"), "m3u8"));
                api.post("stream_url", f, new ApiClient.Callback() {
                    public void ok(JsonObject s) { runOnUiThread(() -> play(s, name, items.toString(), cats.toString(), id)); }
                    public void fail(String m) { showFail(m); }
                });
            }
            public void fail(String m) { showFail(m); }
        });
    }

    void openGame(Intent i) {
        if (status == null || i == null || !i.getBooleanExtra("open_game", false)) return;
        String title = i.getStringExtra("game_title");
        status.setText("Procurando o canal do jogo...");
        Map<String,String> f = new HashMap<>();
        f.put("game_title", title); f.put("game_channels", i.getStringExtra("game_channels")); f.put("game_key", i.getStringExtra("game_key"));
        api.postUrl(Config.GAME_CHANNEL_LOOKUP_URL, f, new ApiClient.Callback() {
            public void ok(JsonObject j) { runOnUiThread(() -> play(j, first(ApiClient.str(j, "name"), title), null, null, ApiClient.str(j, "stream_id"))); }
            public void fail(String m) { showFail(m); }
        });
    }

    /**
     * Opens the live player for a stream reply; its result 78 (live_failed) is shown here.
     */
    void play(JsonObject s, String title, String channels, String categories, String liveId) {
        status.setText("");
        Intent i = new Intent(this, NativePlayerActivity.class)
                .putExtra("type", "live")
                .putExtra("url", media(ApiClient.str(s, "url")))
                .putExtra("proxy_url", media(ApiClient.str(s, "proxy_url")))
                .putExtra("title", title)
                .putExtra("cookies", api.getCookie())
                .putExtra("channels_json", channels)
                .putExtra("categories_json", categories)
                .putExtra("active_live_id", liveId);
        startActivityForResult(i, 78);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == 78 && status != null) status.setText("Canal indisponível no momento.");
    }

    void showFail(String m) { runOnUiThread(() -> status.setText("Falha: " + m)); }
    /**
     * An absent path stays empty, since ApiClient.abs would turn it into the panel's base URL.
     */
    static String media(String u) { return TextUtils.isEmpty(u) ? "" : ApiClient.abs(u); }
    static String first(String a, String b) { return TextUtils.isEmpty(a) ? b : a; }
}
