/*
 * Computes up to four routes over the same GPX points, one per routing profile, and hands each
 * result to a callback on the main thread. compareRoutes queues one job on a single background
 * thread. For each spec, that job reuses a result from resultCache or calls computeRoute, which
 * tries an online BRouter HTTP request when the network is reported up. Otherwise, or when that
 * request fails, it blocks on the injected RouteFetcher. A generation counter shared by
 * compareRoutes, cancelPending and computeRoute lets a newer request or a cancel stop older work
 * between steps and drop its pending callbacks.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.utils.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Confronto tra profili di routing sullo stesso percorso: fino a 4 profili calcolati in
 * sequenza su un singolo thread di background, con cache per slot.
 */
public final class RouteProfileComparer {

    // ── Data types ───────────────────────────────────────────────────────────

    public static final class RouteSpec {
        /**
         * Identifies one comparison slot; adventureProfile is only resolved when isAdventure is
         * true, and it also enters the cache key as a hash.
         */
        public final String routeId;
        public final String profile;
        public final String adventureProfile;

        public RouteSpec(String routeId, String profile, String adventureProfile) {
            this.routeId = routeId;
            this.profile = profile;
            this.adventureProfile = adventureProfile;
        }

        public boolean isAdventure() {
            // Matches by prefix, so any profile starting with "adventure" goes through the
            // service's adventure resolver in computeRoute; a null profile counts as not
            // adventure.
            return profile != null && profile.startsWith("adventure");
        }
    }

    public static final class CompareResult {
        /**
         * Filled in place by the fetch paths: points is appended to, and failed is set on any
         * error, timeout or route of fewer than two points; only results with failed false enter
         * the cache.
         */
        public final RouteSpec spec;
        public final List<GpxPoint> points = new ArrayList<>();
        /**
         * Meters. The online path takes it from the GeoJSON properties; the service path
         * recomputes it from the points. totalTime is only set by the online path.
         */
        public double trackLength;
        public double totalTime;
        public RoadDistanceStats stats;
        public boolean failed;

        public CompareResult(RouteSpec spec) {
            this.spec = spec;
        }
    }

    /**
     * Holds four entries, as many as the specs compareRoutes keeps.
     */
    public static final String[] ROUTE_COLORS = {
            "#64B5F6", "#FFA726", "#66BB6A", "#BA68C8",
    };

    // ── Listener ─────────────────────────────────────────────────────────────

    public interface ResultCallback {
        /**
         * Runs on the main thread with the index of the spec in the trimmed list, and only while
         * the request that produced it is still the latest.
         */
        void onResult(int specIndex, CompareResult result);
    }

    /** Route fetch contract used when online routing is unavailable or fails. */
    public interface RouteFetcher {
        /**
         * Implementations must end with onRoute or onError; otherwise fetchViaService keeps the
         * worker blocked for the full 240-second wait and then marks the slot failed.
         */
        void fetch(List<GpxPoint> routePoints, RouteSpec spec,
                   Integer heading, BRouterClient.RouteCallback callback);

        /**
         * Called by cancelPending only while a fetch is being awaited.
         */
        void cancel();
    }

    // ── State ────────────────────────────────────────────────────────────────

    public final Context appContext;
    public final BRouterClient routeService;
    public final RouteFetcher fetcher;
    /**
     * A single thread, so compare jobs run one after another and a new job waits until the
     * previous one returns.
     */
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final OkHttpClient httpClient;

    /** Shared cache: cacheKey → CompareResult. */
    public final Map<String, CompareResult> resultCache = new ConcurrentHashMap<>();
    /** Cache invalidation tracking: when the route key changes, clear all slots. */
    public volatile String lastRouteKey = "";

    /**
     * Bumped by every compareRoutes and cancelPending call; each job captures its value and quits,
     * or drops its results, once the counter has moved on.
     */
    public volatile int requestGeneration;
    /**
     * True only while fetchViaService waits on the fetcher, so cancelPending knows whether there
     * is a fetch to cancel.
     */
    public volatile boolean waiting;

