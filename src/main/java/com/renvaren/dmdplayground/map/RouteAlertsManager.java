package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the current route alerts and fetches weather and fire data for routes,
 * coordinating between {@link RouteWeatherService} and {@link RouteFireService}.
 * Results are cached on disk per route.
 */
public class RouteAlertsManager {

    private static final String TAG       = "RouteAlerts";
    private static final String CACHE_DIR = "route_alerts";

    /** How long a cached route stays fresh. */
    public static final long CACHE_TTL_MS = 43_200_000L;

    /** Cache files older than this are swept at startup. */
    private static final long CACHE_SWEEP_MS = 172_800_000L;

    /** Bumped per fetch and on clear, so an older response is never delivered. */
    private final AtomicInteger fetchGeneration = new AtomicInteger();

    /** Bump whenever the cached JSON shape or TTL semantics change — old files are then ignored. */
    private static final int CACHE_VERSION = 2;

    // Source identifier for navigation-sourced alerts
    public static final String SOURCE_NAVIGATION = "nav";

    /**
     * Which data sources the user asked for. Checked at every delivery point so a
     * network call that was already in flight when the toggle flipped can never
     * paint data the user switched off.
     */
    public interface Parts {
        boolean weather();

        boolean fires();
    }

    /**
     * Both parts are on until setParts supplies something else.
     */
    private volatile Parts parts = new Parts() {
        @Override public boolean weather() { return true; }
        @Override public boolean fires() { return true; }
    };

    private final Context               context;
    private final RouteWeatherService   weatherService;
    private final RouteFireService      fireService;
    private final Handler               mainHandler    = new Handler(Looper.getMainLooper());
    private final ExecutorService       executor       = Executors.newSingleThreadExecutor();
    /**
     * Guarded by its own monitor. Keys are never removed, so each route key toasts once for the
     * life of this manager.
     */
    private final Set<String>           toastedKeys    = new HashSet<>();

    /**
     * Volatile, so a value set on the main thread is seen by the executor thread and by callers.
     */
    private volatile AlertsData current;

    // ── Data holder ──────────────────────────────────────────────────

    public static class AlertsData {
        public final String                                            sourceId;
        public final String                                            routeKey;
        public final String                                            title;
        public final boolean                                           isNavigation;
        public final long                                              fetchedAtMs;
        public final List<RouteWeatherService.RouteWeatherCheckpoint>  weather;
        /** {@code null} when fire data was unavailable or was not requested. */
        public final List<RouteFireService.FireDetection>              fires;
        /** Which parts the user had on when this was fetched. Cache honours them. */
        public final boolean                                           weatherOn;
        public final boolean                                           firesOn;

        public AlertsData(String sourceId, String routeKey, String title,
                          boolean isNavigation, long fetchedAtMs,
                          List<RouteWeatherService.RouteWeatherCheckpoint>  weather,
                          List<RouteFireService.FireDetection>              fires) {
            this(sourceId, routeKey, title, isNavigation, fetchedAtMs,
                    weather, fires, true, true);
        }

        public AlertsData(String sourceId, String routeKey, String title,
                          boolean isNavigation, long fetchedAtMs,
                          List<RouteWeatherService.RouteWeatherCheckpoint>  weather,
                          List<RouteFireService.FireDetection>              fires,
                          boolean weatherOn, boolean firesOn) {
            this.sourceId     = sourceId;
            this.routeKey     = routeKey;
            this.title        = title;
            this.isNavigation = isNavigation;
            this.fetchedAtMs  = fetchedAtMs;
            // weather is never null; it is an empty list when the part is off. fires, unlike
            // weather, is null when the part is off.
            this.weather      = weatherOn && weather != null ? weather : new ArrayList<>();
            this.fires        = firesOn ? fires : null;
            this.weatherOn    = weatherOn;
            this.firesOn      = firesOn;
        }

        /** True when this data already covers the user's current choice. */
        boolean covers(Parts parts) {
            // A part the user has switched off is always covered. A part switched on is covered
            // only if this data was fetched with it.
            return (weatherOn || !parts.weather()) && (firesOn || !parts.fires());
        }

