/*
 * Turns visible GPX files into prepared lines (cumulative distances, a spatial grid, per-segment
 * speeds and times, slope and surface markers) and matches each GPS location against them to
 * report the active line, remaining distance and time, upcoming waypoints, instructions, via
 * points and hazards. submitFiles copies and coalesces file sets, and rebuildTrackData runs on the
 * worker thread, reusing files whose content stamp is unchanged before swapping the result into
 * trackLines. onLocationUpdate posts locations to the same worker, where processFix projects onto
 * every line and keeps the active line sticky through hint windows, a 30 m backward hold and
 * periodic forced relocks. processFix then smooths the ETAs and builds a ProgressSnapshot, which
 * publish hands to the main thread, dropping newer snapshots while one is still waiting. Overlay
 * changes are posted to the worker too, so they never interleave with processFix reading them.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.location.Location;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Background GPX progress tracker for live navigation.
 * <p>
 * Thread model:
 * - Worker thread ({@link #workerHandler}) rebuilds the prepared track data and processes GPS fixes.
 * - Snapshots and listener callbacks are posted to the main thread.
 */
public class GpxProgressTracker {

    /** Waypoint names that mark the end of a route. */
    public static final Set FINISH_NAMES = new HashSet<>(Arrays.asList(new String[]{"end", "finish", "start",
            "start finish", "start/finish", "destination", "arrival"}));
    /** Grade stops (percent) for the slope colour ramp. */
    public static final double[] SLOPE_STOPS = {-30.0, -15.0, -5.0, 0.0, 5.0, 15.0, 25.0, 30.0};
    /** Colours matching {@link #SLOPE_STOPS}. */
    public static final int[] SLOPE_COLORS = {-16773008, -14326805, -16337196, -14498466, -10752, -26624, -1096636,
            -8446691};

    /** Spatial grid cell size in degrees (1/555 degree). */
    private static final double CELL_SIZE_DEG = 0.0018018018018018018;

    /** Refuse to spatial-grid-index a segment whose bbox spans more than this many cells. */
    private static final long MAX_GRID_CELLS_PER_SEGMENT = 5000L;

    /** Vertex matching window: search range in segments before/after the hint. */
    private static final int VERTEX_WINDOW_EARLY = 20;
    /**
     * Segments after the hint that projectWithHint searches; with VERTEX_WINDOW_EARLY the window
     * runs 20 back and 50 forward, so hint 100 covers segments 80 to 150, clamped to the line.
     */
    private static final int VERTEX_WINDOW_LATE = 50;

    /**
     * Smoothed grade magnitude in percent at which addSlopeEvents treats a segment as steep;
     * climbs and descents both count once they reach 15 %.
     */
    private static final double SLOPE_MIN_GRADE = 15.0;

    /** Consecutive holds before forcing a relock. */
    private static final int MAX_HOLD_COUNT = 5;

    /**
     * File id of the line last stored by storeActiveLine; rebuildTrackData uses it as the file to
     * restore when no line is active at rebuild time.
     */
    public String lastTrackName;
    /**
     * Name of the line last stored by storeActiveLine, paired with lastTrackName for restoring
     * after a rebuild.
     */
    public String lastTrackLabel;
    /**
     * Latest copied file list waiting for the worker; guarded by pendingLock and overwritten by
     * each submitFiles call, so only the newest set ever gets rebuilt.
     */
    public List pendingFiles;
    /**
     * True while a rebuild task is queued; guarded by pendingLock so that a burst of submitFiles
     * calls queues at most one task.
     */
    public boolean rebuildScheduled;
    /**
     * Count of surface segments loaded during the current rebuild; reset at its start and reported
     * by reportRebuildCost.
     */
    public int surfaceSegmentsParsed;
    /**
     * Count of lines for which the surface store had no segments during the current rebuild;
     * reported alongside surfaceSegmentsParsed.
     */
    public int surfaceLineMisses;
    public ProgressListener progressListener;
    public RouteNameListener routeNameListener;
    /**
     * Source of per-line surface segments and of the per-file access stamp that goes into the
     * rebuild stamp; null means no surface data and stamp 0.
     */
    public SurfaceCache surfaceStore;
    /**
     * Optional file position set by setRejoinHint; applyRejoinHint seeds the active line from it
     * after a rebuild, and updateRejoinHint keeps its distance current until 15 updates or 2
     * minutes have passed.
     */
    public volatile HintWindow rejoinHint;
    /**
     * File id of the latched line; together with activeLineIndex and activeSectionName it tells
     * processFix whether a projection continues the current line.
     */
    public String activeFileName;
    public String activeSectionName;
    /**
     * Horizontal accuracy of the latest location in metres, 0 when it has none; passed to the
     * off-route estimator.
     */
    public float lastAccuracy;
    /**
     * Calendar reused for time-of-day waypoint arithmetic; only touched from processFix on the
     * worker thread.
     */
    public final Calendar poiCalendar = Calendar.getInstance();
    /**
     * Handler on the main looper used to deliver snapshots and instruction lists to the listeners.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * First instruction ahead last sent to the route name listener; compared by identity so the
     * listener fires only when it changes, and cleared on each rebuild.
     */
    public RouteInstruction lastUpcomingInstruction = null;
    /**
     * Prepared TrackFile list built by rebuildTrackData; the code here replaces it as a whole and
     * only iterates it, so a reference taken at the start of a location update stays consistent.
     */
    public volatile List trackLines = Collections.EMPTY_LIST;
    /**
     * Incremented after each rebuild, letting callers of getGeneration notice that the prepared
     * lines changed.
     */
    public volatile int generation = 0;
    /**
     * Prepared files by GPX file id with the stamp they were built for; rebuildTrackData builds a
     * fresh map each time, so files that are no longer visible drop out.
     */
    public Map cachedTracks = new HashMap<>();
    /**
     * Elapsed-realtime of the last published valid snapshot; 0 until the first, which lets the
     * no-line branch reset immediately.
     */
    public long lastEmitMs = 0L;
    /**
     * Index of the latched line inside its file's line list, -1 when none.
     */
    public int activeLineIndex = -1;
    /**
     * Segment last matched on the active line; it is the hint for projectWithHint on the next
     * location, -1 when unknown.
     */
    public int activeSegmentIndex = -1;
    /**
     * Bearing of the latest location, NaN when it had none or the speed was under 2.8 m/s; used to
     * prefer candidate segments pointing the same way.
     */
    public double lastBearing = Double.NaN;
    /**
     * Off-route estimator fed distance, accuracy and lateral offset on every published snapshot;
     * reset whenever the active line changes or disappears.
     */
    public final TrailBrainEstimator fvalRouteEstimator = new TrailBrainEstimator();
    /**
     * Position in metres along the active line from the previous location, -1 when unknown; the
     * reference for the 30 m backward hold and for the direction guess.
     */
    public double lastSeenDist = -1.0;
    /**
     * Exponentially smoothed GPS speed in m/s, used to turn distance to the next maneuver into
     * seconds.
     */
    public double smoothedSpeed = 0.0;
    /**
     * False until the first location, which seeds smoothedSpeed directly instead of blending it
     * with zero.
     */
    public boolean speedSeeded = false;
    /**
     * +1 when moving toward the end of the line, -1 toward its start; navigating files always use
     * +1.
     */
    public int travelDirection = 1;
    /**
     * File and optional line the user chose to follow; processFix prefers it over the plain
     * nearest line when no navigating file applies.
     */
    public volatile FocusTarget focusTarget = null;
    /**
     * Remaining time and distance from setServerEta; etaScale turns it into a factor for the
     * locally computed times.
     */
    public volatile ServerEta serverEta = null;
    /**
     * Factor computed for the current serverEta object; recomputed only when serverEta is
     * replaced.
     */
    public EtaScale etaScaleCache = null;
    /**
     * Position on the active line when that line is a route, else null; read by
     * getActiveRouteIndex and getRemainingViaPoints and cleared by invalid snapshots.
     */
    public volatile RoutePosition activeRoutePosition = null;
    /**
     * Lightweight view of the latched line for map and distance queries such as getPointsAhead and
     * distanceToActiveLine.
     */
    public volatile TrackLine activeTrackLine = null;
    /** Re-entrancy guard: true while a fix is queued or running; newer fixes are dropped. */
    public volatile boolean fixInFlight = false;
    /**
     * True from posting a snapshot until the main thread has delivered it; publish drops snapshots
     * while it is set.
     */
    public volatile boolean snapshotPending = false;
    /**
     * Points of a plain track shown as a navigation overlay; processFix uses the overlay
     * instructions only when the active line's point list is this very list.
     */
    public volatile List overlayPoints = null;
    /**
     * Instructions for the overlay track, parallel to overlayInstructionDists.
     */
    public List overlayInstructions = null;
    /**
     * Distance along the overlay track of each overlay instruction; ignored unless its length
     * equals the instruction count.
     */
    public double[] overlayInstructionDists = null;
    /**
     * Direction of travel, +1 or -1, that the overlay instructions are meant for; they are used
     * only while travelDirection agrees.
     */
    public int overlayDirection = 1;
    /**
     * File the overlay belongs to; null lets it apply to any file.
     */
    public String overlayFileName = null;
    /**
     * Distance along the overlay track where it begins; being more than 100 m behind it in the
     * overlay direction disables the overlay instructions.
     */
    public double overlayStartDist = 0.0;
    /**
     * Distance along the overlay track where it ends; gives the overlay finish distance when no
     * instruction is ahead.
     */
    public double overlayEndDist = 0.0;
    /**
     * Guards pendingFiles and rebuildScheduled between submitFiles callers and the worker task.
     */
    public final Object pendingLock = new Object();
    /** Rebuild-cost reasons already reported. */
    public final Set heapFlags = Collections.synchronizedSet(new HashSet<>());
    /**
     * Elapsed-realtime of the last forced GC in reportRebuildCost; the large negative start value
     * makes the first 10-minute spacing check pass.
     */
    public long lastForcedGcMs = -4611686018427387904L;
    /**
     * Consecutive locations held at lastSeenDist because the projection fell more than 30 m
     * behind; shouldForceRelock lets the fifth one through.
     */
    public int holdCount = 0;
    /**
     * Consecutive locations where the whole-line projection was under half the windowed distance;
     * rescueStaleSnap switches over after 5.
     */
    public int staleSnapCount = 0;
    /**
     * Smoothed remaining seconds for the active line; -1 means unseeded and makes smooth take the
     * next value unchanged.
     */
    public double smoothedTrackRemaining = -1.0;
    /**
     * Smoothed remaining seconds for the active line plus its connected lines, with the same -1
     * convention.
     */
    public double smoothedRouteRemaining = -1.0;
    /**
     * Smoothed seconds to the first upcoming waypoint, restarted when that waypoint changes.
     */
    public double smoothedWaypointTime = -1.0;
    /**
     * Smoothed seconds to the first upcoming objective, restarted when that objective changes.
     */
    public double smoothedObjectiveTime = -1.0;
    /**
     * Match that smoothedWaypointTime belongs to; compared by identity each update.
     */
    public PoiMatch lastWaypointAnchor = null;
    /**
     * Match that smoothedObjectiveTime belongs to; compared by identity each update.
     */
    public PoiMatch lastObjectiveAnchor = null;
    /**
     * Smoothed ETA per PoiMatch, keyed by identity, for objectives after the first; rebuilt on
     * each published update so entries for matches no longer listed fall away.
     */
    public final IdentityHashMap objectiveSmoothers = new IdentityHashMap<>();
    /**
     * Same per-match smoothing for waypoints after the first.
     */
    public final IdentityHashMap waypointSmoothers = new IdentityHashMap<>();
    /**
     * Smoothed seconds to the next maneuver, -1 when unknown.
     */
    public double smoothedNextEta = -1.0;
    /**
     * Wall-clock time of the last published snapshot; unchanged maneuvers are throttled against
     * it.
     */
    public long lastSnapshotMs = 0L;
    /**
     * Maneuver text of the last published snapshot; a change bypasses the 2 s throttle.
     */
    public String lastManeuverName = null;
    /**
     * When true, snapshots bypass the 2 s throttle even if the maneuver is unchanged.
     */
    public volatile boolean forceEmit = false;
    /**
     * Latitude of the end point of the last connected line, NaN when that line has no points; read
     * through getTargetLat.
     */
    public volatile double targetLat = Double.NaN;
    /**
     * Longitude matching targetLat.
     */
    public volatile double targetLon = Double.NaN;
    /**
     * Single background thread for rebuilds and location processing; shutdownWorker nulls it and
     * the handler, after which submitFiles, onLocationUpdate and setOverlay do nothing.
     */
    public HandlerThread workerThread;
    public Handler workerHandler;

    /**
     * The thread is started before getLooper, which returns null for a thread that is not alive;
     * the handler then posts all rebuild and location work onto that one thread, keeping them in
     * order.
     */
    public GpxProgressTracker() {
        (workerThread = new HandlerThread("GpxProgressTracker")).start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /** VM counters; return -1 when the key is not exposed by the runtime. */
    public static long readRuntimeStat(String key) {
        // Any failure, including a runtime without the stat or a value that is not a number, is
        // folded into -1 so callers treat the counter as unknown.
        try {
            String v = Debug.getRuntimeStat(key);
            return v != null ? Long.parseLong(v.trim()) : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Covers offroad-* and adventure* keys after legacy names are mapped; for example 4x4-easy
     * becomes offroad-easy and counts, while 4x4-road becomes road-fast and does not. Null or
     * blank profiles give false.
     */
    public static boolean isOffroad(String profileId) {
        String key = normalizeRouteKey(profileId);
        return key != null && (key.startsWith("offroad-") || key.startsWith("adventure"));
    }

    /** Maps the 4x4/truck profile names onto the generic profile families. */
    public static String mapLegacyProfile(String profile) {
        // Road-like legacy names, the 4x4-road and truck prefixes, become road-fast; the other 4x4
        // levels map by prefix and anything else passes through unchanged. Callers hand in a
        // lower-cased string; a null would throw here.
        if (!profile.startsWith("4x4-road") && !profile.startsWith("truck")) {
            if (profile.startsWith("4x4-scenic")) {
                return "road-fun";
            }
            if (profile.startsWith("4x4-easy")) {
                return "offroad-easy";
            }
            if (profile.startsWith("4x4-medium")) {
                return "offroad-medium";
            }
            return profile.startsWith("4x4-hard") ? "offroad-hard" : profile;
        }
        return "road-fast";
    }

    /**
     * Returns one of six family names or null: trims, lower-cases in Locale.US, drops a .brf
     * suffix, maps legacy names and matches by prefix. For example "Offroad-Hard-v2.brf" gives
     * offroad-hard, "4x4-scenic" gives road-fun, and "hiking" gives null.
     */
    public static String normalizeProfile(String profile) {
        if (profile == null) {
            return null;
        }
        String lower = profile.trim().toLowerCase(Locale.US);
        if (lower.isEmpty()) {
            return null;
        }
        String mapped = mapLegacyProfile(lower.endsWith(".brf") ? lower.substring(0, lower.length() - 4) : lower);
        String[] families = {"road-fast", "road-fun", "offroad-easy", "offroad-medium", "offroad-hard",
                "adventure-advanced"};
        for (int k = 0; k < 6; k++) {
            String family = families[k];
            if (mapped.startsWith(family)) {
                return family;
            }
        }
        if (mapped.startsWith("adventure")) {
            return "adventure-advanced";
        }
        return null;
    }

    /**
     * Negative times mean unknown and stay unknown instead of absorbing the stop time; (-1, 600)
     * stays -1 while (900, 600) gives 1500.
     */
    public static long addStopTime(long seconds, long stopSeconds) {
        return seconds >= 0L ? seconds + stopSeconds : seconds;
    }

    /**
     * Initial great-circle bearing clockwise from north; atan2 yields -180..180, so negative
     * values are shifted into 0..360 and due west gives 270 rather than -90.
     */
    public static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLon = Math.toRadians(lon2 - lon1);
        double degrees = Math.toDegrees(Math.atan2(Math.sin(deltaLon) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLon)));
        return degrees < 0.0 ? degrees + 360.0 : degrees;
    }

    /** Linear ARGB blend between two colours. */
    public static int blendColor(int from, int to, float t) {
        // Each ARGB channel is extracted and interpolated on its own, then shifted back into
        // place; t 0 gives from and t 1 gives to, and values in between mix every channel
        // proportionally.
        int alpha = from >> 24 & 0xff;
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from & 0xff;
        return (int) (blue + ((to & 0xff) - blue) * t) | ((int) (alpha + ((to >> 24 & 0xff) - alpha) * t) << 24
                | (int) (red + ((to >> 16 & 0xff) - red) * t) << 16 | (int) (green + ((to >> 8 & 0xff) - green) * t) << 8);
    }

    /**
     * Same bearing formula as bearingDeg, taken between two track points; pickCandidate and the
     * snapshot use it for segment directions.
     */
    public static double segmentBearing(GpxPoint from, GpxPoint to) {
        double phi1 = Math.toRadians(from.getLat());
        double phi2 = Math.toRadians(to.getLat());
        double deltaLon = Math.toRadians(to.getLon() - from.getLon());
        double degrees = Math.toDegrees(Math.atan2(Math.sin(deltaLon) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLon)));
        return degrees < 0.0 ? degrees + 360.0 : degrees;
    }

    /** Last line whose start offset is at or before {@code dist}, or -1. */
    public static int findLineAt(double[] starts, double dist, int count) {
        // Linear scan over at most count entries; because starts are cumulative and
        // non-decreasing, the last match is the line containing dist. Starts {0, 1200, 3000} with
        // dist 1500 give 1, with dist -5 give -1.
        int found = -1;
        for (int k = 0; k < count && k < starts.length; k++) {
            if (starts[k] <= dist) {
                found = k;
            }
        }
        return found;
    }

    /**
     * Every separate pass of the line within {@code radius} metres of the point, as
     * {along, distance, segment}; passes closer than 300 m along the line are merged.
     */
    public static List findPassages(double lat, double lon, TrackSegment line, double radius) {
        // Returns an empty list for lines with fewer than two points.
        ArrayList passages = new ArrayList<>();
        int size = line.points.size();
        if (size < 2) {
            return passages;
        }
        // Bounding-box prefilter: the radius in degrees of latitude, widened in longitude by
        // 1/cos(lat) with a floor of 0.01 so high latitudes never divide by zero. 750 m is about
        // 0.00676 degrees, and at 60 degrees latitude the longitude margin doubles to about
        // 0.0135.
        double cosLat = Math.cos(Math.toRadians(lat));
        double radiusDeg = radius / 111000.0;
        double lonMargin = radiusDeg / Math.max(0.01, Math.abs(cosLat));
        double radiusSq = radiusDeg * radiusDeg;
        double bestFraction = 0.0;
        int bestIndex = -1;
        double bestSq = Double.MAX_VALUE;
        // True while consecutive segments stay within the radius; the closest projection of each
        // such run becomes one passage when the run ends.
        boolean inside = false;
        for (int k = 0; k < size - 1; k++) {
            GpxPoint start = (GpxPoint) line.points.get(k);
            GpxPoint end = (GpxPoint) line.points.get(k + 1);
            double minLat = Math.min(start.getLat(), end.getLat());
            double maxLat = Math.max(start.getLat(), end.getLat());
            double minLon = Math.min(start.getLon(), end.getLon());
            double maxLon = Math.max(start.getLon(), end.getLon());
            double[] proj;
            if (lat >= minLat - radiusDeg && lat <= maxLat + radiusDeg && lon >= minLon - lonMargin
                    && lon <= maxLon + lonMargin) {
                proj = projectOnSegment(lat, lon, start, end, cosLat);
            } else {
                proj = null;
            }
            double distSq;
            // distSq is in squared latitude degrees, since projectOnSegment scales longitude by
            // cosLat, so it compares directly against radiusSq; within a run the closest segment
            // and its fraction are kept.
            if (proj != null && (distSq = proj[0]) <= radiusSq) {
                if (distSq < bestSq) {
                    bestFraction = proj[1];
                    bestIndex = k;
                    bestSq = distSq;
                }
                inside = true;
            } else if (inside) {
                passages.add(passageAt(line, bestIndex, bestFraction, bestSq));
                bestIndex = -1;
                bestSq = Double.MAX_VALUE;
                inside = false;
            }
        }
        // A run that lasts to the last segment is closed here.
        if (inside) {
            passages.add(passageAt(line, bestIndex, bestFraction, bestSq));
        }
        // Passages at most 300 m apart along the line merge, keeping the closer one; passes at
        // 1000 m (80 m off) and 1250 m (40 m off) collapse into the 1250 m one, while a return
        // pass at 5000 m stays separate.
        List merged = new ArrayList<>(passages.size());
        for (Object item : passages) {
            double[] passage = (double[]) item;
            if (!merged.isEmpty()) {
                double[] previous = (double[]) merged.get(merged.size() - 1);
                if (passage[0] - previous[0] <= 300.0) {
                    if (passage[1] < previous[1]) {
                        merged.set(merged.size() - 1, passage);
                    }
                    continue;
                }
            }
            merged.add(passage);
        }
        return merged;
    }

    /**
     * Joins per-line point hashes with '/', so the string changes when any line's points hash
     * differently or the line count changes; applySpeedLimits compares it with
     * RouteProfileHolder.fingerprint to reject results for changed lines.
     */
    public static String fingerprint(TrackFile file) {
        StringBuilder builder = new StringBuilder();
        for (TrackSegment line : (List<TrackSegment>) file.lines) {
            builder.append(SurfaceCache.segmentsHash(line.points));
            builder.append('/');
        }
        return builder.toString();
    }

    /**
     * Interpolates a latitude and longitude dist metres along a TrackLine, giving the first point
     * for dist at or below 0 and the last point at or past length; null for a missing line or one
     * with fewer than two points or distances.
     */
    public static double[] pointAtDistance(TrackLine trackLine, double dist) {
        if (trackLine != null) {
            List points = trackLine.points;
            if (points != null && points.size() >= 2) {
                double[] distances = trackLine.distances;
                List linePoints = trackLine.points;
                if (distances.length < 2) {
                    return null;
                }
                double fraction = 0.0;
                if (dist <= 0.0) {
                    return new double[]{((GpxPoint) linePoints.get(0)).getLat(), ((GpxPoint) linePoints.get(0)).getLon()};
                }
                if (dist >= trackLine.length) {
                    GpxPoint last = (GpxPoint) linePoints.get(linePoints.size() - 1);
                    return new double[]{last.getLat(), last.getLon()};
                }
                // Lower-mid binary search for the first segment whose end distance is at least
                // dist; distances {0, 100, 250, 400} with dist 180 give segment 1, between 100 and
                // 250, and fraction 0.53.
                int high = distances.length - 2;
                int low = 0;
                while (low < high) {
                    int mid = (low + high) / 2;
                    int next = mid + 1;
                    if (distances[next] < dist) {
                        low = next;
                        continue;
                    }
                    high = mid;
                }
                double start = distances[low];
                int end = low + 1;
                double span = distances[end] - start;
                // Zero-length segments from duplicate points keep fraction 0 instead of dividing
                // by zero.
                if (span > 0.0) {
                    fraction = (dist - start) / span;
                }
                GpxPoint from = (GpxPoint) linePoints.get(low);
                GpxPoint to = (GpxPoint) linePoints.get(end);
                return new double[]{from.getLat() + (to.getLat() - from.getLat()) * fraction,
                        from.getLon() + fraction * (to.getLon() - from.getLon())};
            }
        }
        return null;
    }

    /**
     * Folds the point's latitude and longitude hash codes into the running hash with the usual
     * multiplier 31.
     */
    public static long hashPoint(long hash, GpxPoint point) {
        return (hash * 31L + Double.hashCode(point.getLat())) * 31L + Double.hashCode(point.getLon());
    }

    /**
     * Unlike normalizeProfile it keeps the full mapped key, such as offroad-hard-v2, and
     * lower-cases in the default locale; isOffroad and defaultOffroadSpeed only test its prefixes.
     */
    public static String normalizeRouteKey(String profile) {
        if (profile == null) {
            return null;
        }
        String lower = profile.toLowerCase().trim();
        if (lower.isEmpty()) {
            return null;
        }
        return mapLegacyProfile(lower.endsWith(".brf") ? lower.substring(0, lower.length() - 4) : lower);
    }

