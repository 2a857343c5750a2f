package com.renvaren.dmdplayground.planner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reorder the stops of a planned route. */
@RunWith(RobolectricTestRunner.class)
public class RouteOptimizerTest {

    private static List<double[]> stops(double... lons) {
        List<double[]> points = new ArrayList<>();
        for (double lon : lons) points.add(new double[]{45.0, lon});
        return points;
    }

    private static RouteOptimizer.RouteResult reorder(List<double[]> points, Set<Integer> movable,
                                                      RouteOptimizer.StartMode mode) {
        RouteOptimizer.RouteProblem problem = RouteOptimizer.buildProblem(points, movable, mode);
        Map<String, RouteOptimizer.LegCost> legs = new HashMap<>();
        return RouteOptimizer.solve(problem,
                RouteOptimizer.makeCostFunction(problem, legs, RouteOptimizer.CostMode.DISTANCE));
    }

    @Test
    public void zigzagStopsAreVisitedInOrderBetweenFixedEnds() {
        RouteOptimizer.RouteResult result = reorder(stops(0.0, 0.03, 0.01, 0.04, 0.02, 0.05), null,
                RouteOptimizer.StartMode.KEEP);
        assertArrayEquals(new int[]{0, 2, 4, 1, 3, 5}, result.tour);
        assertTrue(result.changed);
        assertTrue(result.exact);
        assertTrue(result.endCost < result.startCost);
    }

    @Test
    public void onlyTheGivenStopsMoveAndAGoodOrderStays() {
        Set<Integer> movable = new HashSet<>();
        movable.add(2);
        movable.add(4);
        RouteOptimizer.RouteResult result = reorder(stops(0.0, 0.03, 0.04, 0.01, 0.02, 0.05), movable,
                RouteOptimizer.StartMode.KEEP);
        assertEquals(1, result.tour[1]);
        assertEquals(3, result.tour[3]);
        assertArrayEquals(new int[]{0, 1, 4, 3, 2, 5}, result.tour);

        RouteOptimizer.RouteResult kept = reorder(stops(0.0, 0.01, 0.02, 0.03), null,
                RouteOptimizer.StartMode.KEEP);
        assertFalse(kept.changed);
        assertArrayEquals(new int[]{0, 1, 2, 3}, kept.tour);
    }

    @Test
    public void roundTripGainsAReturnStopAndSmallOrHugeSetsAreRefused() {
        RouteOptimizer.RouteProblem round = RouteOptimizer.buildProblem(stops(0.0, 0.02, 0.01, 0.03),
                null, RouteOptimizer.StartMode.START);
        assertTrue(round.closed);
        assertEquals(5, round.tour.length);
        assertEquals(4, round.tour[4]);

        assertEquals("too_few", RouteOptimizer.buildProblem(stops(0.0, 0.01), null,
                RouteOptimizer.StartMode.FREE).status);
        double[] many = new double[33];
        for (int i = 0; i < many.length; i++) many[i] = i * 0.01;
        assertEquals("too_many", RouteOptimizer.buildProblem(stops(many), Collections.emptySet(),
                RouteOptimizer.StartMode.KEEP).status);
    }
}
