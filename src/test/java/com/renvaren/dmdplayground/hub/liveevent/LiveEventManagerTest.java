package com.renvaren.dmdplayground.hub.liveevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.LocalHub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 49, live events: the rider's session with the hub's live_event.php on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LiveEventManagerTest {

    private LocalHub hub;
    private LiveEventManager manager;
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        hub = new LocalHub();
        HubApiService api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAccessToken("tok");
        manager = new LiveEventManager(RuntimeEnvironment.getApplication(), new LiveEventManager.LiveEventHost() {
            @Override public HubApiService getApi() { return api; }
            @Override public boolean isOnline() { return true; }
            @Override public String getAccount() { return "me"; }
            @Override public Location getLocation() { return null; }
            @Override public LiveEventManager.SosHost getSosHost() { return null; }
            @Override public boolean isSimulated() { return false; }
            @Override public boolean isAutoJoinEnabled() { return false; }
            @Override public boolean hasFix() { return false; }
            @Override public int getBatteryPercent() { return 80; }
        });
        manager.addListener(new LiveEventManager.LiveEventListener() {
            @Override public void onLiveStateChanged(LiveEvent state) {
                if (state != null) told.add("state " + state.title);
            }
            @Override public void onAlerts(List<AlertTracker.NearbyAlert> alerts) {
                for (AlertTracker.NearbyAlert a : alerts) told.add("alert " + a.source.id + " " + a.source.state.label);
            }
            @Override public void onEnded(String eventId, String title, String cause) {
                told.add("ended " + eventId + " " + cause);
            }
        });
        manager.restore();
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        hub.stop();
    }

    /** Joining posts the join, the hub's answer becomes the live state, and a rider's SOS alerts once. */
    @Test
    public void joinAppliesHubStateAndAlertsOnRiderSos() throws Exception {
        hub.answers.put("/api/ios/live_event.php", new Object[] {200, "{\"success\":true,\"event\":{\"id\":\"ev1\","
                + "\"title\":\"Alps Rally\",\"enabled\":true},\"me\":{\"joined\":true,\"state\":\"active\",\"sharing\":true},"
                + "\"riders\":[{\"id\":\"me\",\"state\":\"active\",\"sharing\":true},"
                + "{\"id\":\"r2\",\"name\":\"Bo\",\"state\":\"sos\",\"sharing\":true}],\"v\":\"7\"}"});
        manager.joinEvent("ev1", "Alps");
        LocalHub.await(() -> manager.getLiveState() != null);

        JSONObject join = new JSONObject(hub.requests.get(0).substring(hub.requests.get(0).indexOf('{')));
        assertEquals("join", join.getString("action"));
        assertEquals("ev1", join.getString("event_id"));
        assertEquals("dmd2", join.getString("platform"));
        assertEquals("Alps Rally", manager.getTitle());
        assertTrue(manager.isJoined());
        assertTrue(told.contains("alert r2 sos"));
        assertEquals(1, told.stream().filter(t -> t.startsWith("alert")).count());
    }

    /** A window the hub reports closed ends the event for the rider, and it is no longer joined. */
    @Test
    public void closedWindowEndsTheEvent() throws Exception {
        hub.answers.put("/api/ios/live_event.php", new Object[] {403,
                "{\"success\":false,\"error_code\":\"window_closed\",\"error\":\"closed\"}"});
        manager.joinEvent("ev2", "Night ride");
        LocalHub.await(() -> told.stream().anyMatch(t -> t.startsWith("ended")));

        assertTrue(told.toString(), told.contains("ended ev2 window_closed"));
        assertFalse(manager.isActive());
    }
}