    /** Content hash of a GPX file; a changed hash forces the cached track data to be rebuilt. */
    public static long fileHash(GpxFile file) {
        // Mixes the file's visibility, navigation flag and name; each track adds its flags, name,
        // style identity, segment count and each segment's size and end points. Routes add flags,
        // name, profile, router time and model, match identity, point counts, calculated end
        // points and first and last instruction offsets; waypoints add position, description and
        // enabled flag.
        long hash = ((34902897112120507L + (long) (file.isVisible() ? 1 : 0)) * 31L
                + (long) (file.isNavigation() ? 1 : 0)) * 31L + hashOrZero(file.getDisplayName());
        for (GpxTrack track : file.getTracks()) {
            long trackHash = (((hash * 31L + (long) (track.isVisible() ? 1 : 0)) * 31L + (long) (track.isHighlighted() ? 1 : 0))
                    * 31L + hashOrZero(track.getName())) * 31L + System.identityHashCode(track.getStyle());
            List segments = track.getSegments();
            hash = trackHash * 31L + segments.size();
            for (List segment : (List<List>) segments) {
                hash = hash * 31L + segment.size();
                if (!segment.isEmpty()) {
                    // Only the first and last point of each non-empty segment are hashed alongside
                    // its size, so the cost does not grow with point count.
                    hash = hashPoint(hashPoint(hash, (GpxPoint) segment.get(0)), (GpxPoint) segment.get(segment.size() - 1));
                }
            }
        }
        for (GpxRoute route : file.getRoutes()) {
            long routeHash = ((((((hash * 31L + (long) (route.isVisible() ? 1 : 0)) * 31L
                    + (long) (route.hasCalculatedRoute() ? 1 : 0)) * 31L + hashOrZero(route.getName())) * 31L
                    + hashOrZero(route.getRoutingProfile())) * 31L + Double.hashCode(route.getRouterTotalTimeSec())) * 31L
                    + route.getRouterTimeModel()) * 31L + System.identityHashCode(route.getRouteMatch());
            List calculated = route.getCalculatedPoints();
            long pointsHash = routeHash * 31L + calculated.size();
            if (!calculated.isEmpty()) {
                pointsHash = hashPoint(hashPoint(pointsHash, (GpxPoint) calculated.get(0)),
                        (GpxPoint) calculated.get(calculated.size() - 1));
            }
            long routePointsHash = pointsHash * 31L + route.getPoints().size();
            List instructions = route.getInstructionPoints();
            hash = routePointsHash * 31L + instructions.size();
            if (!instructions.isEmpty()) {
                hash = (hash * 31L + Double.hashCode(((RouteInstruction) instructions.get(0)).getStartOffset())) * 31L
                        + Double.hashCode(((RouteInstruction) instructions.get(instructions.size() - 1)).getStartOffset());
            }
        }
        for (TrackWaypoint waypoint : file.getWaypoints()) {
            hash = (((hash * 31L + Double.hashCode(waypoint.getLatitude())) * 31L + Double.hashCode(waypoint.getLongitude())) * 31L
                    + hashOrZero(waypoint.getDescription())) * 31L + (long) (waypoint.isEnabled() ? 1 : 0);
        }
        return hash;
    }

    public static long packCellKey(int cellX, int cellY) {
        // cellX fills the upper 32 bits and cellY the lower 32; the mask stops a negative cellY
        // from sign-extending over cellX, so (1, -1) packs to 0x00000001FFFFFFFF.
        return cellY & 0xffffffffL | (long) cellX << 32;
    }

    /** {along, distance in metres, segment} for a projection onto segment {@code index}. */
    public static double[] passageAt(TrackSegment line, int index, double fraction, double distSq) {
        // Converts a projection into {metres along the line, metres off it, segment index}; the
        // off distance multiplies by 111000 metres per degree because distSq is in scaled degrees.
        double[] distances = line.distances;
        double start = distances[index];
        return new double[]{start + fraction * (distances[index + 1] - start), Math.sqrt(distSq) * 111000.0, index};
    }

    /** Signed turn angle through a roundabout, from the entry and exit bearings. */
    public static double roundaboutAngle(TrackSegment line, double along) {
        // Measures the entry over the stretch 37 to 25 m before the instruction and the exit over
        // 60 to 72 m after it; NaN when either stretch falls off the line.
        double entry = along - 25.0;
        double entryStart = entry - 12.0;
        if (entryStart < 0.0) {
            return Double.NaN;
        }
        double exit = along + 60.0;
        double exitEnd = 12.0 + exit;
        if (exitEnd > line.length) {
            return Double.NaN;
        }
        double[] entryFrom = locationAt(line, entryStart);
        double[] entryTo = locationAt(line, entry);
        double[] exitFrom = locationAt(line, exit);
        double[] exitTo = locationAt(line, exitEnd);
        if (entryFrom != null && entryTo != null && exitFrom != null && exitTo != null) {
            float[] results = new float[1];
            Location.distanceBetween(entryFrom[0], entryFrom[1], entryTo[0], entryTo[1], results);
            // Windows shorter than 1 m give no usable bearing, so the angle is NaN.
            if (results[0] < 1.0) {
                return Double.NaN;
            }
            Location.distanceBetween(exitFrom[0], exitFrom[1], exitTo[0], exitTo[1], results);
            if (results[0] < 1.0) {
                return Double.NaN;
            }
            double entryBearing = bearingDeg(entryFrom[0], entryFrom[1], entryTo[0], entryTo[1]);
            // Difference of exit and entry bearing, folded into -180..180; an entry heading 90 and
            // exit heading 0 give -90, a counter-clockwise turn, and 350 to 10 gives +20 rather
            // than -340.
            double turn = bearingDeg(exitFrom[0], exitFrom[1], exitTo[0], exitTo[1]) - entryBearing;
            while (turn > 180.0) {
                turn -= 360.0;
            }
            while (turn < -180.0) {
                turn += 360.0;
            }
            return turn;
        }
        return Double.NaN;
    }

    /**
     * Picks the candidate segment: groups near-nearest candidates into separate passes, prefers
     * passes aligned with the bearing, then the one closest ahead of the previous position.
     */
    public static int pickCandidate(TrackSegment line, int[] segments, double[] distSq, double[] fractions, int count,
            double bearing, double previousAlong) {
        // nearest is the slot with the smallest squared distance and is the fallback answer
        // whenever grouping picks nothing.
        int nearest = 0;
        for (int k = 1; k < count; k++) {
            if (distSq[k] < distSq[nearest]) {
                nearest = k;
            }
        }
        // Candidates within 15 m of the nearest count as close; a nearest of 20 m gives a 35 m
        // tolerance, converted back to degrees to match distSq.
        double toleranceDeg = (Math.sqrt(distSq[nearest]) * 111000.0 + 15.0) / 111000.0;
        double toleranceSq = toleranceDeg * toleranceDeg;
        boolean noBearing = Double.isNaN(bearing);
        // At most 8 separate passes are kept; further groups are still scanned but not stored.
        int[] groupPick = new int[8];
        boolean[] groupAligned = new boolean[8];
        int lastSegment = Integer.MIN_VALUE;
        int groups = 0;
        int groupBest = -1;
        int groupAlignedBest = -1;
        // Runs one step past count so the last open group is closed; a group ends when a later
        // candidate's segment is more than 2 past the last close one. Candidates must arrive in
        // ascending segment order for this grouping to mean separate passes.
        for (int k = 0; k <= count; k++) {
            boolean close = k < count && distSq[k] <= toleranceSq;
            if (groupBest >= 0 && (k == count || segments[k] - lastSegment > 2)) {
                if (groups < 8) {
                    if (groupAlignedBest >= 0) {
                        groupBest = groupAlignedBest;
                    }
                    groupPick[groups] = groupBest;
                    // With no bearing every group counts as aligned, so scoring considers all
                    // groups in its first round.
                    groupAligned[groups] = groupAlignedBest >= 0 || noBearing;
                    groups++;
                }
                groupBest = -1;
                groupAlignedBest = -1;
            }
            if (close) {
                lastSegment = segments[k];
                if (groupBest < 0 || distSq[k] < distSq[groupBest]) {
                    groupBest = k;
                }
                // Aligned means the bearing is within 90 degrees of the segment's direction; (b -
                // s + 540) % 360 - 180 folds the difference into -180..180, so 350 against 10
                // gives -20 and counts.
                if (!noBearing && Math.abs((bearing - segmentBearing((GpxPoint) line.points.get(lastSegment),
                        (GpxPoint) line.points.get(segments[k] + 1)) + 540.0) % 360.0 - 180.0) < 90.0
                        && (groupAlignedBest < 0 || distSq[k] < distSq[groupAlignedBest])) {
                    groupAlignedBest = k;
                }
            }
        }
        // Scoring runs only with more than one pass, or when the single pass picked something
        // other than the nearest candidate; otherwise nearest is returned directly.
        if (groups > 1 || groups != 0 && groupPick[0] != nearest) {
            double bestScore = Double.MAX_VALUE;
            int best = -1;
            // Round 0 scores only aligned groups; round 1 falls back to all groups if none was
            // aligned.
            for (int pass = 0; pass < 2 && best < 0; pass++) {
                for (int group = 0; group < groups; group++) {
                    if (pass != 0 || groupAligned[group]) {
                        int candidate = groupPick[group];
                        double[] distances = line.distances;
                        int segment = segments[candidate];
                        double start = distances[segment];
                        // The score starts as the position along the line, so with no previous
                        // position the earliest pass wins.
                        double score = start + fractions[candidate] * (distances[segment + 1] - start);
                        // With a previous position, passes from 30 m behind it onward score by
                        // distance ahead and earlier ones score 1e9 plus how far behind; previous
                        // 1000 with passes at 1040 and 400 scores 40 against 1e9+600.
                        if (!(previousAlong < 0.0)) {
                            if (score >= previousAlong - 30.0) {
                                score -= previousAlong;
                            } else {
                                score = previousAlong - score + 1E09;
                            }
                        }
                        if (score < bestScore) {
                            best = candidate;
                            bestScore = score;
                        }
                    }
                }
            }
            if (best >= 0) {
                return best;
            }
        }
        return nearest;
    }

    /** Up to 3 upcoming waypoints and 6 upcoming objectives between the position and {@code lastLine}. */
    public static AlertCollection findUpcomingWaypoints(TrackFile file, int lineIndex, int lastLine, double along) {
        AlertCollection alerts = new AlertCollection();
        if (!file.poiMatches.isEmpty()) {
            TrackSegment line = (TrackSegment) file.lines.get(lineIndex);
            for (PoiMatch match : (List<PoiMatch>) file.poiMatches) {
                // Once three waypoints are collected only selected waypoints, which can still
                // become objectives, are worth checking.
                if (alerts.waypoints.size() >= 3 && !match.waypoint.isSelected()) {
                    continue;
                }
                // Negative means behind the position or outside the connected lines.
                double dist = distanceToMatch(file, lineIndex, lastLine, along, match);
                if (dist < 0.0) {
                    continue;
                }
                boolean finish;
                // A finish-named waypoint counts as the finish only within 50 m of the end of the
                // current line or of the last connected line.
                if (!isFinishWaypoint(match.waypoint)) {
                    finish = false;
                } else {
                    int matchLine = match.lineIndex;
                    if (matchLine == lineIndex) {
                        finish = line.length - match.along <= 50.0;
                    } else {
                        finish = matchLine == lastLine
                                && ((TrackSegment) file.lines.get(matchLine)).length - match.along <= 50.0;
                    }
                }
                // The same waypoint can match several passes; only its first pass ahead is listed,
                // and since poiMatches is sorted by line and along that is the nearest one.
                if (alerts.waypoints.size() < 3 && !containsWaypoint(alerts.waypoints, match.waypoint)) {
                    if (alerts.firstWaypoint == null) {
                        alerts.firstWaypoint = match;
                        alerts.firstWaypointDist = dist;
                        alerts.firstWaypointFinish = finish;
                    }
                    alerts.waypoints.add(match);
                    alerts.waypointDists.add(Double.valueOf(dist));
                    alerts.waypointFinishFlags.add(Boolean.valueOf(finish));
                }
                if (match.waypoint.isSelected() && alerts.objectives.size() < 6
                        && !containsWaypoint(alerts.objectives, match.waypoint)) {
                    if (alerts.firstObjective == null) {
                        alerts.firstObjective = match;
                        alerts.firstObjectiveDist = dist;
                    }
                    alerts.objectives.add(match);
                    alerts.objectiveDists.add(Double.valueOf(dist));
                }
                // Stops early once both lists are full.
                if (alerts.waypoints.size() >= 3 && alerts.objectives.size() >= 6) {
                    return alerts;
                }
            }
            return alerts;
        }
        return alerts;
    }

    /**
     * Returns null for an empty line, the first point for dist at or below 0 or a single-point
     * line, the last point at or past length, and otherwise a new interpolated GpxPoint.
     */
    public static GpxPoint interpolatePoint(TrackSegment line, double dist) {
        int size = line.points.size();
        if (size == 0) {
            return null;
        }
        int low = 0;
        if (size != 1) {
            double fraction = 0.0;
            if (!(dist <= 0.0)) {
                if (dist >= line.length) {
                    return (GpxPoint) line.points.get(size - 1);
                }
                // Keeps distances[low] <= dist < distances[high] while narrowing until they are
                // adjacent; distances {0, 100, 250} with dist 120 end with low 1 and high 2.
                int high = size - 1;
                double[] distances;
                while (true) {
                    distances = line.distances;
                    if (high - low <= 1) {
                        break;
                    }
                    int mid = low + high >>> 1;
                    if (distances[mid] <= dist) {
                        low = mid;
                        continue;
                    }
                    high = mid;
                }
                double end = distances[high];
                double start = distances[low];
                double span = end - start;
                if (span > 0.0) {
                    fraction = (dist - start) / span;
                }
                GpxPoint from = (GpxPoint) line.points.get(low);
                GpxPoint to = (GpxPoint) line.points.get(high);
                return new GpxPoint(from.getLat() + (to.getLat() - from.getLat()) * fraction,
                        from.getLon() + (to.getLon() - from.getLon()) * fraction);
            }
        }
        return (GpxPoint) line.points.get(0);
    }

    /**
     * Compares by identity, so two waypoint objects with equal data count as different.
     */
    public static boolean containsWaypoint(List matches, TrackWaypoint waypoint) {
        for (PoiMatch match : (List<PoiMatch>) matches) {
            if (match.waypoint == waypoint) {
                return true;
            }
        }
        return false;
    }

    /**
     * Milliseconds since the process started; any Throwable from either clock call, such as a
     * missing method on an older runtime, gives -1.
     */
    public static long processStartAgeMs() {
        long elapsedMs;
        long startElapsedMs;
        try {
            elapsedMs = SystemClock.elapsedRealtime();
            startElapsedMs = android.os.Process.getStartElapsedRealtime();
        } catch (Throwable t) {
            return -1L;
        }
        return elapsedMs - startElapsedMs;
    }

    /** Metres from the position to the match, or -1 when it is behind or outside the lines. */
    public static double distanceToMatch(TrackFile file, int lineIndex, int lastLine, double along, PoiMatch match) {
        // Same line: the match must lie strictly ahead.
        int matchLine = match.lineIndex;
        if (matchLine == lineIndex) {
            double matchAlong = match.along;
            if (matchAlong <= along) {
                return -1.0;
            }
            return matchAlong - along;
        }
        if (matchLine > lineIndex && matchLine <= lastLine) {
            // A later connected line adds the rest of the current line, every whole line in
            // between and the match's along; along 800 on a 1000 m line, one 500 m line between
            // and a match at 300 give 200 + 500 + 300 = 1000 m.
            double dist = ((TrackSegment) file.lines.get(lineIndex)).length - along;
            while (true) {
                lineIndex++;
                if (lineIndex >= match.lineIndex) {
                    return dist + match.along;
                }
                dist += ((TrackSegment) file.lines.get(lineIndex)).length;
            }
        }
        return -1.0;
    }

    /** Default offroad speed (m/s) for a profile, 0 when the profile is not offroad. */
    public static double defaultOffroadSpeed(String profile) {
        // 9.72 m/s is 35 km/h for offroad-hard and 11.11 m/s is 40 km/h for the other offroad and
        // adventure keys; road keys and null give 0, which fillDefaultSpeeds reads as no default.
        String key = normalizeRouteKey(profile);
        if (key == null) {
            return 0.0;
        }
        if (key.startsWith("offroad-hard")) {
            return 9.722222222222221;
        }
        if (!key.startsWith("offroad-") && !key.startsWith("adventure")) {
            return 0.0;
        }
        return 11.11111111111111;
    }

    /**
     * Like distanceToMatch for any line and offset, with an extra check against the file's line
     * count; a target at or behind the position on the same line, or outside lineIndex..lastLine,
     * gives -1.
     */
    public static double distanceAhead(TrackFile file, int lineIndex, int lastLine, double along, int targetLine,
            double targetAlong) {
        double result = -1.0;
        if (targetLine == lineIndex) {
            if (targetAlong > along) {
                return targetAlong - along;
            }
            return -1.0;
        }
        if (targetLine >= lineIndex && targetLine <= lastLine && targetLine < file.lines.size()) {
            double dist = ((TrackSegment) file.lines.get(lineIndex)).length - along;
            while (++lineIndex < targetLine) {
                dist += ((TrackSegment) file.lines.get(lineIndex)).length;
            }
            result = dist + targetAlong;
        }
        return result;
    }

    /** {distance to the line, along} or null when the line cannot be projected onto. */
    public static double[] projectOntoLine(TrackLine trackLine, double lat, double lon) {
        // Requires at least two points and a distance for every point; the result array doubles as
        // the out buffer that distanceToTrackLine fills with distance and along.
        if (trackLine != null) {
            List points = trackLine.points;
            if (points != null && points.size() >= 2) {
                double[] distances = trackLine.distances;
                if (distances != null && distances.length >= trackLine.points.size()) {
                    double[] result = new double[2];
                    result[0] = distanceToTrackLine(trackLine, lat, lon, result);
                    return result;
                }
            }
        }
        return null;
    }

    /** Distance in metres from the point to the line; fills {distance, along} into {@code out} when given. */
    public static double distanceToTrackLine(TrackLine trackLine, double lat, double lon, double[] out) {
        List points = trackLine.points;
        double[] distances = trackLine.distances;
        // Works in a local metre plane centred on the location: x east is longitude difference
        // times cos(lat) times 111320, y north is latitude difference times 111320.
        double metresPerLonDeg = Math.cos(Math.toRadians(lat)) * 111320.0;
        GpxPoint first = (GpxPoint) points.get(0);
        double prevX = (first.getLon() - lon) * metresPerLonDeg;
        double prevY = (first.getLat() - lat) * 111320.0;
        double bestSq = Double.MAX_VALUE;
        double bestAlong = 0.0;
        int k = 1;
        while (k < points.size()) {
            GpxPoint point = (GpxPoint) points.get(k);
            double x = (point.getLon() - lon) * metresPerLonDeg;
            double y = (point.getLat() - lat) * 111320.0;
            double dx = x - prevX;
            double dy = y - prevY;
            double lengthSq = dx * dx + dy * dy;
            double fraction;
            if (lengthSq == 0.0) {
                fraction = 0.0;
            } else {
                // With the location at the origin, its projection onto the segment from prev to
                // this point has fraction -(prev · d) / |d|², clamped to 0..1; zero-length
                // segments use 0.
                fraction = -(prevX * dx + prevY * dy) / lengthSq;
            }
            if (fraction < 0.0) {
                fraction = 0.0;
            } else if (fraction > 1.0) {
                fraction = 1.0;
            }
            double nearestX = prevX + dx * fraction;
            double nearestY = prevY + dy * fraction;
            double distSq = nearestX * nearestX + nearestY * nearestY;
            if (distSq < bestSq) {
                // along is computed only when an out array is given and the distances cover this
                // point; otherwise bestAlong stays 0.
                if (out != null && distances != null && k < distances.length) {
                    double start = distances[k - 1];
                    bestAlong = start + fraction * (distances[k] - start);
                }
                bestSq = distSq;
            }
            k++;
            prevX = x;
            prevY = y;
        }
        double dist = Math.sqrt(bestSq);
        if (out != null) {
            out[0] = dist;
            out[1] = bestAlong;
        }
        return dist;
    }

    /**
     * Equirectangular approximation in metres using the first point's latitude; lastConnectedLine
     * compares it with its 2 km thresholds.
     */
    public static double flatDistance(GpxPoint from, GpxPoint to) {
        return Math.hypot(to.getLat() - from.getLat(), (to.getLon() - from.getLon()) * Math.cos(Math.toRadians(from.getLat())))
                * 111320.0;
    }

    /** {squared distance in degrees, fraction along the segment} in a locally scaled plane. */
    public static double[] projectOnSegment(double lat, double lon, GpxPoint from, GpxPoint to, double cosLat) {
        // Projects in a plane where longitude is scaled by cosLat so both axes are in comparable
        // degrees; the fraction is clamped to 0..1, so points beyond an end measure to that end,
        // and zero-length segments use fraction 0.
        double fromX = from.getLon() * cosLat;
        double fromY = from.getLat();
        double toX = to.getLon() * cosLat;
        double toY = to.getLat();
        double pointX = lon * cosLat;
        double dx = toX - fromX;
        double dy = toY - fromY;
        double offsetX = pointX - fromX;
        double offsetY = lat - fromY;
        double lengthSq = dx * dx + dy * dy;
        double fraction = 0.0;
        if (!(lengthSq <= 0.0)) {
            double raw = (offsetX * dx + offsetY * dy) / lengthSq;
            if (!(raw < 0.0)) {
                fraction = 1.0;
                if (!(raw > 1.0)) {
                    fraction = raw;
                }
            }
        }
        double diffX = pointX - (fromX + dx * fraction);
        double diffY = lat - (fromY + dy * fraction);
        double distSq = diffX * diffX + diffY * diffY;
        return new double[]{distSq, fraction};
    }

    /** Typical speed (m/s) for an OSM highway class. */
    public static double highwaySpeed(String highway) {
        // Speeds in m/s: 27.8 is about 100 km/h, 22.2 about 80, 16.7 about 60, 13.9 about 50, 11.1
        // about 40, 8.3 about 30 and 5.6 about 20; null or unknown classes get 11.1.
        if (highway == null) {
            return 11.1;
        }
        switch (highway) {
            case "living_street":
            case "residential":
            case "service":
                return 8.3;
            case "trunk_link":
            case "motorway":
            case "trunk":
            case "motorway_link":
                return 27.8;
            case "tertiary_link":
            case "tertiary":
            case "unclassified":
                return 13.9;
            case "secondary_link":
            case "secondary":
                return 16.7;
            case "primary_link":
            case "primary":
                return 22.2;
            case "footway":
            case "cycleway":
            case "path":
            case "track":
            case "bridleway":
                return 5.6;
            default:
                return 11.1;
        }
    }

    /**
     * Paved segments take their highway class speed; unpaved ones go through track grade and
     * surface.
     */
    public static double segmentSpeed(SurfaceSegment segment) {
        if (!segment.isPaved) {
            return offroadSpeed(segment);
        }
        return highwaySpeed(segment.highway);
    }

    /** Speed (m/s) from track grade, else surface, else a default. */
    public static double offroadSpeed(SurfaceSegment segment) {
        // tracktype wins over surface and unknown values fall through; grade3 gives 5.6 m/s
        // whatever the surface, and an unknown tracktype with surface mud gives 2.8. Neither known
        // gives 8.3.
        String trackType = segment.tracktype;
        if (trackType != null) {
            switch (trackType) {
                case "grade1":
                    return 11.1;
                case "grade2":
                    return 8.3;
                case "grade3":
                    return 5.6;
                case "grade4":
                    return 4.2;
                case "grade5":
                    return 2.8;
                default:
                    break;
            }
        }
        String surface = segment.surface;
        if (surface != null) {
            switch (surface) {
                case "fine_gravel":
                case "compacted":
                    return 11.1;
                case "woodchips":
                case "ice":
                case "salt":
                case "snow":
                    return 4.2;
                case "ground":
                case "dirt":
                case "earth":
                    return 6.9;
                case "grass_paver":
                case "clay":
                case "soil":
                case "grass":
                    return 5.6;
                case "mud":
                case "rock":
                case "sand":
                case "rocky":
                case "bare_rock":
                case "stepping_stones":
                    return 2.8;
                default:
                    break;
            }
        }
        return 8.3;
    }

