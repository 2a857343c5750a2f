package com.renvaren.dmdplayground.hub;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Handles the result of a lightweight folder-only sync (watchFolders).
 *
 * Folder placements are written on the sync executor; when they changed,
 * the listener is notified on the main thread.
 */
public class HubFolderListener implements HubApiService.FoldersCallback {

    private final HubLocationSync owner;

    public HubFolderListener(HubLocationSync owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(final List<HubCategory> folders,
                          final Map<String, String> placements) {
        // After stop() the result is dropped and nothing is written.
        if (HubLocationSync.getSyncExecutor(owner).isShutdown()) return;
        try {
            HubLocationSync.getSyncExecutor(owner).execute(() -> {
                // Runs on the same single thread as full-sync results, so folder writes never
                // overlap applySyncResult.
                boolean changed = HubLocationSync.getLocalStore(owner).setFolderPlacements(folders, placements);
                if (changed) {
                    Log.d(TAG, "Folders changed — " + folders.size() + " folder(s)");
                    if (HubLocationSync.getSyncListener(owner) != null) {
                        // The store is read on the sync executor, so the main thread does no DB
                        // work.
                        final List<Place> locations = HubLocationSync.getLocalStore(owner).getAllLocations();
                        HubLocationSync.getMainHandler(owner).post(() -> {
                            // Read again at delivery, so a listener cleared since the post is
                            // skipped.
                            HubLocationSync.SyncListener listener = HubLocationSync.getSyncListener(owner);
                            if (listener != null) {
                                listener.onLocationsUpdated(locations);
                            }
                        });
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Executor shut down between the isShutdown check and execute() — safe to drop.
        }
    }

    @Override
    public void onError(String error) {
        // Failures are only logged. The listener's onSyncError is never called from here.
        Log.w(TAG, "Folder sync error: " + error);
    }

    private static final String TAG = HubLocationSync.TAG;
}
