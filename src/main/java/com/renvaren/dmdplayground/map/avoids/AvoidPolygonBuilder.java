package com.renvaren.dmdplayground.map.avoids;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client-side avoid processing: turns avoid zones (circle, area, road) into
 * nogo polygons for the router. Geometry is worked in planar meters
 * ({@link MetersProjection}) so widths and tolerances are metric numbers.
 *
 * <p>Avoids are sorted block-first/newest-first and added in order until the
 * encoded size budget is used up; the rest are counted as "left out". Built
 * shapes are cached per avoid.
 */
public abstract class AvoidPolygonBuilder {

    /**
     * Built shapes keyed by avoid id; an entry is reused while its signature
     * still matches. Cleared wholesale when it grows past 800 entries.
     */
    public static final Map<Object, CachedAvoid> cache = new HashMap<>();

    /**
     * Bounding box (minLng, minLat, maxLng, maxLat) of a zone, padded by
     * {@code marginM} meters (plus the radius for circles).
     */
    public static double[] boundingBox(AvoidZone zone, double marginM) {
        // The bounds start inverted so the first point sets them. A zone with no points returns an
        // inverted box.
        double minLng = 180.0;
        double minLat = 90.0;
        double maxLng = -180.0;
        double maxLat = -90.0;
        for (int i = 0; i < zone.lats.length; i++) {
            minLng = Math.min(minLng, zone.lngs[i]);
            maxLng = Math.max(maxLng, zone.lngs[i]);
            minLat = Math.min(minLat, zone.lats[i]);
            maxLat = Math.max(maxLat, zone.lats[i]);
        }
        double padM = marginM + ("circle".equals(zone.kind) ? zone.radiusM : 0);
        double padLat = padM / 111320.0;
        // The cosine is floored at 0.05 so the longitude pad stays finite near the poles. For 50
        // km at latitude 60°, the pad is about 0.898°.
        double padLng = padM / (Math.max(0.05, Math.cos((minLat + maxLat) / 2.0 * 0.017453292519943295)) * 111320.0);
        return new double[]{minLng - padLng, minLat - padLat, maxLng + padLng, maxLat + padLat};
    }

    /**
     * Buffers a planar polyline by {@code halfWidth} on both sides into one
     * closed outline: the left side forward, then the right side backward.
     */
    public static double[][] bufferLine(double[][] points, double halfWidth) {
        int length = points.length;
        if (length < 2) {
            return new double[0][];
        }
        int segmentCount = length - 1;
        double[][] normals = new double[segmentCount][];
        int next;
        for (int i = 0; i < segmentCount; i = next) {
            next = i + 1;
            double[] end = points[next];
            double endX = end[0];
            double[] start = points[i];
            double dx = endX - start[0];
            double dy = end[1] - start[1];
            double segmentLength = Math.hypot(dx, dy);
            // A zero-length segment leaves dx and dy at 0, so its normal is zero instead of NaN,
            // and its offsets fall on the point itself.
            if (segmentLength == 0.0) {
                segmentLength = 1.0;
            }
            double normalX = -dy / segmentLength;
            double normalY = dx / segmentLength;
            normals[i] = new double[]{normalX, normalY};
        }
        // The left side runs forward and the right side backward, so the two join into a ring that
        // does not cross itself at the ends.
        List<double[]> outline = offsetSide(points, normals, halfWidth, 1);
        List<double[]> otherSide = offsetSide(points, normals, halfWidth, -1);
        Collections.reverse(otherSide);
        outline.addAll(otherSide);
        return outline.toArray(new double[0][]);
    }

    /**
     * Regular polygon around a circle, returned as {lats, lngs}. The vertex
     * radius is enlarged so the polygon's edges fully enclose the circle.
     */
    public static double[][] circlePolygon(double lat, double lng, double radiusM, int sides) {
        MetersProjection projection = new MetersProjection(lat);
        double[] center = projection.toMeters(lng, lat);
        double sideCount = sides;
        // Vertices sit at radius/cos(π/sides), so the midpoint of every edge is exactly radiusM
        // from the center and the polygon covers the whole circle. With 12 sides and 100 m,
        // cos(15°) ≈ 0.966 and the vertices lie about 103.5 m out.
        double vertexRadius = radiusM / Math.cos(3.141592653589793 / sideCount);
        double[][] ring = new double[sides][];
        for (int i = 0; i < sides; i++) {
            double angle = i * 6.283185307179586 / sideCount;
            ring[i] = new double[]{center[0] + Math.cos(angle) * vertexRadius, center[1] + Math.sin(angle) * vertexRadius};
        }
        return projection.toLatLon(ring);
    }

