package com.renvaren.dmd2launcher.Map;

import android.location.Location;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.TrackProgressListener;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupGpxServer;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupGpxServerInterface;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.Map.utils.RoadNameListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.dmd2launcher.Utils.Conversions;

import org.oscim.core.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's map screen. ModulesController builds it in the map container; it owns the
 * MapInstance and answers the rest of the launcher (menu, home widgets, remote keys, licence,
 * storage moves) and the map's calls on its host (lock, bottom menu, warnings, file pickers).
 * Host actions go through the launcher's view model, whose actions Main runs.
 */
public class Map {
    private final ModulesController modulesController;
    private final MapInstance mapInstance;

    /** 1 while the map is locked, 0 when not: the menu locks the map again when it is 1. */
    public int lockStatus = 0;
    /** True while a lock that disables touch is on: screen taps don't toggle the bottom menu. */
    public boolean mapIsTouchLocked = false;

    private boolean isResume = false;
    private boolean minimized = false;
    private boolean internetConnected = false;
    private final List<GetMapDataBase> dataBaseRequests = new ArrayList<>();
    private DMDDialog purchaseDialog;

    public Map(ModulesController modulesController, ViewGroup mapContainer) {
        this.modulesController = modulesController;
        // The map starts unlicensed; the licence checks call setPurchased when one passes.
        mapInstance = new MapInstance(modulesController, this, mapContainer, false);
    }

    public MapInstance getMapInstance() {
        return mapInstance;
    }

    // ---------------- Licence ----------------

    /** A licence, edition key or store purchase of the map passed. */
    public void setPurchased() {
        mapInstance.setLicensed();
        if (purchaseDialog != null) {
            purchaseDialog.close();
            purchaseDialog = null;
        }
    }

