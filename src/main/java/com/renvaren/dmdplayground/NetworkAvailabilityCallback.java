/*
 * Reacts to network changes for the map screen. When a network becomes available, it evicts pooled
 * HTTP connections on a worker thread and then reloads the HUB-backed views. It also tells the
 * region manager the network is back and retries pending routing. Once the screen is ready it
 * resyncs routes and reloads every stored track, and it then refreshes HUB data. Losing a network
 * only refreshes routing.
 */
package com.renvaren.dmdplayground;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.util.ArrayList;

public class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback
{
    public final MapScreen screen;
    public NetworkAvailabilityCallback(MapScreen screen) { this.screen = screen; }

    @Override
    public void onAvailable(Network network)
    {
        MapScreen.getMainHandler(screen).post(() -> {
            // Evict pooled HUB connections on a background thread, then
            // reload the HUB-backed views on the main thread.
            new Thread(() -> {
                try {
                    HttpClientHolder.getClient().connectionPool().evictAll();
                } catch (Throwable e) {
                    Log.w("ModulesManager", "HUB pool evictAll failed: " + e.getMessage());
                }
                MapScreen.getMainHandler(screen).post(() -> {
                    if (MapScreen.getRouteOverlay(screen) != null) MapScreen.getRouteOverlay(screen).reloadHubData();
                    if (MapScreen.getMapOverlay(screen) != null) MapScreen.getMapOverlay(screen).reloadHubData();
                    if (MapScreen.getHubPlacePins(screen) != null) MapScreen.getHubPlacePins(screen).reloadHubLayers();
                });
            }, "hub-pool-evict").start();

            // Without a region manager, the rest is skipped, including refreshHubData; the
            // eviction thread has already started.
            if (MapScreen.getRegionManager(screen) == null) return;
            MapScreen.getRegionManager(screen).onNetworkRestored();
            MapScreen.resetRoutingFlags(screen);
            MapScreen.getRegionManager(screen).retryPendingRouting(new RoutingQueueRetryCallback(this));
            MapScreen.runWhenReady(screen, 0, () -> {
                MapScreen.syncRoutes(screen);
                if (MapScreen.getStore(screen) != null) {
                    // Iterates over a copy of the file list, so the loop is unaffected if
                    // reloading changes the store's list.
                    for (GpxFile t : new ArrayList<>(MapScreen.getStore(screen).getAllFiles()))
                        MapScreen.reloadTrack(screen, t);
                }
            });
            MapScreen.refreshHubData(screen);
        });
    }

    @Override
    public void onLost(Network network) {
        MapScreen.getMainHandler(screen).post(() -> {
            MapScreen.refreshRouting(screen);
        });
    }
}
