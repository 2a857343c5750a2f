package com.renvaren.dmdplayground.hub.liveevent;

import com.renvaren.dmdplayground.hub.eventday.EventDayEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Arrival detection: the first eligible target fires once fresh fixes within 300 m of it have
 * stayed within 100 m of an anchor for 20 s. Skip and dismiss suppression is session-only.
 * Targets come from the event day: start point, start or briefing place, else event coordinates.
 */
public final class ArrivalDetector {

    public enum Decision { GO, LEFT, STOP }

    public static final class Target {
        public final String id;
        public final String name;
        public final boolean active;
        public final boolean done;
        public final double[] coords;
        public Target(String id, String name, boolean active, boolean done, double[] coords) {
            // A null id or name becomes an empty string; an empty id makes the target ineligible.
            this.id = id != null ? id : "";
            this.name = name != null ? name : "";
            this.active = active;
            this.done = done;
            this.coords = coords;
        }
    }

    /** Builds a target from an event-day event. */
    public static Target fromEventDay(EventDayEvent event, long nowMillis, boolean done) {
        return new Target(event.id, event.title, event.isLiveJoinableAt(nowMillis), done,
                resolveLocation(event.liveStart, event.livePlaces, event.hasLocation(), event.latitude, event.longitude));
    }

    /** Best event-day place by type: earliest timed place; untimed only if none timed. */
    public static Place findBest(List places, String type) {
        if (places == null) return null;
        Place best = null;
        for (Iterator it = places.iterator(); it.hasNext(); ) {
            Place p = (Place) it.next();
            // type must be non-null. Places with out-of-range or (0,0) coordinates never qualify.
            if (p == null || !type.equals(p.type) || !isValidCoord(p.lat, p.lon)) continue;
            if (best == null) { best = p; continue; }
            // Timed beats untimed; among timed the earliest wins, among untimed the first in list
            // order. E.g. untimed A, timed at 200, timed at 100 → the one at 100.
            boolean pTimed = p.atMillis > 0, bTimed = best.atMillis > 0;
            if (pTimed != bTimed) { if (pTimed) best = p; continue; }
            if (pTimed) { if (p.atMillis < best.atMillis) best = p; }
        }
        return best;
    }

    /** Start point → "start" place → "briefing" place → event lat/lon. Validates range/non-zero coords. */
    public static double[] resolveLocation(double[] startPoint, List places, boolean hasCoordinates,
                                           double eventLatitude, double eventLongitude) {
        if (startPoint != null && startPoint.length >= 2 && isValidCoord(startPoint[0], startPoint[1])) {
            return new double[]{startPoint[0], startPoint[1]};
        }
        // A "start" place is tried before a "briefing" place. Each branch returns a new array.
        Place briefing = findBest(places, "start");
        if (briefing == null) briefing = findBest(places, "briefing");
        if (briefing != null) return new double[]{briefing.lat, briefing.lon};
        // Event coordinates count only when the event reports having them and they pass the same
        // range check.
        if (hasCoordinates && isValidCoord(eventLatitude, eventLongitude)) {
            return new double[]{eventLatitude, eventLongitude};
        }
        return null;
    }

    public static boolean isValidCoord(double lat, double lon) {
        // (0,0) is treated as unset rather than as a real position.
        return !Double.isNaN(lat) && !Double.isNaN(lon)
                && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && !(lat == 0 && lon == 0);
    }

    /** A location sample. */
    public static final class Sample {
        public final double lat, lon;
        public final long timeMillis;
        public final long ageMillis;
        public final float accuracy;
        public final boolean mock;
        public final boolean stale;

        public Sample(double lat, double lon, long timeMillis, long ageMillis,
                      float accuracy, boolean mock, boolean stale) {
            this.lat = lat;
            this.lon = lon;
            this.timeMillis = timeMillis;
            this.ageMillis = ageMillis;
            this.accuracy = accuracy;
            this.mock = mock;
            this.stale = stale;
        }

        /** Not mock or stale, accuracy ≤ 100, and at most 2 min old. */
        public boolean isFresh() {
            // Negative age or NaN accuracy fails. The two-minute bound is inclusive (120000 ms).
            return !mock && !stale && !Float.isNaN(accuracy) && accuracy <= 100f
                    && ageMillis >= 0 && ageMillis <= 2 * 60_000L;
        }
    }

    /** Membership gate: null → GO; left → LEFT; finished, paused or joined → STOP; otherwise GO. */
    public static Decision decide(LiveEvent.Membership me) {
        if (me == null) return Decision.GO;
        if (me.state == EventStatus.LEFT) return Decision.LEFT;
        if (me.state == EventStatus.FINISHED || me.paused || me.joined) return Decision.STOP;
        return Decision.GO;
    }

    /** Returned once per detected arrival. */
    public static final class Arrival {
        public final Target target;
        public Arrival(Target target) { this.target = target; }
    }

    private static final long DWELL_MS = 20_000L;
    private static final double RADIUS_M = 300d, RESET_M = 100d;
    private static final long REFIRE_MS = 5 * 60_000L;
    private static final long MANUAL_COOLDOWN_MS = 10 * 60_000L;
    private static final long MAX_DWELL_GAP_MS = 2 * 60_000L;
    /** Bound for the session-only suppression sets; hitting the cap clears the set. */
    private static final int SUPPRESS_CAP = 100;

