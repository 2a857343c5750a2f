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
import com.renvaren.dmdplayground.map.offline.OfflineMaps;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.nav.NavEvent;
import com.renvaren.dmdplayground.nav.NavListener;
import com.renvaren.dmdplayground.services.DmdBackgroundService;
import com.renvaren.dmdplayground.services.NavigationForegroundService;
import com.renvaren.dmdplayground.utils.NetworkMonitor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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

/** MapScreen, made at MainActivity's start, calculates a route online on the router, with the
 *  profile named in the request (a destination: the map point card's navigate), and offline on the device's
 *  routing tile (a GPX route imported);
 *  community routes only on a licensed unit; the followed route's weather alerts; the
 *  remote's skip and invert on a followed route, and the reroute off it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class RouteCalcStartTest {

    private StandIn router;
    private ActivityController<MainActivity> controller;

    @Before
    public void startWithRouterAndFix() throws Exception {
        Parameters.THREADED_INIT = true;
        RouterHealth.clearHostile();
        router = TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(6.0);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(System.nanoTime());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestServer.await(() -> controller.get().moduleManager.locationProvider.getLastLocation() != null);
    }

    @After
    public void close() throws Exception {
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
        controller.pause().stop().destroy();
        // The stop started the background service (location was granted): the next program starts without it.
        DmdBackgroundService.foregroundStarted = false;
        NavigationForegroundService.foregroundRequested = false;
        setOnline(null);
        RouterHealth.clearHostile();
        TestServer.stop();
    }

    /** The network state NetworkMonitor answers from (null: read afresh). */
    public static void setOnline(Boolean online) throws Exception {
        Field cached = NetworkMonitor.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, online);
        Field registered = NetworkMonitor.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.set(null, online != null);
    }

    /** Offline on the area's routing tile, a route of three vias (start, "Col", end) is imported, calculated on the
     *  device and navigated. */
    private static GpxRoute navigateTheLoop(MapScreen screen, File tile) throws Exception {
        setOnline(false);
        tile.createNewFile();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "loop.gpx");
        Files.write(picked.toPath(), ("<gpx><rte><name>Loop</name><rtept lat=\"45.5\" lon=\"6.0\"></rtept>"
                + "<rtept lat=\"45.52\" lon=\"6.02\"><name>Col</name></rtept><rtept lat=\"45.54\" lon=\"6.0\"></rtept>"
                + "</rte></gpx>").getBytes(StandardCharsets.UTF_8));
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        TestServer.await(() -> routeNamed(screen, "Loop") != null && routeNamed(screen, "Loop").hasCalculatedRoute());
        GpxRoute loop = routeNamed(screen, "Loop");
        // The route's details (the library's file) open it on the map, which follows it.
        for (GpxFile file : screen.gpxStore.getAllFiles()) if (file.getRoutes().contains(loop)) screen.showRouteDetails(file);
        com.renvaren.dmdplayground.hub.ViewSearch.text(screen.routeDetails,
                screen.activity.getString(com.renvaren.dmdplayground.R.string.route_details_open)).performClick();
        assertTrue(NavCore.instance().session.active);
        return loop;
    }

    /** A GPS fix at (lat, lon), some seconds after the start's, and the time for the program to take it. */
    private static void fixAt(double lat, double lon, long seconds) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis() + seconds * 1000L);
        fix.setElapsedRealtimeNanos(System.nanoTime() + seconds * 1_000_000_000L);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        for (int k = 0; k < 10; k++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The router's requests (the program's other start-up requests reach the same local host). */
    private List<String> routes() {
        List<String> routes = new ArrayList<>();
        for (String request : router.requests) if (request.startsWith("GET router.routehost.example/api/brouter")) routes.add(request);
        return routes;
    }

    public static GpxRoute routeNamed(MapScreen screen, String name) {
        for (GpxFile file : screen.gpxStore.getAllFiles()) {
            for (GpxRoute route : file.getRoutes()) if (name.equals(route.getName())) return route;
        }
        return null;
    }

    private static GpxRoute followedRoute(MapScreen screen) throws InterruptedException {
        TestServer.await(() -> NavCore.instance().session.active);
        for (GpxFile file : screen.gpxStore.getAllFiles()) {
            if (file.getId().equals(NavCore.instance().session.fileId)) return file.getRoutes().get(0);
        }
        return null;
    }

    @Test
    public void aRouteIsCalculatedOnTheRouterOnlineAndOnTheRoutingTileOffline() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        setOnline(true);
        // The rider asks for the route on the card of a point of the map (the toolbar's long press): navigate.
        screen.mapModule.moveTo(45.6, 6.1, 15);
        shadowOf(Looper.getMainLooper()).idle();
        screen.mapToolbar.modeButton.performLongClick();
        screen.pointPanel.navigateButton.performClick();
        GpxRoute online = followedRoute(screen);
        // The router's line, a point every 100 m of the 13.6 km to the point.
        assertEquals(137, online.getCalculatedPoints().size());
        assertEquals(45.6, online.getCalculatedPoints().get(136).getLatitude(), 1e-6);
        String request = routes().get(0);
        assertTrue(request, request.contains("lonlats=6.000000,45.500000%7C6.100000,45.600000"));
        assertTrue(request, request.contains("profile=road-fun"));

        // Offline, a route of two vias imported into the library is calculated on the device, on the tile of the area.
        setOnline(false);
        new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N45.rd5").createNewFile();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pass.gpx");
        Files.write(picked.toPath(), ("<gpx><rte><name>Pass</name><rtept lat=\"45.5\" lon=\"6.0\"></rtept>"
                + "<rtept lat=\"45.58\" lon=\"6.08\"></rtept></rte></gpx>").getBytes(StandardCharsets.UTF_8));
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        TestServer.await(() -> routeNamed(screen, "Pass") != null && routeNamed(screen, "Pass").hasCalculatedRoute());
        GpxRoute pass = routeNamed(screen, "Pass");
        assertTrue(pass.getCalculatedPoints().size() > 10);
        assertEquals(6.08, pass.getCalculatedPoints().get(pass.getCalculatedPoints().size() - 1).getLongitude(), 1e-4);
        assertFalse(pass.isCalcFailed());
        assertEquals(1, routes().size());
    }

    /** The router is asked to favour community routes only once the unit is licensed. */
    @Test
    public void communityRoutesAreAskedForOnlyOnALicensedUnit() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        setOnline(true);
        // The rider asks for community routes; the unit isn't licensed yet.
        CommunityRouting.setCommunityMode(controller.get(), "strong");
        screen.navigateTo(45.6, 6.1, "Chalet");
        followedRoute(screen);
        assertFalse(routes().get(0), routes().get(0).contains("community"));

        NavCore.instance().stop();
        screen.licenseChecker.licensed = true;
        screen.navigateTo(45.58, 6.08, "Col");
        TestServer.await(() -> routes().size() == 2);
        assertTrue(routes().get(1), routes().get(1).contains("profile:community_weight=0.8"));
    }

    /** Offline without the area's routing tile: the tile is fetched from the routing data server, then the route is calculated. */
    @Test
    public void aMissingRoutingTileIsFetchedAndTheRouteCalculatedAfterIt() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        setOnline(false);
        File tile = new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N50.rd5");
        try {
            File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "north.gpx");
            Files.write(picked.toPath(), ("<gpx><rte><name>North</name><rtept lat=\"51.0\" lon=\"6.0\"></rtept>"
                    + "<rtept lat=\"51.1\" lon=\"6.1\"></rtept></rte></gpx>").getBytes(StandardCharsets.UTF_8));
            screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
            TestServer.await(() -> routeNamed(screen, "North") != null && routeNamed(screen, "North").hasCalculatedRoute());
            GpxRoute north = routeNamed(screen, "North");
            assertTrue(north.hasCalculatedRoute());
            assertFalse(north.isCalcFailed());
            assertTrue(router.requests.contains("GET tiles.example/routing/E5_N50.rd5"));
            assertTrue(tile.isFile());
            assertTrue(screen.failedRoutes.isEmpty());
        } finally {
            // The maps folder outlives the test's program: the next start has no tile again.
            tile.delete();
        }
    }

    /** A route the device can't calculate (offline, no routing tile published for the area in the routing manifest)
     *  stays in the library marked failed with the router's reason. */
    @Test
    public void aRouteWithoutRoutingDataIsMarkedFailedWithTheReason() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        setOnline(false);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "far.gpx");
        Files.write(picked.toPath(), ("<gpx><rte><name>Far</name><rtept lat=\"51.0\" lon=\"-4.0\"></rtept>"
                + "<rtept lat=\"51.1\" lon=\"-4.1\"></rtept></rte></gpx>").getBytes(StandardCharsets.UTF_8));
        // The start has read the routing manifest.
        TestServer.await(() -> com.renvaren.dmdplayground.DMDApplication.getManifestFetcher().getCachedManifest() != null);
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        TestServer.await(() -> routeNamed(screen, "Far") != null && routeNamed(screen, "Far").isCalcFailed());
        GpxRoute far = routeNamed(screen, "Far");
        assertFalse(far.hasCalculatedRoute());
        assertTrue(far.getCalcFailReason(), far.getCalcFailReason().startsWith("ROUTE_NO_MAP_DATA:"));
        assertEquals(1, screen.failedRoutes.size());
    }

    /** Following a route asks the weather service (the stand-in) for its forecast along the route;
     *  the storm at the destination is pinned on the map until the navigation ends, saved for the same route, and
     *  asked for by no route while the warnings are off. */
    @Test
    public void theStormAlongTheFollowedRouteIsPinnedUntilTheNavigationEnds() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        setOnline(true);
        List<String> asked = new ArrayList<>();
        Field pins = GpxMapLayerManager.class.getDeclaredField("routeAlertMarkerLayer");
        pins.setAccessible(true);
        screen.navigateTo(45.6, 6.1, "Chalet");
        TestServer.await(() -> {
            try {
                return pins.get(screen.gpxLayers) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The route is about 13 km long: its one checkpoint is the destination, in the storm of the data folder.
        for (String r : router.requests) if (r.startsWith("GET weather.example/api/weather.php")) asked.add(r);
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).contains("/api/weather.php?latitude=45.6000&longitude=6.1000&"));
        org.oscim.layers.marker.ItemizedLayer layer = (org.oscim.layers.marker.ItemizedLayer) pins.get(screen.gpxLayers);
        assertTrue(screen.mapModule.getMapController().layers().contains(layer));
        assertEquals(1, layer.size());
        assertEquals("storm", screen.routeAlerts.getCurrent().getAdverseCheckpoints().get(0).getCondition());
        long fetchedAt = screen.routeAlerts.getCurrent().fetchedAtMs;

        NavCore.instance().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, pins.get(screen.gpxLayers));
        assertEquals(null, screen.routeAlerts.getCurrent());

        // The same route again: its alerts are the saved ones, pinned again without asking. The fire part failed
        // (no fire source), so the saved alerts cover the weather alone: the fire warnings go off first.
        screen.alerts.getSettings().setRouteFires(false);
        screen.navigateTo(45.6, 6.1, "Chalet");
        TestServer.await(() -> screen.routeAlerts.getCurrent() != null);
        assertEquals(fetchedAt, screen.routeAlerts.getCurrent().fetchedAtMs);
        assertTrue(pins.get(screen.gpxLayers) != null);
        assertEquals(1, router.requests.stream().filter(r -> r.contains("weather.example/api/weather.php")).count());

        // With the weather and fire warnings switched off, a followed route asks for none.
        NavCore.instance().stop();
        screen.alerts.getSettings().setRouteWeather(false);
        screen.alerts.getSettings().setRouteFires(false);
        screen.navigateTo(45.58, 6.08, "Col");
        followedRoute(screen);
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, screen.routeAlerts.getCurrent());
        assertEquals(null, pins.get(screen.gpxLayers));
    }

    /** The remote's quick actions on a navigated GPX route: the next via point is skipped (the route is
     *  calculated again without it), the route's direction is inverted (calculated back through its vias), and the
     *  navigation is finished. */
    @Test
    public void theRemoteSkipsTheNextViaPointAndInvertsTheFollowedRoute() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        File tile = new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N45.rd5");
        try {
            GpxRoute loop = navigateTheLoop(screen, tile);
            // Fixes on the route, a few metres apart: the next via is the col.
            for (int i = 1; i <= 20 && (NavCore.instance().progress == null || NavCore.instance().progress.viaPoint == null); i++) {
                fixAt(45.5 + i * 0.0001, 6.0 + i * 0.0001, i * 10);
            }
            assertEquals("Col", NavCore.instance().progress.viaPointName);

            assertEquals("Skipped", screen.quickActions.performAction("fixed_skip_next_route_point"));
            TestServer.await(() -> !loop.getPoints().get(1).isEnabled() && loop.hasCalculatedRoute());
            // Straight from the start to the end: the col's longitude is nowhere on the new line.
            for (GpxPoint p : loop.getCalculatedPoints()) assertEquals(6.0, p.getLon(), 1e-6);

            assertEquals("Inverted", screen.quickActions.performAction("fixed_invert_direction"));
            TestServer.await(() -> loop.getPoints().get(0).getLat() == 45.54 && loop.hasCalculatedRoute());
            assertEquals(45.54, loop.getCalculatedPoints().get(0).getLat(), 1e-4);
            assertEquals(45.5, loop.getCalculatedPoints().get(loop.getCalculatedPoints().size() - 1).getLat(), 1e-4);

            // Finish: the navigation ends.
            assertEquals("Stopped", screen.quickActions.performAction("fixed_finish_navigation"));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(NavCore.instance().session.active);
        } finally {
            // The maps folder outlives the test's program.
            tile.delete();
        }
    }

    /** Off the navigated route the rider is routed back, from the fix to the destination, while the session
     *  reports the reroute; the off-route fixes right after it ask nothing more (throttled). */
    @Test
    public void offTheRouteTheRiderIsRoutedBackFromTheFix() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        setOnline(true);
        List<NavEvent> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        NavCore.instance().listeners.add(new NavListener() {
            @Override public void onEvent(NavEvent event) { events.add(event); }
        });
        screen.navigateTo(45.6, 6.1, "Chalet");
        GpxRoute route = followedRoute(screen);
        // About 80 m west of the route and drifting further off, 22 m a fix; then a few more off-route fixes.
        int fixes = 0;
        while (fixes < 40 && !events.contains(NavEvent.REROUTE_ENDED)) fixAt(45.52 + fixes * 0.0002, 6.015, 600 + 5 * fixes++);
        for (int i = 0; i < 10; i++) fixAt(45.52 + fixes * 0.0002, 6.015, 600 + 5 * fixes++);
        assertEquals(2, routes().size());
        assertTrue(routes().get(1), routes().get(1).contains("lonlats=6.015000,45.52"));
        assertTrue(routes().get(1), routes().get(1).contains("%7C6.100000,45.600000&"));
        assertEquals(java.util.Arrays.asList(NavEvent.STARTED, NavEvent.REROUTE_STARTED, NavEvent.REROUTE_ENDED), events);
        assertEquals(6.015, route.getPoints().get(0).getLon(), 1e-9);
        assertFalse(NavCore.instance().session.rerouting);
    }

    /** Off a long navigated route, the rider is patched back: routed only to a rejoin point a few
     *  kilometres ahead on the route, whose line is then the patch followed by the rest of the old line. */
    @Test
    public void offALongRouteTheRiderIsPatchedBackToARejoinPointAhead() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        setOnline(true);
        // 55 km due north: the router answers the straight line of the vias, a point every 100 m.
        screen.navigateTo(45.5 + 55 / 111.32, 6.0, "Pass");
        GpxRoute route = followedRoute(screen);
        int before = route.getCalculatedPoints().size();
        // About 80 m east of the route, 22 m a fix.
        int fixes = 0;
        while (fixes < 40 && routes().size() < 2) fixAt(45.51 + fixes * 0.0002, 6.001, 600 + 5 * fixes++);
        TestServer.await(() -> !NavCore.instance().session.rerouting && route.getCalculatedPoints().size() != before);
        String[] vias = routes().get(1).replaceAll(".*lonlats=([^&]*)&.*", "$1").split("%7C");
        assertEquals(2, vias.length);
        // The rejoin point is on the route, at least the 3 km window ahead of the rider.
        double riderLat = Double.parseDouble(vias[0].split(",")[1]);
        double rejoinLat = Double.parseDouble(vias[1].split(",")[1]);
        assertEquals("6.000000", vias[1].split(",")[0]);
        assertTrue(rejoinLat - riderLat > 3 / 111.32 && rejoinLat - riderLat < 10 / 111.32);
        // The patch, then the old line after the rejoin point to the destination.
        List<GpxPoint> line = route.getCalculatedPoints();
        assertTrue(line.size() > 45);
        assertEquals(riderLat, line.get(0).getLat(), 1e-6);
        assertTrue(line.stream().anyMatch(p -> Math.abs(p.getLat() - rejoinLat) < 1e-6));
        assertEquals(45.5 + 55 / 111.32, line.get(line.size() - 1).getLat(), 2e-6);
        assertEquals(riderLat, route.getPoints().get(0).getLat(), 1e-6);
    }

    /** A route's stored line without markers is not taken for a reroute that demands markers. */
    @Test
    public void aStoredLineWithoutMarkersIsRefusedWhenMarkersAreDemanded() {
        List<GpxPoint> points = new ArrayList<>();
        for (int i = 0; i < 12; i++) points.add(new GpxPoint(45.5 + i * 0.0009, 6.0));
        RouteCandidate line = new RouteCandidate();
        line.points = points;
        line.profile = RouteCandidate.signature(points, null);
        RouteSession session = new RouteSession("r", points);
        session.trackInfo = line;
        assertFalse(RouteUpdateHelper.canReroute(session, points, true));
        assertTrue(RouteUpdateHelper.canReroute(session, points, false));
    }

    /** With "skip" as the reroute method (the reroute settings), a rider off the route before the col is
     *  routed past it, from the fix to the end. */
    @Test
    public void offTheRouteWithTheSkipMethodTheNextViaIsLeftOut() throws Exception {
        MapScreen screen = controller.get().moduleManager;
        new ReroutePreferences(controller.get()).setDefaultMethod(2);
        File tile = new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N45.rd5");
        try {
            GpxRoute loop = navigateTheLoop(screen, tile);
            List<GpxPoint> before = loop.getCalculatedPoints();
            // About 80 m west of the first leg and drifting further off, 22 m a fix.
            for (int i = 0; i < 40 && loop.getCalculatedPoints() == before; i++) fixAt(45.505 + i * 0.0002, 6.004, 600 + 5 * i);
            TestServer.await(() -> !NavCore.instance().session.rerouting);
            List<GpxPoint> line = loop.getCalculatedPoints();
            assertTrue(line != before);
            assertEquals(6.004, line.get(0).getLon(), 1e-9);
            assertEquals(45.54, line.get(line.size() - 1).getLat(), 1e-9);
            for (GpxPoint p : line) assertTrue(p.getLon() < 6.005);
        } finally {
            tile.delete();
        }
    }
}
