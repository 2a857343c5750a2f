package com.renvaren.dmdplayground.hub.trips;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.io.File;

import org.json.JSONObject;

/** Adapter that deletes successful photos and keeps retryable failures. */
public class TripShareManager$PhotoUploadCallback implements HubApiService.JsonCallback3 {

    public final File file;
    public final GpxTrack.TripEvent event;
    public final TripShareManager manager;

    public TripShareManager$PhotoUploadCallback(TripShareManager manager, File file, GpxTrack.TripEvent event) {
        this.file = file;
        this.event = event;
        this.manager = manager;
    }

    @Override
    public void onSuccess33(JSONObject data) {
        // Busy is cleared before the manager handles success, so the outbox can move on.
        TripShareManager.setBusyFor(manager, false);
        TripShareManager.setRetryCountFor(manager, 0);
        // Deletion runs on the io executor, off the callback thread.
        TripShareManager.ioExecutorOf(manager).execute(file::delete);
        TripShareManager.onOutboxSuccessFor(manager, event, data);
    }

    @Override
    public void onFailure(String error, int status, String message) {
        TripShareManager.setBusyFor(manager, false);
        // Network errors, rate limiting and server errors are retried later.
        if (status == 0 || status == 429 || status >= 500) {
            // The attempt count is saved before the retry is scheduled.
            event.uploadAttempts++;
            TripShareManager.saveOutboxFor(manager);
            TripShareManager.scheduleRetryFor(manager);
            return;
        }
        // A 401 while signed out keeps the event and photo queued.
        if (status == 401 && TripShareManager.isSignedOutFor(manager)) { TripShareManager.publishPendingFor(manager); return; }
        Log.w("TripShare", "photo upload refused: " + status + " " + message);
        // Unlike the GPX path, any other refusal deletes the photo as well as the event.
        TripShareManager.outboxOf(manager).removeEvent(event);
        TripShareManager.ioExecutorOf(manager).execute(file::delete);
        TripShareManager.saveOutboxFor(manager);
        manager.pumpOutbox();
    }
}
