/*
 * Runnable that, when run, hands its stored callback to HubGpxSync.notifyNoFiles, so that
 * notification can be queued for later.
 */
package com.renvaren.dmdplayground.hub;

public final class DeferredGlobalCall implements Runnable {

    private final HubGpxSync.ImportCallback callback;

    public DeferredGlobalCall(HubGpxSync.ImportCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        HubGpxSync.notifyNoFiles(callback);
    }
}
