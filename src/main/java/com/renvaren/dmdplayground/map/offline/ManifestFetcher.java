package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import com.renvaren.dmdplayground.utils.IntegrityChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the routing manifest from the server.
 *
 * <p>The manifest is:
 * <ul>
 *   <li>Fetched from the network with a short timeout (5 s connect, 8 s read).</li>
 *   <li>Cached to SharedPreferences.</li>
 *   <li>Refreshed in the background when the cache is missing or older than 24 h;
 *       the cached copy is still returned meanwhile.</li>
 *   <li>Fail-safe — on network errors the cached manifest is used instead.</li>
 * </ul>
 */
public class ManifestFetcher {

    private static final String TAG = "RoutingManifest";

    /**
     * Cache keys. fetchManifest writes them and loadCachedManifest reads them, so both must stay
     * in step.
     */
    static final String PREF_NAME = "routing_manifest";
    static final String PREF_JSON = "json";
    static final String PREF_FETCHED_AT = "fetched_at";

    /**
     * 5 s to connect and 8 s to read, in milliseconds.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 5000;
    private static final int HTTP_READ_TIMEOUT = 8000;

    public final Context appContext;

    public ManifestFetcher(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Bundled manifest state. Returned by {@link #getManifest()}.
     */
    public static final class ManifestInfo {
        /**
         * Values come from the manifest JSON, with parseManifest defaults when keys are absent:
         * version -1 and empty strings. rd5Files is empty, never null, when the array is missing.
         */
        public final int version;
        public final int minorVersion;
        public final String url;
        public final String md5;
        public final long size;
        public final String baseUrl;
        public final String engineMin;
        public final String releaseDate;
        public final long fetchedAt;
        /** Set of .rd5 filenames listed in the manifest. */
        public final Set<String> rd5Files;

        public ManifestInfo(int version, int minorVersion, String url, String md5,
                     long size, String baseUrl, String engineMin, String releaseDate,
                     long fetchedAt, Set<String> rd5Files) {
            this.version = version;
            this.minorVersion = minorVersion;
            this.url = url;
            this.md5 = md5;
            this.size = size;
            this.baseUrl = baseUrl;
            this.engineMin = engineMin;
            this.releaseDate = releaseDate;
            this.fetchedAt = fetchedAt;
            this.rd5Files = rd5Files;
        }

        /** Does the running app satisfy the minimum engine version? */
        public boolean isEngineSupported() {
            // The app's built-in engine version is compared with engineMin. A manifest without
            // engine_min defaults to "0.0.0" and is always supported.
            return ManifestFetcher.compareVersions("1.7.8", engineMin) >= 0;
        }
    }

    /* ── Version comparison ────────────────────────────────────── */

    /**
     * Semantic-version compare (does NOT handle pre-releases / build metadata).
     *
     * <p>Returns negative if a &lt; b, zero if equal, positive if a &gt; b.
     * Each segment is compared numerically — e.g. "1.2.10" &gt; "1.2.9".
     */
    public static int compareVersions(String a, String b) {
        // Null counts as "0" and missing trailing segments count as 0, so "1.7" equals "1.7.0".
        // Segments compare numerically: "1.2.10" > "1.2.9".
        if (a == null) a = "0";
        if (b == null) b = "0";
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        int len = Math.max(as.length, bs.length);
        for (int i = 0; i < len; i++) {
            int aVal = i < as.length ? parseLeadingInt(as[i]) : 0;
            int bVal = i < bs.length ? parseLeadingInt(bs[i]) : 0;
            if (aVal != bVal) return Integer.compare(aVal, bVal);
        }
        return 0;
    }

