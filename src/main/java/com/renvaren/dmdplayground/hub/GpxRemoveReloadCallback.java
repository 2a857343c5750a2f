package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.DMDApplication;

/** Reloads the current view on success and shows the error otherwise. */
public class GpxRemoveReloadCallback implements HubApiService.StringCallback {
    public final HubController val$manager;

    public GpxRemoveReloadCallback(HubController manager) {
        this.val$manager = manager;
    }

    @Override
    public void onSuccess(String r) {
        // The response text is ignored. Any success reloads the current view through the manager.
        val$manager.reloadCurrent2();
    }

    @Override
    public void onError(String err) {
        DMDApplication.showError(err);
    }
}
