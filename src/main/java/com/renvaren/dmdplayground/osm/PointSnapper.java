/*
 * Decides how a surveyed gate or ford should be mapped against the ways and nodes held in an
 * OsmStore. snap screens the record and its matched way, then projects everything into a flat
 * metre plane centred on the survey point. It then reports an existing mapping, hands a nearby
 * crossing with a barrier or waterway way to buildFromObstacle, or, for gates only, places the
 * node on the nearest segment of the way. The helpers scan store.nodes and store.ways in full on
 * each call, so their cost grows with the size of the store.
 */
package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a gate or ford record into a snap result: a new point node on the
 * nearest OSM way, a tagged obstacle node where two ways cross, or a note.
 *
 * <p>Every requirement below must pass or it returns a {@link SnapResult} note
 * naming why it declined.
 */
public abstract class PointSnapper {

    /** Highway classes a gate or ford may be snapped onto. */
    public static final Set ROAD_HIGHWAYS = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            "track", "service", "unclassified", "residential", "living_street", "tertiary",
            "road", "path", "bridleway", "footway", "cycleway")));

    /**
     * Barrier values on a separate way that a gate may be placed on where that way crosses the
     * road; findNearestObstacle consults it only for gates.
     */
    public static final Set BARRIER_TAGS = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            "fence", "wall", "hedge")));
    /**
     * Waterway values whose crossing with the road can carry a ford; findNearestObstacle consults
     * it only for fords.
     */
    public static final Set WATERWAY_TAGS = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            "stream", "river", "brook", "ditch", "drain", "canal")));
    /** Barrier values that count as an existing gate. */
    public static final Set GATE_BARRIERS = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            "gate", "lift_gate", "swing_gate", "sliding_gate", "kissing_gate", "hampshire_gate",
            "wicket_gate", "chain", "entrance")));

    /** What the snapper decided. */
    public enum ResultKind {
        /**
         * A gate or ford is already mapped near the snap point, or the way itself carries a ford
         * tag.
         */
        ALREADY,
        /**
         * Declined; the reason token is in note.
         */
        NOTE,
        /**
         * An edit described by node, lat, lon and addTags.
         */
        ADD
    }

    /** Outcome of a snap attempt. */
    public static final class SnapResult {
        public final ResultKind kind;
        /** Short reason token, only meaningful when {@link #kind} is {@link ResultKind#NOTE}. */
        public final String note;
        /**
         * The matched way; null for the not_a_point and no_road notes, which are returned before a
         * way exists.
         */
        public final OsmStore.Way way;
        /** For {@link ResultKind#ADD}: an existing node to tag in place instead of creating one, or null to create a fresh node. */
        public final OsmStore.Node node;
        /**
         * NaN for NOTE and ALREADY; for ADD, rounded to seven decimal places by add.
         */
        public final double lat;
        public final double lon;
        /**
         * Maps each way that must gain the node to the index in its nodeIds where the node goes;
         * empty when an existing node is tagged without being inserted anywhere.
         */
        public final Map<OsmStore.Way, Integer> addTags;
        /**
         * For ADD from snap this is "map" in a road session or "stopped" otherwise; from
         * buildFromObstacle it is the crossed way's barrier or waterway value.
         */
        public final String action;
        /** The tag key for the node ("barrier" or "ford"). */
        public final String tagKey;
        /** The tag value written with {@link #tagKey}. */
        public final String tagValue;

        public SnapResult(ResultKind kind, String note, OsmStore.Way way, OsmStore.Node node, double lat, double lon, Map<OsmStore.Way, Integer> addTags, String action, String tagKey, String tagValue) {
            this.kind = kind;
            this.note = note;
            this.way = way;
            this.node = node;
            this.lat = lat;
            this.lon = lon;
            this.addTags = addTags;
            this.action = action;
            this.tagKey = tagKey;
            this.tagValue = tagValue;
        }

        public static SnapResult noteOnly(String note, OsmStore.Way way) {
            return new SnapResult(ResultKind.NOTE, note, way, null, Double.NaN, Double.NaN, Collections.EMPTY_MAP, null, null, null);
        }

        public static SnapResult alreadyPresent(OsmStore.Way way) {
            return new SnapResult(ResultKind.ALREADY, null, way, null, Double.NaN, Double.NaN, Collections.EMPTY_MAP, null, null, null);
        }
    }

    /**
     * keys is the pair from tagKeysFor: index 0 becomes tagKey and index 1 tagValue. Coordinates
     * are rounded here, so 51.123456789 is stored as 51.1234568.
     */
    public static SnapResult add(OsmStore.Way way, OsmStore.Node node, double lat, double lon, Map<OsmStore.Way, Integer> addTags, String action, String[] keys) {
        return new SnapResult(ResultKind.ADD, null, way, node, roundCoordinate(lat), roundCoordinate(lon), addTags, action, keys[0], keys[1]);
    }

    /**
     * Checks run in a fixed order and the first that fails decides the note, so a record failing
     * both the road_class and accuracy checks reports road_class.
     */
    public static SnapResult snap(OsmStore store, SurveyRecord record) {
        String issue = record.issue;
        if (!isGateOrFord(issue)) {
            return SnapResult.noteOnly("not_a_point", null);
        }
        boolean isGate = "gate".equals(issue);
        String[] keys = tagKeysFor(issue);

        OsmGeoMath.WayMatch match = OsmGeoMath.matchWay(store, record.latitude, record.longitude, record.bearingDeg, record.mapHighway);
        if (match == null) {
            return SnapResult.noteOnly("no_road", null);
        }
        OsmStore.Way way = match.way;
        if (match.ambiguous) {
            return SnapResult.noteOnly("ambiguous", way);
        }
        if (!ROAD_HIGHWAYS.contains(way.getTag("highway"))) {
            return SnapResult.noteOnly("road_class", way);
        }

        long[] wayNodeIds = way.nodeIds;
        // Rejects a way with fewer than two nodes, a closed ring whose first and last ids match,
        // or one tagged area=yes.
        if (wayNodeIds.length < 2 || wayNodeIds[0] == wayNodeIds[wayNodeIds.length - 1] || "yes".equals(way.getTag("area"))) {
            return SnapResult.noteOnly("area", way);
        }
        // Required because the later loops call store.nodes.get for each node id of the way and
        // read its coordinates.
        if (!store.hasAllNodes(way)) {
            return SnapResult.noteOnly("incomplete", way);
        }

        // The survey point sits at (0, 0) in this plane, which is why findNearestSegment is given
        // 0.0, 0.0.
        Projection proj = new Projection(record.latitude, record.longitude);
        NearestSegment nearest = findNearestSegment(proj, store, way, 0.0, 0.0);

        // A ford on a way already tagged as a ford is already mapped.
        if (!isGate && way.tags.containsKey("ford") && !"no".equals(way.getTag("ford"))) {
            return SnapResult.alreadyPresent(way);
        }

        // Already mapped when a matching gate or ford node lies near the snap point;
        // for a gate only gate-like barrier values count.
        double nearRadius = isGate ? 25.0 : 40.0;
        // Looks at every node in the store, not just the way's vertices, so an untagged-way gate
        // node nearby also counts.
        for (OsmStore.Node node : store.nodes.values()) {
            String value = node.tags.get(keys[0]);
            if (value == null || "no".equals(value)) continue;
            // For a gate, a node tagged barrier=fence is skipped here while barrier=gate matches;
            // for a ford any value except "no" matches.
            if (isGate && !GATE_BARRIERS.contains(value)) continue;
            if (proj.distanceMeters(node.lat, node.lon, nearest.projX, nearest.projY) <= nearRadius) {
                return SnapResult.alreadyPresent(way);
            }
        }

        // Where the way crosses a fence/wall/hedge or waterway mapped as its own way, edit at the crossing.
        Candidate obstacle = findNearestObstacle(proj, store, way, nearest, isGate);
        if (obstacle != null) {
            return buildFromObstacle(proj, store, way, obstacle, isGate, keys);
        }
        if (!isGate) {
            // A ford needs a waterway that crosses the way.
            return SnapResult.noteOnly("no_waterway", way);
        }

        // A road session skips the speed and distance checks; otherwise a speed of NaN or above 8
        // km/h is treated as moving.
        boolean driveMode = "road".equals(record.sessionType);
        boolean preciseFix = !Double.isNaN(record.speedKmh) && record.speedKmh <= 8.0;
        if (!driveMode && !preciseFix) {
            return SnapResult.noteOnly("moving", way);
        }
        if (!driveMode && match.distance > 12.0) {
            return SnapResult.noteOnly("off_road", way);
        }
        // Applies in every session; an unknown accuracy of NaN passes.
        if (!Double.isNaN(record.accuracyM) && record.accuracyM > 15.0) {
            return SnapResult.noteOnly("accuracy", way);
        }
        if (hasNearbyJunction(proj, store, way, nearest.projX, nearest.projY)) {
            return SnapResult.noteOnly("junction", way);
        }
        if (isBridgeOrTunnel(way)) {
            return SnapResult.noteOnly("bridge", way);
        }

        String fixLabel = driveMode ? "map" : "stopped";
        // Prefer an existing untagged vertex within 3 m that no other way uses.
        double bestDistance = 3.0;
        OsmStore.Node reuse = null;
        for (long nodeId : way.nodeIds) {
            OsmStore.Node node = store.nodes.get(nodeId);
            double d = proj.distanceMeters(node.lat, node.lon, nearest.projX, nearest.projY);
            // A count of exactly one means only this way uses the vertex.
            if (d <= bestDistance && node.tags.isEmpty() && findWaysUsingNode(store, nodeId).size() == 1) {
                bestDistance = d;
                reuse = node;
            }
        }
        if (reuse != null) {
            return add(way, reuse, reuse.lat, reuse.lon, Collections.EMPTY_MAP, fixLabel, keys);
        }

        // A new node dropped between two existing vertices.
        Map insert = new LinkedHashMap();
        // Inserts after the segment's start vertex: segment 2, between nodeIds[2] and nodeIds[3],
        // gives index 3.
        insert.put(way, nearest.segmentIndex + 1);
        // The projected point is converted back to degrees before add rounds it.
        return add(way, null, proj.yToLat(nearest.projY), proj.xToLon(nearest.projX), insert, fixLabel, keys);
    }

    /**
     * The candidate is either a node both ways already share (node set, segment indexes -1) or a
     * computed intersection (node null, both segment indexes set).
     */
    public static SnapResult buildFromObstacle(Projection proj, OsmStore store, OsmStore.Way way, Candidate candidate, boolean isGate, String[] keys) {
        // The crossed barrier or waterway value becomes the result's action.
        String barrierValue = candidate.way.getTag(isGate ? "barrier" : "waterway");
        if (!isGate) {
            // Refuse a ford if either way is bridged, tunnelled or on another layer.
            if (isBridgeOrTunnel(way) || candidate.way.tags.containsKey("tunnel") || isBridgeOrTunnel(candidate.way)) {
                return SnapResult.noteOnly("bridge", way);
            }
            // For example, a waterway tagged layer=-1 or a road tagged layer=1 refuses the ford.
            if (hasNonZeroLayer(way) || hasNonZeroLayer(candidate.way)) {
                return SnapResult.noteOnly("layer", way);
            }
        } else if (isBridgeOrTunnel(way)) {
            return SnapResult.noteOnly("bridge", way);
        }
        // Measured from the crossing point, not from the survey point.
        if (hasNearbyJunction(proj, store, way, candidate.x, candidate.y)) {
            return SnapResult.noteOnly("junction", way);
        }

        // Both ways already contain this node, so addTags stays empty; it must still be untagged.
        if (candidate.node != null) {
            if (!candidate.node.tags.isEmpty()) {
                return SnapResult.noteOnly("tagged_node", way);
            }
            return add(way, candidate.node, candidate.node.lat, candidate.node.lon, Collections.EMPTY_MAP, barrierValue, keys);
        }

        // A crossing: reuse a vertex within 1 m on either way where possible.
        OsmStore.Node wayNode = findNodeNear(proj, store, way, candidate.x, candidate.y);
        OsmStore.Node otherNode = findNodeNear(proj, store, candidate.way, candidate.x, candidate.y);
        Map addTags = new LinkedHashMap();
        // A vertex of the matched way near the crossing is reused by inserting it into the crossed
        // way after its segment start, provided it is untagged and belongs to only one way.
        if (wayNode != null) {
            if (!wayNode.tags.isEmpty() || findWaysUsingNode(store, wayNode.id).size() > 1) {
                return SnapResult.noteOnly("tagged_node", way);
            }
            addTags.put(candidate.way, candidate.otherSegment + 1);
            return add(way, wayNode, wayNode.lat, wayNode.lon, addTags, barrierValue, keys);
        }
        // Mirror case: a vertex of the crossed way is inserted into the matched way after the road
        // segment's start.
        if (otherNode != null) {
            if (!otherNode.tags.isEmpty() || findWaysUsingNode(store, otherNode.id).size() > 1) {
                return SnapResult.noteOnly("tagged_node", way);
            }
            addTags.put(way, candidate.segment + 1);
            return add(way, otherNode, otherNode.lat, otherNode.lon, addTags, barrierValue, keys);
        }

        // No shared node: add a crossing node to both ways.
        addTags.put(way, candidate.segment + 1);
        addTags.put(candidate.way, candidate.otherSegment + 1);
        return add(way, null, proj.yToLat(candidate.y), proj.xToLon(candidate.x), addTags, barrierValue, keys);
    }

    public static boolean isGateOrFord(String issue) {
        return "gate".equals(issue) || "ford".equals(issue);
    }

    /**
     * Any issue other than "gate" yields ford=yes; snap calls this only after isGateOrFord has
     * passed.
     */
    public static String[] tagKeysFor(String issue) {
        return "gate".equals(issue)
                ? new String[]{"barrier", "gate"}
                : new String[]{"ford", "yes"};
    }

    /** Rounds to seven decimal places. */
    public static double roundCoordinate(double value) {
        // Multiplying by 1E07 and rounding to a long keeps seven decimal places, roughly a
        // centimetre in latitude.
        return Math.round(value * 1E07) / 1E07;
    }

    /**
     * Only an absent tag or "no" counts as not bridged or tunnelled; "yes" or any other value
     * counts.
     */
    public static boolean isBridgeOrTunnel(OsmStore.Way way) {
        String bridge = way.getTag("bridge");
        String tunnel = way.getTag("tunnel");
        return (bridge != null && !"no".equals(bridge)) || (tunnel != null && !"no".equals(tunnel));
    }

    /**
     * Whitespace is trimmed first, so " 0" counts as layer 0 while "-1" or "1" counts as non-zero.
     */
    public static boolean hasNonZeroLayer(OsmStore.Way way) {
        String layer = way.getTag("layer");
        // Any explicit layer other than 0 counts.
        return layer != null && !"0".equals(layer.trim());
    }

    /**
     * True when a vertex of the way within 5 m of (x, y) is also used by another way carrying a
     * highway tag; shared vertices with non-highway ways such as fences are ignored.
     */
    public static boolean hasNearbyJunction(Projection proj, OsmStore store, OsmStore.Way way, double x, double y) {
        for (long nodeId : way.nodeIds) {
            OsmStore.Node node = store.nodes.get(nodeId);
            if (proj.distanceMeters(node.lat, node.lon, x, y) > 5.0) continue;
            for (OsmStore.Way other : findWaysUsingNode(store, nodeId)) {
                if (other.id != way.id && other.tags.containsKey("highway")) return true;
            }
        }
        return false;
    }

    /**
     * Considers two kinds of candidate per eligible way: vertices it already shares with the road,
     * and proper crossings of their segments. Only candidates within 20 m for gates or 40 m for
     * fords of the projected snap point are kept, and the nearest overall wins.
     */
    public static Candidate findNearestObstacle(Projection proj, OsmStore store, OsmStore.Way way, NearestSegment segment, boolean isGate) {
        double limit = isGate ? 20.0 : 40.0;
        Candidate best = null;
        for (OsmStore.Way other : store.ways.values()) {
            if (other.id == way.id) continue;
            String value = other.getTag(isGate ? "barrier" : "waterway");
            if (value == null) continue;
            if (isGate ? !BARRIER_TAGS.contains(value) : !WATERWAY_TAGS.contains(value)) continue;
            if (!store.hasAllNodes(other)) continue;

            // Rebuilt for each other way; it holds the road's node ids for the shared-vertex test.
            Set sharedNodeIds = new HashSet();
            for (long nodeId : way.nodeIds) sharedNodeIds.add(nodeId);
            for (long nodeId : other.nodeIds) {
                if (!sharedNodeIds.contains(nodeId)) continue;
                OsmStore.Node node = store.nodes.get(nodeId);
                double distance = proj.distanceMeters(node.lat, node.lon, segment.projX, segment.projY);
                if (distance > limit) continue;
                if (best == null || distance < best.distance) {
                    best = new Candidate();
                    best.way = other;
                    best.node = node;
                    best.x = proj.lonToX(node.lon);
                    best.y = proj.latToY(node.lat);
                    best.distance = distance;
                }
            }

            // Every road segment is tested against every segment of the other way, so cost is the
            // product of their segment counts.
            for (int i = 0; i + 1 < way.nodeIds.length; i++) {
                OsmStore.Node a1 = store.nodes.get(way.nodeIds[i]);
                OsmStore.Node a2 = store.nodes.get(way.nodeIds[i + 1]);
                double ax1 = proj.lonToX(a1.lon);
                double ay1 = proj.latToY(a1.lat);
                double ax2 = proj.lonToX(a2.lon);
                double ay2 = proj.latToY(a2.lat);
                for (int j = 0; j + 1 < other.nodeIds.length; j++) {
                    long onId = other.nodeIds[j];
                    // Segment pairs sharing an endpoint are skipped because that meeting point is
                    // already covered as a shared-vertex candidate.
                    if (onId == way.nodeIds[i] || onId == way.nodeIds[i + 1]
                            || other.nodeIds[j + 1] == way.nodeIds[i] || other.nodeIds[j + 1] == way.nodeIds[i + 1]) {
                        continue;
                    }
                    OsmStore.Node b1 = store.nodes.get(onId);
                    OsmStore.Node b2 = store.nodes.get(other.nodeIds[j + 1]);
                    double[] intersection = intersectSegments(ax1, ay1, ax2, ay2,
                            proj.lonToX(b1.lon), proj.latToY(b1.lat),
                            proj.lonToX(b2.lon), proj.latToY(b2.lat));
                    if (intersection == null) continue;

                    // Distance is measured in the projected plane from the intersection to the
                    // snap point.
                    double distance = Math.hypot(intersection[0] - segment.projX, intersection[1] - segment.projY);
                    if (distance > limit) continue;
                    if (best == null || distance < best.distance) {
                        best = new Candidate();
                        best.way = other;
                        best.x = intersection[0];
                        best.y = intersection[1];
                        best.segment = i;
                        best.otherSegment = j;
                        best.distance = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Solves a1 + t*u = b1 + s*v for the crossing of two segments, returning the point or null.
     * With a from (0,0) to (2,0) and b from (1,-1) to (1,1): cross = 4, t = 0.5, u = 0.5, giving
     * (1, 0). Parallel or collinear segments fail the 1e-9 cross test, and the inclusive 0..1
     * bounds let segments that only touch at an end count.
     */
    public static double[] intersectSegments(double ax1, double ay1, double ax2, double ay2, double bx1, double by1, double bx2, double by2) {
        double ux = ax2 - ax1;
        double uy = ay2 - ay1;
        double vx = bx2 - bx1;
        double vy = by2 - by1;
        double cross = ux * vy - uy * vx;
        if (Math.abs(cross) < 1e-9d) return null;
        double dx = bx1 - ax1;
        double dy = by1 - ay1;
        double t = (vy * dx - vx * dy) / cross;
        double u = (dx * uy - dy * ux) / cross;
        if (t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0) return null;
        return new double[]{ax1 + t * ux, ay1 + t * uy};
    }

    /**
     * Returns the first of the way's vertices within 1 m of (x, y), or null.
     */
    public static OsmStore.Node findNodeNear(Projection proj, OsmStore store, OsmStore.Way way, double x, double y) {
        for (long nodeId : way.nodeIds) {
            OsmStore.Node node = store.nodes.get(nodeId);
            if (proj.distanceMeters(node.lat, node.lon, x, y) <= 1.0d) return node;
        }
        return null;
    }

    /**
     * The break keeps each way listed once even when the node appears in it more than once, as in
     * a closed ring.
     */
    public static List<OsmStore.Way> findWaysUsingNode(OsmStore store, long nodeId) {
        List<OsmStore.Way> result = new ArrayList<>();
        for (OsmStore.Way way : store.ways.values()) {
            for (long id : way.nodeIds) {
                if (id == nodeId) {
                    result.add(way);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Clamps the projection parameter to 0..1 so the nearest point stays on the segment; a
     * zero-length segment uses its start vertex. With fewer than two nodes the result keeps
     * distance MAX_VALUE and segment index 0.
     */
    public static NearestSegment findNearestSegment(Projection proj, OsmStore store, OsmStore.Way way, double x, double y) {
        NearestSegment result = new NearestSegment();
        result.distance = Double.MAX_VALUE;
        for (int i = 0; i + 1 < way.nodeIds.length; i++) {
            OsmStore.Node a = store.nodes.get(way.nodeIds[i]);
            OsmStore.Node b = store.nodes.get(way.nodeIds[i + 1]);
            double ax = proj.lonToX(a.lon);
            double ay = proj.latToY(a.lat);
            double bx = proj.lonToX(b.lon);
            double by = proj.latToY(b.lat);
            double abx = bx - ax;
            double aby = by - ay;
            double denom = abx * abx + aby * aby;
            double t = 0.0;
            if (denom > 0.0) {
                t = ((x - ax) * abx + (y - ay) * aby) / denom;
                t = Math.max(0.0, Math.min(1.0, t));
            }
            double px = ax + t * abx;
            double py = ay + t * aby;
            double distance = Math.hypot(px - x, py - y);
            if (distance < result.distance) {
                result.distance = distance;
                result.segmentIndex = i;
                result.projX = px;
                result.projY = py;
            }
        }
        return result;
    }

    /** Local projection around a survey origin, in metres. */
    public static final class Projection {
        public final double originLat;
        public final double originLon;
        public final double cosOriginLat;

        public Projection(double originLat, double originLon) {
            this.originLat = originLat;
            this.originLon = originLon;
            this.cosOriginLat = Math.cos(Math.toRadians(originLat));
        }

        public double lonToX(double lon) {
            return (lon - originLon) * cosOriginLat * 111320.0;
        }

        public double latToY(double lat) {
            return (lat - originLat) * 111320.0;
        }

        public double xToLon(double x) {
            return originLon + x / (cosOriginLat * 111320.0);
        }

        public double yToLat(double y) {
            return originLat + y / 111320.0;
        }

        /**
         * Mixes units on purpose: the first point is given in degrees and projected, the second is
         * already in plane metres.
         */
        public double distanceMeters(double lat, double lon, double x, double y) {
            return Math.hypot(lonToX(lon) - x, latToY(lat) - y);
        }
    }

    /**
     * Nearest point on a way: the start index of its segment, the projected coordinates and the
     * distance to the query point.
     */
    public static final class NearestSegment {
        public int segmentIndex;
        public double projX;
        public double projY;
        public double distance;
    }

    /**
     * Distance is in plane metres from the snap point; node stays null for an intersection and the
     * segment indexes stay -1 for a shared vertex.
     */
    public static final class Candidate {
        public OsmStore.Way way;
        public OsmStore.Node node;
        public double x;
        public double y;
        public int segment = -1;
        public int otherSegment = -1;
        public double distance;
    }
}
