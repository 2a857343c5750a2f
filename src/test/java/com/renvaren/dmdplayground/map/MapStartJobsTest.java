package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.map.OnlineLayerManager.OnlineLayerId;
import com.renvaren.dmdplayground.map.gpx.SurfaceTestMap;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.map.views.MapPointInfoPanel;
import com.renvaren.dmdplayground.map.views.OnlineLayersMenu;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.OsmApiClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.TestServer;

/** The map's jobs reached from the v4 start (MainActivity with MapScreen). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MapStartJobsTest {

    private MainActivity activity;
    private MapScreen screen;

    @Before
    public void start() {
        Parameters.THREADED_INIT = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity.moduleManager;
    }

    @After
    public void endNavigation() {
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The satellite base layer is refused until the start's licence check answers licensed. */
    @Test
    public void satelliteNeedsTheLicenceOfTheStart() {
        OnlineLayerManager online = screen.onlineLayers;
        online.setRasterLayer(OnlineLayerId.ESRI_SATELLITE);
        assertNull(online.getActiveRasterLayer());

        screen.licenseChecker.licensed = true;
        online.setRasterLayer(OnlineLayerId.ESRI_SATELLITE);
        assertEquals(OnlineLayerId.ESRI_SATELLITE, online.getActiveRasterLayer());
        assertTrue(screen.mapModule.getMapController().layers().contains(online.getRasterLayer()));
    }

    /**
     * A long press on the toolbar's main button opens the card of the map's centre; without a
     * planned route the point is no waypoint, and its save opens the quick-save panel on the point.
     */
    @Test
    public void theToolbarsLongPressOpensTheCardOfTheMapCentre() throws Exception {
        screen.mapModule.moveTo(38.7, -9.14, 15);
        settle();
        screen.mapToolbar.modeButton.performLongClick();

        MapPointInfoPanel card = screen.pointPanel;
        assertEquals("38.70000, -9.14000", card.name);
        assertTrue(card.getView().getParent() == screen.chrome.getPrimaryPanel());
        card.waypointButton.performClick();
        assertFalse(card.waypointAdded);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) card.getView()).getChildAt(((ViewGroup) card.getView()).getChildCount() - 1)).getChildAt(0);
        buttons.getChildAt(3).performClick();
        assertNull(screen.pointPanel);
        assertNotNull(screen.quickSavePanel);
    }

    /**
     * The limit of the road under the fixes is read from the offline map of the maps folder; a fix
     * faster than it flashes the speed-limit alert (once the alerts' start grace is over), a slower one does not.
     */
    @Test
    public void theLimitOfTheRoadUnderTheFixesComesFromTheOfflineMap() throws Exception {
        long started = System.currentTimeMillis();
        File map = new File(MapStorageLocator.getRoot(activity), "limits.map");
        map.getParentFile().mkdirs();
        double[][] nodes = new double[20][];
        for (int i = 0; i < nodes.length; i++) nodes[i] = new double[] {45.0, 7.0 + i * 0.0004};
        SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009, nodes, "highway=primary", "maxspeed=70");
        new MapWarningSettings(activity).setSpeedFlash(true);
        MapScreen.LocationFeed feed = screen.new LocationFeed();
        try {
            // A limit is confirmed after three reads, each a second and some metres after the last.
            for (int i = 0; i < 8 && (screen.speedLimit == null || screen.speedLimit.limitKmh < 0); i++) {
                feed.onLocation(fix(7.001 + i * 0.0002, 15f));
                Thread.sleep(1100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            map.delete();
        }
        assertEquals(70, screen.speedLimit.limitKmh);
        assertEquals("primary", screen.speedLimit.highway);

        Thread.sleep(Math.max(0, started + 10_500 - System.currentTimeMillis()));
        feed.onLocation(fix(7.004, 15f));   // 54 km/h
        assertNull(screen.alarmFlash.animator);
        feed.onLocation(fix(7.0042, 25f));  // 90 km/h
        assertNotNull(screen.alarmFlash.animator);
    }

    private static android.location.Location fix(double lon, float speed) {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(45.0);
        fix.setLongitude(lon);
        fix.setSpeed(speed);
        return fix;
    }

    /** A GeoPDF opened in the program becomes a map overlay kept in the catalog. */
    @Test
    public void anOpenedGeoPdfBecomesAMapOverlay() throws Exception {
        String text = "%PDF-1.7\n"
                + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 600 400] /VP [<< /Type /Viewport"
                + " /BBox [0 0 600 400] /Measure << /Type /Measure /Subtype /GEO"
                + " /GPTS [38 -9.5 39 -9.5 39 -8 38 -8] /LPTS [0 0 0 1 1 1 1 0] >> >>] >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n";
        File pdf = new File(activity.getCacheDir(), "serra.pdf");
        Files.write(pdf.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));

        activity.importGeoPdf(pdf);
        settle();

        assertEquals(1, screen.geoPdfLayers.layersByKey.size());
        String id = (String) screen.geoPdfLayers.layersByKey.keySet().iterator().next();
        Layer overlay = (Layer) screen.geoPdfLayers.layersByKey.get(id);
        assertTrue(screen.mapModule.getMapController().layers().contains(overlay));
        // Kept in the catalog with its corners, shown on the next start too.
        double[] box = screen.geoPdfLayers.getStore().findEntryById(id).georef.getLatLonBounds();
        assertEquals(38.0, box[0], 1e-6);
        assertEquals(-8.0, box[3], 1e-6);
    }

    private static List<Layer> bitmapLayers(Map map) {
        List<Layer> out = new ArrayList<>();
        for (Layer l : map.layers()) if (l instanceof BitmapTileLayer) out.add(l);
        return out;
    }

    /** The active-fire and fire-danger layers, behind the licence, come and go on the map. */
    @Test
    public void fireLayersNeedTheLicenceAndComeAndGoOnTheMap() {
        OnlineLayerManager online = screen.onlineLayers;
        Map map = screen.mapModule.getMapController();
        int before = bitmapLayers(map).size();

        online.setActiveFiresEnabled(true);
        online.setFireDangerEnabled(true);
        assertFalse("refused without a licence", online.isActiveFiresEnabled() || online.isFireDangerEnabled());
        assertEquals(before, bitmapLayers(map).size());

        screen.licenseChecker.licensed = true;
        online.setActiveFiresEnabled(true);
        online.setFireDangerEnabled(true);
        assertTrue(online.isActiveFiresEnabled() && online.isFireDangerEnabled());
        assertEquals(before + 2, bitmapLayers(map).size());
        // A second enable adds no second copy.
        online.setActiveFiresEnabled(true);
        assertEquals(before + 2, bitmapLayers(map).size());

        online.setActiveFiresEnabled(false);
        online.setFireDangerEnabled(false);
        assertEquals(before, bitmapLayers(map).size());
    }

    /**
     * The base layer's button and the rider's tile layers: a tap on the map's layers button turns the base layer on and off (its badge
     * counts it); its long press opens the layers menu, where a base map is picked and the rider's own tile layer
     * is switched onto the map.
     */
    @Test
    public void theLayersButtonTogglesTheBaseLayerAndItsMenuShowsTheRidersOwnLayer() {
        OnlineLayerManager online = screen.onlineLayers;
        OnlineLayersButton button = screen.onlineLayersButton;
        assertTrue(button.getView().getParent() == screen.chrome.getPrimaryPanel());
        screen.licenseChecker.licensed = true;
        button.getView().performClick();
        assertEquals(OnlineLayerId.ESRI_SATELLITE, online.getActiveRasterLayer());
        assertEquals(1, button.getIconState());
        button.getView().performClick();
        assertNull(online.getActiveRasterLayer());
        assertEquals(0, button.getIconState());

        button.getView().performLongClick();
        OnlineLayersMenu menu = screen.layersMenu;
        assertTrue(menu.getView().getParent() == screen.chrome.getPrimaryPanel());
        // the rider adds a tile layer in the menu's form; it is listed, switched off
        ViewGroup form = menu.getView().findViewWithTag(com.renvaren.dmdplayground.R.string.map_layers_add);
        ((android.widget.EditText) form.getChildAt(0)).setText("Trails");
        ((android.widget.EditText) form.getChildAt(1)).setText("https://tiles.example/trails/{z}/{x}/{y}.png");
        form.getChildAt(4).performClick();
        OnlineLayerManager.CustomRasterEntry trails = online.getCustomRasters().get(0);
        assertEquals("Trails", trails.name);
        assertFalse(online.isCustomRasterEnabled(trails.id));
        menu.baseMap.getChildAt(2).performClick();
        assertEquals(OnlineLayerId.US_TOPO, online.getActiveRasterLayer());
        menu.userLayers.findViewWithTag(trails.id).performClick();
        assertTrue(online.isCustomRasterEnabled(trails.id));
        assertTrue(screen.mapModule.getMapController().layers().contains(online.getCustomRasterLayers().get(trails.id)));
        assertEquals(2, button.getIconState());
        // the base map's opacity slider, moved by the rider, reaches the raster layers (the rider's layer too)
        android.view.ViewGroup opacity = menu.getView().findViewWithTag(com.renvaren.dmdplayground.R.string.map_layers_base_opacity);
        android.widget.SeekBar bar = (android.widget.SeekBar) opacity.getChildAt(1);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        assertEquals(0.4f, online.getRasterAlpha(), 0.001f);
        ViewGroup row = menu.userLayers.findViewWithTag(trails.id);
        row.getChildAt(row.getChildCount() - 1).performClick();   // its delete button
        assertTrue(online.getCustomRasters().isEmpty());
        assertNull(menu.userLayers.findViewWithTag(trails.id));
        MapScreen.closeOverlay(screen);
        assertNull(screen.layersMenu);
    }

    /** The offline map's elevations reach the map in feet once the rider's altitude unit is feet. */
    @Test
    public void theOfflineMapsElevationsFollowTheAltitudeUnit() throws Exception {
        File map = new File(MapStorageLocator.getRoot(activity), "ele.map");
        map.getParentFile().mkdirs();
        SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009, new double[][] {{45.0, 7.0}, {45.001, 7.004}},
                "highway=track", "ele=1000");
        MapScreen.mapPrefs(screen).reload();
        shadowOf(Looper.getMainLooper()).idle();
        org.oscim.tiling.TileSource source = null;
        for (Layer layer : screen.mapModule.getMapController().layers()) {
            if (layer instanceof org.oscim.layers.tile.vector.VectorTileLayer) source = ((org.oscim.layers.tile.vector.VectorTileLayer) layer).getTileSource();
        }
        com.renvaren.dmdplayground.utils.UnitUtils.getInstance().setAltitudeUnit(false);
        List<String> ele = new ArrayList<>();
        source.getDataSource().query(new org.oscim.layers.tile.MapTile(org.oscim.core.MercatorProjection.longitudeToTileX(7.002, (byte) 14),
                org.oscim.core.MercatorProjection.latitudeToTileY(45.0005, (byte) 14), 14), new org.oscim.tiling.ITileDataSink() {
            @Override public void process(org.oscim.core.MapElement e) { ele.add(e.tags.getValue("ele")); }
            @Override public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) { }
            @Override public void completed(org.oscim.tiling.QueryResult result) { }
        });
        map.delete();
        assertEquals(java.util.Collections.singletonList("3281"), ele);
    }

    /** The layers menu's community ways switch puts their layer on the map and takes it off. */
    @Test
    public void theLayersMenuSwitchesTheCommunityWaysOnTheMap() {
        OnlineLayerManager online = screen.onlineLayers;
        screen.onlineLayersButton.getView().performLongClick();
        android.view.View row = screen.layersMenu.getView().findViewWithTag(com.renvaren.dmdplayground.R.string.online_layers_community_ways);
        int layers = screen.mapModule.getMapController().layers().size();
        screen.licenseChecker.licensed = true;
        row.performClick();
        assertTrue(online.isCommunityWaysEnabled());
        assertEquals(layers + 1, screen.mapModule.getMapController().layers().size());
        assertEquals(1, screen.onlineLayersButton.getIconState());
        row.performClick();
        assertFalse(online.isCommunityWaysEnabled());
        assertEquals(layers, screen.mapModule.getMapController().layers().size());
    }

    /**
     * The layers menu lists the tile cache's downloaded areas; an area switched off is kept off, the
     * automatic cache is cleared while downloaded tiles stay, and a deleted area leaves the list and
     * is not the selection.
     */
    @Test
    public void theLayersMenuListsTheDownloadedAreasAndClearsTheAutomaticCache() throws Exception {
        TileCacheManager cache = screen.tileCache;
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
        cache.writeTile("satellite", 12, 1945, 1565, png, true);
        cache.writeTile("satellite", 12, 1000, 1000, png, false);
        cache.saveDownloadedArea("satellite", new TileCacheManager.DownloadedArea("a1", "Serra", 38.5, 38.9, -9.2, -8.9,
                12, 12, 1, png.length, System.currentTimeMillis(), true), null, 0);
        screen.onlineLayersButton.getView().performLongClick();
        settle();
        OnlineLayersMenu menu = screen.layersMenu;
        assertTrue(menu.cacheSize.getText().toString().startsWith("Automatic cache"));

        menu.downloadedAreas.getChildAt(0).performClick();
        settle();
        assertFalse(cache.getDownloadedAreas("satellite").get(0).enabled);

        ViewGroup content = (ViewGroup) menu.root.getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
        settle();
        assertEquals(0, cache.getAutoCacheBytes("satellite"));
        assertNotNull(cache.readDownloadedTile("satellite", 12, 1945, 1565));

        menu.downloadedAreas.getChildAt(1).performClick();
        settle();
        assertTrue(cache.getDownloadedAreas("satellite").isEmpty());
        assertEquals(1, menu.downloadedAreas.getChildCount());
        assertNull(screen.getSelectedName());
    }

    private static int markerLayers(Map map) {
        int n = 0;
        for (Layer l : map.layers()) if (l instanceof org.oscim.layers.marker.ItemizedLayer) n++;
        return n;
    }

    /**
     * The OSM notes switch of the layers menu reads the open notes around the rider from the OSM API onto
     * the map; switched off, they leave it.
     */
    @Test
    public void theMenusNotesSwitchShowsTheOsmNotesAroundTheRider() throws Exception {
        standin.server.StandIn osm = standin.server.TestServer.start();
        OsmApiClient.client = null;
        // Another mapper's note near the rider, on the OSM API (the stand-in).
        standin.server.TestServer.send("POST", "https://api.openstreetmap.org/api/0.6/notes", "mapper",
                "application/x-www-form-urlencoded", "lat=38.705&lon=-9.14&text=Bridge+closed");
        try {
            ImproveMapController.getInstance(activity).setNotesLayerVisible(false);
            settle();
            Map map = screen.mapModule.getMapController();
            int before = markerLayers(map);
            screen.onlineLayersButton.getView().performLongClick();
            android.view.View notesSwitch = screen.layersMenu.root.findViewWithTag(com.renvaren.dmdplayground.R.string.map_layers_osm_notes);
            notesSwitch.performClick();
            settle();
            android.location.Location here = new android.location.Location("gps");
            here.setLatitude(38.7);
            here.setLongitude(-9.14);
            screen.new LocationFeed().onLocation(here);
            TestServer.await(() -> markerLayers(map) == before + 1);
            assertTrue(osm.requests.stream().anyMatch(r -> r.startsWith("GET api.openstreetmap.org/api/0.6/notes?") && r.contains("bbox=-9.19")));

            notesSwitch.performClick();
            settle();
            assertEquals(before, markerLayers(map));
        } finally {
            OsmApiClient.client = null;
            standin.server.TestServer.stop();
        }
    }

    /**
     * The settings menu's map data page shows where the maps are kept. An SD card choice whose card is
     * gone reads the maps from internal storage; picking internal storage there keeps the maps and ends the SD
     * choice. (Robolectric gives a single external files dir, so no SD volume can be mounted for a real move:
     * the move's rules are MapStorageTest's.)
     */
    @Test
    public void theMapDataPageOfTheSettingsShowsAndChangesWhereTheMapsAreKept() {
        MapStorageLocator.setStorageMode(activity, MapStorageLocator.MODE_SD);
        File internal = MapStorageLocator.getRoot(activity);
        assertEquals(MapStorageLocator.getInternalMapsDir(activity), internal);

        MapScreen.openSettings(screen);
        com.renvaren.dmdplayground.views.SettingsView menu = MapScreen.getSettingsView(screen);
        menu.rowsByKey.get("root_global").performClick();
        menu.rowsByKey.get("map_data").performClick();
        ViewGroup page = (ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
        assertTrue(((android.widget.TextView) page.getChildAt(1)).getText().toString().endsWith(internal.getAbsolutePath()));
        android.widget.RadioGroup place = (android.widget.RadioGroup) page.getChildAt(2);
        assertFalse("no card: the SD choice is off", place.getChildAt(1).isEnabled());

        place.getChildAt(0).performClick();
        assertFalse(MapStorageLocator.isSdMode(activity));
        assertEquals(internal, MapStorageLocator.getRoot(activity));
        assertEquals(activity.getString(com.renvaren.dmdplayground.R.string.map_data_moved),
                ((android.widget.TextView) page.getChildAt(3)).getText().toString());
    }

    /**
     * The map's buttons: the follow button and the zoom buttons sit on the map tab; after the rider stopped following,
     * a tap on the follow button follows again, and zoom in doubles the map's scale.
     */
    @Test
    public void theFollowAndZoomButtonsOnTheMapFollowAgainAndZoom() throws Exception {
        MapModule module = screen.mapModule;
        TestServer.await(() -> module.getFollowButton() != null && module.getFollowButton().getView().getParent() != null);
        android.view.View follow = module.getFollowButton().getView();
        assertTrue(follow.getParent() == screen.chrome.getPrimaryPanel());
        assertTrue(module.getZoomControls().getView().getParent() == screen.chrome.getPrimaryPanel());
        MapFollowManager manager = module.getFollowManager();
        manager.stopFollow();
        assertEquals(MapFollowManager.FollowMode.NOT_FOLLOWING, manager.getFollowMode());
        follow.performClick();
        assertTrue(manager.getFollowMode() != MapFollowManager.FollowMode.NOT_FOLLOWING);

        double scale = module.getMapController().getMapPosition().getScale();
        module.getZoomControls().zoomInButton.performClick();
        settle();
        assertEquals(scale * 2, module.getMapController().getMapPosition().getScale(), scale * 0.01);
    }

    /**
     * The map's live-event and group buttons sit on the map tab: without a joined event the live-event button opens
     * the hub's events, the group button the active group's screen.
     */
    @Test
    public void theLiveEventAndGroupButtonsOnTheMapOpenTheirPages() throws Exception {
        MapModule module = screen.mapModule;
        TestServer.await(() -> module.getActiveGroupButton() != null && module.getActiveGroupButton().getView().getParent() != null);
        android.view.View live = module.getLiveEventButton().getView();
        assertTrue(live.getParent() == screen.chrome.getPrimaryPanel());
        live.performClick();
        assertTrue(screen.eventFeed.getView().getParent() == screen.chrome.getPrimaryPanel());

        screen.setMode(com.renvaren.dmdplayground.views.BottomNavView.Tab.MAP);
        module.getActiveGroupButton().getView().performClick();
        assertTrue(screen.groupScreen.getView().getParent() == screen.chrome.getPrimaryPanel());
    }
}
