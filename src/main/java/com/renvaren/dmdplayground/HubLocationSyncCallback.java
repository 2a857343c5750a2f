/*
 * Receives HUB place sync results and applies them on the main thread. It shows only places
 * flagged for the map and ends the status view's syncing state. Sync errors are only logged.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubLocationSync;
import com.renvaren.dmdplayground.hub.Place;

import java.util.ArrayList;
import java.util.List;

public class HubLocationSyncCallback implements HubLocationSync.SyncListener
{
    public final MapScreen screen;
    public HubLocationSyncCallback(MapScreen screen) { this.screen = screen; }

    @Override
    public void onSyncError(String msg) {
        Log.e("ModulesManager", "HUB location sync error: " + msg);
    }

    @Override
    public void onLocationsUpdated(final List<Place> locations)
    {
        // All view work runs in a task posted to the main handler, so the thread the listener is
        // called on does not matter.
        MapScreen.getMainHandler(screen).post(() -> {
            if (MapScreen.getHubPlacePins(screen) != null && locations != null) {
                // Only places flagged to show on the map are passed to the view.
                List<Place> visible = new ArrayList<>();
                for (Place l : locations) {
                    if (l.isShowOnMap()) visible.add(l);
                }
                // An empty filtered list clears the old pins; for example, five places that are
                // all hidden clear the layer.
                if (visible.isEmpty()) MapScreen.getHubPlacePins(screen).clearHubPlaces();
                else                   MapScreen.getHubPlacePins(screen).showHubPlaces(visible);
            }
            if (MapScreen.getHubStatus(screen) != null) {
                MapScreen.getHubStatus(screen).onSyncFinished();
                // The time passed with setSyncing(false) is the GPX sync's last sync time, or 0
                // when no GPX sync exists.
                long now = MapScreen.getHubGpxSync(screen) != null
                        ? MapScreen.getHubGpxSync(screen).getLastSyncTimeMs() : 0L;
                MapScreen.getHubStatus(screen).setSyncing(false, now);
            }
        });
    }
}
