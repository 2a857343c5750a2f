package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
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

/** Job 24 from MainActivity's start: following a plain track, the hairpin ahead is found and announced. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class TrackCurvesStartTest {

    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
        if (controller != null) controller.pause().stop().destroy();
        // The stop started the background service (location was granted): the next program starts without it.
        DmdBackgroundService.foregroundStarted = false;
        NavigationForegroundService.foregroundRequested = false;
    }

    private static boolean settle(BooleanSupplier done) throws InterruptedException {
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

    @Test
    public void ridingUpATrackTheHairpinAheadIsCuedOnTheProgress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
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
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>Pass</name><trkseg>");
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
        // Track navigation: curve cues, spoken.
        screen.gpxLayers.setTrackNavigationMode(2);
        screen.gpxLayers.setTrackNavCurveAlertVoice(true);
        File picked = new File(app.getCacheDir(), "pass.gpx");
        Files.write(picked.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        assertTrue(settle(() -> !screen.gpxStore.getAllFiles().isEmpty()));

        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Up the straight, 30 m a fix, from 420 m to 90 m before the hairpin.
        for (int m = 180; m <= 510; m += 30) {
            shadowOf(gps).simulateLocation(fix(lat0 + m / 111_320.0, lon0));
            for (int k = 0; k < 10; k++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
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
}
