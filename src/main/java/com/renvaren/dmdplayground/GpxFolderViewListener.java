/*
 * Forwards GPX folder view events to MapScreen, passing the screen back into each call. Toggle and
 * check events also update the track list's progress when that list exists. Reordering rewrites
 * the store's order, pushes the store's resulting order back to the view and reapplies the sort
 * mode. A menu click closes the overlay, then either shows an already pending menu at once or
 * opens the GPX report and retries the menu shortly after.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.views.GpxFolderView;

import java.util.ArrayList;
import java.util.List;

/**
 * MapEventListener adapter for the GPX folder view — forwards events
 * to the owner's handler methods.
 */
public class GpxFolderViewListener implements GpxFolderView.GpxFolderListener {

    private final MapScreen screen;

    public GpxFolderViewListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override public void onBack() {
        screen.dismissOverlay(screen);
    }

    @Override public void onTrackToggled(final GpxFile tracks, final boolean visible) {
        screen.toggleTrack(screen, tracks, visible);
        if (screen.trackList(screen) != null) screen.trackList(screen).updateProgress();
    }

    @Override public void onSortClick() {
        screen.dismissOverlay(screen);
        screen.openReport(screen, MapScreen.ImproveReport.GPX);
    }

    @Override public void onImportClick() {
        screen.onImportRequested(screen);
    }

    @Override public void onItemsMoved(List order) {
        List<String> ids = new ArrayList<String>();
        // Null entries and entries without an id are dropped, so the store receives only real ids,
        // in the dragged order.
        for (GpxFile f : (List<GpxFile>) order) if (f != null && f.getId() != null) ids.add(f.getId());
        screen.gpxStore(screen).reorderFiles(ids);
        // The view is reset from the store's ordered ids rather than the dragged list, so both
        // show the order the store ended up with.
        if (screen.folderView(screen) != null) screen.folderView(screen).setItemOrder(screen.gpxStore(screen).getOrderedIds());
        if (screen.sortController(screen) != null) screen.sortController(screen).setSortMode(screen.sortMode(screen));
    }

    @Override public void onDeleteClick() {
        screen.onDeleteRequested(screen);
    }

    @Override public void onTrackClick(final GpxFile tracks) {
        screen.openTrack(screen, tracks);
    }

    @Override public void onTracksChecked(final List tracks, final boolean visible) {
        screen.setTracksChecked(screen, tracks, visible);
        if (screen.trackList(screen) != null) screen.trackList(screen).updateProgress();
    }

    @Override public void onMenuClick() {
        screen.dismissOverlay(screen);
        // The overlay is dismissed before this check, so a busy screen still loses its overlay but
        // gets no menu.
        if (screen.isBusy(screen)) return;

        // If the menu is already pending show it now; otherwise open the
        // report first and retry the menu shortly after.
        boolean offPanel = screen.isMenuPending(screen);
        if (offPanel) {
            screen.showMenu(screen);
            return;
        }
        screen.showMenuThen(screen, MapScreen.ImproveReport.GPX, () -> screen.afterMenu(screen));
        // Retries 50 ms later on the main handler; the menu is shown only if it is still pending
        // and the screen is no longer busy by then.
        screen.mainHandler(screen).postDelayed(() -> {
            if (screen.isMenuPending(screen) && !screen.isBusy(screen)) {
                screen.showMenu(screen);
                screen.setMenuPending(screen, screen.isBusy(screen));
            }
        }, 50);
    }
}
