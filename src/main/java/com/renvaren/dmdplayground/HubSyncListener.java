/*
 * Reacts to HUB GPX sync events by updating MapScreen's panel, list, map and messages. Sync start
 * and completion set the GPX panel's syncing state and last sync time. Metadata completion
 * refreshes the list only while no sync is running. Removed and updated files adjust the folder
 * view, track list and map. An imported file is selected when it matches the pending HUB id, and
 * if visible it is placed on the map once loaded. Low memory and OutOfMemoryError during import
 * leave the file in the store without rendering it.
 */
package com.renvaren.dmdplayground;

import android.content.res.Resources;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubGpxSyncManager;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.utils.MemoryGuard;

import java.util.List;

/**
 * Handles HUB GPX sync events: sync progress and imported, updated and
 * removed files of the synced GPX collection.
 */
public class HubSyncListener implements HubGpxSyncManager.SyncListener {

    private final MapScreen screen;

    public HubSyncListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override public void onLargeFilesAutoHidden(final List<String> auto) {
        // Tells the user how many large files were auto-hidden.
        if (auto == null || auto.isEmpty()) return;
        // n both picks the plural form and fills the format, so 3 hidden files selects the plural
        // form with 3 in the text.
        final int n = auto.size();
        String title = screen.contextOf(screen).getString(ResourceIds2.hubCollectionUpdated);
        Resources resources = screen.contextOf(screen).getResources();
        String msg = resources.getQuantityString(StringIds.stringIdSmallH, n, n);
        final String fPopupTitle = title;
        final String fPopupMsg = msg;
        // Any Throwable from the popup is logged here, so a popup failure never propagates to the
        // sync caller.
        try { DMDApplication.showPopup(fPopupTitle, fPopupMsg); }
        catch (Throwable t) { Log.w("ModulesManager", "popToast for auto-hidden large files failed", t); }
    }

    @Override public void onSyncComplete() {
        // A pending id still set at completion was not matched by any import, because
        // onFileImported clears it on a match.
        if (screen.pendingTrackId(screen) != null) {
            screen.setPendingTrackId(screen, null);
            screen.refreshState(screen);
        }
        if (screen.gpxPanel(screen) != null) {
            screen.gpxPanel(screen).clearProgress();
            // Without a sync manager, the panel receives 0 as the last sync time.
            long last = (screen.hubSync(screen) != null) ? screen.hubSync(screen).getLastSyncTimeMs() : 0L;
            screen.gpxPanel(screen).setSyncing(false, last);
        }
    }

    @Override public void onCollectionCopyRemoved(final String trackId, final String gpxId, final boolean checkAll) {
        // Removes a community-synced track from the map unless its row changed
        // meanwhile. checkAll: true when it left the collection, false when it
        // was switched off.
        final GpxFile tracks = (screen.gpxStore(screen) != null) ? screen.gpxStore(screen).findTrack(trackId) : null;
        // Removal goes ahead only if the stored row still has the same HUB id and is a collection
        // copy. It must also not be a group copy, recording, navigation or dirty. Any other state
        // is logged and left alone.
        if (tracks == null || gpxId == null || !gpxId.equals(tracks.getHubGpxId())
                || !tracks.isHubCollectionCopy() || tracks.isHubGroupCopy() || tracks.isRecording()
                || tracks.isNavigation() || tracks.isDirty()) {
            Log.d("ModulesManager", "CommunitySync: removal skipped, row changed: " + gpxId + " row=" + trackId);
            return;
        }
        Log.i("ModulesManager", "CommunitySync: removed from the map '" + tracks.getName()
                + "' id=" + gpxId + " row=" + trackId + (checkAll ? " (removed from the collection)" : " (switched off)"));
        // The removal reason is the word community followed by the same suffix used in the log
        // line above.
        screen.removeFromMap(screen, tracks, "community" + (checkAll ? " (removed from the collection)" : " (switched off)"));
        if (screen.gpxPanel(screen) != null) screen.gpxPanel(screen).refreshList();
    }

    @Override public void onFileRemoved(final String fileId) {
        if (screen.folderView(screen) != null) screen.folderView(screen).removeItem(fileId);
        // The track list is reloaded only when it exists and is currently shown.
        if (screen.trackList(screen) != null && screen.trackListShown(screen)) {
            screen.trackList(screen).setItems(screen.visibleItems(screen));
        }
        if (screen.sortController(screen) != null) screen.sortController(screen).setSortMode(screen.sortMode(screen));
    }

