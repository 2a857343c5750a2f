/*
 * Re-applies a newly active profile across the map screen. A change to map-related sections is
 * treated as a profile switch to the same id. The refresh reloads mode settings and map
 * preferences, then re-applies idle mode, layers, buttons, margins, scales, camera, markers,
 * recording and hub-driven dashboard settings, in that order. The refresh runs directly when
 * called on the main looper and is posted to the main handler otherwise, so views are only touched
 * on the main thread.
 */
package com.renvaren.dmdplayground;

import android.os.Looper;

import com.renvaren.dmdplayground.map.MapButton;
import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.map.MapScales;
import com.renvaren.dmdplayground.map.offline.MapPreferences;
import com.renvaren.dmdplayground.map.views.OverlaySelectionPanel;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ProfileSets;

import java.util.Set;

public class MapProfileChangeListener implements ProfileManager.Listener {
   private final MapScreen screen;
   public MapProfileChangeListener(MapScreen screen) { this.screen = screen; }

    @Override
    public void onActiveSectionsChanged(int profileId, Set changedSections) {
        // Only section changes that touch the map start a refresh, and they pass the same id as
        // both the new and the old profile.
        if (ProfileSets.hasMapChanges(changedSections) || ProfileSets.containsAny(changedSections, ProfileSets.MAP_SECTIONS)) {
            onActiveProfileChanged(profileId, profileId);
        }
    }

