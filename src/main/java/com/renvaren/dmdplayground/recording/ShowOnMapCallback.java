/*
 * Logs the HUB's reply to setting a just-uploaded recording's show_on_map flag. Success and
 * failure only write a log line; neither touches the upload queue or schedules a retry.
 */
package com.renvaren.dmdplayground.recording;

import static com.renvaren.dmdplayground.recording.RecordingUploader.TAG;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

public class ShowOnMapCallback implements HubApiService.StringCallback {

    /**
     * The visibility value that was sent, kept for the log line.
     */
    private final boolean showOnMap;
    private final String gpxId;
    private final RecordingUploadCallback parent;

    public ShowOnMapCallback(RecordingUploadCallback parent, boolean showOnMap, String gpxId) {
        this.showOnMap = showOnMap;
        this.gpxId = gpxId;
        this.parent = parent;
    }

    @Override
    public void onSuccess(String message) {
        Log.d(TAG, "show_on_map=" + showOnMap + " set for recording: " + gpxId);
    }

    @Override
    public void onError(String error) {
        Log.w(TAG, "Failed to set show_on_map for " + gpxId + ": " + error);
    }
}
