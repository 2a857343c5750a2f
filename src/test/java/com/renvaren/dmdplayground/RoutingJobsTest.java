package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Uri;

import com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest;
import com.renvaren.dmdplayground.map.offline.OfflineMaps;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

/** The root package's routing handlers, reached from the start: MainActivity -> MapScreen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class RoutingJobsTest {

    /** The network's return (NetworkAvailabilityCallback, registered by MapScreen): the paused map downloads resume,
     *  the routing tile that could not be fetched is fetched again (RoutingQueueRetryCallback), and the route that
     *  failed for want of it is calculated on the device. */
    @Test
    public void theNetworksReturnFetchesThePendingRoutingTileAndCalculatesTheFailedRoute() throws Exception {
        standin.server.StandIn server = standin.server.TestServer.start();
        MapScreen screen = QuickActionsTest.start();
        ConnectivityManager cm = screen.activity.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(screen.routingNetwork));
        RouteCalcStartTest.setOnline(false);
        String base = OfflineMaps.baseUrl;
        String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        File tile = new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N50.rd5");
        try {
            // No routing data server answers: the route fails and its tile stays pending.
            int closed;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closed = socket.getLocalPort();
            }
            OfflineMaps.setBaseUrl(host + closed + "/routing/");
            File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "north.gpx");
            Files.write(picked.toPath(), ("<gpx><rte><name>North</name><rtept lat=\"51.0\" lon=\"6.0\"></rtept>"
                    + "<rtept lat=\"51.1\" lon=\"6.1\"></rtept></rte></gpx>").getBytes(StandardCharsets.UTF_8));
            screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
            // The failed fetch ends with the "no routing data" notice.
            String noData = screen.activity.getString(R.string.routing_data_failed);
            TestServer.await(() -> RouteCalcStartTest.routeNamed(screen, "North") != null
                    && RouteCalcStartTest.routeNamed(screen, "North").isCalcFailed()
                    && noData.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(noData, ShadowToast.getTextOfLatestToast());
            assertFalse(screen.failedRoutes.isEmpty());

            // The routing data server (the stand-in) answers again and the network comes back.
            OfflineMaps.baseUrl = base;
            screen.mapDownloadManager.networkPaused = true;
            screen.routingNetwork.onAvailable(null);
            TestServer.await(() -> RouteCalcStartTest.routeNamed(screen, "North").hasCalculatedRoute());
            assertTrue(RouteCalcStartTest.routeNamed(screen, "North").hasCalculatedRoute());
            // The retry and the route's own calculation may both ask for the tile: only that tile is fetched.
            List<String> fetched = new java.util.ArrayList<>();
            for (String r : server.requests) if (r.startsWith("GET tiles.example/routing/")) fetched.add(r);
            assertEquals(Collections.singleton("GET tiles.example/routing/E5_N50.rd5"), new java.util.HashSet<>(fetched));
            assertFalse(screen.mapDownloadManager.networkPaused);
            assertTrue(screen.failedRoutes.isEmpty());
        } finally {
            // The maps folder outlives the test's program: the next start has no tile again.
            tile.delete();
            OfflineMaps.baseUrl = base;
            RouteCalcStartTest.setOnline(null);
            standin.server.TestServer.stop();
        }
    }
}
