package com.renvaren.dmd2launcher.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityPlaceHistory;
import com.renvaren.dmd2launcher.Map.Router.RouteCalculator;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader.MapDownloaderContinentData;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader.MapDownloaderData;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapLayersRootData;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The launcher map's jobs, each from Main's start: the bottom menu's map entry (or an opened file
 *  or geo link), then the map's own buttons and boxes. The map starts unlicensed (the store answers
 *  unpaid); a test that needs the plugin buys it through the licence gate's own call. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main")
public class MapJobsTest {

    private static final double LAT = 38.72, LON = -9.14;

    private static boolean settle(Supplier<Boolean> done) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    private static ModulesController controllerOf(Main main) {
        return ReflectionHelpers.callInstanceMethod(main, "getModulesController");
    }

    private static MapInstance mapOf(Main main) {
        return controllerOf(main).getMap().getMapInstance();
    }

    /** Taps the bottom menu's map entry and waits for the full-screen map. */
    private static MapInstance openMap(Main main) {
        RecyclerView menu = main.findViewById(R.id.ScrollRecycler);
        settle(() -> menu.getAdapter() != null);
        menu.scrollToPosition(1);
        assertTrue(settle(() -> menu.findViewHolderForAdapterPosition(1) != null));
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        MapInstance map = mapOf(main);
        Supplier<Boolean> up = () -> map.mapInited && map.isResumed && shownView(main, R.id.TopButtonsBox) != null;
        assertTrue("map up", settle(up) || settle(up) || settle(up));
        return map;
    }

    /** The last shown view with the id (the topmost box when several hold it). */
    private static View shownView(Main main, int id) {
        View[] found = {null};
        find(main.getWindow().getDecorView(), v -> v.getId() == id, found);
        return found[0];
    }

    /** What shows, for a failure's message. */
    private static String describe(Main main) {
        StringBuilder out = new StringBuilder();
        java.util.function.Predicate<View> say = v -> {
            if (v.getId() != View.NO_ID) out.append(v.getResources().getResourceEntryName(v.getId())).append(' ');
            if (v instanceof TextView) out.append('"').append(((TextView) v).getText()).append("\" ");
            return false;
        };
        find(main.findViewById(R.id.dialogs), say, new View[1]);
        out.append(" | map: ");
        find(main.findViewById(R.id.map_container), say, new View[1]);
        return out.toString();
    }

    /** The last shown text view with the text. */
    private static View shownText(Main main, CharSequence text) {
        View[] found = {null};
        find(main.getWindow().getDecorView(), v -> v instanceof TextView && text.toString().contentEquals(((TextView) v).getText()), found);
        return found[0];
    }

