package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static standin.server.TestServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renvaren.dmdplayground.hub.groups.GroupMember;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/** The hub jobs through HubApiService against the server stand-in (stubs/standin/server), a rider signed in there. */
@RunWith(RobolectricTestRunner.class)
public class HubApiServiceTest {

    private static final String API = "https://api.service.example/api/ios";
    private StandIn server;
    /** The rider's hub session: {token, refresh token, id}. */
    private String[] rider;
    private HubApiService api;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        rider = TestServer.signIn();
        api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAccessToken(rider[0]);
    }

    @After
    public void tearDown() throws Exception {
        // The service's worker threads end with the test, as MapScreen.destroy ends the program's.
        api.shutdown();
        TestServer.stop();
    }

    /** A request of a rider's (as another device or the hub's web page sends it); the hub's answer. */
    private static JSONObject hub(String method, String path, String token, String json) throws Exception {
        return new JSONObject(new String(TestServer.send(method, path.startsWith("https:") ? path : API + path, token,
                "application/json", json).body, java.nio.charset.StandardCharsets.UTF_8));
    }

    /** How many requests the program sent to the hub path given. */
    private int hits(String path) {
        return (int) server.requests.stream().filter(q -> q.contains("/api/ios" + path)).count();
    }

    /** A GPX file uploaded to the rider's hub library from its web page; its hub id. */
    private String upload(String name) throws Exception {
        String form = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n--b\r\nContent-Disposition: form-data; "
                + "name=\"gpx_file\"; filename=\"" + name + ".gpx\"\r\n\r\n<gpx version=\"1.1\"><trk><name>" + name
                + "</name><trkseg><trkpt lat=\"46.5\" lon=\"8.4\"/></trkseg></trk></gpx>\r\n--b--\r\n";
        return new JSONObject(new String(TestServer.send("POST", API + "/my-gpx", rider[0], "multipart/form-data; boundary=b", form).body,
                java.nio.charset.StandardCharsets.UTF_8)).getString("gpx_id");
    }

    /** Sign-in hands back the tokens and the account, which the session store keeps; a wrong password is refused. */
    @Test
    public void signInKeepsTheAccountAndAWrongPasswordIsRefused() throws Exception {
        AtomicReference<Object[]> got = new AtomicReference<>();
        HubApiService.AuthCallback cb = new HubApiService.AuthCallback() {
            @Override public void onSuccess(String token, String refreshToken, HubUser user) {
                got.set(new Object[] {token, refreshToken, user});
            }
            @Override public void onHttpError(int statusCode, String message) {
                got.set(new Object[] {statusCode, message});
            }
            @Override public void onError(String message) { got.set(new Object[] {"error", message}); }
        };
        api.loginWithPassword("ann@example.org", "pw1", cb);
        await(() -> got.get() != null);
        Object[] r = got.get();
        HubSessionStore store = new HubSessionStore(RuntimeEnvironment.getApplication());
        store.saveSession((String) r[0], (String) r[1], (HubUser) r[2]);
        HubUser kept = store.getUserProfile();
        assertEquals(rider[2], kept.getId());
        assertEquals("Ann", kept.getName());
        assertEquals("ann@example.org", kept.getEmail());
        // The token the hub issued is the one it takes.
        assertTrue(hub("GET", "/my-gpx", store.getAuthToken(), null).getBoolean("success"));

        got.set(null);
        api.loginWithPassword("ann@example.org", "wrong", cb);
        await(() -> got.get() != null);
        assertEquals(java.util.Arrays.asList(401, "Wrong email or password"), java.util.Arrays.asList(got.get()));
    }

    /**
     * Event Day: the day's events the rider attends come from the hub, and arriving at an
     * open event's start fires once after a 20 s dwell, then not again within the re-fire window.
     */
    @Test
    public void eventDayEventsFeedArrivalDetection() throws Exception {
        long now = System.currentTimeMillis();
        hub("POST", "/event-attendance", rider[0], "{\"action\":\"toggle\",\"event_id\":\"e1\"}");
        AtomicReference<List<?>> got = new AtomicReference<>();
        api.getEventDay(new HubApiService.EventListCallback() {
            @Override public void onResult(List events) { got.set(events); }
            @Override public void onError(String error) { got.set(java.util.Collections.singletonList(error)); }
        });
        await(() -> got.get() != null);
        assertEquals(1, got.get().size());
        com.renvaren.dmdplayground.hub.eventday.EventDayEvent event =
                (com.renvaren.dmdplayground.hub.eventday.EventDayEvent) got.get().get(0);

        com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector detector =
                new com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector();
        List<Object> targets = java.util.Collections.singletonList(
                com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector.fromEventDay(event, now, false));
        // Fixes at the event's start (data/hub/events.json) anchor, and the fix 20 s later fires.
        assertNull(detector.detectArrival(targets, false, fix(46.6357, 8.5939, now), now));
        assertNull(detector.detectArrival(targets, false, fix(46.6358, 8.5939, now + 10_000), now));
        assertEquals("e1", detector.detectArrival(targets, false, fix(46.6357, 8.5940, now + 20_000), now).target.id);
        // Within the re-fire window the same dwell fires nothing.
        assertNull(detector.detectArrival(targets, false, fix(46.6357, 8.5939, now + 30_000), now + 30_000));
        assertNull(detector.detectArrival(targets, false, fix(46.6357, 8.5939, now + 60_000), now + 60_000));
    }

    private static com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector.Sample fix(double lat, double lon, long time) {
        return new com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector.Sample(lat, lon, time, 0L, 5f, false, false);
    }

    /** Library sync: a hub cursor that moves on (a GPX file uploaded on the web page) runs that field's sync once. */
    @Test
    public void syncCursorAdvanceRunsTheFieldsSyncOnce() throws Exception {
        upload("Pass");
        SyncCursorTracker tracker = new SyncCursorTracker(RuntimeEnvironment.getApplication(), api);
        java.util.concurrent.atomic.AtomicInteger gpxSyncs = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger placeSyncs = new java.util.concurrent.atomic.AtomicInteger();
        tracker.registerHandler("gpx", gpxSyncs::incrementAndGet);
        tracker.registerHandler("locations", placeSyncs::incrementAndGet);
        tracker.fetchOnce();
        await(() -> gpxSyncs.get() == 1);
        // The same cursor again runs nothing.
        tracker.fetchOnce();
        await(() -> hits("/sync-cursor") == 2);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, gpxSyncs.get());
        upload("Loop");
        tracker.fetchOnce();
        await(() -> gpxSyncs.get() == 2);
        assertEquals(2, gpxSyncs.get());
        assertEquals(0, placeSyncs.get());
    }

    /**
     * Token refresh and expiry: a refresh answer replaces the stored tokens, a refresh
     * token used up is refused with the hub's reason, and a dead session is cleared and asks for sign-in.
     */
    @Test
    public void tokenRefreshReplacesTokensAndDeadSessionAsksForSignIn() throws Exception {
        HubSessionStore store = new HubSessionStore(RuntimeEnvironment.getApplication());
        AtomicReference<String[]> got = new AtomicReference<>();
        HubApiService.AuthCallback cb = new HubApiService.AuthCallback() {
            @Override public void onSuccess(String token, String refreshToken, HubUser user) {
                store.updateTokens(token, refreshToken);
                got.set(new String[] {token, refreshToken});
            }
            @Override public void onError(String message) { got.set(new String[] {"error", message}); }
        };
        api.refreshToken(rider[1], cb);
        await(() -> got.get() != null);
        String renewed = store.getAuthToken();
        assertNotEquals(rider[0], renewed);
        assertTrue(hub("GET", "/my-gpx", renewed, null).getBoolean("success"));

        got.set(null);
        api.refreshToken(rider[1], cb);
        await(() -> got.get() != null);
        assertEquals(java.util.Arrays.asList("error", "Session expired, sign in again"), java.util.Arrays.asList(got.get()));
        assertEquals(renewed, store.getAuthToken());

        HubSessionStore.declareSessionDead("refresh_rejected");
        assertNull(store.getAuthToken());
        assertTrue(store.needsReauth());
    }

    /**
     * LoRa relay with the group poll: a rider of the group heard over LoRa is relayed to the hub, and the
     * group's poll shows them where relayed; a relay into a group that the rider is not in is forbidden.
     */
    @Test
    public void loraRiderRelayedToHubIsShownByTheGroupPollAndForbiddenReported() throws Exception {
        String group = hub("POST", "/groups", rider[0], "{\"action\":\"create_group\",\"name\":\"Alps\"}").getJSONObject("group").getString("id");
        String[] bo = TestServer.service(HubAccounts.class).open("Bo", "bo@example.org", "pw2");
        hub("POST", "/groups/" + group, rider[0], "{\"action\":\"invite_member\",\"email\":\"bo@example.org\"}");
        hub("POST", "/groups", bo[0], "{\"action\":\"accept_invite\",\"invite_id\":\"" + group + "\"}");

        AtomicBoolean relayed = new AtomicBoolean();
        api.relayLoraUserToServer(bo[2], 45.5, 10.25, 42.0, true, group, 1_700_000_000_000L, () -> relayed.set(true), null);
        await(relayed::get);
        assertTrue(server.requests.contains("POST app.hub.example/api/lora_relay.php"));

        AtomicReference<Object[]> got = new AtomicReference<>();
        api.refreshGroupMembers(group, new HubApiService.GroupEventsCallback() {
            @Override public void onSuccess(List members, String activeGpxUrl, boolean checked, List activeGpx) {
                got.set(new Object[] {members, activeGpxUrl, checked, activeGpx});
            }
            @Override public void onError(String error) { got.set(new Object[] {error}); }
            @Override public void onFailure(int httpStatus, boolean retryable, String message) {
                got.set(new Object[] {httpStatus});
            }
        });
        await(() -> got.get() != null);
        List<?> members = (List<?>) got.get()[0];
        assertEquals(2, members.size());
        assertFalse(((GroupMember) members.get(0)).hasLocation());
        GroupMember relayedRider = (GroupMember) members.get(1);
        assertEquals("Bo", relayedRider.getName());
        assertTrue(relayedRider.hasLiveLocation());
        assertEquals(10.25, relayedRider.getLongitude(), 0.0);

        String bosOwn = hub("POST", "/groups", bo[0], "{\"action\":\"create_group\",\"name\":\"Coast\"}").getJSONObject("group").getString("id");
        AtomicBoolean forbidden = new AtomicBoolean();
        AtomicBoolean relayedAgain = new AtomicBoolean();
        api.relayLoraUserToServer(bo[2], 45.5, 10.25, 0.0, false, bosOwn, 0L, () -> relayedAgain.set(true), () -> forbidden.set(true));
        await(forbidden::get);
        assertTrue(forbidden.get());
        assertFalse(relayedAgain.get());
    }

    /** Share links: the hub panel lists a track's links; a tap revokes one and the list reloads. */
    @Test
    public void shareLinksListedAndRevokedThroughTheHubPanel() throws Exception {
        String id = upload("Pass");
        String url = hub("POST", "/my-gpx", rider[0], "{\"action\":\"generate_share_link\",\"gpx_id\":\"" + id + "\"}").getString("share_url");
        HubController.HubMapListener map = (HubController.HubMapListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HubController.HubMapListener.class},
                (proxy, method, args) -> null);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // MainActivity sets the display scale up first thing.
        com.renvaren.dmdplayground.utils.DisplayUtils.init(ctx);
        HubController panel = new HubController(ctx, api, new android.widget.FrameLayout(ctx), map, null, null);
        android.widget.LinearLayout links = new android.widget.LinearLayout(ctx);

        HubController.reloadLists(panel, HubGpxFile.fromJson(new JSONObject("{\"id\":\"" + id + "\"}")), links);
        await(() -> links.getChildCount() == 1);
        assertTrue(((android.widget.TextView) links.getChildAt(0)).getText().toString().contains(url));

        int before = hits("/my-gpx");
        links.getChildAt(0).performClick();
        // The revoke, then the list again.
        await(() -> hits("/my-gpx") == before + 2);
        assertEquals(0, hub("POST", "/my-gpx", rider[0], "{\"action\":\"list_share_links\",\"gpx_id\":\"" + id + "\"}")
                .getJSONArray("links").length());
    }
}
