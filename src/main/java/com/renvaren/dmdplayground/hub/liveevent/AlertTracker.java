package com.renvaren.dmdplayground.hub.liveevent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Tracks which alert states have been seen. No Android UI dependencies. */
public final class AlertTracker {

    /**
     * This is a 15 km radius, shared by both alert paths.
     */
    private static final double SOS_ALERT_RANGE_M = 15000.0;

    /**
     * One alert entry: a participant currently in SOS or HAND. {@code source} is
     * the originating Participant.
     */
    public static final class NearbyAlert {
        public final Participant source;
        public final boolean urgent;     // true for SOS, false for HAND
        public final double  distance;   // metres, NaN when unknown
        public final boolean newlyRaised;   // true for SOS alerts

        public NearbyAlert(Participant s, boolean urgent, double dist, boolean newlyRaised) {
            this.source = s;
            this.urgent = urgent;
            this.distance = dist;
            this.newlyRaised = newlyRaised;
        }
    }

    // "riderId:stateLabel" pairs we have already alerted on this session.
    public final Set<String> seenKeys = new HashSet<>();
    // Confirmation counters: a key must be absent for two consecutive polls before
    // we re-arm it.
    public final Map<String, Integer> pendingCounts = new HashMap<>();
    /**
     * The value is empty until the first collectAlerts call. A different eventId wipes all tracked
     * keys.
     */
    public String sessionId = "";

    /**
     * Sharing SOS riders around ({@code myLat}, {@code myLng}) that are within
     * range or isolated, nearest first (unknown distances last). Does not
     * change the alert tracker state.
     *
     * @param includeAll list every sharing SOS rider regardless of range/isolation.
     */
    public static List<NearbyAlert> nearbySosAlerts(LiveEvent event, String myId,
                                                    double myLat, double myLng,
                                                    boolean includeAll) {
        if (event == null) return Collections.emptyList();
        List<NearbyAlert> out = new ArrayList<>();
        for (Participant p : event.riders.values()) {
            if (myId != null && myId.equals(p.id)) continue;
            if (p.state != EventStatus.SOS || !p.sharing) continue;
            double d = distanceTo(myLat, myLng, p);
            boolean near = !Double.isNaN(d) && d <= SOS_ALERT_RANGE_M;
            // A rider in range skips the isolation scan entirely.
            boolean iso = near || isIsolated(event, p, myId, d);
            if (!includeAll && !iso) continue;
            out.add(new NearbyAlert(p, true, d, true));
        }
        // Unknown distances go after known ones and compare equal among themselves.
        Collections.sort(out, (x, y) -> {
            boolean xn = Double.isNaN(x.distance), yn = Double.isNaN(y.distance);
            if (xn != yn) return xn ? 1 : -1;
            if (xn) return 0;
            return Double.compare(x.distance, y.distance);
        });
        return out;
    }

    /**
     * Straight-line (haversine) distance in metres from the vehicle to a rider,
     * or NaN when either side has no usable fix.
     */
    public static double distanceTo(double myLat, double myLng, Participant p) {
        // With no fix of our own, the distance is unknown, which later counts as isolated.
        if (Double.isNaN(myLat) || Double.isNaN(myLng) || !p.hasPosition()) return Double.NaN;
        return haversineMeters(myLat, myLng, p.lat, p.lng);
    }

    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // This is the mean Earth radius in metres, using a spherical model.
        final double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * True unless at least five other sharing riders with a position are closer to
     * {@code p} than {@code myDist}. Also true when {@code myDist} is unknown or
     * {@code p} has no position.
     */
    public static boolean isIsolated(LiveEvent snapshot, Participant p,
                                     String myId, double myDist) {
        // An unknown distance counts as isolated, so such riders always pass the relevance gate.
        if (Double.isNaN(myDist) || !p.hasPosition()) return true;
        int neighbours = 0;
        for (Participant q : snapshot.riders.values()) {
            if (q == p || (myId != null && myId.equals(q.id))) continue;
            if (!q.sharing || !q.hasPosition()) continue;
            // This counts riders nearer to p than we are. For example, if we are 20 km away and
            // five sharing riders are within 20 km of p, p is not isolated.
            if (haversineMeters(q.lat, q.lng, p.lat, p.lng) < myDist) {
                // The scan stops at the fifth neighbour, since the answer cannot change after
                // that.
                if (++neighbours >= 5) return false;
            }
        }
        return true;
    }

