/*
 * Cuts a track, given as parallel latitude, longitude and cumulative-distance arrays, into a
 * section between two distances. The section keeps the full stretch and an inner stretch trimmed
 * 150 m at each end, and turns the inner stretch into buffered polygon areas. Points are
 * double[]{lat, lon} held in raw Lists, and distances come from a flat local projection:
 * LAT_METERS per degree of latitude and 111320·cos(lat) per degree of longitude. isLongGap flags
 * jumps where the straight gap is much longer than the cumulative-distance step; extraction,
 * projection and outlining all skip or split at those jumps. Further helpers measure how much of a
 * GPX track runs near a section and project a reference point onto the track beyond a hint.
 */
package com.renvaren.dmdplayground.map.gpx;

import com.renvaren.dmdplayground.map.gpx.BRouterClient.NoGoArea;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RouteSectionGeometry {

    /**
     * Simplification tolerances in meters, tried in this order by buildOutlines, so the finest one
     * that fits the point budget wins.
     */
    public static final double[] TOLERANCES = {4, 8, 15, 30, 60, 120};

    /**
     * Meters per degree of latitude in the flat projection used throughout.
     */
    private static final double LAT_METERS = 110540.0;

    /**
     * track and innerTrack are lists of polylines, each a List of double[]{lat, lon}. simplified
     * holds the NoGoArea objects built from innerTrack.
     */
    public static final class RouteSection {
        public final double startDistance;
        public final double endDistance;
        public final double endLat;
        public final double endLon;
        public final List track;
        public final List innerTrack;
        public final List simplified;

        public RouteSection(double startDistance, double endDistance, double[] end,
                            List track, List innerTrack, List simplified) {
            this.startDistance = startDistance;
            this.endDistance = endDistance;
            // end must hold at least a latitude and a longitude.
            this.endLat = end[0];
            this.endLon = end[1];
            // Callers get read-only views; the lists passed in are not themselves frozen.
            this.track = Collections.unmodifiableList(track);
            this.innerTrack = Collections.unmodifiableList(innerTrack);
            this.simplified = Collections.unmodifiableList(simplified);
        }

        /**
         * Measured in the same units as the cumulative distances.
         */
        public double getLength() {
            return endDistance - startDistance;
        }
    }

    public static RouteSection createSection(double[] lats, double[] lons,
                                             double[] distances, double startDistance,
                                             double endDistance) {
        // Needs three parallel arrays of equal length with at least two entries.
        if (lats == null || lons == null || distances == null
                || distances.length < 2 || lats.length != distances.length
                || lons.length != distances.length) {
            return null;
        }
        double total = distances[distances.length - 1];
        // The end must stay at least 50 before the track's final distance. With a total of 10000,
        // an end of 9950 passes and 9951 fails.
        if (startDistance < 0.0 || endDistance > total - 50.0) {
            return null;
        }
        double length = endDistance - startDistance;
        // With at least 400 of length, trimming 150 from each end still leaves at least 100 for
        // the inner stretch.
        if (length < 400.0) {
            return null;
        }
        // After the checks above, this is null only when the first cumulative distance lies beyond
        // endDistance.
        double[] end = interpolateAt(lats, lons, distances, endDistance);
        if (end == null) {
            return null;
        }
        List outer = extractRange(lats, lons, distances, startDistance, endDistance);
        // For a section exactly 400 long, the inner range spans 100, from start + 150 to end −
        // 150.
        List inner = extractRange(lats, lons, distances,
                startDistance + 150.0,
                endDistance - 150.0);
        // Outlines come only from the inner stretch, so the first and last 150 of the section stay
        // uncovered.
        List simplified = buildOutlines(inner);
        return new RouteSection(startDistance, endDistance, end, outer, inner, simplified);
    }

    /**
     * Sums flat distances between consecutive points, so null, empty or one-point lists give 0.
     */
    public static double lengthOf(List points) {
        if (points == null) {
            return 0.0;
        }
        double total = 0.0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = (double[]) points.get(i - 1);
            double[] b = (double[]) points.get(i);
            total += distanceMeters(a[0], a[1], b[0], b[1]);
        }
        return total;
    }

    public static boolean isOnRouteSections(RouteSection section, List gpxPoints) {
        if (section == null) {
            return false;
        }
        double sectionLength = 0.0;
        for (int line = 0; line < section.innerTrack.size(); line++) {
            sectionLength += lengthOf((List) section.innerTrack.get(line));
        }
        if (sectionLength <= 0.0) {
            return false;
        }
        // More than half of the inner length must be matched. For 1000 m of inner track, over 500
        // m of the GPX track must lie within 25 m of it.
        return lengthNearSections(section, gpxPoints) > 0.5 * sectionLength;
    }

    /**
     * i must be below the last index. For example, points 100 m apart whose cumulative distance
     * rises only 30 count as a gap, because 30 < 50. Straight gaps of 20 m or less never count.
     */
    public static boolean isLongGap(double[] lats, double[] lons, double[] dists, int i) {
        double gap = distanceMeters(lats[i], lons[i], lats[i + 1], lons[i + 1]);
        return gap > 20.0 && (dists[i + 1] - dists[i]) < gap / 2.0;
    }

    /**
     * Returns the cumulative distance of the closest track point at or after hintKm, or -1 when no
     * segment comes within maxDistanceMeters or every segment was skipped. Each segment is
     * projected in a plane centred on the reference point, so the closest point's distance from
     * the origin is the error. On ties, the earlier segment wins because the comparison is strict.
     */
    public static double interpolateAlongTrack(double[] lats, double[] lons,
                                               double[] distances, double hintKm,
                                               double refLat, double refLon,
                                               double maxDistanceMeters) {
        double lonScale = Math.cos(Math.toRadians(refLat)) * 111320.0;
        double bestError = Double.MAX_VALUE;
        double bestKm = -1.0;
        for (int i = 0; i + 1 < distances.length; i++) {
            // Segments ending at or before the hint, and long gaps, are never candidates.
            if (distances[i + 1] <= hintKm || isLongGap(lats, lons, distances, i)) {
                continue;
            }
            double ax = (lons[i] - refLon) * lonScale;
            double ay = (lats[i] - refLat) * LAT_METERS;
            double bx = (lons[i + 1] - refLon) * lonScale;
            double by = (lats[i + 1] - refLat) * LAT_METERS;
            double dx = bx - ax;
            double dy = by - ay;
            double lenSq = dx * dx + dy * dy;
            double t = 0.0;
            if (lenSq > 0.0) {
                // t is where the reference point projects onto the segment, clamped to its ends.
                t = Math.max(0.0, Math.min(1.0, -(ax * dx + ay * dy) / lenSq));
            }
            double km = distances[i] + (distances[i + 1] - distances[i]) * t;
            if (km < hintKm) {
                // When the projection falls before the hint, the point at the hint itself is
                // measured instead. With non-decreasing distances the span here is positive, since
                // distances[i] ≤ km < hintKm < distances[i + 1].
                t = (hintKm - distances[i]) / (distances[i + 1] - distances[i]);
                km = hintKm;
            }
            double cx = ax + dx * t;
            double cy = ay + dy * t;
            double error = Math.sqrt(cx * cx + cy * cy);
            if (error < bestError) {
                bestError = error;
                bestKm = km;
            }
        }
        return bestError <= maxDistanceMeters ? bestKm : -1.0;
    }

    // Simplifies with growing tolerance until the outlines fit the point budget.
    public static List buildOutlines(List track) {
        // Each tolerance rebuilds the outlines from scratch. The budget counts two outline points
        // per kept point, matching buildOutline's 2n ring. If even 120 m exceeds 240 points, the
        // last attempt is used anyway. Null or empty input gives an empty list.
        List areas = new ArrayList();
        if (track == null || track.isEmpty()) {
            return areas;
        }
        List outlines = new ArrayList();
        for (int t = 0; t < TOLERANCES.length; t++) {
            outlines = new ArrayList();
            int totalPolygonPoints = 0;
            for (int ti = 0; ti < track.size(); ti++) {
                List points = (List) track.get(ti);
                // Polylines with fewer than two points can form no outline and are skipped.
                if (points.size() < 2) {
                    continue;
                }
                List simplified = simplify(points, TOLERANCES[t]);
                List segmentPoints = splitByDistance(simplified);
                for (int s = 0; s < segmentPoints.size(); s++) {
                    List seg = (List) segmentPoints.get(s);
                    outlines.add(seg);
                    totalPolygonPoints += seg.size() * 2;
                }
            }
            int budget = 240;
            if (totalPolygonPoints <= budget) {
                break;
            }
        }
        for (int i = 0; i < outlines.size(); i++) {
            // Outlines that buildOutline rejects as degenerate are left out.
            NoGoArea area = buildOutline((List) outlines.get(i));
            if (area != null) {
                areas.add(area);
            }
        }
        return areas;
    }

    // Douglas-Peucker simplification with a tolerance in meters.
    public static List simplify(List perLine, double toleranceMeters) {
        // Works iteratively with an explicit stack, and both end points are always kept. With a
        // tolerance of 8, an interior point 10 m off the chord is kept and one 5 m off is dropped.
        // Lists of one or two points are returned as a copy.
        int n = perLine.size();
        if (n < 3) {
            return new ArrayList(perLine);
        }
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        ArrayDeque stack = new ArrayDeque();
        stack.push(new int[]{0, n - 1});
        while (!stack.isEmpty()) {
            int[] range = (int[]) stack.pop();
            double[] a = (double[]) perLine.get(range[0]);
            double[] b = (double[]) perLine.get(range[1]);
            double farthest = -1.0;
            int farthestIndex = -1;
            for (int i = range[0] + 1; i < range[1]; i++) {
                double distance = distanceToSegment((double[]) perLine.get(i), a, b);
                if (distance > farthest) {
                    farthest = distance;
                    farthestIndex = i;
                }
            }
            // farthestIndex stays -1 for ranges with no interior point, which ends that branch.
            if (farthestIndex > 0 && farthest > toleranceMeters) {
                keep[farthestIndex] = true;
                stack.push(new int[]{range[0], farthestIndex});
                stack.push(new int[]{farthestIndex, range[1]});
            }
        }
        List result = new ArrayList();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add((double[]) perLine.get(i));
            }
        }
        return result;
    }

    // Buffers the polyline into a closed polygon about 25 m to each side.
    public static NoGoArea buildOutline(List points) {
        // Projects the points to local meters around the first point, offsets each vertex along
        // the bisector of its two segment normals, and maps the result back to degrees.
        int n = points.size();
        if (n < 2) {
            return null;
        }
        double refLat = ((double[]) points.get(0))[0];
        double refLon = ((double[]) points.get(0))[1];
        double lonScale = Math.cos(Math.toRadians(refLat)) * 111320.0;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = (((double[]) points.get(i))[1] - refLon) * lonScale;
            y[i] = (((double[]) points.get(i))[0] - refLat) * LAT_METERS;
        }
        double[] leftX = new double[n];
        double[] leftY = new double[n];
        double[] rightX = new double[n];
        double[] rightY = new double[n];
        for (int i = 0; i < n; i++) {
            double[] incoming = i > 0
                    ? unitNormal(x[i - 1], y[i - 1], x[i], y[i]) : null;
            double[] outgoing = i < n - 1
                    ? unitNormal(x[i], y[i], x[i + 1], y[i + 1]) : null;
            // End vertices have only one adjacent segment, so they borrow that segment's normal
            // for both sides.
            if (incoming == null) {
                incoming = outgoing;
            }
            if (outgoing == null) {
                outgoing = incoming;
            }
            // This is reached when no adjacent segment has nonzero length, and it rejects the
            // whole outline.
            if (incoming == null) {
                return null;
            }
            double mx = incoming[0] + outgoing[0];
            double my = incoming[1] + outgoing[1];
            double length = Math.sqrt(mx * mx + my * my);
            double outwardX;
            double outwardY;
            // When the path reverses completely, the normals cancel out, so the incoming normal is
            // used at a plain 25 m.
            if (length < 1e-9) {
                outwardX = incoming[0] * 25.0;
                outwardY = incoming[1] * 25.0;
            } else {
                mx /= length;
                my /= length;
                // Miter offset: dividing 25 by the cosine of the half-angle keeps both edges 25 m
                // from the line. At a 90° turn, cosHalf ≈ 0.707 and the offset is about 35.4 m.
                // The 50 m cap applies once cosHalf ≤ 0.5.
                double cosHalf = Math.max(incoming[0] * mx + incoming[1] * my, 1e-9);
                double scale = Math.min(50.0,
                        25.0 / cosHalf);
                outwardX = mx * scale;
                outwardY = my * scale;
            }
            leftX[i] = x[i] + outwardX;
            leftY[i] = y[i] + outwardY;
            rightX[i] = x[i] - outwardX;
            rightY[i] = y[i] - outwardY;
        }
        // The left side runs forward and the right side runs backward, so the points form one
        // ring. For n = 3, left fills indices 0–2 and right fills 5, 4, 3.
        int count = n * 2;
        double[] outlineLats = new double[count];
        double[] outlineLons = new double[count];
        for (int i = 0; i < n; i++) {
            outlineLats[i] = refLat + leftY[i] / LAT_METERS;
            outlineLons[i] = refLon + leftX[i] / lonScale;
            int rightIndex = count - 1 - i;
            outlineLats[rightIndex] = refLat + rightY[i] / LAT_METERS;
            outlineLons[rightIndex] = refLon + rightX[i] / lonScale;
        }
        return NoGoArea.fromPolygon(outlineLats, outlineLons, Double.NaN);
    }

    // Splits a polyline into pieces of roughly 1 km that share their end points.
    public static List splitByDistance(List geometry) {
        // A piece closes once it reaches 1000 m, unless the current point is the last one. The
        // splitting point also starts the next piece, so the pieces stay connected. Only inputs
        // with fewer than two points yield an empty list.
        List result = new ArrayList();
        List current = new ArrayList();
        double accumulated = 0.0;
        for (int i = 0; i < geometry.size(); i++) {
            double[] p = (double[]) geometry.get(i);
            if (!current.isEmpty()) {
                double[] last = (double[]) current.get(current.size() - 1);
                accumulated += distanceMeters(last[0], last[1], p[0], p[1]);
            }
            current.add(p);
            if (accumulated >= 1000.0 && i < geometry.size() - 1) {
                result.add(current);
                current = new ArrayList();
                current.add(p);
                accumulated = 0.0;
            }
        }
        if (current.size() >= 2) {
            result.add(current);
        }
        return result;
    }

    /**
     * Left-hand normal, the direction rotated +90°. Returns null for segments shorter than 1e-6 m.
     */
    public static double[] unitNormal(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length < 1e-6) {
            return null;
        }
        return new double[]{-dy / length, dx / length};
    }

    /**
     * Flat approximation with longitude scaled at the mean latitude, meant for short distances.
     */
    public static double distanceMeters(double lat1, double lon1,
                                        double lat2, double lon2) {
        double lonScale = Math.cos(Math.toRadians((lat1 + lat2) / 2.0)) * 111320.0;
        double east = (lon2 - lon1) * lonScale;
        double north = (lat2 - lat1) * LAT_METERS;
        return Math.sqrt(east * east + north * north);
    }

    /**
     * Returns Double.MAX_VALUE for lists with fewer than two points.
     */
    public static double distanceToPolyline(List points, double lat, double lon) {
        double[] p = new double[]{lat, lon};
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            best = Math.min(best, distanceToSegment(p,
                    (double[]) points.get(i), (double[]) points.get(i + 1)));
        }
        return best;
    }

    /**
     * Works in a plane centred on p, so the clamped closest point's distance from the origin is
     * the answer.
     */
    public static double distanceToSegment(double[] p, double[] a, double[] b) {
        double lonScale = Math.cos(Math.toRadians(p[0])) * 111320.0;
        double ax = (a[1] - p[1]) * lonScale;
        double ay = (a[0] - p[0]) * LAT_METERS;
        double bx = (b[1] - p[1]) * lonScale;
        double by = (b[0] - p[0]) * LAT_METERS;
        double dx = bx - ax;
        double dy = by - ay;
        double lenSq = dx * dx + dy * dy;
        double t = 0.0;
        if (lenSq > 0.0) {
            t = Math.max(0.0, Math.min(1.0, -(ax * dx + ay * dy) / lenSq));
        }
        double cx = ax + dx * t;
        double cy = ay + dy * t;
        return Math.sqrt(cx * cx + cy * cy);
    }

    /**
     * Each GPX segment counts its full length if its midpoint lies within 25 m of any inner
     * polyline. The break keeps a segment from being counted twice.
     */
    public static double lengthNearSections(RouteSection section, List gpxPoints) {
        if (section == null || gpxPoints == null
                || gpxPoints.size() < 2 || section.innerTrack.isEmpty()) {
            return 0.0;
        }
        double length = 0.0;
        for (int i = 0; i + 1 < gpxPoints.size(); i++) {
            double[] a = (double[]) gpxPoints.get(i);
            double[] b = (double[]) gpxPoints.get(i + 1);
            double midLat = (a[0] + b[0]) / 2.0;
            double midLon = (a[1] + b[1]) / 2.0;
            for (int line = 0; line < section.innerTrack.size(); line++) {
                if (distanceToPolyline((List) section.innerTrack.get(line),
                        midLat, midLon) <= 25.0) {
                    length += distanceMeters(a[0], a[1], b[0], b[1]);
                    break;
                }
            }
        }
        return length;
    }

    /**
     * Interpolates linearly in degrees inside the first interval whose end reaches the distance.
     * For distances {0, 100, 300} and a target of 200, the result lies halfway between points 1
     * and 2. A zero span returns the earlier point. A one-element array asked for exactly its
     * distance falls through to the final return.
     */
    public static double[] interpolateAt(double[] lats, double[] lons,
                                         double[] distances, double distance) {
        int n = distances.length;
        if (n == 0 || distance < distances[0] || distance > distances[n - 1]) {
            return null;
        }
        for (int i = 1; i < n; i++) {
            if (distances[i] >= distance) {
                double span = distances[i] - distances[i - 1];
                double t = span > 0.0 ? (distance - distances[i - 1]) / span : 0.0;
                return new double[]{
                        lats[i - 1] + (lats[i] - lats[i - 1]) * t,
                        lons[i - 1] + (lons[i] - lons[i - 1]) * t
                };
            }
        }
        return new double[]{lats[n - 1], lons[n - 1]};
    }

    /**
     * Returns polylines starting and ending at interpolated points, with track points strictly
     * inside the range between them. A new polyline starts after each long gap whose two ends both
     * lie inside the range. Pieces with fewer than two points are dropped.
     */
    public static List extractRange(double[] lats, double[] lons, double[] distances,
                                    double startDistance, double endDistance) {
        List result = new ArrayList();
        double[] start = interpolateAt(lats, lons, distances, startDistance);
        double[] end = interpolateAt(lats, lons, distances, endDistance);
        if (start == null || end == null || endDistance <= startDistance) {
            return result;
        }
        List current = new ArrayList();
        current.add(start);
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] <= startDistance || distances[i] >= endDistance) {
                continue;
            }
            if (i > 0 && distances[i - 1] > startDistance && isLongGap(lats, lons, distances, i - 1)) {
                if (current.size() >= 2) {
                    result.add(current);
                }
                current = new ArrayList();
            }
            current.add(new double[]{lats[i], lons[i]});
        }
        current.add(end);
        if (current.size() >= 2) {
            result.add(current);
        }
        return result;
    }
}