    /** Offers the map subscription (6 or 12 months); the choice is bought through Main. */
    public void startPurchaseDialog() {
        if (mapInstance.getLicensed()) {
            return;
        }
        if (purchaseDialog != null) {
            purchaseDialog.close();
            purchaseDialog = null;
        }
        final String sixMonths = modulesController.getContext().getString(R.string.map_purchase_6_months);
        final String twelveMonths = modulesController.getContext().getString(R.string.map_purchase_12_months);
        dialogOutput answer = returnString -> {
            if (purchaseDialog != null) {
                purchaseDialog.close();
                purchaseDialog = null;
            }
            if (sixMonths.equals(returnString)) {
                modulesController.getViewModel().doAction("purchase_map_6");
            } else if (twelveMonths.equals(returnString)) {
                modulesController.getViewModel().doAction("purchase_map_12");
            }
        };
        purchaseDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(answer,
                modulesController.getContext().getString(R.string.map_purchase_title),
                modulesController.getContext().getString(R.string.license_limitation_message),
                sixMonths, twelveMonths,
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.map_layers_downloader_download_icon), true);
    }

    // ---------------- Screen life cycle ----------------

    /** The map is shown (full screen, home slot or beside the roadbook). */
    public void onResumeView() {
        isResume = true;
        mapInstance.onResumeMap(minimized);
    }

    public void onPauseView() {
        isResume = false;
        mapInstance.onPauseMap();
    }

    public boolean getIsResume() {
        return isResume;
    }

    public void onResumeActivity() {
        if (isResume) {
            mapInstance.onResumeMap(minimized);
        }
    }

    public void onPauseActivity() {
        mapInstance.onPauseMap();
    }

    public void onDestroy() {
        isResume = false;
        if (purchaseDialog != null) {
            purchaseDialog.close();
            purchaseDialog = null;
        }
        dataBaseRequests.clear();
        mapInstance.onDestroyMap();
    }

    /** Full map screen: buttons and panels shown. */
    public void setMaximized() {
        minimized = false;
        if (isResume) mapInstance.getUiManager().setMaximizedMapMode();
    }

    /** Map in the home slot or beside the roadbook: the map's own UI hidden. */
    public void setMinimized() {
        minimized = true;
        mapInstance.getUiManager().setMinimizedMapMode();
    }

    public void adjustToBottomMenuHidden(boolean hidden) {
        mapInstance.getUiManager().setBottomMenuHidden(!hidden);
    }

    public void updateStorageDir(File storageDir) {
        mapInstance.setStorageDir(storageDir);
        if (mapInstance.mapInited) {
            mapInstance.getGpxManager().reloadFiles();
        }
    }

    /** On a return to the network the map is redrawn, so online tiles load again. */
    public void updateInterNetStatus(boolean connected) {
        if (connected && !internetConnected && mapInstance.VTMMapView != null && mapInstance.isResumed) {
            mapInstance.getMainThreadHandler().post(() -> mapInstance.getMapView().map().updateMap(true));
        }
        internetConnected = connected;
    }

    // ---------------- Database ----------------

    /** Hands the map database to the request (at once: it is open from the start) and keeps it. */
    public void getMapDataBase(GetMapDataBase request) {
        if (!dataBaseRequests.contains(request)) {
            dataBaseRequests.add(request);
        }
        request.onDataBase(mapInstance.getDatabase());
    }

    public void removeDataBaseRequest(GetMapDataBase request) {
        dataBaseRequests.remove(request);
    }

    // ---------------- Lock ----------------

    /** The screen lock (or unlock) reached the map. */
    public void setLockStatus(boolean locked) {
        lockStatus = locked ? 1 : 0;
        mapInstance.getUiManager().setAutoLocked(locked);
    }

    /** The map's own lock button changed the lock. */
    public void setMapLock(boolean locked, boolean disablesTouch) {
        lockStatus = locked ? 1 : 0;
        mapIsTouchLocked = locked && disablesTouch;
        if (modulesController.getPreferencesHelper().getHideBottomMenuOnLock() && !isTripPlannerActive()) {
            setBottomMenuVisible(!locked);
        }
    }

    // ---------------- Calls from the launcher ----------------

    public boolean processKey(String function, RemoteControllerKeys.controllerKeyTypes type) {
        return mapInstance.getMapControls().processKey(function, type);
    }

    public boolean processJoy(String joy, String remote) {
        return mapInstance.getMapControls().processJoy(joy, remote);
    }

    public void zoomIn() {
        mapInstance.getMapControls().zoomIn();
    }

    public void zoomOut() {
        mapInstance.getMapControls().zoomOut();
    }

    public boolean isTripPlannerActive() {
        return mapInstance.getTripPlannerState();
    }

    public boolean isTripPlannerMode() {
        return mapInstance.getTripPlannerState();
    }

    public void showLongPressScreen(GeoPoint geoPoint) {
        mapInstance.getUiManager().showLongPressScreen(geoPoint);
    }

    public void navigateToLocation(GeoPoint geoPoint) {
        // The map takes fixes only while it shows: asked from elsewhere (a home slot, the roadbook),
        // the route starts at the launcher's last fix.
        Location last = modulesController.getLocationDMD() != null ? modulesController.getLocationDMD().getLastLocation() : null;
        if (last != null && (!mapInstance.isResumed || mapInstance.location == null)) {
            mapInstance.location = last;
        }
        new NavigateChoiceDialog(mapInstance, geoPoint);
    }

    public void loadGpxFile(File gpxFile, GpxFile.gpxType type, boolean centerToBounding) {
        mapInstance.getGpxManager().loadGpx(gpxFile, type, centerToBounding, false);
    }

    /** The last fix the map has, or null before the first one. */
    public Location getLastMapLocation() {
        return mapInstance.location;
    }

    public void addTrackProgressListener(TrackProgressListener listener) {
        mapInstance.getGpxManager().getAnalysisManager().setTrackProgressListener(listener);
    }

    public void removeTrackProgressListener() {
        mapInstance.getGpxManager().getAnalysisManager().setTrackProgressListener(null);
    }

    public void addRoadNameListener(RoadNameListener listener) {
        mapInstance.addRoadNameListener(listener);
    }

    public void removeRoadNameListener(RoadNameListener listener) {
        mapInstance.removeRoadNameListener(listener);
    }

    public void startSOSatLocation(GeoPoint geoPoint) {
        if (geoPoint != null) {
            mapInstance.startSOS(geoPoint);
        }
    }

    public void toggleOnlineLayer() {
        mapInstance.getUiManager().toggleOnlineLayer();
    }

    /** Switches the theme between its day and night style. */
    public void toggleMapLight() {
        int style = mapInstance.getPreferencesManagerMap().getMapStyle() == 0 ? 1 : 0;
        mapInstance.getPreferencesManagerMap().setMapStyle(style);
        mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), style);
    }

    /** Switches between the default and the topo theme, keeping the day or night style. */
    public void toggleMapType() {
        String theme = mapInstance.getPreferencesManagerMap().getMapTheme().contains("vtm") ? "topo_light" : "vtm_light";
        mapInstance.getPreferencesManagerMap().setMapTheme(theme);
        mapInstance.getSourceManager().setTheme(theme, mapInstance.getPreferencesManagerMap().getMapStyle());
    }

    /** 1 when the voice was turned on, 2 when it was muted. */
    public int toggleVoiceMuteState() {
        mapInstance.setVoiceMuteState(!mapInstance.getVoiceMuteState());
        return mapInstance.getVoiceMuteState() ? 2 : 1;
    }

    public boolean quickSaveLocation() {
        return mapInstance.quicklySaveLocation();
    }

    public void showRecordingDialog() {
        mapInstance.getUiManager().viewRecordings();
    }

    /**
     * Adds a waypoint at the current fix to the recording; false when there is no fix or the
     * recorder is neither recording (1) nor paused (2).
     */
    public boolean addNewGPXRecorderWaypoint() {
        int state = modulesController.getLocationDMD().getGpxRecorderManager().getState();
        if (mapInstance.location == null || (state != 1 && state != 2)) {
            return false;
        }
        String name = modulesController.getContext().getString(R.string.map_gpx_recorder_add_waypoint_number) + " " + ((int) modulesController.getLocationDMD().getGpxRecorderManager().getWaypointsAmount() + 1);
        String desc = Conversions.distanceFromMetersToString(modulesController.getLocationDMD().getGpxRecorderManager().getDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true)
                + " - " + Conversions.getHoursFromLongMs(System.currentTimeMillis(), mapInstance.getPreferencesManagerMap().isClock24h());
        modulesController.getLocationDMD().getGpxRecorderManager().saveWaypoint(name, desc, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), mapInstance.location.getAltitude(), "Flag, Green");
        return true;
    }

    /** Starts a new track in the recording; false unless recording (1) or paused (2). */
    public boolean addNewGPXRecorderTrack() {
        int state = modulesController.getLocationDMD().getGpxRecorderManager().getState();
        if (state != 1 && state != 2) {
            return false;
        }
        modulesController.getLocationDMD().getGpxRecorderManager().addTrack("TRACK " + (int) (modulesController.getLocationDMD().getGpxRecorderManager().getTracksAmount() + 1));
        return true;
    }

    // ---------------- The map's calls on its host ----------------

    public void setBottomMenuVisible(boolean visible) {
        modulesController.getMenu().setBottomMenuVisibile(visible);
    }

    /** Settings or the trip planner cover the map: its widgets hide meanwhile. */
    public void setWidgetsVisibilityForSettings(boolean hide) {
        mapInstance.getUiManager().mapShowHideWidget(!hide && mapInstance.getPreferencesManagerMap().getShowMapWidgets());
    }

    /** The widgets read the titles setting when they show again. */
    public void setWidgetsTitleVisibility(boolean hide) {
        mapInstance.getUiManager().mapShowHideWidget(mapInstance.getPreferencesManagerMap().getShowMapWidgets());
    }

    public void openGPX() {
        modulesController.getViewModel().doAction("open_gpx_file");
    }

    public void openGroupGPX() {
        modulesController.getViewModel().doAction("open_group_gpx_file");
    }

    /**
     * Uploads the file as the group ride's track (group owner only); the members' maps fetch it
     * on their next group update. A failed upload is told with a toast.
     */
    public void setGpxForGroup(File gpxFile) {
        final String groupId = mapInstance.getGroupManager().getActiveGroupData().getGroupId();
        mapInstance.runInBackgroundSlowMultiGroup(() -> GroupGpxServer.sendFile(new GroupGpxServerInterface() {
            @Override
            public void success() {
            }

            @Override
            public void failed() {
                mapInstance.getMainThreadHandler().post(() -> Toast.makeText(modulesController.getContext(), R.string.map_group_gpx_upload_failed, Toast.LENGTH_LONG).show());
            }
        }, gpxFile, groupId, mapInstance.getPreferencesManagerMap().getMapPreferences()));
    }

    public void showFireAlert() {
        // Called from worker threads: the view model's LiveData is set on the main thread.
        mapInstance.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("Show_Fire_Alert"));
    }

    public void showWarningRed() {
        mapInstance.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("show_warning_blink_red"));
    }

    public void showWarningGreen() {
        mapInstance.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("show_warning_blink_green"));
    }

    public void showWarningYellow() {
        mapInstance.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("show_warning_blink_yellow"));
    }
}
