package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubGpxFile;

/**
 * Outcome of a Show-on-map push for a collected share. A failed push is only logged.
 * Constructed only by {@link HubCallbacks}.
 */
public class CollectedShowOnMapCallback implements HubApiService.StringCallback {
    public final HubGpxFile f;
    public final boolean on;
    public final HubCallbacks callbacks;
  /**
   * Holds the file and requested state only so the success log can name the share token and the
   * state that was pushed.
   */
  public CollectedShowOnMapCallback(HubCallbacks callbacks, HubGpxFile file, boolean state) { f = file; on = state; this.callbacks = callbacks;}
    /**
     * Success changes nothing locally; it only logs.
     */
    @Override public void onSuccess(String body) {
        Log.d("RouteCalc", "setCollectedShowOnMap synced: token=" + f.getShareToken() + " state=" + on);
    }
    @Override public void onError(String error) {
        Log.w("RouteCalc", "setCollectedShowOnMap failed (will reconcile): " + error);
    }
}
