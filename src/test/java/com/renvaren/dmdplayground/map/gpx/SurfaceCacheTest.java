package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A route's surface analysis is kept across restarts and dropped when the route changes. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceCacheTest {

    @Test
    public void surfaceOfARouteSurvivesARestartUntilTheRouteChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GpxPoint> line = Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.01, 7.0), new GpxPoint(45.02, 7.0));
        String key = SurfaceCache.surfaceKey("file-1", 0, line);
        SurfaceCache cache = new SurfaceCache(context);
        cache.putSegments("file-1", key, Arrays.asList(
                new SurfaceSegment(0, 1, "asphalt", "primary", null, null, true, 3, false),
                new SurfaceSegment(1, 2, "gravel", "track", "grade3", "bad", false, 4, false)));
        drain(cache);

        SurfaceCache restarted = new SurfaceCache(context);
        List<SurfaceSegment> back = restarted.getSegments(key);
        SurfaceSegment gravel = back.get(1);
        assertEquals(2, back.size());
        assertEquals(1, gravel.startIdx);
        assertEquals(2, gravel.endIdx);
        assertEquals("grade3", gravel.tracktype);
        assertEquals("bad", gravel.smoothness);
        assertEquals(4, gravel.sampleCount);
        assertTrue(gravel.isUnpavedKnown());

        String movedKey = SurfaceCache.surfaceKey("file-1", 0,
                Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.01, 7.1), new GpxPoint(45.02, 7.0)));
        assertNotEquals(key, movedKey);
        restarted.putSegments("file-1", movedKey, Arrays.asList(
                new SurfaceSegment(0, 2, null, null, null, null, true, 1, true)));
        drain(restarted);
        assertNull("the old line's analysis is superseded", new SurfaceCache(context).getSegments(key));
    }

    private static void drain(SurfaceCache cache) throws InterruptedException {
        cache.shutdown();
        assertTrue(cache.executor.awaitTermination(5, TimeUnit.SECONDS));
    }
}
