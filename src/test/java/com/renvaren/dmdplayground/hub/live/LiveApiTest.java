package com.renvaren.dmdplayground.hub.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.renvaren.dmdplayground.hub.LocalHub.await;

import android.content.Context;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.LocalHub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 48, watching others' live trips: the directory of live rides (with the planner session the
 * hub hands out, renewed once when the directory refuses it) and one trip's live snapshot. The
 * hub and the live site answer on this machine: both program clients (HttpClientHolder for the
 * hub service, HubHttpClient for the live site) send their requests there.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveApiTest {

    private LocalHub hub;
    private final List<String> cookies = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (hub != null) hub.stop();
    }

    @Test
    public void directoryRenewsTheSessionOnceAndTripSnapshotParses() throws Exception {
        AtomicInteger sessions = new AtomicInteger();
        AtomicInteger directoryCalls = new AtomicInteger();
        hub = new LocalHub();
        hub.handler = (path, headers) -> {
            if (path.endsWith("/planner-session")) {
                return new Object[] {200, "{\"success\":true,\"data\":{\"session_id\":\"s" + sessions.incrementAndGet() + "\"}}"};
            } else if (path.equals("/api/trip-directory.php")) {
                cookies.add(headers.getFirst("Cookie"));
                // The first session has expired on the live site.
                return directoryCalls.incrementAndGet() == 1 ? new Object[] {401, null}
                        : new Object[] {200, "{\"live\":[{\"token\":\"t1\",\"title\":\"Alps\",\"state\":\"live\","
                        + "\"position\":{\"lat\":46.5,\"lon\":8.1}},{\"title\":\"no token\"}],"
                        + "\"facets\":{\"continents\":[\"europe\",\"?\"]}}"};
            } else if (path.equals("/api/trip-live.php")) {
                return new Object[] {200, "{\"trip\":{\"title\":\"Alps\",\"state\":\"paused\"},"
                        + "\"trail\":[[10,46.5,8.1,900],[20,0,0],[30,46.6,8.2]]}"};
            }
            return new Object[] {200, "{}"};
        };

        Context ctx = RuntimeEnvironment.getApplication();
        LiveApi live = new LiveApi(ctx, new HubApiService(ctx));
        AtomicReference<Object> got = new AtomicReference<>();
        live.directory("europe", null, new LiveApi.Callback<LiveApi.Directory>() {
            @Override public void onSuccess(LiveApi.Directory value) { got.set(value); }
            @Override public void onError(int code, String message) { got.set(code); }
        });
        await(() -> got.get() != null);

        LiveApi.Directory dir = (LiveApi.Directory) got.get();
        assertEquals(2, sessions.get());
        assertEquals(List.of("dmdub_session=s1", "dmdub_session=s2"), cookies);
        assertEquals(1, dir.live.size());
        assertEquals("t1", dir.live.get(0).token);
        assertEquals(List.of("europe"), dir.continents);

        got.set(null);
        live.trip("t1", -5, new LiveApi.Callback<LiveApi.Trip>() {
            @Override public void onSuccess(LiveApi.Trip value) { got.set(value); }
            @Override public void onError(int code, String message) { got.set(code); }
        });
        await(() -> got.get() != null);
        LiveApi.Trip trip = (LiveApi.Trip) got.get();
        assertNotNull(trip.rider);
        assertEquals(true, trip.isLive());
        assertEquals("the 0,0 sample is dropped", 2, trip.trail.size());
        live.shutdown();
    }
}
