package com.renvaren.dmdplayground.planner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/** Planning a route with anchors and legs, with undo and redo. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanModelTest {

    @Test
    public void anchorsMakeLegsAndUndoRedoRestoreThem() {
        RoutePlanModel planner = new RoutePlanModel();
        PlannerWaypoint a = planner.addPoint(new GeoPoint(45.0, 7.0));
        planner.addPoint(new GeoPoint(45.01, 7.0));
        PlannerWaypoint c = planner.addPoint(new GeoPoint(45.02, 7.01));
        assertEquals(3, planner.size());
        assertEquals(2, planner.getSegments().size());
        List<GpxPoint> path = planner.buildPath();
        assertEquals(3, path.size());
        assertEquals(45.02, path.get(2).getLatitude(), 1e-9);
        assertArrayEquals(new int[]{0, 1, 2}, planner.getPointIndices());

        assertTrue(planner.removePoint(c.getId()));
        assertEquals(2, planner.size());
        assertTrue(planner.undo());
        assertEquals(3, planner.size());
        assertEquals("undo keeps the marker's id", c.getId(), planner.getPoints().get(2).getId());
        assertTrue(planner.redo());
        assertEquals(2, planner.size());
        assertEquals(a.getId(), planner.getPoints().get(0).getId());
    }

    @Test
    public void removingAMiddleAnchorJoinsItsLegs() {
        RoutePlanModel planner = new RoutePlanModel();
        planner.addPoint(new GeoPoint(45.0, 7.0));
        PlannerWaypoint b = planner.addPoint(new GeoPoint(45.01, 7.0));
        planner.addPoint(new GeoPoint(45.02, 7.0));
        assertTrue(planner.removePoint(b.getId()));
        assertEquals(1, planner.getSegments().size());
        assertEquals("the joined leg keeps the removed anchor's vertex", 3, planner.buildPath().size());
        assertFalse(planner.removePoint("no-such-id"));
    }

    @Test
    public void aMarkerPutOnALegStillWaitingForTheRouterLeavesBothHalvesToRoute() {
        RoutePlanModel planner = new RoutePlanModel();
        PlannerWaypoint a = planner.addPoint(new GeoPoint(45.0, 7.0));
        planner.addPoint(new GeoPoint(45.02, 7.0));
        PlannerWaypoint mid = planner.insertPointNear(0, 45.01, 7.0);
        assertTrue(planner.getSegments().get(0).provisional && planner.getSegments().get(1).provisional);
        assertTrue(planner.replaceSegment(0, a.getPoint(), mid.getPoint(),
                Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.01, 7.0))));
    }

    @Test
    public void reverseAndEmptyHistory() {
        RoutePlanModel planner = new RoutePlanModel();
        assertFalse(planner.undo());
        planner.addPoint(new GeoPoint(45.0, 7.0));
        planner.addPoint(new GeoPoint(46.0, 8.0));
        planner.reverse();
        assertEquals(46.0, planner.buildPath().get(0).getLatitude(), 1e-9);
        planner.reset(null);
        assertEquals(RoutePlanModel.SnapMode.SNAP_CONNECT, planner.getMode());
        assertFalse("reset clears the history", planner.canUndo());
    }
}
