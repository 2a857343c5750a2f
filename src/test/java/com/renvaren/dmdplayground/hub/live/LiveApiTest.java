package com.renvaren.dmdplayground.hub.live;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvaren.dmdplayground.hub.HubApiService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/**
 * Watching others' live trips: the directory of live rides (with the planner session the
 * hub hands out, renewed once when the live site refuses it) and one trip's live snapshot, as
 * another rider's device shared it with the hub (the server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveApiTest {

    private static final String TRIP = "https://api.service.example/api/ios/trip.php";
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /** What the hub answers to a request of the rider's device. */
    static JsonObject send(String token, String json) {
        return JsonParser.parseString(new String(TestServer.send("POST", TRIP, token, "application/json", json).body,
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Another rider (Bo) shares a live trip with the hub, lists it and sends three positions; its token. */
    static String shareTrip(String title, String thirdPoint) {
        String bo = TestServer.service(HubAccounts.class).open("Bo", "bo@example.org", "pw2")[0];
        JsonObject started = send(bo, "{\"action\":\"start\",\"title\":\"" + title + "\",\"device_id\":\"d2\",\"device_name\":\"Bo's unit\"}");
        String id = started.get("trip_id").getAsString();
        send(bo, "{\"action\":\"set_listed\",\"trip_id\":\"" + id + "\",\"listed\":true,\"consent\":true}");
        send(bo, "{\"action\":\"points\",\"trip_id\":\"" + id + "\",\"device_id\":\"d2\",\"points\":["
                + "{\"t\":10,\"lat\":46.5,\"lon\":8.1,\"alt\":900,\"seq\":1},{\"t\":20,\"lat\":46.55,\"lon\":8.15,\"seq\":2},"
                + "{\"t\":30," + thirdPoint + ",\"seq\":3}]}");
        return started.get("token").getAsString();
    }

    @Test
    public void directoryRenewsTheSessionOnceAndTripSnapshotParses() throws Exception {
        String token = shareTrip("Alps", "\"lat\":0,\"lon\":0");
        Context ctx = RuntimeEnvironment.getApplication();
        HubApiService api = new HubApiService(ctx);
        api.setAccessToken(TestServer.signIn()[0]);
        LiveApi live = new LiveApi(ctx, api);
        AtomicReference<Object> got = new AtomicReference<>();
        LiveApi.Callback<LiveApi.Directory> toGot = new LiveApi.Callback<LiveApi.Directory>() {
            @Override public void onSuccess(LiveApi.Directory value) { got.set(value); }
            @Override public void onError(int code, String message) { got.set(code); }
        };
        live.directory(null, null, toGot);
        TestServer.await(() -> got.get() != null);
        // The live site no longer knows the session the program holds (as after its restart): the next
        // directory call is refused once, renews the session and asks again.
        java.lang.reflect.Field session = LiveApi.class.getDeclaredField("sessionId");
        session.setAccessible(true);
        session.set(live, "forgotten");
        got.set(null);
        live.directory(null, null, toGot);
        TestServer.await(() -> got.get() != null);

        LiveApi.Directory dir = (LiveApi.Directory) got.get();
        assertEquals(2, server.requests.stream().filter(r -> r.contains("/planner-session")).count());
        assertEquals(3, server.requests.stream().filter(r -> r.contains("/trip-directory.php")).count());
        assertEquals(1, dir.live.size());
        assertEquals(token, dir.live.get(0).token);
        assertEquals("Bo", dir.live.get(0).rider.name);

        got.set(null);
        live.trip(token, -5, new LiveApi.Callback<LiveApi.Trip>() {
            @Override public void onSuccess(LiveApi.Trip value) { got.set(value); }
            @Override public void onError(int code, String message) { got.set(code); }
        });
        TestServer.await(() -> got.get() != null);
        LiveApi.Trip trip = (LiveApi.Trip) got.get();
        assertEquals("Alps", trip.title);
        assertEquals(true, trip.isLive());
        assertEquals("the 0,0 sample is dropped", 2, trip.trail.size());
        assertEquals(900, trip.trail.get(0)[4], 0);
        live.shutdown();
    }
}
