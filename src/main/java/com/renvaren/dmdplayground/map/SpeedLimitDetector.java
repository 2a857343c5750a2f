/*
 * Turns GPS fixes into a debounced speed-limit reading and a nearby place name using offline map
 * files, and separately profiles a planned route's speed limits. Location updates and route scans
 * are posted to a private HandlerThread, which owns all detection state and the cache of open map
 * readers; live results go back to the listener through the main looper, while scan results go to
 * their own listener on the background thread. For a fix, ways near the position are read, the
 * best road is chosen with sticky, bridge/layer and link penalties, and its maxspeed is resolved
 * for the travel direction; the result is accepted only after enough hits on the same road, with
 * stricter gates for downgrades. The route scan samples the polyline about every 45 m, picks roads
 * by geometry and bearing instead of stickiness, and keeps only the points where the limit
 * changes. onDestroy must be the last call: it stops the thread and closes the readers.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.SafeMapFileReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.PointOfInterest;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Detects speed limits from OSM map data AND geographic region identification.
 * Uses offline .map files to query way data for speed limit and geographic strategies.
 * Uses offline .map data to find nearest POI (places) for location names.
 */
public class SpeedLimitDetector {

    private static final String TAG = "SpeedLimit";
    private static final boolean DEBUG_VERBOSE = false;

    // ── Debounce parameters ──────────────────────────────────────────────────────
    // GPS noise near same position: cache position/result for this distance.
    private static final double CACHE_DIST_M             = 10.0;
    // How long a cached result may be reused near the same position.
    private static final long   CACHE_TTL_MS             = 2500L;
    /**
     * Minimum gap between two map reads on the live path; a fix arriving sooner is dropped, not
     * queued, unless the position cache answers it first.
     */
    private static final long   MIN_READ_INTERVAL_MS     = 1000L;
    // Require N consecutive "same road" candidates before accepting a changed road id.
    private static final int    REQUIRED_ROAD_HITS       = 3;
    // Minimum movement between counted road hits so stationary jitter cannot confirm roads.
    private static final double MIN_DISTANCE_BETWEEN_HITS_M = 5.0;

    // ── Downgrade / upgrade protection ─────────────────────────────────────────
    // A "downgrade" is a transition to an inferior source or a much lower limit.
    // It needs significantly stronger evidence before we accept it.
    private static final int    REQUIRED_ROAD_HITS_DOWNGRADE_SOFT = 5;
    /**
     * Hit count for a hard downgrade, such as from a tagged maxspeed to no road at all; soft
     * downgrades need 5 hits and normal changes 3.
     */
    private static final int    REQUIRED_ROAD_HITS_DOWNGRADE_HARD = 7;
    /**
     * Paired with the soft hit count: both the 5 hits and this time since the candidate first
     * appeared must be reached.
     */
    private static final long   SOFT_DOWNGRADE_MIN_MS           = 2500L; // must also wait ≥ 2.5 s
    /**
     * Time gate for HARD_DOWNGRADE, measured from pendingFirstSeenMs like the soft one.
     */
    private static final long   FALLBACK_DOWNGRADE_MIN_MS       = 5000L; // hard downgrades must wait ≥ 5 s
    // A drop of 30+ km/h counts as a soft downgrade.
    private static final int    VALUE_DOWNGRADE_THRESHOLD_KMH    = 30;

    // Source trust tiers for downgrade classification.
    private static final int TRUST_UNKNOWN         = 0;
    /**
     * Tiers are compared numerically in classifyTransition, so their order matters: moving to a
     * lower number is a trust loss. TRUST_NONE covers the plain "fallback" source used when no
     * road was found.
     */
    private static final int TRUST_NONE            = 1;
    private static final int TRUST_HIGHWAY_FALLBACK = 2;
    /**
     * Only the exact source string "maxspeed" earns this tier.
     */
    private static final int TRUST_MAXSPEED        = 3;

    // ── Road-identity / elevation parameters ────────────────────────────────────
    // Penalty for a candidate whose bridge/tunnel/layer status differs from the
    // currently confirmed road's.
    private static final double BRIDGE_LAYER_PENALTY_M = 80.0;

    /**
     * Candidates must lie within this distance of the query point; candidateAt applies it to scan
     * samples too, even though their tile read window is 1.8 times wider.
     */
    private static final double ROAD_SEARCH_RADIUS_M          = 15.0;

    // ── Intersection tie-breaker parameters ─────────────────────────────────
    private static final double LIVE_LINK_PENALTY_M          = 6.0;

    // ── Route-scan (stride-based change-point detection) ────────────────────
    private static final double SCAN_STRIDE_M                = 45.0;
    /**
     * Minimum cumulative distance between emitted change points. Every sample except the final
     * vertex lies at least SCAN_STRIDE_M past the previous one, so with non-decreasing cumDistM
     * this can only suppress a change found at the final vertex.
     */
    private static final double SCAN_MIN_SPACING_M           = 40.0;
    /**
     * A way whose nearest segment differs from the route bearing by more than this, after folding
     * opposite directions together, counts as running across the route.
     */
    private static final double SCAN_BEARING_ALIGN_DEG       = 50.0;
    /**
     * Far larger than any aligned candidate's score, which stays within a few tens of metres, so a
     * misaligned way only wins when nothing aligned is near.
     */
    private static final double SCAN_BEARING_MISALIGN_PENALTY_M = 1000.0;
    /**
     * Distance along the route to the back and ahead probe points used to test how well a way
     * follows the route.
     */
    private static final double SCAN_FIT_PROBE_M             = 12.0;
    /**
     * Added to link ways (highway ending in _link) in scan scoring so the main road wins close
     * calls.
     */
    private static final double SCAN_LINK_PENALTY_M          = 3.0;
    /**
     * Caps map queries per scan; since samples are at least 45 m apart, this covers roughly 67 km
     * of route before the loop stops and a warning is logged.
     */
    private static final int    SCAN_MAX_SAMPLES             = 1500;

    /** One-time route scan call-back: change points posted on the background thread. */
    public interface SpeedLimitScanListener {
        /**
         * Called once per scan on the background thread with four parallel arrays of equal length,
         * one entry per change point; they are empty when the input route was unusable.
         */
        void onScanned(String routeId, double[] cumDistM, double[] lat, double[] lon, int[] kmh);
    }

    /**
     * Subtracted from the effective distance of the way whose road id equals the confirmed one, so
     * the current road keeps winning against small position jitter.
     */
    private static final double STICKY_ROAD_BONUS_M          = 4.5;
    /**
     * POIs farther than this from the fix are skipped even when the tile read returned them.
     */
    private static final double PLACE_SEARCH_RADIUS_M        = 5000.0;
    /**
     * Radius used to choose the zoom-14 tile range read for place POIs.
     */
    private static final double PLACE_READ_RADIUS_M          = 2250.0;
    /**
     * Moving at least this far from the last place lookup makes the place cache stale.
     */
    private static final double PLACE_REFRESH_DIST_M         = 1000.0;
    /**
     * Place lookups are also redone after two minutes without movement.
     */
    private static final long   PLACE_CACHE_TTL_MS           = 120_000L;

    /**
     * Captures the first run of one to three digits; for example "50;30" yields 50.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d{1,3})");

    private final Context context;
    /**
     * Queried on every map lookup, so the set of map files may change at run time; readers for
     * dropped sources are closed in getRelevantReaders.
     */
    private final Supplier<List<MapFileTileSource>> tileSourcesSupplier;
    /**
     * Used by postResult to deliver live results on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both are cleared by onDestroy; callers copy backgroundHandler into a local first so the null
     * check and the post use the same value.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    // ── Detection state, only written/read on the background thread ──────────────
    private int    cachedLimitKmh       = -1;
    /**
     * Source of the confirmed limit: "maxspeed", "fallback-highway-<type>", "fallback", or
     * "unknown" before any confirmation.
     */
    private String cachedSource         = "unknown";
    /**
     * Becomes true at the first confirmation and is not reset anywhere; until then each map read
     * that does not confirm posts an unknown result.
     */
    private boolean cachedConfirmed     = false;
    /**
     * Position and time of the last confirmation; together with a positive cachedLimitKmh they
     * form the 10 m / 2.5 s reuse cache.
     */
    private double cachedLat            = Double.NaN;
    private double cachedLon            = Double.NaN;
    private long   cachedAtMs           = 0L;
    /**
     * Time of the last map read, used by the one-second throttle.
     */
    private long   lastReadAtMs         = 0L;
    private String cachedRoadName       = null;
    private String cachedRoadRef        = null;
    private String cachedHighway        = null;
    private String cachedTracktype      = null;
    private String cachedSurface        = null;
    /**
     * Road id of the pending candidate, or null when the last read found no road.
     */
    private String lastDetectedRoadId   = null;
    /**
     * Counts reads of the same candidate taken at least 5 m apart; reset to 1 whenever the
     * candidate changes.
     */
    private int    consecutiveRoadHits  = 0;
    /**
     * Position of the last counted hit, the reference for the 5 m movement check.
     */
    private double lastHitLat           = Double.NaN;
    private double lastHitLon           = Double.NaN;
    /**
     * Pending fields hold the latest reading of the candidate road and are copied into the cached
     * fields on confirmation.
     */
    private int    pendingLimitKmh      = -1;
    private String pendingSource        = "unknown";
    private String pendingRoadName      = null;
    private String pendingRoadRef       = null;
    private String pendingHighway       = null;
    private String pendingTracktype     = null;
    private String pendingSurface       = null;
    // Timestamp when the current candidate road first appeared (for time-based gating)
    private long   pendingFirstSeenMs   = 0L;
    // Remember the confirmed road's canonical id + physical attributes for sticky preference.
    private String  confirmedRoadId        = null;
    /**
     * Physical attributes of the confirmed road, used by bestRoadLive's bridge/tunnel/layer
     * penalties; before any confirmation they describe a flat ground-level road.
     */
    private boolean confirmedRoadIsBridge  = false;
    private boolean confirmedRoadIsTunnel  = false;
    private int     confirmedRoadLayer     = 0;

