/*
 * Handles the body of a GPX share download. It reads all the bytes, caches them under the share's
 * hubId with the server update time, then parses, tags and stores a track through the owner's data
 * store unless the share should no longer be shown or the import is blocked. Every exit of
 * onSuccess5, including a caught exception, posts a UI refresh to the owner's main handler. On a
 * download error it remembers 404-style misses for the session, records a possible auth failure,
 * and falls back to a cached copy if one exists and the share should still be shown.
 */
package com.renvaren.dmdplayground.hub;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxDecimator;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Download callback that parses and imports a GPX share (or handles it as oversized).
 */
public class DownloadImportCallback implements HubApiService.DownloadCallback2 {
    private final GpxShare share;
    /**
     * Passed to preserveRouteCustomizations and, on error, to loadGpx; it is separate from the
     * per-hubId toggle consumed during oversize handling.
     */
    private final boolean explicitRequest;
    private final HubGpxSync owner;

    DownloadImportCallback(HubGpxSync owner, GpxShare share, boolean explicitRequest) {
        this.share = share;
        this.explicitRequest = explicitRequest;

        this.owner = owner;
    }

    @Override
    public void onSuccess5(InputStream in, String mime) {
        try {
            // The whole body is held in memory so the same bytes can be cached, measured for the
            // oversize check and parsed.
            byte[] data = HubGpxSync.readStreamBytes(in);
            // Cache by hubId.
            owner.writeCachedBytesFor(share.getHubId(), data, share.getUpdatedAtMillis());

            // Bail out if the share should no longer be shown.
            if (!HubGpxSync.resolveShowOnMap(owner, share)) {
                // The cached bytes stay written even though nothing is imported.
                owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
                return;
            }

            GpxTrack imported = GpxParser.parseStream(new ByteArrayInputStream(data), share.getTitle());

            // A null parse result leaves the cache entry written above in place.
            if (imported == null) {
                Log.e("HubGpxSync", "Failed to parse downloaded GPX: " + share.getTitle());
                owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
                return;
            }

            imported.setHubGpxId(share.getHubId());
            imported.setSyncedAccountId(owner.getSession().getAccountId());
            imported.setServerModifiedAt(share.getUpdatedAtMillis());
            HubGpxSync.preserveRouteCustomizations(imported, share, explicitRequest);
            if (share.hasSignatureTrack()) imported.setSignatureTrackId(share.getSignatureTrackId());
            HubGpxSync.applyServerCategory(imported, share);
            GpxRegistry.applyColorOverrides(owner.getContext(), imported);

            // Oversized tracks are decimated and hidden unless explicitly requested.
            boolean oversized = HubGpxSync.isOversized(data.length, imported);
            // The toggle is consumed on every successful parse, even when the track is not
            // oversized.
            boolean explicitlyRequested = HubGpxSync.consumeRecentToggle(owner, share.getHubId());
            // A track that is not oversized is always visible. An oversized track is visible only
            // if toggled. For example, oversized=true and explicitlyRequested=false gives
            // setVisible(false).
            imported.setVisible(!oversized || explicitlyRequested);
            if (oversized) {
                // This is counted before simplify so the log can show the count before decimation
                // next to the number removed.
                int pointsBefore = imported.countPoints();
                int removed = GpxDecimator.simplify(imported);
                if (!explicitlyRequested) {
                    // Only auto-hidden oversized tracks are reported in the pending sync results.
                    owner.getPendingSyncResults().add(HubGpxSync.displayNameFor(imported, share));
                }
                Log.w("HubGpxSync", "Oversized: " + imported.getName2()
                        + " bytes=" + data.length
                        + " points=" + pointsBefore + " → decimated " + removed
                        + (explicitlyRequested ? " (explicitly requested — kept visible)" : " (auto-hidden)"));
            }

            final GpxTrack finalTrack = imported;

            // Skip storing if the import is blocked by now.
            if (HubGpxSync.isImportBlocked(owner, imported, share)) {
                owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
                return;
            }

            // This runs only after the block check, so a blocked import never gets recording
            // metadata.
            HubGpxSync.applyRecordingMetadata(owner, imported, share);

            // The track is saved before the listener is notified, so the listener sees a stored
            // track.
            owner.getGpxDataStore().saveFile(finalTrack);
            Log.d("HubGpxSync", "Imported: " + finalTrack.getName2() + " → "
                    + finalTrack.describeContents());

            final GpxTrack toasted = finalTrack;
            owner.getMainHandler().post(() -> {
                if (owner.getSyncListener() != null) owner.getSyncListener().onTrackImported(toasted);
                HubGpxSync.scheduleUiRefresh(owner);
            });

        } catch (Exception e) {
            // A failure after the cache write leaves the cached bytes in place.
            Log.e("HubGpxSync", "Error importing GPX: " + e.getMessage(), e);
            owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
        }
    }

    @Override
    public void onError(String msg) {
        Log.e("HubGpxSync", "Download error for " + share.getTitle() + ": " + msg);
        // A 404 means the file is gone; remember its hubId for this session.
        if (msg != null && share.getHubId() != null
                && (msg.contains("404") || msg.contains("path not found"))) {
            owner.getMissingOnServer().add(share.getHubId());
            Log.w("HubGpxSync", "Marking GPX missing-on-server (won't retry this session): " + share.getTitle());
        }
        // This is called for every error, whether or not it was a 404.
        HubGpxSync.recordAuthFailure(owner, msg);
        // Load the cached local copy if the share should still be shown.
        if (share.getHubId() != null && owner.hasCachedBytes(share.getHubId())) {
            if (HubGpxSync.resolveShowOnMap(owner, share)) {
                // Reached only when cached bytes exist for this hubId, so null is passed in place
                // of downloaded data.
                owner.loadGpx(share, null, explicitRequest);
            }
        }
        owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
    }
}
