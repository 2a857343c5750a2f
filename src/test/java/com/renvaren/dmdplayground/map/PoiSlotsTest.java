package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.views.AutoPoiCard;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.DbConstants;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The four POI slots search the .poi files beside the offline maps, from the v4 start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class PoiSlotsTest {

    private ActivityController<MainActivity> controller;
    private PoiManager manager;

    @After
    public void close() {
        if (manager != null) manager.shutdown();
        if (controller != null) controller.pause().stop().destroy();
        new File(MapStorageLocator.getRoot(RuntimeEnvironment.getApplication()), "portugal.poi").delete();
        MapStorageLocator.clearRoot();
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    /** A .poi file as mapsforge's POI writer lays it out: {id, lat, lon, category, tags "k=v"...}. */
    public static File writePoiFile(File file, Object[]... pois) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : new String[]{DbConstants.CREATE_CATEGORIES_STATEMENT, DbConstants.CREATE_DATA_STATEMENT,
                DbConstants.CREATE_CATEGORY_MAP_STATEMENT, DbConstants.CREATE_INDEX_STATEMENT,
                DbConstants.CREATE_METADATA_STATEMENT}) {
            db.execSQL(sql);
        }
        String[] categories = {"Fuel stations", "Viewpoints", "Hotels", "root"};
        for (int i = 0; i < categories.length; i++) {
            db.execSQL(DbConstants.INSERT_CATEGORIES_STATEMENT, new Object[]{i, categories[i], categories.length - 1});
        }
        String[][] meta = {{"bounds", "38.0,-10.0,40.0,-8.0"}, {"comment", ""}, {"date", "0"}, {"language", "en"},
                {"version", "2"}, {"ways", "false"}, {"writer", "test"}};
        for (String[] m : meta) db.execSQL(DbConstants.INSERT_METADATA_STATEMENT, m);
        db.close();

        PoiPersistenceManager writer = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), false);
        try {
            for (Object[] p : pois) {
                Set<Tag> tags = new HashSet<>();
                for (int i = 4; i < p.length; i++) tags.add(new Tag((String) p[i]));
                writer.insertPointOfInterest(new PointOfInterest((Long) p[0], (Double) p[1], (Double) p[2], tags,
                        Collections.singleton(writer.getCategoryManager().getPoiCategoryByTitle((String) p[3]))));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            writer.close();
        }
        return file;
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(System.nanoTime());
        return fix;
    }

    /** Runs the main looper until the slot search has results. */
    private static List<PoiManager.PoiResult> awaitResults(PoiManager manager) throws InterruptedException {
        for (int i = 0; i < 100 && manager.getResults().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getResults();
    }

    @Test
    public void aFixFindsTheNearestFuelStationOfTheMapFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        writePoiFile(new File(MapStorageLocator.getRoot(app), "portugal.poi"),
                new Object[]{1L, 38.7230, -9.1400, "Fuel stations", "name=Galp Lisboa"},
                new Object[]{2L, 38.7600, -9.1400, "Fuel stations", "name=Repsol Norte"},
                new Object[]{3L, 38.7210, -9.1410, "Hotels", "name=Hotel Tejo"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Parameters.THREADED_INIT = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(38.72, -9.14));
        List<PoiManager.PoiResult> results = awaitResults(controller.get().moduleManager.poiManager);

        // The default slots (Fuel, Viewpoints, Nature) on a first run: the fuel slot has the station
        // 330 m away, within the 500 m radius; the farther one and the hotel (no slot) stay out.
        assertEquals(1, results.size());
        assertEquals("Galp Lisboa", results.get(0).name);
        assertEquals("Fuel", results.get(0).slot);
        assertEquals(334, results.get(0).distance, 5);

        // The card over the map shows the slot's place and distance.
        shadowOf(Looper.getMainLooper()).idle();
        AutoPoiCard card = controller.get().moduleManager.poiCard;
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(card.isAttachedToWindow());
        assertEquals("Galp Lisboa  " + UnitUtils.formatDistance(results.get(0).distance / 1000.0),
                ((TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void emptySlotsWidenTheSearchAndUnnamedPlacesTakeTheirBrand() throws Exception {
        File file = writePoiFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "far.poi"),
                new Object[]{7L, 38.8500, -9.1400, "Fuel stations", "brand=Prio", "phone=+351 1"},
                new Object[]{8L, 38.7210, -9.1400, "Viewpoints", "name=AB-123", "operator=Camara"});
        manager = new PoiManager(RuntimeEnvironment.getApplication());
        manager.setSlot(2, null);
        manager.setPoiFiles(Collections.singletonList(file));
        manager.setExtendIfNone(false);
        manager.onLocationChanged(fix(38.72, -9.14));
        List<PoiManager.PoiResult> results = awaitResults(manager);
        // Without the widening the fuel station 14 km away is beyond the 500 m radius; a code-like
        // name gives way to the operator.
        assertEquals(1, results.size());
        assertEquals("Camara", results.get(0).name);

        manager.setExtendIfNone(true);
        for (int i = 0; i < 100 && manager.getResults().size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PoiManager.PoiResult fuel = manager.getResults().get(0);
        assertEquals("Prio", fuel.name);
        assertEquals("+351 1", fuel.phone);
        assertTrue(fuel.distance > 10_000);
    }

    @Test
    public void modeHysteresisAndTheSecondPickOfASlot() {
        manager = new PoiManager(RuntimeEnvironment.getApplication());
        Location moving = fix(38.72, -9.14);
        moving.setBearing(90f);
        moving.setSpeed(2f);
        // Between 1.5 and 2.5 m/s the previous mode stays.
        assertEquals(PoiManager.SearchMode.AROUND_USER, manager.chooseMode(moving, null, PoiManager.SearchMode.AROUND_USER));
        assertEquals(PoiManager.SearchMode.AHEAD_OF_BEARING,
                manager.chooseMode(moving, null, PoiManager.SearchMode.AHEAD_OF_BEARING));
        assertEquals(PoiManager.SearchMode.ALONG_TRACK,
                manager.chooseMode(moving, Collections.singletonList(new double[]{38.7, -9.1}), null));

        PoiManager.PoiResult a = new PoiManager.PoiResult("Fuel", "A", 0, 0, 1200, null, null, null, null, -1);
        PoiManager.PoiResult b = new PoiManager.PoiResult("Fuel", "B", 0, 0, 1350, null, null, null, null, -1);
        PoiManager.PoiResult c = new PoiManager.PoiResult("Fuel", "C", 0, 0, 1600, null, null, null, null, -1);
        assertEquals("C", manager.buildSlotGroup("Fuel", Arrays.asList(a, b, c)).next.name);
        assertNull(manager.buildSlotGroup("Fuel", Arrays.asList(a, b)).next);
    }
}
