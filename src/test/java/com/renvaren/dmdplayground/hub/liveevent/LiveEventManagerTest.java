package com.renvaren.dmdplayground.hub.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Live events: the rider's session with the hub's live_event.php (answered by the server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LiveEventManagerTest {

    private standin.server.StandIn server;
    private String rider;
    private LiveEventManager manager;
    private final List<String> told = new ArrayList<>();
    private boolean autoJoin;
    private double[] here;

    @Before
    public void setUp() throws Exception {
        server = standin.server.TestServer.start();
        String[] session = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Ann", "ann@example.org", "pw1");
        rider = session[2];
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAccessToken(session[0]);
        manager = new LiveEventManager(RuntimeEnvironment.getApplication(), new LiveEventManager.LiveEventHost() {
            @Override public HubApiService getApi() { return api; }
            @Override public boolean isOnline() { return true; }
            @Override public String getAccount() { return rider; }
            @Override public Location getLocation() { return fix(); }
            @Override public LiveEventManager.SosHost getSosHost() { return null; }
            @Override public boolean isSimulated() { return false; }
            @Override public boolean isAutoJoinEnabled() { return autoJoin; }
            @Override public boolean hasFix() { return here != null; }
            @Override public int getBatteryPercent() { return 80; }
        });
        manager.addListener(new LiveEventManager.LiveEventListener() {
            @Override public void onLiveStateChanged(LiveEvent state) {
                if (state != null) told.add("state " + state.title);
            }
            @Override public void onAlerts(List<AlertTracker.NearbyAlert> alerts) {
                for (AlertTracker.NearbyAlert a : alerts) told.add("alert " + a.source.id + " " + a.source.state.label);
            }
            @Override public void onJoined(String eventId, String title) {
                told.add("joined " + eventId + " " + title);
            }
            @Override public void onEnded(String eventId, String title, String cause) {
                told.add("ended " + eventId + " " + cause);
            }
        });
        manager.restore();
    }

    /** A fresh fix at the rider's place, stamped now on the boot clock, as the location feed gives. */
    private Location fix() {
        if (here == null) return null;
        Location l = new Location("gps");
        l.setLatitude(here[0]);
        l.setLongitude(here[1]);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        standin.server.TestServer.stop();
    }

    /** Joining an open live event (data/hub/events.json's e1) makes the hub's answer the live state; a rider of it in SOS alerts once. */
    @Test
    public void joinAppliesHubStateAndAlertsOnRiderSos() throws Exception {
        String bo = standin.server.TestServer.service(standin.server.HubAccounts.class).open("Bo", "bo@example.org", "pw2")[0];
        String live = "https://app.service.example/api/ios/live_event.php";
        standin.server.TestServer.send("POST", live, bo, "application/json", "{\"action\":\"join\",\"event_id\":\"e1\"}");
        standin.server.TestServer.send("POST", live, bo, "application/json", "{\"action\":\"state\",\"event_id\":\"e1\",\"state\":\"sos\"}");
        manager.joinEvent("e1", "Alps");
        standin.server.TestServer.await(() -> manager.getLiveState() != null && manager.isJoined());
        assertEquals("Alps Rally", manager.getTitle());
        assertTrue(manager.isJoined());
        assertTrue(told.toString(), told.contains("alert 100002 sos"));
        assertEquals(1, told.stream().filter(t -> t.startsWith("alert")).count());
    }

    /** A window the hub reports closed (e3 ended yesterday) ends the event for the rider, and it is no longer joined. */
    @Test
    public void closedWindowEndsTheEvent() throws Exception {
        manager.joinEvent("e3", "Night ride");
        standin.server.TestServer.await(() -> told.stream().anyMatch(t -> t.startsWith("ended")));

        assertTrue(told.toString(), told.contains("ended e3 window_closed"));
        assertFalse(manager.isActive());
    }
    /**
     * Arrival detection: with auto-join on, a rider who stays 20 s at an open event's start is
     * checked against the hub and joined; the same event is not offered again.
     */
    @Test
    public void stayingAtTheStartJoinsTheOpenEvent() throws Exception {
        // The event's window is set on the program's own clock, which arrival detection reads
        // (under the test it starts near 0, so it is first moved on by two minutes).
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        long s = com.renvaren.dmdplayground.utils.TrustedClock.nowMs() / 1000L;
        // data/hub/events.json's e1, on now, as the event day lists it; its start is where the rider stops.
        com.renvaren.dmdplayground.hub.eventday.EventDayEvent event = com.renvaren.dmdplayground.hub.eventday
                .EventDayEvent.fromJson(new JSONObject("{\"id\":\"e1\",\"title\":\"Alps Rally\",\"live\":{"
                + "\"enabled\":true,\"available\":true,\"opens_ts\":" + (s - 60) + ",\"closes_ts\":" + (s + 3600)
                + ",\"start\":{\"lat\":46.6357,\"lon\":8.5939,\"kind\":\"start\"}}}"));
        autoJoin = true;
        here = new double[] {46.6358, 8.5939};
        manager.setEvents(java.util.Collections.singletonList(event));
        // Polls every 10 s: the first fix anchors, the one 20 s later fires.
        for (int i = 0; i < 3; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        }
        standin.server.TestServer.await(() -> told.contains("joined e1 Alps Rally") && manager.isJoined());
        assertTrue(told.toString(), told.contains("joined e1 Alps Rally"));
        // The rider was no member yet (the hub's answer to "get" has no "me"): then the join.
        assertTrue(server.requests.toString(), server.requests.get(0).startsWith("GET app.service.example/api/ios/live_event.php?action=get&event_id=e1"));
        assertTrue(manager.isJoined());
        assertEquals("e1", manager.getEventId());
        assertEquals(0, manager.getJoinState("other"));
    }
}
