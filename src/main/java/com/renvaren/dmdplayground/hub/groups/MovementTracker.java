package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure rolling movement tracking: for each member/agent id we keep a short trail of
 * position samples, from which we derive the direction of travel (and, separately, the
 * speed).
 */
public final class MovementTracker {

    public static final class Point {
        public final double latitude;
        public final double longitude;
        public final long timestamp;
        // True when this point is more than MAX_SAMPLE_HOP_METERS from the previous one.
        // The segment arriving at it is not treated as movement, and the trail is split
        // between the two samples bounding it.
        public final boolean teleport;

        public Point(double lat, double lon, long time, boolean teleport) {
            latitude = lat;
            longitude = lon;
            timestamp = time;
            this.teleport = teleport;
        }
    }

    public static final class Track {
        public final ArrayList<Point> points = new ArrayList<>();
        public double length;
    }

    // Samples farther apart than this are treated as a jump, not as movement.
    private static final double MAX_SAMPLE_HOP_METERS = 3000.0;
    // Longest trail we keep, in meters.
    private static final double MAX_TRAIL_LENGTH_METERS = 50000.0;
    // Hard backstop on the sample count per trail.
    private static final int MAX_POINTS_PER_TRAIL = 6000;
    // Two samples some distance apart are enough to establish a direction.
    private static final double MOVEMENT_MIN_METERS = 25.0;
    // The movement has to be recent: the latest sample must be fresh.
    private static final long MOVEMENT_MAX_AGE_MS = 20_000L;
    // The two samples of a moving segment may be at most this far apart in time.
    private static final long MAX_SEGMENT_SPAN_MS = 60_000L;
    // Reject GPS jitter.
    private static final double MIN_SAMPLE_MOVEMENT_METERS = 15.0;

    public final Map<String, Track> tracks = new HashMap<>();

    /**
     * At least two points are always kept. The oldest segment is subtracted only if it was
     * counted, so length stays the sum of the segments that are not jumps.
     */
    public static void trimTrack(Track track) {
        while (track.points.size() > 2
                && (track.length > MAX_TRAIL_LENGTH_METERS || track.points.size() > MAX_POINTS_PER_TRAIL)) {
            Point oldest = track.points.get(0);
            Point next = track.points.get(1);
            if (!next.teleport) {
                track.length -= GroupMovementDetector.distanceM(oldest.latitude, oldest.longitude,
                        next.latitude, next.longitude);
            }
            track.points.remove(0);
        }
    }

    /** Records a position sample, dropping GPS jitter. Returns true if a trail was created or grew. */
    public boolean addPoint(String dispatchId, double latitude, double longitude, long timeMs) {
        Track track = tracks.get(dispatchId);
        if (track == null) {
            track = new Track();
            tracks.put(dispatchId, track);
            // The first sample for an id creates the trail and always counts as growth.
            track.points.add(new Point(latitude, longitude, timeMs, false));
            return true;
        }
        ArrayList<Point> trail = track.points;
        Point last = trail.get(trail.size() - 1);
        // Ignore out-of-order samples.
        if (timeMs < last.timestamp) {
            return false;
        }
        double jumpMeters = GroupMovementDetector.distanceM(last.latitude, last.longitude,
                latitude, longitude);
        // Samples this close to the previous one are GPS jitter; ignore them.
        if (jumpMeters < MIN_SAMPLE_MOVEMENT_METERS) {
            return false;
        }
        // A very large jump is not real travel: keep the sample but flag it, so the
        // segment arriving at it is left out of the trail length and the trail is split there.
        boolean teleport = jumpMeters > MAX_SAMPLE_HOP_METERS;
        trail.add(new Point(latitude, longitude, timeMs, teleport));
        if (!teleport) {
            track.length += jumpMeters;
        }
        trimTrack(track);
        return true;
    }

    public void clear() {
        tracks.clear();
    }

    public final Point[] findMovingSegment(String dispatchId, long nowMs) {
        Track track = tracks.get(dispatchId);
        if (track == null || track.points.size() < 2) {
            return null;
        }
        ArrayList<Point> trail = track.points;
        Point current = trail.get(trail.size() - 1);
        // The latest sample must be recent, measured against the caller's clock.
        if (nowMs - current.timestamp > MOVEMENT_MAX_AGE_MS) {
            return null;
        }
        // This walks back from the newest sample to the nearest older one at least 25 m away. With
        // samples 20 m apart, the first one back is 20 m away and too close, and the second is 40
        // m away and is returned as [older, current].
        for (int i = trail.size() - 2; i >= 0; i--) {
            Point candidate = trail.get(i);
            // A span that crosses a jump isn't real movement: stop looking.
            Point arrival = trail.get(i + 1);
            if (arrival.teleport) {
                return null;
            }
            long ageMs = current.timestamp - candidate.timestamp;
            if (ageMs > MAX_SEGMENT_SPAN_MS) {
                return null;
            }
            double moved = GroupMovementDetector.distanceM(candidate.latitude, candidate.longitude,
                    current.latitude, current.longitude);
            if (moved >= MOVEMENT_MIN_METERS) {
                return new Point[]{candidate, current};
            }
        }
        return null;
    }

