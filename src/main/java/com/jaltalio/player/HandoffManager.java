/*
 * Builds and reads encrypted handoff links that carry a profile row, an optional media item with
 * playback position, and an expiry, and renders such links as QR bitmaps. buildHandoffUrl
 * serialises the payload to JSON and encrypts it with AES-GCM under a key hashed from a fixed
 * seed. It prepends a random IV, Base64URL-encodes the result and puts it in the "d" parameter of
 * the web handoff URL. parseHandoffUrl reverses this for web URLs, custom-scheme URLs or bare
 * tokens, and rejects expired or row-less payloads. Both report any failure as "" or null instead
 * of throwing.
 */
package com.jaltalio.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mobile QR handoff shared module.
 *
 * - Key derived from a fixed seed (SHA-256)
 * - AES-256-GCM
 * - Per-token random 12-byte IV
 * - Base64URL token, no "=" padding
 */
public final class HandoffManager {
    /**
     * Used whenever the caller passes a TTL of zero or less.
     */
    public static final int DEFAULT_TTL_SECONDS = 300; // 5 minutes
    public static final String WEB_HANDOFF_PATH = "handoff.php";
    public static final String SCHEME = "jaltalio";
    public static final String HOST = "handoff";
    /**
     * Query parameter name used both when building and when parsing the token.
     */
    public static final String PARAM_DATA = "d";

    private static final String AES_ALG = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12; // 96-bit IV recommended for GCM
    /**
     * GCM appends a 16-byte tag to the ciphertext; parseHandoffUrl's minimum-length check depends
     * on this size.
     */
    private static final int TAG_LENGTH_BITS = 128;

    // Shared key seed; must match the web handoff side.
    private static final String WEB_KEY_SEED = "HANDOFF_KEY_SEED_PLACEHOLDER";

    /**
     * Fields mirror the JSON keys one to one, except posMs, which is stored as "pos_ms".
     */
    public static class HandoffPayload {
        public String row;
        public long exp;             // unix timestamp seconds
        public int v;                // handoff protocol/app version
        public String src;           // sender hint
        public String type;
        public String id;
        public String name;
        public String container;
        public long posMs;           // playback position in ms
    }

    private HandoffManager() {}

    /**
     * Profile-only overload: type "profile", empty item fields and position 0.
     */
    public static String buildHandoffUrl(Context context, String profileRow, int ttlSeconds) {
        return buildHandoffUrl(context, profileRow, ttlSeconds, "profile", "", "", "", 0L);
    }

