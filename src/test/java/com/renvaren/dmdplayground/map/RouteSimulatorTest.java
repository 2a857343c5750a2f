package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The demo drive from MainActivity's start: the simulator rides a route and its fixes move the map. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class RouteSimulatorTest {

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void theDemoDriveRidesTheRouteOnSimulatedFixesAndGivesTheGpsBack() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        for (int i = 0; i < 100 && !screen.mapModule.isMapReady(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
        RouteSimulator simulator = screen.routeSimulator;
        MapFollowManager follow = screen.mapModule.getFollowManager();
        // The ready map follows the active track through tunnels; the drive takes that over.
        MapFollowManager.TunnelSnapshotProvider before = follow.getTunnelSnapshotProvider();
        assertNotNull(before);
        // 2.2 km north at 360 km/h: about 22 s.
        List<GpxPoint> route = Arrays.asList(new GpxPoint(45.50, 6.00), new GpxPoint(45.51, 6.00),
                new GpxPoint(45.52, 6.00));
        simulator.setFixedSpeedKmh(360);
        assertTrue(simulator.start(route));
        assertTrue(screen.locationProvider.isSimulated());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        double halfway = screen.mapModule.lastLocation.getLatitude();
        assertEquals(45.51, halfway, 0.002);
        assertEquals(100f, screen.mapModule.lastLocation.getSpeed(), 1f);
        assertNotSame(before, follow.getTunnelSnapshotProvider());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(RouteSimulator.SimState.FINISHED, simulator.getState());
        assertEquals(45.52, screen.mapModule.lastLocation.getLatitude(), 1e-6);
        // The map's own sources are back once the drive ends.
        assertSame(before, follow.getTunnelSnapshotProvider());
        // A stop after the drive has ended leaves them in place.
        simulator.stop();
        assertSame(before, follow.getTunnelSnapshotProvider());

        // A second drive can be stopped midway.
        assertTrue(simulator.start(route));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        simulator.stop();
        assertEquals(RouteSimulator.SimState.IDLE, simulator.getState());
        assertFalse(simulator.isActive());
        assertNull(simulator.currentPosition);
    }
}
