package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Merges runs of near-collinear points into single straight segments with
 * a perpendicular-distance pass, and thins what remains by a uniform stride
 * when a point cap is exceeded.
 */
public abstract class RouteSimplifier {

    /** Simplifies at 1 m tolerance with a cap of 120000 points. */
    public static int simplify(GpxFile file) {
        return simplifyTrack(file, 1.0, 120000);
    }

    /**
     * Perpendicular-distance pass over every track segment and over the
     * point lists of every route.
     *
     * @param toleranceMeters max perpendicular distance a point may deviate
     *                        from the straightened segment and still be merged.
     * @param thinToMaxPoints when the file still has more points than this
     *                        after the pass, every list is thinned by a
     *                        uniform stride; below 2 disables the cap.
     * @return the total point count after simplification (and thinning).
     */
    public static int simplifyTrack(GpxFile file, double toleranceMeters, int thinToMaxPoints) {
        if (file == null) return 0;
        // An empty file returns before any list is touched.
        if (file.countPoints() == 0) return 0;

        for (GpxTrack track : file.getTracks()) {
            int pointsBefore = track.countPoints();
            for (List<GpxPoint> seg : track.getSegments()) {
                simplifyInPlace(seg, toleranceMeters);
            }
            // The style is dropped only when the count actually changed.
            clearStaleLink(track, pointsBefore);
        }
        for (GpxRoute route : file.getRoutes()) {
            // Long point lists whose track info still matches are left alone, so the match
            // survives; route points are always simplified.
            if (!hasReliableLength(route)) {
                simplifyInPlace(route.getPoints(), toleranceMeters);
            }
            simplifyInPlace(route.getCalculatedPoints(), toleranceMeters);
        }

        // Whole-file thinning (see javadoc).
        int totalPoints = file.countPoints();
        if (thinToMaxPoints >= 2 && totalPoints > thinToMaxPoints) {
            // Ceiling division, applied to every list, e.g. 250000 points with a cap of 120000
            // gives stride 3.
            int stride = (totalPoints + thinToMaxPoints - 1) / thinToMaxPoints;
            if (stride >= 2) {
                for (GpxTrack track : file.getTracks()) {
                    int before = track.countPoints();
                    for (List<GpxPoint> seg : track.getSegments()) thinPoints(seg, stride);
                    clearStaleLink(track, before);
                }
                for (GpxRoute r : file.getRoutes()) {
                    if (!hasReliableLength(r)) thinPoints(r.getPoints(), stride);
                    thinPoints(r.getCalculatedPoints(), stride);
                }
                // Recounted because each list also keeps its last point, so the result can sit
                // slightly above the cap.
                return file.countPoints();
            }
        }
        return totalPoints;
    }

    /**
     * Returns the points that survive the perpendicular-distance pass, or
     * the list itself when nothing is dropped or it is too short to simplify.
     */
    public static List<GeoPoint> simplifyGeoPoints(List<GeoPoint> points, double toleranceMeters) {
        int size = points == null ? 0 : points.size();
        if (size < 3) return points;
        if (toleranceMeters <= 0) return points;

        // Flat projection scaled at the first point's latitude; east-west distances drift as the
        // list moves away from it.
        double metersPerDegLat = 111_320.0;
        double metersPerDegLon = Math.cos(Math.toRadians(points.get(0).getLatitude())) * metersPerDegLat;
        double[] ex = new double[size];
        double[] ny = new double[size];
        for (int i = 0; i < size; i++) {
            ex[i] = points.get(i).getLongitude() * metersPerDegLon;
            ny[i] = points.get(i).getLatitude() * metersPerDegLat;
        }

        boolean[] keep = douglasPeucker(ex, ny, toleranceMeters);
        int keptCount = 0;
        for (boolean k : keep) {
            if (k) keptCount++;
        }
        // The input list itself is returned when nothing was dropped.
        if (keptCount >= size) return points;
        List<GeoPoint> kept = new ArrayList<>(keptCount);
        for (int i = 0; i < size; i++) {
            if (keep[i]) kept.add(points.get(i));
        }
        return kept;
    }

    /**
     * Keeps every {@code stride}-th point, always keeping the final point so
     * the route end never moves. {@code stride < 2} or a list of two or fewer
     * points is left untouched.
     */
    public static void thinPoints(List<GpxPoint> pts, int stride) {
        if (pts == null || stride < 2) return;
        int n = pts.size();
        if (n <= 2) return;
        List<GpxPoint> kept = new ArrayList<>(n / stride + 2);
        // Indices 0, stride, 2·stride…; with 11 points and stride 3 this keeps 0, 3, 6, 9 and then
        // appends 10.
        for (int i = 0; i < n; i += stride) {
            kept.add(pts.get(i));
        }
        if (kept.get(kept.size() - 1) != pts.get(n - 1)) {
            kept.add(pts.get(n - 1));
        }
        pts.clear();
        pts.addAll(kept);
    }

