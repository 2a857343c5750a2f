package com.renvaren.dmd2launcher.Map.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Helper to sign requests for the bunny.net CDN token authentication.
 *
 * The token is sha256of(SECURITY_KEY + path + expires), base64url encoded
 * without padding. The request must use the signed URL:
 *   https://HOST/bcdn_token=TOKEN&expires=TIMESTAMP/original/path
 * Signed URLs expire after TTL_SECONDS, so helpers must be called at the actual
 * request time (e.g. inside okhttp interceptor) and not cached.
 */
public final class BunnyCdnToken {
    private static final String TAG = "BunnyCdnToken";

    private static final String CDN_HOST = "maps-cdn.example";
    private static final String SECURITY_KEY = "YOUR_CDN_SECURITY_KEY";
    /**
     * 24 * 60 * 60 = 86400 seconds.
     */
    private static final long TTL_SECONDS = 24L * 60L * 60L; // 24 hours

    private BunnyCdnToken() { }

    /**
     * Interceptor that signs any request targeted at the CDN host.
     * Requests to other hosts pass through untouched.
     *
     * Only the path is signed, not the query string. The signed URL embeds the
     * "/bcdn_token=...&expires=..." segments in front of the original path.
     */
    public static Interceptor interceptor() {
        return chain -> {
            Request original = chain.request();
            HttpUrl url = original.url();
            // Exact host match: other hosts, subdomains included, are not signed.
            if (!CDN_HOST.equals(url.host())) {
                return chain.proceed(original);
            }

            // Unix seconds, computed per request. For example, now = 1,000,000 gives expires =
            // 1,086,400.
            long expires = (System.currentTimeMillis() / 1000L) + TTL_SECONDS;
            // The encoded path is hashed, so the escapes in the token match those sent on the
            // wire.
            String originalPath = url.encodedPath();
            String hash = computeToken(originalPath, expires);
            // If hashing fails, the request goes out unsigned instead of failing.
            if (hash == null) {
                return chain.proceed(original);
            }

            // For example, "/a/b.map" becomes "/bcdn_token=HASH&expires=1086400/a/b.map". The
            // query string stays untouched.
            String signedPath = "/bcdn_token=" + hash + "&expires=" + expires + originalPath;

            HttpUrl signedUrl = url.newBuilder()
                    .encodedPath(signedPath)
                    .build();

            return chain.proceed(original.newBuilder().url(signedUrl).build());
        };
    }

    /**
     * Signs a full file URL with the default TTL. Returns the URL unchanged
     * if it has no path or if signing fails.
     */
    public static String signFileUrl(String url) {
        return signUrl(url, TTL_SECONDS);
    }

    /**
     * Signs a URL with a custom TTL.
     */
    public static String signUrl(String url, long ttlSeconds) {
        try {
            long expires = (System.currentTimeMillis() / 1000L) + ttlSeconds;

            // Extract scheme, host, and path from the URL string
            int schemeEnd = url.indexOf("://");
            if (schemeEnd < 0) return url;
            int hostStart = schemeEnd + 3;
            int pathStart = url.indexOf("/", hostStart);
            if (pathStart < 0) return url;

            String scheme = url.substring(0, hostStart);
            String hostAndPath = url.substring(hostStart);
            String path = url.substring(pathStart);

            // Remove any existing query string for signing
            String pathOnly = path;
            int queryStart = pathOnly.indexOf('?');
            if (queryStart >= 0) {
                pathOnly = pathOnly.substring(0, queryStart);
            }

            String hash = computeToken(pathOnly, expires);
            if (hash == null) return url;

            // The query is re-appended after the path but is not part of the hash.
            String signedPath = pathOnly + (queryStart >= 0 ? path.substring(queryStart) : "");
            // Unlike the interceptor, this signs any host.
            return scheme + hostAndPath.substring(0, pathStart - hostStart)
                    + "/bcdn_token=" + hash + "&expires=" + expires + signedPath;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to sign URL: " + e.getMessage());
            return url;
        }
    }

    private static String computeToken(String path, long expires) {
        try {
            // Key, path and expiry in decimal are joined with no separators. Changing the order or
            // format changes every token.
            String input = SECURITY_KEY + path + expires;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] raw = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // URL-safe alphabet, no '=' padding, no line wraps.
            return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Token computation failed: " + e.getMessage());
            return null;
        }
    }
}
