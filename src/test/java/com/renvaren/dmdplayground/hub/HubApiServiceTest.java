package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renvaren.dmdplayground.hub.LocalHub.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renvaren.dmdplayground.hub.groups.GroupMember;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hub jobs through HubApiService against a hub answering on this machine (LocalHub: the service
 * names its hub hosts in code, so the program's OkHttp client sends every hub request there).
 */
@RunWith(RobolectricTestRunner.class)
public class HubApiServiceTest {

    private LocalHub hub;
    /** The hub's requests by path (last body, Authorization, count) and the answers to give, status then body. */
    private Map<String, String> bodies, auth;
    private Map<String, Object[]> answers;
    private Map<String, java.util.concurrent.atomic.AtomicInteger> hits;
    private HubApiService api;

    @Before
    public void setUp() throws Exception {
        hub = new LocalHub();
        bodies = hub.bodies;
        auth = hub.auth;
        answers = hub.answers;
        hits = hub.hits;
        api = new HubApiService(RuntimeEnvironment.getApplication());
        api.setAccessToken("tok");
    }

    @After
    public void tearDown() throws Exception {
        // The service's worker threads end with the test, as MapScreen.destroy ends the program's.
        api.shutdown();
        hub.stop();
    }

    /** Job 40: sign-in hands back the tokens and the account, which the session store keeps. */
    @Test
    public void signInKeepsAccountAndTwoFactorChallengeAsksForCode() throws Exception {
        answers.put("/api/ios/auth/login", new Object[] {200, "{\"success\":true,\"data\":{\"token\":\"t1\","
                + "\"refresh_token\":\"r1\",\"user\":{\"id\":\"u9\",\"name\":\"Ann\","
                + "\"email\":\"ann@example.org\",\"avatar\":\"a.png\"}}}"});
        AtomicReference<Object[]> got = new AtomicReference<>();
        HubApiService.AuthCallback cb = new HubApiService.AuthCallback() {
            @Override public void onSuccess(String token, String refreshToken, HubUser user) {
                got.set(new Object[] {token, refreshToken, user});
            }
            @Override public void onMessage(String challenge, String message) {
                got.set(new Object[] {"challenge", challenge, message});
            }
            @Override public void onHttpError(int statusCode, String message) {
                got.set(new Object[] {statusCode, message});
            }
            @Override public void onError(String message) { got.set(new Object[] {"error", message}); }
        };
        api.loginWithPassword("ann@example.org", "pw", cb);
        await(() -> got.get() != null);
        JSONObject sent = new JSONObject(bodies.get("/api/ios/auth/login"));
        assertEquals("ann@example.org", sent.getString("email"));
        assertTrue(sent.getBoolean("two_factor"));
        Object[] r = got.get();
        assertEquals("t1", r[0]);
        assertEquals("r1", r[1]);
        HubSessionStore store = new HubSessionStore(RuntimeEnvironment.getApplication());
        store.saveSession((String) r[0], (String) r[1], (HubUser) r[2]);
        HubUser kept = store.getUserProfile();
        assertEquals("u9", kept.getId());
        assertEquals("Ann", kept.getName());
        assertEquals("ann@example.org", kept.getEmail());
        assertEquals("a.png", kept.getAvatar());
        assertEquals("t1", store.getAuthToken());

        // A 401 naming a two-factor challenge goes to onMessage with the challenge token.
        answers.put("/api/ios/auth/login", new Object[] {401,
                "{\"error\":\"Code needed\",\"error_code\":\"two_factor_required\",\"challenge\":\"ch7\"}"});
        got.set(null);
        api.loginWithPassword("ann@example.org", "pw", cb);
        await(() -> got.get() != null);
        assertEquals(java.util.Arrays.asList("challenge", "ch7", "Code needed"), java.util.Arrays.asList(got.get()));

        // A JSON error body keeps its status; an HTML one reaches onError without it.
        answers.put("/api/ios/auth/login", new Object[] {503, "{\"message\":\"down\"}"});
        got.set(null);
        api.loginWithPassword("ann@example.org", "pw", cb);
        await(() -> got.get() != null);
        assertEquals(java.util.Arrays.asList(503, "down"), java.util.Arrays.asList(got.get()));
        answers.put("/api/ios/auth/login", new Object[] {503, "<html>"});
        got.set(null);
        api.loginWithPassword("ann@example.org", "pw", cb);
        await(() -> got.get() != null);
        assertEquals(java.util.Arrays.asList("error", "Request failed (503)"), java.util.Arrays.asList(got.get()));
    }

    /**
     * Job 50, Event Day: the day's events come from the hub, and arriving at an open event's
     * start fires once after a 20 s dwell, then not again within the re-fire window.
     */
    @Test
    public void eventDayEventsFeedArrivalDetection() throws Exception {
        long now = System.currentTimeMillis();
        long s = now / 1000L;
        answers.put("/api/ios/event-day", new Object[] {200, "{\"success\":true,\"server_time_ms\":" + now + ","
                + "\"events\":[{\"id\":\"e1\",\"title\":\"Dolomites\",\"latitude\":46.5,\"longitude\":11.8,"
                + "\"live\":{\"enabled\":true,\"available\":true,\"opens_ts\":" + (s - 60) + ",\"closes_ts\":" + (s + 3600) + ","
                + "\"start\":{\"lat\":46.6,\"lon\":11.9,\"kind\":\"start\"}}}, 3]}"});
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
        // The start point (not the event's own coordinates) is the target: fixes there anchor,
        // and the fix 20 s later fires.
        assertNull(detector.detectArrival(targets, false, fix(46.6, 11.9, now), now));
        assertNull(detector.detectArrival(targets, false, fix(46.6001, 11.9, now + 10_000), now));
        assertEquals("e1", detector.detectArrival(targets, false, fix(46.6, 11.9001, now + 20_000), now).target.id);
        // Within the re-fire window the same dwell fires nothing.
        assertNull(detector.detectArrival(targets, false, fix(46.6, 11.9, now + 30_000), now + 30_000));
        assertNull(detector.detectArrival(targets, false, fix(46.6, 11.9, now + 60_000), now + 60_000));
        // At the event's own coordinates (11 km away) nothing fires either.
        com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector other =
                new com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector();
        assertNull(other.detectArrival(targets, false, fix(46.5, 11.8, now), now));
        assertNull(other.detectArrival(targets, false, fix(46.5, 11.8, now + 30_000), now));
    }

    private static com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector.Sample fix(double lat, double lon, long time) {
        return new com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector.Sample(lat, lon, time, 0L, 5f, false, false);
    }

    /**
     * Job 52, ride photos: a photo taken on the ride is queued, goes up from the outbox once it
     * has a sender, and a photo the hub refuses leaves the queue with the hub's reason kept.
     */
    @Test
    public void ridePhotoOutboxSendsQueuedPhotoAndKeepsRefusal() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", jpeg);
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox outbox =
                new com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox(RuntimeEnvironment.getApplication());
        AtomicReference<Boolean> saved = new AtomicReference<>();
        outbox.addPhoto(jpeg.toByteArray(), 1_700_000_000_000L, 45.5, 10.25, saved::set);
        await(() -> saved.get() != null);
        assertTrue(saved.get());
        assertEquals(1, outbox.getPendingCount());

        answers.put("/api/ios/my-gpx", new Object[] {200, "{\"success\":true,\"gpx_id\":\"g5\"}"});
        outbox.start(api, () -> true, () -> true);
        await(() -> outbox.getPendingCount() == 0 && !outbox.isBusy());
        assertEquals(0, outbox.getPendingCount());
        assertTrue(bodies.get("/api/ios/my-gpx").contains("image/jpeg"));
        assertEquals("Bearer tok", auth.get("/api/ios/my-gpx"));

        answers.put("/api/ios/my-gpx", new Object[] {200, "{\"success\":false,\"error\":\"No recording at that time\"}"});
        saved.set(null);
        outbox.addPhoto(jpeg.toByteArray(), 1_700_000_100_000L, 45.5, 10.25, saved::set);
        await(() -> !outbox.getRefusals().isEmpty() && outbox.getPendingCount() == 0);
        assertEquals(java.util.Collections.singletonList("No recording at that time"), outbox.getRefusals());
    }

    /** Job 42, library sync: a hub cursor that moves on runs that field's sync once. */
    @Test
    public void syncCursorAdvanceRunsTheFieldsSyncOnce() throws Exception {
        answers.put("/api/ios/sync-cursor", new Object[] {200,
                "{\"success\":true,\"data\":{\"cursor\":{\"gpx\":5,\"locations\":0}}}"});
        SyncCursorTracker tracker = new SyncCursorTracker(RuntimeEnvironment.getApplication(), api);
        java.util.concurrent.atomic.AtomicInteger gpxSyncs = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger placeSyncs = new java.util.concurrent.atomic.AtomicInteger();
        tracker.registerHandler("gpx", gpxSyncs::incrementAndGet);
        tracker.registerHandler("locations", placeSyncs::incrementAndGet);
        tracker.fetchOnce();
        await(() -> gpxSyncs.get() == 1);
        // The same cursor again runs nothing.
        tracker.fetchOnce();
        await(() -> hits.get("/api/ios/sync-cursor").get() == 2);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, gpxSyncs.get());
        answers.put("/api/ios/sync-cursor", new Object[] {200,
                "{\"success\":true,\"data\":{\"cursor\":{\"gpx\":6,\"locations\":0}}}"});
        tracker.fetchOnce();
        await(() -> gpxSyncs.get() == 2);
        assertEquals(2, gpxSyncs.get());
        assertEquals(0, placeSyncs.get());
    }

    /**
     * Job 40, token refresh and expiry: a refresh answer replaces the stored tokens, a server
     * failure is reported without its text, and a dead session is cleared and asks for sign-in.
     */
    @Test
    public void tokenRefreshReplacesTokensAndDeadSessionAsksForSignIn() throws Exception {
        HubSessionStore store = new HubSessionStore(RuntimeEnvironment.getApplication());
        store.saveSession("old", "r-old", null);
        answers.put("/api/ios/auth/refresh", new Object[] {200,
                "{\"success\":true,\"data\":{\"token\":\"new\",\"refresh_token\":\"r-new\"}}"});
        AtomicReference<String[]> got = new AtomicReference<>();
        HubApiService.AuthCallback cb = new HubApiService.AuthCallback() {
            @Override public void onSuccess(String token, String refreshToken, HubUser user) {
                store.updateTokens(token, refreshToken);
                got.set(new String[] {token, refreshToken});
            }
            @Override public void onError(String message) { got.set(new String[] {"error", message}); }
        };
        api.refreshToken("r-old", cb);
        await(() -> got.get() != null);
        assertEquals("r-old", new JSONObject(bodies.get("/api/ios/auth/refresh")).getString("refresh_token"));
        assertEquals("new", store.getAuthToken());

        answers.put("/api/ios/auth/refresh", new Object[] {503, "{\"error\":\"db down\"}"});
        got.set(null);
        api.refreshToken("r-new", cb);
        await(() -> got.get() != null);
        assertEquals(java.util.Arrays.asList("error", "Request failed (503)"), java.util.Arrays.asList(got.get()));
        assertEquals("new", store.getAuthToken());

        HubSessionStore.declareSessionDead("refresh_rejected");
        assertNull(store.getAuthToken());
        assertTrue(store.needsReauth());
    }

    /** Job 46: a rider heard over LoRa is relayed to the hub; a 403 tells the caller to stop. */
    @Test
    public void loraRiderRelayedToHubAndForbiddenReported() throws Exception {
        AtomicBoolean relayed = new AtomicBoolean();
        api.relayLoraUserToServer("u7", 45.5, 10.25, 42.0, true, "g1", 1_700_000_000_000L,
                () -> relayed.set(true), null);
        await(relayed::get);
        assertTrue(relayed.get());
        JSONObject sent = new JSONObject(bodies.get("/api/lora_relay.php"));
        assertEquals("u7", sent.getString("relay_user_id"));
        assertEquals("g1", sent.getString("group_id"));
        assertEquals(10.25, sent.getDouble("lon"), 0.0);
        assertTrue(sent.getBoolean("needs_help"));
        assertEquals(1_700_000_000_000L, sent.getLong("position_epoch_ms"));
        assertEquals("Bearer tok", auth.get("/api/lora_relay.php"));

        answers.put("/api/lora_relay.php", new Object[] {403, "{}"});
        AtomicBoolean forbidden = new AtomicBoolean();
        AtomicBoolean relayedAgain = new AtomicBoolean();
        api.relayLoraUserToServer("u7", 45.5, 10.25, 0.0, false, "g1", 0L,
                () -> relayedAgain.set(true), () -> forbidden.set(true));
        await(forbidden::get);
        assertTrue(forbidden.get());
        assertFalse(relayedAgain.get());
        assertFalse(new JSONObject(bodies.get("/api/lora_relay.php")).has("position_epoch_ms"));
    }

    /** Job 45: the group poll hands back the riders and the group's active track files. */
    @Test
    public void groupPollParsesMembersAndActiveTrack() throws Exception {
        answers.put("/api/ios/groups/g1", new Object[] {200, "{\"success\":true,"
                + "\"members\":[{\"user_id\":\"u1\",\"name\":\"Ann\",\"lat\":45.1,\"lon\":10.2,"
                + "\"sharing_location\":true,\"needs_help\":true,\"position_epoch_ms\":5},"
                + "{\"user_id\":\"u2\",\"name\":\"Bob\",\"lat\":null,\"lon\":null}, 7],"
                + "\"active_gpx_url\":null,\"active_gpx\":[\"a.gpx\",\"\",\"b.gpx\"]}"});
        AtomicReference<Object[]> got = new AtomicReference<>();
        api.refreshGroupMembers("g1", new HubApiService.GroupEventsCallback() {
            @Override public void onSuccess(List members, String activeGpxUrl, boolean checked, List activeGpx) {
                got.set(new Object[] {members, activeGpxUrl, checked, activeGpx});
            }
            @Override public void onError(String error) { got.set(new Object[] {error}); }
            @Override public void onFailure(int httpStatus, boolean retryable, String message) {
                got.set(new Object[] {httpStatus});
            }
        });
        await(() -> got.get() != null);
        Object[] r = got.get();
        List<?> members = (List<?>) r[0];
        assertEquals(2, members.size());
        GroupMember ann = (GroupMember) members.get(0);
        assertTrue(ann.hasLiveLocation());
        assertEquals(45.1, ann.getLatitude(), 0.0);
        assertFalse(((GroupMember) members.get(1)).hasLocation());
        assertNull(r[1]);
        assertTrue((Boolean) r[2]);
        assertEquals(java.util.Arrays.asList("a.gpx", "b.gpx"), r[3]);
    }

    /** Job 42 share links: the hub panel lists a track's links; a tap revokes one and the list reloads. */
    @Test
    public void shareLinksListedAndRevokedThroughTheHubPanel() throws Exception {
        answers.put("/api/ios/my-gpx", new Object[] {200, "{\"success\":true,\"links\":[{\"token\":\"k1\","
                + "\"share_url\":\"https://share.example/k1\",\"collected_count\":2}]}"});
        HubController.HubMapListener map = (HubController.HubMapListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HubController.HubMapListener.class},
                (proxy, method, args) -> null);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // MainActivity sets the display scale up first thing.
        com.renvaren.dmdplayground.utils.DisplayUtils.init(ctx);
        HubController panel = new HubController(ctx, api, new android.widget.FrameLayout(ctx), map, null, null);
        android.widget.LinearLayout links = new android.widget.LinearLayout(ctx);

        HubController.reloadLists(panel, HubGpxFile.fromJson(new JSONObject("{\"id\":\"g7\"}")), links);
        await(() -> links.getChildCount() == 1);
        JSONObject listed = new JSONObject(bodies.get("/api/ios/my-gpx"));
        assertEquals("list_share_links", listed.getString("action"));
        assertEquals("g7", listed.getString("gpx_id"));
        assertTrue(((android.widget.TextView) links.getChildAt(0)).getText().toString().contains("https://share.example/k1"));

        links.getChildAt(0).performClick();
        await(() -> hits.get("/api/ios/my-gpx").get() == 3);
        assertEquals(3, hits.get("/api/ios/my-gpx").get());
        assertEquals("list_share_links", new JSONObject(bodies.get("/api/ios/my-gpx")).getString("action"));

    }


    /** Job 43: a place saved offline is sent by the upload queue and takes its hub id. */
    @Test
    public void offlinePlaceIsUploadedByTheQueueAndTakesItsHubId() throws Exception {
        answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"data\":{\"id\":\"L9\"}}"});
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        HubSessionStore session = new HubSessionStore(ctx);
        session.saveSession("tok", "r1", null);
        HubLocationStore store = new HubLocationStore(ctx);
        Place place = new Place();
        place.setTitle("Pass top");
        place.setLatitude(46.5);
        place.setLongitude(8.4);
        String localId = store.insertLocal(place);
        LocationUploadQueue queue = new LocationUploadQueue(ctx, api, session, store);
        AtomicReference<String> uploaded = new AtomicReference<>();
        queue.setListener(new LocationUploadQueue.UploadListener() {
            @Override public void onLocationUploaded(String local, String server) { uploaded.set(local + ">" + server); }
            @Override public void onPhotoUploaded() { }
            @Override public void onQueueDrained() { }
        });

        queue.enqueueLocation(localId);
        await(() -> uploaded.get() != null);

        assertEquals(localId + ">L9", uploaded.get());
        JSONObject sent = new JSONObject(bodies.get("/api/ios/my-locations"));
        assertEquals("create", sent.getString("action"));
        assertEquals("Pass top", sent.getString("title"));
        assertEquals("Pass top", store.getByServerId("L9").getTitle());
        assertTrue(queue.loadPendingIds().isEmpty());
        store.close();
    }


    /** Job 43 sync: the hub's places (own and favourites) land in the local store and the map is told. */
    @Test
    public void locationSyncStoresTheHubPlacesAndTellsTheListener() throws Exception {
        answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"locations\":[{\"id\":\"s1\","
                + "\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4,\"updated_at\":\"2024-05-01T10:00:00Z\"}]}"});
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        HubSessionStore session = new HubSessionStore(ctx);
        session.saveSession("tok", "r1", null);
        HubLocationStore store = new HubLocationStore(ctx);
        HubLocationSync sync = new HubLocationSync(api, store, session);
        AtomicReference<List<Place>> shown = new AtomicReference<>();
        sync.setSyncListener(new HubLocationSync.SyncListener() {
            @Override public void onLocationsUpdated(List<Place> locations) { shown.set(locations); }
            @Override public void onSyncError(String error) { }
        });

        sync.runSync();
        await(() -> shown.get() != null);

        assertEquals(2, hits.get("/api/ios/my-locations").get());
        assertEquals(1, shown.get().size());
        assertEquals("Pass top", store.getByServerId("s1").getTitle());
        sync.stop();
        store.close();
    }

}