    /**
     * Cuts {@code distance} off the start of a planar polyline. If the line is
     * shorter than that, only its last point remains.
     */
    public static double[][] trimStart(double[][] points, double distance) {
        double fraction = 0.0;
        double travelled = 0.0;
        int i = 1;
        while (i < points.length) {
            double[] current = points[i];
            double currentX = current[0];
            int previousIndex = i - 1;
            double[] previous = points[previousIndex];
            double segmentLength = Math.hypot(currentX - previous[0], current[1] - previous[1]);
            double reached = travelled + segmentLength;
            if (reached >= distance) {
                // A zero-length segment keeps fraction at 0, so the cut lands on its start point.
                if (segmentLength > 0.0) {
                    fraction = (distance - travelled) / segmentLength;
                }
                double[][] trimmed = new double[points.length - i + 1][];
                double[] from = points[previousIndex];
                double fromX = from[0];
                double[] to = points[i];
                double cutX = fromX + (to[0] - fromX) * fraction;
                double fromY = from[1];
                trimmed[0] = new double[]{cutX, fromY + fraction * (to[1] - fromY)};
                // The trimmed line shares the remaining point arrays with the input.
                System.arraycopy(points, i, trimmed, 1, points.length - i);
                return trimmed;
            }
            i++;
            travelled = reached;
        }
        return new double[][]{points[points.length - 1]};
    }

    /** Short summary of a polygon set: total count, block count and how many were left out. */
    public static String describe(AvoidPolygonSet set) {
        int blockCount = 0;
        for (BRouterClient.NoGoArea area : set.polygons) {
            // A NaN distance marks a block polygon.
            if (Double.isNaN(area.radius)) {
                blockCount++;
            }
        }
        // Locale.US keeps the number format independent of the device locale.
        return String.format(Locale.US, "%d polygons (%d block)%s", Integer.valueOf(set.polygons.size()), Integer.valueOf(blockCount),
                set.skippedCount > 0 ? ", " + set.skippedCount + " left out" : "");
    }

    /**
     * Returns the cached shape of a zone, rebuilding it when the zone changed.
     * Returns null when the zone yields no usable polygon.
     */
    public static CachedAvoid getCachedAvoid(AvoidZone zone) {
        // Only updatedAt, mode, radius and point count are checked. An edit that changes none of
        // them reuses the old shape.
        String signature = zone.updatedAt + "|" + zone.mode + "|" + zone.radiusM + "|" + zone.lats.length;
        Map<Object, CachedAvoid> shapes = cache;
        // The lock covers only map access. buildShape runs unlocked, so two threads may build the
        // same zone, and the last put wins.
        synchronized (shapes) {
            CachedAvoid cached = shapes.get(zone.id);
            if (cached != null && cached.signature.equals(signature)) {
                return cached;
            }
        }
        double[][] shape = buildShape(zone);
        CachedAvoid built;
        double[] shapeLats;
        // The router needs at least 3 vertices to form a polygon.
        if (shape != null && (shapeLats = shape[0]).length >= 3) {
            BRouterClient.NoGoArea area = BRouterClient.NoGoArea.fromPolygon(shapeLats, shape[1], blockWidth(zone));
            int encodedLength = BRouterClient.formatPolygon(area).length();
            built = new CachedAvoid(signature, area, encodedLength);
        } else {
            built = null;
        }
        synchronized (shapes) {
            // The cache is emptied before the put, so the new entry always survives the clear.
            if (shapes.size() > 800) {
                shapes.clear();
            }
            // Null results are not cached, so a zone with no usable polygon is rebuilt on every
            // call.
            if (built != null) {
                shapes.put(zone.id, built);
            }
        }
        return built;
    }

