package com.renvaren.dmdplayground.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A planned leg is cut in two, the cut undone and redone, and the plan saved as GPX. */
@RunWith(RobolectricTestRunner.class)
public class PlannerDocumentTest {

    private static GpxFile parse(byte[] xml) {
        return GpxParser.parseStream(new ByteArrayInputStream(xml), "plan.gpx");
    }

    private static GpxFile plan() {
        GpxFile file = parse(("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><rte><name>Pass</name>"
                + "<rtept lat=\"45.0\" lon=\"7.0\"/><rtept lat=\"45.02\" lon=\"7.0\"/></rte>"
                + "<trk><name>Ride</name><trkseg><trkpt lat=\"44.0\" lon=\"8.0\"/><trkpt lat=\"44.01\" lon=\"8.0\"/>"
                + "<trkpt lat=\"44.02\" lon=\"8.0\"/></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        GpxRoute route = file.getRoutes().get(0);
        route.setCalculatedPoints(Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.01, 7.0),
                new GpxPoint(45.02, 7.0)));
        route.setRouterTotalTimeSec(1000, GpxRoute.ROUTER_TIME_LEGACY);
        return file;
    }

    @Test
    public void cutUndoRedoAndSave() {
        GpxFile source = plan();
        PlannerDocument doc = PlannerDocument.editing(source, true);
        GpxRoute leg = doc.working().getRoutes().get(0);

        doc.pushUndo();
        GpxRoute[] parts = PlannerCut.cutRoute(leg, 45.005, 7.0001, doc.partName(leg.getName()));
        doc.replaceRouteWithParts(0, parts);
        assertEquals(2, doc.routeCount());
        assertEquals("Pass (2)", parts[1].getName());
        // Both parts meet at the cut stop, as separate points, and share the router time by distance.
        GpxPoint end = parts[0].getPoints().get(parts[0].getPoints().size() - 1);
        GpxPoint start = parts[1].getPoints().get(0);
        assertNotSame(end, start);
        assertEquals(45.005, end.getLatitude(), 1e-4);
        assertEquals(45.005, start.getLatitude(), 1e-4);
        assertEquals(250, parts[0].getRouterTotalTimeSec(), 5);
        assertEquals(1000, parts[0].getRouterTotalTimeSec() + parts[1].getRouterTotalTimeSec(), 1e-6);
        assertEquals("the source file is untouched until saved", 1, source.getRoutes().size());

        assertTrue(doc.undo());
        assertEquals(1, doc.routeCount());
        assertTrue(doc.redo());
        assertEquals(2, doc.routeCount());

        doc.commitInto(source);
        GpxFile saved = parse(GpxWriter.toGpxBytes(source));
        assertEquals(2, saved.getRoutes().size());
        assertEquals("Pass (2)", saved.getRoutes().get(1).getName());
    }

    @Test
    public void noPartShorterThanTheMinimumIsCut() {
        GpxRoute leg = plan().getRoutes().get(0);
        // 11 m from the start: the first part would be under PlannerCut.MIN_END_M.
        assertNull(PlannerCut.cutRoute(leg, 45.0001, 7.0, "x"));
    }

    @Test
    public void trackCutCarriesColourToBothPartsAndTheLockToTheFirst() {
        GpxFile file = plan();
        GpxTrack ride = file.getTracks().get(0);
        ride.setTitle("#FF0000");
        ride.setLocked(true);
        GpxTrack[] parts = PlannerCut.cutTrack(ride, 44.005, 8.0001, "Ride (2)");
        assertEquals("#FF0000", parts[0].getTitle());
        assertEquals("#FF0000", parts[1].getTitle());
        assertEquals("Ride (2)", parts[1].getName());
        // The progress lock stays with the first part only.
        assertTrue(parts[0].isLocked());
        assertFalse(parts[1].isLocked());
        GpxPoint end = parts[0].getSegments().get(0).get(parts[0].countPoints() - 1);
        assertEquals(44.005, end.getLatitude(), 1e-4);
        assertEquals(44.005, parts[1].getSegments().get(0).get(0).getLatitude(), 1e-4);
    }

    /** Inverting a route reverses its stops and drops the calculation made for the old direction. */
    @Test
    public void invertedRouteReversesStopsAndDropsTheOldCalculation() {
        GpxRoute leg = plan().getRoutes().get(0);
        leg.getPoints().set(0, new GpxPoint(45.0, 7.0, 0, 0, "Start"));
        leg.getPoints().set(1, new GpxPoint(45.02, 7.0, 0, 0, "Hut"));
        leg.setUserColor("#123456");
        GpxRoute inverted = PlannerGpxBridge.invertRoute(leg);
        assertEquals(45.02, inverted.getPoints().get(0).getLatitude(), 0);
        assertEquals("a rider's label stays", "Hut", inverted.getPoints().get(0).getName());
        assertNull("a generated label goes", inverted.getPoints().get(1).getName());
        assertFalse(inverted.hasCalculatedRoute());
        assertTrue("no router time", inverted.getRouterTotalTimeSec() < 0);
        assertEquals("#123456", inverted.getUserColor());
    }
}
