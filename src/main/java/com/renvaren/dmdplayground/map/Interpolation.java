/*
 * Turns GPS fixes and route paths into speed-limit, place and one-way answers read from offline
 * map files. onLocation posts each fix to one worker thread. There onFix throttles it, finds the
 * nearest fitting road through loadTiles, collectWays and pickCandidate, and adopts a new limit
 * only after a debounce whose strictness comes from classifyChange. Events reach the listener on
 * the main thread through publish. Path scans reuse the same lookup with a SegmentHint built from
 * the path's own bearing and points 12 m behind and ahead, while one-way checks go through
 * oneWayLimitAt with a tile cache private to each scan. The detection state and the reader cache
 * are touched only by tasks on the worker thread, and after stop every entry point that posts work
 * returns without doing anything.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.MapFileReader;
import com.renvaren.dmdplayground.map.hybrid.OneWayRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.BoundingBox;
import unnamed.GeoPoint;
import unnamed.MapMath;
import unnamed.PlaceNode;
import unnamed.RouteSourceBase;
import unnamed.Tag;
import unnamed.TileData;
import unnamed.TileIndex;
import unnamed.TileSource;
import unnamed.Way;

/**
 * Detects speed limits from offline map data using GPS position and heading.
 *
 * Handles:
 *   - Bridge/underpass: prefers roads on the same level as the confirmed road
 *   - Link roads: penalised while driving on a main road
 *   - Parallel roads: path scans ignore roads outside the heading cone
 *   - Debounce: 3 consistent hits from different positions before confirming
 *     (more hits and a dwell time for downgrades)
 */
public class Interpolation {

    private static final String TAG = "SpeedLimit";

    private static final double XTE_THRESHOLD = 15.0;           // max distance of a road candidate and live lookup radius (meters)
    private static final long   RECHECK_INTERVAL_MS    = 1000;  // min ms between speed limit lookups (1 Hz)
    /**
     * A place lookup is repeated once 2 minutes have passed or the vehicle is 1000 m from the last
     * lookup, whichever comes first; checkPlace and refreshPlaceIfMoved both use these two limits.
     */
    private static final long PLACE_REQUERY_MS = 120_000;
    private static final double PLACE_REQUERY_M= 1000;
    private static final long CONFIRM_DELAY_MS         = 2500;  // fast-path window after a confirmation
    private static final double MIN_MOVE_M        = 5.0;        // pending hits must come from spatially distinct fixes
    private static final double SAME_POS_THRESHOLD_M  = 10.0;   // skip map re-lookup while this close to the last confirmed position

    private static final double SPEEDLIMIT_MAX_BEARING = 50.0;  // heading diff above this penalises a path candidate
    /**
     * Path offset behind and ahead of each scanned point; the positions found there go into the
     * SegmentHint and score how well a road follows the path.
     */
    private static final double LOOKAHEAD_M   = 12.0;
    /**
     * Unlike the speed-limit bearing rule, a road whose folded heading difference exceeds this is
     * skipped entirely by oneWayMask rather than penalised.
     */
    private static final double ONEWAY_MAX_BEARING = 35.0;
    /**
     * Decides only which tiles are read for path and one-way lookups; buildCandidate still drops
     * every road farther than XTE_THRESHOLD from the point.
     */
    private static final double PATH_QUERY_RADIUS_M = 27.0;
    /**
     * Minimum path distance between two sampled points in scanSpeedLimits.
     */
    private static final double SCAN_WALK_M   = 45.0;
    /**
     * A limit change closer than this to the last reported change is left out of the scan result.
     */
    private static final double SCAN_JITTER_M = 40.0;
    /**
     * Samples are at least 45 m apart, so this cap is reached no sooner than about 67 km along a
     * path.
     */
    private static final int MAX_PATH_SAMPLES      = 1500;

    private static final double EARTH_RADIUS_M = 6_371_000.0;

    private static final String VALUE_UNKNOWN = "unknown";
    private static final String VALUE_NONE = "none";
    private static final String YES = "yes";

    private static final String TYPE_MAXSPEED = "maxspeed";
    /**
     * Source string for a road with no usable maxspeed, e.g. "fallback-highway-residential";
     * sourceRank ranks it below a real maxspeed.
     */
    private static final String TYPE_FALLBACK_PREFIX = "fallback-highway-";
    /**
     * Separator between the parts of a road id built by buildId.
     */
    private static final String ATTACHED_KEY_SEP = "|";

    private static final String KEY_HIGHWAY = "highway";
    private static final String KEY_AREA = "area";
    private static final String KEY_ONEWAY = "oneway";
    private static final String KEY_BRIDGE = "bridge";
    private static final String KEY_TUNNEL = "tunnel";
    private static final String KEY_LAYER = "layer";
    private static final String KEY_SURFACE = "surface";
    private static final String KEY_REF = "ref";
    private static final String KEY_NAME = "name";
    private static final String KEY_TRACKTYPE = "tracktype";
    private static final String TAG_MAXSPEED = "maxspeed";
    private static final String TAG_MAXSPEED_FORWARD = "maxspeed:forward";
    private static final String TAG_MAXSPEED_BACKWARD = "maxspeed:backward";
    private static final String NATURAL_COASTLINE = "coastline";

    /**
     * If any of these is tagged "no", oneWayFlags returns 0 whatever the plain oneway tag says.
     */
    private static final String[] ONEWAY_VEHICLE_KEYS = {"oneway:motorcycle", "oneway:motor_vehicle", "oneway:vehicle"};

    /**
     * Zoom levels: 19 for road lookups, 17 for the one-way tile cache, 14 for the place search.
     */
    private static final byte MAP_ZOOM = 19;
    private static final byte ONEWAY_ZOOM = 17;
    private static final byte PLACE_ZOOM = 14;
    /**
     * Value returned by parseSpeedLimit for walking-pace tags.
     */
    private static final int MIN_SPEED_KMH = 5;

    private static final String SUFFIX_MPH = "mph";
    /**
     * Example: "30 mph" gives round(30 × 1.60934) = round(48.28) = 48 km/h.
     */
    private static final double KMH_PER_MPH = 1.60934;

    /**
     * Higher means a stronger source; classifyChange treats any fall in rank as a downgrade.
     */
    private static final int RANK_UNKNOWN  = 0;
    private static final int RANK_OTHER    = 1;
    private static final int RANK_FALLBACK = 2;
    private static final int RANK_MAXSPEED = 3;

    // One-way answer when no map covers the point or it lies at sea.
    private static final int ONEWAY_NO_DATA = 4;

    /**
     * Takes the first run of one to three digits, so "50 km/h" yields 50.
     */
    private static final Pattern SPEED_PATTERN = Pattern.compile("(\\d{1,3})");

    private final Context appContext;

    /**
     * Asked again on each lookup; whatever list it returns decides which cached readers stay open.
     */
    private final Supplier<List<TileSource>> tileSupplier;
    /**
     * Delivers listener callbacks on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Most recent event passed to publish.
     */
    private SpeedLimitEvent lastUpdate;
    private LimitListener listener;

    /**
     * Confirmed limit in km/h; -1 when nothing is confirmed or when the confirmed source is a
     * fallback without a number.
     */
    private int currentLimit = -1;
    private String currentType = VALUE_UNKNOWN;
    /**
     * Becomes true at the first confirmation and is not reset in this class, so after that none()
     * events stop.
     */
    private boolean confirmed = false;
    /**
     * Position of the last confirmation; the fast path in onFix measures the 10 m rule from here.
     */
    private double currentLat = Double.NaN;
    private double currentLon = Double.NaN;
    private long confirmedTime = 0;

    /**
     * Time of the last full lookup, used for the 1 Hz throttle; fast-path fixes do not update it.
     */
    private long lastCheckTime = 0;

    private String currentName;
    private String currentRef;
    private String currentHighway;
    private String currentTrack;
    private String currentSurface;

    /**
     * The candidate being debounced; null when the latest lookup found no road, in which case
     * sameRoadAs compares the source instead.
     */
    private String pendingId = null;
    private int hitCount = 0;
    private double pendingLat = Double.NaN;
    private double pendingLon = Double.NaN;
    private int pendingLimit = -1;
    private String pendingType = VALUE_UNKNOWN;

    private String pendingName;
    private String pendingRef;
    private String pendingHighway;
    private String pendingTrack;
    private String pendingSurface;

    /**
     * When the current pending candidate first appeared; the dwell time for downgrades is counted
     * from here.
     */
    private long pendingSince = 0;

    /**
     * Id of the confirmed road; pickCandidate gives a matching road a 4.5 m bonus so the choice
     * does not flip between close neighbours.
     */
    private String lastId;
    /**
     * Level of the confirmed road, copied from the candidate at confirmation; pickCandidate uses
     * these to stay on the same level.
     */
    private boolean bridgeHint = false;
    private boolean tunnelHint = false;
    private int layerHint = 0;