    /**
     * Nearest ranked place name and type, plus where and when they were looked up; name and type
     * become null when a lookup finds no place.
     */
    private String cachedPlaceName      = null;
    private String cachedPlaceType      = null;
    private double cachedPlaceLat       = Double.NaN;
    private double cachedPlaceLon       = Double.NaN;
    private long   cachedPlaceAtMs      = 0L;

    /**
     * Open readers keyed by tile-source identity, owned here and touched only on the background
     * thread; entries are closed when their source stops being supplied and in onDestroy.
     */
    private final java.util.Map<MapFileTileSource, SafeMapFileReader> readerCache = new IdentityHashMap<>();
    /**
     * Written by the thread calling onDestroy and read on the background thread, so queued work
     * and long scans stop early.
     */
    private volatile boolean shuttingDown = false;
    private ResultListener resultListener;
    private SpeedLimitResult lastPosted;

    /**
     * Replacing or clearing the listener also affects results already posted but not yet
     * delivered, because postResult reads the field again on the main thread.
     */
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Starts the background thread immediately, so every instance needs a matching onDestroy.
     */
    public SpeedLimitDetector(Context context,
                              Supplier<List<MapFileTileSource>> tileSourcesSupplier) {
        this.context = context.getApplicationContext();
        this.tileSourcesSupplier = tileSourcesSupplier;
        backgroundThread = new HandlerThread("SpeedLimitDetector");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void onDestroy() {
        // Set first so tasks still queued return without doing work.
        shuttingDown = true;
        if (backgroundThread != null) {
            Handler handler = backgroundHandler;
            if (handler != null) {
                // Runs on the background thread, which owns the readers, after any earlier queued
                // tasks have returned.
                handler.post(() -> {
                    for (SafeMapFileReader reader : readerCache.values()) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                    readerCache.clear();
                });
            }
            // quitSafely still delivers messages already due, including the close task above.
            backgroundThread.quitSafely();
            // With the handler nulled, later location updates and scan requests return silently.
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Feed a new GPS position + travel bearing.
     * @param bearingDeg travel bearing from the GPS fix, or NaN if unavailable.
     *        Used directionally: the travel direction selects which one-way side when
     *        OSM splits the maxspeed tag into maxspeed:forward / maxspeed:backward.
     */
    public void onLocationUpdate(double lat, double lon, float bearingDeg) {
        // The fix is queued, not handled inline; fixes are processed in order on the background
        // thread, and a NaN bearing makes directional maxspeed pick the lower value.
        Handler handler = backgroundHandler;
        if (handler == null) return;
        handler.post(() -> computeSpeedLimit(lat, lon, bearingDeg));
    }

    /** Overload without bearing info. */
    public void onLocationUpdate(double lat, double lon) {
        onLocationUpdate(lat, lon, Float.NaN);
    }

    // ══════════════════════════════════════════════════════════════════════════════
    //  Route scan — read the speed limit along a planned route once and build a
    //  change-only profile.  Separate from the live GPS path: it reads
    //  straight from the .map files (no GPS fix needed, no hit-gating, no debounce).
    // ══════════════════════════════════════════════════════════════════════════════

    /**
     * Scan a route for speed-limit changes.  Walks the planned geometry at
     * {@link #SCAN_STRIDE_M} stride, querying the same way/maxspeed resolution the
     * live path uses, and passes a change-only profile — (cumDistM, lat, lon, kmh) at
     * the points where the limit changes — to {@code listener} on the background thread.
     *
     * Silent: never touches resultListener or the live-path state.
     */
    public void scanRouteForSpeedLimits(String routeId,
                                        double[] routeLatArr, double[] routeLonArr,
                                        double[] routeCumDistM,
                                        SpeedLimitScanListener listener) {
        // The route arrays are not copied here; they are read later on the background thread, so
        // the caller must leave them unchanged.
        Handler handler = backgroundHandler;
        if (handler == null || listener == null) return;
        handler.post(() -> doScanRouteForSpeedLimits(
                routeId, routeLatArr, routeLonArr, routeCumDistM, listener));
    }

    /**
     * Runs on the background thread; invalid input still calls the listener with empty arrays,
     * while a shutdown before or during the scan skips the call.
     */
    private void doScanRouteForSpeedLimits(String routeId,
                                           double[] lat, double[] lon,
                                           double[] cumDistM,
                                           SpeedLimitScanListener listener) {
        if (shuttingDown) return;

        // querySpeedLimitKmh reads the map files for every sample, and the shutdown check is
        // polled before each vertex.
        ScanChangePoints result = scanChangePoints(lat, lon, cumDistM,
                this::querySpeedLimitKmh, () -> shuttingDown);
        if (result == null) return;   // shut down mid-scan
        listener.onScanned(routeId, result.cumDistM, result.lat, result.lon, result.kmh);
    }

    /**
     * Stride along the polyline at {@link #SCAN_STRIDE_M}, query the limit at each
     * sample, and emit change points.  {@code kmhAt} is the live-path-equivalent
     * query (road + bearing known → scan probe).
     *
     * Suppression rules: accepted changes must be ≥ {@link #SCAN_MIN_SPACING_M}
     * apart, −1 samples are carried forward (never emit a "limit removed"), and
     * the first accepted sample is always emitted (needed as the start marker).
     */
    static ScanChangePoints scanChangePoints(double[] lat, double[] lon, double[] cumDistM,
                                             LimitAt kmhAt, BooleanSupplier shutdownCheck) {
        // Invalid or mismatched input gives empty arrays rather than null; null is reserved for
        // cancellation.
        final int n = lat == null ? 0 : lat.length;
        if (n < 2 || lon == null || cumDistM == null) {
            return new ScanChangePoints(new double[0], new double[0], new double[0], new int[0]);
        }
        if (lon.length != n || cumDistM.length != n) {
            return new ScanChangePoints(new double[0], new double[0], new double[0], new int[0]);
        }

        List<Double> oC = new ArrayList<>();
        List<Double> oL = new ArrayList<>();
        List<Double> oO = new ArrayList<>();
        List<Integer> oK = new ArrayList<>();

        // nextSampleD is the cumulative distance the next sample must reach; lastKmh -1 means no
        // limit known yet, which also exempts the first emission from the spacing rule.
        double nextSampleD = 0.0;
        double lastChangeD = -1e9;
        int    lastKmh     = -1;

        int sampleCount = 0;
        int vi = 0;
        // Samples are vertices, not interpolated points: a vertex is sampled once its distance
        // reaches nextSampleD, so with vertices at 0, 30, 50 and 120 m samples fall at 0, 50 and
        // 120 m. The final vertex is sampled unless the cap is hit first.
        while (vi < n && sampleCount < SCAN_MAX_SAMPLES) {
            if (shutdownCheck.getAsBoolean()) return null;   // signal cancelled
            final double dist = cumDistM[vi];
            if (dist < nextSampleD && vi != n - 1) { vi++; continue; }
            nextSampleD = dist + SCAN_STRIDE_M;
            sampleCount++;

            final float bearingDeg;
            // Bearing of the segment leaving this vertex, or for the last vertex the segment
            // arriving at it.
            if (vi + 1 < n) {
                bearingDeg = (float) bearingDeg(lat[vi], lon[vi], lat[vi + 1], lon[vi + 1]);
            } else if (vi > 0) {
                bearingDeg = (float) bearingDeg(lat[vi - 1], lon[vi - 1], lat[vi], lon[vi]);
            } else {
                bearingDeg = Float.NaN;
            }

            // Probe points 12 m behind and ahead along the route; either is null near the route
            // ends, for example the back probe at the first sample.
            double[] behind = pointAlong(lat, lon, cumDistM, vi, dist - SCAN_FIT_PROBE_M);
            double[] ahead  = pointAlong(lat, lon, cumDistM, vi, dist + SCAN_FIT_PROBE_M);
            ScanProbe probe = new ScanProbe(bearingDeg, behind, ahead);

            // -1 means unknown
            int kmh = kmhAt.kmh(lat[vi], lon[vi], probe);
            // vi now points past the sample, so the sampled vertex is read back as vi - 1 below.
            vi++;

            if (kmh <= 0) continue;   // unknown — carry forward, never a removal
            if (kmh == lastKmh) continue;

            // suppress spacing violations, but keep suppressed value as next comparison base
            if (lastKmh >= 0 && (cumDistM[vi - 1] - lastChangeD) < SCAN_MIN_SPACING_M) {
                // Updating lastKmh here means a later sample with the same value emits nothing, so
                // the suppressed change is dropped rather than delayed.
                lastKmh = kmh;
                continue;
            }
            // The sampled vertex itself is recorded as the change location. Example: samples of
            // 50, -1, 50 and 80 km/h emit 50 at the first sample and 80 at the fourth.
            oC.add(cumDistM[vi - 1]);
            oL.add(lat[vi - 1]);
            oO.add(lon[vi - 1]);
            oK.add(kmh);
            lastChangeD = cumDistM[vi - 1];
            lastKmh     = kmh;
        }
        // Reaching the cap ends the loop early; the change points found so far are still returned.
        if (sampleCount >= SCAN_MAX_SAMPLES) {
            Log.w(TAG, "Speed-limit scan hit sample cap (" + SCAN_MAX_SAMPLES +
                    ") — coverage is partial.");
        }

        // A shutdown during the final query still discards the whole result.
        if (shutdownCheck.getAsBoolean()) return null;

        // Unbox the lists into the parallel arrays the listener expects.
        double[] cd = new double[oC.size()];
        double[] cl = new double[oL.size()];
        double[] co = new double[oO.size()];
        int[]    ck = new int[oK.size()];
        for (int i = 0; i < cd.length; i++) {
            cd[i] = oC.get(i);
            cl[i] = oL.get(i);
            co[i] = oO.get(i);
            ck[i] = oK.get(i);
        }
        return new ScanChangePoints(cd, cl, co, ck);
    }

    /** Return an interpolated (lat, lon) at absolute cumulative distance targetD,
     *  starting the outward walk from index hint. Null when outside the polyline. */
    static double[] pointAlong(double[] lat, double[] lon, double[] cumDistM, int hint, double targetD) {
        // Targets outside the route's distance range give null; a target equal to the final
        // distance returns the last vertex.
        int n = cumDistM.length;
        if (targetD < cumDistM[0] || targetD > cumDistM[n - 1]) return null;

        // walk outward
        int i = hint;
        while (i > 0 && cumDistM[i] > targetD) i--;
        while (i < n - 1 && cumDistM[i + 1] < targetD) i++;

        // at the last vertex — return it
        if (i >= n - 1) return new double[]{lat[n - 1], lon[n - 1]};

        // Walk example: cumDistM {0, 10, 30}, hint 2, target 18 stops at i = 1; span 20 gives frac
        // 0.4, so the point lies 40% of the way from vertex 1 to vertex 2.
        double span = cumDistM[i + 1] - cumDistM[i];
        // A zero-length segment from a repeated vertex yields its start point instead of dividing
        // by zero.
        double frac = span > 1e-9 ? (targetD - cumDistM[i]) / span : 0.0;
        if (frac < 0) frac = 0; else if (frac > 1) frac = 1;
        // Latitude and longitude are interpolated linearly in degrees.
        return new double[] {
                lat[i] + frac * (lat[i + 1] - lat[i]),
                lon[i] + frac * (lon[i + 1] - lon[i])
        };
    }

    /** Resolve a sample's limit via the same way/directional-maxspeed logic as the
     *  live path.  No place lookup — returns -1 for unknown/none. */
    private int querySpeedLimitKmh(double lat, double lon, ScanProbe probe) {
        // A probe is passed, so the scan selector chooses the road; roads with only a highway
        // fallback return -1, the same as no road.
        RoadLimitResult rlr = trySpeedLimitFromOfflineMap(lat, lon, probe.bearingDeg, probe);
        return rlr != null && rlr.limitKmh > 0 ? rlr.limitKmh : -1;
    }

    /**
     * Per-sample resolver for scanChangePoints; returns a positive km/h value, or a value of 0 or
     * below for unknown.
     */
    interface LimitAt {
        int kmh(double lat, double lon, ScanProbe p);
    }

    /**
     * Route-derived context for one scan sample: the local route bearing and the points 12 m
     * behind and ahead, either of which may be null.
     */
    static final class ScanProbe {
        final float bearingDeg;
        final double[] back;
        final double[] ahead;
        ScanProbe(float bearingDeg, double[] back, double[] ahead) {
            this.bearingDeg = bearingDeg;
            this.back = back;
            this.ahead = ahead;
        }
    }

    /**
     * Change-point profile as four parallel arrays of equal length, in route order.
     */
    static final class ScanChangePoints {
        final double[] cumDistM;
        final double[] lat;
        final double[] lon;
        final int[] kmh;
        ScanChangePoints(double[] cd, double[] la, double[] lo, int[] k) {
            cumDistM = cd; lat = la; lon = lo; kmh = k;
        }
    }

    /** Initial bearing from (lat1,lon1) to (lat2,lon2) in degrees [0, 360). */
    private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle initial bearing: for two points on the equator with the second to the east,
        // y = sin(dLon) and x = 0, which gives 90°.
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dLam = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLam) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                 - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLam);
        // atan2 returns (-180, 180]; adding 360 and taking the remainder maps it into [0, 360).
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    // ══════════════════════════════════════════════════════════════════════════════
    //  BACKGROUND THREAD — the code below runs on backgroundHandler's thread
    // ══════════════════════════════════════════════════════════════════════════════

    private void computeSpeedLimit(double lat, double lon, float bearingDeg) {
        // Runs on the background thread for each queued fix; after shutdown it returns without
        // posting.
        if (shuttingDown) return;
        long now = System.currentTimeMillis();

        // A cache hit needs a confirmed positive limit, a fix within 10 m of where it was
        // confirmed and at most 2.5 s since then; a confirmed fallback (-1) is never served from
        // here.
        if (cachedLimitKmh > 0 && !Double.isNaN(cachedLat)) {
            double cacheDist = haversineM(cachedLat, cachedLon, lat, lon);
            boolean cacheFresh = (now - cachedAtMs) <= CACHE_TTL_MS;
            if (cacheFresh && cacheDist <= CACHE_DIST_M) {
                // A cache hit skips the map read entirely and posts only when the place lookup is
                // stale.
                maybePostFromCache(lat, lon, now);
                return;
            }
        }

        // Throttle reads to one per second; a fix inside that window is dropped with no result
        // posted.
        if (now - lastReadAtMs < MIN_READ_INTERVAL_MS) return;
        lastReadAtMs = now;

        // Live query: no probe, so bestRoadLive chooses the road and the GPS bearing picks forward
        // or backward maxspeed.
        RoadLimitResult road = trySpeedLimitFromOfflineMap(lat, lon, bearingDeg, null);
        // No road gives source "fallback" and a null road id; a road without a usable maxspeed
        // arrives with -1 and a "fallback-highway-" source.
        boolean gotRealRoad = (road != null);
        String roadId = gotRealRoad ? road.roadId : null;
        int newKmh = gotRealRoad ? road.limitKmh : -1;
        String newSource = gotRealRoad ? road.source : "fallback";
        String newRoadName = gotRealRoad ? road.roadName : null;
        String newRoadRef = gotRealRoad ? road.roadRef : null;
        String newHighway = gotRealRoad ? road.highway : null;
        String newTracktype = gotRealRoad ? road.tracktype : null;
        String newSurface = gotRealRoad ? road.surface : null;
        boolean newIsBridge = gotRealRoad && road.isBridge;
        boolean newIsTunnel = gotRealRoad && road.isTunnel;
        int     newLayer    = gotRealRoad ? road.layer : 0;

        long pendingElapsedMs;
        // A read on the same candidate counts as another hit only after moving 5 m from the last
        // counted hit; otherwise only its data are refreshed. Example: fixes at 0, 3 and 7 m along
        // a road give counts 1, 1 and 2.
        if (isSamePendingCandidate(roadId, newSource)) {
            double movedSinceHitM = haversineM(lastHitLat, lastHitLon, lat, lon);
            if (movedSinceHitM >= MIN_DISTANCE_BETWEEN_HITS_M) {
                consecutiveRoadHits++;
                lastHitLat = lat;
                lastHitLon = lon;
            }
            pendingLimitKmh  = newKmh;
            pendingSource    = newSource;
            pendingRoadName  = newRoadName;
            pendingRoadRef   = newRoadRef;
            pendingHighway   = newHighway;
            pendingTracktype = newTracktype;
            pendingSurface   = newSurface;
            // Elapsed time counts from the first read of this candidate, not from the last counted
            // hit.
            pendingElapsedMs = now - pendingFirstSeenMs;
        } else {
            // A different candidate restarts both the hit count and the timer.
            lastDetectedRoadId = roadId;
            consecutiveRoadHits = 1;
            lastHitLat = lat;
            lastHitLon = lon;
            pendingLimitKmh  = newKmh;
            pendingSource    = newSource;
            pendingRoadName  = newRoadName;
            pendingRoadRef   = newRoadRef;
            pendingHighway   = newHighway;
            pendingTracktype = newTracktype;
            pendingSurface   = newSurface;
            pendingFirstSeenMs = now;
            pendingElapsedMs = 0;
        }

        // ── Adaptive downgrade / upgrade gate ───────────────────────────────────
        // Classify this transition.  Upgrades and normal changes use the basic
        // REQUIRED_ROAD_HITS gate.  Downgrades (e.g. maxspeed → fallback-highway,
        // or a drastic numeric drop) require stronger evidence.
        TransitionSeverity severity =
                classifyTransition(cachedSource, cachedLimitKmh, newSource, newKmh);
        // Severity compares the confirmed values with this reading, so it is reassessed on every
        // read. Example: confirmed maxspeed 100 and new maxspeed 70 is a 30 km/h drop, so SOFT
        // needing 5 hits and 2.5 s; maxspeed to plain fallback is HARD needing 7 hits and 5 s.
        int requiredHits = requiredHitsForSeverity(severity);
        long minTimeForSeverity = timeRequiredForSeverity(severity);

        boolean isDowngrade = (severity != TransitionSeverity.NORMAL);

        // Both gates must pass; with reads at most once per second, a normal change needs at least
        // three reads spaced 5 m apart. Once passed, further reads of the same candidate usually
        // pass again, refreshing the cache position and time and posting again.
        if (consecutiveRoadHits >= requiredHits && pendingElapsedMs >= minTimeForSeverity) {
            if (isDowngrade) {
                Log.d(TAG, "  " + severity + " CONFIRMED after " + consecutiveRoadHits
                        + " hits / " + pendingElapsedMs + " ms: " + cachedSource + "=" + cachedLimitKmh
                        + " km/h → " + newSource + "=" + newKmh + " km/h");
            } else {
                Log.d(TAG, "  CONFIRMED after " + consecutiveRoadHits + " hits: "
                        + newSource + "=" + newKmh + " km/h");
            }
            // Confirmation copies the pending candidate even when it carries -1 from a highway
            // fallback or from no road; that result is still posted as confirmed.
            cachedLimitKmh  = pendingLimitKmh;
            cachedSource    = pendingSource;
            cachedConfirmed = true;
            cachedLat       = lat;
            cachedLon       = lon;
            cachedAtMs      = now;
            cachedRoadName  = pendingRoadName;
            cachedRoadRef   = pendingRoadRef;
            cachedHighway   = pendingHighway;
            cachedTracktype = pendingTracktype;
            cachedSurface  = pendingSurface;
            // Bridge, tunnel and layer come from this read, since the pending fields do not store
            // them.
            confirmedRoadId          = lastDetectedRoadId;
            confirmedRoadIsBridge    = newIsBridge;
            confirmedRoadIsTunnel    = newIsTunnel;
            confirmedRoadLayer       = newLayer;
            // The place is refreshed only when stale, then the result is posted with whatever
            // place is cached.
            updatePlaceCache(lat, lon, now);
            postResult(new SpeedLimitResult(cachedLimitKmh, cachedSource, true,
                    cachedRoadName, cachedRoadRef, cachedPlaceName, cachedPlaceType,
                    cachedHighway, cachedTracktype, cachedSurface));
        } else if (isDowngrade && cachedLimitKmh > 0) {
            // Blocked — keep showing the current confirmed limit until the
            // pending candidate gathers enough evidence.
            Log.d(TAG, "  " + severity + " BLOCKED: keeping " + cachedSource + "=" + cachedLimitKmh +
                    " km/h (pending " + newSource + "=" + newKmh +
                    " has " + consecutiveRoadHits + " hits / " + pendingElapsedMs + " ms, need "
                    + requiredHits + " / " + minTimeForSeverity + " ms)");
        }
        // Before the first confirmation, a read that does not confirm reports unknown to the
        // listener.
        if (!cachedConfirmed) {
            postResult(SpeedLimitResult.unknown());
        }
    }

    /**
     * Post a result from cache, but only when enough time or distance has elapsed
     * since the last place lookup; the place lookup is refreshed first.
     */
    private void maybePostFromCache(double lat, double lon, long now) {
        // These tests use > where updatePlaceCache uses >= and a negated <, so whenever this finds
        // the place stale, updatePlaceCache does too and performs a lookup.
        boolean placeStale = (now - cachedPlaceAtMs) > PLACE_CACHE_TTL_MS
                || Double.isNaN(cachedPlaceLat)
                || haversineM(cachedPlaceLat, cachedPlaceLon, lat, lon) > PLACE_REFRESH_DIST_M;
        // When the place is still fresh nothing is posted and the listener keeps its last result.
        if (placeStale) {
            updatePlaceCache(lat, lon, now);
            postResult(new SpeedLimitResult(cachedLimitKmh, cachedSource, true,
                    cachedRoadName, cachedRoadRef, cachedPlaceName, cachedPlaceType,
                    cachedHighway, cachedTracktype, cachedSurface));
        }
    }

    // ── MapsForge readers ──────────────────────────────────────────────────────────

    private List<SafeMapFileReader> getRelevantReaders(double lat, double lon) {
        // The supplier is asked on every call, so sources can be added or removed between lookups.
        List<MapFileTileSource> sources = tileSourcesSupplier.get();
        if (sources == null) sources = Collections.emptyList();

        // Close and drop readers whose tile source is no longer supplied.
        if (!readerCache.isEmpty()) {
            // Identity set, matching readerCache, so a reader is kept only if the same source
            // object is still supplied.
            Set<MapFileTileSource> chosen = Collections.newSetFromMap(new IdentityHashMap<>());
            chosen.addAll(sources);
            Iterator<java.util.Map.Entry<MapFileTileSource, SafeMapFileReader>> it = readerCache.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<MapFileTileSource, SafeMapFileReader> entry = it.next();
                if (!chosen.contains(entry.getKey())) {
                    try {
                        entry.getValue().close();
                    } catch (Exception ignored) {
                    }
                    it.remove();
                }
            }
        }

        // Pruning runs before this check so readers are closed even when no sources remain.
        if (sources.isEmpty()) return Collections.emptyList();

        GeoPoint point = new GeoPoint(lat, lon);
        List<SafeMapFileReader> selected = new ArrayList<>(2);
        for (MapFileTileSource source : sources) {
            // Only files whose bounding box contains the point are used; readers open lazily, and
            // a failed open is skipped and attempted again on a later call because nothing is
            // cached for it.
            if (source == null || source.getMapInfo() == null || source.getMapInfo().boundingBox == null) continue;
            if (!source.getMapInfo().boundingBox.contains(point)) continue;

            SafeMapFileReader reader = readerCache.get(source);
            if (reader == null) {
                reader = SafeMapFileReader.open(source);
                if (reader == null) continue;
                readerCache.put(source, reader);
            }
            selected.add(reader);
        }
        return selected;
    }

