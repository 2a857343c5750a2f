/*
 * Handles the server reply to a show-on-map toggle for one share. On success it drops the pending
 * toggle stored for the share's hub id. On failure it records the requested state under that id in
 * PendingToggleStore.
 */
package com.renvaren.dmdplayground.hub;

import android.util.Log;

/** Result of a show-on-map toggle sync: clears the pending toggle on success, stores it on failure. */
public class ShowOnMapSyncCallback implements HubApiService.StringCallback {
    public final GpxShare val$share;
    /**
     * The visibility that was requested; this value is stored if the sync fails.
     */
    public final boolean val$state;
    public final HubController val$manager;

    public ShowOnMapSyncCallback(HubController manager, GpxShare share, boolean state) {
        this.val$share = share;
        this.val$state = state;
        this.val$manager = manager;
    }

    @Override
    public void onSuccess(String r) {
        Log.d("HubGpxManager", "toggleShowOnMap synced: id=" + val$share.getHubId() + " state=" + val$state);
        // Community shares never touch the pending-toggle store, in either outcome.
        if (!val$share.isCommunity()) {
            PendingToggleStore.removeToggle(HubController.getAppContext(val$manager), val$share.getHubId());
        }
    }

    @Override
    public void onError(String err) {
        Log.w("HubGpxManager", "toggleShowOnMap failed (will retry on next sync): " + err);
        if (!val$share.isCommunity()) {
            PendingToggleStore.putToggle(HubController.getAppContext(val$manager), val$share.getHubId(), val$state);
        }
    }
}
