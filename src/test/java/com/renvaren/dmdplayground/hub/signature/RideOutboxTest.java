package com.renvaren.dmdplayground.hub.signature;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ride snapshots wait in the outbox for upload, newest per ride, and survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class RideOutboxTest {

    private static void drain(RideOutbox outbox) throws InterruptedException {
        outbox.executor.shutdown();
        outbox.executor.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Test
    public void newestSnapshotPerRideIsKeptAndReloaded() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RideOutbox outbox = new RideOutbox(ctx);
        outbox.add(RideOutbox.buildEntry("ride-1", "", "Morning", new JSONArray(), 60, 1, 2, 5));
        outbox.add(RideOutbox.buildEntry("ride-2", "g7", "Evening", new JSONArray(), 30, 1, 2, 5));
        outbox.add(RideOutbox.buildEntry("ride-1", "", "Morning", new JSONArray(), 120, 1, 3, 5));
        outbox.add(new JSONObject().put("file_name", "no key"));
        drain(outbox);

        List<JSONObject> pending = outbox.snapshot();
        assertEquals(2, pending.size());
        assertEquals("ride-1", pending.get(1).getString("file_key"));
        assertEquals(120, pending.get(1).getLong("duration_s_accumulated"));

        RideOutbox restarted = new RideOutbox(ctx);
        restarted.executor.submit(() -> { }).get(); // the disk load has run
        restarted.removeByKey("ride-2");
        drain(restarted);
        List<JSONObject> reloaded = restarted.snapshot();
        assertEquals(1, reloaded.size());
        assertEquals("ride-1", reloaded.get(0).getString("file_key"));
    }
}
