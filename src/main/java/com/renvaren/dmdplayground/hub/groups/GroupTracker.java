package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Head-on detection between the current rider and the other group members.
 *
 * When both riders lie close to the same route segment, the meeting distance is measured along that
 * route and the riders must travel in opposite directions on it. Otherwise a straight-line estimate is
 * used, which requires each rider to be heading towards the other. Alerts are de-duplicated per member
 * by {@link #lastSeen}.
 */
public final class GroupTracker {

    /** How long a member's last head-on sighting suppresses a repeat alert. */
    private static final long CANDIDATE_TTL_MS    = 60_000L;

    /**
     * Beyond 2 km no head-on is reported. This limit applies to both the along-route and the
     * straight-line estimate.
     */
    private static final double MAX_RANGE_M       = 2000.0;        // beyond this no head-on is reported
    private static final double PATH_SWITCH_CORE_M = 60.0;         // max distance from the route for the along-route estimate
    private static final double BEARING_TOL_DEG   = 25.0;          // each rider must head towards the other within this

    /** 1 when the two angles are within 60°, -1 when at least 120° apart, 0 otherwise. */
    public static int sideOf(double ownHeading, double otherBearing) {
        // angleDiff folds the difference into [-180,180]; the absolute value then covers both
        // turning directions.
        double d = Math.abs(GroupAlertEngine.angleDiff(ownHeading, otherBearing));
        if (d <= 60.0) return 1;       // same direction
        if (d >= 120.0) return -1;     // opposite
        return 0;                      // perpendicular / ambiguous
    }

    /** One raw kinematic sample for the current rider. */
    public static final class Motion {
        public final double lat, lon, heading, speed;
        public Motion(double lat, double lon, double heading, double speed) {
            this.lat = lat; this.lon = lon; this.heading = heading; this.speed = speed;
        }
    }

    /** Nearest point on a route: segment index, distance along it, distance from it and its bearing. */
    public static final class TrackProjection {
        public int segmentIndex;
        public double along;
        public double distance = Double.MAX_VALUE;
        public double bearing;
    }

    /**
     * Returns the nearest point over all polylines, or null when the list is empty or no polyline
     * has at least two points. On a tie the earlier point is kept, because the comparison is
     * strict.
     */
    public static TrackProjection nearestSegment(List<double[][]> segments, double lat, double lon) {
        TrackProjection best = null;
        if (segments == null || segments.isEmpty()) return null;
        // Local flat projection centred on the query point, so that point is the origin. A degree
        // of latitude is about 111,195 m. A degree of longitude shrinks by cos(lat), e.g. about
        // 55,600 m at 60°.
        double mLat = 111_195.0;
        double mLon = 111_195.0 * Math.cos(Math.toRadians(lat));
        for (int s = 0; s < segments.size(); s++) {
            double[][] seg = segments.get(s);
            if (seg == null || seg.length < 2) continue;
            double accumulated = 0.0;
            for (int i = 0; i + 1 < seg.length; i++) {
                double ax = (seg[i][1] - lon) * mLon;
                double ay = (seg[i][0] - lat) * mLat;
                double bx = (seg[i + 1][1] - lon) * mLon;
                double by = (seg[i + 1][0] - lat) * mLat;
                double dx = bx - ax, dy = by - ay;
                double len2 = dx * dx + dy * dy;
                // t is the projection of the origin onto a->b, clamped to the segment ends. A
                // zero-length segment uses its start point.
                double t = len2 > 0.0 ? Math.max(0.0, Math.min(1.0, -(ax * dx + ay * dy) / len2)) : 0.0;
                double px = ax + dx * t, py = ay + dy * t;
                double d = Math.sqrt(px * px + py * py);
                if (best == null || d < best.distance) {
                    if (best == null) best = new TrackProjection();
                    best.segmentIndex = s;
                    best.distance = d;
                    // along is measured from the start of polyline s only, so it is comparable
                    // only within the same polyline.
                    best.along = accumulated + Math.sqrt(len2) * t;
                    // atan2(dx, dy) gives a compass bearing clockwise from north. A segment
                    // running due east gives 90; the +360 % 360 maps negative results into
                    // [0,360).
                    best.bearing = (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0;
                }
                accumulated += Math.sqrt(len2);
            }
        }
        return best;
    }

    /** Returns {distance in metres, time to meeting in seconds}, or null when there is no head-on. */
    public static double[] headOnCandidate(long nowMs, Motion own, TrackProjection ownSegment,
                                           GroupMember other, MovementTracker tracker,
                                           List<double[][]> segments) {
        String id = other.getUserId();
        // A null from the tracker means no head-on check for this member at all.
        Double onTrackDistance = tracker == null ? null : tracker.getSegmentDistance(id, nowMs);
        if (onTrackDistance == null) return null;
        // The speed text is divided by 3.6, so km/h becomes m/s; 36 becomes 10. The negated test
        // below also catches NaN from an unparsable value and falls back to the tracker speed.
        double otherSp = GroupMovementDetector.speedKmh(other.getSpeed()) / 3.6;
        Double scalarSpeed = tracker.getSpeed(id, nowMs);
        if (!(otherSp > 0.0)) otherSp = scalarSpeed != null ? scalarSpeed : 0.0;
        // 4.2 m/s is about 15 km/h. The other rider must be moving at least this fast, matching
        // the own-speed gate in findHeadOn.
        if (otherSp < 4.2) return null;
        double oLat = other.getLatitude(), oLon = other.getLongitude();
        // Closing speed assumes the riders approach head-on, so the speeds add. For example, 10 +
        // 10 m/s over 800 m gives an ETA of 40 s, the largest accepted.
        double closingSp = own.speed + otherSp;

        // Both riders close to the same route segment: measure the meeting distance along the route.
        boolean routeAligned = ownSegment != null;
        TrackProjection theirSegment = routeAligned ? nearestSegment(segments, oLat, oLon) : null;
        // Along distances are only comparable on the same polyline, and both riders must be within
        // 60 m of it.
        boolean routeCore = routeAligned && theirSegment != null
                && ownSegment.segmentIndex == theirSegment.segmentIndex
                && ownSegment.distance <= PATH_SWITCH_CORE_M
                && theirSegment.distance <= PATH_SWITCH_CORE_M;

        if (routeCore) {
            int ownSide = sideOf(own.heading, ownSegment.bearing);
            int theirSide = sideOf(onTrackDistance, theirSegment.bearing);
            // Both riders need a definite side (0 means roughly perpendicular) and must face
            // opposite ways along the segment.
            if (ownSide != 0 && theirSide != 0 && ownSide == -theirSide) {
                // Multiplying by ownSide makes the gap positive only when the other rider is ahead
                // in the own direction of travel.
                double meetingAlong = (theirSegment.along - ownSegment.along) * ownSide;
                if (!(meetingAlong <= 0.0) && !(meetingAlong > MAX_RANGE_M)) {
                    double eta = meetingAlong / closingSp;
                    if (eta <= 40.0) return new double[]{meetingAlong, eta};
                }
            }
            // Once both riders are on the route core, a failed check ends here. The straight-line
            // estimate is not tried as a fallback.
            return null;
        }

        // Otherwise: straight-line distance, with each rider heading towards the other.
        double straightM = GroupMovementDetector.distanceM(own.lat, own.lon, oLat, oLon);
        if (straightM > MAX_RANGE_M) return null;
        double angleToThem = GroupAlertEngine.bearing(own.lat, own.lon, oLat, oLon);
        double theirBack = GroupAlertEngine.bearing(oLat, oLon, own.lat, own.lon);
        // Each rider must head within 25° of the bearing towards the other, so riders passing side
        // by side do not count.
        if (Math.abs(GroupAlertEngine.angleDiff(angleToThem, own.heading)) > BEARING_TOL_DEG) return null;
        if (Math.abs(GroupAlertEngine.angleDiff(theirBack, onTrackDistance)) > BEARING_TOL_DEG) return null;
        double eta = straightM / closingSp;
        return eta <= 40.0 ? new double[]{straightM, eta} : null;
    }

    /**
     * @param others   all group members; only those with a live location are checked
     * @param excluded userIds never alerted
     * @return HEAD_ON alerts fired this tick (one-shot, de-duplicated by {@link #lastSeen})
     */
    public List<GroupAlertEngine.Alert> findHeadOn(
            long nowMs,
            Motion own,
            List<GroupMember> others,
            MovementTracker tracker,
            List<double[][]> segments,
            String ownUserId,
            Set<String> excluded) {

        // Pruning runs before the early returns, so entries still expire while the own rider is
        // stopped.
        pruneStale(nowMs);
        // EMPTY is immutable. Callers must not add to the returned list.
        if (others == null || own == null) return EMPTY;
        if (own.speed < 4.2) return EMPTY;

        List<GroupAlertEngine.Alert> headOn = new ArrayList<>();
        // The own projection is computed once per tick and shared by all members.
        TrackProjection ownSegment = segments == null ? null : nearestSegment(segments, own.lat, own.lon);
        for (GroupMember other : others) {
            if (other == null || !other.hasLiveLocation()) continue;
            String id = other.getUserId();
            if (id == null || id.isEmpty() || id.equals(ownUserId)
                    || (excluded != null && excluded.contains(id))) continue;

            long ageMs = other.getAgeMs(nowMs);
            // Only fixes younger than 20 s are considered.
            if (ageMs < 0 || ageMs >= 20_000L) continue;
            double[] candidate = headOnCandidate(nowMs, own, ownSegment, other, tracker, segments);
            if (candidate == null) continue;

            // Refresh the sighting; only a member without a recent sighting alerts.
            boolean hadCandidate = lastSeen.containsKey(id);
            // Every sighting refreshes the timestamp. While a member keeps qualifying, no repeat
            // alert fires until candidates stop for the full 60 s TTL.
            lastSeen.put(id, nowMs);
            if (hadCandidate) continue;

            // The Alert timestamp field carries the fix age, not a wall-clock time.
            headOn.add(new GroupAlertEngine.Alert(GroupAlertEngine.AlertType.HEAD_ON,
                    other, candidate[0], GroupAlertEngine.Bearing.AHEAD, ageMs, candidate[1]));
        }
        return headOn;
    }

    private static final List<GroupAlertEngine.Alert> EMPTY = Collections.emptyList();

    /** Time of the last head-on sighting per member, keyed by userId. */
    public final Map<String, Long> lastSeen = new HashMap<>();

    /** Drop entries not referenced within the last {@link #CANDIDATE_TTL_MS}. */
    public final void pruneStale(long nowMs) {
        // Removing through the values view deletes whole map entries. An entry exactly 60 s old is
        // dropped.
        lastSeen.values().removeIf(t -> nowMs - t >= CANDIDATE_TTL_MS);
    }

    /** Drop all tracker state. */
    public void clear() { lastSeen.clear(); }
}
