/*
 * Shows two to four live channels at once, each in its own ExoPlayer, beside a side panel for
 * picking the layout, opening a channel chooser and closing. Launch extras carry either direct
 * server credentials or a session cookie. loadBaseData fills the shared categories and channels
 * arrays from the server's player API or from the app catalog, and autoplayMissingSlots then
 * starts every visible screen that has no player. Only the screen at activeIndex has sound. A tap
 * moves the audio, and a long press opens the chooser, whose pick replaces that screen's stream.
 */
package com.jaltalio.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Network callbacks in this class hop back through runOnUiThread before they touch any of these
 * fields, so views and arrays are only changed from the main thread.
 */
public class MultiScreenActivity extends Activity {
    Handler h = new Handler(Looper.getMainLooper());
    ApiClient api = new ApiClient();

    FrameLayout root, stage;
    LinearLayout side;
    TextView title, status, mode2, mode3, mode4, audioInfo;
    Runnable statusLoop;

    /**
     * Grows but never shrinks: slots past layoutCount keep their box and channel but lose their
     * player, so switching back to more screens reuses the same boxes and autoplay refills them.
     */
    ArrayList<Slot> slots = new ArrayList<>();
    /**
     * Both arrays are replaced wholesale on each successful load; channels feeds both autoplay and
     * the chooser, so loading a category in the chooser also changes what later autoplay uses.
     */
    JsonArray categories = new JsonArray();
    JsonArray channels = new JsonArray();

    /**
     * Only 2, 3 or 4 are passed in; renderGrid treats anything other than 2 or 3 as the 2×2 grid.
     */
    int layoutCount = 2;
    /**
     * Index into slots of the screen with sound, kept below layoutCount by setLayoutCount.
     */
    int activeIndex = 0;
    /**
     * Held as empty strings rather than null (via safe), so the isEmpty checks and string
     * concatenation never see null.
     */
    String directDns = "", directUser = "", directPass = "", directDnsId = "", mac = "", cookies = "";
    /**
     * activeLiveId is matched against each channel's stream_id to pick the first screen's opening
     * channel; activeCategory is the category loaded first in direct mode.
     */
    String activeLiveId = "", activeLiveName = "", activeCategory = "";
    /**
     * Direct mode also needs dns, user and pass all non-empty; otherwise data comes from the app
     * catalog through api.
     */
    boolean directXtream = false;

