/*
 * Follows a routing queue retry started on network restore. Each tile update refreshes routing. On
 * completion it logs the counts, refreshes routing and resyncs routes only if a tile was
 * regenerated.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.offline.MapDownloadManager;

public class RoutingQueueRetryCallback implements MapDownloadManager.RoutingCallback
{
    public final NetworkAvailabilityCallback callback;
    public RoutingQueueRetryCallback(NetworkAvailabilityCallback callback) { this.callback = callback; }

    @Override
    public void onRoutingTile(int resX, int resY, String status) { MapScreen.refreshRouting(callback.screen); }

    @Override
    public void onRoutingDone(int regenerated, int failed)
    {
        android.util.Log.d("ModulesManager",
                "Routing-queue retry done: " + regenerated + " ok, " + failed + " failed");
        MapScreen.refreshRouting(callback.screen);
        // For example, 0 ok and 3 failed skips the sync.
        if (regenerated > 0) MapScreen.syncRoutes(callback.screen);
    }
}
