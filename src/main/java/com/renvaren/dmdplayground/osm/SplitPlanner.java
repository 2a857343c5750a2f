package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plans the split of a way so that only its ridden stretch gets the rider's answers: the way is cut
 * where the stretch begins and ends (at a vertex within SNAP_M, else at a new node), the ridden
 * piece keeps the way's id and the other pieces become new ways, and every relation holding the
 * way gets the pieces in its place, in the order the relation runs.
 */
public final class SplitPlanner {

    /** A cut this close to a vertex reuses the vertex. */
    static final double SNAP_M = 5.0;
    /** A stretch ending this close to the way's end reaches the end. */
    static final double END_M = 20.0;

    public enum SplitMode { WHOLE, SPLIT, REFUSE }

    public static final class SplitPlan {
        public final SplitMode mode;
        /** The pieces in the way's order: the ridden one keeps the way's id, new ones have ids below 0. */
        public final List<OsmStore.Way> segments;
        /** Nodes created at the cuts (ids below 0). */
        public final List<OsmStore.Node> nodes;
        /** The relations holding the way, with the pieces in its place. */
        public final List<OsmStore.Relation> relations;
        private final long keptId;

        SplitPlan(SplitMode mode, List<OsmStore.Way> segments, List<OsmStore.Node> nodes,
                List<OsmStore.Relation> relations, long keptId) {
            this.mode = mode;
            this.segments = segments;
            this.nodes = nodes;
            this.relations = relations;
            this.keptId = keptId;
        }

        static SplitPlan of(SplitMode mode) {
            return new SplitPlan(mode, Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), 0L);
        }

        /** The ridden piece. */
        public OsmStore.Way keptWay() {
            for (OsmStore.Way w : segments) if (w.id == keptId) return w;
            return null;
        }
    }

    private SplitPlanner() {}

    public static SplitPlan plan(OsmStore area, OsmStore.Way way, double[] fromPoint, double[] toPoint,
            Collection<OsmStore.Relation> relations, Map<Long, long[]> neighbourNodes) {
        long[] ids = way.nodeIds;
        List<double[]> geometry = area.nodeCoords(way);
        // A closed way, a way with unloaded nodes and a way a turn restriction names are not split.
        if (ids.length < 2 || ids[0] == ids[ids.length - 1] || geometry.size() != ids.length) {
            return SplitPlan.of(SplitMode.REFUSE);
        }
        for (OsmStore.Relation r : relations) {
            if ("restriction".equals(r.tags.get("type"))) return SplitPlan.of(SplitMode.REFUSE);
        }
        double length = 0;
        double[] along = new double[ids.length];
        for (int i = 1; i < ids.length; i++) {
            double[] a = geometry.get(i - 1);
            double[] b = geometry.get(i);
            length += OsmGeoMath.distanceMeters(a[0], a[1], b[0], b[1]);
            along[i] = length;
        }
        double from = OsmGeoMath.projectOntoPolyline(geometry, fromPoint[0], fromPoint[1]).alongRoute;
        double to = OsmGeoMath.projectOntoPolyline(geometry, toPoint[0], toPoint[1]).alongRoute;
        if (from > to) { double t = from; from = to; to = t; }
        boolean cutStart = from > END_M;
        boolean cutEnd = to < length - END_M;
        if (!cutStart && !cutEnd) return SplitPlan.of(SplitMode.WHOLE);
        if (to - from < END_M) return SplitPlan.of(SplitMode.REFUSE);

        // The vertex list with the cut nodes in place, and the indices of the cuts in it.
        List<Long> vertices = new ArrayList<>();
        for (long id : ids) vertices.add(id);
        List<OsmStore.Node> created = new ArrayList<>();
        int[] cuts = new int[2];
        // Original vertices from this index on moved one place up when the first cut added a node.
        int insertedAt = Integer.MAX_VALUE;
        double[] cutAt = {cutStart ? from : -1, cutEnd ? to : -1};
        for (int c = 0; c < 2; c++) {
            if (cutAt[c] < 0) { cuts[c] = c == 0 ? 0 : vertices.size() - 1; continue; }
            int seg = 1;
            while (seg < ids.length - 1 && along[seg] < cutAt[c]) seg++;
            if (cutAt[c] - along[seg - 1] <= SNAP_M) {
                cuts[c] = seg - 1 + (seg - 1 >= insertedAt ? 1 : 0);
            } else if (along[seg] - cutAt[c] <= SNAP_M) {
                cuts[c] = seg + (seg >= insertedAt ? 1 : 0);
            } else {
                double[] p = OsmGeoMath.pointAtDistance(geometry, cutAt[c]);
                OsmStore.Node node = new OsmStore.Node(-(created.size() + 1), 0,
                        EditDecider.roundCoordinate(p[0]), EditDecider.roundCoordinate(p[1]), null);
                created.add(node);
                int at = seg + (seg >= insertedAt ? 1 : 0);
                vertices.add(at, node.id);
                cuts[c] = at;
                insertedAt = seg;
            }
        }
        if (cuts[0] >= cuts[1]) return SplitPlan.of(SplitMode.REFUSE);

        List<OsmStore.Way> pieces = new ArrayList<>();
        long newId = -1;
        if (cuts[0] > 0) pieces.add(piece(newId--, way, vertices, 0, cuts[0]));
        pieces.add(piece(way.id, way, vertices, cuts[0], cuts[1]));
        if (cuts[1] < vertices.size() - 1) pieces.add(piece(newId, way, vertices, cuts[1], vertices.size() - 1));

        List<OsmStore.Relation> changed = new ArrayList<>();
        for (OsmStore.Relation r : relations) {
            List<OsmStore.Member> members = new ArrayList<>();
            boolean touched = false;
            for (int i = 0; i < r.members.size(); i++) {
                OsmStore.Member m = r.members.get(i);
                if (!"way".equals(m.type) || m.ref != way.id) { members.add(m); continue; }
                touched = true;
                List<OsmStore.Way> ordered = new ArrayList<>(pieces);
                if (runsBackwards(r.members, i, ids, neighbourNodes)) Collections.reverse(ordered);
                for (OsmStore.Way p : ordered) members.add(new OsmStore.Member("way", p.id, m.role));
            }
            if (touched) changed.add(new OsmStore.Relation(r.id, r.version, members, r.tags));
        }
        return new SplitPlan(SplitMode.SPLIT, pieces, created, changed, way.id);
    }

    private static OsmStore.Way piece(long id, OsmStore.Way way, List<Long> vertices, int first, int last) {
        long[] ids = new long[last - first + 1];
        for (int i = first; i <= last; i++) ids[i - first] = vertices.get(i);
        return new OsmStore.Way(id, id == way.id ? way.version : 0, ids, new LinkedHashMap<>(way.tags));
    }

    /** True when the member before the way joins its last node, or the member after it its first. */
    private static boolean runsBackwards(List<OsmStore.Member> members, int index, long[] ids,
            Map<Long, long[]> neighbourNodes) {
        long first = ids[0];
        long last = ids[ids.length - 1];
        long[] before = index > 0 ? neighbourNodes.get(members.get(index - 1).ref) : null;
        if (before != null) return touches(before, last) && !touches(before, first);
        long[] after = index + 1 < members.size() ? neighbourNodes.get(members.get(index + 1).ref) : null;
        return after != null && touches(after, first) && !touches(after, last);
    }

    private static boolean touches(long[] nodeIds, long node) {
        return nodeIds.length > 0 && (nodeIds[0] == node || nodeIds[nodeIds.length - 1] == node);
    }
}
