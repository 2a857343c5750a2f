package com.renvaren.dmdplayground.hub.trips;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless GPS track helpers working on [lat,lng] pairs.
 */
public abstract class TrackUtils {

    /**
     * Whether a track (as [lat,lng] pairs) should be saved as a trip: it must have at
     * least two points and a total length between 50 m and 20,000 km.
     */
    public static boolean isValidTrack(List<double[]> track) {
        if (track == null || track.size() < 2) return false;
        double len = routeLength(track);
        // Both bounds are inclusive and in metres: 50 m up to 20,000,000 m.
        return len >= 50.0 && len <= 20_000_000.0;
    }

    /** Drop null, NaN, out-of-range and (0,0) coordinates, and any point identical to the last kept one. */
    public static List<double[]> filterValidCoords(List<double[]> raw) {
        List<double[]> out = new ArrayList<>(raw != null ? raw.size() : 0);
        if (raw == null) return out;
        double[] prev = null;
        for (double[] ll : raw) {
            if (ll == null || ll.length < 2) continue;
            double lat = ll[0];
            double lng = ll[1];
            if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
            if (Math.abs(lat) > 90.0 || Math.abs(lng) > 180.0) continue;
            // A fix at exactly 0,0 is treated as missing rather than as a real position.
            if (lat == 0.0 && lng == 0.0) continue;
            // Only a repeat of the last kept point is dropped; the same point seen again later,
            // after a different one, is kept.
            if (prev != null && prev[0] == lat && prev[1] == lng) continue;
            // Kept points are fresh two-element arrays, so the result never shares arrays with raw
            // and ignores any extra elements.
            prev = new double[]{lat, lng};
            out.add(prev);
        }
        return out;
    }

    /**
     * Ramer-Douglas-Peucker simplification in a local metres frame, returning a fresh list
     * of the kept [lat,lng] points (always keeps both endpoints, order preserved). Never
     * mutates {@code points} and never reverses anything, so closed rings stay closed.
     */
    public static List<double[]> simplifyRoute(List<double[]> points, double epsilonMeters) {
        int n = points.size();
        // With fewer than three points there is no interior point to drop, so a shallow copy is
        // returned.
        if (n < 3) return new ArrayList<>(points);

        // One scale, taken from the middle point's latitude, serves the whole track. At 60° cos is
        // 0.5, so a degree of longitude counts as 55,660 m.
        double cosLat = Math.cos(Math.toRadians(points.get(n / 2)[0]));
        double metersPerDegLon = 111320.0 * cosLat;
        double metersPerDegLat = 110574.0;
        // Distances are compared squared so no square root is needed per point.
        double epsSq = epsilonMeters * epsilonMeters;

        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;

        // Explicit stack of [first, last] index pairs instead of recursion.
        int[] stack = new int[n * 2];
        // Pending ranges never overlap and are bounded by kept indices, so at most n-1 pairs are
        // stacked at once, which fits in 2n slots.
        int sp = 0;
        stack[sp++] = 0;
        stack[sp++] = n - 1;

        while (sp > 0) {
            int last = stack[--sp];
            int first = stack[--sp];
            // A range with no interior point has nothing to test.
            if (last - first < 2) continue;

            double ax = points.get(first)[1] * metersPerDegLon;
            double ay = points.get(first)[0] * metersPerDegLat;
            double bx = points.get(last)[1] * metersPerDegLon;
            double by = points.get(last)[0] * metersPerDegLat;
            double dx = bx - ax;
            double dy = by - ay;
            double lenSq = dx * dx + dy * dy;

            int farIdx = -1;
            double farSq = -1.0;
            for (int i = first + 1; i < last; i++) {
                double px = points.get(i)[1] * metersPerDegLon - ax;
                double py = points.get(i)[0] * metersPerDegLat - ay;
                double t = 0.0;
                // When the endpoints coincide, as on a closed ring, distance is measured to the
                // first endpoint.
                if (lenSq > 0.0) {
                    // The clamp measures distance to the segment itself, not to the infinite line
                    // through it.
                    t = (px * dx + py * dy) / lenSq;
                    if (t < 0.0) t = 0.0;
                    else if (t > 1.0) t = 1.0;
                }
                double ex = px - t * dx;
                double ey = py - t * dy;
                double sq = ex * ex + ey * ey;
                if (sq > farSq) {
                    farSq = sq;
                    farIdx = i;
                }
            }

            // The test is strict: a point exactly epsilon away is dropped. farIdx is set here
            // because the range has at least one interior point.
            if (farSq > epsSq) {
                keep[farIdx] = true;
                stack[sp++] = first;
                stack[sp++] = farIdx;
                stack[sp++] = farIdx;
                stack[sp++] = last;
            }
        }

        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The result reuses the input's arrays instead of copying them.
            if (keep[i]) out.add(points.get(i));
        }
        return out;
    }

    /** Total length of a track, in metres, summed over consecutive points. */
    public static double routeLength(List<double[]> track) {
        // Empty or single-point tracks have length 0.
        double total = 0.0;
        for (int i = 1; i < track.size(); i++) {
            total += GeoMath.distanceMeters(
                    track.get(i - 1)[0], track.get(i - 1)[1], track.get(i)[0], track.get(i)[1]);
        }
        return total;
    }

    /**
     * Cap a route at {@code maxPoints}: drop duplicate/invalid coordinates, then RDP-
     * simplify with a doubling tolerance until the cap is met (coarser, still well-shaped
     * route rather than an uneven stride). Falls back to evenly spaced index decimation
     * if no tolerance gets low enough. Returns the cleaned list when it is already within
     * the cap.
     */
    public static List<double[]> limitPoints(List<double[]> pts, int maxPoints) {
        List<double[]> clean = filterValidCoords(pts);
        if (clean.size() <= maxPoints) return clean;
        List<double[]> reduced = clean;
        // Tolerances tried are 5, 10, 20 … 2560 m, ten passes in all; 5120 exceeds the 4096 limit.
        for (double eps = 5.0; eps <= 4096.0; eps *= 2.0) {
            reduced = simplifyRoute(clean, eps);
            if (reduced.size() <= maxPoints) return reduced;
        }
        List<double[]> out = new ArrayList<>(maxPoints);
        // For example, 1000 points capped at 100 gives a step of 999/99 ≈ 10.09. Index 0 and index
        // 999 are both picked, so both endpoints survive.
        double step = (double) (reduced.size() - 1) / (double) (maxPoints - 1);
        for (int i = 0; i < maxPoints; i++) {
            out.add(reduced.get((int) Math.round(i * step)));
        }
        return out;
    }
}
