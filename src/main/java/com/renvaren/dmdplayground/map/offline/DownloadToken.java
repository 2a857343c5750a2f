package com.renvaren.dmdplayground.map.offline;

import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.utils.AppIntegrity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Download token for the offline map mirror.
 *
 * Requests to the {@code /New/} and {@code /routing/} paths on the mirror host
 * get ?dmdt=&lt;token&gt; appended. Anything else fetched from that host is left
 * unsigned.
 *
 * The token is cached until ~30 minutes before expiry and refreshed lazily on
 * the next request. A failed mint backs off for a minute; a still-valid token
 * is returned meanwhile when one exists.
 */
public final class DownloadToken {

    private static final String TAG = "DownloadToken";

    private static final String HOST = "downloads.mirror.example";

    /** Only these request prefixes are signed. */
    private static final String[] GATED_PREFIXES = {"/New/", "/routing/"};

    private static final String TOKEN_URL = "https://tokens.service.example/api/download_token.php";
    private static final String PARAM = "dmdt";

    private static final long REFRESH_MARGIN_S = 1800L;
    private static final long FAILURE_BACKOFF_MS = 60_000L;

    private static String token;
    private static long expiresAtMs;
    private static long lastFailureMs;

    private DownloadToken() {
    }

    /**
     * @return the URL to actually fetch: {@code url} with ?dmdt= appended when it
     * targets the gated mirror and a valid token is on hand, otherwise the URL
     * unchanged.
     */
    public static String sign(String url) {
        // Non-gated URLs return before the lock, so they never wait for a mint.
        if (!isGated(url)) return url;
        String t = current();
        if (t == null) return url;
        try {
            // Strip first, so signing an already signed URL replaces the token instead of adding a
            // second dmdt.
            String base = stripParam(url);
            return base + (base.indexOf('?') < 0 ? '?' : '&')
                    + PARAM + "=" + URLEncoder.encode(t, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /** Forget the cached token. */
    public static synchronized void invalidate() {
        // The failure back-off is not reset, so the next mint may still have to wait out the
        // minute.
        token = null;
        expiresAtMs = 0L;
    }

    /** True for URLs pointing at the gated part of the mirror. */
    static boolean isGated(String url) {
        try {
            URL u = new URL(url);
            // Exact host, case-insensitive; subdomains are not gated. The path prefixes below
            // match case-sensitively.
            if (!HOST.equalsIgnoreCase(u.getHost())) return false;
            String path = u.getPath();
            for (String p : GATED_PREFIXES) {
                if (path.startsWith(p)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Removes any dmdt query parameter from {@code url} (and a dangling ?/&). */
    static String stripParam(String url) {
        int q = url.indexOf('?');
        if (q < 0) return url;
        StringBuilder kept = new StringBuilder();
        for (String pair : url.substring(q + 1).split("&")) {
            // Empty pairs are dropped too: "?a=1&&dmdt=x" -> "?a=1". A bare "dmdt" with no '=' is
            // kept.
            if (pair.isEmpty() || pair.startsWith(PARAM + "=")) continue;
            kept.append(kept.length() == 0 ? "" : "&").append(pair);
        }
        // "x?dmdt=t" -> "x", not "x?".
        if (kept.length() == 0) return url.substring(0, q);
        return url.substring(0, q + 1) + kept;
    }

    /** Cached token, minting one when needed. Null when none is available. */
    private static synchronized String current() {
        // Monotonic clock that counts deep sleep, so changing the wall clock cannot stretch or cut
        // a token's lifetime.
        long now = SystemClock.elapsedRealtime();
        // A token is reused only while more than 30 minutes remain. With a ttl of 3600 s it is
        // served for the first 1800 s, then reminted.
        if (token != null && expiresAtMs - now > REFRESH_MARGIN_S * 1000) {
            return token;
        }
        // lastFailureMs 0 means no failure yet. After a failure at t, no mint is tried before t +
        // 60 s.
        if (lastFailureMs == 0 || now - lastFailureMs >= FAILURE_BACKOFF_MS) {
            // The network call runs under the class lock, so concurrent sign() callers wait for
            // it, up to the 10 s timeouts.
            if (fetch(now)) {
                return token;
            }
            lastFailureMs = now;
        }
        // Keep serving the old token while it is still valid.
        return (token != null && expiresAtMs > now) ? token : null;
    }

    /** Mints a fresh token. On failure the old token is left in place. */
    private static boolean fetch(long now) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
            AppIntegrity.prepare(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "token request HTTP " + status);
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                int r;
                // Reading stops once 4096 bytes are held, but the last read can push the body to
                // 5119 bytes at most.
                while ((r = in.read(buf)) > 0 && body.size() < 4096) {
                    body.write(buf, 0, r);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            String t = json.optString("token", "");
            long ttl = json.optLong("ttl", 0);
            if (!json.optBoolean("ok", false) || t.isEmpty() || ttl <= 0) {
                Log.w(TAG, "token response without a usable token");
                return false;
            }
            token = t;
            // ttl is in seconds and counted from before the request, so the stored expiry errs
            // early.
            expiresAtMs = now + ttl * 1000;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "token request failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