    /** Pull leading digits out of a segment (e.g. "5-beta" → 5). */
    public static int parseLeadingInt(String s) {
        try {
            // Everything from the first non-digit on is removed. A segment with no leading digit,
            // such as "beta", or one too large for an int gives 0.
            return Integer.parseInt(s.replaceAll("[^0-9].*", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /* ── Fetch + cache ─────────────────────────────────────────── */

    /**
     * Fetch the manifest from the server. Returns the parsed info, or the
     * cached manifest as fallback on network error.
     */
    public final ManifestInfo fetchManifest() {
        // Every failure path, HTTP error or exception, falls back to loadCachedManifest, which
        // returns null when nothing is cached.
        try {
            URL url = new URL("https://app.example/routing/manifest.json");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            IntegrityChecker.addIntegrityHeaders(conn);
            conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(HTTP_READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Manifest fetch returned HTTP " + status);
                conn.disconnect();
                return loadCachedManifest();
            }

            String json;
            // readLine drops line endings. Appending '\n' keeps lines apart, and JSON treats it as
            // whitespace.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                json = sb.toString();
            }

            long fetchedAt = System.currentTimeMillis();
            // Parsing comes before caching, so malformed JSON throws into the fallback and never
            // replaces a good cached copy.
            ManifestInfo info = parseManifest(json, fetchedAt);

            // Persist to cache.
            SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(PREF_JSON, json)
                    .putLong(PREF_FETCHED_AT, fetchedAt)
                    .apply();

            // Hand the fresh manifest to the OfflineMaps config.
            OfflineMaps.applyConfig(info);

            Log.d(TAG, "Manifest refreshed: lookups v"
                    + info.version + "." + info.minorVersion
                    + " md5=" + info.md5
                    + " engine_min=" + info.engineMin);

            return info;

        } catch (Exception e) {
            Log.w(TAG, "Manifest fetch failed: " + e.getMessage());
            return loadCachedManifest();
        }
    }

    /**
     * Returns the active manifest — fetches a fresh one from the server and
     * falls back to the cached copy on network failure.
     */
    public ManifestInfo getManifest() {
        // Always goes to the network first and blocks on it, so this belongs off the Android main
        // thread.
        return fetchManifest();
    }

    /* ── Caching ───────────────────────────────────────────────── */

    /**
     * Returns the cached manifest (or null). If the cache is missing or older
     * than 24 h, a background refresh is started and the cached data is still
     * returned.
     */
    public ManifestInfo getCachedManifest() {
        ManifestInfo cached = loadCachedManifest();
        // A fresh cache is returned without any network access.
        if (cached != null && !isStale(cached)) {
            return cached;
        }

        // Background refresh.
        new Thread(() -> fetchManifest(), "routing-manifest-refresh").start();

        // Returned while the refresh runs: the stale copy, or null when nothing was cached yet.
        return cached;
    }

    public final boolean isStale(ManifestInfo info) {
        // 86,400,000 ms = 24 × 60 × 60 × 1000.
        return (System.currentTimeMillis() - info.fetchedAt) > 86400000L; // 24 h
    }

    /* ── JSON parsing ──────────────────────────────────────────── */

    public final ManifestInfo parseManifest(String json, long fetchedAt) throws JSONException {
        JSONObject obj = new JSONObject(json);

        // Parse rd5_files set (optional field).
        Set<String> rd5Files = new HashSet<>();
        // rd5_files is optional. Null or empty entries are skipped, and duplicates collapse in the
        // set.
        JSONArray rd5Arr = obj.optJSONArray("rd5_files");
        if (rd5Arr != null) {
            for (int i = 0; i < rd5Arr.length(); i++) {
                String name = rd5Arr.optString(i, null);
                if (name != null && !name.isEmpty()) {
                    rd5Files.add(name);
                }
            }
        }

        return new ManifestInfo(
                obj.optInt("lookups_version", -1),
                obj.optInt("lookups_minor", 0),
                obj.optString("lookups_url", ""),
                obj.optString("lookups_md5", ""),
                obj.optLong("lookups_size", 0),
                obj.optString("rd5_base_url", ""),
                obj.optString("engine_min", "0.0.0"),
                obj.optString("release_date", ""),
                fetchedAt,
                rd5Files);
    }

    public final ManifestInfo loadCachedManifest() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(PREF_JSON, null);
        // fetchedAt keeps the time of the original fetch, so isStale measures the cached copy's
        // real age. A cache that no longer parses gives null, not an exception.
        long fetchedAt = prefs.getLong(PREF_FETCHED_AT, 0);
        if (json == null) return null;
        try {
            return parseManifest(json, fetchedAt);
        } catch (Exception e) {
            Log.w(TAG, "Failed to parse cached manifest: " + e.getMessage());
            return null;
        }
    }
}
