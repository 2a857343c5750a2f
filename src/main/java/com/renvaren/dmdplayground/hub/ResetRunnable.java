package com.renvaren.dmdplayground.hub;

/**
 * Runnable that calls {@link HubGpxSync#notifyNoEntries} with the given callback.
 */
public final class ResetRunnable implements Runnable {
    private final HubGpxSync.ImportCallback cb;

    public ResetRunnable(final HubGpxSync.ImportCallback cb) {
        this.cb = cb;
    }

    @Override
    public final void run() {
        // Each run calls notifyNoEntries once, with the callback captured at construction.
        HubGpxSync.notifyNoEntries(this.cb);
    }
}
