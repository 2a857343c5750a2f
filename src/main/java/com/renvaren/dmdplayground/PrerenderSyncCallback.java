/*
 * Handles the result of uploading prerendered blocks for a route file. Success marks every key in
 * gotKeys as prerendered, adopts a positive server modification stamp and reports the sync
 * finished. A permanent refusal marks the keys without finishing, and any other error only logs,
 * leaving the keys unmarked.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.UploadRefusals;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.List;

public class PrerenderSyncCallback implements HubApiService.ByteProgressCallback {

    public PrerenderSyncCallback(MapScreen screen, List<String> gotKeys, GpxFile file) {
        this.gotKeys = gotKeys;
        this.file = file;
        this.screen = screen;
    }

    private final List<String> gotKeys;
    private final GpxFile file;
    private final MapScreen screen;

    @Override
    public void onProgress(long total) {
        for (String key : gotKeys) screen.markPrerendered(key);
        Log.d("RouteCalc", "Prerender sync OK (" + gotKeys.size()
                + " block(s), server_modified=" + total + ")");
        // Adopt the server-assigned modification stamp.
        if (total > 0) {
            file.setServerModifiedAt(total);
            // The track refresh is queued through runAfterSync rather than run directly.
            screen.runAfterSync(() -> screen.gpxLayers.refreshTrack(file));
        }
        // Reached on every success, whether or not a stamp came back.
        screen.onSyncFinished(file);
    }

    @Override
    public void onCodeError(int code, String message) {
        // Non-permanent codes take the onError path, so the blocks stay unmarked.
        if (!UploadRefusals.isPermanentRefusal(code)) {
            onError(message);
            return;
        }
        // A permanent refusal marks the blocks so they are not sent again.
        for (String key : gotKeys) screen.markPrerendered(key);
        Log.w("RouteCalc", "Prerender sync refused (" + code
                + "), not re-sent for these blocks: " + message);
    }

    @Override
    public void onError(String message) {
        Log.w("RouteCalc", "Prerender sync failed (will retry): " + message);
    }
}
