/*
 * Keeps turn-by-turn guidance and curve cues going while the rider follows a loaded track.
 * `onTick` runs per progress snapshot on the main thread and picks, by map mode, whether to
 * maintain a routed window (`updateWindow`), curve cues (`updateCurveCues`), or both. A window
 * request flows from `requestWindow` to the worker thread, which builds via-points and 5 m track
 * samples. It then goes through the `Submitter` to the router, and via `RoutingCallback` into
 * `validateRoute`. Every outcome is posted back to `mainHandler`, where a `generation` check drops
 * stale attempts and `applyWindow` merges accepted chunks. Window, backoff and curve fields are
 * changed only on the main thread; the worker thread just computes and posts results back.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

/**
 * Keeps a routed turn-by-turn window ahead of the rider while following a track, and
 * drives curve cues computed from the track geometry.
 *
 * <p>Route windows roll: when the rider approaches the end of the current window, the
 * next chunk is routed from where the current one ended and merged into it. A chunk is
 * up to 10 km of track, reduced to via-points (see {@link #buildViaPoints}), and the
 * routed result is validated against the track before it is accepted.
 */
public class TrackNavManager {

    private static final String TAG = "TrackNavManager";

    /** Rider must be within this distance of the track to navigate along it. */
    private static final double ON_TRACK_METERS = 60.0;

    /** Start an extension request when the rider is this close to the window's end. */
    private static final double WINDOW_TRIGGER_METERS = 2_500.0;

    /** Longest window kept; older parts behind the rider are trimmed beyond this. */
    private static final double WINDOW_LENGTH_METERS = 25_000.0;

    /** Maximum spacing between via-points. */
    private static final double MAX_VIA_SPACING_METERS = 50.0;

    /** Spacing of the track samples used to validate a routed path. */
    private static final double STAMP_SAMPLE_STEP_METERS = 5.0;

    /** Minimum gap between two routing requests. */
    private static final long MIN_REQUEST_INTERVAL_MS = 4_000;

    public final GpxProgressTracker nav;
    public final GpxMapLayerManager mapLayers;
    public final BRouterClient router;
    public final Submitter submitter;
    /**
     * When this returns true, `onTick` treats the tick as ineligible and stops any active
     * navigation.
     */
    public final BooleanSupplier suppressionCheck;
    /**
     * Read once per curve-cue pass; negative values are treated as 0. The value is scaled into the
     * two cue distances.
     */
    public final DoubleSupplier speedSupplier;
    /**
     * May be null; curve announcements are then skipped, but the snapshot curve fields are still
     * filled.
     */
    public final TurnCueListener turnListener;

    /**
     * Receives the window's full instruction list after each `applyWindow`, and only when that
     * list is non-empty.
     */
    public RouteListener listener;

    /** The currently active window: routed path, instructions and their track distances. */
    public static final class PathWindow {
        /** Set when extending this window failed; no further extension is requested. */
        public boolean parked = false;
        /**
         * File key from the snapshot that requested the window. A different non-null key in a
         * later snapshot cancels the window.
         */
        public final String key;
        /**
         * The track's point list, compared by reference (`==`) with the active line's points to
         * decide whether the window still belongs to it.
         */
        public final List<GpxPoint> route;
        /**
         * Sign of travel along the track distances. Differences are multiplied by it so that
         * "ahead" comes out positive in either direction.
         */
        public final int direction;
        /**
         * Track distance where the window begins; `trimWindow` moves it forward to 2000 m behind
         * the rider.
         */
        public double startDistance;
        /**
         * Track distance up to which the routed path was validated; a merged extension moves it to
         * the new chunk's end.
         */
        public double endDistance;
        public List<RouteInstruction> instructions;
        /**
         * Parallel to `instructions`: the track distance each instruction was matched to.
         */
        public double[] instructionDistances;
        /**
         * Routed polyline as {lat, lon} pairs, drawn on the map.
         */
        public List<double[]> routePoints;
        /**
         * Parallel to `routePoints`: each point's distance to the track in meters, NaN where it
         * was not measured.
         */
        public double[] deviations;

        public PathWindow(String key, List<GpxPoint> route, int direction, double startDistance,
                          double endDistance, List<RouteInstruction> instructions,
                          double[] instructionDistances, List<double[]> routePoints,
                          double[] deviations) {
            this.key = key;
            this.route = route;
            this.direction = direction;
            this.startDistance = startDistance;
            this.endDistance = endDistance;
            this.instructions = instructions;
            this.instructionDistances = instructionDistances;
            this.routePoints = routePoints;
            this.deviations = deviations;
        }
    }

    /**
     * Every state change that follows asynchronous work is posted here, so the fields below are
     * only touched on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads `workerHandler` at call time, so tasks handed in after `close()` nulls it are silently
     * dropped.
     */
    public final Executor executor = task -> {
        Handler wh = this.workerHandler;
        if (wh != null) wh.post(task);
    };
    public HandlerThread handlerThread;
    public Handler workerHandler;

    /**
     * Mirrors the flag last passed to `nav.setForceEmit`; `setNavActive` only forwards changes.
     */
    public boolean navActive = false;

    public PathWindow window;
    /**
     * True from the start of a request until its result or failure is handled on the main thread,
     * or until `cancelWindow`. `requestWindow` starts nothing while it is set.
     */
    public boolean inFlight = false;
    /**
     * Incremented by each new request and by each cancel. Posted handlers compare their captured
     * attempt with it and return early on mismatch, so only the latest request can change state.
     */
    public int generation = 0;
    /**
     * Uptime of the last request; normal requests need 4 s since then, skip-forward retries ignore
     * it.
     */
    public long lastRequestTime = 0L;

    // Failure backoff: don't re-request the same line until the rider has moved on
    public List<GpxPoint> pendingRoute;
    public int pendingDirection = 0;
    /**
     * Rider position recorded at the last failure. A new request for the same line waits until the
     * rider is a failure-scaled distance beyond it; NaN disables the wait.
     */
    public double lastRollDistance = Double.NaN;
    /**
     * Consecutive failed attempts; it sets the backoff spacing and is reset by any accepted result
     * or by `stopNavigation`.
     */
    public int failCount = 0;

    // Skip-forward retry after a too short validated prefix
    public double pendingFinishFrom = Double.NaN;
    public int skipDirection = 0;
    /**
     * At most 2 skip-forward retries are made before falling back to the normal backoff.
     */
    public int skipAttempts = 0;

    /**
     * Consecutive ticks farther than `ON_TRACK_METERS` from the line; after more than 20 the
     * window is dropped.
     */
    public int offTrackTicks = 0;
    /**
     * Set whenever navigation output may be showing; `onTick` uses it to decide whether
     * `stopNavigation` has to run.
     */
    public boolean tbtActive = false;

    // --- Curves computed on the active line ---
    public List<CurveFinder.Curve> curves;
    public List<GpxPoint> curveRoute;
    public int curveDirection = 0;
    /**
     * Rider position the current curve list was computed from; the distance travelled since then
     * decides when to recompute.
     */
    public double curveFrom = Double.NaN;

    /**
     * Id of the curve whose marker is on the map, `Long.MIN_VALUE` when none is shown.
     */
    public long curveMarker = Long.MIN_VALUE;
    /**
     * Keeps at most one curve computation queued on the worker thread.
     */
    public boolean curveRequestPending = false;