        /** This data carrying no more than the user's current choice. */
        AlertsData restrictedTo(Parts parts) {
            boolean w = weatherOn && parts.weather();
            boolean f = firesOn && parts.fires();
            // Returns this same instance when nothing narrows, instead of building a copy.
            if (w == weatherOn && f == firesOn) return this;
            return new AlertsData(sourceId, routeKey, title, isNavigation, fetchedAtMs,
                    weather, fires, w, f);
        }

        /** Only the checkpoints that have something to report. */
        public List<RouteWeatherService.RouteWeatherCheckpoint> getAdverseCheckpoints() {
            List<RouteWeatherService.RouteWeatherCheckpoint> adverse = new ArrayList<>();
            if (weather != null) {
                for (RouteWeatherService.RouteWeatherCheckpoint cp : weather) {
                    // Null entries and checkpoints with severity 0 or below are left out.
                    if (cp != null && cp.getSeverity() > 0) adverse.add(cp);
                }
            }
            return adverse;
        }

        public int getFireCount() {
            return fires != null ? fires.size() : 0;
        }

        public boolean hasAlerts() {
            // Rebuilds the adverse list on every call.
            return !getAdverseCheckpoints().isEmpty() || getFireCount() > 0;
        }

        public boolean isExpired() {
            // Uses wall-clock time, so a clock change can make data look fresh or expired early.
            return (System.currentTimeMillis() - fetchedAtMs) > CACHE_TTL_MS;
        }
    }

    // ── Callback ─────────────────────────────────────────────────────

    public interface AlertsListener {
        /** Fired on the main thread when fresh alerts information is available. */
        void onAlertsReady(AlertsData data, boolean fromCache);
        /** Fired on the main thread if all requested data sources failed to load. */
        void onAlertsError(String sourceId, String error);
    }

    // ── Constructor ──────────────────────────────────────────────────

    /**
     * Builds a new alerts manager and sweeps out any expired cache files.
     *
     * @param context       the application context used for accessing cache directories
     * @param weatherService the service used to fetch route weather data
     * @param fireService   the service used to fetch route fire data
     */
    public RouteAlertsManager(@NonNull Context context,
                              @NonNull RouteWeatherService weatherService,
                              @NonNull RouteFireService fireService) {
        this.context        = context.getApplicationContext();
        this.weatherService = weatherService;
        this.fireService    = fireService;
        // The sweep is the first task on the single-thread executor, so it finishes before any
        // fetch task reads the cache.
        this.executor.execute(this::sweepOldCacheFiles);
    }

    // ── Public API ───────────────────────────────────────────────────

    /** Returns the current route alerts (may be null). */
    public AlertsData getCurrent()    { return current; }

    /**
     * Sets which data sources future fetches will bring back. Anything already in
     * flight keeps the parts it started with and is restricted before it lands.
     */
    public void setParts(@Nullable Parts parts) {
        // A null argument is ignored and the previous choice stays.
        if (parts != null) this.parts = parts;
    }

    public boolean anyPartOn() {
        Parts p = parts;
        return p.weather() || p.fires();
    }

    /**
     * Drops whatever the user no longer wants from the current data, without
     * another fetch. Returns the restricted data, or null when there was none.
     */
    public AlertsData restrictCurrent() {
        AlertsData c = current;
        if (c == null) return null;
        // Writes the narrowed data back, so a later covers() check sees what was actually kept.
        return current = c.restrictedTo(parts);
    }

    /** True when the current data no longer covers what the user asked for. */
    public boolean currentMissesAPart() {
        AlertsData c = current;
        return c != null && !c.covers(parts);
    }

    /** Wipes the session alerts data. */
    public void clearCurrent() {
        // Invalidate any fetch still in flight.
        fetchGeneration.incrementAndGet();
        current = null;
    }

    /** Clears only when the currently loaded alerts belong to the given source. */
    public void clearIfSource(String sourceId) {
        AlertsData c = current;
        // A null sourceId never matches, because equals is called on the stored id.
        if (c != null && c.sourceId.equals(sourceId)) clearCurrent();
    }

    /** Returns true exactly once per route key. */
    public boolean shouldToastFor(AlertsData data) {
        if (data == null) return false;
        synchronized (toastedKeys) {
            // Set.add returns false when the key is already present, which gives the once-only
            // behaviour.
            return toastedKeys.add(data.routeKey);
        }
    }

