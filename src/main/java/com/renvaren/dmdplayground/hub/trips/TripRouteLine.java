package com.renvaren.dmdplayground.hub.trips;

import java.util.ArrayList;
import java.util.List;

/**
 * Cleanup and simplification of a recorded route line. GPS traces are noisy —
 * dense points, duplicates, no-fix zeros — so the points are filtered and, for
 * upload, reduced to a bounded count.
 */
public final class TripRouteLine {

    /** Default cap on the number of points of a shared trip line. */
    public static final int MAX_POINTS = 3000;

    /** Ramer–Douglas–Peucker starting tolerance (metres). Doubled until the
     *  route fits the requested point count. */
    static final double FIRST_TOLERANCE_M = 5.0;

    private TripRouteLine() {}

    /**
     * Drop the bad points a GPS trace reports: null/out-of-range coordinates,
     * the (0,0) "no fix" sentinel, and consecutive exact duplicates. Does NOT
     * smooth; {@link #simplify} is the separate step for the uploaded line.
     */
    public static List<double[]> clean(List<double[]> points) {
        // Never returns null: a null input gives an empty list.
        List<double[]> out = new ArrayList<>(points != null ? points.size() : 0);
        if (points == null) return out;
        double[] prev = null;
        for (double[] p : points) {
            if (p == null || p.length < 2) continue;
            double lat = p[0], lng = p[1];
            if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) continue;
            // Exact comparison, so a real point at exactly (0,0) is dropped as well.
            if (lat == 0.0 && lng == 0.0) continue;                  // no-fix sentinel
            // Only back-to-back repeats are removed; a route that revisits a spot keeps both
            // visits.
            if (prev != null && prev[0] == lat && prev[1] == lng) continue;
            // Output arrays are fresh two-element copies, so any extra values beyond lat/lng are
            // dropped.
            prev = new double[]{lat, lng};
            out.add(prev);
        }
        return out;
    }

    /** True if the (cleaned) set is worth uploading as a trip line: at least
     *  two points spanning a real distance, not an obviously bogus total. */
    public static boolean acceptable(List<double[]> points) {
        if (points == null || points.size() < 2) return false;
        double len = lengthM(points);
        // Accepted span is 50 m to 20,000 km; anything outside that counts as bogus.
        return len >= 50.0 && len <= 20_000_000.0;
    }

    /** Sum of the segment distances in metres. */
    public static double lengthM(List<double[]> points) {
        double total = 0.0;
        for (int i = 1; i < points.size(); i++) {
            double[] pa = points.get(i - 1);
            double[] pb = points.get(i);
            // Reads p[0] and p[1] without checks, so pass a cleaned list.
            total += GeoMath.distanceMeters(pa[0], pa[1], pb[0], pb[1]);
        }
        return total;
    }

    /**
     * The uploaded line: cleanup, then simplification into at most
     * {@code maxPoints} vertices. RDP is repeated with the tolerance doubled
     * from {@link #FIRST_TOLERANCE_M} until the route fits; if it still does
     * not fit, the last result is uniformly subsampled, preserving order.
     */
    public static List<double[]> simplify(List<double[]> points, int maxPoints) {
        List<double[]> cleaned = clean(points);
        if (cleaned.size() <= maxPoints) return cleaned;
        List<double[]> s = cleaned;
        double tolM = FIRST_TOLERANCE_M;
        // Tolerances tried are 5, 10, 20 … 2560 m, ten passes in all. The next value, 5120,
        // exceeds 4096 and ends the loop.
        while (tolM <= 4096.0) {                     // guarded: doubling can't run away
            // Each pass starts again from the full cleaned list, not the previous result.
            s = douglasPeucker(cleaned, tolM);
            if (s.size() <= maxPoints) return s;
            tolM *= 2.0;
        }
        // last resort: uniform subsample preserves order
        List<double[]> sub = new ArrayList<>(maxPoints);
        // Example: 5001 points into 3000 gives step 5000/2999 ≈ 1.667. i = 0 picks point 0 and i =
        // 2999 rounds to 5000, so both ends are kept.
        double step = (s.size() - 1) / (double) (maxPoints - 1);
        for (int i = 0; i < maxPoints; i++) sub.add(s.get((int) Math.round(i * step)));
        return sub;
    }

    /** Iterative Ramer–Douglas–Peucker, holding start and end. Distances are
     *  computed in a local metres plane (x = lng·cos(midLat)·111320,
     *  y = lat·110574) so the tolerance is metres, not degrees. */
    static List<double[]> douglasPeucker(List<double[]> pts, double tolM) {
        int n = pts.size();
        if (n < 3) return new ArrayList<>(pts);
        // One longitude scale from the middle point's latitude; the metre plane is less accurate
        // at latitudes far from it.
        double mPerLngDeg = Math.cos(Math.toRadians(pts.get(n / 2)[0])) * 111320.0;

        boolean[] keep = new boolean[n];
        keep[0] = keep[n - 1] = true;
        // Each split pushes two ranges and uses up one interior point, so 2n slots cover the
        // deepest stack.
        int[] stack = new int[n * 2];                // pairs of range endpoints
        int top = 0;
        stack[top++] = 0;
        stack[top++] = n - 1;
        double tolSq = tolM * tolM;
        while (top > 0) {
            int b = stack[--top];
            int a = stack[--top];
            // A range with no interior point has nothing to drop.
            if (b - a < 2) continue;
            double ax = pts.get(a)[1] * mPerLngDeg, ay = pts.get(a)[0] * 110574.0;
            double bx = pts.get(b)[1] * mPerLngDeg, by = pts.get(b)[0] * 110574.0;
            double dx = bx - ax, dy = by - ay;
            double lenSq = dx * dx + dy * dy;
            int idx = -1;
            double maxSq = -1.0;
            for (int i = a + 1; i < b; i++) {
                double px = pts.get(i)[1] * mPerLngDeg - ax;
                double py = pts.get(i)[0] * 110574.0 - ay;
                // t is clamped to the segment. If start equals end (a closed loop), lenSq is 0 and
                // the distance is measured to point a.
                double t = lenSq > 0 ? (px * dx + py * dy) / lenSq : 0;
                if (t < 0) t = 0; else if (t > 1) t = 1;
                double ex = px - t * dx, ey = py - t * dy;
                double d = ex * ex + ey * ey;
                if (d > maxSq) { maxSq = d; idx = i; }
            }
            // Comparing squared values avoids a square root per point.
            if (maxSq > tolSq) {
                keep[idx] = true;
                stack[top++] = a;  stack[top++] = idx;
                stack[top++] = idx; stack[top++] = b;
            }
        }
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) if (keep[i]) out.add(pts.get(i));
        return out;
    }
}
