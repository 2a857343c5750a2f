/*
 * Maps each route toolbar action to the map screen, mostly acting on the selected GPX file, with
 * index 0 for export and repeat. Several actions close the toolbar first and then open details,
 * editing, warnings or help.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.views.ColorPickerPanel;

public class ToolbarListener implements ColorPickerPanel.ActionListener {
    private final MapScreen mapScreen;

    public ToolbarListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onSettingsClicked() {
        mapScreen.openRouteSettings();
    }

    @Override
    public void onDetailsClicked() {
        mapScreen.closeRouteToolbar();
        // The toolbar is closed even when no file is selected; details open only for a selected
        // file.
        if (mapScreen.getSelectedGpxFile() != null) {
            mapScreen.showRouteDetails(mapScreen.getSelectedGpxFile());
        }
    }

    @Override
    public void onExportClicked() {
        mapScreen.exportRoute(mapScreen.getSelectedGpxFile(), 0);
    }

    @Override
    public void onDeleteClicked() {
        mapScreen.deleteSelectedRoute();
    }

    @Override
    public void onCancelClicked() {
        // Needs a selected file with at least one route; editing restarts on the first route,
        // keyed by its name or, when that is null or empty, by the file's name.
        if (mapScreen.getSelectedGpxFile() != null && !mapScreen.getSelectedGpxFile().getRoutes().isEmpty()) {
            mapScreen.closeRouteToolbar();
            GpxRoute route = mapScreen.getSelectedGpxFile().getRoutes().get(0);
            String trackKey = route.getName() != null && !route.getName().isEmpty()
                    ? route.getName() : mapScreen.getSelectedGpxFile().getName();
            mapScreen.startRouteEditing(mapScreen.getSelectedGpxFile(), false, 0, trackKey, true);
        }
    }

    @Override
    public void onApplyClicked() {
        mapScreen.closeRouteToolbar();
        mapScreen.restartRouteSaving();
    }

    @Override
    public void onColorChanged(String color) {
        mapScreen.setRouteColor(color);
        mapScreen.applyRouteColor(mapScreen.getSelectedGpxFile());
    }

    @Override
    public void onBackClicked() {
        mapScreen.closeRouteToolbar();
    }

    @Override
    public void onModeClicked() {
        mapScreen.changeRouteMode();
    }

    @Override
    public void onRepeatClicked() {
        mapScreen.repeatRoute(mapScreen.getSelectedGpxFile(), 0);
    }

    @Override
    public void onWarnClicked() {
        mapScreen.closeRouteToolbar();
        // The warnings are posted to run after the current call, once the toolbar has been closed.
        mapScreen.getMainHandler().post(() -> mapScreen.showRouteWarnings());
    }

    @Override
    public void onHelpClicked() {
        mapScreen.closeRouteToolbar();
        mapScreen.showRouteHelp();
    }
}
