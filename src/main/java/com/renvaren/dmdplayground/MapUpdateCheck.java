/*
 * Completion callback for a map catalog request. On success it clears the checking flag, records
 * the check time, stores the remote list and hands that list to the modules manager. On error it
 * only clears the flag and logs.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.map.offline.MapCatalogClient;

import java.util.List;

public class MapUpdateCheck implements MapCatalogClient.MapListCallback {
    private final MapScreen screen;

    public MapUpdateCheck(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onSuccess(List allMaps) {
        MapScreen.setCheckingMapUpdates(screen, false);
        MapScreen.setLastMapUpdateCheck(screen, System.currentTimeMillis());
        MapScreen.setRemoteMaps(screen, allMaps);
        if (MapScreen.getModulesManager(screen) != null) {
            // Scan sidecars off the main thread, then post any
            // dependent UI work back to main.
            new Thread(() -> {
                int n = 0;
                try {
                    n = MapScreen.getModulesManager(screen).scanSidecars(allMaps);
                } catch (Throwable t) {
                    Log.w("ModulesManager", "Sidecar scan failed: " + t.getMessage());
                    return;
                }
                if (n > 0) {
                    MapScreen.getMainHandler(screen).post(() -> MapScreen.refreshModules(screen));
                }
            }, "MapSidecarScan").start();
        }
        // These calls run right away, so they can happen before the background scan finishes.
        MapScreen.refreshMapGroup(screen);
        if (MapScreen.getModulesManager(screen) != null) {
            MapScreen.getModulesManager(screen).setCatalog(allMaps);
        }
    }

    @Override
    public void onError(String error) {
        MapScreen.setCheckingMapUpdates(screen, false);
        Log.w("ModulesManager", "Failed to check for map updates: " + error);
    }
}
