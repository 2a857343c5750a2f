package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.hub.HubApiService;

import org.json.JSONObject;

/** Handles the trip status response polled while the trip is paused. */
public class TripShareManager$StatusResponseCallback implements HubApiService.JsonCallback3 {

    public final TripShareManager$StatusPoller poller;

    public TripShareManager$StatusResponseCallback(TripShareManager$StatusPoller poller) {
        this.poller = poller;
    }

    @Override
    public void onSuccess33(JSONObject data) {
        JSONObject trip = data.optJSONObject("trip");
        // A response without a trip object ends sharing the same way a 404 does.
        if (trip == null) {
            TripShareManager.handleEndedFor(poller.manager, "not_found", "");
            return;
        }
        if ("ended".equals(trip.optString("state"))) {
            // The final trip JSON is stored before the ended handling runs.
            TripShareManager.setTripJsonFor(poller.manager, trip);
            TripShareManager.handleEndedFor(poller.manager, "trip_not_live", "");
            return;
        }
        TripShareManager.setViewersFor(poller.manager,
                trip.optInt("viewers", TripShareManager.viewersOf(poller.manager)));
        TripShareManager.applyStateName(poller.manager, trip.optString("state", ""));
        TripShareManager.applyChatFrom(poller.manager, trip.optJSONObject("chat"));
    }

    @Override
    public void onFailure(String error, int status, String message) {
        // Only 404 ends the trip; other failures are ignored and the next poll tries again.
        if (status == 404) TripShareManager.handleEndedFor(poller.manager, "not_found", "");
    }
}
