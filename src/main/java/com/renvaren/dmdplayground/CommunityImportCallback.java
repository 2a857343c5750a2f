/*
 * Takes a community GPX download as a stream and reads it fully into memory. It passes the bytes
 * to the hub sync cache, parses them, and tags the parsed file with hub metadata before adding it
 * to the MapScreen's GPX store. Everything up to the store add runs on whatever thread calls
 * onSuccess5, and the UI follow-up is posted to the main looper. If the store refuses the file, a
 * duplicate prompt is posted instead and nothing is added. A parse failure, any exception, or
 * onError each ends in showImportError on the main thread.
 */
package com.renvaren.dmdplayground;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubGpxSync;
import com.renvaren.dmdplayground.map.gpx.ColorOverrides;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Streaming callback for community GPX downloads: the bytes are drained,
 * written to the disk cache, parsed and added to the store on the worker
 * thread; the UI is then updated on the main thread.
 */
public class CommunityImportCallback implements HubApiService.StreamCallback {

    /**
     * Baseline for the latency logs, which subtract it from SystemClock.uptimeMillis, so the
     * logged totals only make sense if the caller took it from the same clock.
     */
    private final long startedAtMs;
    /**
     * Server-side description of the shared file; supplies the title used for parsing and prompts,
     * the hub id, update time, signature track and category.
     */
    private final HubGpxFile shareFile;
    /**
     * Copied onto the parsed file as its collection-copy flag.
     */
    private final boolean isHubCollection;
    private final MapScreen mapScreen;

    public CommunityImportCallback(MapScreen mapScreen, long startedAtMs, HubGpxFile shareFile,
                                   boolean isHubCollection) {
        this.startedAtMs = startedAtMs;
        this.shareFile = shareFile;
        this.isHubCollection = isHubCollection;
        this.mapScreen = mapScreen;
    }

