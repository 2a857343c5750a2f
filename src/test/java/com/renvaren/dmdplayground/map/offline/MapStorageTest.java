package com.renvaren.dmdplayground.map.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Where the maps are stored, and moving them to another storage. */
@RunWith(RobolectricTestRunner.class)
public class MapStorageTest {

    private final List<Object> events = new ArrayList<>();

    private final MapStorageMigrator.MigrationListener listener = new MapStorageMigrator.MigrationListener() {
        @Override public void onProgress(int percent, long copiedBytes, long totalBytes) { events.add(percent); }
        @Override public void onFinished(boolean success, String error) { events.add(success ? "ok" : error); }
    };

    @Test
    public void sdModeWithoutACardFallsBackToInternalStorage() {
        Context context = RuntimeEnvironment.getApplication();
        MapStorageLocator.setStorageMode(context, MapStorageLocator.MODE_SD);
        File root = MapStorageLocator.getRoot(context);
        assertEquals(MapStorageLocator.getInternalMapsDir(context), root);
        assertTrue(MapStorageLocator.isInternalFallback(context, root));
        assertTrue(MapStorageLocator.isSdUnavailable(context));
    }

    @Test
    public void mapsMoveWithTheirFoldersAndTheSourceIsRemoved() throws Exception {
        File source = Files.createTempDirectory("maps-src").toFile();
        File dest = new File(Files.createTempDirectory("maps-dst").toFile(), "Maps");
        new File(source, "europe").mkdirs();
        Files.write(new File(source, "europe/europe__portugal__portugal.map").toPath(), new byte[300]);
        Files.write(new File(source, "world.mbtiles").toPath(), new byte[100]);
        dest.mkdirs();
        ShadowStatFs.registerStats(dest, 100_000, 100_000, 100_000);

        new MapStorageMigrator().migrate(source, dest, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ok", events.get(events.size() - 1));
        assertEquals(100, events.get(events.size() - 2));
        assertEquals(300, new File(dest, "europe/europe__portugal__portugal.map").length());
        // the old folder stays, emptied
        assertEquals(0, source.listFiles().length);
    }

    @Test
    public void aFullDestinationStopsBeforeCopying() throws Exception {
        File source = Files.createTempDirectory("maps-src").toFile();
        File dest = Files.createTempDirectory("maps-dst").toFile();
        Files.write(new File(source, "a.map").toPath(), new byte[10]);
        ShadowStatFs.registerStats(dest, 10, 1, 1);

        new MapStorageMigrator().migrate(source, dest, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Not enough free space on the destination", events.get(0));
        assertTrue(new File(source, "a.map").exists());
    }
}
