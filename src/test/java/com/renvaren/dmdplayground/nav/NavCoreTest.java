package com.renvaren.dmdplayground.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapDownloadManager;
import com.renvaren.dmdplayground.map.offline.OfflineMaps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Navigation to a point (routed offline), its session, progress and the events NavCore sends. */
@RunWith(RobolectricTestRunner.class)
public class NavCoreTest {

    private final NavCore nav = NavCore.instance();
    private final List<NavEvent> events = new ArrayList<>();
    private final NavListener recorder = new NavListener() {
        @Override public void onEvent(NavEvent event) { events.add(event); }
    };

    @Before
    public void listen() {
        nav.listeners.add(recorder);
    }

    @After
    public void reset() {
        nav.stop();
        nav.setRerouting(false);
        nav.listeners.clear();
    }

    @Test
    public void navigatingToAPointRoutesItStartsTheSessionFollowsTheRiderAndStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapDownloadManager maps = new MapDownloadManager(context, new MapDataStore(context), new LicenseChecker(context));
        new File(OfflineMaps.getRoutingDir(maps.getMapDirectory()), "E5_N45.rd5").createNewFile();
        BRouterClient router = new BRouterClient();
        router.setEnvironment(context, maps);

        GpxRoute route = PendingDestination.buildRoute("Chalet", 45.5, 6.0, 45.6, 6.1, null, null);
        CountDownLatch done = new CountDownLatch(1);
        router.calculateLocalOnly(route.getPoints(), null, new BRouterClient.RouteCallback() {
            @Override public void onRoute(List<GpxPoint> points, List<RouteInstruction> instructions) {
                route.setCalculatedPoints(points);
                done.countDown();
            }

            @Override public void onError(String message) {
                done.countDown();
            }
        }, Runnable::run);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(route.hasCalculatedRoute());

        GpxFile file = new GpxFile("Chalet", null);
        file.getRoutes().add(route);
        PendingDestination.applyNames(file, null, null);
        assertEquals(Collections.singletonList(file.getId()), PendingDestination.collectPoints(Collections.singletonList(file)));

        nav.setRoute(file.getId(), route.getRoutingProfile(), true);
        assertTrue(nav.session.active);
        assertEquals(file.getId(), nav.session.fileId);

        // The tracker hands its progress to NavCore (as MapScreen joins them): a fix on the route.
        GpxProgressTracker tracker = new GpxProgressTracker();
        tracker.setProgressListener(nav::updateProgress);
        tracker.setForceEmit(true);
        tracker.submitFiles(Collections.singletonList(file));
        Location fix = new Location("gps");
        fix.setLatitude(45.51);
        fix.setLongitude(6.01);
        fix.setSpeed(12f);
        fix.setAccuracy(5f);
        tracker.onLocationUpdate(fix);
        CountDownLatch worked = new CountDownLatch(1);
        tracker.workerHandler.post(worked::countDown);
        assertTrue(worked.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        tracker.shutdownWorker();
        assertTrue(nav.progress.valid);
        assertTrue(nav.progress.navigating);

        nav.stop();
        assertFalse(nav.session.active);
        assertNull(nav.progress);
        assertEquals(List.of(NavEvent.STARTED, NavEvent.STOPPED), events);
    }

    @Test
    public void anotherFileReplacesTheRouteAndTheSameFileChangesNothing() {
        nav.setRoute("a", "car", false);
        nav.setRoute("a", "bike", true);
        nav.setRoute("b", "car", false);
        assertEquals(List.of(NavEvent.STARTED, NavEvent.ROUTE_REPLACED), events);
        assertEquals("b", nav.session.fileId);
        nav.setRoute(null, null, false);
        nav.setRoute(null, null, false);
        assertEquals(NavEvent.STOPPED, events.get(2));
        assertEquals(3, events.size());
    }

    @Test
    public void aRerouteCarriesIntoTheNextRouteAndStoppingWhileOnlyReroutingSendsNoStop() {
        nav.setRerouting(true);
        nav.setRerouting(true);
        nav.setRoute("a", null, false);
        assertTrue(nav.session.rerouting);
        nav.setRerouting(false);
        nav.setRerouting(true);
        nav.setRoute(null, null, false);
        nav.setRerouting(true);
        nav.stop();
        assertFalse(nav.session.rerouting);
        assertEquals(List.of(NavEvent.REROUTE_STARTED, NavEvent.STARTED, NavEvent.REROUTE_ENDED,
                NavEvent.REROUTE_STARTED, NavEvent.STOPPED, NavEvent.REROUTE_STARTED), events);
    }

    @Test
    public void aFailingListenerDoesNotKeepTheOthersFromTheEvent() {
        nav.listeners.add(0, new NavListener() {
            @Override public void onEvent(NavEvent event) { throw new IllegalStateException("broken view"); }
        });
        nav.setRoute("a", null, false);
        assertEquals(List.of(NavEvent.STARTED), events);
    }
}
