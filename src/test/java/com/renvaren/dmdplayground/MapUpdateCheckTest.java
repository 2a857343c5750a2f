package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.offline.OfflineMap;
import com.renvaren.dmdplayground.nav.NavCore;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 31: each start asks the map catalog for updates of the installed maps and their missing sidecars. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MapUpdateCheckTest {

    private ActivityController<MainActivity> controller;
    private LocalHub hub;
    private File mapFile;

    @After
    public void close() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (hub != null) hub.stop();
        if (mapFile != null) mapFile.delete();
        MapStorageLocator.clearRoot();
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    @Test
    public void theStartFlagsANewerCatalogMapAndItsMissingAddressFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        hub = new LocalHub();
        hub.answers.put("/api/maps_catalog.php", new Object[]{200, "[{\"id\":\"pt\",\"country\":\"Portugal\","
                + "\"continent\":\"Europe\",\"path\":\"\",\"date\":\"2025-06-01\",\"files\":{"
                + "\"map\":{\"url\":\"https://maps.test/portugal.map\",\"size\":300},"
                + "\"geocode_db\":{\"url\":\"https://maps.test/portugal.geocode.db\",\"size\":100}}},"
                + "{\"id\":\"es\",\"country\":\"Spain\",\"continent\":\"Europe\",\"path\":\"\",\"date\":\"2025-06-01\","
                + "\"url\":\"https://maps.test/spain.map\"}]"});
        new MapDataStore(app).upsertMap(new OfflineMap("pt", "Portugal", "Europe", "", "2024-01-01", 300,
                "https://maps.test/portugal.map"));
        mapFile = new File(MapStorageLocator.getRoot(app), "portugal.map");
        mapFile.getParentFile().mkdirs();
        Files.write(mapFile.toPath(), new byte[300]);

        Parameters.THREADED_INIT = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        LocalHub.await(() -> screen.lastMapUpdateCheck > 0);

        assertFalse(screen.checkingMapUpdates);
        assertEquals(2, screen.remoteMaps.size());
        OfflineMap installed = new MapDataStore(app).findMapById("pt");
        assertTrue(installed.updateAvailable);
        // The catalog lists an address file (.geocode.db) for it and none is beside the map.
        LocalHub.await(() -> new MapDataStore(app).findMapById("pt").sidecarsMissing);
        assertTrue(new MapDataStore(app).findMapById("pt").sidecarsMissing);
        assertEquals(1, hub.hits.get("/api/maps_catalog.php").get());
    }
}
