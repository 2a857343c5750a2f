/*
 * Maps string keys from a remote quick-action menu onto operations of one MapScreen and returns
 * short status labels such as "On", "Off", "N/A" or "Recording" for display. performAction runs an
 * action and reports the resulting state, isActionAvailable gates keys whose backing feature may
 * be absent, and getActionState reports the current label without changing anything. All state
 * lives in mapScreen; the handler keeps only that reference, so the three methods stay consistent
 * only because they read the same MapScreen fields. Several actions post their UI work to the
 * screen's handler and return at once, so their label describes the requested change rather than a
 * finished one.
 */
package com.renvaren.dmdplayground;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.util.Log;

import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.devices.remote.QuickActionStore;
import com.renvaren.dmdplayground.devices.remote.RemoteMenuView;
import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.map.OnlineLayerManager;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.second.MapViewPrefs;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.BottomNavView;

/**
 * Implementation of RemoteMenuView.MenuStateProvider bound to a single MapScreen for its whole
 * lifetime.
 */
public class QuickActionHandler implements RemoteMenuView.MenuStateProvider {

    /**
     * Screen whose getters, flags and handler every key reads and changes; the handler holds no
     * state of its own.
     */
    private final MapScreen mapScreen;

    public QuickActionHandler(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public String performAction(String key) {
        // Camera record keys are recognised by QuickActionStore before the string switch; they
        // reset only the pending action and leave the pending target in place.
        if (QuickActionStore.isCameraRecordKey(key)) {
            mapScreen.setPendingAction(-1);
            return mapScreen.handleCameraRecord(key);
        }
        // switch_app runs its switch before the pending action and target are cleared, the reverse
        // of the order used for every key that follows.
        if ("switch_app".equals(key)) {
            String label = mapScreen.performSwitchApp();
            mapScreen.setPendingAction(-1);
            mapScreen.clearPendingTarget(null);
            return label;
        }
        // From here on every key, including unknown ones that end with an empty label, clears both
        // the pending action and the pending target before acting.
        mapScreen.setPendingAction(-1);
        mapScreen.clearPendingTarget(null);
        if ("toggle_map_layer".equals(key)) {
            return mapScreen.toggleMapLayer();
        }
        // Each case returns its own label; a key with no case falls out of the switch to the
        // empty-string return at the end.
        switch (key) {
            // The theme cycles light to dark to auto and back to light; any other stored value,
            // null included, moves to light. Light and dark each store a render theme file before
            // applying, while auto leaves the stored file unchanged. Example: current "dark" gives
            // next "auto", so only applyAutoTheme runs and the label comes from
            // getThemeLabel("auto").
            case "toggle_map_theme": {
                MapScreen.MapThemePrefs prefs = mapScreen.getMapPrefs();
                if (prefs == null) return "N/A";
                String current = prefs.getMapTheme();
                String next;
                if ("light".equals(current)) next = "dark";
                else if ("dark".equals(current)) next = "auto";
                else next = "light";
                prefs.setMapTheme(next);
                if ("light".equals(next)) {
                    prefs.setRenderThemeFile("topo_light.xml");
                    mapScreen.applyLightTheme();
                } else if ("dark".equals(next)) {
                    prefs.setRenderThemeFile("topo_dark.xml");
                    mapScreen.applyLightTheme();
                } else {
                    mapScreen.applyAutoTheme();
                }
                return MapScreen.getThemeLabel(next);
            }
            // The flag is flipped first, the layout is re-applied using the bottom bar height, and
            // then each overlay that exists is given the same value, so the circle state stays in
            // sync across them.
            case "toggle_distance_circles": {
                boolean on = !mapScreen.isDistanceCircles();
                mapScreen.setDistanceCircles(on);
                mapScreen.applyCircleState(mapScreen.getBottomNav().getHeight());
                if (mapScreen.getDistanceCircleOverlay() != null) {
                    mapScreen.getDistanceCircleOverlay().setRunning(on);
                }
                if (mapScreen.getMapRecorderOverlay() != null) {
                    mapScreen.getMapRecorderOverlay().setDistanceCirclesEnabled(on);
                }
                return on ? "On" : "Off";
            }
            // The master switch is set from the negation of "any enabled", so if just one of the
            // user speed limits is on, the toggle turns the master off. Both slots 1 and 2 are
            // then reset so stale limit state does not carry over.
            case "toggle_user_speed": {
                if (mapScreen.alerts.getSettings() == null) return "N/A";
                MapWarningSettings settings = mapScreen.alerts.getSettings();
                boolean on = !settings.isAnyUserSpeedEnabled();
                settings.setUserSpeedMaster(on);
                mapScreen.alerts.resetUserSpeed(1);
                mapScreen.alerts.resetUserSpeed(2);
                if (mapScreen.getMapRecorderOverlay() != null) mapScreen.getMapRecorderOverlay().setUserSpeedEnabled(on);
                return on ? "On" : "Off";
            }
            case "toggle_precipitation": {
                if (mapScreen.getOnlineLayers() == null) return "N/A";
                boolean on = !mapScreen.getOnlineLayers().isWeatherPrecipEnabled();
                // Turning the layer on is refused when no layer is available, returning "Off" with
                // nothing changed; turning it off is always allowed. Offline content, satellite
                // and hillshading below follow the same rule.
                if (on && !mapScreen.isLayerAvailable()) return "Off";
                mapScreen.getOnlineLayers().setWeatherLayerEnabled(OnlineLayerManager.OnlineLayerId.WEATHER_PRECIPITATION, on);
                return on ? "On" : "Off";
            }
            // The regional warning toggles below share one shape: "N/A" when the region's layers
            // are unavailable, otherwise flip the flag and return the new state.
            case "cat_avisos_danger_map": {
                if (!mapScreen.isCatAvailable()) return "N/A";
                boolean on = !mapScreen.getCatLayers().isDangerMapEnabled();
                mapScreen.getCatLayers().setDangerMapEnabled(on);
                return on ? "On" : "Off";
            }
            case "cat_avisos_closures": {
                if (!mapScreen.isCatAvailable()) return "N/A";
                boolean on = !mapScreen.getCatLayers().isClosuresMapEnabled();
                mapScreen.getCatLayers().setClosuresMapEnabled(on);
                return on ? "On" : "Off";
            }
            case "vic_avisos_danger_map": {
                if (!mapScreen.isVicAvailable()) return "N/A";
                boolean on = !mapScreen.getVicLayer().isDangerMapEnabled();
                mapScreen.getVicLayer().setDangerMapEnabled(on);
                return on ? "On" : "Off";
            }
            case "pt_avisos_danger_map": {
                if (!mapScreen.isPtAvailable()) return "N/A";
                boolean on = !mapScreen.getPtLayer().isDangerMapEnabled();
                mapScreen.getPtLayer().setDangerMapEnabled(on);
                return on ? "On" : "Off";
            }
            case "pt_avisos_no_ride": {
                if (!mapScreen.isPtAvailable()) return "N/A";
                boolean on = !mapScreen.getPtLayer().isNoRideEnabled();
                mapScreen.getPtLayer().setNoRideEnabled(on);
                return on ? "On" : "Off";
            }
            // anyActive is true when at least one offline content layer is present; the toggle
            // then removes them all. Otherwise showOfflineContent is called, and the label reports
            // "On" without checking that any layer was added.
            case "toggle_offline_content": {
                if (mapScreen.getOnlineLayers() == null) return "N/A";
                boolean anyActive = !mapScreen.getOnlineLayers().getOfflineContentLayerIds().isEmpty();
                if (!anyActive && !mapScreen.isLayerAvailable()) return "Off";
                if (anyActive) mapScreen.getOnlineLayers().removeAllOfflineContentLayers();
                else mapScreen.showOfflineContent();
                return anyActive ? "Off" : "On";
            }
            case "toggle_esri_satellite": {
                if (mapScreen.getOnlineLayers() == null) return "N/A";
                // Satellite counts as active only when it is the current raster layer; passing
                // null clears the raster layer, and selecting satellite replaces whichever raster
                // layer was shown before.
                boolean active = mapScreen.getOnlineLayers().getActiveRasterLayer() == OnlineLayerManager.OnlineLayerId.ESRI_SATELLITE;
                if (!active && !mapScreen.isLayerAvailable()) return "Off";
                mapScreen.getOnlineLayers().setRasterLayer(active ? null : OnlineLayerManager.OnlineLayerId.ESRI_SATELLITE);
                return active ? "Off" : "On";
            }
            case "toggle_second_map": {
                // The memory check happens before any toggle, so a device short on memory gets
                // "N/A" and the second map is left unchanged.
                if (!MapViewPrefs.hasEnoughMemory()) return "N/A";
                return mapScreen.toggleSecondMap() ? "On" : "Off";
            }
            case "toggle_nav_voice": {
                if (mapScreen.navVoice == null) return  "N/A";
                // on holds the state before the change, so the label is its inverse: enabled
                // before gives "Off".
                boolean on  = mapScreen.navVoice.isEnabled();
                mapScreen.navVoice.setEnabled(!on);
                return on ? "Off" : "On";
            }
            case "toggle_hillshading": {
                if (mapScreen.getOnlineLayers() == null) return "N/A";
                boolean on= mapScreen.getOnlineLayers().isHillshadingEnabled();
                if (!on && !mapScreen.isLayerAvailable()) return "Off";
                mapScreen.getOnlineLayers().setHillshadingEnabled(!on);
                return on ? "Off" : "On";
            }
            case "media_play_pause": {
                // Both media cases need the home media panel and report "N/A" without it; the
                // play/pause label is read after the toggle.
                if (mapScreen.home.getMediaPanel() == null) return "N/A";
                mapScreen.home.getMediaPanel().togglePlayPause();
                return mapScreen.home.getMediaPanel().isPlaying() ? "Paused" : "Playing";
            }
            case "media_next": {
                if (mapScreen.home.getMediaPanel() == null) return "N/A";
                mapScreen.home.getMediaPanel().skipNext();
                return "Skipped";
            }
            case "toggle_follow":{
                // The follow mode is set to whatever value the screen currently provides; the
                // empty label leaves the caption to the menu.
                if (mapScreen.getFollowHost() == null || mapScreen.getFollowHost().getFollowManager() == null) return "N/A";
                mapScreen.getFollowHost().getFollowManager().setFollowMode(mapScreen.getFollowModeValue());
                return "";
            }
            case "toggle_auto_zoom": {
                if (mapScreen.getFollowHost() == null || mapScreen.getFollowHost().getFollowManager() == null) return "N/A";
                MapFollowManager fm = mapScreen.getFollowHost().getFollowManager();
                // The new auto zoom value is applied, persisted, and then both follow and the
                // route overlay, when present, are refreshed so they pick it up.
                boolean on= fm.isAutoZoom();
                fm.setAutoZoom(!on);
                fm.saveAutoZoom(!on);
                mapScreen.refreshFollow();
                if (mapScreen.getRouteOverlayHost() != null) {
                    mapScreen.getRouteOverlayHost().refresh();
                }
                return on ? "Off" : "On";
            }
            case "toggle_screen_touch":
                mapScreen.toggleScreenTouch();
                // The lock state is read after toggling: a locked screen reports "Off", meaning
                // touch input is disabled.
                return mapScreen.isScreenTouchLocked() ? "Off" : "On";
            case "quick_save_location":
                mapScreen.prepareAction();
                // Without a trip tracker or a last known location the user gets a toast and "No
                // fix"; otherwise the saved-location screen opens at that latitude and longitude.
                Location loc = mapScreen.getTripTracker() != null ? mapScreen.getTripTracker().getLastLocation() : null;
                if (loc == null) { mapScreen.showToast(mapScreen.getHostContext().getString(R.string.no_location_fix)); return "No fix"; }
                mapScreen.openLocation(loc.getLatitude(), loc.getLongitude());
                return "Opened";
            case "go_to_device_home":
                mapScreen.prepareAction();
                try {
                    // Builds the standard launcher home intent; NEW_TASK is set because it is
                    // started from the host context rather than as a result of an activity call.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Record which launcher the home intent resolves to before starting it
                    String resolved;
                    // The lookup sits in its own try so a failure only changes the logged text,
                    // written as "package/activity", and never stops the launch itself.
                    try {
                        ResolveInfo info = mapScreen.getHostContext().getPackageManager()
                                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null && info.activityInfo != null) {
                            resolved = info.activityInfo.packageName + "/" + info.activityInfo.name;
                        } else {
                            resolved = "unresolved";
                        }
                    } catch (Exception e) {
                        resolved = "resolve-error: " + e.getMessage();
                    }
                    CrashReporter.log("QuickActions", "go_to_device_home resolves to ".concat(resolved));
                    Log.i("QuickActions", "Go to Device Home \u2192 ".concat(resolved));
                    mapScreen.getHostContext().startActivity(intent);
                    return "Opened";
                } catch (Exception e) {
                    Log.w("QuickActions", "Go to Device Home failed: " + e.getMessage());
                    CrashReporter.log("QuickActions", "go_to_device_home FAILED: " + e.getMessage());
                    return "N/A";
                }
            case "gpx_recorder": {
                // The recorder steps IDLE to start, RECORDING to pause, and any other state, such
                // as paused, to resume.
                if (mapScreen.getGpxRecorder() == null) return "N/A";
                GpxRecordingManager.RecordingState state = mapScreen.getGpxRecorder().getState();
                if (state == GpxRecordingManager.RecordingState.IDLE) {
                    mapScreen.getGpxRecorder().startRecording();
                    return "Recording";
                } else if (state == GpxRecordingManager.RecordingState.RECORDING) {
                    mapScreen.getGpxRecorder().pauseRecording();
                    return "Paused";
                } else {
                    mapScreen.getGpxRecorder().resumeRecording();
                    return "Recording";
                }
            }
            // Stopping navigation is posted to the screen handler, so "Stopped" is returned before
            // the stop actually runs.
            case "fixed_finish_navigation":
                if (mapScreen.getRoutingPtState() == null) return "N/A";
                mapScreen.getHandler().post(() -> mapScreen.stopNavigation());
                return "Stopped";
            // Both group actions need an active group id and location sharing to be on; either
            // missing gives "N/A".
            case "fixed_view_active_group":
                if (mapScreen.getHelpHost() == null || mapScreen.getHelpHost().getActiveGroupId() == null) return "N/A";
                if (!mapScreen.getHelpHost().sharingLocation) return "N/A";
                mapScreen.prepareAction();
                mapScreen.getHandler().post(() -> mapScreen.openGroupEditor(null));
                return "Opened";
            case "fixed_help_me":
                if (mapScreen.getHelpHost() == null || mapScreen.getHelpHost().getActiveGroupId() == null) return "N/A";
                if (!mapScreen.getHelpHost().sharingLocation) return "N/A";
                // needsHelp is flipped: raising the request returns "Help", clearing it returns
                // "OK".
                boolean helpOpen = mapScreen.getHelpHost().needsHelp;
                mapScreen.getHelpHost().setNeedsHelp(!helpOpen);
                return helpOpen ? "OK" : "Help";
            case "fixed_bmw_sensor_details":
                // The sensor screen opens only when deviceStore finds a device with that exact
                // name.
                if (mapScreen.deviceStore.findByName("BMW Sync Box") == null) return "N/A";
                mapScreen.getHandler().post(() -> mapScreen.openBmwSync());
                return "Opened";
            case "fixed_tenere_abs":
                return mapScreen.getTenereAbs();
            case "fixed_insta360_record":
                if (!mapScreen.isInstaAvailable()) return "N/A";
                // The recording state is read before toggling so the label describes the new
                // state: recording before gives "Stopped". The next camera case does the same.
                boolean wasRecording = mapScreen.isInstaRecording();
                mapScreen.toggleInstaRecord();
                return wasRecording ? "Stopped" : "Recording";
            case "fixed_dji_record":
                if (!mapScreen.isScreenRecordAvailable()) return "N/A";
                boolean wasDjiRecording = mapScreen.isDjiRecording();
                mapScreen.toggleDjiRecord();
                return wasDjiRecording ? "Stopped" : "Recording";
            case "fixed_record_all_cameras":
                // The all-cameras action starts or stops recording from the current combined state
                // rather than flipping each camera on its own.
                if (!mapScreen.isRecordingAvailable()) return "N/A";
                if (mapScreen.isCameraRecording()) {
                    mapScreen.stopCameraRecording();
                    return "Stopped";
                } else {
                    mapScreen.startCameraRecording();
                    return "Recording";
                }
            case "fixed_toggle_map_devices":
                // The tab toggles below switch between MAP and a fixed tab: from that tab they go
                // back to MAP, and from any other tab, MAP included, they go to it. Example: on
                // HOME, this key selects DEVICES and returns "Devices". The tab is selected on the
                // handler, and the label is the target.
                if (mapScreen.getBottomNav() == null) return "N/A";
                {
                    BottomNavView.Tab current = mapScreen.getCurrentTab();
                    BottomNavView.Tab target = current == BottomNavView.Tab.DEVICES
                            ? BottomNavView.Tab.MAP : BottomNavView.Tab.DEVICES;
                    mapScreen.getHandler().post(() -> mapScreen.getBottomNav().selectTab(target));
                    return target == BottomNavView.Tab.MAP ? "Map" : "Devices";
                }
            case "fixed_toggle_map_home":
                if (mapScreen.getBottomNav() == null) return "N/A";
                {
                    BottomNavView.Tab current = mapScreen.getCurrentTab();
                    BottomNavView.Tab target = current == BottomNavView.Tab.HOME
                            ? BottomNavView.Tab.MAP : BottomNavView.Tab.HOME;
                    mapScreen.getHandler().post(() -> mapScreen.getBottomNav().selectTab(target));
                    return target == BottomNavView.Tab.MAP ? "Map" : "Home";
                }
            case "fixed_toggle_map_roadbook":
                if (mapScreen.getBottomNav() == null) return "N/A";
                {
                    BottomNavView.Tab current = mapScreen.getCurrentTab();
                    BottomNavView.Tab target = current == BottomNavView.Tab.ROADBOOK
                            ? BottomNavView.Tab.MAP : BottomNavView.Tab.ROADBOOK;
                    mapScreen.getHandler().post(() -> mapScreen.getBottomNav().selectTab(target));
                    return target == BottomNavView.Tab.MAP ? "Map" : "Roadbook";
                }
            // Skipping needs both a loaded GPX trip and a routing state; the point to skip comes
            // from the trip's skipPoint.
            case "fixed_skip_next_route_point":
                if (mapScreen.getGpxTrip() == null || mapScreen.getRoutingPtState() == null) return "N/A";
                GpxPoint hopTarget = mapScreen.getGpxTrip().skipPoint;
                if (hopTarget == null) return "N/A";
                // The posted lambda skips the point read here, not whatever skipPoint holds when
                // it later runs.
                final GpxPoint target = hopTarget;
                mapScreen.getHandler().post(() -> mapScreen.skipRoutePoint(target));
                return "Skipped";
            // This key always reports "N/A" and changes nothing.
            case "toggle_tilt_map":
                return "N/A";
            case "toggle_bottom_menu":
                return mapScreen.toggleBottomMenu();
            case "toggle_app_theme":
                // Mode 0 is chosen when the app theme is currently dark and 1 otherwise, and the
                // label is read after the change.
                mapScreen.setThemeMode(ThemeManager.isDarkTheme() ? 0 : 1);
                return mapScreen.getThemeModeLabel();
            case "trip_switch":
                if (mapScreen.getTripTracker() == null) return "N/A";
                // The label is read after toggling, so it names the newly selected trip.
                mapScreen.getTripTracker().toggleTrip();
                return mapScreen.getTripLabel();
            case "trip_reset":
                if (mapScreen.getTripTracker() == null) return "N/A";
                // The label is taken before the reset so the message names the trip that was just
                // reset; onTripReset runs only after the tracker has cleared it.
                String label = mapScreen.getTripLabel();
                mapScreen.getTripTracker().resetSelectedTrip();
                mapScreen.onTripReset();
                return "Reset " + label;
            case "improve_map":
                // Both report screens are opened with QUICK_ACTIONS as their source, after
                // prepareAction has run.
                mapScreen.prepareAction();
                mapScreen.openImprove(MapScreen.ImproveReport.QUICK_ACTIONS);
                return "Open";
            case "rider_report":
                mapScreen.prepareAction();
                mapScreen.openReport(MapScreen.ImproveReport.QUICK_ACTIONS);
                return "Open";
            case "close_dmd2":
                // Closing is delayed by 200 ms and returns "" at once; it only finishes and
                // removes the task when the host context is an Activity, and otherwise does
                // nothing.
                mapScreen.getHandler().postDelayed(() -> {
                    if (mapScreen.getHostContext() instanceof Activity) {
                        ((Activity) mapScreen.getHostContext()).finishAndRemoveTask();
                    }
                }, 200L);
                return "";
            case "voice_note":
                return mapScreen.handleVoiceNote();
            case "fixed_change_routing_profile":
                // The routing profile dialog is offered only while a routing state exists, and it
                // is opened on the handler.
                if (mapScreen.getRoutingPtState() == null) return "N/A";
                mapScreen.getHandler().post(() -> mapScreen.showRoutingProfileDialog());
                return "Opened";
            case "fixed_invert_direction":
                // Inverting needs an active GPX trip with a non-null invertName; the name is
                // captured now and passed to the posted call.
                String invertName = (mapScreen.getGpxTrip() != null && mapScreen.getGpxTrip().active) ? mapScreen.getGpxTrip().invertName : null;
                if (invertName == null) return "N/A";
                mapScreen.getHandler().post(() -> mapScreen.invertDirection(invertName));
                return "Inverted";
        }
        // Keys with no matching case fall through to an empty label.
        return "";
    }

