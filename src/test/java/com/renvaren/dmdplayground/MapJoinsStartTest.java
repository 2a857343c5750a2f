package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The v4 map's parts that nothing joined before, each reached from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MapJoinsStartTest {

    private MapScreen screen;

    @Before
    public void start() {
        Parameters.THREADED_INIT = true;
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().moduleManager;
    }

    private static void touch(View view, int action, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 400, 240, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A long press on the map opens the card of the pressed point; a tap on the map closes it. */
    @Test
    public void aLongPressOnTheMapOpensThePointsCardAndATapClosesIt() {
        screen.mapModule.moveTo(38.7, -9.14, 15);
        shadowOf(Looper.getMainLooper()).idle();
        View map = screen.mapModule.getMapView();
        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(map, MotionEvent.ACTION_UP, down);
        assertNotNull(screen.pointPanel);
        org.oscim.core.GeoPoint pressed = screen.mapModule.getMapController().viewport().fromScreenPoint(400, 240);
        assertEquals(String.format(java.util.Locale.US, "%.5f, %.5f", pressed.getLatitude(), pressed.getLongitude()), screen.pointPanel.name);

        down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, down);
        touch(map, MotionEvent.ACTION_UP, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(screen.pointPanel);
    }

    /** A tile layer the rider adds in the layers menu is sent to the hub's account layers while signed in. */
    @Test
    public void theRidersOwnTileLayerIsKeptOnTheHub() throws Exception {
        standin.server.TestServer.start();
        String token = standin.server.TestServer.signIn()[0];
        try (org.robolectric.android.controller.ActivityController<MainActivity> signedIn = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = signedIn.get().moduleManager;
            screen.onlineLayersButton.getView().performLongClick();
            android.view.ViewGroup form = screen.layersMenu.getView().findViewWithTag(R.string.map_layers_add);
            ((android.widget.EditText) form.getChildAt(0)).setText("Trails");
            ((android.widget.EditText) form.getChildAt(1)).setText("https://tiles.example/trails/{z}/{x}/{y}.png");
            form.getChildAt(4).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The rider's other device lists the account's layers.
            String[] listed = new String[1];
            standin.server.TestServer.await(() -> (listed[0] = new String(standin.server.TestServer.send("GET",
                    "https://portal.backend.example/api/ios/map-layers", token, "application/json", null).body)).contains("Trails"));
            assertTrue(listed[0], listed[0].contains("tiles.example/trails/{z}/{x}/{y}.png"));
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /**
     * Settings › Map › Setup › Roads shows the road legend; the remote's map theme draws the offline map with
     * the dark render theme of assets, and auto hands the choice to the light sensor.
     */
    @Test
    public void theRoadsPageAndTheMapThemeReachTheMap() throws Exception {
        MapScreen.openMapSettingsPage(screen, "map/setup/roads");
        android.view.View page = screen.chrome.getPrimaryPanel().getChildAt(0);
        assertNotNull(MainActivityPartsTest.find((android.view.ViewGroup) page, "Motorway"));

        java.io.File map = new java.io.File(com.renvaren.dmdplayground.map.offline.MapStorageLocator.getRoot(screen.activity), "theme.map");
        map.getParentFile().mkdirs();
        com.renvaren.dmdplayground.map.gpx.SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009, new double[][] {{45.0, 7.0}, {45.001, 7.004}}, "highway=track");
        try {
            MapScreen.mapPrefs(screen).reload();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Dark", screen.quickActions.performAction("toggle_map_theme"));
            shadowOf(Looper.getMainLooper()).idle();
            org.oscim.layers.tile.vector.VectorTileLayer base = null;
            for (org.oscim.layers.Layer l : screen.mapModule.getMapController().layers())
                if (l instanceof org.oscim.layers.tile.vector.VectorTileLayer) base = (org.oscim.layers.tile.vector.VectorTileLayer) l;
            assertEquals(android.graphics.Color.parseColor("#1e2328"), base.getTheme().getMapBackground());
            assertEquals("Auto", screen.quickActions.performAction("toggle_map_theme"));
            assertNotNull(screen.lightSensor);
        } finally {
            map.delete();
        }
    }

    /** The remote's offline content shows the layer of a downloaded area that is switched on, and hides it. */
    @Test
    public void theRemotesOfflineContentShowsTheDownloadedAreas() throws Exception {
        screen.licenseChecker.licensed = true;
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
        screen.tileCache.writeTile("esri_satellite", 12, 1945, 1565, png, true);
        screen.tileCache.saveDownloadedArea("esri_satellite", new com.renvaren.dmdplayground.map.offline.TileCacheManager.DownloadedArea("a1", "Serra",
                38.5, 38.9, -9.2, -8.9, 12, 12, 1, png.length, System.currentTimeMillis(), true), null, 0);
        assertEquals("On", screen.quickActions.performAction("toggle_offline_content"));
        standin.server.TestServer.await(() -> !screen.onlineLayers.getOfflineContentLayerIds().isEmpty());
        assertTrue(screen.onlineLayers.getOfflineContentLayerIds().contains("esri_satellite"));
        assertEquals("Off", screen.quickActions.performAction("toggle_offline_content"));
        assertTrue(screen.onlineLayers.getOfflineContentLayerIds().isEmpty());
    }

    /** Settings › Map › Country modules › Valencia lists the warning regions; picking Valencia switches its alerts on. */
    @Test
    public void theCountryModulesPagePicksTheWarningRegion() {
        MapScreen.openMapSettingsPage(screen, "map/country_modules/valencia");
        android.view.ViewGroup page = (android.view.ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
        android.view.View valencia = MainActivityPartsTest.find(page, screen.activity.getString(ResourceIds2.valencia_gva112_title));
        while (!valencia.hasOnClickListeners()) valencia = (android.view.View) valencia.getParent();
        valencia.performClick();
        assertTrue(screen.cvAlerts.isAlertsEnabled());
        assertEquals("valencia_gva112", screen.activity.getSharedPreferences("warning_region", 0).getString("region", null));
    }

    private static android.location.Location fix(double lat, double lon) {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }

    /** A start whose first fix is in France gets Catalonia's briefing, closed zones and danger wash on entering it. */
    @Test
    public void enteringCataloniaAfterAFirstFixOutsideBringsItsBriefingAndLayers() throws Exception {
        standin.server.TestServer.start();
        try {
            assertEquals("On", screen.quickActions.performAction("cat_avisos_danger_map"));
            screen.new LocationFeed().onLocation(fix(43.61, 3.88));
            screen.new LocationFeed().onLocation(fix(41.43, 2.10));
            standin.server.TestServer.await(() -> screen.dialogManager.isShowing() && screen.onlineLayers.isCatClosuresShowing()
                    && screen.onlineLayers.isCatDangerShowing());
            assertTrue(screen.onlineLayers.isCatClosuresShowing() && screen.onlineLayers.isCatDangerShowing());
            assertTrue(screen.countryModules.shown, screen.countryModules.shown.startsWith(
                    screen.activity.getString(R.string.country_brief_closure, "Serra de Collserola")));
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /** Valencia picked in Settings after a fix: the next fix inside it brings its briefing, each warning once, and its danger layer. */
    @Test
    public void valenciaPickedAfterAFixBringsItsBriefingAndDangerLayer() throws Exception {
        standin.server.TestServer.start();
        try {
            screen.new LocationFeed().onLocation(fix(43.61, 3.88));
            MapScreen.openMapSettingsPage(screen, "map/country_modules/valencia");
            android.view.View valencia = MainActivityPartsTest.find((android.view.ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0),
                    screen.activity.getString(ResourceIds2.valencia_gva112_title));
            while (!valencia.hasOnClickListeners()) valencia = (android.view.View) valencia.getParent();
            valencia.performClick();
            screen.new LocationFeed().onLocation(fix(39.47, -0.72));
            standin.server.TestServer.await(() -> screen.dialogManager.isShowing() && screen.onlineLayers.isCvDangerShowing());
            assertTrue(screen.onlineLayers.isCvDangerShowing());
            String shown = screen.countryModules.shown, wind = "Litoral norte de Castell\u00f3n \u2014 Viento";
            assertTrue(shown, shown.startsWith("Chiva \u2014 Interior sur de Valencia") && shown.contains(wind));
            assertEquals(shown, shown.indexOf(wind), shown.lastIndexOf(wind));
        } finally {
            standin.server.TestServer.stop();
        }
    }

    /** Settings › Map › Overlays lists the cards; the clock switched on there shows its card on the map. */
    @Test
    public void theOverlaysPageChoosesTheMapCards() {
        MapScreen.openMapSettingsPage(screen, "map/overlays");
        android.view.View clock = screen.chrome.getPrimaryPanel().getChildAt(0).findViewWithTag("clock");
        clock.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(com.renvaren.dmdplayground.map.views.OverlaySelectionPanel.getEnabledOverlays(screen.activity).contains("clock"));
        assertNotNull(screen.overlayManager.cardsById.get("clock"));
    }

    /** The quick actions' downloads list the map catalog; a new map is downloaded, then deleted. */
    @Test
    public void theDownloadsPageListsTheCatalogAndDownloadsAndDeletesMaps() throws Exception {
        standin.server.StandIn server = standin.server.TestServer.start();
        java.io.File andorra = new java.io.File(com.renvaren.dmdplayground.map.offline.MapStorageLocator.getRoot(screen.activity), "andorra.map");
        try {
            // The rider has answered the mobile-data question: downloads need no Wi-Fi.
            com.renvaren.dmdplayground.utils.WifiOnlyPrefs.setEnabled(screen.activity, false);
            andorra.getParentFile().mkdirs();
            org.robolectric.shadows.ShadowStatFs.registerStats(andorra.getParentFile(), 500_000, 400_000, 400_000);
            screen.remoteMaps.clear();
            screen.mapToolbar.primaryButton.performClick();
            android.view.View downloads = MainActivityPartsTest.find(screen.mapPanel(), screen.activity.getString(R.string.quick_downloads));
            downloads.performClick();
            // The catalog lists the maps of the stand-in's data folder: Andorra.
            standin.server.TestServer.await(() -> screen.mapDownloadsPage.findViewWithTag("europe-andorra") != null);
            android.view.ViewGroup row = screen.mapDownloadsPage.findViewWithTag("europe-andorra");
            row.getChildAt(row.getChildCount() - 1).performClick();
            standin.server.TestServer.await(() -> andorra.length() == 196 && !screen.mapDownloadManager.queueRunning);
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET free-maps.mapsvendor.example/New/europe/andorra.map?dmdt=")));

            // Opened again, the page offers to delete the installed map.
            screen.openDownloads();
            row = screen.mapDownloadsPage.findViewWithTag("europe-andorra");
            row.getChildAt(row.getChildCount() - 1).performClick();
            assertNull(screen.mapDownloadManager.store.findMapById("europe-andorra"));
            assertTrue(!andorra.exists());
        } finally {
            andorra.delete();
            // The routing tile fetched with the map (its area's): later programs start without it.
            new java.io.File(com.renvaren.dmdplayground.map.offline.OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E0_N40.rd5").delete();
            standin.server.TestServer.stop();
        }
    }

    /** A speed camera of the offline map ahead of the fix is approached; behind the rider it is not. */
    @Test
    public void aSpeedCameraOfTheOfflineMapAheadIsApproached() throws Exception {
        java.io.File map = new java.io.File(com.renvaren.dmdplayground.map.offline.MapStorageLocator.getRoot(screen.activity), "cameras.map");
        map.getParentFile().mkdirs();
        com.renvaren.dmdplayground.map.gpx.SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009,
                new double[][] {{45.0, 7.0}, {45.0, 7.008}}, new double[] {45.0, 7.006}, "highway=primary");
        try {
            android.location.Location fix = new android.location.Location("gps");
            fix.setLatitude(45.0);
            fix.setLongitude(7.002);
            fix.setBearing(90f);
            screen.new LocationFeed().onLocation(fix);
            assertTrue(screen.speedCameras.approach.active);
            assertEquals(315, screen.speedCameras.approach.distanceMeters, 5);
            fix.setBearing(270f);
            screen.new LocationFeed().onLocation(fix);
            assertTrue(!screen.speedCameras.approach.active);
        } finally {
            map.delete();
        }
    }

    /** Two avoid zones are drawn on the map, and a route calculated offline across them goes round both. */
    @Test
    public void avoidZonesAreDrawnAndTheOfflineRouteGoesRoundThem() throws Exception {
        com.renvaren.dmdplayground.map.avoids.AvoidStore store = com.renvaren.dmdplayground.map.avoids.AvoidStore.getInstance(screen.activity);
        store.addItem(com.renvaren.dmdplayground.map.avoids.AvoidZone.createCircle("Village", 45.52, 6.02, 800, "block"));
        store.addItem(com.renvaren.dmdplayground.map.avoids.AvoidZone.createCircle("Quarry", 45.56, 6.06, 800, "avoid"));
        standin.server.TestServer.await(() -> screen.avoidsOverlay.overlay != null);
        assertTrue(screen.mapModule.getMapController().layers().contains(screen.avoidsOverlay.overlay));

        com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest.setOnline(false);
        java.io.File tile = new java.io.File(com.renvaren.dmdplayground.map.offline.OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N45.rd5");
        try {
            tile.createNewFile();
            java.io.File picked = new java.io.File(screen.activity.getCacheDir(), "zones.gpx");
            java.nio.file.Files.write(picked.toPath(), ("<gpx><rte><name>Zones</name><rtept lat=\"45.5\" lon=\"6.0\"></rtept>"
                    + "<rtept lat=\"45.58\" lon=\"6.08\"></rtept></rte></gpx>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            screen.importGpxUris(java.util.Collections.singletonList(android.net.Uri.fromFile(picked)));
            standin.server.TestServer.await(() -> com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest.routeNamed(screen, "Zones") != null
                    && com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest.routeNamed(screen, "Zones").hasCalculatedRoute());
            float[] metres = new float[1];
            for (com.renvaren.dmdplayground.map.gpx.GpxPoint p : com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest.routeNamed(screen, "Zones").getCalculatedPoints()) {
                android.location.Location.distanceBetween(p.getLatitude(), p.getLongitude(), 45.52, 6.02, metres);
                assertTrue(metres[0] > 780);
                android.location.Location.distanceBetween(p.getLatitude(), p.getLongitude(), 45.56, 6.06, metres);
                assertTrue(metres[0] > 780);
            }
        } finally {
            tile.delete();
            com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest.setOnline(null);
            // The store is a process-wide instance: the next program starts without these zones.
            com.renvaren.dmdplayground.map.avoids.AvoidStore.instance = null;
        }
    }
}
