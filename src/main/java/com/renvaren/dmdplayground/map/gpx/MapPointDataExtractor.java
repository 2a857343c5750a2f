/*
 * Answers questions about the offline map data around one coordinate: the tags and heading of the
 * nearest road, the nearest point of interest, how many road arms meet at a junction, and whether
 * a roundabout, a turn-lane approach, a stop node or a give-way node lies close by. Each public
 * query either opens readers that cover the point and closes them when done, or borrows them from
 * a pool that it leaves open; RoadCheck keeps one full set open across many calls until it is
 * closed. Each reader-based scan converts the point to pixels at a fixed zoom and reads the tile
 * rectangle that spans the search radius. It does this only for readers whose bounding box
 * contains the point, then measures distances as projected pixels times ground resolution, or as
 * spherical metres. A read error from one reader is logged and that reader is skipped, so a result
 * may rest on the remaining readers alone.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.PointOfInterest;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Stateless holder of static queries; the only instance state lives in RoadCheck, which owns its
 * open readers.
 */
public class MapPointDataExtractor {

    private static final String TAG = "MapPointData";

    /**
     * Radius for the nearest-road lookup in extractPointData, and for both the tile rectangle and
     * the set of candidate roads in findUpstreamLaneWay.
     */
    private static final double ROAD_SEARCH_RADIUS_METERS = 25.0;
    /**
     * Radius for the nearest point of interest; it is measured as spherical distance, not in
     * projected pixels.
     */
    private static final double POI_SEARCH_RADIUS_METERS = 100.0;

    // Without a bearing, the road scan stops once a way is this close.
    private static final double ON_ROAD_METERS = 1.3;
    // Onward anchor: max distance from the target to a candidate way, and the tie window between candidates.
    private static final double ONWARD_ANCHOR_ON_WAY_M = 4.5;
    private static final double ONWARD_ANCHOR_TIE_M = 2.2;

    // Junction degree detection.
    private static final double JUNCTION_MERGE_DEGREES = 25.0;
    /**
     * Sizes only the tile rectangle read for a junction; the snapped node must additionally lie
     * within JUNCTION_SNAP_METERS of the query.
     */
    private static final double JUNCTION_SEARCH_RADIUS_METERS = 30.0;
    /**
     * Nodes of any way within this spherical distance of the snapped node count as the same
     * junction node; sharesNode uses the same tolerance for lane ways.
     */
    private static final double JUNCTION_NODE_EPS_METERS = 2.0;
    /**
     * Segments shorter than this give no bearing, because a near-zero-length segment has an
     * unstable direction.
     */
    private static final double JUNCTION_MIN_SEG_METERS = 0.5;
    /**
     * Lateral offset used to derive the angle under which two bearings from different but
     * equal-tagged paths count as one segment; the derived angle is clamped between the two limits
     * below.
     */
    private static final double JUNCTION_SAME_SEGMENT_METERS = 0.25;
    private static final double JUNCTION_SAME_SEGMENT_MIN_DEGREES = 1.0;
    private static final double JUNCTION_SAME_SEGMENT_MAX_DEGREES = 15.0;

    // Ways within this distance of the nearest one compete on heading.
    private static final double FORK_TIE_METERS = 7.0;

    // Max distance to the snapped junction node, and to a nearby link way.
    private static final double JUNCTION_SNAP_METERS = 12.0;
    private static final double JUNCTION_RAMP_NEAR_METERS = 12.0;

    /**
     * Same as the pooled variant with no pool, so readers are opened for this call and closed
     * before it returns.
     */
    public static int junctionDegree(
            List<MapFileTileSource> mapFiles,
            double latitude, double longitude
    ) {
        return junctionDegree(null, mapFiles, latitude, longitude);
    }

    /**
     * Returns the number of distinct road directions leaving the junction node nearest the point,
     * or -1 when there are no maps, no routable ways, or no node within JUNCTION_SNAP_METERS.
     */
    public static int junctionDegree(
            SafeMapFileReader.Pool pool,
            List<MapFileTileSource> mapFiles,
            double latitude, double longitude
    ) {

        if (mapFiles == null || mapFiles.isEmpty()) {
            return -1;
        }

        // With a pool the readers are borrowed and release leaves them open; without one they are
        // opened here and must be closed, which the finally block guarantees even on an exception.
        List<SafeMapFileReader> readers = readersAt(pool, mapFiles, latitude, longitude);
        try {
            return computeJunctionDegree(readers, latitude, longitude);
        } finally {
            release(pool, readers);
        }
    }