    /**
     * The window feature is requested before setContentView, as Android requires.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        directXtream = getIntent().getBooleanExtra("direct_xtream", false);
        directDns = safe(getIntent().getStringExtra("direct_dns"));
        directUser = safe(getIntent().getStringExtra("direct_user"));
        directPass = safe(getIntent().getStringExtra("direct_pass"));
        directDnsId = safe(getIntent().getStringExtra("direct_dns_id"));
        mac = safe(getIntent().getStringExtra("mac"));
        cookies = safe(getIntent().getStringExtra("cookies"));
        activeLiveId = safe(getIntent().getStringExtra("active_live_id"));
        activeLiveName = safe(getIntent().getStringExtra("active_live_name"));
        // Next, every trailing slash is stripped from directDns, so the '/player_api.php' and
        // '/live/' paths appended later never give a double slash; a base ending in two slashes
        // loses both.
        activeCategory = safe(getIntent().getStringExtra("active_category"));
        while (directDns.endsWith("/")) directDns = directDns.substring(0, directDns.length()-1);
        // The cookie is set before the first request in loadBaseData.
        api.setCookie(cookies);
        buildUi();
        setContentView(root);
        // Runs before any data exists, so its autoplay call returns early on the empty channels
        // array; the load callbacks call autoplay again once channels arrive.
        setLayoutCount(2);
        loadBaseData();
    }

    /**
     * A 260dp side panel sits beside a stage that takes the remaining width; only the stage's
     * contents are rebuilt later, by renderGrid.
     */
    void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout all = Ui.row(this);
        all.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.addView(all, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        side = Ui.col(this);
        side.setPadding(dp(8), dp(8), dp(8), dp(8));
        side.setBackground(Ui.stroke(0xdd031123, dp(16), 0x6600d5ff, 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(260), MATCH_PARENT);
        all.addView(side, sp);

        title = text("▦  Multi Tela", 20, Color.WHITE, true); title.setGravity(Gravity.CENTER); side.addView(title, lp(MATCH_PARENT, dp(40)));
        TextView sub = text("2, 3 ou 4 canais simultâneos", 11, 0xffbeefff, false); sub.setGravity(Gravity.CENTER); side.addView(sub, lp(MATCH_PARENT, dp(26)));

        mode2 = btn("2 TELAS"); mode3 = btn("3 TELAS"); mode4 = btn("4 TELAS");
        side.addView(mode2, mt(MATCH_PARENT, dp(42), dp(8)));
        side.addView(mode3, mt(MATCH_PARENT, dp(42), dp(6)));
        side.addView(mode4, mt(MATCH_PARENT, dp(42), dp(6)));

        TextView add = btn("＋ ESCOLHER CANAL");
        side.addView(add, mt(MATCH_PARENT, dp(44), dp(10)));

        audioInfo = text("Áudio: Tela 1", 12, Ui.HIGHLIGHT, true);
        audioInfo.setGravity(Gravity.CENTER);
        audioInfo.setBackground(Ui.stroke(0x66004466, dp(10), 0x7700d5ff, 1));
        side.addView(audioInfo, mt(MATCH_PARENT, dp(38), dp(8)));

        TextView help = text("Clique na tela para áudio. Segure para escolher canal.", 10, 0xffd7f6ff, false);
        help.setGravity(Gravity.CENTER); help.setSingleLine(false); side.addView(help, mt(MATCH_PARENT, dp(44), dp(8)));

        status = text("Carregando canais...", 10, 0xffbeefff, false); status.setGravity(Gravity.CENTER); status.setSingleLine(false);
        // Zero height with weight 1 lets the status text absorb the panel's spare height, which
        // pushes the close button to the bottom.
        side.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        TextView close = btn("✕ FECHAR"); side.addView(close, mt(MATCH_PARENT, dp(42), dp(8)));

        stage = new FrameLayout(this);
        stage.setPadding(dp(8),0,0,0);
        all.addView(stage, new LinearLayout.LayoutParams(0,MATCH_PARENT,1));

        mode2.setOnClickListener(v -> setLayoutCount(2));
        mode3.setOnClickListener(v -> setLayoutCount(3));
        mode4.setOnClickListener(v -> setLayoutCount(4));
        add.setOnClickListener(v -> showChannelChooser());
        close.setOnClickListener(v -> finish());
    }

    TextView btn(String s){ TextView t = Ui.btn(this,s); t.setTextSize(12); t.setGravity(Gravity.CENTER); return t; }
    TextView text(String s,int sp,int c,boolean bold){ return Ui.text(this,s,sp,c,bold); }
    LinearLayout.LayoutParams lp(int w,int h){ return new LinearLayout.LayoutParams(w,h); }
    /**
     * Same as lp plus a top margin, used to space the stacked panel buttons.
     */
    LinearLayout.LayoutParams mt(int w,int h,int t){ LinearLayout.LayoutParams p=lp(w,h); p.topMargin=t; return p; }
    int dp(int v){ return Ui.dp(this,v); }

    void setLayoutCount(int n) {
        // Missing slots are created in index order, so each slot's captured idx equals its
        // position; going from 2 to 4 creates slots 2 and 3.
        layoutCount = n;
        while (slots.size() < n) slots.add(createSlot(slots.size()));
        for (int i=0;i<slots.size();i++) if(i>=n) stopSlot(slots.get(i));
        // Keeps the sound on a visible screen: with audio on screen 4, switching to 2 screens
        // moves it to screen 1.
        if (activeIndex >= n) activeIndex = 0;
        updateButtons();
        renderGrid();
        updateAudio();
        // Fills only slots without a player, so screens already playing keep their channel across
        // layout changes.
        autoplayMissingSlots();
    }

    void updateButtons() {
        mode2.setSelected(layoutCount==2); mode3.setSelected(layoutCount==3); mode4.setSelected(layoutCount==4);
        mode2.setText((layoutCount==2?"✓ ":"")+"2 TELAS"); mode3.setText((layoutCount==3?"✓ ":"")+"3 TELAS"); mode4.setText((layoutCount==4?"✓ ":"")+"4 TELAS");
        audioInfo.setText("Áudio: Tela " + (activeIndex+1));
    }

    /**
     * The listeners capture idx, tying the box to its slot for good. A tap selects it, redraws the
     * highlight and moves the audio. A long press only sets activeIndex before opening the
     * chooser, and returning true consumes the event so no click follows.
     */
    Slot createSlot(int idx) {
        Slot s = new Slot();
        s.box = new FrameLayout(this);
        s.box.setFocusable(true); s.box.setClickable(true); s.box.setPadding(dp(3),dp(3),dp(3),dp(3));
        // Controls are hidden since input goes to the box; FIT letterboxes the video to keep its
        // aspect ratio.
        s.view = new PlayerView(this); s.view.setUseController(false); s.view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        s.box.addView(s.view, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        s.label = text("Tela " + (idx+1), 12, Color.WHITE, true); s.label.setPadding(dp(8),0,dp(8),0); s.label.setSingleLine(true); s.label.setEllipsize(TextUtils.TruncateAt.END); s.label.setBackgroundColor(0xaa000000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(28), Gravity.TOP); s.box.addView(s.label, lp);
        s.mini = text("Clique para áudio", 10, 0xffbeefff, false); s.mini.setGravity(Gravity.CENTER); s.mini.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(26), Gravity.BOTTOM); s.box.addView(s.mini, mlp);
        s.box.setOnClickListener(v -> { activeIndex = idx; renderGrid(); updateAudio(); });
        s.box.setOnLongClickListener(v -> { activeIndex = idx; showChannelChooser(); return true; });
        return s;
    }

    /**
     * Rebuilds the stage from new rows and columns on every call but reattaches the existing slot
     * boxes, so the players themselves are not touched by a layout change.
     */
    void renderGrid() {
        stage.removeAllViews();
        int gap = dp(6);
        if (layoutCount==2) {
            LinearLayout row = Ui.row(this); stage.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            for(int i=0;i<2;i++){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); if(i>0) p.leftMargin=gap; row.addView(slotBox(i),p); }
        } else if (layoutCount==3) {
            // Active screen large on the left, the other two stacked on the right
            LinearLayout row = Ui.row(this); stage.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            // Weight 2 against the column's 1 gives the active screen two thirds of the width.
            row.addView(slotBox(activeIndex), new LinearLayout.LayoutParams(0,MATCH_PARENT,2));
            LinearLayout col = Ui.col(this); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); cp.leftMargin=gap; row.addView(col,cp);
            // Example: activeIndex 1 gives others [0, 2], so slot 0 goes on top and slot 2 below.
            ArrayList<Integer> others=new ArrayList<>(); for(int i=0;i<3;i++) if(i!=activeIndex) others.add(i);
            LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(MATCH_PARENT,0,1); col.addView(slotBox(others.get(0)),p1);
            LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(MATCH_PARENT,0,1); p2.topMargin=gap; col.addView(slotBox(others.get(1)),p2);
        } else {
            LinearLayout col = Ui.col(this); stage.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            // idx = r*2+c fills row by row: slots 0 and 1 on top, 2 and 3 below, whatever the
            // active screen.
            for(int r=0;r<2;r++){ LinearLayout row=Ui.row(this); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1); if(r>0) rp.topMargin=gap; col.addView(row,rp); for(int c=0;c<2;c++){ int idx=r*2+c; LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); if(c>0) p.leftMargin=gap; row.addView(slotBox(idx),p);}}
        }
        updateButtons();
    }

    FrameLayout slotBox(int i) {
        Slot s = slots.get(i);
        // A view can have only one parent, so the box is detached from the previous layout before
        // it is added again; adding it while still attached would throw.
        if (s.box.getParent()!=null) ((ViewGroup)s.box.getParent()).removeView(s.box);
        boolean active = i==activeIndex;
        // Fill, stroke colour and stroke width (3 against 1) mark the screen that has the audio.
        s.box.setBackground(Ui.stroke(active?0xff002d4c:0xff0316ae, dp(6), active?Ui.HIGHLIGHT:0xaa00a7d6, active?3:1));
        s.mini.setText(active?"ÁUDIO ATIVO":"Sem áudio");
        s.mini.setTextColor(active?Ui.HIGHLIGHT:0xffbeefff);
        return s.box;
    }

    /**
     * Mutes every player except the active one and skips slots with no player, so a newly built
     * player needs this call again, which playUrl makes.
     */
    void updateAudio() {
        for(int i=0;i<slots.size();i++) {
            Slot s=slots.get(i); if(s.player!=null) s.player.setVolume(i==activeIndex?1f:0f);
        }
        audioInfo.setText("Áudio: Tela " + (activeIndex+1));
    }

    void loadBaseData() {
        status.setText("Carregando canais...");
        // Direct mode loads categories first, then channels of activeCategory whether or not the
        // category call succeeded, so a failed category list still leaves the screens playable.
        if (directXtream && !TextUtils.isEmpty(directDns) && !TextUtils.isEmpty(directUser) && !TextUtils.isEmpty(directPass)) {
            String ucat = xtUrl("get_live_categories", "", 0);
            api.getUrl(ucat, new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ categories=ApiClient.arr(j,"items"); loadChannels(activeCategory,true); }); } public void fail(String e){ runOnUiThread(()->loadChannels(activeCategory,true)); } });
        } else {
            Map<String,String>params=new HashMap<>(); params.put("section","live");
            // Catalog mode gets categories and channels in one call with section=live; on failure
            // channels stays empty and nothing autoplays.
            api.get("catalog",params,new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ categories=ApiClient.arr(j,"categories"); channels=ApiClient.arr(j,"items"); status.setText("Canais carregados: "+channels.size()); autoplayMissingSlots(); }); } public void fail(String e){ runOnUiThread(()->status.setText("Falha ao carregar canais.")); }});
        }
    }

    /**
     * A failure leaves channels as it was and only reports the error text, shortened by friendly;
     * autoplay decides whether screens start on success.
     */
    void loadChannels(String cat, boolean autoplay) {
        String url = xtUrl("get_live_streams", cat, 180);
        api.getArrayUrlLimited(url,180,new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ channels=ApiClient.arr(j,"items"); status.setText("Canais carregados: "+channels.size()); if(autoplay) autoplayMissingSlots(); }); } public void fail(String e){ runOnUiThread(()->status.setText("Falha ao carregar canais: "+friendly(e))); }});
    }

    /**
     * The query is built from the server base, the URL-encoded user and password, an optional
     * action and category, and a timestamp; an empty category is simply left out, which asks for
     * all live streams.
     */
    String xtUrl(String action, String cat, int limit){
        StringBuilder q=new StringBuilder(); q.append(directDns).append("/player_api.php?username=").append(Uri.encode(directUser)).append("&password=").append(Uri.encode(directPass));
        if(!TextUtils.isEmpty(action)) q.append("&action=").append(Uri.encode(action));
        if(!TextUtils.isEmpty(cat)) q.append("&category_id=").append(Uri.encode(cat));
        // The millisecond timestamp makes every request URL distinct.
        q.append("&_t=").append(System.currentTimeMillis());
        return q.toString();
    }

    /**
     * Screen i replays the channel it kept, else defaults to channel i of the list, so 3 new screens
     * over 10 channels get channels 0, 1 and 2. A screen is skipped if it already has a player or the
     * list has no entry at its index; once the activity is destroyed nothing plays.
     */
    void autoplayMissingSlots(){
        if(isDestroyed() || channels==null || channels.size()==0) return;
        for(int i=0;i<layoutCount;i++){
            Slot sl=slots.get(i);
            if(sl.player==null && i<channels.size()){
                int pick = i;
                // The first screen starts with the channel that was active before opening this view
                if(i==0 && !TextUtils.isEmpty(activeLiveId)){
                    // Linear search by stream_id; with no match, pick stays 0 and screen 1 plays
                    // the first channel.
                    for(int k=0;k<channels.size();k++){ JsonObject o=ApiClient.obj(channels.get(k)); if(activeLiveId.equals(ApiClient.str(o,"stream_id"))){ pick=k; break; } }
                }
                playSlot(i, sl.channel.size()>0 ? sl.channel : ApiClient.obj(channels.get(pick)));
            }
        }
    }

    /**
     * An out-of-range index returns silently. triedAlt is reset so each new channel gets its own
     * single retry.
     */
    void playSlot(int idx, JsonObject channel){
        if(idx<0||idx>=slots.size()) return;
        Slot sl=slots.get(idx);
        sl.channel=channel;
        sl.triedAlt=false;
        String name = clean(first(ApiClient.str(channel,"name"), ApiClient.str(channel,"title"), "Canal"));
        sl.label.setText("Tela "+(idx+1)+"  •  "+name);
        // The ts form is always tried first; the m3u8 form is reached only from the error listener
        // in playUrl.
        String url=streamUrl(channel,"ts");
        playUrl(sl,url);
        if(idx==activeIndex) updateAudio();
    }

    /**
     * Builds a fresh player on every call and releases the slot's old one first, so a slot never
     * holds two.
     */
    void playUrl(Slot sl, String url){
        try{
            if(sl.player!=null){ sl.player.release(); sl.player=null; }
            DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory()
                    .setUserAgent(Config.APP_USER_AGENT)
                    .setAllowCrossProtocolRedirects(true);
            // At least 12 s and at most 45 s buffered; playback starts after 1.5 s, and after 3.5
            // s once a rebuffer happens.
            DefaultLoadControl lc = new DefaultLoadControl.Builder().setBufferDurationsMs(12000,45000,1500,3500).build();
            // Extension decoders are preferred when present, and decoder fallback lets another
            // decoder take over if the first fails to initialise.
            DefaultRenderersFactory rf = new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER).setEnableDecoderFallback(true);
            sl.player = new ExoPlayer.Builder(this, rf).setLoadControl(lc).setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build();
            sl.view.setPlayer(sl.player);
            MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
            // The MIME hint comes from the URL text, and contains rather than endsWith also
            // matches an extension followed by a query string; other URLs are left to the player's
            // own detection.
            String low=url.toLowerCase(Locale.US); if(low.contains(".m3u8")) mb.setMimeType(MimeTypes.APPLICATION_M3U8); else if(low.contains(".ts")) mb.setMimeType(MimeTypes.VIDEO_MP2T);
            sl.player.setMediaItem(mb.build()); sl.player.setPlayWhenReady(true); sl.player.prepare();
            // On the first error retry once with the HLS variant of the stream
            sl.player.addListener(new Player.Listener(){ @Override public void onPlayerError(PlaybackException error){ if(!sl.triedAlt){ sl.triedAlt=true; playUrl(sl, streamUrl(sl.channel,"m3u8")); } else { sl.mini.setText("Falha neste canal"); sl.mini.setTextColor(0xffff9e9e);} } });
            // A new player starts at full volume, so this mutes it unless its slot is the active
            // one.
            updateAudio();
        }catch(Exception e){ sl.mini.setText("Erro ao abrir"); }
    }

    /**
     * An explicit url, stream_url or link field wins and is passed through ApiClient.abs.
     * Otherwise a live path is built from the credentials and id, for example stream_id 42 with
     * ext "ts" gives base, "/live/", user, "/", pass, "/42.ts". Missing credentials or id give "".
     */
    String streamUrl(JsonObject c, String ext){
        String u=first(ApiClient.str(c,"url"), ApiClient.str(c,"stream_url"), ApiClient.str(c,"link"));
        if(!TextUtils.isEmpty(u)) return ApiClient.abs(u);
        String id=first(ApiClient.str(c,"stream_id"), ApiClient.str(c,"id"));
        if(!TextUtils.isEmpty(directDns)&&!TextUtils.isEmpty(directUser)&&!TextUtils.isEmpty(directPass)&&!TextUtils.isEmpty(id))
            return directDns+"/live/"+Uri.encode(directUser)+"/"+Uri.encode(directPass)+"/"+Uri.encode(id)+"."+ext;
        return "";
    }

    /**
     * Keeps the most recently opened chooser, so rows rendered later by a category load can still
     * dismiss it.
     */
    Dialog channelDialog;
    void showChannelChooser(){
        Dialog dlg = new Dialog(this); channelDialog = dlg; dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout wrap = Ui.row(this); wrap.setPadding(dp(18),dp(18),dp(18),dp(18)); wrap.setBackground(Ui.stroke(0xf0031022, dp(18), 0xcc00d5ff, 2));
        LinearLayout cats=Ui.col(this); wrap.addView(cats, new LinearLayout.LayoutParams(dp(280),dp(500)));
        LinearLayout chans=Ui.col(this); chans.setPadding(dp(14),0,0,0); wrap.addView(chans,new LinearLayout.LayoutParams(dp(520),dp(500)));
        TextView ctitle = text("Categorias", 18, Color.WHITE, true); ctitle.setGravity(Gravity.CENTER); cats.addView(ctitle,lp(MATCH_PARENT,dp(44)));
        ScrollView csv=new ScrollView(this); LinearLayout clist=Ui.col(this); csv.addView(clist); cats.addView(csv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        TextView all=btn("◆ Todos"); clist.addView(all,mt(MATCH_PARENT,dp(46),dp(4)));
        all.setOnClickListener(v->loadChooserChannels("", chans));
        // Category ids and names fall back across two key spellings; each button captures its own
        // id for loadChooserChannels.
        for(JsonElement e:categories){ JsonObject o=ApiClient.obj(e); String id=first(ApiClient.str(o,"category_id"),ApiClient.str(o,"id")); String n=clean(first(ApiClient.str(o,"category_name"),ApiClient.str(o,"name"),"Categoria")); TextView b=btn("◆ "+n); clist.addView(b,mt(MATCH_PARENT,dp(46),dp(4))); b.setOnClickListener(v->loadChooserChannels(id,chans)); }
        TextView xt=text("Escolha canal para Tela "+(activeIndex+1),18,Color.WHITE,true); xt.setGravity(Gravity.CENTER); chans.addView(xt,lp(MATCH_PARENT,dp(44)));
        renderChooserChannels(chans, channels, dlg);
        // The window is resized once shown: transparent so the rounded background shows, 850dp
        // wide and wrapping its content in height.
        dlg.setContentView(wrap); dlg.setOnShowListener(d->{ Window w=dlg.getWindow(); if(w!=null){ w.setBackgroundDrawableResource(android.R.color.transparent); WindowManager.LayoutParams p=new WindowManager.LayoutParams(); p.copyFrom(w.getAttributes()); p.width=dp(850); p.height=WRAP_CONTENT; w.setAttributes(p);}}); dlg.show();
    }

    /**
     * Direct mode fetches up to 220 streams of the category and overwrites channels. Catalog mode
     * ignores cat and re-renders the list already loaded, so every category button shows the same
     * channels.
     */
    void loadChooserChannels(String cat, LinearLayout chans){
        if(directXtream){
            chans.removeAllViews(); TextView loading=text("Carregando...",18,Color.WHITE,true); loading.setGravity(Gravity.CENTER); chans.addView(loading,lp(MATCH_PARENT,dp(120)));
            api.getArrayUrlLimited(xtUrl("get_live_streams", cat, 220),220,new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ channels=ApiClient.arr(j,"items"); renderChooserChannels(chans,channels,null); });} public void fail(String e){ runOnUiThread(()->{ chans.removeAllViews(); TextView er=text("Falha ao carregar categoria",16,0xffffaaaa,true); er.setGravity(Gravity.CENTER); chans.addView(er,lp(MATCH_PARENT,dp(120))); }); }});
        } else {
            renderChooserChannels(chans, channels, null);
        }
    }

    /**
     * Rebuilds the whole pane, title included. Rows are numbered from 001 ("007  Name" for the
     * seventh) and capped at 220. A pick plays on the screen at activeIndex when the row is
     * clicked.
     */
    void renderChooserChannels(LinearLayout chans, JsonArray arr, Dialog dlg){
        chans.removeAllViews(); TextView xt=text("Escolha canal para Tela "+(activeIndex+1),18,Color.WHITE,true); xt.setGravity(Gravity.CENTER); chans.addView(xt,lp(MATCH_PARENT,dp(44)));
        ScrollView sv=new ScrollView(this); LinearLayout list=Ui.col(this); sv.addView(list); chans.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        int n=0;
        for(JsonElement e:arr){
            JsonObject o=ApiClient.obj(e); String name=clean(first(ApiClient.str(o,"name"),ApiClient.str(o,"title"),"Canal"));
            TextView row=btn(String.format(Locale.US,"%03d  %s",++n,name)); row.setGravity(Gravity.CENTER_VERTICAL); list.addView(row,mt(MATCH_PARENT,dp(45),dp(4)));
            row.setOnClickListener(v->{ playSlot(activeIndex,o); if(channelDialog!=null) channelDialog.dismiss(); });
            if(n>=220)break;
        }
        // An empty array, or one that stops the loop before any row, gets a placeholder instead of
        // a blank list.
        if(n==0){ TextView empty=text("Nenhum canal encontrado",15,0xffffdddd,false); empty.setGravity(Gravity.CENTER); list.addView(empty,lp(MATCH_PARENT,dp(80))); }
    }

    /**
     * Underscores become spaces and runs of whitespace collapse: "Canal__HD  " becomes "Canal HD".
     */
    String clean(String s){ if(s==null)return ""; return s.replaceAll("[_]+"," ").replaceAll("\\s+"," ").trim(); }
    String safe(String v){ return v==null?"":v; }
    /**
     * Returns the first argument that is non-blank after trimming, trimmed, or "" when all are
     * null or blank.
     */
    String first(String... xs){ for(String x:xs) if(x!=null&&x.trim().length()>0) return x.trim(); return ""; }
    /**
     * Long error texts (over 70 characters) are swapped for a generic message so they fit the
     * status area.
     */
    String friendly(String e){ return e==null?"Falha":e.length()>70?"Falha ao carregar":e; }

    void immersive(){ getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }
    /**
     * Back closes the screen on key down; every other key goes through the normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){ if(e.getAction()==KeyEvent.ACTION_DOWN && e.getKeyCode()==KeyEvent.KEYCODE_BACK){ finish(); return true; } return super.dispatchKeyEvent(e);}
    /**
     * Release errors are swallowed so onDestroy keeps going and releases the remaining slots.
     */
    void stopSlot(Slot s){ try{ if(s.player!=null){ s.player.release(); s.player=null; } }catch(Exception ignored){} }
    @Override protected void onStart(){ super.onStart(); for(Slot s:slots) if(s.player!=null) s.player.play(); }
    @Override protected void onStop(){ for(Slot s:slots) if(s.player!=null) s.player.pause(); super.onStop(); }
    @Override protected void onDestroy(){ for(Slot s:slots) stopSlot(s); super.onDestroy(); }

    /**
     * Per-screen state: the box and its overlays stay for the activity's life, while player is
     * replaced on each playUrl and released by stopSlot.
     */
    static class Slot { FrameLayout box; PlayerView view; TextView label, mini; ExoPlayer player; JsonObject channel=new JsonObject(); boolean triedAlt=false; }
}
