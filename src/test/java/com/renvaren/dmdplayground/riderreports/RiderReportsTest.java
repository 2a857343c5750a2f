package com.renvaren.dmdplayground.riderreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 67: a rider report made while signed out waits in the outbox and shows on the map at once. */
@RunWith(RobolectricTestRunner.class)
public class RiderReportsTest {

    @Test
    public void reportMadeOfflineShowsAtOnceAndItsUndoDropsIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RiderReports reports = RiderReports.get(ctx);
        long[] queued = {0};
        reports.submit(new JSONObject().put("type", "pothole").put("lat", 45.07).put("lon", 7.68),
                id -> queued[0] = id);
        reports.vote("r-17", "confirm", 45.0, 7.0, "bike");
        assertEquals(2, pendingCount(reports));
        assertTrue(queued[0] > 0);

        String tile = RiderReportGeo.key(RiderReportGeo.tileX(7.68), RiderReportGeo.tileY(45.07));
        List<RiderReport> shown = reports.reportsIn(Collections.singletonList(tile));
        assertEquals(1, shown.size());
        assertEquals("pothole", shown.get(0).type);
        assertTrue(reports.canUndo(shown.get(0).id));

        reports.undo(queued[0]);
        assertEquals(1, pendingCount(reports));
        assertTrue(reports.reportsIn(Collections.singletonList(tile)).isEmpty());
    }

    @Test
    public void sendOutcomesKeepOrDropTheQueuedItem() throws Exception {
        assertEquals(RiderReports.Outcome.OK, RiderReports.outcomeOf(
                new RiderReportsApi.Result(200, new JSONObject().put("success", true))));
        assertEquals(RiderReports.Outcome.RETRY_LATER, RiderReports.outcomeOf(new RiderReportsApi.Result(0, null)));
        assertEquals(RiderReports.Outcome.RETRY_LATER, RiderReports.outcomeOf(
                new RiderReportsApi.Result(429, new JSONObject().put("error_code", "rate"))));
        assertEquals(RiderReports.Outcome.DROP, RiderReports.outcomeOf(
                new RiderReportsApi.Result(429, new JSONObject().put("error_code", "daily_cap"))));
        assertEquals(RiderReports.Outcome.DROP, RiderReports.outcomeOf(
                new RiderReportsApi.Result(200, new JSONObject().put("success", false))));
    }

    /** The outbox size, read after every command queued before it has run. */
    private static int pendingCount(RiderReports reports) throws InterruptedException {
        int[] count = {-1};
        reports.pendingCount(c -> count[0] = c);
        for (int i = 0; i < 500 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }
}
