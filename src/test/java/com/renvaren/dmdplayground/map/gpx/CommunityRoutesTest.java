package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Community route parameters, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class CommunityRoutesTest {
    private final CommunityRoutes.LicenseGate licensed = () -> true;

    @After
    public void removeGate() {
        CommunityRoutes.clearLicenseGate(licensed);
    }

    @Test
    public void unlicensedRequestsGetNoCommunityParameters() {
        Context context = RuntimeEnvironment.getApplication();
        CommunityRoutes.setMode(context, CommunityRoutes.STRONG);
        assertEquals(CommunityRoutes.STRONG, CommunityRoutes.mode(context));
        assertTrue(CommunityRoutes.activeParams(context, "offroad-easy").isEmpty());

        CommunityRoutes.setLicenseGate(licensed);
        Map<String, String> params = CommunityRoutes.activeParams(context, "offroad-easy");
        assertEquals("0.8", params.get("community_weight"));
        assertFalse("no surface preference offroad in strong mode", params.containsKey("community_surface"));
        assertEquals("1", params.get("community_skip_hard"));
        assertTrue("track-shaped routes never", CommunityRoutes.activeParams(context, "gpx-match-track").isEmpty());
    }

    @Test
    public void autoModeSkipsFastRoadRoutesAndPicksTheSurfaceByClass() {
        assertTrue(CommunityRoutes.params("road-fast-all", "bogus").isEmpty());
        assertEquals("0.5", CommunityRoutes.params("road-fast-all", CommunityRoutes.PREFER).get("community_weight"));
        Map<String, String> road = CommunityRoutes.params("road-curvy", CommunityRoutes.AUTO);
        assertEquals("2", road.get("community_surface"));
        assertTrue(CommunityRoutes.urlParams(road).startsWith("&profile:community_weight=0.5&profile:community_family=0"));
        assertEquals("1", CommunityRoutes.params("offroad-hard", CommunityRoutes.AUTO).get("community_surface"));
        assertTrue(CommunityRoutes.params("offroad-hard", CommunityRoutes.OFF).isEmpty());
    }

    @Test
    public void comparedRouteGivesItsCommunityAndUnpavedShares() throws Exception {
        CommunityRouteCompare.Result result = new CommunityRouteCompare.Result("strong");
        CommunityRouteCompare.parse("{\"features\":[{\"geometry\":{\"coordinates\":[[7.1,45.2,300],[7.2,45.3]]},"
                + "\"properties\":{\"track-length\":\"4000\",\"total-time\":\"600\",\"messages\":["
                + "[\"Longitude\",\"Distance\",\"WayTags\"],"
                + "[\"7100000\",\"1000\",\"highway=track tracktype=grade3 dmd_community=1\"],"
                + "[\"7150000\",\"3000\",\"highway=primary surface=asphalt\"]]}}]}", result);
        assertEquals("latitude first", 45.2, result.points.get(0).getLatitude(), 0);
        assertEquals(300, result.points.get(0).getElevation(), 0);
        assertEquals(4000, result.meters, 0);
        assertEquals(25, result.communityPct());
        assertEquals(25, result.unpavedPct());
    }
}
