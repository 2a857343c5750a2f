/*
 * Applies onboarding menu choices to the map screen. The six unit setters ignore their argument
 * and only refresh the settings UI. The backdrop mode picks a bottom navigation tab, the tour
 * callbacks show, hide or restart the first-run tour, and the share confirmation queues the
 * selected offline region.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.offline.RegionDisplayNames;
import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.views.OnboardingOverlay;

public class MainTabsListener implements OnboardingOverlay.MenuListener {
    public final MapScreen screen;

    public MainTabsListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void setTemperatureUnit(boolean toCelsius) {
        MapScreen.refreshSettingsUi(this.screen);
    }

    @Override
    public void setSpeedUnit(boolean kmh) {
        MapScreen.refreshSettingsUi(this.screen);
    }

    @Override
    public void setPressureUnit(String unit) {
        MapScreen.refreshSettingsUi(this.screen);
    }

    @Override
    public void setAltitudeUnit(boolean meters) {
        MapScreen.refreshSettingsUi(this.screen);
    }

    @Override
    public void setDistanceUnit(boolean useMetric) {
        MapScreen.refreshSettingsUi(this.screen);
    }

    @Override
    public void set24Hour(boolean use24) {
        MapScreen.refreshSettingsUi(this.screen);
    }

    @Override
    public void setBackdropMode(int mode) {
        if (MapScreen.getBottomNav(this.screen) != null) {
            // Mode 0 selects HOME, 1 selects MAP, and any other value, such as 2 or -1, selects
            // DEVICES.
            MapScreen.getBottomNav(this.screen).selectTab(mode == 0 ? BottomNavView.Tab.HOME : mode == 1 ? BottomNavView.Tab.MAP : BottomNavView.Tab.DEVICES);
        }
    }

    @Override
    public void onContinue() {
        MapScreen.setTourVisible(this.screen, true);
    }

    @Override
    public void onSkip() {
        MapScreen.dismissTour(this.screen);
        if (MapScreen.getTourOverlay(this.screen) != null) {
            MapScreen.getTourOverlay(this.screen).hide();
        }
    }

    @Override
    public void onFinish() {
        // Stores first_run_tour_done as true in the DMDPlayground preferences opened in private
        // mode (0); apply writes asynchronously.
        MapScreen.getHostActivity(this.screen).getSharedPreferences("DMDPlayground", 0).edit().putBoolean("first_run_tour_done", true).apply();
        MapScreen.setPendingTourAction(this.screen, null);
        if (MapScreen.shouldStartTour(this.screen)) {
            MapScreen.setTourVisible(this.screen, false);
            // The tour is hidden first and restarted 400 ms later on the main handler.
            MapScreen.getMainHandler(this.screen).postDelayed(() -> this.screen.startFirstRunTour(), 400);
        }
    }

    @Override
    public void onShareConfirmed() {
        // Nothing happens unless both a selected region and a region manager exist. After
        // enqueueing, a toast shows the region's formatted name.
        if (!(MapScreen.getSelectedRegion(this.screen) == null || MapScreen.getRegionManager(this.screen) == null)) {
            MapScreen.getRegionManager(this.screen).enqueue(MapScreen.getSelectedRegion(this.screen));
            this.screen.showToast(MapScreen.getHostActivity(this.screen).getString(ResourceIds2.resRegionAdded, new Object[]{RegionDisplayNames.formatRegionName(MapScreen.getSelectedRegion(this.screen).getRegion())}));
        }
    }
}
