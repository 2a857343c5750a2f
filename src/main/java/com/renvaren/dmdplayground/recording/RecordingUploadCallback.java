package com.renvaren.dmdplayground.recording;

import static com.renvaren.dmdplayground.recording.RecordingUploader.TAG;

import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubUploadManager;
import com.renvaren.dmdplayground.hub.HubUploadRefusals;
import com.renvaren.dmdplayground.hub.signature.CenterlineSampler;
import com.renvaren.dmdplayground.hub.signature.PersonalTracker;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.Set;

/**
 * HUB upload callback for a single recording: links the returned gpxId onto
 * the in-store GpxFile, persists it, notifies listeners, removes the entry
 * from the pending queue, and moves on to the next queue item.
 */
public class RecordingUploadCallback implements HubApiService.UploadCallback {

    private final GpxFile file;
    private final byte[] bytes;
    private final int folderId;
    private final String pendingId;
    private final String fingerprint;
    private final long size;
    private final RecordingUploader uploader;

    public RecordingUploadCallback(RecordingUploader uploader, GpxFile file, byte[] gpxBytes, int targetFolderId, String gpxFileId, String fingerprint, long fileSize) {
        this.file = file;
        this.bytes = gpxBytes;
        this.folderId = targetFolderId;
        this.pendingId = gpxFileId;
        this.fingerprint = fingerprint;
        this.size = fileSize;
        this.uploader = uploader;
    }

    @Override
    public void onSuccess(String gpxId, long serverModifiedAt) {
        Log.d(TAG, "Upload success: " + file.getName() + " → gpxId=" + gpxId);
        if (uploader.gpxStore != null) uploader.gpxStore.scheduleSweep();

        // Mark the uploaded recording on the personal tracker. Fail-soft: a
        // tracker error must never fail the upload that preceded this.
        if (gpxId != null && !gpxId.isEmpty()) {
            // Only errors from the tracker step are swallowed; linking and queue handling below
            // run either way.
            try {
                PersonalTracker tr = DMDApplication.getServices().getPersonalTracker();
                if (tr != null) {
                    tr.markCompleted(
                            PersonalTracker.hubKey(gpxId),
                            file.getName(),
                            CenterlineSampler.collectSegments(file),
                            0L, 0L);
                }
            } catch (Throwable t) {
                Log.w(TAG, "progress mark failed for " + gpxId + ": " + t.getMessage());
            }
        }
        // With a null gpxId nothing is linked or stored, yet the entry still leaves the queue and
        // its refusal is cleared.
        if (gpxId != null) {
            // A value of 0 or less keeps the file's existing server time.
            if (serverModifiedAt > 0) file.setServerModifiedAt(serverModifiedAt);
            file.setHubGpxId(gpxId);
            file.setSyncedAccountId(uploader.authManager.getUserId());

            // Notify upload saved listener
            if (uploader.uploadListener != null) {
                uploader.uploadListener.onUploadSaved(gpxId, bytes, serverModifiedAt);
            }

            // Sync local folderId with where we actually placed the file on the HUB
            // (may be My Recordings or a dated subfolder)
            file.setFolderId(String.valueOf(folderId));

            // Called after all setters, so the store keeps the linked gpxId, account and HUB
            // folder together.
            uploader.gpxStore.upsertFile(file);

            Log.d(TAG, "Recording uploaded: " + file.getName() + " → gpxId=" + gpxId + ", placed in folder id=" + folderId + " (local folderId synced)");

            // Hand the uploaded file to HubUploadManager (staged photos, then details).
            HubUploadManager.uploadStagedPhotosThenDetails(
                    uploader.hubApi, uploader.uploadCallback, file.getId(), gpxId, file);

            // Propagate isVisible to HUB as show_on_map
            boolean visible = file.isVisible();
            uploader.hubApi.setFlag(gpxId, visible, new ShowOnMapCallback(this, visible, gpxId));
        }

        // Remove from pending queue
        Set<String> queue = uploader.loadQueue();
        // The queue key is file.getId(), the same ID as pendingId. Afterwards uploadNext reuses
        // this pass's folder, so later entries are not routed again.
        queue.remove(file.getId());
        uploader.saveQueue(queue);

        // A success voids any earlier refusal for this file.
        uploader.refusalStore.clear("upload", file.getId());

        // Notify status listener
        if (uploader.statusListener != null) {
            String localId = file.getId();
            uploader.mainHandler.post(() -> uploader.statusListener.onUploaded(localId, gpxId));
        }

        // Continue with next item
        uploader.uploadNext(uploader.routedFolderId);
    }

    @Override
    public void onHttpError(int httpCode, String message) {
        // Codes that are not permanent refusals go down the retry path in onError.
        if (!HubUploadRefusals.isFinalStatus(httpCode)) {
            onError(message);
            return;
        }
        // Permanent refusal: sweep the store, record the refusal and move on.
        if (uploader.gpxStore != null) uploader.gpxStore.scheduleSweep();
        // No delay here: recordRefusal has already removed the entry, so the queue moves on.
        uploader.recordRefusal(pendingId, file, fingerprint, httpCode, message, size);
        uploader.uploadNext(uploader.routedFolderId);
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "Upload failed for " + file.getName() + ": " + error);

        // If folder-related, clear cache and retry from top
        if (error != null && (error.contains("folder") || error.contains("not found"))) {
            // Matched by substring in the error text; clearing both caches makes the retry list or
            // create the folders again.
            Log.w(TAG, "Possible folder issue — clearing cache");
            uploader.clearCache();
        }

        // The failed entry stays queued and the whole pass restarts from processQueue.
        uploader.scheduleRetry();
    }
}