    /** Direction of travel over the moving segment, or null when not moving / no recent fix. */
    public Double getSegmentDistance(String dispatchId, long nowMs) {
        Point[] segment = findMovingSegment(dispatchId, nowMs);
        if (segment == null) {
            return null;
        }
        Point from = segment[0];
        Point to = segment[1];
        return com.renvaren.dmdplayground.hub.groups.GroupAlertEngine.bearing(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    /**
     * The trailing portion of the track, measured back from the latest sample up to
     * {@code maxLengthMeters}. Returned as point groups (each a list of [lat, lon] pairs,
     * oldest first) split at every jump, so the trail never spans the gap.
     */
    public List<List<double[]>> getPathSegments(String dispatchId, double maxLengthMeters) {
        Track track = tracks.get(dispatchId);
        if (track == null || track.points.size() < 2) {
            return Collections.emptyList();
        }
        ArrayList<List<double[]>> segments = new ArrayList<>();
        List<double[]> current = new ArrayList<>();
        double accumulated = 0.0;
        // Points are prepended while walking from newest to oldest, so each piece ends up oldest
        // first. Jump distances are never added to accumulated.
        for (int i = track.points.size() - 1; i >= 0; i--) {
            Point point = track.points.get(i);
            current.add(0, new double[]{point.latitude, point.longitude});
            if (i == 0) {
                break;
            }
            Point previous = track.points.get(i - 1);
            // This point is already in the current piece. The previous sample starts the next
            // piece on the following iteration, and a piece holding a single point is dropped.
            if (point.teleport) {
                // Hole between the previous sample and this one: close this piece here and
                // start a new one on the far side.
                if (current.size() > 1) {
                    segments.add(0, current);
                }
                current = new ArrayList<>();
                continue;
            }
            double meters = GroupMovementDetector.distanceM(previous.latitude, previous.longitude,
                    point.latitude, point.longitude);
            if (accumulated + meters > maxLengthMeters) {
                // The last segment is cut so the total equals the limit, using linear
                // interpolation in lat/lon. For example, with 900 m accumulated, a 1000 m limit
                // and a 400 m segment, the fraction is 0.25 and the cut point lies 100 m from
                // point towards previous.
                double fraction = (maxLengthMeters - accumulated) / meters;
                double lat = point.latitude + (previous.latitude - point.latitude) * fraction;
                double lon = point.longitude + (previous.longitude - point.longitude) * fraction;
                current.add(0, new double[]{lat, lon});
                break;
            }
            accumulated += meters;
        }
        if (current.size() > 1) {
            segments.add(0, current);
        }
        return segments;
    }

    /**
     * Ingests a member list. Members with a live location get a sample, except the one
     * whose id equals {@code activeGroupId} and those in {@code activeIds}; trails of
     * everyone else are dropped. A null list wipes all trails. Returns true when any
     * trail was created, grew or was removed.
     */
    public boolean updateFromItems(List<GroupMember> activeGroupMembers, String activeGroupId, Set<String> activeIds, long fallbackTimeMs) {
        if (activeGroupMembers == null) {
            boolean cleared = !tracks.isEmpty();
            tracks.clear();
            return cleared;
        }
        boolean changed = false;
        Set<String> seen = new HashSet<>();
        for (GroupMember member : activeGroupMembers) {
            if (member == null || !member.hasLiveLocation()) {
                continue;
            }
            String dispatchId = member.getUserId();
            if (dispatchId == null || dispatchId.isEmpty() || dispatchId.equals(activeGroupId)) {
                continue;
            }
            if (activeIds != null && activeIds.contains(dispatchId)) {
                continue;
            }
            seen.add(dispatchId);
            // A member without a position time (0 or less) gets the caller's fallback time.
            long timeMs = member.getPositionTimeMs() > 0 ? member.getPositionTimeMs() : fallbackTimeMs;
            if (addPoint(dispatchId, member.getLatitude(), member.getLongitude(), timeMs)) {
                changed = true;
            }
        }
        // This drops trails of every id not sampled this round, including excluded ids. A removal
        // also counts as a change.
        if (tracks.keySet().retainAll(seen)) {
            changed = true;
        }
        return changed;
    }

    /** Ground speed in m/s, or null when not moving / no recent fix. */
    public Double getSpeed(String dispatchId, long nowMs) {
        Point[] segment = findMovingSegment(dispatchId, nowMs);
        if (segment == null) {
            return null;
        }
        Point from = segment[0];
        Point to = segment[1];
        long spanMs = to.timestamp - from.timestamp;
        if (spanMs <= 0) {
            return null;
        }
        double distance = GroupMovementDetector.distanceM(from.latitude, from.longitude, to.latitude, to.longitude);
        // For example, 50 m over a 5000 ms span gives 10.0 m/s.
        return distance / (spanMs / 1000.0);
    }
}