    @Override public void onFileUpdated(final GpxFile tracks, final String fileId, final boolean hasChanges) {
        // The track is dereferenced immediately, so this handler requires a non-null track.
        Log.d("ModulesManager", "HUB file updated: " + tracks.getName() + " (contentChanged=" + hasChanges + ")");
        // Only visible tracks are persisted, but the map is refreshed in every case.
        if (tracks.isVisible()) {
            screen.persistTrack(screen, tracks);
        }

        screen.refreshMap(screen);

        // A notice appears only for a visible track whose content changed and whose name is
        // non-empty. Any exception while building or showing it is logged.
        if (hasChanges && tracks.isVisible()) {
            String filename = tracks.getName();
            if (filename != null && !filename.isEmpty()) {
                try {
                    String title = screen.contextOf(screen).getString(ResourceIds2.hubFileUpdated);
                    String message = screen.contextOf(screen).getString(ResourceIds2.hubFileUpdatedMsg, filename);
                    screen.showNotice(title, message);
                } catch (Exception e) {
                    Log.w("ModulesManager", "popToast for HUB file update failed: " + e.getMessage());
                }
            }
        }
    }

    @Override public void onSyncStarted() {
        if (screen.gpxPanel(screen) != null && screen.hubSync(screen) != null) {
            screen.gpxPanel(screen).setSyncing(true, screen.hubSync(screen).getLastSyncTimeMs());
        }
    }

    @Override public void onMetadataSyncComplete(int files, int folders) {
        Log.d("ModulesManager", "GPX metadata sync: " + files + " files, " + folders + " folders");

        if (screen.gpxPanel(screen) != null) {
            // The list is refreshed when no sync manager exists or no sync is running; during a
            // sync the refresh is skipped.
            if (screen.hubSync(screen) == null || !screen.hubSync(screen).isSyncing()) {
                screen.gpxPanel(screen).refreshList();
            }
        }
    }

    @Override
    public void onFileNotLoadedFull(HubGpxFile file, String hubGpxId, boolean isSmallPopup) {
        screen.showLoadBlocked(screen, file, hubGpxId, isSmallPopup);
    }

    @Override
    public void onFileImported(final GpxFile tracks) {
        screen.setStatus(screen, screen.contextOf(screen).getString(ResourceIds2.fileLoaded));
        screen.markImported(screen, tracks);
        // When guardLoad reports too little headroom, the map refresh is skipped and only a shown
        // track list is reloaded with the visible items.
        boolean headroomOk = MemoryGuard.guardLoad(screen.contextOf(screen));
        if (!headroomOk) {
            Log.w("ModulesManager", "onFileImported skipped map refresh due to low memory: "
                    + tracks.getName() + " (headroom=" + MemoryGuard.headroomMb()
                    + " MB) — file remains in store; refresh the list to retry after unloading other files");
        }
        // Rendering may run out of memory; keep the process alive and tell the user.
        try {
            if (headroomOk) {
                screen.refreshMap(screen);
            } else if (screen.trackList(screen) != null && screen.trackListShown(screen)) {
                screen.trackList(screen).setItems(screen.visibleItems(screen));
            }
        } catch (OutOfMemoryError oom) {
            // Logs the error and tries a popup; a failure while showing that popup is ignored, so
            // the handler goes on to the selection and placement steps.
            Log.e("ModulesManager", "OOM during onFileImported refresh — keeping process alive, file is in store but not rendered on map: " + tracks.getName(), oom);
            try {
                DMDApplication.showPopup(
                        screen.contextOf(screen).getString(ResourceIds2.hubOomTitle),
                        screen.contextOf(screen).getString(ResourceIds2.hubOomMsgFile));
            } catch (Throwable ignored) {}
        }

        // If this track was the target of an open-on-map request, select
        // it now that it's loaded.
        if (screen.pendingTrackId(screen) != null && tracks.getHubGpxId() != null
                && screen.pendingTrackId(screen).equals(tracks.getHubGpxId())) {
            // Clearing the pending id before selecting keeps onSyncComplete from treating this
            // request as still open.
            screen.setPendingTrackId(screen, null);
            screen.selectTrack(screen, tracks);
        }

        boolean wasVisible = tracks.isVisible();

        // A visible track waits for runAfterLoad, then tries tryPlaceOnMap and uses
        // fallbackDisplay only if that returns false; a hidden track just refreshes state.
        if (wasVisible) {
            screen.runAfterLoad(screen, tracks, () -> {
                screen.refreshState(screen);
                if (screen.tryPlaceOnMap(screen, tracks)) return;
                screen.fallbackDisplay(screen, tracks);
            });
        } else {
            screen.refreshState(screen);
        }
    }
}
