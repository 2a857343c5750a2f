package com.renvaren.dmdplayground.hub;

/**
 * Runnable that calls {@link HubGpxSync#notifyNoEntries} without a callback.
 */
public final class ResetRunnable implements Runnable {
    public ResetRunnable(final HubGpxSync.ImportCallback cb) {
    }

    @Override
    public final void run() {
        // Each run calls notifyNoEntries once, always with a null callback.
        HubGpxSync.notifyNoEntries(null);
    }
}
