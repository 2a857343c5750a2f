/*
 * Resolves map storage directories when a dialog is confirmed: the SD and internal map directories
 * are looked up on a background thread. The result is posted to the screen's main handler, which
 * applies the SD directory as map root or reports it missing.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.views.DialogManager;

import java.io.File;

public class SdRootResolver implements DialogManager.DialogCallback {

    public final MapScreen screen;

    public SdRootResolver(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        // The directory lookups run off the main thread; only the posted task touches the screen.
        new Thread(() -> {
            File sd = MapStorageLocator.getSdMapsDir(MapScreen.getContext(screen));
            File internal = MapStorageLocator.getInternalMapsDir(MapScreen.getContext(screen));

            MapScreen.getMainHandler(screen).post(() -> {
                if (sd != null) {
                    MapScreen.applyMapRoot(screen, sd, internal, "internal");
                } else {
                    MapScreen.onSdRootMissing(screen);
                }
            });

        }, "SdRootResolve").start();
    }

    /**
     * Dismissing the dialog leaves map storage unchanged.
     */
    @Override
    public void onNegative() {
    }
}
