package com.renvaren.dmdplayground.roadbook.generator;

import android.location.Location;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry helpers used by the roadbook generator: bearings, distances,
 * turn detection and detection of runs that turn a lot over a short distance,
 * plus a list of lat/lon rectangles.
 *
 * <p>Everything in this class is a <em>static</em> helper -- no instance
 * state.</p>
 */
public abstract class RouteGeometry {

    /** A turn detected at one vertex of a polyline. */
    public static final class Turn {
        /** Index in the point list where the turn happens. */
        public final int index;
        /** Signed angle in degrees: positive = right, negative = left. */
        public final double turnAngle;
        /** Bearing approaching this point, from the vertex found behind it. */
        public final double inBearing;
        /** Bearing leaving this point, towards the vertex found ahead of it. */
        public final double outBearing;

        public Turn(int index, double turnAngle, double inBearing, double outBearing) {
            this.index = index;
            this.turnAngle = turnAngle;
            this.inBearing = inBearing;
            this.outBearing = outBearing;
        }

        /** Unsigned magnitude. */
        public double absTurnAngle() {
            return Math.abs(turnAngle);
        }
    }

    /** A run of vertices whose cumulative turning is large over a short distance. */
    public static final class Climb {
        public final int startIndex;
        public final int endIndex;
        /** Cumulative signed turn angle in degrees over the run. */
        public final double distance;

