/*
 * Finishes the roadbook and GPX downloads that EventDay.downloadRoadbook starts. It reads the
 * whole stream into memory, hands the bytes to the store, then removes the sourceId/fileId key
 * from EventDay's in-flight set on its handler, so a later rebuildMarkers can request the file
 * again. A refresh runs only when the bytes were stored; a failure is only logged, without the
 * two-minute retry throttle that the PDF path applies.
 */
package com.renvaren.dmdplayground.hub.eventday;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Streaming roadbook/GPX download. See {@link RoadbookFileCallback} for PDFs. */
public class RoadbookStreamCallback implements HubApiService.StreamCallback {
    public final Event.EventFile eventFile;
    public final String fileKey;
    public final EventDay owner;

    public RoadbookStreamCallback(EventDay owner, Event.EventFile eventFile,
            String fileKey) {
        this.eventFile = eventFile;
        this.fileKey = fileKey;
        this.owner = owner;
    }

    @Override
    public void onSuccess(InputStream stream, String fileName) {
        boolean success = false;
        try (InputStream input = stream;
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[32768];
            int n;
            while ((n = input.read(chunk)) > 0) {
                baos.write(chunk, 0, n);
            }
            success = EventDay.getStore(owner).storeRoadbookBytes(eventFile, baos.toByteArray());
        } catch (Exception e) {
            Log.w(EventDay.TAG, "download drain failed for " + fileKey
                    + ": " + e.getMessage());
        }
        // Copied to a final local so the posted lambda can capture it; an exception in the try
        // leaves it false, so the post logs "not stored" and skips the refresh.
        final boolean storedFlag = success;
        EventDay.getHandler(owner).post(() -> {
            EventDay.getInFlightDownloads(owner).remove(fileKey);
            Log.d(EventDay.TAG, "event file " + fileKey
                    + (storedFlag ? " ready on the unit" : " not stored"));
            if (storedFlag) EventDay.runRefreshOf(owner);
        });
    }

    @Override
    public void onError(String error) {
        EventDay.getInFlightDownloads(owner).remove(fileKey);
        Log.w(EventDay.TAG, "event file " + fileKey + " download failed: " + error);
    }
}
