package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Turn-by-turn guidance along a calculated route, and the off-route call. */
@RunWith(RobolectricTestRunner.class)
public class GpxProgressTrackerTest {

    private final GpxProgressTracker tracker = new GpxProgressTracker();
    private final List<GpxProgressTracker.ProgressSnapshot> snapshots = new ArrayList<>();

    @After
    public void stop() {
        tracker.shutdownWorker();
    }

    @Test
    public void guidesToTheNextTurnAndCallsOffRoute() throws Exception {
        GpxRoute route = new GpxRoute("To the pass", new ArrayList<>(Arrays.asList(
                new GpxPoint(45.0, 7.0), new GpxPoint(45.01, 7.01))));
        route.setCalculatedPoints(Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.005, 7.0),
                new GpxPoint(45.01, 7.0), new GpxPoint(45.01, 7.005), new GpxPoint(45.01, 7.01)));
        route.setInstructionPoints(Collections.singletonList(new InstructionPoint(45.01, 7.0, "right")));
        GpxFile file = new GpxFile("pass.gpx", "test://pass");
        file.getRoutes().add(route);
        file.setNavigation(true);
        tracker.setProgressListener(snapshots::add);
        tracker.setForceEmit(true);
        tracker.submitFiles(Collections.singletonList(file));

        GpxProgressTracker.ProgressSnapshot onRoute = fix(45.002, 7.0);
        assertTrue(onRoute.valid);
        assertEquals("right", onRoute.maneuver);
        assertEquals(0.89, onRoute.maneuverDistKm, 0.02);
        assertFalse(onRoute.offRoute);

        // 300 m east of the line: called off route once it is confirmed by three fixes
        assertFalse(fix(45.003, 7.0038).offRoute);
        fix(45.0035, 7.0038);
        assertTrue(fix(45.004, 7.0038).offRoute);
        assertFalse("back on the line", fix(45.0045, 7.0).offRoute);
    }

    @Test
    public void routerTimeIsCorrectedPerProfile() {
        assertEquals("offroad-hard rides at 35 km/h", 2057, GpxProgressTracker.adjustRouterTime(600, 20, "offroad-hard.brf", 0), 1);
        assertEquals("road-fast keeps the router time", 3600, GpxProgressTracker.adjustRouterTime(3600, 100, "road-fast", 0), 0);
        assertEquals("slow roads take 30% more", 4680, GpxProgressTracker.adjustRouterTime(3600, 50, "car", 0), 1e-6);
        assertEquals("adventure-advanced rides at 40 km/h", 900, GpxProgressTracker.adjustRouterTime(300, 10, "adventure-advanced", 1), 1e-6);
        assertEquals("road-fun's first alternative is capped at 50 km/h", 3600,
                GpxProgressTracker.adjustRouterTime(4000, 50, "road-fun", 0), 1e-6);
        assertEquals("road-fun's others keep it", 2000, GpxProgressTracker.adjustRouterTime(2000, 50, "road-fun", 1), 0);
        assertEquals("match profiles keep it", 3600, GpxProgressTracker.adjustRouterTime(3600, 50, "gpx-match-any", 0), 0);
        assertEquals("short lines keep it", 60, GpxProgressTracker.adjustRouterTime(60, 0.4, "offroad-hard", 0), 0);
    }

    private GpxProgressTracker.ProgressSnapshot fix(double lat, double lon) throws InterruptedException {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(12f);
        location.setAccuracy(5f);
        tracker.onLocationUpdate(location);
        CountDownLatch done = new CountDownLatch(1);
        tracker.workerHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return snapshots.get(snapshots.size() - 1);
    }
}
