package com.renvaren.dmdplayground.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Barrier crossing scan of a planned section. */
@RunWith(RobolectricTestRunner.class)
public class FenceScannerTest {

    @Test
    public void failedScanIsBackedOffAndNotRequestedAgain() throws Exception {
        FenceScanner scanner = new FenceScanner();
        List<GpxPoint> section = Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.01, 7.0),
                new GpxPoint(45.02, 7.01));
        String key = FenceScanner.cacheKey(section);
        boolean[] ready = {false};

        assertTrue(scanner.requestCrossings(section, () -> ready[0] = true).isEmpty());
        assertTrue("on the wire", scanner.inFlight.contains(key));
        // The scan server can't be reached here, so the request fails.
        scanner.scanExecutor.shutdown();
        assertTrue(scanner.scanExecutor.awaitTermination(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scanner.inFlight.isEmpty());
        assertEquals(1L, scanner.fenceCache.get(key)[0]);
        assertNull("a failure is not a scan without crossings", scanner.crossingCache.get(key));
        assertTrue(scanner.requestCrossings(section, () -> ready[0] = true).isEmpty());
        assertTrue("backed off, not sent again", scanner.inFlight.isEmpty());
        assertEquals(false, ready[0]);
    }

    @Test
    public void responseMustSaySuccessAndCrossingsNeedCoordinates() {
        List<FenceScanner.FenceCrossing> crossings = FenceScanner.parseCrossings("{\"success\":true,\"crossings\":["
                + "{\"lat\":45.1,\"lon\":7.2,\"barrier\":\"gate\",\"via\":\"opening\"},"
                + "{\"lat\":45.2,\"barrier\":\"fence\"},"
                + "{\"lat\":45.3,\"lon\":7.3,\"barrier\":\"\"}]}");
        assertEquals(2, crossings.size());
        assertEquals("gate", crossings.get(0).barrier);
        assertEquals("opening", crossings.get(0).via);
        assertEquals("yes", crossings.get(1).barrier);
        assertTrue(crossings.get(1).isLine());
        assertTrue(FenceScanner.parseCrossings("{\"success\":true,\"crossings\":[]}").isEmpty());
        assertNull(FenceScanner.parseCrossings("{\"success\":false,\"crossings\":[]}"));
        assertNull(FenceScanner.parseCrossings("<html>busy</html>"));
    }

    @Test
    public void backoffGrowsThenGivesUp() {
        assertTrue(FenceScanner.isBackoffElapsed(0, 1_000L, 1_000L));
        assertEquals(false, FenceScanner.isBackoffElapsed(1, 0L, 59_999L));
        assertTrue(FenceScanner.isBackoffElapsed(1, 0L, 60_000L));
        assertEquals(960_000L, FenceScanner.backoffMillis(5));
        assertEquals(false, FenceScanner.isBackoffElapsed(6, 0L, Long.MAX_VALUE));
    }
}
