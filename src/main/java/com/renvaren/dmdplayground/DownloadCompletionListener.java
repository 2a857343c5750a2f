/*
 * Handles the result of uploading a track to the hub, clearing the busy flag first on both paths.
 * Success marks the hubGpxId/trackId pair synced, records the current time as its last sync and
 * shows a toast. It also refreshes the sync panel and hub service when they exist. An error clears
 * the upload state at once and hands the track, the message and onDone to reportUploadError, so
 * onDone is used only on that path.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.function.Consumer;

public class DownloadCompletionListener implements HubApiService.StringCallback {
    public final MapScreen mapScreen;
    public final String hubGpxId;
    public final String trackId;
    public final GpxFile track;
    public final Consumer<String> onDone;

    public DownloadCompletionListener(MapScreen mapScreen, String hubGpxId, String trackId, GpxFile track, Consumer<String> onDone) {
        this.mapScreen = mapScreen;
        this.hubGpxId = hubGpxId;
        this.trackId = trackId;
        this.track = track;
        this.onDone = onDone;
    }

    @Override
    public void onSuccess3(String body) {
        setUploadBusy(mapScreen, false);
        syncStore(mapScreen).markSynced(hubGpxId, trackId);
        lastSyncTimes(mapScreen).put(hubGpxId, System.currentTimeMillis());
        mapScreen.showToast(contextOf(mapScreen).getString(R.string.res_hub_upload_done));
        if (syncPanel(mapScreen) != null) syncPanel(mapScreen).refreshSyncState();
        if (hubService(mapScreen) != null) hubService(mapScreen).markHubUploaded(hubGpxId);
        // Clear the upload state after a delay unless another upload is pending.
        mainHandler(mapScreen).postDelayed(() -> {
            // The pending check runs when the delayed task fires, 20000 ms later, not at success
            // time, so an upload started in between keeps its state.
            if (!isUploadPending(mapScreen)) clearUploadState(mapScreen);
        }, 20000L);
    }

    @Override
    public void onError(String error) {
        setUploadBusy(mapScreen, false);
        clearUploadState(mapScreen);
        reportUploadError(mapScreen, track, error, onDone);
    }
}
