/*
 * On confirm, looks up the internal and SD map directories on a thread named SdRootResolve and
 * posts applyStorageRoot with both and the "sd" label to screen.mainHandler; declining does
 * nothing.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.views.DialogManager;

import java.io.File;

public class SdRootResolveCallback implements DialogManager.DialogCallback {

    public SdRootResolveCallback(MapScreen screen) {
        this.screen = screen;
    }

    private final MapScreen screen;

    @Override
    public void onPositive() {
        // Resolve the storage roots off the main thread, then apply them on it.
        new Thread(() -> {
            File internal = MapStorageLocator.getInternalMapsDir(screen.activity);
            File external = MapStorageLocator.getSdMapsDir(screen.activity);
            screen.mainHandler.post(() -> screen.applyStorageRoot(internal, external, "sd"));
        }, "SdRootResolve").start();
    }

    @Override
    public void onNegative() {
    }
}
