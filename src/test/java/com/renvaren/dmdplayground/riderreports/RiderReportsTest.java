package com.renvaren.dmdplayground.riderreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.hub.LocalHub;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 67's send rules (the report's run from the start is in V4FeaturesStartTest): which answers keep a queued
 *  report for a later send and which drop it, and how a vote is sent. */
@RunWith(RobolectricTestRunner.class)
public class RiderReportsTest {

    @Test
    public void sendOutcomesKeepOrDropTheQueuedItem() throws Exception {
        assertEquals(RiderReportsManager.SendOutcome.OK, RiderReportsManager.classifyResponse(
                new ReportApiClient.ApiResponse(200, new JSONObject().put("success", true))));
        assertEquals(RiderReportsManager.SendOutcome.RETRY_LATER, RiderReportsManager.classifyResponse(
                new ReportApiClient.ApiResponse(0, null)));
        assertEquals(RiderReportsManager.SendOutcome.RETRY_LATER, RiderReportsManager.classifyResponse(
                new ReportApiClient.ApiResponse(429, new JSONObject().put("error_code", "rate"))));
        assertEquals(RiderReportsManager.SendOutcome.DROP, RiderReportsManager.classifyResponse(
                new ReportApiClient.ApiResponse(429, new JSONObject().put("error_code", "daily_cap"))));
        assertEquals(RiderReportsManager.SendOutcome.DROP, RiderReportsManager.classifyResponse(
                new ReportApiClient.ApiResponse(200, new JSONObject().put("success", false))));
    }

    /** A vote waits while signed out; signed in it is sent without a position it lacks, and a refused vote's report is kept. */
    @Test
    public void aVoteIsSentSignedInAndARefusedVoteStillUpdatesItsReport() throws Exception {
        LocalHub server = new LocalHub();
        server.answers.put("/api/ios/road_reports.php", new Object[] {200, new JSONObject().put("success", false)
                .put("report", new JSONObject().put("id", "r5").put("type", "water").put("lat", 45.07).put("lon", 7.68)
                        .put("confirms", 2).put("expires", System.currentTimeMillis() + 3_600_000L)).toString()});
        try {
            RiderReportsManager reports = new RiderReportsManager(RuntimeEnvironment.getApplication());
            reports.vote("r5", "gone", Double.NaN, Double.NaN, null);
            LocalHub.await(() -> reports.store.getOutbox().size() == 1);
            assertEquals("signed out, the vote waits", 1, reports.store.getOutbox().size());
            assertTrue(server.requests.isEmpty());

            reports.setTokenProvider(() -> "tok");
            reports.refresh();
            LocalHub.await(() -> server.hits.containsKey("/api/ios/road_reports.php"));
            JSONObject sent = new JSONObject(server.bodies.get("/api/ios/road_reports.php"));
            assertEquals("vote", sent.getString("action"));
            assertEquals("gone", sent.getString("vote"));
            assertFalse(sent.has("lat"));
            assertEquals("Bearer tok", server.auth.get("/api/ios/road_reports.php"));
            List<String> tile = Collections.singletonList(RouteGeometry.tileKey(RouteGeometry.lonToTileX(7.68),
                    RouteGeometry.latToTileY(45.07)));
            LocalHub.await(() -> reports.reportsForTiles(tile).size() == 1);
            assertEquals(3, reports.reportsForTiles(tile).get(0).riderCount);
            assertTrue("a refused vote is not sent again", reports.store.getOutbox().isEmpty());
        } finally {
            server.stop();
        }
    }
}
