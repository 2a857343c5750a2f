package com.renvaren.dmdplayground.riderreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rider reports' send rules (the report's run from the start is in V4FeaturesStartTest): which answers keep a queued
 *  report for a later send and which drop it, and how a vote is sent. */
@RunWith(RobolectricTestRunner.class)
public class RiderReportsTest {

    @org.junit.After
    public void leaveTheStandIn() {
        standin.server.TestServer.stop();
    }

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

    /** A vote waits while signed out; signed in it is sent, and the vote the hub refuses (on the rider's own report) still updates that report. */
    @Test
    public void aVoteIsSentSignedInAndARefusedVoteStillUpdatesItsReport() throws Exception {
        standin.server.StandIn server = standin.server.TestServer.start();
        String token = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Ann", "ann@example.org", "pw1")[0];
        standin.server.TestServer.send("POST", "https://api.example/api/ios/road_reports.php", token, "application/json",
                "{\"action\":\"create\",\"type\":\"water\",\"lat\":45.07,\"lon\":7.68}");
        RiderReportsManager reports = new RiderReportsManager(RuntimeEnvironment.getApplication());
        reports.vote("r1", "gone", Double.NaN, Double.NaN, null);
        standin.server.TestServer.await(() -> reports.store.getOutbox().size() == 1);
        assertEquals("signed out, the vote waits", 1, reports.store.getOutbox().size());
        reports.setTokenProvider(() -> token);
        reports.refresh();
        List<String> tile = Collections.singletonList(RouteGeometry.tileKey(RouteGeometry.lonToTileX(7.68),
                RouteGeometry.latToTileY(45.07)));
        standin.server.TestServer.await(() -> reports.reportsForTiles(tile).size() == 1);
        assertEquals("water", reports.reportsForTiles(tile).get(0).type);
        assertTrue(server.requests.contains("POST api.example/api/ios/road_reports.php"));
        assertTrue("a refused vote is not sent again", reports.store.getOutbox().isEmpty());
    }
}
