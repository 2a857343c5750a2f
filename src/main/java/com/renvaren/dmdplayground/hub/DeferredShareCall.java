/*
 * Runnable that captures an owner, a share, a callback and a force flag and, when run, passes all
 * four unchanged to HubGpxSync.importFromCache, so that import can be queued for later.
 */
package com.renvaren.dmdplayground.hub;

public final class DeferredShareCall implements Runnable {

    public final HubGpxSync owner;
    public final GpxShare share;
    public final boolean force;
    private final HubGpxSync.ImportCallback callback;

    public DeferredShareCall(HubGpxSync owner, GpxShare share,
                             HubGpxSync.ImportCallback callback, boolean force) {
        this.owner = owner;
        this.share = share;
        this.force = force;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HubGpxSync.importFromCache(owner, share, callback, force);
    }
}