        public Climb(int startIndex, int endIndex, double distance) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.distance = distance;
        }
    }

    // ------------------------------------------------------------------
    // Distance / bearing helpers
    // ------------------------------------------------------------------

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Location.distanceBetween writes the distance into results[0], so one slot is enough.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /** Initial bearing from {@code p1} to {@code p2}, 0..360. */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double y1 = Math.toRadians(lat1);
        double y2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);

        double y = Math.sin(dLon) * Math.cos(y2);
        double x = Math.cos(y1) * Math.sin(y2) - Math.sin(y1) * Math.cos(y2) * Math.cos(dLon);

        // atan2 yields -180..180. Adding 360 and taking % 360 maps e.g. -90 to 270 and leaves 45
        // at 45.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Shortest signed angle difference, -180..180. */
    public static double angleDifference(double from, double to) {
        // Expects from and to in 0..360, as returned by bearing. The +540 keeps the dividend
        // non-negative, so Java's % gives 0..359. Example: 350 to 10 gives 200 % 360 - 180 = 20,
        // and 10 to 350 gives -20.
        double diff = (to - from + 540) % 360 - 180;
        // An exact reversal lands on -180 and is reported as +180, so the range is (-180, 180].
        if (diff == -180) diff = 180;
        return diff;
    }

    // ------------------------------------------------------------------
    // Cumulative distance helper
    // ------------------------------------------------------------------

    /**
     * Walk the polyline once and return cumulative metres from the start
     * to each point. {@code result[i]} is the distance from
     * {@code points[0]} to {@code points[i]}.
     */
    public static double[] cumulativeDistances(List<GpxPoint> points) {
        int n = points.size();
        double[] cumulative = new double[n];
        if (n == 0) return cumulative;
        cumulative[0] = 0;
        for (int i = 1; i < n; i++) {
            GpxPoint a = points.get(i - 1);
            GpxPoint b = points.get(i);
            // Each entry adds one segment length, so the array never decreases, and searchBackward
            // and searchForward rely on that. Duplicate points add 0 m.
            cumulative[i] = cumulative[i - 1] + distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        }
        return cumulative;
    }

    // ------------------------------------------------------------------
    // Local windows
    // ------------------------------------------------------------------

    /** Index of the first vertex at least {@code distance} metres before {@code i}. */
    public static int searchBackward(double[] cumulative, int i, double distance) {
        // Stops at the first index whose cumulative distance is at or below the target, or at 0.
        // Example: cumulative {0, 10, 20, 30}, i = 3, distance 15 gives target 15 and returns 1. A
        // non-positive distance returns i itself.
        double target = cumulative[i] - distance;
        int j = i;
        while (j > 0 && cumulative[j] > target) j--;
        return j;
    }

    /** Index of the first vertex at least {@code distance} metres after {@code i}. */
    public static int searchForward(double[] cumulative, int i, double distance) {
        // Mirror of searchBackward, clamped at the last index. Example: cumulative {0, 10, 20,
        // 30}, i = 0, distance 15 returns 2.
        double target = cumulative[i] + distance;
        int n = cumulative.length;
        int j = i;
        while (j < n - 1 && cumulative[j] < target) j++;
        return j;
    }

    /**
     * Points from {@code i} forward up to {@code searchDistance} metres when
     * {@code afterInclusive} is set, otherwise from {@code searchDistance}
     * metres back up to {@code i}. Empty when {@code i} is out of range.
     */
    public static List<GpxPoint> pointsAround(List<GpxPoint> points, double[] cumulative,
                                              int i, double searchDistance, boolean afterInclusive) {
        List<GpxPoint> out = new ArrayList<>();
        if (i < 0 || i >= points.size()) return out;
        if (afterInclusive) {
            int end = searchForward(cumulative, i, searchDistance);
            // Both bounds are inclusive, so the window always holds at least point i.
            for (int j = i; j <= end; j++) out.add(points.get(j));
        } else {
            int start = searchBackward(cumulative, i, searchDistance);
            for (int j = start; j <= i; j++) out.add(points.get(j));
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Turns
    // ------------------------------------------------------------------

    /**
     * Detect turns along the polyline.
     *
     * @param points             ordered polyline
     * @param cumulativeDistance output of {@link #cumulativeDistances}
     * @param searchDistance     metres used to fix in/out bearings around each vertex
     * @param minTurnAngle       minimum |turnAngle| to report (degrees)
     * @param spacing            minimum distance between two reported turns
     */
    public static List<Turn> findTurns(List<GpxPoint> points,
                                       double[] cumulativeDistance,
                                       double searchDistance,
                                       double minTurnAngle,
                                       double spacing) {
        List<Turn> out = new ArrayList<>();
        int n = points.size();
        if (n < 3) return out;

        // First pass: per-vertex turn angle from the local in/out bearings.
        double[] angles = new double[n];
        double[] inBearings = new double[n];
        double[] outBearings = new double[n];
        // Endpoints 0 and n-1 keep angle 0. They only serve as neighbours in the local-maximum
        // test below.
        for (int i = 1; i < n - 1; i++) {
            int looseStart = searchBackward(cumulativeDistance, i, searchDistance);
            int looseEnd = searchForward(cumulativeDistance, i, searchDistance);
            // With a positive searchDistance both searches always move at least one step for inner
            // vertices. So this only triggers when searchDistance is not positive, and the vertex
            // then keeps angle 0 and bearings 0.
            if (looseStart == i || looseEnd == i) {
                angles[i] = 0;
                continue;
            }
            // Bearings use the points about searchDistance away, not the direct neighbours. The
            // angle therefore reflects the heading change over that distance on each side.
            GpxPoint a = points.get(looseStart);
            GpxPoint b = points.get(i);
            GpxPoint c = points.get(looseEnd);
            double inB = bearing(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
            double outB = bearing(b.getLatitude(), b.getLongitude(), c.getLatitude(), c.getLongitude());
            angles[i] = angleDifference(inB, outB);
            inBearings[i] = inB;
            outBearings[i] = outB;
        }

        // Second pass: emit local maxima above the threshold, enforcing spacing.
        double lastTurnDistance = -Double.MAX_VALUE;
        for (int i = 1; i < n - 1; i++) {
            double absA = Math.abs(angles[i]);
            if (absA < minTurnAngle) continue;
            // Strict > means equal neighbours don't suppress each other. A plateau of equal angles
            // is thinned only by the spacing test.
            if (Math.abs(angles[i - 1]) > absA) continue;
            if (Math.abs(angles[i + 1]) > absA) continue;
            // Spacing is measured from the last reported turn, not from the last candidate that
            // was skipped.
            if (cumulativeDistance[i] - lastTurnDistance < spacing) continue;
            out.add(new Turn(i, angles[i], inBearings[i], outBearings[i]));
            lastTurnDistance = cumulativeDistance[i];
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Climbs
    // ------------------------------------------------------------------

    /**
     * Find runs of vertices whose summed signed turning reaches 250 degrees
     * within 220 m of path (and at least 25 m of it), while the straight-line
     * distance from the run's start stays within 65 m. A found run is extended
     * while both distance limits still hold. The result is the run's index span
     * and its cumulative signed turn angle.
     */
    public static List<Climb> findClimbs(List<GpxPoint> points,
                                         double[] cumulativeDistance) {
        final double maxRunDistance = 220.0;
        final double minCumulativeTurn = 250.0;
        final double maxDetourDistance = 65.0;
        int n = points.size();
        List<Climb> climbs = new ArrayList<>();
        if (n < 6) return climbs;

        // bearings[k] is the heading of segment k to k+1, so angleDifference(bearings[k-1],
        // bearings[k]) is the turn at vertex k. The turn at the run's start vertex i is never
        // counted.
        double[] bearings = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            GpxPoint a = points.get(i);
            GpxPoint b = points.get(i + 1);
            bearings[i] = bearing(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        }

        int i = 0;
        while (i < n - 3) {
            double cumulativeTurn = 0.0;
            boolean isClimb = false;
            int j = i;
            for (; j < n - 2; j++) {
                // This is the path length from i to vertex j+1. The run from i is given up once it
                // passes 220 m.
                if (cumulativeDistance[j + 1] - cumulativeDistance[i] > maxRunDistance) break;
                cumulativeTurn += angleDifference(bearings[j], bearings[j + 1]);
                double chord = cumulativeDistance[j + 1] - cumulativeDistance[i];
                double directLine = distanceMeters(
                        points.get(i).getLatitude(), points.get(i).getLongitude(),
                        points.get(j + 1).getLatitude(), points.get(j + 1).getLongitude());
                // All three must hold at the same vertex. Example: two hairpins of about 125° each
                // within 150 m of path, ending 40 m from point i, qualify.
                if (Math.abs(cumulativeTurn) >= minCumulativeTurn
                        && chord >= 25.0
                        && directLine <= maxDetourDistance) {
                    isClimb = true;
                    break;
                }
            }
            if (isClimb) {
                // j now names the vertex that triggered the match. The extension adds each
                // following vertex's turn while that vertex stays within 220 m of path and 65 m in
                // a straight line from point i.
                j++;
                while (j < n - 2) {
                    if (cumulativeDistance[j + 1] - cumulativeDistance[i] <= maxRunDistance
                            && distanceMeters(points.get(i).getLatitude(), points.get(i).getLongitude(),
                            points.get(j + 1).getLatitude(), points.get(j + 1).getLongitude()) <= maxDetourDistance) {
                        cumulativeTurn += angleDifference(bearings[j], bearings[j + 1]);
                        j++;
                    } else {
                        break;
                    }
                }
                // endIndex is the last vertex whose turn was summed. The search resumes after it,
                // so climbs never overlap.
                climbs.add(new Climb(i, j, cumulativeTurn));
                i = j + 1;
            } else {
                // With no match from i the scan restarts at the next vertex, so each failed start
                // can cost another walk of up to 220 m.
                i++;
            }
        }
        return climbs;
    }

    // ------------------------------------------------------------------
    // Region bounds
    // ------------------------------------------------------------------
    //
    // {latMin, latMax, lonMin, lonMax} rectangles. These are rough
    // bounding boxes.

    public static final double[][] regionBounds = {
            {49.5, 61.0, -11.0, 1.8},     // British Isles
            {35.7, 36.1, 14.1, 14.6},     // Malta
            {34.5, 35.8, 32.2, 34.7},     // Cyprus
            {6.0, 37.1, 60.8, 92.0},     // Indian subcontinent
            {-1.0, 10.0, 72.0, 82.0},    // Maldives, Sri Lanka
            {5.5, 20.5, 97.3, 105.7},    // Thailand
            {0.8, 7.5, 99.5, 119.3},    // Malaysia + Singapore
            {-11.1, 6.1, 95.0, 141.1},   // Indonesia
            {24.0, 45.6, 122.9, 146.0},  // Japan
            {-43.7, -9.5, 112.9, 154.0}, // Australia
            {-47.3, -34.0, 166.3, 178.6},// New Zealand
            {-11.7, -0.8, 140.8, 156.0}, // Papua New Guinea
            {-35.0, -8.0, 11.6, 41.0},   // Southern Africa
            {-11.8, 4.7, 29.3, 41.9},    // East Africa
            {1.0, 8.6, -61.5, -54.0},    // Guyana, Suriname
            {17.7, 18.6, -78.5, -76.1},  // Jamaica (approx)
            {10.0, 11.4, -61.9, -60.4},  // Trinidad & Tobago
            {20.9, 27.3, -79.3, -72.7},  // Bahamas
    };

    /** True if the lat/lon is finite and inside any of the rectangles. */
    public static boolean isInAnyRegion(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon) ||
                Double.isInfinite(lat) || Double.isInfinite(lon)) return false;
        for (double[] r : regionBounds) {
            // All four edges are inclusive. Every rectangle here has lonMin < lonMax, so none
            // spans the 180° meridian.
            if (lat >= r[0] && lat <= r[1] && lon >= r[2] && lon <= r[3]) return true;
        }
        return false;
    }

    /**
     * Linear scan for the index of the point nearest {@code (lat, lon)};
     * -1 for an empty list.
     */
    public static int nearestIndex(List<GpxPoint> points, double lat, double lon) {
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            GpxPoint p = points.get(i);
            double d = distanceMeters(p.getLatitude(), p.getLongitude(), lat, lon);
            // Strict < keeps the first of equally near points.
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return best;
    }
}
