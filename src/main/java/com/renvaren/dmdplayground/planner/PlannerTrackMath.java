package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Distances come from haversine or from a flat projection about one reference latitude at 111320 m
 * per degree. The projection is a small-area approximation.
 */
public final class PlannerTrackMath {

    // ---- Anchor-derivation tuning ---------------------------------------
    // Anchors are seeded where the source track bends; straights contribute
    // only a distance handle every STRAIGHT_HANDLE_M. Anchors closer than
    // MIN_SPACING_M are dropped; the count is capped by MAX_PER_KM and
    // MAX_ANCHORS.
    static final double BEND_TOLERANCE_M = 30.0;
    static final double MIN_SPACING_M = 150.0;
    static final double STRAIGHT_HANDLE_M = 1500.0;
    static final double MAX_PER_KM = 4.0;
    static final int MAX_ANCHORS = 200;

    // Backtrack detection: points this close count as the same place.
    static final double BACKTRACK_SAME_M = 1.5;

    private PlannerTrackMath() {}

    public static double haversineMeters(final GpxPoint a, final GpxPoint b) {
        return haversineMeters(a.getLat(), a.getLon(), b.getLat(), b.getLon());
    }

    public static double haversineMeters(final double lat1,
                                         final double lon1,
                                         final double lat2,
                                         final double lon2) {
        // Mean Earth radius in metres. The atan2 form keeps nearly antipodal points stable.
        final double earthRadius = 6371000.0D;
        final double deltaLat = Math.toRadians(lat2 - lat1);
        final double deltaLon = Math.toRadians(lon2 - lon1);
        final double sinLat = Math.sin(deltaLat / 2.0D);
        final double sinLon = Math.sin(deltaLon / 2.0D);
        final double a = sinLat * sinLat
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * sinLon * sinLon;
        return earthRadius * 2.0D * Math.atan2(Math.sqrt(a), Math.sqrt(1.0D - a));
    }

    /** Cumulative along-track meters; element i = metres from point 0 to i. */
    public static double[] cumulativeMeters(final List<GpxPoint> points) {
        final int n = points.size();
        final double[] cum = new double[n];
        for (int i = 1; i < n; i++) {
            cum[i] = cum[i - 1] + haversineMeters(points.get(i - 1), points.get(i));
        }
        return cum;
    }

    public static double lengthMeters(final List<GpxPoint> points) {
        if (points == null || points.size() < 2) return 0.0;
        double total = 0.0;
        for (int i = 1; i < points.size(); i++) {
            total += haversineMeters(points.get(i - 1), points.get(i));
        }
        return total;
    }

