/*
 * Builds the map's locations menu and hands each tap to a sub-feature: settings, place search,
 * offline POI search, public hub locations, the user's own locations, sync status and adding a
 * warning or saved location. The menu view is inflated into the map's dialogs container, and every
 * sub-feature object is created on first use through a getter that keeps the instance. Menu taps
 * run after a button-press animation and are then posted to the main thread handler, where most of
 * them close the menu before opening their target. A point set for the trip planner is shared with
 * the offline POI search and is cleared whenever the menu closes. The destroyed flag lets
 * onDestroy run only once and makes most show methods return early afterwards.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2launcher.Map.LocationsManager.GooglePlaceSearch.GooglePlaceSearch;
import com.renvaren.dmd2launcher.Map.LocationsManager.HUB.HUBLocationsManager;
import com.renvaren.dmd2launcher.Map.LocationsManager.HUB.LocationsLoader;
import com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI.POISearchManager;
import com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI.PoiInterface;
import com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations.LocationsSync;
import com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations.MyLocationsManager;
import com.renvaren.dmd2launcher.Map.LocationsManager.Settings.LocationSettings;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import org.oscim.core.GeoPoint;

public class LocationsManager {

    /**
     * Set only by onDestroy and never reset, so once destroyed this instance cannot show the menu
     * again.
     */
    private boolean destroyed = false;
    private MapInstance mapInstance;
    /**
     * Non-null while the root menu is built; closeDialog nulls it, so the next show inflates again
     * and binds fresh listeners.
     */
    private View inflatedView;
    private GooglePlaceSearch googlePlaceSearch;
    private POISearchManager poiSearchManager;
    private LocationsLoader hubLocationsLoad;
    /**
     * Guards onResume so the public hub fetch is requested at most once for the life of this
     * object.
     */
    private boolean hubLocationsFetched = false;
    private HUBLocationsManager hubLocationsManager;
    /**
     * Set by the planner entry point and read by showMapDBPOISearch; closeDialog resets it to
     * null, so it only lasts for one opening of the menu.
     */
    private GeoPoint fromPlannerPoint=null;

    public LocationsManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    private LocationSettings locationSettings;
    /**
     * Created on first call and kept until closeLocationSettings discards it, so repeated calls
     * return the same settings screen.
     */
    public LocationSettings getLocationSettings(){
        if(locationSettings==null){
            locationSettings= new LocationSettings(mapInstance);
        }
        return locationSettings;
    }

    /**
     * After the settings screen is closed and dropped, the root menu is shown again; this happens
     * even when no settings screen existed.
     */
    public void closeLocationSettings(){
        if(locationSettings!=null){
            locationSettings.close();
            locationSettings=null;
        }
        showLocationManagerRoot();
    }

    public LocationsLoader getHubPublicLocations(){
        if(hubLocationsLoad==null){
            hubLocationsLoad=new LocationsLoader(mapInstance);
        }
        return hubLocationsLoad;
    }

    /**
     * The point must be stored before the menu opens, because the offline POI tap reads it later
     * and closing the menu erases it.
     */
    public void showLocationManagerRootForPlanner(GeoPoint geoPoint){
        fromPlannerPoint=geoPoint;
        showLocationManagerRoot();
    }

    /**
     * Public HUB locations are fetched once, at the first resume with the preference on and the
     * maps ready (the loader itself may exist earlier: the zoom checks create it).
     */
    public void onResume(){
        if(!hubLocationsFetched) {
            if (mapInstance.getPreferencesManagerMap().getShowHubPublicLocation() && mapInstance.getSourceManager().getMapsAreReady()) {
                // The flag is set before the request is made, so a later resume does not request
                // again, whatever the request itself does.
                hubLocationsFetched = true;
                getHubPublicLocations().getLocationsFromHub();
            }
        }
    }

    public void showLocationManagerRoot() {
        if (destroyed) {
            return;
        }
        mapInstance.getMapControls().pauseFollowLocation(false);
        // Views and listeners are bound only on the first show after a close; while the menu is
        // already open, a second call only reattaches the same view.
        if (inflatedView == null) {
            // Inflated without attaching (false), because the view is added explicitly at the end
            // of this method.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.locationsmanager_root, mapInstance.getDialogsContainer(), false);

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_3 = inflatedView.findViewById(R.id.button_3);

            // Marks button_1 as selected and button_3 as unselected, using left/right shapes in
            // landscape and top/bottom shapes in portrait, then closes the menu and opens
            // settings.
            button_1.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                closeDialog();
                getLocationSettings().show();
            }), button_1));

            // Mirror of button_1's styling; if the trip planner is active it first calls
            // screenLongPress with null, then closes the menu without opening anything else.
            button_3.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                if(mapInstance.getTripPlannerState()){
                    mapInstance.getTripPlannerManager().screenLongPress(null);
                }
                closeDialog();
            }), button_3));

            AppCompatImageView sync = inflatedView.findViewById(R.id.sync_button);
            if (sync != null) {
                // The icon colour is chosen once at inflation: green with a saved login, red
                // otherwise, so it only changes when the menu is inflated again.
                boolean loggedInSaved = WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences());
                sync.setImageResource(loggedInSaved ? R.drawable.sync_icon_green : R.drawable.sync_icon_red);
                sync.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> showSyncStatusDialog()), sync));
            }

            google_places_container = inflatedView.findViewById(R.id.google_places_container);
            google_places_container.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                closeDialog();
                showGooglePlacesSearch();
            }), google_places_container));
            offline_poi_container = inflatedView.findViewById(R.id.offline_poi_container);
            // Unlike the other entries, this one does not close the menu first; showMapDBPOISearch
            // closes it after toggling, so the planner point is still set when it is read.
            offline_poi_container.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::showMapDBPOISearch), offline_poi_container));
            dmd_hub_container = inflatedView.findViewById(R.id.dmd_hub_container);
            dmd_hub_container.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                closeDialog();
                showHUBLocations();
            }), dmd_hub_container));
            user_locations_container = inflatedView.findViewById(R.id.user_locations_container);
            user_locations_container.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                closeDialog();
                showMyLocations(0, false);
            }), user_locations_container));
            add_warning_container = inflatedView.findViewById(R.id.add_warning_container);
            add_warning_container.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                // A location counts as valid when it exists and is not exactly at latitude 0 and
                // longitude 0; for example 0 and 12.5 passes, while 0 and 0 shows the toast.
                if (mapInstance.location != null && (mapInstance.location.getLatitude() != 0 || mapInstance.location.getLongitude() != 0)) {
                    closeDialog();
                    mapInstance.getUiManager().showCoordinateInput();
                } else {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                }
            }), add_warning_container));
            save_user_location_container = inflatedView.findViewById(R.id.save_user_location_container);
            save_user_location_container.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                // Same validity check as the warning entry; the menu is closed only when a
                // location will be saved.
                if (mapInstance.location != null && (mapInstance.location.getLatitude() != 0 || mapInstance.location.getLongitude() != 0)) {
                    closeDialog();
                    getMyLocationsManager().saveMyLocation(null);
                } else {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                }
            }), save_user_location_container));
        }
        // Removing first and then adding keeps a single copy of the view in the container and
        // places it last among the container's children.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);
    }

    /**
     * Also clears the planner point, so any later POI search falls back to the device location.
     */
    public void closeDialog() {
        if (inflatedView != null) {
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView = null;
        }
        fromPlannerPoint =null;
    }

    /**
     * Only components that already exist are touched; nothing is created here, and the POI dialog
     * is skipped while its root dialog is null.
     */
    public void setLayersOrder() {
        if (googlePlaceSearch != null) {
            googlePlaceSearch.setLayersOrder();
        }
        if (hubLocationsLoad != null) {
            hubLocationsLoad.moveLayersToTop();
        }
        if (poiSearchManager != null && poiSearchManager.getPoiRootDialog() != null) {
            poiSearchManager.getPoiRootDialog().setLayersOrder();
        }
    }

    public GooglePlaceSearch getPlaceSearch() {
        if (googlePlaceSearch == null) {
            googlePlaceSearch = new GooglePlaceSearch(mapInstance);
        }
        return googlePlaceSearch;
    }

    /**
     * Checks run in order: destroyed, then licence (an unlicensed user gets a toast and the
     * purchase dialog), then location. Only a null location is rejected here, so 0,0 still passes.
     */
    public void showGooglePlacesSearch() {
        if (destroyed) {
            return;
        }
        if (!mapInstance.getLicensed()) {
            Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
            mapInstance.getModulesController().getMap().startPurchaseDialog();
            return;
        }
        if (mapInstance.location == null) {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_LONG).show();
            return;
        }
        getPlaceSearch().show(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
    }

    public POISearchManager getPoiSearchManager() {
        if (poiSearchManager == null) {
            poiSearchManager = new POISearchManager(mapInstance);
        }
        return poiSearchManager;
    }

    /**
     * Reports false without creating the POI manager when it has never been used.
     */
    public boolean isPoiDialogVisible(){
        if(poiSearchManager==null){
           return false;
        }
        return poiSearchManager.isPoiVisible();
    }

    public void showMapDBPOISearch() {
        if (destroyed) {
            return;
        }
        // The planner point takes priority over the device location; without either, only a toast
        // is shown.
        if(fromPlannerPoint!=null) {
            getPoiSearchManager().toggle(fromPlannerPoint);
        }else {
            if (mapInstance.location == null) {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_LONG).show();
            } else {
                GeoPoint geoPoint = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                getPoiSearchManager().toggle(geoPoint);
            }
        }
        // Runs on every path, including after the toast, and after the toggle, so the planner
        // point has already been used before it is cleared.
        closeDialog();
    }


    //MyLocation
    private MyLocationsManager myLocationsManager=null;
    public MyLocationsManager getMyLocationsManager(){
        if(myLocationsManager==null) {
            myLocationsManager = new MyLocationsManager(mapInstance);
        }
        return myLocationsManager;
    }

    /**
     * Used by the root menu tap, which passes id 0 and false; the middle argument is always true
     * from here.
     */
    private void showMyLocations(int locationId,boolean fromLocationsManager) {
        if(destroyed){
            return;
        }
        getMyLocationsManager().showMyLocations(locationId,true,fromLocationsManager);
    }

    public void showMyLocationsAt(GeoPoint geoPoint) {
        if(destroyed){
            return;
        }
        // A null point opens the plain list (id 0, both flags false); otherwise the list opens at
        // the given point.
        if(geoPoint==null){
            getMyLocationsManager().showMyLocations(0,false,false);
        }else {
            getMyLocationsManager().showMyLocationsAt(geoPoint, false);
        }
    }

    //DMD HUB
    public HUBLocationsManager getHUBLocationsManager(){
        // The callback lets the hub dialog tell this class to drop its cached manager, so the next
        // getter call builds a new one. nullifyRoot only forgets the reference, closeRoot also
        // closes the box, and backToRoot additionally reopens the root menu.
        if(hubLocationsManager==null) {
            PoiInterface poiInterface=new PoiInterface() {
                @Override
                public void nullifyRoot() {
                    hubLocationsManager=null;
                }

                @Override
                public void closeRoot() {
                    if(hubLocationsManager!=null){
                        hubLocationsManager.closeBox();
                        hubLocationsManager=null;
                    }
                }

                @Override
                public void backToRoot() {
                    if(hubLocationsManager!=null){
                        hubLocationsManager.closeBox();
                        hubLocationsManager=null;
                    }
                    showLocationManagerRoot();
                }

                @Override
                public void showMyLocations() {

                }

                @Override
                public void closeMyLocation(boolean backToLocationMenu) {
                    if(hubLocationsManager!=null){
                        hubLocationsManager.closeBox();
                        hubLocationsManager=null;
                    }
                    if(backToLocationMenu){
                        showLocationManagerRoot();
                    }
                }
            };
            hubLocationsManager = new HUBLocationsManager(mapInstance,mapInstance.getDialogsContainer(),poiInterface);
        }
        return hubLocationsManager;
    }


    public void showHUBLocations() {
        if(destroyed){
            return;
        }
        // Same licence gate as place search: without a licence, a toast and the purchase dialog
        // are shown instead of the hub list.
        if (!mapInstance.getLicensed()) {
            Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
            mapInstance.getModulesController().getMap().startPurchaseDialog();
            return;
        }
        getHUBLocationsManager().show(0,true,false);
    }

    public void showHUBLocationsAt(GeoPoint geoPoint) {
        if(destroyed){
            return;
        }
        if (!mapInstance.getLicensed()) {
            Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
            mapInstance.getModulesController().getMap().startPurchaseDialog();
            return;
        }
        // A null point opens the list with the same arguments as showHUBLocations; otherwise the
        // dialog opens with that location selected.
        if(geoPoint==null){
            getHUBLocationsManager().show(0,true,false);
        }else {
            getHUBLocationsManager().showAndSelectLocation(geoPoint);
        }
    }

    public void notifyHUBLocationsDialog(){
        if(destroyed){
            return;
        }
        // The second null check runs inside the posted task, because a callback may null the
        // manager between posting and running.
        if(hubLocationsManager!=null){
            mapInstance.getMainThreadHandler().post(() -> {
                if (hubLocationsManager != null) {
                    hubLocationsManager.notifyChanges();
                }
            });
        }
    }

    //Sync
    private LocationsSync locationsSync;

    public LocationsSync getLocationsSync() {
        if (locationsSync == null) {
            locationsSync = new LocationsSync(mapInstance);
        }
        return locationsSync;
    }

    /**
     * Creates the sync object if needed; true resumes it and false pauses it.
     */
    public void hubLoginStatus(boolean loginStatus) {
        if (loginStatus) {
            getLocationsSync().onResume();
        } else {
            getLocationsSync().onPause();
        }

    }

    /**
     * Requests server data only when the web API reports a login and the device has a connection;
     * otherwise it returns without any message.
     */
    public void syncMyLocations() {
        if(mapInstance.getGroupManager().getWebApiManager().isLoggedIn()){
            if(CheckInternetStatus.isConnected(mapInstance.getContext())){
                getLocationsSync().getServerData();
            }
        }
    }

    //UI
    private ConstraintLayout button_1;
    private ConstraintLayout button_3;
    private ConstraintLayout google_places_container;
    private ConstraintLayout offline_poi_container;
    private ConstraintLayout user_locations_container;
    private ConstraintLayout dmd_hub_container;
    private ConstraintLayout add_warning_container;
    private ConstraintLayout save_user_location_container;

    /**
     * Each teardown step sits in its own try block, so a failure in one listener or sub-manager
     * does not skip the remaining steps. Sub-managers are guarded with Throwable and view
     * listeners with Exception.
     */
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        try {
            if (button_3 != null) {
                button_3.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (button_1 != null) {
                button_1.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (poiSearchManager != null) {
                poiSearchManager.destroy();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (google_places_container != null) {
                google_places_container.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (offline_poi_container != null) {
                offline_poi_container.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (user_locations_container != null) {
                user_locations_container.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (dmd_hub_container != null) {
                dmd_hub_container.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (add_warning_container != null) {
                add_warning_container.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (save_user_location_container != null) {
                save_user_location_container.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }

        try {
            if (googlePlaceSearch != null) {
                googlePlaceSearch.destroy();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (myLocationsManager != null) {
                myLocationsManager.destroy();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (locationsSync != null) {
                locationsSync.onDestroy();
            }
        } catch (Throwable ignored) {
        }


        // Dropping these references means a later getter call would build new instances, although
        // the destroyed flag keeps the show methods from using them.
        googlePlaceSearch = null;
        poiSearchManager = null;

        // Removes the menu view from the container while inflatedView still refers to it; the
        // fields are cleared only after this call.
        try {closeDialog();}catch (Exception ignored){}


        button_3 = null;
        button_1 = null;
        google_places_container = null;
        offline_poi_container = null;
        user_locations_container = null;
        dmd_hub_container = null;
        add_warning_container = null;
        save_user_location_container = null;
        inflatedView = null;

    }

    /**
     * Holds the dialog that is currently shown, so a second tap on the sync icon closes the old
     * one before building a new one.
     */
    private DMDDialog syncDialog = null;
    private void showSyncStatusDialog() {
        if (syncDialog != null) {
            syncDialog.close();
            syncDialog = null;
        }
        boolean loggedInSaved = WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences());
        boolean licensed = mapInstance.getLicensed();
        // Three cases: with a saved login the action is to sync now, without one but licensed it
        // is to log in, and otherwise it is to buy. The pressed option is found by comparing its
        // label with the localized string.
        if (loggedInSaved) {
            dialogOutput onclick = option -> {
                if (syncDialog != null) {
                    syncDialog.close();
                    syncDialog = null;
                }
                if (option.equals(mapInstance.getContext().getString(R.string.sync_status_sync_now))) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.sync_status_syncing), Toast.LENGTH_SHORT).show();
                    // Location sync and GPX sync each have their own try block, so GPX files are
                    // still synced if the location sync throws.
                    try {
                        syncMyLocations();
                    } catch (Exception ignored) {
                    }
                    try {
                        if(mapInstance.getGpxManager().getGpxSync()!=null) {
                            mapInstance.getGpxManager().getGpxSync().syncGpxFiles();
                        }
                    } catch (Exception ignored) {
                    }
                }
            };

            syncDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(onclick,
                    mapInstance.getContext().getString(R.string.sync_status_title),
                    mapInstance.getContext().getString(R.string.sync_status_logged_in),
                    mapInstance.getContext().getString(R.string.sync_status_sync_now),
                    mapInstance.getContext().getString(R.string.cancel),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud), true);

        } else if (licensed) {
            dialogOutput onclick = option -> {
                if (syncDialog != null) {
                    syncDialog.close();
                    syncDialog = null;
                }
                if (option.equals(mapInstance.getContext().getString(R.string.sync_status_login))) {
                    // The locations menu is closed before the group manager's root dialog opens,
                    // so the two are not shown together.
                    closeDialog();
                    mapInstance.getGroupManager().showRootDialog();
                }
            };

            syncDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(onclick,
                    mapInstance.getContext().getString(R.string.sync_status_title),
                    mapInstance.getContext().getString(R.string.sync_status_not_logged_in),
                    mapInstance.getContext().getString(R.string.sync_status_login),
                    mapInstance.getContext().getString(R.string.cancel),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud), true);
        } else {
            dialogOutput onclick = option -> {
                if (syncDialog != null) {
                    syncDialog.close();
                    syncDialog = null;
                }
                if (option.equals(mapInstance.getContext().getString(R.string.sync_status_buy))) {
                    // Closes the menu before starting the purchase dialog; pressing cancel only
                    // closes the sync dialog.
                    closeDialog();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                }
            };

            syncDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(onclick,
                    mapInstance.getContext().getString(R.string.sync_status_title),
                    mapInstance.getContext().getString(R.string.sync_status_not_registered),
                    mapInstance.getContext().getString(R.string.sync_status_buy),
                    mapInstance.getContext().getString(R.string.cancel),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud), true);
        }
    }
}