    /** Clears the alert state. */
    public void reset() {
        seenKeys.clear();
        pendingCounts.clear();
        sessionId = "";
    }

    /**
     * Determine which participants are in a new alert state and return them, SOS
     * first. Each distinct (rider, state) pair is surfaced once. Keys that stay
     * absent (rider cleared alert) are re-armed so a re-raise fires again.
     */
    public List<NearbyAlert> collectAlerts(LiveEvent snapshot, String myId,
                                           double myLat, double myLng,
                                           boolean includeAll) {
        if (snapshot == null) return Collections.emptyList();
        // Changing events clears the keys, so the same rider ids in a new event alert again.
        if (!sessionId.equals(snapshot.eventId)) { reset(); sessionId = snapshot.eventId; }

        List<NearbyAlert> collected = new ArrayList<>();
        Set<String> currentKeys = new HashSet<>();

        for (Participant p : snapshot.riders.values()) {
            if (myId != null && myId.equals(p.id)) continue;
            if (!p.state.isUrgent() || !p.sharing) continue;
            String key = p.id + ":" + p.state.label;
            currentKeys.add(key);
            // Seeing the key again cancels any pending absence count.
            pendingCounts.remove(key);
            if (seenKeys.contains(key)) continue;
            // The key is marked seen before the relevance gate and unmarked if the gate skips the
            // rider, so a rider skipped as too far is alerted later after coming closer.
            seenKeys.add(key);
            // Escalation: a rider already alerted in SOS never gets a second,
            // weaker HAND alert, the key is still recorded so it cannot re-arm.
            if (p.state == EventStatus.HAND
                    && seenKeys.contains(p.id + ":" + EventStatus.SOS.label)) continue;
            // Relevance gate: alert only when close or isolated from the group
            double dist = distanceTo(myLat, myLng, p);
            boolean near = !Double.isNaN(dist) && dist <= SOS_ALERT_RANGE_M;
            boolean intend = near || isIsolated(snapshot, p, myId, dist);
            // SOS alerts are urgent and flagged as newly raised.
            boolean escalated = p.state == EventStatus.SOS;
            // includeAll bypasses only the range/isolation gate. The seen-key de-duplication still
            // applies.
            if (!includeAll && !intend) { seenKeys.remove(key); continue; }
            // urgent and newlyRaised are both true only for SOS. A HAND alert has both false.
            collected.add(new NearbyAlert(p, escalated, dist, escalated));
        }

        // Confirmation window: keys absent from two consecutive snapshots are dropped.
        List<String> staleKeys = new ArrayList<>();
        for (String k : seenKeys) {
            if (!currentKeys.contains(k)) {
                // Absent in one poll gives a count of 1. Absent in the next gives 2, and the key
                // is removed so a re-raise alerts again. Reappearing in between resets the count.
                int count = pendingCounts.getOrDefault(k, 0) + 1;
                if (count >= 2) staleKeys.add(k);
                else pendingCounts.put(k, count);
            }
        }
        // Keys are removed after the loop, because removing from seenKeys while iterating it would
        // throw ConcurrentModificationException.
        for (String k : staleKeys) {
            seenKeys.remove(k);
            pendingCounts.remove(k);
        }

        // The sort is stable, so SOS alerts come first while keeping their relative order within
        // each group.
        Collections.sort(collected, (a, b) -> Boolean.compare(b.urgent, a.urgent));
        return collected;
    }
}
