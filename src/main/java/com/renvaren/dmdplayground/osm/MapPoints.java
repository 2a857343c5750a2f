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
 * Decide and plan one map point ({@code barrier=gate} or {@code ford=yes}) for an improve-the-map
 * fix, against downloaded OSM data. Pure and offline: no I/O happens here.
 *
 * <p>A gate is preferably placed where the road meets a fence/wall/hedge line; a ford only where
 * the way crosses a waterway. Both stay on the way rather than dangling mid-field.
 */
public final class MapPoints {
    /** What a reading should become. */
    public enum Kind {
        /** Something is already mapped there. */
        ALREADY,
        /** Needs placing by hand: leave a note instead. */
        NOTE,
        /** Add the point. */
        ADD
    }

    /** Offline decision + edit plan for one fix. */
    public static final class Plan {
        public final Kind kind;
        /** Why we are noting, for the note/log text (ambiguous, junction, off_road, …). */
        public final String why;
        /** The way the point lies on, when known. */
        public final OsmData.Way road;
        /** An existing node to tag, or null. */
        public final OsmData.Node node;
        /** Position of the point (the existing node's, or a fresh node's). */
        public final double lat;
        public final double lon;
        /** Way → index at which the node is to be inserted into it. */
        public final Map<OsmData.Way, Integer> joins;
        /** ADD: how the spot was found ("map", "stopped", or the crossed line's tag value). */
        public final String how;
        /** ADD: the tag to set, e.g. {@code barrier}=gate / {@code ford}=yes. */
        public final String key;
        public final String value;

        private Plan(Kind kind, String why, OsmData.Way road, OsmData.Node node,
                     double lat, double lon, Map<OsmData.Way, Integer> joins,
                     String how, String key, String value) {
            this.kind = kind;
            this.why = why;
            this.road = road;
            this.node = node;
            this.lat = lat;
            this.lon = lon;
            this.joins = joins;
            this.how = how;
            this.key = key;
            this.value = value;
        }

        static Plan note(String why, OsmData.Way road) {
            return new Plan(Kind.NOTE, why, road, null, Double.NaN, Double.NaN,
                    Collections.emptyMap(), null, null, null);
        }

        static Plan already(OsmData.Way road) {
            return new Plan(Kind.ALREADY, null, road, null, Double.NaN, Double.NaN,
                    Collections.emptyMap(), null, null, null);
        }
    }

    // Reading filter
    /** Readings with a worse accuracy than this are not trusted. */
    static final double MAX_ACCURACY_M = 15;
    /** km/h at or under which the phone counts as standing. */
    static final double STOPPED_KMH = 8;
    /** Max metres from the matched way when stopped. */
    static final double STOPPED_ON_ROAD_M = 12;

    // Crossings and existing points
    /** Max metres from the spot to a waterway crossing. */
    static final double FORD_CROSSING_M = 40;
    /** An existing ford within this distance counts as already mapped. */
    static final double FORD_ALREADY_M = 40;
    /** Max metres from the spot to a fence/wall/hedge crossing. */
    static final double GATE_CROSSING_M = 20;
    /** An existing gate-like barrier within this distance counts as already mapped. */
    static final double GATE_ALREADY_M = 25;
    /** A crossing this close to an existing node reuses that node. */
    static final double SNAP_NODE_M = 1;

    // Shape
    /** Refuse when another highway shares a node this close to the spot. */
    static final double JUNCTION_CLEAR_M = 5;
    /** Bare road node this close to the spot is reused, else a new node is inserted. */
    static final double REUSE_NODE_M = 3;