    private final Set skippedIds = new HashSet();
    private final Set dismissedIds = new HashSet();
    /** Per-target re-fire cooldown (refire window). */
    private final Map cooldowns = new HashMap();

    private String currentId;
    private double anchorLat, anchorLon;
    private long anchorMillis = -1L, lastSampleMillis = -1L;
    /** Newest accepted fix; older/equal samples are dropped (out-of-order/replay). */
    private long lastCheckedMillis = -1L;

    /** Live view of the session-only done-suppression set. */
    public Set getDismissedIds() { return dismissedIds; }
    /** Live view of the session-only skip-suppression set. */
    public Set getSkippedIds() { return skippedIds; }

    public static void addCapped(Set set, String id) {
        // Only a new id clears a full set; afterwards the set holds that id alone. Re-adding a
        // present id never clears.
        if (set.size() >= SUPPRESS_CAP && !set.contains(id)) { set.clear(); }
        set.add(id);
    }

    public boolean isEligible(Target t, long nowMillis) {
        if (t == null || t.id.isEmpty() || !t.active || t.done || t.coords == null) return false;
        if (skippedIds.contains(t.id) || dismissedIds.contains(t.id)) return false;
        Long cd = (Long) cooldowns.get(t.id);
        // The entry stays after expiry; the target is eligible again once nowMillis reaches the
        // stored deadline.
        return cd == null || nowMillis >= cd.longValue();
    }

    /** Suppresses a done target for the session. */
    public void dismissId(String id) {
        if (id == null) return;
        // Session suppression replaces any timed cooldown for this id.
        cooldowns.remove(id);
        addCapped(dismissedIds, id);
    }

    /** Suppresses a target for ten minutes. */
    public void setCooldown(String id, long nowMillis) {
        if (id == null) return;
        // Overwrites any pending deadline, including the re-fire window set after an arrival.
        cooldowns.put(id, nowMillis + MANUAL_COOLDOWN_MS);
    }

    /**
     * One detection step. Returns a non-null Arrival once the stationary dwell near the first
     * eligible target is met, else null. suppressed=true ALWAYS resets and yields null.
     */
    public Arrival detectArrival(List targets, boolean suppressed, Sample sample, long nowMillis) {
        if (suppressed || targets == null || sample == null) { reset(); return null; }
        Target nearest = null;
        // The first eligible target in list order is used; distance plays no part in picking it.
        for (Iterator it = targets.iterator(); it.hasNext(); ) {
            Target t = (Target) it.next();
            if (isEligible(t, nowMillis)) { nearest = t; break; }
        }
        if (nearest == null) { reset(); return null; }
        // Mock or stale fix → reset; an otherwise unfresh fix is ignored.
        if (sample.mock || sample.stale) { reset(); return null; }
        // An unfresh fix that is neither mock nor stale leaves the dwell state untouched.
        if (!sample.isFresh()) return null;
        // Accept only a strictly newer fix.
        if (sample.timeMillis <= lastCheckedMillis) return null;
        // Advanced before the radius checks, and reset() leaves it, so a replayed older fix is
        // still dropped after a reset or target change.
        lastCheckedMillis = sample.timeMillis;
        // Switching target discards the dwell built for the previous one.
        if (!nearest.id.equals(currentId)) { reset(); currentId = nearest.id; }
        if (AlertTracker.haversineMeters(sample.lat, sample.lon, nearest.coords[0], nearest.coords[1]) > RADIUS_M) {
            // Leaving the 300 m radius drops the anchor but keeps the current target.
            anchorMillis = -1L;
            lastSampleMillis = -1L;
            return null;
        }
        // Dwell must be continuous: a large sample gap or moving beyond RESET_M from the anchor
        // re-anchors instead of counting old stationarity.
        if (anchorMillis < 0 || sample.timeMillis - lastSampleMillis > MAX_DWELL_GAP_MS
                || AlertTracker.haversineMeters(sample.lat, sample.lon, anchorLat, anchorLon) > RESET_M) {
            anchorMillis = sample.timeMillis;
            anchorLat = sample.lat;
            anchorLon = sample.lon;
            lastSampleMillis = sample.timeMillis;
            return null;
        }
        lastSampleMillis = sample.timeMillis;
        // E.g. anchor at t=0, fixes at 10 s and 20 s within 100 m: the 20 s fix fires (20000 ≥
        // DWELL_MS). A gap over 2 min between fixes re-anchors instead.
        if (sample.timeMillis - anchorMillis < DWELL_MS) return null;
        reset(); // anchor consumed
        // Measured from nowMillis, while the dwell uses sample times; the target stays ineligible
        // for 5 minutes.
        cooldowns.put(nearest.id, nowMillis + REFIRE_MS); // re-fire window
        return new Arrival(nearest);
    }

    /** Session-only skip suppression. */
    public void skip(String id) {
        if (id == null) return;
        cooldowns.remove(id);
        addCapped(skippedIds, id);
    }

    /** Same as dismissId. */
    public void dismiss(String id) { dismissId(id); }

    /** Replaces the session-only suppression sets. */
    public void setSuppressed(Collection newSkipped, Collection newDismissed) {
        skippedIds.clear();
        dismissedIds.clear();
        if (newSkipped != null) skippedIds.addAll(newSkipped);
        if (newDismissed != null) dismissedIds.addAll(newDismissed);
    }

    public void reset() {
        currentId = null;
        anchorMillis = -1L;
        lastSampleMillis = -1L;
    }
}
