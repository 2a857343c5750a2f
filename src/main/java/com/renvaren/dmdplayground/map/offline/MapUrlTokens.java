package com.renvaren.dmdplayground.map.offline;

import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.utils.IntegrityChecker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Helper to manage download tokens.
 * Token is fetched lazily and cached until shortly before it expires.
 */
public abstract class MapUrlTokens {
    /**
     * Token endpoint; getToken calls it at most once per RETRY_THROTTLE_MS after a failure.
     */
    private static final String TOKEN_URL = "https://app.mapsvendor.example/api/download_token.php";
    /**
     * Refetch starts once less than 30 minutes of validity remain, but the old token is still
     * handed out until it actually expires.
     */
    private static final long REFETCH_MARGIN_MS = 30 * 60 * 1000L;
    private static final long RETRY_THROTTLE_MS = 60 * 1000L;
    private static final String MAP_HOST = "free-maps.mapsvendor.example";

    // Paths where the token is allowed to be sent.
    public static final String[] ALLOWED_PATHS = {"/New/", "/routing/"};

    public static String token;
    public static long tokenExpiry;
    // Time of the last failed fetch, used to throttle retries
    public static long lastFetchAttempt;

    /**
     * Get a valid token, fetching from the server if necessary. Network IO, to be called from a background thread.
     * If the server cannot be reached, the cached token is returned while it is still valid.
     * Returns null if no valid token is available.
     */
    public static synchronized String getToken() {
        // tokenExpiry and lastFetchAttempt use this monotonic clock, so wall-clock changes don't
        // affect them; the values are meaningful only within the same boot.
        long now = SystemClock.elapsedRealtime();
        if (token != null && (tokenExpiry - now) > REFETCH_MARGIN_MS) {
            return token;
        }
        // Zero means no failed fetch has been recorded; a successful refresh never sets
        // lastFetchAttempt.
        if (lastFetchAttempt == 0 || (now - lastFetchAttempt) >= RETRY_THROTTLE_MS) {
            if (refreshToken(now)) {
                return token;
            }
            lastFetchAttempt = now;
        }
        // Inside the refetch margin, or while retries are throttled, the cached token is still
        // returned until tokenExpiry.
        return (token != null && tokenExpiry > now) ? token : null;
    }

    /**
     * "now" must be SystemClock.elapsedRealtime(). Returns true only after token and tokenExpiry
     * were both replaced; on any failure they keep their previous values.
     */
    public static boolean refreshToken(long now) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
            IntegrityChecker.addIntegrityHeaders(connection);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("DownloadToken", "token request HTTP " + responseCode);
                return false;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try (InputStream inputStream = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                // The cap is checked before each write, so up to 4096 + 1023 = 5119 bytes can be
                // buffered; a cut-off body fails JSON parsing and ends up in the catch.
                while ((n = inputStream.read(buffer)) > 0 && outputStream.size() < 4096) {
                    outputStream.write(buffer, 0, n);
                }
            }

            JSONObject json = new JSONObject(outputStream.toString("UTF-8"));
            String newToken = json.optString("token", "");
            long ttlSeconds = json.optLong("ttl", 0);
            // A usable reply needs ok=true, a non-empty token and a positive ttl; anything else
            // leaves the cache untouched.
            if (!json.optBoolean("ok", false) || newToken.isEmpty() || ttlSeconds <= 0) {
                Log.w("DownloadToken", "token response without a usable token");
                return false;
            }

            token = newToken;
            // ttl is in seconds. For example, ttl 3600 expires 3,600,000 ms after now, and
            // refetching starts 30 minutes in.
            tokenExpiry = now + ttlSeconds * 1000L;
            return true;
        } catch (Exception e) {
            Log.w("DownloadToken", "token request failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Drop the cached token.
     */
    public static synchronized void clearToken() {
        token = null;
        tokenExpiry = 0;
    }

    /**
     * Check whether this URL is on the map host under one of the allowed paths.
     */
    public static boolean isMapUrl(String url) {
        try {
            URL u = new URL(url);
            if (!MAP_HOST.equalsIgnoreCase(u.getHost())) {
                return false;
            }
            String path = u.getPath();
            for (String allowed : ALLOWED_PATHS) {
                // Prefix match on the path, so "/New" without the trailing slash is not accepted.
                if (path.startsWith(allowed)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Append the token to a map URL. Must be called from a background thread because it may fetch a token.
     * Token not available, or URL is not a map URL: URL is left untouched.
     * Existing dmdt parameter (if any) is replaced by the current token.
     */
    public static String appendToken(String url) {
        if (!isMapUrl(url)) {
            return url;
        }
        // May block on the network.
        String validToken = getToken();
        if (validToken == null) {
            return url;
        }
        // Stripping first keeps the URL to a single dmdt parameter.
        String base = stripTokenParam(url);
        try {
            // After stripping, '?' remains only if other parameters survived.
            String separator = base.indexOf('?') >= 0 ? "&" : "?";
            return base + separator + "dmdt=" + URLEncoder.encode(validToken, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Remove an existing dmdt parameter from the query string, keeping the rest (and their order) untouched.
     */
    public static String stripTokenParam(String url) {
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        // Empty pieces from "&&" or a trailing '&' are dropped too. For example,
        // "x?a=1&dmdt=old&b=2" becomes "x?a=1&b=2", and "x?dmdt=old" becomes "x".
        String[] params = url.substring(queryStart + 1).split("&");
        for (String param : params) {
            if (param.isEmpty() || param.startsWith("dmdt=")) {
                continue;
            }
            query.append(query.length() == 0 ? "" : "&").append(param);
        }
        if (query.length() == 0) {
            return url.substring(0, queryStart);
        }
        return url.substring(0, queryStart + 1) + query;
    }
}