    @Override
    public void onSuccess5(InputStream stream, String contentType) {
        try {
            long t0 = SystemClock.uptimeMillis();
            Log.d("CommunityImport", "headers received: +" + (t0 - startedAtMs) + "ms");
            // Drain the whole response into memory.
            byte[] bytes;
            // The response stream is a try-with-resources resource, so it is closed even when a
            // read throws; the exception then reaches the outer catch.
            try (InputStream in = stream;
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                // Reads in 16 KiB chunks until read returns -1; the whole body ends up in one
                // array.
                byte[] chunk = new byte[16 * 1024];
                int n;
                while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
                // The same array feeds both the cache write and the parser, so the network stream
                // is consumed only once.
                bytes = buf.toByteArray();
            }
            long t1 = SystemClock.uptimeMillis();
            Log.d("CommunityImport", "drained " + bytes.length + " bytes: +"
                    + (t1 - t0) + "ms (net total " + (t1 - startedAtMs) + "ms)");
            // With no hubGpxSync the cache write is skipped and the import still continues.
            if (mapScreen.hubGpxSync != null) {
                mapScreen.hubGpxSync.writeCachedBytesAsync(shareFile.getHubId(), bytes,
                        shareFile.getUpdatedAtMillis());
            }
            long t2 = SystemClock.uptimeMillis();
            Log.d("CommunityImport", "cached to disk: +" + (t2 - t1) + "ms");
            // Parsing runs over an in-memory copy of the bytes; a null result is the parse-failure
            // case handled below.
            GpxFile gpxFile = GpxParser.parseStream(new ByteArrayInputStream(bytes), shareFile.getTitle());
            long t3 = SystemClock.uptimeMillis();
            Log.d("CommunityImport", "parsed XML: +" + (t3 - t2) + "ms"
                    + (gpxFile != null
                    ? " tracks=" + gpxFile.getTracks().size()
                      + " routes=" + gpxFile.getRoutes().size()
                      + " waypoints=" + gpxFile.getWaypoints().size()
                    : " (parse failed)"));
            if (gpxFile != null) {
                gpxFile.setHubGpxId(shareFile.getHubId());
                // The file gets no synced account id when there is no session store.
                gpxFile.setSyncedAccountId(mapScreen.sessionStore != null ? mapScreen.sessionStore.getUserId() : null);
                gpxFile.setHubCommunity(true);
                gpxFile.setHubCollectionCopy(isHubCollection);
                gpxFile.setServerModifiedAt(shareFile.getUpdatedAtMillis());
                // A signature track id is copied only when the server supplied one; otherwise the
                // file keeps whatever the parser set.
                if (shareFile.hasSignatureTrack()) {
                    gpxFile.setSignatureTrackId(shareFile.getSignatureTrackId());
                    Log.i("sigtrack", "community import — file=" + gpxFile.getName2()
                            + " sigTrackId=" + shareFile.getSignatureTrackId());
                } else {
                    Log.d("sigtrack", "community import — file=" + gpxFile.getName2()
                            + " (no signature_track_id from server)");
                }
                // Server category and colour overrides are applied before canAddFile and addFile,
                // so the stored file already carries them.
                HubGpxSync.applyServerCategory(gpxFile, shareFile);
                ColorOverrides.applyColorOverrides(mapScreen.context, gpxFile);
                if (!mapScreen.gpxStore.canAddFile(gpxFile)) {
                    // The file can't be added as is — ask the user on the UI thread.
                    String promptName = gpxFile.getName2();
                    // Returning right after this post skips addFile and the whole UI update; the
                    // prompt receives the share description and the parsed name, with
                    // reload-after-import set.
                    mapScreen.uiHandler.post(() -> mapScreen.showDuplicatePrompt(
                            shareFile, promptName, /* reloadAfterImport= */ true));
                    return;
                }
                mapScreen.gpxStore.addFile(gpxFile);
                long t4 = SystemClock.uptimeMillis();
                Log.d("CommunityImport", "addFile: total +" + (t4 - startedAtMs)
                        + "ms (route calc still pending)");
                // From here on MapScreen views and route state are touched only inside this
                // main-looper runnable.
                new Handler(Looper.getMainLooper()).post(() -> {
                    mapScreen.showToast(mapScreen.context.getString(R.string.community_file_imported));
                    mapScreen.onFileImported(gpxFile);
                    if (mapScreen.panel != null) mapScreen.panel.setFiles(mapScreen.gpxStore.getFiles());
                    if (mapScreen.routeSheet != null && mapScreen.routeSheetVisible) {
                        mapScreen.routeSheet.showRouteName(mapScreen.pendingRouteName);
                    }
                    if (mapScreen.routeTracker != null) mapScreen.routeTracker.setRouteTitle(mapScreen.routeTitle);
                    // Select the pending route once its file has landed.
                    if (mapScreen.pendingRouteId != null && gpxFile.getHubGpxId() != null
                            && mapScreen.pendingRouteId.equals(gpxFile.getHubGpxId())) {
                        mapScreen.pendingRouteId = null;
                        mapScreen.selectRoute(gpxFile);
                    }
                    // loadRoute is handed showImportError as its failure callback, so a route that
                    // fails to load reports like a failed import.
                    mapScreen.loadRoute(gpxFile, () -> mapScreen.showImportError());
                });
            } else {
                // Parse failure: nothing is added to the store and only the import error is shown.
                Log.e("ModulesManager", "Failed to parse community GPX: " + shareFile.getTitle());
                new Handler(Looper.getMainLooper()).post(() -> mapScreen.showImportError());
            }
        } catch (Exception e) {
            Log.e("ModulesManager", "Error importing community GPX: " + e.getMessage(), e);
            new Handler(Looper.getMainLooper()).post(() -> mapScreen.showImportError());
        }
    }

    /**
     * Network-level failure: the generic import error is shown first, then the raw error text,
     * both on the main thread.
     */
    @Override
    public void onError(String error) {
        Log.e("ModulesManager", "Community file download error: " + error);
        new Handler(Looper.getMainLooper()).post(() -> {
            mapScreen.showImportError();
            mapScreen.showError(error);
        });
    }
}
