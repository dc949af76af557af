/*
 * Collects identity facts about the running app, caches them, and uses them to tag outgoing HTTP
 * requests, gate panel URLs and check signed panel replies. init stores the application context
 * and fills the cache. Every getter and check then calls refreshCacheLocked under the class lock,
 * which rereads the package, version, signing certificate digest, installer and device hash at
 * most once per 60 seconds. applyHeaders copies those values plus tamperStatus into an OkHttp
 * request builder. validatePanelUrlOrThrow and verifySignedPanelResponse compare URLs and response
 * fields against the fixed official host, the official package name and the RSA key in Config.
 * Until init runs with a non-null context the cache stays empty, and checks that need app return
 * their neutral value.
 */
package com.jaltalio.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.Locale;

import okhttp3.Request;

public final class AppSecurity {
    private AppSecurity() {}

    /**
     * Application context set by init; null until then, and every path that reads it treats null
     * as not initialised.
     */
    private static Context app;
    /**
     * Cache fields start as empty strings rather than null, but readers still wrap them in
     * nullToEmpty because the installer lookup can store null.
     */
    private static String cachedPackage = "";
    private static String cachedVersion = "";
    private static String cachedCert = "";
    private static String cachedInstaller = "";
    private static String cachedDevice = "";
    /**
     * Together with a non-empty cachedPackage, this gates refreshCacheLocked; zero means no
     * refresh has finished yet.
     */
    private static long lastRefreshMs = 0L;

    /**
     * Must run before the other members give useful results; it keeps the application context
     * rather than whatever context was passed. A null context is ignored and leaves any earlier
     * context in place.
     */
    public static synchronized void init(Context context) {
        if (context == null) return;
        app = context.getApplicationContext();
        refreshCacheLocked();
    }

    /**
     * Goes through the same 60 second gate, so it does not force a reread when the last refresh is
     * recent.
     */
    public static synchronized void refresh() {
        refreshCacheLocked();
    }

    /**
     * Caller must hold the class lock. Example: after a refresh at t=10000 ms, a call at t=50000
     * ms sees 40000 < 60000 and returns early, while a call at t=71000 ms rereads everything. If
     * an exception interrupts the reads, lastRefreshMs is not advanced, so the next call rereads
     * all values.
     */
    private static void refreshCacheLocked() {
        try {
            if (app == null) return;
            long now = System.currentTimeMillis();
            // cache por 60s para nao bater em PackageManager/Settings em loop.
            if (now - lastRefreshMs < 60000L && !TextUtils.isEmpty(cachedPackage)) return;
            cachedPackage = app.getPackageName();
            cachedVersion = readVersionName(app);
            cachedCert = readSigningCertSha256(app);
            cachedInstaller = readInstaller(app);
            // The device hash is SHA-256 of ANDROID_ID plus a fixed suffix, written as 64
            // uppercase hex digits; a missing ANDROID_ID still gives a stable hash of the suffix
            // alone.
            String aid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            cachedDevice = sha256((aid == null ? "" : aid) + "|unibox|v329");
            lastRefreshMs = now;
        } catch (Exception ignored) {}
    }

    /**
     * header() sets rather than appends, so calling this twice on one builder replaces values
     * instead of duplicating them. An exception stops filling part way and leaves the headers
     * already set on the builder.
     */
    public static void applyHeaders(Request.Builder builder) {
        if (builder == null) return;
        try {
            // The lock covers only the refresh; the header values below are read after it is
            // released.
            synchronized (AppSecurity.class) { refreshCacheLocked(); }
            builder.header("X-Unibox-App", nullToEmpty(cachedPackage));
            builder.header("X-Unibox-Version", nullToEmpty(cachedVersion));
            builder.header("X-Unibox-Build", BuildConfig.SECURITY_BUILD_NAME);
            builder.header("X-Unibox-Cert-SHA256", nullToEmpty(cachedCert));
            builder.header("X-Unibox-Device", nullToEmpty(cachedDevice));
            builder.header("X-Unibox-Installer", nullToEmpty(cachedInstaller));
            builder.header("X-Unibox-Tamper", tamperStatus());
            builder.header("X-Unibox-Panel", Config.PANEL_LOCK_ID);
        } catch (Exception ignored) {}
    }