    /**
     * Upper-mid binary search for the last point whose distance is at most dist, clamped to the
     * last speed slot; distances {0, 100, 250} give 1 for dist 120, and 2 clamped to 1 for dist
     * 300.
     */
    public static int segmentIndexAt(TrackSegment line, double dist) {
        int high = line.distances.length - 1;
        int low = 0;
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (line.distances[mid] <= dist) {
                low = mid;
                continue;
            }
            high = mid - 1;
        }
        return Math.min(low, line.speeds.length - 1);
    }

    /**
     * Recomputes each segment speed as distance over time difference; segments with a non-positive
     * difference keep their previous speed, so a zero-time span never divides by zero.
     */
    public static void fillSpeeds(double[] distances, double[] times, double[] speeds) {
        for (int k = 0; k < speeds.length; k++) {
            int next = k + 1;
            double distDelta = distances[next] - distances[k];
            double timeDelta = times[next] - times[k];
            if (distDelta > 0.0 && timeDelta > 0.0) {
                speeds[k] = distDelta / timeDelta;
            }
        }
    }

    /**
     * Samples every step metres from the current position in the travel direction, up to range or
     * the line end; position 1000, direction -1, range 500 and step 100 give points at 900, 800,
     * 700, 600 and 500.
     */
    public static List samplePointsAhead(TrackLine trackLine, double range, double step) {
        if (trackLine != null) {
            List points = trackLine.points;
            if (points != null && points.size() >= 2) {
                int direction;
                if (trackLine.direction < 0) {
                    direction = -1;
                } else {
                    direction = 1;
                }
                double position = trackLine.position;
                // Distance available in the travel direction: to the end when going forward, back
                // to the start when going backward.
                double limit = Math.min(range, direction > 0 ? trackLine.length - position : position);
                List samples = new ArrayList<>();
                for (double offset = step; offset <= limit; offset += step) {
                    double[] sample = pointAtDistance(trackLine, direction * offset + position);
                    if (sample != null) {
                        samples.add(sample);
                    }
                }
                return samples;
            }
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Negative times mean unknown and pass through; 600 s at factor 1.2 gives 720 s.
     */
    public static long scaleTime(long seconds, double factor) {
        if (seconds < 0L) {
            return seconds;
        }
        return Math.round(seconds * factor);
    }

    public static int segmentIndexFor(double[] distances, double dist) {
        // binarySearch returns -(insertion point)-1 on a miss, so -found-2 is the point before the
        // insertion point; distances {0, 100, 250} give 1 for 120, and exactly 250 gives 2,
        // clamped to segment 1.
        int found = Arrays.binarySearch(distances, dist);
        return Math.max(0, Math.min(found < 0 ? -found - 2 : found, distances.length - 2));
    }

    /** Router time corrected per profile: fixed offroad speeds, slower factors for road profiles. */
    public static double adjustRouterTime(double seconds, double km, String profile, int alternativeIndex) {
        // Routes under 0.5 km keep the router time unchanged.
        if (!(km < 0.5)) {
            String key = normalizeProfile(profile);
            double kmSeconds = km * 3600.0;
            // Offroad families ignore the router and use a fixed average: 40 km/h for medium, easy
            // and adventure, 35 km/h for hard; 20 km at 40 km/h gives 1800 s.
            if ("offroad-medium".equals(key)) {
                return kmSeconds / 40.0;
            }
            if ("offroad-hard".equals(key)) {
                return kmSeconds / 35.0;
            }
            if ("offroad-easy".equals(key) || "adventure-advanced".equals(key)) {
                return kmSeconds / 40.0;
            }
            if (!(seconds <= 0.0)) {
                boolean funPrimary = "road-fun".equals(key) && alternativeIndex == 0;
                // road-fast, match profiles and road-fun alternatives other than the first keep
                // the router time; other keys, unknown ones included, are slowed by 15 to 30 %
                // depending on the router's average speed.
                if (!"road-fast".equals(key) && (!"road-fun".equals(key) || funPrimary) && !isMatchProfile(profile)) {
                    double kmh = km / (seconds / 3600.0);
                    // 10 km in 900 s averages 40 km/h, below 55, so the time becomes 1170 s; at 95
                    // km/h the factor would be 1.15.
                    seconds *= kmh >= 90.0 ? 1.15 : kmh >= 70.0 ? 1.2 : kmh >= 55.0 ? 1.25 : 1.3;
                    if (funPrimary) {
                        // For the primary road-fun route the time is capped at what an average of
                        // 50 km/h would take, 720 s for 10 km.
                        seconds = Math.min(seconds, kmSeconds / 50.0);
                    }
                }
            }
        }
        return seconds;
    }

    public static int hashOrZero(String value) {
        if (value == null) {
            return 0;
        }
        return value.hashCode();
    }

    /**
     * Signed distance from the line's position in its travel direction; positive means ahead.
     */
    public static double relativeDistance(TrackLine trackLine, double dist) {
        return (dist - trackLine.position) * (trackLine.direction < 0 ? -1 : 1);
    }

    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);
        double halfLat = deltaLat / 2.0;
        double sinLat = Math.sin(halfLat) * Math.sin(halfLat);
        double cosProduct = Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double halfLon = deltaLon / 2.0;
        double a = sinLat + cosProduct * Math.sin(halfLon) * Math.sin(halfLon);
        // 1.2742E07 is twice a 6371 km Earth radius in metres, so this is 2R·atan2(√a, √(1−a)).
        return 1.2742E07 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }

    public static void addCameras(List cameras, double offset, RouteCandidate match) {
        // Only markers named CAMERA are taken; the marker's elevation field plus the line's file
        // offset becomes the camera's along position and its kind becomes the camera speed.
        if (match != null && match.hasMatchPoints()) {
            for (RouteCandidate.Marker annotation : (List<RouteCandidate.Marker>) match.getMatchPoints()) {
                if (annotation != null && "CAMERA".equals(annotation.name)) {
                    cameras.add(new CameraPoint(annotation.elevation + offset, annotation.lat, annotation.lon,
                            annotation.kind));
                }
            }
        }
    }

    public static double overheapThreshold() {
        // Fraction of the maximum heap at which reportRebuildCost treats the heap as high.
        return 0.75;
    }

    public static int slopeColor(double grade) {
        // Clamps to ±30 %, then blends the two neighbouring stops; 10 % lies halfway between stops
        // 5 and 15 and gives a 50/50 mix of their colours, while -40 clamps to the first colour.
        double clamped = Math.max(-30.0, Math.min(30.0, grade));
        double[] stops = SLOPE_STOPS;
        int k = 0;
        if (clamped <= stops[0]) {
            return SLOPE_COLORS[0];
        }
        if (clamped >= stops[stops.length - 1]) {
            int[] colors = SLOPE_COLORS;
            return colors[colors.length - 1];
        }
        while (true) {
            double[] allStops = SLOPE_STOPS;
            if (k >= allStops.length - 1) {
                return -14498466;
            }
            double lower = allStops[k];
            if (clamped >= lower) {
                int next = k + 1;
                double upper = allStops[next];
                if (clamped <= upper) {
                    int[] colors = SLOPE_COLORS;
                    return blendColor(colors[k], colors[next], (float) ((clamped - lower) / (upper - lower)));
                }
            }
            k++;
        }
    }

    public static void addSpeedLimits(List limits, double offset, RouteCandidate match) {
        // Takes MAXSPEED markers with a positive kind as the limit and the elevation field plus
        // the line's file offset as the position; non-positive limits are skipped.
        if (match != null && match.hasMatchPoints()) {
            for (RouteCandidate.Marker annotation : (List<RouteCandidate.Marker>) match.getMatchPoints()) {
                if (annotation != null && "MAXSPEED".equals(annotation.name)) {
                    int limit = annotation.kind;
                    if (limit <= 0) {
                        continue;
                    }
                    limits.add(new SpeedLimitPoint(annotation.elevation + offset, annotation.lat, annotation.lon, limit));
                }
            }
        }
    }

    public static boolean isStartupWindow(long processAgeMs) {
        // True during the first 10 s after process start; an unknown age of -1 is never inside.
        return processAgeMs >= 0L && processAgeMs < 10000L;
    }

    /**
     * Spreads the router's per-segment times over the points (or scales to its total time).
     * Returns true when the route match supplied timing.
     */
    public static boolean applyPerSegmentTimes(RouteCandidate match, double[] distances, double[] speeds, double[] times) {
        // A null match supplies no timing.
        if (match == null) {
            return false;
        }
        int count = distances.length;
        if (count < 2) {
            return false;
        }
        List segmentTimes = match.getHazards();
        // Per-span timing is used only when the last span's endIndex lies within the point arrays.
        if (segmentTimes != null && !segmentTimes.isEmpty()
                && ((RouteCandidate.Span) segmentTimes.get(segmentTimes.size() - 1)).endIndex < count) {
            double[] newTimes = new double[count];
            double elapsed = 0.0;
            int next = 1;
            for (RouteCandidate.Span segment : (List<RouteCandidate.Span>) segmentTimes) {
                int from = Math.max(0, segment.startIndex);
                int to = Math.min(count - 1, segment.endIndex);
                // Empty or zero-length spans are skipped without adding to the elapsed time.
                if (to <= from) {
                    continue;
                }
                double span = distances[to] - distances[from];
                if (span <= 0.0) {
                    continue;
                }
                // Inside a span each point gets the elapsed time before the span plus the span's
                // fromKm value in proportion to distance covered; a span 0..2 with fromKm 60 over
                // distances 0, 100, 300 gives times 0, 20, 60.
                for (int k = from + 1; k <= to; k++) {
                    double fraction = (distances[k] - distances[from]) / span;
                    newTimes[k] = segment.fromKm * fraction + elapsed;
                }
                elapsed += segment.fromKm;
                next = to + 1;
            }
            // Points after the last span keep their old time gaps, shifted so they continue from
            // the new time at the span end.
            if (next < count) {
                int previous = next - 1;
                double oldBase = times[previous];
                double newBase = newTimes[previous];
                for (; next < count; next++) {
                    newTimes[next] = Math.max(0.0, times[next] - oldBase) + newBase;
                }
            }
            // The new times replace the old ones in place and the speeds are rederived from them.
            System.arraycopy(newTimes, 0, times, 0, count);
            fillSpeeds(distances, times, speeds);
            return true;
        }
        // Without spans, the stats' avgSpeed is taken as the total time and all times are scaled
        // to it; times ending at 1000 s and avgSpeed 1200 give factor 1.2, and speeds are divided
        // by it.
        RouteCandidate.RouteStats summary = match.getStats();
        if (summary != null) {
            double total = summary.avgSpeed;
            if (!(total <= 0.0)) {
                double current = times[count - 1];
                if (current <= 0.0) {
                    return false;
                }
                double factor = total / current;
                // An exact match already fits and still counts as applied timing.
                if (factor == 1.0) {
                    return true;
                }
                for (int k = 1; k < count; k++) {
                    times[k] *= factor;
                }
                for (int k = 0; k < speeds.length; k++) {
                    speeds[k] /= factor;
                }
                return true;
            }
        }
        return false;
    }

    public static void fillDefaultSpeeds(String profileId, double[] distances, double[] speeds, double[] times) {
        // Only offroad and adventure profiles get a flat default speed; times are rebuilt from it
        // by distance, so a 500 m segment at 11.11 m/s adds 45 s. Other profiles leave the arrays
        // untouched.
        if (profileId != null && !profileId.isEmpty()) {
            int count = distances.length;
            if (count >= 2) {
                double speed = defaultOffroadSpeed(profileId);
                if (!(speed <= 0.0)) {
                    for (int k = 0; k < speeds.length; k++) {
                        speeds[k] = speed;
                    }
                    times[0] = 0.0;
                    for (int k = 1; k < count; k++) {
                        int previous = k - 1;
                        double dist = distances[k] - distances[previous];
                        times[k] = times[previous] + dist / speeds[previous];
                    }
                }
            }
        }
    }

    /** Elapsed time (s) from the line start to {@code along} on segment {@code segment}. */
    public static double timeAt(TrackSegment line, double along, int segment) {
        // Cumulative time at the segment start plus the covered fraction of that segment's time at
        // its speed; times[3] of 120 s, a 200 m segment at 10 m/s and a position halfway give 130
        // s. An out-of-range segment gives 0.
        double time = 0.0;
        if (segment >= 0 && segment < line.speeds.length) {
            double[] distances = line.distances;
            double start = distances[segment];
            double span = distances[segment + 1] - start;
            double fraction = Math.max(0.0, Math.min(1.0, span > 0.0 ? (along - start) / span : 0.0));
            double segmentTime = span / line.speeds[segment];
            time = line.times[segment] + fraction * segmentTime;
        }
        return time;
    }

    public static double[] locationAt(TrackSegment line, double along) {
        // Same lookup as pointAtDistance on a TrackSegment: clamp to the ends, lower-mid binary
        // search for the segment holding along, then linear interpolation; null with fewer than
        // two points.
        double[] distances = line.distances;
        List points = line.points;
        if (distances.length >= 2 && points.size() >= 2) {
            double fraction = 0.0;
            if (along <= 0.0) {
                return new double[]{((GpxPoint) points.get(0)).getLat(), ((GpxPoint) points.get(0)).getLon()};
            }
            if (along >= line.length) {
                GpxPoint last = (GpxPoint) points.get(points.size() - 1);
                return new double[]{last.getLat(), last.getLon()};
            }
            int high = distances.length - 2;
            int low = 0;
            while (low < high) {
                int mid = (low + high) / 2;
                int next = mid + 1;
                if (distances[next] < along) {
                    low = next;
                    continue;
                }
                high = mid;
            }
            double start = distances[low];
            int end = low + 1;
            double span = distances[end] - start;
            if (span > 0.0) {
                fraction = (along - start) / span;
            }
            GpxPoint from = (GpxPoint) points.get(low);
            GpxPoint to = (GpxPoint) points.get(end);
            return new double[]{from.getLat() + (to.getLat() - from.getLat()) * fraction,
                    from.getLon() + fraction * (to.getLon() - from.getLon())};
        }
        return null;
    }

    /** Divides speeds and multiplies times by the pace factor. */
    public static void scaleSpeeds(double factor, double[] speeds, double[] times) {
        // Non-positive or unit factors change nothing; factor 1.25 makes every time 25 % longer
        // and every speed 20 % lower, while times[0] stays 0.
        if (!(factor <= 0.0) && factor != 1.0) {
            for (int k = 1; k < times.length; k++) {
                times[k] *= factor;
            }
            for (int k = 0; k < speeds.length; k++) {
                speeds[k] /= factor;
            }
        }
    }

    public static boolean isFinishWaypoint(TrackWaypoint waypoint) {
        // Null waypoints are not finishes; otherwise the normalized name is checked against
        // FINISH_NAMES first and the description's symbol icon second.
        if (waypoint == null) {
            return false;
        }
        String name = waypoint.getName();
        if (name != null && FINISH_NAMES.contains(GpxSymbolUtils.normalize(name))) {
            return true;
        }
        String symbol = waypoint.getDescription();
        return symbol != null && !symbol.isEmpty() && GpxSymbolUtils.getDrawableForSym(symbol) == ResourceIds.FINISH_ICON;
    }

    /** Total stop time (s) of distinct waypoints with stops less than {@code limit} metres ahead. */
    public static long stopTimeBefore(TrackFile file, int lineIndex, int lastLine, double along, double limit,
            TrackWaypoint exclude) {
        // Adds duration minutes times 60 for each waypoint ahead closer than limit metres; the
        // identity set counts a waypoint once even when it matches several passes, and exclude
        // leaves out the target's own stop.
        long total = 0L;
        if (file != null && !file.poiMatches.isEmpty()) {
            Set seen = null;
            for (PoiMatch match : (List<PoiMatch>) file.poiMatches) {
                TrackWaypoint waypoint = match.waypoint;
                if (waypoint != null && waypoint.hasDuration() && waypoint != exclude) {
                    double dist = distanceToMatch(file, lineIndex, lastLine, along, match);
                    // Strictly closer than the limit, so a stop exactly at the limit is not
                    // counted.
                    if (!(dist < 0.0) && !(dist >= limit)) {
                        if (seen == null) {
                            seen = Collections.newSetFromMap(new IdentityHashMap<>());
                        }
                        if (seen.add(waypoint)) {
                            total += waypoint.getDurationMinutes() * 60L;
                        }
                    }
                }
            }
        }
        return total;
    }

    /** Scales the point times to the (corrected) router total time. */
    public static boolean applyRouterTime(double routeTimeSec, int segmentId, String profileId, double[] distances,
            double[] speeds, double[] times) {
        // segmentId is handed to adjustRouterTime as the alternative index.
        int k = 0;
        if (routeTimeSec <= 0.0) {
            return false;
        }
        int count = distances.length;
        if (count < 2) {
            return false;
        }
        int last = count - 1;
        double total = distances[last];
        if (total <= 0.0) {
            return false;
        }
        double km = total / 1000.0;
        double adjusted = adjustRouterTime(routeTimeSec, km, profileId, segmentId);
        if (adjusted <= 0.0) {
            return false;
        }
        // For routes of 1 km or more the adjusted average must lie between 5 and 200 km/h; 50 km
        // in 60 s would be 3000 km/h and is rejected with a warning.
        double kmh = km / (adjusted / 3600.0);
        if (km >= 1.0 && (kmh < 5.0 || kmh > 200.0)) {
            Log.w("GpxProgress",
                    "applyRouterTotalTime: ignoring router time " + Math.round(adjusted) + " s for "
                    + Math.round(km * 10.0) / 10.0 + " km (" + Math.round(kmh) + " km/h)");
            return false;
        }
        double current = times[last];
        // With no prior timing the times are laid out in proportion to distance; otherwise
        // existing times scale and speeds divide by the same factor, keeping the profile's shape.
        if (current <= 0.0) {
            for (int p = 1; p < count; p++) {
                times[p] = distances[p] / total * adjusted;
            }
        } else {
            double factor = adjusted / current;
            for (int p = 1; p < count; p++) {
                times[p] *= factor;
            }
            for (; k < speeds.length; k++) {
                speeds[k] /= factor;
            }
        }
        return true;
    }

    public static boolean isLargeRebuild(long pointsRebuilt, int cachedBefore) {
        // Counts only warm rebuilds, with some files cached before, that rebuilt 400000 points or
        // more.
        return cachedBefore > 0 && pointsRebuilt >= 400000L;
    }

    public static int surfaceColor(SurfaceSegment segment) {
        // Priority is tracktype, then surface, then smoothness, then a default colour; the first
        // recognised value decides.
        String trackType = segment.tracktype;
        if (trackType != null) {
            switch (trackType) {
                case "grade1":
                    return -16711900;
                case "grade2":
                    return -10949548;
                case "grade3":
                    return -1024;
                case "grade4":
                    return -28672;
                case "grade5":
                    return -56320;
                default:
                    break;
            }
        }
        String surface = segment.surface;
        if (surface != null) {
            switch (surface) {
                case "fine_gravel":
                case "compacted":
                case "gravel":
                case "shells":
                case "unpaved":
                case "pebblestone":
                    return -16711900;
                case "woodchips":
                case "ice":
                case "salt":
                case "snow":
                    return -28672;
                case "ground":
                case "dirt":
                case "earth":
                    return -10949548;
                case "grass_paver":
                case "clay":
                case "soil":
                case "grass":
                    return -1024;
                case "mud":
                case "rock":
                case "sand":
                case "rocky":
                case "bare_rock":
                case "stepping_stones":
                    return -56320;
                default:
                    break;
            }
        }
        String smoothness = segment.smoothness;
        if (smoothness != null) {
            switch (smoothness) {
                case "very_bad":
                case "horrible":
                    return -28672;
                case "impassable":
                case "very_horrible":
                    return -56320;
                case "intermediate":
                    return -10949548;
                case "bad":
                    return -1024;
                case "good":
                case "excellent":
                    return -16711900;
                default:
                    break;
            }
        }
        return -2043462;
    }

    public static boolean isMatchProfile(String profile) {
        // Match profiles keep the router time unchanged in adjustRouterTime.
        if (profile == null) {
            return false;
        }
        String lower = profile.trim().toLowerCase(Locale.US);
        return lower.startsWith("match-") || lower.startsWith("gpx-match") || lower.startsWith("4x4-match-any");
    }

    /** Last line of the chain of lines that continue each other (end near next start, not a loop back). */
    public final int lastConnectedLine(TrackFile file, int lineIndex) {
        // Extends while each next line starts within 2 km of the chain's current end, stopping at
        // an empty line or when the next line ends within 2 km of the first line's start; lines A,
        // B, C where C ends 500 m from A's start chain only to B.
        List points = ((TrackSegment) file.lines.get(lineIndex)).points;
        if (points.isEmpty()) {
            return lineIndex;
        }
        GpxPoint start = (GpxPoint) points.get(0);
        GpxPoint end = (GpxPoint) points.get(points.size() - 1);
        int next = lineIndex + 1;
        while (next < file.lines.size()) {
            List nextPoints = ((TrackSegment) file.lines.get(next)).points;
            if (nextPoints.isEmpty()) {
                break;
            }
            GpxPoint nextStart = (GpxPoint) nextPoints.get(0);
            GpxPoint nextEnd = (GpxPoint) nextPoints.get(nextPoints.size() - 1);
            if (flatDistance(end, nextStart) > 2000.0 || flatDistance(nextEnd, start) <= 2000.0) {
                break;
            }
            lineIndex = next;
            next++;
            end = nextEnd;
        }
        return lineIndex;
    }

    public final double[] buildSpeeds(List points, double[] pointM, List surfaceSegments, boolean[] hasDefinedSpeed) {
        // One speed per segment, defaulting to 11.1 m/s (about 40 km/h); hasDefinedSpeed[0]
        // becomes true whenever any surface data exists, even if every segment is unknown.
        int count = Math.max(0, points.size() - 1);
        double[] speeds = new double[count];
        for (int k = 0; k < count; k++) {
            speeds[k] = 11.1;
        }
        if (surfaceSegments != null && !surfaceSegments.isEmpty()) {
            if (hasDefinedSpeed != null) {
                hasDefinedSpeed[0] = true;
            }
            for (SurfaceSegment segment : (List<SurfaceSegment>) surfaceSegments) {
                if (segment.unknown) {
                    continue;
                }
                double speed = segmentSpeed(segment);
                int from = Math.max(0, segment.startIdx);
                // endIdx is an exclusive point index, so the last segment written is endIdx-1,
                // clamped to the array; unknown surface segments keep the default speed.
                int to = Math.min(count - 1, segment.endIdx - 1);
                for (; from <= to; from++) {
                    speeds[from] = speed;
                }
            }
        }
        return speeds;
    }

    /** Compute and insert slope markers into the event list. */
    public final void addSlopeEvents(List points, double[] pointM, List events) {
        // Lines with fewer than two points get no slope markers.
        if (points.size() < 2) return;
        int n = points.size();
        int segments = n - 1;
        double[] segGrade = new double[segments];
        for (int i = 0; i < segments; i++) {
            GpxPoint p0 = (GpxPoint) points.get(i), p1 = (GpxPoint) points.get(i + 1);
            double dist = haversine(p0.getLat(), p0.getLon(), p1.getLat(), p1.getLon());
            // Grade in percent per segment, only for segments of at least 5 m and clamped to ±50;
            // shorter segments stay at grade 0.
            if (dist >= 5) {
                double ele0 = p0.getElevation(), ele1 = p1.getElevation();
                segGrade[i] = Math.max(-50, Math.min(50, (ele1 - ele0) / dist * 100.0));
            }
        }
        double[] smoothedGrade = new double[segments];
        int w = 2;
        // Centred moving average over five segments, two either side, using fewer near the ends.
        for (int i = 0; i < segments; i++) {
            double sum = 0;
            int count = 0;
            int start = Math.max(0, i - w);
            int end = Math.min(n - 2, i + w);
            for (int j = start; j <= end; j++) { sum += segGrade[j]; count++; }
            smoothedGrade[i] = sum / count;
        }

        // Starts at MAX_VALUE so the first steep run always gets a marker; after that a new marker
        // needs 100 m since the previous one.
        double accMeters = Double.MAX_VALUE;
        boolean wasSteep = false;
        for (int i = 0; i < segments; i++) {
            accMeters += pointM[i + 1] - pointM[i];
            boolean nowSteep = Math.abs(smoothedGrade[i]) >= SLOPE_MIN_GRADE;
            // Marks only the first segment of each steep run; a smoothed grade of 18.4 gives the
            // label "+18%", and -16 gives "-16%".
            if (nowSteep && !wasSteep && accMeters >= 100) {
                double pct = smoothedGrade[i];
                String sign = pct > 0 ? "+" : "";
                String text = String.format(Locale.US, "%s%.0f%%", sign, Double.valueOf(pct));
                int col = slopeColor(smoothedGrade[i]);
                GpxPoint sp = (GpxPoint) points.get(i);
                // The marker sits at the start point of that segment and is flagged rising for
                // climbs.
                events.add(new ProgressEvent(i, pointM[i], EventType.SLOPE, text, col, sp.getLat(), sp.getLon(), pct > 0));
                accMeters = 0;
            }
            wasSteep = nowSteep;
        }
    }

    public final TrackSegment buildTrackLine(String file, String name, String label, int index, boolean isRoute,
                                         List points, String surfaceTrackKey, boolean reversed,
                                         RouteCandidate routeMatches, String profileId,
                                         double routeTimeSec, int segmentId) {
        // All callers in this class pass at least two points.
        int n = points.size();

        // Cumulative distances + spatial grid in single pass
        double[] pointM = new double[n];
        pointM[0] = 0;
        LongSparseArray<int[]> spatialIndex = new LongSparseArray<>();
        int omittedBboxCells = 0;

        // One pass computes cumulative haversine distance and registers segment i-1 in every grid
        // cell its bounding box touches.
        for (int i = 1; i < n; i++) {
            GpxPoint a = (GpxPoint) points.get(i - 1);
            GpxPoint b = (GpxPoint) points.get(i);
            pointM[i] = pointM[i - 1] + haversine(a.getLat(), a.getLon(), b.getLat(), b.getLon());

            // Add to spatial grid — skip segments whose bbox is degenerate, they would
            // allocate huge numbers of cell entries.
            double minLat = Math.min(a.getLat(), b.getLat());
            double maxLat = Math.max(a.getLat(), b.getLat());
            double minLon = Math.min(a.getLon(), b.getLon());
            double maxLon = Math.max(a.getLon(), b.getLon());
            // cx comes from latitude and cy from longitude, the same order projectWithHint uses; a
            // cell of 1/555 degree is about 200 m of latitude.
            int cxMin = (int) Math.floor(minLat / CELL_SIZE_DEG);
            int cxMax = (int) Math.floor(maxLat / CELL_SIZE_DEG);
            int cyMin = (int) Math.floor(minLon / CELL_SIZE_DEG);
            int cyMax = (int) Math.floor(maxLon / CELL_SIZE_DEG);

            // A segment spanning 0.2 degrees both ways touches about 111 × 111 = 12321 cells, over
            // the 5000 limit, and is left out of the grid; it stays reachable through the hint
            // window or projectFull only.
            long bboxCells = (long)(cxMax - cxMin + 1) * (long)(cyMax - cyMin + 1);
            if (bboxCells > MAX_GRID_CELLS_PER_SEGMENT) {
                omittedBboxCells++;
                continue;
            }

            for (int cx = cxMin; cx <= cxMax; cx++) {
                for (int cy = cyMin; cy <= cyMax; cy++) {
                    long key = packCellKey(cx, cy);
                    // Each cell's array keeps its count in slot 0 and segment indices from slot 1,
                    // starting with room for four and doubling when full.
                    int[] indices = spatialIndex.get(key);
                    if (indices == null) {
                        indices = new int[5];
                        spatialIndex.put(key, indices);
                    }
                    // Grow array if full
                    if (indices[0] + 1 >= indices.length) {
                        int[] grown = new int[indices.length * 2];
                        System.arraycopy(indices, 0, grown, 0, indices.length);
                        spatialIndex.put(key, grown);
                        indices = grown;
                    }
                    indices[++indices[0]] = i - 1; // count = indices[0], indices are 1-based
                }
            }
        }

        // Trim spatial index arrays to actual size
        for (int i = 0; i < spatialIndex.size(); i++) {
            int[] raw = spatialIndex.valueAt(i);
            int count = raw[0];
            int[] trimmed = new int[count];
            System.arraycopy(raw, 1, trimmed, 0, count);
            spatialIndex.setValueAt(i, trimmed);
        }

        if (omittedBboxCells > 0) {
            Log.w("GpxProgress",
                    "buildTrackLine '" + label + "' (file '" + name + "'): omitted "
                    + omittedBboxCells + " degenerate segment(s) from the spatial grid (bbox > "
                    + MAX_GRID_CELLS_PER_SEGMENT + " cells). Likely a sparse-via-point route "
                    + "that hasn't been BRouter-calculated.");
        }

        // Surface segments (from parallel cache)
        List surfaceSegments = loadSurfaceSegments(surfaceTrackKey, reversed, n);

        // Compute per-point speeds for this segment
        boolean[] hasDefinedSpeed = {false};
        // Speeds come from surface data where present, else the default.
        double[] pointSpeeds = buildSpeeds(points, pointM, surfaceSegments, hasDefinedSpeed);

        // Compute cumulative times
        double[] cumulativeTime = new double[n];
        cumulativeTime[0] = 0;
        // Initial cumulative times from distance over each segment's speed.
        for (int i = 1; i < n; i++) {
            double dist = pointM[i] - pointM[i - 1];
            cumulativeTime[i] = cumulativeTime[i - 1] + (dist / pointSpeeds[i - 1]);
        }

        // Router timing first, then the router total, then the offroad defaults.
        boolean perSeg = applyPerSegmentTimes(routeMatches, pointM, pointSpeeds, cumulativeTime);
        boolean offroad = hasDefinedSpeed[0] && isOffroad(profileId);
        if (!perSeg && !offroad) {
            perSeg = applyRouterTime(routeTimeSec, segmentId, profileId, pointM, pointSpeeds, cumulativeTime);
        }
        if (!perSeg && !offroad) {
            fillDefaultSpeeds(profileId, pointM, pointSpeeds, cumulativeTime);
        }
        // Apply the user's pace factor last.
        double paceFactor = RoutingProfiles.getPaceFactor(profileId);
        scaleSpeeds(paceFactor, pointSpeeds, cumulativeTime);

        // Pre-compute markers: slopes + surface changes
        List events = buildEvents(points, pointM, surfaceSegments);

        return new TrackSegment(file, name, label, index, isRoute, points, pointM, spatialIndex,
                events, pointSpeeds, cumulativeTime);
    }

    /** Load surface segments from the surface store. Returns null if none available. */
    public final List loadSurfaceSegments(
            String surfaceTrackKey, boolean reversed, int expectedPoints) {
        // Reversed tracks get their segment ranges flipped for the expected point count so they
        // line up with the reversed point list; a miss bumps surfaceLineMisses and returns null.
        SurfaceCache store = this.surfaceStore;
        if (store == null || surfaceTrackKey == null) return null;

        List segs = store.getSegments(surfaceTrackKey);
        if (segs != null && !segs.isEmpty()) {
            surfaceSegmentsParsed += segs.size();
            return reversed
                    ? RouteSegmentUtils.reverseSegments(segs, expectedPoints)
                    : segs;
        }
        surfaceLineMisses++;
        return null;
    }

    public final String surfaceLabel(SurfaceSegment segment) {
        // Track grade label first, else the surface tag with underscores as spaces and a capital
        // first letter, so fine_gravel gives "Fine gravel"; otherwise "Unpaved".
        String trackType = segment.tracktype;
        if (trackType != null) {
            switch (trackType) {
                case "grade1":
                    return "Grade 1";
                case "grade2":
                    return "Grade 2";
                case "grade3":
                    return "Grade 3";
                case "grade4":
                    return "Grade 4";
                case "grade5":
                    return "Grade 5";
                default:
                    break;
            }
        }
        String surface = segment.surface;
        if (surface != null && !surface.isEmpty()) {
            String text = segment.surface.replace("_", " ");
            if (text.isEmpty()) {
                return "Unpaved";
            }
            return text.substring(0, 1).toUpperCase() + text.substring(1);
        }
        return "Unpaved";
    }

    /** One unpaved marker at the start of each plain surface section. */
    public final void addUnpavedEvents(List points, double[] cumulativeDist,
                                              List surfaceSegments, List eventList) {
        // Needs surface data and at least two distances; each plain section gets one marker at its
        // start sample, labelled and coloured from its first surface segment, and skipped if that
        // index lies past the points.
        if (surfaceSegments == null || surfaceSegments.isEmpty()) return;
        if (cumulativeDist.length < 2) return;
        List plainSecs = RouteSegmentUtils.findPlainSections(surfaceSegments, cumulativeDist);
        for (RouteSegmentUtils.PlainSection sec : (List<RouteSegmentUtils.PlainSection>) plainSecs) {
            SurfaceSegment si = (SurfaceSegment) surfaceSegments.get(sec.firstIndex);
            String text = surfaceLabel(si);
            int col = surfaceColor(si);
            int markerIdx = sec.startSample;
            if (markerIdx < points.size()) {
                GpxPoint p = (GpxPoint) points.get(markerIdx);
                eventList.add(new ProgressEvent(markerIdx, cumulativeDist[markerIdx], EventType.UNPAVED, text, col, p.getLat(), p.getLon(), false));
            }
        }
    }

    public void markFileSeen(String fileName) {
        // Marks the file's speed limits as requested, so needsSpeedLimits turns false and a later
        // applySpeedLimits for it is accepted; unknown names change nothing.
        if (fileName == null) return;
        for (TrackFile tf : (List<TrackFile>) trackLines) {
            if (fileName.equals(tf.fileName)) { tf.speedLimitsRequested = true; return; }
        }
    }

    public final List buildEvents(List points, double[] pointM,
                                          List surfaceSegments) {
        // Slope and unpaved markers are merged and sorted by along, which the binary searches in
        // nearbyEvents and upcomingEvents depend on.
        List events = new ArrayList<>();
        addSlopeEvents(points, pointM, events);
        addUnpavedEvents(points, pointM, surfaceSegments, events);
        events.sort((Comparator<ProgressEvent>) (a, b) -> Double.compare(a.along, b.along));
        return events;
    }

    public void clearServerEta() {
        // Clears the server ETA; etaScale then returns 1 until a new one is set.
        serverEta = null;
    }

    public void clearOverlay() {
        // Clearing is posted to the worker so it never interleaves with processFix reading the
        // overlay; after shutdown only overlayPoints is cleared, directly.
        Handler handler = workerHandler;
        if (handler == null) {
            overlayPoints = null;
            return;
        }
        handler.post(() -> {
            overlayPoints = null;
            overlayInstructions = null;
            overlayInstructionDists = null;
            overlayFileName = null;
        });
    }

    /** Quit worker and drain pending tasks. */
    public void shutdownWorker() {
        // quitSafely lets messages already due run and drops later ones; nulling the fields makes
        // later calls that check workerHandler do nothing.
        HandlerThread thread = workerThread;
        if (thread != null) {
            thread.quitSafely();
            workerThread = null;
            workerHandler = null;
        }
    }

    public final void clearActiveTrackLine() {
        // Forgets the map view of the line and the names used to restore it after a rebuild.
        activeTrackLine = null;
        lastTrackName = null;
        lastTrackLabel = null;
    }

    /** Update from GPS — processed on the worker thread; fixes arriving while one is in flight are dropped. */
    public void onLocationUpdate(Location location) {
        // At most one location is queued or running; one arriving meanwhile is dropped rather than
        // queued, so the worker never works through a backlog of old positions.
        if (workerHandler != null && location != null && !fixInFlight) {
            fixInFlight = true;
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            float speed = location.getSpeed();
            // Bearing is used only at 2.8 m/s (about 10 km/h) or more; slower locations pass NaN.
            double bearing = location.hasBearing() && speed >= 2.8F ? location.getBearing() : Double.NaN;
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0.0F;
            workerHandler.post(() -> {
                try {
                    lastBearing = bearing;
                    lastAccuracy = accuracy;
                    processFix(lat, lon, speed);
                } finally {
                    fixInFlight = false;
                }
            });
        }
    }

    /** Matches the fix against all lines, latches the active line and publishes a snapshot. */
    public final void processFix(double lat, double lon, float speed) {
        // The first location seeds the speed; later ones blend in 8 %, so a smoothed 10 m/s and a
        // 20 m/s reading give 10.8.
        if (!speedSeeded) {
            smoothedSpeed = speed;
            speedSeeded = true;
        } else {
            smoothedSpeed = speed * 0.08 + smoothedSpeed * 0.92;
        }
        List files = trackLines;
        // No prepared lines: drop the active state and publish an empty snapshot.
        if (files.isEmpty()) {
            clearActiveTrackLine();
            fvalRouteEstimator.reset();
            publish(ProgressSnapshot.empty());
            return;
        }
        FocusTarget focus = focusTarget;
        int navLineIndex = -1;
        int navSegment = -1;
        int bestSegment = -1;
        TrackFile focusFile = null;
        TrackFile file = null;
        TrackSegment activeLine = null;
        int activeSegment = -1;
        double bestDist = Double.MAX_VALUE;
        int lineIndex = -1;
        TrackFile bestFile = null;
        TrackSegment bestLine = null;
        TrackSegment line = null;
        double rawAlong = 0.0;
        TrackSegment namedLine = null;
        double namedDist = Double.MAX_VALUE;
        double activeDist = Double.MAX_VALUE;
        int focusLineIndex = -1;
        double focusAlong = 0.0;
        int focusSegment = -1;
        int namedLineIndex = -1;
        double namedAlong = 0.0;
        int namedSegment = -1;
        double bestAlong = 0.0;
        double focusDist = Double.MAX_VALUE;
        TrackFile activeFile = null;
        TrackSegment focusLine = null;
        int currentLineIndex = -1;
        double along = 0.0;
        double lineDist = Double.MAX_VALUE;
        // Projects onto every line of every file and tracks several winners at once: the active
        // line, the nearest line of a navigating file, the overall nearest, and the nearest line
        // of the focus file and of its named line.
        for (TrackFile candidateFile : (List<TrackFile>) files) {
            for (int idx = 0; idx < candidateFile.lines.size(); idx++) {
                TrackSegment candidate = (TrackSegment) candidateFile.lines.get(idx);
                double hintAlong;
                int hintSegment;
                // Only the active line gets a hint segment and previous position; other lines go
                // straight to their spatial grid.
                if (candidateFile.fileName.equals(this.activeFileName) && idx == activeLineIndex) {
                    hintSegment = activeSegmentIndex;
                    hintAlong = lastSeenDist;
                } else {
                    hintSegment = -1;
                    hintAlong = -1.0;
                }
                double[] proj = projectWithHint(lat, lon, candidate, hintSegment, lastBearing, hintAlong);
                // Navigating files fall back to a whole-line projection when window and grid find
                // nothing, so a navigated route always yields a distance.
                if (proj == null && candidateFile.navigating) {
                    proj = projectFull(lat, lon, candidate);
                } else if (proj != null && hintSegment >= 0) {
                    // A hinted projection far from the location may be swapped for the whole-line
                    // result by rescueStaleSnap.
                    proj = rescueStaleSnap(lat, lon, candidate, proj);
                }
                if (proj != null) {
                    double projAlong = proj[0];
                    double projDist = proj[1];
                    int projSegment = (int) proj[2];
                    if (candidateFile.fileName.equals(this.activeFileName) && idx == activeLineIndex) {
                        along = projAlong;
                        activeDist = projDist;
                        activeLine = candidate;
                        activeSegment = projSegment;
                        activeFile = candidateFile;
                        currentLineIndex = idx;
                    }
                    // Among navigating files the plain nearest line wins, without the route
                    // preference.
                    if (candidateFile.navigating && projDist < lineDist) {
                        rawAlong = projAlong;
                        lineDist = projDist;
                        line = candidate;
                        navSegment = projSegment;
                        file = candidateFile;
                        navLineIndex = idx;
                    }
                    // Routes win over tracks within a 5 m slack.
                    boolean closer;
                    // Between a route and a track, routes win within a 5 m slack: a route 4 m
                    // farther still beats a track, while a track must be over 5 m closer to beat a
                    // route.
                    if (bestLine != null && candidate.isRoute != bestLine.isRoute) {
                        closer = candidate.isRoute ? projDist < bestDist + 5.0 : projDist < bestDist - 5.0;
                    } else {
                        closer = projDist < bestDist;
                    }
                    if (closer) {
                        bestAlong = projAlong;
                        bestDist = projDist;
                        bestLine = candidate;
                        bestSegment = projSegment;
                        bestFile = candidateFile;
                        lineIndex = idx;
                    }
                    // The focus file keeps its own nearest line under the same route preference,
                    // plus the nearest line with the focused name and kind unless the whole file
                    // is focused.
                    if (focus != null && candidateFile.fileName.equals(focus.fileName)) {
                        boolean focusCloser;
                        if (focusLine != null && candidate.isRoute != focusLine.isRoute) {
                            focusCloser = candidate.isRoute ? projDist < focusDist + 5.0 : projDist < focusDist - 5.0;
                        } else {
                            focusCloser = projDist < focusDist;
                        }
                        if (focusCloser) {
                            focusAlong = projAlong;
                            focusDist = projDist;
                            focusLine = candidate;
                            focusSegment = projSegment;
                            focusFile = candidateFile;
                            focusLineIndex = idx;
                        }
                        if (!focus.wholeFile) {
                            String focusName = focus.lineName;
                            if (focusName != null && !focusName.isEmpty() && candidate.isRoute == focus.isRoute
                                    && focus.lineName.equals(candidate.name) && projDist < namedDist) {
                                namedAlong = projAlong;
                                namedDist = projDist;
                                namedLine = candidate;
                                namedSegment = projSegment;
                                namedLineIndex = idx;
                            }
                        }
                    }
                }
            }
        }
        // Selection order: a navigating file first, then the focus file within 1 km, then the
        // active line within 1 km, else the overall nearest.
        if (file != null) {
            if (lineDist <= 1000.0) {
                double last;
                // Backward hold: on the same line, a projection more than 30 m behind the last
                // position keeps the last position unless this is the fifth hold in a row; last
                // 1200 m and a projection at 1150 m stay at 1200, with rawAlong keeping 1150.
                if (file.fileName.equals(this.activeFileName) && navLineIndex == activeLineIndex
                        && (last = lastSeenDist) >= 0.0 && rawAlong < last - 30.0 && !shouldForceRelock()) {
                    along = lastSeenDist;
                } else {
                    // An accepted projection resets the hold count, moves the hint segment and
                    // marks rawAlong unused with -1.
                    holdCount = 0;
                    activeSegmentIndex = navSegment;
                    along = rawAlong;
                    rawAlong = -1.0;
                }
                lineIndex = navLineIndex;
            } else {
                // Beyond 1 km the navigating line is still taken, without the hold.
                activeSegmentIndex = navSegment;
                lineIndex = navLineIndex;
                along = rawAlong;
                rawAlong = -1.0;
            }
        } else if (focusLine != null && focusDist <= 1000.0) {
            // The named line is preferred within 1 km; otherwise the focus file's nearest line
            // stands in for it.
            if (namedLine != null && namedDist <= 1000.0) {
                focusLine = namedLine;
                focusAlong = namedAlong;
            } else {
                namedLineIndex = focusLineIndex;
                namedSegment = focusSegment;
                namedDist = focusDist;
            }
            boolean sameLine = focusFile.fileName.equals(this.activeFileName) && namedLineIndex == activeLineIndex;
            double last;
            if (sameLine && (last = lastSeenDist) >= 0.0 && focusAlong < last - 30.0 && !shouldForceRelock()) {
                along = lastSeenDist;
            } else {
                holdCount = 0;
                activeSegmentIndex = namedSegment;
                // Moving to another line forgets the previous position so direction and hold start
                // fresh.
                if (!sameLine) {
                    lastSeenDist = -1.0;
                }
                along = focusAlong;
                focusAlong = -1.0;
            }
            lineIndex = namedLineIndex;
            file = focusFile;
            lineDist = namedDist;
            rawAlong = focusAlong;
            line = focusLine;
        } else {
            String current = this.activeFileName;
            // Sticky active line: it stays while within 1 km unless the overall best is over 30 m
            // closer while the active one is over 50 m away, or the best is a route within 5 m of
            // an active track.
            if (current != null && activeFile != null && activeDist <= 1000.0) {
                choose: {
                    // When the overall best is the active line itself, the backward hold applies
                    // as above.
                    if (bestFile != null && bestFile.fileName.equals(current) && lineIndex == activeLineIndex) {
                        double last = lastSeenDist;
                        if (last >= 0.0 && bestAlong < last - 30.0 && !shouldForceRelock()) {
                            along = lastSeenDist;
                            bestFile = activeFile;
                            break choose;
                        }
                        holdCount = 0;
                        activeSegmentIndex = bestSegment;
                    } else {
                        boolean muchCloser = bestFile != null && bestDist < activeDist - 30.0 && activeDist > 50.0;
                        boolean routePreferred = bestLine != null && activeLine != null && bestLine.isRoute
                                && !activeLine.isRoute && bestDist <= activeDist + 5.0;
                        if (!muchCloser && !routePreferred) {
                            activeSegmentIndex = activeSegment;
                            bestFile = activeFile;
                            bestAlong = -1.0;
                            break choose;
                        }
                        activeSegmentIndex = bestSegment;
                        lastSeenDist = -1.0;
                        holdCount = 0;
                    }
                    currentLineIndex = lineIndex;
                    activeLine = bestLine;
                    along = bestAlong;
                    bestAlong = -1.0;
                    activeDist = bestDist;
                }
                file = bestFile;
                line = activeLine;
                lineDist = activeDist;
                rawAlong = bestAlong;
                lineIndex = currentLineIndex;
            } else {
                // No active line to keep: latch the overall nearest, or nothing when no line
                // projected at all.
                if (bestFile != null) {
                    activeSegmentIndex = bestSegment;
                    lastSeenDist = -1.0;
                    holdCount = 0;
                    file = bestFile;
                    lineDist = bestDist;
                    line = bestLine;
                    along = bestAlong;
                } else {
                    along = 0.0;
                    file = null;
                    line = null;
                    lineIndex = -1;
                    lineDist = Double.MAX_VALUE;
                }
                rawAlong = -1.0;
            }
        }
        // Publishes for navigating files at any distance, otherwise only within 1 km of the line.
        boolean navigating = file != null && file.navigating;
        if (file != null && (navigating || !(lineDist > 1000.0))) {
            int direction;
            if (navigating) {
                travelDirection = 1;
                direction = 1;
            } else {
                // Non-navigating direction follows the change in along on the same line with a 1 m
                // dead band; 500 to 503 m sets +1, 500 to 499.5 keeps the previous direction, and
                // a new line starts at +1.
                if (file.fileName.equals(this.activeFileName) && lineIndex == activeLineIndex) {
                    double last = lastSeenDist;
                    if (last >= 0.0) {
                        double delta = along - last;
                        if (delta > 1.0) {
                            travelDirection = 1;
                        } else if (delta < -1.0) {
                            travelDirection = -1;
                        }
                    } else {
                        travelDirection = 1;
                    }
                } else {
                    travelDirection = 1;
                }
                direction = travelDirection;
            }
            // Latching a different line resets the stale-snap counter and the off-route estimator.
            if (!file.fileName.equals(this.activeFileName) || lineIndex != activeLineIndex) {
                staleSnapCount = 0;
                fvalRouteEstimator.reset();
                Log.d("GpxProgress",
                        new StringBuilder("Active line latched: '").append(line != null ? line.name : "?").append("' (")
                        .append(line != null && line.isRoute ? "route" : "track").append(file.navigating ? ", nav" : "")
                        .append(") dist=").append((int) lineDist).append("m file='").append(file.displayName).append("'")
                        .toString());
            }
            this.activeFileName = file.fileName;
            activeLineIndex = lineIndex;
            activeSectionName = line != null ? line.name : null;
            lastSeenDist = along;
            // The rejoin hint and the active TrackLine are refreshed before the derived values are
            // computed.
            updateRejoinHint(file, lineIndex, along);
            storeActiveLine(file, line, along, lineDist, direction);
            // Remaining distance covers the rest of this line and every whole line of its
            // connected chain.
            double lineRemaining = Math.max(0.0, line.length - along);
            int lastLine = lastConnectedLine(file, lineIndex);
            int nextLine = lineIndex + 1;
            double fileRemaining = lineRemaining;
            for (int k = nextLine; k <= lastLine; k++) {
                fileRemaining += ((TrackSegment) file.lines.get(k)).length;
            }
            // The target is the end point of the last connected line.
            List lastPoints = ((TrackSegment) file.lines.get(lastLine)).points;
            if (!lastPoints.isEmpty()) {
                GpxPoint end = (GpxPoint) lastPoints.get(lastPoints.size() - 1);
                targetLat = end.getLat();
                targetLon = end.getLon();
            } else {
                targetLat = Double.NaN;
                targetLon = Double.NaN;
            }
            RoutePosition position;
            // A position is kept only for routes; getRemainingViaPoints and getActiveRouteIndex
            // depend on it.
            if (line.isRoute) {
                position = new RoutePosition(file, lineIndex, lastLine, along);
            } else {
                position = null;
            }
            activeRoutePosition = position;
            // Local remaining times from the precomputed time profile, before server scaling and
            // smoothing.
            long lineTime = lineRemainingTime(line, along, activeSegmentIndex);
            long fileTime = fileRemainingTime(file, lineIndex, lastLine, along, activeSegmentIndex, fileRemaining);
            boolean viaFinish;
            double viaDistKm;
            String viaName;
            GpxPoint viaPoint;
            findVia: {
                // Via points are sorted by line and along, so the first one ahead on this or a
                // later connected line is the next one.
                if (!file.viaPoints.isEmpty()) {
                    for (PointOfInterest via : (List<PointOfInterest>) file.viaPoints) {
                        int viaLine = via.lineIndex;
                        if (viaLine != lineIndex) {
                            if (viaLine <= lineIndex || viaLine > lastLine) {
                                continue;
                            }
                            // Distance to a via on a later line: the rest of this line, whole
                            // lines in between and its along; it is a finish only on the file's
                            // last line within 50 m of its end.
                            double dist = line.length - along;
                            int targetLine;
                            while (true) {
                                targetLine = via.lineIndex;
                                if (nextLine >= targetLine) {
                                    break;
                                }
                                dist += ((TrackSegment) file.lines.get(nextLine)).length;
                                nextLine++;
                            }
                            double total = dist + via.along;
                            viaName = via.name;
                            viaDistKm = total / 1000.0;
                            viaPoint = via.point;
                            viaFinish = targetLine == file.lines.size() - 1
                                    && ((TrackSegment) file.lines.get(via.lineIndex)).length - via.along <= 50.0;
                        } else {
                            double viaAlong = via.along;
                            if (!(viaAlong > along)) {
                                continue;
                            }
                            viaName = via.name;
                            viaDistKm = (viaAlong - along) / 1000.0;
                            viaPoint = via.point;
                            // On the same line a via counts as the finish within 50 m of the line
                            // end.
                            viaFinish = line.length - viaAlong <= 50.0;
                        }
                        break findVia;
                    }
                }
                viaDistKm = 0.0;
                viaFinish = false;
                viaName = null;
                viaPoint = null;
            }
            AlertCollection alerts = findUpcomingWaypoints(file, lineIndex, lastLine, along);
            PoiMatch firstWaypoint = alerts.firstWaypoint;
            String waypointName = null;
            String waypointSymbol = null;
            double waypointDistKm = 0.0;
            boolean waypointFinish = false;
            String waypointDescription = null;
            double waypointLat = Double.NaN;
            double waypointLon = Double.NaN;
            boolean waypointObjective = false;
            int waypointOrder = 1000;
            long waypointTime = -1L;
            boolean waypointHighlighted = false;
            if (firstWaypoint != null) {
                waypointName = firstWaypoint.waypoint.getName();
                waypointSymbol = firstWaypoint.waypoint.getDescription();
                waypointHighlighted = firstWaypoint.waypoint.isHighlighted();
                waypointOrder = firstWaypoint.waypoint.getThreshold();
                waypointDescription = firstWaypoint.waypoint.getLabel();
                waypointLat = firstWaypoint.waypoint.getLatitude();
                waypointLon = firstWaypoint.waypoint.getLongitude();
                waypointDistKm = alerts.firstWaypointDist / 1000.0;
                waypointFinish = alerts.firstWaypointFinish;
                // Raw time to the waypoint from the line timing; negative means unknown.
                waypointTime = timeToMatch(file, lineIndex, along, activeSegmentIndex, firstWaypoint);
                waypointObjective = firstWaypoint.waypoint.isSelected();
            }
            PoiMatch firstObjective = alerts.firstObjective;
            double objectiveLat = Double.NaN;
            double objectiveLon = Double.NaN;
            String objectiveSymbol = null;
            double objectiveDistKm = 0.0;
            long objectiveTime = -1L;
            String objectiveName = null;
            if (firstObjective != null) {
                objectiveName = firstObjective.waypoint.getName();
                objectiveSymbol = firstObjective.waypoint.getDescription();
                objectiveLat = firstObjective.waypoint.getLatitude();
                objectiveLon = firstObjective.waypoint.getLongitude();
                objectiveDistKm = alerts.firstObjectiveDist / 1000.0;
                objectiveTime = timeToMatch(file, lineIndex, along, activeSegmentIndex, firstObjective);
            }
            // The first entries reuse the times already computed; later ones are computed one by
            // one.
            long[] objectiveTimes = new long[alerts.objectives.size()];
            for (int k = 0; k < alerts.objectives.size(); k++) {
                objectiveTimes[k] = k == 0 ? objectiveTime
                        : timeToMatch(file, lineIndex, along, activeSegmentIndex, (PoiMatch) alerts.objectives.get(k));
            }
            long[] waypointTimes = new long[alerts.waypoints.size()];
            for (int k = 0; k < alerts.waypoints.size(); k++) {
                waypointTimes[k] = k == 0 ? waypointTime
                        : timeToMatch(file, lineIndex, along, activeSegmentIndex, (PoiMatch) alerts.waypoints.get(k));
            }
            List upcoming = new ArrayList<>();
            long maneuverTime = -1L;
            double maneuverDistKm = 0.0;
            double laneDistKm = 0.0;
            double nextManeuverDistKm = 0.0;
            String maneuver = null;
            String streetName = null;
            String streetRef = null;
            String destination = null;
            String destinationRef = null;
            String exitRef = null;
            String exitName = null;
            String toward = null;
            List lanes = null;
            String laneManeuver = null;
            String nextManeuver = null;
            boolean motorway = false;
            boolean ramp = false;
            boolean fork = false;
            // Instructions are sorted by line and along; alternates and anything behind the
            // position are skipped.
            if (!file.instructions.isEmpty()) {
                int counted = 0;
                boolean lanesFound = false;
                double firstDist = -1.0;
                for (InstructionMatch match : (List<InstructionMatch>) file.instructions) {
                    double dist = distanceAhead(file, lineIndex, lastLine, along, match.lineIndex, match.along);
                    if (!(dist < 0.0) && !match.instruction.hasAlternate()) {
                        boolean minor = TurnFilter.isSlightTurn(match.instruction);
                        // Lane guidance comes from the first instruction ahead even if it is a
                        // slight turn.
                        if (!lanesFound) {
                            lanes = match.instruction.getSubSteps();
                            laneManeuver = match.instruction.getInstruction();
                            laneDistKm = dist / 1000.0;
                            lanesFound = true;
                        }
                        // Slight turns are not announced; the first two others become the maneuver
                        // and the next maneuver, whose distance is measured from the first.
                        if (!minor) {
                            if (counted == 0) {
                                maneuver = match.instruction.getInstruction();
                                maneuverDistKm = dist / 1000.0;
                                double currentSpeed = smoothedSpeed;
                                // Time to the maneuver uses smoothed speed only at 1 m/s or more;
                                // 300 m at 15 m/s gives 20 s.
                                if (currentSpeed >= 1.0) {
                                    maneuverTime = (long) (dist / currentSpeed);
                                }
                                streetName = match.instruction.getName();
                                streetRef = match.instruction.getRef();
                                destination = match.instruction.getDestination();
                                destinationRef = match.instruction.getTowards();
                                exitRef = match.instruction.getNote();
                                exitName = match.instruction.getExitName();
                                toward = match.instruction.getDestination();
                                motorway = match.instruction.isMotorway();
                                ramp = match.instruction.isHighwayRamp();
                                fork = match.instruction.isFork();
                                firstDist = dist;
                            } else if (counted == 1) {
                                nextManeuver = match.instruction.getInstruction();
                                nextManeuverDistKm = (dist - firstDist) / 1000.0;
                            }
                            if (counted < 2) {
                                upcoming.add(match.instruction);
                            }
                            if (++counted >= 2) {
                                break;
                            }
                        }
                    }
                }
            }
            double overlayFinishKm = 0.0;
            boolean overlayFinish = false;
            boolean overlayHasInstruction = false;
            // Instructions supplied for a plain track shown as a navigation overlay.
            if (maneuver == null && overlayPoints != null && line.points == overlayPoints && !line.isRoute
                    && !file.navigating) {
                List instructions = overlayInstructions;
                if (instructions != null) {
                    double[] dists = overlayInstructionDists;
                    if (dists != null && dists.length == instructions.size() && direction == overlayDirection) {
                        String overlayFile = overlayFileName;
                        if (overlayFile == null || overlayFile.equals(file.fileName)) {
                            double moved = along - overlayStartDist;
                            int dir = overlayDirection;
                            // The overlay counts only while the position is no more than 100 m
                            // behind its start in the overlay direction.
                            if (dir * moved >= -100.0) {
                                int counted = 0;
                                double firstDist = -1.0;
                                for (int k = 0; k < overlayInstructions.size(); k++) {
                                    // Distance ahead in the overlay direction; along 900, an
                                    // instruction at 700 and direction -1 give 200 m ahead.
                                    double ahead = (overlayInstructionDists[k] - along) * dir;
                                    if (!(ahead <= 0.0)) {
                                        RouteInstruction instruction = (RouteInstruction) overlayInstructions.get(k);
                                        if (instruction != null && !TurnFilter.isSlightTurn(instruction) && !instruction.hasAlternate()) {
                                            if (counted == 0) {
                                                maneuver = instruction.getInstruction();
                                                maneuverDistKm = ahead / 1000.0;
                                                double currentSpeed = smoothedSpeed;
                                                if (currentSpeed >= 1.0) {
                                                    maneuverTime = (long) (ahead / currentSpeed);
                                                }
                                                ramp = instruction.isHighwayRamp();
                                                fork = instruction.isFork();
                                                firstDist = ahead;
                                                overlayHasInstruction = true;
                                            } else if (counted == 1) {
                                                nextManeuver = instruction.getInstruction();
                                                nextManeuverDistKm = (ahead - firstDist) / 1000.0;
                                            }
                                            if (counted < 2) {
                                                upcoming.add(instruction);
                                            }
                                            if (++counted >= 2) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                double toEnd;
                                // With no instruction ahead, a finish is reported when the overlay
                                // end is at least 50 m ahead.
                                if (!overlayHasInstruction && (toEnd = (overlayEndDist - along) * dir) >= 50.0) {
                                    overlayFinishKm = toEnd / 1000.0;
                                    overlayFinish = true;
                                }
                            }
                        }
                    }
                }
            }
            // Navigating with no maneuver falls back to the route end as the maneuver.
            if (maneuver == null && navigating && fileRemaining > 0.0) {
                maneuverDistKm = fileRemaining / 1000.0;
                double currentSpeed = smoothedSpeed;
                maneuver = "Route Destination";
                if (currentSpeed >= 1.0) {
                    maneuverTime = (long) (fileRemaining / currentSpeed);
                }
            }
            // The route name listener gets up to five instructions ahead on the connected lines,
            // leaving out ones both alternate and final, only when the first instruction ahead
            // changes.
            if (routeNameListener != null && !file.instructions.isEmpty()) {
                List ahead = null;
                int count = 0;
                RouteInstruction next = null;
                for (InstructionMatch match : (List<InstructionMatch>) file.instructions) {
                    int matchLine = match.lineIndex;
                    if (matchLine == lineIndex && match.along > along || matchLine > lineIndex && matchLine <= lastLine) {
                        if (next == null) {
                            next = match.instruction;
                        }
                        if (!match.instruction.hasAlternate() || !match.instruction.isFinal()) {
                            if (ahead == null) {
                                ahead = new ArrayList<>(5);
                            }
                            ahead.add(match.instruction);
                            count++;
                            if (count >= 5) {
                                break;
                            }
                        }
                    }
                }
                // Compared by identity; a new first instruction triggers one post with the list
                // built here.
                if (next != null && next != lastUpcomingInstruction) {
                    lastUpcomingInstruction = next;
                    if (ahead != null && !ahead.isEmpty()) {
                        String fileName = file.fileName;
                        RouteNameListener listener = routeNameListener;
                        List instructions = ahead;
                        mainHandler.post(() -> listener.onUpcomingInstructions(fileName, instructions));
                    }
                }
            }
            // The server ETA factor is applied before smoothing, so the smoothed values track
            // scaled times.
            List events = upcomingEvents(file, lineIndex, along);
            double scale = etaScale(file, line, fileRemaining, fileTime);
            if (scale != 1.0) {
                lineTime = scaleTime(lineTime, scale);
                fileTime = scaleTime(fileTime, scale);
                waypointTime = scaleTime(waypointTime, scale);
                objectiveTime = scaleTime(objectiveTime, scale);
            }
            smoothedTrackRemaining = smooth(lineTime, smoothedTrackRemaining);
            smoothedRouteRemaining = smooth(fileTime, smoothedRouteRemaining);
            PoiMatch waypointAnchor = alerts.firstWaypoint;
            // A new first waypoint or objective restarts its smoothed time, so the old target's
            // value never blends into the new one.
            if (waypointAnchor != lastWaypointAnchor) {
                lastWaypointAnchor = waypointAnchor;
                smoothedWaypointTime = -1.0;
            }
            PoiMatch objectiveAnchor = alerts.firstObjective;
            if (objectiveAnchor != lastObjectiveAnchor) {
                lastObjectiveAnchor = objectiveAnchor;
                smoothedObjectiveTime = -1.0;
            }
            // An unknown raw time clears the smoothed value instead of keeping a stale one.
            if (waypointTime >= 0L) {
                smoothedWaypointTime = smooth(waypointTime, smoothedWaypointTime);
            } else {
                smoothedWaypointTime = -1.0;
            }
            if (objectiveTime >= 0L) {
                smoothedObjectiveTime = smooth(objectiveTime, smoothedObjectiveTime);
            } else {
                smoothedObjectiveTime = -1.0;
            }
            long now = System.currentTimeMillis();
            List objectiveInfos = new ArrayList<>(alerts.objectives.size());
            // Objectives after the first are smoothed per match; the first reuses
            // smoothedObjectiveTime.
            IdentityHashMap newObjectiveSmoothers = new IdentityHashMap<>();
            for (int k = 0; k < alerts.objectives.size(); k++) {
                PoiMatch match = (PoiMatch) alerts.objectives.get(k);
                long eta;
                if (k == 0) {
                    double smoothed = smoothedObjectiveTime;
                    if (smoothed >= 0.0) {
                        eta = Math.round(smoothed);
                    } else {
                        eta = -1L;
                    }
                } else if (objectiveTimes[k] >= 0L) {
                    Double previous = (Double) objectiveSmoothers.get(match);
                    double smoothed = smooth(scaleTime(objectiveTimes[k], scale), previous == null ? -1.0 : previous.doubleValue());
                    newObjectiveSmoothers.put(match, smoothed);
                    eta = Math.round(smoothed);
                } else {
                    eta = -1L;
                }
                // Stops before the objective, excluding its own, are added after smoothing.
                long withStops = addStopTime(eta, stopTimeBefore(file, lineIndex, lastLine, along,
                        (Double) alerts.objectiveDists.get(k), match.waypoint));
                objectiveInfos.add(new ObjectiveInfo(match.waypoint.getName(), match.waypoint.getDescription(),
                        ((Double) alerts.objectiveDists.get(k)).doubleValue() / 1000.0, withStops,
                        match.waypoint.getLatitude(), match.waypoint.getLongitude(), k == 0 && waypointObjective,
                        poiTimeOfDay(match.waypoint, withStops, now)));
            }
            // Replacing the map's contents drops smoothers for matches no longer listed.
            objectiveSmoothers.clear();
            objectiveSmoothers.putAll(newObjectiveSmoothers);
            List waypointInfos = new ArrayList<>(alerts.waypoints.size());
            IdentityHashMap newWaypointSmoothers = new IdentityHashMap<>();
            for (int k = 0; k < alerts.waypoints.size(); k++) {
                PoiMatch match = (PoiMatch) alerts.waypoints.get(k);
                long eta;
                if (k == 0) {
                    double smoothed = smoothedWaypointTime;
                    eta = smoothed >= 0.0 ? Math.round(smoothed) : -1L;
                } else if (waypointTimes[k] >= 0L) {
                    Double previous = (Double) waypointSmoothers.get(match);
                    double raw = scaleTime(waypointTimes[k], scale);
                    double previousValue;
                    if (previous == null) {
                        previousValue = -1.0;
                    } else {
                        previousValue = previous;
                    }
                    double smoothed = smooth(raw, previousValue);
                    newWaypointSmoothers.put(match, smoothed);
                    eta = Math.round(smoothed);
                } else {
                    eta = -1L;
                }
                long withStops = addStopTime(eta, stopTimeBefore(file, lineIndex, lastLine, along,
                        (Double) alerts.waypointDists.get(k), match.waypoint));
                waypointInfos.add(new WaypointInfo(match.waypoint.getName(), match.waypoint.getDescription(),
                        ((Double) alerts.waypointDists.get(k)).doubleValue() / 1000.0, withStops,
                        match.waypoint.getLatitude(), match.waypoint.getLongitude(), match.waypoint.isSelected(),
                        ((Boolean) alerts.waypointFinishFlags.get(k)).booleanValue(),
                        poiTimeOfDay(match.waypoint, withStops, now)));
            }
            waypointSmoothers.clear();
            waypointSmoothers.putAll(newWaypointSmoothers);
            // ETA for every waypoint ahead: listed waypoints reuse their smoothed values, others
            // get raw scaled times plus stops.
            IdentityHashMap etaByWaypoint = new IdentityHashMap<>();
            for (int k = 0; k < alerts.waypoints.size(); k++) {
                etaByWaypoint.put(((PoiMatch) alerts.waypoints.get(k)).waypoint,
                        new EtaSample(((WaypointInfo) waypointInfos.get(k)).distanceKm,
                                ((WaypointInfo) waypointInfos.get(k)).etaSec));
            }
            // Waypoints already present are skipped, so for repeated passes only the first one
            // ahead is stored.
            for (PoiMatch match : (List<PoiMatch>) file.poiMatches) {
                if (etaByWaypoint.containsKey(match.waypoint)) {
                    continue;
                }
                double dist = distanceToMatch(file, lineIndex, lastLine, along, match);
                if (dist < 0.0) {
                    continue;
                }
                long eta = addStopTime(scaleTime(timeToMatch(file, lineIndex, along, activeSegmentIndex, match), scale),
                        stopTimeBefore(file, lineIndex, lastLine, along, dist, match.waypoint));
                etaByWaypoint.put(match.waypoint, new EtaSample(dist / 1000.0, eta));
            }
            if (maneuverTime >= 0L) {
                this.smoothedNextEta = smooth(maneuverTime, this.smoothedNextEta);
            } else {
                this.smoothedNextEta = -1.0;
            }
            // Stops within the last 50 m of the line or chain are left out of its remaining ETA.
            long lineEta = addStopTime(Math.round(smoothedTrackRemaining),
                    stopTimeBefore(file, lineIndex, lastLine, along, lineRemaining - 50.0, null));
            long fileEta = addStopTime(Math.round(smoothedRouteRemaining),
                    stopTimeBefore(file, lineIndex, lastLine, along, fileRemaining - 50.0, null));
            long waypointEta;
            if (!waypointInfos.isEmpty()) {
                waypointEta = ((WaypointInfo) waypointInfos.get(0)).etaSec;
            } else {
                double smoothed = smoothedWaypointTime;
                waypointEta = smoothed >= 0.0 ? Math.round(smoothed) : -1L;
            }
            long objectiveEta;
            if (!objectiveInfos.isEmpty()) {
                objectiveEta = ((ObjectiveInfo) objectiveInfos.get(0)).etaSec;
            } else {
                double smoothed = smoothedObjectiveTime;
                objectiveEta = smoothed >= 0.0 ? Math.round(smoothed) : -1L;
            }
            double nextEta = this.smoothedNextEta;
            long maneuverEta = nextEta >= 0.0 ? Math.round(nextEta) : -1L;
            String previousManeuver = this.lastManeuverName;
            // Null-aware comparison: changed when exactly one is null or the texts differ.
            boolean maneuverChanged = !((maneuver == null) == (previousManeuver == null)
                    && (maneuver == null || maneuver.equals(previousManeuver)));
            long nowMs = System.currentTimeMillis();
            // Unchanged maneuvers are published at most every 2 s.
            if (!maneuverChanged && !forceEmit && nowMs - lastSnapshotMs < 2000L) {
                // Skipping here keeps the smoothing state already updated but publishes nothing.
                return;
            }
            lastSnapshotMs = nowMs;
            this.lastManeuverName = maneuver;
            boolean multiLine = file.lines.size() > 1;
            ProgressSnapshot snapshot = new ProgressSnapshot(true, file.displayName, line.name, line.isRoute,
                    lineRemaining / 1000.0, lineEta, fileRemaining / 1000.0, fileEta, multiLine, waypointName,
                    waypointSymbol, waypointDistKm, waypointEta, events, maneuver, maneuverDistKm, maneuverEta, upcoming);
            snapshot.waypointHighlighted = waypointHighlighted;
            snapshot.waypointOrder = waypointOrder;
            snapshot.waypointDescription = waypointDescription;
            snapshot.waypointLat = waypointLat;
            snapshot.waypointLon = waypointLon;
            snapshot.waypointIsFinish = waypointFinish;
            snapshot.objectiveName = objectiveName;
            snapshot.objectiveSymbol = objectiveSymbol;
            snapshot.objectiveDistKm = objectiveDistKm;
            snapshot.objectiveTimeSec = objectiveEta;
            snapshot.objectiveLat = objectiveLat;
            snapshot.objectiveLon = objectiveLon;
            snapshot.waypointIsObjective = waypointObjective;
            snapshot.objectives = objectiveInfos;
            snapshot.waypoints = waypointInfos;
            snapshot.etaByWaypoint = etaByWaypoint;
            snapshot.navigating = file.navigating;
            snapshot.fileKey = file.fileName;
            snapshot.lineLengthKm = line.length / 1000.0;
            snapshot.routeIndex = line.isRoute ? line.routeIndex : -1;
            snapshot.trackIndex = line.trackIndex;
            snapshot.segmentIndex = line.segmentIndex;
            snapshot.reversed = line.reversed;
            snapshot.pointCount = line.points.size();
            // Snap fields describe the held or accepted position on the line.
            if (along >= 0.0 && line.points.size() >= 2) {
                double[] location = locationAt(line, along);
                if (location != null) {
                    snapshot.snapLat = location[0];
                    snapshot.snapLon = location[1];
                    snapshot.snapSegment = segmentIndexFor(line.distances, along);
                    snapshot.snapDistance = along;
                }
            }
            snapshot.overlayHasInstruction = overlayHasInstruction;
            snapshot.overlayFinishAhead = overlayFinish;
            snapshot.overlayFinishDistKm = overlayFinishKm;
            snapshot.viaPointName = viaName;
            snapshot.viaPointDistKm = viaDistKm;
            snapshot.viaPoint = viaPoint;
            snapshot.viaPointIsFinish = viaFinish;
            double distanceToLine = snapshot.distanceToLine = lineDist;
            snapshot.nearestDistance = bestDist;
            snapshot.streetName = streetName;
            snapshot.streetRef = streetRef;
            snapshot.destination = destination;
            snapshot.destinationRef = destinationRef;
            snapshot.exitRef = exitRef;
            snapshot.exitName = exitName;
            snapshot.toward = toward;
            snapshot.motorway = motorway;
            snapshot.ramp = ramp;
            snapshot.fork = fork;
            snapshot.lanes = lanes;
            snapshot.laneManeuver = laneManeuver;
            snapshot.laneDistKm = laneDistKm;
            snapshot.nextManeuver = nextManeuver;
            snapshot.nextManeuverDistKm = nextManeuverDistKm;
            // rawAlong holds the unheld projection when the position was held and -1 otherwise;
            // the estimator uses the raw projection when there is one.
            if (!(rawAlong >= 0.0)) {
                rawAlong = along;
            }
            double sideOffset;
            // Lateral offset of the location against the line direction around that point, from
            // locations 15 m before and after it.
            if (rawAlong >= 0.0 && line.points.size() >= 2) {
                double[] location = locationAt(line, rawAlong);
                if (location != null) {
                    snapshot.estimatorLat = location[0];
                    snapshot.estimatorLon = location[1];
                    double[] before = locationAt(line, Math.max(0.0, rawAlong - 15.0));
                    double[] after = locationAt(line, Math.min(line.length, rawAlong + 15.0));
                    if (before != null && after != null) {
                        sideOffset = TrailBrainEstimator.lateralOffset(before[0], before[1], location[0], location[1],
                                after[0], after[1], direction, lat, lon, lastBearing);
                    } else {
                        sideOffset = Double.NaN;
                    }
                } else {
                    sideOffset = Double.NaN;
                }
            } else {
                sideOffset = Double.NaN;
            }
            // The off-route decision combines distance to the line, accuracy and lateral offset.
            snapshot.offRoute = fvalRouteEstimator.update(distanceToLine, lastAccuracy, sideOffset);
            if (line.points.size() >= 2) {
                // The hint segment, clamped to the line, gives the local line bearing.
                int segment = activeSegmentIndex;
                if (segment < 0) {
                    segment = 0;
                }
                if (segment >= line.points.size() - 1) {
                    segment = line.points.size() - 2;
                }
                snapshot.segmentBearing = segmentBearing((GpxPoint) line.points.get(segment),
                        (GpxPoint) line.points.get(segment + 1));
                snapshot.bearingSegment = segment;
            }
            snapshot.nearbyEvents = nearbyEvents(file, lineIndex, along, 3);
            // fileDistance is the position measured from the start of the file.
            if (lineIndex >= 0) {
                double[] starts = file.lineStarts;
                if (lineIndex < starts.length) {
                    snapshot.fileDistance = starts[lineIndex] + Math.max(0.0, along);
                }
            }
            snapshot.speedLimit = speedLimitAhead(file, lineIndex, along);
            snapshot.camera = cameraAhead(file, lineIndex, along);
            snapshot.hasCameras = file.hasCameraData();
            snapshot.needsSpeedLimits = file.needsSpeedLimits();
            lastEmitMs = SystemClock.elapsedRealtime();
            publish(snapshot);
            return;
        }
        // Keep the last snapshot for up to 4 s before reporting "no active line".
        if (lastEmitMs == 0L || SystemClock.elapsedRealtime() - lastEmitMs >= 4000L) {
            this.activeFileName = null;
            activeLineIndex = -1;
            activeSectionName = null;
            activeSegmentIndex = -1;
            lastSeenDist = -1.0;
            travelDirection = 1;
            holdCount = 0;
            staleSnapCount = 0;
            this.lastManeuverName = null;
            lastSnapshotMs = 0L;
            smoothedTrackRemaining = -1.0;
            smoothedRouteRemaining = -1.0;
            smoothedWaypointTime = -1.0;
            smoothedObjectiveTime = -1.0;
            objectiveSmoothers.clear();
            waypointSmoothers.clear();
            this.smoothedNextEta = -1.0;
            fvalRouteEstimator.reset();
            clearActiveTrackLine();
            publish(ProgressSnapshot.empty());
        }
    }

    public final long fileRemainingTime(TrackFile file, int lineIndex, int lastLine, double along, int segment,
            double remaining) {
        // Remaining time on the current line plus the full time of every later connected line; -1
        // when the current line has no usable segment.
        long lineTime = lineRemainingTime((TrackSegment) file.lines.get(lineIndex), along, segment);
        if (lineTime < 0L) {
            return -1L;
        }
        double total = lineTime;
        while (++lineIndex <= lastLine) {
            total += ((TrackSegment) file.lines.get(lineIndex)).totalTime;
        }
        return (long) total;
    }

    public final long lineRemainingTime(TrackSegment line, double along, int segment) {
        // Total line time minus elapsed time at the position, computed as in timeAt on the clamped
        // segment; total 600 s and elapsed 130 s leave 470 s. Negative results floor at 0, and -1
        // means no segment.
        if (line.points.size() >= 2 && segment >= 0) {
            int index = Math.min(segment, line.speeds.length - 1);
            double[] distances = line.distances;
            double start = distances[index];
            double span = distances[index + 1] - start;
            double fraction = Math.max(0.0, Math.min(1.0, span > 0.0 ? (along - start) / span : 0.0));
            double segmentTime = span > 0.0 ? span / line.speeds[index] : 0.0;
            double elapsed = line.times[index] + fraction * segmentTime;
            double remaining = line.totalTime - elapsed;
            return (long) (!(remaining < 0.0) ? remaining : 0.0);
        }
        return -1L;
    }

    public final long timeToMatch(TrackFile file, int lineIndex, double along, int segment, PoiMatch match) {
        // Same line: the time difference between the match and the position, 0 when the match is
        // behind. Later line: remaining time here, whole times of lines between, and elapsed time
        // to the match on its line.
        if (match.lineIndex == lineIndex) {
            if (match.along - along <= 0.0) {
                return 0L;
            }
            TrackSegment line = (TrackSegment) file.lines.get(lineIndex);
            int matchSegment = segmentIndexAt(line, match.along);
            return (long) Math.max(0.0, timeAt(line, match.along, matchSegment)
                    - timeAt(line, along, Math.min(segment, line.speeds.length - 1)));
        }
        long lineTime = lineRemainingTime((TrackSegment) file.lines.get(lineIndex), along, segment);
        if (lineTime < 0L) {
            return -1L;
        }
        double total = lineTime;
        int matchLine;
        List lines;
        while (true) {
            lineIndex++;
            matchLine = match.lineIndex;
            lines = file.lines;
            if (lineIndex >= matchLine) {
                break;
            }
            total += ((TrackSegment) lines.get(lineIndex)).totalTime;
        }
        TrackSegment line = (TrackSegment) lines.get(matchLine);
        int matchSegment = segmentIndexAt(line, match.along);
        return (long) (total + timeAt(line, match.along, matchSegment));
    }

    /** Posts the snapshot to the listener on the main thread; skipped while a post is still pending. */
    public final void publish(ProgressSnapshot snapshot) {
        // An invalid snapshot also clears the route position, even when no listener is set.
        if (snapshot != null && !snapshot.valid) {
            activeRoutePosition = null;
        }
        // Coalescing: while a post is pending newer snapshots are dropped, not queued; the next
        // location produces a fresh one.
        if (progressListener == null || snapshotPending) {
            return;
        }
        snapshotPending = true;
        mainHandler.post(() -> {
            try {
                ProgressListener listener = progressListener;
                if (listener != null) {
                    listener.onSnapshotUpdate(snapshot);
                }
            } finally {
                snapshotPending = false;
            }
        });
    }

    /** Projects the route instructions onto their route lines and fills in their helper points. */
    public final List matchInstructions(GpxFile gpxFile, List lines) {
        List matches = new ArrayList<>();
        // Line indices for routes mirror rebuildTrackData: all visible track segments with two or
        // more points come first, then eligible routes in order.
        int trackLineCount = 0;
        for (GpxTrack track : gpxFile.getTracks()) {
            if (!track.isVisible()) {
                continue;
            }
            for (List segment : track.getSegments()) {
                if (segment.size() >= 2) {
                    trackLineCount++;
                }
            }
        }
        int routeOrdinal = 0;
        for (int r = 0; r < gpxFile.getRoutes().size(); r++) {
            GpxRoute route = gpxFile.getRoutes().get(r);
            if (route.isVisible() && route.hasCalculatedRoute() && route.getCalculatedPoints().size() >= 2) {
                if (route.hasInstructions()) {
                    // A route's line index is the track line count plus its ordinal among visible
                    // calculated routes with two or more points.
                    int lineIdx = trackLineCount + routeOrdinal;
                    if (lineIdx < lines.size() && ((TrackSegment) lines.get(lineIdx)).isRoute) {
                        TrackSegment line = (TrackSegment) lines.get(lineIdx);
                        List instructions = route.getInstructionPoints();
                        // All projections are done first so each instruction can look at where the
                        // next one lies.
                        double[][] projections = new double[instructions.size()][];
                        for (int k = 0; k < instructions.size(); k++) {
                            RouteInstruction instruction = (RouteInstruction) instructions.get(k);
                            // The instruction's start and end offsets are passed as the
                            // coordinates to project, without a hint.
                            projections[k] = project(instruction.getStartOffset(), instruction.getEndOffset(), line, -1);
                        }
                        for (int k = 0; k < instructions.size(); k++) {
                            RouteInstruction instruction = (RouteInstruction) instructions.get(k);
                            double[] proj = projections[k];
                            if (proj != null) {
                                // Roundabouts without an angle get one from the line geometry
                                // around the projection.
                                if (instruction.getTurnType() == RouteInstruction.TurnType.ROUNDABOUT
                                        && !instruction.hasDistance()) {
                                    double angle = roundaboutAngle(line, proj[0]);
                                    if (!Double.isNaN(angle)) {
                                        instruction.setDistance(angle);
                                    }
                                }
                                if (!instruction.hasLocation()) {
                                    double at = proj[0];
                                    // Helper points where missing: location 25 m before,
                                    // from-location 150 m before and via-location 15 m after, each
                                    // only if it fits on the line.
                                    if (at >= 25.0) {
                                        double[] location = locationAt(line, at - 25.0);
                                        if (location != null) {
                                            instruction.setLocation(location[0], location[1]);
                                        }
                                    }
                                }
                                if (!instruction.hasFromLocation()) {
                                    double at = proj[0];
                                    if (at >= 150.0) {
                                        double[] location = locationAt(line, at - 150.0);
                                        if (location != null) {
                                            instruction.setFromLocation(location[0], location[1]);
                                        }
                                    }
                                }
                                if (!instruction.hasViaLocation()) {
                                    double at = proj[0];
                                    if (at + 15.0 < line.length) {
                                        double[] location = locationAt(line, at + 15.0);
                                        if (location != null) {
                                            instruction.setViaLocation(location[0], location[1]);
                                        }
                                    }
                                }
                                if (!instruction.hasToLocation()) {
                                    // To-location 80 m after, pulled back to 5 m before the next
                                    // projected instruction; an instruction at 1000 m with the
                                    // next at 1040 m gives 1035 m.
                                    double end = proj[0] + 80.0;
                                    for (int next = k + 1; next < instructions.size(); next++) {
                                        double[] nextProj = projections[next];
                                        if (nextProj != null) {
                                            end = Math.min(end, nextProj[0] - 5.0);
                                            break;
                                        }
                                    }
                                    if (end > proj[0] && end < line.length) {
                                        double[] location = locationAt(line, end);
                                        if (location != null) {
                                            instruction.setToLocation(location[0], location[1]);
                                        }
                                    }
                                }
                                if (instruction.getTurnType() == RouteInstruction.TurnType.ROUNDABOUT
                                        && !instruction.hasPoint()) {
                                    // Roundabout point 50 m past the instruction, with the bearing
                                    // toward 75 m past it.
                                    double at = proj[0];
                                    if (at + 50.0 < line.length) {
                                        double[] location = locationAt(line, at + 50.0);
                                        if (location != null) {
                                            double[] further = locationAt(line, proj[0] + 50.0 + 25.0);
                                            double bearing = further != null
                                                    ? bearingDeg(location[0], location[1], further[0], further[1])
                                                    : Double.NaN;
                                            instruction.setPoint(location[0], location[1], bearing);
                                        }
                                    }
                                }
                                matches.add(new InstructionMatch(instruction, lineIdx, proj[0]));
                            } else {
                                Log.w("GpxProgress",
                                        "    FAILED to project \"" + instruction.getInstruction() + "\" at "
                                        + instruction.getStartOffset() + "," + instruction.getEndOffset());
                            }
                        }
                    } else {
                        Log.w("GpxProgress",
                                "  Route[" + r + "] lineIdx=" + lineIdx + " OUT OF BOUNDS or not route (lines.size="
                                + lines.size() + ")");
                    }
                }
                routeOrdinal++;
            }
        }
        // Sorted by line then along, the order processFix and the listener code scan in.
        matches.sort((Comparator<InstructionMatch>) (first, second) -> {
            int firstLine = first.lineIndex;
            int secondLine = second.lineIndex;
            if (firstLine != secondLine) {
                return Integer.compare(firstLine, secondLine);
            }
            return Double.compare(first.along, second.along);
        });
        return matches;
    }

    public double distanceToActiveLine(double lat, double lon) {
        // -1 when there is no active line with at least two points.
        TrackLine trackLine = activeTrackLine;
        if (trackLine != null) {
            List points = trackLine.points;
            if (points != null && points.size() >= 2) {
                return distanceToTrackLine(trackLine, lat, lon, null);
            }
        }
        return -1.0;
    }

    /** Rebuilds the prepared lines for all visible files, reusing cached files whose stamp is unchanged. */
    public final void rebuildTrackData(List files) {
        ArrayList built = new ArrayList<>();
        // A fresh cache map collects only the files present this time.
        Map cache = new HashMap<>();
        long startMs = SystemClock.elapsedRealtime();
        Runtime runtime = Runtime.getRuntime();
        // Heap, GC count and allocation counters before the rebuild feed reportRebuildCost.
        long heapBefore = runtime.totalMemory() - runtime.freeMemory();
        long gcCountBefore = readRuntimeStat("art.gc.gc-count");
        long allocBefore = readRuntimeStat("art.gc.bytes-allocated");
        surfaceSegmentsParsed = 0;
        surfaceLineMisses = 0;
        int cachedBefore = cachedTracks.size();
        // Packed routing factors are part of every stamp, so changing them rebuilds all files.
        int settingsVersion = RoutingProfiles.packFactors();
        int rebuilt = 0;
        int reused = 0;
        int linesRebuilt = 0;
        long pointsRebuilt = 0L;
        for (GpxFile gpxFile : (List<GpxFile>) files) {
            if (!gpxFile.isVisible()) {
                continue;
            }
            // The stamp combines the content hash, the surface store's access stamp for the file
            // and the packed factors, so a change in any of them rebuilds the file.
            long hash = fileHash(gpxFile) * 31L;
            SurfaceCache store = this.surfaceStore;
            long stamp = (hash + (store != null ? store.getAccessStamp(gpxFile.getId()) : 0L)) * 31L + settingsVersion;
            CachedTrack cached = (CachedTrack) cachedTracks.get(gpxFile.getId());
            // Unchanged files reuse their prepared data and only refresh the navigating flag.
            if (cached != null && cached.stamp == stamp) {
                cached.file.navigating = gpxFile.isNavigation();
                built.add(cached.file);
                cache.put(gpxFile.getId(), cached);
                reused++;
                continue;
            }
            rebuilt++;
            ArrayList lines = new ArrayList<>();
            List speedLimits = new ArrayList<>();
            List cameras = new ArrayList<>();
            double offset = 0.0;
            int lineCount = 0;
            for (int t = 0; t < gpxFile.getTracks().size(); t++) {
                GpxTrack track = gpxFile.getTracks().get(t);
                if (track.isVisible()) {
                    for (int seg = 0; seg < track.getSegments().size(); seg++) {
                        List segmentPoints = (List) track.getSegments().get(seg);
                        if (segmentPoints.size() >= 2) {
                            List ordered;
                            // Highlighted tracks are prepared in reverse on a copy, leaving the
                            // GPX segment untouched; their surface segments are reversed to match.
                            if (track.isHighlighted()) {
                                ordered = new ArrayList<>(segmentPoints);
                                Collections.reverse(ordered);
                            } else {
                                ordered = segmentPoints;
                            }
                            String key = SurfaceCache.trackKey(gpxFile.getId(), t, seg, segmentPoints);
                            String name = track.getName();
                            if (name == null || name.isEmpty()) {
                                name = "Track " + (t + 1);
                                if (track.getSegments().size() > 1) {
                                    name = name + " seg " + (seg + 1);
                                }
                            }
                            // Only single-segment tracks use the track's getStyle value as the
                            // route match; markers are added only if it matches the points and the
                            // track is not reversed.
                            RouteCandidate match = track.getSegments().size() == 1 ? track.getStyle() : null;
                            String fileName = gpxFile.getId();
                            String displayName = gpxFile.getDisplayName();
                            TrackSegment line = buildTrackLine(fileName, displayName, name, lineCount, false, ordered,
                                    key, track.isHighlighted(), match, null, -1.0, 1);
                            line.trackIndex = t;
                            line.segmentIndex = seg;
                            line.reversed = track.isHighlighted();
                            lines.add(line);
                            if (match == null || track.isHighlighted() || !match.matchesRoute(segmentPoints)) {
                                match = null;
                            }
                            addSpeedLimits(speedLimits, offset, match);
                            addCameras(cameras, offset, match);
                            // offset is the distance from the file start to the next line, so
                            // annotation positions are file distances.
                            offset += line.length;
                            lineCount++;
                        }
                    }
                }
            }
            boolean annotated = false;
            for (int r = 0; r < gpxFile.getRoutes().size(); r++) {
                GpxRoute route = gpxFile.getRoutes().get(r);
                if (route.isVisible()) {
                    // Routes without a calculation are skipped; matchInstructions uses the same
                    // rule so line indices agree.
                    if (!route.hasCalculatedRoute()) {
                        Log.d("GpxProgress",
                                new StringBuilder("Skipping uncalculated route in progress tracker: '")
                                .append(route.getName() != null ? route.getName() : "Route " + (r + 1))
                                .append("' (no BRouter calc yet)").toString());
                    } else {
                        List routePoints = route.getCalculatedPoints();
                        if (routePoints.size() >= 2) {
                            String key = SurfaceCache.surfaceKey(gpxFile.getId(), r, routePoints);
                            String name = route.getName();
                            if (name == null || name.isEmpty()) {
                                name = "Route " + (r + 1);
                            }
                            String fileName = gpxFile.getId();
                            String displayName = gpxFile.getDisplayName();
                            TrackSegment line = buildTrackLine(fileName, displayName, name, lineCount, true, routePoints,
                                    key, false, route.getRouteMatch(), route.getRoutingProfile(), route.getRouterTotalTimeSec(),
                                    route.getRouterTimeModel());
                            line.routeIndex = r;
                            lines.add(line);
                            RouteCandidate match;
                            if (RouteCandidate.matches(route.getRouteMatch(), routePoints)) {
                                match = route.getRouteMatch();
                            } else {
                                match = null;
                            }
                            addSpeedLimits(speedLimits, offset, match);
                            addCameras(cameras, offset, match);
                            annotated = match != null ? true : annotated;
                            offset += line.length;
                            lineCount++;
                        }
                    }
                }
            }
            // Files with no usable line are left out entirely.
            if (!lines.isEmpty()) {
                List poiMatches = matchWaypoints(gpxFile.getWaypoints(), lines);
                List instructions = matchInstructions(gpxFile, lines);
                List viaPoints = matchViaPoints(gpxFile, lines);
                TrackFile trackFile = new TrackFile(gpxFile.getId(), gpxFile.getDisplayName(), lines,
                        gpxFile.getWaypoints(), poiMatches, instructions, viaPoints);
                trackFile.navigating = gpxFile.isNavigation();
                // Annotations are sorted by along for the binary searches in speedLimitAhead and
                // cameraAhead.
                if (!speedLimits.isEmpty()) {
                    speedLimits.sort((Comparator<SpeedLimitPoint>) (first, second) -> Double.compare(first.along, second.along));
                    trackFile.speedLimits = speedLimits;
                }
                if (!cameras.isEmpty()) {
                    cameras.sort((Comparator<CameraPoint>) (first, second) -> Double.compare(first.along, second.along));
                    trackFile.cameras = cameras;
                }
                trackFile.hasRouteAnnotations = annotated;
                built.add(trackFile);
                cache.put(gpxFile.getId(), new CachedTrack(stamp, trackFile));
                linesRebuilt += lines.size();
                for (Object item : lines) {
                    pointsRebuilt += (long) ((TrackSegment) item).points.size();
                }
            }
        }
        // Remembers what was active, or last stored, before the swap, then resets all per-line
        // state because line indices may have changed.
        String current = this.activeFileName;
        String restoreFile = current != null ? current : lastTrackName;
        String restoreLine = current != null ? activeSectionName : lastTrackLabel;
        trackLines = built;
        // Bumped together with the swap so callers of getGeneration see the new list.
        generation++;
        cachedTracks = cache;
        this.activeFileName = null;
        activeLineIndex = -1;
        activeSectionName = null;
        activeSegmentIndex = -1;
        lastSeenDist = -1.0;
        // A fresh rejoin hint re-seeds the active line right after the reset.
        applyRejoinHint(built);
        smoothedTrackRemaining = -1.0;
        smoothedRouteRemaining = -1.0;
        smoothedWaypointTime = -1.0;
        smoothedObjectiveTime = -1.0;
        objectiveSmoothers.clear();
        waypointSmoothers.clear();
        smoothedNextEta = -1.0;
        lastSnapshotMs = 0L;
        lastManeuverName = null;
        lastUpcomingInstruction = null;
        Log.d("GpxProgress",
                "Rebuilt track data: " + built.size() + " files, "
                + ((List<TrackFile>) built).stream().mapToInt(trackFile -> trackFile.lines.size()).sum() + " lines");
        reportRebuildCost(startMs, heapBefore, gcCountBefore, allocBefore, cachedBefore, reused, rebuilt, linesRebuilt,
                pointsRebuilt, built);
        // If the previous file and line still exist, or any file is navigating, the state is left
        // for the next location to relatch; otherwise an empty snapshot clears the display. With
        // nothing to restore nothing is published.
        if (restoreFile != null) {
            for (Object item : built) {
                TrackFile trackFile = (TrackFile) item;
                if (!trackFile.fileName.equals(restoreFile)) {
                    continue;
                }
                for (TrackSegment line : (List<TrackSegment>) trackFile.lines) {
                    if (restoreLine != null && !restoreLine.equals(line.name)) {
                        continue;
                    }
                    return;
                }
                break;
            }
            for (Object item : built) {
                if (((TrackFile) item).navigating) {
                    return;
                }
            }
            clearActiveTrackLine();
            fvalRouteEstimator.reset();
            publish(ProgressSnapshot.empty());
        }
    }

    /** Intermediate via points of calculated routes, projected onto the nearest line. */
    public final List matchViaPoints(GpxFile gpxFile, List lines) {
        List viaPoints = new ArrayList<>();
        // Skips the first and last enabled point of each visible calculated route; routes with two
        // or fewer points give none.
        if (!gpxFile.getRoutes().isEmpty() && !lines.isEmpty()) {
            for (GpxRoute route : gpxFile.getRoutes()) {
                if (route.isVisible() && route.hasCalculatedRoute()) {
                    List points = route.getEnabledPoints();
                    if (points.size() <= 2) {
                        continue;
                    }
                    for (int k = 1; k < points.size() - 1; k++) {
                        GpxPoint point = (GpxPoint) points.get(k);
                        String name = point.getName();
                        if (name == null || name.isEmpty()) {
                            name = "Point " + (k + 1);
                        }
                        double bestDist = Double.MAX_VALUE;
                        double bestAlong = 0.0;
                        int bestLine = 0;
                        for (int li = 0; li < lines.size(); li++) {
                            TrackSegment line = (TrackSegment) lines.get(li);
                            double[] proj = project(point.getLat(), point.getLon(), line, -1);
                            if (proj != null) {
                                double dist = proj[1];
                                if (dist < bestDist) {
                                    bestAlong = proj[0];
                                    bestLine = li;
                                    bestDist = dist;
                                }
                            }
                        }
                        viaPoints.add(new PointOfInterest(name, bestLine, bestAlong, point));
                    }
                }
            }
            viaPoints.sort((Comparator<PointOfInterest>) (first, second) -> {
                int firstLine = first.lineIndex;
                int secondLine = second.lineIndex;
                if (firstLine != secondLine) {
                    return Integer.compare(firstLine, secondLine);
                }
                return Double.compare(first.along, second.along);
            });
        }
        return viaPoints;
    }

    /** Matches route waypoints to every pass of the lines within 750 m, keeping passes near the closest one. */
    public List matchWaypoints(List waypoints, List lines) {
        List matches = new ArrayList<>();
        if (waypoints != null && !waypoints.isEmpty() && !lines.isEmpty()) {
            for (TrackWaypoint waypoint : (List<TrackWaypoint>) waypoints) {
                if (!waypoint.isEnabled()) {
                    continue;
                }
                List perLine = new ArrayList<>(lines.size());
                double nearest = Double.MAX_VALUE;
                for (TrackSegment line : (List<TrackSegment>) lines) {
                    List passages = findPassages(waypoint.getLatitude(), waypoint.getLongitude(), line, 750.0);
                    perLine.add(passages);
                    for (double[] passage : (List<double[]>) passages) {
                        nearest = Math.min(nearest, passage[1]);
                    }
                }
                // Waypoints with no pass within 750 m are not matched.
                if (nearest == Double.MAX_VALUE) {
                    continue;
                }
                // Keeps passes close to the best one: the larger of 1.5 times and 75 m beyond the
                // nearest, capped at 750 m; nearest 40 m gives 115 m, nearest 300 m gives 450 m.
                double limit = Math.min(750.0, Math.max(1.5 * nearest, nearest + 75.0));
                for (int li = 0; li < lines.size(); li++) {
                    for (double[] passage : (List<double[]>) perLine.get(li)) {
                        double dist = passage[1];
                        if (dist <= limit) {
                            matches.add(new PoiMatch(waypoint, li, passage[0], dist));
                        }
                    }
                }
            }
            // Sorted by line then along, so scanning in order visits matches in the order they
            // come up.
            matches.sort((Comparator<PoiMatch>) (first, second) -> {
                int firstLine = first.lineIndex;
                int secondLine = second.lineIndex;
                if (firstLine != secondLine) {
                    return Integer.compare(firstLine, secondLine);
                }
                return Double.compare(first.along, second.along);
            });
        }
        return matches;
    }

    public final void storeActiveLine(TrackFile file, TrackSegment line, double along, double dist, int direction) {
        // A missing line or one with fewer than two points clears the active line instead.
        if (file != null && line != null) {
            List points = line.points;
            if (points != null && points.size() >= 2) {
                lastTrackName = file.fileName;
                lastTrackLabel = line.name;
                activeTrackLine = new TrackLine(file.navigating, line.points, line.distances, line.length, along, dist,
                        direction);
                return;
            }
        }
        clearActiveTrackLine();
    }

    public final CameraAhead cameraAhead(TrackFile file, int lineIndex, double along) {
        // A null file gives null.
        if (file == null) {
            return null;
        }
        List cameras = file.cameras;
        if (cameras != null && !cameras.isEmpty() && lineIndex >= 0) {
            double[] starts = file.lineStarts;
            if (lineIndex < starts.length) {
                double position = starts[lineIndex] + Math.max(0.0, along);
                // Upper-bound binary search for the first camera strictly beyond the position in
                // file distance; cameras at 500, 1200 and 3000 with position 1200 give the one at
                // 3000, 1.8 km ahead.
                int high = cameras.size();
                int low = 0;
                while (low < high) {
                    int mid = low + high >>> 1;
                    if (((CameraPoint) cameras.get(mid)).along <= position) {
                        low = mid + 1;
                        continue;
                    }
                    high = mid;
                }
                if (low >= cameras.size()) {
                    return null;
                }
                CameraPoint camera = (CameraPoint) cameras.get(low);
                return new CameraAhead(camera.lat, camera.lon, camera.speed, (camera.along - position) / 1000.0);
            }
        }
        return null;
    }

    /** Queues a rebuild for copies of the files; only one rebuild task is queued at a time. */
    public void submitFiles(List files) {
        // Copies each file on the calling thread so the worker sees a stable snapshot; null
        // entries are dropped.
        if (workerHandler == null) {
            return;
        }
        ArrayList copy = new ArrayList<>(files);
        List snapshots = new ArrayList<>(copy.size());
        for (Object item : copy) {
            GpxFile gpxFile = (GpxFile) item;
            if (gpxFile != null) {
                snapshots.add(gpxFile.copy());
            }
        }
        // Only the newest list is kept; if a task is already queued it will pick this list up, so
        // no second task is posted.
        synchronized (pendingLock) {
            pendingFiles = snapshots;
            if (rebuildScheduled) {
                return;
            }
            rebuildScheduled = true;
        }
        workerHandler.post(() -> {
            List next;
            synchronized (pendingLock) {
                next = pendingFiles;
                pendingFiles = null;
                rebuildScheduled = false;
            }
            if (next != null) {
                rebuildTrackData(next);
            }
        });
    }

    /** Up to {@code max} slope and {@code max} other events ahead on the connected lines. */
    public final List nearbyEvents(TrackFile file, int lineIndex, double along, int max) {
        List result = new ArrayList<>();
        int slopes = 0;
        int others = 0;
        double offset = 0.0;
        // Walks this and later lines of the file until max slopes and max other events are found;
        // offset becomes the distance from the position to the start of each later line.
        for (int li = lineIndex; li < file.lines.size() && (slopes < max || others < max); li++) {
            TrackSegment line = (TrackSegment) file.lines.get(li);
            double from;
            if (li == lineIndex) {
                from = along;
            } else {
                // Along 800 on a 1000 m line followed by a 500 m line: the next line starts 200 m
                // ahead and the one after it 700 m ahead.
                offset += ((TrackSegment) file.lines.get(li - 1)).length - (li == lineIndex + 1 ? along : 0.0);
                from = 0.0;
            }
            // Binary search with a probe at from finds the first event not before it.
            int index = Collections.binarySearch((List<ProgressEvent>) line.events,
                    new ProgressEvent(0, from, EventType.SLOPE, "", 0, 0.0, 0.0, false),
                    (first, second) -> Double.compare(first.along, second.along));
            if (index < 0) {
                index = -index - 1;
            }
            for (; index < line.events.size() && (slopes < max || others < max); index++) {
                ProgressEvent event = (ProgressEvent) line.events.get(index);
                double ahead;
                if (li == lineIndex) {
                    ahead = event.along - along;
                } else {
                    ahead = event.along + offset;
                }
                if (!(ahead < 0.0)) {
                    EventType type = event.type;
                    if (type == EventType.SLOPE) {
                        // Slopes and other kinds fill separate quotas.
                        if (slopes >= max) {
                            continue;
                        }
                        slopes++;
                    } else {
                        if (others >= max) {
                            continue;
                        }
                        others++;
                    }
                    result.add(new NearbyEvent(type, event.label, ahead / 1000.0, event.color, event.lat, event.lon,
                            event.rising));
                }
            }
        }
        return result;
    }

    /** Reports heavy or heap-tight rebuilds once per reason. */
    public final void reportRebuildCost(long startMs, long heapBefore, long gcCountBefore, long allocBefore,
            int cachedBefore, int reused, int rebuilt, int linesRebuilt, long pointsRebuilt, List files) {
        // All failures are caught and logged, so reporting never breaks a rebuild.
        try {
            Runtime runtime = Runtime.getRuntime();
            long heapAfter = runtime.totalMemory() - runtime.freeMemory();
            long gcCountAfter = readRuntimeStat("art.gc.gc-count");
            long allocAfter = readRuntimeStat("art.gc.bytes-allocated");
            long maxMemory = runtime.maxMemory();
            long elapsed = SystemClock.elapsedRealtime() - startMs;
            long processAge = processStartAgeMs();
            // The heap counts as high at 75 % of max memory or more.
            boolean heapHigh = (maxMemory > 0L ? (double) heapAfter / maxMemory : 0.0) >= overheapThreshold();
            long retained = -1L;
            String reason;
            long gcMs;
            // During the first 10 s of the process a high heap is reported as startup_window
            // without forcing a GC.
            if (heapHigh && isStartupWindow(processAge)) {
                reason = "startup_window";
                gcMs = -1L;
            } else {
                long now;
                // Otherwise a high heap forces a GC at most every 10 minutes and not once
                // heap_tight was reported; what stays after the GC picks heap_tight or
                // heap_garbage.
                if (heapHigh && !heapFlags.contains("heap_tight")
                        && (now = SystemClock.elapsedRealtime()) - lastForcedGcMs >= 600000L) {
                    lastForcedGcMs = now;
                    runtime.gc();
                    gcMs = SystemClock.elapsedRealtime() - now;
                    retained = runtime.totalMemory() - runtime.freeMemory();
                    if (maxMemory > 0L && (double) retained / maxMemory >= overheapThreshold()) {
                        reason = "heap_tight";
                    } else {
                        reason = "heap_garbage";
                    }
                } else {
                    reason = null;
                    gcMs = -1L;
                }
            }
            // large_rebuild is used only when no heap reason applies.
            if (reason == null && isLargeRebuild(pointsRebuilt, cachedBefore)) {
                reason = "large_rebuild";
            }
            // heapFlags.add returns false for a reason already reported, so each reason is sent
            // once.
            if (reason == null || !heapFlags.add(reason)) {
                return;
            }
            Iterator iterator = files.iterator();
            int linesTotal = 0;
            long pointsTotal = 0L;
            while (iterator.hasNext()) {
                TrackFile trackFile = (TrackFile) iterator.next();
                linesTotal += trackFile.lines.size();
                for (TrackSegment line : (List<TrackSegment>) trackFile.lines) {
                    pointsTotal += (long) line.points.size();
                }
            }
            JSONObject object = new JSONObject();
            object.put("reason", reason);
            object.put("files_total", files.size());
            object.put("files_cached_before", cachedBefore);
            object.put("cold", cachedBefore == 0);
            object.put("files_reused", reused);
            object.put("files_rebuilt", rebuilt);
            object.put("lines_total", linesTotal);
            object.put("lines_rebuilt", linesRebuilt);
            object.put("points_total", pointsTotal);
            object.put("points_rebuilt", pointsRebuilt);
            object.put("surface_segments_parsed", surfaceSegmentsParsed);
            object.put("surface_line_misses", surfaceLineMisses);
            object.put("heap_before_mb", heapBefore / 1048576L);
            object.put("heap_after_mb", heapAfter / 1048576L);
            object.put("heap_max_mb", maxMemory / 1048576L);
            boolean hasRetained = retained >= 0L;
            if (hasRetained) {
                object.put("heap_retained_mb", retained / 1048576L);
                object.put("heap_garbage_mb", Math.max(0L, heapAfter - retained) / 1048576L);
                object.put("gc_ms", gcMs);
            }
            GcStats stats = GcStats.compute(heapBefore, heapAfter, retained, gcCountBefore, gcCountAfter, allocBefore,
                    allocAfter);
            long gcCount = stats.gcCount;
            if (gcCount >= 0L) {
                object.put("gcs_during", gcCount);
            }
            long allocated = stats.allocatedBytes;
            if (allocated >= 0L) {
                object.put("app_alloc_mb", allocated / 1048576L);
            }
            object.put("heap_growth_mb", (heapAfter - heapBefore) / 1048576L);
            long garbage = stats.garbageAtStart;
            if (garbage >= 0L) {
                object.put("garbage_at_start_mb", garbage / 1048576L);
            }
            object.put("elapsed_ms", elapsed);
            if (processAge >= 0L) {
                object.put("process_age_ms", processAge);
            }
            // Size of the derived per-point arrays, estimated at 24 bytes per point.
            object.put("derived_arrays_mb", 24L * pointsTotal / 1048576L);
            object.put("fingerprint", "gpxrebuild:" + reason);
            CrashReporter.reportEvent(object);
            Log.w("GpxProgress",
                    new StringBuilder().append("GPX rebuild cost [").append(reason).append("]: ").append(rebuilt)
                    .append(" rebuilt / ").append(reused).append(" reused, ").append(pointsRebuilt).append("/")
                    .append(pointsTotal).append(" points, ").append(surfaceSegmentsParsed)
                    .append(" surface segs parsed, heap ").append(heapBefore / 1048576L).append("\u2192")
                    .append(heapAfter / 1048576L).append("/").append(maxMemory / 1048576L).append(" MB")
                    .append(hasRetained ? ", retained " + retained / 1048576L + " MB after a " + gcMs + " ms GC" : "")
                    .append(", ").append(elapsed).append(" ms").toString());
        } catch (Throwable t) {
            Log.w("GpxProgress", "reportRebuildCost failed: " + t.getMessage());
        }
    }

    public final SpeedLimitAhead speedLimitAhead(TrackFile file, int lineIndex, double along) {
        // A null file gives null.
        if (file == null) {
            return null;
        }
        List limits = file.speedLimits;
        if (limits != null && !limits.isEmpty() && lineIndex >= 0) {
            double[] starts = file.lineStarts;
            if (lineIndex < starts.length) {
                double position = starts[lineIndex] + Math.max(0.0, along);
                // Same upper-bound search as cameraAhead: the first limit point strictly ahead of
                // the position in file distance.
                int high = limits.size();
                int low = 0;
                while (low < high) {
                    int mid = low + high >>> 1;
                    if (((SpeedLimitPoint) limits.get(mid)).along <= position) {
                        low = mid + 1;
                        continue;
                    }
                    high = mid;
                }
                if (low >= limits.size()) {
                    return null;
                }
                SpeedLimitPoint limit = (SpeedLimitPoint) limits.get(low);
                return new SpeedLimitAhead(limit.lat, limit.lon, limit.limit, (limit.along - position) / 1000.0);
            }
        }
        return null;
    }

    /**
     * Replaces a far hint-window snap by the whole-line projection once it has been at least
     * twice as close for 5 consecutive fixes.
     */
    public double[] rescueStaleSnap(double lat, double lon, TrackSegment line, double[] projection) {
        // Close windowed projections, 100 m or less, are kept and reset the counter.
        if (projection[1] <= 100.0) {
            staleSnapCount = 0;
            return projection;
        }
        double[] full = projectFull(lat, lon, line);
        if (full != null && !(full[1] >= projection[1] * 0.5)) {
            if (++staleSnapCount < 5) {
                return projection;
            }
            staleSnapCount = 0;
            activeSegmentIndex = (int) full[2];
            Log.d("GpxProgress",
                    "Stale hint-window snap rescued: windowed " + (int) projection[1] + "m -> whole-line " + (int) full[1]
                    + "m at cum " + (int) full[0] + "m on '" + line.name + "'");
            return full;
        }
        staleSnapCount = 0;
        return projection;
    }

    /** The next two events within 5 km on the connected lines. */
    public final List upcomingEvents(TrackFile file, int lineIndex, double along) {
        // Same walk as nearbyEvents, but collects any two events at most 5 km ahead; an event
        // beyond 5 km ends the current line's scan.
        List result = new ArrayList<>();
        double offset = 0.0;
        for (int li = lineIndex; li < file.lines.size() && result.size() < 2; li++) {
            TrackSegment line = (TrackSegment) file.lines.get(li);
            double from;
            if (li == lineIndex) {
                from = along;
            } else {
                offset += ((TrackSegment) file.lines.get(li - 1)).length - (li == lineIndex + 1 ? along : 0.0);
                from = 0.0;
            }
            int index = Collections.binarySearch((List<ProgressEvent>) line.events,
                    new ProgressEvent(0, from, EventType.SLOPE, "", 0, 0.0, 0.0, false),
                    (first, second) -> Double.compare(first.along, second.along));
            if (index < 0) {
                index = -index - 1;
            }
            for (; index < line.events.size() && result.size() < 2; index++) {
                ProgressEvent event = (ProgressEvent) line.events.get(index);
                double ahead;
                if (li == lineIndex) {
                    ahead = event.along - along;
                } else {
                    ahead = event.along + offset;
                }
                if (ahead > 5000.0) {
                    break;
                }
                if (!(ahead < 0.0)) {
                    result.add(new NearbyEvent(event.type, event.label, ahead / 1000.0, event.color, event.lat, event.lon,
                            event.rising));
                }
            }
        }
        return result;
    }

    /** Keeps the rejoin hint in step with the position; it is dropped after 15 updates. */
    public final void updateRejoinHint(TrackFile file, int lineIndex, double along) {
        // Applies only to the hint's own file; the hint distance follows the file distance of the
        // position.
        HintWindow hint = this.rejoinHint;
        if (hint != null && hint.fileName.equals(file.fileName) && lineIndex >= 0) {
            double[] starts = file.lineStarts;
            if (lineIndex < starts.length) {
                hint.distance = starts[lineIndex] + along;
                if (++hint.updates >= 15) {
                    this.rejoinHint = null;
                }
            }
        }
    }

    public int getActiveRouteIndex(String fileName) {
        // Route index of the active route line in that file, -1 when the active line is not a
        // route or belongs to another file.
        RoutePosition position = activeRoutePosition;
        if (position != null && fileName != null && fileName.equals(position.file.fileName)) {
            int lineIndex = position.lineIndex;
            if (lineIndex >= 0 && lineIndex < position.file.lines.size()) {
                return ((TrackSegment) position.file.lines.get(position.lineIndex)).routeIndex;
            }
        }
        return -1;
    }

    /** Seconds relative to the waypoint's arrival time, or Long.MIN_VALUE when it has none. */
    public final long poiTimeOfDay(TrackWaypoint poi, long eta, long now) {
        // Only selected waypoints with a time of day get a value; the default time zone is set on
        // each call so a zone change takes effect.
        if (poi.isSelected() && poi.hasTimeOfDay()) {
            poiCalendar.setTimeZone(TimeZone.getDefault());
            return TimeUtils.secondsUntilTime(poi.getTimeOfDay(), eta, now, poiCalendar);
        }
        return Long.MIN_VALUE;
    }

    public double getTargetLat() {
        return targetLat;
    }

    public double getTargetLon() {
        return targetLon;
    }

    /**
     * Factor that scales local times to the server ETA for the active route; implausible
     * factors are ignored. Cached per server ETA.
     */
    public final double etaScale(TrackFile file, TrackSegment line, double remaining, long localTime) {
        // Applies only to a route line in the file the server ETA belongs to; other cases give 1.
        ServerEta eta = serverEta;
        double scale = 1.0;
        if (eta != null && line != null && line.isRoute && eta.fileName.equals(file.fileName)) {
            EtaScale cached = this.etaScaleCache;
            // Cached by ServerEta identity, so the factor is computed once per setServerEta call
            // and reused as the remaining distance shrinks.
            if (cached != null && cached.anchor == eta) {
                return cached.factor;
            }
            if (localTime > 0L) {
                double serverDistance = eta.distance;
                if (serverDistance > 1.0) {
                    // Server time prorated to the remaining distance, ratio clamped to 0..2;
                    // server 3600 s for 60 km with 30 km remaining gives 1800 s, and local 1500 s
                    // gives factor 1.2.
                    double serverTime = eta.seconds * Math.max(0.0, Math.min(2.0, remaining / serverDistance));
                    double impliedKmh;
                    if (serverTime > 0.0) {
                        impliedKmh = remaining / serverTime * 3.6;
                    } else {
                        impliedKmh = Double.MAX_VALUE;
                    }
                    double ratio = serverTime / localTime;
                    // Factors outside 0.3..3 or an implied speed above 200 km/h are rejected, and
                    // 1 is cached for this server ETA.
                    if (impliedKmh <= 200.0 && ratio >= 0.3 && ratio <= 3.0) {
                        scale = ratio;
                    } else {
                        Log.w("GpxProgress",
                                "server ETA anchor ignored: k=" + ratio + ", implied " + Math.round(impliedKmh) + " km/h");
                    }
                }
            }
            this.etaScaleCache = new EtaScale(eta, scale);
        }
        return scale;
    }

    public int getGeneration() {
        return generation;
    }

    public void setRouteNameListener(RouteNameListener listener) {
        routeNameListener = listener;
    }

    /** Remaining via points (and line ends) of the active route, thinned to at most 120 points. */
    public List getRemainingViaPoints(String fileName) {
        // Via points more than 150 m ahead on the current line and any via on later connected
        // lines, excluding ones within 1 m of a line end.
        RoutePosition position = activeRoutePosition;
        if (position != null && fileName != null && fileName.equals(position.file.fileName)) {
            List points = new ArrayList<>();
            int last = Math.min(position.lastLineIndex, position.file.lines.size() - 1);
            for (int li = position.lineIndex; li <= last; li++) {
                TrackSegment line = (TrackSegment) position.file.lines.get(li);
                double minAlong;
                if (li == position.lineIndex) {
                    minAlong = position.along + 150.0;
                } else {
                    minAlong = -1.0;
                }
                ArrayList alongs = new ArrayList<>();
                for (PointOfInterest via : (List<PointOfInterest>) position.file.viaPoints) {
                    if (via.lineIndex == li) {
                        double viaAlong = via.along;
                        if (viaAlong > minAlong && viaAlong < line.length - 1.0) {
                            alongs.add(Double.valueOf(viaAlong));
                        }
                    }
                }
                Collections.sort(alongs);
                for (Object item : alongs) {
                    GpxPoint point = interpolatePoint(line, (Double) item);
                    if (point != null) {
                        points.add(point);
                    }
                }
                // Line ends join as pass-through points, except the last line's end and a current
                // line ending within 150 m.
                if (li < last && !line.points.isEmpty() && line.length > minAlong) {
                    List linePoints = line.points;
                    points.add((GpxPoint) linePoints.get(linePoints.size() - 1));
                }
            }
            // Thinning picks 120 evenly spaced indices including the first and last; 239 points
            // give every second point.
            if (points.size() > 120) {
                List reduced = new ArrayList<>(120);
                for (int k = 0; k < 120; k++) {
                    reduced.add((GpxPoint) points.get((int) Math.round((points.size() - 1) * k / 119.0)));
                }
                return reduced;
            }
            return points;
        }
        return Collections.EMPTY_LIST;
    }

    public void setFocus(String fileName, boolean wholeFile, String lineName, boolean isRoute) {
        // A null or empty file clears the focus; a whole-file focus drops the line name.
        focusTarget = fileName != null && !fileName.isEmpty()
                ? new FocusTarget(fileName, wholeFile, wholeFile ? null : lineName, isRoute) : null;
    }

    public RouteProfileHolder getRouteProfile(String fileName) {
        // Flattens every line of the file into parallel arrays with file distances; unknown files,
        // no lines or fewer than two points overall give null.
        if (fileName == null) {
            return null;
        }
        TrackFile file = null;
        for (TrackFile candidate : (List<TrackFile>) trackLines) {
            if (fileName.equals(candidate.fileName)) {
                file = candidate;
                break;
            }
        }
        if (file != null && !file.lines.isEmpty()) {
            int total = 0;
            for (TrackSegment line : (List<TrackSegment>) file.lines) {
                total += line.points.size();
            }
            if (total < 2) {
                return null;
            }
            double[] lats = new double[total];
            double[] lons = new double[total];
            double[] distances = new double[total];
            int index = 0;
            for (int li = 0; li < file.lines.size(); li++) {
                TrackSegment line = (TrackSegment) file.lines.get(li);
                double start = file.lineStarts[li];
                for (int p = 0; p < line.points.size(); p++) {
                    GpxPoint point = (GpxPoint) line.points.get(p);
                    lats[index] = point.getLat();
                    lons[index] = point.getLon();
                    // Each line's own distances are shifted by its start offset in the file.
                    distances[index] = line.distances[p] + start;
                    index++;
                }
            }
            return new RouteProfileHolder(lats, lons, distances, fingerprint(file));
        }
        return null;
    }

    public void setRejoinHint(String fileName, double distance) {
        // A null file or negative distance clears the hint.
        rejoinHint = fileName != null && !(distance < 0.0) ? new HintWindow(fileName, distance) : null;
    }

    public List getPointsAhead(double range, double step) {
        return samplePointsAhead(activeTrackLine, range, step);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public TrackLine getActiveTrackLine() {
        return activeTrackLine;
    }

    public void setSurfaceStore(SurfaceCache surfaceStore) {
        this.surfaceStore = surfaceStore;
    }

    public void setOverlay(String fileName, List points, int direction, List instructions, double[] instructionDists,
            double startDist, double endDist) {
        // All overlay fields are set on the worker in one task, overlayPoints last; nothing
        // happens after shutdown.
        Handler handler = workerHandler;
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            overlayFileName = fileName;
            overlayInstructions = instructions;
            overlayInstructionDists = instructionDists;
            overlayDirection = direction;
            overlayStartDist = startDist;
            overlayEndDist = endDist;
            overlayPoints = points;
        });
    }

    public void setForceEmit(boolean forceEmit) {
        this.forceEmit = forceEmit;
    }

    /** Exponential smoothing of a time value; jumps of more than 45 s reset it. */
    public final double smooth(double value, double previous) {
        // Blends 5 % of the new value; an unseeded previous or a jump over 45 s takes the new
        // value directly. Previous 600 with new 620 gives 601; new 700 gives 700.
        if (previous < 0.0 || Math.abs(value - previous) > 45.0) {
            return value;
        }
        return value * 0.05 + previous * 0.95;
    }

    /** Stores extracted speed limits for a file when they were requested for the same lines. */
    public void applySpeedLimits(String fileName, RouteProfileHolder profile, double[] alongs, double[] lats,
            double[] lons, int[] limits) {
        // Builds sorted limit points from parallel arrays, dropping non-positive limits; missing
        // arrays give an empty list.
        if (fileName != null && profile != null) {
            int k = 0;
            int count;
            if (alongs == null) {
                count = 0;
            } else {
                count = alongs.length;
            }
            List points;
            if (count != 0 && lats != null && lons != null && limits != null) {
                points = new ArrayList<>(count);
                for (; k < count; k++) {
                    int limit = limits[k];
                    if (limit > 0) {
                        points.add(new SpeedLimitPoint(alongs[k], lats[k], lons[k], limit));
                    }
                }
                points.sort((Comparator<SpeedLimitPoint>) (first, second) -> Double.compare(first.along, second.along));
            } else {
                points = Collections.EMPTY_LIST;
            }
            for (TrackFile file : (List<TrackFile>) trackLines) {
                if (!fileName.equals(file.fileName)) {
                    continue;
                }
                // Stored only if the file requested limits and its lines still hash to the
                // request's fingerprint; the first file with the name ends the search either way.
                if (file.speedLimitsRequested && profile.fingerprint.equals(fingerprint(file))) {
                    file.speedLimits = points;
                }
                return;
            }
        }
    }

    public final double[] project(double lat, double lon, TrackSegment line, int hint) {
        // Plain projection without bearing or previous position.
        return projectWithHint(lat, lon, line, hint, Double.NaN, -1.0);
    }

    /**
     * Projects the point onto the line as {along, distance, segment}: first within a window
     * around the hint segment, else via the spatial grid. Null when nothing is near.
     */
    public double[] projectWithHint(double lat, double lon, TrackSegment line, int hint, double bearing,
            double previousAlong) {
        // Lines with fewer than two points give null; cosLat is taken at the location's latitude
        // and reused for every segment.
        if (line.points.size() < 2) {
            return null;
        }
        double cosLat = Math.cos(Math.toRadians(lat));
        // Hint window from hint-20 to hint+50, clamped to the line; hint 10 on a 40-segment line
        // covers segments 0 to 39.
        if (hint >= 0 && hint < line.points.size() - 1) {
            int first = Math.max(0, hint - VERTEX_WINDOW_EARLY);
            int last = Math.min(line.points.size() - 2, hint + VERTEX_WINDOW_LATE);
            int count = last - first + 1;
            int[] segments = new int[count];
            double[] distSq = new double[count];
            double[] fractions = new double[count];
            for (int k = first; k <= last; k++) {
                double[] proj = projectOnSegment(lat, lon, (GpxPoint) line.points.get(k),
                        (GpxPoint) line.points.get(k + 1), cosLat);
                int slot = k - first;
                segments[slot] = k;
                distSq[slot] = proj[0];
                fractions[slot] = proj[1];
            }
            int pick = pickCandidate(line, segments, distSq, fractions, count, bearing, previousAlong);
            double dist = Math.sqrt(distSq[pick]) * 111000.0;
            // The window result is used only within 1000 m; otherwise the grid search runs.
            if (dist <= 1000.0) {
                int segment = segments[pick];
                double[] distances = line.distances;
                double start = distances[segment];
                return new double[]{start + fractions[pick] * (distances[segment + 1] - start), dist, segment};
            }
        }
        // Grid search over the location's cell and its eight neighbours, about 600 m of latitude
        // across; null when none hold a segment.
        int cellX = (int) Math.floor(lat / CELL_SIZE_DEG);
        int cellY = (int) Math.floor(lon / CELL_SIZE_DEG);
        int total = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int[] cell = (int[]) line.grid.get(packCellKey(cellX + dx, cellY + dy));
                if (cell != null) {
                    total += cell.length;
                }
            }
        }
        if (total == 0) {
            return null;
        }
        int[] segments = new int[total];
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int[] cell = (int[]) line.grid.get(packCellKey(cellX + dx, cellY + dy));
                if (cell != null) {
                    for (int segment : cell) {
                        segments[count] = segment;
                        count++;
                    }
                }
            }
        }
        // Sorted so pickCandidate's grouping by segment index works; a segment listed in several
        // cells appears more than once.
        Arrays.sort(segments, 0, count);
        double[] distSq = new double[count];
        double[] fractions = new double[count];
        for (int k = 0; k < count; k++) {
            double[] proj = projectOnSegment(lat, lon, (GpxPoint) line.points.get(segments[k]),
                    (GpxPoint) line.points.get(segments[k] + 1), cosLat);
            distSq[k] = proj[0];
            fractions[k] = proj[1];
        }
        int pick = pickCandidate(line, segments, distSq, fractions, count, bearing, previousAlong);
        int segment = segments[pick];
        double dist = Math.sqrt(distSq[pick]) * 111000.0;
        double[] distances = line.distances;
        double start = distances[segment];
        return new double[]{start + fractions[pick] * (distances[segment + 1] - start), dist, segment};
    }

    /** Applies a pending rejoin hint (valid for 2 minutes) to the freshly built lines. */
    public final void applyRejoinHint(List files) {
        // Hints older than 2 minutes are dropped unused.
        HintWindow hint = this.rejoinHint;
        if (hint != null) {
            if (System.currentTimeMillis() - hint.createdMs > 120000L) {
                this.rejoinHint = null;
                return;
            }
            for (TrackFile file : (List<TrackFile>) files) {
                if (!hint.fileName.equals(file.fileName)) {
                    continue;
                }
                // The line holding the hint distance, the along clamped to that line and the
                // segment there seed the active state, so the next location searches from there.
                int lineIndex = findLineAt(file.lineStarts, hint.distance, file.lines.size());
                if (lineIndex < 0) {
                    return;
                }
                TrackSegment line = (TrackSegment) file.lines.get(lineIndex);
                double along = Math.max(0.0, Math.min(line.length, hint.distance - file.lineStarts[lineIndex]));
                activeFileName = file.fileName;
                activeLineIndex = lineIndex;
                activeSectionName = line.name;
                activeSegmentIndex = segmentIndexFor(line.distances, along);
                lastSeenDist = along;
                Log.d("GpxProgress", "Rejoin hint: " + file.fileName + " line " + lineIndex + " at " + Math.round(along)
                        + " m");
                return;
            }
        }
    }

    /** Projection onto the nearest segment of the whole line. */
    public final double[] projectFull(double lat, double lon, TrackSegment line) {
        // Brute force over every segment; used when window and grid find nothing on a navigating
        // file, and to check a far windowed result.
        if (line.points.size() < 2) {
            return null;
        }
        double cosLat = Math.cos(Math.toRadians(lat));
        double bestSq = Double.MAX_VALUE;
        double bestFraction = 0.0;
        int bestSegment = 0;
        for (int k = 0; k < line.points.size() - 1; k++) {
            double[] proj = projectOnSegment(lat, lon, (GpxPoint) line.points.get(k),
                    (GpxPoint) line.points.get(k + 1), cosLat);
            double distSq = proj[0];
            if (distSq < bestSq) {
                bestFraction = proj[1];
                bestSq = distSq;
                bestSegment = k;
            }
        }
        double dist = Math.sqrt(bestSq) * 111000.0;
        double[] distances = line.distances;
        double start = distances[bestSegment];
        return new double[]{start + bestFraction * (distances[bestSegment + 1] - start), dist, bestSegment};
    }

    public void setServerEta(String fileName, double seconds, double distance) {
        // Seconds floor at 0 and distance at 1 m; each call makes a new object, which invalidates
        // the etaScale cache.
        if (fileName == null) {
            return;
        }
        serverEta = new ServerEta(fileName, Math.max(0.0, seconds), Math.max(1.0, distance));
    }

    /** True on every {@link #MAX_HOLD_COUNT}th consecutive hold, to break out of a stuck position. */
    public final boolean shouldForceRelock() {
        // Counts one hold per call; holds one to four return false, and the fifth returns true and
        // resets the count.
        if (++holdCount >= MAX_HOLD_COUNT) {
            holdCount = 0;
            return true;
        }
        return false;
    }

    /** The active line as handed to the map and distance queries. */
    public static final class TrackLine {
        public final boolean isRoute;
        public final List points;
        public final double[] distances;
        public final double length;
        /** Position along the line in metres. */
        public final double position;
        /** Distance from the fix to the line in metres. */
        public final double offset;
        /**
         * +1 or -1 travel direction, used by samplePointsAhead and relativeDistance.
         */
        public final int direction;

        public TrackLine(boolean isRoute, List points, double[] distances, double length, double position,
                double offset, int direction) {
            this.isRoute = isRoute;
            this.points = points;
            this.distances = distances;
            this.length = length;
            this.position = position;
            this.offset = offset;
            this.direction = direction;
        }
    }

    /** A file (and optionally one line of it) the user chose to follow. */
    public static final class FocusTarget {
        public final String fileName;
        /**
         * When true any line of the file may be chosen; otherwise lineName narrows the choice.
         */
        public final boolean wholeFile;
        public final String lineName;
        public final boolean isRoute;

        public FocusTarget(String fileName, boolean wholeFile, String lineName, boolean isRoute) {
            this.fileName = fileName;
            this.wholeFile = wholeFile;
            this.lineName = lineName;
            this.isRoute = isRoute;
        }
    }

    /** Remaining time and distance reported by the server for a file. */
    public static final class ServerEta {
        public final String fileName;
        public final double seconds;
        /**
         * Distance in metres the server time covers, at least 1.
         */
        public final double distance;

        public ServerEta(String fileName, double seconds, double distance) {
            this.fileName = fileName;
            this.seconds = seconds;
            this.distance = distance;
        }
    }

    public static final class EtaScale {
        /**
         * The ServerEta this factor was computed from, compared by identity.
         */
        public final ServerEta anchor;
        public final double factor;

        public EtaScale(ServerEta anchor, double factor) {
            this.anchor = anchor;
            this.factor = factor;
        }
    }

    public static final class RoutePosition {
        /**
         * Route position as of the last published update.
         */
        public final TrackFile file;
        public final int lineIndex;
        /**
         * Last line of the connected chain starting at lineIndex.
         */
        public final int lastLineIndex;
        public final double along;

        public RoutePosition(TrackFile file, int lineIndex, int lastLineIndex, double along) {
            this.file = file;
            this.lineIndex = lineIndex;
            this.lastLineIndex = lastLineIndex;
            this.along = along;
        }
    }

    /** A waypoint matched to one pass of a line. */
    public static class PoiMatch {
        public final TrackWaypoint waypoint;
        public final int lineIndex;
        public final double along;
        /**
         * Metres from the waypoint to the line at this pass.
         */
        public final double distance;

        public PoiMatch(TrackWaypoint waypoint, int lineIndex, double along, double distance) {
            this.waypoint = waypoint;
            this.lineIndex = lineIndex;
            this.along = along;
            this.distance = distance;
        }
    }

    public interface ProgressListener {
        /** Coalesced progress snapshot on main thread. */
        void onSnapshotUpdate(ProgressSnapshot snapshot);
    }

    /** Notified on the main thread when the upcoming instructions change. */
    public interface RouteNameListener {
        void onUpcomingInstructions(String fileName, List instructions);
    }

    /**
     * Prepared form of one GPX file: tracks then routes as lines, waypoint matches, instructions
     * and via points sorted by line and along, and annotations in file distance.
     */
    public static class TrackFile {
        /**
         * Refreshed on every rebuild, reused files included.
         */
        public boolean navigating;
        /**
         * Sorted by file distance; applySpeedLimits may replace it after the file is built.
         */
        public volatile List speedLimits;
        public volatile List cameras;
        public volatile boolean hasRouteAnnotations;
        /**
         * Set by markFileSeen; applySpeedLimits only stores limits once it is true.
         */
        public volatile boolean speedLimitsRequested;
        public final String fileName;
        public final String displayName;
        public final List lines;
        public final List waypoints;
        public final List poiMatches;
        public final List instructions;
        public final List viaPoints;
        /** Start offset of each line within the file. */
        public final double[] lineStarts;
        /**
         * Sum of all line lengths in metres.
         */
        public final double totalLength;

        public TrackFile(String fileName, String displayName, List lines, List waypoints, List poiMatches,
                List instructions, List viaPoints) {
            List empty = Collections.EMPTY_LIST;
            speedLimits = empty;
            cameras = empty;
            int k = 0;
            hasRouteAnnotations = false;
            speedLimitsRequested = false;
            this.fileName = fileName;
            this.displayName = displayName;
            this.lines = lines;
            this.waypoints = waypoints;
            this.poiMatches = poiMatches;
            this.instructions = instructions == null ? empty : instructions;
            this.viaPoints = viaPoints == null ? empty : viaPoints;
            // lineStarts[k] is the length of all lines before k; lengths 1000, 500 and 2000 give
            // 0, 1000 and 1500.
            double[] starts = new double[lines.size()];
            double cumulative = 0.0;
            for (; k < lines.size(); k++) {
                starts[k] = cumulative;
                cumulative += ((TrackSegment) lines.get(k)).length;
            }
            lineStarts = starts;
            totalLength = cumulative;
        }

        /** True if this track still needs speed limit extraction. */
        public boolean needsSpeedLimits() {
            // True only while no limits are stored and none were requested.
            return speedLimits.isEmpty() && !speedLimitsRequested;
        }

        public boolean hasCameraData() {
            // True with cameras, or when a route match supplied annotations even if none were
            // cameras.
            return cameras != null && !cameras.isEmpty() || hasRouteAnnotations;
        }
    }

    /** One prepared line (track segment or calculated route). */
    public static class TrackSegment {
        /**
         * Set for highlighted tracks prepared in reverse.
         */
        public boolean reversed;
        /**
         * routeIndex, trackIndex and segmentIndex point back into the GPX file; -1 where they do
         * not apply.
         */
        public int routeIndex = -1;
        public int trackIndex = -1;
        public int segmentIndex = -1;
        public final String fileName;
        public final String displayName;
        public final String name;
        /**
         * Position of this line within its file's line list.
         */
        public final int index;
        public final boolean isRoute;
        public final List points;
        /** Cumulative distance at each point. */
        public final double[] distances;
        /** Total distance in meters. */
        public final double length;
        /** Spatial grid: cell key to segment indices. */
        public final LongSparseArray grid;
        /**
         * Slope and unpaved markers sorted by along.
         */
        public final List events;
        /** Speed (m/s) per segment. */
        public final double[] speeds;
        /** Cumulative time (s) at each point. */
        public final double[] times;
        /**
         * Cumulative time at the last point, the line's full travel time.
         */
        public final double totalTime;

        public TrackSegment(String fileName, String displayName, String name, int index, boolean isRoute, List points,
                double[] distances, LongSparseArray grid, List events, double[] speeds, double[] times) {
            this.fileName = fileName;
            this.displayName = displayName;
            this.name = name;
            this.index = index;
            this.isRoute = isRoute;
            this.points = points;
            this.distances = distances;
            // length is the last cumulative distance, 0 for an empty array.
            length = distances.length > 0 ? distances[distances.length - 1] : 0.0;
            this.grid = grid;
            this.events = events;
            this.speeds = speeds;
            this.times = times;
            totalTime = times.length > 0 ? times[times.length - 1] : 0.0;
        }
    }

    /** A route via point projected onto a line. */
    public static class PointOfInterest {
        public final String name;
        public final int lineIndex;
        public final double along;
        /** Original GPX point. */
        public final GpxPoint point;

        public PointOfInterest(String name, int lineIndex, double along, GpxPoint point) {
            this.name = name;
            this.lineIndex = lineIndex;
            this.along = along;
            this.point = point;
        }
    }

    /**
     * Prepared file with the stamp it was built for; a differing stamp forces a rebuild.
     */
    public static final class CachedTrack {
        public final long stamp;
        public final TrackFile file;

        public CachedTrack(long stamp, TrackFile file) {
            this.stamp = stamp;
            this.file = file;
        }
    }

    /**
     * Everything the UI shows for one update: the constructor sets the core values, processFix
     * fills the rest afterwards, and fields it does not fill keep constructor defaults.
     */
    public static class ProgressSnapshot {
        public String streetName;
        public String streetRef;
        public String destination;
        public String destinationRef;
        public String exitRef;
        public String exitName;
        public String toward;
        public boolean motorway;
        public boolean ramp;
        public boolean fork;
        public List lanes;
        public String laneManeuver;
        public double laneDistKm;
        public String nextManeuver;
        public double nextManeuverDistKm;
        public String viaPointName;
        public double viaPointDistKm;
        public GpxPoint viaPoint;
        public boolean navigating;
        /**
         * Only sample sets this.
         */
        public boolean demo;
        public String fileKey;
        public boolean reversed;
        public int pointCount;
        public double distanceToLine;
        public boolean offRoute;
        public boolean waypointHighlighted = false;
        /**
         * Threshold value of the first waypoint, 1000 when there is none.
         */
        public int waypointOrder = 1000;
        public String waypointDescription = null;
        public double waypointLat = Double.NaN;
        public double waypointLon = Double.NaN;
        public String objectiveName = null;
        public String objectiveSymbol = null;
        public double objectiveDistKm = 0.0;
        public long objectiveTimeSec = -1L;
        public double objectiveLat = Double.NaN;
        public double objectiveLon = Double.NaN;
        public boolean waypointIsObjective = false;
        public List objectives;
        public List waypoints;
        public Map etaByWaypoint;
        public List nearbyEvents;
        public SpeedLimitAhead speedLimit;
        public CameraAhead camera;
        public boolean hasCameras;
        public boolean needsSpeedLimits;
        public boolean waypointIsFinish;
        public boolean viaPointIsFinish;
        public double lineLengthKm;
        public int routeIndex;
        public int trackIndex;
        public int segmentIndex;
        public double snapLat;
        public double snapLon;
        public int snapSegment;
        public double snapDistance;
        /**
         * Distance to the nearest line of any file, which may differ from distanceToLine of the
         * latched line.
         */
        public double nearestDistance;
        /**
         * Point on the line at the raw projection given to the off-route estimator.
         */
        public double estimatorLat;
        public double estimatorLon;
        public double segmentBearing;
        public int bearingSegment;
        public boolean overlayHasInstruction;
        /** The curve ahead on a followed track and the one after it (TrackNavManager's curve cues). */
        public boolean curveActive;
        public long curveId;
        public int curveDirection;
        public double curveAngle;
        public int curveCategory;
        public String curveLabel;
        public double curveRadius;
        public double curveDistanceKm;
        public long nextCurveId;
        public int nextCurveCategory;
        public String nextCurveLabel;
        public double nextCurveGapKm;
        /**
         * Position from the file start, -1 when unknown.
         */
        public double fileDistance;
        public boolean overlayFinishAhead;
        public double overlayFinishDistKm;
        /**
         * Recording and profile fields keep their defaults in this class.
         */
        public boolean recording;
        public long recordingStartMs;
        public int recordedPoints;
        public double recordedDistance;
        public double recordedAscent;
        public double recordedDescent;
        public int elevationSampleCount;
        public float[] elevationProfile;
        public long profileUpdatedMs;
        public int speedSampleCount;
        public float[] speedProfile;
        public double profileLength;
        /** The track grade ("grade1".."grade5") of the road after the maneuver, which NavVoice speaks; the
         *  tracker does not fill it yet, so hasGrade stays false. */
        public boolean hasGrade;
        public String gradeKey;
        /**
         * False for empty snapshots; publish clears the route position for them.
         */
        public final boolean valid;
        public final String fileName;
        public final String lineName;
        /** True if the active line is a calculated route. */
        public final boolean isRoute;
        public final double lineRemainingKm;
        public final long lineRemainingSec;
        public final double fileRemainingKm;
        public final long fileRemainingSec;
        public final boolean multiLine;
        public final String waypointName;
        public final String waypointSymbol;
        public final double waypointDistKm;
        public final long waypointTimeSec;
        public final List upcomingEvents;
        public final String maneuver;
        public final double maneuverDistKm;
        public final long maneuverTimeSec;
        public final List upcomingInstructions;

        public ProgressSnapshot(boolean valid, String fileName, String lineName, boolean isRoute,
                double lineRemainingKm, long lineRemainingSec, double fileRemainingKm, long fileRemainingSec,
                boolean multiLine, String waypointName, String waypointSymbol, double waypointDistKm,
                long waypointTimeSec, List upcomingEvents, String maneuver, double maneuverDistKm,
                long maneuverTimeSec, List upcomingInstructions) {
            // Defaults for optional fields, so empty snapshots carry empty lists, NaN coordinates
            // and -1 indices.
            List empty = Collections.EMPTY_LIST;
            objectives = empty;
            waypoints = empty;
            etaByWaypoint = Collections.EMPTY_MAP;
            nearbyEvents = empty;
            speedLimit = null;
            camera = null;
            hasCameras = false;
            needsSpeedLimits = false;
            waypointIsFinish = false;
            viaPointIsFinish = false;
            lineLengthKm = 0.0;
            routeIndex = -1;
            trackIndex = -1;
            segmentIndex = -1;
            snapLat = Double.NaN;
            snapLon = Double.NaN;
            snapSegment = -1;
            snapDistance = -1.0;
            nearestDistance = Double.MAX_VALUE;
            estimatorLat = Double.NaN;
            estimatorLon = Double.NaN;
            segmentBearing = Double.NaN;
            bearingSegment = -1;
            overlayHasInstruction = false;
            fileDistance = -1.0;
            overlayFinishAhead = false;
            overlayFinishDistKm = 0.0;
            recording = false;
            recordingStartMs = 0L;
            recordedPoints = 0;
            recordedDistance = 0.0;
            recordedAscent = 0.0;
            recordedDescent = 0.0;
            elevationSampleCount = 0;
            elevationProfile = null;
            profileUpdatedMs = 0L;
            speedSampleCount = 0;
            speedProfile = null;
            profileLength = 0.0;
            this.valid = valid;
            this.fileName = fileName;
            this.lineName = lineName;
            this.isRoute = isRoute;
            this.lineRemainingKm = lineRemainingKm;
            this.lineRemainingSec = lineRemainingSec;
            this.fileRemainingKm = fileRemainingKm;
            this.fileRemainingSec = fileRemainingSec;
            this.multiLine = multiLine;
            this.waypointName = waypointName;
            this.waypointSymbol = waypointSymbol;
            this.waypointDistKm = waypointDistKm;
            this.waypointTimeSec = waypointTimeSec;
            this.upcomingEvents = upcomingEvents;
            this.maneuver = maneuver;
            this.maneuverDistKm = maneuverDistKm;
            this.maneuverTimeSec = maneuverTimeSec;
            // A null instruction list becomes an empty one.
            this.upcomingInstructions = upcomingInstructions != null ? upcomingInstructions : empty;
        }

        /** Demo snapshot with example data. */
        public static ProgressSnapshot sample() {
            List demoSegs = new ArrayList<>();
            RouteInstruction d1 = new RouteInstruction(0.0, 0.0, "right");
            d1.setName("Main Street");
            demoSegs.add(d1);
            RouteInstruction d2 = new RouteInstruction(0.0, 0.0, "left");
            d2.setName("Second Street");
            demoSegs.add(d2);

            List m = new ArrayList<>();
            m.add(new NearbyEvent(EventType.SLOPE, "Steep ascent ahead", 1.2, -24576, 0.0, 0.0, true));
            m.add(new NearbyEvent(EventType.UNPAVED, "Unpaved surface", 2.5, -7650029, 0.0, 0.0, false));

            ProgressSnapshot p = new ProgressSnapshot(
                    true, // valid
                    "Example Route", // fileName
                    "Example Track", // lineName
                    true, // isRoute
                    12.5, 1500L,
                    25.0, 3000L,
                    true, "Example Waypoint",
                    "",
                    0.8, 120L,
                    m,
                    "right",
                    0.3, 30L,
                    demoSegs
            );
            p.navigating = true;
            p.objectiveName = "Example Objective";
            p.objectiveSymbol = "";
            p.objectiveDistKm = 18.0;
            p.objectiveTimeSec = 1800L;
            p.objectives = Arrays.asList(new ObjectiveInfo[]{
                    new ObjectiveInfo("Example Objective", "", 18.0, 1800L, Double.NaN, Double.NaN, false, 900L),
                    new ObjectiveInfo("Example Objective 2", "", 34.0, 3300L, Double.NaN, Double.NaN, false),
                    new ObjectiveInfo("Example Objective 3", "", 52.0, 5100L, Double.NaN, Double.NaN, false)
            });
            p.waypoints = Arrays.asList(new WaypointInfo[]{
                    new WaypointInfo("Example Waypoint", "", 0.8, 120L, Double.NaN, Double.NaN, false, false),
                    new WaypointInfo("Example Waypoint 2", "", 2.4, 360L, Double.NaN, Double.NaN, false, false),
                    new WaypointInfo("Example Waypoint 3", "", 5.6, 780L, Double.NaN, Double.NaN, false, false)
            });
            p.streetName = "Main Street";
            p.streetRef = null;
            p.destination = null;
            p.viaPointName = "Next Via Point";
            p.viaPointDistKm = 3.2;
            p.distanceToLine = 0.0;
            p.nextManeuver = "left";
            p.nextManeuverDistKm = 0.15;
            p.lanes = Arrays.asList(new String[]{"left", "through", "through;right", "right"});
            p.laneManeuver = "right";
            p.laneDistKm = 0.3;
            p.lineLengthKm = 40.0;
            p.demo = true;
            return p;
        }

        /** Snapshot without an active line. */
        public static ProgressSnapshot empty() {
            List none = Collections.EMPTY_LIST;
            // valid false, all times -1, every list empty.
            return new ProgressSnapshot(false, null, null, false, 0.0, -1L, 0.0, -1L, false, null, null, 0.0, -1L,
                    none, null, 0.0, -1L, none);
        }
    }

    /** GC and allocation deltas around a rebuild; -1 where unknown. */
    public static final class GcStats {
        public final long gcCount;
        public final long allocatedBytes;
        public final long garbageAtStart;

        public GcStats(long gcCount, long allocatedBytes, long garbageAtStart) {
            this.gcCount = gcCount;
            this.allocatedBytes = allocatedBytes;
            this.garbageAtStart = garbageAtStart;
        }

        public static GcStats compute(long heapBefore, long heapAfter, long heapRetained, long gcBefore, long gcAfter,
                long allocBefore, long allocAfter) {
            long unknown = -1L;
            long gcCount;
            // Counts are deltas only when both readings exist and do not go backwards; otherwise
            // -1.
            if (gcBefore >= 0L && gcAfter >= gcBefore) {
                gcCount = gcAfter - gcBefore;
            } else {
                gcCount = -1L;
            }
            long allocated = allocBefore >= 0L && allocAfter >= allocBefore ? allocAfter - allocBefore : -1L;
            // Garbage at start is known only when no GC ran during the rebuild and a retained heap
            // was measured; before 100 MB, after 140 MB and retained 80 MB give 20 MB.
            long garbage = gcCount == 0L && heapRetained >= 0L
                    ? Math.min(Math.max(0L, heapBefore - heapRetained), Math.max(0L, heapAfter - heapRetained))
                    : unknown;
            return new GcStats(gcCount, allocated, garbage);
        }
    }

    public static class SpeedLimitPoint {
        /**
         * Metres from the file start.
         */
        public final double along;
        public final double lat;
        public final double lon;
        public final int limit;

        public SpeedLimitPoint(double along, double lat, double lon, int limit) {
            this.along = along;
            this.lat = lat;
            this.lon = lon;
            this.limit = limit;
        }
    }

    public static class CameraPoint {
        /**
         * Metres from the file start.
         */
        public final double along;
        public final double lat;
        public final double lon;
        public final int speed;

        public CameraPoint(double along, double lat, double lon, int speed) {
            this.along = along;
            this.lat = lat;
            this.lon = lon;
            this.speed = speed;
        }
    }

    public static class ProgressEvent {
        /**
         * index is the point where the event starts; along is metres along its own line.
         */
        public final int index;
        public final double along;
        public final EventType type;
        public final String label;
        public final int color;
        public final double lat;
        public final double lon;
        /** Slope: true when climbing. */
        public final boolean rising;

        public ProgressEvent(int index, double along, EventType type, String label, int color,
                       double lat, double lon, boolean rising) {
            this.index = index;
            this.along = along;
            this.type = type;
            this.label = label;
            this.color = color;
            this.lat = lat;
            this.lon = lon;
            this.rising = rising;
        }
    }

    /** Kind of event shown in the list. */
    public enum EventType {
        SLOPE, UNPAVED
    }

    /** Upcoming waypoints and objectives with their distances. */
    public static final class AlertCollection {
        /**
         * First waypoint and objective ahead with distances in metres; null when none.
         */
        public PoiMatch firstWaypoint;
        public double firstWaypointDist;
        public boolean firstWaypointFinish;
        public PoiMatch firstObjective;
        public double firstObjectiveDist;
        /**
         * Parallel lists in order ahead: objectives with distances, waypoints with distances and
         * finish flags.
         */
        public final List objectives = new ArrayList<>(6);
        public final List objectiveDists = new ArrayList<>(6);
        public final List waypoints = new ArrayList<>(3);
        public final List waypointDists = new ArrayList<>(3);
        public final List waypointFinishFlags = new ArrayList<>(3);
    }

    public static class InstructionMatch {
        /**
         * An instruction with its line and metres along, from matchInstructions.
         */
        public final RouteInstruction instruction;
        public final int lineIndex;
        public final double along;

        public InstructionMatch(RouteInstruction instruction, int lineIndex, double along) {
            this.instruction = instruction;
            this.lineIndex = lineIndex;
            this.along = along;
        }
    }

    public static final class ObjectiveInfo {
        /**
         * Seconds relative to the waypoint's time of day from poiTimeOfDay; Long.MIN_VALUE when
         * none.
         */
        public final long timeDelta;
        public final String name;
        public final String symbol;
        public final double distanceKm;
        public final long etaSec;
        public final double lat;
        public final double lon;
        /**
         * True for the first objective when the first waypoint is itself an objective.
         */
        public final boolean current;

        public ObjectiveInfo(String name, String symbol, double distanceKm, long etaSec,
                             double lat, double lon, boolean current, long timeDelta) {
            this.timeDelta = timeDelta;
            this.name = name;
            this.symbol = symbol;
            this.distanceKm = distanceKm;
            this.etaSec = etaSec;
            this.lat = lat;
            this.lon = lon;
            this.current = current;
        }

        public ObjectiveInfo(String name, String symbol, double distanceKm, long etaSec,
                             double lat, double lon, boolean current) {
            this(name, symbol, distanceKm, etaSec, lat, lon, current, Long.MIN_VALUE);
        }
    }

    public static final class WaypointInfo {
        public final long timeDelta;
        public final String name;
        public final String symbol;
        public final double distanceKm;
        public final long etaSec;
        public final double lat;
        public final double lon;
        /**
         * Whether the waypoint is selected.
         */
        public final boolean objective;
        public final boolean finish;

        public WaypointInfo(String name, String symbol, double distanceKm, long etaSec,
                            double lat, double lon, boolean objective, boolean finish, long timeDelta) {
            this.timeDelta = timeDelta;
            this.name = name;
            this.symbol = symbol;
            this.distanceKm = distanceKm;
            this.etaSec = etaSec;
            this.lat = lat;
            this.lon = lon;
            this.objective = objective;
            this.finish = finish;
        }

        public WaypointInfo(String name, String symbol, double distanceKm, long etaSec,
                            double lat, double lon, boolean objective, boolean finish) {
            this(name, symbol, distanceKm, etaSec, lat, lon, objective, finish, Long.MIN_VALUE);
        }
    }

    public static final class EtaSample {
        /**
         * Distance in km and ETA in seconds, -1 when unknown.
         */
        public final double distanceKm;
        public final long etaSec;

        public EtaSample(double distanceKm, long etaSec) {
            this.distanceKm = distanceKm;
            this.etaSec = etaSec;
        }
    }

    public static class SpeedLimitAhead {
        public final double lat;
        public final double lon;
        public final int limit;
        /**
         * Distance from the position in km.
         */
        public final double distanceKm;

        public SpeedLimitAhead(double lat, double lon, int limit, double distanceKm) {
            this.lat = lat;
            this.lon = lon;
            this.limit = limit;
            this.distanceKm = distanceKm;
        }
    }

    public static class CameraAhead {
        public final double lat;
        public final double lon;
        public final int speed;
        /**
         * Speed value taken from the camera marker's kind.
         */
        public final double distanceKm;

        public CameraAhead(double lat, double lon, int speed, double distanceKm) {
            this.lat = lat;
            this.lon = lon;
            this.speed = speed;
            this.distanceKm = distanceKm;
        }
    }

    public static class NearbyEvent {
        public final EventType type;
        public final String label;
        /**
         * Distance from the position in km.
         */
        public final double distanceKm;
        public final int color;
        public final double lat;
        public final double lon;
        public final boolean rising;

        public NearbyEvent(EventType type, String label, double distanceKm, int color, double lat, double lon,
                boolean rising) {
            this.type = type;
            this.label = label;
            this.distanceKm = distanceKm;
            this.color = color;
            this.lat = lat;
            this.lon = lon;
            this.rising = rising;
        }
    }

    /** Rejoin hint: the file and distance along it where the user was. */
    public static final class HintWindow {
        /**
         * Position updates since the hint was set; updateRejoinHint drops it at 15.
         */
        public int updates;
        public final String fileName;
        /** Expected distance along the file. */
        public double distance;
        /**
         * Wall-clock creation time; applyRejoinHint ignores hints older than 2 minutes.
         */
        public final long createdMs;

        public HintWindow(String fileName, double distance) {
            this.fileName = fileName;
            this.distance = distance;
            this.createdMs = System.currentTimeMillis();
        }
    }

    /** Flattened points of a file with their distances and a line fingerprint. */
    public static class RouteProfileHolder {
        public final double[] lats;
        public final double[] lons;
        public final double[] distances;
        /**
         * Line fingerprint at creation; applySpeedLimits compares it to reject results for changed
         * lines.
         */
        public final String fingerprint;

        public RouteProfileHolder(double[] lats, double[] lons, double[] distances, String fingerprint) {
            this.lats = lats;
            this.lons = lons;
            this.distances = distances;
            this.fingerprint = fingerprint;
        }
    }
}
