/*
 * Downloads a HUB GPX body and shows it on the map as a preview. onSuccess5 reads the whole stream
 * into memory and parses it with GpxParser. It then tags the track with the given trackId, makes
 * it visible with labels hidden, and posts to the main looper to add and select it in the folder
 * view. A null parse result or any exception logs the gpxId and posts a failure message to the
 * main looper; onError logs the message and shows the same failure text.
 */
package com.renvaren.dmdplayground;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Preview of a HUB file — downloads and parses the GPX and shows it on
 * the map without registering it in the GPX store.
 */
public class GpxDownloadCallback implements HubApiService.StreamCallback {

    private final String fileName;

    private final MapScreen screen;

    private final String trackId;

    private final String gpxId;

    public GpxDownloadCallback(MapScreen screen, String gpxId, String fileName, String trackId) {
        this.gpxId = gpxId;
        this.fileName = fileName;
        this.trackId = trackId;
        this.screen = screen;
    }

    @Override public void onSuccess5(InputStream stream, String contentType) {
        try {
            // Read the full body into memory
            byte[] bytes;
            // Try-with-resources closes the caller's stream as well as the buffer, whether the
            // copy completes or throws.
            try (InputStream in = stream;
                 ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Copies in 16 KiB chunks until read returns -1; a 40 KiB body, for example,
                // arrives as reads of 16, 16 and 8 KiB, then -1.
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) baos.write(buf, 0, n);
                bytes = baos.toByteArray();
            }
            Log.d("DiscoverPreview", "downloaded " + bytes.length + " bytes for gpxId=" + gpxId);

            // Parsing from the in-memory copy leaves the bytes available for the failure log
            // below.
            GpxTrack track1 = GpxParser.parse(new ByteArrayInputStream(bytes), fileName);
            if (track1 == null) {
                // Logs at most the first 200 bytes, decoded as UTF-8, so a body shorter than 200
                // bytes is logged whole.
                Log.w("DiscoverPreview", "GpxParser returned null for gpxId=" + gpxId + " — bytes head: " + new String(bytes, 0, Math.min(200, bytes.length), StandardCharsets.UTF_8));
                new Handler(Looper.getMainLooper()).post(() -> DMDApplication.showMessage(screen.contextOf(screen).getString(ResourceIds2.failedLoad)));
                return;
            }
            Log.d("DiscoverPreview", "parsed OK: tracks=" + track1.getTracks().size() + " routes=" + track1.getRoutes().size() + " waypoints=" + track1.getWaypoints().size());
            final GpxTrack track2 = track1;
            track2.setId(trackId);
            track2.setVisible(true);
            track2.setHideLabels(true);
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the folder view is gone by the time this runs, the preview is dropped
                // silently, with no success message.
                if (screen.folderView(screen) == null) return;
                // Shown as a preview only; not added to the GPX store.
                screen.rememberTrackId(screen, trackId);
                screen.folderView(screen).addTrack(track2);
                screen.selectTrack(screen, track2);
                DMDApplication.showMessage(screen.contextOf(screen).getString(ResourceIds2.hubTrackAddedMap));
            });
        } catch (Exception e) {
            Log.w("DiscoverPreview", "preview onSuccess threw for gpxId=" + gpxId, e);
            new Handler(Looper.getMainLooper()).post(() -> DMDApplication.showMessage(screen.contextOf(screen).getString(ResourceIds2.failedLoad)));
        }
    }

    @Override public void onError(String message) {
        Log.w("DiscoverPreview", "downloadGpxContent error for gpxId=" + gpxId + ": " + message);
        DMDApplication.showMessage(screen.contextOf(screen).getString(ResourceIds2.failedLoad));
    }
}