    /**
     * Ids of the last curve given an approach cue and an imminent cue, so each cue fires once per
     * curve.
     */
    public long lastCueCurveId = Long.MIN_VALUE;
    public long lastImminentCurveId = Long.MIN_VALUE;

    public long lastTbtLogTime = 0L;

    public interface RouteListener {
        void onRoute(List<RouteInstruction> instructions);
    }

    /** Announces an upcoming curve. */
    public interface TurnCueListener {
        void onTurnCue(int category, int turnDirection, double distance, boolean imminent);
    }

    /** Schedules a routing request; the request runs the supplied runnable once it has completed. */
    public interface Submitter {
        /**
         * Per the interface doc, `fetchWork` gets the completion runnable; `RoutingCallback` runs
         * it on both success and error.
         */
        void submit(Consumer<Runnable> fetchWork);
    }

    /**
     * Starts a dedicated worker thread that lives until `close()` quits it.
     */
    public TrackNavManager(GpxProgressTracker nav, GpxMapLayerManager mapLayers, BRouterClient router,
                           Submitter submitter, BooleanSupplier suppressionCheck,
                           DoubleSupplier speedSupplier, TurnCueListener turnListener) {
        this.nav = nav;
        this.mapLayers = mapLayers;
        this.router = router;
        this.submitter = submitter;
        this.suppressionCheck = suppressionCheck;
        this.speedSupplier = speedSupplier;
        this.turnListener = turnListener;

        handlerThread = new HandlerThread("TrackNavManager");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
    }

    /** Squared distance from the origin to the segment (x1,y1)-(x2,y2). */
    public static double segmentDistanceSq(double x1, double y1, double x2, double y2) {
        // The segment is given relative to the query point, which sits at the origin. `t` is the
        // projection of the origin onto the segment line, as a fraction of its length.
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSq = dx * dx + dy * dy;
        double clamped = 0.0;
        double t;
        // A zero-length segment uses t = 0, i.e. the distance to its single endpoint.
        if (lengthSq > 0.0) {
            t = -(x1 * dx + y1 * dy) / lengthSq;
        } else {
            t = 0.0;
        }
        // Clamps t to [0, 1] so the nearest point stays on the segment. Example: (1,-1)-(1,1)
        // gives dx=0, dy=2, t = -(0-2)/4 = 0.5, nearest point (1,0), result 1.
        if (!(t < 0.0)) {
            clamped = 1.0;
            if (!(t > 1.0)) {
                clamped = t;
            }
        }
        double x = x1 + dx * clamped;
        double y = y1 + clamped * dy;
        return x * x + y * y;
    }

    /** Distance in meters from a lat/lon point to the segment between two lat/lon points. */
    public static double distanceToSegment(double[] point, double[] start, double[] end) {
        // Flat-earth projection around the query point: 111320 m per degree of latitude, with
        // longitude shrunk by cos(latitude). This is good enough for the tens-of-meters distances
        // used here.
        double lonScale = Math.cos(Math.toRadians(point[0])) * 111320.0;
        double startLon = start[1];
        double pointLon = point[1];
        double startLat = start[0];
        double pointLat = point[0];
        return Math.sqrt(segmentDistanceSq((startLon - pointLon) * lonScale, (startLat - pointLat) * 111320.0,
                (end[1] - pointLon) * lonScale, (end[0] - pointLat) * 111320.0));
    }

    /** True unless the track runs straight (under 15°) around the sample. */
    public static boolean hasSlightBend(double[] lats, double[] lons, int index, int count) {
        // An undeterminable change (-1) also counts as a bend, so instructions near the ends of
        // the sample array are kept.
        double change = headingChange(lats, lons, index, count);
        return change < 0.0 || change >= 15.0;
    }

