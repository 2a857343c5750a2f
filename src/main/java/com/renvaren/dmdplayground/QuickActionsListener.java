/*
 * Routes each button and toggle of the map controls panel to the map screen. Panels opened from
 * here are tagged with the QUICK_ACTIONS origin and given a close action that shows the quick
 * actions again, and most open actions dismiss the quick actions first. Toggles apply their state
 * to the matching overlay or view and skip any that is null. Some also sync other open panels, and
 * the distance circles toggle persists its value.
 */
package com.renvaren.dmdplayground;

import android.location.Location;

import com.renvaren.dmdplayground.map.offline.MapPreferences;
import com.renvaren.dmdplayground.map.views.MapControlsPanel;

import org.oscim.core.GeoPoint;

public class QuickActionsListener implements MapControlsPanel.ControlsListener {
    private final MapScreen mapScreen;

    public QuickActionsListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onStartRecording() { mapScreen.startRecording(); }
    @Override
    public void onRecordPressed() {
        if (mapScreen.getRecorder() != null) mapScreen.getRecorder().toggleRecording();
    }
    @Override
    public void onResumeRecording() { if (mapScreen.getRecorder() != null) mapScreen.getRecorder().resume(); }
    @Override
    public void onPauseRecording() { mapScreen.pauseRecording(); }
    @Override
    public void onStopRecording() {
        mapScreen.dismissQuickActions();
        // The flyout state is read before stopRecording runs and is passed to openHub, so the hub
        // gets the value from before the stop.
        final boolean inFlyoutT = mapScreen.isFlyoutOpen();
        mapScreen.stopRecording();
        mapScreen.openHub(MapScreen.PanelOrigin.QUICK_ACTIONS, () -> mapScreen.showQuickActions(), inFlyoutT);
    }
    @Override
    public void onStopClicked() { mapScreen.confirmStopRecording(); }

    @Override
    public void onHeadingToggled(boolean enabled) { mapScreen.setHeadingUp(enabled); }
    @Override
    public void onLocateToggled(boolean enabled) {
        // Locate and tracking are switched together; with no location controller or overlay, only
        // the button and the panels below are updated.
        if (mapScreen.getLocationController() != null && mapScreen.getLocationController().getLocationOverlay() != null) {
            mapScreen.getLocationController().getLocationOverlay().setLocateEnabled(enabled);
            mapScreen.getLocationController().getLocationOverlay().setTrackingEnabled(enabled);
        }
        mapScreen.updateLocateButton();
        // Only panels that are open and exist receive the new locate state.
        if (mapScreen.isNavigationPanelOpen() && mapScreen.getNavigationPanel() != null)
            mapScreen.getNavigationPanel().setLocateEnabled(enabled);
        if (mapScreen.isSearchPanelOpen() && mapScreen.getSearchPanel() != null)
            mapScreen.getSearchPanel().setLocateEnabled(enabled);
    }
    /**
     * Nothing happens when the HUD or its speed view is missing; otherwise both speed overrides
     * are cleared along with showing or hiding the view.
     */
    @Override
    public void onSpeedToggled(boolean enabled) { if (mapScreen.getHud() != null && mapScreen.getHud().getSpeedView() != null) { mapScreen.getHud().getSpeedView().setShown(enabled); mapScreen.setSpeedOverride(false); mapScreen.setSpeedLimitOverride(false); } }
    @Override
    public void onZoomToggled(boolean enabled) {
        // Order: store the flag, reapply the saved circle settings, start or stop the overlay,
        // then persist the flag.
        mapScreen.setDistanceCirclesEnabled(enabled);
        mapScreen.applyDistanceCirclesSettings(mapScreen.getSettings().getDistanceCirclesSettings());
        if (mapScreen.getDistanceCirclesOverlay() != null) {
            mapScreen.getDistanceCirclesOverlay().setRunning(enabled);
        }
        android.util.Log.d("ModulesManager", "DistanceCircles toggled to " + enabled + " overlay=" + (mapScreen.getDistanceCirclesOverlay() != null));
        mapScreen.saveDistanceCirclesEnabled(enabled);
    }

    @Override
    public void onTrackingToggled(boolean enabled) {
        // This toggle drives the overlay manager's hide-all switch and then updates the overlay
        // button.
        if (mapScreen.getOverlayManager() != null) mapScreen.getOverlayManager().setHideAll(enabled);
        mapScreen.updateOverlayButton();
    }

    @Override
    public void onNotesToggled(boolean enabled) {
        if (mapScreen.getNotesLayer() != null) mapScreen.getNotesLayer().setNotesVisible(enabled);
        if (mapScreen.getNotesButton() != null) mapScreen.getNotesButton().setNotesVisible(enabled);
    }

    @Override
    public void onTripsClicked() {
        mapScreen.dismissQuickActions();
        mapScreen.openTrips();
        // The origin and close action are set only when the flyout is open after openTrips;
        // otherwise closing trips does not reopen the quick actions.
        if (mapScreen.isFlyoutOpen()) {
            mapScreen.setTripsOrigin(MapScreen.PanelOrigin.QUICK_ACTIONS);
            mapScreen.setTripsOnClose(() -> mapScreen.showQuickActions());
        }
        mapScreen.refreshPanels();
    }

