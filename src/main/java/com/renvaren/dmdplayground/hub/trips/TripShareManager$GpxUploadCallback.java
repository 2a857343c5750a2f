package com.renvaren.dmdplayground.hub.trips;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.io.File;

import org.json.JSONObject;

/** Adapter that removes finished GPX uploads and schedules the next step. */
public class TripShareManager$GpxUploadCallback implements HubApiService.JsonCallback3 {

    public final String tripId;
    public final GpxTrack.TripEvent event;
    public final File file;
    public final TripShareManager manager;

    public TripShareManager$GpxUploadCallback(TripShareManager manager, String tripId, GpxTrack.TripEvent event, File file) {
        this.tripId = tripId;
        this.event = event;
        this.file = file;
        this.manager = manager;
    }

    @Override
    public void onSuccess33(JSONObject data) {
        // Busy is cleared first so that pumpOutbox at the end can start the next event.
        TripShareManager.setBusyFor(manager, false);
        TripShareManager.setRetryCountFor(manager, 0);
        JSONObject gpx = data.optJSONObject("gpx");
        // If the id is missing, it is recorded as an empty string.
        if (gpx != null) TripShareManager.markProgressFor(manager,
                gpx.optString("library_gpx_id", ""), tripId);
        // The event is removed before the outbox is saved and pumped, so the same upload is not
        // picked up again.
        TripShareManager.outboxOf(manager).removeEvent(event);
        // The file is deleted on the io executor rather than on the callback thread.
        TripShareManager.ioExecutorOf(manager).execute(file::delete);
        TripShareManager.saveOutboxFor(manager);
        TripShareManager.publishPendingFor(manager);
        manager.pumpOutbox();
    }

    @Override
    public void onFailure(String error, int status, String message) {
        TripShareManager.setBusyFor(manager, false);
        // Network errors, rate limiting and server errors are retried later.
        if (status == 0 || status == 429 || status >= 500) {
            // The attempt count is saved with the outbox before the retry is scheduled.
            event.uploadAttempts++;
            TripShareManager.saveOutboxFor(manager);
            TripShareManager.scheduleRetryFor(manager);
            return;
        }
        // A 401 while signed out keeps the event and its file in the outbox.
        if (status == 401 && TripShareManager.isSignedOutFor(manager)) { TripShareManager.publishPendingFor(manager); return; }
        Log.w("TripShare", "gpx upload refused: " + status + " " + message);
        // Other refusals drop the event. The file is deleted only for 404 or gpx_invalid, and is
        // otherwise left on disk.
        TripShareManager.outboxOf(manager).removeEvent(event);
        if (status == 404 || "gpx_invalid".equals(message)) TripShareManager.ioExecutorOf(manager).execute(file::delete);
        TripShareManager.saveOutboxFor(manager);
        manager.pumpOutbox();
    }
}
