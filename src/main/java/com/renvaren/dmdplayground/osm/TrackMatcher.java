/*
 * Finds, for a query position, the stretch of each recorded track that passes within 30 m of it,
 * bounded by where a classifier sees the track leave or rejoin the road network. findCandidates
 * cleans each track's points and asks findNearbyIndices for the closest vertex of every nearby
 * pass. It hands each vertex to buildCandidate, which walks outward with findStartIndex and
 * findEndIndex and cuts the span with makeCandidate. Only the longest candidate per track id
 * survives, and results come newest first by their first point's time. Every method is static, and
 * no state is shared between calls.
 */
package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the pieces of earlier recorded tracks that pass near a given position, bounded by
 * where a classifier reports the track joining or leaving the road network.
 */
public abstract class TrackMatcher {

    /** Returns 1 when the position is on a road, 0 when off it and -1 when this cannot be told. */
    public interface PointClassifier {
        int classify(double lat, double lon);
    }

    /**
     * A null point list is replaced with an empty list, so findCandidates and countNearbyTracks
     * can iterate points without a null check.
     */
    public static final class TrackRecord {
        public final String id;
        public final String name;
        public final long timestamp;
        public final List<TrackUtils.TrackPoint> points;

        public TrackRecord(String id, String name, long timestamp, List<TrackUtils.TrackPoint> points) {
            this.id = id;
            this.name = name;
            this.timestamp = timestamp;
            this.points = points == null ? Collections.<TrackUtils.TrackPoint>emptyList() : points;
        }
    }

    /**
     * A sub-span of one track's points; length is summed from those points once, at construction,
     * and is not recomputed later.
     */
    public static final class TrackCandidate {
        public final TrackRecord track;
        public final List<TrackUtils.TrackPoint> points;
        public final double length;

        public TrackCandidate(TrackRecord track, List<TrackUtils.TrackPoint> points) {
            this.track = track;
            this.points = points;
            this.length = TrackUtils.trackLength(points);
        }

        /**
         * Throws on an empty list; candidates made by makeCandidate always hold at least two
         * points, since it rejects end <= start.
         */
        public TrackUtils.TrackPoint firstPoint() {
            return points.get(0);
        }
    }

    public static List<TrackCandidate> findCandidates(List<TrackRecord> tracks, double latitude,
                                                      double longitude, PointClassifier classifier) {
        // Keyed by track id, so records sharing an id compete for one slot; the insertion order is
        // later replaced by the sort.
        Map<String, TrackCandidate> best = new LinkedHashMap<>();
        for (TrackRecord track : tracks) {
            // Cleaning can drop points, so the size test runs on the filtered list; a track left
            // with fewer than two points has no segment to match.
            List<TrackUtils.TrackPoint> points = cleanPoints(track.points);
            if (points.size() < 2) {
                continue;
            }
            // A trace can pass the position several times; each pass yields its own candidate
            // and only the longest one per track is kept.
            for (int index : findNearbyIndices(points, latitude, longitude)) {
                TrackCandidate candidate = buildCandidate(track, points, index, classifier);
                // Null means the matched point's road state was unknown, no span could be bounded,
                // or the span was under 50 m.
                if (candidate == null) {
                    continue;
                }
                TrackCandidate existing = best.get(track.id);
                if (existing == null || candidate.length > existing.length) {
                    best.put(track.id, candidate);
                }
            }
        }
        List<TrackCandidate> candidates = new ArrayList<>(best.values());
        // Sorts by descending time of each candidate's first point, so the most recent pass comes
        // first; Long.compare avoids overflow from subtracting timestamps.
        Collections.sort(candidates, new java.util.Comparator<TrackCandidate>() {
            @Override
            public int compare(TrackCandidate first, TrackCandidate second) {
                return Long.compare(second.firstPoint().timeMillis,
                        first.firstPoint().timeMillis);
            }
        });
        return candidates;
    }

    /** Counts the distinct tracks that pass near the given position. */
    public static int countNearbyTracks(List<TrackRecord> tracks, double latitude, double longitude) {
        Set<String> identities = new HashSet<>();
        for (TrackRecord track : tracks) {
            // A repeated id is skipped once counted, so several records for one track count once;
            // unlike findCandidates, no classifier check or length minimum applies here.
            if (identities.contains(track.id)) {
                continue;
            }
            if (!findNearbyIndices(cleanPoints(track.points), latitude, longitude).isEmpty()) {
                identities.add(track.id);
            }
        }
        return identities.size();
    }

