package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.fire.CatAlertRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandIn;
import standin.server.TestServer;

/** The regional fire feeds from MainActivity's start, answered by the stand-in from its data folder: in Catalonia
 *  the rider's briefing names the closed zone the rider is in, the fire-danger levels and the regional warning. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class FireFeedsStartTest {

    @Test
    public void theBriefingInsideAClosedZoneNamesItWithTheDangerLevelsAndWarnings() throws Exception {
        StandIn server = TestServer.start();
        MapScreen screen = QuickActionsTest.start();
        CatAlertRepository cat = screen.getCatLayers();
        cat.setAlertsEnabled(true);
        CatAlertRepository.Briefing[] got = {null};
        cat.loadBriefing(41.43, 2.10, briefing -> got[0] = briefing);
        TestServer.await(() -> got[0] != null);

        assertEquals("Serra de Collserola", got[0].currentClosure);
        assertEquals(2, got[0].countClosures());
        assertEquals(1, got[0].redCount);
        assertEquals(1, got[0].orangeCount);
        assertEquals(1, got[0].warnings.size());
        assertTrue(got[0].warnings.get(0), got[0].warnings.get(0).startsWith("Barcelona coast"));
        assertEquals("Serra de Collserola", cat.closureNameAt(41.43, 2.10));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET services7.arcgis.com/")));
    }

    @org.junit.After
    public void stopServer() {
        TestServer.stop();
    }
}
