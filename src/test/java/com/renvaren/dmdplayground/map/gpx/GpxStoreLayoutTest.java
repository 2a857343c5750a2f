package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GPX library is kept on disk, one file an entry plus an index that orders them. */
@RunWith(RobolectricTestRunner.class)
public class GpxStoreLayoutTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static GpxFile file(String id) {
        List<List<GpxPoint>> seg = new ArrayList<>();
        seg.add(new ArrayList<>(Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.01, 7.01))));
        return new GpxFile(id, id + " name", "file:///" + id + ".gpx", true, 1L,
                new ArrayList<>(Arrays.asList(new GpxTrack("t", seg))), new ArrayList<>(), new ArrayList<>(), null);
    }

    private static List<String> ids(List<GpxFile> files) {
        List<String> out = new ArrayList<>();
        for (GpxFile f : files) out.add(f.getId());
        return out;
    }

    @Test
    public void libraryReloadsInIndexOrderAndDropsRemovedFiles() throws Exception {
        GpxStoreLayout store = new GpxStoreLayout(dir.getRoot());
        assertTrue(store.saveAll(Arrays.asList(file("b"), file("a/x"), file("c"))));
        assertEquals(Arrays.asList("b", "a/x", "c"), ids(new GpxStoreLayout(dir.getRoot()).listEntries()));
        assertEquals("b name", store.getEntry("b").getName());

        assertTrue(store.saveAll(Arrays.asList(file("c"), file("b"))));
        assertFalse("removed from the library", store.hasEntry("a/x"));
        assertEquals(Arrays.asList("c", "b"), ids(store.listEntries()));
    }

    @Test
    public void brokenIndexFallsBackToTheEntriesAndUnreadableEntriesAreSkipped() throws Exception {
        GpxStoreLayout store = new GpxStoreLayout(dir.getRoot());
        assertTrue(store.saveAll(Arrays.asList(file("a"), file("b"))));
        try (FileWriter w = new FileWriter(new File(store.storeDir, "index.json"))) {
            w.write("{not json");
        }
        try (FileWriter w = new FileWriter(store.fileFor("b"))) {
            w.write("[]");
        }
        assertTrue(store.writeEntry(file("late")));
        List<String> loaded = ids(store.listEntries());
        assertEquals(2, loaded.size());
        assertTrue(loaded.contains("a") && loaded.contains("late"));
        assertFalse("ids that need escaping don't collide", GpxStoreLayout.toSafeName("a b").equals("a_b"));
    }
}
