/*
 * Wraps a call to HubSocketClient.notifyNoSections with a null argument as a Runnable, so it can
 * be posted or executed later.
 */
package com.renvaren.dmdplayground.hub;

public final class CompletionRunnable implements Runnable {
    public CompletionRunnable(HubSocketClient.ReadTask task) {
    }

    @Override
    public final void run() {
        HubSocketClient.notifyNoSections(null);
    }
}