    public static String buildHandoffUrl(Context context, String profileRow, int ttlSeconds,
                                         String type, String id, String name, String container, long posMs) {
        try {
            if (TextUtils.isEmpty(profileRow)) return "";
            // Expiry is in Unix seconds, e.g. now=1,000,000 s with ttl 0 gives 1,000,300.
            long exp = (System.currentTimeMillis() / 1000L) + (ttlSeconds > 0 ? ttlSeconds : DEFAULT_TTL_SECONDS);

            JsonObject obj = new JsonObject();
            obj.addProperty("row", profileRow);
            obj.addProperty("exp", exp);
            // parseHandoffUrl reads v back but does not check it.
            obj.addProperty("v", 336);
            obj.addProperty("src", "mobile");
            // Web payload can be a profile-only action or a player action
            // for the currently open movie/series stream.
            obj.addProperty("type", TextUtils.isEmpty(type) ? "profile" : type);
            obj.addProperty("id", id == null ? "" : id);
            obj.addProperty("name", name == null ? "" : name);
            obj.addProperty("container", container == null ? "" : container);
            // Negative positions are clamped to 0.
            obj.addProperty("pos_ms", Math.max(0L, posMs));

            byte[] keyBytes = deriveKey(context);
            if (keyBytes == null) return "";

            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per token is required because GCM must never reuse an IV under the same
            // key.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(AES_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] ct = cipher.doFinal(obj.toString().getBytes(Charset.forName("UTF-8")));

            // Token layout is IV (12 bytes), then ciphertext, then tag; the parser splits at byte
            // 12.
            byte[] combined = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(ct, 0, combined, iv.length, ct.length);

            // URL-safe alphabet, no padding and no line breaks let the token sit in a query string
            // without escaping.
            String enc = Base64.encodeToString(combined, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return Config.WEB_BASE_URL + WEB_HANDOFF_PATH + "?" + PARAM_DATA + "=" + enc;
        } catch (Exception e) {
            return "";
        }
    }

    public static HandoffPayload parseHandoffUrl(Context context, String urlOrToken) {
        try {
            if (TextUtils.isEmpty(urlOrToken)) return null;
            String token;
            // Anything not starting with the custom scheme or http(s) is treated as the bare token
            // itself.
            if (urlOrToken.startsWith(SCHEME + "://") || urlOrToken.startsWith("https://") || urlOrToken.startsWith("http://")) {
                Uri u = Uri.parse(urlOrToken);
                if (u == null) return null;
                // Supports both jaltalio://handoff?d=... and https://.../handoff.php?d=...
                if (urlOrToken.startsWith(SCHEME + "://") && !HOST.equalsIgnoreCase(u.getHost())) return null;
                token = u.getQueryParameter(PARAM_DATA);
            } else {
                token = urlOrToken;
            }
            if (TextUtils.isEmpty(token)) return null;

            byte[] combined = Base64.decode(token, Base64.URL_SAFE);
            // A valid token holds at least the 12-byte IV, the 16-byte tag and one ciphertext
            // byte, so 28 bytes or fewer are rejected.
            if (combined.length <= IV_LENGTH + 16) return null;

            byte[] iv = new byte[IV_LENGTH];
            byte[] ct = new byte[combined.length - IV_LENGTH];
            System.arraycopy(combined, 0, iv, 0, IV_LENGTH);
            System.arraycopy(combined, IV_LENGTH, ct, 0, ct.length);

            byte[] keyBytes = deriveKey(context);
            if (keyBytes == null) return null;
            Cipher cipher = Cipher.getInstance(AES_ALG);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // doFinal verifies the tag, so a wrong key or an altered token throws here and the
            // method returns null.
            byte[] pt = cipher.doFinal(ct);
            String json = new String(pt, Charset.forName("UTF-8"));
            // Non-object JSON throws and also ends in null.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

            HandoffPayload p = new HandoffPayload();
            // A missing or null field takes its default; a field of the wrong type throws and
            // rejects the whole payload.
            p.row = obj.has("row") && !obj.get("row").isJsonNull() ? obj.get("row").getAsString() : "";
            p.exp = obj.has("exp") && !obj.get("exp").isJsonNull() ? obj.get("exp").getAsLong() : 0L;
            p.v = obj.has("v") && !obj.get("v").isJsonNull() ? obj.get("v").getAsInt() : 0;
            p.src = obj.has("src") && !obj.get("src").isJsonNull() ? obj.get("src").getAsString() : "";
            // Older payloads without a type default to a profile handoff.
            p.type = obj.has("type") && !obj.get("type").isJsonNull() ? obj.get("type").getAsString() : "profile";
            p.id = obj.has("id") && !obj.get("id").isJsonNull() ? obj.get("id").getAsString() : "";
            p.name = obj.has("name") && !obj.get("name").isJsonNull() ? obj.get("name").getAsString() : "";
            p.container = obj.has("container") && !obj.get("container").isJsonNull() ? obj.get("container").getAsString() : "";
            p.posMs = obj.has("pos_ms") && !obj.get("pos_ms").isJsonNull() ? obj.get("pos_ms").getAsLong() : 0L;

            long now = System.currentTimeMillis() / 1000L;
            // Compared in seconds; a payload without exp (0) is always treated as expired.
            if (p.exp < now) return null;
            return TextUtils.isEmpty(p.row) ? null : p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renders text as a QR code bitmap with the given module and background colors.
     */
    public static Bitmap renderQrBitmap(String text, int sizePx, int fgColor, int bgColor) {
        try {
            if (TextUtils.isEmpty(text) || sizePx <= 0) return null;
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // One-module quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            MultiFormatWriter writer = new MultiFormatWriter();
            // The matrix may differ from sizePx, so the bitmap is sized from its actual width and
            // height.
            BitMatrix m = writer.encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int w = m.getWidth();
            int h = m.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int off = y * w;
                for (int x = 0; x < w; x++) {
                    // Row-major ARGB array matching setPixels with stride w.
                    pixels[off + x] = m.get(x, y) ? fgColor : bgColor;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /** Neon QR: opaque white modules on a dark background. */
    public static Bitmap renderNeonQrBitmap(String text, int sizePx) {
        return renderQrBitmap(text, sizePx, 0xFFFFFFFF, 0xFF06031A);
    }

    /**
     * SHA-256 of the seed's UTF-8 bytes gives 32 bytes, an AES-256 key; it is the same on every
     * call, so build and parse agree.
     */
    private static byte[] deriveKey(Context context) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(WEB_KEY_SEED.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }
}
