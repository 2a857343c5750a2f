package com.renvaren.dmdplayground.hub;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxEditMerger;
import com.renvaren.dmdplayground.map.gpx.GpxDecimator;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Update replace callback: parse, replace the local copy in place and notify.
 */
public class UpdateReplaceCallback implements HubApiService.DownloadCallback2 {
    private final GpxShare share;
    private final GpxTrack local;
    private final HubGpxSync owner;

    /**
     * local is the stored copy being superseded; its id becomes the replaced id, and its flags,
     * folder and visibility seed the replacement.
     */
    UpdateReplaceCallback(HubGpxSync owner, GpxShare share, GpxTrack local) {
        this.share = share;
        this.local = local;

        this.owner = owner;
    }

    @Override
    public void onSuccess5(InputStream in, String mime) {
        try {
            // ownerChanged and pointsSent both read the cache, so they must run before
            // writeCachedBytesFor overwrites it.
            byte[] data = HubGpxSync.readStreamBytes(in);
            // Whether the server's bytes for this hubId differ from what we held before.
            boolean ownerChanged = owner.bytesDifferFromCache(share.getHubId(), data);

            // For a stored copy with an unsynced edit, remember the fingerprint of the points we hold.
            GpxTrack current = owner.getGpxDataStore().findById(local.getId());
            String pointsSent;
            if (current != null && current.isHubEditUnsynced()) {
                pointsSent = owner.cachedPointsFingerprint(share.getHubId());
            } else {
                pointsSent = null;
            }

            // Cache write before parsing.
            owner.writeCachedBytesFor(share.getHubId(), data, share.getUpdatedAtMillis());

            // Skip hidden shares unless the local copy is a recording.
            if (!HubGpxSync.resolveShowOnMap(owner, share) && !local.isRecording()) {
                owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
                return;
            }

            GpxTrack imported = GpxParser.parseStream(new ByteArrayInputStream(data), share.getTitle());
            if (imported == null) {
                Log.e("HubGpxSync", "Failed to parse updated GPX: " + share.getTitle());
                owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
                return;
            }

            // Same points as the local edit: keep the local copy and only update its server version.
            if (pointsSent != null && pointsSent.equals(GpxHashes.pointsFingerprint(imported))) {
                // Looked up again; if the track is gone, nothing is saved and only the refresh
                // runs.
                GpxTrack held = owner.getGpxDataStore().findById(local.getId());
                if (held != null) {
                    held.setServerModifiedAt(share.getUpdatedAtMillis());
                    owner.getGpxDataStore().upsertFile(held);
                }
                Log.d("HubGpxSync", "HUB copy of '" + share.getTitle() + "' changed but its points did not — local edit kept, not replaced");
                owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
                return;
            }

            imported.setHubGpxId(share.getHubId());
            imported.setSyncedAccountId(owner.getSession().getAccountId());
            imported.setServerModifiedAt(share.getUpdatedAtMillis());

            // Example: a recording whose share has no folder id keeps its local folder id.
            if (local.isRecording()) {
                // Keep the recording flag and take the server's folder, falling back to the local one.
                imported.setRecording(true);
                String newFolderId = share.getFolderId();
                imported.setFolderId(newFolderId != null ? newFolderId : local.getFolderId());
            }
            imported.setHubCommunity(share.isCommunity());
            // The collection-copy flag survives only when the local copy had it and the share is
            // still community; the group-copy flag is taken from local as is.
            imported.setHubCollectionCopy(local.isHubCollectionCopy() && share.isCommunity());
            imported.setHubGroupCopy(local.isHubGroupCopy());
            if (share.hasSignatureTrack()) imported.setSignatureTrackId(share.getSignatureTrackId());
            HubGpxSync.applyServerCategory(imported, share);
            GpxRegistry.applyColorOverrides(owner.getContext(), imported);

            // Keep the local visibility; oversized tracks are only decimated.
            boolean oversized = HubGpxSync.isOversized(data.length, imported);
            // Visibility is taken from the local copy; oversize only decimates here, it does not
            // hide.
            imported.setVisible(local.isVisible());
            if (oversized) {
                int pointsBefore = imported.countPoints();
                int removed = GpxDecimator.simplify(imported);
                Log.w("HubGpxSync", "Oversized on update (decimated, visibility preserved): " + imported.getName2()
                        + " bytes=" + data.length
                        + " points=" + pointsBefore + " → " + removed);
            }

            // Carry local edits and state over to the replacement before superseding the old copy.
            GpxEditMerger.finalizeFrom(imported, local);
            HubGpxSync.preserveLocalState(local, imported);

            // oldId is taken from local, so replaceFile swaps out that stored entry and the
            // listener receives its id.
            final String oldId = local.getId();
            owner.getGpxDataStore().replaceFile(oldId, imported);
            Log.d("HubGpxSync", "Updated: " + imported.getName2() + " (replaced " + oldId + ")");

            final GpxTrack finalImported = imported;
            owner.getMainHandler().post(() -> {
                if (owner.getSyncListener() != null) {
                    owner.getSyncListener().onGpxReplaced(finalImported, oldId, ownerChanged);
                }
                HubGpxSync.scheduleUiRefresh(owner);
            });

        } catch (Exception e) {
            Log.e("HubGpxSync", "Error replacing GPX: " + e.getMessage(), e);
            owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
        }
    }

    @Override
    public void onError(String msg) {
        Log.e("HubGpxSync", "Download error for update " + share.getTitle() + ": " + msg);
        // Drop the pending server entry for this share.
        owner.getServerMods().remove(share.getHubId());
        HubGpxSync.recordAuthFailure(owner, msg);
        owner.getMainHandler().post(() -> HubGpxSync.scheduleUiRefresh(owner));
    }
}
