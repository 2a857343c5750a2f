package com.renvaren.dmdplayground.map.avoids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Avoid zones drawn by the rider are kept, limited and survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class AvoidStoreTest {

    private static final Executor NOW = Runnable::run;

    @Test
    public void zonesArePersistedAndDeletedAsTombstones() throws Exception {
        File file = new File(Files.createTempDirectory("avoids").toFile(), "avoids.json");
        AvoidStore store = new AvoidStore(file, NOW, NOW);
        AvoidZone area = AvoidZone.createArea("Gravel",
                new double[]{45.0, 45.0, 45.01, 45.0}, new double[]{7.0, 7.01, 7.0, 7.0}, AvoidZone.MODE_AVOID);
        AvoidZone circle = AvoidZone.createCircle("Town", 45.1, 7.1, 80_000, AvoidZone.MODE_BLOCK);
        assertTrue(store.addItem(area));
        assertTrue(store.addItem(circle));
        store.deleteItem(circle.id);
        assertEquals(1, store.getActiveItems().size());
        assertEquals(2, store.getPendingItems().size());

        AvoidStore reloaded = new AvoidStore(file, NOW, NOW);
        assertEquals(1, reloaded.countActive());
        AvoidZone back = reloaded.getItem(area.id);
        // the closing repeat of the ring is dropped
        assertEquals(3, back.lats.length);
        // the tombstone is still waiting for the sync
        assertNull(reloaded.getItem(circle.id));
        assertEquals(2, reloaded.getPendingItems().size());
    }

    @Test
    public void shapesAreCheckedAndClamped() {
        // a closed triangle keeps its three corners; two corners are no area
        assertEquals(3, AvoidZone.createArea("x", new double[]{1, 2, 1, 1}, new double[]{1, 2, 2, 1}, AvoidZone.MODE_AVOID).lats.length);
        assertNull(AvoidZone.createArea("x", new double[]{1, 2}, new double[]{1, 2}, AvoidZone.MODE_AVOID));
        assertNull(AvoidZone.createRoad("x", new double[]{1}, new double[]{1}));
        AvoidZone big = AvoidZone.createCircle("x", 1, 1, 80_000, AvoidZone.MODE_AVOID);
        AvoidZone small = AvoidZone.createCircle("x", 1, 1, 5, AvoidZone.MODE_AVOID);
        assertEquals(AvoidZone.MAX_RADIUS_M, big.radiusM);
        assertEquals(AvoidZone.MIN_RADIUS_M, small.radiusM);
    }

    @Test
    public void theActiveCountIsLimited() throws Exception {
        File file = new File(Files.createTempDirectory("avoids").toFile(), "avoids.json");
        AvoidStore store = new AvoidStore(file, NOW, NOW);
        AvoidZone first = null;
        for (int i = 0; i < AvoidZone.MAX_AVOIDS; i++) {
            AvoidZone z = AvoidZone.createCircle("c" + i, 1, 1, 100, AvoidZone.MODE_AVOID);
            if (first == null) first = z;
            assertTrue(store.addItem(z));
        }
        assertFalse(store.addItem(AvoidZone.createCircle("over", 1, 1, 100, AvoidZone.MODE_AVOID)));
        // replacing an active zone is still allowed at the limit
        assertTrue(store.addItem(first));
    }
}
