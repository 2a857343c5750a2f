package com.renvaren.dmdplayground;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The root package's routing handlers (part v7a), reached from the start: MainActivity -> MapScreen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class RoutingJobsTest {

    @Test
    public void theNetworksReturnResumesTheMapDownloadsAndRetriesTheFailedRoutes() throws Exception {
        MapScreen screen = QuickActionsTest.start();
        ConnectivityManager cm = screen.activity.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(screen.routingNetwork));
        screen.mapDownloadManager.networkPaused = true;
        MapScreen.flagFailedRoute(screen, "file|route");
        screen.routeBackoff.extendBackoff(android.os.SystemClock.elapsedRealtime());

        screen.routingNetwork.onAvailable(null);
        for (int i = 0; i < 100 && screen.mapDownloadManager.networkPaused; i++) QuickActionsTest.settle();
        assertFalse(screen.mapDownloadManager.networkPaused);
        assertTrue(screen.failedRoutes.isEmpty());
        assertTrue(MapScreen.isAggressiveRetry(screen));
    }
}