    /** Indices of the closest point of each run of segments within 30 m of the position. */
    public static List<Integer> findNearbyIndices(List<TrackUtils.TrackPoint> points,
                                                  double latitude, double longitude) {
        List<Integer> local = new ArrayList<>();
        // best and nearest describe the current run of consecutive nearby segments; best is -1
        // between runs.
        int best = -1;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            TrackUtils.TrackPoint a = points.get(i);
            TrackUtils.TrackPoint b = points.get(i + 1);
            double distance = distanceToSegment(latitude, longitude, a, b);
            if (distance <= 30.0) {
                // The closer of the segment's two endpoints stands for it, with a tie going to the
                // earlier index i.
                int vertex = OsmGeoMath.distanceMeters(
                        latitude, longitude, a.lat, a.lon) <=
                        OsmGeoMath.distanceMeters(latitude, longitude, b.lat, b.lon) ? i : i + 1;
                double vertexDistance = OsmGeoMath.distanceMeters(
                        latitude, longitude, points.get(vertex).lat, points.get(vertex).lon);
                // Example: segments 3-4 and 4-5 lie within 30 m and 5-6 does not; if the closer
                // vertices are 4 at 12 m and 5 at 9 m, index 5 is kept and emitted when segment
                // 5-6 ends the run.
                if (best < 0 || vertexDistance < nearest) {
                    best = vertex;
                    nearest = vertexDistance;
                }
            } else if (best >= 0) {
                local.add(best);
                best = -1;
                nearest = Double.MAX_VALUE;
            }
        }
        // A run still open at the last segment is emitted here; fewer than two points give no
        // segment and an empty list.
        if (best >= 0) {
            local.add(best);
        }
        return local;
    }

    public static TrackCandidate buildCandidate(TrackRecord track, List<TrackUtils.TrackPoint> points,
                                                int index, PointClassifier classifier) {
        TrackUtils.TrackPoint nearest = points.get(index);
        int nearestState = classifier.classify(nearest.lat, nearest.lon);
        if (nearestState == -1) {
            return null;
        }
        // An off-road match already lies inside the unmapped stretch, so the span runs from where
        // the track meets a road going back to where it meets one going forward; makeCandidate
        // orders the two indices.
        if (nearestState == 0) {
            return makeCandidate(track, points,
                    findEndIndex(points, index, -1, classifier),
                    findEndIndex(points, index, 1, classifier));
        }
        // Try both travel directions and keep the longest span.
        TrackCandidate best = null;
        // For an on-road match, first find where the track leaves the road within about 150 m in
        // this direction, then extend from that point until it reaches a road again.
        for (int direction : new int[]{1, -1}) {
            int start = findStartIndex(points, index, direction, classifier);
            if (start < 0) {
                continue;
            }
            TrackCandidate candidate = makeCandidate(track, points, start,
                    findEndIndex(points, start, direction, classifier));
            // Equal lengths keep the first direction tried, the forward one.
            if (candidate != null && (best == null || candidate.length > best.length)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Walks from an on-road point in the given direction, checking about every 25 m, and
     * returns the last on-road checkpoint before the track leaves the road, or -1 when the
     * state is unknown, the road is not left within 150 m or the track ends first.
     */
    public static int findStartIndex(List<TrackUtils.TrackPoint> points, int nearestIndex,
                                     int direction, PointClassifier classifier) {
        int onRoadIndex = nearestIndex;
        double offRoadGap = 0;
        double sourceDistance = 0;
        for (int i = nearestIndex + direction; i >= 0 && i < points.size(); i += direction) {
            double step = segmentLength(points, i - direction, i);
            sourceDistance += step;
            offRoadGap += step;
            // The track's last point in this direction is always checked even with less than 25 m
            // covered, so a short tail is not skipped.
            boolean atSourceEnd = i + direction < 0 || i + direction >= points.size();
            if (offRoadGap < 25 && !atSourceEnd) {
                continue;
            }
            offRoadGap = 0;
            int state = classifier.classify(points.get(i).lat, points.get(i).lon);
            if (state == -1) {
                return -1;
            }
            if (state == 0) {
                // Returns the previous on-road checkpoint, not i, so the span starts on the road
                // side of the departure.
                return onRoadIndex;
            }
            // The 150 m limit is tested only after an on-road verdict, so a departure first seen
            // at 160 m is still returned; staying on the road past 150 m gives up.
            if (sourceDistance > 150.0) {
                return -1;
            }
            onRoadIndex = i;
        }
        // Reaching the track end while still on the road yields -1.
        return -1;
    }

    /**
     * Walks in the given direction, checking about every 25 m, until the track reaches a road,
     * the state becomes unknown or 30 km have been covered.
     */
    public static int findEndIndex(List<TrackUtils.TrackPoint> points, int nearestIndex,
                                   int direction, PointClassifier classifier) {
        int onRoadIndex = nearestIndex;
        double offRoadGap = 0;
        double sourceDistance = 0;
        for (int i = nearestIndex + direction; i >= 0 && i < points.size(); i += direction) {
            double step = segmentLength(points, i - direction, i);
            sourceDistance += step;
            offRoadGap += step;
            boolean atSourceEnd = i + direction < 0 || i + direction >= points.size();
            if (offRoadGap < 25 && !atSourceEnd) {
                continue;
            }
            offRoadGap = 0;
            int state = classifier.classify(points.get(i).lat, points.get(i).lon);
            if (state == -1) {
                // An unknown state stops the walk at the last checked off-road point, or at the
                // start index when none was checked.
                return onRoadIndex;
            }
            if (state == 1) {
                // Reaching a road ends the span at that point itself, so the returned index lies
                // on the road.
                return i;
            }
            // Off-road checks before 30000 m advance the fallback end; the first off-road check at
            // or past 30000 m ends the span there.
            if (sourceDistance < 30000.0) {
                onRoadIndex = i;
                continue;
            }
            return i;
        }
        // Reached when the last point was off-road and under 30 km, returning that point, or when
        // no step was possible, returning the start index.
        return onRoadIndex;
    }

    public static TrackCandidate makeCandidate(TrackRecord track,
                                               List<TrackUtils.TrackPoint> points,
                                               int firstIndex, int lastIndex) {
        // Indices may arrive in either order, since findEndIndex can walk backwards.
        int start = Math.min(firstIndex, lastIndex);
        int end = Math.max(firstIndex, lastIndex);
        // Equal indices give a single point and no segment.
        if (end <= start) {
            return null;
        }
        TrackCandidate candidate = new TrackCandidate(track,
                new ArrayList<>(points.subList(start, end + 1)));
        return candidate.length >= 50.0 ? candidate : null;
    }

    public static List<TrackUtils.TrackPoint> cleanPoints(List<TrackUtils.TrackPoint> input) {
        List<TrackUtils.TrackPoint> output = new ArrayList<>(input.size());
        TrackUtils.TrackPoint previous = null;
        for (TrackUtils.TrackPoint point : input) {
            // Points with a non-positive time are dropped, and each point is compared with the
            // last kept one rather than the last input, so a cluster of fixes within 8 m of it
            // collapses to its first point.
            if (point.timeMillis <= 0 || !TrackUtils.isUsableStep(previous, point)) {
                continue;
            }
            output.add(point);
            previous = point;
        }
        return output;
    }

    public static double segmentLength(List<TrackUtils.TrackPoint> points, int first, int second) {
        TrackUtils.TrackPoint a = points.get(first);
        TrackUtils.TrackPoint b = points.get(second);
        return OsmGeoMath.distanceMeters(a.lat, a.lon, b.lat, b.lon);
    }

    /** Distance in metres from the position to the segment, on a local flat projection. */
    public static double distanceToSegment(double latitude, double longitude,
                                           TrackUtils.TrackPoint a, TrackUtils.TrackPoint b) {
        // Projects around the query position, which sits at the origin; a degree is taken as
        // 111320 m of latitude, and as that times cos(latitude) of longitude.
        double scale = Math.cos(Math.toRadians(latitude));
        double ax = (a.lon - longitude) * scale * 111320.0;
        double ay = (a.lat - latitude) * 111320.0;
        double bx = (b.lon - longitude) * scale * 111320.0;
        double by = (b.lat - latitude) * 111320.0;
        double dx = bx - ax;
        double dy = by - ay;
        double length = dx * dx + dy * dy;
        // fraction is the segment parameter of the perpendicular foot, clamped to the endpoints,
        // and a zero-length segment measures to a. Example: a=(-10,5) and b=(10,5) give dx=20,
        // length=400, fraction=0.5 and distance 5 m.
        double fraction = length > 0 ? Math.max(0, Math.min(1,
                -(ax * dx + ay * dy) / length)) : 0;
        return Math.hypot(ax + fraction * dx, ay + fraction * dy);
    }
}
