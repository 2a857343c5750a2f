/*
 * On any broadcast it receives, clears the cached map storage root, then refreshes storage info
 * and map layers on the main thread.
 */
package com.renvaren.dmdplayground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvaren.dmdplayground.map.offline.MapStorageLocator;

public class MapBroadcastReceiver extends BroadcastReceiver
{
    public final MapScreen screen;
    public MapBroadcastReceiver(MapScreen screen) { this.screen = screen; }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The root is cleared on the receiving thread before the refresh is posted.
        MapStorageLocator.clearRoot();
        MapScreen.getMainHandler(screen).post(() -> {
            MapScreen.refreshStorageInfo(screen);
            MapScreen.refreshMapLayers(screen);
        });
    }
}
