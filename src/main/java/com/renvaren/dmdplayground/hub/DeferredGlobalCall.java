package com.renvaren.dmdplayground.hub;

/**
 * Runnable that defers HubGpxSync.notifyNoFiles.
 */
public final class DeferredGlobalCall implements Runnable {

    public DeferredGlobalCall(HubGpxSync.ImportCallback callback) {
    }

    @Override
    public final void run() {
        HubGpxSync.notifyNoFiles(null);
    }
}
