/*
 * Computes routes between via-points, first through a remote routing HTTP service and then with an
 * on-device engine over downloaded .rd5 tiles, and delivers points, instructions or an error to a
 * RouteCallback on a given executor or the main thread. Entry methods validate the points, merge
 * avoid areas from the static sources, and check a one-entry route cache and an unreachable-route
 * cooldown before queuing work on a single-thread executor. Each leg leaves its failure reason in
 * shared fields. The orchestrating code reads them right after that leg to retry, reject, or queue
 * tile downloads. GPX from either leg is parsed into points and turn instructions.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.avoids.AvoidGeometry;
import com.renvaren.dmdplayground.map.offline.ManifestFetcher;
import com.renvaren.dmdplayground.map.offline.MapDownloadManager;
import com.renvaren.dmdplayground.map.offline.OfflineMaps;
import com.renvaren.dmdplayground.map.router.RoutingListener;
import com.renvaren.dmdplayground.map.router.core.PolygonNoGoArea;
import com.renvaren.dmdplayground.map.router.core.RouteResultConverter;
import com.renvaren.dmdplayground.map.router.core.RouteResultData;
import com.renvaren.dmdplayground.map.router.core.RouteWaypoint;
import com.renvaren.dmdplayground.map.router.core.RoutingEngine;
import com.renvaren.dmdplayground.map.router.core.RoutingParams;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.utils.NetworkMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.oscim.core.GeoPoint;

/**
 * Each instance owns one HTTP client, one main-thread Handler and one single-thread routing
 * executor, so routing tasks from one instance run one after another. The avoid sources and the
 * block listener, by contrast, are static and shared by every instance.
 */
public class BRouterClient {

    private static final String TAG = "BRouterClient";

    private static final String BROUTER_URL = "https://router.routehost.example/api/brouter";

    private static final String ADVENTURE_PROFILE_URL = "https://app.routehost.example/api/adventure_profile.php";

    private static final String DEFAULT_PROFILE = "road-fast-all";

    /**
     * Static and volatile, so a source registered by any component is seen by every client and
     * routing thread. collectAvoids reads it once per request through fetchNogos. fetchNogos turns
     * a null source, a null list or a throwing source into the shared empty list.
     */
    public static volatile NogoSource primaryNogoSource;

    /**
     * Second avoid source, merged after the primary one. Its areas are used for routing and cache
     * keys, but they are not passed to checkBlockCrossing.
     */
    public static volatile NogoSource secondaryNogoSource;

    /**
     * Per-request avoid source that is given the via-points. Its result is the only set copied
     * into the sink of collectAvoids, and so the only set that checkBlockCrossing tests the
     * finished route against.
     */
    public static volatile AvoidSource avoidSource;

    /**
     * Called synchronously from checkBlockCrossing, before the route callback is posted, when a
     * finished route runs through a weightless polygon from avoidSource. Anything it throws is
     * caught and logged.
     */
    public static volatile BlockCrossingListener blockCrossingListener;

    /**
     * Built in the constructor. calculateRemotely and fetchAdventureProfile each narrow the
     * overall timeout of their own calls further with call.timeout().
     */
    public final OkHttpClient httpClient;

    public final Handler mainHandler;

    /**
     * Has a single thread, so work queued by runRoutingTask on this instance is serialized. A slow
     * remote or local leg delays every later request queued here.
     */
    public final ExecutorService routeExecutor;

    /**
     * Holds the local engine that runLocalEngine is currently running, so cancelLocalRouting or a
     * newer run can terminate it. Only the run that set it clears it, through compareAndSet.
     */
    public final AtomicReference<RoutingEngine> runningEngine = new AtomicReference<>();

    /**
     * Remembers via-point and key pairs whose search already hit the router's limit.
     * rejectIfRemoteBudgetLow and rejectIfRemoteUnreachable record into it, and
     * rejectIfUnreachable consults it before any new work starts.
     */
    public final RouteRequestGuard reportCooldown = new RouteRequestGuard();

    /**
     * calculateRemotely resets this to null at the start of every call and writes it as the leg
     * proceeds. The caller reads it back right after calculateRemotely returns, so a later remote
     * leg on this client overwrites it.
     */
    public volatile String remoteFailure;

    /**
     * Reason the last offline attempt produced nothing. It holds a 'skipped: ...' text, the
     * NO_RD5_FILES marker, or the engine's error text. reportRoutingFailure,
     * canRetryWithoutAvoids, parseNotMappedIndex and isLongRouteWithReports all branch on its
     * contents.
     */
    public volatile String localFailure;

    /**
     * Set true by the hostile skip, by a budget exhausted at the top of the loop, and by
     * exceptions. An HTTP error reply sets it back to false.
     */
    public volatile boolean remoteGaveUp;

    /**
     * True only when the remote leg ended on a read timeout, as judged by isReadTimeout. The
     * routing tasks pass it to rejectIfRemoteBudgetLow as remoteMayTryAgain.
     */
    public volatile boolean remoteReadTimedOut;

    /**
     * Both this and mapDownloadManager are set by setEnvironment. While context is null, remote
     * routing is skipped. While mapDownloadManager is null, every local attempt and tile refresh
     * returns early with a skipped reason or 0.
     */
    public Context context;
    public MapDownloadManager mapDownloadManager;

    /**
     * Avoid key of the cached route. It is kept non-null so findCachedRoute can call equals on it,
     * and a null key is normalized to the empty string on both sides.
     */
    public String cachedAvoidKey = "";

    /**
     * Counts refresh runs handed to MapDownloadManager by refreshRoutingData. It goes up once per
     * queued run, not once per tile.
     */
    public final AtomicInteger refreshCounter = new AtomicInteger();

    public volatile RefreshListener refreshListener;

    /**
     * Derives a client from the shared one with default limits of 5 s to connect, 150 s between
     * reads and 160 s for a whole call. The remote leg later caps each call at its remaining
     * budget.
     */
    public BRouterClient() {
        httpClient = HttpClientHolder.getClient().newBuilder()
                .certificatePinner(CertificatePinner.DEFAULT)
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(150L, TimeUnit.SECONDS)
                .callTimeout(160L, TimeUnit.SECONDS)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
        routeExecutor = Executors.newSingleThreadExecutor();
    }

