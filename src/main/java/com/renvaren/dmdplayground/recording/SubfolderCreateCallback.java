/*
 * Handles the HUB's reply to creating a dated recordings subfolder. A real id is cached under its
 * parent id and name, and the queue then continues into that subfolder. A missing id or an error
 * falls back to uploading into the parent folder.
 */
package com.renvaren.dmdplayground.recording;

import static com.renvaren.dmdplayground.recording.RecordingUploader.TAG;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

public class SubfolderCreateCallback implements HubApiService.IdMessageCallback {

    private final SubfolderListCallback listCallback;

    public SubfolderCreateCallback(SubfolderListCallback listCallback) {
        this.listCallback = listCallback;
    }

    @Override
    public void onSuccess(int subfolderId, String message) {
        // A -1 id means the HUB returned no id. Nothing is cached, so the next pass lists the
        // parent again.
        if (subfolderId == -1) {
            // No ID returned — upload into the parent folder instead
            listCallback.uploader.uploadNext(listCallback.parentId);
            return;
        }
        listCallback.uploader.cacheSubfolderId(listCallback.parentId, listCallback.folderName, subfolderId);
        listCallback.uploader.uploadNext(subfolderId);
    }

    @Override
    public void onError(String error) {
        Log.w(TAG, "Failed to create subfolder, uploading to parent: " + error);
        listCallback.uploader.uploadNext(listCallback.parentId);
    }
}