    // ── Constructor ──────────────────────────────────────────────────────────

    public RouteProfileComparer(Context context, BRouterClient routeService,
                                RouteFetcher fetcher) {
        this.appContext = context.getApplicationContext();
        this.routeService = routeService;
        this.fetcher = fetcher;
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Built from the shared client with its own timeouts: 10 s to connect, 90 s per read and
        // 120 s for the whole call.
        this.httpClient = HttpClientHolder.getClient().newBuilder()
                .certificatePinner(CertificatePinner.DEFAULT)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(90L, TimeUnit.SECONDS)
                .callTimeout(120L, TimeUnit.SECONDS)
                .build();
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Compares up to 4 routing profiles on {@code points}.
     * <p>
     * Results already in the shared cache are reused; new successful results are cached.
     */
    public void compareRoutes(List<GpxPoint> points, List<RouteSpec> specs,
                              Integer heading, ResultCallback callback) {
        // Cancelling first makes any earlier job stop at its next generation check and drops its
        // undelivered callbacks.
        cancelPending();
        final int generation = ++requestGeneration;
        // Both lists are copied so later changes by the caller can't reach the background job;
        // specs past the fourth are ignored.
        final List<GpxPoint> routePointsCopy = new ArrayList<>(points);
        final List<RouteSpec> fetchSpecs = new ArrayList<>(
                specs.subList(0, Math.min(4, specs.size())));

        executor.execute(() -> {
            // Invalidate cache if the route itself changed.
            String currentKey = toBrouterLonlats(routePointsCopy);
            if (!currentKey.equals(lastRouteKey)) {
                resultCache.clear();
                lastRouteKey = currentKey;
            }

            for (int i = 0; i < fetchSpecs.size(); i++) {
                // Checked before each slot and again after the blocking compute, so a superseded
                // job neither caches nor posts.
                if (generation != requestGeneration) return;
                String cKey = cacheKey(fetchSpecs.get(i));
                CompareResult cached = resultCache.get(cKey);
                CompareResult result;
                if (cached != null) {
                    // Use cached result.
                    result = cached;
                } else {
                    result = computeRoute(routePointsCopy, fetchSpecs.get(i), heading, generation);
                    if (generation != requestGeneration) return;
                    // Failed results stay out of the cache, so the next comparison retries that
                    // slot.
                    if (!result.failed) resultCache.put(cKey, result);
                }
                // The generation is tested again on the main thread because a newer request may
                // start between posting and running.
                final int slot = i;
                mainHandler.post(() -> {
                    if (generation == requestGeneration) callback.onResult(slot, result);
                });
            }
        });
    }

    public void cancelPending() {
        requestGeneration++;
        if (waiting) fetcher.cancel();
    }

    public void shutdown() {
        cancelPending();
        // shutdownNow interrupts the worker, so a pending fetchViaService wait ends through
        // InterruptedException and marks that slot failed.
        executor.shutdownNow();
    }

    // ── Routing via service (local or online) ────────────────────────────────

    /** Tries online BRouter when the network is available, otherwise falls back to the service. */
    public final CompareResult computeRoute(List<GpxPoint> points, RouteSpec spec,
                                            Integer heading, int generation) {
        // Goes online first: adventure profiles are resolved by the service and others are
        // normalized as community tags; a null profile or a stale generation skips the request.
        if (NetworkMonitor.hasInternetCached(appContext)) {
            String profile = spec.isAdventure()
                    ? routeService.resolveAdventureProfile(spec.adventureProfile)
                    : CommunityRouteSuggester.normalizeTag(spec.profile);
            if (profile != null && generation == requestGeneration) {
                CompareResult online = fetchOnline(points, spec, profile, heading);
                if (!online.failed) return online;
            }
        }
        // A failed online attempt falls through to the service unless the request was superseded,
        // in which case a failed empty result comes back without fetching.
        if (generation != requestGeneration) return emptyResult(spec);
        return fetchViaService(points, spec, heading);
    }

    public final CompareResult fetchViaService(List<GpxPoint> points, RouteSpec spec,
                                               Integer heading) {
        CompareResult out = new CompareResult(spec);
        CountDownLatch done = new CountDownLatch(1);
        // Set before fetching and cleared in finally, so fetcher.cancel is only called during the
        // wait.
        waiting = true;
        try {
            fetcher.fetch(points, spec, heading, new BRouterClient.RouteCallback() {
                @Override public void onRoute(List<GpxPoint> pts, List<RouteInstruction> wp) {
                    // A null route still releases the latch; the empty points list then fails the
                    // size check below.
                    if (pts != null) out.points.addAll(pts);
                    done.countDown();
                }

                @Override public void onDistance(double meters) {
                    // Overwritten by totalDistance once at least two points have arrived.
                    out.trackLength = meters;
                }

                @Override public void onError(String message) {
                    Log.w("ProfileRouteCompare",
                            "compared route (" + spec.profile + ") failed: " + message);
                    out.failed = true;
                    done.countDown();
                }

                @Override public void onMetadata(RoadDistanceStats stats) {
                    out.stats = stats;
                }
            });
            if (!done.await(240, TimeUnit.SECONDS)) out.failed = true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interrupt from shutdownNow is not lost.
            Thread.currentThread().interrupt();
            out.failed = true;
        } catch (Exception e) {
            Log.w("ProfileRouteCompare",
                    "compared route (" + spec.profile + ") failed: " + e.getMessage());
            out.failed = true;
        } finally {
            waiting = false;
        }
        if (out.points.size() < 2) {
            out.failed = true;
            return out;
        }
        out.trackLength = totalDistance(out.points);
        return out;
    }

    // ── Online BRouter ───────────────────────────────────────────────────────

    /** Routes {@code profile} online via BRouter HTTP, respecting heading. */
    public final CompareResult fetchOnline(List<GpxPoint> points, RouteSpec spec,
                                           String profile, Integer heading) {
        CompareResult out = new CompareResult(spec);
        // Points that BRouterClient rejects are logged and returned as failed without a request,
        // which lets computeRoute fall back to the service.
        String invalid = BRouterClient.validateRoutePoints(points);
        if (invalid != null) {
            Log.w("ProfileRouteCompare",
                    "compared route (" + spec.profile + ") not asked: " + invalid);
            out.failed = true;
            return out;
        }
        try {
            // Puts lonlats, profile and format=geojson first, then appends heading, nogos, avoid
            // polygons and community parameters only when they are present.
            StringBuilder url = new StringBuilder(String.format(
                    Locale.US, "%s?lonlats=%s&profile=%s&format=geojson",
                    "https://routing.example/api/brouter",
                    toBrouterLonlats(points), profile));
            if (heading != null) url.append("&heading=").append(heading);
            String nogos = BRouterClient.formatAllNogos();
            if (!nogos.isEmpty()) url.append("&nogos=").append(nogos);
            String polygons = BRouterClient.formatAvoidPolygons(points);
            if (!polygons.isEmpty()) url.append("&polygons=").append(polygons);
            url.append(CommunityRouting.toQueryString(
                    CommunityRouting.getCommunityParams(appContext, profile)));
            Request request = new Request.Builder()
                    .url(url.toString())
                    .header("User-Agent", "DMD2-Android-CompareProfiles")
                    .build();
            // try-with-resources closes the response. A non-success status or a missing body marks
            // failure, and a parse exception is caught below.
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    parseGeoJson(body.string(), out);
                } else {
                    out.failed = true;
                }
            }
        } catch (Exception e) {
            Log.w("ProfileRouteCompare",
                    "compared route (" + spec.profile + ") online failed: " + e.getMessage());
            out.failed = true;
        }
        if (out.points.size() < 2) out.failed = true;
        return out;
    }

    /** Reads the points and properties of the first feature of a BRouter GeoJSON answer. */
    public static void parseGeoJson(String json, CompareResult out)
            throws JSONException {
        // Only features[0] is read; an empty features array makes getJSONObject throw, which
        // fetchOnline treats as a failure.
        JSONObject featureCollection = new JSONObject(json);
        JSONArray features = featureCollection.getJSONArray("features");
        JSONObject feature = features.getJSONObject(0);
        JSONArray coords = feature.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < coords.length(); i++) {
            JSONArray c = coords.getJSONArray(i);
            // GeoJSON puts longitude first, so indexes 1 and 0 are swapped into latitude and
            // longitude; a third value becomes elevation, with time 0.
            out.points.add(c.length() > 2
                    ? new GpxPoint(c.getDouble(1), c.getDouble(0), c.getDouble(2), 0L)
                    : new GpxPoint(c.getDouble(1), c.getDouble(0)));
        }
        JSONObject props = feature.optJSONObject("properties");
        if (props != null) {
            // Values are read as strings and then parsed, so a missing or non-numeric property
            // becomes 0.
            out.trackLength = parseNumberOrZero(props.optString("track-length", "0"));
            out.totalTime = parseNumberOrZero(props.optString("total-time", "0"));
            // optJSONArray passes null when messages is absent.
            out.stats = RoadDistanceStats.fromJsonArray(props.optJSONArray("messages"));
        }
    }

    public static double parseNumberOrZero(String raw) {
        try {
            // Example: "12345.6" gives 12345.6, while "abc" gives 0, and so does null, because the
            // exception from parseDouble is caught.
            return Double.parseDouble(raw);
        } catch (Exception ignored) {
            return 0;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    public static String toBrouterLonlats(List<GpxPoint> points) {
        // Longitude comes before latitude, six decimals each, joined by '|'. For example, (lat
        // 45.5, lon 9.25) then (lat 45.6, lon 9.3) gives "9.250000,45.500000|9.300000,45.600000".
        // Locale.US keeps the decimal separator a dot.
        StringBuilder sb = new StringBuilder();
        for (GpxPoint p : points) {
            if (sb.length() > 0) sb.append('|');
            sb.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        return sb.toString();
    }

    /**
     * Cache key per slot: profile + Adventure preset + community query + current nogo set.
     */
    public final String cacheKey(RouteSpec spec) {
        // Profile "trekking" with no preset starts the key "trekking#0". Because the community
        // query and the current nogos are part of the key, changing either misses the cache
        // without clearing it.
        return spec.profile
                + "#" + (spec.adventureProfile != null ? spec.adventureProfile.hashCode() : 0)
                + CommunityRouting.buildCommunityQuery(appContext, spec.profile)
                + "|" + BRouterClient.formatAllNogos();
    }

    /** Total haversine distance along the points, in meters. */
    public static double totalDistance(List<GpxPoint> points) {
        // Example: two points one degree of latitude apart on one meridian give halfDLat ≈
        // 0.008727 rad, an asin of about 0.008727, times 1.2742E07 ≈ 111,198 m. Fewer than two
        // points give 0.
        double total = 0.0;
        for (int i = 1; i < points.size(); i++) {
            GpxPoint prev = points.get(i - 1);
            GpxPoint cur = points.get(i);
            double lat1 = Math.toRadians(prev.getLatitude());
            double lat2 = Math.toRadians(cur.getLatitude());
            double dLon = Math.toRadians(cur.getLongitude() - prev.getLongitude());
            double halfDLat = (lat2 - lat1) / 2.0;
            double sinHalfDLatSq = Math.sin(halfDLat) * Math.sin(halfDLat);
            double cosProduct = Math.cos(lat1) * Math.cos(lat2);
            // Math.min below clamps rounding overshoot past 1.0, which would make asin return NaN.
            double halfDLon = dLon / 2.0;
            // 1.2742E07 = Earth diameter in meters.
            total += Math.asin(Math.min(1.0, Math.sqrt(sinHalfDLatSq
                    + cosProduct * Math.sin(halfDLon) * Math.sin(halfDLon)))) * 1.2742E07;
        }
        return total;
    }

    public static CompareResult emptyResult(RouteSpec spec) {
        // Used for superseded requests; failed keeps it out of the cache.
        CompareResult r = new CompareResult(spec);
        r.failed = true;
        return r;
    }
}
