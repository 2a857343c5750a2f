package com.renvaren.dmdplayground.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The patch reroute: a rider off a long route is sent back to a rejoin point ahead, or to a full reroute. */
@RunWith(RobolectricTestRunner.class)
public class PatchRerouteCalculatorTest {

    private static final double KM_LAT = 1.0 / 111.195;

    /** A route due north from (45, 6), its calculated line one point a kilometre. */
    private static GpxRoute northRoute(int km) {
        List<GpxPoint> stops = new ArrayList<>();
        stops.add(new GpxPoint(45.0, 6.0));
        stops.add(new GpxPoint(45.0 + km * KM_LAT, 6.0));
        GpxRoute route = new GpxRoute("north", stops, null, "car");
        List<GpxPoint> line = new ArrayList<>();
        for (int i = 0; i <= km; i++) line.add(new GpxPoint(45.0 + i * KM_LAT, 6.0));
        route.setCalculatedPoints(line);
        return route;
    }

    @Test
    public void aRiderOffTheRouteRejoinsItTwiceThatDistanceAhead() {
        PatchRerouteCalculator patch = new PatchRerouteCalculator();
        // 5 km along, 2.2 km east of the line: the window is max(3 km, 2 x 2.2 km) = 4.4 km.
        PatchRerouteCalculator.PatchResult result =
                patch.tryPatch(northRoute(60), "car", 45.0 + 5 * KM_LAT, 6.02795, false, 0f, 0, 1000L);
        assertNotNull(result);
        assertEquals(10, result.rejoinIndex);
        assertEquals(2200, result.offRouteMeters, 50);
        assertEquals(55000, result.remaining, 100);
    }

    @Test
    public void headingAwayFromTheRejoinWidensTheWindowFourfold() {
        PatchRerouteCalculator patch = new PatchRerouteCalculator();
        // Riding south (180 degrees) while the rejoin lies north.
        PatchRerouteCalculator.PatchResult result =
                patch.tryPatch(northRoute(60), "car", 45.0 + 5 * KM_LAT, 6.02795, true, 180f, 0, 1000L);
        assertNotNull(result);
        assertEquals(23, result.rejoinIndex);
        assertEquals(1, patch.getRung());
    }

    @Test
    public void aShortRestAnotherProfileOrTheSecondRungAskForAFullReroute() {
        PatchRerouteCalculator patch = new PatchRerouteCalculator();
        assertNull(patch.tryPatch(northRoute(30), "car", 45.0 + 5 * KM_LAT, 6.02795, false, 0f, 0, 1000L));
        assertNull(patch.tryPatch(northRoute(60), "bike", 45.0 + 5 * KM_LAT, 6.02795, false, 0f, 0, 1000L));
        patch.incrementRung();
        patch.incrementRung();
        assertNull(patch.tryPatch(northRoute(60), "car", 45.0 + 5 * KM_LAT, 6.02795, false, 0f, 0, 1000L));
        // Ten minutes after the last attempt the ladder starts again.
        patch.setLastAttempt(1000L);
        assertNotNull(patch.tryPatch(northRoute(60), "car", 45.0 + 5 * KM_LAT, 6.02795, false, 0f, 0, 700_000L));
    }
}