    /**
     * Each getter refreshes and reads inside one lock, so the returned value is never null.
     */
    public static String packageName() {
        synchronized (AppSecurity.class) {
            refreshCacheLocked();
            return nullToEmpty(cachedPackage);
        }
    }

    public static String versionName() {
        synchronized (AppSecurity.class) {
            refreshCacheLocked();
            return nullToEmpty(cachedVersion);
        }
    }

    public static String signingCertSha256() {
        synchronized (AppSecurity.class) {
            refreshCacheLocked();
            return nullToEmpty(cachedCert);
        }
    }

    public static String installerPackage() {
        synchronized (AppSecurity.class) {
            refreshCacheLocked();
            return nullToEmpty(cachedInstaller);
        }
    }

    public static String deviceHash() {
        synchronized (AppSecurity.class) {
            refreshCacheLocked();
            return nullToEmpty(cachedDevice);
        }
    }

    /**
     * Returns true for hard failures: a wrong package name, a WEB_BASE_URL host other than the
     * official one, a signing certificate that differs from a non-empty expected digest, or a
     * debuggable install in a non-debug build. Emulator, root and hook results never block here.
     * Returns false before init and on any exception.
     */
    public static boolean shouldBlockLocalRelease() {
        try {
            if (app == null) return false;
            synchronized (AppSecurity.class) { refreshCacheLocked(); }
            if (!BuildConfig.OFFICIAL_PACKAGE_NAME.equals(cachedPackage)) return true;
            if (!isOfficialWebBase()) return true;
            // certificado esperado opcional. Se BuildConfig.EXPECTED_SIGNATURE_SHA256 estiver preenchido,
            // bloqueia APK assinado com chave diferente da oficial.
            if (!TextUtils.isEmpty(BuildConfig.EXPECTED_SIGNATURE_SHA256)) {
                // Both sides go through normalizeSha, so a colon-separated digest such as ab:cd
                // matches ABCD.
                String expected = normalizeSha(BuildConfig.EXPECTED_SIGNATURE_SHA256);
                String actual = normalizeSha(cachedCert);
                if (!TextUtils.isEmpty(expected) && !expected.equals(actual)) return true;
            }
            // Debug builds skip only the debuggable-flag check, which they would always fail; the
            // package, host and certificate checks above still apply to them.
            if (BuildConfig.DEBUG) return false;
            if (isDebuggableRuntime()) return true;
            // emulador, root e hook ficam apenas como suspeita no tamperStatus().
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a list of every failed check in a fixed order, each ending in a semicolon. For
     * example, it gives emulator;rooted; when only those two fire, or ok when none do. It returns
     * unknown before init or if a check throws past its own handler. Unlike
     * shouldBlockLocalRelease, it reports debuggable even in debug builds and adds debugger,
     * emulator, root and hook signals.
     */
    public static String tamperStatus() {
        try {
            if (app == null) return "unknown";
            synchronized (AppSecurity.class) { refreshCacheLocked(); }
            StringBuilder sb = new StringBuilder();
            if (!BuildConfig.OFFICIAL_PACKAGE_NAME.equals(cachedPackage)) sb.append("package_mismatch;");
            if (!isOfficialWebBase()) sb.append("panel_url_mismatch;");
            if (!TextUtils.isEmpty(BuildConfig.EXPECTED_SIGNATURE_SHA256)) {
                String expected = normalizeSha(BuildConfig.EXPECTED_SIGNATURE_SHA256);
                String actual = normalizeSha(cachedCert);
                if (!TextUtils.isEmpty(expected) && !expected.equals(actual)) sb.append("cert_mismatch;");
            }
            if (isDebuggableRuntime()) sb.append("debuggable;");
            if (android.os.Debug.isDebuggerConnected()) sb.append("debugger;");
            if (isLikelyEmulator()) sb.append("emulator;");
            if (isLikelyRooted()) sb.append("rooted;");
            if (isHookFrameworkDetected()) sb.append("hook_framework;");
            if (sb.length() == 0) return "ok";
            return sb.toString();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Heuristic over Build fields, each lowercased with Locale.US so matching does not depend on
     * the device language. A single hit is enough, such as a hardware name containing goldfish or
     * ranchu, or a fingerprint containing test-keys, so real devices running test-keys builds also
     * match.
     */
    private static boolean isLikelyEmulator() {
        try {
            String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
            String model = Build.MODEL == null ? "" : Build.MODEL;
            String manuf = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            String brand = Build.BRAND == null ? "" : Build.BRAND;
            String device = Build.DEVICE == null ? "" : Build.DEVICE;
            String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
            String hw = Build.HARDWARE == null ? "" : Build.HARDWARE;
            fp = fp.toLowerCase(Locale.US);
            model = model.toLowerCase(Locale.US);
            manuf = manuf.toLowerCase(Locale.US);
            brand = brand.toLowerCase(Locale.US);
            device = device.toLowerCase(Locale.US);
            product = product.toLowerCase(Locale.US);
            hw = hw.toLowerCase(Locale.US);
            return fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("vbox") || fp.contains("test-keys")
                    || model.contains("sdk") || model.contains("emulator") || model.contains("android sdk built for")
                    || manuf.contains("genymotion")
                    || (brand.startsWith("generic") || device.startsWith("generic"))
                    || product.contains("sdk") || product.contains("emulator") || product.contains("simulator")
                    || hw.contains("goldfish") || hw.contains("ranchu") || hw.contains("vbox86");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Looks for common su and root manager files, then falls back to test-keys in Build.TAGS. A
     * file check that throws is skipped rather than ending the scan.
     */
    private static boolean isLikelyRooted() {
        try {
            String[] paths = new String[] {
                    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
                    "/system/etc/init.d/99SuperSUDaemon", "/system/xbin/daemonsu", "/system/bin/magisk",
                    "/sbin/magisk", "/data/adb/magisk", "/system/app/Superuser.apk"
            };
            for (String path : paths) {
                try {
                    if (new java.io.File(path).exists()) return true;
                } catch (Exception ignored) {}
            }
            String tags = Build.TAGS;
            return tags != null && tags.contains("test-keys");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Three stages, stopping at the first hit. First, installed manager packages are looked up
     * through PackageManager, which is skipped before init. Second, known server files are checked
     * in /data/local/tmp. Third, the first 2000 lines of this process's memory map are searched
     * for tool library names.
     */
    private static boolean isHookFrameworkDetected() {
        try {
            if (app != null) {
                String[] pkgs = new String[] {
                        "de.robv.android.xposed.installer", "io.va.exposed", "org.lsposed.manager", "com.topjohnwu.magisk"
                };
                android.content.pm.PackageManager pm = app.getPackageManager();
                for (String pkg : pkgs) {
                    try {
                        // A successful lookup means the package is installed. Only
                        // NameNotFoundException is caught here, so other errors reach the outer
                        // handler and the method returns false.
                        pm.getPackageInfo(pkg, 0);
                        return true;
                    } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {}
                }
            }
            String[] paths = new String[] {
                    "/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/data/local/tmp/frida-agent.so"
            };
            for (String path : paths) {
                try {
                    if (new java.io.File(path).exists()) return true;
                } catch (Exception ignored) {}
            }
            try {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader("/proc/self/maps"));
                String line;
                int checked = 0;
                // The 2000-line cap limits the time spent on very large maps; matches past that
                // point are not seen.
                while ((line = br.readLine()) != null && checked < 2000) {
                    checked++;
                    String l = line.toLowerCase(Locale.US);
                    if (l.contains("frida") || l.contains("xposed") || l.contains("libsubstrate") || l.contains("libhoudini-frida")) {
                        br.close();
                        return true;
                    }
                }
                br.close();
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        return false;
    }

    /** Confere se WEB_BASE_URL aponta para o host oficial do painel. */
    public static boolean isOfficialWebBase() {
        // An empty official host never matches, so if decoding it fails this returns false.
        try {
            String official = officialHost();
            String current = hostOf(Config.WEB_BASE_URL);
            return !TextUtils.isEmpty(official) && official.equalsIgnoreCase(current);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Wraps the fixed host so callers get an empty string instead of an exception; an empty result
     * makes every host comparison in this class fail.
     */
    public static String officialHost() {
        try {
            return fixedOfficialHost();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Recomputed on every call with no caching; each array entry yields exactly one char, so the
     * array length equals the host length.
     */
    private static String fixedOfficialHost() {
        // host do painel ofuscado com XOR 0x4B.
        int[] c = new int[] {40, 45, 40, 101, 34, 63, 46, 40, 35, 121, 101, 62, 32};
        char[] out = new char[c.length];
        for (int i = 0; i < c.length; i++) out[i] = (char) (c[i] ^ 0x4B);
        return new String(out);
    }

    /**
     * Compares only the host, ignoring case; scheme, port and path are ignored, so http and https
     * URLs to the official host both pass.
     */
    public static boolean isOfficialUrl(String url) {
        try {
            String host = hostOf(url);
            return !TextUtils.isEmpty(host) && host.equalsIgnoreCase(officialHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only URLs that isProtectedPanelUrl matches are checked; others return silently. A protected
     * URL must not use plain http and must have the official host, or an IllegalStateException
     * with a user-facing message is thrown. The rethrow keeps those two exceptions, while any
     * other error is swallowed and the method returns normally.
     */
    public static void validatePanelUrlOrThrow(String url) {
        try {
            if (!isProtectedPanelUrl(url)) return;
            if (url != null && url.toLowerCase(Locale.US).startsWith("http://")) {
                throw new IllegalStateException("Conexão insegura bloqueada");
            }
            if (!isOfficialUrl(url)) {
                throw new IllegalStateException("Painel não autorizado");
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception ignored) {}
    }

    /**
     * Substring match anywhere in the lowercased URL, query included; a new panel endpoint is
     * guarded only if its path fragment is added here.
     */
    private static boolean isProtectedPanelUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.US);
        return u.contains("api/?action=") || u.contains("android_stream_api.php") || u.contains("secure_reels.php")
                || u.contains("app_security_check.php") || u.contains("panel_guard.php") || u.contains("game_channel_lookup.php") || u.contains("tmdb_proxy.php") || u.contains("smart_route_api.php") || u.contains("dns_groups_api.php") || u.contains("p2p_hybrid_test_api.php");
    }

    /**
     * Returns the trimmed, lowercased host, or an empty string when the URL has none, as with a
     * relative path.
     */
    private static String hostOf(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri == null ? "" : uri.getHost();
            return host == null ? "" : host.trim().toLowerCase(Locale.US);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Valida resposta assinada do painel com a chave publica RSA do app. */
    public static boolean verifySignedPanelResponse(JsonObject json, String expectedPanelId) {
        // Every rule must hold or the result is false. ok, when present, must be true, and
        // panel_id, host and package must match the expected values. expires, nonce and signature
        // must be present, and expires, in Unix seconds, must not be past. device_hash and
        // cert_sha256, when present, must match this install, and the RSA signature must verify. A
        // null expectedPanelId or a non-numeric expires throws and is caught as false.
        if (json == null) return false;
        try {
            if (json.has("ok") && !json.get("ok").getAsBoolean()) return false;
            String panel = str(json, "panel_id");
            String host = str(json, "host");
            String pkg = str(json, "package");
            String build = str(json, "build");
            String expires = str(json, "expires");
            String device = str(json, "device_hash");
            String cert = str(json, "cert_sha256");
            String nonce = str(json, "nonce");
            String signature = str(json, "signature");
            if (!expectedPanelId.equals(panel)) return false;
            if (!officialHost().equalsIgnoreCase(host)) return false;
            if (!BuildConfig.OFFICIAL_PACKAGE_NAME.equals(pkg)) return false;
            if (TextUtils.isEmpty(expires) || TextUtils.isEmpty(nonce) || TextUtils.isEmpty(signature)) return false;
            long exp = Long.parseLong(expires);
            long now = System.currentTimeMillis() / 1000L;
            // Example: expires 100 with now 50 passes, and expires equal to now also passes, since
            // only exp < now fails.
            if (exp < now) return false;
            // An empty device or cert field skips its binding check but still enters the signed
            // payload as an empty segment.
            if (!TextUtils.isEmpty(device) && !device.equalsIgnoreCase(deviceHash())) return false;
            if (!TextUtils.isEmpty(cert) && !normalizeSha(cert).equals(normalizeSha(signingCertSha256()))) return false;
            String payload = signedPayload(panel, host, pkg, build, expires, device, cert, nonce);
            return verifyRsa(payload, signature);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Fields join with | in a fixed order the signer must reproduce exactly, and null becomes
     * empty. For example, panel p with every other field empty gives p followed by seven pipes.
     */
    public static String signedPayload(String panel, String host, String pkg, String build, String expires, String device, String cert, String nonce) {
        return nullToEmpty(panel) + "|" + nullToEmpty(host) + "|" + nullToEmpty(pkg) + "|" + nullToEmpty(build) + "|" + nullToEmpty(expires) + "|" + nullToEmpty(device) + "|" + nullToEmpty(cert) + "|" + nullToEmpty(nonce);
    }

    /**
     * Decodes Config.PANEL_PUBLIC_KEY_B64 on every call as an X.509 RSA public key and checks a
     * SHA256withRSA signature over the UTF-8 payload. Bad Base64, a bad key or a mismatch all give
     * false.
     */
    private static boolean verifyRsa(String payload, String signatureB64) {
        try {
            byte[] pubBytes = android.util.Base64.decode(Config.PANEL_PUBLIC_KEY_B64, android.util.Base64.DEFAULT);
            java.security.spec.X509EncodedKeySpec spec = new java.security.spec.X509EncodedKeySpec(pubBytes);
            java.security.PublicKey key = java.security.KeyFactory.getInstance("RSA").generatePublic(spec);
            java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(payload.getBytes("UTF-8"));
            return sig.verify(android.util.Base64.decode(signatureB64, android.util.Base64.DEFAULT));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Missing keys, JSON null and values that cannot be read as a string all become an empty
     * string, so callers test for emptiness, not null.
     */
    private static String str(JsonObject obj, String key) {
        try { return obj == null || !obj.has(key) || obj.get(key).isJsonNull() ? "" : obj.get(key).getAsString(); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the installed app's ApplicationInfo, which can differ from
     * BuildConfig.DEBUG.
     */
    private static boolean isDebuggableRuntime() {
        try {
            if (app == null) return false;
            ApplicationInfo ai = app.getApplicationInfo();
            return ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String readVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * API 30 and later use InstallSourceInfo, and older releases use the deprecated call. Either
     * can return null when no installer is recorded, and refreshCacheLocked stores that null.
     */
    private static String readInstaller(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                return pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            //noinspection deprecation
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Hashes only index 0 of the chosen certificate array, as colon-separated uppercase hex with
     * 32 pairs. On API 28 and later, multiple signers use the APK content signers and a single
     * signer uses the certificate history.
     */
    private static String readSigningCertSha256(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            android.content.pm.Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo != null) {
                    sigs = pi.signingInfo.hasMultipleSigners() ? pi.signingInfo.getApkContentsSigners() : pi.signingInfo.getSigningCertificateHistory();
                }
            } else {
                //noinspection deprecation
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(sigs[0].toByteArray());
            return toHexWithColon(dig);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Null text hashes the same as an empty string; the output is 64 uppercase hex digits with no
     * separators.
     */
    private static String sha256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest((text == null ? "" : text).getBytes("UTF-8"));
            return toHex(dig);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * %02X applied to b & 0xFF turns a signed byte such as -1 into FF instead of a negative value.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        return sb.toString();
    }

    /**
     * Same as toHex but with colons between bytes, so 0x0A followed by 0xFF gives 0A:FF.
     */
    private static String toHexWithColon(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.US, "%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Strips colons and spaces and uppercases, so 0a:ff and 0AFF both become 0AFF; null gives an
     * empty string.
     */
    public static String normalizeSha(String s) {
        if (s == null) return "";
        return s.replace(":", "").replace(" ", "").trim().toUpperCase(Locale.US);
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
