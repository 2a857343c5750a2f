package com.renvaren.dmdplayground.map;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Feeds a synthetic GPS fix stream built from a route so route-aware
 * features can be exercised without riding the route.
 *
 *   - Fixes are pushed into the {@link LocationProvider} sink every tick,
 *     interpolated along the route's timeline.
 *   - Optional off-course: when requested before start, once the position
 *     passes 20% of the route every emitted lat/lng is shifted 120 meters
 *     perpendicular to the smoothed bearing.
 *   - While running, the map's heading source is cleared and its route source
 *     follows the simulated position; both are restored on stop or finish.
 *
 * Timing model: the GPX timestamps are used when every point has one and they
 * never go backwards; otherwise the route is paced at the fixed speed, or at
 * {@link #DEFAULT_FAKE_SPEED_KMH} when none is set.
 */
public class RouteSimulator {
    private static final String TAG = "RouteSimulator";

    /** Notified on every lifecycle transition. The listener is called on the
     *  main thread (same Handler the timer uses). */
    public interface StateListener {
        void onStateChanged(SimState state);
    }

    private static final double PERPENDICULAR_OFFSET_M = 120.0;

    /** Set before start(); moved into offCourseActive when a run starts. */
    public boolean offCourseRequested;
    /** True while the perpendicular offset may be injected during this run
     *  (applied once past the 20% mark). */
    public boolean offCourseActive;
    public boolean offCourseLogged;

    /** Tick cadence (~2 Hz). */
    private static final long TICK_MS = 500L;
    /** Fallback speed (km/h) when the GPX has no per-point timestamps. */
    private static final float DEFAULT_FAKE_SPEED_KMH = 60f;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MapFollowManager mapController;
    public final LocationProvider locationSink;

    public List<GpxPoint> route;
    public double[] cumDistances;
    public long[] timestamps;       // ms offset since start; same length as route
    public double totalLength;
    public long totalDuration;

    public long startTime;
    public long pausedTotal;
    public long pauseStart;
    public boolean standing;        // paused-while-still?
    public Integer fixedSpeedKmh;

    public boolean reversePending;
    public HeadingSensorFusion savedState;
    public MapFollowManager.TunnelSnapshotProvider savedLayer;
    public volatile GpxProgressTracker.TrackLine currentPosition;

    public enum SimState { IDLE, RUNNING, PAUSED, FINISHED }

    public SimState state = SimState.IDLE;
    public StateListener stateListener;
    public final Runnable tick = this::onTick;

    public RouteSimulator(MapFollowManager mapController, LocationProvider locationSink) {
        this.mapController = mapController;
        this.locationSink = locationSink;
    }

    // ====================================================================
    // Off-course injection — UI toggle, applied at start()
    // ====================================================================
    public void setOffCourseRequested(boolean requested) {
        this.offCourseRequested = requested;
    }

    /** A null or non-positive value uses the route's GPX timestamps when
     *  present; a positive value paces the route at this constant speed. */
    public void setFixedSpeedKmh(Integer kmh) {
        this.fixedSpeedKmh = kmh;
    }

    // ====================================================================
    // Configuration — caller supplies an already-loaded route.
    // ====================================================================

    public boolean start(List<GpxPoint> route) {
        if (state != SimState.IDLE && state != SimState.FINISHED) {
            Log.w(TAG, "Already running, ignoring start()");
            return false;
        }
        if (route == null || route.size() < 2) {
            Log.w(TAG, "Too few points to simulate (" + (route == null ? 0 : route.size()) + ")");
            return false;
        }
        // Copies the list so later changes by the caller do not reach the running route.
        this.route = new ArrayList<>(route);
        if (reversePending) {
            Collections.reverse(this.route);
        }
        // A pending reverse is used up by this start whether or not the start succeeds.
        reversePending = false;
        computeTimings();
        // A route whose points all coincide has zero length, and equal timestamps give zero
        // duration. Either would leave nothing to interpolate.
        if (totalLength <= 0 || totalDuration <= 0) {
            Log.w(TAG, "Degenerate polyline (length=" + totalLength
                    + ", duration=" + totalDuration + ")");
            this.route = null;
            return false;
        }

        // Snapshot the off-course request into the active flag and clear the request.
        offCourseActive = offCourseRequested;
        // Cleared so the next run starts without off-course unless it is requested again.
        offCourseRequested = false;

        if (mapController != null) {
            // Capture baselines for restore on stop().
            savedState = mapController.getHeadingSensor();
            // Clear the live heading source while the sim runs.
            mapController.setHeadingSensor(null);
            savedLayer = mapController.getTunnelSnapshotProvider();

            // Seed the first segment so the map has a centre point before
            // tick 0 lands.
            currentPosition = newSegment(0);
            mapController.setTunnelSnapshotProvider(() -> currentPosition);
        }

        // Tell the location sink a simulation begins. The first synthetic fix
        // lands on tick 0 below.
        if (locationSink != null) {
            locationSink.beginSimulation();
        }

        startTime = SystemClock.elapsedRealtime();
        pausedTotal = 0;
        pauseStart = 0;
        state = SimState.RUNNING;
        notifyState();
        Log.d(TAG, "Sim started: " + route.size() + " pts, "
                + String.format("%.1f km, %.0f s", totalLength / 1000.0, totalDuration / 1000f));

        // Posted rather than called, so the first fix is emitted on the main looper like every
        // later tick.
        handler.post(tick);
        return true;
    }

    public void stop() {
        if (state == SimState.IDLE) return;
        boolean wasFinished = state == SimState.FINISHED;
        // Removed first so no queued tick emits a fix after the map baselines are restored.
        handler.removeCallbacks(tick);
        state = SimState.IDLE;
        standing = false;

        // Restore the baseline the UI had before the simulator took over.
        if (mapController != null && !wasFinished) {
            mapController.setHeadingSensor(savedState);
            mapController.setTunnelSnapshotProvider(savedLayer);
            mapController.resetTunnelState();
            mapController.onSimulationStopped();
        }
        savedState = null;
        savedLayer = null;
        currentPosition = null;
        offCourseActive = false;
        offCourseLogged = false;

        if (locationSink != null && !wasFinished) {
            locationSink.endSimulation();
        }

        route = null;
        cumDistances = null;
        timestamps = null;
        totalLength = 0;
        totalDuration = 0;
        notifyState();
        Log.d(TAG, "Sim stopped");
    }

    // ====================================================================
    // Internals — all run on the main Handler
    // ====================================================================

    public final void computeTimings() {
        int n = route.size();
        cumDistances = new double[n];
        timestamps = new long[n];
        // Starts bearing smoothing afresh for each new timeline, so the first off-course fix takes
        // its raw bearing.
        smoothedBearing = Double.NaN;
        cumDistances[0] = 0;
        for (int i = 1; i < n; i++) {
            GpxPoint prev = route.get(i - 1);
            GpxPoint cur = route.get(i);
            cumDistances[i] = cumDistances[i - 1]
                    + haversineMeters(prev.getLatitude(), prev.getLongitude(), cur.getLatitude(), cur.getLongitude());
        }
        totalLength = cumDistances[n - 1];

        // Skip GPX timestamps when a constant speed is set.
        boolean fixedSpeed = fixedSpeedKmh != null && fixedSpeedKmh > 0;
        boolean useTimestamps = !fixedSpeed;
        long t0 = route.get(0).getTime();
        // GPX timing is used only when every point has a positive timestamp. A single missing one
        // switches the whole route to synthetic pace.
        if (useTimestamps && t0 <= 0) useTimestamps = false;
        if (useTimestamps) {
            for (int i = 1; i < n; i++) {
                long ti = route.get(i).getTime();
                if (ti <= 0) { useTimestamps = false; break; }
            }
        }
        if (useTimestamps) {
            for (int i = 0; i < n; i++) {
                // Offsets from the first point, so timestamps[0] is 0 and the binary searches can
                // start at index 0.
                timestamps[i] = route.get(i).getTime() - t0;
            }
            // Reject non-monotonic timestamps.
            for (int i = 1; i < n; i++) {
                if (timestamps[i] < timestamps[i - 1]) {
                    Log.w(TAG, "Non-monotonic GPX timestamps at idx " + i
                            + " — using synthetic pace");
                    useTimestamps = false;
                    break;
                }
            }
        }

        if (!useTimestamps) {
            // Synthetic pace applies to:
            //  - the user-selected fixed speed (always — even when GPX has
            //    recorded times), and
            //  - the DEFAULT fallback when usable timestamps are missing.
            // Both derive each point's time from its cumulative distance below.
            final float speedKmh = fixedSpeed
                    ? fixedSpeedKmh
                    : DEFAULT_FAKE_SPEED_KMH;
            final float speedMps = speedKmh > 0 ? speedKmh / 3.6f : (DEFAULT_FAKE_SPEED_KMH / 3.6f);
            for (int i = 0; i < n; i++) {
                // Time follows distance at a constant speed. For example, at 60 km/h (16.67 m/s),
                // 1000 m lands at 60000 ms.
                timestamps[i] = (long) (cumDistances[i] / speedMps * 1000.0);
            }
        }
        totalDuration = timestamps[n - 1];
    }

    public final GpxProgressTracker.TrackLine newSegment(double cumDistM) {
        return new GpxProgressTracker.TrackLine(
                true, route, cumDistances, totalLength,
                cumDistM, 0.0, 1);
    }

    public final void emitPoint(int idx, float speedMps) {
        if (idx < 0 || idx >= route.size()) return;
        GpxPoint p = route.get(idx);
        float bearing;
        if (idx > 0) {
            bearing = bearingBetween(route.get(idx - 1), p);
        } else if (route.size() >= 2) {
            // The first point has no predecessor, so its bearing points toward the next point.
            bearing = bearingBetween(p, route.get(1));
        } else {
            bearing = 0f;
        }
        emitLocation(p.getLatitude(), p.getLongitude(), speedMps, bearing);
    }

    public final void emitAt(long elapsedMs, boolean standingStill) {
        Position pos = interpolate(elapsedMs, standingStill);
        emitLocation(pos.lat, pos.lng, pos.speed, pos.bearing);
    }

    /** Returns the interpolated Position at elapsedMs (handles off-course shift,
     *  bearing smoothing, currentPosition update, logging). Does NOT emit. */
    public Position interpolate(long elapsedMs, boolean standingStill) {
        int n = route.size();
        int a, b;
        {
            // hi stops at n-2, so a is at most n-2 and b = a+1 is always a real next point. The
            // search finds the last index whose timestamp is at or before elapsedMs; timestamps[0]
            // is 0.
            int lo = 0, hi = n - 2;
            while (lo < hi) {
                int mid = (lo + hi + 1) / 2;
                if (timestamps[mid] <= elapsedMs) lo = mid;
                else hi = mid - 1;
            }
            a = lo;
            b = Math.min(a + 1, n - 1);
        }
        GpxPoint pa = route.get(a);
        GpxPoint pb = route.get(b);
        // At least 1 ms, so two points with equal timestamps never divide by zero.
        long spanMs = Math.max(1, timestamps[b] - timestamps[a]);
        float frac = (float) (elapsedMs - timestamps[a]) / spanMs;
        if (frac < 0) frac = 0f;
        if (frac > 1) frac = 1f;

        double lat = pa.getLatitude() + (pb.getLatitude() - pa.getLatitude()) * frac;
        double lng = pa.getLongitude() + (pb.getLongitude() - pa.getLongitude()) * frac;
        double legM = cumDistances[b] - cumDistances[a];
        // Leg speed comes from the timeline. For example, a 100 m leg over 5000 ms gives 20 m/s.
        float speedMps = (float) (legM / (spanMs / 1000.0));
        float bearing = bearingBetween(pa, pb);

        double cumDistM = cumDistances[a] + (cumDistances[b] - cumDistances[a]) * frac;
        currentPosition = newSegment(cumDistM);

        if (offCourseActive
                && totalLength > 0
                && cumDistM >= totalLength * 0.20) {
            // The smoothed bearing, not the raw leg bearing, sets the offset direction, so a sharp
            // corner does not make the shifted track jump sideways.
            double smoothed = smoothBearing(bearing, cumDistM);
            double perpRad = Math.toRadians(smoothed + 90);
            // About 111,320 m per degree of latitude, so a 120 m offset due north is about 0.00108
            // degrees. Longitude degrees shrink with cos(lat).
            double dLatOff = Math.cos(perpRad) * PERPENDICULAR_OFFSET_M / 111_320.0;
            double cosLat = Math.cos(Math.toRadians(lat));
            // Near the poles cos(lat) approaches zero, so the longitude shift is dropped there
            // instead of blowing up.
            double dLngOff = cosLat > 1e-6
                    ? Math.sin(perpRad) * PERPENDICULAR_OFFSET_M / (cosLat * 111_320.0) : 0.0;
            lat += dLatOff;
            lng += dLngOff;
            if (!offCourseLogged) {
                offCourseLogged = true;
                Log.d(TAG, "Off-course engaged at cumDist=" + String.format(Locale.US, "%.0fm", cumDistM)
                        + " / total=" + String.format(Locale.US, "%.0fm", totalLength)
                        + " — perpendicular offset " + (int) PERPENDICULAR_OFFSET_M
                        + "m at bearing " + String.format(Locale.US, "%.0f°", bearing));
            }
        }
        return new Position(lat, lng, standingStill ? 0f : speedMps, bearing, cumDistM);
    }

    /** Splices a detour into the running route from the current position and
     *  restarts the timeline on it. Returns false when the sim is not running
     *  or paused, or when the route or detour is too short. */
    public boolean reroute(List<GpxPoint> detour) {
        if (state != SimState.RUNNING && state != SimState.PAUSED) return false;
        if (route == null || route.size() < 2) return false;
        if (detour == null || detour.size() < 2) return false;

        long now = SystemClock.elapsedRealtime();
        // While paused, route time is frozen at pauseStart.
        long currentRouteTime = state == SimState.PAUSED ? pauseStart : now;
        long elapsedMs = currentRouteTime - startTime - pausedTotal;
        if (elapsedMs < 0) elapsedMs = 0;
        if (elapsedMs > totalDuration) elapsedMs = totalDuration;

        // Interpolate the current position on the route.
        int n = route.size();
        int lo = 0, hi = n - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (timestamps[mid] <= elapsedMs) lo = mid;
            else hi = mid - 1;
        }
        int a = lo;
        int b = Math.min(a + 1, n - 1);
        GpxPoint pa = route.get(a);
        GpxPoint pb = route.get(b);
        long spanMs = Math.max(1, timestamps[b] - timestamps[a]);
        double frac = (double) (elapsedMs - timestamps[a]) / spanMs;
        frac = Math.max(0, Math.min(1, frac));
        double curLat = pa.getLatitude() + (pb.getLatitude() - pa.getLatitude()) * frac;
        double curLng = pa.getLongitude() + (pb.getLongitude() - pa.getLongitude()) * frac;
        // The current position is taken on the old timeline before computeTimings replaces it.
        List<GpxPoint> spliced = spliceDetour(route, a, curLat, curLng, detour);
        if (spliced == null) return false;
        route = spliced;
        computeTimings();
        startTime = now;
        pausedTotal = 0;
        // A paused sim stays paused. pauseStart moves to now so resume measures the pause from the
        // new timeline start.
        pauseStart = state == SimState.PAUSED ? now : 0;
        currentPosition = newSegment(0);
        // A silent (tunnel) pause gets no tick. Running or standing sims restart their ticks on
        // the new route.
        if (state == SimState.RUNNING || standing) {
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
        Log.d(TAG, "Sim follows a detour — " + spliced.size() + " pts ahead");
        return true;

    }

    /** Builds the route that follows a detour: the current position, then the
     *  detour after its point closest to that position (searched within the
     *  detour's first 500 m), then the original route after its point closest
     *  to the detour's end. Returns null when the inputs or the result are too
     *  short. */
    public static List<GpxPoint> spliceDetour(
            List<GpxPoint> route,
            int segmentIdx,
            double curLat, double curLng,
            List<GpxPoint> detour) {
        if (route == null || detour == null || detour.size() < 2 || route.isEmpty()) {
            return null;
        }

        final double DETOUR_END_FORWARD_M = 500.0;
        double detourCum = 0;
        double bestDetourDist = Double.MAX_VALUE;
        int matchDetourIdx = 0;
        for (int i = 0; i < detour.size(); i++) {
            GpxPoint pi = detour.get(i);
            if (i > 0) {
                GpxPoint pp = detour.get(i - 1);
                detourCum += haversineMeters(pp.getLatitude(), pp.getLongitude(), pi.getLatitude(), pi.getLongitude());
                // A point whose cumulative distance passes 500 m is not compared, so the match
                // always lies in the detour's opening stretch.
                if (detourCum > DETOUR_END_FORWARD_M) break;
            }
            double d = haversineMeters(curLat, curLng, pi.getLatitude(), pi.getLongitude());
            if (d < bestDetourDist) {
                bestDetourDist = d;
                matchDetourIdx = i;
            }
        }
        GpxPoint endDetour = detour.get(detour.size() - 1);

        // Merge point: the point of the remaining route (from segmentIdx on)
        // closest to the detour's end. No forward distance limit.
        int scanStart = Math.max(0, Math.min(segmentIdx, route.size() - 1));
        double bestRouteDist = Double.MAX_VALUE;
        int matchRouteIdx = scanStart;
        // The scan starts at the current segment, so the merge never goes back over route already
        // covered. With equal distances the earliest point wins.
        for (int i = scanStart; i < route.size(); i++) {
            GpxPoint pr = route.get(i);
            double d = haversineMeters(endDetour.getLatitude(), endDetour.getLongitude(),
                    pr.getLatitude(), pr.getLongitude());
            if (d < bestRouteDist) {
                bestRouteDist = d; matchRouteIdx = i;
            }
        }

        List<GpxPoint> spliced = new ArrayList<>();
        // The spliced route always starts exactly where the sim currently is, so the new timeline
        // begins without a jump.
        spliced.add(new GpxPoint(curLat, curLng));
        for (int i = matchDetourIdx + 1; i < detour.size(); i++) {
            GpxPoint pt = detour.get(i);
            spliced.add(new GpxPoint(pt.getLatitude(), pt.getLongitude()));
        }
        for (int i = matchRouteIdx + 1; i < route.size(); i++) {
            GpxPoint pt = route.get(i);
            spliced.add(new GpxPoint(pt.getLatitude(), pt.getLongitude()));
        }
        // For example, when the match is the detour's last point and the merge is the route's last
        // point, only the current position is left and null is returned.
        return spliced.size() >= 2 ? spliced : null;
    }

    public SimState getState() { return state; }

    public final void emitLocation(double lat, double lng, float speedMps, float bearing) {
        Location loc = new Location("sim");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(3f);
        loc.setSpeed(speedMps);
        loc.setBearing(bearing);
        // Wall-clock and elapsed-realtime stamps both come from the moment of emission, not from
        // the GPX times.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (locationSink != null) {
            locationSink.onSimulatedLocation(loc);
        }

    }

    /** Turns around at the current position: the route becomes the way back to
     *  its first point and the timeline restarts on it. A paused sim resumes. */
    public void reverseDirection() {
        if (state != SimState.RUNNING && state != SimState.PAUSED) return;
        if (route == null || route.size() < 2) return;

        long now = SystemClock.elapsedRealtime();
        long elapsedMs = (state == SimState.PAUSED ? pauseStart : now) - startTime - pausedTotal;
        if (elapsedMs < 0) elapsedMs = 0;
        if (elapsedMs > totalDuration) elapsedMs = totalDuration;

        // Interpolate the current position, then walk the route back to its start.
        int n = route.size();
        int lo = 0, hi = n - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (timestamps[mid] <= elapsedMs) lo = mid;
            else hi = mid - 1;
        }
        GpxPoint pa = route.get(lo);
        int next = Math.min(lo + 1, n - 1);
        GpxPoint pb = route.get(next);
        long spanMs = Math.max(1, timestamps[next] - timestamps[lo]);
        float frac = (float) (elapsedMs - timestamps[lo]) / spanMs;
        if (frac < 0) frac = 0f;
        if (frac > 1) frac = 1f;
        double lat = pa.getLatitude() + (pb.getLatitude() - pa.getLatitude()) * frac;
        double lng = pa.getLongitude() + (pb.getLongitude() - pa.getLongitude()) * frac;

        List<GpxPoint> reversed = new ArrayList<>();
        reversed.add(new GpxPoint(lat, lng));
        // Runs from the segment start back to the first point, so the reversed route holds the
        // current position plus points lo..0.
        for (int i = lo; i >= 0; i--) {
            reversed.add(route.get(i));
        }
        if (reversed.size() < 2) return;

        route = reversed;

        computeTimings();
        startTime = SystemClock.elapsedRealtime();
        pausedTotal = 0;
        // Paused time belongs to the old timeline. Because a paused sim resumes below, there is no
        // pending pause to carry over.
        pauseStart = 0;

        if (state == SimState.PAUSED) {
            state = SimState.RUNNING;
            standing = false;
            notifyState();
        }

        currentPosition = newSegment(0);
        // Removed before posting so a standing tick loop already queued does not run twice.
        handler.removeCallbacks(tick);
        handler.post(tick);
        Log.d(TAG, "Sim direction inverted — " + reversed.size() + " pts remaining");
    }

    /** Read-only flag for the UI to render the right CTA. True only when the
     *  sim is currently paused as "standing still" (vs. paused by tunnel). */
    public boolean isStanding() { return state == SimState.PAUSED && standing; }

    /** UI requested off-course injection — true even before start(). */
    public boolean isOffCourseRequested() { return offCourseRequested; }

    /** True while off-course injection is enabled for the current run; the
     *  offset itself applies once the sim is past 20% of the route. */
    public boolean isOffCourseActive() { return offCourseActive; }

    public boolean isActive() { return state == SimState.RUNNING || state == SimState.PAUSED; }

    public final void notifyState() {
        if (stateListener != null) {
            // Takes the state at call time, so each transition reaches the listener even if the
            // state changes again before the post runs.
            SimState snapshot = state;
            handler.post(() -> stateListener.onStateChanged(snapshot));
        }
    }

    private static final double BEARING_SMOOTH_HALF_WINDOW_M = 120.0;

    public double smoothedBearing = Double.NaN;
    public double lastCumDist;

    /** Limits how fast the bearing may turn per meter travelled. */
    public final double smoothBearing(float raw, double cumDistM) {
        if (Double.isNaN(smoothedBearing)) {
            smoothedBearing = raw;
        } else {
            double distFromLast = Math.abs(cumDistM - lastCumDist);
            // The allowed turn grows with distance travelled. For example, 10 m gives 10 * 2 / 120
            // = 0.167 rad, about 9.5 degrees.
            double maxDelta = Math.toDegrees(distFromLast * 2.0 / BEARING_SMOOTH_HALF_WINDOW_M);
            double diff = raw - smoothedBearing;
            // Wraps the difference into [-180, 180) so the turn takes the short way. For example,
            // raw 10 with smoothed 350 gives +20, not -340.
            diff = ((diff % 360) + 540) % 360 - 180;
            if (diff > maxDelta) diff = maxDelta;
            else if (diff < -maxDelta) diff = -maxDelta;
            // Keeps the result in [0, 360).
            smoothedBearing = ((smoothedBearing + diff) % 360 + 360) % 360;
        }
        lastCumDist = cumDistM;
        return smoothedBearing;
    }

    public final void onTick() {
        if (state == SimState.PAUSED && standing) {
            // Elapsed time is measured up to pauseStart, so the emitted position stays frozen
            // while standing.
            long elapsedMs = pauseStart - startTime - pausedTotal;
            if (elapsedMs < 0) elapsedMs = 0;
            if (elapsedMs > totalDuration) elapsedMs = totalDuration;
            emitAt(elapsedMs, true);
            handler.postDelayed(tick, TICK_MS);
            return;
        }
        if (state != SimState.RUNNING) return;
        long now = SystemClock.elapsedRealtime();
        long elapsedMs = now - startTime - pausedTotal;
        if (elapsedMs >= totalDuration) {
            // End on the last point with zero speed.
            emitPoint(route.size() - 1, 0f);
            handler.removeCallbacks(tick);
            state = SimState.FINISHED;
            if (mapController != null) {
                mapController.setHeadingSensor(savedState);
                mapController.setTunnelSnapshotProvider(savedLayer);
                mapController.resetTunnelState();
                mapController.onSimulationStopped();
            }
            savedState = null;
            savedLayer = null;
            currentPosition = null;
            offCourseActive = false;
            offCourseLogged = false;
            if (locationSink != null) {
                locationSink.endSimulation();
            }
            notifyState();
            Log.d(TAG, "Sim finished");
            return;
        }
        emitAt(elapsedMs, false);
        handler.postDelayed(tick, TICK_MS);
    }

    /** Pause the synthetic injection — the clock freezes and no GPS fix is
     *  pushed (tunnel/loss-of-signal simulation). */
    public void pause() {
        pauseWith(false);
    }

    /** Raw pause primitive: the paused bit goes in its final
     *  state in a single notify — no intermediate RUNNING with standing=true
     *  read by the single-threaded UI between two calls. */
    public final void pauseWith(boolean standingStill) {
        if (state != SimState.RUNNING) return;
        // Removed before the state change so no tick from the running loop slips into the pause.
        handler.removeCallbacks(tick);
        pauseStart = SystemClock.elapsedRealtime();
        state = SimState.PAUSED;
        standing = standingStill;
        notifyState();
        if (standingStill) {
            // Keep emitting the frozen position with zero speed every tick.
            handler.post(tick);
            Log.d(TAG, "Sim paused — standing still");
        } else {
            Log.d(TAG, "Sim paused — GPS injection frozen (tunnel simulation)");
        }
    }

    /** Pause with the clock frozen while the frozen position keeps being
     *  emitted at zero speed every tick (standing still). */
    public void pauseStanding() {
        pauseWith(true);
    }

    /** Resume from pause. When paused-standing, the periodic flush stops; when
     *  paused-silent (tunnel), the timeline simply continues at the next tick. */
    public void resume() {
        if (state != SimState.PAUSED) return;
        long delta = SystemClock.elapsedRealtime() - pauseStart;
        // Accumulates across pauses, so elapsed time stays now - startTime - pausedTotal.
        pausedTotal += delta;
        pauseStart = 0;
        state = SimState.RUNNING;
        standing = false;
        notifyState();
        // Cancels the standing loop's pending tick before posting, so only one loop keeps running.
        handler.removeCallbacks(tick);
        handler.post(tick);
        Log.d(TAG, "Sim resumed after " + delta + " ms paused");
    }

    public void setStateListener(StateListener listener) { this.stateListener = listener; }

    // Geometry helpers ----------------------------------------------------

    public static double haversineMeters(double lat1, double lng1, double lat2, double lng2) {
        // Mean Earth radius in meters.
        final double R = 6_371_000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static float bearingBetween(GpxPoint a, GpxPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        double bearing = Math.toDegrees(Math.atan2(y, x));
        // atan2 gives (-180, 180]. Negative results are shifted into [0, 360).
        return (float) (bearing < 0 ? bearing + 360 : bearing);
    }

    /** Interpolated sim position; speed in m/s, bearing in degrees. */
    public static final class Position {
        public final double lat;
        public final double lng;
        public final float speed;
        public final float bearing;
        public final double cumDistM;

        public Position(double lat, double lng, float speed, float bearing, double cumDistM) {
            this.lat = lat;
            this.lng = lng;
            this.speed = speed;
            this.bearing = bearing;
            this.cumDistM = cumDistM;
        }
    }
}
