package com.renvaren.dmdplayground.hub;

import android.util.Log;

import java.util.List;
import java.util.Set;

/**
 * Receives the result of a HUB copy access check and hands it to the metadata worker.
 */
public class AccessCheckCallback implements HubApiService.AccessCallback {
    private final String id;
    private final Set names;
    private final List pending;
    private final HubGpxSync owner;

    /**
     * The id, names and pending list are kept as given and reach owner.runAccessCheck unchanged
     * only when the check answers; onError drops them.
     */
    AccessCheckCallback(HubGpxSync owner, String id, Set names, List pending) {
        this.id = id;
        this.names = names;
        this.pending = pending;

        this.owner = owner;
    }

    @Override
    public void onAccess(HubCopyAccess.Answer a) {
        // Apply the decision on the metadata worker.
        HubGpxSync.queueMetadataTask(owner, () -> owner.runAccessCheck(id, names, pending, a));
    }

    @Override
    public void onError(String msg) {
        // Never remove anything when the check fails.
        Log.w("HubGpxSync", "HUB copy access check failed, nothing removed: " + msg);
    }
}
