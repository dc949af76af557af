/*
 * Static helpers that build themed, focus-aware views in code for remote-driven screens. text, btn
 * and tab layer on one another, and state drawables from focusDrawable or topTabDrawable supply
 * the look for pressed, focused, selected and default states. applyFocusScale and tab's own
 * listener add scale and elevation on focus. Images load through Glide into plain ImageViews.
 * HIGHLIGHT is the one mutable static: drawables built after it changes use the new color, while
 * earlier ones keep the old one.
 */
package com.jaltalio.player;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class Ui {
    /**
     * ARGB colors; the DD alpha on the panel and card colors makes them partly see-through.
     */
    static final int BG=0xFF06031A, BG2=0xFF120A38, PANEL=0xDD0F0A2E, PANEL2=0xDD17103F, CARD=0xDD1A1147;
    static final int CYAN=0xFF5CF0FF, RED=0xFFFF3355, WHITE=0xFFFFFFFF;
    /**
     * Not final and read at build time by every helper that uses it.
     */
    static int HIGHLIGHT=0xFF27E1FF;
    static final int NEON_PINK=0xFFFF2BD6, NEON_CYAN=0xFF27E1FF, NEON_PURPLE=0xFFB026FF, NEON_ORANGE=0xFFFF9D00, NEON_GREEN=0xFF00FFA3;
    static final int GLOW_PURPLE=0x66B026FF, GLOW_PINK=0x66FF2BD6, GLOW_CYAN=0x6627E1FF;

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; 14 dp at density 2.625 gives 36.75
     * + 0.5 = 37.25, so 37 px.
     */
    static int dp(Context c,int v){return (int)(v*c.getResources().getDisplayMetrics().density+0.5f);}
    /**
     * Returns the value unchanged, because TextView.setTextSize(float) already interprets its
     * argument as sp.
     */
    static int sp(Context c,int v){return v;}

    /**
     * Font padding is turned off so the text sits tight within its padding.
     */
    static TextView text(Context c,String s,int sp,int color,boolean bold){
        TextView t=new TextView(c);
        t.setText(s); t.setTextColor(color); t.setTextSize(sp); t.setGravity(Gravity.CENTER_VERTICAL);
        t.setIncludeFontPadding(false);
        if(bold)t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static GradientDrawable bg(int color,int rad){
        GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(rad); return g;
    }

    static GradientDrawable stroke(int color,int rad,int sc,int sw){
        GradientDrawable g=bg(color,rad); g.setStroke(sw,sc); return g;
    }

    /**
     * StateListDrawable uses the first matching state set, so pressed beats focused, focused beats
     * selected, and the empty set is the fallback and must stay last. The pressed fill and
     * HIGHLIGHT ignore focusColor and focusStroke. The focus stroke is at least 2 dp: a requested
     * 1 becomes max(dp(1), dp(2)).
     */
    static StateListDrawable focusDrawable(Context c,int normalColor,int focusColor,int normalStroke,int focusStroke,int radius,int normalStrokeWidth,int focusStrokeWidth){
        StateListDrawable s=new StateListDrawable();
        int fsw=Math.max(dp(c,focusStrokeWidth), dp(c,2));
        s.addState(new int[]{android.R.attr.state_pressed}, stroke(0xFF1A0E55, dp(c,radius), HIGHLIGHT, fsw));
        s.addState(new int[]{android.R.attr.state_focused}, stroke(focusColor, dp(c,radius), focusStroke, fsw));
        s.addState(new int[]{android.R.attr.state_selected}, stroke(focusColor, dp(c,radius), focusStroke, fsw));
        s.addState(new int[]{}, stroke(normalColor, dp(c,radius), normalStroke, dp(c,normalStrokeWidth)));
        return s;
    }

    /**
     * Pressed, focused and selected share one cyan glow. The activated state draws a faint outline
     * only when active is true; otherwise it is transparent like the zero-width default.
     */
    static StateListDrawable topTabDrawable(Context c,boolean active){
        StateListDrawable s=new StateListDrawable();
        int rad=dp(c,8);
        s.addState(new int[]{android.R.attr.state_pressed}, stroke(GLOW_CYAN, rad, HIGHLIGHT, dp(c,3)));
        s.addState(new int[]{android.R.attr.state_focused}, stroke(GLOW_CYAN, rad, HIGHLIGHT, dp(c,3)));
        s.addState(new int[]{android.R.attr.state_selected}, stroke(GLOW_CYAN, rad, HIGHLIGHT, dp(c,3)));
        s.addState(new int[]{android.R.attr.state_activated}, stroke(active?0x33B026FF:0x00000000, rad, active?0x88FF2BD6:0x00000000, dp(c,1)));
        s.addState(new int[]{}, stroke(0x00000000, rad, 0x00000000, 0));
        return s;
    }

    static void applyFocusScale(View v){
        // Replaces any earlier focus listener. Mirroring focus into the selected state makes the
        // state_selected entries in the drawables follow focus. The 4.5% scale and raised
        // elevation draw the item over its neighbours.
        v.setOnFocusChangeListener((view, has)->{
            view.setSelected(has);
            view.animate().scaleX(has?1.045f:1f).scaleY(has?1.045f:1f).setDuration(120).start();
            view.setElevation(has?18f:0f);
        });
    }

    /**
     * The focus stroke is always HIGHLIGHT at 3 dp, with a 1 dp stroke otherwise.
     */
    static void applyCardFocus(Context c,View v,int normalColor,int focusColor,int normalStroke,int radius){
        v.setBackground(focusDrawable(c,normalColor,focusColor,normalStroke,HIGHLIGHT,radius,1,3));
        applyFocusScale(v);
    }

    /**
     * Single line with end ellipsis, so long labels are cut rather than wrapped; corner radius 7
     * dp.
     */
    static TextView btn(Context c,String s){
        TextView b=text(c,s,14,WHITE,true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c,14),dp(c,10),dp(c,14),dp(c,10));
        b.setFocusable(true);
        b.setClickable(true);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setBackground(focusDrawable(c,CARD,0xFF1A0E55,GLOW_PURPLE,HIGHLIGHT,7,1,3));
        applyFocusScale(b);
        return b;
    }

    /**
     * Starts from btn, then swaps the background for a transparent one with no normal stroke. It
     * replaces applyFocusScale's listener with one that also recolors the text, so text color,
     * selection and scale all change together.
     */
    static TextView tab(Context c,String s){
        TextView b=btn(c,s);
        b.setTextSize(11);
        b.setPadding(dp(c,2),dp(c,8),dp(c,2),dp(c,8));
        b.setBackground(focusDrawable(c,0x00000000,0x4427E1FF,0x00000000,HIGHLIGHT,8,0,3));
        b.setOnFocusChangeListener((v,h)->{
            ((TextView)v).setTextColor(h?HIGHLIGHT:WHITE);
            v.setSelected(h);
            v.animate().scaleX(h?1.05f:1f).scaleY(h?1.05f:1f).setDuration(120).start();
            v.setElevation(h?12f:0f);
        });
        return b;
    }

    static ImageView image(Context c,String url){
        return imageSized(c,url,0,0,false);
    }

    /**
     * URLs that are null or three characters or shorter skip loading and keep the dark placeholder
     * background. The size override applies only when both dimensions are positive. Because zero
     * passes the thumbnail test, image() always requests a 20% thumbnail. For example, 160x90 gets
     * both the override and a thumbnail, while 320x180 gets only the override. Glide setup errors
     * are swallowed and the view is returned anyway.
     */
    static ImageView imageSized(Context c,String url,int wDp,int hDp,boolean fitCenter){
        ImageView im=new ImageView(c);
        im.setScaleType(fitCenter?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);
        im.setBackgroundColor(0xFF0A0628);
        if(url!=null&&url.length()>3){
            try{
                RequestBuilder<Drawable> rb = Glide.with(c)
                        .load(ApiClient.abs(url))
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontAnimate();
                if(wDp>0&&hDp>0) rb = rb.override(dp(c,wDp), dp(c,hDp));
                if(wDp<300&&hDp<220) rb = rb.thumbnail(0.20f);
                rb = fitCenter ? rb.fitCenter() : rb.centerCrop();
                rb.into(im);
            }catch(Exception ignored){}
        }
        return im;
    }

    /**
     * row centers its children vertically; col sets no gravity.
     */
    static LinearLayout row(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    static LinearLayout col(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);return l;}
}
