/*
 * Builds a local road index and matches position fixes onto it. The constructor projects each
 * way's points onto a flat east/north plane around the origin and stores each way's vertices,
 * running lengths and attributes in parallel arrays. It also registers every sub-segment in grid
 * cells under a packed way/vertex key. snapInternal scores the sub-segments near a fix, and
 * buildPath walks forward and backward from the best one, hopping to connected ways at junctions
 * through the same grid. The result is converted back to latitude/longitude, with corner offsets
 * from cornerDistances, as a MatchedRoute. No method writes the per-way arrays or the grid after
 * the constructor, so every query only reads shared state.
 */
package com.renvaren.dmdplayground.map.hybrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Local map matcher: a set of ways around an origin is converted to a flat
 * east/north plane in meters and indexed in a 32 m grid of sub-segments.
 * Fixes are snapped onto these ways and turned into {@link MatchedRoute}
 * paths that reach ahead and behind the matched position.
 */
public final class RoadNetwork {

    /**
     * Used as meters per degree of latitude: a difference of 0.001° latitude becomes 111.32 m
     * north. Every conversion in both directions uses it, so local and geographic coordinates stay
     * consistent.
     */
    private static final double EARTH_RADIUS_METERS = 111_320.0;
    /**
     * Side of a grid cell. A search radius r scans ceil(r / 32) cells on each side of the fix's
     * cell, so 25 m scans a 3×3 block and 40 m a 5×5 block.
     */
    private static final double GRID_CELL_METERS = 32.0;
    /**
     * Radius used by snap, and the lower bound on the radius of the fallback search.
     */
    private static final double ACCEPT_RADIUS_METERS = 25.0;

    public final double originLat;
    public final double originLon;
    /**
     * Meters per degree of longitude at the origin's latitude, fixed at load time and reused for
     * every east conversion in both directions.
     */
    public final double lonScale;
    /**
     * Radius around the origin that isWithinRange tests against.
     */
    public final double maxDistance;

    /**
     * Number of ways kept by the constructor. Every per-way array below has this length and is
     * indexed by position in the kept list, which differs from the input position when earlier
     * ways were dropped.
     */
    public final int segmentCount;
    /**
     * One row of east offsets per way. The matching rows of northMeters and cumulativeLength have
     * the same length.
     */
    public final double[][] eastMeters;
    public final double[][] northMeters;
    /**
     * Running length along each way: 0 at the first vertex, non-decreasing, with the way's total
     * length last. The binary searches below rely on that order to map a distance to a vertex
     * index.
     */
    public final double[][] cumulativeLength;
    /**
     * 0 for a two-way road; otherwise the allowed travel sense, +1 in point order and -1 against
     * it. It is compared with side in snapInternal and with the entry direction in buildPath.
     */
    public final int[] oneWay;
    public final int[] roadClass;
    public final int[] accessCode;
    public final int[] tagFlags;

    /**
     * Maps a cellKey value to a long[] of packed entries, with the way index in the high 32 bits
     * and the sub-segment's first vertex in the low 32. Cells that hold no sub-segment have no
     * entry, so lookups return null.
     */
    public final Map gridIndex;

