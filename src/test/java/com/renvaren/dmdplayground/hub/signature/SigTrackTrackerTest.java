package com.renvaren.dmdplayground.hub.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.HubUser;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.nav.NavCore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 51, signature tracks from MainActivity's start (signed in): navigating a sig-track route captures the rider's
 *  coverage, and the finished attempt goes to the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class SigTrackTrackerTest {

    private ActivityController<MainActivity> controller;
    private MapScreen screen;
    private LocalHub hub;
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
        hub.handler = (path, headers) -> {
            String token = headers.getFirst("X-User-Token");
            if (token != null) userTokens.put(path, token);
            return null;
        };
        HubUser rider = new HubUser();
        rider.setId("u1");
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "refresh", rider);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen = controller.get().moduleManager;
        shadowOf(gpsLooper()).idle();
    }

    /** The GPS thread's looper: a fix sent before it listens would only be its last-known seed. */
    private Looper gpsLooper() {
        try {
            java.lang.reflect.Field thread = com.renvaren.dmdplayground.map.LocationProvider.class.getDeclaredField("gpsThread");
            thread.setAccessible(true);
            return ((android.os.HandlerThread) thread.get(screen.locationProvider)).getLooper();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() throws Exception {
        NavCore.instance().setRoute(null, null, false);
        controller.pause().stop().destroy();
        hub.stop();
        com.renvaren.dmdplayground.DMDApplication.getServices().getPersonalTracker().shutdown();
    }

    /** A GPS fix through the program's location feed, 5 s after the last. */
    private void ride(double lat, double lon) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        int before = screen.sigTracks.getCurrent().riderTrail.size();
        shadowOf(gpsLooper()).idle();
        LocalHub.await(() -> screen.sigTracks.getCurrent().riderTrail.size() > before);
    }

    /** The sig-track route "st1" (21 points northwards) is navigated: the tracker arms. */
    private void navigateColLoop() throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Col loop</name><trkseg>");
        for (int i = 0; i <= 20; i++) gpx.append("<trkpt lat=\"").append(46.0 + i * 0.001).append("\" lon=\"7.0\"/>");
        gpx.append("</trkseg></trk></gpx>");
        GpxFile route = GpxParser.parseStream(new ByteArrayInputStream(gpx.toString().getBytes(StandardCharsets.UTF_8)), "Col loop");
        assertNotNull(route);
        route.setSignatureTrackId("st1");
        screen.gpxStore.upsertFile(route);

        NavCore.instance().setRoute(route.getId(), null, false);
        LocalHub.await(() -> screen.sigTracks.getCurrent() != null);
    }

    @Test
    public void navigatingASigTrackRouteRecordsTheRidersCoverageUntilTheRouteStops() throws Exception {
        navigateColLoop();
        SignatureTrack2 track = screen.sigTracks.getCurrent();
        assertEquals("st1", track.trackId);
        assertTrue(track.cellCount() > 30);

        // The first half of the route is ridden: its samples are covered, the fixes make the trail.
        for (int i = 0; i <= 10; i += 2) ride(46.0 + i * 0.001, 7.0);
        assertEquals(6, track.riderTrail.size());
        double pct = track.bestCoveragePct;
        assertTrue("coverage " + pct, pct > 40 && pct < 70);
        assertTrue(track.meetsMinimumCoverage());
        assertFalse(track.meetsServerThreshold());

        // The route stops: the capture ends and the lap stays stored for the hub.
        NavCore.instance().setRoute(null, null, false);
        LocalHub.await(() -> screen.sigTracks.getCurrent() == null);
        assertNull(screen.sigTracks.getCurrent());
        SignatureTrack2 stored = screen.sigTracks.getStore().load("st1");
        assertNotNull(stored);
        assertEquals(pct, stored.bestCoveragePct, 0.001);
        assertEquals(6, stored.riderTrail.size());
        assertTrue(stored.isCovered(0));
        assertFalse(stored.isCovered(stored.cellCount() - 1));
    }

    @Test
    public void aFinishedAttemptIsUploadedAndTheHubsCompletionIsKept() throws Exception {
        hub.answers.put("/api/signature-track-completion/", new Object[] {200,
                "{\"success\":true,\"coverage_pct\":85,\"best_coverage_pct\":85,\"threshold\":80,\"completed\":true,\"completed_at\":1700000000}"});
        navigateColLoop();
        for (int i = 0; i <= 4; i += 2) ride(46.0 + i * 0.001, 7.0);

        // The route stops: the queue sends the rider's trail with the user token, and keeps the hub's verdict.
        NavCore.instance().setRoute(null, null, false);
        LocalHub.await(() -> screen.sigTracks.getStore().load("st1") != null
                && screen.sigTracks.getStore().load("st1").isServerCompleted());
        JSONObject sent = new JSONObject(hub.bodies.get("/api/signature-track-completion/"));
        assertEquals("st1", sent.getString("signature_track_id"));
        assertEquals(3, sent.getJSONArray("gps_track").length());
        assertEquals("tok", userTokens.get("/api/signature-track-completion/"));
        SignatureTrack2 stored = screen.sigTracks.getStore().load("st1");
        assertEquals(1700000000L, stored.serverCompletedAt);
        assertEquals(85.0, stored.bestCoveragePct, 0.001);
    }
}
