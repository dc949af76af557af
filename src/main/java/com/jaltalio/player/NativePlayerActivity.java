/*
 * Plays one media URL full-screen with a Media3 ExoPlayer, and for live content adds a side panel
 * of categories and channels plus up/down channel zapping. onCreate copies intent extras into
 * shared fields (url, proxy, type, channel and playlist JSON, direct connection fields). play()
 * reads url/proxy through first(), may rewrite the address through a smart-route template, and
 * builds a new player each time. Its error listener walks a fallback chain, and channel, reel and
 * episode changes reset the retry flags and go back through play(). Main-thread handler tasks
 * refresh the buffer label, report watching and save resume progress, and release() stops them
 * before the player is freed.
 */
package com.jaltalio.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NativePlayerActivity extends Activity {
    /**
     * All delayed work (chrome hiding, buffer label, watch and progress pulses, badge fade) is
     * posted on this main-looper handler h, so onDestroy can drop every pending task with one
     * removeCallbacksAndMessages(null). Every view is built in code in onCreate rather than
     * inflated.
     */
    Handler h = new Handler(Looper.getMainLooper()); FrameLayout root; PlayerView pv; ExoPlayer player; ProgressBar load; TextView title,buff,err,qualityBadge; LinearLayout liveOverlay, overlayCats, overlayChans;
    /**
     * triedOther and triedDirectAfterRoute are one-shot retry guards read by play()'s error
     * listener, and bypassSmartRouteOnce is read and cleared at the start of play(). Every path
     * that starts a new item resets all three to false. stopped follows onStart/onStop so leaving
     * picture-in-picture does not restart a stopped screen. lastOk holds the time of the last OK
     * key press.
     */
    Runnable bufferRunnable; String url, proxy, cookies, titleTxt, type, directDns = "", directUser = "", directPass = ""; boolean vertical, triedOther, triedDirectAfterRoute, bypassSmartRouteOnce, pipManuallyRequested, directXtream, stopped; long lastOk;
    /**
     * The channel list last drawn in the panel; zapping steps through this list before falling
     * back to allChannels.
     */
    JsonArray currentOverlayChannels = new JsonArray();
    SharedPreferences sp;
    /**
     * channelRequestSeq grows by one on each playOverlayChannel call, and each server reply
     * compares it with the value it captured, so only the newest request may switch the channel.
     */
    String lastQualityBadgeText = "", activeLiveId, channelsJson, categoriesJson, overlayCategory = "", directDnsId = "", mac = "", contentId = "", contentImage = "", viewerScope = "", viewerName = ""; long resumePositionMs = 0; Runnable progressRunnable, watchRunnable; long lastQualityBadgeAt = 0; long lastChannelZapAt = 0; int channelRequestSeq = 0;
    /**
     * reelIndex and seriesIndex mark the current item in their playlists; playNextReel and
     * playNextSeries advance them by one and stop at the last entry.
     */
    ApiClient api=new ApiClient(); JsonArray allChannels=new JsonArray(), allCategories=new JsonArray(), reelPlaylist=new JsonArray(); int reelIndex=0; JsonArray seriesPlaylist=new JsonArray(); int seriesIndex=0;
    /**
     * The preferences file holds the smart-route, travel-mode and continue-watching keys.
     * requestWindowFeature must run before setContentView, which is why the window is set up
     * first.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b); sp=getSharedPreferences("neon_native_v8",MODE_PRIVATE); requestWindowFeature(Window.FEATURE_NO_TITLE); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); immersive();
        url=getIntent().getStringExtra("url"); proxy=getIntent().getStringExtra("proxy_url"); titleTxt=getIntent().getStringExtra("title"); type=getIntent().getStringExtra("type"); cookies=getIntent().getStringExtra("cookies"); vertical=getIntent().getBooleanExtra("vertical",false);
            // overlayCategory is forced to "" so the id.equals(overlayCategory) highlight checks
            // never compare against null.
            channelsJson=getIntent().getStringExtra("channels_json"); categoriesJson=getIntent().getStringExtra("categories_json"); activeLiveId=getIntent().getStringExtra("active_live_id"); overlayCategory=getIntent().getStringExtra("active_category"); if(overlayCategory==null)overlayCategory="";
            directXtream=getIntent().getBooleanExtra("direct_xtream",false); directDns=getIntent().getStringExtra("direct_dns"); directUser=getIntent().getStringExtra("direct_user"); directPass=getIntent().getStringExtra("direct_pass"); directDnsId=getIntent().getStringExtra("direct_dns_id"); mac=getIntent().getStringExtra("mac"); if(mac==null)mac="";
            // Null extras become "" so later isEmpty checks and string joins are safe from null.
            // Trailing slashes are stripped because xtUrl and the live/series paths add their own
            // "/"; a server address ending in "//" loses both.
            if(directDns==null)directDns=""; if(directUser==null)directUser=""; if(directPass==null)directPass=""; if(directDnsId==null)directDnsId=""; while(directDns.endsWith("/")) directDns=directDns.substring(0,directDns.length()-1);
            api.setCookie(cookies); contentId=getIntent().getStringExtra("content_id"); if(contentId==null)contentId=""; contentImage=getIntent().getStringExtra("content_image"); if(contentImage==null)contentImage=""; resumePositionMs=getIntent().getLongExtra("resume_position",0);
            // A missing extra parses as "[]", and malformed text or a non-array value throws
            // inside the try, leaving an empty array.
            try{allChannels=JsonParser.parseString(channelsJson==null?"[]":channelsJson).getAsJsonArray();}catch(Exception e){allChannels=new JsonArray();}
            try{allCategories=JsonParser.parseString(categoriesJson==null?"[]":categoriesJson).getAsJsonArray();}catch(Exception e){allCategories=new JsonArray();}
            // The index is clamped only from below; playNextReel checks index+1 against the
            // playlist size itself.
            try{reelPlaylist=JsonParser.parseString(getIntent().getStringExtra("reel_playlist")==null?"[]":getIntent().getStringExtra("reel_playlist")).getAsJsonArray();}catch(Exception e){reelPlaylist=new JsonArray();} reelIndex=Math.max(0, getIntent().getIntExtra("reel_index",0));
            try{seriesPlaylist=JsonParser.parseString(getIntent().getStringExtra("series_playlist")==null?"[]":getIntent().getStringExtra("series_playlist")).getAsJsonArray();}catch(Exception e){seriesPlaylist=new JsonArray();} seriesIndex=Math.max(0, getIntent().getIntExtra("series_index",0));
        // Live content gets no transport controller because OK and touch open the channel panel
        // instead, and it fills the screen (cropping) while other content fits inside it. A
        // vertical item is drawn in a 430dp-wide centered column.
        root=new FrameLayout(this); root.setBackgroundColor(Color.BLACK); pv=new PlayerView(this); pv.setUseController(!"live".equals(type)); pv.setControllerAutoShow(true); pv.setResizeMode("live".equals(type)?AspectRatioFrameLayout.RESIZE_MODE_FILL:AspectRatioFrameLayout.RESIZE_MODE_FIT); FrameLayout.LayoutParams plp=new FrameLayout.LayoutParams(vertical?Ui.dp(this,430):FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER); root.addView(pv,plp);
        title=plain(titleTxt==null?"Reproduzindo":titleTxt,18,true); FrameLayout.LayoutParams tlp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.LEFT); tlp.setMargins(Ui.dp(this,20),Ui.dp(this,18),0,0); root.addView(title,tlp);
        // The "Buffer" label starts at 0s and is rewritten every second by updateBuffer once
        // play() runs.
        buff=plain("Buffer: 0s",15,true); FrameLayout.LayoutParams blp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.RIGHT); blp.setMargins(0,Ui.dp(this,18),Ui.dp(this,20),0); root.addView(buff,blp);
        // Badge discreto de qualidade, aparece no canto superior e some sozinho.
        qualityBadge=makeQualityBadge(); FrameLayout.LayoutParams qlp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.RIGHT); qlp.setMargins(0,Ui.dp(this,58),Ui.dp(this,20),0); root.addView(qualityBadge,qlp);
        // The spinner is shown or hidden by the player's buffering state, and the error label
        // stays GONE until showErr fills it.
        load=new ProgressBar(this); root.addView(load,new FrameLayout.LayoutParams(Ui.dp(this,70),Ui.dp(this,70),Gravity.CENTER)); err=plain("",14,false); err.setVisibility(View.GONE); FrameLayout.LayoutParams elp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); elp.setMargins(0,0,0,Ui.dp(this,55)); root.addView(err,elp);
        // Only live content gets the panel. It is 72% of the display width (1920 px gives 1382
        // px), added after the player view so it draws on top, starts hidden, and is filled right
        // away by loadOverlayBaseData.
        if("live".equals(type)){liveOverlay=buildLiveOverlay(); liveOverlay.setVisibility(View.GONE); int ow=(int)(getResources().getDisplayMetrics().widthPixels*0.72f); FrameLayout.LayoutParams olp=new FrameLayout.LayoutParams(ow,MATCH_PARENT,Gravity.TOP|Gravity.LEFT); olp.setMargins(0,0,0,0); root.addView(liveOverlay,olp); loadOverlayBaseData();}
        // first() prefers proxy over url, so the proxied address is the first one tried.
        setContentView(root); scheduleChromeHide(); play(first());
    }

    /**
     * Loads the panel's base lists from one of two sources. With direct mode on and server, user
     * and password all set, the player_api categories come first and channels are then fetched for
     * the current category. Otherwise one catalog request returns categories and items together.
     * On failure the panel keeps the lists passed in the intent. Every callback hops to the UI
     * thread because it touches views.
     */
    void loadOverlayBaseData(){
        if(directXtream&&!TextUtils.isEmpty(directDns)&&!TextUtils.isEmpty(directUser)&&!TextUtils.isEmpty(directPass)){
            api.getUrl(xtUrl("get_live_categories",""), new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ allCategories=ApiClient.arr(j,"items"); renderOverlayCats(); loadOverlayCategory(overlayCategory); }); } public void fail(String e){ runOnUiThread(()->{ renderOverlayCats(); loadOverlayCategory(overlayCategory); }); }});
            return;
        }
        Map<String,String> p=new HashMap<>(); p.put("section","live");
        api.get("catalog", p, new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ allCategories=ApiClient.arr(j,"categories"); allChannels=ApiClient.arr(j,"items"); renderOverlayCats(); if(!TextUtils.isEmpty(overlayCategory))loadOverlayCategory(overlayCategory); else renderOverlayChannels(allChannels); }); } public void fail(String e){ runOnUiThread(()->{ renderOverlayCats(); renderOverlayChannels(allChannels); }); }});
    }
    /**
     * Builds a player_api query with user, password, action and category percent-encoded. Empty
     * action or category are left out, and the trailing _t millisecond timestamp makes each
     * request address different. For example, action get_live_streams with category 7 yields
     * "…/player_api.php?username=…&password=…&action=get_live_streams&category_id=7&_t=<now>".
     */
    String xtUrl(String action, String cat){ StringBuilder u=new StringBuilder(); u.append(directDns).append("/player_api.php?username=").append(Uri.encode(directUser)).append("&password=").append(Uri.encode(directPass)); if(!TextUtils.isEmpty(action)) u.append("&action=").append(Uri.encode(action)); if(!TextUtils.isEmpty(cat)) u.append("&category_id=").append(Uri.encode(cat)); u.append("&_t=").append(System.currentTimeMillis()); return u.toString(); }
    /**
     * The panel is a row with a fixed 260dp category column on the left and a channel column that
     * takes the remaining width by weight 1.
     */
    LinearLayout buildLiveOverlay(){
        LinearLayout wrap=Ui.row(this); wrap.setPadding(Ui.dp(this,14),Ui.dp(this,20),Ui.dp(this,14),Ui.dp(this,18)); wrap.setBackground(Ui.stroke(0xD800152C,Ui.dp(this,0),0xAA00D5FF,1));
        overlayCats=Ui.col(this); wrap.addView(overlayCats,new LinearLayout.LayoutParams(Ui.dp(this,260),MATCH_PARENT));
        overlayChans=Ui.col(this); overlayChans.setPadding(Ui.dp(this,14),0,0,0); wrap.addView(overlayChans,new LinearLayout.LayoutParams(0,MATCH_PARENT,1f));
        // Renders from the intent data at once so the panel is not empty while the network load
        // runs.
        renderOverlayCats(); renderOverlayChannels(allChannels); return wrap;
    }
    /**
     * Rebuilds the whole category list on every call, which is how the highlight moves after a
     * selection.
     */
    void renderOverlayCats(){
        overlayCats.removeAllViews(); TextView ct=plain("Categorias",17,true); ct.setGravity(Gravity.CENTER); overlayCats.addView(ct,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,45))); ScrollView sv=new ScrollView(this); LinearLayout list=Ui.col(this); sv.addView(list); overlayCats.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f));
        // The three fixed entries use ids "__fav", "__playback" and "" (all channels);
        // loadOverlayCategory treats the first two like the full list.
        addOverlayCat(list,"★ Favoritos","__fav");
        addOverlayCat(list,"↻ Playback","__playback");
        addOverlayCat(list,"◆ Todos os canais","");
        // Categories with neither category_name nor name are skipped; the name is HTML-unescaped
        // by clean().
        for(JsonElement e:allCategories){ JsonObject o=e.getAsJsonObject(); String id=str(o,"category_id"); String n=first(str(o,"category_name"), str(o,"name")); if(!TextUtils.isEmpty(n)) addOverlayCat(list,"◆ "+clean(n),id); }
    }
    /**
     * An entry is active when both ids are empty or they are equal, and it then gets the highlight
     * color and a 2px border. On click, overlayCategory is set before loading so the re-rendered
     * list marks the new choice, and focus moves to the channel list so the remote stays in the
     * panel.
     */
    void addOverlayCat(LinearLayout parent,String txt,String id){ TextView t=plain(txt,14,true); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); boolean active=(TextUtils.isEmpty(id)&&TextUtils.isEmpty(overlayCategory)) || id.equals(overlayCategory); t.setTextColor(active?Ui.HIGHLIGHT:Color.WHITE); t.setBackground(Ui.stroke(active?0xAA004B7A:0x22000000,Ui.dp(this,6),active?Ui.HIGHLIGHT:0,active?2:0)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,40)); lp.bottomMargin=Ui.dp(this,4); parent.addView(t,lp); t.setFocusable(true); t.setClickable(true); t.setOnClickListener(x->{ overlayCategory=id; if(TextUtils.isEmpty(id)) { renderOverlayCats(); renderOverlayChannels(allChannels); } else loadOverlayCategory(id); /* foca a lista, não o player */ if(overlayChans!=null) overlayChans.requestFocus(); }); }
    /**
     * Stores the array as currentOverlayChannels (zapping uses it), then redraws every row. Rows
     * are numbered with three digits under Locale.US (1 becomes "001", 1000 stays "1000"). The
     * entry whose stream_id equals activeLiveId is highlighted, and each row's click passes its
     * own JSON object to playOverlayChannel.
     */
    void renderOverlayChannels(JsonArray arr){ try{currentOverlayChannels=arr==null?new JsonArray():arr;}catch(Exception ex){} overlayChans.removeAllViews(); TextView lt=plain("Lista de canais",17,true); lt.setGravity(Gravity.CENTER); overlayChans.addView(lt,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,45))); ScrollView sv=new ScrollView(this); LinearLayout list=Ui.col(this); sv.addView(list); overlayChans.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f)); int n=0; for(JsonElement e:arr){ JsonObject o=e.getAsJsonObject(); String id=str(o,"stream_id"); String name=first(str(o,"name"), str(o,"title")); TextView t=plain(String.format(Locale.US,"%03d  %s",++n, clean(name)),14,true); boolean act=id.equals(activeLiveId); t.setTextColor(act?Ui.HIGHLIGHT:Color.WHITE); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setBackground(Ui.stroke(act?0xAA004B7A:0x44000000,Ui.dp(this,5),act?Ui.HIGHLIGHT:0x22FFFFFF,act?2:1)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,40)); lp.bottomMargin=Ui.dp(this,4); list.addView(t,lp); t.setFocusable(true); t.setClickable(true); t.setOnClickListener(x->playOverlayChannel(o)); } }
    /**
     * The "__fav" and "__playback" ids have no list of their own here, so they show every channel.
     * In direct mode, get_live_streams is asked for the category; an empty id returns all streams,
     * which also replace allChannels. On the catalog path, an empty id reuses allChannels without
     * a request. A failed load only shows an error and keeps the current list.
     */
    void loadOverlayCategory(final String id){ final String fid = id==null?"":id; if("__fav".equals(fid) || "__playback".equals(fid)) { renderOverlayCats(); renderOverlayChannels(allChannels); return; } if(directXtream&&!TextUtils.isEmpty(directDns)&&!TextUtils.isEmpty(directUser)&&!TextUtils.isEmpty(directPass)){ api.getUrl(xtUrl("get_live_streams",fid), new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ JsonArray items=ApiClient.arr(j,"items"); allChannels = TextUtils.isEmpty(fid)?items:allChannels; renderOverlayCats(); renderOverlayChannels(items); }); } public void fail(String e){ runOnUiThread(()->showErr("Falha categoria: "+e)); }}); return;} if(TextUtils.isEmpty(fid)){ renderOverlayCats(); renderOverlayChannels(allChannels); return; } Map<String,String>p=new HashMap<>(); p.put("section","live"); p.put("category_id",fid); api.get("catalog",p,new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ JsonArray items=ApiClient.arr(j,"items"); renderOverlayCats(); renderOverlayChannels(items); }); } public void fail(String e){ runOnUiThread(()->showErr("Falha categoria: "+e)); }}); }
    void playOverlayChannel(final JsonObject o){
        // The sequence number is taken before any request so a later tap makes this one's reply
        // stale.
        final String id=str(o,"stream_id"); final String name=clean(first(str(o,"name"), str(o,"title"))); final int requestSeq = ++channelRequestSeq;
        if(directXtream&&!TextUtils.isEmpty(directDns)&&!TextUtils.isEmpty(directUser)&&!TextUtils.isEmpty(directPass)){
            // The direct path builds the stream address from the id, so an entry without an id
            // cannot be played.
            if(TextUtils.isEmpty(id)){ showErr("Canal sem ID nesta lista."); return; }
            // The list is redrawn so the highlight moves to the new channel, and the panel is
            // hidden so the video is visible.
            activeLiveId=id; titleTxt=name; title.setText(name); title.setVisibility(View.VISIBLE); buff.setVisibility(View.VISIBLE); try{ renderOverlayChannels(currentOverlayChannels); }catch(Exception ex){} if(liveOverlay!=null)liveOverlay.setVisibility(View.GONE);
            // Xtream direto: o HLS (.m3u8) é tentado primeiro; o TS fica como alternativa.
            url=directDns+"/live/"+Uri.encode(directUser)+"/"+Uri.encode(directPass)+"/"+Uri.encode(id)+".ts"; proxy=directDns+"/live/"+Uri.encode(directUser)+"/"+Uri.encode(directPass)+"/"+Uri.encode(id)+".m3u8"; triedOther=false; triedDirectAfterRoute=false; bypassSmartRouteOnce=false; scheduleChromeHide(); play(first());
            return;
        }
        // The backend stream_url call resolves the channel address; the container defaults to m3u8
        // when the entry has no container_extension.
        Map<String,String> f=new HashMap<>(); f.put("type","live"); f.put("id",id); f.put("name",name); f.put("container", first(str(o,"container_extension"),"m3u8"));
        // A reply is applied only if no newer channel request was made. For example, tapping A
        // (sequence 1) then B (sequence 2) means A's late reply carries 1, not 2, and is dropped.
        // Failures likewise show an error only for the newest request. Returned paths are made
        // absolute with ApiClient.abs.
        api.post("stream_url", f, new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ if(requestSeq != channelRequestSeq) return; activeLiveId=id; titleTxt=name; title.setText(name); title.setVisibility(View.VISIBLE); buff.setVisibility(View.VISIBLE); try{ renderOverlayChannels(currentOverlayChannels); }catch(Exception ex){} if(liveOverlay!=null)liveOverlay.setVisibility(View.GONE); url=ApiClient.abs(ApiClient.str(j,"url")); proxy=ApiClient.abs(ApiClient.str(j,"proxy_url")); triedOther=false; triedDirectAfterRoute=false; bypassSmartRouteOnce=false; scheduleChromeHide(); play(first()); }); } public void fail(String e){ runOnUiThread(()->{ if(requestSeq == channelRequestSeq) showErr("Erro canal: "+e); }); }});
    }
    /**
     * Called when a reels item ends. It stops at the last entry and takes the address from
     * stream_url, then url, then link. proxy is cleared so play(url) uses that address alone, and
     * the retry flags are reset for the new item.
     */
    void playNextReel(){ if(reelPlaylist==null || reelPlaylist.size()==0) return; int next=reelIndex+1; if(next>=reelPlaylist.size()) return; reelIndex=next; JsonObject ep=reelPlaylist.get(reelIndex).getAsJsonObject(); String nextUrl=first(str(ep,"stream_url"),first(str(ep,"url"),str(ep,"link"))); String nextTitle=clean(first(str(ep,"title"),first(str(ep,"name"),"Reels"))); if(TextUtils.isEmpty(nextUrl)) return; url=ApiClient.abs(nextUrl); proxy=""; titleTxt=nextTitle; if(title!=null){title.setText(nextTitle); title.setVisibility(View.VISIBLE);} if(buff!=null)buff.setVisibility(View.VISIBLE); triedOther=false; triedDirectAfterRoute=false; bypassSmartRouteOnce=false; scheduleChromeHide(); play(url); }
    /**
     * Called when an episode ends. The episode id comes from episode_id, stream_id or id, and
     * contentId becomes "series:"+id so progress is saved under a new key. resumePositionMs is
     * zeroed so the episode starts at the beginning. In direct mode the
     * /series/user/pass/id.container address is built locally; otherwise the backend resolves it,
     * and a failure shows a fixed message.
     */
    void playNextSeries(){ if(seriesPlaylist==null || seriesPlaylist.size()==0) return; int next=seriesIndex+1; if(next>=seriesPlaylist.size()) return; seriesIndex=next; JsonObject ep=seriesPlaylist.get(seriesIndex).getAsJsonObject(); String id=first(str(ep,"episode_id"), first(str(ep,"stream_id"), str(ep,"id"))); String nextTitle=clean(first(str(ep,"title"),first(str(ep,"name"),"Próximo episódio"))); String container=first(str(ep,"container_extension"), first(str(ep,"container"),"mp4")); if(TextUtils.isEmpty(id)) return; titleTxt=nextTitle; if(title!=null){title.setText(nextTitle); title.setVisibility(View.VISIBLE);} if(buff!=null)buff.setVisibility(View.VISIBLE); contentId="series:"+id; contentImage=first(str(ep,"cover"), first(str(ep,"image"), str(ep,"stream_icon"))); resumePositionMs=0; if(directXtream&&!TextUtils.isEmpty(directDns)&&!TextUtils.isEmpty(directUser)&&!TextUtils.isEmpty(directPass)){ url=directDns+"/series/"+Uri.encode(directUser)+"/"+Uri.encode(directPass)+"/"+Uri.encode(id)+"."+container; proxy=""; triedOther=false; triedDirectAfterRoute=false; bypassSmartRouteOnce=false; scheduleChromeHide(); play(url); return; } Map<String,String>f=new HashMap<>(); f.put("type","series"); f.put("id",id); f.put("name",nextTitle); f.put("container",container); api.post("stream_url",f,new ApiClient.Callback(){ public void ok(JsonObject j){ runOnUiThread(()->{ url=ApiClient.abs(str(j,"url")); proxy=ApiClient.abs(str(j,"proxy_url")); triedOther=false; triedDirectAfterRoute=false; bypassSmartRouteOnce=false; scheduleChromeHide(); play(first()); }); } public void fail(String e){ runOnUiThread(()->showErr("Próximo episódio indisponível.")); }}); }

    /**
     * Text drawn over video gets a black drop shadow and padding so it stays readable on bright
     * frames.
     */
    TextView plain(String s,int sp,boolean bold){ TextView t=Ui.text(this,s,sp,Color.WHITE,bold); t.setShadowLayer(4,2,2,Color.BLACK); t.setPadding(Ui.dp(this,8),Ui.dp(this,6),Ui.dp(this,8),Ui.dp(this,6)); return t; }

    // Rota inteligente opcional: só mídia/stream passa pela rota.
    // APIs e imagens seguem normal.
    String applySmartRouteUrl(String u){
        try{
            if(TextUtils.isEmpty(u)) return u;
            if(u.startsWith("file://") || u.startsWith("content://")) return u;
            // Rewriting happens only when the preference is on and the stored template contains
            // the literal "{url}".
            boolean enabled=sp!=null && sp.getBoolean("smart_route_enabled_v172", false);
            String template=sp==null?"":sp.getString("smart_route_template_v172", "");
            if(!enabled || TextUtils.isEmpty(template) || !template.contains("{url}")) return u;
            // APIs e imagens nunca passam pela rota inteligente.
            String low=u.toLowerCase(Locale.US);
            if(low.contains("/player_api.php")) return u;
            if(low.contains("/api/")) return u;
            // Matches an image extension at the end, optionally followed by a query, so
            // "poster.png?v=2" is also left alone.
            if(low.matches(".*\\.(jpg|jpeg|png|webp|gif|svg)(\\?.*)?$")) return u;
            // Uri.encode with no allowed characters escapes everything except letters, digits and
            // "_-!.~'()*". A slash becomes %2F and a colon %3A, while dots survive, so play()'s
            // ".m3u8" MIME check still matches a rewritten address.
            String enc=Uri.encode(u, "");
            // "{url}" and "{URL}" both take the encoded address and "{raw_url}" the unencoded one.
            // Any exception leaves the address as it was.
            return template.replace("{url}", enc).replace("{URL}", enc).replace("{raw_url}", u);
        }catch(Exception ignored){ return u; }
    }
    /**
     * The proxied address wins when present; otherwise the plain url, which may be null.
     */
    String first(){return !TextUtils.isEmpty(proxy)?proxy:url;}
    /**
     * Only &gt; and &amp; are unescaped; null becomes "".
     */
    String clean(String s){return s==null?"":s.replace("&gt;",">").replace("&amp;","&").trim();}
    /**
     * Returns b when a is null or empty; nesting these calls gives a priority list of JSON keys.
     */
    String first(String a,String b){return TextUtils.isEmpty(a)?b:a;}
    String str(JsonObject o,String k){return ApiClient.str(o,k);}

    /**
     * Every call builds a fresh player; the previous one is released first inside this method.
     */
    @SuppressLint("UnsafeOptInUsageError") void play(String u){
        if(TextUtils.isEmpty(u)){showErr("URL vazia"); return;}
        // rawPlayUrl keeps the unrouted address for the error fallback. The bypass flag is cleared
        // here, so it skips the route for exactly one call.
        final String rawPlayUrl=u; final boolean bypassRoute=bypassSmartRouteOnce; bypassSmartRouteOnce=false; if(!bypassRoute){ u=applySmartRouteUrl(u); }
        // release() must come before the new player is built: it saves the old item's progress
        // from the old player, stops both pulses and frees the decoder. Every request carries the
        // app User-Agent and, when present, the session cookie.
        release(); Map<String,String>headers=new HashMap<>(); headers.put("User-Agent",Config.APP_USER_AGENT); if(!TextUtils.isEmpty(cookies)) headers.put("Cookie",cookies);
        // Redirects between http and https are followed, which plain library defaults refuse.
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(Config.APP_USER_AGENT).setDefaultRequestProperties(headers).setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory dataSourceFactory=new DefaultDataSource.Factory(this,http);
        DefaultTrackSelector trackSelector=new DefaultTrackSelector(this); boolean travelMode=sp!=null && sp.getBoolean("travel_mode", false);
        // Travel mode forces the lowest bitrate with at most 854x480 and 1.2 Mbps.
        // apply4KSafeTrackLimit may then add a 1080p cap, though only when travel mode is off.
        DefaultTrackSelector.Parameters.Builder nb=trackSelector.buildUponParameters().setForceHighestSupportedBitrate(false).setForceLowestBitrate(false); if(travelMode){ nb.setForceLowestBitrate(true).setMaxVideoSize(854,480).setMaxVideoBitrate(1_200_000); } apply4KSafeTrackLimit(nb); trackSelector.setParameters(nb);
        // The four values are minimum buffer, maximum buffer, buffer needed to start and buffer
        // needed after a stall, in ms: 40/100/4/7.5 s in travel mode, 32/75/3.5/6.5 s otherwise.
        DefaultLoadControl loadControl=new DefaultLoadControl.Builder().setBufferDurationsMs(travelMode?40000:32000, travelMode?100000:75000, travelMode?4000:3500, travelMode?7500:6500).build();
        // Extension decoders are preferred, and decoder fallback lets the player try another
        // decoder when the first one fails to start.
        DefaultRenderersFactory rf=new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER).setEnableDecoderFallback(true);
        // The MIME type is guessed from the (possibly routed) address because proxies often hide
        // the extension. ".m3u8" is checked first, so "list.m3u8?x" is HLS even if ".ts" appears
        // later. With no match, no type is set and the library detects the format.
        player=new ExoPlayer.Builder(this,rf).setTrackSelector(trackSelector).setLoadControl(loadControl).setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).build(); enableAfrIfSupported(player); pv.setPlayer(player); MediaItem.Builder mb=new MediaItem.Builder().setUri(Uri.parse(u)); String low=u.toLowerCase(Locale.US); if(low.contains(".m3u8")) mb.setMimeType(MimeTypes.APPLICATION_M3U8); else if(low.contains(".ts")||low.contains("mpegts")||low.contains("mp2t")) mb.setMimeType(MimeTypes.VIDEO_MP2T); else if(low.contains(".mp4")) mb.setMimeType(MimeTypes.VIDEO_MP4);
        // A resume position is used only past 30 s and never for live. The error listener first
        // retries once without the smart route if it changed the address, then once with the other
        // of proxy/url. Live then returns result 78 with live_failed and finishes; other content
        // shows an error. Example: a routed .m3u8 proxy fails, the raw .m3u8 is tried, then the
        // .ts url (routed again), then the chain ends. Ended reels and series items advance to the
        // next entry.
        player.setMediaItem(mb.build()); player.setPlayWhenReady(true); player.prepare(); if(resumePositionMs>30000 && !"live".equals(type)){ try{ player.seekTo(resumePositionMs); }catch(Exception ignored){} } startWatchPulse(); startProgressPulse(); final String originalUrl=u; player.addListener(new Player.Listener(){@Override public void onPlaybackStateChanged(int st){load.setVisibility(st==Player.STATE_BUFFERING?View.VISIBLE:View.GONE); if(st==Player.STATE_READY)err.setVisibility(View.GONE); if(st==Player.STATE_ENDED && "reels".equals(type)){ playNextReel(); } if(st==Player.STATE_ENDED && "series".equals(type)){ playNextSeries(); }} @Override public void onVideoSizeChanged(VideoSize videoSize){ atualizarBadgeNaTela(videoSize.width, videoSize.height); } @Override public void onPlayerError(PlaybackException error){if(!triedDirectAfterRoute && !rawPlayUrl.startsWith("file://") && !rawPlayUrl.equals(originalUrl)){ triedDirectAfterRoute=true; bypassSmartRouteOnce=true; showErr("Tentando rota direta..."); play(rawPlayUrl); return; } String other=""; if(!rawPlayUrl.startsWith("file://")){ if(!TextUtils.isEmpty(proxy) && !proxy.equals(rawPlayUrl)) other=proxy; else if(!TextUtils.isEmpty(url) && !url.equals(rawPlayUrl)) other=url; } if(!triedOther && !TextUtils.isEmpty(other)){triedOther=true; play(other); return;} if("live".equals(type)){ try{ Intent r=new Intent(); r.putExtra("live_failed",true); setResult(78,r); finish(); return; }catch(Exception ex){} } showErr(fourKErrorHint("Não foi possível reproduzir este conteúdo."));}}); updateBuffer(); }

    // Selo discreto com a qualidade do vídeo atual; aparece e some sozinho.
    TextView makeQualityBadge(){ TextView t=Ui.text(this,"",12,Color.WHITE,true); t.setGravity(Gravity.CENTER); t.setSingleLine(true); t.setIncludeFontPadding(false); t.setPadding(Ui.dp(this,10),Ui.dp(this,5),Ui.dp(this,10),Ui.dp(this,5)); t.setShadowLayer(4,1,1,Color.BLACK); t.setVisibility(View.GONE); t.setAlpha(0f); t.setFocusable(false); t.setClickable(false); return t; }
    /**
     * Uses the longer and shorter side so portrait video is rated like landscape. For example,
     * 1280x720 has a longer side of 1280 (at least 1100) and is HD; 1920x800 is FHD; 3840x1600 is
     * 4K; 720x1280 is HD as well.
     */
    String qualityLabelForSize(int w,int hgt){ int max=Math.max(w,hgt), min=Math.min(w,hgt); if(max>=3500||min>=1900)return "4K"; if(max>=1700||min>=1000)return "FHD"; if(max>=1100||min>=650)return "HD"; return "SD"; }
    int qualityBgForLabel(String label){ if("4K".equals(label)) return 0xEE3B2A04; if("FHD".equals(label)) return 0xEE063A72; if("HD".equals(label)) return 0xEE1F344A; return 0xEE202733; }
    int qualityStrokeForLabel(String label){ if("4K".equals(label)) return 0xFFFFD36A; if("FHD".equals(label)) return 0xFF58C7FF; if("HD".equals(label)) return 0xFFB8D6F6; return 0xFF9CA3AF; }
    /**
     * The same label is not shown again within 2.5 s, because the size callback can repeat for the
     * same stream. Zero or negative sizes are ignored.
     */
    void atualizarBadgeNaTela(int w,int hgt){ if(w<=0||hgt<=0)return; try{ String label=qualityLabelForSize(w,hgt); long now=System.currentTimeMillis(); if(label.equals(lastQualityBadgeText) && now-lastQualityBadgeAt<2500) return; lastQualityBadgeText=label; lastQualityBadgeAt=now; showQualityBadge(label, qualityBgForLabel(label), qualityStrokeForLabel(label)); }catch(Exception ignored){} }
    /**
     * Each call stores a new token object as the view's tag. The delayed fade-out and the final
     * hide check that tag, so an older cycle never hides a newer badge. Timeline: 180 ms fade in,
     * 3.6 s visible, 450 ms fade out, then GONE.
     */
    void showQualityBadge(String label,int bg,int stroke){ try{ if(qualityBadge==null)return; qualityBadge.setText(label); qualityBadge.setTextColor(Color.WHITE); qualityBadge.setBackground(Ui.stroke(bg,Ui.dp(this,14),stroke,Ui.dp(this,1))); qualityBadge.animate().cancel(); final Object token=new Object(); qualityBadge.setTag(token); qualityBadge.setVisibility(View.VISIBLE); qualityBadge.setAlpha(0f); qualityBadge.bringToFront(); qualityBadge.animate().alpha(1f).setDuration(180).withEndAction(()->{ try{ h.postDelayed(()->{ try{ if(qualityBadge.getTag()!=token)return; qualityBadge.animate().alpha(0f).setDuration(450).withEndAction(()->{ try{ if(qualityBadge.getTag()==token)qualityBadge.setVisibility(View.GONE);}catch(Exception ignored){} }).start(); }catch(Exception ignored){} },3600); }catch(Exception ignored){} }).start(); }catch(Exception ignored){} }

    // Sem decodificador HEVC (ou abaixo da API 26), o aparelho pode não dar conta de 4K.
    boolean deviceMayStruggleWith4K(){
        try{
            // Below API 26 the device is always treated as possibly too weak.
            if(Build.VERSION.SDK_INT < 26) return true;
            boolean hevc = hasDecoderForMime("video/hevc") || hasDecoderForMime("video/h265");
            // Either MIME name counts as HEVC support; any exception is also read as "may
            // struggle".
            return !hevc;
        }catch(Exception e){ return true; }
    }
    /**
     * Scans every codec the platform lists, skips encoders and matches the MIME type
     * case-insensitively; any exception reads as no decoder.
     */
    boolean hasDecoderForMime(String mime){
        try{
            MediaCodecList list=new MediaCodecList(MediaCodecList.ALL_CODECS);
            for(MediaCodecInfo info:list.getCodecInfos()){
                if(info==null || info.isEncoder()) continue;
                String[] types=info.getSupportedTypes();
                if(types==null) continue;
                for(String t:types){ if(mime.equalsIgnoreCase(t)) return true; }
            }
        }catch(Exception ignored){}
        return false;
    }
    void apply4KSafeTrackLimit(DefaultTrackSelector.Parameters.Builder b){
        if(b==null)return;
        try{
            boolean travelMode=sp!=null && sp.getBoolean("travel_mode", false);
            // Travel mode already sets a lower cap, so this 1080p, 14 Mbps cap is added only
            // outside it.
            if(deviceMayStruggleWith4K() && !travelMode){
                // Limita a FHD quando o hardware não indica suporte confiável a 4K.
                b.setMaxVideoSize(1920,1080).setMaxVideoBitrate(14_000_000);
            }
        }catch(Exception ignored){}
    }
    /**
     * An empty base message is replaced by the default one before the HEVC note is appended.
     */
    String fourKErrorHint(String base){
        if(TextUtils.isEmpty(base)) base="Não foi possível reproduzir este conteúdo.";
        if(deviceMayStruggleWith4K()){
            return base+"\nEste aparelho pode não ter suporte nativo a 4K/HEVC. Se existir faixa FHD/HD no HLS, o app tenta trocar automaticamente.";
        }
        return base;
    }

    void enableAfrIfSupported(ExoPlayer p){ // AFR via reflexão, quando o ExoPlayer expõe setVideoChangeFrameRateStrategy.
        // Called through reflection so a library without this method only raises an exception that
        // is ignored; it is attempted only on API 30 and above.
        try{ if(Build.VERSION.SDK_INT>=30 && p!=null){ p.getClass().getMethod("setVideoChangeFrameRateStrategy", int.class).invoke(p, 1); } }catch(Exception ignored){}
    }
    /**
     * Each call hides the title and buffer label 5 s later, so every new item shows them briefly.
     */
    void scheduleChromeHide(){h.postDelayed(()->{if(title!=null)title.setVisibility(View.GONE); if(buff!=null)buff.setVisibility(View.GONE);},5000);} // No VOD mostra a porcentagem do buffer; em ao vivo mostra segundos adiantados.
    /**
     * Replaces any earlier runnable, then updates every second while a player exists. When the
     * duration is known and under 24 h, it shows buffered percent: 150 000 of 600 000 ms gives
     * 25%. Otherwise it shows seconds buffered ahead: 8 500 ms gives "8s", and under one second
     * gives "OK".
     */
    void updateBuffer(){ if(bufferRunnable!=null) h.removeCallbacks(bufferRunnable); bufferRunnable=new Runnable(){@Override public void run(){ if(player!=null){ long d=player.getDuration(), p=player.getCurrentPosition(), bp=player.getBufferedPosition(); if(d>0 && d<86400000){ long perc=Math.min(100, (bp*100)/Math.max(1,d)); buff.setText("Buffer: "+perc+"%"); } else { long ahead=Math.max(0,(bp-p)/1000); buff.setText(ahead>0?("Buffer: "+ahead+"s"):"Buffer: OK"); } h.postDelayed(this,1000);} }}; h.postDelayed(bufferRunnable,500);} 
    String friendlyError(String e){
        // Rules are checked in order, so network words win over the generic "http"/"host" rule.
        // For example, "timeout" maps to the connection message, "Falha categoria: http…" maps to
        // unavailable, and "Tentando rota direta..." matches nothing and is shown as is.
        String msg=e==null?"":e; String low=msg.toLowerCase(Locale.US);
        if(low.contains("unable to resolve host") || low.contains("failed to connect") || low.contains("timeout") || low.contains("network") || low.contains("no address associated")) return "Sem conexão. Verifique sua internet e tente novamente.";
        if(low.contains("http") || low.contains("/web/") || low.contains("host") || low.contains("cfc.")) return "Conteúdo indisponível no momento.";
        if(low.contains("source") || low.contains("behindlivewindow") || low.contains("parser") || low.contains("decoder") || low.contains("error_code")) return "Não foi possível reproduzir este conteúdo.";
        // Raw messages longer than 80 characters are replaced by the generic text.
        if(msg.length()>80) return "Não foi possível reproduzir este conteúdo.";
        return msg;
    }

    /**
     * Posts the device, current channel, address and connection fields to the web base's
     * online_watch.php; the reply and any failure are ignored. A null type is reported as "live".
     */
    void reportWatching(){ try{ Map<String,String> f=new HashMap<>(); f.put("mac", mac); f.put("device_id", mac); f.put("content_type", type==null?"live":type); f.put("channel_id", activeLiveId==null?"":activeLiveId); f.put("channel_name", titleTxt==null?"":titleTxt); f.put("channel_url", first()); f.put("app_screen","android_fullscreen"); f.put("username", directUser==null?"":directUser); f.put("password", directPass==null?"":directPass); f.put("dns", directDns==null?"":directDns); f.put("server_url", directDns==null?"":directDns); f.put("dns_id", directDnsId==null?"":directDnsId); api.postUrl(Config.WEB_BASE_URL+"online_watch.php", f, new ApiClient.Callback(){ public void ok(JsonObject j){} public void fail(String e){} }); }catch(Exception ignored){} }
    /**
     * Reports once right away, then every 15 s; the loop ends when a tick finds no player or when
     * stopWatchPulse removes it.
     */
    void startWatchPulse(){ try{ reportWatching(); watchRunnable=new Runnable(){@Override public void run(){ try{ reportWatching(); if(player!=null) h.postDelayed(this,15000); }catch(Exception ignored){} }}; h.postDelayed(watchRunnable,15000); }catch(Exception ignored){} }
    void stopWatchPulse(){ try{ if(watchRunnable!=null) h.removeCallbacks(watchRunnable); watchRunnable=null; }catch(Exception ignored){} }

    // Continue Watching: salva automaticamente filmes/episódios durante a reprodução fullscreen.
    void saveProgressNow(){ try{ if(player==null || "live".equals(type) || TextUtils.isEmpty(contentId)) return; long pos=Math.max(0, player.getCurrentPosition()); long dur=Math.max(0, player.getDuration()); if(dur<=0 || dur>86400000) return; if(pos<20000 || pos>dur-20000) return; String key="cw_"+contentId; JsonObject o=new JsonObject(); o.addProperty("id",contentId); o.addProperty("type", type==null?"movie":type); o.addProperty("title", titleTxt==null?"":titleTxt); o.addProperty("image", contentImage==null?"":contentImage); o.addProperty("url", first()); o.addProperty("position_ms", pos); o.addProperty("duration_ms", dur); o.addProperty("viewer_scope", viewerScope); o.addProperty("viewer_name", viewerName); o.addProperty("progress", dur>0?Math.min(0.98, Math.max(0.01,(pos/(double)dur))):0); o.addProperty("updated_at", System.currentTimeMillis()); sp.edit().putString(key,o.toString()).putString("cw_last",key).apply(); Map<String,String> f=new HashMap<>(); f.put("mac",mac); f.put("content_id",contentId); f.put("content_type", type==null?"movie":type); f.put("title", titleTxt==null?"":titleTxt); f.put("image", contentImage==null?"":contentImage); f.put("position_ms", String.valueOf(pos)); f.put("duration_ms", String.valueOf(dur)); f.put("viewer_scope", viewerScope); f.put("viewer_name", viewerName); f.put("dns", directDns==null?"":directDns); f.put("username", directUser==null?"":directUser); api.postUrl(Config.WEB_BASE_URL+"watch_progress.php", f, new ApiClient.Callback(){ public void ok(JsonObject j){} public void fail(String e){} }); }catch(Exception ignored){} }
    /**
     * No loop runs for live content or when there is no contentId; otherwise it saves every 15 s
     * while a player exists.
     */
    void startProgressPulse(){ try{ if("live".equals(type) || TextUtils.isEmpty(contentId)) return; progressRunnable=new Runnable(){@Override public void run(){ try{ saveProgressNow(); if(player!=null) h.postDelayed(this,15000); }catch(Exception ignored){} }}; h.postDelayed(progressRunnable,15000); }catch(Exception ignored){} }
    /**
     * Saves one last time while stopping, which is why release() calls this before freeing the
     * player.
     */
    void stopProgressPulse(){ try{ if(progressRunnable!=null) h.removeCallbacks(progressRunnable); progressRunnable=null; saveProgressNow(); }catch(Exception ignored){} }
    /**
     * The order matters: progress is read from the player before player.release() and before
     * player is set to null.
     */
    void release(){ stopProgressPulse(); stopWatchPulse(); if(player!=null){player.release(); player=null;}} 
    /**
     * Hides the spinner so an error never sits under a loading indicator, and passes the text
     * through friendlyError.
     */
    void showErr(String m){load.setVisibility(View.GONE); err.setText(friendlyError(m)); err.setVisibility(View.VISIBLE);}

    // Zapping: em ao vivo, cima/baixo troca de canal direto;
    // o menu só abre no OK/toque.
    String channelId(JsonObject o){ return first(str(o,"stream_id"), first(str(o,"channel_id"), str(o,"id"))); }
    /**
     * Always returns true so the key press is consumed, even when nothing changes.
     */
    boolean playRelativeChannel(int delta){
        try{
            // Presses less than 420 ms after the last zap are swallowed; lastChannelZapAt is
            // updated only when a zap really starts.
            long now=System.currentTimeMillis(); if(now-lastChannelZapAt < 420) return true; // anti-repetição muito rápida do controle
            JsonArray src = (currentOverlayChannels!=null && currentOverlayChannels.size()>0) ? currentOverlayChannels : allChannels;
            if(src==null || src.size()==0) return true;
            int idx=-1;
            for(int i=0;i<src.size();i++){ JsonObject o=ApiClient.obj(src.get(i)); if(activeLiveId!=null && activeLiveId.equals(channelId(o))){ idx=i; break; } }
            // If the playing channel is not in the visible list, the full list is searched and
            // used instead.
            if(idx<0 && allChannels!=null && allChannels.size()>0 && src!=allChannels){
                for(int i=0;i<allChannels.size();i++){ JsonObject o=ApiClient.obj(allChannels.get(i)); if(activeLiveId!=null && activeLiveId.equals(channelId(o))){ src=allChannels; idx=i; break; } }
            }
            // When the playing channel is in neither list, stepping starts from index 0, so "down"
            // jumps to the second entry.
            if(idx<0) idx=0;
            // Wraps around both ends. With 10 channels, index 9 plus one gives (9+1+10)%10 = 0,
            // and index 0 minus one gives (0-1+10)%10 = 9.
            int next=(idx + (delta>=0?1:-1) + src.size()) % src.size();
            // An entry that is not a JSON object comes back empty from ApiClient.obj and is
            // skipped without zapping.
            JsonObject target=ApiClient.obj(src.get(next)); if(target.entrySet().size()==0) return true;
            lastChannelZapAt=now;
            playOverlayChannel(target);
            return true;
        }catch(Exception ignored){ return true; }
    }
    @Override protected void onUserLeaveHint(){
        super.onUserLeaveHint();
        // Pressing Home while a player exists on API 26+ switches to picture-in-picture instead of
        // leaving playback.
        if(canUsePip()) { enterMiniPlayerPip(); }
    } @Override public boolean dispatchKeyEvent(KeyEvent e){int k=e==null?0:e.getKeyCode(); if(k==KeyEvent.KEYCODE_PAGE_UP || k==KeyEvent.KEYCODE_CHANNEL_UP){k=KeyEvent.KEYCODE_DPAD_UP;} if(k==KeyEvent.KEYCODE_PAGE_DOWN || k==KeyEvent.KEYCODE_CHANNEL_DOWN){k=KeyEvent.KEYCODE_DPAD_DOWN;} if(e!=null && "live".equals(type) && liveOverlay!=null && liveOverlay.getVisibility()!=View.VISIBLE && (k==KeyEvent.KEYCODE_DPAD_UP || k==KeyEvent.KEYCODE_DPAD_DOWN)){ if(e.getAction()==KeyEvent.ACTION_DOWN) return playRelativeChannel(k==KeyEvent.KEYCODE_DPAD_DOWN?1:-1); return true; } if(e.getAction()==KeyEvent.ACTION_UP&&(e.getKeyCode()==KeyEvent.KEYCODE_BACK||e.getKeyCode()==KeyEvent.KEYCODE_ESCAPE)) { if(liveOverlay!=null&&liveOverlay.getVisibility()==View.VISIBLE){liveOverlay.setVisibility(View.GONE);return true;} finish();return true;} if(e.getAction()==KeyEvent.ACTION_UP&&(e.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER||e.getKeyCode()==KeyEvent.KEYCODE_ENTER)) { if("live".equals(type)&&liveOverlay!=null){if(liveOverlay.getVisibility()==View.VISIBLE){View f=getCurrentFocus(); if(f!=null&&isInside(liveOverlay,f)) return super.dispatchKeyEvent(e); if(overlayChans!=null)overlayChans.requestFocus(); else liveOverlay.requestFocus();} else {liveOverlay.setVisibility(View.VISIBLE); if(overlayChans!=null)overlayChans.requestFocus(); else liveOverlay.requestFocus();} return true;} long n=System.currentTimeMillis(); if(n-lastOk<750)immersive(); lastOk=n;} return super.dispatchKeyEvent(e);} boolean isInside(View parent, View child){ View v=child; while(v!=null){ if(v==parent) return true; if(!(v.getParent() instanceof View)) break; v=(View)v.getParent(); } return false; }
    /**
     * Handles only live content, and only when a finger lifts. With the panel open, a tap inside
     * its on-screen bounds (raw coordinates against getLocationOnScreen) passes through to the
     * panel, and a tap outside closes it and is consumed. With the panel closed, any tap opens it
     * and focuses the channel list, just as the OK key does.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev){ if(ev.getAction()==MotionEvent.ACTION_UP && "live".equals(type) && liveOverlay!=null){ if(liveOverlay.getVisibility()==View.VISIBLE){ int[] loc=new int[2]; liveOverlay.getLocationOnScreen(loc); float x=ev.getRawX(), y=ev.getRawY(); if(x>=loc[0] && x<=loc[0]+liveOverlay.getWidth() && y>=loc[1] && y<=loc[1]+liveOverlay.getHeight()) return super.dispatchTouchEvent(ev); else {liveOverlay.setVisibility(View.GONE); return true;} } else { liveOverlay.setVisibility(View.VISIBLE); if(overlayChans!=null)overlayChans.requestFocus(); return true; } } return super.dispatchTouchEvent(ev); }
    /**
     * Picture-in-picture needs API 26 and an existing player.
     */
    boolean canUsePip(){ return Build.VERSION.SDK_INT>=26 && player!=null && pv!=null; }
    void enterMiniPlayerPip(){
        // pipManuallyRequested keeps onPause from pausing the player during the switch.
        try{ if(!canUsePip()) return; pipManuallyRequested=true; if(title!=null)title.setVisibility(View.GONE); if(buff!=null)buff.setVisibility(View.GONE); if(err!=null)err.setVisibility(View.GONE); if(load!=null)load.setVisibility(View.GONE); if(liveOverlay!=null)liveOverlay.setVisibility(View.GONE);
            // The window uses a fixed 16:9 ratio whatever the video's real size.
            PictureInPictureParams.Builder b=new PictureInPictureParams.Builder(); b.setAspectRatio(new Rational(16,9)); enterPictureInPictureMode(b.build());
        }catch(Exception ignored){}
    }
    @Override public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig){
        super.onPictureInPictureModeChanged(isInPictureInPictureMode,newConfig);
        try{
            // In the small window, all labels, the panel and the controller are hidden.
            if(isInPictureInPictureMode){ if(title!=null)title.setVisibility(View.GONE); if(buff!=null)buff.setVisibility(View.GONE); if(err!=null)err.setVisibility(View.GONE); if(load!=null)load.setVisibility(View.GONE); if(liveOverlay!=null)liveOverlay.setVisibility(View.GONE); if(pv!=null)pv.setUseController(false); }
            else { pipManuallyRequested=false; if(pv!=null)pv.setUseController(!"live".equals(type)); if(player!=null && !stopped)player.play(); scheduleChromeHide(); immersive(); }
        }catch(Exception ignored){}
    }
    @Override protected void onPause(){
        // Playback continues while in picture-in-picture or while entering it; otherwise pausing
        // is the normal background behavior.
        boolean pip=Build.VERSION.SDK_INT>=26 && isInPictureInPictureMode();
        if(player!=null && !pip && !pipManuallyRequested) player.pause();
        super.onPause();
    }
    // Closing the picture-in-picture window stops the screen without pausing it first.
    @Override protected void onStart(){super.onStart(); stopped=false; if(player!=null) player.play();}
    /**
     * stopped is set before pausing so a later exit from picture-in-picture does not call play().
     */
    @Override protected void onStop(){stopped=true; if(player!=null) player.pause(); super.onStop();}
    /**
     * All pending handler work is removed first, then release() saves progress and frees the
     * player.
     */
    @Override protected void onDestroy(){h.removeCallbacksAndMessages(null); release(); super.onDestroy();}
    /**
     * Re-applies immersive mode, which the system can drop while the screen is away, and resumes
     * playback.
     */
    @Override protected void onResume(){super.onResume(); immersive(); try{ if(player!=null) player.play(); }catch(Exception ignored){}}
    /**
     * Sticky immersive hides the status and navigation bars and lets them come back only briefly
     * on a swipe; it is reapplied on resume, on leaving picture-in-picture and on a double OK
     * press within 750 ms.
     */
    void immersive(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}
}
