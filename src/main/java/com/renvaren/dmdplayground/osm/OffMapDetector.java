package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether the rider is riding somewhere OSM has no road, collects the stretch ridden
 * there, and decides when to offer recording it.
 */
public final class OffMapDetector {

    /** How long an ignored offer stays quiet. */
    public static final long QUIET_MS = 10 * 60 * 1000L;
    /** Off-map distance before the offer is made. */
    public static final double OFFER_M = 300.0;
    public static final double ROAD_RADIUS_M = 40.0;

    /** Minimum movement and time between two lookups. */
    static final double LOOKUP_EVERY_M = 30.0;
    static final long LOOKUP_EVERY_MS = 4000L;

    /**
     * Once exceeded, the oldest fixes are dropped to bring the stretch back to this size.
     */
    static final int MAX_POINTS = 4000;

    private enum State { UNKNOWN, ON_ROAD, OFF_ROAD }

    private State state = State.UNKNOWN;
    private final List<MissingTrack.Point> stretch = new ArrayList<>();
    private double stretchM;
    private MissingTrack.Point lastLookup;
    private long quietUntilMs;
    private boolean offered;

    /**
     * Adds a fix to the stretch.
     *
     * @return true when the caller should look up this fix; the caller records the lookup with
     * {@link #lookupStarted(MissingTrack.Point)}.
     */
    public boolean onFix(MissingTrack.Point p) {
        if (p == null) return false;
        MissingTrack.Point last = stretch.isEmpty() ? null : stretch.get(stretch.size() - 1);
        // A fix can join the stretch whether or not a lookup is requested for it.
        if (MissingTrack.keep(last, p)) {
            if (last != null)
                stretchM += OsmWayMatcher.distanceM(last.lat, last.lon, p.lat, p.lon);
            stretch.add(p);
            if (stretch.size() > MAX_POINTS) trimOldest();
        }
        // An inaccurate fix never triggers a lookup.
        if (!Double.isNaN(p.acc) && p.acc > MissingTrack.MAX_ACCURACY_M) return false;
        if (lastLookup == null) return true;
        // Both limits must be met: at least 4 s and 30 m since the last lookup.
        return p.t - lastLookup.t >= LOOKUP_EVERY_MS
                && OsmWayMatcher.distanceM(lastLookup.lat, lastLookup.lon, p.lat, p.lon) >= LOOKUP_EVERY_M;
    }

    public void lookupStarted(MissingTrack.Point p) {
        lastLookup = p;
    }

    /**
     * Applies one lookup answer.
     *
     * @return true when the offer should be shown now
     */
    public boolean onLookup(MissingTrack.Point p, boolean mapLoaded, boolean onRoad, long now) {
        if (!mapLoaded) {
            state = State.UNKNOWN;
            offered = false;
            // The stretch restarts at the looked-up fix, keeping fixes that arrived while the
            // lookup ran.
            restartAt(p);
            return false;
        }
        if (onRoad) {
            state = State.ON_ROAD;
            offered = false;
            restartAt(p);
            return false;
        }
        state = State.OFF_ROAD;
        // The offer stays shown once for this stretch, until a road or missing map resets offered.
        if (offered || now < quietUntilMs || stretchM < OFFER_M) return false;
        offered = true;
        return true;
    }

    /** Suppresses new offers for {@link #QUIET_MS}. */
    public void offerIgnored(long now) {
        this.quietUntilMs = now + QUIET_MS;
    }

    public boolean offerActive() {
        return state == State.OFF_ROAD && stretchM >= OFFER_M;
    }

    /** True while an off-road stretch worth tracing exists, regardless of the offer gates. */
    public boolean hasStretch() {
        return state == State.OFF_ROAD && stretch.size() >= 2
                && stretchM >= MissingTrack.MIN_LENGTH_M;
    }

    public double offMapM() {
        return stretchM;
    }

    /** A copy of the collected stretch. */
    public List<MissingTrack.Point> stretch() {
        return new ArrayList<>(stretch);
    }

    /**
     * The quiet period is not cleared here.
     */
    public void reset() {
        state = State.UNKNOWN;
        offered = false;
        stretch.clear();
        stretchM = 0;
        lastLookup = null;
    }

    /** Restarts the stretch at {@code p}, keeping fixes recorded after it. */
    private void restartAt(MissingTrack.Point p) {
        List<MissingTrack.Point> future = new ArrayList<>();
        // Selection is by timestamp, so fixes with the same time as p are dropped.
        for (MissingTrack.Point q : stretch) if (q.t > p.t) future.add(q);
        stretch.clear();
        stretch.add(p);
        stretch.addAll(future);
        // Recomputed because the removed fixes' segments no longer belong to the total.
        stretchM = MissingTrack.lengthM(stretch);
    }

    private void trimOldest() {
        while (stretch.size() > MAX_POINTS) stretch.remove(0);
        // Recomputed because the segments of the removed fixes no longer belong to the stretch.
        stretchM = MissingTrack.lengthM(stretch);
    }
}
