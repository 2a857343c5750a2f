package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Finds stops in recorded tracks: stretches where the recording stays in one
 * place, or pauses, for at least two minutes.
 */
public abstract class TrackAnalyzer {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    public static final class Segment {
        public final long startTime;
        public final long endTime;
        public final double avgLat;
        public final double avgLon;
        // Cumulative track distance in meters at the start of the segment.
        public final double distance;

        public Segment(long startTime, long endTime, double avgLat, double avgLon, double distance) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.avgLat = avgLat;
            this.avgLon = avgLon;
            this.distance = distance;
        }

        public long durationMillis() {
            return endTime - startTime;
        }
    }

    /**
     * Detected segments together with the time span of the whole recording.
     */
    public static final class SegmentList {
        public final List segments;
        public final long startTime;
        public final long endTime;

        public SegmentList(List segments, long startTime, long endTime) {
            // The list is wrapped, not copied; later changes to the passed list show through.
            this.segments = Collections.unmodifiableList(segments);
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * Segments that last at least {@code minMillis}.
         */
        public List filterByMinDuration(long minMillis) {
            List out = new ArrayList();
            for (int i = 0; i < segments.size(); i++) {
                Segment s = (Segment) segments.get(i);
                if (s.durationMillis() >= minMillis) out.add(s);
            }
            return out;
        }
    }

    // True when the first positive timestamp lies before the last one.
    public static boolean isTimeOrdered(List tracks) {
        // Null tracks, null points and times of 0 or less are skipped. Returns false when no such
        // time exists or when first and last are equal, as with a single timed point.
        if (tracks == null) return false;
        long first = 0;
        firstSearch:
        for (Iterator t = tracks.iterator(); t.hasNext(); ) {
            List track = (List) t.next();
            if (track == null) continue;
            for (Iterator it = track.iterator(); it.hasNext(); ) {
                GpxPoint p = (GpxPoint) it.next();
                if (p != null && p.getTime() > 0) { first = p.getTime(); break firstSearch; }
            }
        }
        if (first <= 0) return false;
        long last = 0;
        search:
        for (int ti = tracks.size() - 1; ti >= 0; ti--) {
            List track = (List) tracks.get(ti);
            if (track == null) continue;
            for (int i = track.size() - 1; i >= 0; i--) {
                GpxPoint p = (GpxPoint) track.get(i);
                if (p != null && p.getTime() > 0) { last = p.getTime(); break search; }
            }
        }
        return last > first;
    }

    // Points within this distance of a segment's first point count as staying in place.
    private static final double LOOP_CLOSE_METERS = 60.0;
    // Largest distance across a single recording pause that still counts as a stop.
    private static final double PIT_REJOIN_METERS = 200.0;
    // Minimum duration of a segment.
    private static final long MIN_SEGMENT_MILLIS = 120000L;
    // Segments at most this far apart in time ...
    private static final long MERGE_SLACK_MILLIS = 90000L;
    // ... and in distance are merged.
    private static final double MERGE_DISTANCE_METERS = 150.0;

    public static SegmentList buildSegments(List tracks) {
        List points = new ArrayList();
        // meters[i] is the cumulative track distance at points[i].
        List meters = new ArrayList();
        double total = 0.0;
        // Points without a positive time, or older than the last kept point, are dropped, so
        // points never goes back in time. prev restarts with each track, so no distance is added
        // across the gap between tracks.
        if (tracks != null) for (Iterator t = tracks.iterator(); t.hasNext(); ) {
            List track = (List) t.next();
            if (track == null) continue;
            GpxPoint prev = null;
            for (Iterator it = track.iterator(); it.hasNext(); ) {
                GpxPoint p = (GpxPoint) it.next();
                if (p == null || p.getTime() <= 0) continue;
                if (!points.isEmpty()
                        && p.getTime() < ((GpxPoint) points.get(points.size() - 1)).getTime()) continue;
                if (prev != null) total += distanceMeters(prev, p);
                points.add(p);
                meters.add(Double.valueOf(total));
                prev = p;
            }
        }
        int n = points.size();
        // With fewer than two points there are no segments. The span is the single point's time,
        // or 0 to 0 when there are no points.
        if (n < 2) {
            return new SegmentList(new ArrayList(), n == 1 ? ((GpxPoint) points.get(0)).getTime() : 0,
                    n == 1 ? ((GpxPoint) points.get(0)).getTime() : 0);
        }

        // Pass 1: stretches that stay within LOOP_CLOSE_METERS of their first
        // point for at least MIN_SEGMENT_MILLIS, or a single step of at least
        // that long that moves no more than PIT_REJOIN_METERS.
        List windows = new ArrayList();
        int i = 0;
        while (i < n - 1) {
            GpxPoint start = (GpxPoint) points.get(i);
            // Growth stops at the first point beyond LOOP_CLOSE_METERS, even if later points come
            // back within it.
            int j = i;
            while (j + 1 < n && distanceMeters(start, (GpxPoint) points.get(j + 1)) <= LOOP_CLOSE_METERS) j++;
            // Example: points at 0 s, 60 s and 150 s, all within 60 m of the first, give a 150 s
            // window, which is long enough.
            if (j > i && ((GpxPoint) points.get(j)).getTime() - start.getTime() >= MIN_SEGMENT_MILLIS) {
                windows.add(new int[] { i, j });
            } else {
                // A stretch that is too short is not skipped: scanning resumes at i + 1, so a stay
                // starting inside it can still be found. i always advances by at least one.
                j = i + 1;
                GpxPoint rp = (GpxPoint) points.get(j);
                if (rp.getTime() - start.getTime() >= MIN_SEGMENT_MILLIS
                        && distanceMeters(start, rp) <= PIT_REJOIN_METERS) {
                    windows.add(new int[] { i, j });
                }
            }
            i = j;
        }

        // Pass 2: merge overlapping windows and windows close in time and space.
        List merged = new ArrayList();
        for (Iterator it = windows.iterator(); it.hasNext(); ) {
            int[] w = (int[]) it.next();
            if (!merged.isEmpty()) {
                int[] prev = (int[]) merged.get(merged.size() - 1);
                GpxPoint prevEnd = (GpxPoint) points.get(prev[1]);
                GpxPoint nextStart = (GpxPoint) points.get(w[0]);
                // The next scan starts at the previous window's end, so windows found back to back
                // share that index and always merge here.
                boolean overlap = w[0] <= prev[1];
                boolean adjacent = nextStart.getTime() - prevEnd.getTime() <= MERGE_SLACK_MILLIS
                        && distanceMeters(prevEnd, nextStart) <= MERGE_DISTANCE_METERS;
                if (overlap || adjacent) {
                    prev[1] = Math.max(prev[1], w[1]);
                    continue;
                }
            }
            // A copy, so widening prev[1] changes only merged entries, never windows.
            merged.add(new int[] { w[0], w[1] });
        }

        List out = new ArrayList();
        for (Iterator it = merged.iterator(); it.hasNext(); ) {
            int[] w = (int[]) it.next();
            double latSum = 0, lonSum = 0;
            int count = 0;
            for (int k = w[0]; k <= w[1]; k++) {
                latSum += ((GpxPoint) points.get(k)).getLatitude();
                lonSum += ((GpxPoint) points.get(k)).getLongitude();
                count++;
            }
            long start = ((GpxPoint) points.get(w[0])).getTime();
            long end = ((GpxPoint) points.get(w[1])).getTime();
            if (end - start < MIN_SEGMENT_MILLIS) continue; // too short
            // distance is the cumulative track distance at the window's first point, not the
            // segment's own length.
            out.add(new Segment(start, end,
                    latSum / count, lonSum / count, (Double) meters.get(w[0])));
        }
        return new SegmentList(out,
                ((GpxPoint) points.get(0)).getTime(),
                ((GpxPoint) points.get(n - 1)).getTime());
    }

    // Equirectangular distance approximation, good enough for short distances.
    public static double distanceMeters(GpxPoint a, GpxPoint b) {
        // Longitude differences are scaled by the cosine of the mean latitude. Example: 0.001
        // degrees of latitude gives about 111.2 m.
        double midLat = Math.toRadians((a.getLatitude() + b.getLatitude()) / 2.0);
        double dx = Math.toRadians(b.getLongitude() - a.getLongitude()) * Math.cos(midLat);
        double dy = Math.toRadians(b.getLatitude() - a.getLatitude());
        return Math.sqrt(dx * dx + dy * dy) * EARTH_RADIUS_METERS;
    }

}