    /**
     * Only the keys whose feature can be missing are gated here, and they match the "N/A" checks
     * in performAction; every other key, unknown ones included, is reported available.
     */
    @Override
    public boolean isActionAvailable(String key) {
        switch (key) {
            case "pt_avisos_danger_map":
            case "pt_avisos_no_ride":
                return mapScreen.isPtAvailable();
            case "cat_avisos_danger_map":
            case "cat_avisos_closures":
                return mapScreen.isCatAvailable();
            case "vic_avisos_danger_map":
                return mapScreen.isVicAvailable();
            case "switch_app":
                // switch_app is offered only when QuickActionStore finds the wired devices app
                // installed in the host context.
                return QuickActionStore.isWiredDevicesInstalled(mapScreen.getHostContext());
            case "toggle_second_map":
                return MapViewPrefs.hasEnoughMemory();
            default:
                return true;
        }
    }

    /**
     * Every key is reported as supported, whatever its value.
     */
    @Override
    public boolean isActionSupported(String key) {
        return true;
    }

    /**
     * Reports the current label for a key without changing anything, using the same "On"/"Off"
     * wording that performAction returns for the toggles. Keys it does not list get "".
     */
    @Override
    public String getActionState(String key) {
        switch (key) {
            case "toggle_precipitation":
                return mapScreen.getOnlineLayers() != null && mapScreen.getOnlineLayers().isWeatherPrecipEnabled() ? "On" : "Off";
            case "toggle_screen_touch":
                return mapScreen.isScreenTouchLocked() ? "Off" : "On";
            case "cat_avisos_danger_map":
                return mapScreen.isCatAvailable() && mapScreen.getCatLayers().isDangerMapEnabled() ? "On" : "Off";
            case "cat_avisos_closures":
                return mapScreen.isCatAvailable() && mapScreen.getCatLayers().isClosuresMapEnabled() ? "On" : "Off";
            case "vic_avisos_danger_map":
                return mapScreen.isVicAvailable() && mapScreen.getVicLayer().isDangerMapEnabled() ? "On" : "Off";
            case "toggle_nav_voice":
                return mapScreen.navVoice != null && mapScreen.navVoice.isEnabled() ? "On" : "Off";
            case "toggle_user_speed":
                return mapScreen.alerts.getSettings() != null && mapScreen.alerts.getSettings().isAnyUserSpeedEnabled() ? "On" : "Off";
            case "pt_avisos_danger_map":
                return mapScreen.isPtAvailable() && mapScreen.getPtLayer().isDangerMapEnabled() ? "On" : "Off";
            case "pt_avisos_no_ride":
                return mapScreen.isPtAvailable() && mapScreen.getPtLayer().isNoRideEnabled() ? "On" : "Off";
            case "toggle_map_layer":
                // The map layer counts as on when a raster layer is active, hillshading is on, or
                // precipitation is on. Example: hillshading alone gives "On".
                return mapScreen.getOnlineLayers() != null && (mapScreen.getOnlineLayers().getActiveRasterLayer() != null || mapScreen.getOnlineLayers().isHillshadingEnabled() || mapScreen.getOnlineLayers().isWeatherPrecipEnabled()) ? "On" : "Off";
            case "toggle_map_theme": {
                MapScreen.MapThemePrefs prefs = mapScreen.getMapPrefs();
                return prefs != null ? MapScreen.getThemeLabel(prefs.getMapTheme()) : "N/A";
            }
            case "toggle_esri_satellite":
                return mapScreen.getOnlineLayers() != null
                        && mapScreen.getOnlineLayers().getActiveRasterLayer() == OnlineLayerManager.OnlineLayerId.ESRI_SATELLITE
                        ? "On" : "Off";
            case "toggle_offline_content":
                return mapScreen.getOnlineLayers() != null && !mapScreen.getOnlineLayers().getOfflineContentLayerIds().isEmpty() ? "On" : "Off";
            case "toggle_second_map":
                return mapScreen.isSecondMapOn() ? "On" : "Off";
            case "toggle_hillshading":
                return mapScreen.getOnlineLayers() != null && mapScreen.getOnlineLayers().isHillshadingEnabled() ? "On" : "Off";
            case "media_play_pause":
                return mapScreen.home.getMediaPanel() != null
                        && mapScreen.home.getMediaPanel().isPlaying() ? "Playing" : "Paused";
            case "toggle_auto_zoom":
                return mapScreen.getFollowHost() != null && mapScreen.getFollowHost().getFollowManager() != null
                        && mapScreen.getFollowHost().getFollowManager().isAutoZoom() ? "On" : "Off";
            case "gpx_recorder":
                // A missing recorder reports "Idle" here, where performAction reports "N/A" for
                // the same case.
                if (mapScreen.getGpxRecorder() == null) return "Idle";
                switch (mapScreen.getGpxRecorder().getState()) {
                    case RECORDING: return "Recording";
                    case PAUSED:    return "Paused";
                    default:        return "Idle";
                }
            case "toggle_distance_circles":
                return mapScreen.isDistanceCircles() ? "On" : "Off";
            case "toggle_app_theme":
                return mapScreen.getThemeModeLabel();
            case "toggle_bottom_menu":
                // "Off" is reported only when the bottom bar exists and is not visible; with no
                // bottom bar the state reads "On".
                return mapScreen.getBottomNav() != null && mapScreen.getBottomNav().getVisibility() != android.view.View.VISIBLE
                        ? "Off" : "On";
            case "trip_switch":
                if (mapScreen.getTripTracker() == null) return "N/A";
                // Trip index 0 is shown as "A → B" and any other index as "B → A".
                return mapScreen.getTripTracker().getSelectedTrip() == 0 ? "A → B" : "B → A";
            case "trip_reset":
                return mapScreen.getTripTracker() != null ? mapScreen.getTripLabel() : "N/A";
            case "switch_app":
                // An empty stored package shows the "not set" string resource; otherwise the label
                // is the display name MapScreen resolves for that package.
                String pkg = new QuickActionStore(mapScreen.getHostContext()).getSwitchAppPackage();
                return pkg.isEmpty() ? mapScreen.getHostContext().getString(R.string.switch_app_not_set) : mapScreen.getSwitchAppName(pkg);
            case "fixed_tenere_abs":
                return mapScreen.getTenereAbsState();
            default:
                return "";
        }
    }
}