    private static int computeJunctionDegree(
            List<SafeMapFileReader> readers,
            double latitude, double longitude
    ) {

        if (readers == null || readers.isEmpty()) {
            return -1;
        }

        // All pixel and tile arithmetic in this scan uses zoom 19, so the tile indices and the
        // radius in pixels must be computed at that same zoom.
        final long mapSize = MercatorProjection.getMapSize((byte) 19);

        double px = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double py = MercatorProjection.latitudeToPixelY(latitude, mapSize);

        double mpp = metersPerPixel(latitude, mapSize);
        // The metre radius becomes pixels through ground resolution at this latitude; for example,
        // at 0.25 m per pixel, 30 m is 120 pixels. The floor of 1 keeps the rectangle from
        // collapsing.
        double radiusPixels = Math.max(1.0, JUNCTION_SEARCH_RADIUS_METERS / mpp);

        int tileLeft = MercatorProjection.pixelXToTileX(px - radiusPixels, (byte) 19);
        int tileRight = MercatorProjection.pixelXToTileX(px + radiusPixels, (byte) 19);
        int tileTop = MercatorProjection.pixelYToTileY(py - radiusPixels, (byte) 19);
        int tileBottom = MercatorProjection.pixelYToTileY(py + radiusPixels, (byte) 19);

        Tile upperLeft = new Tile(tileLeft, tileTop, (byte) 19);
        Tile lowerRight = new Tile(tileRight, tileBottom, (byte) 19);

        GeoPoint q = new GeoPoint(latitude, longitude);

        // Three parallel lists, one entry per path: the path points, whether its way is a link
        // road, and a key telling which paths belong to the same road. Their indices must stay
        // aligned.
        List<GeoPoint[]> ways = new ArrayList<>();
        List<Boolean> isLink = new ArrayList<>();
        List<Object> wayDistinct = new ArrayList<>();

        for (SafeMapFileReader r : readers) {
            if (r == null) continue;

            BoundingBox bounds = r.getBoundingBox();
            if (bounds == null || !bounds.contains(q)) continue;

            try {
                MapReadResult mapReadResult = r.readMapData(upperLeft, lowerRight);
                if (mapReadResult == null || mapReadResult.ways == null) continue;

                for (Way way : mapReadResult.ways) {
                    if (way == null || way.geoPoints == null) continue;
                    if (!isRoutableHighway(way.tags)) continue;
                    boolean link = isLinkHighway(way.tags);
                    // Two paths whose layer and tag list are equal by List.equals share this key;
                    // dropSameSegmentRepeats uses it to treat a road that appears as several paths
                    // as one road.
                    Object distinct = Arrays.asList(way.layer, way.tags);

                    // Each path of a multi-path way gets its own index, so the merge step below
                    // treats separate paths of one way as separate ways.
                    for (GeoPoint[] path : way.geoPoints) {
                        if (path == null || path.length < 2) continue;
                        ways.add(path);
                        isLink.add(link);
                        wayDistinct.add(distinct);
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "Map read error (junction): " + ex.getMessage());
            }
        }

        // Geometry and tags are gathered first; all junction logic runs on the plain lists, so it
        // can also be called without readers.
        return junctionDegreeFromRings(ways, isLink, wayDistinct, latitude, longitude);
    }

    /**
     * Passing no distinct keys turns off the same-segment dedup, so bearings from overlapping
     * equal-tagged paths are all counted.
     */
    static int junctionDegreeFromRings(
            List<GeoPoint[]> ways,
            List<Boolean> wayIsLink,
            double latitude,
            double longitude
    ) {
        return junctionDegreeFromRings(ways, wayIsLink, null, latitude, longitude);
    }

    // Junction degree from polyline rings alone, without map readers.
    static int junctionDegreeFromRings(
            List<GeoPoint[]> ways,
            List<Boolean> wayIsLink,
            List<Object> wayDistinct,
            double latitude,
            double longitude
    ) {

        // An empty or null list means nothing to snap to, which is reported with the same -1 as a
        // missing map.
        if (ways == null || ways.isEmpty()) {
            return -1;
        }

        GeoPoint q = new GeoPoint(latitude, longitude);

        // Snaps to the single node closest to the query across all paths; for an equal distance
        // the first one found is kept.
        GeoPoint bestNode = null;
        double bestDist = Double.MAX_VALUE;

        for (GeoPoint[] path : ways) {
            for (GeoPoint node : path) {
                if (node == null) continue;
                double d = q.sphericalDistance(node);
                if (d < bestDist) {
                    bestDist = d;
                    bestNode = node;
                }
            }
        }

        // A nearest node farther than 12 m means the point is not on a junction at all, so no
        // degree is reported.
        if (bestNode == null || bestDist > JUNCTION_SNAP_METERS) {
            return -1;
        }

        List<Double> bearings = new ArrayList<>();
        List<Double> segmentMagnitudes = new ArrayList<>();
        List<Integer> bearingWayIndices = new ArrayList<>();

        // Collects one bearing per neighbouring segment at every occurrence of the snapped node,
        // including copies of that node in other ways within JUNCTION_NODE_EPS_METERS.
        for (int wi = 0; wi < ways.size(); wi++) {
            GeoPoint[] path = ways.get(wi);
            for (int i = 0; i < path.length; i++) {
                GeoPoint node = path[i];
                if (node == null || bestNode.sphericalDistance(node) > JUNCTION_NODE_EPS_METERS) {
                    continue;
                }

                // A node inside a path contributes two bearings (back and forward); a path
                // endpoint contributes one. For example, a road passing through a T gives 90 and
                // 270, and the road ending there gives 0, for three arms.
                int prev = i - 1;
                if (prev >= 0) {
                    addNodeBearing(
                            bearings, segmentMagnitudes, bearingWayIndices, bestNode, path[prev], wi
                    );
                }

                int next = i + 1;
                if (next < path.length) {
                    addNodeBearing(
                            bearings, segmentMagnitudes, bearingWayIndices, bestNode, path[next], wi
                    );
                }
            }
        }

        // Removes near-identical bearings that come from different paths sharing a distinct key,
        // such as one road repeated by two readers.
        if (wayDistinct != null) {
            dropSameSegmentRepeats(bearings, segmentMagnitudes, bearingWayIndices, wayDistinct);
        }

        List<Double> mergedBearings = new ArrayList<>();
        List<Integer> mergedWayIndices = new ArrayList<>();

        // Greedy clustering in list order: a bearing is kept only if no already kept bearing of
        // the same way index lies within JUNCTION_MERGE_DEGREES.
        for (int i = 0; i < bearings.size(); i++) {

            boolean merged = false;

            for (int j = 0; j < mergedBearings.size(); j++) {

                // Merging is restricted to one way index, so two different roads leaving at nearly
                // the same angle still count as two arms.
                if (!mergedWayIndices.get(j).equals(bearingWayIndices.get(i))) continue;

                // Angular difference wrapped to 0..180; for example, 350 and 10 give 340, which
                // becomes 20 and merges under the 25 degree limit.
                double diff = Math.abs(bearings.get(i) - mergedBearings.get(j));
                if (diff > 180.0) diff = 360.0 - diff;

                if (diff <= JUNCTION_MERGE_DEGREES) {
                    merged = true;
                    break;
                }
            }

            if (!merged) {
                mergedBearings.add(bearings.get(i));
                mergedWayIndices.add(bearingWayIndices.get(i));
            }
        }

        // The count of surviving bearings is the junction degree; a plain road through the node
        // yields 2, and a dead end yields 1.
        int degree = mergedBearings.size();

        // A link road within JUNCTION_RAMP_NEAR_METERS lifts a degree below 3 to 3, so a ramp that
        // branches off between mapped nodes still reads as a junction.
        if (degree < 3 && anyLinkRingNear(ways, wayIsLink, latitude, longitude)) {
            degree = 3;
        }

        return degree;
    }

    /**
     * Removes in place each bearing that repeats an earlier bearing from another path with an
     * equal distinct key, within an angle derived from the shorter of the two segments.
     */
    private static void dropSameSegmentRepeats(
            List<Double> bearings,
            List<Double> segmentMagnitudes,
            List<Integer> bearingWayIndices,
            List<Object> wayDistinct
    ) {

        // Walking backwards lets removal at i leave the indices below it unchanged; only earlier
        // entries j < i are compared, so the first of any duplicates survives.
        for (int i = bearings.size() - 1; i >= 0; i--) {

            int wayIdx = bearingWayIndices.get(i);

            for (int j = 0; j < i; j++) {

                int otherWay = bearingWayIndices.get(j);

                // Different indices that share a distinct key are treated as the same road;
                // bearings from one index are never compared with each other here.
                if (otherWay == wayIdx) continue;
                if (!Objects.equals(wayDistinct.get(otherWay), wayDistinct.get(wayIdx))) continue;

                double diff = Math.abs(bearings.get(i) - bearings.get(j));
                if (diff > 180.0) diff = 360.0 - diff;

                double minLen = Math.min(segmentMagnitudes.get(i), segmentMagnitudes.get(j));
                // The threshold is the angle at which a 0.25 m offset occurs over the shorter
                // segment. For a 5 m segment that is asin(0.05), about 2.9 degrees. A 0.5 m
                // segment gives 30 degrees, clamped to 15. A 20 m segment gives about 0.7 degrees,
                // raised to 1.
                double threshold = Math.toDegrees(Math.asin(Math.min(1.0, JUNCTION_SAME_SEGMENT_METERS / minLen)));
                threshold = Math.max(JUNCTION_SAME_SEGMENT_MIN_DEGREES, Math.min(JUNCTION_SAME_SEGMENT_MAX_DEGREES, threshold));

                if (diff <= threshold) {
                    bearings.remove(i);
                    segmentMagnitudes.remove(i);
                    bearingWayIndices.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Appends one bearing, its segment length and its way index to the three parallel lists
     * together, so they stay aligned; a null neighbour or a segment under 0.5 m adds nothing.
     */
    private static void addNodeBearing(
            List<Double> bearings,
            List<Double> segmentMagnitudes,
            List<Integer> bearingWayIndices,
            GeoPoint node,
            GeoPoint neighbor,
            int wayIndex
    ) {
        if (neighbor == null) {
            return;
        }

        double segMeters = node.sphericalDistance(neighbor);
        if (segMeters < JUNCTION_MIN_SEG_METERS) {
            return;
        }

        bearings.add(
                bearingDeg(
                        node.getLatitude(), node.getLongitude(),
                        neighbor.getLatitude(), neighbor.getLongitude()
                )
        );
        segmentMagnitudes.add(segMeters);
        bearingWayIndices.add(wayIndex);
    }

    /**
     * True when any segment of a path flagged as a link lies within JUNCTION_RAMP_NEAR_METERS of
     * the point; wayIsLink must have one entry per path.
     */
    private static boolean anyLinkRingNear(
            List<GeoPoint[]> ways,
            List<Boolean> wayIsLink,
            double latitude,
            double longitude
    ) {

        for (int wi = 0; wi < ways.size(); wi++) {

            // Boolean.TRUE.equals treats a null flag as not a link instead of failing on unboxing.
            if (!Boolean.TRUE.equals(wayIsLink.get(wi))) continue;

            GeoPoint[] ring = ways.get(wi);

            for (int i = 1; i < ring.length; i++) {

                GeoPoint a = ring[i - 1];
                GeoPoint b = ring[i];

                if (a == null || b == null) continue;

                double d = pointToSegmentMeters(latitude, longitude, a, b);

                if (d <= JUNCTION_RAMP_NEAR_METERS) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides from the first highway tag only: a value ending in _link, such as motorway_link,
     * returns true, and any other value returns false without looking at later tags.
     */
    static boolean isLinkHighway(List<Tag> wayTags) {

        if (wayTags == null) return false;

        for (Tag t : wayTags) {

            if (t == null) continue;

            if ("highway".equals(t.key) && t.value != null) {
                return t.value.endsWith("_link");
            }
        }

        return false;
    }

    /**
     * True when the first highway tag is one of the drivable road classes.
     */
    static boolean isRoutableHighway(List<Tag> wayTags) {

        if (wayTags == null) return false;

        for (Tag t : wayTags) {

            // Tags with a null key or value are skipped, so the first complete highway tag is the
            // one that decides.
            if (t == null || t.key == null || t.value == null) continue;

            if (!"highway".equals(t.key)) continue;

            switch (t.value) {
                case "motorway":
                case "motorway_link":
                case "trunk":
                case "trunk_link":
                case "primary":
                case "primary_link":
                case "secondary":
                case "secondary_link":
                case "tertiary":
                case "tertiary_link":
                case "unclassified":
                case "residential":
                case "road":
                case "living_street":
                case "track":
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * True when any roundabout / circular-junction way geometry lies within or crosses a
     * circle of {@code radiusMeters} around the point.
     */
    public static boolean anyRoundaboutWayNear(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double radiusMeters
    ) {
        // Pool-less form; readers are opened and closed within this call.
        return anyRoundaboutWayNear(null, mapFiles, latitude, longitude, radiusMeters);
    }

    public static boolean anyRoundaboutWayNear(
            SafeMapFileReader.Pool pool,
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double radiusMeters
    ) {
        // NaN coordinates are rejected before any reader is opened, since no tile rectangle could
        // be derived from them.
        if (mapFiles == null || mapFiles.isEmpty() || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }

        List<SafeMapFileReader> readers = readersAt(pool, mapFiles, latitude, longitude);
        try {
            return scanRoundaboutWayNear(readers, latitude, longitude, radiusMeters);
        } finally {
            release(pool, readers);
        }
    }

    private static boolean scanRoundaboutWayNear(
            List<SafeMapFileReader> readers,
            double latitude,
            double longitude,
            double radiusMeters
    ) {
        if (readers == null || readers.isEmpty()) {
            return false;
        }

        final long mapSize = MercatorProjection.getMapSize((byte) 19);

        double px = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double py = MercatorProjection.latitudeToPixelY(latitude, mapSize);
        double mpp = metersPerPixel(latitude, mapSize);

        // The extra 5 m widens the tile rectangle beyond the requested radius, so a way just past
        // a tile edge is still read; the final test uses the exact radius.
        double radiusPixels = Math.max(1.0, (radiusMeters + 5.0) / mpp);

        int tileLeft = MercatorProjection.pixelXToTileX(px - radiusPixels, (byte) 19);
        int tileRight = MercatorProjection.pixelXToTileX(px + radiusPixels, (byte) 19);
        int tileTop = MercatorProjection.pixelYToTileY(py - radiusPixels, (byte) 19);
        int tileBottom = MercatorProjection.pixelYToTileY(py + radiusPixels, (byte) 19);

        Tile upperLeft = new Tile(tileLeft, tileTop, (byte) 19);
        Tile lowerRight = new Tile(tileRight, tileBottom, (byte) 19);

        GeoPoint origin = new GeoPoint(latitude, longitude);

        for (SafeMapFileReader reader : readers) {
            if (reader == null) {
                continue;
            }

            BoundingBox bounds = reader.getBoundingBox();
            if (bounds == null || !bounds.contains(origin)) {
                continue;
            }

            try {
                MapReadResult mapReadResult = reader.readMapData(upperLeft, lowerRight);
                if (mapReadResult == null || mapReadResult.ways == null) {
                    continue;
                }

                for (Way way : mapReadResult.ways) {
                    if (way == null || way.geoPoints == null) {
                        continue;
                    }
                    if (!isRoundaboutWay(way.tags)) {
                        continue;
                    }

                    for (GeoPoint[] path : way.geoPoints) {
                        if (path == null || path.length < 1) {
                            continue;
                        }

                        // A single-node path has no segment, so its point is tested by spherical
                        // distance instead.
                        if (path.length == 1) {
                            GeoPoint node = path[0];
                            if (node != null && origin.sphericalDistance(node) <= radiusMeters) {
                                return true;
                            }
                            continue;
                        }

                        // The first segment within the radius ends the whole scan; the remaining
                        // readers are not read.
                        for (int i = 1; i < path.length; i++) {
                            GeoPoint a = path[i - 1];
                            GeoPoint b = path[i];
                            if (a == null || b == null) {
                                continue;
                            }

                            double d = pointToSegmentMeters(latitude, longitude, a, b);
                            if (d <= radiusMeters) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "Map read error (roundabout): " + ex.getMessage());
            }
        }

        return false;
    }

    /**
     * Only the first junction tag decides; roundabout and circular count, and any other junction
     * value returns false.
     */
    private static boolean isRoundaboutWay(List<Tag> wayTags) {
        if (wayTags == null) {
            return false;
        }

        for (Tag t : wayTags) {
            if (t == null) {
                continue;
            }
            if ("junction".equals(t.key)) {
                return "roundabout".equals(t.value) || "circular".equals(t.value);
            }
        }

        return false;
    }

    /**
     * Approximate distance in metres from the point to segment ab on a flat plane. Both axes use
     * 111320 m per degree, and longitude is scaled by the cosine of the query latitude; at
     * latitude 60, one degree of longitude is about 55660 m.
     */
    private static double pointToSegmentMeters(
            double lat,
            double lon,
            GeoPoint a,
            GeoPoint b
    ) {

        double earth = 111320.0;
        double xScale = Math.cos(Math.toRadians(lat)) * earth;

        double x = lon * xScale;
        double y = lat * earth;

        double ax = a.getLongitude() * xScale;
        double ay = a.getLatitude() * earth;

        double bx = b.getLongitude() * xScale;
        double by = b.getLatitude() * earth;

        double abx = bx - ax;
        double aby = by - ay;

        double denom = abx * abx + aby * aby;

        // A segment shorter than about 3e-5 m squared in this plane is treated as point a;
        // otherwise t is the projection of the point onto ab, clamped to the segment.
        double t = denom < 1e-9 ? 0.0 : ((x - ax) * abx + (y - ay) * aby) / denom;
        t = t < 0 ? 0 : (t > 1 ? 1 : t);

        double cx = ax + abx * t;
        double cy = ay + aby * t;

        double dx = x - cx;
        double dy = y - cy;

        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * No bearing means findClosestRoad keeps only the nearest way and may stop early once one is
     * within ON_ROAD_METERS.
     */
    public static PointData extractPointData(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude
    ) {
        return extractPointData(mapFiles, latitude, longitude, Double.NaN);
    }

    /**
     * With a travel bearing, picks among the roads within a small distance window of the
     * nearest one the road whose bearing best matches {@code bearingDeg}.
     */
    public static PointData extractPointData(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double bearingDeg
    ) {
        // No link preference and no onward target.
        return extractPointData(mapFiles, latitude, longitude, bearingDeg, false);
    }

    /**
     * {@code linkOnly} prefers {@code _link} ways.
     */
    public static PointData extractPointData(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double bearingDeg,
            boolean linkOnly
    ) {
        // NaN target coordinates switch the onward anchor off.
        return extractPointData(mapFiles, latitude, longitude, bearingDeg, linkOnly, Double.NaN, Double.NaN);
    }

    /**
     * Variant with onward anchor: when {@code targetLat} / {@code targetLon} are set,
     * candidate ways close to the target are preferred, ties broken by heading.
     */
    public static PointData extractPointData(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double bearingDeg,
            boolean linkOnly,
            double targetLat,
            double targetLon
    ) {
        // No pool, so readers are opened and closed inside this call.
        return extractPointData(null, mapFiles, latitude, longitude, bearingDeg, linkOnly, targetLat, targetLon);
    }

    /**
     * Returns road and POI data for the point; with no maps or no covering readers, both tag maps
     * are null and both distances are 0.0.
     */
    public static PointData extractPointData(
            SafeMapFileReader.Pool pool,
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double bearingDeg,
            boolean linkOnly,
            double targetLat,
            double targetLon
    ) {

        if (mapFiles == null || mapFiles.isEmpty()) {
            // The distances here are 0.0, while extractFromReaders reports Double.MAX_VALUE when
            // readers exist but nothing is found; hasRoad and hasPoi are the fields that mean the
            // same in both cases.
            return new PointData(latitude, longitude, null, 0.0, Double.NaN, null, 0.0);
        }

        List<SafeMapFileReader> readers = readersAt(pool, mapFiles, latitude, longitude);
        try {
            if (readers.isEmpty()) {
                Log.d(TAG, "No map readers could be opened for point data extraction");
                return new PointData(latitude, longitude, null, 0.0, Double.NaN, null, 0.0);
            }
            return extractFromReaders(readers, latitude, longitude, bearingDeg, linkOnly, targetLat, targetLon);
        } finally {
            release(pool, readers);
        }
    }

    /** Readers covering the point, taken from the pool when one is given. */
    private static List<SafeMapFileReader> readersAt(
            SafeMapFileReader.Pool pool,
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude
    ) {
        // The pool supplies readers that it keeps; without one, fresh readers covering the point
        // are opened, and release must close them.
        return pool != null
                ? pool.covering(mapFiles, latitude, longitude)
                : SafeMapFileReader.openCovering(mapFiles, latitude, longitude);
    }

    /**
     * Only readers opened without a pool are closed; pooled readers stay open for later calls.
     */
    private static void release(SafeMapFileReader.Pool pool, List<SafeMapFileReader> readers) {
        if (pool == null) {
            SafeMapFileReader.closeAll(readers);
        }
    }

    /**
     * Runs the road search with the caller's bearing, link and target options, then a separate POI
     * search within 100 m, and packs both into one PointData.
     */
    private static PointData extractFromReaders(
            List<SafeMapFileReader> readers,
            double latitude,
            double longitude,
            double bearingDeg,
            boolean linkOnly,
            double targetLat,
            double targetLon
    ) {

        RoadResult road = findClosestRoad(
                readers, latitude, longitude, ROAD_SEARCH_RADIUS_METERS, bearingDeg, linkOnly,
                targetLat, targetLon
        );
        // Defaults for no road: null tags, Double.MAX_VALUE distance and a NaN bearing, the same
        // values PointData sees when nothing matched.
        Map<String, String> roadTags = null;
        double roadDistance = Double.MAX_VALUE;
        double wayBearing = Double.NaN;
        if (road != null) {
            roadTags = road.tags;
            roadDistance = road.distanceMeters;
            wayBearing = road.bearingDeg;
        }

        // The POI search ignores bearing and target and uses its own zoom and radius.
        PoiResult poi = findClosestPoi(readers, latitude, longitude, POI_SEARCH_RADIUS_METERS);
        Map<String, String> poiTags = null;
        double poiDistance = Double.MAX_VALUE;
        if (poi != null) {
            poiTags = poi.tags;
            poiDistance = poi.distanceMeters;
        }

        return new PointData(latitude, longitude, roadTags, roadDistance, wayBearing, poiTags, poiDistance);
    }

    /**
     * Tags of the closest road at a point, and whether any map covers the point.
     */
    public static RoadAt roadAt(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double searchRadiusMeters
    ) {
        // Returns covered = false when no map is given or when no covering reader's bounding box
        // contains the point; otherwise it returns the nearest road tags, which are null when no
        // road is within the radius.
        if (mapFiles == null || mapFiles.isEmpty()) {
            return new RoadAt(false, null);
        }

        // Always opens its own readers, without a pool, and closes them in the finally block.
        List<SafeMapFileReader> readers = SafeMapFileReader.openCovering(mapFiles, latitude, longitude);
        try {
            GeoPoint q = new GeoPoint(latitude, longitude);
            // Coverage is decided before the road search, so a caller can tell 'no map here' apart
            // from 'map but no road'.
            boolean covered = false;
            for (SafeMapFileReader reader : readers) {
                BoundingBox bounds = reader != null ? reader.getBoundingBox() : null;
                if (bounds != null && bounds.contains(q)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return new RoadAt(false, null);
            }

            // Plain nearest-road search with no bearing, link or target preference.
            RoadResult road = findClosestRoad(
                    readers, latitude, longitude, searchRadiusMeters, Double.NaN, false, Double.NaN, Double.NaN
            );
            return new RoadAt(true, road != null ? road.tags : null);
        } finally {
            SafeMapFileReader.closeAll(readers);
        }
    }

    /**
     * Opens all map readers once for repeated road checks.
     * Returns null when there are no maps.
     */
    public static RoadCheck openRoadCheck(
            List<MapFileTileSource> mapFiles,
            double searchRadiusMeters
    ) {
        // The caller owns the returned RoadCheck and must close it to release every reader opened
        // here.
        if (mapFiles == null || mapFiles.isEmpty()) {
            return null;
        }
        // Opens readers for all map files, not just those covering one point, so later probes
        // anywhere inside any map can reuse them.
        return new RoadCheck(SafeMapFileReader.openAll(mapFiles), searchRadiusMeters);
    }

    /**
     * Result of roadAt: covered tells whether any reader's bounds contain the point; tags is null
     * when uncovered or when no road is in range.
     */
    public static final class RoadAt {
        public final boolean covered;
        public final Map<String, String> tags;
        RoadAt(boolean covered, Map<String, String> tags) {
            this.covered = covered;
            this.tags = tags;
        }
    }

    /**
     * Keeps one set of readers open for many probes with a fixed radius; each probe checks
     * coverage against bounding boxes first.
     */
    public static final class RoadCheck implements Closeable {
        /** Probe result: outside map coverage (no road query performed). */
        public static final int NO_MAP = -1;

        /** Probe result: covered by map data, but no road near the point. */
        public static final int NO_ROAD = 0;

        /** Probe result: covered by map data and a road is within radius. */
        public static final int ROAD = 1;

        /**
         * Owned by this object from construction until close; every probe reads from this same
         * list.
         */
        private final List<SafeMapFileReader> readers;
        private final double radiusMeters;

        private RoadCheck(List<SafeMapFileReader> readers, double radiusMeters) {
            this.readers = readers;
            this.radiusMeters = radiusMeters;
        }

        /**
         * Three-way probe: NO_MAP when no bounding box contains the point, ROAD when a highway way
         * is within radiusMeters, otherwise NO_ROAD.
         */
        public int at(double latitude, double longitude) {
            if (!covers(latitude, longitude)) {
                return NO_MAP;
            }
            return findClosestRoad(readers, latitude, longitude, radiusMeters) != null
                    ? ROAD : NO_ROAD;
        }

        /**
         * Tags of the closest road, or null when the point is not covered or no road is in range.
         */
        public Map<String, String> roadAt(double latitude, double longitude) {
            if (!covers(latitude, longitude)) {
                return null;
            }
            RoadResult road = findClosestRoad(readers, latitude, longitude, radiusMeters);
            return road != null ? road.tags : null;
        }

        /**
         * Coverage means any non-null reader whose bounding box contains the point; readers with
         * null bounds are ignored.
         */
        private boolean covers(double latitude, double longitude) {
            GeoPoint q = new GeoPoint(latitude, longitude);
            for (SafeMapFileReader reader : readers) {
                BoundingBox bounds = reader != null ? reader.getBoundingBox() : null;
                if (bounds != null && bounds.contains(q)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void close() {
            // Closes all readers; probes made after close go to closed readers.
            SafeMapFileReader.closeAll(readers);
        }
    }

    /**
     * Nearest road only, with no bearing, no link preference and no target.
     */
    private static RoadResult findClosestRoad(
            List<SafeMapFileReader> readers,
            double latitude,
            double longitude,
            double searchRadiusMeters
    ) {
        return findClosestRoad(readers, latitude, longitude, searchRadiusMeters,
                Double.NaN, false);
    }

    /**
     * Bearing and link options without an onward target.
     */
    private static RoadResult findClosestRoad(
            List<SafeMapFileReader> readers,
            double latitude,
            double longitude,
            double searchRadiusMeters,
            double bearingDeg,
            boolean linkOnly
    ) {
        return findClosestRoad(readers, latitude, longitude, searchRadiusMeters,
                bearingDeg, linkOnly, Double.NaN, Double.NaN);
    }

    /**
     * Finds the highway way nearest the point within searchRadiusMeters. Given a bearing, it picks
     * among ways within FORK_TIE_METERS of the nearest one: first by the onward target, then by
     * link preference, then by heading. It returns trimmed tags, the chosen distance and the
     * bearing of the nearest segment, or null when no way is in range.
     */
    private static RoadResult findClosestRoad(
            List<SafeMapFileReader> readers,
            double latitude,
            double longitude,
            double searchRadiusMeters,
            double bearingDeg,
            boolean linkOnly,
            double targetLat,
            double targetLon
    ) {

        final long mapSize = MercatorProjection.getMapSize((byte) 19);

        double px = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double py = MercatorProjection.latitudeToPixelY(latitude, mapSize);
        double mpp = metersPerPixel(latitude, mapSize);
        double radiusPixels = Math.max(1.0, searchRadiusMeters / mpp);

        // The anchor is active only when both target coordinates are set; it affects selection
        // only when a bearing is also given, since only then are candidates collected.
        boolean anchor = !Double.isNaN(targetLat) && !Double.isNaN(targetLon);
        double tx = 0.0;
        double ty = 0.0;
        if (anchor) {
            tx = MercatorProjection.longitudeToPixelX(targetLon, mapSize);
            ty = MercatorProjection.latitudeToPixelY(targetLat, mapSize);
        }

        double tileLeftD = px - radiusPixels;
        double tileRightD = px + radiusPixels;
        double tileTopD = py - radiusPixels;
        double tileBottomD = py + radiusPixels;
        // The tile rectangle grows to also cover 15 m around the target, so ways that pass the
        // target but are near the edge of the search box are read.
        if (anchor) {
            final double anchorMaxMeters = 15.0;
            final double anchorPad = anchorMaxMeters / mpp;
            tileLeftD = Math.min(tileLeftD, tx - anchorPad);
            tileRightD = Math.max(tileRightD, tx + anchorPad);
            tileTopD = Math.min(tileTopD, ty - anchorPad);
            tileBottomD = Math.max(tileBottomD, ty + anchorPad);
        }

        int tileLeft = MercatorProjection.pixelXToTileX(tileLeftD, (byte) 19);
        int tileRight = MercatorProjection.pixelXToTileX(tileRightD, (byte) 19);
        int tileTop = MercatorProjection.pixelYToTileY(tileTopD, (byte) 19);
        int tileBottom = MercatorProjection.pixelYToTileY(tileBottomD, (byte) 19);

        Tile upperLeft = new Tile(tileLeft, tileTop, (byte) 19);
        Tile lowerRight = new Tile(tileRight, tileBottom, (byte) 19);

        Way closestWay = null;
        double closestDistance = Double.MAX_VALUE;

        // Candidate lists exist only with a bearing; without one, only the running nearest way is
        // kept, which allows the early exit below.
        List<Way> candidateWays = null;
        List<Double> candidateDistances = null;
        if (!Double.isNaN(bearingDeg)) {
            candidateWays = new ArrayList<>();
            candidateDistances = new ArrayList<>();
        }

        GeoPoint q = new GeoPoint(latitude, longitude);

        for (SafeMapFileReader r : readers) {
            if (r == null) {
                continue;
            }
            BoundingBox bounds = r.getBoundingBox();
            if (bounds == null || !bounds.contains(q)) {
                continue;
            }

            try {
                MapReadResult mapReadResult = r.readMapData(upperLeft, lowerRight);
                if (mapReadResult == null || mapReadResult.ways == null || mapReadResult.ways.isEmpty()) {
                    continue;
                }

                for (Way way : mapReadResult.ways) {
                    if (way == null) continue;

                    // Any key containing the text highway qualifies here, which is broader than
                    // the routable road classes used for junctions.
                    if (!hasHighwayTag(way.tags)) continue;

                    // Pixel distance at zoom 19 times metres per pixel at the query latitude gives
                    // metres.
                    double dPixels = minDistancePixelsToWay(px, py, way, mapSize);
                    double dMeters = dPixels * mpp;

                    if (dMeters > searchRadiusMeters) continue;

                    // A strictly smaller distance is needed to replace the nearest way, so of
                    // equal distances the first read wins.
                    if (dMeters < closestDistance) {
                        closestDistance = dMeters;
                        closestWay = way;
                    }

                    // Every way in range is kept as a candidate when a bearing is given; otherwise
                    // the scan of this reader stops once the nearest way is within ON_ROAD_METERS.
                    if (candidateWays != null) {
                        candidateWays.add(way);
                        candidateDistances.add(dMeters);
                    } else if (closestDistance <= ON_ROAD_METERS) {
                        break;
                    }
                }

                // The same early exit also skips the remaining readers.
                if (candidateWays == null && closestDistance <= ON_ROAD_METERS) {
                    break;
                }

            } catch (Exception ex) {
                Log.w(TAG, "Map read error (road): " + ex.getMessage());
            }
        }

        if (closestWay == null) return null;

        // Heading selection runs only with at least two candidates; a single candidate is already
        // the nearest way.
        if (candidateWays != null
                && candidateWays.size() > 1) {

            Way anchored = null;
            double anchoredDense = 0.0;

            if (anchor) {
                // Distances to the target are scaled at the target's latitude, not the query's.
                double anchorMpp = metersPerPixel(targetLat, mapSize);
                double anchoredDistance = Double.MAX_VALUE;
                double anchorDist = Double.MAX_VALUE;

                for (int i = 0; i < candidateWays.size(); i++) {
                    double dense = candidateDistances.get(i);

                    // Tie window example: nearest at 2 m lets candidates up to 9 m compete; one at
                    // 10 m is dropped.
                    if (dense > closestDistance + FORK_TIE_METERS) {
                        continue;
                    }

                    if (linkOnly && !isLinkHighway(candidateWays.get(i).tags)) {
                        continue;
                    }

                    // A candidate must pass within ONWARD_ANCHOR_ON_WAY_M of the target to be
                    // anchored.
                    double da = minDistancePixelsToWay(tx, ty, candidateWays.get(i), mapSize) * anchorMpp;
                    if (da > ONWARD_ANCHOR_ON_WAY_M) {
                        continue;
                    }

                    double db = computeClosestSegmentBearing(px, py, candidateWays.get(i), mapSize);
                    // A way without a segment gets an alignment of 180, the worst possible value,
                    // so it only wins on target distance.
                    double alignment = Double.isNaN(db) ? 180.0 : bearingDiffBidirectional(bearingDeg, db);

                    // A candidate replaces the current pick when it is more than 2.2 m closer to
                    // the target, or within 2.2 m and better aligned. For example, current 1.0 m
                    // with 30 degrees and new 2.5 m with 5 degrees: the difference is 1.5 m, so
                    // the new way wins. A new way at 4.0 m does not.
                    if (anchored == null
                            || da < anchorDist - ONWARD_ANCHOR_TIE_M
                            || (Math.abs(da - anchorDist) <= ONWARD_ANCHOR_TIE_M
                            && alignment < anchoredDistance)) {
                        anchored = candidateWays.get(i);
                        anchoredDense = dense;
                        anchorDist = da;
                        anchoredDistance = alignment;
                    }
                }
            }

            // No way picked yet: among link ways, take the best heading match.
            if (anchored == null && linkOnly) {
                Way bestLink = null;
                double linkDist = Double.MAX_VALUE;
                double alignment = Double.MAX_VALUE;
                for (int i = 0; i < candidateWays.size(); i++) {
                    double dense = candidateDistances.get(i);
                    if (dense > closestDistance + FORK_TIE_METERS) {
                        continue;
                    }
                    if (!isLinkHighway(candidateWays.get(i).tags)) {
                        continue;
                    }
                    double db = computeClosestSegmentBearing(px, py, candidateWays.get(i), mapSize);
                    double da = Double.isNaN(db) ? 180.0 : bearingDiffBidirectional(bearingDeg, db);
                    // A link way wins on better alignment; for equal alignment, the one closer to
                    // the query wins.
                    if (da < alignment || (da == alignment && dense < linkDist)) {
                        alignment = da;
                        linkDist = dense;
                        bestLink = candidateWays.get(i);
                    }
                }
                anchored = bestLink;
                anchoredDense = linkDist;
            }

            // Without an anchored or link pick, the candidate best matching the bearing within 90
            // degrees is chosen; if none passes, the nearest way remains.
            if (anchored == null) {
                Way bestAligned = null;
                double alignment = Double.MAX_VALUE;
                double distance = Double.MAX_VALUE;

                for (int i = 0; i < candidateWays.size(); i++) {

                    double dist = candidateDistances.get(i);

                    // Only ways within the tie window of the nearest one.
                    if (dist > closestDistance + FORK_TIE_METERS) {
                        continue;
                    }

                    // Motion bearing selects among several ways within the distance window.
                    double db = computeClosestSegmentBearing(px, py, candidateWays.get(i), mapSize);

                    // Ways with no usable segment cannot be judged by heading and are left out of
                    // this step.
                    if (Double.isNaN(db)) continue;

                    double da = bearingDiffBidirectional(bearingDeg, db);

                    // Loose directional gate so nothing wildly off is picked.
                    if (da > 90.0) continue;

                    if (da < alignment) {
                        alignment = da;
                        distance = dist;
                        bestAligned = candidateWays.get(i);
                    }
                }

                anchored = bestAligned;
                anchoredDense = distance;
            }

            // The reported distance becomes that of the chosen way, which may exceed the nearest
            // distance by up to FORK_TIE_METERS.
            if (anchored != null) {
                closestWay = anchored;
                closestDistance = anchoredDense;
            }
        }

        // Keys and values are trimmed and empty ones dropped; a repeated key keeps its first
        // position in the map but takes the last value.
        Map<String, String> tags = new LinkedHashMap<>();
        for (Tag t : closestWay.tags) {
            if (t == null || t.key == null || t.value == null) continue;
            String k = t.key.trim();
            String v = t.value.trim();
            if (k.isEmpty() || v.isEmpty()) continue;
            tags.put(k, v);
        }

        // The bearing follows the node order of the nearest segment of the chosen way, so it may
        // point either way along the road.
        double closestBearing = computeClosestSegmentBearing(px, py, closestWay, mapSize);
        return new RoadResult(tags, closestDistance, closestBearing);
    }

    /**
     * Finds a way with turn lanes that meets the closest road at its end farthest from
     * the approach point and runs within 45 degrees of the approach bearing.
     */
    public static PointData findUpstreamLaneWay(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double approachLat,
            double approachLon
    ) {
        // No pool, so readers are opened and closed inside this call.
        return findUpstreamLaneWay(null, mapFiles, latitude, longitude, approachLat, approachLon);
    }

    /**
     * Returns a PointData whose road tags are those of the lane way, or an empty PointData with
     * null tags when any step finds nothing.
     */
    public static PointData findUpstreamLaneWay(
            SafeMapFileReader.Pool pool,
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double approachLat,
            double approachLon
    ) {

        // One shared empty result is returned from every early exit.
        PointData empty = new PointData(latitude, longitude, null, 0.0, Double.NaN, null, 0.0);

        if (mapFiles == null || mapFiles.isEmpty()) {
            return empty;
        }

        List<SafeMapFileReader> readers = readersAt(pool, mapFiles, latitude, longitude);
        try {
            final byte zoom = 19;
            final long mapSize = MercatorProjection.getMapSize(zoom);

            double px = MercatorProjection.longitudeToPixelX(longitude, mapSize);
            double py = MercatorProjection.latitudeToPixelY(latitude, mapSize);
            double mpp = metersPerPixel(latitude, mapSize);
            double radiusPixels = Math.max(1.0, ROAD_SEARCH_RADIUS_METERS / mpp);

            int tileLeft = MercatorProjection.pixelXToTileX(px - radiusPixels, zoom);
            int tileRight = MercatorProjection.pixelXToTileX(px + radiusPixels, zoom);
            int tileTop = MercatorProjection.pixelYToTileY(py - radiusPixels, zoom);
            int tileBottom = MercatorProjection.pixelYToTileY(py + radiusPixels, zoom);

            Tile upperLeft = new Tile(tileLeft, tileTop, zoom);
            Tile lowerRight = new Tile(tileRight, tileBottom, zoom);

            GeoPoint q = new GeoPoint(latitude, longitude);
            // All highway ways within 25 m are kept, so the lane way can be searched among them
            // after the closest road is known.
            List<Way> nearbyRoads = new ArrayList<>();
            Way closestWay = null;
            double closestDistance = Double.MAX_VALUE;

            for (SafeMapFileReader reader : readers) {
                if (reader == null) {
                    continue;
                }
                BoundingBox bounds = reader.getBoundingBox();
                if (bounds == null || !bounds.contains(q)) {
                    continue;
                }

                try {
                    MapReadResult mapReadResult = reader.readMapData(upperLeft, lowerRight);
                    if (mapReadResult == null || mapReadResult.ways == null) {
                        continue;
                    }

                    for (Way way : mapReadResult.ways) {
                        if (way == null || way.geoPoints == null || !hasHighwayTag(way.tags)) {
                            continue;
                        }

                        // Uses the same pixel distance and the same highway-key test as
                        // findClosestRoad, without any heading preference.
                        double distance = minDistancePixelsToWay(px, py, way, mapSize) * mpp;
                        if (distance <= ROAD_SEARCH_RADIUS_METERS) {
                            nearbyRoads.add(way);
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestWay = way;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Map read error (upstream lane): " + ex.getMessage());
                }
            }

            if (closestWay == null) {
                return empty;
            }

            // The endpoint of the closest road farther from the approach point is taken as the
            // junction where the lane way should meet it.
            GeoPoint upstreamNode = farEndpoint(closestWay, approachLat, approachLon);
            if (upstreamNode == null) {
                return empty;
            }

            // Direction of travel from the approach point to the query point, used to require that
            // the lane way runs roughly the same way.
            double approachBearing = bearingDeg(approachLat, approachLon, latitude, longitude);
            double upstreamPx = MercatorProjection.longitudeToPixelX(
                    upstreamNode.getLongitude(),
                    mapSize
            );
            double upstreamPy = MercatorProjection.latitudeToPixelY(
                    upstreamNode.getLatitude(),
                    mapSize
            );

            Way bestLaneWay = null;
            double bestTurn = Double.MAX_VALUE;

            for (Way way : nearbyRoads) {
                // Candidates must differ from the closest road, carry a turn lanes key, and have a
                // node within 2 m of the upstream endpoint.
                if (way == closestWay || way.tags == null || !hasTurnLanes(way.tags) || !sharesNode(way, upstreamNode)) {
                    continue;
                }

                // Uses the lane way segment nearest the upstream endpoint, so the heading is
                // measured where the two roads meet.
                double bearing = computeClosestSegmentBearing(upstreamPx, upstreamPy, way, mapSize);
                if (Double.isNaN(bearing)) {
                    continue;
                }

                // Direction-free comparison: a way digitised against travel still passes. For
                // example, approach 10 and way 200 give a turn of 10.
                double turn = bearingDiffBidirectional(approachBearing, bearing);
                if (turn > 45.0) {
                    continue;
                }

                if (turn < bestTurn) {
                    bestTurn = turn;
                    bestLaneWay = way;
                }
            }

            if (bestLaneWay == null) {
                return empty;
            }

            Map<String, String> tags = new LinkedHashMap<>();
            for (Tag tag : bestLaneWay.tags) {
                if (tag == null || tag.key == null || tag.value == null) {
                    continue;
                }
                String key = tag.key.trim();
                String value = tag.value.trim();
                if (!key.isEmpty() && !value.isEmpty()) {
                    tags.put(key, value);
                }
            }

            // Road distance is reported as 0.0 and the bearing is that of the lane way at the
            // upstream node; no POI is attached.
            return new PointData(
                    latitude,
                    longitude,
                    tags,
                    0.0,
                    computeClosestSegmentBearing(upstreamPx, upstreamPy, bestLaneWay, mapSize),
                    null,
                    0.0
            );
        } finally {
            release(pool, readers);
        }
    }

    /**
     * Looks only at the first path of the way and returns whichever of its two ends is farther
     * from the given point; on an equal distance the first end is returned.
     */
    private static GeoPoint farEndpoint(Way way, double latitude, double longitude) {

        if (way == null || way.geoPoints == null || way.geoPoints.length == 0) {
            return null;
        }

        GeoPoint[] path = way.geoPoints[0];
        // A path with fewer than two points or a null end has no usable far end, so null is
        // returned.
        if (path == null || path.length < 2 || path[0] == null || path[path.length - 1] == null) {
            return null;
        }

        GeoPoint origin = new GeoPoint(latitude, longitude);
        double first = origin.sphericalDistance(path[0]);
        double last = origin.sphericalDistance(path[path.length - 1]);

        return first >= last ? path[0] : path[path.length - 1];
    }

    /**
     * True when any point of any path of the way lies within JUNCTION_NODE_EPS_METERS of the node;
     * a shared node is matched by distance, not by identity.
     */
    private static boolean sharesNode(Way way, GeoPoint node) {

        if (way == null || way.geoPoints == null || node == null) {
            return false;
        }

        for (GeoPoint[] ring : way.geoPoints) {
            if (ring == null) {
                continue;
            }

            for (GeoPoint point : ring) {
                if (point != null && node.sphericalDistance(point) <= JUNCTION_NODE_EPS_METERS) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True for turn:lanes, turn:lanes:forward or turn:lanes:backward; keys are matched exactly, so
     * other lane keys do not count.
     */
    private static boolean hasTurnLanes(List<Tag> tags) {

        if (tags == null) {
            return false;
        }

        for (Tag tag : tags) {
            if (tag == null || tag.key == null) {
                continue;
            }
            if (tag.key.equals("turn:lanes")
                    || tag.key.equals("turn:lanes:forward")
                    || tag.key.equals("turn:lanes:backward")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Smallest angle between u and w or w reversed, in 0..90. For example, u = 10 and w = 200 give
     * 170 directly but 10 against 20, so the result is 10.
     */
    private static double bearingDiffBidirectional(double uBearing, double wBearing) {
        double diff = Math.abs(uBearing - wBearing);
        if (diff > 180.0) {
            diff = 360.0 - diff;
        }

        double reversed = wBearing + 180.0;
        if (reversed >= 360.0) {
            reversed -= 360.0;
        }
        double reversedDiff = Math.abs(uBearing - reversed);
        if (reversedDiff > 180.0) {
            reversedDiff = 360.0 - reversedDiff;
        }

        return Math.min(diff, reversedDiff);
    }

    /**
     * Bearing, in the way's node order, of the way segment nearest pixel (px, py), or NaN when the
     * way has no path with at least two points.
     */
    private static double computeClosestSegmentBearing(
            double px,
            double py,
            Way way,
            long mapSize
    ) {
        if (way == null || way.geoPoints == null) {
            return Double.NaN;
        }

        double minSq = Double.MAX_VALUE;
        GeoPoint a = null;
        GeoPoint b = null;

        for (int r = 0; r < way.geoPoints.length; r++) {

            GeoPoint[] ring = way.geoPoints[r];
            if (ring == null || ring.length < 2) continue;

            double prevX = MercatorProjection.longitudeToPixelX(ring[0].getLongitude(), mapSize);
            double prevY = MercatorProjection.latitudeToPixelY(ring[0].getLatitude(), mapSize);

            for (int i = 1; i < ring.length; i++) {

                double currX = MercatorProjection.longitudeToPixelX(ring[i].getLongitude(), mapSize);
                double currY = MercatorProjection.latitudeToPixelY(ring[i].getLatitude(), mapSize);

                double sq = pointToSegmentDistanceSq(px, py, prevX, prevY, currX, currY);

                // A strictly smaller distance is needed to replace, so where two segments are
                // equally near, the first one found is kept.
                if (sq < minSq) {
                    minSq = sq;
                    a = ring[i - 1];
                    b = ring[i];
                }

                prevX = currX;
                prevY = currY;
            }
        }

        if (a == null || b == null) return Double.NaN;

        // The bearing is computed on the sphere from the segment's geographic ends, not from the
        // projected pixels used to find it.
        return bearingDeg(
                a.getLatitude(), a.getLongitude(),
                b.getLatitude(), b.getLongitude()
        );
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north. For
     * example, due east along the equator gives y = sin(deltaLon) and x = 0, so 90.
     */
    private static double bearingDeg(
            double lat1,
            double lon1,
            double lat2,
            double lon2
    ) {

        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLon = Math.toRadians(lon2 - lon1);

        double y = Math.sin(deltaLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLon);

        double theta = Math.toDegrees(Math.atan2(y, x));
        // atan2 returns -180..180; adding 360 to negatives maps the result to 0..360.
        if (theta < 0.0) theta += 360.0;
        return theta;
    }

    /**
     * Nearest point of interest within the radius by spherical distance, with trimmed tags, or
     * null when none is found.
     */
    private static PoiResult findClosestPoi(
            List<SafeMapFileReader> readers,
            double latitude,
            double longitude,
            double searchRadiusMeters
    ) {

        // POIs are read at zoom 17, so the tile indices must use 17 as well.
        final long mapSize = MercatorProjection.getMapSize((byte) 17);

        double px = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double py = MercatorProjection.latitudeToPixelY(latitude, mapSize);
        double mpp = metersPerPixel(latitude, mapSize);
        double radiusPixels = Math.max(1.0, searchRadiusMeters / mpp);

        int tileLeft = MercatorProjection.pixelXToTileX(px - radiusPixels, (byte) 17);
        int tileRight = MercatorProjection.pixelXToTileX(px + radiusPixels, (byte) 17);
        int tileTop = MercatorProjection.pixelYToTileY(py - radiusPixels, (byte) 17);
        int tileBottom = MercatorProjection.pixelYToTileY(py + radiusPixels, (byte) 17);

        Tile upperLeft = new Tile(tileLeft, tileTop, (byte) 17);
        Tile lowerRight = new Tile(tileRight, tileBottom, (byte) 17);

        PointOfInterest closestPoi = null;
        double closestDistance = Double.MAX_VALUE;

        GeoPoint q = new GeoPoint(latitude, longitude);

        for (SafeMapFileReader r : readers) {
            if (r == null) {
                continue;
            }
            BoundingBox bounds = r.getBoundingBox();
            if (bounds == null || !bounds.contains(q)) {
                continue;
            }

            try {
                MapReadResult mapReadResult = r.readMapData(upperLeft, lowerRight);
                if (mapReadResult == null || mapReadResult.pointOfInterests == null || mapReadResult.pointOfInterests.isEmpty()) {
                    continue;
                }

                for (PointOfInterest poi : mapReadResult.pointOfInterests) {
                    if (poi == null || poi.position == null) continue;

                    double d = q.sphericalDistance(poi.position);

                    // The strict comparison keeps the first of equally distant POIs; anything
                    // beyond the radius is never taken.
                    if (d < closestDistance && d <= searchRadiusMeters) {
                        closestDistance = d;
                        closestPoi = poi;
                    }
                }

            } catch (Exception ex) {
                Log.w(TAG, "Map read error (POI): " + ex.getMessage());
            }
        }

        if (closestPoi == null) return null;

        // Same trimming as for roads: keys or values empty after trim are dropped, and repeated
        // keys keep the last value.
        Map<String, String> tags = new LinkedHashMap<>();
        for (Tag t : closestPoi.tags) {
            if (t == null || t.key == null || t.value == null) continue;
            String k = t.key.trim();
            String v = t.value.trim();
            if (k.isEmpty() || v.isEmpty()) continue;
            tags.put(k, v);
        }

        return new PoiResult(tags, closestDistance);
    }

    /**
     * Metres covered by one pixel at this latitude for the given map size.
     */
    private static double metersPerPixel(double latitude, long mapSize) {
        return MercatorProjection.groundResolution(latitude, mapSize);
    }

    /**
     * True when any tag key contains the text highway, whatever its value.
     */
    private static boolean hasHighwayTag(List<Tag> wayTags) {
        if (wayTags == null || wayTags.isEmpty()) return false;

        for (Tag t : wayTags) {
            if (t == null || t.key == null) continue;
            if (t.key.contains("highway")) return true;
        }

        return false;
    }

    /**
     * Shortest pixel distance from (px, py) to any segment or lone first point of the way, or
     * Double.MAX_VALUE for a way without geometry.
     */
    private static double minDistancePixelsToWay(
            double px,
            double py,
            Way way,
            long mapSize
    ) {

        if (way == null || way.geoPoints == null) return Double.MAX_VALUE;

        double min = Double.MAX_VALUE;

        for (int r = 0; r < way.geoPoints.length; r++) {

            if (way.geoPoints[r] == null || way.geoPoints[r].length == 0) {
                continue;
            }

            double prevX = MercatorProjection.longitudeToPixelX(way.geoPoints[r][0].getLongitude(), mapSize);
            double prevY = MercatorProjection.latitudeToPixelY(way.geoPoints[r][0].getLatitude(), mapSize);

            // Each path's first point is tested on its own, so a single-point path still has a
            // distance.
            min = Math.min(min, distanceSq(px, py, prevX, prevY));

            for (int i = 1; i < way.geoPoints[r].length; i++) {

                double currX = MercatorProjection.longitudeToPixelX(way.geoPoints[r][i].getLongitude(), mapSize);
                double currY = MercatorProjection.latitudeToPixelY(way.geoPoints[r][i].getLatitude(), mapSize);

                double sq = pointToSegmentDistanceSq(px, py, prevX, prevY, currX, currY);

                if (sq < min) {
                    min = sq;
                }

                // Within one pixel (squared distance at most 1) the way is close enough, and the
                // remaining segments and paths are skipped.
                if (min <= 1.0) {
                    return Math.sqrt(min);
                }

                prevX = currX;
                prevY = currY;
            }
        }

        return Math.sqrt(min);
    }

    /**
     * Squared distance from a point to a segment. For example, point (5,5) and segment
     * (0,0)-(10,0) give t = 0.5, closest (5,0), result 25; point (-3,4) clamps t to 0 and also
     * gives 25.
     */
    private static double pointToSegmentDistanceSq(
            double px,
            double py,
            double x1,
            double y1,
            double x2,
            double y2
    ) {

        double dx = x2 - x1;
        double dy = y2 - y1;
        double ex = px - x1;
        double ey = py - y1;

        double segLenSq = dx * dx + dy * dy;

        // A zero-length segment has no direction to project on, so the distance to its start is
        // used.
        if (segLenSq <= 0.0) {
            return distanceSq(px, py, x1, y1);
        }

        double t = (ex * dx + ey * dy) / segLenSq;
        if (t < 0.0) t = 0.0;
        else if (t > 1.0) t = 1.0;

        double cx = x1 + t * dx;
        double cy = y1 + t * dy;

        return distanceSq(px, py, cx, cy);
    }

    /**
     * Squared distance only; callers take the square root once at the end.
     */
    private static double distanceSq(
            double x1,
            double y1,
            double x2,
            double y2
    ) {

        double dx = x1 - x2;
        double dy = y1 - y2;

        return dx * dx + dy * dy;
    }

    /**
     * Humanizes an OSM tag value or key (e.g. {@code tactile_paving} to {@code Tactile Paving},
     * {@code primary} to {@code Primary}, {@code bus_stop} to {@code Bus Stop}).
     */
    public static String humanizeTagValue(String value) {
        // Null or empty input is returned as it is.
        if (value == null || value.isEmpty()) {
            return value;
        }

        String spaced = value.replace('_', ' ');
        // Runs of spaces split into parts, and each part gets an upper-case first letter with the
        // rest unchanged. A leading underscore gives an empty first part, so _foo becomes a
        // leading space and then Foo.
        String[] parts = spaced.split("\\s+");

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }

            String part = parts[i];
            if (part.isEmpty()) {
                continue;
            }

            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }

        return builder.toString();
    }

    /**
     * Humanizes an OSM tag key for display (e.g. {@code crossing:markings} to
     * {@code Crossing Markings}).
     */
    public static String humanizeTagKey(String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }

        // Colons become spaces before the value rules apply, so turn:lanes:forward becomes Turn
        // Lanes Forward.
        String spaced = key.replace(':', ' ').replace('_', ' ');
        return humanizeTagValue(spaced);
    }

    /**
     * Stop-sign detection plus the nearest give-way point around a location.
     */
    public static class RouteFeatures {

        /**
         * Shared result for no feature found: both flags false, a NaN position and an infinite
         * distance.
         */
        public static final RouteFeatures EMPTY =
                new RouteFeatures(false, false, Double.NaN, Double.NaN, Double.MAX_VALUE);

        public final boolean hasStopSign;
        public final boolean hasGiveWay;
        public final double giveWayLat;
        public final double giveWayLon;
        public final double giveWayDistanceMeters;

        public RouteFeatures(
                boolean hasStopSign,
                boolean hasGiveWay,
                double giveWayLat,
                double giveWayLon,
                double giveWayDistanceMeters
        ) {
            this.hasStopSign = hasStopSign;
            this.hasGiveWay = hasGiveWay;
            this.giveWayLat = giveWayLat;
            this.giveWayLon = giveWayLon;
            this.giveWayDistanceMeters = giveWayDistanceMeters;
        }

        /**
         * Empty means neither flag is set; the give-way fields are meaningless when hasGiveWay is
         * false.
         */
        public boolean isEmpty() {
            return !hasStopSign && !hasGiveWay;
        }
    }

    /**
     * Looks for stop and give-way nodes within {@code radiusMeters}. Returns
     * {@link RouteFeatures#EMPTY} when no reader covers the point or none is found.
     */
    public static RouteFeatures findRouteFeaturesNearby(
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double radiusMeters
    ) {
        return findRouteFeaturesNearby(null, mapFiles, latitude, longitude, radiusMeters);
    }

    /**
     * Pooled variant; returns EMPTY when no maps are given or no readers cover the point.
     */
    public static RouteFeatures findRouteFeaturesNearby(
            SafeMapFileReader.Pool pool,
            List<MapFileTileSource> mapFiles,
            double latitude,
            double longitude,
            double radiusMeters
    ) {
        if (mapFiles == null || mapFiles.isEmpty()) {
            return RouteFeatures.EMPTY;
        }

        List<SafeMapFileReader> readers = readersAt(pool, mapFiles, latitude, longitude);
        try {
            if (readers.isEmpty()) {
                return RouteFeatures.EMPTY;
            }
            return scanRouteFeatures(readers, latitude, longitude, radiusMeters);
        } finally {
            release(pool, readers);
        }
    }

    private static RouteFeatures scanRouteFeatures(
            List<SafeMapFileReader> readers,
            double latitude,
            double longitude,
            double radiusMeters
    ) {
        // Nodes are read at zoom 17, like the POI search, with a tile rectangle spanning the
        // radius.
        final long mapSize = MercatorProjection.getMapSize((byte) 17);

        double px = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double py = MercatorProjection.latitudeToPixelY(latitude, mapSize);
        double mpp = metersPerPixel(latitude, mapSize);
        double radiusPixels = Math.max(1.0, radiusMeters / mpp);

        int tileLeft = MercatorProjection.pixelXToTileX(px - radiusPixels, (byte) 17);
        int tileRight = MercatorProjection.pixelXToTileX(px + radiusPixels, (byte) 17);
        int tileTop = MercatorProjection.pixelYToTileY(py - radiusPixels, (byte) 17);
        int tileBottom = MercatorProjection.pixelYToTileY(py + radiusPixels, (byte) 17);

        Tile upperLeft = new Tile(tileLeft, tileTop, (byte) 17);
        Tile lowerRight = new Tile(tileRight, tileBottom, (byte) 17);

        GeoPoint q = new GeoPoint(latitude, longitude);
        boolean stopNearby = false;
        double giveWayLat = Double.NaN;
        double giveWayLon = Double.NaN;
        double giveWayDistance = Double.MAX_VALUE;

        for (SafeMapFileReader reader : readers) {
            if (reader == null) {
                continue;
            }
            BoundingBox bounds = reader.getBoundingBox();
            if (bounds == null || !bounds.contains(q)) {
                continue;
            }

            try {
                MapReadResult mapReadResult = reader.readMapData(upperLeft, lowerRight);
                if (mapReadResult == null || mapReadResult.pointOfInterests == null || mapReadResult.pointOfInterests.isEmpty()) {
                    continue;
                }

                for (PointOfInterest poi : mapReadResult.pointOfInterests) {
                    if (poi == null || poi.position == null || poi.tags == null) {
                        continue;
                    }

                    double distance = q.sphericalDistance(poi.position);
                    if (distance > radiusMeters) {
                        continue;
                    }

                    // Every highway tag of a node is checked: stop only sets a flag, while
                    // give_way keeps the position of the nearest such node seen across all
                    // readers.
                    for (Tag tag : poi.tags) {
                        if (tag == null || !"highway".equals(tag.key)) {
                            continue;
                        }
                        if ("stop".equals(tag.value)) {
                            stopNearby = true;
                        } else if ("give_way".equals(tag.value) && distance < giveWayDistance) {
                            giveWayDistance = distance;
                            giveWayLat = poi.position.getLatitude();
                            giveWayLon = poi.position.getLongitude();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.w(TAG, "Map read error (route features): " + ex.getMessage());
            }
        }

        // The presence of a give-way is derived from the latitude having been set, since it stays
        // NaN until a match.
        boolean hasGiveWay = !Double.isNaN(giveWayLat);
        if (!stopNearby && !hasGiveWay) {
            return RouteFeatures.EMPTY;
        }
        return new RouteFeatures(stopNearby, hasGiveWay, giveWayLat, giveWayLon, giveWayDistance);
    }

    /**
     * Internal result of the road search: trimmed tags, distance in metres to the chosen way, and
     * the bearing of its nearest segment (NaN when none).
     */
    private static class RoadResult {
        final Map<String, String> tags;
        final double distanceMeters;
        final double bearingDeg;

        RoadResult(
                Map<String, String> tags,
                double distanceMeters,
                double bearingDeg
        ) {
            this.tags = tags;
            this.distanceMeters = distanceMeters;
            this.bearingDeg = bearingDeg;
        }
    }

    /**
     * Internal result of the POI search: trimmed tags and spherical distance in metres.
     */
    private static class PoiResult {
        final Map<String, String> tags;
        final double distanceMeters;

        PoiResult(Map<String, String> tags, double distanceMeters) {
            this.tags = tags;
            this.distanceMeters = distanceMeters;
        }
    }

    /**
     * Immutable snapshot of road and POI data at one coordinate; the has flags are derived from
     * the tag maps at construction.
     */
    public static class PointData {
        public final double latitude;
        public final double longitude;

        public final Map<String, String> roadTags;
        public final double roadDistanceMeters;
        /**
         * True only for a non-null, non-empty tag map, so a road whose tags were all dropped by
         * trimming reads as no road.
         */
        public final boolean hasRoad;
        /** Bearing of the road segment closest to this point (CW from north); NaN if no road. */
        public final double closestWayBearingDeg;

        public final Map<String, String> poiTags;
        public final double poiDistanceMeters;
        public final boolean hasPoi;

        public PointData(
                double latitude,
                double longitude,
                Map<String, String> roadTags,
                double roadDistanceMeters,
                double closestWayBearingDeg,
                Map<String, String> poiTags,
                double poiDistanceMeters
        ) {
            this.latitude = latitude;
            this.longitude = longitude;

            this.roadTags = roadTags;
            this.roadDistanceMeters = roadDistanceMeters;
            this.hasRoad = roadTags != null && !roadTags.isEmpty();
            this.closestWayBearingDeg = closestWayBearingDeg;

            this.poiTags = poiTags;
            this.poiDistanceMeters = poiDistanceMeters;
            this.hasPoi = poiTags != null && !poiTags.isEmpty();
        }
    }
}
