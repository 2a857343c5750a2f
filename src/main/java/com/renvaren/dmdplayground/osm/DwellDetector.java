package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Follows a stream of positions matched to nearby ways and, after enough distance
 *  on ways of the same kind, yields the matched way as a candidate. Candidates are
 *  limited in time and kept apart in distance. */
public final class DwellDetector {
    private static final double NEAR_PATH_M = 15;       // search radius for the nearest way
    private static final double DWELL_PATH_M = 80;      // dwell needed on kind 1 ways
    private static final double DWELL_OTHER_M = 150;    // dwell needed on other ways
    private static final double IDLE_RESET_M = 30;      // distance off any way that resets the state
    private static final long RATE_LIMIT_MS = 10 * 60_000L;  // one candidate per ten min
    private static final double SEPARATION_M = 1_000;   // minimum distance to earlier candidates

    public int state;       // kind of the way last matched
    public double dwellMeters;
    public double idleMeters;
    public double lastLat = Double.NaN;
    public double lastLon = Double.NaN;
    /**
     * Half of Long.MIN_VALUE so that now - lastEmitMs cannot overflow and the first candidate is
     * never rate-limited.
     */
    public long lastEmitMs = Long.MIN_VALUE / 2;
    /** candidates already yielded */
    public final List<double[]> emitted = new ArrayList<>();   // lat, lng, time, state

    /** Feeds one position; returns the matched way when a candidate is due, else null. */
    public TrackSegment onFix(long now, double lat, double lng, double headingDeg,
                              WayIndex index) {
        // The first position after construction or reset counts as no movement.
        double moved = Double.isNaN(lastLat) ? 0
            : RouteGeometry.distanceMeters(lastLat, lastLon, lat, lng);
        lastLat = lat;
        lastLon = lng;

        WayIndex.WayHit hit = index != null
            ? index.findClosest(lat, lng, headingDeg, NEAR_PATH_M) : null;
        if (hit == null) {
            idleMeters += moved;
            if (idleMeters > IDLE_RESET_M) { state = 0; dwellMeters = 0; }
            return null;
        }
        idleMeters = 0;
        // A way of kind 0 matches the starting state, so dwell on it counts at once without a
        // boundary.
        if (hit.way.kind != state) {
            state = hit.way.kind;       // boundary crossed: only dwell after it counts
            dwellMeters = 0;
            return null;
        }
        dwellMeters += moved;
        boolean enough = !(dwellMeters < (state == 1 ? DWELL_PATH_M : DWELL_OTHER_M));
        if (!enough || now - lastEmitMs < RATE_LIMIT_MS
            || isNearEmitted(lat, lng, state, now)) return null;
        lastEmitMs = now;
        emitted.add(new double[]{lat, lng, now, state});
        // Negative infinity stays below either threshold whatever is added. Nothing more is
        // yielded until a kind change or an idle reset zeroes it.
        dwellMeters = Double.NEGATIVE_INFINITY;   // one candidate per dwell episode
        return hit.way;
    }

    /** Drops candidates older than a day; true if a kept one of the same state lies
     *  within the separation distance. */
    public final boolean isNearEmitted(double lat, double lng, int state, long now) {
        Iterator<double[]> it = emitted.iterator();
        while (it.hasNext()) {
            double[] e = it.next();
            // Pruning happens only here, so old candidates stay until a candidate passes the dwell
            // and rate checks. Millisecond times up to 2^53 survive the double round trip exactly.
            if (now - (long) e[2] > 86_400_000L) { it.remove(); continue; }
            if ((int) e[3] == state && RouteGeometry.distanceMeters(e[0], e[1], lat, lng)
                <= SEPARATION_M) return true;
        }
        return false;
    }

    /** Clears the dwell state and the last position. */
    public void reset() {
        // emitted and lastEmitMs are kept, so the rate limit and separation still apply after a
        // reset.
        state = 0;
        dwellMeters = 0;
        idleMeters = 0;
        lastLat = Double.NaN;
        lastLon = Double.NaN;
    }
}