    // ── Speed limit from OSM map data ──────────────────────────────────────────────

    private static class RoadLimitResult {
        /**
         * limitKmh is -1 for highway fallbacks; source is "maxspeed" or "fallback-highway-<type>".
         */
        final int limitKmh;
        final String source;
        final String roadId;
        final String roadName;
        final String roadRef;
        final String highway;
        final String tracktype;
        final String surface;
        final boolean isBridge;
        final boolean isTunnel;
        final int     layer;

        RoadLimitResult(int limitKmh, String source, String roadId,
                        String roadName, String roadRef, String highway,
                        String tracktype, String surface,
                        boolean isBridge, boolean isTunnel, int layer) {
            this.limitKmh  = limitKmh;
            this.source    = source;
            this.roadId    = roadId;
            this.roadName  = roadName;
            this.roadRef   = roadRef;
            this.highway   = highway;
            this.tracktype = tracktype;
            this.surface   = surface;
            this.isBridge  = isBridge;
            this.isTunnel  = isTunnel;
            this.layer     = layer;
        }
    }

    /**
     * Shared by the live path (probe null) and the route scan (probe set); returns null when no
     * map covers the point, no road qualifies, or the lookup throws.
     */
    private RoadLimitResult trySpeedLimitFromOfflineMap(double lat, double lon, float bearingDeg,
                                                        ScanProbe probe) {
        List<SafeMapFileReader> readers = getRelevantReaders(lat, lon);
        if (readers.isEmpty()) return null;

        // Scan-sample queries read a wider window than live queries.
        double candidateSearchMeters = probe != null ? (ROAD_SEARCH_RADIUS_M * 1.8) : ROAD_SEARCH_RADIUS_M;

        try {
            // Ways from all covering files are merged, so one road may appear more than once;
            // selection keeps the lowest score either way.
            List<Way> ways = readWaysNear(readers, lat, lon, candidateSearchMeters);

            // Live queries use the sticky selector; scan queries use the probe/bearing
            // selector.  The bearing is then used on the selected road to pick
            // maxspeed:forward vs :backward.
            ClosestRoad road = probe != null ? bestRoadForScan(ways, lat, lon, probe) : bestRoadLive(ways, lat, lon);
            if (road == null) return null;

            // The bearing chooses between maxspeed:forward and :backward on the selected road.
            return resultFor(road, bearingDeg);

        } catch (Exception e) {
            // A failure is logged and treated as no road, which the live path counts as a
            // "fallback" reading.
            Log.w(TAG, "Map speed limit lookup failed: " + e.getMessage());
            return null;
        }
    }

