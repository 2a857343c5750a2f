package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The routing profile key chosen by the rider becomes the router's profile file and options, and is stored back unchanged. */
@RunWith(RobolectricTestRunner.class)
public class RouteProfileParserTest {

    private static String roundTrip(String key) {
        return RouteProfileParser.profileString(RouteProfileParser.parseProfile(key));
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
        RouteProfileParser.RouteProfile quiet = RouteProfileParser.parseProfile("road-fun-all--noise--traffic");
        assertEquals("1", quiet.buildRequestParams().get("consider_noise"));
        assertEquals("1", quiet.buildRequestParams().get("consider_traffic"));
        assertEquals("road-fun-all--noise--traffic", RouteProfileParser.profileString(quiet));
    }

    @Test
    public void offroadDifficultyPicksTheFileAndForcesRoadAvoidance() {
        RouteProfileParser.RouteProfile medium = RouteProfileParser.parseProfile("offroad-medium--4wd");
        assertTrue(medium.avoidPrimary && medium.avoidSecondary && medium.avoidTertiary && medium.avoidUrban);
        assertEquals("offroad-medium--4wd--avdpri--avdsec--avdter--avdurb", RouteProfileParser.profileString(medium));
        assertEquals("offroad-medium.brf", medium.getRoutingFile().getFileName());

        RouteProfileParser.RouteProfile easyCar = RouteProfileParser.parseProfile("4x4-easy--4wd--avdford");
        assertEquals(RouteProfileParser.VehicleType.CAR, easyCar.vehicleType);
        assertEquals("easy terrain drops four-wheel-drive priority", "4x4-easy--avdford", RouteProfileParser.profileString(easyCar));
        assertEquals("4x4-easy.brf", easyCar.getRoutingFile().getFileName());
        assertEquals("truck.brf", RouteProfileParser.parseProfile("truck").getRoutingFile().getFileName());
    }
}
