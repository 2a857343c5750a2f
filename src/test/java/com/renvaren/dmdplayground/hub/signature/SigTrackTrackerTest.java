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
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.nav.NavCore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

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

import standin.server.StandIn;
import standin.server.TestServer;

/** Signature tracks from MainActivity's start (signed in): navigating a sig-track route captures the rider's
 *  coverage, and the finished attempt goes to the hub (the server stand-in), which judges it against its catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class SigTrackTrackerTest {

    private ActivityController<MainActivity> controller;
    private MapScreen screen;
    /** The catalogue's signature track t1 (stubs/standin/server/data/hub/gpx/64b0c0ffee00000000005101.gpx): 21 points northwards from here. */
    private static final double LAT0 = 46.6357, LON = 8.5939;
    private StandIn server;
    private String token;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        server = TestServer.start();
        token = TestServer.signIn()[0];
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
        TestServer.stop();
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
        TestServer.await(() -> screen.sigTracks.getCurrent().riderTrail.size() > before);
    }

    /** The catalogue's signature track t1, its GPX from the hub, is navigated: the tracker arms. */
    private void navigateColLoop() throws Exception {
        byte[] gpx = TestServer.send("GET", "https://api.service.example/api/ios/gpx/64b0c0ffee00000000005101/content", token, null, null).body;
        GpxFile route = GpxParser.parseStream(new ByteArrayInputStream(gpx), "Alpine Ridge Guide");
        assertNotNull(route);
        route.setSignatureTrackId("t1");
        screen.gpxStore.upsertFile(route);

        NavCore.instance().setRoute(route.getId(), null, false);
        TestServer.await(() -> screen.sigTracks.getCurrent() != null);
    }

    @Test
    public void navigatingASigTrackRouteRecordsTheRidersCoverageUntilTheRouteStops() throws Exception {
        navigateColLoop();
        SignatureTrackState track = screen.sigTracks.getCurrent();
        assertEquals("t1", track.trackId);
        assertTrue(track.cellCount() > 30);

        // The first half of the route is ridden: its samples are covered, the fixes make the trail.
        for (int i = 0; i <= 10; i += 2) ride(LAT0 + i * 0.001, LON);
        assertEquals(6, track.riderTrail.size());
        double pct = track.bestCoveragePct;
        assertTrue("coverage " + pct, pct > 40 && pct < 70);
        assertTrue(track.meetsMinimumCoverage());
        assertFalse(track.meetsServerThreshold());

        // The route stops: the capture ends and the lap stays stored for the hub.
        NavCore.instance().setRoute(null, null, false);
        TestServer.await(() -> screen.sigTracks.getCurrent() == null);
        assertNull(screen.sigTracks.getCurrent());
        SignatureTrackState stored = screen.sigTracks.getStore().load("t1");
        assertNotNull(stored);
        // The hub judges the same lap alike (it may have answered already): the best coverage stays about the same.
        assertEquals(pct, stored.bestCoveragePct, 1.0);
        assertEquals(6, stored.riderTrail.size());
        assertTrue(stored.isCovered(0));
        assertFalse(stored.isCovered(stored.cellCount() - 1));
    }

    @Test
    public void aFinishedAttemptIsUploadedAndTheHubsCompletionIsKept() throws Exception {
        navigateColLoop();
        for (int i = 0; i <= 20; i += 2) ride(LAT0 + i * 0.001, LON);

        // The route stops: the queue sends the rider's trail with the user token, and keeps the hub's verdict.
        NavCore.instance().setRoute(null, null, false);
        TestServer.await(() -> screen.sigTracks.getStore().fileFor("t1").exists() && screen.sigTracks.getStore().load("t1") != null
                && screen.sigTracks.getStore().load("t1").isServerCompleted());
        assertTrue(server.requests.contains("POST api.example/api/signature-track-completion/"));
        // The hub's catalogue page of the track shows the rider's completion, as the program keeps it.
        JSONObject mine = new JSONObject(new String(TestServer.send("GET", "https://api.service.example/api/ios/signature-tracks/t1",
                token, null, null).body, StandardCharsets.UTF_8)).getJSONObject("data").getJSONObject("my_completion");
        assertTrue(mine.getBoolean("completed"));
        SignatureTrackState stored = screen.sigTracks.getStore().load("t1");
        assertEquals(stored.serverCompletedAt, mine.getLong("completed_at"));
        assertEquals(mine.getDouble("best_coverage_pct"), stored.bestCoveragePct, 0.001);
        assertTrue(stored.bestCoveragePct >= 80);
    }
}