    /** Scan-path speed-limit resolution — distance + probe + bearing disambiguation. */
    static int scanLimitKmh(List<Way> ways, double lat, double lon, ScanProbe probe) {
        // Resolves from ways already read, without touching the map files or the detector's state.
        ClosestRoad road = bestRoadForScan(ways, lat, lon, probe);
        RoadLimitResult rlr = road != null ? resultFor(road, probe.bearingDeg) : null;
        return rlr != null && rlr.limitKmh > 0 ? rlr.limitKmh : -1;
    }

    /**
     * A parseable maxspeed wins; a missing or unparseable one falls back to the highway type with
     * -1, and null is returned only when the highway value is blank.
     */
    private static RoadLimitResult resultFor(ClosestRoad road, float bearingDeg) {
        String highway   = road.highway;
        String roadName  = road.roadName;
        String roadRef   = road.roadRef;
        String tracktype = road.tracktype;
        String surface   = road.surface;
        String roadId    = buildRoadId(road.way, roadName, roadRef, highway);

        String rawValue = resolveDirectionalMaxspeed(
                road.maxspeed, road.maxspeedForward, road.maxspeedBackward,
                bearingDeg, road.waySegmentBearingDeg);
        if (rawValue != null) {
            int kmh = parseMaxSpeedValueKmh(rawValue);
            if (kmh > 0) {
                return new RoadLimitResult(kmh, "maxspeed", roadId, roadName, roadRef,
                        highway, tracktype, surface,
                        road.isBridge, road.isTunnel, road.layer);
            }
            // Falls through to the highway fallback below.
            Log.d(TAG, "  maxspeed tag present but unparseable: \"" + rawValue + "\"");
        }

        if (highway != null && !highway.trim().isEmpty()) {
            return new RoadLimitResult(-1, "fallback-highway-" + highway, roadId,
                    roadName, roadRef, highway, tracktype, surface,
                    road.isBridge, road.isTunnel, road.layer);
        }

        return null;
    }

