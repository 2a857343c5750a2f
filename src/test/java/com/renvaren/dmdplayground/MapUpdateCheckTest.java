package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaren.dmdplayground.map.gpx.MapPointDataExtractor;
import com.renvaren.dmdplayground.map.offline.MapCatalogEntry;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.offline.OfflineMap;
import com.renvaren.dmdplayground.nav.NavCore;

import java.io.File;
import java.nio.file.Files;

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

/** Each start asks the map catalog (the stand-in, listing the maps of its data folder) for updates of the
 *  installed maps; a catalog map is downloaded into the maps folder and read by the map. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MapUpdateCheckTest {

    private ActivityController<MainActivity> controller;
    private StandIn server;
    private File mapFile;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        mapFile = new File(MapStorageLocator.getRoot(RuntimeEnvironment.getApplication()), "andorra.map");
    }

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        mapFile.delete();
        MapStorageLocator.clearRoot();
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
        TestServer.stop();
    }

    private MapScreen start() throws InterruptedException {
        Parameters.THREADED_INIT = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        TestServer.await(() -> screen.lastMapUpdateCheck > 0);
        return screen;
    }

    @Test
    public void theStartFlagsANewerCatalogMap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new MapDataStore(app).upsertMap(new OfflineMap("europe-andorra", "Andorra", "Europe", "", "2023-01-01", 196,
                "https://free-maps.mapsvendor.example/New/europe/andorra.map"));
        mapFile.getParentFile().mkdirs();
        Files.write(mapFile.toPath(), new byte[196]);

        MapScreen screen = start();
        assertFalse(screen.checkingMapUpdates);
        assertEquals(1, screen.remoteMaps.size());
        assertTrue(new MapDataStore(app).findMapById("europe-andorra").updateAvailable);
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET catalog.example/api/maps_catalog.php")).count());
    }

    /** The map the rider picks from the catalog (the first-run tour's region) is fetched with a download token. */
    @Test
    public void aCatalogMapIsDownloadedAndReadByTheMap() throws Exception {
        MapScreen screen = start();
        assertNull(screen.openRoadCheck());
        MapCatalogEntry andorra = screen.remoteMaps.get(0);
        assertEquals("Andorra", andorra.getCountry());
        // The rider has answered the mobile-data question: downloads need no Wi-Fi.
        com.renvaren.dmdplayground.utils.WifiOnlyPrefs.setEnabled(screen.activity, false);
        org.robolectric.shadows.ShadowStatFs.registerStats(mapFile.getParentFile(), 500_000, 400_000, 400_000);
        screen.selectedRegion = andorra;
        new MainTabsListener(screen).onShareConfirmed();
        TestServer.await(() -> mapFile.length() == 196 && !screen.mapDownloadManager.store.findMapById("europe-andorra").isDownloading());

        assertTrue(server.requests.stream().anyMatch(r -> r.matches("GET free-maps.mapsvendor.example/New/europe/andorra.map\\?dmdt=.+")));
        assertNotEquals(MapPointDataExtractor.RoadCheck.NO_MAP, screen.openRoadCheck().at(42.5, 1.5));
    }
}
