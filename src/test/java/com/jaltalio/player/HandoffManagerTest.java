package com.jaltalio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HandoffManagerTest {
    Context c = RuntimeEnvironment.getApplication();

    @Test public void aBuiltLinkParsesBackToTheSamePayload() {
        String link = HandoffManager.buildHandoffUrl(c, "row-7", 60, "movie", "501", "Filme Demo", "mp4", 125000L);
        // The link must begin exactly with the web handoff address followed by d=.
        assertEquals(0, link.indexOf(Config.WEB_BASE_URL + "handoff.php?d="));
        HandoffManager.HandoffPayload p = HandoffManager.parseHandoffUrl(c, link);
        assertEquals("row-7", p.row);
        assertEquals("movie", p.type);
        assertEquals("501", p.id);
        assertEquals("Filme Demo", p.name);
        assertEquals("mp4", p.container);
        assertEquals(125000L, p.posMs);
        // src comes back as mobile even though it is not passed in.
        assertEquals("mobile", p.src);
        String token = link.substring(link.indexOf("d=") + 2);
        assertEquals("profile", HandoffManager.parseHandoffUrl(c, "jaltalio://handoff?d=" + HandoffManager.buildHandoffUrl(c, "r", 0).split("d=")[1]).type);
        assertNotNull(HandoffManager.parseHandoffUrl(c, token));
        // An empty row gives an empty link rather than a token.
        assertEquals("", HandoffManager.buildHandoffUrl(c, "", 60));
    }

    @Test public void expiredForeignOrDamagedLinksGiveNull() throws Exception {
        String link = HandoffManager.buildHandoffUrl(c, "row-7", 60);
        String token = link.substring(link.indexOf("d=") + 2);
        // The same valid token under the path other instead of handoff gives null.
        assertNull(HandoffManager.parseHandoffUrl(c, "jaltalio://other?d=" + token));
        char last = token.charAt(token.length() / 2);
        // The middle character is swapped for A or B, whichever differs from it, so the token is
        // always really changed.
        String damaged = token.substring(0, token.length() / 2) + (last == 'A' ? 'B' : 'A') + token.substring(token.length() / 2 + 1);
        assertNull(HandoffManager.parseHandoffUrl(c, damaged));
        assertNull(HandoffManager.parseHandoffUrl(c, "AAAA"));
        assertNull(HandoffManager.parseHandoffUrl(c, null));
        // Expiry is compared in seconds: five seconds ahead parses, five seconds past gives null.
        assertNotNull(HandoffManager.parseHandoffUrl(c, sealed(System.currentTimeMillis() / 1000 + 5)));
        assertNull(HandoffManager.parseHandoffUrl(c, sealed(System.currentTimeMillis() / 1000 - 5)));
    }

    /** A token sealed with the app's own key whose expiry the test picks. */
    String sealed(long exp) throws Exception {
        // deriveKey is private, so reflection reaches it to seal a token with the same key the
        // manager uses.
        Method derive = HandoffManager.class.getDeclaredMethod("deriveKey", Context.class);
        derive.setAccessible(true);
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) derive.invoke(null, c), "AES"), new GCMParameterSpec(128, iv));
        // The sealed JSON holds only row and exp, and the non-null result above shows that is
        // enough to parse.
        byte[] ct = cipher.doFinal(("{\"row\":\"r\",\"exp\":" + exp + "}").getBytes("UTF-8"));
        byte[] all = new byte[iv.length + ct.length];
        // The token is laid out as the 12-byte IV followed by the ciphertext and tag, then
        // base64url-encoded without padding.
        System.arraycopy(ct, 0, all, iv.length, ct.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    @Test public void theQrBitmapReadsBackAsTheLink() throws Exception {
        String link = HandoffManager.buildHandoffUrl(c, "row-7", 60);
        Bitmap qr = HandoffManager.renderNeonQrBitmap(link, 400);
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The pixels are inverted and made fully opaque, so the code's modules reach the reader as
        // dark on light.
        for (int i = 0; i < px.length; i++) px[i] = ~px[i] | 0xFF000000;
        RGBLuminanceSource src = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px);
        // The bitmap holds only the code, so it is read as a pure barcode; the finder-pattern search
        // misses about one random link in fifty at this size.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
        // An empty text yields no bitmap.
        assertNull(HandoffManager.renderQrBitmap("", 400, 0, 0));
    }
}