    private static List<Way> readWaysNear(List<SafeMapFileReader> readers,
                                          double lat, double lon, double radiusMeters) {
        // Converts the radius to zoom-19 pixels and reads every tile overlapping the square around
        // the point.
        Frame f = new Frame(lat);
        double pPx = f.px(lon), pPy = f.py(lat);
        // Clamped to at least one pixel so a tiny radius still spans the point's tile.
        double radiusPixels = Math.max(1.0, radiusMeters / f.mpp);

        int minX = MercatorProjection.pixelXToTileX(pPx - radiusPixels, Frame.ZOOM);
        int maxX = MercatorProjection.pixelXToTileX(pPx + radiusPixels, Frame.ZOOM);
        int minY = MercatorProjection.pixelYToTileY(pPy - radiusPixels, Frame.ZOOM);
        int maxY = MercatorProjection.pixelYToTileY(pPy + radiusPixels, Frame.ZOOM);

        Tile poiUl = new Tile(minX, minY, Frame.ZOOM);
        Tile poiLr = new Tile(maxX, maxY, Frame.ZOOM);
        GeoPoint point = new GeoPoint(lat, lon);

        List<Way> all = new ArrayList<>();
        for (SafeMapFileReader reader : readers) {
            if (reader == null) continue;
            BoundingBox bb = reader.getBoundingBox();
            if (bb == null || !bb.contains(point)) continue;
            try {
                // A read error in one file is logged at verbose level and the remaining files are
                // still read.
                MapReadResult mrr = reader.readMapData(poiUl, poiLr);
                if (mrr != null && mrr.ways != null) {
                    all.addAll(mrr.ways);
                }
            } catch (Exception e) {
                Log.v(TAG, "Map read error: " + e.getMessage());
            }
        }
        return all;
    }

    /** Extract a single way's road metadata into a {@link ClosestRoad},
     *  or null if the way is untagged or beyond {@link #ROAD_SEARCH_RADIUS_M}. */
    private static ClosestRoad candidateAt(Way way, double lat, double lon, Frame f) {
        // Requires a highway tag; ways farther than 15 m from the point are dropped, on the scan
        // path as well.
        if (way == null || !hasHighwayTag(way.tags)) return null;
        double dist = f.distM(way, lat, lon);
        if (dist > ROAD_SEARCH_RADIUS_M) return null;

        String maxspeed   = null, maxspeedForward = null, maxspeedBackward = null;
        String highway    = null, roadName = null, roadRef = null;
        String tracktype  = null, surface  = null;
        boolean isBridge = false, isTunnel = false;
        int  layer  = 0;

        // A later tag overwrites an earlier one with the same key; name and ref keep only the part
        // before the first semicolon.
        for (Tag tag : way.tags) {
            if (tag == null || tag.key == null) continue;
            switch (tag.key) {
                case "maxspeed":          maxspeed = tag.value;          break;
                case "maxspeed:forward":   maxspeedForward = tag.value;   break;
                case "maxspeed:backward":  maxspeedBackward = tag.value;  break;
                case "highway":           highway = tag.value;           break;
                case "name":              roadName = firstRoadToken(tag.value); break;
                case "ref":               roadRef = firstRoadToken(tag.value);  break;
                case "tracktype":         tracktype = tag.value;         break;
                case "surface":           surface = tag.value;           break;
                // Any value other than "no", such as "yes" or "viaduct", marks the way as a
                // bridge; the same holds for tunnel.
                case "bridge":
                    if (tag.value != null && !"no".equalsIgnoreCase(tag.value)) isBridge = true;
                    break;
                case "tunnel":
                    if (tag.value != null && !"no".equalsIgnoreCase(tag.value)) isTunnel = true;
                    break;
                case "layer":
                    // A non-numeric layer keeps the previous value, which is 0 unless an earlier
                    // layer tag set one.
                    try { layer = Integer.parseInt(tag.value); } catch (Exception e) { /* keep 0 */ }
                    break;
            }
        }

        // Bearing of the way segment nearest the point, in the way's drawing direction, used later
        // to choose forward or backward maxspeed.
        double bearing = closestSegmentBearingDeg(
            f.px(lon), f.py(lat), way, f.mapSize);

        return new ClosestRoad(way, dist, highway, maxspeed,
                maxspeedForward, maxspeedBackward, bearing,
                roadName, roadRef, tracktype, surface,
                isBridge, isTunnel, layer);
    }

    /**
     * True for OSM link classes such as motorway_link.
     */
    private static boolean isLink(String highway) {
        return highway != null && highway.endsWith("_link");
    }

    /**
     * A candidate continues the confirmed road when its highway type matches and its ref or name
     * matches; unlike the road-id check, this also accepts a different map way of the same road.
     */
    private boolean continuesConfirmedRoad(ClosestRoad candidate) {
        return confirmedRoadId != null
                && cachedHighway != null
                && cachedHighway.equals(candidate.highway)
                && ((candidate.roadRef != null && candidate.roadRef.equals(cachedRoadRef))
                || (candidate.roadName != null && candidate.roadName.equals(cachedRoadName)));
    }

    // ── Live road selection (GPS position only, no probe) ────────────────────────
    private ClosestRoad bestRoadLive(List<Way> ways, double lat, double lon) {
        // One frame at the fix latitude serves all candidates.
        Frame f = new Frame(lat);

        // ── Sticky identity ──────────────────────────────────────────────────────────
        // The confirmed road gets a small distance bonus.  Candidates that do not
        // continue the confirmed road are penalised when their bridge/tunnel/layer
        // status differs from it, and links are penalised while on a non-link road.
        boolean confirmedNonBridge = !confirmedRoadIsBridge && !confirmedRoadIsTunnel && confirmedRoadLayer == 0;
        // On a flat confirmed road, a bridge, tunnel or layered candidate that does not continue
        // it gets +80 m: a bridge 3 m away scores 83 against a ground road 8 m away, so the ground
        // road wins. Before any confirmation these fields read as flat, so the penalty applies
        // then too.
        boolean penalizeElevated = confirmedNonBridge;
        // Links get the 6 m penalty only while the cached road is a known non-link.
        boolean preferNonLink = cachedHighway != null && !isLink(cachedHighway);

        ClosestRoad best   = null;
        double    bestEff  = Double.MAX_VALUE;

        for (Way way : ways) {
            ClosestRoad c = candidateAt(way, lat, lon, f);
            if (c == null) continue;

            double effectiveDist = c.distanceMeters;
            if (!continuesConfirmedRoad(c)) {
                if (penalizeElevated && (c.isBridge || c.isTunnel || c.layer != 0)) {
                    effectiveDist += BRIDGE_LAYER_PENALTY_M;
                }
                // On a bridge, any non-bridge candidate at layer 0, including a tunnel at layer 0,
                // gets +80 m; a candidate with a nonzero layer is not penalised by this rule.
                if (confirmedRoadIsBridge && !c.isBridge && c.layer == 0) {
                    effectiveDist += BRIDGE_LAYER_PENALTY_M;
                }
            }
            if (preferNonLink && isLink(c.highway)) {
                effectiveDist += LIVE_LINK_PENALTY_M;
            }
            String stableId = buildRoadId(c.way, c.roadName, c.roadRef, c.highway);
            // The sticky bonus needs the exact id, which includes the way's first node, so it
            // favours the same map way.
            if (confirmedRoadId != null && confirmedRoadId.equals(stableId)) {
                effectiveDist -= STICKY_ROAD_BONUS_M;
            }
            // Strict comparison keeps the first of equally scored ways.
            if (effectiveDist < bestEff) {
                bestEff = effectiveDist;
                best    = c;
            }
        }

        return best;
    }

