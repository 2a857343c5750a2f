package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.hub.HubApiService;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the returned route in the cached trip and notifies listeners. */
public class TripShareManager$RouteCallback implements HubApiService.JsonCallback3 {

    public final String tripId;
    public final TripShareManager.ActionCallback callback;
    public final TripShareManager manager;

    public TripShareManager$RouteCallback(TripShareManager manager, String tripId, TripShareManager.ActionCallback callback) {
        this.tripId = tripId;
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public void onSuccess33(JSONObject data) {
        // The route is stored only if the cached trip is still the one requested, so a late reply
        // cannot overwrite another trip. Listeners are notified either way.
        if (TripShareManager.currentTripOf(manager) != null && tripId.equals(manager.getCurrentTripId())) {
            // org.json removes the key when the route is null.
            try { TripShareManager.currentTripOf(manager).put("route", data.optJSONObject("route")); }
            catch (JSONException ignored) { }
            TripShareManager.persistTripCacheFor(manager, TripShareManager.currentTripOf(manager));
        }
        for (TripShareManager.TripListener l : TripShareManager.listenersOf(manager)) l.onRouteChanged();
        if (callback != null) callback.onDone(true, null);
    }

    @Override
    public void onFailure(String error, int status, String message) {
        if (callback != null) callback.onDone(false, error);
    }
}