    @Override
    public void onActiveProfileChanged(int profileId, int oldId) {
        // Every step below is null-checked on its own, so a missing component is skipped without
        // blocking the rest.
        Runnable refresh = () -> {
            if (MapScreen.getMapModeSettings(screen) != null)
                MapScreen.getMapModeSettings(screen).reload();
            // Re-apply the idle mode, unless all overlays are hidden while streaming.
            if (MapScreen.getMapController(screen) != null && MapScreen.getMapModeSettings(screen) != null) {
                // Idle mode is forced off while a stream controller exists and all overlays are
                // set to be hidden; otherwise the profile's idle setting is used as is.
                boolean lowPowerHybrid =
                        MapScreen.getStreamController(screen) != null
                                && OverlaySelectionPanel.isHideAllOverlays(MapScreen.getHostContext(screen));
                MapScreen.getMapController(screen).setIdleMode(MapScreen.getMapModeSettings(screen).isIdleModeEnabled()
                        && !lowPowerHybrid);
                // The flag is set before applyIdleMode so the apply step sees the new value.
                MapScreen.getMapController(screen).applyIdleMode();
            }

            MapPreferences newPrefs = MapScreen.getMapPreferences(screen);
            if (newPrefs != null) {
                // Preferences are reloaded before they are applied, so the apply and layer refresh
                // use the new profile's stored values.
                newPrefs.reload();
                MapScreen.applyMapPreferences(screen, newPrefs);
                MapScreen.refreshMapLayers(screen);

                // Enable or disable the building button from the loaded profile's building setting
                if (MapScreen.getMapButtons(screen) != null && MapScreen.getMapButtons(screen).getBuildingButton() != null)
                    MapScreen.getMapButtons(screen).getBuildingButton().setBuildingsEnabled(newPrefs.isBuildingsEnabled());

                // Terrain disabled in the loaded profile: drop cached terrain tiles.
                if (!newPrefs.isTerrainEnabled()) MapScreen.clearTerrainTiles(screen);
            }

            if (MapScreen.getGpxTrackManager(screen) != null) {
                MapScreen.getGpxTrackManager(screen).refreshTracks();
            }

            // The hub is reinitialized here, before the stream reconfiguration and the dashboard's
            // settings are applied.
            MapScreen.reinitHub(screen);

            if (MapScreen.getStreamController(screen) != null)
                MapScreen.getStreamController(screen).reconfigure();

            if (MapScreen.getDashboard(screen) != null)
                MapScreen.getDashboard(screen).applySettings();

            // Update map buttons
            if (MapScreen.getMapButtons(screen) != null) {
                if (MapScreen.getMapButtons(screen).getIconButtons() != null)
                    MapScreen.getMapButtons(screen).getIconButtons().refreshIcons();
                if (MapScreen.getMapButtons(screen).getHillshadingButton() != null)
                    MapScreen.getMapButtons(screen).getHillshadingButton().updateVisibility();
                if (MapScreen.getMapButtons(screen).getLayersButton() != null)
                    MapScreen.getMapButtons(screen).getLayersButton().updateVisibility();
                if (MapScreen.getMapButtons(screen).getNavigationButton() != null)
                    MapScreen.getMapButtons(screen).getNavigationButton().updateVisibility();
                if (MapScreen.getMapButtons(screen).getSettingsButton() != null)
                    MapScreen.getMapButtons(screen).getSettingsButton().updateVisibility();
                if (MapScreen.getMapButtons(screen).getFollowButton() != null)
                    MapScreen.getMapButtons(screen).getFollowButton().updateVisibility();
                // Every button is asked to relayout, including the ones whose visibility was just
                // updated; null entries are skipped.
                for (MapButton b : MapScreen.getMapButtons(screen).getAllButtons())
                    if (b != null) b.relayoutWhenReady();
            }

            // Recalculate bottom margins for all overlays
            if (MapScreen.getBottomBar(screen) != null) MapScreen.getBottomBar(screen).updateMargins();
            // Overlay margins are updated before the overlays are laid out again, and the info
            // panel is only updated when the container exists.
            if (MapScreen.getOverlayContainer(screen) != null) {
                MapScreen.getOverlayContainer(screen).updateMargins();
                MapScreen.relayoutOverlays(screen);
                if (MapScreen.getInfoPanel(screen) != null) MapScreen.getInfoPanel(screen).updateMargins();
            }
            if (MapScreen.getSpeedPanel(screen) != null) MapScreen.getSpeedPanel(screen).updateMargins();
            // Sync compass appearance
            if (MapScreen.getCompass(screen) != null)
                MapScreen.getCompass(screen).syncAppearance();

            // Re-apply layer scaling from the new profile
            MapPreferences prefs = MapScreen.getMapPreferences(screen);
            if (prefs != null) {
                float scale = MapScales.getMapScale(MapScreen.getHostContext(screen));
                float lScale = MapScales.getLabelScale(MapScreen.getHostContext(screen));
                float iScale = MapScales.getIconScale(MapScreen.getHostContext(screen));
                prefs.setLayerScales(scale, lScale, iScale);
            }

            // Reset auto-camera so recentering uses new profile's settings
            if (MapScreen.getMapButtons(screen) != null) {
                com.renvaren.dmdplayground.map.MapFollowManager fm =
                        MapScreen.getMapButtons(screen).getFollowManager();
                // The auto-camera is reset so the next recentering uses the new profile's
                // settings.
                if (fm != null) fm.resetAutoCamera();
            }

            // Reset marker trail and re-apply the marker style
            if (MapScreen.getPositionMarkers(screen) != null)
                MapScreen.getPositionMarkers(screen).resetTrail();
            // The marker trail is reset, and the marker style is reloaded and set for the new
            // profile.
            MapScreen.setMarkerStyle(screen,
                    MapScreen.loadMarkerStyle(screen));

            // The trip recorder and the telemetry forwarder both follow the same trip-recording
            // flag.
            if (MapScreen.getTripRecorder(screen) != null)
                MapScreen.getTripRecorder(screen).setRunning(MapScreen.isTripRecordingEnabled(screen));

            if (MapScreen.getTelemetryForwarder(screen) != null)
                MapScreen.getTelemetryForwarder(screen).setForwardingEnabled(MapScreen.isTripRecordingEnabled(screen));

            // Apply the activating profile's settings to the hub service and its consumers.
            if (MapScreen.getHubService(screen) != null) {
                // applyProfile runs first, so the getters below hand the new profile's route
                // colors, speed zeroing, battery-drain suppression, overlay flags and overlay
                // preferences to the dashboards.
                MapScreen.getHubService(screen).applyProfile();
                if (MapScreen.getDashboard(screen) != null) {
                    MapScreen.getDashboard(screen).setRouteColors(
                            MapScreen.getHubService(screen).getRouteLightColor(),
                            MapScreen.getHubService(screen).getRouteDarkColor());
                    MapScreen.getDashboard(screen).setSpeedZeroing(MapScreen.getHubService(screen).getSpeedZeroing());
                    MapScreen.getDashboard(screen).setBatteryDrainSuppression(MapScreen.getHubService(screen).getBatteryDrainSuppression());
                    MapScreen.getDashboard(screen).setOverlayFlags(MapScreen.getHubService(screen).getOverlayFlags());
                    MapScreen.getDashboard(screen).setOverlayPreferences(MapScreen.getHubService(screen).getOverlayPreferences());
                }
                if (MapScreen.getRemoteDashboard(screen) != null)
                    MapScreen.getRemoteDashboard(screen).setOverlayPreferences(
                            MapScreen.getHubService(screen).getOverlayPreferences());
                if (MapScreen.getSegmentTracker(screen) != null) {
                    // KOM tracking flows from the segment tracker into the hub service, the
                    // opposite direction from the dashboard settings above.
                    MapScreen.getHubService(screen).setKomTracking(
                            MapScreen.getSegmentTracker(screen)
                                    .isKomTrackingEnabled());
                }
            }

            if (MapScreen.getPowerRenderer(screen) != null)
                MapScreen.getPowerRenderer(screen).refreshHeartRateGate();
        };

        // On the main looper the refresh runs before this method returns. From any other thread it
        // is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh.run();
        } else {
            MapScreen.getMainHandler(screen).post(refresh);
        }
    }
}