    // ── Scan road selection (geometry + bearing probe, zero GPS noise) ───────────
    //
    // Inputs:
    //  • probe.bearingDeg — local route bearing at this sample, from the planned
    //    geometry.  Ways misaligned by more than SCAN_BEARING_ALIGN_DEG get a large
    //    penalty; if the best-scoring way is still misaligned, no road is returned.
    //  • probe.back/ahead — route positions ±SCAN_FIT_PROBE_M from the sample.
    //    The distance from the closer of the two to each way is added to its score.
    static ClosestRoad bestRoadForScan(List<Way> ways, double lat, double lon, ScanProbe probe) {
        // Reads no detector state, so it can run for any way list.
        Frame f = new Frame(lat);
        double probeBearing = probe.bearingDeg;
        ClosestRoad best = null;
        // Candidates lie within 15 m of the sample and probes about 12 m from it, so an aligned
        // way scores at most around 45 m; a misaligned way can only be best when no candidate is
        // aligned.
        boolean bestBearingAligned = true;
        double  bestScore  = Double.MAX_VALUE;

        for (Way way : ways) {
            ClosestRoad c = candidateAt(way, lat, lon, f);
            if (c == null) continue;

            // The score starts at the sample distance; probe distances then favour ways that stay
            // near the route 12 m either side.
            double score = c.distanceMeters;

            // ── Probe: distances of the back and ahead points to this way ──
            double dB  = (probe.back  != null) ? f.distM(way, probe.back[0],  probe.back[1])  : Double.NaN;
            double dA  = (probe.ahead != null) ? f.distM(way, probe.ahead[0], probe.ahead[1]) : Double.NaN;

            // With both probes missing, as on a route under 12 m each way from the sample, only
            // the distance, link and bearing terms count.
            if (!Double.isNaN(dB) || !Double.isNaN(dA)) {
                // Add the closer of the two ends, plus a small tie-breaker from the ahead end.
                double endScore = Double.isNaN(dB) ? dA
                                : Double.isNaN(dA) ? dB
                                : Math.min(dB, dA);
                // Example: sample distance 2 m, back probe 1 m, ahead probe 3 m gives 2 + 1 + 0.03
                // = 3.03.
                score += (endScore);
                if (!Double.isNaN(dA)) score += dA * 0.01;
            }

            // Nudge links (ramps) back so the main road wins close calls.
            if (isLink(c.highway)) score += SCAN_LINK_PENALTY_M;

            // ── Bearing: penalise ways running across the route ─────────────
            // Direction-agnostic: a way drawn opposite to the route still counts as aligned.
            double wayBearing = c.waySegmentBearingDeg;
            // NaN bearings fail the >= 0 test, so an unknown route or way bearing skips the
            // alignment check and the way counts as aligned.
            boolean wayTryingBearing = probeBearing >= 0 && wayBearing >= 0;
            boolean wayBearingAligned = true;
            if (wayTryingBearing) {
                // Folding turns a 180° difference into 0°. Example: route 10° against way 190°
                // gives 0°; against way 100° it gives 90°, above 50°, so +1000.
                double delta = Math.abs(angularDeltaDeg(probeBearing, wayBearing));
                if (delta > 90) delta = 180 - delta;
                if (delta > SCAN_BEARING_ALIGN_DEG) { score += SCAN_BEARING_MISALIGN_PENALTY_M; wayBearingAligned = false; }
            }

            // Strict comparison keeps the earlier of equally scored ways.
            if (score < bestScore) {
                bestScore             = score;
                best                  = c;
                bestBearingAligned    = wayBearingAligned;
            }
        }

        // The best candidate is not bearing-aligned — report no road.
        if (!bestBearingAligned) best = null;

        return best;
    }

    /** Adaptive required-hit count based on transition severity. */
    private static int requiredHitsForSeverity(TransitionSeverity severity) {
        switch (severity) {
            case HARD_DOWNGRADE: return REQUIRED_ROAD_HITS_DOWNGRADE_HARD;
            case SOFT_DOWNGRADE: return REQUIRED_ROAD_HITS_DOWNGRADE_SOFT;
            case NORMAL:
            default:             return REQUIRED_ROAD_HITS;
        }
    }

    /** Minimum time before accepting a transition of the given severity. */
    private static long timeRequiredForSeverity(TransitionSeverity severity) {
        // Normal transitions have no time gate, only the hit count.
        switch (severity) {
            case HARD_DOWNGRADE: return FALLBACK_DOWNGRADE_MIN_MS;
            case SOFT_DOWNGRADE: return SOFT_DOWNGRADE_MIN_MS;
            case NORMAL:
            default:             return 0L;
        }
    }

    // ── Place (POI) lookup ─────────────────────────────────────────────────────────

