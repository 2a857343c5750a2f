package com.renvaren.dmdplayground.map.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.map.PoiSlotsTest;
import com.renvaren.dmdplayground.map.RouteGeometry;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.nav.NavCore;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Tag;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The offline map search over the .poi and .geocode.db files beside the offline maps. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class OfflineMapSearchTest {

    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        // The storage root stays cached for the JVM: the next test must not find this one's files.
        new File(MapStorageLocator.getRoot(RuntimeEnvironment.getApplication()), "portugal.poi").delete();
        MapStorageLocator.clearRoot();
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    /** An address database of the folded schema: cities, streets and addresses (micro-degrees). */
    private static File writeGeocodeDb(File file) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE cities (id INTEGER PRIMARY KEY, name TEXT, name_norm TEXT)");
        db.execSQL("CREATE TABLE streets (id INTEGER PRIMARY KEY, name TEXT, name_norm TEXT)");
        db.execSQL("CREATE TABLE addresses (id INTEGER PRIMARY KEY, street_id INTEGER, city_id INTEGER, housenumber TEXT,"
                + " postcode TEXT, name TEXT, name_norm TEXT, lat INTEGER, lon INTEGER, place TEXT)");
        db.execSQL("INSERT INTO cities VALUES (1, 'Lisboa', 'lisboa'), (2, 'Porto', 'porto')");
        db.execSQL("INSERT INTO streets VALUES (1, 'Rua Augusta', 'rua augusta'), (2, 'Rua Augusta', 'rua augusta')");
        db.execSQL("INSERT INTO addresses VALUES"
                + " (1, NULL, 1, NULL, NULL, 'Lisboa', 'lisboa', 38710000, -9140000, 'city'),"
                + " (2, NULL, 2, NULL, NULL, 'Porto', 'porto', 41150000, -8610000, 'city'),"
                + " (3, 1, 1, '25', '1100-053', NULL, NULL, 38709500, -9137000, NULL),"
                + " (4, 1, 1, '27', '1100-053', NULL, NULL, 38709700, -9137100, NULL),"
                + " (5, 2, 2, '25', '4000-001', NULL, NULL, 41149000, -8611000, NULL)");
        db.close();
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

    @Test
    public void aNameTypedInTheToolbarsSearchBoxListsThePoiAndItsRowOpensTheCard() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PoiSlotsTest.writePoiFile(new File(MapStorageLocator.getRoot(app), "portugal.poi"),
                new Object[]{1L, 38.7230, -9.1400, "Fuel stations", "name=Galp Lisboa"},
                new Object[]{3L, 38.7210, -9.1410, "Hotels", "name=Hotel Tejo", "phone=+351 210 000 000"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Parameters.THREADED_INIT = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle(20);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(38.72, -9.14));
        MapScreen screen = controller.get().moduleManager;
        for (int i = 0; i < 100 && !screen.offlineSearch.hasLocation(); i++) idle(1);

        screen.mapToolbar.compassButton.performClick();
        MapView panel = screen.searchView;
        assertNotNull(panel);
        panel.input.setText("Tejo");
        for (int i = 0; i < 100 && panel.rows.isEmpty(); i++) idle(1);

        assertEquals(1, panel.rows.size());
        MapView.SearchRow hotel = panel.rows.get(0);
        assertEquals("Hotel Tejo", hotel.name);
        assertEquals("Hotels", hotel.category);
        assertEquals("+351 210 000 000", hotel.phone);
        panel.rowsLayout.getChildAt(0).performClick();
        // The row's place is the card's: named, with its kind and its distance from the fix.
        MapPointInfoPanel card = screen.pointPanel;
        assertNotNull(card);
        assertEquals("Hotel Tejo", card.name);
        String kind = ((android.widget.TextView) ((android.view.ViewGroup) card.getView()).getChildAt(1)).getText().toString();
        assertTrue(kind, kind.startsWith("Hotels · "));
        // Coordinates typed in the box stand for themselves.
        panel.input.setText("38.5, -9.0");
        for (int i = 0; i < 100 && (panel.rows.isEmpty() || panel.rows.get(0).lat != 38.5); i++) idle(1);
        assertEquals(-9.0, panel.rows.get(0).lon, 1e-9);
        // Degrees and decimal minutes: 26.4' is minutes, not 26' 4".
        panel.input.setText("40\u00b026.4' N 70\u00b024.5' W");
        for (int i = 0; i < 100 && (panel.rows.isEmpty() || panel.rows.get(0).lat == 38.5); i++) idle(1);
        assertEquals(40.44, panel.rows.get(0).lat, 1e-9);
        assertEquals(-70.408333, panel.rows.get(0).lon, 1e-6);
        panel.resetAndClose();
        assertNull(screen.searchView);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void streetAndNumberAreFoundInTheTownAfterTheComma() {
        File db = writeGeocodeDb(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pt.geocode.db"));
        OfflineMapSearch search = new OfflineMapSearch(RuntimeEnvironment.getApplication());
        search.setLocation(41.15, -8.61); // in Porto: the Lisbon street must still win
        AddressParser.ParsedAddress parsed = AddressParser.parseAddress("Rua Augusta 25, Lisboa");

        OfflineMapSearch.Locality town = search.findAddress(parsed, Collections.singletonList(db));
        assertNotNull(town);
        assertEquals("Lisboa", town.name);
        assertEquals(0, town.rank);
        assertEquals("25", town.houseNumber);

        List<SearchResult> out = new ArrayList<>();
        search.searchGeocode(parsed, town, Collections.singletonList(db), out, null);
        // The same street and number in Porto comes too, but after the one inside Lisbon's box.
        assertEquals(2, out.size());
        assertEquals("Rua Augusta 25", out.get(0).name);
        assertTrue(out.get(0).subtitle, out.get(0).subtitle.contains("Lisboa, 1100-053"));
        assertEquals(38.7095, out.get(0).latitude, 1e-6);
        assertTrue(out.get(1).subtitle, out.get(1).subtitle.contains("Porto, 4000-001"));
        assertTrue(out.get(0).rank < out.get(1).rank);
    }

    @Test
    public void aFlatAddressTableInMicroDegreesGivesDegreesWestOfGreenwichToo() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flat.geocode.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE addresses (street TEXT, housenumber TEXT, city TEXT, postcode TEXT, name TEXT,"
                + " lat INTEGER, lon INTEGER)");
        db.execSQL("INSERT INTO addresses VALUES ('Rua Augusta', '25', 'Lisboa', '1100-053', NULL, 38709500, -9137000)");
        db.close();
        OfflineMapSearch search = new OfflineMapSearch(RuntimeEnvironment.getApplication());
        search.setLocation(38.71, -9.14);

        List<SearchResult> out = new ArrayList<>();
        search.searchGeocode(AddressParser.parseAddress("Rua Augusta"), null, Collections.singletonList(file), out, null);

        assertEquals(1, out.size());
        assertEquals(38.7095, out.get(0).latitude, 1e-6);
        assertEquals(-9.137, out.get(0).longitude, 1e-6);
    }

    @Test
    public void alongTheRouteOnlyPlacesNearItComeInRouteOrder() {
        Context app = RuntimeEnvironment.getApplication();
        File poi = PoiSlotsTest.writePoiFile(new File(app.getCacheDir(), "route.poi"),
                new Object[]{1L, 38.80, -9.1405, "Fuel stations", "name=Fuel North"},
                new Object[]{2L, 38.75, -9.1402, "Fuel stations", "name=Fuel Middle"},
                new Object[]{3L, 38.75, -9.10, "Fuel stations", "name=Fuel Far Off"});
        OfflineMapSearch search = new OfflineMapSearch(app);
        search.setPoiFiles(Collections.singletonList(poi));
        search.setLocation(38.70, -9.14);
        // A straight 22 km route north along -9.14.
        RouteGeometry.RouteProfile route = new RouteGeometry.RouteProfile(
                new double[]{38.70, 38.74, 38.78, 38.82}, new double[]{-9.14, -9.14, -9.14, -9.14});

        List<?> hits = search.searchAlongRoute(route, Collections.singletonList("Fuel stations"), null, 500, 10, null);

        assertEquals(2, hits.size());
        assertEquals("Fuel Middle", ((SearchResult) hits.get(0)).name);
        assertEquals("Fuel North", ((SearchResult) hits.get(1)).name);
        assertEquals(5560, ((SearchResult) hits.get(0)).routeDistance, 50);
        assertTrue(search.searchAlongRoute(route, null, null, 500, 10, () -> true).isEmpty());
    }
}