    public static double[] toArray(List<Double> list) {
        double[] values = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            values[i] = list.get(i);
        }
        return values;
    }

    /** Heading change in degrees around a sample, or -1 if there are too few samples on either side. */
    public static double headingChange(double[] lats, double[] lons, int index, int count) {
        // Compares the heading over up to 8 samples (40 m at 5 m spacing) before the sample with
        // the heading over up to 8 after it. At least 2 samples are needed on each side.
        int from = Math.max(0, index - 8);
        int to = Math.min(count - 1, index + 8);
        if (index - from >= 2 && to - index >= 2) {
            double incoming = bearing(lats[from], lons[from], lats[index], lons[index]);
            // (out - in + 540) % 360 - 180 folds the difference into [-180, 180), and `abs` gives
            // 0..180. Example: in 350°, out 10° gives 200 % 360 - 180 = 20°.
            return Math.abs((bearing(lats[index], lons[index], lats[to], lons[to]) - incoming + 540.0) % 360.0 - 180.0);
        }
        return -1.0;
    }

    /** True unless the track does not reverse (120° or less) around the sample. */
    public static boolean hasReversal(double[] lats, double[] lons, int index, int count) {
        // An undeterminable change (-1) counts as a reversal, so U-turn instructions near the
        // sample ends are kept.
        double change = headingChange(lats, lons, index, count);
        return change < 0.0 || change > 120.0;
    }

    /**
     * Static entry points used by `RoutingCallback` to reach the instance methods with the
     * captured request context.
     */
    public static void postAttemptFailure(TrackNavManager manager, int attempt, double currentDistance,
                                          List<GpxPoint> trackPoints, int direction, String reason) {
        manager.onAttemptFailed(attempt, currentDistance, trackPoints, direction, reason);
    }

    public static void dispatchValidation(TrackNavManager manager, int attempt, String key,
                                          List<GpxPoint> trackPoints, double[] distances, double trackLength,
                                          int direction, double fromDistance, double toDistance,
                                          double[] sampleLats, double[] sampleLons, List<GpxPoint> routePoints,
                                          List<RouteInstruction> instructions, double currentDistance,
                                          boolean extend) {
        manager.validateRoute(attempt, key, trackPoints, distances, trackLength, direction, fromDistance,
                toDistance, sampleLats, sampleLons, routePoints, instructions, currentDistance, extend);
    }

    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // atan2(east, north) gives degrees clockwise from north, with the east component scaled by
        // cos of the mean latitude. Due east returns 90; negative results are moved into 0..360.
        double degrees = Math.toDegrees(Math.atan2((lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0)),
                lat2 - lat1));
        return degrees < 0.0 ? degrees + 360.0 : degrees;
    }

    public static double clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /** The first headLength values of head followed by tail[from..to), NaN where missing. */
    public static double[] concatSamples(double[] head, int headLength, double[] tail, int from, int to) {
        int i = 0;
        // Length is `headLength` plus the tail slice; slots not filled from `head` or `tail` stay
        // NaN. Example: headLength 3 with tail [a,b,c,d], from 1, to 4 gives [h0,h1,h2,b,c,d].
        double[] result = new double[Math.max(0, to - from) + headLength];
        Arrays.fill(result, Double.NaN);
        for (; i < headLength && head != null && i < head.length; i++) {
            result[i] = head[i];
        }
        for (int j = from; j < to; j++) {
            if (tail != null && j < tail.length) {
                result[headLength + j - from] = tail[j];
            }
        }
        return result;
    }

    /** Lat/lon at a distance along the track, interpolated between points. */
    public static double[] pointAtDistance(List<GpxPoint> points, double[] distances, double distance) {
        // Returns null with fewer than 2 points or distances; `distances` must ascend and run
        // parallel to `points`.
        if (points != null && distances != null && distances.length >= 2 && points.size() >= 2) {
            double total = distances[distances.length - 1];
            double fraction = 0.0;
            if (distance <= 0.0) {
                GpxPoint point = points.get(0);
                return new double[]{point.getLat(), point.getLon()};
            }
            if (distance >= total) {
                GpxPoint point = points.get(points.size() - 1);
                return new double[]{point.getLat(), point.getLon()};
            }
            // Binary search for the first segment whose end distance is at least the target.
            // Example: distances [0,10,30] and target 20 give lo=1, fraction (20-10)/20 = 0.5.
            int hi = distances.length - 2;
            int lo = 0;
            while (lo < hi) {
                int mid = (lo + hi) / 2;
                int next = mid + 1;
                if (distances[next] < distance) {
                    lo = next;
                    continue;
                }
                hi = mid;
            }
            double segmentStart = distances[lo];
            int nextIndex = lo + 1;
            double segmentLength = distances[nextIndex] - segmentStart;
            // A zero-length segment yields its start point instead of dividing by zero.
            if (segmentLength > 0.0) {
                fraction = (distance - segmentStart) / segmentLength;
            }
            GpxPoint point = points.get(lo);
            GpxPoint nextPoint = points.get(nextIndex);
            return new double[]{point.getLat() + (nextPoint.getLat() - point.getLat()) * fraction,
                    point.getLon() + fraction * (nextPoint.getLon() - point.getLon())};
        }
        return null;
    }

    public static double distanceMeters(double[] a, double[] b) {
        // Same projection as `distanceToSegment`, but scaled by the cosine of the two points' mean
        // latitude.
        double lonScale = Math.cos(Math.toRadians((a[0] + b[0]) / 2.0)) * 111320.0;
        double dy = (b[0] - a[0]) * 111320.0;
        double dx = (b[1] - a[1]) * lonScale;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Nearest segment of a polyline within [from, to]; returns {distance in meters, segment index}. */
    public static double[] nearestSegment(double lat, double lon, double[] lats, double[] lons, int from, int to) {
        // Tests segments i..i+1 for every i from `from` to `to` inclusive, so `to` must be at most
        // length-2. The strict `<` keeps the earliest segment on ties, and the index comes back as
        // a double in the second slot.
        double lonScale = Math.cos(Math.toRadians(lat)) * 111320.0;
        double prevX = (lons[from] - lon) * lonScale;
        double prevY = (lats[from] - lat) * 111320.0;
        double best = Double.MAX_VALUE;
        int bestIndex = from;
        int next;
        for (int i = from; i <= to; i = next) {
            next = i + 1;
            double x = (lons[next] - lon) * lonScale;
            double y = (lats[next] - lat) * 111320.0;
            double distanceSq = segmentDistanceSq(prevX, prevY, x, y);
            if (distanceSq < best) {
                bestIndex = i;
                best = distanceSq;
            }
            prevX = x;
            prevY = y;
        }
        return new double[]{Math.sqrt(best), bestIndex};
    }

    public final void onAttemptFailed(int attempt, double fallbackDistance, List<GpxPoint> trackPoints,
                                      int direction, String reason) {
        // Always hops to the main thread; a stale attempt changes nothing.
        mainHandler.post(() -> {
            if (attempt != generation) {
                return;
            }
            inFlight = false;
            pendingRoute = trackPoints;
            pendingDirection = direction;
            GpxProgressTracker.TrackLine active = nav.getActiveTrackLine();
            // Backoff starts from where the rider is now if still on the same line and direction,
            // otherwise from the position at request time.
            lastRollDistance = active != null && active.points == trackPoints && active.direction == direction
                    ? active.position : fallbackDistance;
            failCount++;
            Log.d(TAG, "TBT attempt failed (" + failCount + "x): " + reason);
        });
    }

    /** Computes the curves ahead on the worker thread and installs them on the main thread. */
    public final void requestCurves(GpxProgressTracker.TrackLine line, int direction, double position) {
        // While a computation is pending, further calls do nothing.
        if (!curveRequestPending) {
            Handler worker = workerHandler;
            if (worker != null) {
                curveRequestPending = true;
                worker.post(() -> {
                    // Searches from 150 m behind the rider (against the travel direction) over
                    // 4150 m, i.e. about 4 km ahead.
                    List<CurveFinder.Curve> found = CurveFinder.findCurves(line, direction,
                            position - direction * 150.0, 4150.0);
                    mainHandler.post(() -> {
                        curveRequestPending = false;
                        GpxProgressTracker.TrackLine current = nav.getActiveTrackLine();
                        if (current != null) {
                            List<GpxPoint> currentPoints = current.points;
                            List<GpxPoint> linePoints = line.points;
                            // The result is installed only if the active line and direction are
                            // still the ones it was computed for; otherwise it is dropped and the
                            // pending flag is simply cleared.
                            if (currentPoints == linePoints && current.direction == direction) {
                                curves = found;
                                curveRoute = linePoints;
                                curveDirection = direction;
                                curveFrom = position;
                                tbtActive = true;
                            }
                        }
                    });
                });
            }
        }
    }

    public void setRouteListener(RouteListener l) {
        this.listener = l;
    }

    public final void setNavActive(boolean active) {
        if (navActive == active) return;
        navActive = active;
        nav.setForceEmit(active);
    }

    public void close() {
        // After this, `workerHandler` is null, so the executor, `requestCurves` and
        // `requestWindow` do nothing.
        stopNavigation();
        HandlerThread thread = handlerThread;
        if (thread != null) {
            thread.quitSafely();
            handlerThread = null;
            workerHandler = null;
        }
    }

    /** Drops instructions and route points that lie too far behind the rider. */
    public final void trimWindow() {
        PathWindow current = window;
        if (current != null) {
            double span = Math.abs(current.endDistance - current.startDistance);
            // Trims only once the window spans more than 25 km, and only while it still belongs to
            // the active line.
            if (!(span <= WINDOW_LENGTH_METERS)) {
                GpxProgressTracker.TrackLine active = nav.getActiveTrackLine();
                if (active != null) {
                    List<GpxPoint> points = active.points;
                    if (points == window.route) {
                        int direction = window.direction;
                        double position = active.position;
                        double dir = direction;
                        // The new start is 2000 m behind the rider; instructions before it are
                        // dropped.
                        double newStart = position - dir * 2000.0;
                        List<RouteInstruction> kept = new ArrayList<>();
                        List<Double> keptDistances = new ArrayList<>();
                        for (int i = 0; i < window.instructions.size(); i++) {
                            if ((window.instructionDistances[i] - newStart) * dir >= 0.0) {
                                kept.add(window.instructions.get(i));
                                keptDistances.add(window.instructionDistances[i]);
                            }
                        }
                        window.instructions = kept;
                        window.instructionDistances = toArray(keptDistances);
                        // Route points are cut in proportion to how much of the span is dropped,
                        // treating them as evenly spread. Example: span 27000 gives
                        // (27000-25000+2000)/27000 ≈ 0.148, so 2700 points lose the first 400.
                        int cut = (int) (window.routePoints.size() * ((span - WINDOW_LENGTH_METERS + 2000.0) / span));
                        // The cut is applied only if at least three points remain, and deviations
                        // are cut by the same amount so both lists stay parallel.
                        if (cut > 0 && cut < window.routePoints.size() - 2) {
                            int size = window.routePoints.size();
                            window.routePoints = new ArrayList<>(window.routePoints.subList(cut, size));
                            window.deviations = concatSamples(null, 0, window.deviations, cut, size);
                        }
                        window.startDistance = newStart;
                    }
                }
            }
        }
    }

    /** Refreshes the curve cue fields of the snapshot and fires the curve announcements. */
    public final void updateCurveCues(GpxProgressTracker.ProgressSnapshot progress,
                                      GpxProgressTracker.TrackLine active) {
        double position = active.position;
        int direction = active.direction;
        // Curves count only if computed for this exact point list and direction.
        boolean valid = curves != null && curveRoute == active.points && curveDirection == direction
                && !Double.isNaN(curveFrom);
        if (!valid && curves != null) {
            curves = null;
            clearCurveMarker();
        }
        CurveFinder.Curve current = null;
        CurveFinder.Curve next = null;
        if (valid) {
            for (int i = 0; i < curves.size(); i++) {
                CurveFinder.Curve curve = curves.get(i);
                // The current curve is the first in list order whose exit is still ahead; the
                // following entry is taken as the next curve.
                if ((curve.exitDistance - position) * direction > 0.0) {
                    current = curve;
                    if (i + 1 < curves.size()) {
                        next = curves.get(i + 1);
                    }
                    break;
                }
            }
        }
        if (valid) {
            double from = curveFrom;
            double dir = direction;
            // Recomputes once the rider is more than 1500 m past the computation point, or more
            // than 200 m past it with no curve left ahead. An invalid list is recomputed at once;
            // `requestCurves` ignores repeats while one is pending.
            if ((position - from) * dir > 1500.0 || current == null && (position - from) * dir > 200.0) {
                requestCurves(active, direction, position);
            }
        } else {
            requestCurves(active, direction, position);
        }
        if (current == null) {
            clearCurveMarker();
            return;
        }
        tbtActive = true;
        double dir = direction;
        // Distance to the curve start, 0 once the rider is inside the curve.
        double ahead = Math.max(0.0, (current.startDistance - position) * dir);
        if (turnListener != null && (mapLayers.isTrackNavCurveAlertVoice() || mapLayers.isTrackNavCurveAlertFlash())) {
            DoubleSupplier speed = speedSupplier;
            double speedValue;
            if (speed != null) {
                speedValue = Math.max(0.0, speed.getAsDouble());
            } else {
                speedValue = 0.0;
            }
            // Both cue distances grow with speed
            double imminentDistance = clamp(speedValue * 1.8, 25.0, 80.0);
            // Example: speed 10 gives an imminent distance of clamp(18) = 25 and an approach
            // distance of clamp(100) = 150; speed 50 gives 80 and 340.
            double approachDistance = clamp(speedValue * 6.0 + 40.0, 150.0, 450.0);
            // The imminent cue fires once per curve and also marks the approach cue as given. An
            // imminent cue therefore suppresses a late approach cue, but still fires if no
            // approach cue came first.
            if (ahead <= imminentDistance && current.id != lastImminentCurveId) {
                lastImminentCurveId = current.id;
                lastCueCurveId = current.id;
                turnListener.onTurnCue(current.category, current.turnDirection, 0.0, true);
            } else if (ahead > imminentDistance && ahead <= approachDistance) {
                if (current.id != lastCueCurveId) {
                    lastCueCurveId = current.id;
                    turnListener.onTurnCue(current.category, current.turnDirection, ahead, false);
                }
            }
        }
        // Snapshot fields are filled whenever a curve lies ahead, whether or not any alert is
        // enabled.
        progress.curveActive = true;
        progress.curveId = current.id;
        progress.curveDirection = current.turnDirection;
        progress.curveAngle = current.angle;
        progress.curveCategory = current.category;
        progress.curveLabel = current.label;
        progress.curveRadius = current.radius;
        progress.curveDistanceKm = ahead / 1000.0;
        if (next != null) {
            progress.nextCurveId = next.id;
            progress.nextCurveCategory = next.category;
            progress.nextCurveLabel = next.label;
            // Gap from the current curve's end to the next curve's start, clamped at 0 and
            // converted to km.
            progress.nextCurveGapKm = Math.max(0.0, (next.startDistance - current.endDistance) * dir) / 1000.0;
        }
        long id = current.id;
        // The map marker is refreshed only when the current curve changes.
        if (id != curveMarker) {
            mapLayers.updateTrackNavCurveMarker(id, current.latitude, current.longitude, current.shape, current.category);
            curveMarker = current.id;
        }
    }

    /** Keeps a route window ahead of the rider: skip-forward retry, extension near the end, or a new window. */
    public final void updateWindow(GpxProgressTracker.ProgressSnapshot progress,
                                   GpxProgressTracker.TrackLine active) {
        double position = active.position;
        int direction = active.direction;
        // A pending skip-forward retry takes priority, but only with no window and nothing in
        // flight. It is cleared here whether or not it is used.
        if (!Double.isNaN(pendingFinishFrom) && window == null && !inFlight) {
            double from = pendingFinishFrom;
            int skipDir = skipDirection;
            pendingFinishFrom = Double.NaN;
            // Used only if the direction is unchanged and the retry point is still ahead of the
            // rider.
            if (skipDir == direction && (from - position) * direction > 0.0) {
                requestWindow(progress, active, from, false, true);
                return;
            }
        }
        PathWindow current = window;
        if (current != null) {
            if (current.route == active.points && current.direction == direction) {
                String key = progress.fileKey;
                // A snapshot without a file key counts as matching.
                if (key == null || key.equals(current.key)) {
                    double end = current.endDistance;
                    double dir = direction;
                    // The window is kept unless the rider is more than 100 m past its end; an
                    // overshoot cancels it and a new window starts from the rider's position.
                    if (!((position - end) * dir > 100.0)) {
                        double remaining = (end - position) * dir;
                        // Within 300 m of the track's end in the travel direction there is nothing
                        // left to extend into.
                        boolean atTrackEnd = direction > 0 ? end >= active.length - 300.0 : end <= 300.0;
                        // Extends from the window's end once less than 2500 m remain, unless the
                        // window was parked. The method returns either way, so no fresh window
                        // replaces a valid one.
                        if (remaining < WINDOW_TRIGGER_METERS && !atTrackEnd && !current.parked) {
                            requestWindow(progress, active, end, true, false);
                        }
                        return;
                    }
                    cancelWindow();
                } else {
                    cancelWindow();
                }
            } else {
                cancelWindow();
            }
        }
        if (window == null) {
            requestWindow(progress, active, position, false, false);
        }
    }

    /**
     * Checks a routed chunk against the sampled track and, if a long enough prefix
     * follows the track, applies it as (part of) the window.
     */
    public final void validateRoute(int attempt, String key, List<GpxPoint> trackPoints, double[] distances,
                                    double trackLength, int direction, double fromDistance, double toDistance,
                                    double[] sampleLats, double[] sampleLons, List<GpxPoint> routePoints,
                                    List<RouteInstruction> instructions, double currentDistance, boolean extend) {
        if (routePoints != null && routePoints.size() >= 2) {
            int routedCount = routePoints.size();
            double[] routedLats = new double[routedCount];
            double[] routedLons = new double[routedCount];
            for (int i = 0; i < routedCount; i++) {
                routedLats[i] = routePoints.get(i).getLat();
                routedLons[i] = routePoints.get(i).getLon();
            }
            // Counted only for the log line below.
            int rawUturns;
            if (instructions != null) {
                rawUturns = 0;
                for (RouteInstruction instruction : instructions) {
                    if (instruction != null && instruction.getInstruction() != null
                            && instruction.getInstruction().toLowerCase().contains("u-turn")) {
                        rawUturns++;
                    }
                }
            } else {
                rawUturns = 0;
            }
            Log.d(TAG, "TBT raw: routedPts=" + routedCount + " instructions="
                    + (instructions != null ? instructions.size() : 0) + " rawUturns=" + rawUturns);

            // Walk the track samples along the routed path until they leave it
            int sampleCount = sampleLats.length;
            int sample = 0;
            // Phase one: match the 5 m track samples in order onto the routed polyline. `matched`
            // ends as the number of leading samples lying within 30 m of the route.
            int searchFrom = 0;
            int matched = 0;
            int matchedSegment = 0;
            double deviation;
            while (true) {
                if (sample >= sampleCount) {
                    deviation = 0.0;
                    break;
                }
                int lo = Math.max(0, searchFrom - 15);
                int lastSegment = routedCount - 2;
                // Searches 15 segments behind to 120 segments ahead of the previous match, falling
                // back to the whole route when nothing lies within 30 m.
                searchFrom += 120;
                int hi = Math.min(lastSegment, searchFrom);
                double[] hit = nearestSegment(sampleLats[sample], sampleLons[sample], routedLats, routedLons, lo, hi);
                if (hit[0] > 30.0) {
                    hit = nearestSegment(sampleLats[sample], sampleLons[sample], routedLats, routedLons, 0, lastSegment);
                }
                deviation = hit[0];
                if (deviation > 30.0) {
                    break;
                }
                searchFrom = (int) hit[1];
                matched = sample + 1;
                matchedSegment = searchFrom;
                sample = matched;
            }
            // Used only for logging.
            double startOffset = nearestSegment(sampleLats[0], sampleLons[0], routedLats, routedLons, 0,
                    Math.min(routedCount - 2, 60))[0];
            double chunk = toDistance - fromDistance;
            Log.d(TAG, "TBT validate: chunk=" + Math.round(Math.abs(chunk)) + "m routedPts=" + routedCount
                    + " startOffset=" + Math.round(startOffset) + "m prefix="
                    + Math.round((matched > 0 ? matched - 1 : 0) * STAMP_SAMPLE_STEP_METERS) + "m"
                    + (matched < sampleCount ? " brokeAt=" + Math.round(matched * STAMP_SAMPLE_STEP_METERS)
                    + "m dev=" + Math.round(deviation) + "m" : " (full)"));
            // Fewer than two matching samples means the route does not even start along the track.
            if (matched < 2) {
                onAttemptFailed(attempt, currentDistance, trackPoints, direction, "validation failed at start");
                return;
            }

            // Walk the routed points along the track to find reversals and detours
            int lastRouted = Math.min(routedCount - 1, matchedSegment + 1);
            double[] deviations = new double[lastRouted + 1];
            Arrays.fill(deviations, Double.NaN);
            int routedIndex = 0;
            int furthestSample = 0;
            int sampleFrom = 0;
            int offTrackRun = 0;
            int detourStart = -1;
            double maxDeviation = 0.0;
            while (true) {
                // Completing the walk leaves both markers at -1, which means no trimming.
                if (routedIndex > lastRouted) {
                    routedIndex = -1;
                    detourStart = -1;
                    break;
                }
                int lo = Math.max(0, sampleFrom - 22);
                int lastSampleSegment = sampleCount - 2;
                int hi = Math.min(lastSampleSegment, sampleFrom + 120);
                double[] hit = nearestSegment(routedLats[routedIndex], routedLons[routedIndex], sampleLats, sampleLons,
                        lo, hi);
                if (hit[0] > 30.0) {
                    hit = nearestSegment(routedLats[routedIndex], routedLons[routedIndex], sampleLats, sampleLons,
                            0, lastSampleSegment);
                }
                deviations[routedIndex] = hit[0];
                int sampleIndex = (int) hit[1];
                // A point that maps more than 20 samples (100 m) behind the furthest sample
                // reached means the route turned back along the track.
                if (sampleIndex < furthestSample - 20) {
                    detourStart = -1;
                    break;
                }
                if (sampleIndex > furthestSample) {
                    furthestSample = sampleIndex;
                }
                double pointDeviation = hit[0];
                if (pointDeviation > 30.0) {
                    if (detourStart < 0) {
                        detourStart = routedIndex;
                    }
                    offTrackRun++;
                    if (pointDeviation > maxDeviation) {
                        maxDeviation = pointDeviation;
                    }
                    // More than 8 consecutive points beyond 30 m count as a detour; `detourStart`
                    // keeps the first of them.
                    if (offTrackRun > 8) {
                        routedIndex = -1;
                        break;
                    }
                } else {
                    offTrackRun = 0;
                    sampleFrom = sampleIndex;
                    detourStart = -1;
                }
                routedIndex++;
            }
            boolean uturn;
            // A reversal with no open off-track run is treated as a U-turn at that point. A
            // detour, or a reversal that happens inside an off-track run, cuts the route at the
            // run's first point.
            if (routedIndex >= 0 && (detourStart < 0 || routedIndex < detourStart)) {
                uturn = true;
            } else {
                uturn = false;
                routedIndex = detourStart;
            }
            if (routedIndex >= 0) {
                // The prefix is cut to the furthest sample reached (U-turn) or the last on-track
                // sample (detour), and never grows past the phase-one count. Route points stop
                // just before the break, keeping at least two.
                matched = Math.max(0, Math.min(matched, (uturn ? furthestSample : sampleFrom) + 1));
                lastRouted = Math.max(1, routedIndex - 1);
                Log.d(TAG, "TBT validate: " + (uturn ? "along-track U-turn" : "routed detour")
                        + " at routedIdx=" + routedIndex
                        + (uturn ? "" : " (maxDev=" + Math.round(maxDeviation) + "m)")
                        + " \u2014 prefix trimmed to "
                        + Math.round((matched > 0 ? matched - 1 : 0) * STAMP_SAMPLE_STEP_METERS) + "m");
            }
            // Example: 201 matched samples give (201-1)*5 = 1000 m.
            double prefix = (matched - 1) * STAMP_SAMPLE_STEP_METERS;
            // Accepted if the prefix covers the whole chunk to within 10 m or is at least 500 m
            // long. Example: in a 10000 m chunk, 1000 m passes and 300 m fails.
            if (prefix >= Math.abs(chunk) - 10.0 || !(prefix < 500.0)) {
                double dir = direction;
                double windowEnd = fromDistance + dir * prefix;
                int pointCount = lastRouted + 1;
                List<double[]> windowPoints = new ArrayList<>(pointCount);
                for (int i = 0; i <= lastRouted; i++) {
                    windowPoints.add(new double[]{routedLats[i], routedLons[i]});
                }
                double[] windowDeviations = Arrays.copyOf(deviations, pointCount);
                // True when the prefix ends within 30 m of the track's end in the travel
                // direction.
                boolean reachesEnd = direction > 0 ? windowEnd >= trackLength - 30.0 : windowEnd <= 30.0;
                List<RouteInstruction> kept = new ArrayList<>();
                List<Double> keptDistances = new ArrayList<>();
                int droppedUturns;
                int droppedSlights;
                if (instructions != null) {
                    int searchStart = 0;
                    droppedUturns = 0;
                    droppedSlights = 0;
                    for (RouteInstruction instruction : instructions) {
                        // A "Route Destination" instruction is kept only when the window reaches
                        // the track's end.
                        if (instruction != null && (!"Route Destination".equals(instruction.getInstruction()) || reachesEnd)) {
                            int lastSampleSegment = sampleCount - 2;
                            // Looks for each instruction within 800 samples (4000 m) from
                            // `searchStart`, using `getStartOffset()` and `getEndOffset()` as the
                            // query coordinates. It widens to all samples only if nothing lies
                            // within 60 m and the window was not already full.
                            int hi = Math.min(lastSampleSegment, searchStart + 800);
                            double[] hit = nearestSegment(instruction.getStartOffset(), instruction.getEndOffset(), sampleLats,
                                    sampleLons, searchStart, hi);
                            if (hit[0] > 60.0 && hi < lastSampleSegment) {
                                hit = nearestSegment(instruction.getStartOffset(), instruction.getEndOffset(), sampleLats,
                                        sampleLons, searchStart, lastSampleSegment);
                            }
                            if (!(hit[0] > 60.0)) {
                                int sampleIndex = (int) hit[1];
                                double along = sampleIndex * STAMP_SAMPLE_STEP_METERS;
                                // Instructions more than 25 m before the prefix end or beyond it
                                // are dropped, unless the window reaches the track's end.
                                if (!(along > prefix - 25.0) || reachesEnd) {
                                    String text;
                                    if (instruction.getInstruction() != null) {
                                        text = instruction.getInstruction().toLowerCase();
                                    } else {
                                        text = "";
                                    }
                                    // U-turns and slight turns where the track itself runs on are spurious
                                    if (text.contains("u-turn")
                                            && !hasReversal(sampleLats, sampleLons, sampleIndex, sampleCount)) {
                                        droppedUturns++;
                                        // Every matched instruction, kept or dropped, moves
                                        // `searchStart` to 4 samples (20 m) before its match.
                                        // Later instructions are then searched from there on,
                                        // keeping the order along the track.
                                        sampleIndex -= 4;
                                        searchStart = Math.max(searchStart, sampleIndex);
                                    } else if (text.startsWith("slight")
                                            && !hasSlightBend(sampleLats, sampleLons, sampleIndex, sampleCount)) {
                                        droppedSlights++;
                                        sampleIndex -= 4;
                                        searchStart = Math.max(searchStart, sampleIndex);
                                    } else {
                                        sampleIndex -= 4;
                                        searchStart = Math.max(searchStart, sampleIndex);
                                        kept.add(instruction);
                                        // An instruction's track distance is the chunk start plus
                                        // its sample offset in the travel direction.
                                        keptDistances.add(fromDistance + dir * along);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    droppedSlights = 0;
                    droppedUturns = 0;
                }
                if (droppedUturns > 0 || droppedSlights > 0) {
                    Log.d(TAG, "TBT: dropped " + droppedUturns + " spurious U-turn + " + droppedSlights
                            + " straight-track slight-turn instruction(s)");
                }
                mainHandler.post(() -> {
                    if (attempt != generation) {
                        return;
                    }
                    int uturns = 0;
                    // The success resets every backoff and retry counter before the line check, so
                    // they are cleared even if the result is then dropped.
                    inFlight = false;
                    failCount = 0;
                    skipAttempts = 0;
                    lastRollDistance = Double.NaN;
                    pendingRoute = null;
                    GpxProgressTracker.TrackLine active = nav.getActiveTrackLine();
                    // The chunk is applied only if the rider is still on the same line and
                    // direction.
                    if (active != null && active.points == trackPoints && active.direction == direction) {
                        applyWindow(key, trackPoints, direction, fromDistance, windowEnd, kept, keptDistances,
                                windowPoints, windowDeviations);
                        for (RouteInstruction instruction : kept) {
                            if (instruction != null && instruction.getInstruction() != null
                                    && instruction.getInstruction().toLowerCase().contains("u-turn")) {
                                uturns++;
                            }
                        }
                        Log.d(TAG, "TBT window applied: " + Math.round(fromDistance) + "m \u2192 "
                                + Math.round(windowEnd) + "m, " + kept.size() + " instructions"
                                + (uturns > 0 ? " (incl " + uturns + " U-turn \u2014 real reversal)" : ""));
                        return;
                    }
                    Log.d(TAG, "TBT result dropped \u2014 active line/direction changed mid-attempt");
                });
                return;
            }
            // The retry starts 500 m past the accepted prefix. Example: from 1000 m, direction +1,
            // prefix 200 m gives 1700 m.
            double skipFrom = fromDistance + direction * (Math.max(0.0, prefix) + 500.0);
            mainHandler.post(() -> {
                if (attempt != generation) {
                    return;
                }
                inFlight = false;
                // A failed extension parks the existing window, which is kept but no longer
                // extended. Without a window, the skip-forward logic below applies.
                if (extend) {
                    PathWindow current = window;
                    if (current != null) {
                        current.parked = true;
                        Log.d(TAG, "TBT extension parked \u2014 unroutable spot past "
                                + Math.round(window.endDistance) + "m");
                        return;
                    }
                }
                int attempts = skipAttempts;
                // Up to two skip-forward retries are handed to `updateWindow`, which sends them
                // with `skipForward` set, bypassing both the rate limit and the backoff.
                if (attempts < 2) {
                    skipAttempts = attempts + 1;
                    pendingFinishFrom = skipFrom;
                    skipDirection = direction;
                    Log.d(TAG, "TBT prefix short (" + Math.round(prefix) + "m) \u2014 skip-forward attempt "
                            + skipAttempts + "/2 from " + Math.round(skipFrom) + "m");
                    return;
                }
                // Once the retries are used up, the same backoff as `onAttemptFailed` is recorded.
                pendingRoute = trackPoints;
                pendingDirection = direction;
                GpxProgressTracker.TrackLine active = nav.getActiveTrackLine();
                lastRollDistance = active != null && active.points == trackPoints && active.direction == direction
                        ? active.position : currentDistance;
                failCount++;
                skipAttempts = 0;
                Log.d(TAG, "TBT skip budget exhausted \u2014 normal backoff (" + failCount + "x)");
            });
            return;
        }
        onAttemptFailed(attempt, currentDistance, trackPoints, direction, "empty route");
    }

    /** Merges a validated chunk into the current window (or starts a new one) and publishes it. */
    public final void applyWindow(String key, List<GpxPoint> trackPoints, int direction, double fromDistance,
                                  double toDistance, List<RouteInstruction> instructions,
                                  List<Double> instructionDistances, List<double[]> routePoints,
                                  double[] deviations) {
        PathWindow current = window;
        // A chunk merges only when it belongs to the same points and direction and starts within
        // 200 m of the current end; anything else replaces the window.
        if (current != null && current.route == trackPoints && current.direction == direction
                && Math.abs(current.endDistance - fromDistance) < 200.0) {
            List<RouteInstruction> mergedInstructions = new ArrayList<>(window.instructions);
            List<Double> mergedDistances = new ArrayList<>();
            double[] existing = window.instructionDistances;
            int i = 0;
            for (double distance : existing) {
                mergedDistances.add(distance);
            }
            for (; i < instructions.size(); i++) {
                Double distance = instructionDistances.get(i);
                // Only new instructions lying strictly beyond the old end are appended, so an
                // instruction at the seam appears once.
                if (!((distance - window.endDistance) * direction <= 0.0)) {
                    mergedInstructions.add(instructions.get(i));
                    mergedDistances.add(distance);
                }
            }
            List<double[]> mergedPoints = new ArrayList<>(window.routePoints);
            double[] mergedDeviations = window.deviations;
            if (!routePoints.isEmpty()) {
                // The first new point repeats the old window's last one
                int skip = !mergedPoints.isEmpty() ? 1 : 0;
                mergedPoints.addAll(routePoints.subList(skip, routePoints.size()));
                // The old deviations are padded or cut to the old point count, so the merged
                // deviations stay parallel to the merged points.
                mergedDeviations = concatSamples(window.deviations, window.routePoints.size(), deviations, skip,
                        routePoints.size());
            }
            window.endDistance = toDistance;
            window.instructions = mergedInstructions;
            window.instructionDistances = toArray(mergedDistances);
            window.routePoints = mergedPoints;
            window.deviations = mergedDeviations;
        } else {
            window = new PathWindow(key, trackPoints, direction, fromDistance, toDistance, instructions,
                    toArray(instructionDistances), routePoints, deviations);
        }
        // Trimming comes first, so the overlay and map receive the already trimmed window.
        trimWindow();
        nav.setOverlay(window.key, window.route, window.direction, window.instructions,
                window.instructionDistances, window.startDistance, window.endDistance);
        mapLayers.showTrackNavRoute(window.routePoints, window.deviations);
        tbtActive = true;
        // The listener gets the window's whole instruction list, not just the newly merged part.
        if (listener != null && !window.instructions.isEmpty()) {
            listener.onRoute(window.instructions);
        }
    }

    /** Via-points for routing a track section: track vertices between the ends, spikes removed, gaps filled. */
    public final List<GpxPoint> buildViaPoints(List<GpxPoint> points, double[] distances, double fromDistance,
                                               double toDistance, int direction) {
        List<double[]> via = new ArrayList<>();
        // The via list is the interpolated start point, then the track vertices strictly more than
        // 1 m inside the range in travel order, then the interpolated end point.
        double[] start = pointAtDistance(points, distances, fromDistance);
        if (start != null) {
            via.add(start);
        }
        double min = Math.min(fromDistance, toDistance);
        double max = Math.max(fromDistance, toDistance);
        if (direction > 0) {
            for (int i = 0; i < points.size(); i++) {
                double distance = distances[i];
                if (distance > min + 1.0 && distance < max - 1.0) {
                    via.add(new double[]{points.get(i).getLat(), points.get(i).getLon()});
                }
            }
        } else {
            for (int i = points.size() - 1; i >= 0; i--) {
                double distance = distances[i];
                if (distance > min + 1.0 && distance < max - 1.0) {
                    via.add(new double[]{points.get(i).getLat(), points.get(i).getLon()});
                }
            }
        }
        double[] end = pointAtDistance(points, distances, toDistance);
        if (end != null) {
            via.add(end);
        }
        if (via.size() >= 3) {
            List<double[]> filtered = new ArrayList<>();
            filtered.add(via.get(0));
            int i = 1;
            while (i < via.size() - 1) {
                double[] prev = filtered.get(filtered.size() - 1);
                double[] point = via.get(i);
                i++;
                double[] next = via.get(i);
                // Skip short spikes that stick out sideways
                if (distanceMeters(prev, point) < 15.0 && distanceMeters(point, next) < 15.0
                        && distanceToSegment(point, prev, next) > 25.0) {
                    continue;
                }
                filtered.add(point);
            }
            filtered.add(via.get(via.size() - 1));
            via = filtered;
        }
        List<GpxPoint> result = new ArrayList<>();
        for (int i = 0; i < via.size(); i++) {
            double[] point = via.get(i);
            if (i > 0) {
                double[] prev = via.get(i - 1);
                double gap = distanceMeters(prev, point);
                // Gaps over 50 m are filled with floor(gap/50) evenly spaced points. Example: a
                // 120 m gap gets 2 points at 1/3 and 2/3, i.e. 40 m apart.
                if (gap > MAX_VIA_SPACING_METERS) {
                    int extra = (int) (gap / MAX_VIA_SPACING_METERS);
                    for (int j = 1; j <= extra; j++) {
                        double t = (double) j / (extra + 1);
                        result.add(new GpxPoint(prev[0] + (point[0] - prev[0]) * t, prev[1] + t * (point[1] - prev[1]),
                                0.0, 0L));
                    }
                }
            }
            result.add(new GpxPoint(point[0], point[1], 0.0, 0L));
            // Adding stops after the first vertex that brings the list to 1200 or more points.
            if (result.size() >= 1200) {
                break;
            }
        }
        return result;
    }

    public final void clearCurveMarker() {
        // The map layer is called only when a marker is showing.
        if (curveMarker != Long.MIN_VALUE) {
            mapLayers.clearTrackNavCurveMarker();
            curveMarker = Long.MIN_VALUE;
        }
    }

    public final void resetCurves() {
        curves = null;
        curveRoute = null;
        curveDirection = 0;
        curveFrom = Double.NaN;
        // Clearing the cue ids lets the same curve be announced again after a reset.
        lastCueCurveId = Long.MIN_VALUE;
        lastImminentCurveId = Long.MIN_VALUE;
        clearCurveMarker();
    }

    /** Drop the current window and invalidate any request in flight. */
    public final void cancelWindow() {
        window = null;
        // Bumping the generation makes every outstanding result or failure post ignore itself.
        // Clearing `inFlight` allows a new request, subject to the 4 s rate limit; the failure
        // backoff fields are left as they are.
        generation++;
        inFlight = false;
        pendingFinishFrom = Double.NaN;
        skipAttempts = 0;
        nav.clearOverlay();
        mapLayers.clearTrackNavRoute();
    }

    public final void stopNavigation() {
        // The window is cancelled only if something may be showing; the failure backoff is cleared
        // here as well.
        if (window != null || tbtActive) cancelWindow();
        resetCurves();
        setNavActive(false);
        offTrackTicks = 0;
        pendingRoute = null;
        lastRollDistance = Double.NaN;
        failCount = 0;
        tbtActive = false;
    }

    /**
     * Used only for logging: the distance to the first instruction ahead in list order, "none" if
     * there is none, "?" if the window is not on the active line.
     */
    public final String describeNextInstruction(PathWindow current) {
        GpxProgressTracker.TrackLine active = nav.getActiveTrackLine();
        if (active != null && active.points == current.route) {
            int i = 0;
            while (true) {
                double[] distances = current.instructionDistances;
                if (i >= distances.length) {
                    return "none";
                }
                double ahead = (distances[i] - active.position) * current.direction;
                if (ahead > 0.0) {
                    return Math.round(ahead) + "m";
                }
                i++;
            }
        }
        return "?";
    }

    /** Starts routing the track section beginning at fromDistance, subject to rate limit and backoff. */
    public final void requestWindow(GpxProgressTracker.ProgressSnapshot progress, GpxProgressTracker.TrackLine active,
                                    double fromDistance, boolean extend, boolean skipForward) {
        if (!inFlight && workerHandler != null) {
            long now = SystemClock.uptimeMillis();
            if (skipForward || now - lastRequestTime >= MIN_REQUEST_INTERVAL_MS) {
                double position = active.position;
                int direction = active.direction;
                if (!skipForward && pendingRoute == active.points && pendingDirection == direction
                        && !Double.isNaN(lastRollDistance)) {
                    // 250 m per consecutive failure, between 1 and 4 failures. Example: 3 failures
                    // require 750 m of progress past the failure point before retrying the same
                    // line.
                    double spacing = Math.min(4, Math.max(1, failCount)) * 250.0;
                    if ((position - lastRollDistance) * direction < spacing) {
                        return;
                    }
                }
                // No request is made when less than 300 m of track remain beyond `fromDistance` in
                // the travel direction.
                if (!((direction > 0 ? active.length - fromDistance : fromDistance) < 300.0)) {
                    inFlight = true;
                    lastRequestTime = now;
                    int attempt = ++generation;
                    String key = progress.fileKey;
                    List<GpxPoint> points = active.points;
                    double[] distances = active.distances;
                    double length = active.length;
                    // The extend flag only counts while a window exists to extend.
                    boolean extendWindow = extend && window != null;
                    Log.d(TAG, "TBT attempt start: from=" + Math.round(fromDistance) + "m dir=" + direction
                            + " extend=" + extendWindow);
                    workerHandler.post(() -> {
                        // Chunks are at most 10000 m long and clipped at the track's ends.
                        double toDistance = direction > 0 ? Math.min(length, fromDistance + 10000.0)
                                : Math.max(0.0, fromDistance - 10000.0);
                        double span = Math.abs(toDistance - fromDistance);
                        if (span < 300.0) {
                            onAttemptFailed(attempt, position, points, direction, "chunk too short");
                            return;
                        }
                        List<GpxPoint> via = buildViaPoints(points, distances, fromDistance, toDistance, direction);
                        if (via.size() < 2) {
                            onAttemptFailed(attempt, position, points, direction, "no via points");
                            return;
                        }
                        Log.d(TAG, "TBT chunk: " + Math.round(span) + "m \u2192 " + via.size()
                                + " via-points (vertex-based)");
                        // One sample every 5 m including both ends. Example: a 10000 m span gives
                        // 2001 samples, the last exactly at `toDistance`.
                        int sampleCount = (int) (span / STAMP_SAMPLE_STEP_METERS) + 1;
                        double[] sampleLats = new double[sampleCount];
                        double[] sampleLons = new double[sampleCount];
                        for (int i = 0; i < sampleCount; i++) {
                            double[] sample = pointAtDistance(points, distances,
                                    fromDistance + direction * i * STAMP_SAMPLE_STEP_METERS);
                            if (sample == null) {
                                onAttemptFailed(attempt, position, points, direction, "sample failure");
                                return;
                            }
                            sampleLats[i] = sample[0];
                            sampleLons[i] = sample[1];
                        }
                        // The callback carries the submitter's completion runnable and all of this
                        // request's context. Its answer re-enters through `dispatchValidation` or
                        // `postAttemptFailure`.
                        submitter.submit(done -> router.calculateRouteOn(via, "gpx-match-track",
                                new RoutingCallback(this, done, attempt, key, points, distances, length, direction,
                                        fromDistance, toDistance, sampleLats, sampleLons, position, extendWindow),
                                executor));
                    });
                }
            }
        }
    }

    public void reset() {
        stopNavigation();
    }

    /**
     * Per GPS tick: should we navigate the track? If so, keep a route window ahead of
     * the rider and refresh the curve cues.
     */
    public void onTick(GpxProgressTracker.ProgressSnapshot progress) {
        GpxMapLayerManager layers = mapLayers;
        boolean inWindow = false;
        // Route mode: 0 off, 1 route window, 2 curve cues, 3 both
        int wantMode;
        if (layers != null) {
            wantMode = layers.getTrackNavigationMode();
        } else {
            wantMode = 0;
        }
        boolean eligible;
        // Eligible only with a non-zero mode and a valid snapshot that is neither navigating nor a
        // route, and only when the suppression check is absent or false.
        if (wantMode != 0 && progress != null && progress.valid && !progress.navigating && !progress.isRoute) {
            BooleanSupplier suppress = suppressionCheck;
            eligible = suppress == null || !suppress.getAsBoolean();
        } else {
            eligible = false;
        }

        // Per-10s diagnostic
        long now = SystemClock.uptimeMillis();
        if (now - lastTbtLogTime > 10_000) {
            lastTbtLogTime = now;
            StringBuilder sb = new StringBuilder("tick mode=").append(wantMode)
                .append(" eligible=").append(eligible)
                .append(progress == null
                    ? " result=null"
                    : " active=" + progress.valid + " isRoute=" + progress.isRoute
                        + " navRoute=" + progress.navigating + " distFromLine="
                        + Math.round(progress.distanceToLine) + " tbtActive=" + progress.overlayHasInstruction);
            sb.append(" window=").append(window == null ? "none"
                : Math.round(window.startDistance) + ".." + Math.round(window.endDistance)
                    + (window.parked ? "(parked)" : "") + " instr=" + window.instructions.size()
                    + " nextInstr=" + describeNextInstruction(window));
            sb.append(" inFlight=").append(inFlight)
                .append(" curves=").append(curves != null ? curves.size() : -1)
                .append(" curveMarker=").append(curveMarker != Long.MIN_VALUE);
            Log.d(TAG, sb.toString());
        }

        if (!eligible) {
            // Ineligible ticks tear navigation down only if something may be showing.
            if (tbtActive) stopNavigation();
            return;
        }

        GpxProgressTracker.TrackLine active = nav.getActiveTrackLine();
        if (active == null || active.points == null || active.points.size() < 2) {
            if (tbtActive) stopNavigation();
            return;
        }

        // Off-track ticks keep the window for up to 20 ticks and leave the curves untouched, but
        // turn forced emission off immediately.
        if (progress.distanceToLine > ON_TRACK_METERS) {
            if (++offTrackTicks > 20 && window != null) cancelWindow();
            setNavActive(false);
            return;
        }
        offTrackTicks = 0;
        tbtActive = true;

        boolean curveCues = wantMode == 2 || wantMode == 3;
        if (wantMode == 1 || wantMode == 3) {
            updateWindow(progress, active);
        } else if (window != null) {
            cancelWindow();
        }
        if (curveCues) {
            setNavActive(true);
            PathWindow current = window;
            if (current != null && current.route == active.points) {
                int windowDirection = current.direction;
                int direction = active.direction;
                if (windowDirection == direction) {
                    double position = active.position;
                    // The rider counts as inside the window from 100 m before its start up to its
                    // end.
                    if ((position - current.startDistance) * direction >= -100.0
                            && (current.endDistance - position) * direction >= 0.0) {
                        inWindow = true;
                    }
                }
            }
            // In the combined mode, a window covering the rider with an instruction in the overlay
            // hides the curve marker and skips curve cues for this tick.
            if (wantMode != 2 && inWindow && progress.overlayHasInstruction) {
                clearCurveMarker();
                return;
            }
            updateCurveCues(progress, active);
            return;
        }
        // Route-window-only mode turns forced emission off and discards any curve state.
        setNavActive(false);
        if (curves != null) {
            resetCurves();
        }
    }
}