    /**
     * All inputs must describe the same small vicinity — coordinates are
     * converted to the local east/north plane once, at load time.
     */
    public RoadNetwork(double originLat, double originLon, double maxDistanceMeters,
                       List ways) {
        this.originLat = originLat;
        this.originLon = originLon;
        lonScale = GeoMath.metersPerDegreeLongitude(originLat);
        maxDistance = maxDistanceMeters;

        // Ways that are null, have no latitude array or have fewer than two points are dropped,
        // since a way needs at least one sub-segment. The remaining ways keep their relative
        // order.
        List kept = new ArrayList(ways.size());
        for (int i = 0; i < ways.size(); i++) {
            WayInput way = (WayInput) ways.get(i);
            if (way != null && way.latitudes != null && way.latitudes.length >= 2) {
                kept.add(way);
            }
        }

        segmentCount = kept.size();
        eastMeters = new double[segmentCount][];
        northMeters = new double[segmentCount][];
        cumulativeLength = new double[segmentCount][];
        oneWay = new int[segmentCount];
        roadClass = new int[segmentCount];
        accessCode = new int[segmentCount];
        tagFlags = new int[segmentCount];

        Map buckets = new HashMap();
        for (int segment = 0; segment < segmentCount; segment++) {
            WayInput way = (WayInput) kept.get(segment);
            // Only the latitude count is read, so longitudes must have at least as many entries.
            int pointCount = way.latitudes.length;
            double[] east = new double[pointCount];
            double[] north = new double[pointCount];
            double[] cumulative = new double[pointCount];
            for (int i = 0; i < pointCount; i++) {
                // Equirectangular projection. If lonScale were 70,000 m per degree, a point 0.001°
                // east of the origin would land 70 m east.
                east[i] = (way.longitudes[i] - originLon) * lonScale;
                north[i] = (way.latitudes[i] - originLat) * EARTH_RADIUS_METERS;
                if (i > 0) {
                    // Running sum of straight step lengths. A repeated point adds 0 and leaves
                    // equal adjacent entries.
                    cumulative[i] = cumulative[i - 1]
                            + Math.hypot(east[i] - east[i - 1], north[i] - north[i - 1]);
                }
            }
            eastMeters[segment] = east;
            northMeters[segment] = north;
            cumulativeLength[segment] = cumulative;
            oneWay[segment] = way.oneWay;
            roadClass[segment] = way.roadClass;
            accessCode[segment] = way.accessCode;
            tagFlags[segment] = way.tagFlags;

            for (int i = 0; i + 1 < pointCount; i++) {
                // Cell range of the sub-segment's bounding box. The entry goes into every cell of
                // the box, not only the cells the line crosses, so queries can meet extra
                // candidates that their distance tests then reject.
                int minX = cellIndex(Math.min(east[i], east[i + 1]));
                int maxX = cellIndex(Math.max(east[i], east[i + 1]));
                int minY = cellIndex(Math.min(north[i], north[i + 1]));
                int maxY = cellIndex(Math.max(north[i], north[i + 1]));

                // Sub-segments whose bounding box covers more than 400 cells
                // are not indexed.
                long span = (long) (maxX - minX + 1) * (maxY - minY + 1);
                // Example: a box 21 cells wide and 20 high gives 420 and is skipped. Such
                // sub-segments are absent from every grid-based search here.
                if (span > 400L) {
                    continue;
                }

                // Way index in the high 32 bits, sub-segment index in the low 32 bits.
                long packed = ((long) segment << 32) | i;
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        // Every cell touched by the box gets this entry, so a single sub-segment
                        // can appear in many buckets.
                        long key = cellKey(x, y);
                        List bucket = (List) buckets.get(key);
                        if (bucket == null) {
                            bucket = new ArrayList();
                            buckets.put((Long) key, bucket);
                        }
                        bucket.add(packed);
                    }
                }
            }
        }

        // Buckets are turned into primitive long[] arrays so the query loops read packed values
        // without unboxing each entry.
        gridIndex = new HashMap(buckets.size() * 2);
        Iterator iterator = buckets.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            List bucket = (List) entry.getValue();
            long[] packed = new long[bucket.size()];
            for (int i = 0; i < packed.length; i++) {
                packed[i] = ((Long) bucket.get(i)).longValue();
            }
            gridIndex.put((Long) entry.getKey(), packed);
        }
    }

    public boolean isWithinRange(double latitude, double longitude, double marginMeters) {
        // The fix is projected exactly as the vertices were at load time.
        double north = (latitude - originLat) * EARTH_RADIUS_METERS;
        double east = (longitude - originLon) * lonScale;
        // Example with maxDistance 1000 m and a margin of 100 m: a fix 900 m from the origin
        // passes (1000 ≤ 1000), and a fix 901 m away fails.
        return Math.hypot(east, north) + marginMeters <= maxDistance;
    }

    /**
     * Distance in meters from this fix to the nearest sub-segment within
     * {@code searchRadiusMeters} that runs within 45° of the heading (in
     * either direction); {@link Double#MAX_VALUE} when there is none.
     */
    public double nearestDistance(double latitude, double longitude, float headingDegrees,
                                  double searchRadiusMeters) {
        double north = (latitude - originLat) * EARTH_RADIUS_METERS;
        double east = (longitude - originLon) * lonScale;
        // With a 25 m radius this is 1, so the fix's cell and its eight neighbours are scanned.
        int searchCells = (int) Math.ceil(searchRadiusMeters / GRID_CELL_METERS);
        int cellX = cellIndex(east);
        int cellY = cellIndex(north);
        double best = Double.MAX_VALUE;
        for (int x = cellX - searchCells; x <= cellX + searchCells; x++) {
            for (int y = cellY - searchCells; y <= cellY + searchCells; y++) {
                long[] bucket = (long[]) gridIndex.get(cellKey(x, y));
                if (bucket == null) {
                    continue;
                }
                for (int b = 0; b < bucket.length; b++) {
                    // Unpacks the entry: the unsigned shift recovers the way index, and the int
                    // cast keeps the low 32 bits as the vertex index.
                    int segment = (int) (bucket[b] >>> 32);
                    int i = (int) bucket[b];
                    double[] eastPoints = eastMeters[segment];
                    double[] northPoints = northMeters[segment];
                    double dx = eastPoints[i + 1] - eastPoints[i];
                    double dy = northPoints[i + 1] - northPoints[i];
                    double lengthSquared = dx * dx + dy * dy;
                    // Zero-length sub-segments (repeated points) have no direction and would
                    // divide by zero, so they are skipped.
                    if (lengthSquared <= 0.0) {
                        continue;
                    }
                    double t = ((east - eastPoints[i]) * dx + (north - northPoints[i]) * dy)
                            / lengthSquared;
                    // Clamping keeps the nearest point on the sub-segment: a fix beyond the end
                    // vertex is measured to that vertex.
                    t = Math.max(0.0, Math.min(1.0, t));
                    double nearestEast = eastPoints[i] + t * dx;
                    double nearestNorth = northPoints[i] + t * dy;
                    if (Math.hypot(east - nearestEast, north - nearestNorth) > searchRadiusMeters) {
                        continue;
                    }
                    double difference = Math.abs(GeoMath.angleDifference((float) bearing(dx, dy), headingDegrees));
                    // Folding makes direction irrelevant. A 170° difference folds to 10° and is
                    // accepted; 120° folds to 60° and is rejected.
                    if (Math.min(difference, 180.0 - difference) > 45.0) {
                        continue;
                    }
                    double distance = Math.hypot(east - nearestEast, north - nearestNorth);
                    if (distance < best) {
                        best = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Positions (meters along the path) of interior vertices where another
     * way passes within 2 m, crosses the path heading at 30° or more, and
     * has its farther end more than 2 m off the path. Kept positions are
     * more than 2 m apart.
     */
    public final double[] cornerDistances(List points) {
        int count = points.size();
        // Running length along the given path in its own meters, playing the role of
        // cumulativeLength for headingAt and for the returned positions.
        double[] cumulative = new double[count];
        for (int i = 1; i < count; i++) {
            double[] current = (double[]) points.get(i);
            double[] previous = (double[]) points.get(i - 1);
            cumulative[i] = cumulative[i - 1]
                    + Math.hypot(current[0] - previous[0], current[1] - previous[1]);
        }
        List kept = new ArrayList();
        // The first and last points are never tested.
        for (int i = 1; i < count - 1; i++) {
            double[] corner = (double[]) points.get(i);
            // Path heading over ±4 m around the vertex. It is NaN when those two points lie less
            // than 1 m apart, and then the vertex is skipped.
            double incoming = headingAt(points, cumulative, cumulative[i]);
            if (Double.isNaN(incoming)) {
                continue;
            }
            // A 3×3 block of 32 m cells reaches at least 32 m from the vertex in each direction,
            // which is enough to see every sub-segment that passes within 2 m.
            int cellX = cellIndex(corner[0]);
            int cellY = cellIndex(corner[1]);
            boolean offRoute = false;
            for (int x = cellX - 1; x <= cellX + 1 && !offRoute; x++) {
                for (int y = cellY - 1; y <= cellY + 1 && !offRoute; y++) {
                    long[] bucket = (long[]) gridIndex.get(cellKey(x, y));
                    if (bucket == null) {
                        continue;
                    }
                    for (int b = 0; b < bucket.length; b++) {
                        int segment = (int) (bucket[b] >>> 32);
                        int vertex = (int) bucket[b];
                        double[] eastPoints = eastMeters[segment];
                        double[] northPoints = northMeters[segment];
                        double dx = eastPoints[vertex + 1] - eastPoints[vertex];
                        double dy = northPoints[vertex + 1] - northPoints[vertex];
                        double lengthSquared = dx * dx + dy * dy;
                        if (lengthSquared <= 0.0) {
                            continue;
                        }
                        double t = ((corner[0] - eastPoints[vertex]) * dx
                                + (corner[1] - northPoints[vertex]) * dy) / lengthSquared;
                        t = Math.max(0.0, Math.min(1.0, t));
                        double nearestEast = eastPoints[vertex] + t * dx;
                        double nearestNorth = northPoints[vertex] + t * dy;
                        // Only ways passing through the vertex count.
                        if (Math.hypot(corner[0] - nearestEast, corner[1] - nearestNorth) > 2.0) {
                            continue;
                        }
                        double difference = Math.abs(GeoMath.angleDifference(
                                (float) bearing(dx, dy), (float) incoming));
                        // Example with the path heading 0°: a way at 100° folds to 80° and is
                        // kept, while a way at 175° folds to 5° and is treated as running along
                        // the path.
                        if (Math.min(difference, 180.0 - difference) < 30.0) {
                            continue;
                        }
                        // atan and atast are the distances from the vertex to the sub-segment's
                        // two ends. The farther end is measured against the path, so a way that
                        // only overlaps the path near the vertex does not count.
                        double atan = Math.hypot(eastPoints[vertex] - corner[0],
                                northPoints[vertex] - corner[1]);
                        double atast = Math.hypot(eastPoints[vertex + 1] - corner[0],
                                northPoints[vertex + 1] - corner[1]);
                        double separation = distanceToPolyline(points,
                                atan >= atast ? eastPoints[vertex] : eastPoints[vertex + 1],
                                atan >= atast ? northPoints[vertex] : northPoints[vertex + 1]);
                        // One qualifying sub-segment is enough: the break leaves this bucket and
                        // the loop conditions stop the cell scan.
                        if (separation > 2.0) {
                            offRoute = true;
                            break;
                        }
                    }
                }
            }
            if (offRoute) {
                // Positions come out ascending because i increases. With a kept position at 100 m,
                // a vertex at 101.5 m is dropped and one at 102.5 m is kept.
                if (kept.isEmpty()
                        || cumulative[i] - ((Double) kept.get(kept.size() - 1)).doubleValue() > 2.0) {
                    kept.add(Double.valueOf(cumulative[i]));
                }
            }
        }
        double[] result = new double[kept.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Double) kept.get(i)).doubleValue();
        }
        return result;
    }

    /**
     * Snap within 25 m; with a usable heading, ways more than 45° off it are
     * skipped. Returns null when nothing matches.
     */
    public RoadPath snap(double latitude, double longitude, float headingDegrees,
                         boolean hasHeading, float speedMetersPerSecond,
                         RoadPath currentPath) {
        // Runs the shared search with the 25 m radius and sharp turns rejected.
        return snapInternal(latitude, longitude, headingDegrees, hasHeading,
                speedMetersPerSecond, currentPath, ACCEPT_RADIUS_METERS, false);
    }

    /**
     * The regular snap first; when it finds nothing, a search within the
     * given radius (at least 25 m) that also accepts ways at any angle to
     * the heading.
     */
    public RoadPath snapWithFallback(double latitude, double longitude, float headingDegrees,
                                     boolean hasHeading, float speedMetersPerSecond,
                                     RoadPath currentPath, double radiusMeters) {
        RoadPath strict = snap(latitude, longitude, headingDegrees, hasHeading,
                speedMetersPerSecond, currentPath);
        if (strict != null) {
            return strict;
        }
        // The second pass raises a radius below 25 m to 25 (10 becomes 25) and passes
        // allowSharpTurn true. Heading mismatch then only adds a penalty and still sets the travel
        // side.
        return snapInternal(latitude, longitude, headingDegrees, hasHeading,
                speedMetersPerSecond, currentPath, Math.max(radiusMeters, ACCEPT_RADIUS_METERS), true);
    }

    /**
     * Snaps the fix to the best-scoring sub-segment within
     * {@code radiusMeters} and builds a path 250 m ahead and 60 m behind the
     * matched point. Candidates are scored by perpendicular distance plus
     * penalties for heading mismatch, one-way violation, leaving the current
     * path, a change of road class, and service roads or tracks at speed.
     * Returns null when no way lies within range.
     */
    public final RoadPath snapInternal(double latitude, double longitude, float headingDegrees,
                                       boolean hasHeading, float speedMetersPerSecond,
                                       RoadPath currentPath, double radiusMeters,
                                       boolean allowSharpTurn) {
        // With no ways there is nothing to search.
        if (segmentCount == 0) {
            return null;
        }
        double north = (latitude - originLat) * EARTH_RADIUS_METERS;
        double east = (longitude - originLon) * lonScale;
        // The heading is used only when it was reported and the speed is at least 2 m/s. Otherwise
        // the travel side comes from the one-way flags or the current path.
        boolean usePositionHeading = hasHeading && speedMetersPerSecond >= 2.0f;
        // A class of -1 turns off the class-change penalty when the current path is not a
        // MatchedRoute.
        int currentClass = currentPath instanceof MatchedRoute
                ? ((MatchedRoute) currentPath).roadClass : -1;

        int searchCells = (int) Math.ceil(radiusMeters / GRID_CELL_METERS);
        int cellX = cellIndex(east);
        int cellY = cellIndex(north);

        // Two running bests: plain holds ordinary candidates, and guided holds one-way violations
        // scored against a usable heading.
        double bestPlain = Double.MAX_VALUE;
        double bestGuided = Double.MAX_VALUE;
        int plainSegment = -1;
        int guidedSegment = -1;
        int plainVertex = -1;
        int guidedVertex = -1;
        double plainT = 0.0;
        double guidedT = 0.0;
        int plainSide = 0;
        int guidedSide = 0;
        // Packed entry examined last, carried across buckets and cells. Its start value of -1
        // matches no packed entry, because way and vertex indices are non-negative.
        long plainWay = -1L;

        for (int x = cellX - searchCells; x <= cellX + searchCells; x++) {
            for (int y = cellY - searchCells; y <= cellY + searchCells; y++) {
                long[] bucket = (long[]) gridIndex.get(cellKey(x, y));
                if (bucket == null) {
                    continue;
                }
                for (int b = 0; b < bucket.length; b++) {
                    long wayId = bucket[b];
                    // Skip an entry identical to the one examined just before.
                    if (wayId == plainWay) {
                        continue;
                    }
                    plainWay = wayId;
                    int segment = (int) (wayId >>> 32);
                    int vertex = (int) wayId;
                    double[] eastPoints = eastMeters[segment];
                    double[] northPoints = northMeters[segment];
                    double dx = eastPoints[vertex + 1] - eastPoints[vertex];
                    double dy = northPoints[vertex + 1] - northPoints[vertex];
                    double lengthSquared = dx * dx + dy * dy;
                    if (lengthSquared <= 0.0) {
                        continue;
                    }
                    double t = ((east - eastPoints[vertex]) * dx
                            + (north - northPoints[vertex]) * dy) / lengthSquared;
                    // Clamped so the match point stays between the sub-segment's two vertices.
                    t = Math.max(0.0, Math.min(1.0, t));
                    double nearestEast = eastPoints[vertex] + t * dx;
                    double nearestNorth = northPoints[vertex] + t * dy;
                    double distance = Math.hypot(east - nearestEast, north - nearestNorth);
                    // The radius test uses the raw perpendicular distance, before any penalty is
                    // added.
                    if (distance > radiusMeters) {
                        continue;
                    }
                    double way = bearing(dx, dy);
                    int side;
                    if (usePositionHeading) {
                        double difference = Math.abs(GeoMath.angleDifference((float) way, headingDegrees));
                        // side is +1 when the fix moves in point order and -1 against it. Example
                        // with a way at 90°: a heading of 80° gives a difference of 10° and +1; a
                        // heading of 260° gives 170° and -1.
                        side = difference <= 90.0 ? 1 : -1;
                        double exceed = Math.min(difference, 180.0 - difference);
                        if (exceed > 45.0 && !allowSharpTurn) {
                            // More than 45° off the heading: rejected unless
                            // sharp turns are allowed.
                            continue;
                        }
                        // The first 10° cost nothing: 30° off adds 5 m and 45° off adds 8.75 m.
                        distance += Math.max(0.0, exceed - 10.0) * 0.25;
                    } else {
                        // Without a heading, side is set to the allowed direction, so the
                        // violation test below is false for every sub-segment.
                        side = oneWay[segment] != 0 ? oneWay[segment] : 1;
                    }
                    // Example score: 6 m away, 20° off (+2.5), on the current path (-3) and on
                    // another class (+4) gives 9.5 m.
                    boolean oneWayViolation = oneWay[segment] != 0
                            && side != oneWay[segment];
                    if (oneWayViolation) {
                        distance += 20.0;
                    }
                    if (currentPath != null && isOnRoad(currentPath, nearestEast, nearestNorth)) {
                        // A 3 m bonus near the current path keeps the match on the same road when
                        // two ways lie about equally near.
                        distance -= 3.0;
                    }
                    if (currentClass >= 0 && roadClass[segment] != currentClass) {
                        distance += 4.0;
                    }
                    // Service roads and tracks are penalized above 11 m/s (~40 km/h).
                    if (roadClass[segment] >= 6 && speedMetersPerSecond > 11.0f) {
                        distance += 8.0;
                    }
                    // One-way violations against a usable heading are kept
                    // apart and only used when nothing else matches.
                    if (oneWayViolation && usePositionHeading) {
                        // Violations are stored here only when a usable heading showed travel
                        // against the allowed direction.
                        if (distance < bestGuided) {
                            bestGuided = distance;
                            guidedSegment = segment;
                            guidedVertex = vertex;
                            guidedT = t;
                            guidedSide = side;
                        }
                    } else if (distance < bestPlain) {
                        // Strict comparison: on equal scores the candidate scanned first wins.
                        bestPlain = distance;
                        plainSegment = segment;
                        plainVertex = vertex;
                        plainT = t;
                        plainSide = side;
                    }
                }
            }
        }

        int segment;
        int vertex;
        double t;
        int settledSide;
        // A plain candidate wins whatever its score. A guided one is used only when no plain
        // candidate exists.
        if (plainSegment >= 0) {
            segment = plainSegment;
            vertex = plainVertex;
            t = plainT;
            settledSide = plainSide;
        } else if (guidedSegment >= 0) {
            segment = guidedSegment;
            vertex = guidedVertex;
            t = guidedT;
            settledSide = guidedSide;
        } else {
            return null;
        }

        // Without a usable heading, take the travel direction from the
        // current path when it covers the matched sub-segment.
        if (!usePositionHeading && currentPath != null) {
            // sideOfRoad returns 0 when the sub-segment's midpoint is more than 3 m from the
            // current path, and then the side found above stays.
            int withNextRoad = sideOfRoad(currentPath, segment, vertex);
            if (withNextRoad != 0) {
                settledSide = withNextRoad;
            }
        }

        double[] cumulative = cumulativeLength[segment];
        // Distance of the match along its way. Example: cumulative values 100 and 140 with t =
        // 0.25 give 110 m.
        double matchedDistance = cumulative[vertex] + t * (cumulative[vertex + 1] - cumulative[vertex]);

        // Both walks start at the same matched distance on the same way. Forward follows the
        // settled side for up to 250 m and backward goes the opposite way for up to 60 m.
        List forward = buildPath(segment, matchedDistance, settledSide, 250.0);
        List backward = buildPath(segment, matchedDistance, -settledSide, 60.0);

        List combined = new ArrayList(forward.size() + backward.size());
        // The backward list also starts at the match point. Walking it down to index 1 reverses it
        // into travel order and leaves out that point, which forward supplies as its first
        // element.
        for (int i = backward.size() - 1; i >= 1; i--) {
            combined.add((double[]) backward.get(i));
        }
        combined.addAll(forward);

        List merged = new ArrayList(combined.size());
        for (int i = 0; i < combined.size(); i++) {
            double[] point = (double[]) combined.get(i);
            if (merged.isEmpty()) {
                merged.add(point);
                continue;
            }
            double[] previous = (double[]) merged.get(merged.size() - 1);
            // Points closer than 0.5 m to the last kept point are dropped, such as a junction join
            // point that lands 0.2 m from the end of the previous way.
            if (Math.hypot(point[0] - previous[0], point[1] - previous[1]) >= 0.5) {
                merged.add(point);
            }
        }
        // A route needs at least two distinct points. For example, ways shorter than 0.5 m around
        // the match leave only one.
        if (merged.size() < 2) {
            return null;
        }

        double[] latitudes = new double[merged.size()];
        double[] longitudes = new double[merged.size()];
        for (int i = 0; i < latitudes.length; i++) {
            double[] point = (double[]) merged.get(i);
            // Inverse of the load-time projection.
            latitudes[i] = originLat + point[1] / EARTH_RADIUS_METERS;
            longitudes[i] = originLon + point[0] / lonScale;
        }
        double totalLength = 0.0;
        // Length of the backward walk, which is the distance of the matched point from the route
        // start. It becomes the route's length field and is returned by currentOffset; with 60 m
        // of road behind, it is 60.
        for (int i = 1; i < backward.size(); i++) {
            double[] current = (double[]) backward.get(i);
            double[] previous = (double[]) backward.get(i - 1);
            totalLength += Math.hypot(current[0] - previous[0], current[1] - previous[1]);
        }
        // cornerDistances is given the merged local-meter points, so its offsets are counted from
        // the same route start as the matched point's offset.
        return new MatchedRoute(latitudes, longitudes, totalLength,
                cornerDistances(merged), roadClass[segment]);
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    /** Whether the local point lies within 3 m of the given path. */
    public final boolean isOnRoad(RoadPath path, double east, double north) {
        // Converted back because projectOntoPath takes geographic coordinates. The infinite bounds
        // are passed so the whole path can be searched.
        double latitude = originLat + north / EARTH_RADIUS_METERS;
        double longitude = originLon + east / lonScale;
        GeoMath.GeoMatch match = GeoMath.projectOntoPath(
                path,
                latitude,
                longitude,
                Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY,
                null);
        return match.isMatched() && match.distance <= 3.0;
    }

    /** +1 when the sub-segment runs the same way as the path at its midpoint,
     * -1 when it runs against it, 0 when the midpoint isn't within 3 m of the path. */
    public final int sideOfRoad(RoadPath path, int segment, int vertex) {
        double midEast = (eastMeters[segment][vertex] + eastMeters[segment][vertex + 1]) / 2.0;
        double midNorth = (northMeters[segment][vertex] + northMeters[segment][vertex + 1]) / 2.0;
        GeoMath.GeoMatch match = GeoMath.projectOntoPath(
                path,
                originLat + midNorth / EARTH_RADIUS_METERS,
                originLon + midEast / lonScale,
                Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY,
                null);
        if (!match.isMatched() || match.distance > 3.0) {
            return 0;
        }
        double way = bearing(
                eastMeters[segment][vertex + 1] - eastMeters[segment][vertex],
                northMeters[segment][vertex + 1] - northMeters[segment][vertex]);
        // The way's bearing is compared with the path bearing at the projected point. Example: a
        // way at 10° against a path at 350° differs by 20°, giving +1.
        double relative = GeoMath.angleDifference((float) way, match.bearing);
        return Math.abs(relative) <= 90.0 ? 1 : -1;
    }

    /**
     * Appends (east, north) to the path and returns the new travelled length. Points within 1e-6 m
     * of the last point are ignored, and a step that would pass maxLength is cut short.
     */
    public static double extendPath(List points, double east, double north,
                                    double travelled, double maxLength) {
        double[] last = (double[]) points.get(points.size() - 1);
        double length = Math.hypot(east - last[0], north - last[1]);
        if (length < 1.0e-6) {
            return travelled;
        }
        if (travelled + length > maxLength) {
            // Example: 240 m travelled, a 20 m step and a 250 m limit give a ratio of 0.5, so the
            // point halfway along the step is added and 250 is returned.
            double ratio = (maxLength - travelled) / length;
            points.add(new double[] {last[0] + ratio * (east - last[0]), last[1] + ratio * (north - last[1])});
            return maxLength;
        }
        points.add(new double[] {east, north});
        return travelled + length;
    }

    public static double bearing(double east, double north) {
        // atan2 with east first gives a compass bearing clockwise from north: (1, 0) gives 90 and
        // (0, -1) gives 180. (-1, 0) gives -90, which becomes 270.
        double degrees = Math.toDegrees(Math.atan2(east, north));
        return degrees < 0.0 ? degrees + 360.0 : degrees;
    }

    public static double headingAt(List points, double[] cumulative, double at) {
        // Both sample points are clamped by pointAlong, so near the path ends the window shrinks
        // to one side.
        double[] before = pointAlong(points, cumulative, at - 4.0);
        double[] after = pointAlong(points, cumulative, at + 4.0);
        // Under 1 m between the samples, for example on a path whose points nearly coincide, the
        // direction is not reliable, so NaN is returned.
        if (Math.hypot(after[0] - before[0], after[1] - before[1]) < 1.0) {
            return Double.NaN;
        }
        return bearing(after[0] - before[0], after[1] - before[1]);
    }

    /** Shortest distance from the point to the polyline;
     * {@link Double#MAX_VALUE} with fewer than two points. */
    public static double distanceToPolyline(List points, double east, double north) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] start = (double[]) points.get(i);
            double[] end = (double[]) points.get(i + 1);
            double dx = end[0] - start[0];
            double dy = end[1] - start[1];
            double lengthSquared = dx * dx + dy * dy;
            double t = 0.0;
            // A zero-length step keeps t at 0 and measures the distance to its start point.
            if (lengthSquared > 0.0) {
                t = Math.max(0.0, Math.min(1.0,
                        ((east - start[0]) * dx + (north - start[1]) * dy) / lengthSquared));
            }
            best = Math.min(best, Math.hypot(east - (start[0] + dx * t), north - (start[1] + t * dy)));
        }
        return best;
    }

    /** Bearing to the last point from the first earlier point at least 8 m
     * away (or from the first point if it is at least 1 m away); otherwise
     * the fallback. */
    public static double tailBearing(List points, double fallback) {
        double[] last = (double[]) points.get(points.size() - 1);
        // Scans backward from the second-to-last point. Example: points 3 m, 6 m and 10 m before
        // the last give the bearing from the 10 m point. With a single point the loop does not run
        // and the fallback is returned.
        for (int i = points.size() - 2; i >= 0; i--) {
            double[] previous = (double[]) points.get(i);
            double distance = Math.hypot(last[0] - previous[0], last[1] - previous[1]);
            if (distance >= 8.0 || (i == 0 && distance >= 1.0)) {
                return bearing(last[0] - previous[0], last[1] - previous[1]);
            }
        }
        return fallback;
    }

    /** Grows forward (+1) or backward (-1) from the match point, entering
     * connected ways at junctions so the path follows real topology. */
    public final List buildPath(int startSegment, double startDistance, int direction,
                                double maxLength) {
        // The path starts at the match point itself; travelled counts only the meters added after
        // it.
        List points = new ArrayList();
        points.add(pointOnWay(startSegment, startDistance));
        int segment = startSegment;
        double travelled = 0.0;

        // Half of an 8 m window, signed by direction. For -1, behind lies 4 m further along the
        // way and ahead 4 m back, so the bearing points in the direction of travel.
        double halfWindow = direction * 8.0 / 2.0;
        double[] behind = pointOnWay(segment, startDistance - halfWindow);
        double[] ahead = pointOnWay(segment, startDistance + halfWindow);
        double currentBearing = bearing(ahead[0] - behind[0], ahead[1] - behind[1]);
        List visited = new ArrayList();

        // Caps the walk at 60 ways, so it ends even on cycles that the visited check does not
        // catch.
        int guard = 0;
        while (travelled < maxLength && guard++ < 60) {
            double[] cumulative = cumulativeLength[segment];
            double segmentLength = cumulative[cumulative.length - 1];
            // End of the way being left, its last vertex going forward and its first going
            // backward. A candidate on this same way within 2 m of that end is not taken as the
            // next way.
            double start = direction > 0 ? segmentLength : 0.0;
            // Records this way with its entry distance rounded to whole meters, so isVisited can
            // refuse to re-enter the same spot.
            visited.add(new long[] {segment, Math.round(startDistance)});

            if (direction > 0) {
                // Start at the first vertex strictly past the current position.
                int firstVertex = segmentIndexAfter(segment, startDistance);
                // Example: with cumulative values 0, 10 and 30, a start of 10 or 15 m both begin
                // at vertex 2, so the start point is not added twice.
                for (int i = firstVertex; i < cumulative.length && travelled < maxLength; i++) {
                    travelled = extendPath(
                            points,
                            eastMeters[segment][i],
                            northMeters[segment][i],
                            travelled,
                            maxLength);
                }
            } else {
                // Same values walking backward: a start of 15 m begins at vertex 1, and a start of
                // 10 m at vertex 0.
                int lastVertex = segmentIndexBefore(segment, startDistance);
                for (int i = lastVertex; i >= 0 && travelled < maxLength; i--) {
                    travelled = extendPath(
                            points,
                            eastMeters[segment][i],
                            northMeters[segment][i],
                            travelled,
                            maxLength);
                }
            }
            // The length limit was reached inside this way, so no junction search is needed.
            if (travelled >= maxLength) {
                break;
            }

            // Junction: look for the best onward way near the current end.
            double[] end = (double[]) points.get(points.size() - 1);
            // Heading at the current end of the path, falling back to the starting bearing when
            // every earlier point lies within 1 m of the end.
            double endBearing = tailBearing(points, currentBearing);
            int cellX = cellIndex(end[0]);
            int cellY = cellIndex(end[1]);
            double bestPenalty = Double.MAX_VALUE;
            int bestSegment = -1;
            double bestDistance = 0.0;
            int bestDirection = 0;
            for (int x = cellX - 1; x <= cellX + 1; x++) {
                for (int y = cellY - 1; y <= cellY + 1; y++) {
                    long[] bucket = (long[]) gridIndex.get(cellKey(x, y));
                    if (bucket == null) {
                        continue;
                    }
                    for (int b = 0; b < bucket.length; b++) {
                        int candidate = (int) (bucket[b] >>> 32);
                        int vertex = (int) bucket[b];
                        double[] eastPoints = eastMeters[candidate];
                        double[] northPoints = northMeters[candidate];
                        double dx = eastPoints[vertex + 1] - eastPoints[vertex];
                        double dy = northPoints[vertex + 1] - northPoints[vertex];
                        double lengthSquared = dx * dx + dy * dy;
                        if (lengthSquared <= 0.0) {
                            continue;
                        }
                        double t = ((end[0] - eastPoints[vertex]) * dx
                                + (end[1] - northPoints[vertex]) * dy) / lengthSquared;
                        t = Math.max(0.0, Math.min(1.0, t));
                        double nearestEast = eastPoints[vertex] + t * dx;
                        double nearestNorth = northPoints[vertex] + t * dy;
                        // Only sub-segments passing within 2 m of the path end count as connected.
                        if (Math.hypot(end[0] - nearestEast, end[1] - nearestNorth) > 2.0) {
                            continue;
                        }
                        // Distance along the candidate way to the join point, measured the same
                        // way as cumulativeLength.
                        double distance = cumulativeLength[candidate][vertex]
                                + t * Math.sqrt(lengthSquared);
                        if (candidate == segment && Math.abs(distance - start) < 2.0) {
                            continue;
                        }
                        if (isVisited(visited, candidate, distance)) {
                            continue;
                        }
                        double[] candidateCumulative = cumulativeLength[candidate];
                        // Try entering the candidate in both directions,
                        // respecting one-way restrictions.
                        for (int enter = -1; enter <= 1; enter += 2) {
                            // Length left on the candidate in the direction of entry. A stub
                            // shorter than 1 m is not worth entering.
                            double remaining = enter > 0
                                    ? candidateCumulative[candidateCumulative.length - 1] - distance : distance;
                            if (remaining < 1.0) {
                                continue;
                            }
                            if (oneWay[candidate] != 0 && enter != oneWay[candidate]) {
                                continue;
                            }
                            // Looks up to 8 m into the candidate, less when less remains, to get
                            // the direction the path would take.
                            double[] ahead2 = pointOnWay(
                                    candidate, distance + enter * Math.min(8.0, remaining));
                            double exceed = Math.abs(GeoMath.angleDifference(
                                    (float) endBearing,
                                    (float) bearing(ahead2[0] - nearestEast, ahead2[1] - nearestNorth)));
                            // Turns of more than 120° are refused: going straight costs 0, a
                            // right-angle turn 90, and a U-turn is rejected.
                            if (exceed > 120.0) {
                                continue;
                            }
                            double penalty = exceed;
                            // Prefer continuing on a way with the same access,
                            // class and tags.
                            if (accessCode[candidate] != accessCode[segment]) {
                                // Attribute changes are added to the turn angle. Example: a 30°
                                // turn onto a way with another class and other tags scores 30 + 8
                                // + 30 = 68, so a 60° turn onto a matching way wins with 60.
                                penalty += 20.0;
                            }
                            if (roadClass[candidate] != roadClass[segment]) {
                                penalty += 8.0;
                            }
                            if (tagFlags[candidate] != tagFlags[segment]) {
                                penalty += 30.0;
                            }
                            if (penalty < bestPenalty) {
                                bestPenalty = penalty;
                                bestSegment = candidate;
                                bestDirection = enter;
                                bestDistance = distance;
                            }
                        }
                    }
                }
            }
            // Dead end: no connected way fits, so the path stops short of maxLength.
            if (bestSegment < 0) {
                break;
            }
            segment = bestSegment;
            direction = bestDirection;
            startDistance = bestDistance;
            // The straight step from the current end to the join point counts toward the length;
            // the next pass walks on from startDistance in the chosen direction.
            double[] joined = pointOnWay(segment, startDistance);
            travelled = extendPath(points, joined[0], joined[1], travelled, maxLength);
        }
        return points;
    }

    public static boolean isVisited(List visited, int segment, double distance) {
        for (int i = 0; i < visited.size(); i++) {
            long[] record = (long[]) visited.get(i);
            // Entries within 3 m on the same way count as already visited, which absorbs the
            // rounding of the stored distance.
            if (record[0] == segment && Math.abs(record[1] - distance) < 3.0) {
                return true;
            }
        }
        return false;
    }

    public final int segmentIndexBefore(int segment, double distance) {
        int index = Arrays.binarySearch(cumulativeLength[segment], distance);
        // Index of the last vertex strictly before the distance. Example with cumulative values 0,
        // 10 and 30: 10 gives 0, 15 gives 1 and 0 gives -1, so a backward walk from a way's start
        // adds nothing.
        return index >= 0 ? index - 1 : (-index - 2);
    }

    public final int segmentIndexAfter(int segment, double distance) {
        int index = Arrays.binarySearch(cumulativeLength[segment], distance);
        // Index of the first vertex strictly after the distance. With the same values, 10 and 15
        // both give 2, and 30 gives 3, past the end, so a forward walk adds nothing.
        return index >= 0 ? index + 1 : (-index - 1);
    }

    public final double[] pointOnWay(int segment, double distance) {
        double[] cumulative = cumulativeLength[segment];
        double[] eastPoints = eastMeters[segment];
        double[] northPoints = northMeters[segment];
        // Distances outside the way are clamped to its end vertices, so callers may pass values
        // such as start - 4 or start + 8 freely.
        if (distance <= 0.0) {
            return new double[] {eastPoints[0], northPoints[0]};
        }
        if (distance >= cumulative[cumulative.length - 1]) {
            return new double[] {eastPoints[eastPoints.length - 1], northPoints[northPoints.length - 1]};
        }
        int index = Arrays.binarySearch(cumulative, distance);
        if (index >= 0) {
            return new double[] {eastPoints[index], northPoints[index]};
        }
        int upper = -index - 1;
        int lower = upper - 1;
        // Linear interpolation. Example: a distance of 15 between cumulative values 10 and 30
        // gives a ratio of 0.25 of the way from the lower vertex.
        double ratio = (distance - cumulative[lower]) / (cumulative[upper] - cumulative[lower]);
        return new double[] {
                eastPoints[lower] + ratio * (eastPoints[upper] - eastPoints[lower]),
                northPoints[lower] + ratio * (northPoints[upper] - northPoints[lower])
        };
    }

    public static double[] pointAlong(List points, double[] cumulative, double distance) {
        int count = points.size();
        if (distance <= 0.0) {
            // The end and exact-hit cases return the list's own element array, while interpolated
            // points are new arrays.
            return (double[]) points.get(0);
        }
        if (distance >= cumulative[count - 1]) {
            return (double[]) points.get(count - 1);
        }
        int index = Arrays.binarySearch(cumulative, distance);
        if (index >= 0) {
            return (double[]) points.get(index);
        }
        int upper = -index - 1;
        int lower = upper - 1;
        double ratio = (distance - cumulative[lower]) / (cumulative[upper] - cumulative[lower]);
        double[] start = (double[]) points.get(lower);
        double[] end = (double[]) points.get(upper);
        return new double[] {
                start[0] + ratio * (end[0] - start[0]),
                start[1] + ratio * (end[1] - start[1])
        };
    }

    public static int cellIndex(double coordinate) {
        // floor keeps cells consistent across the origin: -0.5 m falls in cell -1, where a plain
        // cast would give 0, and 40 m falls in cell 1.
        return (int) Math.floor(coordinate / GRID_CELL_METERS);
    }

    public static long cellKey(int x, int y) {
        // x fills the high 32 bits and y, masked to its low 32 bits, the low half. Because those
        // halves don't overlap, XOR acts as OR. Example: x = -1, y = 2 gives 0xFFFFFFFF00000002.
        return (((long) x) << 32) ^ (y & 0xFFFFFFFFL);
    }

    /** Rank of an OSM 'highway' value, 0 (motorway) to 7 (track); -1 for
     * null or any other value. */
    public static int highwayRank(String value) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (value == null) {
            return -1;
        }
        switch (value) {
            case "motorway":
            case "motorway_link": return 0;
            case "trunk":
            case "trunk_link": return 1;
            case "primary":
            case "primary_link": return 2;
            case "secondary":
            case "secondary_link": return 3;
            case "tertiary":
            case "tertiary_link": return 4;
            case "residential":
            case "living_street":
            case "road":
            case "unclassified": return 5;
            case "service": return 6;
            case "track": return 7;
        }
        return -1;
    }

    /**
     * One input way: parallel latitude and longitude arrays, plus the attributes that the
     * constructor copies into the per-way arrays.
     */
    public static final class WayInput {

        public final double[] latitudes;
        public final double[] longitudes;
        public final int oneWay;
        public final int roadClass;
        public final int accessCode;
        public final int tagFlags;

        public WayInput(double[] latitudes, double[] longitudes, int oneWay,
                        int roadClass, int accessCode, int tagFlags) {
            this.latitudes = latitudes;
            this.longitudes = longitudes;
            this.oneWay = oneWay;
            this.roadClass = roadClass;
            this.accessCode = accessCode;
            this.tagFlags = tagFlags;
        }
    }

    /**
     * Route returned by a snap: the matched road around the fix, plus the matched point's distance
     * from the route start and the corner offsets along it.
     */
    public static final class MatchedRoute implements RoadPath {

        public final Polyline polyline;
        public final double length;
        public final double[] turnOffsets;
        public final int roadClass;

        public MatchedRoute(double[] latitudes, double[] longitudes, double length,
                            double[] turnOffsets, int roadClass) {
            polyline = new Polyline(latitudes, longitudes, RoadKind.ROAD, null, 1);
            this.length = length;
            this.turnOffsets = turnOffsets;
            this.roadClass = roadClass;
        }

        @Override public double latitudeAt(int index) { return polyline.latitudeAt(index); }
        @Override public double longitudeAt(int index) { return polyline.longitudeAt(index); }
        @Override public double distanceAt(int startIndex) { return polyline.distanceAt(startIndex); }
        @Override public double totalLength() { return polyline.totalLength(); }
        /**
         * Returns the matched point's distance from the route start, which is the backward reach
         * computed in snapInternal.
         */
        @Override public double currentOffset() { return length; }
        @Override public int size() { return polyline.size(); }
        @Override public int direction() { return 1; }
        @Override public int priority() { return 1; }
        @Override public RoadKind kind() { return RoadKind.ROAD; }
        @Override public Object identity() { return this; }

        @Override
        public double nextCornerAfter(double distanceAhead) {
            // Offsets are ascending, so the first one past distanceAhead is the next corner. NaN
            // means no corner lies ahead.
            for (int i = 0; i < turnOffsets.length; i++) {
                if (turnOffsets[i] > distanceAhead) {
                    return turnOffsets[i];
                }
            }
            return Double.NaN;
        }
    }
}
