package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The routing profile key chosen by the rider becomes the router's profile file and options, and is stored back unchanged. */
@RunWith(RobolectricTestRunner.class)
public class RoutingProfiles2Test {

    private static String roundTrip(String key) {
        return RoutingProfiles2.profileString(RoutingProfiles2.parseProfile(key));
    }

    @Test
    public void profileKeysSurviveParseAndFormat() {
        assertEquals("road-fun-avoid--tolls--avdpri--noforest--useter", roundTrip("road-fun-avoid--tolls--avdpri--noforest--useter"));
        assertEquals("road-fast-avoid--motorways", roundTrip("road-fast-avoid--motorways.brf"));
        assertEquals("gpx-match-any--nogates", roundTrip("gpx-match-any--nogates"));
        assertEquals("4x4-hard--4wd--avdgates--tall", roundTrip("4x4-hard--4wd--avdgates--tall"));
        assertEquals("truck-avoid--tolls", roundTrip("truck-avoid--tolls"));
        assertEquals("unknown keys fall back to fast roads", "road-fast-all", roundTrip("scenic-whatever"));
    }

    @Test
    public void noiseAndTrafficChosenByTheRiderReachTheRouterAndStayInTheKey() {
        RoutingProfiles2.RouteProfile quiet = RoutingProfiles2.parseProfile("road-fun-all--noise--traffic");
        assertEquals("1", quiet.buildRequestParams().get("consider_noise"));
        assertEquals("1", quiet.buildRequestParams().get("consider_traffic"));
        assertEquals("road-fun-all--noise--traffic", RoutingProfiles2.profileString(quiet));
    }

    @Test
    public void offroadDifficultyPicksTheFileAndForcesRoadAvoidance() {
        RoutingProfiles2.RouteProfile medium = RoutingProfiles2.parseProfile("offroad-medium--4wd");
        assertTrue(medium.avoidPrimary && medium.avoidSecondary && medium.avoidTertiary && medium.avoidUrban);
        assertEquals("offroad-medium--4wd--avdpri--avdsec--avdter--avdurb", RoutingProfiles2.profileString(medium));
        assertEquals("offroad-medium.brf", medium.getRoutingFile().getFileName());

        RoutingProfiles2.RouteProfile easyCar = RoutingProfiles2.parseProfile("4x4-easy--4wd--avdford");
        assertEquals(RoutingProfiles2.VehicleType.CAR, easyCar.vehicleType);
        assertEquals("easy terrain drops four-wheel-drive priority", "4x4-easy--avdford", RoutingProfiles2.profileString(easyCar));
        assertEquals("4x4-easy.brf", easyCar.getRoutingFile().getFileName());
        assertEquals("truck.brf", RoutingProfiles2.parseProfile("truck").getRoutingFile().getFileName());
    }
}
