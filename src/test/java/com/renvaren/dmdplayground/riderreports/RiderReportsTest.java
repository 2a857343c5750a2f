package com.renvaren.dmdplayground.riderreports;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 67's send rules (the report's run from the start is in V4FeaturesStartTest): which answers keep a queued
 *  report for a later send and which drop it. */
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
}
