package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Building the turn list (slight-turn and roundabout noise). */
@RunWith(RobolectricTestRunner.class)
public class TurnFilterTest {

    private static RouteInstruction at(String text, double lat, double lon) {
        RouteInstruction r = new RouteInstruction(0, 0, text);
        r.setLocation(lat, lon);
        return r;
    }

    @Test
    public void slightTurnCloseToTheNextTurnIsMarkedAsNoise() {
        // 0.0001° of latitude is about 11 m; 0.01° about 1.1 km.
        RouteInstruction slight = at("slight left", 45.0, 7.0);
        RouteInstruction left = at("left", 45.0001, 7.0);
        RouteInstruction farSlight = at("slight right", 45.01, 7.0);
        RouteInstruction end = at("destination", 45.02, 7.0);
        assertEquals(1, TurnFilter.markSlightTurns(Arrays.asList(slight, left, farSlight, end)));
        assertTrue(slight.hasAlternate());
        assertTrue(slight.isFinal());
        assertFalse(farSlight.hasAlternate());
    }

    @Test
    public void namedSlightTurnStays() {
        RouteInstruction slight = at("slight left", 45.0, 7.0);
        slight.destination = "Torino";
        assertEquals(0, TurnFilter.markSlightTurns(Arrays.asList(slight, at("left", 45.0001, 7.0))));
    }

    @Test
    public void dropDecisionComparesRoadIdentity() {
        assertEquals(TurnFilter.DropDecision.DROP_BOTH_UNKNOWN, TurnFilter.decideDrop(null, "", null, null));
        assertEquals(TurnFilter.DropDecision.KEEP, TurnFilter.decideDrop("Via Roma", null, null, null));
        assertEquals(TurnFilter.DropDecision.DROP_SAME_ROAD, TurnFilter.decideDrop("Via Roma", null, "Via Roma", "SS20"));
        assertEquals(TurnFilter.DropDecision.DROP_SAME_ROAD, TurnFilter.decideDrop(null, "SS20", "", "SS20"));
        assertEquals(TurnFilter.DropDecision.KEEP, TurnFilter.decideDrop(null, "SS20", null, "SS21"));
    }

    @Test
    public void turnJustBeforeARoundaboutIsDropped() {
        List<RouteInstruction> route = new ArrayList<>(Arrays.asList(
                at("right", 45.0, 7.0), at("Take exit 2", 45.0001, 7.0),
                at("left", 45.01, 7.0), at("Take exit 1", 45.02, 7.0)));
        assertEquals(1, RoundaboutNoiseFilter.removeRoundaboutNoise(route));
        assertEquals(3, route.size());
        assertEquals(RouteInstruction.TurnType.ROUNDABOUT, route.get(0).getTurnType());
    }
}
