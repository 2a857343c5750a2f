package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.services.DmdBackgroundService;
import com.renvaren.dmdplayground.services.NavigationForegroundService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** From MainActivity's start: following a plain track, the hairpin ahead is found and announced, and the
 *  track ahead is routed into a turn-by-turn window. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class TrackCurvesStartTest {

    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
        if (controller != null) controller.pause().stop().destroy();
        standin.server.TestServer.stop();
        // The stop started the background service (location was granted): the next program starts without it.
        DmdBackgroundService.foregroundStarted = false;
        NavigationForegroundService.foregroundRequested = false;
    }

    static boolean settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setSpeed(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(System.nanoTime());
        return fix;
    }

    /** Starts the program with location granted, sets the track navigation mode and imports the track (lat, lon points)
     *  with the given waypoints (GPX wpt elements). */
    MapScreen startWithTrack(List<double[]> pts, int mode, String... wpts) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">")
                .append(String.join("", wpts)).append("<trk><name>Pass</name><trkseg>");
        for (double[] p : pts) gpx.append("<trkpt lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"/>");
        gpx.append("</trkseg></trk></gpx>");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Parameters.THREADED_INIT = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapScreen screen = controller.get().moduleManager;
        assertTrue(settle(screen.gpxStore::isCacheLoaded));
        screen.gpxLayers.setTrackNavigationMode(mode);
        File picked = new File(app.getCacheDir(), "pass.gpx");
        Files.write(picked.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        assertTrue(settle(() -> !screen.gpxStore.getAllFiles().isEmpty()));
        return screen;
    }

    /** Fixes due north along longitude lon, 30 m apart, from metre from to metre to north of lat0. */
    void rideNorth(double lat0, double lon, int from, int to) throws InterruptedException {
        for (int m = from; m <= to; m += 30) {
            // A fix every 2 s on the program's clock: the location manager refuses faster ones, and the tracker
            // publishes its progress at most every 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            deliver(controller.get().moduleManager, fix(lat0 + m / 111_320.0, lon));
        }
    }

    /** Sends a fix and lets it through: the screen takes it on the main thread (from the GPS thread), the tracker's
     *  worker matches it (a fix that comes while one is in flight is dropped) and its snapshot is delivered. */
    static void deliver(MapScreen screen, Location fix) throws InterruptedException {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(fix);
        for (int k = 0; k < 250; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Location seen = screen.mapModule.lastLocation;
            if (seen != null && Math.abs(seen.getLatitude() - fix.getLatitude()) < 1e-7
                    && Math.abs(seen.getLongitude() - fix.getLongitude()) < 1e-7 && !screen.progressTracker.fixInFlight) break;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ridingUpATrackTheHairpinAheadIsCuedOnTheProgress() throws Exception {
        // 600 m north, a right-hand hairpin of 20 m radius, 600 m back south.
        double lat0 = 45.0, lon0 = 7.0, top = lat0 + 600 / 111_320.0;
        double rLon = 20 / (111_320.0 * Math.cos(Math.toRadians(top))), rLat = 20 / 111_320.0;
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= 60; i++) pts.add(new double[] {lat0 + i * 10 / 111_320.0, lon0});
        for (int a = 170; a >= 10; a -= 10) {
            double t = Math.toRadians(a);
            pts.add(new double[] {top + rLat * Math.sin(t), lon0 + rLon + rLon * Math.cos(t)});
        }
        for (int i = 60; i >= 0; i--) pts.add(new double[] {lat0 + i * 10 / 111_320.0, lon0 + 2 * rLon});
        // Track navigation: curve cues, spoken.
        MapScreen screen = startWithTrack(pts, 2);
        screen.gpxLayers.setTrackNavCurveAlertVoice(true);

        // Up the straight, 30 m a fix, from 420 m to 90 m before the hairpin.
        rideNorth(lat0, lon0, 180, 510);
        assertTrue(settle(() -> {
            GpxProgressTracker.ProgressSnapshot progress = NavCore.instance().progress;
            return progress != null && progress.curveActive;
        }));
        GpxProgressTracker.ProgressSnapshot progress = NavCore.instance().progress;
        assertEquals(CurveFinder.HAIRPIN, progress.curveCategory);
        assertEquals(1, progress.curveDirection);
        assertEquals("R3", progress.curveLabel);
        // Ahead of the last fixes, before the 600 m mark where it starts.
        assertTrue(progress.curveDistanceKm > 0.05 && progress.curveDistanceKm < 0.45);
    }

    /** Turn-by-turn along a plain track: the track ahead is routed on the router (the stand-in), the routed
     *  window checked against the track, drawn on the map and its instructions shown on the progress. */
    @Test
    public void ridingATrackTheRouteAheadIsRoutedDrawnAndGivesTheTurns() throws Exception {
        // 1.5 km north, then 1.5 km east.
        double lat0 = 45.0, lon0 = 7.0, top = lat0 + 1500 / 111_320.0;
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= 15; i++) pts.add(new double[] {lat0 + i * 100 / 111_320.0, lon0});
        for (int i = 1; i <= 15; i++) pts.add(new double[] {top, lon0 + i * 100 / (111_320.0 * Math.cos(Math.toRadians(top)))});
        // A router refused by an earlier test's program is asked again; the router (the stand-in) routes the track's
        // points and turns right at the corner.
        RouterHealth.clearHostile();
        standin.server.StandIn router = standin.server.TestServer.start();
        MapScreen screen = startWithTrack(pts, 1);
        // A routing request waits 4 s after the last (the clock starts with the program).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        rideNorth(lat0, lon0, 100, 250);
        // The routed window (asked on the way, answered on the router's thread) is followed by the next fixes.
        assertTrue(settle(() -> screen.trackNav.window != null));
        rideNorth(lat0, lon0, 280, 370);
        assertTrue(settle(() -> {
            GpxProgressTracker.ProgressSnapshot progress = NavCore.instance().progress;
            return progress != null && progress.overlayHasInstruction;
        }));
        String asked = router.requests.stream().filter(r -> r.startsWith("GET router.routehost.example/api/brouter")).findFirst().orElse("");
        assertTrue(asked, asked.contains("profile=gpx-match-track"));
        GpxProgressTracker.TrackLine line = screen.progressTracker.getActiveTrackLine();
        TrackNavManager.PathWindow window = screen.trackNav.window;
        assertEquals(line.points, window.route);
        // The whole track ahead is one window, the route matching it to its end.
        assertEquals(100, window.startDistance, 1);
        assertEquals(3000, window.endDistance, 10);
        GpxProgressTracker.ProgressSnapshot progress = NavCore.instance().progress;
        assertEquals("right", progress.maneuver);
        // The corner, 1.5 km from the start, ahead of the rider (100 m to 370 m along).
        assertTrue(progress.maneuverDistKm > 1.1 && progress.maneuverDistKm < 1.4);
        Field drawn = GpxMapLayerManager.class.getDeclaredField("trackNavRouteLayers");
        drawn.setAccessible(true);
        assertFalse(((List<?>) drawn.get(screen.gpxLayers)).isEmpty());
    }
}
