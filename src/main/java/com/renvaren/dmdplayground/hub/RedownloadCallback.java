/*
 * Handles a re-downloaded body for a collected share keyed by id. Empty bodies are dropped.
 * Otherwise the bytes are compared with the cache, cached under ownerVersion, the folder's owner
 * version is recorded, and the id's auto-load attempt entry is cleared. If a stored track is found
 * by name with that id, the bytes are parsed and replace it in place as a community copy. The
 * listener is then told on the main handler whether the owner's bytes changed. Network errors are
 * only logged.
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
 * Re-download callback for collected GPX shares: caches the owner's bytes and replaces the local copy in place.
 */
public class RedownloadCallback implements HubApiService.DownloadCallback2 {
    private final String id;
    /**
     * Used both as the cache version and as the replacement track's server-modified time.
     */
    private final long ownerVersion;
    private final String folderId;
    /**
     * Stored per folder in the share store and logged; it is separate from ownerVersion.
     */
    private final long ownerV;
    private final String fileName;
    private final GpxShare share;
    private final HubGpxSync owner;

    RedownloadCallback(HubGpxSync owner, String id, long ownerVersion, String folderId, long ownerV, String fileName, GpxShare share) {
        this.id = id;
        this.ownerVersion = ownerVersion;
        this.folderId = folderId;
        this.ownerV = ownerV;
        this.fileName = fileName;
        this.share = share;

        this.owner = owner;
    }

    @Override
    public void onSuccess5(InputStream in, String mime) {
        try {
            byte[] data = HubGpxSync.readStreamBytes(in);
            if (data.length == 0) {
                Log.w("HubGpxSync", "redownloadGpxShareBytes: empty body for " + id);
                // An empty body returns before any cache write or UI refresh, so the previous
                // cache entry is kept.
                return;
            }

            // What we kept vs. what the owner serves now.
            boolean ownerChanged = owner.bytesDifferFromCache(id, data);

            // Cache first with the owner's version.
            owner.writeCachedBytesFor(id, data, ownerVersion);
            // The folder's owner version is recorded only when a non-empty folderId was given.
            if (folderId != null && !folderId.isEmpty()) {
                owner.getShareStore().setOwnerVersion(folderId, ownerV);
            }
            owner.getAutoLoadAttempts().remove(id);

            Log.d("HubGpxSync", "Re-downloaded collected GPX share: id=" + id
                    + " (" + data.length + " bytes, ownerV=" + ownerV + ")");

            // The stored copy is looked up by name using the share id. If none is found, nothing
            // is replaced, but the UI refresh below still runs.
            GpxTrack existing = owner.getGpxDataStore().findByName(id);
            if (existing != null) {
                GpxTrack imported = GpxParser.parseStream(new ByteArrayInputStream(data), fileName);
                // If parsing fails, the replace is skipped silently; the new bytes are already
                // cached.
                if (imported != null) {
                    imported.setHubGpxId(id);
                    imported.setSyncedAccountId(owner.getSession().getAccountId());
                    imported.setServerModifiedAt(ownerVersion);
                    imported.setHubCommunity(true);
                    HubGpxSync.applyServerCategory(imported, share);
                    GpxRegistry.applyColorOverrides(owner.getContext(), imported);
                    boolean oversized = HubGpxSync.isOversized(data.length, imported);
                    // Keep the existing visibility, but hide an oversized copy.
                    imported.setVisible(existing.isVisible() && !oversized);
                    // Decimation happens after visibility is set. For example, a visible existing
                    // copy with oversized bytes becomes hidden and simplified, and a hidden copy
                    // stays hidden.
                    if (oversized) GpxDecimator.simplify(imported);
                    final String oldId = existing.getId();
                    // The new track takes over from the copy stored under oldId.
                    owner.getGpxDataStore().replaceFile(oldId, imported);

                    owner.getMainHandler().post(() -> {
                        if (owner.getSyncListener() != null) {
                            owner.getSyncListener().onGpxReplaced(imported, oldId, ownerChanged);
                        }
                    });
                }
            }
            // This refresh runs whether or not a track was replaced, but not on the empty-body or
            // exception paths.
            HubGpxSync.postUiRefresh(owner);
        } catch (Exception e) {
            // The cache and the folder version may already have been updated before the failure.
            Log.w("HubGpxSync", "redownloadGpxShareBytes failed for " + id + ": " + e.getMessage());
        }
    }

    @Override
    public void onError(String msg) {
        // No state is changed on a network error.
        Log.w("HubGpxSync", "redownloadGpxShareBytes net error for " + id + ": "
                + msg + " (will retry next online REFRESH)");
    }
}