    private static int placeRank(String type) {
        // Lower rank means a larger place; unlisted types rank 50 and are skipped by
        // updatePlaceCache, and a null type ranks 99.
        if (type == null) return 99;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "city": return 1;
            case "town": return 2;
            case "village":
            case "suburb": return 3;
            case "hamlet": return 4;
            case "neighbourhood": return 5;
            case "locality": return 6;
            default: return 50;
        }
    }

    private void updatePlaceCache(double lat, double lon, long now) {
        // Stale when never looked up, after 120 s, or after moving at least 1 km; the negated
        // comparison also counts a NaN distance as stale.
        boolean stale = Double.isNaN(cachedPlaceLat)
                || (now - cachedPlaceAtMs) >= PLACE_CACHE_TTL_MS
                || !(haversineM(cachedPlaceLat, cachedPlaceLon, lat, lon) < PLACE_REFRESH_DIST_M);
        if (!stale) return;

        List<SafeMapFileReader> readers = getRelevantReaders(lat, lon);
        // With no covering map the timestamp stays unchanged, so the next call tries again.
        if (readers.isEmpty()) return;

        try {
            // Place POIs are read at zoom 14, unlike road geometry at zoom 19, over a 2250 m
            // radius.
            long mapSize = MercatorProjection.getMapSize((byte) 14);
            double pPx = MercatorProjection.longitudeToPixelX(lon, mapSize);
            double pPy = MercatorProjection.latitudeToPixelY(lat, mapSize);
            double radiusPixels = Math.max(1.0, PLACE_READ_RADIUS_M / metersPerPixel(lat, mapSize));
            int minX = MercatorProjection.pixelXToTileX(pPx - radiusPixels, (byte) 14);
            int maxX = MercatorProjection.pixelXToTileX(pPx + radiusPixels, (byte) 14);
            int minY = MercatorProjection.pixelYToTileY(pPy - radiusPixels, (byte) 14);
            int maxY = MercatorProjection.pixelYToTileY(pPy + radiusPixels, (byte) 14);
            Tile poiUl = new Tile(minX, minY, (byte) 14);
            Tile poiLr = new Tile(maxX, maxY, (byte) 14);
            GeoPoint point = new GeoPoint(lat, lon);
            double bestScore = Double.MAX_VALUE;
            String bestName = null;
            String bestType = null;
            for (SafeMapFileReader reader : readers) {
                if (reader == null) continue;
                try {
                    MapReadResult mrr = reader.readNamedItems(poiUl, poiLr);
                    if (mrr == null || mrr.pointOfInterests == null || mrr.pointOfInterests.isEmpty()) continue;
                    for (PointOfInterest poi : mrr.pointOfInterests) {
                        if (poi == null || poi.position == null || poi.tags == null) continue;
                        String name = null;
                        String type = null;
                        for (Tag tag : poi.tags) {
                            if (tag == null || tag.key == null) continue;
                            if ("place".equals(tag.key)) type = tag.value;
                            else if ("name".equals(tag.key)) name = tag.value;
                        }
                        // A POI needs both a place tag and a name tag to count.
                        if (type == null || name == null) continue;
                        int rank = placeRank(type);
                        if (rank >= 50) continue;
                        double dMeters = point.sphericalDistance(poi.position);
                        if (dMeters > PLACE_SEARCH_RADIUS_M) continue;
                        // Larger places win unless a smaller one is much closer.
                        double score = dMeters + (rank * 250.0);
                        if (score < bestScore) {
                            bestScore = score;
                            bestName = name;
                            bestType = type;
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG, "Map read error (place): " + e.getMessage());
                }
            }
            // Stored even when nothing was found, which clears the old name and postpones the next
            // lookup until the cache is stale again.
            cachedPlaceName = bestName;
            cachedPlaceType = bestType;
            cachedPlaceLat = lat;
            cachedPlaceLon = lon;
            cachedPlaceAtMs = now;
        } catch (Exception e) {
            // An outer failure leaves the previous place and its timestamp, so the next call
            // retries.
            Log.w(TAG, "Place lookup failed: " + e.getMessage());
        }
    }

    // ── Maxspeed parsing and transition helpers ─────────────────────────────────

    public static int parseMaxSpeedValueKmh(String rawValue) {
        // Returns km/h, or -1 for null, signal-controlled, variable or "none" values and for
        // values without digits; any value containing "walk" gives 5.
        if (rawValue == null) return -1;
        String value = rawValue.trim().toLowerCase(Locale.ROOT);
        if (value.contains("signals") || value.contains("variable")) return -1;
        if (value.contains("none")) return -1;
        if (value.contains("walk")) return 5;
        // Only the first group of up to three digits counts.
        Matcher matcher = NUMBER_PATTERN.matcher(value);
        if (!matcher.find()) return -1;
        int numeric;
        try { numeric = Integer.parseInt(Objects.requireNonNull(matcher.group(1))); } catch (Exception ignored) { return -1; }
        if (numeric <= 0) return -1;
        // mph values are converted and rounded: 30 mph is 48.28, so 48 km/h.
        if (value.contains("mph")) return (int) Math.round((double) numeric * 1.60934);
        return numeric;
    }

    private static int sourceTrust(String source) {
        // The initial "unknown" source ranks lowest, so the first reading is never a trust drop.
        if (source == null || source.isEmpty() || "unknown".equals(source)) return TRUST_UNKNOWN;
        if ("maxspeed".equals(source)) return TRUST_MAXSPEED;
        if (source.startsWith("fallback-highway-")) return TRUST_HIGHWAY_FALLBACK;
        return TRUST_NONE; // fallback or other unknown
    }

    private static TransitionSeverity classifyTransition(String oldSource, int oldKmh,
                                                          String newSource, int newKmh) {
        // Compares the confirmed source and limit with the new reading.
        int fromTrust = sourceTrust(oldSource);
        int toTrust   = sourceTrust(newSource);
        // Source trust degradation is always at least a soft downgrade.
        if (toTrust < fromTrust) {
            // Only maxspeed to no road at all is HARD; any other trust drop, such as maxspeed to
            // highway fallback, is SOFT.
            if (fromTrust == TRUST_MAXSPEED && toTrust == TRUST_NONE) {
                return TransitionSeverity.HARD_DOWNGRADE;
            }
            return TransitionSeverity.SOFT_DOWNGRADE;
        }
        // Drastic numeric drop without a trust loss is suspicious.
        if (oldKmh > 0 && newKmh > 0 && (oldKmh - newKmh) >= VALUE_DOWNGRADE_THRESHOLD_KMH) {
            // Example: 100 to 70 km/h is a 30 km/h drop, so SOFT, while 100 to 80 is NORMAL;
            // fallback readings carry -1, so this test needs two real limits.
            return TransitionSeverity.SOFT_DOWNGRADE;
        }
        return TransitionSeverity.NORMAL;
    }

    private boolean isSamePendingCandidate(String roadId, String source) {
        // A real road matches by id; a no-road reading matches only another no-road reading with
        // the same source. The initial pendingSource "unknown" differs from "fallback", so the
        // first no-road reading starts a new candidate.
        if (roadId != null) return roadId.equals(lastDetectedRoadId);
        return lastDetectedRoadId == null && source != null && source.equals(pendingSource);
    }

    private static String buildRoadId(Way way, String roadName, String roadRef, String highway) {
        // Joins ref, name, highway and the rounded first node with "|". Example: ref A1, name Main
        // St, highway primary, first node 1.23456, 2.34561 gives "ref:A1|name:Main
        // St|hw:primary|geo:1.2346,2.3456".
        StringBuilder sb = new StringBuilder();
        if (roadRef != null && !roadRef.trim().isEmpty()) sb.append("ref:").append(roadRef.trim());
        if (roadName != null && !roadName.trim().isEmpty()) {
            if (sb.length() > 0) sb.append("|");
            sb.append("name:").append(roadName.trim());
        }
        if (highway != null && !highway.trim().isEmpty()) {
            if (sb.length() > 0) sb.append("|");
            sb.append("hw:").append(highway.trim());
        }
        // Including the first node makes each map way distinct, so on the live path moving onto
        // the next way of the same street changes the id and restarts the hit count.
        if (way.geoPoints != null && way.geoPoints.length > 0 && way.geoPoints[0] != null && way.geoPoints[0].length > 0) {
            GeoPoint first = way.geoPoints[0][0];
            if (first != null) {
                double lat = Math.round(first.getLatitude() * 10000.0) / 10000.0;
                double lon = Math.round(first.getLongitude() * 10000.0) / 10000.0;
                if (sb.length() > 0) sb.append("|");
                sb.append("geo:").append(lat).append(",").append(lon);
            }
        }
        // Never returns null; a way with none of these parts gets "unknown".
        return sb.length() > 0 ? sb.toString() : "unknown";
    }

    // ── Tag-only limit resolution ───────────────────────────────────────────────

    public static class ResolvedLimit {
        public final int limitKmh;
        public final boolean fromTag;
        public ResolvedLimit(int limitKmh, boolean fromTag) {
            this.limitKmh = limitKmh;
            this.fromTag = fromTag;
        }
    }

    /**
     * Tag-only resolution with no map access: a parseable maxspeed gives fromTag true, anything
     * else gives -1 with fromTag false.
     */
    public static ResolvedLimit resolveSpeedLimit(Context context, String maxspeed, String highway) {
        if (maxspeed != null) {
            int kmh = parseMaxSpeedValueKmh(maxspeed);
            if (kmh > 0) return new ResolvedLimit(kmh, true);
        }
        return new ResolvedLimit(-1, false);
    }

    // ── Data classes ────────────────────────────────────────────────────────────

    public static class SpeedLimitResult {
        /**
         * limitKmh is -1 for unknown or fallback results; place and placeType are the cached place
         * at posting time.
         */
        public final int limitKmh;
        public final String source;
        public final boolean isConfirmed;
        public final String roadName;
        public final String roadRef;
        public final String place;
        public final String placeType;
        public final String highway;
        public final String tracktype;
        public final String surface;

        SpeedLimitResult(int limitKmh, String source, boolean isConfirmed,
                          String roadName, String roadRef, String place, String placeType,
                          String highway, String tracktype, String surface) {
            this.limitKmh    = limitKmh;
            this.source      = source;
            this.isConfirmed = isConfirmed;
            this.roadName    = roadName;
            this.roadRef     = roadRef;
            this.place       = place;
            this.placeType   = placeType;
            this.highway     = highway;
            this.tracktype   = tracktype;
            this.surface     = surface;
        }

        /**
         * Posted while nothing has been confirmed yet.
         */
        static SpeedLimitResult unknown() {
            return new SpeedLimitResult(-1, "unknown", false, null, null, null, null, null, null, null);
        }
    }

    public interface ResultListener {
        /**
         * Called on the main thread.
         */
        void onSpeedLimitUpdate(SpeedLimitResult result);
    }

    private enum TransitionSeverity {
        NORMAL,
        SOFT_DOWNGRADE,
        HARD_DOWNGRADE
    }

    private static final class Frame {
        /**
         * Road distances are measured in zoom-19 pixels and converted with the ground resolution
         * at the frame latitude.
         */
        static final byte ZOOM = 19;
        final long   mapSize;
        final double mpp;
        Frame(double lat) {
            mapSize = MercatorProjection.getMapSize(ZOOM);
            // Metres per pixel is taken at the frame latitude and reused for nearby probe points.
            mpp     = SpeedLimitDetector.metersPerPixel(lat, mapSize);
        }
        double px(double lon) { return MercatorProjection.longitudeToPixelX(lon, mapSize); }
        double py(double lat) { return MercatorProjection.latitudeToPixelY(lat, mapSize); }
        double distM(Way way, double lat, double lon) {
            return minDistancePixelsToWay(px(lon), py(lat), way, mapSize) * mpp;
        }
    }

    /**
     * distanceMeters is measured from the query point; waySegmentBearingDeg may be NaN.
     */
    private static class ClosestRoad {
        final Way    way;
        final double distanceMeters;
        final String highway;
        final String maxspeed;
        final String maxspeedForward;
        final String maxspeedBackward;
        final double waySegmentBearingDeg;
        final String roadName;
        final String roadRef;
        final String tracktype;
        final String surface;
        final boolean isBridge;
        final boolean isTunnel;
        final int     layer;

        ClosestRoad(Way way, double distM,
                    String hw, String maxspeed, String msFwd, String msBwd,
                    double bearingDeg,
                    String roadName, String roadRef,
                    String tracktype, String surface,
                    boolean isBridge, boolean isTunnel, int layer) {
            this.way                = way;
            this.distanceMeters     = distM;
            this.highway            = hw;
            this.maxspeed           = maxspeed;
            this.maxspeedForward    = msFwd;
            this.maxspeedBackward   = msBwd;
            this.waySegmentBearingDeg = bearingDeg;
            this.roadName           = roadName;
            this.roadRef            = roadRef;
            this.tracktype          = tracktype;
            this.surface            = surface;
            this.isBridge           = isBridge;
            this.isTunnel           = isTunnel;
            this.layer              = layer;
        }
    }

    private static boolean hasHighwayTag(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) return false;
        for (Tag t : tags) {
            if (t != null && "highway".equals(t.key)) return true;
        }
        return false;
    }

    /**
     * Keeps the part before the first semicolon: "A1;E40" gives "A1"; if that part is blank the
     * full value is kept.
     */
    private static String firstRoadToken(String value) {
        if (value == null) return null;
        int idx = value.indexOf(';');
        if (idx >= 0) {
            String trimmed = value.substring(0, idx).trim();
            return trimmed.isEmpty() ? value : trimmed;
        }
        return value;
    }

    private static double distanceSq(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2, dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    private static double metersPerPixel(double lat, long mapSize) {
        return MercatorProjection.groundResolution(lat, mapSize);
    }

    /** Signed angular difference a − b in degrees, in [-180, 180);
     *  positive when a lies clockwise of b. */
    private static double angularDeltaDeg(double a, double b) {
        // For inputs in [0, 360) the sum stays positive, so Java's % acts as a true modulo.
        // Example: a 10, b 350 gives 20; a 350, b 10 gives -20.
        return ((a - b + 540) % 360) - 180;
    }

    /** Smallest pixel distance from (px,py) to any of the way's geometry nodes or edges.
     *  Returns early once a distance of at most one pixel is found. */
    private static double minDistancePixelsToWay(double px, double py, Way way, long mapSize) {
        // Checks each part's first node and every edge; parts with no nodes are skipped.
        double minDistSq = Double.MAX_VALUE;
        if (way == null || way.geoPoints == null) return Double.MAX_VALUE;
        for (int t = 0; t < way.geoPoints.length; t++) {
            if (way.geoPoints[t] == null || way.geoPoints[t].length == 0) continue;
            double prevX = MercatorProjection.longitudeToPixelX(way.geoPoints[t][0].getLongitude(), mapSize);
            double prevY = MercatorProjection.latitudeToPixelY(way.geoPoints[t][0].getLatitude(), mapSize);
            minDistSq = Math.min(minDistSq, distanceSq(px, py, prevX, prevY));
            for (int i = 1; i < way.geoPoints[t].length; i++) {
                double curX = MercatorProjection.longitudeToPixelX(way.geoPoints[t][i].getLongitude(), mapSize);
                double curY = MercatorProjection.latitudeToPixelY(way.geoPoints[t][i].getLatitude(), mapSize);
                double segDistSq = pointToSegmentDistanceSq(px, py, prevX, prevY, curX, curY);
                minDistSq = Math.min(minDistSq, segDistSq);
                // A squared distance of at most 1 means within one pixel, so the search stops
                // early; a single-node part never reaches this exit.
                if (minDistSq <= 1.0) return Math.sqrt(minDistSq);
                prevX = curX;
                prevY = curY;
            }
        }
        // With no usable nodes this is about 1.3e154 pixels, far beyond the 15 m limit, so
        // candidateAt rejects the way.
        return Math.sqrt(minDistSq);
    }

    private static double pointToSegmentDistanceSq(double px, double py,
                                                   double ax, double ay,
                                                   double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double apx = px - ax, apy = py - ay;
        double segLenSq = dx * dx + dy * dy;
        // A degenerate segment falls back to the distance to its single point.
        if (segLenSq <= 0) return distanceSq(px, py, ax, ay);
        // t is the projection of P onto AB as a fraction of its length, clamped to the segment.
        // Example: A(0,0), B(10,0), P(15,5) gives t 1.5, clamped to 1, squared distance 50.
        double t = (apx * dx + apy * dy) / segLenSq;
        if (t < 0) t = 0; else if (t > 1) t = 1;
        return distanceSq(px, py, ax + (t * dx), ay + (t * dy));
    }

    /** Bearing of the single way-geometry segment closest to (px,py), in degrees
     *  [0,360). NaN if the way has no valid segments or the closest one has zero length.
     *  Matching the travel bearing against this tells which direction the way is
     *  being driven, for maxspeed:forward/:backward assignment. */
    private static double closestSegmentBearingDeg(double px, double py, Way way,
                                                   long mapSize) {
        if (way == null || way.geoPoints == null) return Double.NaN;
        double bestDistSq = Double.MAX_VALUE;
        boolean found = false;
        double bestDx = 0.0;
        double bestDy = 0.0;
        for (int seg = 0; seg < way.geoPoints.length; seg++) {
            // Parts with fewer than two nodes have no segment.
            if (way.geoPoints[seg] == null || way.geoPoints[seg].length < 2) continue;
            double prevX = MercatorProjection.longitudeToPixelX(way.geoPoints[seg][0].getLongitude(), mapSize);
            double prevY = MercatorProjection.latitudeToPixelY(way.geoPoints[seg][0].getLatitude(), mapSize);
            for (int i = 1; i < way.geoPoints[seg].length; i++) {
                double curX = MercatorProjection.longitudeToPixelX(way.geoPoints[seg][i].getLongitude(), mapSize);
                double curY = MercatorProjection.latitudeToPixelY(way.geoPoints[seg][i].getLatitude(), mapSize);
                double sq = pointToSegmentDistanceSq(px, py, prevX, prevY, curX, curY);
                // Strict comparison keeps the first of equally close segments.
                if (sq < bestDistSq) {
                    bestDistSq = sq;
                    bestDx     = curX - prevX;
                    bestDy     = curY - prevY;
                    found      = true;
                }
                prevX = curX;
                prevY = curY;
            }
        }
        if (!found || (bestDx == 0.0 && bestDy == 0.0)) return Double.NaN;
        // Pixel y grows southwards, so negate it for a compass bearing.
        double bearing = Math.toDegrees(Math.atan2(bestDx, -bestDy));
        // Example: a segment pointing straight up in pixels gives 0°, one pointing right gives
        // 90°, and one pointing left gives -90°, which becomes 270°.
        return bearing < 0.0 ? bearing + 360.0 : bearing;
    }

    /** Pick the directional maxspeed value that applies to our travel direction.
     *  The way segment counts as driven forwards when its bearing is within ±90°
     *  of the travel bearing. */
    static String resolveDirectionalMaxspeed(String maxspeed,
                                              String maxspeedForward,
                                              String maxspeedBackward,
                                              float gpsBearingDeg,
                                              double wayBearingDeg) {
        // No directional tags on this way → plain `maxspeed` applies to the whole way.
        if (maxspeedForward == null && maxspeedBackward == null) return maxspeed;
        // Can't determine travel vs way direction → fall back to the least-risky (lower) pick.
        if (Float.isNaN(gpsBearingDeg) || Double.isNaN(wayBearingDeg)) {
            // Example: forward "50", no backward, maxspeed "70": the backward pick falls back to
            // "70", so the lower "50" is returned.
            String forwardPick = maxspeedForward != null ? maxspeedForward : maxspeed;
            String backwardPick = maxspeedBackward != null ? maxspeedBackward : maxspeed;
            int forwardKmh = parseMaxSpeedValueKmh(forwardPick);
            int backwardKmh = parseMaxSpeedValueKmh(backwardPick);
            if (forwardKmh > 0 && backwardKmh > 0) {
                return forwardKmh > backwardKmh ? backwardPick : forwardPick;
            }
            if (forwardKmh > 0) return forwardPick;
            if (backwardKmh > 0) return backwardPick;
            // Nothing parseable: the raw plain or forward value is returned, and resultFor then
            // falls back to the highway type.
            return maxspeed != null ? maxspeed : maxspeedForward;
        }

        double travelDeg = gpsBearingDeg;
        double delta = Math.abs(angularDeltaDeg(travelDeg, wayBearingDeg));
        // Within 90° either side counts as forward. Example: travel 350° against way 20° gives
        // 30°, so maxspeed:forward applies; against way 200° it gives 150°, so backward.
        boolean aligned = delta <= 90;

        String chosen = aligned ? maxspeedForward : maxspeedBackward;
        // A missing tag for the chosen direction falls back to plain maxspeed, which may be null.
        return chosen != null ? chosen : maxspeed;
    }

    /**
     * Great-circle distance with a 6,371,000 m Earth radius; NaN inputs give NaN, which fails
     * every >= and <= test.
     */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void postResult(SpeedLimitResult result) {
        // Delivery re-reads the listener on the main thread and drops the result if it was cleared
        // in the meantime.
        lastPosted = result;
        if (resultListener != null) {
            mainHandler.post(() -> {
                ResultListener l = resultListener;
                if (l != null) l.onSpeedLimitUpdate(result);
            });
        }
    }
}
