/*
 * Plays a retro game in a full-screen WebView. onCreate reads the title, platform, ROM location
 * and cover from the intent extras and resolves a local ROM file when the location is a file path.
 * It then loads a generated page that configures a CDN-hosted emulator loader through window.EJS_*
 * globals. For a local ROM, the page is pointed at a fixed https URL, and the WebViewClient
 * answers requests under that prefix by streaming the file. Key events are routed into the
 * WebView, and releasing Back closes the activity.
 */
package com.jaltalio.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RetroWebGameActivity extends Activity {
    /**
     * Each field starts non-null, and onCreate replaces any missing extra with the same default,
     * so later string code needs no null checks.
     */
    String title="Game", platform="", romUrl="", cover="";
    WebView web;
    /**
     * Virtual ROM address. html() appends "/" plus the file name, but interceptRetroRequest
     * matches only the prefix, so any request beginning with this string gets the local file.
     */
    static final String LOCAL_ROM_URL = "https://neon.local/retro/game";
    /**
     * Non-null only when prepareLocalRom found an existing, non-empty file; while null, html()
     * hands romUrl to the page unchanged.
     */
    File localRomFile = null;
    String localRomMime = "application/octet-stream";
    String localRomName = "game.rom";

    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        // Wrapped in try so a rejected orientation request cannot abort setup.
        try{ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}catch(Exception ignored){}
        title=getIntent().getStringExtra("title"); if(title==null)title="Game";
        platform=getIntent().getStringExtra("platform"); if(platform==null)platform="";
        romUrl=getIntent().getStringExtra("rom_url"); if(romUrl==null)romUrl="";
        cover=getIntent().getStringExtra("cover"); if(cover==null)cover="";
        // Must run before html(), which picks between the virtual URL and romUrl based on
        // localRomFile.
        prepareLocalRom();

        FrameLayout root=new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        setContentView(root);

        // With no ROM, only a message is shown and web stays null, so dispatchKeyEvent and
        // onDestroy skip the WebView paths.
        if(TextUtils.isEmpty(romUrl)){
            TextView t=new TextView(this);
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(20);
            t.setGravity(Gravity.CENTER);
            t.setText("Game sem arquivo disponível.");
            root.addView(t,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            return;
        }

        web=new WebView(this);
        // Focusable in both modes so D-pad and remote keys can reach the page.
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setBackgroundColor(0xFF000000);
        root.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        WebSettings s=web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        try{ s.setAllowFileAccessFromFileURLs(true); s.setAllowUniversalAccessFromFileURLs(true);}catch(Exception ignored){}
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient(){
            // Focus is taken again after load so the first key presses go to the game rather than
            // elsewhere.
            @Override public void onPageFinished(WebView v,String url){ try{ web.requestFocus(); }catch(Exception ignored){} }
            
// Request-object overload. A null result from interceptRetroRequest lets the WebView fetch
// normally; super is reached only for a null request or an exception.
@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    try {
        if(request != null && request.getUrl() != null) {
            String u = request.getUrl().toString();
            return interceptRetroRequest(u);
        }
    } catch(Exception ignored) {}
    return super.shouldInterceptRequest(view, request);
}

// Legacy string-URL overload, routed through the same interception so both callback styles serve
// the local ROM.
@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    try {
        return interceptRetroRequest(url);
    } catch(Exception e) {
        return super.shouldInterceptRequest(view, url);
    }
}

        });
        // The base URL shares scheme and host with LOCAL_ROM_URL, so the emulator's ROM fetch is a
        // same-origin request that the client above intercepts.
        web.loadDataWithBaseURL("https://neon.local/retro/", html(), "text/html", "UTF-8", null);
    }

    void prepareLocalRom(){
        try{
            localRomFile = null;
            String r = romUrl == null ? "" : romUrl.trim();
            if(r.startsWith("file://")){
                File f = new File(Uri.parse(r).getPath());
                if(f.exists() && f.length() > 0) localRomFile = f;
            } else if(r.startsWith("/")) {
                File f = new File(r);
                if(f.exists() && f.length() > 0) localRomFile = f;
            }
            if(localRomFile != null){
                localRomName = localRomFile.getName();
                localRomMime = mimeFor(localRomName);
            }
        }catch(Exception ignored){ localRomFile = null; }
    }

    /**
     * Extension match is case-insensitive, so "GAME.ZIP" yields "application/zip". Unknown
     * extensions, and several listed ones, fall through to application/octet-stream.
     */
    String mimeFor(String name){
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        if(n.endsWith(".zip")) return "application/zip";
        if(n.endsWith(".7z")) return "application/x-7z-compressed";
        if(n.endsWith(".nes")) return "application/x-nes-rom";
        if(n.endsWith(".sfc") || n.endsWith(".smc")) return "application/x-snes-rom";
        if(n.endsWith(".gba")) return "application/x-gba-rom";
        if(n.endsWith(".gbc") || n.endsWith(".gb")) return "application/octet-stream";
        if(n.endsWith(".z64") || n.endsWith(".n64") || n.endsWith(".v64")) return "application/octet-stream";
        if(n.endsWith(".bin") || n.endsWith(".iso")) return "application/octet-stream";
        return "application/octet-stream";
    }

    /**
     * Returns null, meaning "load normally", unless the URL has the virtual prefix and the file
     * still exists. Existence is checked again because the file may vanish after prepareLocalRom.
     * Each request opens a fresh stream, and the encoding is left null because the body is binary.
     */
    WebResourceResponse interceptRetroRequest(String url){
        try{
            if(url == null) return null;
            if(!url.startsWith(LOCAL_ROM_URL) || localRomFile == null || !localRomFile.exists()) return null;
            FileInputStream fis = new FileInputStream(localRomFile);
            WebResourceResponse resp = new WebResourceResponse(localRomMime, null, fis);
            // Headers allow cross-origin reads and disable caching, and quotes are stripped from
            // the name so the Content-Disposition value stays well formed. If setting headers
            // fails, the response is still returned without them.
            try{
                Map<String,String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Access-Control-Allow-Methods", "GET, OPTIONS");
                headers.put("Access-Control-Allow-Headers", "*");
                headers.put("Cache-Control", "no-store");
                headers.put("Content-Disposition", "inline; filename=\"" + localRomName.replace("\"", "") + "\"");
                resp.setResponseHeaders(headers);
            }catch(Exception ignored){}
            return resp;
        }catch(Exception e){ return null; }
    }

    /**
     * Maps free-text platform names to emulator core ids by the first match, so order matters.
     * "snes" is tested before the exact "nes"; "game boy advance" and "gbc" come before the
     * generic "game boy"; "64" is tested late. For example, "Sega Mega Drive" becomes "segaMD" and
     * "Nintendo 64" becomes "n64". Empty or unknown names default to "snes".
     */
    String core(){
        String p=platform==null?"":platform.toLowerCase();
        if(p.contains("snes")||p.contains("super nintendo")) return "snes";
        if(p.equals("nes")||p.contains("nintendo entertainment")) return "nes";
        if(p.contains("gba")||p.contains("game boy advance")) return "gba";
        if(p.contains("gbc")||p.contains("game boy color")) return "gbc";
        if(p.equals("gb")||p.contains("game boy")) return "gb";
        if(p.contains("mega")||p.contains("genesis")||p.contains("drive")) return "segaMD";
        if(p.contains("master")) return "segaMS";
        if(p.contains("playstation")||p.equals("ps1")||p.contains("psx")) return "psx";
        if(p.contains("n64")||p.contains("64")) return "n64";
        if(p.contains("atari")) return "atari2600";
        if(p.contains("arcade")||p.contains("mame")) return "arcade";
        return "snes";
    }

    /**
     * Escapes for a single-quoted JavaScript literal. Backslashes go first so later-added ones are
     * not doubled, and < and > become \x3c and \x3e so the text cannot close the script tag. For
     * example, "Zelda's <1>" becomes "Zelda\'s \x3c1\x3e".
     */
    String esc(String x){
        return x==null?"":x.replace("\\","\\\\").replace("'","\\'").replace("<","\\x3c").replace(">","\\x3e").replace("\n"," ").replace("\r"," ");
    }

    /**
     * The title is escaped two ways: JS-escaped for EJS_gameName and HTML-encoded for the visible
     * hint. The ROM URL is the virtual local path when a file was resolved, otherwise romUrl. The
     * error listener only logs page errors to the console.
     */
    String html(){
        String c=core();
        String safeTitle=esc(title);
        String htmlTitle=TextUtils.htmlEncode(title==null?"":title);
        String safeRom=esc(localRomFile != null ? LOCAL_ROM_URL + "/" + esc(localRomName) : romUrl);
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no'>"+
         "<style>html,body{margin:0;width:100%;height:100%;background:#000;overflow:hidden;font-family:Arial;color:white}#game{width:100vw;height:100vh;background:#000}.hint{position:absolute;left:14px;top:10px;z-index:9;background:rgba(0,0,0,.52);border:1px solid #00d5ff66;border-radius:12px;padding:8px 12px;font-size:13px;color:#dff} .hint b{color:#fff}</style></head><body>"+
         "<div class='hint'><b>"+htmlTitle+"</b> • OK/Setas/Voltar</div><div id='game'></div>"+
         "<script>window.addEventListener('error',function(e){try{console.log('RETRO_ERR',e.message)}catch(x){}});"+
         "window.EJS_player='#game';"+
         "window.EJS_gameName='"+safeTitle+"';"+
         "window.EJS_gameUrl='"+safeRom+"';"+
         "window.EJS_core='"+c+"';"+
         "window.EJS_pathtodata='https://cdn.emulatorjs.org/stable/data/';"+
         "window.EJS_startOnLoaded=true;window.EJS_DEBUG_XX=false;</script>"+
         "<script src='https://cdn.emulatorjs.org/stable/data/loader.js'></script></body></html>";
    }

    /**
     * Back finishes the activity only on key-up; the matching key-down travels the normal path.
     * Other keys go to the WebView first, and if it does not consume them, to this activity's own
     * key callbacks. Any exception falls back to the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){
        if(e!=null&&e.getKeyCode()==KeyEvent.KEYCODE_BACK&&e.getAction()==KeyEvent.ACTION_UP){finish();return true;}
        if(web!=null){ try{ web.requestFocus(); return web.dispatchKeyEvent(e)||e.dispatch(this,getWindow().getDecorView().getKeyDispatcherState(),this); }catch(Exception ignored){} }
        return super.dispatchKeyEvent(e);
    }

    @Override protected void onDestroy(){
        // Loading is stopped before destroy, and failures are swallowed so super.onDestroy always
        // runs.
        try{ if(web!=null){ web.stopLoading(); web.destroy(); } }catch(Exception ignored){}
        super.onDestroy();
    }
}
