package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.hub.HubApiService;

import org.json.JSONObject;

/** Forwards the outcome of a request for an outbox event to the manager. */
public class TripShareManager$TripCallback implements HubApiService.JsonCallback3 {

    public final GpxTrack.TripEvent event;
    public final TripShareManager manager;

    public TripShareManager$TripCallback(TripShareManager manager, GpxTrack.TripEvent event) {
        this.event = event;
        this.manager = manager;
    }

    @Override
    public void onSuccess33(JSONObject data) {
        // Success is reported as status 200 with an empty body and no error code, so the manager
        // handles both outcomes through one entry point.
        TripShareManager.onCompanionResultFor(manager, event, 200, "", null);
    }

    @Override
    public void onFailure(String errorCode, int statusCode, String body) {
        // Status 0 is passed through unchanged on network failure.
        TripShareManager.onCompanionResultFor(manager, event, statusCode, body, errorCode);
    }
}
