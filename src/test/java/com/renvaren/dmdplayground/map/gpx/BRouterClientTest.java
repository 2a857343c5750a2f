package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapDownloadManager;
import com.renvaren.dmdplayground.map.offline.OfflineMaps;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A route between two points is calculated offline, on the routing tiles in the map folder. */
@RunWith(RobolectricTestRunner.class)
public class BRouterClientTest {

    private List<GpxPoint> points;
    private String error;

    private void route(GpxPoint from, GpxPoint to) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapDownloadManager maps = new MapDownloadManager(context, new MapDataStore(context), new LicenseChecker(context));
        File routing = OfflineMaps.getRoutingDir(maps.getMapDirectory());
        new File(routing, "E5_N45.rd5").createNewFile();
        BRouterClient client = new BRouterClient();
        client.setEnvironment(context, maps);
        CountDownLatch done = new CountDownLatch(1);
        client.calculateLocalOnly(Arrays.asList(from, to), null, new BRouterClient.RouteCallback() {
            @Override public void onRoute(List<GpxPoint> route, List<RouteInstruction> instructions) {
                points = route;
                done.countDown();
            }

            @Override public void onError(String message) {
                error = message;
                done.countDown();
            }
        }, Runnable::run);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void routesBetweenTwoPointsOnTheTilesInTheMapFolder() throws Exception {
        route(new GpxPoint(45.5, 6.0), new GpxPoint(45.6, 6.1));
        assertNull(error);
        assertTrue(points.size() > 10);
        assertEquals(45.5, points.get(0).getLatitude(), 1e-4);
        assertEquals(6.1, points.get(points.size() - 1).getLongitude(), 1e-4);
    }

    @Test
    public void aPointOutsideTheTilesEndsWithTheMissingTileNamed() throws Exception {
        route(new GpxPoint(45.5, 6.0), new GpxPoint(51.0, 6.1));
        assertNull(points);
        assertTrue(error, error.contains("E5_N50.rd5"));
    }
}
