/*
 * Handles the listing of the My Recordings folder's children. The first folder whose name matches
 * exactly is cached and becomes the upload target. Otherwise the subfolder is created, with
 * SubfolderCreateCallback reading this object's fields. A listing error falls back to uploading
 * into the parent.
 */
package com.renvaren.dmdplayground.recording;

import static com.renvaren.dmdplayground.recording.RecordingUploader.TAG;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubFolder;

import java.util.List;

public class SubfolderListCallback implements HubApiService.FolderListCallback {

    /**
     * These fields are package-visible because SubfolderCreateCallback reads them to cache the new
     * id and route the upload.
     */
    final String folderName;
    final int parentId;
    final RecordingUploader uploader;

    public SubfolderListCallback(RecordingUploader uploader, String folderName, int parentId) {
        this.folderName = folderName;
        this.parentId = parentId;
        this.uploader = uploader;
    }

    @Override
    public void onSuccess(List folders, List files, List trails, Integer totalStorage) {
        for (HubFolder folder : (List<HubFolder>) folders) {
            if (folderName.equals(folder.getName())) {
                // The id is cached under the key "parentId:name", so later uploads for the same
                // month or year skip this listing.
                uploader.cacheSubfolderId(parentId, folderName, folder.getId());
                uploader.uploadNext(folder.getId());
                return;
            }
        }
        // Subfolder not found — create it
        uploader.hubApi.createFolderWithId(folderName, parentId, new SubfolderCreateCallback(this));
    }

    @Override
    public void onError(String error) {
        Log.w(TAG, "Failed to list subfolders, uploading to parent: " + error);
        uploader.uploadNext(parentId);
    }
}