    /**
     * Fetches alerts for a route given by its points. A fresh cache entry is
     * delivered directly; otherwise the weather and fire services are queried in
     * parallel and the combined result is cached and delivered on the main thread.
     *
     * @param forceRefresh {@code true} bypasses cache.
     */
    public void fetchAlerts(@NonNull String sourceId,
                            @Nullable String title,
                            boolean isNavigation,
                            @Nullable List<GpxPoint> points,
                            double checkpointIntervalKm,
                            boolean forceRefresh,
                            @NonNull AlertsListener listener) {
        if (points == null || points.size() < 2) {
            // Posted rather than called directly, so the error always arrives on the main thread
            // after this method returns.
            mainHandler.post(() -> listener.onAlertsError(sourceId, "Invalid route"));
            return;
        }

        // Copied so that changes the caller makes to its list later cannot affect the background
        // task.
        final List<GpxPoint> pts        = new ArrayList<>(points);
        // Bumped on the calling thread, so a newer fetchAlerts or clearCurrent makes this result
        // stale even before its task starts.
        final int            generation = fetchGeneration.incrementAndGet();
        // Captured once, so the whole fetch works to one plan even if the
        // parts are changed mid-flight.
        final Parts          p          = parts;
        final boolean        doWeather  = p.weather();
        final boolean        doFires    = p.fires();

        executor.execute(() -> {
            String routeKey = computeRouteKey(pts);

            // Read cache first
            if (!forceRefresh) {
                // loadFromCache already returns null for missing, expired, wrong-version or
                // unreadable files.
                AlertsData cached = loadFromCache(routeKey, sourceId, title, isNavigation);
                // Age alone is not enough: data cached without a part that is now
                // wanted counts as a miss.
                if (cached != null && !cached.covers(p)) cached = null;
                if (cached != null) {
                    Log.d(TAG, "Cache hit for " + routeKey +
                            " (age " + (System.currentTimeMillis() - cached.fetchedAtMs) / 60_000L + " min)");
                    deliver(generation, cached, true, listener);
                    return;
                }
            }

            // Coordinate both fetches through a CountDownLatch-style approach
            final Object   lock            = new Object();
            AtomicReference<List<RouteWeatherService.RouteWeatherCheckpoint>>
                           weatherResult   = new AtomicReference<>();
            AtomicReference<List<RouteFireService.FireDetection>>
                           firesResult     = new AtomicReference<>();
            // Parts that were not requested start as done, so combining waits only for the
            // requested services.
            boolean[]      weatherDone     = { !doWeather };
            boolean[]      firesDone       = { !doFires };
            boolean[]      weatherFailed   = { false };
            boolean[]      firesFailed     = { false };
            boolean[]      combined        = { false };

            Runnable combineIfReady = () -> {
                synchronized (lock) {
                    if (!weatherDone[0] || !firesDone[0] || combined[0]) return;
                    combined[0] = true;
                }
                // An answer that arrives after shutdown (the screen is gone) is dropped.
                if (executor.isShutdown()) return;
                // Results are delivered if at least one requested part answered. A failed part
                // just contributes nothing.
                if ((doWeather && !weatherFailed[0]) || (doFires && !firesFailed[0])) {
                    List<RouteWeatherService.RouteWeatherCheckpoint> w = weatherResult.get();
                    AlertsData data = new AlertsData(
                            sourceId, routeKey, title, isNavigation,
                            System.currentTimeMillis(),
                            w,
                            // A failed or skipped fire call yields null rather than an empty
                            // list; the latter would cache a false negative.
                            firesFailed[0] ? null : firesResult.get(),
                            doWeather && !weatherFailed[0], doFires && !firesFailed[0]);
                    // The cache write is queued behind other executor work. Delivery does not wait
                    // for it.
                    executor.execute(() -> saveToCache(data));
                    deliver(generation, data, false, listener);
                    return;
                }
                // Every requested part failed: nothing to deliver.
                mainHandler.post(() -> {
                    // The error is generation-checked like a delivery, so a superseded fetch stays
                    // silent.
                    if (generation == fetchGeneration.get()) {
                        listener.onAlertsError(sourceId, "Weather and fire data unavailable");
                    }
                });
            };

            // Total route distance
            double totalKm = 0;
            for (int i = 1; i < pts.size(); i++) {
                GpxPoint a = pts.get(i - 1), b = pts.get(i);
                totalKm += distKm(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            }

            // This empty result is delivered but never cached.
            if (!doWeather && !doFires) {
                // Nothing was asked for - still deliver, so any displayed data from
                // the previous fetch is replaced.
                deliver(generation, new AlertsData(sourceId, routeKey, title, isNavigation,
                        System.currentTimeMillis(), null, null, false, false), false, listener);
                return;
            }

            if (doWeather) {
                weatherService.fetchRouteWeather(pts, totalKm, checkpointIntervalKm,
                    new RouteWeatherService.RouteWeatherCallback() {
                        @Override public void onWeatherReady(List<RouteWeatherService.RouteWeatherCheckpoint> w) {
                            // Callbacks may arrive on any thread. The lock pairs these flag writes
                            // with the check in combineIfReady.
                            synchronized (lock) { weatherResult.set(w); weatherDone[0] = true; }
                            combineIfReady.run();
                        }
                        @Override public void onError(String msg) {
                            Log.w(TAG, "Weather failed: " + msg);
                            synchronized (lock) { weatherFailed[0] = true; weatherDone[0] = true; }
                            combineIfReady.run();
                        }
                    });
            }

            if (doFires) {
                fireService.fetchRouteFires(pts, new RouteFireService.RouteFireCallback() {
                    @Override public void onFiresReady(List<RouteFireService.FireDetection> f) {
                        synchronized (lock) { firesResult.set(f); firesDone[0] = true; }
                        combineIfReady.run();
                    }
                    @Override public void onError(String msg) {
                        Log.w(TAG, "Fires failed: " + msg);
                        synchronized (lock) { firesFailed[0] = true; firesDone[0] = true; }
                        combineIfReady.run();
                    }
                });
            }
        });
    }

    /** Deliver the results (generation-checked) and hand them to the current holder. */
    private void deliver(int generation, AlertsData data, boolean fromCache,
                         @NonNull AlertsListener listener) {
        mainHandler.post(() -> {
            // A fetch superseded by a newer one or by clearCurrent() is dropped.
            if (generation != fetchGeneration.get()) return;
            // Restricted at the last moment: the user may have toggled a part while
            // this was on the way.
            AlertsData restricted = current = data.restrictedTo(parts);
            listener.onAlertsReady(restricted, fromCache);
        });
    }

    // ── Route key ────────────────────────────────────────────────────

    /**
     * Derives a deterministic key from the route's total length, its point count
     * and up to 10 evenly-spaced sample coordinates. Two re-imports of the same
     * GPX file will hit the cache correctly.
     */
    private static String computeRouteKey(List<GpxPoint> pts) {
        double totalKm = 0;
        int    n       = pts.size();
        for (int i = 1; i < n; i++) {
            GpxPoint a = pts.get(i - 1), b = pts.get(i);
            totalKm += distKm(a.getLat(), a.getLon(), b.getLat(), b.getLon());
        }
        int  samples = Math.min(10, n);
        // FNV-1a-style mixing: XOR each value in, then multiply by the 64-bit FNV prime.
        long h = 1469598103934665603L; // FNV-1a 64-bit offset basis
        for (int i = 0; i < samples; i++) {
            // Spreads the samples from first to last point. For n = 25 and 10 samples, the indices
            // are 0, 2, 5, 8, 10, 13, 16, 18, 21, 24. Math.max avoids dividing by zero when only
            // one sample is taken.
            int      idx = (int)((long) i * (n - 1) / Math.max(1, samples - 1));
            GpxPoint p   = pts.get(idx);
            // Coordinates are rounded to 1e-4 degrees, about 11 m of latitude, so tiny float
            // differences still give the same key.
            h ^= Math.round(p.getLat() * 10_000);
            h *= 1099511628211L;   // prime
            h ^= Math.round(p.getLon() * 10_000);
            h *= 1099511628211L;
        }
        h ^= n;                          h *= 1099511628211L;
        // Length is rounded to 0.1 km.
        h ^= Math.round(totalKm * 10);   h *= 1099511628211L;
        return String.format(Locale.US, "ra_%016x", h);
    }

    private static double distKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        // Equirectangular approximation: longitude is shortened by the cosine of the mean
        // latitude. 6371 is the mean Earth radius in km.
        double dLon = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return 6371.0 * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    // ── Cache ────────────────────────────────────────────────────────

    private File cacheFileFor(String routeKey) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        return new File(dir, routeKey + ".json");
    }