    /** Index of the nearest point to (lat, lon) by haversine, or -1 if empty. */
    public static int nearestIndex(final List<GpxPoint> track, final double lat, final double lon) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < track.size(); i++) {
            final double d = haversineMeters(track.get(i).getLat(), track.get(i).getLon(), lat, lon);
            // The strict comparison keeps the first of equally near points.
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Derive road-shape anchors indexed into @p track for stitching a BRouter
     * route: bends seed anchors (Ramer-Douglas-Peucker at
     * {@link #BEND_TOLERANCE_M}); every {@link #STRAIGHT_HANDLE_M} of
     * straight also gets an anchor; anchors closer than
     * {@link #MIN_SPACING_M} are dropped; targets ~{@link #MAX_PER_KM}
     * anchors/km, capped at {@link #MAX_ANCHORS}.
     */
    public static int[] deriveAnchorIndices(final List<GpxPoint> track) {
        final int n = track == null ? 0 : track.size();
        if (n == 0) return new int[0];
        if (n == 1) return new int[]{0};
        if (n == 2) return new int[]{0, 1};

        final double[] cum = cumulativeMeters(track);
        final double total = cum[n - 1];
        // About 4 anchors per km plus the two endpoints, capped at 200. For example, 10 km gives
        // floor(40) + 2 = 42, 300 m gives floor(1.2) + 2 = 3, and 100 km gives 402, which is
        // capped to 200.
        int cap = (int) Math.min(MAX_ANCHORS, Math.floor(total / 1000.0 * MAX_PER_KM) + 2);
        if (cap < 2) cap = 2;

        // The straight handle is folded into the same mask: keep a vertex
        // once >= STRAIGHT_HANDLE_M of track has passed since the last kept
        // vertex. The tolerance grows until the anchor count fits the cap.
        double tolerance = BEND_TOLERANCE_M;
        List<Integer> anchors = null;
        // The tolerance grows ×1.6 per pass, from 30 m up to about 805 m on the eighth pass.
        // Straight handles are re-added on every pass regardless of tolerance, so the count may
        // never fit, which is why thinning follows.
        for (int iter = 0; iter < 8; iter++) {
            boolean[] keep = keepMask(track, tolerance);
            double nextKeep = STRAIGHT_HANDLE_M;
            for (int i = 1; i < n - 1; i++) {
                if (cum[i] >= nextKeep) {
                    keep[i] = true;
                    nextKeep = cum[i] + STRAIGHT_HANDLE_M;
                } else if (keep[i]) {
                    nextKeep = cum[i] + STRAIGHT_HANDLE_M;
                }
            }

            anchors = new ArrayList<>();
            anchors.add(0);
            double lastM = 0.0;
            for (int i = 1; i < n - 1; i++) {
                if (!keep[i]) continue;
                if (cum[i] - lastM < MIN_SPACING_M) continue;
                // Anchors within 150 m of the end are skipped so the fixed last anchor is not
                // crowded.
                if (total - cum[i] < MIN_SPACING_M) continue;
                anchors.add(i);
                lastM = cum[i];
            }
            anchors.add(n - 1);

            if (anchors.size() <= cap) break;
            tolerance *= 1.6;
        }

        if (anchors.size() > cap) {
            // Thin at evenly spaced indices, keeping both endpoints.
            List<Integer> thinned = new ArrayList<>();
            thinned.add(anchors.get(0));
            final int inner = anchors.size() - 2;
            final int wantInner = cap - 2;
            for (int k = 0; k < wantInner; k++) {
                // This takes the centre of each of wantInner buckets over the inner anchors. For
                // example, with inner = 10 and wantInner = 4 it picks anchors 2, 4, 7 and 9.
                final int idx = 1 + (int) Math.round(((k + 0.5) * inner / (double) wantInner) - 0.5);
                final int clamped = Math.max(1, Math.min(anchors.size() - 2, idx));
                if (thinned.get(thinned.size() - 1) != anchors.get(clamped)) {
                    thinned.add(anchors.get(clamped));
                }
            }
            thinned.add(anchors.get(anchors.size() - 1));
            anchors = thinned;
        }

        final int[] out = new int[anchors.size()];
        for (int i = 0; i < out.length; i++) out[i] = anchors.get(i);
        return out;
    }

    /**
     * Ramer-Douglas-Peucker over a whole track: true where a point is kept
     * (first/last included); a non-positive tolerance keeps every point.
     * Runs on an explicit stack rather than recursion.
     */
    public static boolean[] keepMask(final List<GpxPoint> track, final double toleranceM) {
        final int n = track == null ? 0 : track.size();
        final boolean[] keep = new boolean[n];
        if (n == 0) return keep;
        keep[0] = true;
        keep[n - 1] = true;
        // With fewer than 3 points both endpoints are already all the points. A tolerance of zero
        // or less keeps every point.
        if (n < 3 || toleranceM <= 0.0) {
            if (toleranceM <= 0.0) {
                for (int i = 0; i < n; i++) keep[i] = true;
            }
            return keep;
        }

        // Local equirectangular planar metres.
        final double mPerDegLat = 111320.0D;
        // Longitude scale is taken at the first point's latitude only, so distances are skewed for
        // tracks spanning a wide latitude range.
        final double mPerDegLon = mPerDegLat * Math.cos(Math.toRadians(track.get(0).getLat()));
        final double[] x = new double[n];
        final double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = track.get(i).getLon() * mPerDegLon;
            y[i] = track.get(i).getLat() * mPerDegLat;
        }

        final Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, n - 1});
        while (!stack.isEmpty()) {
            final int[] seg = stack.pop();
            final int s = seg[0];
            final int e = seg[1];
            if (e - s < 2) continue;
            final double ax = x[s];
            final double ay = y[s];
            final double dx = x[e] - ax;
            final double dy = y[e] - ay;
            final double segLenSq = dx * dx + dy * dy;
            double maxDist = -1.0;
            int maxIdx = -1;
            for (int i = s + 1; i < e; i++) {
                final double px = x[i] - ax;
                final double py = y[i] - ay;
                // When start and end coincide, as on a closed loop, the distance to the line is
                // replaced by the distance to the start point.
                final double d = segLenSq < 1e-9D
                        ? Math.hypot(px, py)
                        : Math.abs(px * dy - py * dx) / Math.sqrt(segLenSq);
                if (d > maxDist) {
                    maxDist = d;
                    maxIdx = i;
                }
            }
            // Segments are independent, so the order in which they are pushed does not change the
            // result.
            if (maxIdx != -1 && maxDist > toleranceM) {
                keep[maxIdx] = true;
                stack.push(new int[]{s, maxIdx});
                stack.push(new int[]{maxIdx, e});
            }
        }
        return keep;
    }

    // ---- Routing-sample thinning ----------------------------------------

    /**
     * Downsample {@code points} for routing: keep a point only once
     * {@code minSpacingM} separates it from the last kept one (the first
     * point is always kept). If more than {@code maxPoints} remain, pick
     * {@code maxPoints} of them at even spacing. The returned list contains
     * only original elements.
     */
    public static List<GpxPoint> thinForRouting(final List<GpxPoint> points,
                                                final double minSpacingM,
                                                final int maxPoints) {
        final List<GpxPoint> out = new ArrayList<>();
        if (points == null || points.isEmpty()) return out;
        GpxPoint lastKept = null;
        for (final GpxPoint p : points) {
            // Spacing is measured to the last kept point, not the previous input point, so slow
            // creeping still eventually emits a point.
            if (lastKept == null || haversineMeters(lastKept, p) >= minSpacingM) {
                out.add(p);
                lastKept = p;
            }
        }
        if (out.size() > maxPoints) {
            // Even-spacing sample at the centre of each of maxPoints buckets.
            final List<GpxPoint> thinned = new ArrayList<>(maxPoints);
            final int n = out.size();
            for (int k = 0; k < maxPoints; k++) {
                // Bucket centres: 10 points with maxPoints 4 gives indices 1, 3, 6 and 8. The
                // first and last points may be lost here. maxPoints 0 returns an empty list.
                final int idx = (int) Math.floor((k + 0.5) * n / (double) maxPoints);
                thinned.add(out.get(idx));
            }
            return thinned;
        }
        return out;
    }

    // ---- Track deviation ------------------------------------------------

    /** A track sample index and its distance (m) from a polyline. */
    public static final class Deviation {
        public final int index;
        public final double meters;

        Deviation(int index, double meters) {
            this.index = index;
            this.meters = meters;
        }
    }

    /** Track sample farthest from the drawn polyline (max distance to it),
     *  or null if it can't be computed. */
    public static Deviation farthestSample(final List<GpxPoint> track,
                                           final List<GpxPoint> drawn) {
        // The track must have a point and drawn must have at least one segment. Otherwise there is
        // no distance to measure.
        if (track == null || track.isEmpty() || drawn == null || drawn.size() < 2) return null;
        final double mPerLat = 111320.0D;
        final double mPerLon = mPerLat * Math.cos(Math.toRadians(track.get(0).getLat()));
        final int m = drawn.size();
        final double[] dx = new double[m];
        final double[] dy = new double[m];
        for (int i = 0; i < m; i++) {
            dx[i] = drawn.get(i).getLon() * mPerLon;
            dy[i] = drawn.get(i).getLat() * mPerLat;
        }
        int worstIdx = -1;
        double worstMeters = -1.0;
        for (int t = 0; t < track.size(); t++) {
            final double px = track.get(t).getLon() * mPerLon;
            final double py = track.get(t).getLat() * mPerLat;
            double best = Double.MAX_VALUE;
            for (int i = 0; i + 1 < m; i++) {
                final double vx = dx[i];
                final double vy = dy[i];
                final double wx = dx[i + 1] - vx;
                final double wy = dy[i + 1] - vy;
                final double len2 = wx * wx + wy * wy;
                // A zero-length drawn segment is treated as its start point. tt is clamped so the
                // nearest point stays on the segment.
                double tt = len2 < 1e-9D
                        ? 0.0D
                        : ((px - vx) * wx + (py - vy) * wy) / len2;
                if (tt < 0.0D) tt = 0.0D;
                else if (tt > 1.0D) tt = 1.0D;
                final double ddx = px - (vx + tt * wx);
                final double ddy = py - (vy + tt * wy);
                final double d2 = ddx * ddx + ddy * ddy;
                // Squared distances are compared and the square root is taken once per sample.
                if (d2 < best) best = d2;
            }
            final double meters = Math.sqrt(best);
            if (meters > worstMeters) {
                worstMeters = meters;
                worstIdx = t;
            }
        }
        return new Deviation(worstIdx, worstMeters);
    }

    // ---- Pure geometry primitives for track operations ------------------

    /** Drop consecutive repeats: co-located (<=5 cm) vertices are skipped,
     *  and an A,B,A,B bounce (digitising stutter) collapses back to A,B. */
    public static List<GpxPoint> dropRepeats(final List<GpxPoint> track) {
        // The track must be non-null. Example: A,B,A,B gives A,B,A, and the last B then removes
        // the trailing A, leaving A,B.
        final List<GpxPoint> out = new ArrayList<>(track.size());
        final double sameM = 0.05;
        for (final GpxPoint p : track) {
            final int size = out.size();
            if (size > 0 && PlannerTrackMath.haversineMeters(out.get(size - 1), p) <= sameM) {
                continue;
            }
            if (size >= 3 && PlannerTrackMath.haversineMeters(out.get(size - 2), p) <= sameM
                    && PlannerTrackMath.haversineMeters(out.get(size - 3), out.get(size - 1)) <= sameM) {
                out.remove(size - 1);
                continue;
            }
            out.add(p);
        }
        return out;
    }

    /**
     * Index just past a detour at the head of the track, or 0 if there is
     * none. Each vertex is projected onto the snapped→target axis; the last
     * vertex in the first half of the track lying more than
     * {@code offAxisMeters} behind the snapped point marks the detour, and
     * the first later vertex (before the last one) back at or ahead of the
     * snapped point is returned.
     */
    public static int headDetourEnd(final List<GpxPoint> track,
                                    final GpxPoint snapped,
                                    final GpxPoint target,
                                    final double offAxisMeters) {
        final int n = track == null ? 0 : track.size();
        if (n < 3 || snapped == null || target == null) return 0;
        final double mPerLon = Math.cos(Math.toRadians(snapped.getLat())) * 111320.0;
        final double dxM = (target.getLon() - snapped.getLon()) * mPerLon;
        final double dyM = (target.getLat() - snapped.getLat()) * 111320.0;
        final double baseLen = Math.hypot(dxM, dyM);
        // Below 1 m between snapped and target there is no usable axis direction.
        if (baseLen < 1.0) return 0;
        final double ux = dxM / baseLen;
        final double uy = dyM / baseLen;
        final double[] cum = PlannerTrackMath.cumulativeMeters(track);
        final double midway = cum[n - 1] / 2.0;
        int lastRun = -1;
        // The scan stops at the first vertex past half the track length, so only a detour near the
        // head counts.
        for (int i = 0; i < n && cum[i] <= midway; i++) {
            final double along = (track.get(i).getLon() - snapped.getLon()) * mPerLon * ux
                    + (track.get(i).getLat() - snapped.getLat()) * 111320.0 * uy;
            if (along < -offAxisMeters) lastRun = i;
        }
        if (lastRun < 0) return 0;
        // The final vertex is never returned. If the track never comes back to the snapped point,
        // the result is 0.
        for (int i = lastRun + 1; i < n - 1; i++) {
            final double along = (track.get(i).getLon() - snapped.getLon()) * mPerLon * ux
                    + (track.get(i).getLat() - snapped.getLat()) * 111320.0 * uy;
            if (along >= 0) return i;
        }
        return 0;
    }

    /**
     * Collapse there-and-back stretches: where the track retraces itself
     * symmetrically around an apex vertex (matching points within
     * {@link #BACKTRACK_SAME_M}), the retraced span is cut out, unless the
     * apex is a repeat of its predecessor or the reference track turns
     * sharply within {@code offAxisMeters} of the apex. Scanning restarts
     * after every cut.
     */
    public static List<GpxPoint> removeBacktracks(final List<GpxPoint> track,
                                                  final List<GpxPoint> rawRef,
                                                  final double offAxisMeters) {
        // Works on a copy, so the caller's list is left unchanged.
        final List<GpxPoint> current = new ArrayList<>(track);
        int apex = 1;
        while (apex + 1 < current.size()) {
            // How far the track mirrors itself on both sides of the apex.
            int depth = 0;
            while (apex - depth - 1 >= 0
                    && apex + depth + 1 < current.size()
                    && PlannerTrackMath.haversineMeters(current.get(apex - depth - 1),
                    current.get(apex + depth + 1)) <= BACKTRACK_SAME_M) {
                depth++;
            }
            if (depth != 0
                    && !(PlannerTrackMath.haversineMeters(current.get(apex - 1), current.get(apex))
                    <= BACKTRACK_SAME_M)
                    && !fingerTurnedNear(current.get(apex), rawRef, offAxisMeters)) {
                final int cutFrom = apex - depth + 1;
                int cutTo = apex + depth;
                // The last vertex is always kept. For example, A,B,C,B',A' with apex C gives depth
                // 2 and a cut of 1..3, leaving A,A'.
                if (cutTo >= current.size() - 1) {
                    cutTo = current.size() - 2;
                }
                if (cutFrom <= cutTo) {
                    current.subList(cutFrom, cutTo + 1).clear();
                    // Indices shift after a cut, so scanning restarts from 1. This can take
                    // quadratic time on long tracks.
                    apex = 1;
                    continue;
                }
            }
            apex++;
        }
        return current;
    }

    /** True if the reference track turns by more than 100° at a vertex
     *  within {@code bandM} of {@code border}. */
    static boolean fingerTurnedNear(final GpxPoint border,
                                    final List<GpxPoint> circle, final double bandM) {
        // A null reference track never blocks a cut.
        if (circle == null) return false;
        for (int k = 1; k + 1 < circle.size(); k++) {
            if (PlannerTrackMath.haversineMeters(border, circle.get(k)) > bandM) {
                continue;
            }
            if (turnDegrees(circle.get(k - 1), circle.get(k), circle.get(k + 1)) > 100.0) {
                return true;
            }
        }
        return false;
    }

    /** Distance (m) from P to the closest point of segment AB. */
    static double distanceToSegmentMeters(final GpxPoint p, final GpxPoint a, final GpxPoint b) {
        final double mPerLon = 111320.0 * Math.cos(Math.toRadians(p.getLat()));
        final double mPerLat = 111320.0;
        final double ax = a.getLon() * mPerLon, ay = a.getLat() * mPerLat;
        final double bx = b.getLon() * mPerLon, by = b.getLat() * mPerLat;
        final double px = p.getLon() * mPerLon, py = p.getLat() * mPerLat;
        final double wx = bx - ax, wy = by - ay;
        final double len2 = wx * wx + wy * wy;
        final double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1, ((px - ax) * wx + (py - ay) * wy) / len2));
        final double dx = px - (ax + t * wx), dy = py - (ay + t * wy);
        return Math.hypot(dx, dy);
    }

    /** Turn angle at B in degrees (0° = straight on, 180° = full U-turn). */
    static double turnDegrees(final GpxPoint a, final GpxPoint b, final GpxPoint c) {
        final double mPerLon = 111320.0 * Math.cos(Math.toRadians(b.getLat()));
        final double mPerLat = 111320.0;
        final double ux = (b.getLon() - a.getLon()) * mPerLon, uy = (b.getLat() - a.getLat()) * mPerLat;
        final double vx = (c.getLon() - b.getLon()) * mPerLon, vy = (c.getLat() - b.getLat()) * mPerLat;
        final double lu = Math.hypot(ux, uy), lv = Math.hypot(vx, vy);
        // Legs shorter than 1 cm have no reliable direction, so they count as straight.
        if (lu < 0.01 || lv < 0.01) return 0;
        final double dot = ux * vx + uy * vy;
        // The cosine is clamped to [-1, 1] because rounding could push it past acos's domain and
        // give NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / (lu * lv)))));
    }
}
