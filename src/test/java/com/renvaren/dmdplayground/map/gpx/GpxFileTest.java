package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GPX library stores each file as JSON and reads it back, and sleeps files it can wake. */
@RunWith(RobolectricTestRunner.class)
public class GpxFileTest {

    private static GpxFile sample() {
        List<GpxPoint> stages = new ArrayList<>(Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.1, 7.1)));
        GpxRoute route = new GpxRoute("Col", stages, "#FF0000", "moto-fast");
        route.setUserColor("#00FF00");
        route.setReversed(true);
        route.setDescription("over the pass");
        route.setOriginalRoutingProfile("car");
        route.setAdventureSettings("gravel=1");
        route.setStraightLines(true);
        route.setCalcFailed(true);
        route.setCalcFailReason("no road");
        route.setRouterTotalTimeSec(1800, GpxRoute.ROUTER_TIME_LEGACY);
        route.setCalculatedPoints(new ArrayList<>(Arrays.asList(
                new GpxPoint(45.0, 7.0), new GpxPoint(45.05, 7.05), new GpxPoint(45.1, 7.1))));
        InstructionPoint turn = new InstructionPoint(45.05, 7.05, "Take exit 2");
        turn.setName("Via Roma");
        turn.setDistance(135.0);
        turn.setLocation(45.049, 7.049);
        route.setInstructionPoints(new ArrayList<>(Arrays.asList(turn)));

        List<List<GpxPoint>> seg = new ArrayList<>();
        seg.add(new ArrayList<>(Arrays.asList(new GpxPoint(44.0, 8.0, 100, 1000L), new GpxPoint(44.01, 8.01, 110, 2000L))));
        GpxTrack track = new GpxTrack("Morning", seg);

        TrackWaypoint wp = new TrackWaypoint("Fuel", "stop", 44.5, 8.5, 321.0, "Gas");
        return new GpxFile("id-1", "file", "file:///x.gpx", true, 5L,
                new ArrayList<>(Arrays.asList(track)), new ArrayList<>(Arrays.asList(route)),
                new ArrayList<>(Arrays.asList(wp)), null);
    }

    @Test
    public void jsonRoundTripKeepsRouteTrackAndWaypoint() throws Exception {
        GpxFile back = GpxFile.fromJson(new JSONObject(sample().toJson().toString()));

        GpxRoute r = back.getRoutes().get(0);
        assertEquals("Col", r.getName());
        assertEquals("#FF0000", r.getColor());
        assertEquals("moto-fast", r.getRoutingProfile());
        assertEquals("#00FF00", r.getUserColor());
        assertTrue(r.isReversed());
        assertEquals("over the pass", r.getDescription());
        assertEquals("car", r.getOriginalRoutingProfile());
        assertEquals("gravel=1", r.getAdventureSettings());
        assertTrue(r.isStraightLines());
        assertTrue(r.isCalcFailed());
        assertEquals("no road", r.getCalcFailReason());
        assertEquals(1800, r.getRouterTotalTimeSec(), 0);
        assertEquals(GpxRoute.ROUTER_TIME_LEGACY, r.getRouterTimeModel());
        assertEquals(3, r.getCalculatedPoints().size());
        InstructionPoint ip = r.getInstructionPoints().get(0);
        assertEquals(45.05, ip.getLat(), 1e-9);
        assertEquals(7.05, ip.getLon(), 1e-9);
        assertEquals(InstructionPoint.InstructionType.ROUNDABOUT, ip.getType());
        assertEquals("Via Roma", ip.getName());
        assertEquals(135.0, ip.getRoundaboutTurnAngleDeg(), 0);
        assertEquals(45.049, ip.getLatitude(), 1e-9);

        TrackWaypoint w = back.getWaypoints().get(0);
        assertEquals(44.5, w.getLatitude(), 1e-9);
        assertEquals(8.5, w.getLongitude(), 1e-9);
        assertEquals(321.0, w.getElevation(), 1e-9);

        assertEquals(4, back.countPoints());
        assertEquals("Morning", back.getDisplayName());
    }

    @Test
    public void dormantFileAnswersFromCacheAndWakesThroughLoader() {
        GpxFile file = sample();
        double[] bounds = file.getBounds();
        assertFalse(file.makeDormant(null));
        assertTrue(file.makeDormant(id -> sample()));
        assertTrue(file.isDormant());
        assertTrue(file.hasFailedRouteCalc());
        assertEquals(bounds[0], file.getBounds()[0], 0);
        assertEquals(0, file.getDistanceKm(), 0);

        assertEquals(1, file.getRoutes().size());
        assertFalse(file.isDormant());
    }

    @Test
    public void navigationFileNeedsCalculatedGeometry() {
        GpxRoute raw = new GpxRoute("r", new ArrayList<>(Arrays.asList(new GpxPoint(1, 1), new GpxPoint(2, 2))));
        GpxFile file = new GpxFile("id", "n", "u", true, 0L, new ArrayList<>(),
                new ArrayList<>(Arrays.asList(raw)), new ArrayList<>(), null);
        assertTrue(file.hasNavigablePath());
        file.isNavigation = true;
        assertFalse(file.hasNavigablePath());
        assertNull(file.metadataName);
    }

    @Test
    public void aTracksDistanceGrowsWithEachAddedPoint() {
        List<GpxPoint> line = new ArrayList<>();
        for (int i = 0; i < 100; i++) line.add(new GpxPoint(45.0 + i * 0.001, 7.0));
        List<List<GpxPoint>> seg = new ArrayList<>();
        seg.add(line);
        GpxFile file = new GpxFile("id", "n", "u", true, 0L, new ArrayList<>(Arrays.asList(new GpxTrack("t", seg))),
                new ArrayList<>(), new ArrayList<>(), null);
        double before = file.getDistanceKm();

        line.add(new GpxPoint(45.2, 7.0));
        assertEquals(before + 0.101 * 111.195, file.getDistanceKm(), 0.01);
    }
}
