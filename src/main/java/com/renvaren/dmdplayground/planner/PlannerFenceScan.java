package com.renvaren.dmdplayground.planner;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.utils.AppIntegrity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds barrier crossings along a planned route via a server-side scan.
 *
 * <p>One POST per route sends up to {@value #MAX_POINTS} points of the
 * route geometry; the server answers with the crossings it found.
 *
 * <p>Scanning is fire-and-forget: {@link #crossingsFor} returns the
 * cached result (or an empty list on a miss) and calls back on the
 * main thread when a scan for the same route adds crossings. A scan
 * that fails is not retried for {@value #RETRY_AFTER_MS} ms.
 */
public final class PlannerFenceScan {

    private static final String TAG = "PlannerFenceScan";
    static final String ENDPOINT =
            "https://api.routing-backend.example/planner/scan_route_fences.php";
    static final int MAX_POINTS = 60_000;
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 50_000;
    private static final long RETRY_AFTER_MS = 60_000L;
    private static final int CACHE_SIZE = 40;

    /** One barrier crossing on the route. */
    public static final class Crossing {
        public final double lat;
        public final double lon;
        /** OSM barrier value; "yes" when the server sent none. */
        public final String barrier;
        /** "line" or "opening". */
        public final String via;

        Crossing(double lat, double lon, String barrier, String via) {
            this.lat = lat;
            this.lon = lon;
            this.barrier = barrier;
            this.via = via;
        }

        public boolean isLine() {
            return "line".equals(via);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most two scans run at once and further ones queue. The threads are daemons, so a pending
     * scan does not keep the process alive.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2, task -> {
        Thread t = new Thread(task, TAG);
        t.setDaemon(true);
        return t;
    });
    /** Per-route results, least recently used evicted past CACHE_SIZE entries. */
    private final Map<String, List<Crossing>> cache = new LinkedHashMap<String, List<Crossing>>(
            16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Crossing>> eldest) {
            return size() > CACHE_SIZE;
        }
    };
    private final Map<String, Long> failedAt = new HashMap<>();
    private final Set<String> inFlight = new HashSet<>();

    /**
     * Cached crossings for the route, or an empty list when none are
     * known yet, firing a scan on a cache miss. {@code onLoaded} runs on
     * the main thread after a scan that produced crossings.
     */
    public List<Crossing> crossingsFor(List<GpxPoint> points, Runnable onLoaded) {
        // Routes with fewer than two points get no key, so they are never scanned and always yield
        // an empty list.
        final String key = keyFor(points);
        if (key == null) return Collections.emptyList();

        List<Crossing> cached = cache.get(key);
        if (cached != null) return cached;
        Long failed = failedAt.get(key);
        // A recorded failure blocks rescans of that key for 60 s. After that, the next call posts
        // again.
        if (failed != null && System.currentTimeMillis() - failed < RETRY_AFTER_MS) {
            return Collections.emptyList();
        }
        // This stops a second POST for the same key while one is running, because the key stays
        // marked until the result is handled.
        if (inFlight.contains(key)) return Collections.emptyList();

        final String body;
        try {
            // The body is built before the key is marked. A build error returns empty without
            // recording a failure, so the next call tries again.
            body = requestBody(points);
        } catch (Exception e) {
            return Collections.emptyList();
        }
        inFlight.add(key);
        pool.execute(() -> {
            List<Crossing> result;
            try {
                result = post(body);
            } catch (Exception e) {
                Log.w(TAG, "scan failed: " + e.getMessage());
                result = null;
            }
            final List<Crossing> finalResult = result;
            // All bookkeeping and onLoaded run on the main thread through the handler.
            main.post(() -> {
                inFlight.remove(key);
                if (finalResult == null) {
                    failedAt.put(key, System.currentTimeMillis());
                } else {
                    failedAt.remove(key);
                    // An empty successful result is cached too, so a route with no crossings is
                    // not rescanned until it is evicted, and onLoaded does not fire.
                    cache.put(key, finalResult);
                    if (!finalResult.isEmpty()) onLoaded.run();
                }
            });
        });
        return Collections.emptyList();
    }

    /**
     * Dedupe key: point count plus the first, middle and last vertices
     * at six decimals.
     */
    static String keyFor(List<GpxPoint> points) {
        // Routes with the same point count and the same first, middle and last coordinates share
        // one key. For 5 points the middle is index 2.
        if (points == null || points.size() < 2) return null;
        int n = points.size();
        return n + "|" + coord(points.get(0)) + "|" + coord(points.get(n / 2))
                + "|" + coord(points.get(n - 1));
    }

    private static String coord(GpxPoint p) {
        return String.format(Locale.US, "%.6f,%.6f", p.getLat(), p.getLon());
    }

    static String requestBody(List<GpxPoint> points) throws Exception {
        JSONArray stretch = new JSONArray();
        // Points past 60,000 are dropped, so crossings beyond them cannot be found. The route goes
        // out as a single stretch.
        int n = Math.min(points.size(), MAX_POINTS);
        for (int i = 0; i < n; i++) {
            GpxPoint p = points.get(i);
            JSONArray pair = new JSONArray();
            // Rounded to 7 decimals.
            pair.put(Math.round(p.getLat() * 1e7) / 1e7);
            // For example, 47.12345678 * 1e7 = 471234567.8, which rounds to 471234568 and gives
            // 47.1234568.
            pair.put(Math.round(p.getLon() * 1e7) / 1e7);
            stretch.put(pair);
        }
        JSONArray stretches = new JSONArray();
        stretches.put(stretch);
        return new JSONObject().put("stretches", stretches).toString();
    }

    /** Parses a response body; returns null on any malformation. */
    static List<Crossing> parse(String json) {
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            // A missing or false "success", or a missing "crossings" array, yields null, which the
            // caller records as a failed scan.
            if (!root.optBoolean("success", false)) return null;
            JSONArray list = root.optJSONArray("crossings");
            if (list == null) return null;
            List<Crossing> out = new ArrayList<>(list.length());
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null || !o.has("lat") || !o.has("lon")) continue;
                double lat = o.optDouble("lat", Double.NaN);
                double lon = o.optDouble("lon", Double.NaN);
                // Entries with absent or non-numeric coordinates are skipped rather than failing
                // the whole response.
                if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
                String barrier = o.optString("barrier", "");
                // Any "via" other than "opening" becomes "line", so isLine() is true for unknown
                // values.
                out.add(new Crossing(lat, lon,
                        barrier.isEmpty() ? "yes" : barrier,
                        "opening".equals(o.optString("via", "line"))
                                ? "opening" : "line"));
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Crossing> post(String body) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            AppIntegrity.prepare(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // A non-200 status returns null and counts as a failure, like an exception or a
            // timeout.
            if (code != 200) {
                Log.w(TAG, "HTTP " + code);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int len;
                while ((len = in.read(data)) != -1) buf.write(data, 0, len);
                return parse(buf.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // This runs on every path, including write, read and parse errors.
            if (conn != null) conn.disconnect();
        }
    }
}