    @Override
    public void onWaypointsClicked() {
        mapScreen.dismissQuickActions();
        // Without a location provider or a last fix, the waypoints open with a null center.
        Location location = mapScreen.getLocationProvider() != null ? mapScreen.getLocationProvider().getLastLocation() : null;
        GeoPoint center = location != null
                ? new GeoPoint(location.getLatitude(), location.getLongitude())
                : null;
        mapScreen.openWaypoints(center);
    }

    @Override
    public void onDownloadClicked() {
        // The quick actions stay open when openDownloads returns false.
        if (mapScreen.openDownloads()) {
            mapScreen.dismissQuickActions();
        }
    }

    @Override
    public void onHelpClicked() {
        mapScreen.showHelp();
    }

    @Override
    public void onSettingsClicked() {
        mapScreen.dismissQuickActions();
        mapScreen.openSettings(MapScreen.PanelOrigin.QUICK_ACTIONS, () -> mapScreen.showQuickActions());
    }

    @Override
    public void onMenuClicked() {
        mapScreen.dismissQuickActions();
        mapScreen.openMenu(MapScreen.PanelOrigin.QUICK_ACTIONS, () -> mapScreen.showQuickActions());
    }

    @Override
    public void onBadgeClicked() {
        mapScreen.dismissQuickActions();
        mapScreen.openBadges(MapScreen.PanelOrigin.QUICK_ACTIONS, () -> mapScreen.showQuickActions());
        mapScreen.refreshPanels();
    }

    @Override
    public void onAddTripClicked() {
        mapScreen.dismissQuickActions();
        final boolean inFlyoutDiscover = mapScreen.isFlyoutOpen();
        // The discover tab is chosen before openHub, which then opens with the flyout state
        // captured before that.
        mapScreen.prepareDiscover();
        if (mapScreen.getHubPanel() != null) {
            mapScreen.getHubPanel().showTab("discover");
        }
        mapScreen.openHub(MapScreen.PanelOrigin.QUICK_ACTIONS, () -> mapScreen.showQuickActions(), inFlyoutDiscover);
    }

    @Override
    public void onBackClicked() {
        mapScreen.handleBack();
    }

    @Override
    public void onTrackModeChanged(String mode) {
        // With no track renderer nothing changes, including the track and recording panels.
        if (mapScreen.getTrackRenderer() != null) {
            mapScreen.getTrackRenderer().setTrackMode(mode);
            mapScreen.getTrackRenderer().setTrackColors(mapScreen.getTrackColors());
            mapScreen.refreshTracks();
            if (mapScreen.getTrackPanel() != null) mapScreen.getTrackPanel().setTrackMode(mode);
            if (mapScreen.getRecordingPanel() != null) mapScreen.getRecordingPanel().setTrackMode(mode);
        }
    }

    @Override
    public void onShareClicked() {
        Location shareLocation = mapScreen.getLocationProvider() != null ? mapScreen.getLocationProvider().getLastLocation() : null;
        // Without a last location a toast is shown and the quick actions stay open.
        if (shareLocation == null) {
            mapScreen.showToast(mapScreen.getContext().getString(ResourceIds2.locationUnavailable));
            return;
        }
        mapScreen.dismissQuickActions();
        mapScreen.setPendingLocation(shareLocation.getLatitude(), shareLocation.getLongitude());
        // The pending location is set either way; the origin, close action and panel refresh
        // follow only when LOCATION_SAVE is allowed.
        if (mapScreen.isFeatureAllowed("LOCATION_SAVE")) {
            mapScreen.setLocationSaveOrigin(MapScreen.PanelOrigin.QUICK_ACTIONS);
            mapScreen.setLocationSaveOnClose(() -> mapScreen.showQuickActions());
            mapScreen.refreshPanels();
        }
    }
    @Override
    public void onExportClicked() {
        mapScreen.dismissQuickActions();
        mapScreen.openExport(MapScreen.PanelOrigin.QUICK_ACTIONS, () -> mapScreen.showQuickActions());
    }

    @Override
    public void onThemeModeChanged(String mode) {
        MapPreferences prefs = mapScreen.getMapPreferences();
        // With no preferences nothing is stored and the modules panel keeps its theme.
        if (prefs == null) return;

        prefs.setThemeMode(mode);

        // light and dark pick a render theme file before reloading; app reloads and then toggles
        // dark mode; any other mode, including null, applies the custom theme.
        if ("light".equals(mode)) {
            prefs.setRenderThemeFile("topo_light.xml");
            mapScreen.reloadMapTheme();
        } else if ("dark".equals(mode)) {
            prefs.setRenderThemeFile("topo_dark.xml");
            mapScreen.reloadMapTheme();
        } else if ("app".equals(mode)) {
            mapScreen.reloadMapTheme();
            mapScreen.toggleDarkMode();
        } else {
            mapScreen.applyCustomTheme();
        }

        // Pass the new theme on to the modules panel
        if (mapScreen.getModulesPanel() != null) {
            mapScreen.getModulesPanel().applyTheme(mapScreen.getThemeStyle(mode));
        }
    }
}