    @Nullable
    private AlertsData loadFromCache(@NonNull String routeKey,
                                     @Nullable String sourceId,
                                     @Nullable String title,
                                     boolean isNavigation) {
        File f = cacheFileFor(routeKey);
        if (!f.exists()) return null;
        try (FileInputStream fis = new FileInputStream(f)) {
            // One read into a buffer sized from the file length, cast to int.
            byte[] buf = new byte[(int) f.length()];
            int n = fis.read(buf);
            // An empty file counts as a miss.
            if (n <= 0) return null;
            JSONObject root = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
            // A file with another version is ignored but kept. It goes when overwritten or swept.
            if (root.optInt("version", 0) != CACHE_VERSION) return null;
            long fetchedAt = root.optLong("fetchedAt", 0);
            if (System.currentTimeMillis() - fetchedAt > CACHE_TTL_MS) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
                return null;
            }
            List<RouteWeatherService.RouteWeatherCheckpoint> weather = new ArrayList<>();
            JSONArray wArr = root.optJSONArray("weather");
            if (wArr != null) {
                for (int i = 0; i < wArr.length(); i++)
                    weather.add(RouteWeatherService.RouteWeatherCheckpoint.fromJson(wArr.getJSONObject(i)));
            }
            // A file that records no part is treated as covering both.
            boolean weatherOn = root.optBoolean("weatherOn", true);
            boolean firesOn   = root.optBoolean("firesOn", true);

            List<RouteFireService.FireDetection> fires = null;
            // "fires" key present (even as empty array) means fire data was fetched and
            // cached. Absent key means it wasn't available.
            if (root.has("fires")) {
                fires = new ArrayList<>();
                JSONArray fArr = root.getJSONArray("fires");
                for (int i = 0; i < fArr.length(); i++)
                    fires.add(RouteFireService.FireDetection.fromJson(fArr.getJSONObject(i)));
            }
            return new AlertsData(sourceId, routeKey, title, isNavigation, fetchedAt, weather, fires,
                    weatherOn, firesOn);
        } catch (Exception e) {
            Log.w(TAG, "Cache read failed for " + routeKey + ": " + e.getMessage());
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            return null;
        }
    }

    private void saveToCache(@NonNull AlertsData data) {
        try {
            JSONObject root = new JSONObject();
            // These key names must match the ones loadFromCache reads.
            root.put("version",   CACHE_VERSION);
            root.put("fetchedAt", data.fetchedAtMs);
            root.put("weatherOn", data.weatherOn);
            root.put("firesOn",   data.firesOn);
            JSONArray wArr = new JSONArray();
            if (data.weather != null)
                for (RouteWeatherService.RouteWeatherCheckpoint w : data.weather) wArr.put(w.toJson());
            root.put("weather", wArr);
            // Mark fires as attempted (even if empty) so stale "not queried" reading
            // is distinguishable from a genuine zero-fire result.
            if (data.fires != null) {
                JSONArray fArr = new JSONArray();
                for (RouteFireService.FireDetection f : data.fires) fArr.put(f.toJson());
                root.put("fires", fArr);
            }
            File f = cacheFileFor(data.routeKey);
            // Overwrites any earlier file for the same route key.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "Cache write failed: " + e.getMessage());
        }
    }

    /** Removes cache files older than {@link #CACHE_SWEEP_MS}. Called once at startup. */
    private void sweepOldCacheFiles() {
        try {
            File dir = new File(context.getCacheDir(), CACHE_DIR);
            File[] files = dir.listFiles();
            if (files == null) return;
            long cutoff = System.currentTimeMillis() - CACHE_SWEEP_MS;
            for (File f : files) {
                // Uses file modification time, which saveToCache updates on every write.
                if (f.lastModified() < cutoff) //noinspection ResultOfMethodCallIgnored
                    f.delete();
            }
        } catch (Exception ignored) {}
    }

    /** Releases the background thread. */
    public void shutdown() {
        // Interrupts the running task and drops queued ones, including pending cache writes.
        executor.shutdownNow();
    }
}
