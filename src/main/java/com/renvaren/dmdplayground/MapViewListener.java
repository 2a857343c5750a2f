/*
 * Connects a road legend panel to the map screen. Back, road selection and action requests pass
 * straight through, while reset and colour scheme changes also involve the map preferences and
 * their cache.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.offline.MapPreferences;
import com.renvaren.dmdplayground.map.offline.MapStyles;
import com.renvaren.dmdplayground.map.road.RoadTypes;
import com.renvaren.dmdplayground.map.views.RoadLegendPanel;

public class MapViewListener implements RoadLegendPanel.Listener {
    public final MapScreen screen;

    public MapViewListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onBack() {
        MapScreen.handleBack(this.screen);
    }

    @Override
    public void onReset() {
        MapScreen.resetRoadLegend(this.screen);
        // After the legend reset, the cache entry for the preferences key is cleared and
        // committed. The offline status view and refresher, when present, then reload so they
        // reflect the cleared state.
        MapPreferences prefs = MapScreen.getMapPreferences(this.screen);
        if (prefs != null) {
            prefs.getCache().clear(prefs.getKey());
            prefs.commit();
        }
        if (MapScreen.getOfflineStatusView(this.screen) != null) {
            MapScreen.getOfflineStatusView(this.screen).refresh();
        }
        if (MapScreen.getOfflineRefresher(this.screen) != null) {
            MapScreen.getOfflineRefresher(this.screen).reload();
        }
    }

    @Override
    public void onActionRequested(Runnable action) {
        MapScreen.requestAction(this.screen, action);
    }

    @Override
    public void onRoadSelected(RoadTypes.RoadType roadType) {
        MapScreen.selectRoadType(this.screen, roadType);
    }

    @Override
    public void onModeSelected(final MapStyles.ColorScheme mode) {
        final MapPreferences prefs = MapScreen.getMapPreferences(this.screen);
        // With no map preferences the colour scheme choice is ignored entirely.
        if (prefs != null) {
            // Wrapped in a Runnable so the same change can run either immediately or after
            // confirmation.
            Runnable applyMode = () -> MapScreen.applyColorScheme(this.screen, mode);
            // Ask first when cached data would be affected by the change
            if (prefs.getCache().hasEntries()) {
                MapScreen.confirmModeChange(this.screen, mode, applyMode);
            } else {
                applyMode.run();
            }
        }
    }
}