    private String currentPlace;
    private String currentPlaceType;

    /**
     * Position and time of the last finished place lookup; NaN until the first one finishes.
     */
    private double lastQueryLat = Double.NaN;
    private double lastQueryLon = Double.NaN;
    private long lastQueryTime = 0;

    /**
     * Keyed by the TileSource instance itself, so a supplier that hands out a new object for the
     * same file makes loadTiles close the old reader and open a new one.
     */
    private final Map<TileSource, MapFileReader> tileCache = new IdentityHashMap<>();
    /**
     * Set on the caller's thread and read by worker tasks; volatile makes the write visible there
     * so queued tasks and running scans stop early.
     */
    private volatile boolean stopped = false;

    /**
     * A single HandlerThread runs all lookups one after another, which is why the detection fields
     * need no locking.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Called on the main thread.
     */
    public interface LimitListener {
        void onLimitChanged(SpeedLimitEvent event);
    }

    /**
     * Called on the worker thread with parallel arrays, one entry per reported limit change.
     */
    public interface ScanCallback2 {
        void onScanned(String source, double[] outPathDistances, double[] outPathLatitudes, double[] outPathLongitudes, int[] speedLimitKmh);
    }

    /**
     * Returns a limit in km/h, or a value of 0 or less for none; checkOneWay uses the same shape
     * to return one-way flags.
     */
    public interface LimitEvaluator { int evaluate(double lat, double lon, SegmentHint hint); }

    /**
     * Called on the worker thread once the whole path has been checked.
     */
    public interface OneWayCallback {
        void onResult(GeoMath.SplitResult result);
    }

    /**
     * Parallel arrays of equal length; entry i is the path distance, position and new limit at a
     * reported change.
     */
    public static final class ScanResult2 {
        public final double[] distances;
        public final double[] lats;
        public final double[] lons;
        public final int[]    limits;
        public ScanResult2(double[] d, double[] lats, double[] lons, int[] limits) {
            this.distances = d; this.lats = lats; this.lons = lons; this.limits = limits;
        }
    }

    /**
     * Bearing is in degrees and may be NaN; rangeBehind and rangeAhead are {lat, lon} pairs, or
     * null where the offset point falls outside the path.
     */
    public static final class SegmentHint {
        public final float bearing;
        public final double[] rangeBehind;
        public final double[] rangeAhead;

        public SegmentHint(float bearing, double[] rangeBehind, double[] rangeAhead) {
            this.bearing    = bearing;
            this.rangeBehind = rangeBehind;
            this.rangeAhead  = rangeAhead;
        }
    }

    /**
     * Fixes zoom 19 and the scale for one latitude, so one instance serves every road near a
     * point; distanceFor multiplies projected distance by scale and the result is compared with
     * meter limits.
     */
    public static final class Projection {
        public final long zone = MapMath.zoneOf(MAP_ZOOM);
        public final double scale;

        public Projection(double lat) {
            scale = latScale(lat, zone);
        }

        public double distanceFor(Way way, double lat, double lon) {
            return distanceToRoad(toX(lon), toY(lat), way, zone) * scale;
        }

        public double toX(double lon) {
            return MapMath.projectX(lon, zone);
        }

        public double toY(double lat) {
            return MapMath.projectY(lat, zone);
        }
    }

    /**
     * One road near the query point, with its tags read out; distance is in meters, bearing is
     * that of the nearest segment or NaN, and layer defaults to 0.
     */
    public static class RoadCandidate {
        public final Way way;
        public final double distance;
        public final String highway;
        public final String maxspeed;
        public final String maxspeedForward;
        public final String maxspeedBackward;
        public final double bearing;    // direction of the nearest way segment in degrees (0=N)
        public final String name;
        public final String ref;
        public final String tracktype;
        public final String surface;
        public final boolean bridge;
        public final boolean tunnel;
        public final int layer;

        public RoadCandidate(Way way, double distance, String highway,
                      String maxspeed, String mf, String mb, double bearing,
                      String name, String ref, String tracktype, String surface,
                      boolean bridge, boolean tunnel, int layer) {
            this.way = way;
            this.distance = distance;
            this.highway = highway;
            this.maxspeed = maxspeed;
            this.maxspeedForward = mf;
            this.maxspeedBackward = mb;
            this.bearing = bearing;
            this.name = name;
            this.ref = ref;
            this.tracktype = tracktype;
            this.surface = surface;
            this.bridge = bridge;
            this.tunnel = tunnel;
            this.layer = layer;
        }
    }

    /**
     * Result of a live or path lookup; speed is -1 when the source is a highway fallback.
     */
    public static class SpeedLimitInfo {
        public final int speed;
        public final String source;
        public final String id;
        public final String name;
        public final String ref;
        public final String highway;
        public final String tracktype;
        public final String surface;
        public final boolean bridge;
        public final boolean tunnel;
        public final int layer;

        public SpeedLimitInfo(int speed, String source, String id, String name, String ref, String highway, String tracktype, String surface, boolean bridge, boolean tunnel, int layer) {
            this.speed = speed;
            this.source = source;
            this.id = id;
            this.name = name;
            this.ref = ref;
            this.highway = highway;
            this.tracktype = tracktype;
            this.surface = surface;
            this.bridge = bridge;
            this.tunnel = tunnel;
            this.layer = layer;
        }
    }

    // Change-level classification — controls how much evidence
    // (hits + dwell time) is needed to adopt a new limit.
    public enum DowngradeLevel {
        /**
         * NORMAL needs 3 hits and no dwell, SOFT_DOWNGRADE 5 hits and 2.5 s, HARD_DOWNGRADE 7 hits
         * and 5 s, as set by requiredHits and confirmDelayMs.
         */
        NORMAL,
        SOFT_DOWNGRADE,
        HARD_DOWNGRADE
    }

    /**
     * Snapshot sent to the listener; placeName and placeType come from the latest place lookup and
     * may be null.
     */
    public static class SpeedLimitEvent {
        public final int limit;
        public final String source;
        public final boolean confirmed;

        public final String name;
        public final String ref;

        public final String placeName;
        public final String placeType;

        public final String highway;
        public final String tracktype;
        public final String surface;

        public SpeedLimitEvent(int limit, String source, boolean confirmed, String name, String ref, String placeName, String placeType, String highway, String tracktype, String surface) {
            this.limit = limit;
            this.source = source;
            this.confirmed = confirmed;
            this.name = name;
            this.ref = ref;
            this.placeName = placeName;
            this.placeType = placeType;
            this.highway = highway;
            this.tracktype = tracktype;
            this.surface = surface;
        }

        /**
         * Published while nothing has been confirmed yet.
         */
        public static SpeedLimitEvent none() { return new SpeedLimitEvent(-1, VALUE_UNKNOWN, false, null, null, null, null, null, null, null); }
    }

    /**
     * valid is true only when speed was parsed to a positive km/h value.
     */
    public static class LookupResult {
        public final int speed;
        public final boolean valid;

        public LookupResult(int speed, boolean valid) {
            this.speed = speed;
            this.valid = valid;
        }
    }