    /** Physical way worth putting a gate or ford on. */
    static final Set<String> ROADS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "track", "service", "unclassified", "residential", "living_street", "tertiary",
            "road", "path", "bridleway", "footway", "cycleway")));

    /** Lines fencing a field: the gate belongs where the road meets these. */
    static final Set<String> GATE_LINES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "fence", "wall", "hedge")));

    /** Waterways a ford belongs on. */
    static final Set<String> WATERWAYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "stream", "river", "brook", "ditch", "drain", "canal")));

    /** barrier values that count as an existing gate. */
    static final Set<String> GATE_LIKE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "gate", "lift_gate", "swing_gate", "sliding_gate", "kissing_gate", "hampshire_gate",
            "wicket_gate", "chain", "entrance")));

    public static final String GATE = "gate";
    public static final String FORD = "ford";

    /** Point-shaped tags this app can write. */
    public static boolean isPointReport(String mapTag) {
        return GATE.equals(mapTag) || FORD.equals(mapTag);
    }

    /** key/value a point report becomes on the map. */
    static String[] tagFor(String mapTag) {
        return GATE.equals(mapTag)
                ? new String[] {"barrier", "gate"}
                : new String[] {"ford", "yes"};
    }

    private MapPoints() {
        // static decisions only
    }

    /**
     * Decide what one fix should become. Pure: no I/O, same inputs give the same plan.
     */
    public static Plan plan(OsmData data, ImproveFix fix) {
        // Any value other than "gate" is planned as a ford, so non-point tags are turned into a
        // note here, before any matching work.
        String mapTag = fix.value;
        if (!isPointReport(mapTag)) {
            return Plan.note("not_a_point", null);
        }
        boolean isGate = GATE.equals(mapTag);
        String[] tag = tagFor(mapTag);
        String key = tag[0];

        OsmWayMatcher.Match match = OsmWayMatcher.match(data, fix.lat, fix.lon,
                fix.bearingDeg, fix.mapHighway);
        if (match == null) {
            return Plan.note("no_road", null);
        }
        OsmData.Way road = match.way;
        if (match.ambiguous) {
            return Plan.note("ambiguous", road);
        }
        if (!ROADS.contains(road.tag("highway"))) {
            return Plan.note("road_class", road);
        }
        // A way whose first and last node are the same is closed, so it is treated like an area;
        // with fewer than two nodes it has no segment to project onto.
        if (road.nodeIds.length < 2
                || road.nodeIds[0] == road.nodeIds[road.nodeIds.length - 1]
                || "yes".equals(road.tag("area"))) {
            return Plan.note("area", road);
        }
        if (!data.isComplete(road)) {
            return Plan.note("incomplete", road);
        }

        Frame f = new Frame(fix.lat, fix.lon);
        // The frame's origin is the fix itself, so (0, 0) is the reading and the spot is the
        // nearest point on the road to it.
        Spot spot = project(f, data, road, 0, 0);

        // Already done: never add a duplicate.
        if (!isGate && road.tags.containsKey("ford") && !"no".equals(road.tag("ford"))) {
            return Plan.already(road);
        }
        // A matching point already mapped near the spot.
        double alreadyRange = isGate ? GATE_ALREADY_M : FORD_ALREADY_M;
        // Scans every downloaded node, not just the road's, and measures from the snapped spot
        // rather than from the raw reading.
        for (OsmData.Node n : data.nodes.values()) {
            String v = n.tags.get(key);
            if (v == null || "no".equals(v)) {
                continue;
            }
            // For gates only the listed barrier values count; for fords any ford value except "no"
            // does.
            if (isGate && !GATE_LIKE.contains(v)) {
                continue;
            }
            if (f.dist(n.lat, n.lon, spot.x, spot.y) <= alreadyRange) {
                return Plan.already(road);
            }
        }

        Crossing crossing = nearestCrossing(f, data, road, spot, isGate);
        if (crossing != null) {
            return planCrossing(f, data, road, crossing, isGate, tag);
        }
        if (!isGate) {
            return Plan.note("no_waterway", road);
        }

        // A gate without a fence line: only from a map report, or a standing reading close to the way.
        boolean onRoad = "road".equals(fix.source);
        // An unknown (NaN) speed never counts as standing.
        boolean stopped = !Double.isNaN(fix.speedKmh) && fix.speedKmh <= STOPPED_KMH;
        if (!onRoad && !stopped) {
            return Plan.note("moving", road);
        }
        // Map reports skip the distance check; only standing readings must lie within
        // STOPPED_ON_ROAD_M of the matched way.
        if (!onRoad && match.distanceM > STOPPED_ON_ROAD_M) {
            return Plan.note("off_road", road);
        }
        // An unknown (NaN) accuracy is let through.
        if (!Double.isNaN(fix.accuracyM) && fix.accuracyM > MAX_ACCURACY_M) {
            return Plan.note("accuracy", road);
        }
        if (nearJunction(f, data, road, spot.x, spot.y)) {
            return Plan.note("junction", road);
        }
        // No gate on a bridge or in a tunnel.
        if (bridgeOrTunnel(road)) {
            return Plan.note("bridge", road);
        }
        String how = onRoad ? "map" : "stopped";
        // Prefer tagging a bare node only this road uses over inserting a new one.
        OsmData.Node bare = null;
        // Starting at REUSE_NODE_M limits candidates to 3 m; lowering it on each hit keeps the
        // closest bare node.
        double bareD = REUSE_NODE_M;
        for (long id : road.nodeIds) {
            OsmData.Node n = data.nodes.get(id);
            double d = f.dist(n.lat, n.lon, spot.x, spot.y);
            // Tagging a node that another way also uses would put the gate on that way too, so
            // only untagged nodes used by this road alone qualify.
            if (d <= bareD && n.tags.isEmpty() && waysOf(data, id).size() == 1) {
                bareD = d;
                bare = n;
            }
        }
        if (bare != null) {
            return add(road, bare, bare.lat, bare.lon, Collections.emptyMap(), how, tag);
        }
        Map<OsmData.Way, Integer> solo = new LinkedHashMap<>();
        // The node goes between the segment's two ends; for example, a spot on segment 2
        // (nodeIds[2] to nodeIds[3]) is inserted at index 3.
        solo.put(road, spot.segment + 1);
        return add(road, null, f.lat(spot.y), f.lon(spot.x), solo, how, tag);
    }

    // Where road and line cross
    /**
     * Nearest crossing of the road with a waterway (ford) or fence/wall/hedge (gate):
     * <ul>
     *   <li>a node the two ways share, or
     *   <li>a geometric intersection of a road segment and a segment of the other way.
     * </ul>
     */
    private static Crossing nearestCrossing(Frame f, OsmData data, OsmData.Way road,
                                            Spot spot, boolean gate) {
        double maxM = gate ? GATE_CROSSING_M : FORD_CROSSING_M;
        Crossing best = null;
        // Only fence/wall/hedge lines (gate) or the listed waterways (ford) that are fully
        // downloaded are considered.
        for (OsmData.Way other : data.ways.values()) {
            if (other.id == road.id) {
                continue;
            }
            String wanted = other.tag(gate ? "barrier" : "waterway");
            if (wanted == null || !(gate ? GATE_LINES : WATERWAYS).contains(wanted)) {
                continue;
            }
            if (!data.isComplete(other)) {
                continue;
            }
            Set<Long> sharedIds = new HashSet<>();
            for (long id : road.nodeIds) {
                sharedIds.add(id);
            }
            for (long id : other.nodeIds) {
                if (!sharedIds.contains(id)) {
                    continue;
                }
                OsmData.Node n = data.nodes.get(id);
                double d = f.dist(n.lat, n.lon, spot.x, spot.y);
                // Within maxM, a strictly closer candidate replaces the current best, so ties keep
                // the first one found.
                if (d <= maxM && (best == null || d < best.distM)) {
                    best = new Crossing();
                    best.other = other;
                    best.shared = n;
                    best.x = f.x(n.lon);
                    best.y = f.y(n.lat);
                    best.distM = d;
                }
            }
            for (int s = 0; s + 1 < road.nodeIds.length; s++) {
                OsmData.Node ra = data.nodes.get(road.nodeIds[s]);
                OsmData.Node rb = data.nodes.get(road.nodeIds[s + 1]);
                double ax = f.x(ra.lon);
                double ay = f.y(ra.lat);
                double bx = f.x(rb.lon);
                double by = f.y(rb.lat);
                for (int t = 0; t + 1 < other.nodeIds.length; t++) {
                    // Segment pairs touching a shared node would report that corner as a hit; such
                    // nodes are already covered by the shared-node loop above.
                    if (other.nodeIds[t] == road.nodeIds[s]
                            || other.nodeIds[t] == road.nodeIds[s + 1]
                            || other.nodeIds[t + 1] == road.nodeIds[s]
                            || other.nodeIds[t + 1] == road.nodeIds[s + 1]) {
                        continue; // shared corner handled above
                    }
                    OsmData.Node oa = data.nodes.get(other.nodeIds[t]);
                    OsmData.Node ob = data.nodes.get(other.nodeIds[t + 1]);
                    double[] hit = intersect(ax, ay, bx, by,
                            f.x(oa.lon), f.y(oa.lat), f.x(ob.lon), f.y(ob.lat));
                    if (hit == null) {
                        continue;
                    }
                    // The hit is already in local metres, so its distance needs no conversion.
                    double d = Math.hypot(hit[0] - spot.x, hit[1] - spot.y);
                    if (d <= maxM && (best == null || d < best.distM)) {
                        best = new Crossing();
                        best.other = other;
                        best.x = hit[0];
                        best.y = hit[1];
                        best.roadSegment = s;
                        best.otherSegment = t;
                        best.distM = d;
                    }
                }
            }
        }
        return best;
    }

    // Turn a crossing into an edit
    private static Plan planCrossing(Frame f, OsmData data, OsmData.Way road, Crossing c,
                                     boolean gate, String[] tag) {
        // The crossed line's own tag value, e.g. "fence" or "stream", becomes the plan's how.
        String wantedProfile = c.other.tag(gate ? "barrier" : "waterway");
        if (!gate) {
            // A ford is refused when either way is a bridge or tunnel, or when the waterway
            // carries any tunnel key at all.
            if (bridgeOrTunnel(road) || c.other.tags.containsKey("tunnel") || bridgeOrTunnel(c.other)) {
                return Plan.note("bridge", road);
            }
            // Ways on different layers cross only on the plane, not in reality.
            if (layered(road) || layered(c.other)) {
                return Plan.note("layer", road);
            }
        } else if (bridgeOrTunnel(road)) {
            return Plan.note("bridge", road);
        }
        if (nearJunction(f, data, road, c.x, c.y)) {
            return Plan.note("junction", road);
        }
        if (c.shared != null) {
            // The two ways already meet there: use that node, unless it already carries tags.
            if (!c.shared.tags.isEmpty()) {
                return Plan.note("tagged_node", road);
            }
            return add(road, c.shared, c.shared.lat, c.shared.lon,
                    Collections.emptyMap(), wantedProfile, tag);
        }

        // Each lookup takes the first node of that way within SNAP_NODE_M, not necessarily the
        // nearest.
        OsmData.Node ourNode = nodeAt(f, data, road, c.x, c.y);
        OsmData.Node theirNode = nodeAt(f, data, c.other, c.x, c.y);
        Map<OsmData.Way, Integer> joins = new LinkedHashMap<>();
        if (ourNode != null) {
            if (!ourNode.tags.isEmpty() || waysOf(data, ourNode.id).size() > 1) {
                return Plan.note("tagged_node", road); // never fight a junction tag
            }
            // Our road already has the node, so only the crossed way needs it inserted, after its
            // hit segment's start.
            joins.put(c.other, c.otherSegment + 1);
            return add(road, ourNode, ourNode.lat, ourNode.lon, joins, wantedProfile, tag);
        }
        if (theirNode != null) {
            if (!theirNode.tags.isEmpty() || waysOf(data, theirNode.id).size() > 1) {
                return Plan.note("tagged_node", road);
            }
            // The crossed way already has the node, so it is inserted into the road instead.
            joins.put(road, c.roadSegment + 1);
            return add(road, theirNode, theirNode.lat, theirNode.lon, joins, wantedProfile, tag);
        }
        // Genuine mid-segment hit on both: insert a new node into both ways there.
        joins.put(road, c.roadSegment + 1);
        joins.put(c.other, c.otherSegment + 1);
        return add(road, null, f.lat(c.y), f.lon(c.x), joins, wantedProfile, tag);
    }

    private static Plan add(OsmData.Way road, OsmData.Node tagNode, double lat, double lon,
                            Map<OsmData.Way, Integer> joins, String how, String[] tag) {
        // Rounding to 7 decimals matches OSM coordinate precision; 51.123456789 becomes
        // 51.1234568.
        return new Plan(Kind.ADD, null, road, tagNode, round7(lat), round7(lon),
                joins, how, tag[0], tag[1]);
    }

    /**
     * Returns the first node within SNAP_NODE_M in way order, or null when none is that close.
     */
    private static OsmData.Node nodeAt(Frame f, OsmData data, OsmData.Way way, double x, double y) {
        for (long id : way.nodeIds) {
            OsmData.Node n = data.nodes.get(id);
            if (f.dist(n.lat, n.lon, x, y) <= SNAP_NODE_M) {
                return n;
            }
        }
        return null;
    }

    private static boolean bridgeOrTunnel(OsmData.Way way) {
        String b = way.tag("bridge");
        String t = way.tag("tunnel");
        // Any value other than "no" counts, e.g. bridge=viaduct or tunnel=culvert.
        return (b != null && !"no".equals(b)) || (t != null && !"no".equals(t));
    }

    /** True when the way has a {@code layer} other than 0. */
    private static boolean layered(OsmData.Way way) {
        String layer = way.tag("layer");
        // Only "0", after trimming, counts as ground level; a missing tag does too.
        return layer != null && !"0".equals(layer.trim());
    }

    /**
     * True if a node of our way within {@link #JUNCTION_CLEAR_M} of the point is shared with
     * another highway way.
     */
    private static boolean nearJunction(Frame f, OsmData data, OsmData.Way way, double x, double y) {
        // Only this way's nodes within JUNCTION_CLEAR_M are checked; a shared node with a
        // non-highway way, such as a fence, is no junction.
        for (long id : way.nodeIds) {
            OsmData.Node n = data.nodes.get(id);
            if (f.dist(n.lat, n.lon, x, y) > JUNCTION_CLEAR_M) {
                continue;
            }
            for (OsmData.Way other : waysOf(data, id)) {
                if (other.id != way.id && other.tags.containsKey("highway")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every downloaded way using a node. */
    static List<OsmData.Way> waysOf(OsmData data, long nodeId) {
        List<OsmData.Way> out = new ArrayList<>();
        for (OsmData.Way w : data.ways.values()) {
            for (long id : w.nodeIds) {
                if (id == nodeId) {
                    out.add(w);
                    break;
                }
            }
        }
        return out;
    }

    // Projection onto / intersection of planar polylines
    private static final double M_PER_DEG_LAT = 111_320.0;

    /** Local equirectangular metres — plenty at field scale. */
    private static final class Frame {
        final double lat0;
        final double lon0;
        final double cos;

        Frame(double lat0, double lon0) {
            this.lat0 = lat0;
            this.lon0 = lon0;
            // East-west degrees shrink with latitude; at 60° cos is 0.5, so one degree of
            // longitude is about 55,660 m.
            this.cos = Math.cos(Math.toRadians(lat0));
        }

        double x(double lon) { return (lon - lon0) * cos * M_PER_DEG_LAT; }
        double y(double lat) { return (lat - lat0) * M_PER_DEG_LAT; }
        /**
         * lat and lon invert y and x, so a planar spot can be turned back into degrees.
         */
        double lat(double y) { return lat0 + y / M_PER_DEG_LAT; }
        double lon(double x) { return lon0 + x / (cos * M_PER_DEG_LAT); }
        double dist(double lat, double lon, double px, double py) {
            return Math.hypot(x(lon) - px, y(lat) - py);
        }
    }

    private static final class Spot {
        double distM;
        int segment;
        double x;
        double y;
    }

    /** Closest point on the way to a position, in local planar metres. */
    private static Spot project(Frame f, OsmData data, OsmData.Way way, double px, double py) {
        Spot best = new Spot();
        // Starts above any real distance so the first segment always wins; a way without segments
        // would leave segment 0 at (0, 0).
        best.distM = Double.MAX_VALUE;
        for (int i = 0; i + 1 < way.nodeIds.length; i++) {
            OsmData.Node a = data.nodes.get(way.nodeIds[i]);
            OsmData.Node b = data.nodes.get(way.nodeIds[i + 1]);
            double ax = f.x(a.lon);
            double ay = f.y(a.lat);
            double bx = f.x(b.lon);
            double by = f.y(b.lat);
            double dx = bx - ax;
            double dy = by - ay;
            double len2 = dx * dx + dy * dy;
            // t is clamped to [0, 1] so the point stays on the segment; a zero-length segment
            // yields its start node.
            double t = len2 > 0 ? Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2)) : 0;
            double cx = ax + t * dx;
            double cy = ay + t * dy;
            double d = Math.hypot(cx - px, cy - py);
            // Strictly smaller: on ties the earlier segment is kept.
            if (d < best.distM) {
                best.distM = d;
                best.segment = i;
                best.x = cx;
                best.y = cy;
            }
        }
        return best;
    }

    /** Proper intersection of two segments in local planar metres, or null. */
    static double[] intersect(double ax, double ay, double bx, double by,
                              double cx, double cy, double dx, double dy) {
        double rx = bx - ax;
        double ry = by - ay;
        double sx = dx - cx;
        double sy = dy - cy;
        // The cross product of the two directions; near zero the segments are treated as parallel,
        // so overlapping collinear segments never report a hit.
        double denom = rx * sy - ry * sx;
        if (Math.abs(denom) < 1e-9) {
            return null; // parallel or collinear
        }
        double qx = cx - ax;
        double qy = cy - ay;
        double t = (qx * sy - qy * sx) / denom;
        double u = (qx * ry - qy * rx) / denom;
        // t runs along the first segment and u along the second; the inclusive bounds let touching
        // endpoints count as a hit.
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new double[] {ax + t * rx, ay + t * ry};
    }

    private static double round7(double degrees) {
        return Math.round(degrees * 1e7) / 1e7;
    }
}
