/*
 * Handles the quick-save panel for one location. Save and share both stage the place and close the
 * panel under the "LOCATION_SAVE" key; share also opens the place's hub page.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.hub.Place;
import com.renvaren.dmdplayground.hub.QuickSavePanel;

public class LocationSaveCallback implements QuickSavePanel.PanelListener {
    private final MapScreen screen;

    public LocationSaveCallback(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCancel() {
        // Read before the panel is dismissed and run afterwards, so the action runs once the panel
        // is gone.
        Runnable afterSave = MapScreen.getAfterSaveAction(screen);
        MapScreen.dismissPanel(screen, "LOCATION_SAVE");
        if (afterSave != null) afterSave.run();
    }

    @Override
    public void onDelete() {
        MapScreen.deleteQuickSave(screen);
    }

    @Override
    public void onShare(Place place) {
        MapScreen.stageQuickSave(screen, place, null, null);
        MapScreen.dismissPanel(screen, "LOCATION_SAVE");
        // A place without an id, or a missing hub controller, stops after staging and opens
        // nothing.
        if (place.getId() == null || MapScreen.getHubController(screen) == null) return;
        final double lat = place.getLatitude();
        final double lon = place.getLongitude();
        // A collapsed hub is expanded for the page. The captured flag makes the callback restore
        // the hub before moving the camera to the place.
        boolean wasCollapsed = !MapScreen.isHubExpanded(screen);
        if (wasCollapsed) MapScreen.expandHub(screen);
        final boolean expandThenCenter = wasCollapsed;
        MapScreen.getHubController(screen).openPageWithCallback(place, () -> {
            if (expandThenCenter) MapScreen.restoreHub(screen);
            MapScreen.moveCameraTo(screen, lat, lon);
        });
    }

    @Override
    public void onSave(Place place, byte[] photo, byte[] logo) {
        MapScreen.stageQuickSave(screen, place, photo, logo);
        MapScreen.dismissPanel(screen, "LOCATION_SAVE");
    }

    @Override
    public void onCategoryChanged(String category) {
        MapScreen.setQuickSaveCategory(screen, category);
    }
}