    /** True when the set contains at least one block polygon (NaN distance). */
    public static boolean hasBlock(AvoidPolygonSet set) {
        if (set == null) {
            return false;
        }
        for (BRouterClient.NoGoArea area : set.polygons) {
            if (Double.isNaN(area.radius)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBlockAvoid(AvoidZone zone) {
        return Double.isNaN(blockWidth(zone));
    }

    public static double pathLength(double[][] points) {
        double total = 0.0;
        for (int i = 1; i < points.length; i++) {
            double[] current = points[i];
            double currentX = current[0];
            double[] previous = points[i - 1];
            total += Math.hypot(currentX - previous[0], current[1] - previous[1]);
        }
        return total;
    }

    /**
     * True when any route point ({lng, lat}) lies within 50 km of the zone's
     * bounding box, or when there are no route points at all.
     */
    public static boolean isNearRoute(AvoidZone zone, List<double[]> routePoints) {
        // With no route, every active zone counts as near.
        if (routePoints.isEmpty()) {
            return true;
        }
        double[] box = boundingBox(zone, 50000.0);
        for (double[] point : routePoints) {
            double lng = point[0];
            if (lng >= box[0] && lng <= box[2]) {
                double lat = point[1];
                if (lat >= box[1] && lat <= box[3]) {
                    return true;
                }
            }
        }
        return false;
    }

    public static double[][] reversed(double[][] points) {
        double[][] result = new double[points.length][];
        for (int i = 0; i < points.length; i++) {
            result[i] = points[points.length - 1 - i];
        }
        return result;
    }

    /**
     * Builds the polygon of a zone as {lats, lngs}: a 12-sided circle, a
     * simplified area outline, or a buffered road centerline. Returns null for
     * unknown kinds or too few points.
     */
    public static double[][] buildShape(AvoidZone zone) {
        boolean isCircle = "circle".equals(zone.kind);
        double[] lats = zone.lats;
        int i = 0;
        if (isCircle) {
            double lat = lats[0];
            double lng = zone.lngs[0];
            int radius = zone.radiusM;
            // A radius of 0 or less falls back to 50 m.
            return circlePolygon(lat, lng, radius > 0 ? radius : 50.0, 12);
        }
        if (lats.length < 2) {
            return null;
        }
        // The first point's latitude is the projection reference for the whole zone.
        MetersProjection projection = new MetersProjection(lats[0]);
        int length = zone.lats.length;
        double[][] points = new double[length][];
        for (; i < length; i++) {
            points[i] = projection.toMeters(zone.lngs[i], zone.lats[i]);
        }
        if ("area".equals(zone.kind)) {
            if (length < 3) {
                return null;
            }
            return projection.toLatLon(simplifyToCount(points, 64, 10.0).points);
        }
        if ("road".equals(zone.kind)) {
            // Trim the road ends a little, then buffer the simplified centerline.
            Simplified simplified = simplifyToCount(trimEnds(points, Math.min(20.0, pathLength(points) * 0.2)), 60, 3.0);
            // The half width is at least 12 m and grows with the simplification tolerance, so the
            // buffer still covers points the simplification dropped. A tolerance of 24 m gives a
            // half width of 30 m.
            return projection.toLatLon(bufferLine(simplified.points, Math.max(12.0, simplified.tolerance + 6.0)));
        }
        return null;
    }

    /**
     * Route points as {lng, lat}, with extra points interpolated roughly every
     * 10 km between the given vertices.
     */
    public static List<double[]> densifyRoute(double[] lats, double[] lngs) {
        List<double[]> points = new ArrayList<>();
        if (lats != null && lngs != null) {
            for (int i = 0; i < lats.length; i++) {
                if (i > 0) {
                    double lng = lngs[i];
                    int previous = i - 1;
                    // steps = floor(distance in km / 10), using 111.2 km per degree and longitude
                    // scaled by cos of the previous latitude. A 35 km segment gives 3 steps, so
                    // points are added at 1/3 and 2/3. Segments under 20 km get none.
                    int steps = (int) Math.floor(Math.hypot((lng - lngs[previous]) * Math.cos(lats[previous] * 0.017453292519943295),
                            lats[i] - lats[previous]) * 111.2 / 10.0);
                    for (int step = 1; step < steps; step++) {
                        double fraction = (double) step / steps;
                        double fromLng = lngs[previous];
                        double stepLng = fromLng + (lngs[i] - fromLng) * fraction;
                        double fromLat = lats[previous];
                        // Points are {lng, lat}, the order isNearRoute reads.
                        points.add(new double[]{stepLng, fromLat + fraction * (lats[i] - fromLat)});
                    }
                }
                points.add(new double[]{lngs[i], lats[i]});
            }
        }
        return points;
    }

    /**
     * Selects the polygons for a route: active zones near the route, blocks
     * first and newest first, added until the encoded size budget of 4500 is
     * used up. Zones that no longer fit are counted as skipped.
     */
    public static AvoidPolygonSet buildAvoidSet(List<AvoidZone> zones, double[] lats, double[] lngs, long time) {
        int skipped = 0;
        if (zones != null && !zones.isEmpty()) {
            List<double[]> routePoints = densifyRoute(lats, lngs);
            ArrayList<AvoidZone> candidates = new ArrayList<>();
            for (AvoidZone zone : zones) {
                if (zone.isExpired(time) && isNearRoute(zone, routePoints)) {
                    candidates.add(zone);
                }
            }
            Collections.sort(candidates, (left, right) -> {
                // Blocks (NaN width) compare as false and so sort first. Ties go newest updatedAt
                // first, which makes them the first to claim the budget.
                int compare = Boolean.compare(!isBlockAvoid(left), !isBlockAvoid(right));
                if (compare != 0) {
                    return compare;
                }
                return Long.compare(right.updatedAt, left.updatedAt);
            });
            List<BRouterClient.NoGoArea> polygons = new ArrayList<>();
            int size = candidates.size();
            int usedLength = 0;
            int index = 0;
            while (index < size) {
                AvoidZone zone = candidates.get(index);
                index++;
                CachedAvoid cached = getCachedAvoid(zone);
                // Zones without a shape are dropped without counting as skipped.
                if (cached == null) {
                    continue;
                }
                // Each polygon costs its encoded length plus 1 for a separator. With
                // 1000-character shapes, four fit (4004) and a fifth (5005) is skipped. The loop
                // keeps going, so later, smaller shapes can still fit.
                if (cached.encodedLength + usedLength + 1 > 4500) {
                    skipped++;
                    continue;
                }
                polygons.add(cached.shape);
                usedLength += cached.encodedLength + 1;
            }
            return new AvoidPolygonSet(polygons, skipped);
        }
        return new AvoidPolygonSet(Collections.emptyList(), 0);
    }

    /**
     * One side of a buffered line, offset by {@code halfWidth} along the
     * segment normals ({@code side} is 1 or -1). Inner vertices use a miter;
     * where the miter would be too long, both segment offsets are emitted.
     */
    public static List<double[]> offsetSide(double[][] points, double[][] normals, double halfWidth, int side) {
        int length = points.length;
        List<double[]> result = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            // Clamping the index gives each endpoint the normal of its single adjacent segment.
            double[] before = normals[Math.max(0, i - 1)];
            double[] after = normals[Math.min(length - 2, i)];
            if (i != 0 && i != length - 1) {
                double sumX = before[0] + after[0];
                double sumY = before[1] + after[1];
                double sumLength = Math.hypot(sumX, sumY);
                double miterScale = sumLength / 2.0;
                // miterScale is the cosine of half the angle between the two normals, and dividing
                // the offset by it keeps the vertex halfWidth away from both segments. Below 0.5
                // the turn is over 120° and the miter would pass 2 × halfWidth. A near-zero sum (a
                // full reversal) would divide by zero, so both cases emit the two plain offsets
                // instead.
                if (!(sumLength < 1e-09) && !(miterScale < 0.5)) {
                    double[] point = points[i];
                    double pointX = point[0];
                    double offset = side * halfWidth;
                    result.add(new double[]{pointX + sumX / sumLength * offset / miterScale, point[1] + offset * (sumY / sumLength) / miterScale});
                } else {
                    double[] point = points[i];
                    double pointX = point[0];
                    double offset = side * halfWidth;
                    result.add(new double[]{pointX + before[0] * offset, point[1] + before[1] * offset});
                    double[] samePoint = points[i];
                    result.add(new double[]{samePoint[0] + after[0] * offset, samePoint[1] + offset * after[1]});
                }
            } else {
                if (i == 0) {
                    before = after;
                }
                double[] point = points[i];
                double pointX = point[0];
                double offset = side * halfWidth;
                result.add(new double[]{pointX + before[0] * offset, point[1] + offset * before[1]});
            }
        }
        return result;
    }

    /** Douglas-Peucker simplification of a planar polyline with the given tolerance. */
    public static double[][] simplify(double[][] points, double tolerance) {
        int length = points.length;
        if (length <= 2) {
            return points.clone();
        }
        boolean[] keep = new boolean[length];
        int last = length - 1;
        // Both endpoints are always kept. An explicit stack replaces recursion, so long lines
        // cannot overflow the call stack.
        keep[last] = true;
        keep[0] = true;
        ArrayDeque<int[]> ranges = new ArrayDeque<>();
        ranges.push(new int[]{0, last});
        while (!ranges.isEmpty()) {
            int[] range = ranges.pop();
            int first = range[0];
            int end = range[1];
            double[] start = points[first];
            double startX = start[0];
            double startY = start[1];
            double[] stop = points[end];
            double dx = stop[0] - startX;
            double dy = stop[1] - startY;
            double lengthSquared = dx * dx + dy * dy;
            double maxDistance = -1.0;
            int farthest = -1;
            for (int k = first + 1; k < end; k++) {
                double t = 0.0;
                if (lengthSquared > 0.0) {
                    double[] point = points[k];
                    t = ((point[0] - startX) * dx + (point[1] - startY) * dy) / lengthSquared;
                }
                // Clamping measures distance to the segment rather than to the infinite line. For
                // a closed range (start equals end), lengthSquared is 0 and the distance is to
                // that point.
                double clamped = Math.max(0.0, Math.min(1.0, t));
                double[] point = points[k];
                double distance = Math.hypot(point[0] - (startX + clamped * dx), point[1] - (startY + clamped * dy));
                if (distance > maxDistance) {
                    maxDistance = distance;
                    farthest = k;
                }
            }
            // A range with no inner points keeps maxDistance at -1, so it is never split.
            if (maxDistance > tolerance) {
                keep[farthest] = true;
                ranges.push(new int[]{first, farthest});
                ranges.push(new int[]{farthest, end});
            }
        }
        List<double[]> result = new ArrayList<>();
        for (int k = 0; k < length; k++) {
            if (keep[k]) {
                result.add(points[k]);
            }
        }
        return result.toArray(new double[0][]);
    }

    /**
     * Simplifies with a doubling tolerance until at most {@code maxPoints}
     * remain (or the tolerance reaches 1e6), returning the points and the
     * tolerance used.
     */
    public static Simplified simplifyToCount(double[][] points, int maxPoints, double tolerance) {
        double[][] simplified = simplify(points, tolerance);
        // The tolerance doubles (10, 20, 40, …) until the point limit is met. At 1e6 it stops even
        // if there are still too many points. The returned tolerance is the one that produced the
        // points.
        for (; simplified.length > maxPoints && tolerance < 1E06; tolerance *= 2.0, simplified = simplify(points, tolerance)) {}
        return new Simplified(simplified, tolerance);
    }

    /** Cuts {@code distance} off both ends of a polyline unless it is too short for that. */
    public static double[][] trimEnds(double[][] points, double distance) {
        // A line no longer than both trims together is returned whole rather than emptied.
        if (pathLength(points) <= 2.0 * distance) {
            return points.clone();
        }
        // Trimming the reversed line's start trims the original end. Reversing again restores the
        // original direction.
        return reversed(trimStart(reversed(trimStart(points, distance)), distance));
    }

    /** Router distance for a zone: 50 for roads, NaN for blocks, 20 otherwise. */
    public static double blockWidth(AvoidZone zone) {
        if ("road".equals(zone.kind)) {
            return 50.0;
        }
        if (zone.isBlock()) {
            return Double.NaN;
        }
        return 20.0;
    }

    public static final class AvoidPolygonSet {
        public final List<BRouterClient.NoGoArea> polygons;
        public final int skippedCount;

        public AvoidPolygonSet(List<BRouterClient.NoGoArea> polygons, int skippedCount) {
            this.polygons = polygons;
            this.skippedCount = skippedCount;
        }
    }

    /** One cached avoid: its signature, the nogo shape and that shape's encoded length. */
    public static final class CachedAvoid {
        public final String signature;
        public final BRouterClient.NoGoArea shape;
        public final int encodedLength;

        public CachedAvoid(String signature, BRouterClient.NoGoArea shape, int encodedLength) {
            this.signature = signature;
            this.shape = shape;
            this.encodedLength = encodedLength;
        }
    }

    /** Converts between degrees and planar meters, scaled for a reference latitude. */
    public static final class MetersProjection {
        public final double metersPerDegreeLat;
        public final double metersPerDegreeLng;

        public MetersProjection(double referenceLat) {
            // This is the Earth radius 6371008.8 m × π/180. Longitude meters shrink by
            // cos(referenceLat), which is about 55,597 m per degree at 60°.
            metersPerDegreeLat = 111195.0802335329;
            metersPerDegreeLng = Math.cos(referenceLat * 0.017453292519943295) * 6.3710088E06 * 0.017453292519943295;
        }

        /** Planar points (x, y) back to {lats, lngs}. */
        public double[][] toLatLon(double[][] points) {
            double[] lats = new double[points.length];
            double[] lngs = new double[points.length];
            for (int i = 0; i < points.length; i++) {
                double[] point = points[i];
                lngs[i] = point[0] / metersPerDegreeLng;
                lats[i] = point[1] / 111195.0802335329;
            }
            return new double[][]{lats, lngs};
        }

        public double[] toMeters(double lng, double lat) {
            return new double[]{lng * metersPerDegreeLng, lat * 111195.0802335329};
        }
    }

    /** A simplified polyline together with the tolerance that produced it. */
    public static final class Simplified {
        public final double[][] points;
        public final double tolerance;

        public Simplified(double[][] points, double tolerance) {
            this.points = points;
            this.tolerance = tolerance;
        }
    }
}