    private static void find(View v, java.util.function.Predicate<View> match, View[] found) {
        if (!v.isShown()) return;
        if (match.test(v)) found[0] = v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), match, found);
        }
    }

    /** Taps the view or, for a label, the nearest clickable box holding it. */
    private static void tap(View v) {
        assertNotNull(v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void tap(Main main, int id) {
        tap(shownView(main, id));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** No test reaches a server: the map's online parts take their offline branches. */
    @Before
    public void offline() {
        // A thread left from the last test may have fixed the shared storage root on its folder, with its files:
        // each test starts, as a new process does, on its own storage with no path kept.
        org.robolectric.shadows.ShadowEnvironment.reset();
        com.renvaren.dmd2launcher.Utility.SDCardUtils.STORAGE_PATH = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
    }

    @Test
    public void licenceGateOffersThePurchaseAndThePurchaseOpensGroupRide() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            assertFalse("the store answered unpaid", map.getLicensed());
            tap(main, R.id.button_group);
            assertTrue(settle(() -> shownText(main, string(R.string.map_purchase_6_months)) != null));
            assertEquals("Requires map plugin purchase!", ShadowToast.getTextOfLatestToast());
            // Choosing a period hands the purchase to the store, which leaves the map locked here.
            tap(shownText(main, string(R.string.map_purchase_6_months)));
            settle(() -> false);
            assertFalse(map.getLicensed());
            // A completed purchase unlocks the plugin: the offer closes and group ride opens.
            controllerOf(main).getMap().setPurchased();
            assertTrue(map.getLicensed());
            assertTrue(settle(() -> shownText(main, string(R.string.map_purchase_6_months)) == null));
            tap(main, R.id.button_group);
            // Offline and never logged in, group ride can only say that it needs the network.
            assertTrue(settle(() -> string(R.string.download_manager_active_download_no_net).equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void placeSearchAsksForTheMapPurchaseWhichTheStoreLeavesUnpaid() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            map.onLocationChanged(fix(LAT, LON));
            tap(main, R.id.button_poi);
            assertTrue(settle(() -> shownView(main, R.id.google_places_container) != null));
            tap(main, R.id.google_places_container);
            assertTrue(settle(() -> shownText(main, string(R.string.map_purchase_12_months)) != null));
            // The twelve months' subscription is asked of the store, which does not sell it here.
            tap(shownText(main, string(R.string.map_purchase_12_months)));
            assertTrue(settle(() -> string(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(map.getLicensed());
        }
    }

    @Test
    public void placeSearchListsEarlierPlacesAndNavigatesToOne() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            // A place picked in an earlier search, as the search keeps it.
            EntityPlaceHistory cafe = new EntityPlaceHistory();
            cafe.setTitle("Cafe Lisboa");
            cafe.setAddress("Rua Augusta");
            cafe.setLatitude(LAT + 0.01);
            cafe.setLongitude(LON);
            java.util.concurrent.CompletableFuture.runAsync(() -> map.getDatabase().daoEntityPlaceHistory().insert(cafe)).get();
            controllerOf(main).getMap().setPurchased();
            map.onLocationChanged(fix(LAT, LON));
            tap(main, R.id.button_poi);
            assertTrue(settle(() -> shownView(main, R.id.google_places_container) != null));
            tap(main, R.id.google_places_container);
            assertTrue(describe(main), settle(() -> shownText(main, "Cafe Lisboa") != null));
            // Picked again and navigated to, it opens the planner on the route from the fix to the place.
            android.widget.AdapterView<?> history = (android.widget.AdapterView<?>) shownView(main, R.id.poiList2);
            history.performItemClick(null, 0, 0);
            tap(main, R.id.button_1);
            assertTrue(describe(main), settle(() -> map.getTripPlannerState()
                    && "Select profile and go or enter full planner!".contentEquals(((TextView) shownView(main, R.id.instructions_text)).getText())));
        }
    }

    @Test
    public void hubLocationsBoxOpensOnceTheMapIsBought() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            openMap(main);
            controllerOf(main).getMap().setPurchased();
            tap(main, R.id.button_poi);
            assertTrue(settle(() -> shownView(main, R.id.dmd_hub_container) != null));
            tap(main, R.id.dmd_hub_container);
            // Offline and with no map file loaded, the box lists the curated places kept so far (none).
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.location_manager_hub_dialog_title)) != null));
        }
    }

    /** The maps folder that Main's start picks (its storage check keeps the app's external files folder). */
    private static String mapsFolder() {
        File maps = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Maps");
        assertTrue(maps.isDirectory() || maps.mkdirs());
        return maps.getAbsolutePath() + "/";
    }

    @Test
    public void offlinePoiSearchListsTheFuelNearTheRider() throws Exception {
        String mapsPath = mapsFolder();
        // The world base map, a downloaded map of the Lisbon area and its POI database beside it; the launcher starts again.
        TestMaps.writeMap(new File(mapsPath, "world_oam.osm.map"), 2, -84, -179, 84, 179);
        TestMaps.writeMap(new File(mapsPath, "Lisbon_oam.osm.map"), 12, 38.6, -9.3, 38.9, -9.0);
        TestMaps.writePoi(new File(mapsPath, "Lisbon_oam.osm.poi"), 38.6, -9.3, 38.9, -9.0,
                "Fuel Stations / Tankstellen", "Galp", LAT + 0.01, LON);
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            assertTrue(settle(() -> map.getSourceManager().getLoadedMaps().size() == 2));
            map.onLocationChanged(fix(LAT, LON));
            tap(main, R.id.button_poi);
            assertTrue(settle(() -> shownView(main, R.id.offline_poi_container) != null));
            tap(main, R.id.offline_poi_container);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.appsGrid) instanceof android.widget.AdapterView));
            // Fuel is the first category.
            ((android.widget.AdapterView<?>) shownView(main, R.id.appsGrid)).performItemClick(null, 0, 0);
            assertTrue(describe(main), settle(() -> shownText(main, "Galp") != null));
        }
    }

    @Test
    public void mapZoomsAndCyclesFollowModes() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            double zoom = map.getMapControls().getZoomLevel();
            tap(main, R.id.button_zoom_in);
            assertTrue(settle(() -> map.getMapControls().getZoomLevel() > zoom));
            MapControls.followLocationState follow = map.getMapControls().getFollowLocation();
            tap(main, R.id.button_follow_location);
            assertTrue(settle(() -> map.getMapControls().getFollowLocation() != follow));
            tap(main, R.id.lock_button);
            assertTrue(settle(() -> controllerOf(main).getMap().lockStatus == 1));
        }
    }

    /** A map locked against touch and then minimized (the home screen takes it) comes back full screen unlocked: the
     *  touch-blocking cover is gone and the launcher no longer holds the map as touch locked. */
    @Test
    public void aMapMinimizedWhileLockedComesBackTouchable() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            tap(main, R.id.lock_button);
            assertTrue(settle(() -> controllerOf(main).getMap().mapIsTouchLocked && shownView(main, R.id.map_touch_lock) != null));
            controllerOf(main).getMap().setMinimized();
            controllerOf(main).getMap().setMaximized();
            assertTrue(describe(main), settle(() -> !map.getUiManager().locked && shownView(main, R.id.map_touch_lock) == null
                    && !controllerOf(main).getMap().mapIsTouchLocked));
        }
    }

    @Test
    public void layersBoxListsTheLayersAndOpensTheDownloader() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            tap(main, R.id.button_map_layers);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.map_layers_base_map_title)) != null));
            // The base map (first, selected on opening) offers the downloader: continents of the map list (the stand-in's
            // data folder: Portugal and Spain in Europe, Chile in South America).
            assertTrue(settle(() -> shownView(main, R.id.download_map) != null));
            tap(main, R.id.download_map);
            assertTrue(describe(main), settle(() -> {
                View grid = shownView(main, R.id.appsGrid);
                return grid instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) grid).getAdapter() != null
                        && ((android.widget.AdapterView<?>) grid).getAdapter().getCount() == 2
                        && "Europe".equals(((MapDownloaderContinentData) ((android.widget.AdapterView<?>) grid).getAdapter().getItem(0)).getName());
            }));
            // Europe, Portugal, Download: its POI file, routing segment, speed cameras and map come down into the maps folder.
            controllerOf(main).getMap().setPurchased();
            org.robolectric.shadows.ShadowStatFs.registerStats(map.getSourceManager().getMapPath(), 2_000_000, 1_000_000, 1_000_000);
            android.widget.AdapterView<?> continents = (android.widget.AdapterView<?>) shownView(main, R.id.appsGrid);
            continents.performItemClick(null, 0, 0);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.countriesList) != null));
            android.widget.AdapterView<?> countries = (android.widget.AdapterView<?>) shownView(main, R.id.countriesList);
            int at = -1;
            for (int i = 0; i < countries.getAdapter().getCount(); i++)
                if ("Portugal".equals(((MapDownloaderData) countries.getAdapter().getItem(i)).getCountry())) at = i;
            countries.performItemClick(countries.getAdapter().getView(at, null, countries), at, at);
            tap(main, R.id.button_1);
            File downloaded = new File(mapsFolder(), "Portugal_oam.osm.map");
            assertTrue(describe(main), settle(() -> downloaded.length() == 216) || settle(() -> downloaded.length() == 216));
            assertTrue(new File(mapsFolder(), "Portugal_oam.osm.poi").isFile());
        }
    }

    /** The layers box's Reset, confirmed, draws the POI symbols at the scale it saves (as the setting reads it back),
     *  so the live map and the saved setting agree. */
    @Test
    public void layersResetDrawsThePoiScaleItSaves() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            tap(main, R.id.button_map_layers);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.map_layers_base_map_title)) != null));
            tap(main, R.id.button_1);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_button_1) != null));
            tap(main, R.id.dialog_button_1);
            assertEquals(map.getPreferencesManagerMap().getPoiScale(), org.oscim.backend.CanvasAdapter.symbolScale, 0.001f);
        }
    }

    @Test
    public void speedCamerasLayerNeedsThePluginToTurnOn() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            boolean before = map.getPreferencesManagerMap().getSpeedCameras();
            tap(main, R.id.button_map_layers);
            assertTrue(settle(() -> shownText(main, string(R.string.map_layers_base_map_title)) != null));
            android.widget.AdapterView<?> layers = (android.widget.AdapterView<?>) shownView(main, R.id.appsGrid);
            int at = -1;
            for (int i = 0; i < layers.getAdapter().getCount(); i++) {
                if (string(R.string.map_layers_speed_cameras_title).equals(((MapLayersRootData) layers.getAdapter().getItem(i)).getLayerName())) at = i;
            }
            layers.performItemClick(null, at, at);
            assertTrue(settle(() -> shownView(main, R.id.enable_burn_mode_switch) != null));
            tap(main, R.id.enable_burn_mode_switch);
            assertTrue(settle(() -> shownText(main, string(R.string.map_purchase_6_months)) != null));
            assertEquals(before, map.getPreferencesManagerMap().getSpeedCameras());
            controllerOf(main).getMap().setPurchased();
            settle(() -> shownText(main, string(R.string.map_purchase_6_months)) == null);
            android.widget.CompoundButton toggle = (android.widget.CompoundButton) shownView(main, R.id.enable_burn_mode_switch);
            toggle.setChecked(!toggle.isChecked());
            assertEquals(toggle.isChecked(), map.getPreferencesManagerMap().getSpeedCameras());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // waypoint labels are measured text: legacy graphics measure 0 px high
    public void openedGpxFileIsLoadedOnTheMap() {
        // A file manager hands the launcher a .gpx through its content provider.
        Uri uri = Uri.parse("content://org.example.files/coast.gpx");
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"38.725\" lon=\"-9.15\"><name>Fuel</name></wpt>\n<trk><name>Coast ride</name><trkseg><trkpt lat=\"38.72\" lon=\"-9.14\"/><trkpt lat=\"38.73\" lon=\"-9.14\"/></trkseg></trk>\n</gpx>\n";
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new java.io.ByteArrayInputStream(gpx.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = mapOf(main);
            assertTrue(settle(() -> map.mapInited));
            controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
            assertTrue("GPX loaded", settle(() -> !map.getGpxManager().getParsedGPXs().isEmpty()));
            GpxFile loaded = map.getGpxManager().getParsedGPXs().get(0);
            assertTrue(loaded.getFilePath(), loaded.getFilePath().endsWith("/User/GPX/Imported/coast.gpx"));
            assertEquals(1, loaded.getTracks().size());
            assertEquals(1, loaded.getWaypoints().size());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as openedGpxFileIsLoadedOnTheMap
    public void anOpenedRoutesPointsBetweenItsEndsAreEachStored() throws Exception {
        // A route from the file's own route points: two named points lie between its start and end.
        Uri uri = Uri.parse("content://org.example.files/bridges.gpx");
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<rte><name>Bridges</name><rtept lat=\"38.72\" lon=\"-9.14\"/><rtept lat=\"38.73\" lon=\"-9.14\"><name>Bridge</name></rtept>"
                + "<rtept lat=\"38.74\" lon=\"-9.14\"><name>Castle</name></rtept><rtept lat=\"38.75\" lon=\"-9.14\"/></rte>\n</gpx>\n";
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new java.io.ByteArrayInputStream(gpx.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = mapOf(main);
            assertTrue(settle(() -> map.mapInited));
            controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
            assertTrue("GPX loaded", settle(() -> !map.getGpxManager().getParsedGPXs().isEmpty()));
            String path = map.getGpxManager().getParsedGPXs().get(0).getFilePath();
            // Each point between the ends keeps its own stored row, under its own name.
            List<String> titles = new java.util.ArrayList<>();
            for (com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxWaypoint stored : java.util.concurrent.CompletableFuture.supplyAsync(
                    () -> map.getDatabase().daoEntityGpxWaypoints().getAllForPath(path)).get()) {
                titles.add(stored.getTitle());
            }
            assertTrue(titles.toString(), titles.contains("Bridge") && titles.contains("Castle"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as openedGpxFileIsLoadedOnTheMap
    public void ridingAlongAnOpenedTrackShowsItsProgress() {
        Uri uri = Uri.parse("content://org.example.files/north.gpx");
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<trk><name>North ride</name><trkseg><trkpt lat=\"38.72\" lon=\"-9.14\"/><trkpt lat=\"38.73\" lon=\"-9.14\"/>"
                + "<trkpt lat=\"38.74\" lon=\"-9.14\"/></trkseg></trk>\n</gpx>\n";
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new java.io.ByteArrayInputStream(gpx.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
            assertTrue("GPX loaded", settle(() -> !map.getGpxManager().getParsedGPXs().isEmpty()));
            // The rider moves north along the track: the map follows it and shows what is left.
            assertTrue(describe(main), settle(() -> {
                map.onLocationChanged(fix(38.725, -9.14));
                View title = shownView(main, R.id.current_track_title);
                return title != null && "North ride".contentEquals(((TextView) title).getText());
            }));
            assertTrue(map.getGpxManager().getAnalysisManager().getLastPoint() != null);
        }
    }

    @Test
    public void aFavouritePlaceOnTheHomeScreenNavigatesThere() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Favourite places (id 15) in the home's right slot.
        app.getSharedPreferences(app.getPackageName() + "_1_preferences", Context.MODE_PRIVATE).edit().putInt("main_right_widget_1", 15).commit();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = mapOf(main);
            assertTrue(settle(() -> map.mapInited));
            EntityLocations fuel = new EntityLocations();
            fuel.setTitle("Fuel");
            fuel.setLatitude(LAT + 0.01);
            fuel.setLongitude(LON);
            java.util.concurrent.CompletableFuture.runAsync(() -> map.getDatabase().daoEntityLocations().insert(fuel)).get();
            map.onLocationChanged(fix(LAT, LON));
            View places = main.findViewById(R.id.right_widget_container);
            assertTrue(settle(() -> places.findViewById(R.id.app1_icon) != null && places.findViewById(R.id.app1_icon).hasOnClickListeners()));
            // The empty slot offers My Locations; the rider picks the place.
            places.findViewById(R.id.app1_icon).performClick();
            assertTrue(settle(() -> shownView(main, R.id.appsGrid) instanceof android.widget.GridView
                    && ((android.widget.GridView) shownView(main, R.id.appsGrid)).getCount() == 1));
            android.widget.GridView list = (android.widget.GridView) shownView(main, R.id.appsGrid);
            list.performItemClick(null, 0, 0);
            assertTrue(settle(() -> "Fuel".contentEquals(((TextView) places.findViewById(R.id.app1_name)).getText())));
            // Tapped again, the slot takes the rider to the map to go there.
            places.findViewById(R.id.app1_icon).performClick();
            assertTrue(describe(main), settle(() -> map.getTripPlannerState()
                    || shownText(main, string(R.string.map_navigation_selection_dialog_title)) != null));
        }
    }

    @Test
    public void theRouteProgressWidgetShowsWhatIsLeftOfTheRoute() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Home: the map on the left (id 1), the map activity widget (id 12) on the right.
        app.getSharedPreferences(app.getPackageName() + "_1_preferences", Context.MODE_PRIVATE).edit()
                .putInt("main_left_widget_1", 1).putInt("main_right_widget_1", 12).commit();
        // A route calculated before the launcher stopped stays in the router's folder and is taken up again.
        File calculated = new File(com.renvaren.dmd2launcher.Utility.SDCardUtils.getStorageDir(app, false), "Router/Calculated");
        assertTrue(calculated.mkdirs() || calculated.isDirectory());
        java.nio.file.Files.write(new File(calculated, "route.gpx").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Route</name><trkseg>"
                + "<trkpt lat=\"38.72\" lon=\"-9.14\"/><trkpt lat=\"38.73\" lon=\"-9.14\"/><trkpt lat=\"38.74\" lon=\"-9.14\"/>"
                + "</trkseg></trk></gpx>\n").getBytes());
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = mapOf(main);
            View widget = main.findViewById(R.id.right_widget_container);
            // Riding along it, the home widget shows the distance left to the route's end (the route
            // loop ticks every 1.5 s on its own thread: up to two settle rounds under load).
            Supplier<Boolean> shown = () -> {
                map.onLocationChanged(fix(38.725, -9.14));
                TextView left = widget.findViewById(R.id.current_track_nav_distance_remain);
                return left != null && left.getText().toString().matches(".*[1-9].*");
            };
            assertTrue(describe(main), settle(shown) || settle(shown));
        }
    }

    /** A press on the map (the map view's own touch handling) opens the point's actions. */
    private static void pressMap(MapInstance map) {
        long now = android.os.SystemClock.uptimeMillis();
        map.getMapView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        map.getMapView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void mapPressShowsThePointActionsAndSavesTheLocation() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            pressMap(map);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_distance) != null));
            tap(main, R.id.button_1);
            assertTrue("location saved", settle(() -> savedLocations(map).size() == 1));
            // My Locations lists it.
            tap(main, R.id.button_poi);
            assertTrue(settle(() -> shownView(main, R.id.user_locations_container) != null));
            tap(main, R.id.user_locations_container);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.poiName) != null));
        }
    }

    @Test
    public void finishOnANewLocationsCategoriesKeepsThePickedCategory() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            pressMap(map);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_distance) != null));
            tap(main, R.id.button_1);
            assertTrue("location saved", settle(() -> savedLocations(map).size() == 1));
            // The new place's steps: Next on its title, then she picks Cave and finishes on the categories.
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.next)) != null));
            tap(shownText(main, string(R.string.next)));
            assertTrue(describe(main), settle(() -> shownText(main, "Cave") != null));
            tap(shownText(main, "Cave"));
            tap(shownText(main, string(R.string.finish)));
            assertTrue(describe(main), settle(() -> "Cave".equals(savedLocations(map).get(0).getCategory())));
        }
    }

    @Test
    public void aSavedLocationSyncsToTheRidersAccount() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            signIn(main, map);
            // She rides alone today: the group choice that follows the sign-in is cancelled.
            assertTrue(describe(main), settle(() -> shownView(main, R.id.appsGrid) != null && ((android.widget.AdapterView<?>) shownView(main, R.id.appsGrid)).getAdapter() != null));
            tap(main, R.id.button_2);
            pressMap(map);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_distance) != null));
            tap(main, R.id.button_1);
            assertTrue("location saved", settle(() -> savedLocations(map).size() == 1));
            // Opening My Locations syncs: the place goes up and takes the id the stand-in gave it.
            tap(main, R.id.button_poi);
            assertTrue(settle(() -> shownView(main, R.id.user_locations_container) != null));
            tap(main, R.id.user_locations_container);
            assertTrue(describe(main), settle(() -> "loc1".equals(savedLocations(map).get(0).getServer_id())));
        }
    }

    private static List<EntityLocations> savedLocations(MapInstance map) {
        try {
            // Room refuses the main thread: read on the map's own database thread.
            return java.util.concurrent.CompletableFuture.supplyAsync(() -> map.getDatabase().daoEntityLocations().getAllLocationsNotDeleted()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The legacy map's card of a saved place: its show/hide button stores the place's flag flipped. */
    @Test
    public void theLegacyLocationCardsShowButtonStoresTheFlag() {
        com.renvaren.dmd2launcher.MainActivity activity = Robolectric.buildActivity(com.renvaren.dmd2launcher.MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        RecyclerView menu = activity.findViewById(R.id.ScrollRecycler);
        int at = 0;
        while (!"map".equals(((com.renvaren.dmd2launcher.Global.UIElements.BottomMenu.BottomMenuRecycler) menu.getAdapter()).getItem(at))) at++;
        menu.scrollToPosition(at);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        menu.findViewHolderForAdapterPosition(at).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("MAPVIEW");
        // A long-pressed point saved as a place (a new place starts hidden), then its card is shown.
        map.SaveLocation(new org.oscim.layers.marker.MarkerItem("pin", "pin", new org.oscim.core.GeoPoint(LAT, LON)));
        tap(activity.findViewById(R.id.save_button));
        Supplier<List<com.renvaren.dmd2launcher.Database.entity.EntityLocations>> stored = () -> com.renvaren.dmd2launcher.Database.DbInstance.getInstance().getLocationsDb().getAllLocations();
        assertTrue(settle(() -> !stored.get().isEmpty()));
        long id = stored.get().get(stored.get().size() - 1).getId();
        map.ViewLocation(stored.get().get(stored.get().size() - 1));
        assertTrue(settle(() -> activity.findViewById(R.id.waypoint_hide_button) != null));
        tap(activity.findViewById(R.id.waypoint_hide_button));
        assertTrue("shown on the map", settle(() -> stored.get().stream().anyMatch(l -> l.getId() == id && l.getShowOnMap())));
    }

    /** The legacy file browser: a GPX whose move is pasted back into its own folder stays whole. */
    @Test
    public void aGpxPastedBackIntoItsOwnFolderIsKept() throws IOException {
        com.renvaren.dmd2launcher.MainActivity activity = Robolectric.buildActivity(com.renvaren.dmd2launcher.MainActivity.class).setup().get();
        File gpx = new File(activity.getExternalFilesDir(null), "GPX/Trips/coast.gpx");
        assertTrue(gpx.getParentFile().mkdirs());
        java.nio.file.Files.write(gpx.toPath(), "<gpx/>".getBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        RecyclerView menu = activity.findViewById(R.id.ScrollRecycler);
        int at = 0;
        while (!"map".equals(((com.renvaren.dmd2launcher.Global.UIElements.BottomMenu.BottomMenuRecycler) menu.getAdapter()).getItem(at))) at++;
        menu.scrollToPosition(at);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        menu.findViewHolderForAdapterPosition(at).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int id : new int[] {R.id.files_box, R.id.browser_gpx_button_box}) {
            tap(activity.findViewById(id));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        android.widget.ListView files = activity.findViewById(R.id.files_list);
        // A second tap on a folder opens it. The file is picked up, then pasted into Trips again.
        for (String name : new String[] {"Trips", "Trips", "coast.gpx"}) pick(files, name);
        tap(activity.findViewById(R.id.move_file_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (String name : new String[] {"Trips", "Trips"}) pick(files, name);
        tap(activity.findViewById(R.id.move_file_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(gpx.exists());
        assertEquals("<gpx/>", new String(java.nio.file.Files.readAllBytes(gpx.toPath())));
    }

    private static void pick(android.widget.ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((File) list.getAdapter().getItem(i)).getName())) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void navigateToAPressedPointRoutesFromTheFix() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            org.oscim.core.GeoPoint pressed = map.getMapView().map().viewport().fromScreenPoint(0, 0);
            File segments = new File(map.getSourceManager().getMapRoutingPath());
            new File(segments, RoutingEngine.segmentName(LON, LAT)).createNewFile();
            new File(segments, RoutingEngine.segmentName(pressed.getLongitude(), pressed.getLatitude())).createNewFile();
            map.onLocationChanged(fix(LAT, LON));
            pressMap(map);
            assertTrue(settle(() -> shownView(main, R.id.dialog_distance) != null));
            tap(main, R.id.button_4);
            // The planner opens in its quick mode on the fix-to-point route, asking for a profile.
            assertTrue(describe(main), settle(() -> map.getTripPlannerState()
                    && "Select profile and go or enter full planner!".contentEquals(((TextView) shownView(main, R.id.instructions_text)).getText())));
            // The offline router's track between them shows its length.
            assertTrue(describe(main), settle(() -> ((TextView) shownView(main, R.id.length)).getText().toString().matches(".*\\d.*")));
        }
    }

    @Test
    public void theRouteBannersCancelStopsTheCalculatedRoute() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            new File(map.getSourceManager().getMapRoutingPath(), RoutingEngine.segmentName(LON, LAT)).createNewFile();
            map.onLocationChanged(fix(LAT, LON));
            map.getRouteCalculator().InitiateCalculationFromDialog(RouteCalculator.CalcProfile.road_fast, false, false, 0,
                    new org.oscim.core.GeoPoint(LAT + 0.02, LON), false);
            File calculated = new File(map.getRouteCalculator().getCalculatedDirPath());
            assertTrue(describe(main), settle(() -> map.getRouteCalculator().getNavState() && calculated.list().length > 0));
            // The stand-in routes at once, so the banner is gone by now: its Cancel is clicked where it lies.
            main.findViewById(R.id.cancel_cal).performClick();
            // Navigation stops and the calculated route is deleted, so the next start does not resume it.
            assertTrue(settle(() -> !map.getRouteCalculator().getNavState() && calculated.list().length == 0));
        }
    }

    @Test
    public void aRouteAskedForAsTheLastOneResumesIsCalculated() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            new File(map.getSourceManager().getMapRoutingPath(), RoutingEngine.segmentName(LON, LAT)).createNewFile();
            map.onLocationChanged(fix(LAT, LON));
            map.getRouteCalculator().InitiateCalculationFromDialog(RouteCalculator.CalcProfile.road_fast, false, false, 0,
                    new org.oscim.core.GeoPoint(LAT + 0.02, LON), false);
            assertTrue(describe(main), settle(() -> map.getRouteCalculator().getMapManager().getTrackTotalDistance() > 2000));
            // The map's start takes up the stored route, and a route to a farther point is asked for at once.
            map.getRouteCalculator().checkResumeCalculator();
            map.getRouteCalculator().InitiateCalculationFromDialog(RouteCalculator.CalcProfile.road_fast, false, false, 0,
                    new org.oscim.core.GeoPoint(LAT - 0.05, LON), false);
            assertTrue(describe(main), settle(() -> map.getRouteCalculator().getMapManager().getTrackTotalDistance() > 5000));
        }
    }

    @Test
    public void theRouteDialogShownAgainRoutesToItsNewPoint() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            org.oscim.core.GeoPoint first = new org.oscim.core.GeoPoint(LAT + 0.02, LON);
            org.oscim.core.GeoPoint second = new org.oscim.core.GeoPoint(LAT - 0.02, LON);
            new File(map.getSourceManager().getMapRoutingPath(), RoutingEngine.segmentName(LON, LAT)).createNewFile();
            map.onLocationChanged(fix(LAT, LON));
            // The route dialog opens for one point and, while it still shows, for another.
            map.getRouteCalculator().StartCalculationDialog(first);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.road_fast_button) != null));
            map.getRouteCalculator().StartCalculationDialog(second);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.road_fast_button) != null));
            tap(main, R.id.button_1);
            // The route is calculated to the point the dialog was shown for last.
            assertTrue(describe(main), settle(() -> Math.abs(map.getPreferencesManagerMap().getLastKnownCalculatedLat() - second.getLatitude()) < 1e-6));
        }
    }

    @Test
    public void aNewRouteDropsTheTurnsOfTheRouteBefore() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // A route with a left turn, calculated before the launcher stopped, is taken up again.
        File calculated = new File(com.renvaren.dmd2launcher.Utility.SDCardUtils.getStorageDir(app, false), "Router/Calculated");
        assertTrue(calculated.mkdirs() || calculated.isDirectory());
        java.nio.file.Files.write(new File(calculated, "route.gpx").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"38.722\" lon=\"-9.14\"><name>left</name></wpt><trk><name>Route</name><trkseg>"
                + "<trkpt lat=\"38.72\" lon=\"-9.14\"/><trkpt lat=\"38.722\" lon=\"-9.14\"/><trkpt lat=\"38.724\" lon=\"-9.14\"/>"
                + "</trkseg></trk></gpx>\n").getBytes());
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            assertTrue(describe(main), settle(() -> map.getRouteCalculator().getMapManager().getWaypointIndexed().size() == 1));
            new File(map.getSourceManager().getMapRoutingPath(), RoutingEngine.segmentName(LON, LAT)).createNewFile();
            map.onLocationChanged(fix(LAT, LON));
            map.getRouteCalculator().InitiateCalculationFromDialog(RouteCalculator.CalcProfile.road_fast, false, false, 0,
                    new org.oscim.core.GeoPoint(LAT + 0.02, LON), false);
            // The new route (about 2.2 km, with no turns from the router) replaces it, and its turn goes with it.
            assertTrue(describe(main), settle(() -> map.getRouteCalculator().getMapManager().getTrackTotalDistance() > 2000));
            assertTrue(settle(() -> map.getRouteCalculator().getMapManager().getWaypointIndexed().isEmpty()));
        }
    }

    @Test
    public void goFollowsTheQuickRouteToAPressedPoint() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            org.oscim.core.GeoPoint pressed = map.getMapView().map().viewport().fromScreenPoint(0, 0);
            File segments = new File(map.getSourceManager().getMapRoutingPath());
            new File(segments, RoutingEngine.segmentName(LON, LAT)).createNewFile();
            new File(segments, RoutingEngine.segmentName(pressed.getLongitude(), pressed.getLatitude())).createNewFile();
            map.onLocationChanged(fix(LAT, LON));
            pressMap(map);
            assertTrue(settle(() -> shownView(main, R.id.dialog_distance) != null));
            tap(main, R.id.button_4);
            assertTrue(describe(main), settle(() -> map.getTripPlannerState() && ((TextView) shownView(main, R.id.length)).getText().toString().matches(".*\\d.*")));
            // Go! closes the planner and follows the calculated route: riding on brings its guidance.
            tap(main, R.id.right_panel_button_finish);
            assertTrue(describe(main), settle(() -> !map.getTripPlannerState() && !map.getPreferencesManagerMap().getActiveGoRoute().isEmpty()));
            for (int i = 1; i <= 4; i++) {
                double f = i / 8.0;
                map.onLocationChanged(fix(LAT + (pressed.getLatitude() - LAT) * f, LON + (pressed.getLongitude() - LON) * f));
                settle(() -> false);
            }
            assertTrue(describe(main), settle(() -> shownView(main, R.id.instruction1_text2) != null
                    && ((TextView) shownView(main, R.id.instruction1_text2)).getText().toString().matches(".*\\d.*")));
        }
    }

    @Test
    public void tripPlannerTakesRoutePointsFromMapPresses() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            File segments = new File(map.getSourceManager().getMapRoutingPath());
            assertTrue(new File(segments, RoutingEngine.segmentName(LON, LAT)).createNewFile());
            tap(main, R.id.button_trip);
            assertTrue(settle(() -> map.getTripPlannerState() && shownView(main, R.id.right_panel_button_undo) != null));
            // A long press on the map while planning adds a route point; the first asks for a second.
            controllerOf(main).getMap().showLongPressScreen(new org.oscim.core.GeoPoint(LAT, LON));
            assertTrue(describe(main), settle(() -> "Add a second point to start routing".contentEquals(
                    ((TextView) shownView(main, R.id.instructions_text)).getText())));
            // The second point routes the part between them: the planner shows its length.
            controllerOf(main).getMap().showLongPressScreen(new org.oscim.core.GeoPoint(LAT + 0.01, LON));
            assertTrue(describe(main), settle(() -> shownView(main, R.id.length) != null
                    && ((TextView) shownView(main, R.id.length)).getText().toString().matches(".*[1-9].*")));
            // Undo takes the second point back off, and the route with it.
            tap(main, R.id.right_panel_button_undo);
            assertTrue(describe(main), settle(() -> !((TextView) shownView(main, R.id.length)).getText().toString().matches(".*[1-9].*")));
        }
    }

    @Test
    public void tripPlannerFinishSavesTheRouteAsAGpxFile() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            File segments = new File(map.getSourceManager().getMapRoutingPath());
            assertTrue(new File(segments, RoutingEngine.segmentName(LON, LAT)).createNewFile());
            tap(main, R.id.button_trip);
            assertTrue(settle(() -> map.getTripPlannerState() && shownView(main, R.id.right_panel_button_undo) != null));
            for (int i = 0; i < 3; i++) {
                controllerOf(main).getMap().showLongPressScreen(new org.oscim.core.GeoPoint(LAT + 0.005 * i, LON));
                settle(() -> false);
            }
            assertTrue(describe(main), settle(() -> "1.1Km".contentEquals(((TextView) shownView(main, R.id.length)).getText())));
            // Finish asks whether to save, then the file's name.
            tap(main, R.id.right_panel_button_finish);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.trip_planner_finish_dialog_title)) != null));
            tap(shownText(main, string(R.string.save)));
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_input_1) != null));
            ((TextView) shownView(main, R.id.dialog_input_1)).setText("Coast run");
            tap(shownText(main, string(R.string.save)));
            // Saved as a track.
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.trip_planner_save_trip_track)) != null));
            tap(shownText(main, string(R.string.trip_planner_save_trip_track)));
            File saved = new File(map.getStorageDir() + "/User/GPX/Imported/Coast run.gpx");
            assertTrue(describe(main), settle(saved::exists));
        }
    }

    @Test
    public void aWaypointIconPickedAfterScrollingIsTheOnlyOneShownPicked() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            tap(main, R.id.button_trip);
            assertTrue(settle(() -> map.getTripPlannerState() && shownView(main, R.id.tools_right_panel_position3_button) != null));
            tap(main, R.id.tools_right_panel_position3_button);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.waypoint_icon_list) != null));
            RecyclerView icons = (RecyclerView) shownView(main, R.id.waypoint_icon_list);
            // The first icon is picked and scrolled off and back, then the third is picked.
            icons.findViewHolderForAdapterPosition(0).itemView.performClick();
            icons.scrollToPosition(icons.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            icons.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            icons.findViewHolderForAdapterPosition(2).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            int picked = 0;
            for (int i = 0; i < icons.getChildCount(); i++) {
                View row = icons.getChildAt(i).findViewById(R.id.widget_list_line_linear_layout);
                if (shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.global_line_selected) picked++;
            }
            assertEquals(1, picked);
        }
    }

    @Test
    public void aGeoLinkShowsThePlaceOnTheMap() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            openMap(main);
            // Another app opens a geo: link while the launcher shows its map.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:38.7200,-9.1400")));
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_distance) != null));
        }
    }

    @Test
    public void recorderStartsARecordingFromTheGpxButton() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            shownView(main, R.id.button_gpx).performLongClick();
            assertTrue(settle(() -> shownView(main, R.id.record_button) != null));
            tap(main, R.id.record_button);
            assertTrue(settle(() -> map.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 1));
        }
    }

    @Test
    public void recorderEditsARecordedWaypoint() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            map.onLocationChanged(fix(LAT, LON));
            com.renvaren.dmd2launcher.LocationHandling.recorder.GpxRecorderManager recorder = map.getModulesController().getLocationDMD().getGpxRecorderManager();
            shownView(main, R.id.button_gpx).performLongClick();
            assertTrue(settle(() -> shownView(main, R.id.record_button) != null));
            tap(main, R.id.record_button);
            assertTrue(settle(() -> recorder.getState() == 1));
            // A waypoint added from the recorder box.
            tap(main, R.id.add_waypoint_button);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.name_input) != null));
            ((TextView) shownView(main, R.id.name_input)).setText("Viewpoint");
            tap(main, R.id.button_1);
            assertTrue(describe(main), settle(() -> recorder.getWaypointsAmount() == 1));
            // Opened from the box's waypoint list, renamed and saved.
            shownView(main, R.id.button_gpx).performLongClick();
            assertTrue(settle(() -> shownView(main, R.id.waypoints_button) != null));
            tap(main, R.id.waypoints_button);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.name_input) != null
                    && "Viewpoint".contentEquals(((TextView) shownView(main, R.id.name_input)).getText())));
            ((TextView) shownView(main, R.id.name_input)).setText("Lookout");
            tap(main, R.id.delete_button);
            // The box's list shows the new name, and the recording's database holds it.
            java.util.concurrent.Callable<String> stored = () -> recorder.getDatabase().daoWaypoints().getAllPoints().get(0).getTitle();
            assertTrue(describe(main), settle(() -> "Lookout".equals(recorder.getRecorderWaypoints().get(0).getTitle())));
            assertTrue(settle(() -> {
                try {
                    return "Lookout".equals(recorder.getDatabase().databaseWriteExecutor.submit(stored).get());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }));
        }
    }

    /** A recording finished under a name whose "/" is saved as "_" finds the file of that name there and asks for
     *  another name: the earlier recording is kept. */
    @Test
    public void finishingARecordingUnderATakenNameKeepsTheEarlierFile() throws IOException {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            map.onLocationChanged(fix(LAT, LON));
            // A recording saved earlier as "Ride_1", the file that the name "Ride/1" is saved as.
            File recordings = new File(map.getUiManager().getRecordingsPath());
            assertTrue(recordings.isDirectory() || recordings.mkdirs());
            File earlier = new File(recordings, "Ride_1.gpx");
            java.nio.file.Files.writeString(earlier.toPath(), "<gpx/>");
            shownView(main, R.id.button_gpx).performLongClick();
            assertTrue(settle(() -> shownView(main, R.id.record_button) != null));
            tap(main, R.id.record_button);
            assertTrue(settle(() -> map.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 1));
            // Finished, saved and named "Ride/1".
            tap(main, R.id.finish_button);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.map_gpx_recorder_finish_gpx_title)) != null));
            tap(main, R.id.dialog_button_1);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.map_gpx_recorder_finish_name_file_title)) != null));
            ((TextView) shownView(main, R.id.dialog_input_1)).setText("Ride/1");
            tap(main, R.id.dialog_button_1);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.map_gpx_recorder_finish_name_file_already_exists_title)) != null));
            assertEquals("<gpx/>", java.nio.file.Files.readString(earlier.toPath()));
        }
    }

    @Test
    public void fireAlertsMarkTheConfidentFiresNearTheRider() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FIRMS (the stand-in's data folder) holds, around Lisbon, a fire of high confidence 1 km north and one of low
        // confidence, and one in Norway.
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            // On line (Wi-Fi); the launcher's own network check asks for its manifest permissions.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (ConnectivityManager network : new ConnectivityManager[]{cm, (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)}) {
                shadowOf(network).setDefaultNetworkActive(true);
                android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
                shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
            }
            controllerOf(main).getMap().setPurchased();
            tap(main, R.id.button_map_layers);
            assertTrue(settle(() -> shownText(main, string(R.string.map_layers_base_map_title)) != null));
            android.widget.AdapterView<?> layers = (android.widget.AdapterView<?>) shownView(main, R.id.appsGrid);
            int at = -1;
            for (int i = 0; i < layers.getAdapter().getCount(); i++) {
                if (string(R.string.map_layers_fire_alerts_title).equals(((MapLayersRootData) layers.getAdapter().getItem(i)).getLayerName())) at = i;
            }
            layers.performItemClick(null, at, at);
            assertTrue(settle(() -> shownView(main, R.id.enable_burn_mode_switch) != null));
            ((android.widget.CompoundButton) shownView(main, R.id.enable_burn_mode_switch)).setChecked(true);
            assertTrue(map.getPreferencesManagerMap().getFireAlerts());
            // The rider's fix brings the fires around: only the confident one is marked.
            map.onLocationChanged(fix(LAT, LON));
            assertTrue(settle(() -> fireMarks(map).size() == 1));
            assertEquals(38.73, fireMarks(map).get(0).getPoint().getLatitude(), 1e-6);
        }
    }

    private static List<org.oscim.layers.marker.MarkerInterface> fireMarks(MapInstance map) {
        for (org.oscim.layers.Layer layer : map.getMapView().map().layers()) {
            if (layer instanceof org.oscim.layers.marker.ItemizedLayer) {
                List<org.oscim.layers.marker.MarkerInterface> items = ((org.oscim.layers.marker.ItemizedLayer) layer).getItemList();
                if (!items.isEmpty() && "90.0".equals(((org.oscim.layers.marker.MarkerItem) items.get(0)).getTitle())) return items;
            }
        }
        return java.util.Collections.emptyList();
    }

    /** On line (Wi-Fi); the launcher's own network check asks for its manifest permissions. */
    private static void online(Context... contexts) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        for (Context context : contexts) {
            ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(network).setDefaultNetworkActive(true);
            android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        }
    }

    /** Signs Ann (data/launcher/group-ride.json of the stand-in) in through group ride; at a run's first start the
     *  group box may open its login box again while the first is filled, so the rider fills the one that shows. */
    private static void signIn(Main main, MapInstance map) {
        tap(main, R.id.button_group);
        Supplier<Boolean> in = () -> map.getGroupManager().getWebApiManager().isLoggedIn();
        for (int i = 0; i < 3 && !in.get(); i++) {
            assertTrue(describe(main), settle(() -> in.get() || shownView(main, R.id.dialog_input_2) != null));
            if (in.get()) break;
            ((TextView) shownView(main, R.id.dialog_input_1)).setText("ann@example.org");
            ((TextView) shownView(main, R.id.dialog_input_2)).setText("ride-ann");
            tap(main, R.id.dialog_button_1);
            System.gc(); // the answer reaches the open login box even after a collection
            settle(in);
        }
        assertTrue(describe(main), in.get());
    }

    /** Picks the one group that the group choice after the sign-in offers, and waits for its other rider, Bruno. */
    private static void chooseTheGroup(Main main) {
        Supplier<android.widget.AdapterView<?>> grid = () -> (android.widget.AdapterView<?>) shownView(main, R.id.appsGrid);
        assertTrue(describe(main), settle(() -> grid.get() != null && grid.get().getAdapter() != null && grid.get().getAdapter().getCount() == 1));
        grid.get().performItemClick(null, 0, 0);
        tap(main, R.id.button_1);
        assertTrue(describe(main), settle(() -> shownText(main, "Bruno") != null));
    }

    @Test
    public void aRiderSignsInToHerGroupAndSeesTheOtherRider() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            signIn(main, map);
            // The stand-in's group that Ann rides in is offered; she picks it and sees Bruno there.
            chooseTheGroup(main);
            assertEquals("38.7400,-9.1500", map.getGroupManager().getActiveGroupData().getMembers().get(0).getUserLastLocation());
        }
    }

    @Test
    public void theLoraBridgeHearsOnlyASenderWithItsPermission() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            signIn(main, map);
            chooseTheGroup(main);
            // dmd-LoRa reports its link up; a sender without the bridge permission is not heard.
            Intent status = new Intent("com.renvaren.dmdlora.STATUS_UPDATE").putExtra("connected", true);
            main.sendBroadcast(status);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(map.getGroupManager().getLoraGroupBridge().isLoraConnected());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.renvaren.dmdlora.permission.LORA_BRIDGE");
            main.sendBroadcast(status);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(map.getGroupManager().getLoraGroupBridge().isLoraConnected());
        }
    }

    @Test
    public void aNewRiderSignsUpFromTheGroupRideSignIn() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            tap(main, R.id.button_group);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_input_2) != null));
            // The sign-in box's second button opens the sign-up box; Cara has no account yet.
            tap(main, R.id.dialog_button_2);
            assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_input_4) != null));
            View box = shownView(main, R.id.dialog_input_4);
            while (box.findViewById(R.id.dialog_button_1) == null) box = (View) box.getParent();
            ((TextView) box.findViewById(R.id.dialog_input_1)).setText("cara@example.org");
            ((TextView) box.findViewById(R.id.dialog_input_2)).setText("Cara");
            ((TextView) box.findViewById(R.id.dialog_input_3)).setText("ride-cara");
            ((TextView) box.findViewById(R.id.dialog_input_4)).setText("ride-cara");
            tap(box.findViewById(R.id.dialog_button_1));
            // Signed up and in: the sign-up box closes instead of reporting a failure.
            View signUp = box;
            assertTrue(describe(main), settle(() -> !signUp.isShown()));
            assertTrue(map.getGroupManager().getWebApiManager().isLoggedIn());
        }
    }

    @Test
    public void theGroupsBoxHoldsTheOtherRiderBeforeTheRiderHasAFix() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            signIn(main, map);
            chooseTheGroup(main);
            // Ann has no fix of her own yet: the box the group view frames is Bruno's position.
            assertTrue(map.location == null);
            assertTrue(settle(() -> map.getGroupManager().getBoundingBox() != null));
            assertEquals(38.74, map.getGroupManager().getBoundingBox().getCenterPoint().getLatitude(), 1e-6);
        }
    }

    @Test
    public void aSignUpTheServerRefusesSaysItFailed() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            tap(main, R.id.button_group);
            // The login box's register button (again when the group box opened its login box a second time).
            for (int i = 0; i < 3 && shownView(main, R.id.dialog_input_4) == null; i++) {
                assertTrue(describe(main), settle(() -> shownView(main, R.id.dialog_input_4) != null || shownView(main, R.id.dialog_input_2) != null));
                if (shownView(main, R.id.dialog_input_4) == null) tap(main, R.id.dialog_button_2);
                settle(() -> shownView(main, R.id.dialog_input_4) != null);
            }
            // Cara signs up without a password, which the server refuses.
            ((TextView) shownView(main, R.id.dialog_input_1)).setText("cara@example.org");
            ((TextView) shownView(main, R.id.dialog_input_2)).setText("Cara");
            tap(main, R.id.dialog_button_1);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.user_groups_login_failed)) != null));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as openedGpxFileIsLoadedOnTheMap
    public void theGroupOwnersTrackGoesUpToTheGroupAndComesBack() throws Exception {
        standin.server.StandIn server = standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            signIn(main, map);
            chooseTheGroup(main);
            // Ann leads the ride: she shares her portal track with the group from the GPX box (the copy goes to her
            // GPX folder, which her recordings and imports made).
            assertTrue(new File(map.getStorageDir() + "/User/GPX/Recordings").mkdirs());
            tap(main, R.id.button_gpx);
            assertTrue(describe(main), settle(() -> !map.getGpxManager().getParsedGPXs().isEmpty()));
            RecyclerView files = (RecyclerView) shownView(main, R.id.appsGrid);
            assertTrue(describe(main), settle(() -> files.findViewHolderForAdapterPosition(0) != null));
            files.findViewHolderForAdapterPosition(0).itemView.performClick();
            tap(main, R.id.share_button);
            assertTrue(describe(main), settle(() -> shownText(main, string(R.string.group_ride_share_file_group)) != null));
            tap(shownText(main, string(R.string.group_ride_share_file_group)));
            // Up to the group's store, then back down as the group's track.
            String groupId = map.getGroupManager().getActiveGroupData().getGroupId();
            Supplier<Boolean> back = () -> server.requests.contains("GET api.tracksync.example/group_gpx/uploads/" + groupId + ".gpx");
            assertTrue(String.valueOf(server.requests), settle(back) || settle(back));
            assertTrue(server.requests.indexOf("POST api.tracksync.example/group_gpx/upload.php") >= 0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as openedGpxFileIsLoadedOnTheMap
    public void gpxSyncLoadsTheRidersHubTracksOnTheMap() throws Exception {
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            controllerOf(main).getMap().setPurchased();
            signIn(main, map);
            // The GPX manager syncs: the track Ann keeps on the portal (the stand-in's data folder) comes down and loads.
            tap(main, R.id.button_gpx);
            assertTrue(describe(main), settle(() -> !map.getGpxManager().getParsedGPXs().isEmpty()));
            GpxFile loaded = map.getGpxManager().getParsedGPXs().get(0);
            assertTrue(loaded.getFilePath(), loaded.getFilePath().endsWith("/synced_gpx/Serra.gpx"));
            assertEquals(1, loaded.getTracks().size());
        }
    }

    @Test
    public void hubLocationsComeFromTheHubForTheLoadedMaps() throws Exception {
        String mapsPath = mapsFolder();
        TestMaps.writeMap(new File(mapsPath, "Lisbon_oam.osm.map"), 12, 38.6, -9.3, 38.9, -9.0);
        // The hub's curated places (the stand-in's data folder): one inside the downloaded Lisbon map, one far outside it.
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            online(RuntimeEnvironment.getApplication(), main);
            MapInstance map = openMap(main);
            assertTrue(settle(() -> map.getSourceManager().getMapsAreReady() && map.getSourceManager().getLoadedMaps().size() == 1));
            // The map asks the hub once it resumes with its maps ready (here after the rider looked
            // at another app: at the first start it may resume before the maps are open).
            controller.pause().resume();
            assertTrue(settle(() -> map.getLocationsManager().getHubPublicLocations().getHUBLocations().size() == 1));
            controllerOf(main).getMap().setPurchased();
            tap(main, R.id.button_poi);
            assertTrue(settle(() -> shownView(main, R.id.dmd_hub_container) != null));
            tap(main, R.id.dmd_hub_container);
            assertTrue(describe(main), settle(() -> shownText(main, "Miradouro") != null));
        }
    }
}