    /**
     * Starts the worker thread at once; stop must be called to end it and to close the cached map
     * readers.
     */
    public Interpolation(Context context, Supplier<List<TileSource>> tileSupplier) {
        this.appContext = context.getApplicationContext();
        this.tileSupplier = tileSupplier;

        workerThread = new HandlerThread("SpeedLimitDetector");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * The listener is read again on the main thread when each event is delivered, so clearing it
     * also drops events already queued.
     */
    public void setListener(LimitListener listener) {
        this.listener = listener;
    }

    /**
     * Sets stopped first so queued tasks return early, then posts the reader close task before
     * quitSafely, which still runs tasks already queued, that close task included. Nulling the
     * handler turns later calls into no-ops.
     */
    public void stop() {
        stopped = true;
        if (workerThread != null) {
            Handler h = workerHandler;
            if (h != null) {
                h.post(() -> {
                    for (MapFileReader reader : tileCache.values()) {
                        try { reader.close(); } catch (Exception ignored) {}
                    }
                    tileCache.clear();
                });
            }
            workerThread.quitSafely();
            workerThread = null;
            workerHandler = null;
        }
    }

    // GPS location
    public void onLocation(double latitude, double longitude, float heading) {
        Handler handler = workerHandler;
        if (handler == null) return;
        handler.post(() -> onFix(latitude, longitude, heading));
    }

    /**
     * Sorted "file" options of the current map sources, one per line; empty when there are none.
     * Runs on the caller's thread.
     */
    public String tileFileNames() {
        List<TileSource> files = tileSupplier.get();
        if (files == null || files.isEmpty()) return "";
        List<String> names = new ArrayList<>(files.size());
        for (RouteSourceBase f : files) {
            if (f != null) names.add(f.getOption("file"));
        }
        return joinSortedLines(names);
    }

    /**
     * Each posted run calls advance(200) and then posts itself again until the splitter is
     * finished, so other queued work such as live fixes runs between slices. The callback is
     * skipped if stop comes first.
     */
    public void checkOneWay(double[] pathLatitudes, double[] pathLongitudes, double[] pathDistances, OneWayCallback callback) {
        Handler h = workerHandler;
        if (h == null || callback == null) return;
        // Small LRU of tile reads shared by all points of this scan.
        final Map<Long, List<Way>> cache = new LinkedHashMap<Long, List<Way>>(32, 0.75f, true) {
            // Runs after each insert: when the 25th tile arrives the least recently used one is
            // dropped, keeping 24.
            @Override public boolean removeEldestEntry(Map.Entry<Long, List<Way>> eldest) {
                return size() > 24;
            }
        };
        // Every path point is judged by oneWayLimitAt using the tile cache above, which lives only
        // as long as this scan.
        final GeoMath.PathSplitter splitter = new GeoMath.PathSplitter(pathLatitudes, pathLongitudes, pathDistances, (lat, lon, hint) -> oneWayLimitAt(lat, lon, hint, cache));
        h.post(new Runnable() {
            @Override public void run() {
                if (stopped) return;
                splitter.advance(200);
                if (splitter.isFinished()) {
                    if (splitter.isAtLimit()) {
                        Log.w(TAG, "One-way scan hit its sample cap \u2014 coverage is partial.");
                    }
                    callback.onResult(splitter.buildResult());
                    return;
                }
                // Read again because stop nulls the handler; once it is null the scan ends without
                // a callback.
                Handler h2 = workerHandler;
                if (h2 != null) h2.post(this);
            }
        });
    }

    /**
     * The whole scan runs as one task, so unlike checkOneWay, live fixes queued behind it wait
     * until it finishes.
     */
    public void scanSpeedLimitsAsync(String source, double[] pathLatitudes, double[] pathLongitudes, double[] pathDistances, ScanCallback2 callback) {
        Handler h = workerHandler;
        if (h == null || callback == null) return;
        h.post(() -> scanAndReport(source, pathLatitudes, pathLongitudes, pathDistances, callback));
    }

    private void scanAndReport(String source, double[] pathLatitudes, double[] pathLongitudes, double[] pathDistances, ScanCallback2 callback) {
        if (stopped) return;
        // The cancel check reads stopped at each path point and once more at the end; a null
        // result means cancelled, and no callback follows.
        ScanResult2 result = scanSpeedLimits(pathLatitudes, pathLongitudes, pathDistances, (lat, lon, hint) -> mapLimitAt(lat, lon, hint), () -> stopped);
        if (result == null) return;
        callback.onScanned(source, result.distances, result.lats, result.lons, result.limits);
    }

    /**
     * Debounces live fixes: a road must be seen on several fixes at least 5 m apart, and for
     * downgrades over a dwell time, before its limit is confirmed and published.
     */
    private void onFix(double lat, double lon, float heading) {
        if (stopped) return;

        final long now = System.currentTimeMillis();

        // Fast path: still close to the last confirmed fix shortly after confirming —
        // skip the map lookup and only refresh the place when needed.
        if (currentLimit > 0 && !Double.isNaN(currentLat) && now - confirmedTime <= CONFIRM_DELAY_MS
                && dist(currentLat, currentLon, lat, lon) <= SAME_POS_THRESHOLD_M) {
            // Only the place can change here; nothing is published unless the place lookup is due
            // again.
            refreshPlaceIfMoved(lat, lon, now);
            return;
        }

        if (now - lastCheckTime < RECHECK_INTERVAL_MS) return;  // throttle to 1 Hz
        lastCheckTime = now;

        // A null hint selects the 15 m radius and pickCandidate, which favours the confirmed road
        // and its level; heading still picks the directional maxspeed.
        SpeedLimitInfo candidate = lookupLimit(lat, lon, heading, null);

        // Defaults for a fix with no road: source "fallback", limit -1, id null. Repeated roadless
        // fixes match each other through sameRoadAs and can be confirmed like any road.
        String candidateSource = "fallback";
        int candidateLimit = -1;
        String candidateId = null;
        String candidateName = null;
        String candidateRef = null;
        String candidateHighway = null;
        String candidateTrack = null;
        String candidateSurface = null;
        boolean candidateBridge = false;
        boolean candidateTunnel = false;
        int candidateLayer = 0;

        if (candidate != null) {
            candidateLimit = candidate.speed;
            candidateSource = candidate.source;
            candidateId = candidate.id;
            candidateName = candidate.name;
            candidateRef = candidate.ref;
            candidateHighway = candidate.highway;
            candidateTrack = candidate.tracktype;
            candidateSurface = candidate.surface;
            candidateBridge = candidate.bridge;
            candidateTunnel = candidate.tunnel;
            candidateLayer = candidate.layer;
        }

        if (sameRoadAs(candidateId, candidateSource)) {
            // Count each new hit only when the vehicle has actually moved (MIN_MOVE_M),
            // so bursts of fixes at a fixed point don't inflate the hit count.
            if (dist(pendingLat, pendingLon, lat, lon) >= MIN_MOVE_M){
                hitCount++;
                pendingLat = lat;
                pendingLon = lon;
            }
            // Refreshed on every matching fix, even without movement, so the newest tags of the
            // same road win.
            pendingLimit = candidateLimit;
            pendingType = candidateSource;

            pendingName = candidateName;
            pendingRef = candidateRef;
            pendingHighway = candidateHighway;
            pendingTrack = candidateTrack;
            pendingSurface = candidateSurface;
        } else {
            // A different candidate starts over with one hit and restarts the dwell timer.
            pendingId = candidateId;
            hitCount = 1;
            pendingLat = lat;
            pendingLon = lon;
            pendingLimit = candidateLimit;
            pendingType = candidateSource;

            pendingName = candidateName;
            pendingRef = candidateRef;
            pendingHighway = candidateHighway;
            pendingTrack = candidateTrack;
            pendingSurface = candidateSurface;
            pendingSince = now;
        }

        // Classify the change we'd be making. Downgrades require more
        // confirmation than normal transitions because they can place the user
        // over the legal limit; the level scales the required hits + dwell.
        DowngradeLevel level = classifyChange(currentType, currentLimit, candidateSource, candidateLimit);
        int requiredHits = requiredHits(level);
        long requiredDelay = confirmDelayMs(level);
        // With fixes 1 s apart and each at least 5 m from the last counted one, NORMAL confirms on
        // the third fix, SOFT on the fifth (age 4000 ≥ 2500 ms) and HARD on the seventh (6000 ≥
        // 5000 ms).
        long pendingAge = now - pendingSince;
        boolean changeCandidateDowngrade = level != DowngradeLevel.NORMAL;

        // Confirm after hits + dwell satisfied (downgrades wait longer).
        if (hitCount >= requiredHits && pendingAge >= requiredDelay) {
            if (changeCandidateDowngrade) {
                Log.d(TAG, "  " + level + " CONFIRMED after " + hitCount + " hits / " + pendingAge + " ms: " + currentType + "=" + currentLimit + " km/h \u2192 " + candidateSource + "=" + candidateLimit + " km/h");
            } else {
                Log.d(TAG, "  CONFIRMED after " + hitCount + " hits: " + candidateSource + "=" + candidateLimit + " km/h");
            }
            // The pending values become current; the confirmation position is this fix, which the
            // fast path uses for the next 2.5 s.
            currentLimit       = pendingLimit;
            currentType        = pendingType;
            confirmed        = true;
            currentLat         = lat;
            currentLon         = lon;
            confirmedTime      = now;

            currentName = pendingName;
            currentRef = pendingRef;
            currentHighway = pendingHighway;
            currentTrack = pendingTrack;
            currentSurface = pendingSurface;

            lastId             = pendingId;
            // Level hints come from this fix's candidate, which is the pending road since
            // sameRoadAs matched it.
            bridgeHint         = candidateBridge;
            tunnelHint         = candidateTunnel;
            layerHint          = candidateLayer;
            // Runs before publish so the event carries a fresh place; checkPlace skips itself when
            // the last lookup is recent and close.
            checkPlace(lat, lon, now);
            publish(new SpeedLimitEvent(currentLimit, currentType, true, currentName, currentRef, currentPlace, currentPlaceType, currentHighway, currentTrack, currentSurface));
            return;
        }
        if (changeCandidateDowngrade && currentLimit > 0) {
            // Surface the blocked downgrade so a user watching the log sees why
            // the OSD didn't flip to the upcoming, slower limit.
            Log.d(TAG, "  " + level + " BLOCKED: keeping " + currentType + "=" + currentLimit + " km/h"
                    + " (pending " + candidateSource + "=" + candidateLimit + " has " + hitCount + " hits / " + pendingAge + " ms"
                    + ", need " + requiredHits + " / " + requiredDelay + " ms)");
        }
        // Before the first confirmation every throttled fix that does not confirm publishes
        // none(); afterwards, such fixes publish nothing.
        if (!confirmed) {
            publish(SpeedLimitEvent.none());
        }
    }

    /**
     * A candidate with an id matches only the same pending id. A candidate without one, meaning no
     * road was found, matches only when pending also has no id and the sources are equal, e.g. two
     * roadless fixes with source "fallback".
     */
    private boolean sameRoadAs(String candidateId, String candidateSource) {
        String pending = this.pendingId;
        if (candidateId != null) return candidateId.equals(pending);
        return pending == null
                && candidateSource != null && candidateSource.equals(pendingType);
    }

    /**
     * Runs the place lookup when 2 minutes have passed, when 1000 m were covered, or when none has
     * run yet, then republishes the confirmed values with the place that results.
     */
    private void refreshPlaceIfMoved(double lat, double lon, long now) {
        if (now - lastQueryTime > PLACE_REQUERY_MS
                || Double.isNaN(lastQueryLat)
                || dist(lastQueryLat, lastQueryLon, lat, lon) > PLACE_REQUERY_M) {
            checkPlace(lat, lon, now);
            publish(new SpeedLimitEvent(currentLimit, currentType, true, currentName, currentRef, currentPlace, currentPlaceType, currentHighway, currentTrack, currentSurface));
        }
    }

    /**
     * Records the event and posts delivery to the main thread; the listener is checked here and
     * read again at delivery.
     */
    private void publish(SpeedLimitEvent event) {
        lastUpdate = event;
        if (listener != null) mainHandler.post(() -> {
            LimitListener l = listener;
            if (l != null) l.onLimitChanged(event);
        });
    }

    /**
     * Path lookups pass a hint and get the wider tile radius plus bestCandidate scoring; live
     * lookups pass null. No map, no road within 15 m and any failure all give null.
     */
    private SpeedLimitInfo lookupLimit(double lat, double lon, float heading, SegmentHint segmentHint) {
        List<MapFileReader> readers = loadTiles(lat, lon);
        if (readers.isEmpty()) return null;

        double queryRadiusM = segmentHint != null ? PATH_QUERY_RADIUS_M : XTE_THRESHOLD;
        try {
            List<Way> ways = collectWays(readers, lat, lon, queryRadiusM);
            RoadCandidate best = (segmentHint != null)
                    ? bestCandidate(ways, lat, lon, segmentHint)
                    : pickCandidate(ways, lat, lon);
            if (best == null) return null;
            return buildSpeedLimit(best, heading);
        } catch (Exception e) {
            Log.w(TAG, "Map speed limit lookup failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Finds the best place name within 5000 m and stores it with the query position and time;
     * nothing runs while the last lookup is under 2 minutes old and under 1000 m away.
     */
    private void checkPlace(double lat, double lon, long now) {
        if (!Double.isNaN(lastQueryLat) && now - lastQueryTime < PLACE_REQUERY_MS
                && dist(lastQueryLat, lastQueryLon, lat, lon) < PLACE_REQUERY_M) {
            return;
        }
        List<MapFileReader> readers = loadTiles(lat, lon);
        // With no map the old place and query stamps stay, so the next fix tries again.
        if (readers.isEmpty()) return;

        try {
            long zoom = MapMath.zoneOf(PLACE_ZOOM);
            double cx = MapMath.projectX(lon, zoom);
            double cy = MapMath.projectY(lat, zoom);
            // Tile box of ±2250 m in projected units at zoom 14, at least one unit wide; the exact
            // 5000 m distance limit is applied per place below.
            double deg2u = Math.max(1.0, 2250 / latScale(lat, zoom));
            int tx0 = MapMath.tileIndexX(cx - deg2u, PLACE_ZOOM);
            int tx1 = MapMath.tileIndexX(cx + deg2u, PLACE_ZOOM);
            int ty0 = MapMath.tileIndexY(cy - deg2u, PLACE_ZOOM);
            int ty1 = MapMath.tileIndexY(cy + deg2u, PLACE_ZOOM);
            TileIndex lo = new TileIndex(tx0, ty0, PLACE_ZOOM);
            TileIndex hi = new TileIndex(tx1, ty1, PLACE_ZOOM);
            GeoPoint query = new GeoPoint(lat, lon);

            String bestType = null;
            String bestName = null;
            double bestCost = Double.MAX_VALUE;

            for (MapFileReader r : readers) {
                if (r == null) continue;
                try {
                    TileData td = r.readRangeAlt(lo, hi);
                    if (td == null || td.places == null || td.places.isEmpty()) continue;
                    for (PlaceNode place : td.places) {
                        if (place == null || place.location == null || place.tags == null) continue;

                        String placeValue = null;
                        String placeName = null;
                        for (Tag tag : place.tags) {
                            if (tag == null || tag.key == null) continue;
                            if ("place".equals(tag.key)) placeValue = tag.value;
                            else if ("name".equals(tag.key)) placeName = tag.value;
                        }
                        if (placeValue == null || placeName == null) continue;

                        int preference = placeRank(placeValue);
                        // Place kinds outside placeRank's list get 50 and are skipped.
                        if (preference >= 50) continue;
                        double distance = query.distanceTo(place.location);
                        if (distance > 5000) continue;
                        // Prefer bigger places unless a smaller one is much closer.
                        double cost = distance + preference * 250.0;
                        // Example: a city 3000 m away costs 3000 + 250 = 3250, a village 1000 m
                        // away costs 1000 + 750 = 1750, so the village wins.
                        if (cost < bestCost) {
                            bestCost = cost;
                            bestType = placeValue;
                            bestName = placeName;
                        }
                    }
                } catch (Exception e) {
                    Log.v(TAG, "Map read error (place): " + e.getMessage());
                }
            }
            // Stamped even when no place was found, which leaves the place null and blocks a new
            // lookup for 2 minutes or 1 km.
            currentPlace = bestName;
            currentPlaceType = bestType;
            lastQueryLat = lat;
            lastQueryLon = lon;
            lastQueryTime = now;
        } catch (Exception e) {
            Log.w(TAG, "Place lookup failed: " + e.getMessage());
        }
    }

    /**
     * Closes readers of sources the supplier no longer offers, then returns readers for the
     * sources whose bounds contain the point, opening and caching any that are not open yet.
     */
    private List<MapFileReader> loadTiles(double lat, double lon) {
        List<TileSource> tiles = tileSupplier.get();
        if (tiles == null) tiles = Collections.emptyList();

        // Close readers of map files that are no longer offered.
        if (!tileCache.isEmpty()) {
            // Identity set, to match the identity keys of tileCache.
            Set<TileSource> keep = Collections.newSetFromMap(new IdentityHashMap<>());
            keep.addAll(tiles);
            for (Iterator<Map.Entry<TileSource, MapFileReader>> it = tileCache.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<TileSource, MapFileReader> e = it.next();
                if (!keep.contains(e.getKey())) {
                    try { e.getValue().close(); } catch (Exception ignored) {}
                    it.remove();
                }
            }
        }

        // Comes after pruning, so an empty list from the supplier still closes every cached
        // reader.
        if (tiles.isEmpty()) return Collections.emptyList();
        GeoPoint query = new GeoPoint(lat, lon);
        List<MapFileReader> readers = new ArrayList<>(2);
        for (TileSource file : tiles) {
            // A source without metadata or bounds is never opened.
            if (file == null || file.getMeta() == null || file.getMeta().bounds == null
                    || !file.getMeta().bounds.contains(query)) continue;

            MapFileReader reader = tileCache.get(file);
            if (reader == null) {
                // A failed open is not cached, so the next call tries again.
                reader = MapFileReader.open(file);
                if (reader == null) continue;
                tileCache.put(file, reader);
            }
            readers.add(reader);
        }

        return readers;
    }

    // Bearing-aware lookup so path points on one carriageway don't pick up
    // the limit of the opposite carriageway of a divided road.
    private int mapLimitAt(double lat, double lon, SegmentHint h) {
        SpeedLimitInfo info = lookupLimit(lat, lon, h.bearing, h);
        return (info != null && info.speed > 0) ? info.speed : -1;
    }

    /**
     * Returns the one-way mask from oneWayMask, ONEWAY_NO_DATA when no map covers the point or
     * only sea ways are nearby, and 0 when reading fails. The cache it is given is the per-scan
     * tile cache.
     */
    private int oneWayLimitAt(double lat, double lon, SegmentHint h, Map<Long, List<Way>> tileGate) {
        List<MapFileReader> readers = loadTiles(lat, lon);
        if (readers.isEmpty()) return ONEWAY_NO_DATA;

        try {
            List<Way> ways = collectTiles(readers, lat, lon, PATH_QUERY_RADIUS_M, tileGate);
            if (!isOnLand(ways)) return ONEWAY_NO_DATA;

            return oneWayMask(ways, lat, lon, h);
        } catch (Exception e) {
            Log.w(TAG, "One-way lookup failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Samples the path about every 45 m, asks the evaluator for each sample and keeps only the
     * points where the limit changes. Returns null when cancelled and empty arrays when the input
     * is unusable.
     */
    public static ScanResult2 scanSpeedLimits(
            double[] pathLatitudes, double[] pathLongitudes, double[] pathDistances,
            LimitEvaluator evaluator, BooleanSupplier cancelled) {

        // Fewer than two points or arrays of unequal length give empty arrays, not null; null is
        // kept for cancellation.
        int N = pathLatitudes == null ? 0 : pathLatitudes.length;
        if (N < 2 || pathLongitudes == null || pathDistances == null
                || pathLongitudes.length != N || pathDistances.length != N) {
            return new ScanResult2(new double[0], new double[0], new double[0], new int[0]);
        }

        List<Double> distanceMeters = new ArrayList<>();
        List<Double> lat = new ArrayList<>();
        List<Double> lon = new ArrayList<>();
        List<Integer> limitKmh = new ArrayList<>();

        int lastTypedLimit = -1;
        // Far below any path distance, so the jitter rule can never block the first reported
        // limit.
        double lastLimitProgress = -1_000_000_000.0;
        double nextProgress = 0.0;
        int samples = 0;
        final int sampleCap = MAX_PATH_SAMPLES;

        for (int i = 0; i < N && samples < sampleCap; i++) {
            if (cancelled.getAsBoolean()) return null;
            double progress = pathDistances[i];
            boolean lastPoint = (i == N - 1);
            // Points less than 45 m past the last sample are skipped, but the last point is always
            // sampled. Example: distances 0, 20, 50, 80, 100 give samples at 0, 50 and 100, since
            // 100 ≥ 50 + 45.
            if (progress < nextProgress && !lastPoint) continue;
            nextProgress = progress + SCAN_WALK_M;
            samples++;

            float heading;
            // Heading runs toward the next point; for the last point it runs from the previous
            // one.
            if (i + 1 < N) {
                heading = (float) bearing(pathLatitudes[i], pathLongitudes[i], pathLatitudes[i + 1], pathLongitudes[i + 1]);
            } else if (i > 0) {
                heading = (float) bearing(pathLatitudes[i - 1], pathLongitudes[i - 1], pathLatitudes[i], pathLongitudes[i]);
            } else {
                heading = Float.NaN;
            }

            // Positions 12 m behind and ahead along the path; interpolateAlong returns null near
            // the ends.
            double hintRearMeters = pathDistances[i] - LOOKAHEAD_M;
            double hintFrontMeters = pathDistances[i] + LOOKAHEAD_M;
            SegmentHint hint = new SegmentHint(heading, interpolateAlong(pathLatitudes, pathLongitudes, pathDistances, i, hintRearMeters),
                                                       interpolateAlong(pathLatitudes, pathLongitudes, pathDistances, i, hintFrontMeters));

            int limit = evaluator.evaluate(pathLatitudes[i], pathLongitudes[i], hint);
            // Only changes count; a result of 0 or less leaves the last limit in place.
            if (limit > 0 && limit != lastTypedLimit) {
                // Drop transitions too close to the last reported one (boundary jitter).
                if (lastTypedLimit < 0 || (pathDistances[i] - lastLimitProgress) >= SCAN_JITTER_M) {
                    distanceMeters.add(pathDistances[i]);
                    lat.add(pathLatitudes[i]);
                    lon.add(pathLongitudes[i]);
                    limitKmh.add(limit);
                    lastLimitProgress = pathDistances[i];
                }
                lastTypedLimit = limit;
            }
        }

        // samples can reach the cap only by breaking out of the loop, so the result then covers
        // just the first part of the path.
        if (samples >= sampleCap) {
            Log.w(TAG, "Speed-limit scan hit sample cap (" + MAX_PATH_SAMPLES + ") \u2014 coverage is partial.");
        }
        if (cancelled.getAsBoolean()) return null;

        int resultCount = distanceMeters.size();
        double[] distances = new double[resultCount];
        double[] latitudes = new double[resultCount];
        double[] longitudes = new double[resultCount];
        int[] limits = new int[resultCount];
        for (int i = 0; i < resultCount; i++) {
            distances[i] = distanceMeters.get(i);
            latitudes[i] = lat.get(i);
            longitudes[i] = lon.get(i);
            limits[i] = limitKmh.get(i);
        }
        return new ScanResult2(distances, latitudes, longitudes, limits);
    }

    // Position at path distance `target`, searched from `index`; null outside the path.
    private static double[] interpolateAlong(double[] lats, double[] lons, double[] dists, int index, double target) {
        int last = dists.length - 1;
        if (target < dists[0] || target > dists[last]) return null;
        while (index > 0 && dists[index] > target) index--;
        while (index < last && dists[index + 1] < target) index++;
        // Reached when target is at or past the last segment; the last point is returned.
        if (index >= last) {
            return new double[]{lats[last], lons[last]};
        }
        int next = index + 1;
        double span = dists[next] - dists[index];
        // A near-zero span gives frac 0, the point at index; t is clamped to 0..1.
        double frac = span > 1e-09 ? (target - dists[index]) / span : 0.0;
        double t = 0.0;
        if (!(frac < 0.0)) {
            t = 1.0;
            if (!(frac > 1.0)) t = frac;
        }
        return new double[]{lats[index] + (lats[next] - lats[index]) * t, lons[index] + t * (lons[next] - lons[index])};
    }

    /**
     * Reads one tile rectangle at zoom 19 covering ±radiusM from every reader whose bounds contain
     * the point; read errors are logged and that reader is skipped.
     */
    private static List<Way> collectWays(List<MapFileReader> readers, double lat, double lon, double radiusM) {
        Projection p = new Projection(lat);
        double cx = p.toX(lon);
        double cy = p.toY(lat);
        // Meters are turned into projected units with the latitude scale, with at least one unit.
        double half = Math.max(1.0, radiusM / p.scale);
        int tx0 = MapMath.tileIndexX(cx - half, MAP_ZOOM);
        int tx1 = MapMath.tileIndexX(cx + half, MAP_ZOOM);
        int ty0 = MapMath.tileIndexY(cy - half, MAP_ZOOM);
        int ty1 = MapMath.tileIndexY(cy + half, MAP_ZOOM);
        TileIndex lo = new TileIndex(tx0, ty0, MAP_ZOOM);
        TileIndex hi = new TileIndex(tx1, ty1, MAP_ZOOM);
        GeoPoint query = new GeoPoint(lat, lon);
        List<Way> ways = new ArrayList<>();
        for (MapFileReader reader : readers) {
            if (reader == null) continue;
            BoundingBox bounds = reader.getBoundingBox();
            if (bounds == null || !bounds.contains(query)) continue;
            try {
                TileData td = reader.readRange(lo, hi);
                if (td != null && td.ways != null) {
                    ways.addAll(td.ways);
                }
            } catch (Exception e) {
                Log.v(TAG, "Map read error: " + e.getMessage());
            }
        }
        return ways;
    }

    // Tile-by-tile read at the one-way zoom, caching every tile's ways under its packed x/y key.
    private static List<Way> collectTiles(List<MapFileReader> readers, double lat, double lon, double radiusM, Map<Long, List<Way>> cache) {
        int[] range = tileRangeAround(lat, lon, radiusM);
        GeoPoint query = new GeoPoint(lat, lon);
        List<Way> ways = new ArrayList<>();
        for (int tx = range[0]; tx <= range[1]; tx++) {
            for (int ty = range[2]; ty <= range[3]; ty++) {
                // tx goes in the high 32 bits and ty in the low 32, masked so a negative ty cannot
                // sign-extend over tx; e.g. tx 3, ty 5 gives 3·2^32 + 5.
                long key = (long) tx << 32 | ty & 0xffffffffL;
                List<Way> tileWays = cache.get(key);
                if (tileWays == null) {
                    tileWays = new ArrayList<>();
                    TileIndex tile = new TileIndex(tx, ty, ONEWAY_ZOOM);
                    for (MapFileReader reader : readers) {
                        if (reader == null) continue;
                        BoundingBox bounds = reader.getBoundingBox();
                        if (bounds == null || !bounds.contains(query)) continue;
                        try {
                            TileData td = reader.readRange(tile, tile);
                            if (td != null && td.ways != null) {
                                tileWays.addAll(td.ways);
                            }
                        } catch (Exception e) {
                            Log.v(TAG, "Map read error: " + e.getMessage());
                        }
                    }
                    // Stored even when empty, so tiles without ways are not read again during this
                    // scan.
                    cache.put(key, tileWays);
                }
                ways.addAll(tileWays);
            }
        }
        return ways;
    }

    // Tile index range {xMin, xMax, yMin, yMax} covering radiusM around the point.
    private static int[] tileRangeAround(double lat, double lon, double radiusM) {
        int[] range = new int[4];
        // Same ±radius box as collectWays, but at the one-way zoom.
        long zone = MapMath.zoneOf(ONEWAY_ZOOM);
        double cx = MapMath.projectX(lon, zone);
        double cy = MapMath.projectY(lat, zone);
        double half = Math.max(1.0, radiusM / latScale(lat, zone));
        range[0] = MapMath.tileIndexX(cx - half, ONEWAY_ZOOM);
        range[1] = MapMath.tileIndexX(cx + half, ONEWAY_ZOOM);
        range[2] = MapMath.tileIndexY(cy - half, ONEWAY_ZOOM);
        range[3] = MapMath.tileIndexY(cy + half, ONEWAY_ZOOM);
        return range;
    }

    /**
     * Meters per projected unit at this latitude; collectWays and tileRangeAround divide meters by
     * it, and Projection multiplies unit distances by it.
     */
    private static double latScale(double lat, long zoom) {
        return MapMath.metersPerUnit(lat, zoom);
    }

    /**
     * Scores each road within 15 m as its distance, plus how far the road lies from the behind and
     * ahead points, plus 3 for link roads and 1000 when its direction is off. Returns null when
     * there is no road or when the lowest score still belongs to an off-direction road.
     */
    private static RoadCandidate bestCandidate(List<Way> ways, double lat, double lon, SegmentHint hint) {
        Projection projection = new Projection(lat);
        double heading = hint.bearing;

        RoadCandidate best = null;
        double bestScore = Double.MAX_VALUE;

        boolean bestIsAligned = true;

        for (Way way : ways) {
            RoadCandidate candidate = buildCandidate(way, lat, lon, projection);
            if (candidate == null) continue;

            double score = candidate.distance;

            // The road must also run past the path points just behind and ahead.
            double behind = hint.rangeBehind != null ? projection.distanceFor(way, hint.rangeBehind[0], hint.rangeBehind[1]) : Double.NaN;
            double ahead = hint.rangeAhead != null ? projection.distanceFor(way, hint.rangeAhead[0], hint.rangeAhead[1]) : Double.NaN;
            if (!Double.isNaN(behind) || !Double.isNaN(ahead)) {
                // Adds the closer of the two offset distances. The ahead distance adds another 1%,
                // which breaks ties toward the road that continues forward. Example: 3 m away, 2 m
                // behind and 4 m ahead gives 3 + 2 + 0.04 = 5.04.
                score += Double.isNaN(behind) ? ahead : Double.isNaN(ahead) ? behind : Math.min(behind, ahead);
                if (!Double.isNaN(ahead)) {
                    score += ahead * 0.01;
                }
            }
            if (isLinkRoad(candidate.highway)) {
                score += 3.0;
            }

            boolean aligned = true;
            // A NaN heading or road bearing fails these tests, so no direction penalty applies.
            if (heading >= 0 && candidate.bearing >= 0) {
                double diff = Math.abs(bearingDiff(heading, candidate.bearing));

                // Roads are bidirectional — opposing carriageway is ≈ 180° off, any
                // perpendicular is ≈ 90°.
                if (diff > 90) {
                    // Example: heading 10°, road 185° gives a difference of 175°, folded to 5°, so
                    // the road counts as aligned.
                    diff = 180 - diff;
                }

                if (diff > SPEEDLIMIT_MAX_BEARING) {
                    score += 1000;
                    aligned = false;
                }
            }

            if (score < bestScore) {
                bestScore = score;
                best = candidate;
                bestIsAligned = aligned;
            }
        }
        // An off-direction winner means no road runs along the path, so null is returned rather
        // than a wrong limit.
        if (bestIsAligned) {
            return best;
        }

        return null;
    }

    /**
     * True only when a road is confirmed and the candidate has the same highway class and the same
     * ref or name; such a road is spared the level penalties.
     */
    private boolean sameAsConfirmed(RoadCandidate selected) {
        if (lastId == null || currentHighway == null || !currentHighway.equals(selected.highway)) {
            return false;
        }
        return (selected.ref != null && selected.ref.equals(currentRef)) || (selected.name != null && selected.name.equals(currentName));
    }

    /**
     * Cost is the distance in meters, adjusted to stay on the confirmed road. A road on another
     * level than the confirmed one costs 80 more, which is more than the 15 m search limit, so it
     * wins only when no same-level road is nearby.
     */
    private RoadCandidate pickCandidate(List<Way> ways, double lat, double lon) {
        Projection p = new Projection(lat);
        // True when the confirmed road was at ground level, or nothing is confirmed, since the
        // hints start false and 0.
        boolean bias = !bridgeHint && !tunnelHint && layerHint == 0;
        // Set when the confirmed road is not a link; links then cost 6 more. Example: a link 2 m
        // away costs 8, while the confirmed main road 6 m away costs 6 − 4.5 = 1.5 and wins.
        boolean fromLink = currentHighway != null && !isLinkRoad(currentHighway);
        RoadCandidate best = null;
        double bestCost = Double.MAX_VALUE;

        for (Way way : ways) {
            RoadCandidate selected = buildCandidate(way, lat, lon, p);
            if (selected == null) continue;

            double cost = selected.distance;
            if (!sameAsConfirmed(selected)) {
                // Keep to the level of the confirmed road.
                if (bias && (selected.bridge || selected.tunnel || selected.layer != 0)) {
                    cost += 80;
                }
                if (bridgeHint && !selected.bridge && selected.layer == 0) {
                    cost += 80;
                }
            }
            if (fromLink && isLinkRoad(selected.highway)) cost += 6;
            if (lastId != null && lastId.equals(buildId(selected.way, selected.name, selected.ref, selected.highway))) {
                cost -= 4.5;
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = selected;
            }
        }
        return best;
    }

    /**
     * Returns null for a missing way, a way without a highway tag, or one farther than 15 m;
     * otherwise reads its tags, a later duplicate key overriding an earlier one.
     */
    private static RoadCandidate buildCandidate(Way way, double lat, double lon, Projection p) {
        if (way == null || !hasHighwayTag(way.tags)) return null;

        double px = p.toX(lon);
        double py = p.toY(lat);

        double meters = distanceToRoad(px, py, way, p.zone) * p.scale;
        if (meters > XTE_THRESHOLD) return null;

        String maxspeed = null, mf = null, mb = null, highway =null, ref = null, name = null, surface = null, tracktype = null;
        boolean bridge = false, tunnel = false;
        int layer = 0;

        for (Tag t : way.tags) {
            String k, v;
            if (t == null || (k = t.key) == null) continue;
            switch (k) {
                case TAG_MAXSPEED: maxspeed = t.value; continue;
                case TAG_MAXSPEED_FORWARD: mf = t.value; continue;
                case TAG_MAXSPEED_BACKWARD: mb = t.value; continue;
                case KEY_HIGHWAY: highway = t.value; continue;
                case KEY_REF: ref = firstValue(t.value); continue;
                case KEY_NAME: name = firstValue(t.value); continue;
                case KEY_TRACKTYPE: tracktype = t.value; continue;
                case KEY_SURFACE: surface = t.value; continue;
                // Any bridge or tunnel value other than "no" counts, so "viaduct" does too.
                case KEY_BRIDGE: if ((v = t.value) != null && !"no".equalsIgnoreCase(v)) bridge = true; continue;
                case KEY_TUNNEL: if ((v = t.value) != null && !"no".equalsIgnoreCase(v)) tunnel = true; continue;
                // A layer value that is not an integer keeps the value held so far, 0 unless set
                // earlier.
                case KEY_LAYER:
                    try { layer = Integer.parseInt(t.value); } catch (Exception ignored) {}
            }
        }

        double bearing = roadBearing(px, py, way, p.zone);
        return new RoadCandidate(way, meters, highway, maxspeed, mf, mb, bearing, name, ref, tracktype, surface, bridge, tunnel, layer);
    }

    /**
     * A parsable maxspeed gives a source "maxspeed" result in km/h; otherwise a road with a
     * highway value gives a fallback with speed -1; null otherwise.
     */
    private static SpeedLimitInfo buildSpeedLimit(RoadCandidate c, float heading) {
        String highway = c.highway;
        String name = c.name;
        String ref = c.ref;
        String tracktype = c.tracktype;
        String surface = c.surface;
        String id = buildId(c.way, name, ref, highway);

        String maxspeed = chooseMaxspeed(c.maxspeed, c.maxspeedForward, c.maxspeedBackward, heading, c.bearing);

        if (maxspeed != null) {
            int speedKmh = parseSpeedLimit(maxspeed);
            if (speedKmh > 0) return new SpeedLimitInfo(speedKmh, TYPE_MAXSPEED, id, name, ref, highway, tracktype, surface, c.bridge, c.tunnel, c.layer);
            // An unparsable tag falls through to the highway fallback.
            Log.d(TAG, "  maxspeed tag present but unparseable: \"" + maxspeed + "\"");
        }

        if (highway != null && !highway.trim().isEmpty()) {
            return new SpeedLimitInfo(-1, TYPE_FALLBACK_PREFIX + highway, id, name, ref, highway, tracktype, surface, c.bridge, c.tunnel, c.layer);
        }
        return null;
    }

    /**
     * valid only when the maxspeed string parses to a positive km/h value.
     */
    public static LookupResult buildMaxspeedResult(Context ctx, String maxspeed, String id) {
        if (maxspeed != null) {
            int speedKmh = parseSpeedLimit(maxspeed);
            if (speedKmh > 0) {
                return new LookupResult(speedKmh, true);
            }
        }
        return new LookupResult(-1, false);
    }

    // Picks the maxspeed tag that applies. Without a usable heading the lower of the
    // directional values wins; otherwise forward applies when travelling with the
    // way's direction and backward when travelling against it.
    private static String chooseMaxspeed(String maxspeed, String mf, String mb,
                                               float heading, double wayBearing) {
        boolean haveDirectional = mf != null || mb != null;
        if (!haveDirectional) return maxspeed;
        if (Float.isNaN(heading) || Double.isNaN(wayBearing)) {
            // Without a heading the smaller parsed value wins, a missing side being replaced by
            // the plain maxspeed. Example: forward "50", backward "70" gives "50".
            String lower = mf != null ? mf : maxspeed;
            String higher = mb != null ? mb : maxspeed;
            int vLo = parseSpeedLimit(lower);
            int vHi = parseSpeedLimit(higher);
            if (vLo > 0 && vHi > 0) return vLo <= vHi ? lower : higher;
            if (vLo > 0) return lower;
            if (vHi > 0) return higher;
            return maxspeed != null ? maxspeed : lower;
        }
        // Example: heading 95°, way bearing 0° gives a 95° difference, over 90, so the backward
        // value applies; a missing directional value falls back to maxspeed.
        String directional = Math.abs(bearingDiff(heading, wayBearing)) <= 90.0 ? mf : mb;
        if (directional != null) return directional;
        return maxspeed;
    }

    /**
     * Joins the trimmed ref, name and highway with the start point of the first polyline rounded
     * to 4 decimals, e.g. "ref:X1|hw:primary|geo:1.2345,6.789"; with no parts at all it returns
     * "unknown".
     */
    static String buildId(Way way, String name, String ref, String highway) {
        StringBuilder sb = new StringBuilder();
        if (ref != null && !ref.trim().isEmpty()) sb.append("ref:").append(ref.trim());
        if (name != null && !name.trim().isEmpty()) {
            if (sb.length() > 0) sb.append(ATTACHED_KEY_SEP);
            sb.append("name:").append(name.trim());
        }
        if (highway != null && !highway.trim().isEmpty()) {
            if (sb.length() > 0) sb.append(ATTACHED_KEY_SEP);
            sb.append("hw:").append(highway.trim());
        }
        // Start-point geo fallback gives a stable identity even for unnamed service roads.
        GeoPoint[][] poly = way.polylines;
        if (poly != null && poly.length > 0 && poly[0] != null) {
            GeoPoint[] pl = poly[0];
            if (pl.length > 0 && pl[0] != null) {
                double lat = Math.round(pl[0].getLatitude() * 1e4) / 1e4;
                double lon = Math.round(pl[0].getLongitude() * 1e4) / 1e4;
                if (sb.length() > 0) sb.append(ATTACHED_KEY_SEP);
                sb.append("geo:").append(lat).append(",").append(lon);
            }
        }
        return sb.length() > 0 ? sb.toString() : VALUE_UNKNOWN;
    }

    // Heading diff within ONEWAY_MAX_BEARING, nearest road wins; its one-way bits are
    // kept only where every nearby aligned road agrees.
    private static int oneWayMask(List<Way> ways, double lat, double lon,
                                  SegmentHint h) {
        // Without a heading no road can be matched by direction, so no one-way bits are reported.
        if (ways == null || h == null || Float.isNaN(h.bearing)) return 0;

        Projection gc = new Projection(lat);
        List<double[]> all = new ArrayList<>();
        double[] best = null;

        for (Way w : ways) {
            if (!isDrivableRoad(w.tags)) continue;
            RoadCandidate cd = buildCandidate(w, lat, lon, gc);
            if (cd == null || Double.isNaN(cd.bearing)) continue;

            double inline = Math.abs(bearingDiff(h.bearing, cd.bearing));
            if (inline > 90) inline = 180 - inline;
            if (inline > ONEWAY_MAX_BEARING) continue;

            double base = cd.distance;
            double behind = h.rangeBehind == null ? Double.NaN : gc.distanceFor(w, h.rangeBehind[0], h.rangeBehind[1]);
            double ahead = h.rangeAhead == null ? Double.NaN : gc.distanceFor(w, h.rangeAhead[0], h.rangeAhead[1]);

            // Unlike bestCandidate, the farther of the two offset distances is added here, so a
            // road must pass near both points to win.
            if (!Double.isNaN(behind) || !Double.isNaN(ahead)) {
                double extra = ahead;
                if (!Double.isNaN(behind)) {
                    extra = Double.isNaN(ahead) ? behind : Math.max(behind, ahead);
                }
                base += extra;
            }

            // Flags are the road's one-way bits made relative to the path direction by
            // GeoMath.sideOfPath.
            int flags = GeoMath.sideOfPath(oneWayFlags(w.tags), cd.bearing, h.bearing);
            // Score, plain distance and flags, stored together as doubles.
            double[] entry = {base, cd.distance, flags};
            all.add(entry);

            if (best == null || base < best[0]) {
                best = entry;
            }
        }

        if (best == null) return 0;

        int bestFlags = (int) best[2];
        // Example: winner at 4 m with flags 3 and another road at 12 m with flags 1 clears bit 2,
        // leaving 1; a road at 16 m is more than 10 m beyond the winner and is ignored.
        for (double[] e : all) {
            if (bestFlags == 0) break;
            // Only roads within 10 m of the winner can veto its bits.
            if (e == best || e[1] > best[1] + 10.0) continue;
            int flags = (int) e[2];
            if ((flags & 1) == 0) bestFlags &= ~1;
            if ((flags & 2) == 0) bestFlags &= ~2;
        }
        return bestFlags;
    }

    /**
     * Any vehicle-specific oneway=no gives 0; otherwise OneWayRules.flagsFor decides from oneway,
     * junction and highway.
     */
    private static int oneWayFlags(List<Tag> tags) {
        for (String k : ONEWAY_VEHICLE_KEYS) {
            if ("no".equals(findTag(tags, k))) return 0;
        }
        return OneWayRules.flagsFor(findTag(tags, KEY_ONEWAY), findTag(tags, "junction"), findTag(tags, KEY_HIGHWAY));
    }

    /**
     * Link roads always count; the listed classes count unless tagged area=yes; every other
     * highway value does not.
     */
    static boolean isDrivableRoad(List<Tag> tags) {
        String highway = findTag(tags, KEY_HIGHWAY);
        if (highway == null) return false;
        if (isLinkRoad(highway)) return true;
        switch (highway) {
            case "motorway": case "trunk": case "primary": case "secondary": case "tertiary": case "residential": case "unclassified": case "service":
            case "living_street": case "road": return !YES.equals(findTag(tags, KEY_AREA));
            default: return false;
        }
    }

    /**
     * Only the key counts, so any highway value, even empty, passes.
     */
    private static boolean hasHighwayTag(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) return false;
        for (Tag t : tags) if (t != null && t.key != null && KEY_HIGHWAY.equals(t.key)) return true;
        return false;
    }

    /**
     * Empty input counts as sea. Land is proven by any way without tags, by any key other than
     * natural (area is ignored), or by a natural value other than sea, coastline or nosea. Ways
     * tagged only with those values give true only if a nosea value was seen.
     */
    static boolean isOnLand(List<Way> ways) {
        if (ways == null || ways.isEmpty()) return false;
        boolean sawNosea = false;
        for (Way w : ways) {
            if (w.tags == null) return true;
            for (Tag t : w.tags) {
                if (t == null || KEY_AREA.equals(t.key)) continue;
                if (!"natural".equals(t.key)) return true;          // any non-natural tag → land
                if ("nosea".equals(t.value)) { sawNosea = true; continue; }
                if (!"sea".equals(t.value) && !NATURAL_COASTLINE.equals(t.value)) return true; // any other natural value → land
            }
        }
        return sawNosea;
    }

    /**
     * The first tag with the key wins.
     */
    private static String findTag(List<Tag> tags, String key) {
        if (tags == null) return null;
        for (Tag tag : tags) {
            if (tag != null && key.equals(tag.key)) {
                return tag.value;
            }
        }
        return null;
    }

    // First entry of a ';'-separated tag value.
    private static String firstValue(String value) {
        if (value == null) return null;
        int separator = value.indexOf(';');
        if (separator >= 0) {
            String head = value.substring(0, separator).trim();
            // A value starting with ';', so that the head is empty, is returned whole. Example:
            // "A1;E5" gives "A1".
            if (!head.isEmpty()) return head;
        }
        return value;
    }

    /**
     * True for any value ending in "_link", such as "motorway_link".
     */
    static boolean isLinkRoad(String highway) { return highway != null && highway.endsWith("_link"); }

    /**
     * Returns km/h or -1. Examples: "50" gives 50, "30 mph" gives 48, "walk" gives 5, "none" gives
     * -1, and a value with no digits gives -1.
     */
    private static int parseSpeedLimit(String raw) {
        if (raw == null) return -1;

        String s = raw.trim().toLowerCase(Locale.ROOT);

        if (s.contains("signals") || s.contains("variable") || s.contains(VALUE_NONE)) return -1;
        if (s.contains("walk")) return MIN_SPEED_KMH; // walking pace

        Matcher m = SPEED_PATTERN.matcher(s);
        if (!m.find()) return -1;

        int v;
        try {
            v = Integer.parseInt(m.group(1));
        } catch (Exception e) {
            return -1;
        }

        if (v <= 0) return -1;
        if (s.contains(SUFFIX_MPH)) return (int) Math.round(v * KMH_PER_MPH);
        return v;
    }

    // Lower is preferred; 50 and above are ignored.
    private static int placeRank(String place) {
        if (place == null) return 99;
        // Matching ignores case, using the root locale.
        switch (place.toLowerCase(Locale.ROOT)) {
            case "city": return 1;
            case "town": return 2;
            case "suburb": return 3;
            case "village": return 3;
            case "hamlet": return 4;
            case "neighbourhood": return 5;
            case "locality": return 6;
            default: return 50;
        }
    }

    /**
     * Examples: "maxspeed" gives 3, "fallback-highway-primary" gives 2, "fallback" gives 1, and
     * "unknown", null or empty give 0.
     */
    private static int sourceRank(String source) {
        if (source == null || source.isEmpty() || VALUE_UNKNOWN.equals(source)) return RANK_UNKNOWN;
        if (TYPE_MAXSPEED.equals(source)) return RANK_MAXSPEED;
        return source.startsWith(TYPE_FALLBACK_PREFIX) ? RANK_FALLBACK : RANK_OTHER;
    }

    // A weaker source than the current one is a downgrade (hard when a maxspeed is
    // replaced by an unknown kind of source); so is a drop of 30 km/h or more.
    private static DowngradeLevel classifyChange(String prevType, int prevLimit,
                                                String newType, int newLimit) {
        int prevRank = sourceRank(prevType);
        int newRank  = sourceRank(newType);
        // Example: maxspeed to "fallback-highway-primary" is 3 to 2, SOFT; maxspeed to "fallback"
        // with no road found is 3 to 1, HARD. From the initial "unknown" no change is a downgrade.
        if (newRank < prevRank) {
            if (prevRank == RANK_MAXSPEED && newRank == RANK_OTHER) return DowngradeLevel.HARD_DOWNGRADE;
            return DowngradeLevel.SOFT_DOWNGRADE;
        }
        // Example: 100 to 60 with equal ranks drops 40, at least 30, so SOFT.
        if (prevLimit > 0 && newLimit > 0 && prevLimit - newLimit >= 30) return DowngradeLevel.SOFT_DOWNGRADE;
        return DowngradeLevel.NORMAL;
    }

    /**
     * Number of spatially distinct matching fixes needed to confirm.
     */
    private static int requiredHits(DowngradeLevel level) {
        switch (level) {
            case HARD_DOWNGRADE: return 7;
            case SOFT_DOWNGRADE: return 5;
            default:           return 3;
        }
    }

    /**
     * Minimum age of the pending candidate before it can be confirmed.
     */
    private static long confirmDelayMs(DowngradeLevel level) {
        switch (level) {
            case HARD_DOWNGRADE: return 5000;
            case SOFT_DOWNGRADE: return 2500;
            default:           return 0;
        }
    }

    /**
     * Null entries become empty lines; order is natural string order.
     */
    private static String joinSortedLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        List<String> normalized = new ArrayList<>();
        for (String line : lines) {
            normalized.add(line != null ? line : "");
        }
        Collections.sort(normalized);
        return String.join("\n", normalized);
    }

    /**
     * Distance in projected units from the point to the nearest vertex or segment of any polyline;
     * Double.MAX_VALUE when the way has no polylines.
     */
    static double distanceToRoad(double px, double py, Way way, long zoom) {
        double dist = Double.MAX_VALUE;
        if(way == null || way.polylines == null){
            return dist;
        }
        for (int i = 0; i < way.polylines.length; i++) {
            GeoPoint[] polyline = way.polylines[i];
            if (polyline == null || polyline.length == 0) continue;
            double wx0 = MapMath.projectX(way.polylines[i][0].getLongitude(), zoom);
            double wy0 = MapMath.projectY(way.polylines[i][0].getLatitude(), zoom);
            dist = Math.min(dist, sqDist(px, py, wx0, wy0));
            for (int j = 1; j < way.polylines[i].length; j++) {
                double wx1 = MapMath.projectX(way.polylines[i][j].getLongitude(), zoom);
                double wy1 = MapMath.projectY(way.polylines[i][j].getLatitude(), zoom);
                double d = sqrDistanceToSegment(px, py, wx0, wy0, wx1, wy1);
                if (d < dist) dist = d;
                // Within one unit the road is close enough, so the search stops early, and the
                // value returned may not be the minimum.
                if (dist <= 1.0) return Math.sqrt(dist);
                wx0 = wx1;
                wy0 = wy1;
            }
        }
        return Math.sqrt(dist);
    }

    // Direction of the way segment nearest to the point, in degrees (0=N), or NaN.
    private static double roadBearing(double px, double py, Way way, long zoom) {
        if (way == null || way.polylines == null) return Double.NaN;
        double bestSqDist = Double.MAX_VALUE;
        double bdx = 0, bdy = 0; boolean hit = false;
        for (int i = 0; i < way.polylines.length; i++) {
            GeoPoint[] polyline = way.polylines[i];
            if (polyline ==null || polyline.length < 2) continue;
            double prevX = MapMath.projectX(way.polylines[i][0].getLongitude(), zoom);
            double prevY = MapMath.projectY(way.polylines[i][0].getLatitude(), zoom);
            for (int j = 1; j < way.polylines[i].length; j++) {
                double curX = MapMath.projectX(way.polylines[i][j].getLongitude(), zoom);
                double curY = MapMath.projectY(way.polylines[i][j].getLatitude(), zoom);
                double d = sqrDistanceToSegment(px, py, prevX, prevY, curX, curY);
                if (d < bestSqDist) { bestSqDist = d; bdx = curX - prevX; bdy = curY - prevY; hit = true; }
                prevX = curX; prevY = curY;
            }
        }
        if (!hit || (bdx == 0 && bdy == 0)) return Double.NaN;
        // A segment with dx 0 and dy < 0 gives 0°, one with dx > 0 and dy 0 gives 90°; negative
        // angles wrap into 0–360.
        double deg = Math.toDegrees(Math.atan2(bdx, -bdy));
        return deg < 0 ? deg + 360.0 : deg;
    }

    private static double sqDist(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Squared distance to the closest point of the segment, t being clamped to 0..1; a zero-length
     * segment is treated as a point.
     */
    private static double sqrDistanceToSegment(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dpx = px - x1;
        double dpy = py - y1;
        double lengthSq = dx * dx + dy * dy;
        if (lengthSq <= 0.0) {
            return sqDist(px, py, x1, y1);
        }
        double frac = (dpx * dx + dpy * dy) / lengthSq;
        double t = 0.0;
        if (!(frac < 0.0)) {
            t = 1.0;
            if (!(frac > 1.0)) t = frac;
        }
        return sqDist(px, py, x1 + dx * t, y1 + t * dy);
    }

    /**
     * Signed difference a − b in −180..180. Example: 350 and 10 give (880 % 360) − 180 = −20.
     */
    private static double bearingDiff(double a, double b) {
        return ((a - b + 540) % 360) - 180;
    }

    /**
     * Initial great-circle bearing from the first point to the second, in 0..360 degrees.
     */
    private static double bearing(double fromLat, double fromLon, double toLat, double toLon) {
        double lat1    = Math.toRadians(fromLat);
        double lat2    = Math.toRadians(toLat);
        double deltaLon = Math.toRadians(toLon - fromLon);
        double y       = Math.sin(deltaLon) * Math.cos(lat2);
        double x       = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    // Great-circle distance in meters.
    private static double dist(double lat1, double lon1, double lat2, double lon2) {
        // Haversine form with a 6371 km radius. A NaN input gives NaN, and every comparison with
        // NaN is false, so a check against an unset pending position never counts a hit.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double halfLat = dLat / 2.0;
        double halfLon = dLon / 2.0;
        double a = Math.sin(halfLat) * Math.sin(halfLat)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(halfLon) * Math.sin(halfLon);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }
}