    // Duration hint in the GPX comment, e.g. "time=1h 2m 3s".
    public static final Pattern TIME_PATTERN = Pattern.compile(
            "time\\s*=\\s*(?:(\\d+)\\s*h\\s*)?(?:(\\d+)\\s*m\\s*)?(?:(\\d+)\\s*s)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Reads a duration in seconds from the first XML comment of a GPX string, or returns -1 when
     * there is none. For a comment holding 'time=1h 2m 3s' the groups give 1*3600 + 2*60 + 3 =
     * 3723. A comment that is only digits, such as ' 950 ', yields 950. Zero totals count as
     * absent, so 'time=0s' returns -1. parseGpx stores the result in RouteResult.distance.
     */
    public static double parseTimeHint(String gpx) {
        if (gpx == null) return -1;
        int start = gpx.indexOf("<!--");
        if (start < 0) return -1;
        // Searching from start + 4 skips the four characters of the opening marker itself, so the
        // text '<!-->' is not read as an empty comment closed on the spot.
        int end = gpx.indexOf("-->", start + 4);
        if (end < 0) return -1;
        String comment = gpx.substring(start + 4, end);
        Matcher m = TIME_PATTERN.matcher(comment);
        if (m.find()) {
            String hv = m.group(1), mv = m.group(2), sv = m.group(3);
            if (hv != null || mv != null || sv != null) {
                // Missing units count as zero, so 'time=5m' gives 300. Hours and minutes are
                // multiplied as long values.
                long s = (hv != null ? Integer.parseInt(hv) : 0) * 3600L
                       + (mv != null ? Integer.parseInt(mv) : 0) * 60L
                       + (sv != null ? Integer.parseInt(sv) : 0);
                if (s > 0) return s;
            }
        }
        // Reached only when the time pattern gave no positive total. The anchored pattern requires
        // the whole comment to be one unsigned integer, apart from surrounding whitespace.
        Matcher plain = PLAIN_SECONDS_PATTERN.matcher(comment);
        if (plain.find()) {
            try {
                double s = Double.parseDouble(plain.group(1));
                if (s > 0) return s;
            } catch (NumberFormatException ignored) {}
        }
        return -1;
    }

    public static final Pattern PLAIN_SECONDS_PATTERN = Pattern.compile(
            "^\\s*(\\d+)\\s*$");

    /**
     * Turns an offline engine 'position not mapped' failure into the index of the refused
     * waypoint. It returns 0 for the start, Integer.MAX_VALUE for the destination, n for 'via
     * n-position', and -1 for anything else. The via number matches the list index that
     * calculateLocally puts into waypoint names, so 'via3-position not mapped' returns 3.
     */
    public static int parseNotMappedIndex(String failure) {
        if (failure == null || !failure.contains("position not mapped")) return -1;
        if (failure.contains("from-position")) return 0;
        if (failure.contains("to-position")) return Integer.MAX_VALUE;
        // Compiled on each call. The from and to cases are tested first by plain substring, so
        // only middle points reach this pattern.
        Matcher viaMatch = Pattern.compile("via(\\d+)-position").matcher(failure);
        if (viaMatch.find()) {
            try {
                return Integer.parseInt(viaMatch.group(1));
            } catch (NumberFormatException ignored) {}
        }
        return -1;
    }

    /**
     * Shared immutable empty list returned wherever there are no avoids. Callers must not add to
     * it.
     */
    public static final List emptyList = Collections.emptyList();

    public static Handler getMainHandler(BRouterClient self) {
        return self.mainHandler;
    }

    /**
     * Supplies avoid areas as a raw list. Elements must be NoGoArea, since routeCrossesBlocks,
     * formatPolygons and toRouterNogos cast each element.
     */
    public interface NogoSource {
        List getNogos();
    }

    /**
     * Replaces whatever secondary source was registered. It pairs with clearSecondaryNogoSource
     * called by the same owner.
     */
    public static void setSecondaryNogoSource(NogoSource source) {
        secondaryNogoSource = source;
    }

    /**
     * Unlike NogoSource, it receives the via-points of the request, so it can return areas that
     * depend on the route being asked for.
     */
    public interface AvoidSource {
        List getAvoids(List viaPoints);
    }

    public static void setAvoidSource(AvoidSource source) {
        avoidSource = source;
    }

    /**
     * onBlockCrossed receives the request's via-points, not the computed track.
     */
    public interface BlockCrossingListener {
        void onBlockCrossed(List viaPoints);
    }

    public static void setBlockCrossingListener(BlockCrossingListener listener) {
        blockCrossingListener = listener;
    }

    public static void setNogoSource(NogoSource source) {
        primaryNogoSource = source;
    }

    /**
     * Clears the source only when the caller passes the instance still registered, so an owner
     * tearing down late cannot remove a source registered after it. The other three clear methods
     * use the same identity check.
     */
    public static void clearSecondaryNogoSource(NogoSource source) {
        if (source != null && secondaryNogoSource == source) {
            secondaryNogoSource = null;
        }
    }

    public static void clearAvoidSource(AvoidSource source) {
        if (source != null && avoidSource == source) {
            avoidSource = null;
        }
    }

    public static void clearBlockCrossingListener(BlockCrossingListener listener) {
        if (listener != null && blockCrossingListener == listener) {
            blockCrossingListener = null;
        }
    }

    public static void clearNogoSource(NogoSource source) {
        if (source != null && primaryNogoSource == source) {
            primaryNogoSource = null;
        }
    }

    /**
     * Reports progress of one refreshRoutingData run. Every method is posted to the main thread:
     * onQueued once with the tile count, onProgress per tile, and onComplete at the end.
     */
    public interface RefreshListener {
        void onQueued(int tileCount);

        void onProgress(int done, int total, String fileName);

        void onComplete(int downloaded, int failed);
    }

    /**
     * Either a circle, when lats is null, or a polygon, whose lat and lon hold only the first
     * vertex. For circles, nogoIndex fills the third field of the remote nogos list and the engine
     * waypoint's radius, while radius becomes the fourth field and the weight. For polygons,
     * radius is the weight, and NaN marks a weightless polygon, which routeCrossesBlocks treats as
     * a block.
     */
    public static final class NoGoArea {
        public final double lat;
        public final double lon;
        public final int nogoIndex;
        public final double radius;

        public final double[] lats;
        public final double[] lons;

        public NoGoArea(double lat, double lon, int nogoIndex, double radius) {
            this(lat, lon, nogoIndex, radius, null, null);
        }

        public NoGoArea(double lat, double lon, int nogoIndex, double radius, double[] lats, double[] lons) {
            this.lat = lat;
            this.lon = lon;
            this.nogoIndex = nogoIndex;
            this.radius = radius;
            this.lats = lats;
            this.lons = lons;
        }

        /**
         * Copies both vertex arrays, so later changes to the caller's arrays do not reach the
         * area. lats must be non-empty, and lons must be at least as long, because other methods
         * index lons by the length of lats.
         */
        public static NoGoArea fromPolygon(double[] lats, double[] lons, double radius) {
            return new NoGoArea(lats[0], lons[0], 0, radius, lats.clone(), lons.clone());
        }

        public boolean hasPolygon() {
            return lats != null;
        }
    }

    /**
     * Finds tile file names such as 'E5_N45.rd5' inside engine error texts. A name is E or W with
     * up to three digits, an underscore, then N or S with up to two digits.
     */
    private static final Pattern RD_TILE_PATTERN = Pattern.compile("([EW]\\d{1,3}_[NS]\\d{1,2}\\.rd5)");

    /**
     * Counts every pass of the loop in calculateRemotely. Passes spent regenerating an adventure
     * profile or dropping avoided circles count too.
     */
    private static final int MAX_REMOTE_ATTEMPTS = 3;

    /**
     * On success the three methods run in one posted task, in the order onDistance, onMetadata,
     * onRoute. onDistance receives RouteResult.distance, which parseGpx fills with the time hint
     * in seconds, or -1. Failures call only onError.
     */
    public interface RouteCallback {
        default void onDistance(double distanceKm) {}

        void onRoute(List<GpxPoint> points, List<RouteInstruction> instructions);

        default void onMetadata(RoadDistanceStats stats) {}

        void onError(String error);
    }

    /**
     * Reduced callback used by calculateRouteCallback, which forwards only the points and the
     * error text.
     */
    public interface RouteListener {
        void onPoints(List<GpxPoint> points);
        void onError(String error);
    }

    /**
     * Until this is called, only validation works. The remote leg is skipped without a context,
     * and the local leg and tile refreshes are skipped without a manager, so requests end in the
     * generic failure message.
     */
    public void setEnvironment(Context ctx, MapDownloadManager mgr) {
        context = ctx;
        mapDownloadManager = mgr;
    }

    /**
     * Terminates the engine currently registered by runLocalEngine and returns whether one was
     * registered. A remote request in progress is not affected.
     */
    public boolean cancelLocalRouting() {
        RoutingEngine engine = runningEngine.get();
        if (engine == null) return false;
        Log.d(TAG, "Cancelling in-flight local routing calculation");
        engine.terminate();
        return true;
    }

    /**
     * Runs the checkRoutePoints checks, but swaps a no-map-data result for the localized message.
     * That message still carries NO_MAP_DATA_PREFIX, so isNoMapData keeps recognizing it. Without
     * a context the English text is returned unchanged.
     */
    public final String checkRouteValidity(List viaPoints) {
        String problem = checkRoutePoints(viaPoints);
        if (isNoMapData(problem) && context != null) {
            Log.w(TAG, problem);
            return NO_MAP_DATA_PREFIX + context.getString(ResourceIds2.route_no_map_data);
        }
        return problem;
    }

    /**
     * Returns null when the route can be attempted, otherwise an error text for the first bad
     * point, numbered from 1. It rejects fewer than two points, a null point, NaN, infinite or
     * out-of-range coordinates, and exactly (0, 0). Points outside OfflineMaps coverage get the
     * NO_MAP_DATA_PREFIX message. Elements must be GpxPoint or the cast throws.
     */
    public static String checkRoutePoints(List viaPoints) {
        if (viaPoints == null || viaPoints.size() < 2) {
            return "At least 2 via-points required";
        }
        for (int i = 0; i < viaPoints.size(); i++) {
            GpxPoint p = (GpxPoint) viaPoints.get(i);
            if (p == null) {
                return "Route calculation failed: route point " + (i + 1) + " is missing";
            }

            double lat = p.getLatitude();
            double lon = p.getLongitude();
            if (Double.isNaN(lat) || Double.isNaN(lon)
                    || Double.isInfinite(lat) || Double.isInfinite(lon)
                    || lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0
                    || (lat == 0.0 && lon == 0.0)) {
                return "Route calculation failed: route point " + (i + 1)
                        + " has invalid coordinates (" + lat + ", " + lon + ")";
            }

            // Coverage is checked per point. A route whose ends are covered but whose third point
            // is not fails with 'route point 3'.
            if (!OfflineMaps.isCoordinateCovered(lat, lon)) {
                return NO_MAP_DATA_PREFIX + "route point " + (i + 1)
                        + " (" + lat + ", " + lon + ") is outside the routing map";
            }
        }
        return null;
    }

    /**
     * Same as checkRoutePoints. Unlike checkRouteValidity, it does not swap in the localized
     * no-map text.
     */
    public static String validateRoutePoints(List viaPoints) {
        return checkRoutePoints(viaPoints);
    }

    /**
     * Recognizes texts from checkRoutePoints and checkRouteValidity by their prefix, regardless of
     * the wording after it.
     */
    public static boolean isNoMapData(String message) {
        return message != null && message.startsWith(NO_MAP_DATA_PREFIX);
    }

    /**
     * Recognizes the ROUTE_UNREACHABLE errors sent by the four reject helpers.
     */
    public static boolean isRouteUnreachable(String message) {
        return message != null && message.startsWith(ROUTER_OUT_OF_TIME_PREFIX);
    }

    /**
     * Merges the primary, secondary and per-request avoid sources, in that order, into one list.
     * Only the per-request areas go into sink, which the routing paths later hand to
     * checkBlockCrossing. When the secondary and per-request sources are both empty, the primary
     * source's list is returned as it came rather than copied, so callers must not modify the
     * result. Areas duplicated across sources are kept.
     */
    public static List collectAvoids(List viaPoints, List sink) {
        List explicit = fetchNogos(primaryNogoSource);
        List reports = fetchNogos(secondaryNogoSource);
        List fromSource = emptyList;
        AvoidSource source = avoidSource;
        if (source != null) {
            try {
                List fetched = source.getAvoids(viaPoints);
                if (fetched != null) {
                    fromSource = fetched;
                }
            } catch (Throwable t) {
                // A failing per-request source counts as returning nothing, so routing still
                // proceeds with the other avoids.
                Log.w(TAG, "avoid source failed: " + t.getMessage());
            }
        }
        if (sink != null) {
            sink.addAll(fromSource);
        }
        if (reports.isEmpty() && fromSource.isEmpty()) {
            return explicit;
        }
        List set = new ArrayList(explicit.size() + reports.size() + fromSource.size());
        set.addAll(explicit);
        set.addAll(reports);
        set.addAll(fromSource);
        return set;
    }

    public static List allNogos(List viaPoints) {
        return collectAvoids(viaPoints, null);
    }

    /**
     * Any Throwable from the source, Errors included, is logged and becomes the shared empty list.
     */
    public static List fetchNogos(NogoSource source) {
        if (source == null) return emptyList;
        try {
            List list = source.getNogos();
            return list != null ? list : emptyList;
        } catch (Throwable t) {
            Log.w(TAG, "nogo source failed: " + t.getMessage());
            return emptyList;
        }
    }

    /**
     * Delegates to RouterHealth. Its hostile window gates both remote routing and adventure
     * profile uploads in this class.
     */
    public static long remainingHostileMillis() {
        return RouterHealth.remainingHostileMillis();
    }

    /**
     * Runs on the calling thread before the route callback is posted. It does nothing without a
     * listener, avoids, or at least two route points. Failures are swallowed, so the check never
     * keeps the route from being delivered.
     */
    public static void checkBlockCrossing(List viaPoints, List nogos, List routePoints) {
        BlockCrossingListener listener = blockCrossingListener;
        if (listener == null || nogos == null || nogos.isEmpty()
                || routePoints == null || routePoints.size() < 2) return;
        try {
            if (routeCrossesBlocks(nogos, routePoints)) {
                Log.w(TAG, "Route runs through one of the rider's blocks (no way round): telling the host");
                listener.onBlockCrossed(viaPoints);
            }
        } catch (Throwable t) {
            Log.w(TAG, "block crossing check failed: " + t.getMessage());
        }
    }

    /**
     * Only polygon areas with a NaN radius, meaning weightless ones, count as blocks. Weighted
     * polygons and circles are ignored. The route is flattened into parallel lat and lon arrays,
     * and AvoidGeometry decides whether it crosses any block.
     */
    public static boolean routeCrossesBlocks(List nogos, List routePoints) {
        List polygons = new ArrayList();
        for (NoGoArea area : (List<NoGoArea>) nogos) {
            if (area.hasPolygon() && Double.isNaN(area.radius)) {
                polygons.add(new double[][] { area.lats, area.lons });
            }
        }
        if (polygons.isEmpty()) return false;
        double[] lats = new double[routePoints.size()];
        double[] lons = new double[routePoints.size()];
        for (int i = 0; i < routePoints.size(); i++) {
            lats[i] = ((GpxPoint) routePoints.get(i)).getLatitude();
            lons[i] = ((GpxPoint) routePoints.get(i)).getLongitude();
        }
        return AvoidGeometry.routeCrossesAny(lats, lons, polygons);
    }

    public int getRefreshCount() {
        return refreshCounter.get();
    }

    /**
     * These prefixes go before error texts so callers, isNoMapData and isRouteUnreachable can
     * classify a message without parsing the wording after it.
     */
    private static final String NO_MAP_DATA_PREFIX = "ROUTE_NO_MAP_DATA:";

    private static final String OFFLINE_DATA_PREFIX = "OFFLINE_MAPS_MISSING:";

    private static final String ROUTER_OUT_OF_TIME_PREFIX = "ROUTE_UNREACHABLE:";

    private static final String OFFLINE_DATA_OUTDATED_PREFIX = "ROUTING_DATA_OUTDATED:";

    /**
     * Threshold compared with routeLengthMeters, which sums haversineMeters values, in both
     * isLongRouteWithReports and remoteBudgetMillis.
     */
    private static final double LONG_ROUTE_METERS = 300.0;

    /**
     * True only when every routing tile needed for the via-points exists in the routing directory.
     * A missing manager, directory or tile, an empty list of needed tiles, or any exception yields
     * false.
     */
    public boolean isRouteCovered(List viaPoints) {
        try {
            if (viaPoints == null || viaPoints.size() < 2 || mapDownloadManager == null) {
                return false;
            }
            File mapDir = mapDownloadManager.getMapDirectory();
            if (mapDir == null) return false;
            File dir = OfflineMaps.getRoutingDir(mapDir);
            if (dir == null || !dir.isDirectory()) {
                return false;
            }

            List geoPoints = new ArrayList(viaPoints.size());
            for (GpxPoint gp : (List<GpxPoint>) viaPoints) {
                geoPoints.add(new GeoPoint(gp.getLatitude(), gp.getLongitude()));
            }
            List needed = OfflineMaps.tileNamesForPoints(geoPoints);
            if (needed == null || needed.isEmpty()) {
                return false;
            }
            List missing = OfflineMaps.missingTiles(needed, dir);
            return missing == null || missing.isEmpty();
        } catch (Throwable t) {

            return false;
        }
    }

    /**
     * All three conditions must hold. The first is the flag passed in; callers pass whether the
     * remote read timed out. The second is a routeLengthMeters of at least LONG_ROUTE_METERS. The
     * third is a local failure that RouteRequestGuard counts as a limit error.
     */
    public static boolean isLongRouteWithReports(boolean hasReports, List viaPoints, String localFailure) {
        return hasReports
                && routeLengthMeters(viaPoints) >= LONG_ROUTE_METERS
                && RouteRequestGuard.isLimitError(localFailure);
    }

    /**
     * Walks the cause chain to the first InterruptedIOException and treats it as a read timeout
     * unless its message mentions 'connect'. An exception whose cause is itself ends the walk. A
     * chain with no InterruptedIOException returns false.
     */
    public static boolean isReadTimeout(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof InterruptedIOException) {
                String m = c.getMessage();

                return !(m == null ? "" : m.toLowerCase(Locale.US)).contains("connect");
            }
            if (c.getCause() == c) break;
        }
        return false;
    }

    /**
     * Any 5xx code is transient. A 400 is transient only when its body mentions one of the listed
     * phrases, checked case-insensitively. For example, 503 with any body gives true, 400 with
     * 'Timeout reached' gives true, and 404 gives false. Non-transient errors stop retries in
     * shouldStopRetrying, but they may get one retry without the avoided circles.
     */
    public static boolean isTransientHttpError(int code, String body) {
        if (code >= 500) {
            return true;
        }
        if (code != 400) {
            return false;
        }
        String lower = body == null ? "" : body.toLowerCase(Locale.US);
        return lower.contains("thread-priority-watchdog") || lower.contains("index out of bounds")
                || lower.contains("timeout") || lower.contains("too many");
    }

    /**
     * Sums haversineMeters over consecutive via-points, so the value is the straight-line chain
     * between them, not the road length. A null or single-point list gives 0.
     */
    public static double routeLengthMeters(List viaPoints) {
        double meters = 0;
        if (viaPoints != null) {
            for (int i = 1; i < viaPoints.size(); i++) {
                meters += haversineMeters((GpxPoint) viaPoints.get(i - 1), (GpxPoint) viaPoints.get(i));
            }
        }
        return meters;
    }

    /**
     * Picks the final user message from localFailure and, for missing or damaged tiles, starts a
     * download first. NO_RD5_FILES queues tiles and gives OFFLINE_MAPS_MISSING wording that
     * depends on whether anything was queued. A lookup version mismatch wipes and re-downloads
     * every needed tile. An unmapped start or end only reports. Anything unrecognized, including
     * 'skipped:' reasons, gives the generic text.
     */
    public final void reportRoutingFailure(List viaPoints, RouteCallback callback, Executor callbackExecutor) {
        String message;
        if ("NO_RD5_FILES".equals(localFailure)) {

            // The queued count decides which of the two wordings offlineMapsMissingMessage
            // returns.
            int queued = refreshRoutingData(viaPoints, localFailure, false);

            message = offlineMapsMissingMessage(queued);
        } else if (localFailure != null && localFailure.contains("lookup version mismatch")) {

            // Passing true makes refreshRoutingData delete and requeue every tile the via-points
            // need, not just tiles named in the failure.
            refreshRoutingData(viaPoints, localFailure, true);
            message = OFFLINE_DATA_OUTDATED_PREFIX
                    + "Offline routing data for this region is an older version than the engine expects. "
                    + "New tiles are downloading now — please retry once they're ready. "
                    + "Online routing still works in the meantime.";
        } else if (localFailure != null && (localFailure.contains("from-position not mapped")
                || localFailure.contains("to-position not mapped"))) {

            message = "Route calculation failed: no road network near the start or end point of this route.";
        } else if (localFailure != null && (localFailure.contains(".rd5 not found")
                || localFailure.contains("checksum error")
                || localFailure.contains("checkum error")
                || localFailure.contains("too short"))) {

            refreshRoutingData(viaPoints, localFailure, false);
            message = OFFLINE_DATA_PREFIX
                    + "Offline routing data for this region isn't downloaded yet. "
                    + "Connect to the internet and download the offline maps that cover your route.";
        } else {
            message = "Route calculation failed (remote and local)";
        }
        Log.e(TAG, message);
        // Copied into an effectively final local so the lambda can capture it.
        String finalMessage = message;
        runOnCallbackThread(callbackExecutor, () -> callback.onError(finalMessage));
    }

    /**
     * Queues background downloads of routing tiles for the via-points and returns how many were
     * queued. It returns 0 when nothing was queued or on any error. In mismatch mode every needed
     * tile is deleted and queued. Otherwise tiles named in the failure are deleted and queued, and
     * then missing ones are added. The LinkedHashSet keeps first-seen order and drops duplicates
     * before MapDownloadManager filters out tiles it knows are unavailable.
     */
    public final int refreshRoutingData(List viaPoints, String failure, boolean assetMismatch) {
        if (mapDownloadManager == null || viaPoints == null || viaPoints.isEmpty()) {
            return 0;
        }
        try {
            File mapDir = mapDownloadManager.getMapDirectory();
            if (mapDir == null) return 0;
            File dir = OfflineMaps.getRoutingDir(mapDir);

            List geoPoints = new ArrayList(viaPoints.size());
            for (GpxPoint gp : (List<GpxPoint>) viaPoints) {
                geoPoints.add(new GeoPoint(gp.getLatitude(), gp.getLongitude()));
            }
            List needed = OfflineMaps.tileNamesForPoints(geoPoints);
            if (needed.isEmpty()) {
                return 0;
            }

            // The cap is checked before anything is deleted, so an oversized request leaves
            // existing files untouched and queues nothing.
            if (needed.size() > 8) {
                Log.e(TAG, "Routing refresh ABORTED: route bbox spans " + needed.size()
                        + " rd5 tiles (cap=8) — via-points look corrupt, not downloading anything");
                return 0;
            }
            Set queue = new LinkedHashSet();
            int wiped = 0;
            if (assetMismatch) {

                for (String tile : (List<String>) needed) {
                    File file = new File(dir, tile);
                    if (file.exists() && file.delete()) {
                        wiped++;
                    }
                }
                queue.addAll(needed);
            } else {
                List tiles = extractRdFileNames(failure);
                for (String tile : (List<String>) tiles) {
                    File file = new File(dir, tile);
                    if (file.exists() && file.delete()) {
                        wiped++;
                    }
                    queue.add(tile);
                }

                // A checksum or too-short error that names no file gives no clue which tile is
                // bad, so every needed tile present on disk is deleted and queued.
                if (tiles.isEmpty() && failure != null
                        && (failure.contains("checksum error")
                        || failure.contains("checkum error")
                        || failure.contains("too short"))) {
                    for (String tile : (List<String>) needed) {
                        File file = new File(dir, tile);
                        if (file.exists() && file.delete()) {
                            wiped++;
                            queue.add(tile);
                        }
                    }
                }
                // Tiles absent from disk are queued as well, whether or not the failure mentioned
                // them.
                queue.addAll(OfflineMaps.missingTiles(needed, dir));
            }

            List toQueue = mapDownloadManager.filterAvailableTiles(new ArrayList(queue));
            if (toQueue.isEmpty()) {
                Log.d(TAG, "Routing refresh: nothing to download (all candidates known-missing)");
                return 0;
            }
            Log.d(TAG, "Routing refresh (" + (assetMismatch ? "version-mismatch" : "missing/corrupt")
                    + "): wiped " + wiped + " rd5 files, queueing " + toQueue.size()
                    + " download(s): " + toQueue);
            // Read once, so every post in this run goes to the same listener even if
            // setRefreshListener replaces it meanwhile.
            RefreshListener listener = refreshListener;
            if (listener != null) {
                mainHandler.post(() -> listener.onQueued(toQueue.size()));
            }
            refreshCounter.incrementAndGet();
            // Each download callback is logged and reposted to the main thread before it reaches
            // the listener.
            mapDownloadManager.runOnDemandRouting(toQueue, new MapDownloadManager.RoutingCallback() {
                @Override
                public void onRoutingTile(int current, int total, String fileName) {
                    Log.d(TAG, "Routing refresh: " + current + "/" + total + " " + fileName);
                    if (listener != null) {
                        getMainHandler(BRouterClient.this).post(() -> listener.onProgress(current, total, fileName));
                    }
                }

                @Override
                public void onRoutingDone(int downloaded, int failed) {
                    Log.d(TAG, "Routing refresh complete: " + downloaded + " downloaded, " + failed + " failed");
                    if (listener != null) {
                        getMainHandler(BRouterClient.this).post(() -> listener.onComplete(downloaded, failed));
                    }
                }
            });
            return toQueue.size();
        } catch (Throwable t) {
            Log.w(TAG, "Routing refresh trigger failed: " + t.getMessage());
            return 0;
        }
    }

    /**
     * Both wordings carry the same prefix. A positive count says files are downloading and asks
     * for a retry; zero asks the user to download offline maps while online.
     */
    public static String offlineMapsMissingMessage(int autoDownloadQueued) {
        if (autoDownloadQueued > 0) {
            return OFFLINE_DATA_PREFIX
                    + "No offline routing data is on this device yet. The routing files for this route "
                    + "are downloading now — please retry once they're ready.";
        }
        return OFFLINE_DATA_PREFIX
                + "No offline maps are downloaded for this region. "
                + "Please connect to the internet and download offline maps to use routing without a data connection.";
    }

    /**
     * Collects every tile name in the text in order of first appearance, without repeats. For
     * 'E5_N45.rd5 not found, E5_N45.rd5 checksum error' it returns one entry. Null or empty input
     * gives an empty, modifiable list.
     */
    public static List extractRdFileNames(String failure) {
        List names = new ArrayList();
        if (failure == null || failure.isEmpty()) {
            return names;
        }
        Matcher matcher = RD_TILE_PATTERN.matcher(failure);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Haversine great-circle distance. 12742 is the Earth's mean diameter in kilometres, so the
     * value comes out in kilometres, and findCachedRoute multiplies it by 1000 to compare against
     * metres. Two points 0.01 degrees of latitude apart give about 1.11.
     */
    public static double haversineMeters(GpxPoint a, GpxPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double term = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.sin(dLng / 2) * Math.sin(dLng / 2)
                * Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude()));
        return 12742.0 * Math.atan2(Math.sqrt(term), Math.sqrt(1 - term));
    }

    /**
     * Points and instructions are never null after construction. distance holds whatever the
     * producer passes, and parseGpx passes the GPX time hint in seconds, or -1. metadata is filled
     * in afterwards by the local paths and otherwise stays null.
     */
    public static class RouteResult {
        public RoadDistanceStats metadata;
        public final List points;
        public final List instructions;
        public final double distance;

        public RouteResult(List points, List instructions, double distance) {
            this.points = points != null ? points : Collections.emptyList();
            this.instructions = instructions != null ? instructions : Collections.emptyList();
            this.distance = distance;
        }
    }

    /**
     * Single-entry route cache, read by findCachedRoute and written by cacheRoute, both
     * synchronized on this client. The profile key includes the community query, so a change in
     * community settings misses the cache.
     */
    public String cachedProfileKey;
    public List cachedViaPoints;
    public RouteResult cachedRoute;
    public long cachedRouteTime;

    /**
     * Heading of the cached request. A null value matches only a null request heading in
     * headingsClose.
     */
    public Integer cachedHeading;

    /**
     * Returns a server-generated profile id for the settings, with defaults filled in. It returns
     * null without a context, when offline, while the router is marked hostile, or when the server
     * call fails. It blocks on the network, so it must run off the main thread.
     */
    public String resolveAdventureProfile(String profileJson) {
        if (context == null || !NetworkMonitor.hasInternetCached(context)) {
            return null;
        }
        if (RouterHealth.isHostile()) {
            return null;
        }
        return fetchAdventureProfile(RoutePreferenceDefaults.withDefaultPreferences(profileJson));
    }

    /**
     * Returns the cached route only if the profile key, avoid key, heading and point count all
     * match, the entry is at most 120000 ms old, and each via-point is within 10 m of its cached
     * counterpart. A point whose haversineMeters value is 0.012 has moved 12 m, so it misses. An
     * expired entry is dropped only after the earlier checks pass; other mismatches leave it in
     * place.
     */
    public final synchronized RouteResult findCachedRoute(List viaPoints, String profile, Integer heading, String avoidKey) {
        if (cachedRoute == null || cachedProfileKey == null) return null;

        if (!cachedProfileKey.equals(profile + CommunityRouting.buildCommunityQuery(context, profile))) return null;

        if (!cachedAvoidKey.equals(avoidKey != null ? avoidKey : "")) {
            Log.d(TAG, "Route cache miss: avoided reports changed");
            return null;
        }
        if (!headingsClose(cachedHeading, heading)) {
            Log.d(TAG, "Route cache miss: heading " + cachedHeading + " -> " + heading);
            return null;
        }
        if (cachedViaPoints == null || cachedViaPoints.size() != viaPoints.size()) return null;

        long elapsed = System.currentTimeMillis() - cachedRouteTime;
        // 120000 ms is two minutes. This is the only place an old entry is discarded.
        if (elapsed > 120000) {
            cachedRoute = null;
            return null;
        }

        for (int i = 0; i < viaPoints.size(); i++) {
            double dist = haversineMeters((GpxPoint) cachedViaPoints.get(i), (GpxPoint) viaPoints.get(i));
            // dist is in kilometres, so dist * 1000 > 10 means the point moved more than 10
            // metres.
            if (dist * 1000 > 10) {
                Log.d(TAG, "Route cache miss: via[" + i + "] moved " + Math.round(dist * 1000) + " m");
                return null;
            }
        }
        return cachedRoute;
    }

    /**
     * Compares headings on a circle with a 45-degree tolerance. For 350 and 10 the raw difference
     * of 340 wraps to 20, so they match; 10 and 100 differ by 90 and do not. Two nulls match, and
     * a single null never does.
     */
    public static boolean headingsClose(Integer a, Integer b) {
        if (a == null || b == null) return a == null && b == null;
        int delta = Math.abs(a - b) % 360;
        if (delta > 180) delta = 360 - delta;
        return delta <= 45;
    }

    /**
     * Empty results are never cached. The via-point list is copied, so later changes to the
     * caller's list do not change the cached key.
     */
    public final synchronized void cacheRoute(List viaPoints, String profile, RouteResult result, Integer heading, String avoidKey) {
        if (result == null || result.points == null || result.points.isEmpty()) return;
        cachedViaPoints = new ArrayList(viaPoints);
        cachedProfileKey = profile + CommunityRouting.buildCommunityQuery(context, profile);
        cachedAvoidKey = avoidKey != null ? avoidKey : "";
        cachedRoute = result;
        cachedRouteTime = System.currentTimeMillis();
        cachedHeading = heading;
    }

    /**
     * Combines the last remote and local failure texts for logs, for example 'remote=[http 400
     * profile=x] local=[NO_RD5_FILES]'. It returns null when neither leg recorded a failure.
     */
    public String describeFailures() {
        String remote = remoteFailure;
        String local = localFailure;
        if (remote == null && local == null) return null;
        StringBuilder sb = new StringBuilder();
        if (remote != null) sb.append("remote=[").append(remote).append(']');
        if (local != null) sb.append(sb.length() > 0 ? " " : "").append("local=[").append(local).append(']');
        return sb.toString();
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Adapts a RouteListener to a RouteCallback. Distance and metadata are dropped.
     */
    public void calculateRouteCallback(List viaPoints, String profileKey, RouteListener listener) {
        calculateRoute(viaPoints, profileKey, new RouteCallback() {
            @Override
            public void onRoute(List points, List instructions) {
                listener.onPoints(points);
            }
            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    /**
     * These convenience overloads all lead to calculateRouteInternal with main-thread delivery, no
     * heading, and the cache enabled.
     */
    public void calculateRoute(List viaPoints, String profileKey, RouteCallback callback) {
        calculateRouteOn(viaPoints, profileKey, callback, null);
    }

    public void calculateRouteOn(List viaPoints, String profileKey, RouteCallback callback, Executor callbackExecutor) {
        calculateRouteWithHeading(viaPoints, profileKey, callback, callbackExecutor, null);
    }

    public void calculateRouteWithHeading(List viaPoints, String profileKey, RouteCallback callback, Executor callbackExecutor, Integer heading) {
        calculateRouteInternal(viaPoints, profileKey, callback, callbackExecutor, heading, false);
    }

    /**
     * Entry point for standard profiles. Validation, avoid collection, the cache lookup and the
     * unreachable check run on the calling thread. The remote leg, the offline fallback and
     * failure reporting run on routeExecutor. Every return path posts one callback. The offline
     * leg also runs when the device is offline or the remote leg fails without a memory-limit
     * error.
     */
    public void calculateRouteInternal(List viaPoints, String profileKey, RouteCallback callback, Executor callbackExecutor, Integer heading, boolean skipCache) {
        // The advanced adventure profile needs settings, and this path has no parameter for them,
        // so offroad-easy is used instead.
        if ("adventure-advanced".equals(profileKey)) {
            Log.w(TAG, "adventure-advanced profile used without settings, falling back to offroad-easy");
            profileKey = "offroad-easy";
        }

        final String validationError = checkRouteValidity(viaPoints);
        if (validationError != null) {
            Log.e(TAG, "Rejecting route calculation: " + validationError);
            runOnCallbackThread(callbackExecutor, () -> callback.onError(validationError));
            return;
        }

        final String profile = (profileKey != null && !profileKey.isEmpty()) ? profileKey : DEFAULT_PROFILE;
        List pinNogos = new ArrayList();
        // pinNogos receives only the per-request avoids, which are later checked for block
        // crossings. nogos holds all sources and is used for routing and the cache key.
        final List nogos = collectAvoids(viaPoints, pinNogos);
        // Turns the avoid set into a string so the cache and the cooldown guard treat requests
        // with different avoids separately.
        final String avoidKey = cacheKeyOf(nogos);
        try {
            CrashReporter.addBreadcrumb("brouter", "calc via=" + viaPoints.size()
                    + " profile=" + profile + (nogos.isEmpty() ? "" : " nogos=" + nogos.size()));
        } catch (Throwable ignored) {
        }

        // A cache hit is served without queuing work on the executor, though the callback itself
        // is still posted.
        RouteResult cached = skipCache ? null : findCachedRoute(viaPoints, profile, heading, avoidKey);
        if (cached != null) {
            Log.d(TAG, "=== ROUTE CACHE HIT (" + cached.points.size() + " points, profile=" + profile + ") — skipping recalculation ===");
            checkBlockCrossing(viaPoints, pinNogos, cached.points);
            runOnCallbackThread(callbackExecutor, () -> {
                callback.onDistance(cached.distance);
                callback.onMetadata(cached.metadata);
                callback.onRoute(cached.points, cached.instructions);
            });
            return;
        }

        // Pairs the profile with the avoid key, for example
        // 'road-fast-all|8.500000,47.000000,50,1', so the same points with different avoids are
        // judged separately.
        final String guardKey = profile + "|" + avoidKey;
        if (rejectIfUnreachable(viaPoints, guardKey, callback, callbackExecutor)) {
            return;
        }
        this.runRoutingTask(callbackExecutor, callback, () -> {
            Log.d(TAG, "=== ROUTE CALCULATION START: " + viaPoints.size() + " via-points, profile=" + profile + " ===");

            // Stays false when the device is offline, so rejectIfRemoteBudgetLow only fires after
            // a remote read timeout.
            boolean remoteMayTryAgain = false;
            if (context != null && NetworkMonitor.hasInternetCached(context)) {
                Log.d(TAG, "Attempting REMOTE routing (online)...");
                RouteResult remote = calculateRemotely(viaPoints, profile, null, heading, skipCache, nogos);
                // Copied at once because the next remote leg on this client resets the field.
                String remoteFailure = BRouterClient.this.remoteFailure;
                remoteMayTryAgain = BRouterClient.this.remoteReadTimedOut;
                if (remote != null && !remote.points.isEmpty()) {
                    Log.d(TAG, "=== REMOTE ROUTING SUCCESS: " + remote.points.size() + " points, "
                            + remote.instructions.size() + " instructions, profile=" + profile + " ===");
                    BRouterClient.this.cacheRoute(viaPoints, profile, remote, heading, avoidKey);
                    checkBlockCrossing(viaPoints, pinNogos, remote.points);
                    runOnCallbackThread(callbackExecutor, () -> {
                        callback.onDistance(remote.distance);
                        callback.onMetadata(remote.metadata);
                        callback.onRoute(remote.points, remote.instructions);
                    });
                    return;
                }
                // A remote memory-limit failure is final here. The offline engine is not tried,
                // and the key goes on cooldown.
                if (rejectIfRemoteUnreachable(viaPoints, guardKey, remoteFailure, callback, callbackExecutor)) {
                    return;
                }
                Log.w(TAG, "Remote routing failed, trying offline fallback...");
            } else {
                Log.d(TAG, "Device OFFLINE, skipping remote routing");
            }

            // Checked whether or not the remote leg ran. RouteRequestGuard may refuse to start the
            // offline engine for these points.
            if (rejectIfOfflineSkipped(viaPoints, callback, callbackExecutor)) {
                return;
            }

            Log.d(TAG, "Attempting LOCAL routing (offline engine)...");
            // Cleared so that the checks below see only this run's offline result.
            localFailure = null;
            ManifestFetcher fetcher = DMDApplication.getManifestFetcher();
            ManifestFetcher.ManifestInfo manifest = fetcher != null ? fetcher.getCachedManifest() : null;
            // A cached manifest reporting an engine that is too old stops the offline attempt
            // before any tile is read. Without a cached manifest the engine runs anyway.
            if (manifest != null && !manifest.isEngineSupported()) {
                String msg = "Update required for offline routing — current routing data needs BRouter "
                        + manifest.engineMin + " or newer (this app has 1.7.8). Online routing still works.";
                Log.w(TAG, msg);
                runOnCallbackThread(callbackExecutor, () -> callback.onError(msg));
                return;
            }
            RouteResult local = calculateLocally(viaPoints, profile, heading, skipCache, nogos);
            // When the offline engine fails with a re-tracking error and circles are among the
            // avoids, one more run keeps only the polygon areas.
            if ((local == null || local.points.isEmpty()) && canRetryWithoutAvoids(nogos)) {
                Log.w(TAG, "Offline engine refused the avoided reports — routing without them");
                local = calculateLocally(viaPoints, profile, heading, skipCache, polygonsOnly(nogos));
            }
            if (local != null && !local.points.isEmpty()) {
                Log.d(TAG, "=== LOCAL ROUTING SUCCESS: " + local.points.size() + " points, "
                        + local.instructions.size() + " instructions, profile=" + profile + " ===");
                BRouterClient.this.cacheRoute(viaPoints, profile, local, heading, avoidKey);
                checkBlockCrossing(viaPoints, pinNogos, local.points);
                RouteResult result = local;
                runOnCallbackThread(callbackExecutor, () -> {
                    callback.onDistance(result.distance);
                    callback.onMetadata(result.metadata);
                    callback.onRoute(result.points, result.instructions);
                });
                return;
            }

            // Checked only after both legs failed. It uses remoteMayTryAgain from the remote leg
            // and localFailure from the offline one.
            if (rejectIfRemoteBudgetLow(viaPoints, guardKey, remoteMayTryAgain, callback, callbackExecutor)) {
                return;
            }

            reportRoutingFailure(viaPoints, callback, callbackExecutor);
        });
    }

    /**
     * The adventure overloads lead to calculateAdventureRouteInternal. The NoCache variant passes
     * skipCache true, which skips the cache lookup and adds rollingStart to the remote and local
     * requests.
     */
    public void calculateAdventureRoute(List viaPoints, String profileKey, String adventureSettings, RouteCallback callback) {
        calculateAdventureRouteOn(viaPoints, profileKey, adventureSettings, callback, null);
    }

    public void calculateAdventureRouteOn(List viaPoints, String profileKey, String adventureSettings, RouteCallback callback, Executor callbackExecutor) {
        calculateAdventureRouteWithHeading(viaPoints, profileKey, adventureSettings, callback, callbackExecutor, null);
    }

    public void calculateAdventureRouteWithHeading(List viaPoints, String profileKey, String adventureSettings, RouteCallback callback, Executor callbackExecutor, Integer heading) {
        calculateAdventureRouteInternal(viaPoints, profileKey, adventureSettings, callback, callbackExecutor, heading, false);
    }

    public void calculateAdventureRouteNoCache(List viaPoints, String profileKey, String adventureSettings, RouteCallback callback) {
        calculateAdventureRouteInternal(viaPoints, profileKey, adventureSettings, callback, null, null, true);
    }

    /**
     * Routes with user adventure settings. The settings are first completed with defaults. A
     * non-adventure profile with settings, or missing settings, falls back to
     * calculateRouteInternal. Otherwise, after validation and the road-type check, the routing
     * executor uses the server profile if there is one, then the locally generated one, then
     * offroad-easy, and runs runAdventureRoute.
     */
    public void calculateAdventureRouteInternal(List viaPoints, String profileKey, String adventureSettings, RouteCallback callback, Executor callbackExecutor, Integer heading, boolean skipCache) {
        String defaulted = RoutePreferenceDefaults.withDefaultPreferences(adventureSettings);
        // Reference comparison: the method restarts with the new settings only when
        // withDefaultPreferences returns a different object. The restart ends once the same
        // reference comes back.
        if (defaulted != adventureSettings) {
            calculateAdventureRouteInternal(viaPoints, profileKey, defaulted, callback, callbackExecutor, heading, skipCache);
            return;
        }
        if (adventureSettings != null && !adventureSettings.isEmpty()
                && profileKey != null && !profileKey.isEmpty()
                && !"adventure-advanced".equals(profileKey)) {
            Log.w(TAG, "Ignoring adventure settings — route's profile is '" + profileKey
                    + "', not adventure-advanced");
            calculateRouteInternal(viaPoints, profileKey, callback, callbackExecutor, heading, skipCache);
            return;
        }
        if (adventureSettings == null || adventureSettings.isEmpty()) {
            calculateRouteInternal(viaPoints, profileKey, callback, callbackExecutor, heading, skipCache);
            return;
        }

        final String validationError = checkRouteValidity(viaPoints);
        if (validationError != null) {
            Log.e(TAG, "Rejecting adventure route calculation: " + validationError);
            runOnCallbackThread(callbackExecutor, () -> callback.onError(validationError));
            return;
        }

        // Settings that allow no road type can never produce a route.
        if (RoutePreferenceDefaults.isRoadPriorityDisabled(adventureSettings)) {
            // The message keeps ADVENTURE_ROAD_TYPES_PREFIX so callers can spot this case. Without
            // a context an English fallback text is used.
            final String message = ADVENTURE_ROAD_TYPES_PREFIX + (context != null
                    ? context.getString(ResourceIds2.adventure_no_road_type) : "Adventure settings allow no road type");
            Log.e(TAG, "Rejecting adventure route calculation: no road type ticked");
            runOnCallbackThread(callbackExecutor, () -> callback.onError(message));
            return;
        }

        this.runRoutingTask(callbackExecutor, callback, () -> {
            String uploadedProfile = null;
            // The server profile is requested only while online and not marked hostile. A null
            // answer falls back to the local profile.
            boolean canUpload = context != null && NetworkMonitor.hasInternetCached(context)
                    && !RouterHealth.isHostile();
            if (canUpload) {
                uploadedProfile = fetchAdventureProfile(adventureSettings);
                if (uploadedProfile != null) {
                    Log.d(TAG, "Server adventure profile: " + uploadedProfile);
                }
            } else if (RouterHealth.isHostile()) {
                Log.d(TAG, "Skipping adventure profile POST — router hostile for another "
                        + RouterHealth.remainingHostileMillis() + " ms");
            }
            // Computed regardless of the server's answer, and used only when the server gave none.
            String localProfile = context != null ? AdventureProfile.getOrCreateAdventureProfile(context, adventureSettings) : null;
            if (localProfile != null) {
                Log.d(TAG, "Local adventure profile: " + localProfile);
            }
            String chosenProfile = uploadedProfile != null ? uploadedProfile : (localProfile != null ? localProfile : "offroad-easy");
            runAdventureRoute(viaPoints, chosenProfile, adventureSettings, callback, callbackExecutor, heading, skipCache);
        });
    }

    /**
     * Runs runAdventureRoute directly on the calling thread with the cache enabled. The remote and
     * local legs block there, so callers must be off the main thread.
     */
    public final void startAdventureRoute(List viaPoints, String profileId, String adventureSettings, RouteCallback callback, Executor callbackExecutor, Integer heading) {
        runAdventureRoute(viaPoints, profileId, adventureSettings, callback, callbackExecutor, heading, false);
    }

    /**
     * Follows the same sequence as the task in calculateRouteInternal, with two differences. The
     * adventure settings go to calculateRemotely, so a 500 for an unknown adventure profile can
     * trigger regeneration. The offline leg uses calculateAdventureLocally and skips the manifest
     * check. It runs synchronously, and the cache and guard keys use profileId.
     */
    public final void runAdventureRoute(List viaPoints, String profileId, String adventureSettings, RouteCallback callback, Executor callbackExecutor, Integer heading, boolean skipCache) {
        Log.d(TAG, "=== ADVENTURE ROUTE CALCULATION: " + viaPoints.size() + " via-points, profile=" + profileId + " ===");

        List pinNogos = new ArrayList();
        List nogos = collectAvoids(viaPoints, pinNogos);
        String avoidKey = cacheKeyOf(nogos);
        final RouteResult cached = skipCache ? null : findCachedRoute(viaPoints, profileId, heading, avoidKey);
        if (cached != null) {
            Log.d(TAG, "=== ROUTE CACHE HIT (" + cached.points.size() + " points, profile=" + profileId + ") — skipping recalculation ===");
            checkBlockCrossing(viaPoints, pinNogos, cached.points);
            runOnCallbackThread(callbackExecutor, () -> {
                callback.onDistance(cached.distance);
                callback.onMetadata(cached.metadata);
                callback.onRoute(cached.points, cached.instructions);
            });
            return;
        }

        final String guardKey = profileId + "|" + avoidKey;
        if (rejectIfUnreachable(viaPoints, guardKey, callback, callbackExecutor)) {
            return;
        }
        // Not initialized at declaration; both branches of the connectivity check assign it.
        boolean remoteMayTryAgain;
        if (context != null && NetworkMonitor.hasInternetCached(context)) {
            RouteResult remote = calculateRemotely(viaPoints, profileId, adventureSettings, heading, skipCache, nogos);
            String remoteFailure = this.remoteFailure;
            remoteMayTryAgain = this.remoteReadTimedOut;
            if (remote != null && !remote.points.isEmpty()) {
                Log.d(TAG, "=== REMOTE ADVENTURE ROUTING SUCCESS: " + remote.points.size() + " points, "
                        + remote.instructions.size() + " instructions, profile=" + profileId + " ===");
                cacheRoute(viaPoints, profileId, remote, heading, avoidKey);
                checkBlockCrossing(viaPoints, pinNogos, remote.points);
                runOnCallbackThread(callbackExecutor, () -> {
                    callback.onDistance(remote.distance);
                    callback.onMetadata(remote.metadata);
                    callback.onRoute(remote.points, remote.instructions);
                });
                return;
            }
            if (rejectIfRemoteUnreachable(viaPoints, guardKey, remoteFailure, callback, callbackExecutor)) {
                return;
            }
        } else {
            remoteMayTryAgain = false;
        }
        if (rejectIfOfflineSkipped(viaPoints, callback, callbackExecutor)) {
            return;
        }
        // Without a context or settings, the offline leg is skipped and a 'skipped:' reason is
        // left behind, which reportRoutingFailure answers with the generic failure.
        localFailure = null;
        if (context == null) localFailure = "skipped: no context";
        else if (adventureSettings == null) localFailure = "skipped: no adventure settings";
        if (context != null && adventureSettings != null) {
            RouteResult local = calculateAdventureLocally(viaPoints, adventureSettings, heading, skipCache, nogos);
            if ((local == null || local.points.isEmpty()) && canRetryWithoutAvoids(nogos)) {
                Log.w(TAG, "Offline engine refused the avoided reports — routing without them");
                local = calculateAdventureLocally(viaPoints, adventureSettings, heading, skipCache, polygonsOnly(nogos));
            }
            RouteResult result = local;
            if (result != null && !result.points.isEmpty()) {
                Log.d(TAG, "=== LOCAL ADVENTURE ROUTING SUCCESS: " + result.points.size() + " points, "
                        + result.instructions.size() + " instructions, profile=" + profileId + " ===");
                cacheRoute(viaPoints, profileId, result, heading, avoidKey);
                checkBlockCrossing(viaPoints, pinNogos, result.points);
                runOnCallbackThread(callbackExecutor, () -> {
                    callback.onDistance(result.distance);
                    callback.onMetadata(result.metadata);
                    callback.onRoute(result.points, result.instructions);
                });
                return;
            }
        }
        if (rejectIfRemoteBudgetLow(viaPoints, guardKey, remoteMayTryAgain, callback, callbackExecutor)) {
            return;
        }
        reportRoutingFailure(viaPoints, callback, callbackExecutor);
    }

    /**
     * Same as calculateAdventureRouteWithHeading, with the heading moved first and delivery on the
     * main thread.
     */
    public void calculateAdventureRouteFromHeading(Integer heading, List viaPoints, String profileKey, String adventureSettings, RouteCallback callback) {
        calculateAdventureRouteWithHeading(viaPoints, profileKey, adventureSettings, callback, null, heading);
    }

    /**
     * Offline-only routing with no avoids, no heading and no cache. If the engine refuses a middle
     * waypoint, the route is cut just before that point and retried, for at most four engine runs.
     * With five points and 'via3-position not mapped', the next run uses points 0 to 2. Refusals
     * of the start, the end or point 1, and unparsable failures, end the loop.
     */
    public void calculateLocalOnly(List viaPoints, String profileKey, RouteCallback callback, Executor callbackExecutor) {
        final String validationError = checkRouteValidity(viaPoints);
        if (validationError != null) {
            runOnCallbackThread(callbackExecutor, () -> callback.onError(validationError));
            return;
        }
        final String profile = (profileKey != null && !profileKey.isEmpty()) ? profileKey : DEFAULT_PROFILE;

        this.runRoutingTask(callbackExecutor, callback, () -> {
            localFailure = null;

            ManifestFetcher fetcher = DMDApplication.getManifestFetcher();
            ManifestFetcher.ManifestInfo manifest = fetcher != null ? fetcher.getCachedManifest() : null;
            if (manifest != null && !manifest.isEngineSupported()) {
                runOnCallbackThread(callbackExecutor, () -> callback.onError(
                        "offline engine older than routing data requires"));
                return;
            }
            List current = viaPoints;
            RouteResult local = null;
            for (int attempt = 0; attempt <= 3; attempt++) {
                local = calculateLocally(current, profile, null, false, emptyList);
                if (local != null && !local.points.isEmpty()) break;
                int refused = parseNotMappedIndex(localFailure);
                // refused must be at least 2 so the cut still leaves two points. It must also be
                // below the current size so the cut actually shortens the list.
                if (refused >= 2 && refused < current.size()) {
                    Log.d(TAG, "Local-only routing: waypoint " + refused + " unmappable — trimming "
                            + current.size() + " → " + refused + " via-points and retrying");
                    // Copied because subList is only a view of the previous list.
                    current = new ArrayList(current.subList(0, refused));
                    localFailure = null;
                } else {
                    break;
                }
            }
            if (local != null && !local.points.isEmpty()) {
                Log.d(TAG, "Local-only routing success: " + local.points.size() + " points, "
                        + local.instructions.size() + " instructions, profile=" + profile
                        + (current.size() != viaPoints.size()
                            ? " (trimmed to " + current.size() + "/" + viaPoints.size() + " via-points)" : ""));
                RouteResult result = local;
                runOnCallbackThread(callbackExecutor, () -> {
                    callback.onDistance(result.distance);
                    callback.onMetadata(result.metadata);
                    callback.onRoute(result.points, result.instructions);
                });
                return;
            }
            // A fixed text is sent when the engine recorded no reason.
            final String failure = localFailure != null ? localFailure : "local routing produced no result";
            runOnCallbackThread(callbackExecutor, () -> callback.onError(failure));
        });
    }

    /**
     * Without an executor the task is posted to the main looper, so results always leave the
     * routing thread asynchronously.
     */
    public final void runOnCallbackThread(Executor callbackExecutor, Runnable task) {
        if (callbackExecutor != null) {
            callbackExecutor.execute(task);
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Queues the task on the single routing thread. Anything it throws is logged and turned into
     * onError with 'routing engine crashed: ' followed by the class name and message, so the
     * caller is not left waiting. A failure while posting that error is swallowed.
     */
    public final void runRoutingTask(final Executor callbackExecutor, final RouteCallback callback, final Runnable task) {
        this.routeExecutor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {

                Log.e(TAG, "Routing task crashed before delivering its callback", t);
                try {
                    runOnCallbackThread(callbackExecutor, () ->
                            callback.onError("routing engine crashed: "
                                    + t.getClass().getSimpleName()
                                    + (t.getMessage() != null ? " — " + t.getMessage() : "")));
                } catch (Throwable ignored) {

                }
            }
        });
    }

    /**
     * Runs the remote leg synchronously and returns the parsed route, or null, with the reason in
     * remoteFailure and flags in remoteGaveUp and remoteReadTimedOut. It makes up to
     * MAX_REMOTE_ATTEMPTS requests within the budget from remoteBudgetMillis. A pass may
     * regenerate an adventure profile, drop circle avoids after a refusal, or retry a transient
     * error after back-off. Read timeouts and exhausted budgets mark the router hostile; success
     * and HTTP error replies clear that mark.
     */
    public final RouteResult calculateRemotely(List viaPoints, String profileId, String adventureSettings, Integer heading, boolean skipCache, List nogos) {
        this.remoteFailure = null;
        this.remoteGaveUp = false;
        this.remoteReadTimedOut = false;
        // While hostile, no request is sent. remoteGaveUp is set, but remoteReadTimedOut stays
        // false.
        if (RouterHealth.isHostile()) {
            long left = RouterHealth.remainingHostileMillis();
            Log.d(TAG, "Skipping remote leg — router hostile for another "
                    + left + " ms; going straight to the offline engine");
            this.remoteFailure = "skipped: router hostile (" + left + " ms left)";
            this.remoteGaveUp = true;

            return null;
        }
        try {
            String baseProfile = profileId;
            // Non-adventure ids are normalized through RouteProfileParser, and the id is sent
            // unchanged if parsing throws. Adventure ids are always sent as given.
            if (profileId != null && !profileId.startsWith("adventure-")) {
                try {
                    RouteProfileParser.RouteProfile routeProfile = RouteProfileParser.parseProfile(profileId);
                    baseProfile = RouteProfileParser.profileString(routeProfile);
                } catch (Exception ignored) {
                }
            }

            StringBuilder lonlatsBuilder = new StringBuilder();
            for (int i = 0; i < viaPoints.size(); i++) {
                if (i > 0) lonlatsBuilder.append("|");
                GpxPoint point = (GpxPoint) viaPoints.get(i);
                // Points are encoded as lon,lat with six decimals in Locale.US and joined by '|',
                // for example '8.500000,47.250000|8.600000,47.300000'.
                lonlatsBuilder.append(String.format(Locale.US, "%.6f,%.6f", point.getLongitude(), point.getLatitude()));
            }

            boolean adventureProfileRegenerated = false;
            long attemptStartedAt = SystemClock.elapsedRealtime();
            long remoteBudget = remoteBudgetMillis(viaPoints);
            Log.d(TAG, "Remote routing budget: " + remoteBudget + " ms");
            List activeNogos = nogos != null ? nogos : emptyList;
            for (int attempt = 0; attempt < MAX_REMOTE_ATTEMPTS; attempt++) {
                // The budget is measured from before the first attempt, so earlier requests and
                // back-off sleeps all count against it.
                long remainingBudget = remoteBudget - (SystemClock.elapsedRealtime() - attemptStartedAt);
                if (remainingBudget <= 0) {
                    Log.w(TAG, "Remote budget of " + remoteBudget + " ms spent before attempt "
                            + (attempt + 1) + " — falling through to the offline engine");
                    this.remoteFailure = (this.remoteFailure != null ? this.remoteFailure + " " : "")
                            + "[budget " + remoteBudget + " ms spent]";
                    this.remoteGaveUp = true;

                    RouterHealth.markHostile();
                    return null;
                }
                // turnInstructionMode=2 is the same value the offline legs set on RoutingParams.
                String url = String.format(Locale.US, "%s?lonlats=%s&profile=%s&format=gpx&turnInstructionMode=2",
                        BROUTER_URL, lonlatsBuilder.toString(), baseProfile);
                if (heading != null) {
                    url += "&heading=" + heading;
                }
                if (skipCache) {
                    // rollingStart is added as a profile override only for cache-skipping
                    // requests, matching the offline legs.
                    url += "&profile:rollingStart=1";
                }

                // Rebuilt from activeNogos on each pass, so after a refusal the next request
                // carries only the polygons.
                String nogoParam = formatNogoCircles(activeNogos);
                if (!nogoParam.isEmpty()) {
                    url += "&nogos=" + nogoParam;
                }

                String polygonParam = formatPolygons(activeNogos);
                if (!polygonParam.isEmpty()) {
                    url += "&polygons=" + polygonParam;
                }

                Map communityParams = CommunityRouting.getCommunityParams(context, baseProfile);
                url += CommunityRouting.toQueryString(communityParams);

                Log.d(TAG, "Remote BRouter request (attempt " + (attempt + 1) + "/" + MAX_REMOTE_ATTEMPTS
                        + ", " + remainingBudget + " ms of budget left): " + url);

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "DMD2-Android/4.053")
                        .build();

                Call call = httpClient.newCall(request);
                // Caps this one call at what is left of the budget, replacing the client's default
                // call timeout for it.
                call.timeout().timeout(remainingBudget, TimeUnit.MILLISECONDS);
                try {
                    Response response = call.execute();
                    try {
                        // An adventure profile the router no longer knows is regenerated once.
                        if (response.code() == 500 && baseProfile != null
                                && baseProfile.startsWith("adventure-") && adventureSettings != null
                                && !adventureProfileRegenerated && attempt < MAX_REMOTE_ATTEMPTS - 1) {
                            // Set before the profile is fetched, so regeneration happens at most
                            // once per remote leg, and only when another attempt remains to use
                            // the new id.
                            adventureProfileRegenerated = true;
                            if (SystemClock.elapsedRealtime() - attemptStartedAt >= remoteBudget) {
                                Log.w(TAG, "Skipping adventure profile regeneration — remote budget of "
                                        + remoteBudget + " ms already spent");
                                this.remoteFailure = "budget spent before profile regeneration";
                                return null;
                            }
                            String regeneratedId = fetchAdventureProfile(adventureSettings);
                            if (regeneratedId != null) {
                                Log.w(TAG, "Adventure profile " + baseProfile + " did not resolve (500) — regenerated as " + regeneratedId);
                                baseProfile = regeneratedId;
                                // continue still runs the finally block, so the 500 response is
                                // closed before the next request.
                                continue;
                            }
                        }
                        if (response.isSuccessful()) {
                            ResponseBody responseBody = response.body();
                            if (responseBody == null) {
                                this.remoteFailure = "empty body";
                                return null;
                            }
                            String body = responseBody.string();
                            RouteResult result = parseGpx(body);
                            // A null parse means the reply held no usable track. With circle
                            // avoids present and attempts left, the request is repeated with
                            // polygons only. Once only polygons remain, polygonsOnly returns null,
                            // so this retry happens at most once per remote leg.
                            List fallbackNogos = result == null
                                    ? polygonsOnly(activeNogos) : null;
                            if (fallbackNogos != null && attempt < MAX_REMOTE_ATTEMPTS - 1) {

                                Log.w(TAG, "Router could not route with " + activeNogos.size()
                                        + " avoided report(s) (" + truncateForLog(body)
                                        + ") — asking again without them");
                                activeNogos = fallbackNogos;
                                continue;
                            }
                            if (result == null) {
                                this.remoteFailure = "unparseable: " + truncateForLog(body);
                            }
                            // Any reply the router managed to send, even an unparsable one, ends
                            // hostility. A null result goes back to the caller with remoteFailure
                            // set.
                            RouterHealth.clearHostile();
                            return result;
                        }
                        String errorBody;
                        // The error body is read only for classification and logging. Failing to
                        // read it counts as an empty body.
                        try {
                            ResponseBody errorResponseBody = response.body();
                            errorBody = errorResponseBody != null ? errorResponseBody.string() : "";
                        } catch (Exception ignored) {
                            errorBody = "";
                        }
                        boolean transientError = isTransientHttpError(response.code(), errorBody);
                        List fallbackNogos = polygonsOnly(activeNogos);
                        // Only a non-transient refusal gets the retry without circles. Transient
                        // errors keep the avoids and take the back-off path instead.
                        if (!transientError && fallbackNogos != null && attempt < MAX_REMOTE_ATTEMPTS - 1) {
                            Log.w(TAG, "Router refused the request with " + activeNogos.size()
                                    + " avoided report(s) (" + response.code() + " " + truncateForLog(errorBody)
                                    + ") — asking again without them");
                            activeNogos = fallbackNogos;
                            continue;
                        }
                        Log.e(TAG, "Remote BRouter HTTP error: " + response.code()
                                + (transientError ? " (transient)" : " (permanent)")
                                + " body=" + truncateForLog(errorBody));
                        this.remoteFailure = "http " + response.code() + " profile=" + baseProfile
                                + (transientError ? " transient" : "")
                                + (errorBody.isEmpty() ? "" : " " + truncateForLog(errorBody));
                        this.remoteGaveUp = false;
                        RouterHealth.clearHostile();
                        // shouldStopRetrying ends the leg at once for a non-transient error, on
                        // the last attempt, or when the budget cannot cover another back-off.
                        if (shouldStopRetrying(transientError, attempt, attemptStartedAt, remoteBudget)) {
                            return null;
                        }
                        backoffSleep(attempt);
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Remote routing error (attempt " + (attempt + 1) + "): " + e.getMessage());
                    this.remoteFailure = "exception: " + e.getMessage();
                    this.remoteGaveUp = true;
                    // A read timeout ends the leg without another request and sets
                    // remoteReadTimedOut, which rejectIfRemoteBudgetLow uses later. Other
                    // exceptions are retried as transient until shouldStopRetrying says stop.
                    // Either way, a leg stopped here marks the router hostile.
                    boolean timedOut = isReadTimeout(e);
                    if (timedOut || shouldStopRetrying(true, attempt, attemptStartedAt, remoteBudget)) {
                        if (timedOut) {

                            Log.w(TAG, "Remote read timed out — the router is still computing; not asking again");
                            this.remoteReadTimedOut = true;
                        }

                        RouterHealth.markHostile();
                        return null;
                    }
                    backoffSleep(attempt);
                }
            }
            return null;
        } catch (Exception e) {
            // Failures outside the request loop, such as a via-point that is not a GpxPoint, are
            // recorded without marking the router hostile.
            Log.e(TAG, "Remote routing setup error: " + e.getMessage());
            this.remoteFailure = "exception: " + e.getMessage();
            return null;
        }
    }

    /**
     * Asks RouteRequestGuard whether the offline engine should be skipped for these points. If so,
     * it records 'skipped: <reason>' in localFailure and reports the route as unreachable, without
     * putting it on cooldown.
     */
    public final boolean rejectIfOfflineSkipped(List viaPoints, RouteCallback callback, Executor callbackExecutor) {
        String reason = RouteRequestGuard.disconnectedLegError(viaPoints);
        if (reason == null) {
            return false;
        }
        this.localFailure = "skipped: " + reason;
        Log.e(TAG, ROUTER_OUT_OF_TIME_PREFIX
                + "the router reached its search limit without finding a road route"
                + " (offline engine not run: " + reason + ")");
        runOnCallbackThread(callbackExecutor, () -> callback.onError(ROUTER_OUT_OF_TIME_PREFIX
                + "the router reached its search limit without finding a road route"));
        return true;
    }

    /**
     * Refuses a request whose points and key the cooldown guard has recorded as unreachable. It
     * uses the monotonic elapsedRealtime clock, so changes to the wall clock do not shorten or
     * extend the cooldown.
     */
    public final boolean rejectIfUnreachable(List viaPoints, String profile, RouteCallback callback, Executor callbackExecutor) {
        if (!reportCooldown.hasRecentFailure(viaPoints, profile, SystemClock.elapsedRealtime())) {
            return false;
        }
        Log.w(TAG, "=== ROUTE UNREACHABLE (searched to the router's limit less than 120 min ago, profile="
                + profile + ") — not searching again ===");
        runOnCallbackThread(callbackExecutor, () -> callback.onError(ROUTER_OUT_OF_TIME_PREFIX
                + "the router reached its search limit without finding a road route"));
        return true;
    }

    /**
     * Fires for a long route whose remote read timed out and whose offline search hit a limit. It
     * records the key on cooldown and reports the route unreachable, so later identical requests
     * are refused by rejectIfUnreachable without any search.
     */
    public final boolean rejectIfRemoteBudgetLow(List viaPoints, String profile, boolean remoteMayTryAgain,
                                            RouteCallback callback, Executor callbackExecutor) {
        if (!isLongRouteWithReports(remoteMayTryAgain, viaPoints, localFailure)) {
            return false;
        }
        reportCooldown.recordFailure(viaPoints, profile, SystemClock.elapsedRealtime());
        Log.e(TAG, ROUTER_OUT_OF_TIME_PREFIX
                + "the router reached its search limit without finding a road route"
                + " (remote out of time=[" + remoteFailure + "] local=[" + localFailure + "])");
        runOnCallbackThread(callbackExecutor, () -> callback.onError(ROUTER_OUT_OF_TIME_PREFIX
                + "the router reached its search limit without finding a road route"));
        return true;
    }

    /**
     * When RouteRequestGuard classifies the given remote failure as a memory-limit error, the key
     * goes on cooldown and the caller returns before the offline leg runs.
     */
    public final boolean rejectIfRemoteUnreachable(List viaPoints, String profile, String remoteFailure,
                                              RouteCallback callback, Executor callbackExecutor) {
        if (!RouteRequestGuard.isMemoryLimitError(remoteFailure)) {
            return false;
        }

        reportCooldown.recordFailure(viaPoints, profile, SystemClock.elapsedRealtime());
        Log.e(TAG, ROUTER_OUT_OF_TIME_PREFIX
                + "the router reached its search limit without finding a road route"
                + " (remote=[" + remoteFailure + "] local=[" + localFailure + "])");
        runOnCallbackThread(callbackExecutor, () -> callback.onError(ROUTER_OUT_OF_TIME_PREFIX
                + "the router reached its search limit without finding a road route"));
        return true;
    }

    /**
     * Decides whether the remote leg ends after a failed attempt. It stops on a non-transient
     * error or the last attempt, when the budget is used up, or when the next back-off alone would
     * reach the budget. With an 18000 ms budget and 15000 ms spent at attempt index 1, 15000 + 2 *
     * 1500 = 18000, so it stops. Both budget cases append ' [budget spent]' to remoteFailure.
     */
    public final boolean shouldStopRetrying(boolean timedErrorReceived, int attemptIndex, long attemptStartedAt, long budgetMillis) {
        if (!timedErrorReceived || attemptIndex >= MAX_REMOTE_ATTEMPTS - 1) {
            return true;
        }
        long spent = SystemClock.elapsedRealtime() - attemptStartedAt;
        if (spent >= budgetMillis) {
            Log.w(TAG, "Remote budget spent (" + spent + " of " + budgetMillis
                    + " ms) — falling through to the offline engine instead of retrying");
            remoteFailure = remoteFailure + " [budget spent]";
            return true;
        }
        if (spent + (long) (attemptIndex + 1) * 1500 >= budgetMillis) {
            Log.w(TAG, "Remote budget (" + budgetMillis + " ms) cannot cover another attempt after backoff"
                    + " — falling through to the offline engine");
            remoteFailure = remoteFailure + " [budget spent]";
            return true;
        }
        return false;
    }

    /**
     * Sleeps 1500 ms after the first attempt and 3000 ms after the second. An interrupt ends the
     * sleep early, and the thread's interrupt flag is restored.
     */
    public final void backoffSleep(int attemptIndex) {
        try {
            Thread.sleep(1500L * (attemptIndex + 1));
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Short routes get at least 12 s. Routes at or beyond LONG_ROUTE_METERS get
     * BROUTER_REPLY_ESTIMATE_MS, which equals the client's 150 s read timeout.
     */
    private static final long MIN_REMOTE_BUDGET_MS = 12_000;

    private static final long MAX_REMOTE_BUDGET_MS = 150_000;

    private static final long BROUTER_REPLY_ESTIMATE_MS = 150_000;

    /**
     * Scales the remote budget with the straight-line chain from routeLengthMeters. Below the
     * long-route threshold it is 12000 ms plus 12000 ms per 100 units of length, clamped to
     * 12000..150000. A length of 50 gives 18000 ms and 200 gives 36000 ms. At 300 or more it jumps
     * to 150000 ms.
     */
    public static long remoteBudgetMillis(List viaPoints) {
        double meters = routeLengthMeters(viaPoints);
        if (meters >= LONG_ROUTE_METERS) {

            return BROUTER_REPLY_ESTIMATE_MS;
        }
        double km = meters / 100.0;
        long estimate = MIN_REMOTE_BUDGET_MS + Math.round(km * 12000.0);
        return Math.max(MIN_REMOTE_BUDGET_MS, Math.min(MAX_REMOTE_BUDGET_MS, estimate));
    }

    private static final long MIN_LOCAL_BUDGET_MS = 120_000;

    private static final long MAX_LOCAL_BUDGET_MS = 300_000;

    /**
     * Grows faster than linearly: round((length / 100)^1.4 * 18000) + 60000, clamped to
     * 120000..300000 ms. A length of 100 gives 78000, which is raised to the 120000 floor. A
     * length of 300 gives about 143800 and 500 about 231300.
     */
    public static long localRoutingBudget(List viaPoints) {
        double km = routeLengthMeters(viaPoints) / 100.0;
        long estimate = Math.round(Math.pow(km, 1.4) * 18000.0) + 60_000L;
        return Math.max(MIN_LOCAL_BUDGET_MS, Math.min(MAX_LOCAL_BUDGET_MS, estimate));
    }

    /**
     * Runs the offline engine synchronously for a standard profile and returns the parsed route,
     * or null with the reason in localFailure. It needs the manager, the map directory, the
     * routing directory, at least one .rd5 file, and the profile file, forcing one profile copy if
     * that file is missing. It converts points and avoids to engine form, runs within
     * localRoutingBudget, and retries backwards after a memory-limit failure. The result goes
     * through GPX and parseGpx, like the remote leg.
     */
    public final RouteResult calculateLocally(List viaPoints, String profileKey, Integer heading, boolean skipCache, List nogos) {
        if (mapDownloadManager == null) {
            Log.w(TAG, "Cannot use local routing: no MapDownloadManager");
            localFailure = "skipped: no map download manager";
            return null;
        }

        File mapDir = mapDownloadManager.getMapDirectory();
        if (mapDir == null) {
            Log.w(TAG, "Cannot use local routing: no map directory");
            localFailure = "skipped: no map directory";
            return null;
        }

        File dir = OfflineMaps.getRoutingDir(mapDir);
        if (!dir.exists() || !dir.isDirectory()) {
            Log.w(TAG, "Cannot use local routing: no routing directory at " + dir);
            localFailure = "skipped: routing dir missing (" + dir.getAbsolutePath() + ")";
            return null;
        }

        // listFiles returns null when the directory cannot be listed. That case and a directory
        // without .rd5 files both set NO_RD5_FILES.
        File[] rdFiles = dir.listFiles((d, name) -> name.endsWith(".rd5"));
        if (rdFiles == null || rdFiles.length == 0) {
            Log.w(TAG, "Cannot use local routing: no .rd5 files in " + dir);
            // This marker, rather than a sentence, is what reportRoutingFailure matches exactly to
            // queue the first tile download.
            localFailure = "NO_RD5_FILES";
            return null;
        }

        try {

            if (context != null) {
                // Runs before the profile file check, so any file it copies is seen by that check.
                RoutingProfileManager.copyProfilesIfNeeded(context, dir);
            }

            RouteProfileParser.RouteProfile profile;
            if (profileKey != null) {
                profile = RouteProfileParser.parseProfile(profileKey);
            } else {
                profile = RouteProfileParser.parseProfile(DEFAULT_PROFILE);
            }
            String profileBaseName = profile.getRoutingFile().getFileName();

            File profilesDir = RoutingProfileManager.profilesDir(dir);
            File profileFile = new File(profilesDir, profileBaseName);
            // A missing profile file triggers one forced copy. If the file is still missing
            // afterwards, the leg ends with a skipped reason.
            if (!profileFile.exists()) {
                Log.w(TAG, "Profile file not found: " + profileFile + " — forcing refresh");
                if (context != null) {
                    RoutingProfileManager.forceCopyProfiles(context, dir);
                }
                if (!profileFile.exists()) {
                    Log.e(TAG, "Profile file still missing after refresh: " + profileFile);
                    localFailure = "skipped: profile file missing after refresh (" + profileBaseName + ")";
                    return null;
                }
            }

            Log.d(TAG, "Local routing profile: " + profileKey + " → base=" + profileBaseName
                    + ", keyValues=" + profile.buildRequestParams());

            List routerWaypoints = new ArrayList();
            for (int i = 0; i < viaPoints.size(); i++) {
                GpxPoint p = (GpxPoint) viaPoints.get(i);
                RouteWaypoint wp = new RouteWaypoint();
                // Names follow from, via<i>, to by list index. Engine failures refer to these
                // names, and parseNotMappedIndex reads them back.
                wp.name = (i == 0) ? "from" : (i == viaPoints.size() - 1) ? "to" : "via" + i;
                // Engine coordinates are micro-degrees shifted to be non-negative and rounded by
                // adding 0.5 before truncation. Longitude 8.5 becomes 188.5 * 1000000 = 188500000,
                // and latitude 47.25 becomes 137250000.
                wp.ilon = (int)((p.getLongitude() + 180.0) * 1_000_000 + 0.5);
                wp.ilat = (int)((p.getLatitude() + 90.0) * 1_000_000 + 0.5);
                routerWaypoints.add(wp);
            }

            RoutingParams params = new RoutingParams();
            params.profilePath = profileFile.getAbsolutePath();
            params.searchForward = true;

            params.keyValues = profile.buildRequestParams();

            if (skipCache) {
                // The profile's map is copied before rollingStart is added, so the parsed
                // profile's own map is left unchanged.
                if (params.keyValues == null) {
                    params.keyValues = new HashMap();
                } else {
                    params.keyValues = new HashMap(params.keyValues);
                }
                params.keyValues.put("rollingStart", "1");
            }

            params.turnInstructionMode = 2;

            // With a heading, the engine is made to use it as the starting direction.
            if (heading != null) {
                params.startDirection = heading;
                params.forceUseStartDirection = true;
            }

            params.nogoPoints = toRouterNogos(nogos);

            // The result is read from the engine after runLocalEngine returns, so this listener
            // only logs.
            RoutingListener dummyListener = new RoutingListener() {
                @Override
                public void onRouteResult(RouteResultData result, List alternatives) {
                }

                @Override
                public void onFinished(boolean success) {
                }

                @Override
                public void onMissingSegment(String segment) {
                    Log.w(TAG, "Missing segment: " + segment);
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Routing error: " + error);
                }
            };

            RoutingEngine engine = new RoutingEngine(
                    null,
                    null,
                    dir,
                    routerWaypoints,
                    params,
                    0,
                    dummyListener,
                    false,
                    false
            );

            // The budget is computed from the original via-points. runLocalEngine allows five more
            // seconds before terminating the engine.
            long routingBudget = localRoutingBudget(viaPoints);
            Log.d(TAG, "Local routing budget: " + routingBudget + " ms");
            long localStartedAt = SystemClock.elapsedRealtime();
            RouteResultData result = runLocalEngine(engine, routingBudget);

            // An empty or missing node list triggers the reversed search. That search acts only on
            // memory-limit failures.
            if (result == null || result.nodes == null || result.nodes.isEmpty()) {
                result = retryReversedLocal(engine, params, viaPoints, dir, dummyListener, routingBudget, localStartedAt, nogos);
            }

            if (result == null || result.nodes == null || result.nodes.isEmpty()) {
                String failure = engine.getErrorMessage();
                Log.w(TAG, "Local routing produced no result: " + (failure != null ? failure : "unknown"));
                // A null engine message leaves localFailure as it was.
                if (failure != null) localFailure = failure;
                return null;
            }

            RouteResultConverter converter = new RouteResultConverter(params);
            String gpx = converter.toGpx(result);

            RouteResult parsed = parseGpx(gpx);
            if (parsed != null) {
                // Road statistics come from the engine result, not from the GPX, so they are
                // attached after parsing.
                parsed.metadata = RoadDistanceStats.fromTsv(result.getStatsTsv());
                Log.d(TAG, "Local routing: " + parsed.points.size() + " points, "
                        + parsed.instructions.size() + " instructions from offline engine");
            }

            return parsed;

        } catch (Exception e) {
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            Throwable cause = e.getCause();
            // Cause messages are appended with ' | ' until the text contains 'lookup version
            // mismatch'. This lets reportRoutingFailure find that phrase even when it sits deep in
            // the cause chain.
            while (cause != null && !detail.contains("lookup version mismatch")) {
                String causeMsg = cause.getMessage();
                if (causeMsg != null) detail = detail + " | " + causeMsg;
                cause = cause.getCause();
            }
            localFailure = detail;
            Log.e(TAG, "Local routing error: " + detail, e);
            return null;
        }
    }

    /**
     * Second offline try after the forward search failed with 'memory limit reached'. It keeps the
     * same profile, options and avoids, but searches every leg from its end. It gets what is left
     * of the budget, but never less than 20000 ms: a 120000 ms budget with 110000 ms used gives
     * 20000, not 10000. It returns null for any other failure or when the reversed search also
     * finds nothing.
     */
    public final RouteResultData retryReversedLocal(RoutingEngine engine, RoutingParams params,
            List viaPoints, File dir, RoutingListener routingListener, long routingBudget,
            long localStartedAt, List nogos) throws InterruptedException {
        String failure = engine.getErrorMessage();
        if (failure == null || !failure.contains("memory limit reached")) {
            return null;
        }
        long retryBudget = routingBudget - (SystemClock.elapsedRealtime() - localStartedAt);
        if (retryBudget < 20_000) {
            retryBudget = 20_000;
        }
        Log.w(TAG, "Local engine hit the memory limit forward — retrying with every leg searched"
                + " from its end (" + retryBudget + " ms)");

        RoutingParams revParams = new RoutingParams();
        revParams.profilePath = params.profilePath;
        revParams.keyValues = (params.keyValues == null) ? null : new HashMap(params.keyValues);
        revParams.turnInstructionMode = params.turnInstructionMode;
        revParams.startDirection = params.startDirection;
        revParams.forceUseStartDirection = params.forceUseStartDirection;
        revParams.searchForward = false;
        revParams.searchFromEnd = true;
        // Avoids are converted afresh instead of reusing the objects given to the first engine.
        revParams.nogoPoints = toRouterNogos(nogos);
        List revWaypoints = new ArrayList();
        for (int i = 0; i < viaPoints.size(); i++) {
            GpxPoint p = (GpxPoint) viaPoints.get(i);
            RouteWaypoint wp = new RouteWaypoint();
            wp.name = (i == 0) ? "from" : (i == viaPoints.size() - 1) ? "to" : "via" + i;
            wp.ilon = (int)((p.getLongitude() + 180.0) * 1_000_000 + 0.5);
            wp.ilat = (int)((p.getLatitude() + 90.0) * 1_000_000 + 0.5);
            revWaypoints.add(wp);
        }
        RoutingEngine revEngine = new RoutingEngine(
                null, null, dir, revWaypoints, revParams, 0, routingListener, false, false);
        RouteResultData revResult = runLocalEngine(revEngine, retryBudget);
        if (revResult != null && revResult.nodes != null && !revResult.nodes.isEmpty()) {
            Log.i(TAG, "Reversed local search found the route (" + revResult.nodes.size() + " nodes)");
            return revResult;
        }
        Log.w(TAG, "Reversed local search failed too: " + revEngine.getErrorMessage());
        return null;
    }

    /**
     * Runs one engine on its own thread and waits up to the budget plus 5 s. A previously
     * registered engine is terminated first, so a newer run supersedes an older one. After an
     * overrun the engine is terminated and given 5 s more. The result is read either way and may
     * be null. compareAndSet clears runningEngine only if no newer run has replaced it.
     */
    public final RouteResultData runLocalEngine(RoutingEngine engine, long budgetMs) throws InterruptedException {
        RoutingEngine previous = this.runningEngine.getAndSet(engine);
        if (previous != null) {
            Log.w(TAG, "Terminating superseded local routing engine");
            previous.terminate();
        }
        engine.quiet = true;
        // A separate thread lets the routing thread bound the engine's run time with join.
        Thread worker = new Thread(() -> engine.doRun(budgetMs), "brouter-local");
        worker.start();
        worker.join(budgetMs + 5_000L);
        if (worker.isAlive()) {
            Log.w(TAG, "Local engine overran budget of " + budgetMs + " ms — terminating");
            engine.terminate();
            worker.join(5_000L);
            if (worker.isAlive()) {
                Log.e(TAG, "Local engine did not stop after terminate()");
            }
        }
        this.runningEngine.compareAndSet(engine, null);
        return engine.getResult();
    }

    /**
     * Offline leg for adventure settings. It generates or reuses a local profile, makes sure
     * lookups.dat sits next to it, then runs the engine the way calculateLocally does. Unlike
     * calculateLocally, it does not pre-check for .rd5 files or the manifest. The only key value
     * it sends is rollingStart, for cache-skipping requests.
     */
    public final RouteResult calculateAdventureLocally(List viaPoints, String adventureSettings, Integer heading, boolean skipCache, List nogos) {
        if (mapDownloadManager == null) {
            localFailure = "skipped: no map download manager";
            return null;
        }

        File mapDir = mapDownloadManager.getMapDirectory();
        if (mapDir == null) {
            localFailure = "skipped: no map directory";
            return null;
        }

        File dir = OfflineMaps.getRoutingDir(mapDir);
        if (!dir.exists()) {
            localFailure = "skipped: routing dir missing (" + dir.getAbsolutePath() + ")";
            return null;
        }

        try {

            String profileId = AdventureProfile.getOrCreateAdventureProfile(context, adventureSettings);
            if (profileId == null) {
                localFailure = "skipped: adventure profile generation failed";
                return null;
            }

            File profilesDir = AdventureProfile.getProfileStorageDir(context);
            File profileFile = new File(profilesDir, profileId + ".brf");
            if (!profileFile.exists()) {
                localFailure = "skipped: generated profile file missing (" + profileId + ".brf)";
                return null;
            }

            // The generated profile's directory gets its own lookups.dat, copied once from the
            // routing profiles directory. If that source is absent, the profiles are copied in
            // first and the copy is tried again. A file that already exists is never refreshed.
            File adventureLookups = new File(profilesDir, "lookups.dat");
            if (!adventureLookups.exists()) {
                File sourceLookups = new File(RoutingProfileManager.profilesDir(dir), "lookups.dat");
                if (sourceLookups.exists()) {
                    try (InputStream in = new FileInputStream(sourceLookups);
                         OutputStream out = new FileOutputStream(adventureLookups)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                    Log.d(TAG, "Copied lookups.dat to adventure profiles dir");
                } else {

                    RoutingProfileManager.copyProfilesIfNeeded(context, dir);
                    if (sourceLookups.exists()) {
                        try (InputStream in = new FileInputStream(sourceLookups);
                             OutputStream out = new FileOutputStream(adventureLookups)) {
                            byte[] buf = new byte[4096];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        }
                    }
                }
            }

            List routerWaypoints = new ArrayList();
            for (int i = 0; i < viaPoints.size(); i++) {
                GpxPoint p = (GpxPoint) viaPoints.get(i);
                RouteWaypoint wp = new RouteWaypoint();
                wp.name = (i == 0) ? "from" : (i == viaPoints.size() - 1) ? "to" : "via" + i;
                wp.ilon = (int)((p.getLongitude() + 180.0) * 1_000_000 + 0.5);
                wp.ilat = (int)((p.getLatitude() + 90.0) * 1_000_000 + 0.5);
                routerWaypoints.add(wp);
            }

            RoutingParams params = new RoutingParams();
            params.profilePath = profileFile.getAbsolutePath();
            params.searchForward = true;

            if (skipCache) {
                params.keyValues = new HashMap();
                params.keyValues.put("rollingStart", "1");
            }

            params.turnInstructionMode = 2;

            if (heading != null) {
                params.startDirection = heading;
                params.forceUseStartDirection = true;
            }

            params.nogoPoints = toRouterNogos(nogos);

            RoutingListener dummyListener = new RoutingListener() {
                public void onRouteResult(RouteResultData r, List w) {}
                public void onFinished(boolean s) {}
                public void onMissingSegment(String s) { Log.w(TAG, "Missing segment: " + s); }
                public void onError(String e) { Log.e(TAG, "Routing error: " + e); }
            };

            RoutingEngine engine = new RoutingEngine(
                    null, null, dir, routerWaypoints, params, 0, dummyListener, false, false);

            long routingBudget = localRoutingBudget(viaPoints);
            Log.d(TAG, "Local adventure routing budget: " + routingBudget + " ms");
            long localStartedAt = SystemClock.elapsedRealtime();
            RouteResultData result = runLocalEngine(engine, routingBudget);

            if (result == null || result.nodes == null || result.nodes.isEmpty()) {
                result = retryReversedLocal(engine, params, viaPoints, dir, dummyListener, routingBudget, localStartedAt, nogos);
            }

            if (result == null || result.nodes == null || result.nodes.isEmpty()) {
                String failure = engine.getErrorMessage();
                Log.w(TAG, "Local adventure routing produced no result: " + (failure != null ? failure : "unknown"));
                if (failure != null) localFailure = failure;
                return null;
            }

            RouteResultConverter converter = new RouteResultConverter(params);
            String gpx = converter.toGpx(result);

            RouteResult parsed = parseGpx(gpx);
            if (parsed != null) {
                parsed.metadata = RoadDistanceStats.fromTsv(result.getStatsTsv());
            }
            return parsed;

        } catch (Exception e) {
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            Throwable cause = e.getCause();
            while (cause != null && !detail.contains("lookup version mismatch")) {
                String causeMsg = cause.getMessage();
                if (causeMsg != null) detail = detail + " | " + causeMsg;
                cause = cause.getCause();
            }
            localFailure = detail;
            Log.e(TAG, "Local adventure routing error: " + detail, e);
            return null;
        }
    }

    /**
     * POSTs the settings JSON and returns the 'profile' value when the reply is a 2xx with success
     * true. Any other reply, a JSON error or a network failure gives null. The whole call is
     * capped at 75 s.
     */
    public final String fetchAdventureProfile(String settingsJson) {
        try {
            RequestBody body = RequestBody.create(settingsJson, MediaType.get("application/json"));

            Request req = new Request.Builder()
                    .url(ADVENTURE_PROFILE_URL)
                    .post(body)
                    .build();

            Call call = httpClient.newCall(req);
            call.timeout().timeout(75L, TimeUnit.SECONDS);
            Response resp = call.execute();
            try {
                String respBody = resp.body() != null ? resp.body().string() : "";
                Log.d(TAG, "Adventure profile API response: " + resp.code() + " body=" + respBody);

                if (resp.isSuccessful()) {
                    JSONObject json = new JSONObject(respBody);
                    if (json.optBoolean("success", false)) {
                        // optString with a null fallback returns null when the field is absent, so
                        // a success reply without a profile also yields null.
                        return json.optString("profile", null);
                    } else {
                        Log.e(TAG, "Adventure profile API error: " + respBody);
                    }
                } else {
                    Log.e(TAG, "Adventure profile API HTTP " + resp.code() + ": " + respBody);
                }
            } finally {
                resp.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Remote adventure profile generation failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Polygon parameter built from every registered source for these points.
     */
    public static String formatAvoidPolygons(List points) {
        return formatPolygons(allNogos(points));
    }

    public static String formatPolygon(NoGoArea area) {
        return formatPolygons(Collections.singletonList(area));
    }

    /**
     * Builds the remote polygons parameter. Polygons are separated by '|', and each is a comma
     * list of lon,lat pairs with five decimals, followed by the weight when radius is not NaN. A
     * triangle with weight 2 gives '8.50000,47.00000,8.60000,47.00000,8.55000,47.10000,2'. Circles
     * are skipped, so a list of only circles gives the empty string.
     */
    public static String formatPolygons(List avoids) {
        if (avoids == null || avoids.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (NoGoArea poly : (List<NoGoArea>) avoids) {
            if (!poly.hasPolygon()) continue;
            if (sb.length() > 0) sb.append('|');
            for (int i = 0; i < poly.lats.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(String.format(Locale.US, "%.5f,%.5f", poly.lons[i], poly.lats[i]));
            }

            if (!Double.isNaN(poly.radius)) sb.append(',').append(formatCoordinate(poly.radius));
        }
        return sb.toString();
    }

    /**
     * Circle parameter from all sources, with null passed to the per-request source in place of
     * via-points.
     */
    public static String formatAllNogos() {
        return formatNogoCircles(allNogos(null));
    }

    /**
     * new BigDecimal(double) keeps the exact binary value. Whole numbers print short, so 10.0
     * gives '10', while fractions print every binary digit, so 0.1 gives a long string starting
     * '0.1000000000000000055'.
     */
    public static String formatCoordinate(double v) {
        return new BigDecimal(v).stripTrailingZeros().toPlainString();
    }

    /**
     * Builds the remote nogos parameter as lon,lat,nogoIndex,radius per circle, with six decimals,
     * joined by '|', skipping polygons. A circle at lat 47, lon 8.5 with nogoIndex 50 and radius 1
     * gives '8.500000,47.000000,50,1'.
     */
    public static String formatNogoCircles(List nogos) {
        if (nogos == null || nogos.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (NoGoArea n : (List<NoGoArea>) nogos) {
            if (n.hasPolygon()) continue;
            if (sb.length() > 0) sb.append('|');
            sb.append(String.format(Locale.US, "%.6f,%.6f,%d,%s",
                    n.lon, n.lat, n.nogoIndex, formatCoordinate(n.radius)));
        }
        return sb.toString();
    }

    // Converts avoid areas to the offline engine's fixed-point (micro-degree, shifted) coordinates.
    public static List toRouterNogos(List nogos) {
        // Returns null, not an empty list, when there are no avoids. Polygons become
        // PolygonNoGoArea vertices with radius as the weight, and their bounds are computed after
        // all vertices are added. Circles become waypoints flagged as nogo, whose radius is
        // nogoIndex and whose weight is radius.
        if (nogos == null || nogos.isEmpty()) return null;
        List converted = new ArrayList(nogos.size());
        for (NoGoArea area : (List<NoGoArea>) nogos) {
            if (area.hasPolygon()) {
                PolygonNoGoArea polygon = new PolygonNoGoArea(true);
                for (int i = 0; i < area.lats.length; i++) {
                    polygon.addVertex((int) ((area.lons[i] + 180.0) * 1E06 + 0.5),
                            (int) ((area.lats[i] + 90.0) * 1E06 + 0.5));
                }
                polygon.nogoWeight = area.radius;
                polygon.computeBounds();
                converted.add(polygon);
                continue;
            }
            RouteWaypoint point = new RouteWaypoint();
            point.name = "nogo" + area.nogoIndex;
            point.ilon = (int) ((area.lon + 180.0) * 1E06 + 0.5);
            point.ilat = (int) ((area.lat + 90.0) * 1E06 + 0.5);
            point.radius = area.nogoIndex;
            point.nogoWeight = area.radius;
            point.isNogo = true;
            converted.add(point);
        }
        return converted;
    }

    /**
     * Maps a GPX sym value to the instruction text the app uses, accepting several spellings per
     * turn. Roundabout symbols take their digits as the exit number: 'roundabout_e3' gives 'Take
     * exit 3', while no digits or exit 0 gives 'Take exit 1'. Pass-through symbols such as
     * continue or via return null. Unknown symbols also return null and are logged.
     */
    public static String mapInstructionSymbol(String symbol) {
        if (symbol == null) return null;
        // toLowerCase without a locale uses the device's default locale.
        String s = symbol.toLowerCase();

        if (s.equals("left")) return "left";
        if (s.equals("right")) return "right";

        if (s.equals("left_slight") || s.equals("slight_left")) return "slight left";
        if (s.equals("right_slight") || s.equals("slight_right")) return "slight right";
        if (s.equals("left_sharp") || s.equals("sharp_left")) return "sharp left";
        if (s.equals("right_sharp") || s.equals("sharp_right")) return "sharp right";

        if (s.equals("keep_left") || s.equals("keepleft") || s.equals("stay_left")) return "keep left";
        if (s.equals("keep_right") || s.equals("keepright") || s.equals("stay_right")) return "keep right";

        if (s.equals("u_turn") || s.equals("u-turn") || s.equals("uturn") ||
            s.equals("tu") || s.equals("u-turn_right") || s.equals("u_turn_right")
         || s.equals("u-turn_left") || s.equals("u_turn_left")) return "u-turn";

        if (s.equals("exit_right") || s.equals("exitright")) return "exit right";
        if (s.equals("exit_left") || s.equals("exitleft")) return "exit left";

        if (s.startsWith("roundabout_e") || s.startsWith("rndb_e")) {
            try {
                String digits = s.replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) {
                    int exit = Integer.parseInt(digits);
                    if (exit >= 1) return "Take exit " + exit;
                }
            } catch (NumberFormatException ignored) {}
            return "Take exit 1";
        }
        if (s.equals("roundabout") || s.equals("rndb")) return "Take exit 1";

        if (s.equals("straight")) return "straight";

        if (s.equals("continue") || s.equals("via") || s.equals("shaping") ||
            s.equals("pass_place") || s.equals("beeline")) {
            return null;
        }

        Log.w(TAG, "*** UNKNOWN/UNHANDLED instruction symbol: \"" + symbol + "\" — may need to add support for this! ***");
        return null;
    }

    /**
     * Parses GPX text into track points and instructions. Each trkpt gives one point with its ele
     * value, or 0 when there is none, and, if it has a sym, one instruction at that point.
     * 'continue' symbols become 'straight' instructions flagged as waypoints. After parsing, a
     * destination instruction is appended and the roundabout and slight-turn filters run. If
     * parsing throws, the points read so far are returned without those final steps, or null when
     * none were read.
     */
    public final RouteResult parseGpx(String gpxContent) {
        List points = new ArrayList();
        List instructions = new ArrayList();

        double totalTimeSec = parseTimeHint(gpxContent);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(gpxContent));

            int eventType = parser.getEventType();
            // A trkpt without lat and lon repeats the previous point's position, while elevation
            // resets to 0 at every trkpt.
            double lastLat = 0, lastLon = 0, lastEle = 0;
            String pendingSym = null;
            boolean inTrkpt = false;
            String currentTag = null;
            int totalSymCount = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        if ("trkpt".equals(currentTag)) {
                            String lat = parser.getAttributeValue(null, "lat");
                            String lon = parser.getAttributeValue(null, "lon");
                            if (lat != null && lon != null) {
                                lastLat = Double.parseDouble(lat);
                                lastLon = Double.parseDouble(lon);
                            }
                            pendingSym = null;
                            inTrkpt = true;
                            lastEle = 0;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        if (inTrkpt) {
                            String text = parser.getText().trim();
                            if (text.isEmpty()) break;
                            // currentTag is the latest start tag, so text is taken only while
                            // inside sym or ele.
                            if ("sym".equals(currentTag)) {
                                pendingSym = text;
                            } else if ("ele".equals(currentTag)) {
                                try {
                                    lastEle = Double.parseDouble(text);
                                } catch (NumberFormatException ignored) {}
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String endName = parser.getName();
                        if ("trkpt".equals(endName)) {
                            points.add(new GpxPoint(lastLat, lastLon, lastEle, 0L));

                            if (pendingSym != null && !pendingSym.isEmpty()) {
                                totalSymCount++;

                                String mapped = mapInstructionSymbol(pendingSym);
                                boolean isContinue = "continue".equalsIgnoreCase(pendingSym);

                                if (mapped == null && isContinue) {
                                    mapped = "straight";
                                }
                                if (mapped != null) {
                                    RouteInstruction inst = new RouteInstruction(lastLat, lastLon, mapped);
                                    if (isContinue) {

                                        inst.setWaypoint(true);
                                    }
                                    instructions.add(inst);
                                    StringBuilder msb = new StringBuilder();
                                    msb.append("INSTR[").append(instructions.size() - 1).append("] ACCEPTED sym=\"")
                                       .append(pendingSym).append("\" → \"").append(mapped).append("\"");
                                    if (isContinue) msb.append(" [passthrough]");
                                    msb.append(" at pt#").append(points.size() - 1)
                                       .append(" (").append(lastLat).append(",").append(lastLon).append(")");
                                    Log.d(TAG, msb.toString());
                                } else {
                                    Log.d(TAG, "INSTR REJECTED sym=\"" + pendingSym + "\" at pt#"
                                            + (points.size() - 1)
                                            + " (" + lastLat + "," + lastLon + ")");
                                }
                            }
                            inTrkpt = false;
                            pendingSym = null;
                        }
                        // Clearing currentTag after these tags keeps text that follows them from
                        // being read as their content.
                        if ("sym".equals(endName) || "ele".equals(endName) || "trkpt".equals(endName)) {
                            currentTag = null;
                        }
                        break;
                }
                eventType = parser.next();
            }

            if (!points.isEmpty()) {
                // Always end with an arrival instruction at the last point.
                GpxPoint last = (GpxPoint) points.get(points.size() - 1);
                instructions.add(new RouteInstruction(last.getLatitude(), last.getLongitude(), "Route Destination"));
            }

            // Post-filter: drop turns just before a roundabout.
            int filtered = RoundaboutNoiseFilter.removeRoundaboutNoise(instructions);
            // Post-filter: drop clustered slight-turn noise.
            int markedSlight = TurnFilter.markSlightTurns(instructions);
            Log.d(TAG, "=== ROUTE PARSE SUMMARY: " + points.size() + " points, "
                + totalSymCount + " total <sym> tags, "
                + instructions.size() + " accepted instructions"
                + (filtered > 0 ? " (" + filtered + " pre-roundabout noise dropped)" : "")
                + (markedSlight > 0 ? " (" + markedSlight + " clustered slight-turn noise dropped)" : "")
                + " ===");
            for (int i = 0; i < instructions.size(); i++) {
                RouteInstruction ri = (RouteInstruction) instructions.get(i);
                Log.d(TAG, "  FINAL[" + i + "] \"" + ri.getInstruction() + "\" at " + ri.getLatitude() + "," + ri.getLongitude());
            }
            return new RouteResult(points, instructions, totalTimeSec);

        } catch (Exception e) {
            Log.e(TAG, "GPX parsing error: " + e.getMessage(), e);
        }

        // Reached only after an exception.
        return points.isEmpty() ? null : new RouteResult(points, instructions, totalTimeSec);
    }

    /**
     * Collapses runs of whitespace and cuts the text to 160 characters plus an ellipsis, so
     * response bodies fit on one log line.
     */
    public static String truncateForLog(String text) {
        if (text == null) return "null";
        String collapsed = text.replaceAll("\\s+", " ").trim();
        if (collapsed.length() > 160) {
            collapsed = collapsed.substring(0, 160) + "…";
        }
        return collapsed;
    }

    /**
     * Key for the cache and the cooldown guard. It is the circle string, plus '#' and the polygon
     * string when polygons exist.
     */
    public static String cacheKeyOf(List nogos) {
        String polygons = formatPolygons(nogos);
        if (polygons.isEmpty()) {
            return formatNogoCircles(nogos);
        }
        return formatNogoCircles(nogos) + "#" + polygons;
    }

    /**
     * True when dropping circle avoids would change the set and the last offline failure mentions
     * 're-tracking', checked case-insensitively.
     */
    public final boolean canRetryWithoutAvoids(List fullSet) {
        String failure = localFailure;
        return polygonsOnly(fullSet) != null
                && failure != null
                && failure.toLowerCase(Locale.ROOT).contains("re-tracking");
    }

    /**
     * Returns the polygon subset, or null when there is nothing to drop: a null or empty set, or
     * one made only of polygons. A set without polygons yields the shared empty list. Callers
     * treat a non-null result as a reduced set to try.
     */
    public static List polygonsOnly(List fullSet) {
        if (fullSet == null || fullSet.isEmpty()) return null;
        List only = new ArrayList();
        for (NoGoArea area : (List<NoGoArea>) fullSet) {
            if (area.hasPolygon()) only.add(area);
        }
        if (only.size() == fullSet.size()) return null;
        return only.isEmpty() ? emptyList : only;
    }

    /**
     * Prefix for the rejection sent when the adventure settings allow no road type.
     */
    private static final String ADVENTURE_ROAD_TYPES_PREFIX = "ADVENTURE_NO_ROAD:";

}
