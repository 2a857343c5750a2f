package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

/**
 * Outcome of removing a collected GPX share. On success the collected token is cleared and the
 * share listener and roadbook view are updated; a failure is logged and shown to the user.
 */
public class RemoveGpxShareCallback implements HubApiService.StringCallback {
    public final String shareToken, routeId;
    public final HubCallbacks callbacks;
  public RemoveGpxShareCallback(HubCallbacks callbacks, String shareToken, String routeId) { this.shareToken = shareToken; this.routeId = routeId; this.callbacks = callbacks;}
    @Override public void onSuccess(String body) {
        // A null token skips only the token clear; the listener and roadbook updates still run.
        if (shareToken != null) MapScreen.clearCollectedToken(callbacks.outer, shareToken);
        // Listener and roadbook view may be absent, so each is null-checked; the listener is told
        // the route id, not the token.
        if (MapScreen.getShareListener(callbacks.outer) != null) MapScreen.getShareListener(callbacks.outer).onShareRemoved(routeId);
        if (MapScreen.getRoadbookView(callbacks.outer) != null) MapScreen.getRoadbookView(callbacks.outer).refresh();
    }
    @Override public void onError(String error) {
        // On failure the collected token is left in place, so local state still lists the share.
        Log.w("RouteCalc", "removeCollectedGpxShare failed: " + error);
        MapScreen outer = callbacks.outer;
        outer.showMessage(MapScreen.getAppContext(outer).getString(Strings.res_remove_share_failed));
    }
}
