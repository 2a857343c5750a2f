/*
 * Routes each map toolbar button to a MapScreen action. Most buttons act as toggles: when the
 * overlay a button opens is already the toolbar overlay, the press closes it instead. All state is
 * read from and written to the MapScreen held in outer, through its static helpers.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.MapToolbar;

/* ── MapToolbar listener ───────────────────────────────────────────── */
public class MapActionListener implements MapToolbar.ToolbarListener {
    public final MapScreen outer;
  public MapActionListener(MapScreen outer) { this.outer = outer;}
    @Override public void onExpandClick() { MapScreen.toggleExpanded(outer); }
    @Override public void onModeClick() {
        if (MapScreen.getToolbarOverlay(outer) == MapScreen.ImproveReport.QUICK_ACTIONS) MapScreen.closeOverlay(outer);
        else MapScreen.openQuickActions(outer);
    }

    /**
     * Order matters. With no selected place, the press opens the place card even if the shortcut
     * overlay is open. Otherwise an open shortcut overlay is closed before the place's membership
     * on the route is toggled.
     */
    @Override public void onToggleClick() {
        String pid = MapScreen.getSelectedPlaceId(outer);
        if (pid == null) {
            MapScreen.openPlaceCard(outer);
        } else if (MapScreen.getToolbarOverlay(outer) == MapScreen.ImproveReport.SHORTCUT) {
            MapScreen.closeOverlay(outer);
        } else if (MapScreen.isPlaceOnRoute(outer, pid)) {
            MapScreen.removePlace(outer, pid);
        } else {
            MapScreen.addPlace(outer, pid);
        }
    }

    @Override public void onLayersClick() {
        if (MapScreen.getToolbarOverlay(outer) == MapScreen.ImproveReport.GPX) {
            MapScreen.closeOverlay(outer);
            return;
        }
        // Layers are always dismissed first. The library is opened only when no route is visible
        // and the selected file is absent or hidden.
        MapScreen.dismissLayers(outer);
        boolean isLayerEmpty = MapScreen.getVisibleRoutes(outer).isEmpty()
                && (MapScreen.getSelectedFile(outer) == null || !MapScreen.getSelectedFile(outer).isVisible());
        if (isLayerEmpty) {
            // Nothing visible: open the dialog once the map is ready and no dialog is pending
            MapScreen.getUiHandler(outer).post(() -> {
                // Checked when the posted task runs, not at click time, so a map that became
                // unready or a dialog queued meanwhile suppresses the library.
                if (MapScreen.isMapReady(outer) && MapScreen.getPendingDialog(outer) == null)
                    MapScreen.openGpxLibrary(outer);
            });
        }
    }

    @Override public void onLongClick() {
        MapScreen.openPlaceCard(outer);
    }

    @Override public void onCompassClick() {
        if (MapScreen.getToolbarOverlay(outer) == MapScreen.ImproveReport.SEARCH) {
            MapScreen.closeOverlay(outer);
        } else {
            MapScreen.openSearch(outer);
        }
    }
}
