package com.renvaren.dmdplayground.planner;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.utils.IntegrityChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detection of barrier crossings along a routed section via the server-side
 * planner/scan_route_fences.php: the section geometry is POSTed and the crossing points
 * come back.
 *
 * <p>Requests run in the background; results land in a cache keyed by a section
 * fingerprint and a callback is run when a scan found crossings. Failures are recorded
 * with a growing backoff so a failing section is not re-requested on every call.</p>
 */
public final class FenceScanner {
    /** One detected crossing. {@code via}: "line" | "opening". */
    public static final class FenceCrossing {
        public final double lat;
        public final double lon;
        public final String barrier;  // barrier value from the server, "yes" when missing or empty
        public final String via;

        public FenceCrossing(double lat, double lon, String barrier, String via) {
            this.lat = lat;
            this.lon = lon;
            this.barrier = barrier;
            this.via = via;
        }

        /** True when the crossing is reported via a line rather than an opening. */
        public boolean isLine() { return "line".equals(via); }
    }

    /**
     * The caches and inFlight are unsynchronized. Results are posted here so they change only on
     * the main thread, and requestCrossings must be called on that thread as well.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Two daemon threads, so at most two scans are on the wire at once. */
    public final ExecutorService scanExecutor =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "PlannerFenceScan");
                t.setDaemon(true);
                return t;
            });

    /** Bounded LRU (40 entries) keyed by the {@link #cacheKey} fingerprint — a received
     *  scan (possibly empty). */
    public final Map<String, List<FenceCrossing>> crossingCache =
            new LinkedHashMap<String, List<FenceCrossing>>(16, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, List<FenceCrossing>> eldest) {
                    return size() > 40;
                }
            };
    /** key -> {consecutive failures, lastAttemptMillis}. Bounded LRU (200 entries); an entry
     *  is cleared on the first successful scan. */
    public final Map<String, long[]> fenceCache =
            new LinkedHashMap<String, long[]>(16, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, long[]> eldest) {
                    return size() > 200;
                }
            };
    /** Keys of requests currently on the wire, so the same section is not scanned twice at once. */
    public final Set<String> inFlight = new HashSet<>();

    /** Stable fingerprint for a section: size + first, middle and last point. */
    public static String cacheKey(List<GpxPoint> points) {
        // Fewer than two points gives no key, and so no scan.
        if (points == null || points.size() < 2) return null;
        int sz = points.size();
        // For example, 5 points give "5|p0|p2|p4", with each point formatted to 6 decimals.
        return sz + "|" + formatPoint(points.get(0)) + "|" + formatPoint(points.get(sz / 2)) + "|"
                + formatPoint(points.get(sz - 1));
    }

    public static String formatPoint(GpxPoint p) {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.6f,%.6f", p.getLatitude(), p.getLongitude());
    }

    /** Cached crossings for {@code points}, or an empty list after firing a scan in the
     *  background ({@code onReady} runs when a scan finds crossings). Keyed by
     *  {@link #cacheKey} fingerprint. */
    public List<FenceCrossing> requestCrossings(List<GpxPoint> points, Runnable onReady) {
        String key = cacheKey(points);
        if (key == null) return Collections.emptyList();
        List<FenceCrossing> cached = crossingCache.get(key);
        // A cached empty list also counts as scanned, so sections without crossings are not
        // requested again.
        if (cached != null) return cached;          // scanned earlier (possibly empty)
        long[] fail = fenceCache.get(key);
        // Backoff: skip a failing section for a growing window; unlocks after 1/2/4/8/16 min.
        if (fail != null && !isBackoffElapsed((int) fail[0], fail[1], System.currentTimeMillis())) return Collections.emptyList();
        if (inFlight.contains(key)) return Collections.emptyList();   // already on the wire
        String body;
        try {
            body = buildRequestBody(points);
        } catch (Exception e) {
            // A body that cannot be built returns empty without recording a failure.
            return Collections.emptyList();
        }
        // The key is marked before submission, so a second call in the meantime returns early.
        inFlight.add(key);
        scanExecutor.execute(() -> {
            List<FenceCrossing> result;
            try {
                result = fetchCrossings(body);
            } catch (Exception ex) {
                Log.w("PlannerFenceScan", "scan failed: " + ex.getMessage());
                result = null;
            }
            final List<FenceCrossing> finalResult = result;
            mainHandler.post(() -> {
                inFlight.remove(key);
                if (finalResult == null) {
                    long[] f = fenceCache.get(key);
                    // The failure count grows by one, and the time recorded is when the failure
                    // arrived, not when the request started.
                    fenceCache.put(key, new long[]{f == null ? 1 : f[0] + 1, System.currentTimeMillis()});
                    return;                          // failure — retry later per backoff
                }
                fenceCache.remove(key);
                // Storing the result also ends its backoff, because the failure entry was removed
                // just above.
                crossingCache.put(key, finalResult); // cache even an empty result
                // onReady runs only for a non-empty result, since the caller already holds an
                // empty list.
                if (!finalResult.isEmpty()) onReady.run();
            });
        });
        return Collections.emptyList();
    }

    // ---- testable pure helpers ----

    /** Request body: {@code {"stretches":[[[a,b],...]]}} — a single stretch of coordinate
     *  pairs, rounded to 1e-7 and capped at the first 60 000 points. */
    public static String buildRequestBody(List<GpxPoint> points) throws JSONException {
        JSONArray stretch = new JSONArray();
        // Only the first 60 000 points are sent, and the rest of the section is ignored.
        int sz = Math.min(points.size(), 60000);
        for (int i = 0; i < sz; i++) {
            GpxPoint p = points.get(i);
            JSONArray v = new JSONArray();
            // This rounds to 7 decimals, for example 52.123456789 becomes 52.1234568.
            v.put(Math.round(p.getLatitude() * 1e7) / 1e7);
            v.put(Math.round(p.getLongitude() * 1e7) / 1e7);
            stretch.put(v);
        }
        JSONArray stretches = new JSONArray();
        stretches.put(stretch);
        return new JSONObject().put("stretches", stretches).toString();
    }

    /** Parse the response envelope. Returns the crossings on
     *  {@code {"success":true,"crossings":[...]}} (possibly empty), or null when the body
     *  is not that shape or says {@code {"success":false}} — so a garbage body can never be
     *  mistaken for "scanned, nothing found". */
    public static List<FenceCrossing> parseCrossings(String body) {
        if (body == null) return null;
        try {
            JSONObject o = new JSONObject(body);
            // A missing or false success flag counts as failure, not as an empty scan.
            if (!o.optBoolean("success", false)) return null;
            JSONArray arr = o.optJSONArray("crossings");
            if (arr == null) return null;
            List<FenceCrossing> out = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                // Entries without numeric lat and lon are skipped rather than failing the whole
                // response.
                if (c == null || !c.has("lat") || !c.has("lon")) continue;
                double lat = c.optDouble("lat", Double.NaN);
                double lon = c.optDouble("lon", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
                String barrier = c.optString("barrier", "");
                if (barrier.isEmpty()) barrier = "yes";
                out.add(new FenceCrossing(lat, lon, barrier,
                        "opening".equals(c.optString("via", "line")) ? "opening" : "line"));
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** True once {@code now} is at/after the backoff window for {@code failures}. Growing
     *  (1/2/4/8/16 min), then -1 = never again. No recorded failure (0 or less) means no wait. */
    public static boolean isBackoffElapsed(int failures, long lastAttempt, long nowMillis) {
        long window = backoffMillis(failures);
        // A window of -1 never elapses. If the clock moved back, the difference is negative and
        // the wait continues.
        return window >= 0 && nowMillis - lastAttempt >= window;
    }

    /** 0 = retry immediately; &gt;0 = window in ms; -1 = no more retries (from 6 failures on). */
    public static long backoffMillis(int failures) {
        if (failures <= 0) return 0;
        if (failures >= 6) return -1;
        // Failures 1 to 5 shift by 0 to 4, giving 60 000, 120 000, 240 000, 480 000 and 960 000
        // ms.
        return 60_000L << (failures - 1);           // 1,2,4,8,16 min
    }

    /** The barrier scan service (a setting: tests point it at this machine). */
    public static volatile String scanUrl = "https://hub.routeplanner.example/planner/scan_route_fences.php";

    /** Runs on {@link #scanExecutor}. Reads the whole body as bytes before decoding and
     *  parsing it; returns null on a non-200 response. */
    public static List<FenceCrossing> fetchCrossings(String body) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(scanUrl);
            conn = (HttpURLConnection) url.openConnection();
            IntegrityChecker.addIntegrityHeaders(conn);
            conn.setRequestMethod("POST");
            // The connect timeout is 8 s. The 50 s read timeout also bounds the wait for the
            // server's response.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(50000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w("PlannerFenceScan", "HTTP " + code);
                return null;                            // caller backs off
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                int n;
                while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
                // Decoding after all bytes are in keeps a multi-byte UTF-8 character that is split
                // across reads intact.
                return parseCrossings(buf.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Disconnect runs on every path, including non-200 responses and exceptions.
            if (conn != null) conn.disconnect();
        }
    }
}
