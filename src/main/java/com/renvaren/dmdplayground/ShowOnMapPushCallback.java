package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

/**
 * Show-on-map push outcome. Best-effort: a failed push is only logged. Constructed only by
 * {@link HubCallbacks}.
 */
public class ShowOnMapPushCallback implements HubApiService.StringCallback {
    public final HubCallbacks callbacks;
  public ShowOnMapPushCallback(HubCallbacks callbacks) { this.callbacks = callbacks;}
    /**
     * Nothing to do on success: this callback carries no state to update.
     */
    @Override public void onSuccess(String body) {}
    @Override public void onError(String error) {
        Log.w("ModulesManager", "show_on_map push failed: " + error);
    }
}
