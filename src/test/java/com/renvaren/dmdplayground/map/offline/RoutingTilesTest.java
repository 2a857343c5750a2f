package com.renvaren.dmdplayground.map.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.BoundingBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The routing tiles a downloaded map needs follow the routing manifest's tile list. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTilesTest {

    @After
    public void forgetManifest() {
        OfflineMaps.setAllowedTiles(null);
    }

    @Test
    public void theCachedManifestNarrowsTheTilesOfAMapArea() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as fetchManifest stores a fresh manifest
        context.getSharedPreferences(ManifestFetcher.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(ManifestFetcher.PREF_JSON, "{\"rd5_base_url\":\"https://tiles.example/rd5/\","
                        + "\"rd5_files\":[\"E5_N45.rd5\",\"W5_S5.rd5\"],\"engine_min\":\"1.7.0\"}")
                .putLong(ManifestFetcher.PREF_FETCHED_AT, System.currentTimeMillis())
                .commit();
        ManifestFetcher fetcher = new ManifestFetcher(context);
        ManifestFetcher.ManifestInfo manifest = fetcher.getCachedManifest();
        assertFalse(fetcher.isStale(manifest));
        assertTrue(manifest.isEngineSupported());
        OfflineMaps.applyConfig(manifest);

        // latitudes 44..51 and longitudes 4..11 touch nine 5° squares; the manifest holds one
        assertEquals(Collections.singletonList("E5_N45.rd5"),
                OfflineMaps.tileNamesInBounds(new BoundingBox(44.0, 4.0, 51.0, 11.0)));
        assertTrue(OfflineMaps.isCoordinateCovered(-0.1, -0.1));
        assertFalse(OfflineMaps.isCoordinateCovered(48.0, 12.0));
        assertTrue(OfflineMaps.buildUrl("E5_N45.rd5").endsWith("/rd5/E5_N45.rd5"));
    }

    @Test
    public void aManifestWithoutTileUrlIsIgnoredAndTheDateLineWraps() throws Exception {
        ManifestFetcher fetcher = new ManifestFetcher(RuntimeEnvironment.getApplication());
        OfflineMaps.applyConfig(fetcher.parseManifest("{\"rd5_files\":[\"W180_N10.rd5\"]}", 0L));
        assertTrue(OfflineMaps.isCoordinateCovered(48.0, 12.0));

        OfflineMaps.applyConfig(fetcher.parseManifest(
                "{\"rd5_base_url\":\"https://tiles.example/rd5/\",\"rd5_files\":[\"W180_N10.rd5\"]}", 0L));
        // 180° east is the tile that starts at 180° west
        assertTrue(OfflineMaps.isCoordinateCovered(10.0, 180.0));
        assertFalse(OfflineMaps.isCoordinateCovered(10.0, 179.9));
        assertFalse(OfflineMaps.isCoordinateCovered(85.0, -180.0));
    }
}
