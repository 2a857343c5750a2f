package com.renvaren.dmdplayground.osm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The improve mode's answers for part of a road: the way is cut at the ridden stretch, and its relations follow. */
public class SplitPlannerTest {

    private static final double DEG_PER_M = 1 / 111_320.0;

    /** Nodes 1..5 every 100 m going north, way 10 through them; way 9 ends at node 1, way 11 starts at node 5. */
    private final OsmStore store = new OsmStore();
    private final OsmStore.Way way;

    public SplitPlannerTest() {
        for (int i = 0; i < 5; i++) store.putNode(new OsmStore.Node(i + 1, 1, 46 + i * 100 * DEG_PER_M, 7, null));
        way = new OsmStore.Way(10, 3, new long[]{1, 2, 3, 4, 5}, Collections.singletonMap("highway", "track"));
        store.putWay(way);
    }

    private static double[] at(double metres) { return new double[]{46 + metres * DEG_PER_M, 7}; }

    @Test
    public void theRiddenStretchKeepsTheWayAndTheRestBecomeNewWaysInRelationOrder() {
        OsmStore.Relation route = new OsmStore.Relation(20, 1, Arrays.asList(
                new OsmStore.Member("way", 11, ""), new OsmStore.Member("way", 10, ""),
                new OsmStore.Member("way", 9, "")), Collections.singletonMap("type", "route"));
        Map<Long, long[]> neighbours = new HashMap<>();
        neighbours.put(11L, new long[]{5, 6});
        neighbours.put(9L, new long[]{0, 1});

        SplitPlanner.SplitPlan plan = SplitPlanner.plan(store, way, at(120), at(280),
                Collections.singletonList(route), neighbours);

        assertEquals(SplitPlanner.SplitMode.SPLIT, plan.mode);
        assertEquals(2, plan.nodes.size());
        assertArrayEquals(new long[]{-1, 3, -2}, plan.keptWay().nodeIds);
        assertEquals(10, plan.keptWay().id);
        assertArrayEquals(new long[]{1, 2, -1}, plan.segments.get(0).nodeIds);
        assertArrayEquals(new long[]{-2, 4, 5}, plan.segments.get(2).nodeIds);
        // The relation runs from way 11 (at node 5) backwards through the way, so the pieces go in reverse.
        List<OsmStore.Member> members = plan.relations.get(0).members;
        long[] refs = members.stream().mapToLong(m -> m.ref).toArray();
        assertArrayEquals(new long[]{11, plan.segments.get(2).id, 10, plan.segments.get(0).id, 9}, refs);
    }

    @Test
    public void aCutNearAVertexReusesItAndAStretchToTheEndCutsOnce() {
        SplitPlanner.SplitPlan plan = SplitPlanner.plan(store, way, at(198), at(395),
                Collections.emptyList(), Collections.emptyMap());

        assertEquals(SplitPlanner.SplitMode.SPLIT, plan.mode);
        assertEquals(0, plan.nodes.size());
        assertEquals(2, plan.segments.size());
        assertArrayEquals(new long[]{3, 4, 5}, plan.keptWay().nodeIds);
    }

    @Test
    public void theWholeWayRiddenNeedsNoSplitAndLoopsAndRestrictionsAreRefused() {
        assertEquals(SplitPlanner.SplitMode.WHOLE, SplitPlanner.plan(store, way, at(10), at(390),
                Collections.emptyList(), Collections.emptyMap()).mode);

        OsmStore.Relation restriction = new OsmStore.Relation(30, 1,
                Collections.singletonList(new OsmStore.Member("way", 10, "from")),
                Collections.singletonMap("type", "restriction"));
        assertEquals(SplitPlanner.SplitMode.REFUSE, SplitPlanner.plan(store, way, at(120), at(280),
                Collections.singletonList(restriction), Collections.emptyMap()).mode);

        OsmStore.Way loop = new OsmStore.Way(12, 1, new long[]{1, 2, 3, 1}, null);
        store.putWay(loop);
        assertEquals(SplitPlanner.SplitMode.REFUSE, SplitPlanner.plan(store, loop, at(120), at(180),
                Collections.emptyList(), Collections.emptyMap()).mode);
    }
}
