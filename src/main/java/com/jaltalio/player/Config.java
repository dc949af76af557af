/*
 * Holds the app's panel endpoints and fixed settings. WEB_BASE_URL is decoded first and each
 * endpoint appends its own path to it. WEB_BASE_URL must therefore stay declared above those
 * endpoints, because static fields initialise in text order. AppSecurity reads WEB_BASE_URL for
 * host checks, PANEL_LOCK_ID for the panel header and PANEL_PUBLIC_KEY_B64 to verify signed
 * replies.
 */
package com.jaltalio.player;

public class Config {
    // valores ofuscados com XOR para não aparecerem em texto limpo no APK.
    public static final String WEB_BASE_URL = decodeXor37(new int[]{
            95, 67, 67, 71, 68, 13, 24, 24, 84, 81, 84, 25,
            94, 67, 82, 84, 95, 5, 25, 66, 92, 24, 64, 82,
            85, 24
    });
    /**
     * Suffixes are joined directly with no slash added, so the base value must already end with
     * one.
     */
    public static final String API_URL = WEB_BASE_URL + decodeXor37(new int[]{
            86, 71, 94, 24, 8, 86, 84, 67, 94, 88, 89, 10
    });
    public static final String ANDROID_STREAM_API = WEB_BASE_URL + decodeXor37(new int[]{
            86, 89, 83, 69, 88, 94, 83, 104, 68, 67, 69, 82,
            86, 90, 104, 86, 71, 94, 25, 71, 95, 71
    });
    public static final String PANEL_SECURITY_URL = WEB_BASE_URL + decodeXor37(new int[]{
            86, 71, 71, 104, 68, 82, 84, 66, 69, 94, 67, 78,
            104, 84, 95, 82, 84, 92, 25, 71, 95, 71
    });
    public static final String PANEL_GUARD_URL = WEB_BASE_URL + decodeXor37(new int[]{
            71, 86, 89, 82, 91, 104, 80, 66, 86, 69, 83, 25,
            71, 95, 71
    });
    public static final String GAME_CHANNEL_LOOKUP_URL = WEB_BASE_URL + decodeXor37(new int[]{
            80, 86, 90, 82, 104, 84, 95, 86, 89, 89, 82, 91,
            104, 91, 88, 88, 92, 66, 71, 25, 71, 95, 71
    });
    /**
     * These plain-text file names also appear in AppSecurity's protected URL list, so renaming one
     * here needs the same change there.
     */
    public static final String P2P_TEST_API_URL = WEB_BASE_URL + "p2p_hybrid_test_api.php";
    public static final String SMART_ROUTE_API_URL = WEB_BASE_URL + "smart_route_api.php";
    public static final String DNS_GROUPS_API_URL = WEB_BASE_URL + "dns_groups_api.php";
    public static final String TMDB_PROXY_URL = WEB_BASE_URL + decodeXor37(new int[]{
            67, 90, 83, 85, 104, 71, 69, 88, 79, 78, 25, 71,
            95, 71
    });
    public static final int PAGE_SIZE = 80;
    public static final String APP_USER_AGENT = "ReelStreamNative/6.0 AndroidX Media3 ExoPlayer";
    // identificador do painel enviado no header X-Unibox-Panel.
    public static final String PANEL_LOCK_ID = "unibox-panel-example-2026";
    public static final String PANEL_LOCK_SECRET = "";

    public static final boolean APP_LOCK_STRICT_BLOCK = false;

    public static final String YOUTUBE_RESOLVER_URL = "https://panel.example/jogos/youtube_resolver.php";

    // A chave publica abaixo valida respostas assinadas pelo painel.
    public static final String PANEL_PUBLIC_KEY_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv5auLkDcur6zoQ7QeAtWss/u5GsJOTrKs/pZQd2fMPdfY8b/RMZ4uE9OoIFgXQgL/C1UxhK+UdMcoLm8jIrr9aFgqPnLsGOyYp+wOXbSbMvonMZFvGRp8+VeOM26dj+r65YKt+wpdhDHsv4WzKhpVtZgQJ1vzBO5E62qMxRCFiXWHWrBzyjgeXFErJyqXkBNOz+Nna0lUv/CdVw/JA+Baydze2s9Ld53mJu785fBWlVl1w8rW7yu9wZpVdhU0ADvbGM3j9KiW6NBF9NoaYzNGoC2Kll0GYlWAVdASaST5R5wJ9xDJjf/D+NDOrxJpMQakJS8r7Mo5Lxhq3wtZjD4HwIDAQAB";
    public static final boolean APP_LOCK_ENABLED = true;

    public static final String TMDB_API_KEY = "";
    public static final String TMDB_BASE_URL = "https://api.themoviedb.org/3/";

    /**
     * Each int is XORed with 0x37 and cast to one char. It can run during static initialisation
     * because a static method needs no initialised fields.
     */
    private static String decodeXor37(int[] values) {
        char[] out = new char[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (char) (values[i] ^ 0x37);
        return new String(out);
    }

    /**
     * XORs each value with 0x23, one char per entry; only secureReelsUrl uses it.
     */
    private static String decodeXor23(int[] values) {
        char[] out = new char[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (char) (values[i] ^ 0x23);
        return new String(out);
    }

    /**
     * Built anew on each call rather than stored as a constant like the other endpoints:
     * WEB_BASE_URL plus a suffix decoded with the 0x23 key.
     */
    public static String secureReelsUrl() {
        return WEB_BASE_URL + decodeXor23(new int[]{
                80, 70, 64, 86, 81, 70, 124, 81, 70, 70,
                79, 80, 13, 83, 75, 83
        });
    }
}
