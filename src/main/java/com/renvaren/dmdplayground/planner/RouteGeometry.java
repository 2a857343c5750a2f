package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers for planned routes. Distances are in meters; planar
 * computations use a local equirectangular projection.
 */
public abstract class RouteGeometry {

    // region Distance Calculations

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /**
     * One degree of latitude is taken as 111320 m; a degree of longitude is this times
     * cos(latitude), e.g. about 55660 m at 60°.
     */
    private static final double METERS_PER_DEGREE_LATITUDE = 111320.0;

    /**
     * Great circle distance between two coordinates in meters (haversine).
     */
    public static double haversineMeters(
            double lat1,
            double lon1,
            double lat2,
            double lon2
    ) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double sinLat = Math.sin(dLat / 2.0);
        double sinLon = Math.sin(dLon / 2.0);

        // h is the haversine of the central angle. The atan2 form gives about 111195 m for one
        // degree of latitude.
        double h = sinLat * sinLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
        return EARTH_RADIUS_METERS * 2.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h));
    }

    public static double distanceMeters(
            GpxPoint a,
            GpxPoint b
    ) {
        return haversineMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    /**
     * A null route or one with fewer than two points has length 0.
     */
    public static double totalLength(List<GpxPoint> route) {
        double length = 0.0;
        if (route != null && route.size() >= 2) {
            for (int i = 1; i < route.size(); i++) {
                length += distanceMeters(route.get(i - 1), route.get(i));
            }
        }
        return length;
    }

    /**
     * Cumulative geodesic distance along the route. Entry i is the distance
     * from the first point to point i in meters (entry 0 is 0).
     */
    public static double[] cumulativeDistances(List<GpxPoint> route) {
        // The route must not be null. An empty route gives an empty array; points 100 m apart give
        // [0, 100, 200, ...].
        int n = route.size();
        double[] cumulative = new double[n];
        for (int i = 1; i < n; i++) {
            cumulative[i] = cumulative[i - 1] + distanceMeters(route.get(i - 1), route.get(i));
        }
        return cumulative;
    }

    // endregion

    // region Geometry Primitives

    /**
     * Strict crossing test: the open segment AB properly crosses the open
     * segment CD. Touching endpoints and collinear overlaps do not count as
     * crossings. All coordinates live in a shared planar frame.
     */
    public static boolean segmentsIntersect(
            double ax, double ay,
            double bx, double by,
            double cx, double cy,
            double dx, double dy
    ) {
        double d1 = orientation(cx, cy, dx, dy, ax, ay);
        double d2 = orientation(cx, cy, dx, dy, bx, by);
        double d3 = orientation(ax, ay, bx, by, cx, cy);
        double d4 = orientation(ax, ay, bx, by, dx, dy);
        // Strict signs on both sides: a zero orientation (endpoint on the other line, or
        // collinear) is not a crossing.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
                && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    /**
     * Shortest distance between the point (px, py) and the segment (ax, ay)-(bx, by).
     */
    public static double pointSegmentDistance(
            double px, double py,
            double ax, double ay,
            double bx, double by
    ) {
        double abx = bx - ax;
        double aby = by - ay;

        double lenSqr = abx * abx + aby * aby;
        double t = 0;
        // A segment shorter than about 3e-5 units is treated as the point A, so t stays 0.
        if (lenSqr >= 1e-9) {
            t = ((px - ax) * abx + (py - ay) * aby) / lenSqr;
            // Clamping t to [0, 1] measures to the nearest endpoint when the projection falls
            // outside the segment.
            t = Math.max(0, Math.min(1, t));
        }

        return Math.hypot(px - (ax + t * abx), py - (ay + t * aby));
    }

    /**
     * Distance in meters from {@code point} to the segment {@code start}-{@code end},
     * projected around the latitude of {@code point}.
     */
    public static double distanceToSegment(GpxPoint point, GpxPoint start, GpxPoint end) {
        // All three points use the scale at the point's latitude, so the result is planar meters
        // and fits short segments.
        double metersPerLon = Math.cos(Math.toRadians(point.getLatitude())) * METERS_PER_DEGREE_LATITUDE;

        double ax = start.getLongitude() * metersPerLon;
        double ay = start.getLatitude() * METERS_PER_DEGREE_LATITUDE;
        double bx = end.getLongitude() * metersPerLon;
        double by = end.getLatitude() * METERS_PER_DEGREE_LATITUDE;
        double px = point.getLongitude() * metersPerLon;
        double py = point.getLatitude() * METERS_PER_DEGREE_LATITUDE;

        double abx = bx - ax;
        double aby = by - ay;
        double lenSqr = abx * abx + aby * aby;
        double t = 0.0;
        if (!(lenSqr < 1e-9)) {
            t = Math.max(0.0, Math.min(1.0, ((px - ax) * abx + (py - ay) * aby) / lenSqr));
        }

        return Math.hypot(px - (ax + abx * t), py - (ay + t * aby));
    }

    /**
     * Minimum distance between two segments; 0 when they touch or cross.
     */
    public static double segmentDistance(
            double ax, double ay,
            double bx, double by,
            double cx, double cy,
            double dx, double dy
    ) {
        if (segmentsIntersect(ax, ay, bx, by, cx, cy, dx, dy)) {
            return 0;
        }

        // When the segments do not properly cross, the minimum lies at an endpoint of one of them.
        // Touching endpoints still give 0 here.
        double min = pointSegmentDistance(ax, ay, cx, cy, dx, dy);
        min = Math.min(min, pointSegmentDistance(bx, by, cx, cy, dx, dy));
        min = Math.min(min, pointSegmentDistance(cx, cy, ax, ay, bx, by));
        min = Math.min(min, pointSegmentDistance(dx, dy, ax, ay, bx, by));
        return min;
    }

    /**
     * Twice the signed area of ABC: positive when C is left of A→B (x east, y north), 0 when the
     * three are collinear.
     */
    public static double orientation(
            double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    // endregion

    // region Protection Marking

    /**
     * Flags every consecutive vertex pair of the local route that comes within
     * {@code bandMeters} of the protected path. Both polylines are projected to
     * a local meter grid around the first protected point.
     *
     * @return marks of size localPoints.size() - 1; entry i covers the
     * segment between local vertices i and i + 1.
     */
    public static boolean[] markNearPolyline(
            List<GpxPoint> localPoints,
            List<GpxPoint> protectedPoints,
            double bandMeters
    ) {
        int n = localPoints == null ? 0 : localPoints.size();
        // A null or single-point local route gives an empty array; with no protected points every
        // mark stays false.
        boolean[] marks = new boolean[Math.max(0, n - 1)];
        if (n < 2 || protectedPoints == null || protectedPoints.isEmpty()) {
            return marks;
        }

        // Both polylines share this frame, so their planar distances are comparable.
        double referenceLat = protectedPoints.get(0).getLatitude();
        double metersPerLon = METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(referenceLat));

        int m = protectedPoints.size();
        double[] px = new double[m];
        double[] py = new double[m];
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < m; i++) {
            px[i] = protectedPoints.get(i).getLongitude() * metersPerLon;
            py[i] = protectedPoints.get(i).getLatitude() * METERS_PER_DEGREE_LATITUDE;
            minX = Math.min(minX, px[i]);
            maxX = Math.max(maxX, px[i]);
            minY = Math.min(minY, py[i]);
            maxY = Math.max(maxY, py[i]);
        }
        // The protected bounding box is grown by the band. A local segment whose own box misses it
        // cannot come within the band, so the exact test is skipped.
        minX -= bandMeters;
        maxX += bandMeters;
        minY -= bandMeters;
        maxY += bandMeters;

        double prevX = localPoints.get(0).getLongitude() * metersPerLon;
        double prevY = localPoints.get(0).getLatitude() * METERS_PER_DEGREE_LATITUDE;
        for (int i = 0; i + 1 < n; i++) {
            double curX = localPoints.get(i + 1).getLongitude() * metersPerLon;
            double curY = localPoints.get(i + 1).getLatitude() * METERS_PER_DEGREE_LATITUDE;

            boolean boxOverlap = (Math.max(prevX, curX) >= minX)
                    && (Math.min(prevX, curX) <= maxX)
                    && (Math.max(prevY, curY) >= minY)
                    && (Math.min(prevY, curY) <= maxY);
            if (boxOverlap) {
                // A single protected point has no segments, so the distance is taken to the point
                // itself.
                if (m == 1) {
                    marks[i] = pointSegmentDistance(px[0], py[0], prevX, prevY, curX, curY) <= bandMeters;
                } else {
                    // Stops at the first protected segment within the band; one hit is enough to
                    // mark.
                    for (int j = 0; j + 1 < m && !marks[i]; j++) {
                        marks[i] = segmentDistance(prevX, prevY, curX, curY,
                                px[j], py[j], px[j + 1], py[j + 1]) <= bandMeters;
                    }
                }
            }
            // The end vertex becomes the next start, so each local vertex is projected once.
            prevX = curX;
            prevY = curY;
        }
        return marks;
    }

    // endregion

    // region Simplification

    /**
     * Iterative Douglas-Peucker: marks the indices that survive simplifying the
     * polyline at the given tolerance. Endpoints always survive.
     */
    public static boolean[] douglasPeuckerMask(List<GpxPoint> points, double epsilonMeters) {
        int n = points == null ? 0 : points.size();
        boolean[] keep = new boolean[n];
        if (n == 0) {
            return keep;
        }
        keep[0] = true;
        keep[n - 1] = true;
        // A tolerance of 0 or less keeps every point. With fewer than 3 points the endpoints are
        // already all points.
        if (n < 3 || epsilonMeters <= 0) {
            if (epsilonMeters <= 0) {
                for (int i = 0; i < n; i++) {
                    keep[i] = true;
                }
            }
            return keep;
        }

        double referenceLat = points.get(0).getLatitude();
        double metersPerLon = METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(referenceLat));

        double[] px = new double[n];
        double[] py = new double[n];
        for (int i = 0; i < n; i++) {
            px[i] = points.get(i).getLongitude() * metersPerLon;
            py[i] = points.get(i).getLatitude() * METERS_PER_DEGREE_LATITUDE;
        }

        // An explicit stack keeps long tracks from exhausting the call stack.
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, n - 1});
        while (!stack.isEmpty()) {
            int[] range = stack.pop();
            int first = range[0];
            int last = range[1];
            // A range with no interior point has nothing to drop.
            if (last - first < 2) {
                continue;
            }

            double ax = px[first], ay = py[first];
            double abx = px[last] - ax, aby = py[last] - ay;
            double lenSqr = abx * abx + aby * aby;

            double worst = -1.0;
            int worstIndex = -1;
            for (int i = first + 1; i < last; i++) {
                double apx = px[i] - ax, apy = py[i] - ay;
                double distance;
                // The chord is degenerate when first and last coincide, as on a closed loop, so
                // the distance from the start point is used.
                if (lenSqr < 1e-9) {
                    distance = Math.hypot(apx, apy);
                } else {
                    // The cross product is the distance to the chord's line times the chord
                    // length. That length is shared by the whole range, so the unscaled value
                    // still picks the farthest point.
                    distance = Math.abs(apx * aby - apy * abx);
                }
                if (distance > worst) {
                    worst = distance;
                    worstIndex = i;
                }
            }

            if (worstIndex != -1) {
                // the cross product still has to be divided by the chord length
                if (!(lenSqr < 1e-9)) {
                    // E.g. a cross product of 5000 over a 1000 m chord gives 5 m.
                    worst /= Math.sqrt(lenSqr);
                }
                // A point exactly at the tolerance is dropped.
                if (worst > epsilonMeters) {
                    keep[worstIndex] = true;
                    stack.push(new int[]{first, worstIndex});
                    stack.push(new int[]{worstIndex, last});
                }
            }
        }
        return keep;
    }

    /**
     * Samples route indices: Douglas-Peucker survivors plus extra points that
     * keep the spacing under {@code maxSegmentMeters}. The point budget adapts
     * by widening both limits until the sample fits.
     *
     * @return surviving original indices; the first and last index included.
     */
    public static List<Integer> sampleRoute(
            List<GpxPoint> points,
            double epsilonMeters,
            double maxSegmentMeters,
            int maxPoints
    ) {
        List<Integer> indices = new ArrayList<>();
        int n = points == null ? 0 : points.size();
        if (n == 0) {
            return indices;
        }
        if (n == 1) {
            indices.add(0);
            return indices;
        }

        double epsilon = epsilonMeters;
        // Spacing is at least 1 m and the budget at least 2, so the first and last index always
        // fit.
        double maxSegment = Math.max(1.0, maxSegmentMeters);
        int budget = Math.max(2, maxPoints);
        boolean[] keep = douglasPeuckerMask(points, epsilon);
        double[] cumulative = cumulativeDistances(points);

        // Each retry widens both limits by 1.5. The 12th attempt runs at 1.5^11, about 86.5 times
        // the starting values.
        for (int attempt = 0; attempt < 12; attempt++) {
            indices.clear();
            indices.add(0);
            int previous = 0;
            for (int i = 1; i < n; i++) {
                // Once the gap from the last kept index passes maxSegment, the vertex before i is
                // kept. A single edge longer than maxSegment cannot be split.
                if (cumulative[i] - cumulative[previous] > maxSegment && i - 1 > previous) {
                    indices.add(i - 1);
                    previous = i - 1;
                }
                if (keep[i] || i == n - 1) {
                    indices.add(i);
                    previous = i;
                }
            }
            if (indices.size() <= budget) {
                return indices;
            }

            maxSegment *= 1.5;
            epsilon *= 1.5;
            keep = douglasPeuckerMask(points, epsilon);
        }

        // Still over budget: pick evenly spaced entries of the last sample.
        List<Integer> fallback = new ArrayList<>(budget);
        for (int k = 0; k < budget; k++) {
            // Evenly spaced picks keep the first and last entry. E.g. 10 entries with budget 4
            // take positions 0, 3, 6 and 9.
            fallback.add(indices.get((int) Math.round((double) ((indices.size() - 1) * k) / (budget - 1))));
        }
        return fallback;
    }

    // endregion

    // region Route Quality

    /**
     * Turn angle in degrees at {@code route} between the incoming and the
     * outgoing leg; 0 when either leg is shorter than 1 cm.
     */
    public static double turnAngle(GpxPoint previous, GpxPoint route, GpxPoint next) {
        // Both legs are scaled at the middle vertex's latitude.
        double metersPerLon = METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(route.getLatitude()));

        double inX = (route.getLongitude() - previous.getLongitude()) * metersPerLon;
        double inY = (route.getLatitude() - previous.getLatitude()) * METERS_PER_DEGREE_LATITUDE;
        double outX = (next.getLongitude() - route.getLongitude()) * metersPerLon;
        double outY = (next.getLatitude() - route.getLatitude()) * METERS_PER_DEGREE_LATITUDE;

        double inLength = Math.hypot(inX, inY);
        double outLength = Math.hypot(outX, outY);
        // Near-zero legs have no direction and would divide by almost 0.
        if (inLength < 0.01 || outLength < 0.01) {
            return 0;
        }
        double cosine = (inX * outX + inY * outY) / (inLength * outLength);
        // Rounding can push the cosine just outside [-1, 1], and acos would then return NaN. The
        // result is 0 for straight on, 90 for a right angle and 180 for a full reversal.
        cosine = Math.max(-1, Math.min(1, cosine));
        return Math.toDegrees(Math.acos(cosine));
    }

    /**
     * Removes duplicate vertices and folds tiny out and back spurs.
     */
    public static List<GpxPoint> dedupePoints(List<GpxPoint> points) {
        // The list must not be null.
        List<GpxPoint> deduped = new ArrayList<>(points.size());
        for (GpxPoint point : points) {
            int size = deduped.size();
            if (size > 0 && distanceMeters(deduped.get(size - 1), point) <= 0.05) {
                continue;
            }
            // Folds a back-and-forth of X, Y, X, Y (each within 5 cm) down to X, Y by dropping the
            // repeated X and skipping the new Y.
            if (size >= 3 && distanceMeters(deduped.get(size - 2), point) <= 0.05
                    && distanceMeters(deduped.get(size - 3), deduped.get(size - 1)) <= 0.05) {
                deduped.remove(size - 1);
                continue;
            }
            deduped.add(point);
        }
        return deduped;
    }

    /**
     * Removes out and back spurs: runs where the points before and after a
     * vertex come back within 1.5 m of each other. A spur whose tip lies within
     * {@code protectRadiusMeters} of a sharp turn of {@code exactPlanned} is kept.
     */
    public static List<GpxPoint> removeSpurs(
            List<GpxPoint> routePoints,
            List<GpxPoint> exactPlanned,
            double protectRadiusMeters
    ) {
        // Cuts happen on a copy, so the caller's list keeps its points.
        List<GpxPoint> cleaned = new ArrayList<>(routePoints);
        int i = 1;
        while (i + 1 < cleaned.size()) {
            int backtrack = 0;
            // Grows while the points symmetric around i stay within 1.5 m, i.e. the path went out
            // to i and came back along itself.
            while (i - backtrack - 1 >= 0 && i + backtrack + 1 < cleaned.size()
                    && distanceMeters(cleaned.get(i - backtrack - 1), cleaned.get(i + backtrack + 1)) <= 1.5) {
                backtrack++;
            }
            // No cut when there is no return, when the tip is within 1.5 m of the point before it,
            // or when a sharp planned turn is nearby.
            if (backtrack == 0 || distanceMeters(cleaned.get(i - 1), cleaned.get(i)) <= 1.5
                    || hasSharpTurnNear(cleaned.get(i), exactPlanned, protectRadiusMeters)) {
                i++;
                continue;
            }
            // E.g. i = 5 with backtrack 2 removes indices 4 to 7 and keeps 3. Start is at least 1
            // and end at most size - 2, so the first and last points always stay.
            int start = i - backtrack + 1;
            int end = Math.min(i + backtrack, cleaned.size() - 2);
            if (start <= end) {
                cleaned.subList(start, end + 1).clear();
                // rescan from the beginning after each cut
                i = 1;
                continue;
            }
            i++;
        }
        return cleaned;
    }

    /**
     * True if {@code route} turns by more than 100 degrees at a vertex within
     * {@code radius} meters of {@code coordinate}.
     */
    public static boolean hasSharpTurnNear(GpxPoint coordinate, List<GpxPoint> route, double radius) {
        if (route == null) return false;
        // Endpoints have no turn angle and are never checked.
        for (int i = 1; i + 1 < route.size(); i++) {
            if (distanceMeters(coordinate, route.get(i)) <= radius
                    && turnAngle(route.get(i - 1), route.get(i), route.get(i + 1)) > 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks in the first half of the route for the last point lying more than
     * {@code threshold} meters behind {@code dir1} along the direction towards
     * {@code dir2}, and returns the index where the route comes forward again.
     * Returns 0 when there is no such point.
     */
    public static int findBranchIndex(List<GpxPoint> points, GpxPoint dir1, GpxPoint dir2, double threshold) {
        int n = points == null ? 0 : points.size();
        if (n < 3 || dir1 == null || dir2 == null) {
            return 0;
        }

        double mpuLat = METERS_PER_DEGREE_LATITUDE;
        double mpuLon = mpuLat * Math.cos(Math.toRadians(dir1.getLatitude()));

        double dx = (dir2.getLongitude() - dir1.getLongitude()) * mpuLon;
        double dy = (dir2.getLatitude() - dir1.getLatitude()) * mpuLat;
        double len = Math.hypot(dx, dy);
        // Directions shorter than 1 m are too short to define a heading.
        if (len < 1.0) {
            return 0;
        }
        dx /= len;
        dy /= len;

        double[] cum = cumulativeDistances(points);
        double halfway = cum[n - 1] / 2.0;

        int candidate = -1;
        for (int i = 0; i < n; i++) {
            // Only points within the first half of the route's length are searched.
            if (cum[i] > halfway) {
                continue;
            }
            double px = (points.get(i).getLongitude() - dir1.getLongitude()) * mpuLon;
            double py = (points.get(i).getLatitude() - dir1.getLatitude()) * mpuLat;
            // The dot product with the unit direction is the signed distance ahead of dir1. Later
            // matches overwrite earlier ones, so the last point behind wins.
            if ((px * dx + py * dy) < -threshold) {
                candidate = i;
            }
        }
        if (candidate < 0) {
            return 0;
        }

        // Returns the first later point at or ahead of dir1's perpendicular line; the last point
        // is never returned. E.g. threshold 20: a point 30 m behind, then one 2 m ahead, gives
        // that second index.
        for (int i = candidate + 1; i < n - 1; i++) {
            double px = (points.get(i).getLongitude() - dir1.getLongitude()) * mpuLon;
            double py = (points.get(i).getLatitude() - dir1.getLatitude()) * mpuLat;
            if ((px * dx + py * dy) >= 0) {
                return i;
            }
        }
        return 0;
    }

    /** Metres from (lat, lon) to the nearest segment of the route; MAX_VALUE with fewer than two points. */
    public static double distanceToRoute(double lat, double lon, List<GpxPoint> route) {
        GpxPoint rider = new GpxPoint(lat, lon);
        double best = Double.MAX_VALUE;
        for (int i = 1; i < route.size(); i++) {
            best = Math.min(best, distanceToSegment(rider, route.get(i - 1), route.get(i)));
        }
        return best;
    }

    /**
     * Index of the route point nearest to the given coordinate, or -1 for an
     * empty route.
     */
    public static int nearestIndex(List<GpxPoint> route, double lat, double lon) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        // The route must not be null. On ties the earliest index wins.
        for (int i = 0; i < route.size(); i++) {
            double distance = haversineMeters(route.get(i).getLatitude(), route.get(i).getLongitude(), lat, lon);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Where the stroke strays farthest from the route.
     */
    public static NearestHit farthestFromRoute(List<GpxPoint> stroke, List<GpxPoint> route) {
        // Returns null for an empty stroke or a route with fewer than two points.
        if (stroke == null || stroke.isEmpty() || route == null || route.size() < 2) {
            return null;
        }

        double referenceLat = stroke.get(0).getLatitude();
        double metersPerLon = METERS_PER_DEGREE_LATITUDE * Math.cos(Math.toRadians(referenceLat));

        int m = route.size();
        double[] rx = new double[m];
        double[] ry = new double[m];
        for (int i = 0; i < m; i++) {
            rx[i] = route.get(i).getLongitude() * metersPerLon;
            ry[i] = route.get(i).getLatitude() * METERS_PER_DEGREE_LATITUDE;
        }

        int worstIndex = -1;
        double worstDistance = -1.0;
        for (int i = 0; i < stroke.size(); i++) {
            double sx = stroke.get(i).getLongitude() * metersPerLon;
            double sy = stroke.get(i).getLatitude() * METERS_PER_DEGREE_LATITUDE;
            double best = Double.MAX_VALUE;
            for (int j = 0; j + 1 < m; j++) {
                double abx = rx[j + 1] - rx[j];
                double aby = ry[j + 1] - ry[j];
                double lenSqr = abx * abx + aby * aby;
                double t = 0;
                if (lenSqr >= 1e-9) {
                    t = ((sx - rx[j]) * abx + (sy - ry[j]) * aby) / lenSqr;
                    t = Math.max(0, Math.min(1, t));
                }
                double ex = sx - (rx[j] + t * abx);
                double ey = sy - (ry[j] + t * aby);
                // Squared distances are compared; the square root is taken once per stroke point.
                double distance = ex * ex + ey * ey;
                if (distance < best) {
                    best = distance;
                }
            }
            best = Math.sqrt(best);
            // The stroke is non-empty, so some index is always set. On ties the earliest stroke
            // point wins.
            if (best > worstDistance) {
                worstDistance = best;
                worstIndex = i;
            }
        }
        return new NearestHit(worstIndex, worstDistance);
    }

    public static final class NearestHit {
        public final int index;
        public final double distance;

        public NearestHit(int index, double distance) {
            this.index = index;
            this.distance = distance;
        }
    }

    /**
     * Picks route indices: Douglas-Peucker survivors plus at least one point
     * every 1500 m, at least 150 m apart, with a budget of about four points
     * per kilometer and at most 200 overall.
     */
    public static int[] sampleIndices(List<GpxPoint> route) {
        int n = route == null ? 0 : route.size();
        if (n == 0) {
            return new int[0];
        }
        if (n == 1) {
            return new int[]{0};
        }
        if (n == 2) {
            return new int[]{0, 1};
        }

        double[] cumulative = cumulativeDistances(route);
        // Four points per kilometer plus the endpoints, e.g. 10 km gives 42. The cap of 200 is
        // reached from 49.5 km on.
        int budget = (int) Math.min(200.0, 2.0 + Math.floor((cumulative[n - 1] / 1000.0) * 4.0));
        if (budget < 2) {
            budget = 2;
        }

        // Tolerance starts at 30 m and grows by 1.6 on each of up to 8 attempts.
        double epsilon = 30.0;
        List<Integer> indices = null;
        for (int attempt = 0; attempt < 8; attempt++) {
            boolean[] keep = douglasPeuckerMask(route, epsilon);
            double gap = 1500.0;
            // Forces the first interior point at or beyond 1500 m past the last kept one.
            // Douglas-Peucker survivors also restart the 1500 m window.
            for (int i = 1; i < n - 1; i++) {
                if (cumulative[i] >= gap) {
                    keep[i] = true;
                    gap = cumulative[i] + 1500.0;
                } else if (keep[i]) {
                    gap = cumulative[i] + 1500.0;
                }
            }

            indices = new ArrayList<>();
            indices.add(0);
            double lastAdded = 0;
            for (int i = 1; i < n - 1; i++) {
                // Interior points within 150 m of the last added point or of the route's end are
                // left out.
                if (!keep[i]
                        || cumulative[i] - lastAdded < 150.0
                        || cumulative[n - 1] - cumulative[i] < 150.0) {
                    continue;
                }
                indices.add(i);
                lastAdded = cumulative[i];
            }
            indices.add(n - 1);
            if (indices.size() <= budget) {
                break;
            }
            epsilon *= 1.6;
        }

        if (indices.size() > budget) {
            List<Integer> limited = new ArrayList<>();
            limited.add(indices.get(0));

            int interiorCount = indices.size() - 2;
            int allowed = budget - 2;
            for (int i = 0; i < allowed; i++) {
                // Centered even spacing over the interior entries. E.g. 10 interior entries with 4
                // allowed take positions 2, 4, 7 and 9.
                int position = (int) Math.round((i + 0.5) * interiorCount / allowed - 0.5) + 1;
                position = Math.max(1, Math.min(indices.size() - 2, position));
                if (limited.get(limited.size() - 1) != indices.get(position)) {
                    limited.add(indices.get(position));
                }
            }

            limited.add(indices.get(indices.size() - 1));
            indices = limited;
        }

        int[] sampled = new int[indices.size()];
        for (int i = 0; i < sampled.length; i++) {
            sampled[i] = indices.get(i);
        }
        return sampled;
    }

    // endregion
}
