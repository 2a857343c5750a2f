package com.renvaren.dmdplayground.hub.groups;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Movement detection for the periodic Groups refresh: reports whether any rider moved
 * since the last refresh, so the carousel is only rebuilt when something changed.
 *
 * <p>A phone GPS is noisy, so a raw "position changed" test is not enough. A rider
 * counts as moved when either:
 * <ul>
 *   <li><b>Speed</b> — the position changed and the server's speed string reads at
 *       least {@link #MOVING_SPEED_KMH}; the parse takes the leading number, so
 *       "42 km/h" and "42.5" both read 42/42.5, and the value is only compared,
 *       never shown.</li>
 *   <li><b>Distance</b> — the rider is more than {@link #MOVED_DISTANCE_M} from the
 *       position recorded at the last refresh that moved them, so jitter around a
 *       stationary rider never accumulates.</li>
 * </ul>
 * A refresh "moved" when ANY rider did.
 */
final class GroupMovementDetector {

    /** Metres from the "has moved" anchor past which a rider is considered to have moved. */
    static final double MOVED_DISTANCE_M = 30.0;

    /** Server-reported speed (km/h) at/above which a rider is considered moving. */
    static final double MOVING_SPEED_KMH = 5.0;

    /** Last fix seen per user. */
    private final Map<String, double[]> lastFix = new HashMap<>();
    /** Per user: the position recorded at the last refresh that saw movement — the
     *  distance test's reference point, immune to slow accumulating drift. */
    private final Map<String, double[]> anchor = new HashMap<>();

    /**
     * Fold one refresh's fixes into the detector and report whether the group moved.
     * Only usable members (position + user id, not self) are tracked.
     */
    boolean update(List<GroupMember> members, String selfUserId) {
        if (members == null) return false;
        boolean moved = false;
        for (GroupMember m : members) {
            if (m == null || !m.hasLocation()) continue;
            String uid = m.getUserId();
            if (uid == null || uid.isEmpty() || uid.equals(selfUserId)) continue;
            double lat = m.getLatitude();
            double lng = m.getLongitude();
            // put returns the previous fix. lastFix is updated on every refresh, whether or not
            // the rider counts as moved.
            double[] prev = lastFix.put(uid, new double[]{lat, lng});
            double[] ref = anchor.get(uid);
            // Both maps are filled and cleared together. Checking both means a rider missing from
            // either is treated as newly seen.
            if (prev == null || ref == null) {
                anchor.put(uid, new double[]{lat, lng});    // first sighting — can't count as movement
                continue;
            }
            // Exact equality: only identical coordinates count as no position change.
            boolean stationary = (prev[0] == lat && prev[1] == lng);
            // A rider is skipped when (the position is unchanged or the speed is under 5 km/h or
            // unparseable) and the rider is within 30 m of the anchor. For example, moving 20 m at
            // 3 km/h is skipped, 20 m at 6 km/h counts as moved, and 35 m at 0 km/h counts as
            // moved. Because of the negated test, a NaN distance counts as not moved.
            if ((stationary || !(speedKmh(m.getSpeed()) >= MOVING_SPEED_KMH))
                    && !(distanceM(ref[0], ref[1], lat, lng) > MOVED_DISTANCE_M)) {
                continue;
            }
            // The anchor only moves on detected movement, so slow steps add up against it. For
            // example, 10 m per refresh at low speed trips the distance test on the fourth refresh
            // (40 m > 30).
            anchor.put(uid, new double[]{lat, lng});        // re-anchor at the new position
            moved = true;
        }
        return moved;
    }

    /** Forget all history — the next refresh re-anchors from scratch. */
    void clear() {
        lastFix.clear();
        anchor.clear();
    }

    /**
     * Parse the leading numeric speed out of the server's speed string ({@code "42"},
     * {@code "42 km/h"}, {@code "42.5 kph"} all read 42.x) without assuming a unit.
     * 0 when no number leads the string or it doesn't parse.
     */
    static double speedKmh(String raw) {
        if (raw == null) return 0.0;
        String s = raw.trim();
        int end = 0;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.')) end++;
        if (end == 0) return 0.0;
        try {
            return Double.parseDouble(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** Great-circle distance in metres (haversine). */
    static double distanceM(double lat1, double lng1, double lat2, double lng2) {
        // Mean Earth radius in metres. For example, 0.001° of latitude comes out at about 111 m.
        final double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }
}