    /**
     * Shrinks a list in place: a 1 m pass first, then, if more than
     * {@code max(2, maxPoints / 2)} points remain, a uniform stride that
     * always keeps the first and last point. Does nothing when the list is
     * null, {@code maxPoints} is below 4 or the list is shorter than it.
     *
     * @return the number of points removed (0 when nothing was touched).
     */
    public static int trimPoints(List<GpxPoint> points, int maxPoints) {
        // A list exactly maxPoints long is processed; a shorter one is not.
        if (points == null || maxPoints < 4 || points.size() < maxPoints) return 0;
        int before = points.size();
        simplifyInPlace(points, 1.0);
        // E.g. maxPoints 1000 gives target 500; 1700 points after the 1 m pass give stride 4 and
        // 426 points, the last one included.
        int target = Math.max(2, maxPoints / 2);
        if (target < points.size()) {
            int n = (points.size() + target - 1) / target;
            if (n >= 2) {
                thinPoints(points, n);
            }
        }
        return before - points.size();
    }

    /**
     * True when the route's points are left as they are: up to 2000 points,
     * or when its track info matches the active points.
     */
    public static boolean hasReliableLength(GpxRoute route) {
        List<GpxPoint> pts = route.getPoints();
        // Up to 2000 points count as reliable without consulting track info.
        if (pts == null || pts.size() <= 2000) return true;
        RouteCandidate info = route.getRouteMatch();
        return info != null
                && RouteCandidate.signatureMatches(info.getProfile(), route.getEnabledPoints(),
                        info.getRouteProfile());
    }

    /** Drops the track's style once its point count has changed. */
    public static void clearStaleLink(GpxTrack track, int pointsBefore) {
        if (track.getStyle() != null && track.countPoints() != pointsBefore) {
            track.setTrackRender(null);
        }
    }

    /** In-place variant for combined track/route point lists. */
    public static void simplifyInPlace(List<GpxPoint> pts, double toleranceMeters) {
        int size = pts == null ? 0 : pts.size();
        if (size < 3) return;
        if (toleranceMeters <= 0) return;

        double metersPerDegLat = 111_320.0;
        double metersPerDegLon = Math.cos(Math.toRadians(pts.get(0).getLatitude())) * metersPerDegLat;
        double[] ex = new double[size];
        double[] ny = new double[size];
        for (int i = 0; i < size; i++) {
            ex[i] = pts.get(i).getLongitude() * metersPerDegLon;
            ny[i] = pts.get(i).getLatitude() * metersPerDegLat;
        }

        boolean[] keep = douglasPeucker(ex, ny, toleranceMeters);
        List<GpxPoint> kept = new ArrayList<>(size / 4 + 2);
        for (int i = 0; i < size; i++) {
            if (keep[i]) kept.add(pts.get(i));
        }
        pts.clear();
        pts.addAll(kept);
    }

    /**
     * Perpendicular-distance simplification over projected coordinates: a
     * point is kept when its distance to the chord exceeds {@code epsilon}
     * (distance to the start point when the chord is degenerate).
     * Iterative, with an explicit stack.
     */
    public static boolean[] douglasPeucker(double[] x, double[] y, double epsilon) {
        int n = x.length;
        boolean[] keep = new boolean[n];
        if (n == 0) return keep;
        // The endpoints are always kept, so a simplified list never moves its start or end.
        keep[0] = true;
        keep[n - 1] = true;

        // (start, end) index pairs still to test, packed as int[2].
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, n - 1});
        while (!stack.isEmpty()) {
            int[] span = stack.pop();
            int s = span[0];
            int e = span[1];
            // A span with no interior point has nothing to test.
            if (e - s < 2) continue;
            double ax = x[s], ay = y[s];
            double bx = x[e], by = y[e];
            double dx = bx - ax, dy = by - ay;
            double lenSq = dx * dx + dy * dy;
            // A chord this short is treated as a closed loop, and distances are then measured to
            // its start.
            boolean degenerate = lenSq < 1e-9;
            int far = -1;
            double farDist = -1;
            for (int i = s + 1; i < e; i++) {
                double px = x[i] - ax, py = y[i] - ay;
                double dist = degenerate
                        ? (px * px + py * py)
                        : Math.abs(px * dy - py * dx);
                if (dist > farDist) {
                    farDist = dist;
                    far = i;
                }
            }
            if (far == -1) continue;
            double metric = degenerate ? Math.sqrt(farDist) : (farDist / Math.sqrt(lenSq));
            // Below tolerance, every interior point of the span stays unkept and is dropped.
            if (metric > epsilon) {
                keep[far] = true;
                stack.push(new int[]{s, far});
                stack.push(new int[]{far, e});
            }
        }
        return keep;
    }
}
