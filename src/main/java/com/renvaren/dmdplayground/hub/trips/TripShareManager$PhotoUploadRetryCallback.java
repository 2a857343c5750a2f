package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.io.File;

import org.json.JSONObject;

/** Photo upload callback that hands failures to the manager's outbox handling. */
public class TripShareManager$PhotoUploadRetryCallback implements HubApiService.JsonCallback3 {

    public final File file;
    public final GpxTrack.TripEvent event;
    public final TripShareManager manager;

    public TripShareManager$PhotoUploadRetryCallback(TripShareManager manager, File file, GpxTrack.TripEvent event) {
        this.file = file;
        this.event = event;
        this.manager = manager;
    }

    @Override
    public void onSuccess33(JSONObject data) {
        // Busy is cleared before the manager handles success, so the outbox can move on.
        TripShareManager.setBusyFor(manager, false);
        TripShareManager.setRetryCountFor(manager, 0);
        TripShareManager.ioExecutorOf(manager).execute(file::delete);
        TripShareManager.onOutboxSuccessFor(manager, event, data);
    }

    @Override
    public void onFailure(String error, int status, String message) {
        TripShareManager.setBusyFor(manager, false);
        // Busy is cleared before the manager decides whether to retry or drop the event.
        TripShareManager.onOutboxFailureFor(manager, event, error, status, message);
    }
}
