/*
 * Runs group location sharing on the map. It logs the user in to the web API, lets them pick a
 * group, polls member data, posts the user's own location and draws sharing members as avatar pins
 * on a marker layer. onResume registers an SOS broadcast receiver and, when a saved login exists,
 * validates it and starts the loops; onPause unregisters the receiver and stops them. Two
 * main-looper handlers drive the loops: clockHandler reruns threeSecondsActions and
 * selfUpdateHandler reruns updateSelf, each every 1500 ms. The active group id, activeGroupData
 * and the flags queueProcessed, clearData, skip and pendingUserUpdate are shared between
 * main-looper callbacks and tasks handed to mapInstance.runInBackground*.
 */
package com.renvaren.dmd2_map.GroupShare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutputLogin;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.GroupShare.UIBoxes.DialogCloseCallback;
import com.renvaren.dmd2_map.GroupShare.UIBoxes.GroupUiRoot;
import com.renvaren.dmd2_map.GroupShare.UIBoxes.Selector.GroupSelectCallback;
import com.renvaren.dmd2_map.GroupShare.UIBoxes.Selector.GroupSelector;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2_map.GroupShare.WebAPI.GroupDataUpdateCallback;
import com.renvaren.dmd2_map.GroupShare.WebAPI.LoginCallback;
import com.renvaren.dmd2_map.GroupShare.WebAPI.UserDataUpdateCallback;
import com.renvaren.dmd2_map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.CheckInternetStatus;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Owned by one MapInstance and driven by its onResume/onPause calls and by showRootDialog from the
 * UI; the web API manager, group data and marker layer are created on first use.
 */
public class GroupManager {
    private final MapInstance mapInstance;

    //region webApi
    private WebApiManager webApiManager;
    /**
     * Builds the WebApiManager on the first call from the map's preferences and session logger,
     * then keeps returning that same instance.
     */
    public WebApiManager getWebApiManager() {
        if(webApiManager==null){
            webApiManager = new WebApiManager(mapInstance, mapInstance.getPreferencesManagerMap().getAppPreferences(), mapInstance.getSessionLogger());
        }
        return webApiManager;
    }
    //endregion


    public GroupManager(MapInstance mapInstance){
        this.mapInstance = mapInstance;
    }

    //region all extras
    private boolean isResumed = false;
    private BroadcastReceiver sosReceiver;
    /**
     * isResumed makes repeated pause calls no-ops. Unregistering a receiver that is not registered
     * throws, so the failure is only logged. Both polling loops are stopped here.
     */
    public void onPause(){
        if(isResumed){
            mapInstance.getSessionLogger().logToFile("Group Manager - Pausing");
            isResumed = false;
            if (sosReceiver != null){
                try {
                    mapInstance.getContext().unregisterReceiver(sosReceiver);
                } catch (Exception e){
                    Log.v("DMD2","Failed to Unregister Adv Ctrl Receiver: " + e);
                }
            }
            clockHandler.removeCallbacks(clockTimer);
            // Passing null clears every pending callback and message on clockHandler, not only
            // clockTimer.
            clockHandler.removeCallbacksAndMessages(null);
            // stopUpdateSelf hands the removal to a runInBackgroundQuickSingle task, so it does
            // not happen at once.
            stopUpdateSelf();
        }
    }
    /**
     * isResumed makes repeated resume calls no-ops; otherwise a second receiver would be
     * registered and both loops started twice.
     */
    public void onResume(){
        if (!isResumed) {
            mapInstance.getSessionLogger().logToFile("Group Manager - Resuming");
            isResumed = true;





            // Only the "com.renvaren.advsos" action with an "sos" extra counts. The help flag is
            // stored only while logged in with an active group, so an SOS outside a group ride is
            // logged and then ignored.
            sosReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getExtras() != null && intent.getAction() != null) {
                        if (intent.getAction().equals("com.renvaren.advsos")) {
                            if (intent.hasExtra("sos")) {
                                mapInstance.getSessionLogger().logToFile("Group Manager - Got SOS from SOS App");
                                if (getWebApiManager().isLoggedIn() && getActiveGroupId() != -1) {
                                    mapInstance.getSessionLogger().logToFile("Group Manager - SOS Receiver - Asking for help!");
                                    mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putBoolean("group_ride_i_need_help",true).apply();
                                    if(groupUiRoot!=null){
                                        groupUiRoot.setNeedsHelp();
                                    }
                                }
                            }
                        }
                    }
                }
            };
            // From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is
            // exported; RECEIVER_EXPORTED lets broadcasts from another app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                mapInstance.getContext().registerReceiver(sosReceiver, new IntentFilter("com.renvaren.advsos"), Context.RECEIVER_EXPORTED);
            } else {
                mapInstance.getContext().registerReceiver(sosReceiver, new IntentFilter("com.renvaren.advsos"));
            }




            // Automatic login runs only with a saved login; otherwise nothing starts until
            // showRootDialog is used.
            if(WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getAppPreferences())){
                if (!getWebApiManager().isLoggedIn()) {
                    mapInstance.getSessionLogger().logToFile("Group Manager - User is not logged in! Going to login / validate tokens.");
                    LoginCallback loginCallback = result -> {
                        // Result 1 means success; any other result is ignored here and no loop
                        // starts.
                        if (result == 1) {
                            if (getActiveGroupId() != -1) {
                                mapInstance.getSessionLogger().logToFile("Group Manager - Got active group, going to listen to it!");
                                // Open login or group dialogs are closed so no stale UI stays up
                                // once listening begins on resume.
                                if(loginDialog !=null){
                                    loginDialog.close();
                                    loginDialog = null;
                                }
                                if(groupUiRoot !=null){
                                    groupUiRoot.closeBox();
                                    groupUiRoot = null;
                                }
                                // listenToGroup starts the member-polling loop. The own-location
                                // loop starts only when the share preference is on.
                                listenToGroup(getActiveGroupId());
                                if (getShareLocation()) {
                                    mapInstance.getSessionLogger().logToFile("Group Manager - Going to update own location");
                                    updateSelf();
                                }
                            }
                        }
                    };
                    getWebApiManager().validateToken(loginCallback);
                } else {
                    if (getActiveGroupId() != -1) {
                        listenToGroup(getActiveGroupId());
                        if (getShareLocation()) {
                            updateSelf();
                        }
                    }
                }
            }
        }
    }

    public boolean getShareLocation(){
        // Sharing is off when the preference has never been set.
        return mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("groupmanager_share_location",false);
    }
    //endregion

    private ActiveGroupData activeGroupData;
    /**
     * Box enclosing all sharing members and the own location, recomputed on each poll that has
     * points; null until the first such poll.
     */
    private BoundingBox boundingBox;
    private ItemizedLayer myLocationsOnMap;
    private DMDDialog loginDialog = null;
    private DMDDialog noGroupsYetDialog = null;
    private GroupSelector groupSelectorDialog = null;
    private GroupUiRoot groupUiRoot = null;

    //region user login to web
    private void requestUserLogin(){
        if(loginDialog !=null){
            loginDialog.close();
            loginDialog = null;
        }
        dialogOutputLogin loginDialogOutput = new dialogOutputLogin() {
            @Override
            public void pressedCancel() {
                if(loginDialog !=null){
                    loginDialog.close();
                    loginDialog = null;
                }
            }

            @Override
            public void pressedButtonLogin(String username, String password) {
                LoginCallback loginCallback = result -> {
                    if (result == 1) {
                        if(loginDialog !=null){
                            loginDialog.close();
                            loginDialog = null;
                        }
                        if(groupUiRoot !=null){
                            groupUiRoot.closeBox();
                            groupUiRoot = null;
                        }
                        updateSelf();
                        showRootDialog();
                    } else if (loginDialog != null) {
                        loginDialog.showButton();
                        loginDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_failed));
                    }
                };
                // The button is hidden while the request runs so the same credentials cannot be
                // sent twice.
                loginDialog.hideButton();
                loginDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_connecting_to_server));
                getWebApiManager().login(loginCallback, username, password);
            }
        };
        loginDialog = mapInstance.getUiManager().getDialogManager().loginDialog(loginDialogOutput,mapInstance.getContext().getString(R.string.user_groups_login_title), mapInstance.getContext().getString(R.string.user_groups_login_message),mapInstance.getContext().getString(R.string.user_groups_login_button_login),mapInstance.getContext().getString(R.string.cancel), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.dmd2_icon_splash), true);
    }


    /**
     * Decision order: no network shows a toast; a live login opens the group UI; a saved login is
     * checked first and then opens the UI or falls back to the login dialog; otherwise the login
     * dialog opens.
     */
    public void showRootDialog(){
        if(CheckInternetStatus.isConnected(mapInstance.getContext())) {
            // Reading the field instead of the getter skips building a manager just to ask whether
            // it is logged in; a null field falls through to the saved-login check.
            if (webApiManager != null && getWebApiManager().isLoggedIn()) {
                showGroupRootUI();
            } else if (WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getAppPreferences())) {
                LoginCallback loginCallback = result -> {
                    if (result == 1) {
                        showGroupRootUI();
                    } else {
                        requestUserLogin();
                    }
                };
                getWebApiManager().validateToken(loginCallback);
            } else {
                requestUserLogin();
            }
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getText(R.string.download_manager_active_download_no_net), Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region group box
    private int getActiveGroupId(){
        // -1 means no group is selected. The same sentinel is written on logout and on group
        // change.
        return mapInstance.getPreferencesManagerMap().getAppPreferences().getInt("groupmanager_groupid",-1);
    }
    /**
     * Any open selector is closed before a new one is built. Each callback closes the selector it
     * came from before acting.
     */
    private void GroupSelectDialog(){
        if(groupSelectorDialog !=null){
            groupSelectorDialog.close(mapInstance.getUiManager().getDialogsView());
            groupSelectorDialog = null;
        }
        GroupSelectCallback callback = new GroupSelectCallback(){

            @Override
            public void selectedGroupId(int groupId) {
                if(groupSelectorDialog !=null){
                    groupSelectorDialog.close(mapInstance.getUiManager().getDialogsView());
                    groupSelectorDialog = null;
                }
                // The id goes both to the preference, so it survives restarts, and to
                // groupActiveId, which updateSelf reads directly.
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putInt("groupmanager_groupid",groupId).apply();
                groupActiveId = groupId;

                showGroupRootUI();
                updateSelf();
            }

            @Override
            public void noGroupsYet() {
                if(groupSelectorDialog !=null){
                    groupSelectorDialog.close(mapInstance.getUiManager().getDialogsView());
                    groupSelectorDialog = null;
                }
                if(noGroupsYetDialog !=null){
                    noGroupsYetDialog.close();
                    noGroupsYetDialog = null;
                }
                dialogOutput output = buttonText -> {
                    if(noGroupsYetDialog !=null){
                        noGroupsYetDialog.close();
                        noGroupsYetDialog = null;
                    }
                    // Buttons are told apart by their localized label text, so the two labels must
                    // stay different strings.
                    if(buttonText.equals(mapInstance.getContext().getString(R.string.user_groups_group_no_groups_go_to_website))){
                        try {
                            mapInstance.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.ride-groups.example/groups/")));
                        } catch (Exception e){
                            // nothing
                        }
                    } else if (buttonText.equals(mapInstance.getContext().getString(R.string.user_groups_group_logout))){
                        // Logout stops both loops, blanks the saved credentials and the group id,
                        // then marks the API manager as logged out.
                        clockHandler.removeCallbacks(clockTimer);
                        clockHandler.removeCallbacksAndMessages(null);
                        stopUpdateSelf();
                        mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_username","").apply();
                        mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_password","").apply();
                        mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_token","").apply();
                        mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_token","").apply();
                        mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putInt("groupmanager_groupid",-1).apply();
                        getWebApiManager().setLoggedOut();
                    }

                };

                noGroupsYetDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(output, mapInstance.getContext().getResources().getString(R.string.user_groups_group_no_groups_dialog_title),mapInstance.getContext().getResources().getString(R.string.user_groups_group_no_groups_dialog_message),mapInstance.getContext().getResources().getString(R.string.user_groups_group_no_groups_go_to_website),mapInstance.getContext().getResources().getString(R.string.user_groups_group_logout),mapInstance.getContext().getResources().getString(R.string.cancel), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_launcher_foreground), true);
            }

            @Override
            public void cancelSelection() {
                if(groupSelectorDialog !=null){
                    groupSelectorDialog.close(mapInstance.getUiManager().getDialogsView());
                    groupSelectorDialog = null;
                }

            }

            @Override
            public void logout() {
                if(groupSelectorDialog !=null){
                    groupSelectorDialog.close(mapInstance.getUiManager().getDialogsView());
                    groupSelectorDialog = null;
                }
                clockHandler.removeCallbacks(clockTimer);
                clockHandler.removeCallbacksAndMessages(null);
                stopUpdateSelf();
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_username","").apply();
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_password","").apply();
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_token","").apply();
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putString("webapi_token","").apply();
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putInt("groupmanager_groupid",-1).apply();
                getWebApiManager().setLoggedOut();

            }
        };

        // The selector gets the current active group id, -1 when none, and reports through the
        // callback above.
        groupSelectorDialog = new GroupSelector(mapInstance, getWebApiManager(), mapInstance.getUiManager().getDialogsView(), mapInstance.getContext().getString(R.string.user_groups_group_select_dialog), mapInstance.getContext().getString(R.string.user_groups_group_select_set_button), mapInstance.getContext().getString(R.string.cancel), mapInstance.getContext().getString(R.string.user_groups_group_logout), callback, getActiveGroupId());
    }


    /**
     * Without a group this opens the selector instead. Otherwise listening restarts, which resets
     * the poll loop, and one root UI is reused until its close callback clears the reference.
     */
    private void showGroupRootUI(){
        if(getActiveGroupId()==-1){
            GroupSelectDialog();
            return;
        }
        listenToGroup(getActiveGroupId());
        DialogCloseCallback callback = new DialogCloseCallback() {
            @Override
            public void close() {
                if(groupUiRoot !=null){
                    groupUiRoot = null;
                }
            }
            @Override
            public void changeGroup() {
                // clearData makes the next background pass wipe the group data and open the
                // selector. Own updates and pins stop right away.
                clearData = true;
                stopUpdateSelf();
                groupActiveId = -1;
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putInt("groupmanager_groupid",-1).apply();
                clearMapPins();
            }

            @Override
            public void changeShareLocationStatus(boolean status) {
                // Turning sharing off does not call updateSelf here; a loop that is already
                // running posts the not-sharing status once and then stops.
                if(status){
                    updateSelf();
                }
            }
        };
        if(groupUiRoot==null){
            // getActiveGroupData creates the data object so GroupUiRoot never gets null, because
            // the constructor reads the field directly.
            if(activeGroupData == null){
                getActiveGroupData();
                getActiveGroupData().getMembers();
                getActiveGroupData().getMembersSharing();
            }
            groupUiRoot = new GroupUiRoot(mapInstance,mapInstance.getUiManager().getDialogsView(),activeGroupData,callback);
        }
        groupUiRoot.show();
    }
    //endregion

    //region self update
    private Handler selfUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so removeCallbacks can find exactly what postDelayed
     * queued.
     */
    private final Runnable selfUpdateclockTimer = this::updateSelf;
    private boolean pendingUserUpdate = false;
    /**
     * Last status posted: 0 nothing yet, 1 sharing, 2 not sharing. This lets a not-sharing status
     * go out once and then stop the loop.
     */
    private int lastShareLocation = 0;
    /**
     * Each call cancels earlier pending runs, then one background pass may post and reschedules
     * itself. Example with sharing off and lastShareLocation 0: it posts false, sets 2, and the
     * check at the end fails, so the loop ends. With sharing on it posts every 1500 ms.
     */
    private void updateSelf(){
        if(selfUpdateHandler==null){
            selfUpdateHandler = new Handler(Looper.getMainLooper());
        } else {
            stopUpdateSelf();
        }
        if(isResumed) {
            mapInstance.runInBackgroundQuickSingle(() -> {
                // While a post has not yet called back, pendingUserUpdate skips posting but still
                // allows rescheduling, so requests never overlap.
                if(CheckInternetStatus.isConnected(mapInstance.getContext()) && !pendingUserUpdate){
                    // Posts unless sharing is off and "not sharing" was already posted. A saved
                    // username and an active group are also required.
                    if((getShareLocation() || lastShareLocation ==0 || (!getShareLocation() && lastShareLocation !=2)) && !getWebApiManager().getSavedUserName().isEmpty() && groupActiveId !=-1){
                        UserDataUpdateCallback callback = () -> pendingUserUpdate = false;
                        if(getShareLocation()){
                            lastShareLocation = 1;
                        } else {
                            lastShareLocation = 2;
                        }
                        pendingUserUpdate = true;
                        getWebApiManager().postLocationToWeb(callback,getShareLocation(), getWebApiManager().getSavedUserName(), groupActiveId);
                    }
                }
                // Evaluated after lastShareLocation was updated above, so the pass that posts "not
                // sharing" is also the last one scheduled.
                if(getShareLocation() || (!getShareLocation() && lastShareLocation !=2)) {
                    selfUpdateHandler.postDelayed(selfUpdateclockTimer, 1500);
                }
            });
        }
    }
    private void stopUpdateSelf(){
        mapInstance.runInBackgroundQuickSingle(() -> {
            selfUpdateHandler.removeCallbacks(selfUpdateclockTimer);
            selfUpdateHandler.removeCallbacksAndMessages(null);
        });
    }
    //endregion

    //region listen to group
    private int groupActiveId = -1;
    /**
     * Set by changeGroup and consumed by the next background pass of threeSecondsActions.
     */
    private boolean clearData = false;
    /**
     * True once clearing has run, so the tick stops rescheduling itself until listenToGroup resets
     * it.
     */
    private boolean skip = false;
    /**
     * With -1 only the id is stored. Otherwise pending ticks are dropped and one runs at once,
     * scheduling the rest itself.
     */
    private void listenToGroup(int groupId){
        groupActiveId = groupId;
        if(groupActiveId !=-1) {
            clockHandler.removeCallbacks(clockTimer);
            clockHandler.removeCallbacksAndMessages(null);
            skip = false;
            threeSecondsActions();
        }
    }

    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    private final Runnable clockTimer = this::threeSecondsActions;
    /**
     * True while no getGroupData request is outstanding. It is set false before each request and
     * set back by activeGroupCallback.queueProcessed, so background passes never overlap.
     */
    private boolean queueProcessed = true;

    public ActiveGroupData getActiveGroupData(){
        if(activeGroupData ==null){
            activeGroupData = new ActiveGroupData();
        }
        return activeGroupData;
    }
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }


    /**
     * Runs every 1500 ms while resumed. It refreshes the UI's update times, then, if no request is
     * outstanding, reconciles the sharing list, pins, bounding box and help flag in the
     * background. Finally it either clears the group or asks the API for fresh data.
     */
    private void threeSecondsActions(){
        if(isResumed){
            if(groupUiRoot!=null && !clearData) {
                groupUiRoot.updateUserDataTime();
            }
            if(queueProcessed) {
                mapInstance.runInBackgroundSlowMulti(() -> {
                    if(getActiveGroupData()!=null && getActiveGroupData().getMembers()!=null && !getActiveGroupData().getMembers().isEmpty()){
                        List<GeoPoint> points = new ArrayList<>();
                        boolean needsHelp = false;
                        boolean shouldNotifyDataChange = false;
                        for (UserInfo userData : getActiveGroupData().getMembers()){
                            // 86400000 ms is 24 hours. A member last seen 25 h ago (90000000 ms)
                            // falls into the removal branch. At exactly 86400000 neither branch
                            // matches and the member stays as it was.
                            if(userData.getLocationShared() && userData.getLocation()!=null && !getActiveGroupData().getMembersSharing().contains(userData) && System.currentTimeMillis()-userData.getLastUpdate()<86400000){
                                getActiveGroupData().getMembersSharing().add(userData);
                                shouldNotifyDataChange = true;
                            } else if (!userData.getLocationShared() || userData.getLocation() == null || System.currentTimeMillis() - userData.getLastUpdate() > 86400000){
                                if(getActiveGroupData().getMembersSharing().contains(userData)){
                                    getActiveGroupData().getMembersSharing().remove(userData);
                                    shouldNotifyDataChange = true;
                                }
                                // The pin is removed from the layer and the member's reference
                                // reset, so addOrUpdatePinToMap builds a new pin if sharing
                                // resumes.
                                if(userData.getPinMarker()!= null){
                                    getWaypointItemizedMarkers().removeItem(userData.getPinMarker());
                                    getWaypointItemizedMarkers().update();
                                    userData.resetPinMarker();
                                }
                            }
                            // The flag stays true for the rest of the loop once set, so later
                            // members in the same pass post further notifications. The inner null
                            // check covers the UI closing before the post runs.
                            if (shouldNotifyDataChange && groupUiRoot!=null) {
                                getWebApiManager().getMainThreadHandler().post(() -> {
                                    if(groupUiRoot!=null) {
                                        groupUiRoot.notifyDataChange();
                                    }
                                });
                            }
                        }
                        for (UserInfo userData : getActiveGroupData().getMembersSharing()){
                            points.add(userData.getLocation());
                            // One member needing help is enough to raise the map-wide help
                            // indicator.
                            if(userData.getNeedsHelp()){
                                needsHelp = true;
                            }
                        }
                        // Entries that left the member list are collected first and removed after
                        // the loop, so the list is not changed while it is being iterated.
                        List<UserInfo> usersToRemove = new ArrayList<>();
                        if(!getActiveGroupData().getMembersSharing().isEmpty()){
                            for (UserInfo userData : getActiveGroupData().getMembersSharing()){
                                if(!getActiveGroupData().getMembers().contains(userData)){
                                    usersToRemove.add(userData);
                                    if(userData.getPinMarker()!= null){
                                        getWaypointItemizedMarkers().removeItem(userData.getPinMarker());
                                        getWaypointItemizedMarkers().update();
                                    }
                                }
                            }
                        }
                        if(!usersToRemove.isEmpty()){
                            getActiveGroupData().getMembersSharing().removeAll(usersToRemove);
                            if(groupUiRoot!=null) {
                                getWebApiManager().getMainThreadHandler().post(() -> {
                                    if(groupUiRoot!=null) {
                                        groupUiRoot.notifyDataChange();
                                    }
                                });
                            }
                        }
                        // The own position is added so the box also covers the user.
                        if(mapInstance.location!=null){
                            points.add(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                        }
                        if(!points.isEmpty()){
                            boundingBox = GpxUtils.getBoundingBox(points);
                        }
                        mapInstance.getUiManager().groupRideUserNeedsHelp(needsHelp);
                    }
                    // Clearing empties the name, image and both lists and stops the ticks. skip
                    // blocks rescheduling, and the selector opens on the main thread via the API's
                    // handler.
                    if (clearData){
                        getActiveGroupData().setGroupName("");
                        getActiveGroupData().setGroupImage("");
                        clearData = false;
                        getActiveGroupData().getMembers().clear();
                        getActiveGroupData().getMembersSharing().clear();
                        clockHandler.removeCallbacks(clockTimer);
                        clockHandler.removeCallbacksAndMessages(null);
                        skip = true;
                        getWebApiManager().getMainThreadHandler().post(this::GroupSelectDialog);
                    } else if(CheckInternetStatus.isConnected(mapInstance.getContext())){
                        // Set before the request so ticks that arrive in the meantime skip the
                        // background pass.
                        queueProcessed = false;
                        getWebApiManager().getGroupData(getActiveGroupData(), activeGroupCallback, groupActiveId);
                    }
                });
            }
            // The tick reschedules itself only while skip is false.
            if(!skip) {
                clockHandler.postDelayed(clockTimer, 1500);
            }

        }
    }
    /**
     * Creates the marker layer once, with a green-flag default symbol, and adds it to the map
     * sources. The gesture listeners return false, so taps on pins are not consumed.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (myLocationsOnMap == null) {
            AndroidBitmap markerSymbol = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));
            MarkerSymbol markerFlag = new MarkerSymbol(markerSymbol, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            ItemizedLayer.OnItemGestureListener<MarkerInterface> listenerWpMarker = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int i, MarkerInterface markerInterface) {
                    return false;
                }

                @Override
                public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
                    return false;
                }
            };
            myLocationsOnMap = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), markerFlag, listenerWpMarker);
            myLocationsOnMap.setEnabled(true);

            mapInstance.getSourceManager().addLayer(myLocationsOnMap);
        }
        return myLocationsOnMap;
    }

    /**
     * Removing and re-adding puts the layer last in the map's layer list, so it is drawn above
     * layers added since. Before the layer exists this does nothing.
     */
    public void moveLayersToTop(){
        if (myLocationsOnMap!=null){
            mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
            mapInstance.getMapView().map().layers().add(myLocationsOnMap);
        }
    }

    /**
     * Receives group polling results. Connection errors are ignored, queueProcessed re-enables the
     * next background pass, and each user update refreshes the UI and that user's pin.
     */
    private final GroupDataUpdateCallback activeGroupCallback = new GroupDataUpdateCallback() {
        @Override
        public void errorConnecting() {}

        @Override
        public void queueProcessed() {
            queueProcessed = true;
        }

        @Override
        public void updateUserData(UserInfo user) {
            if(groupUiRoot!=null) {
                getWebApiManager().getMainThreadHandler().post(() -> {
                    if(groupUiRoot!=null) {
                        groupUiRoot.notifyDataChange();
                    }
                });
            }
            mapInstance.runInBackgroundQuickSingle(() -> {
                // Only members already accepted into the sharing list by threeSecondsActions get a
                // pin; others lose any existing one.
                if(getActiveGroupData().getMembersSharing().contains(user)){
                    addOrUpdatePinToMap(user);
                } else if(user.getPinMarker()!= null){
                    getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                    getWaypointItemizedMarkers().update();
                    user.resetPinMarker();
                }
            });
        }
    };
    /**
     * Needs the waypoint view template and a user location. An existing pin whose help status is
     * unchanged is only moved or removed; otherwise the pin is rebuilt from the avatar, because
     * the help state is baked into the pin's border color.
     */
    private void addOrUpdatePinToMap(UserInfo user){
        if(mapInstance.getWaypointView()!=null && user.getLocation()!=null){
            if(user.getPinMarker()!= null && user.getLastHelpStatus()==user.getNeedsHelp()){
                // Same 24-hour limit as in threeSecondsActions; a stale or unshared member's pin
                // is taken off the layer.
                if(user.getLocationShared() && System.currentTimeMillis() - user.getLastUpdate() <= 86400000){
                    user.getPinMarker().geoPoint = user.getLocation();
                    // Remove and re-add after changing geoPoint so the layer holds the item with
                    // its new position before update redraws.
                    getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                    getWaypointItemizedMarkers().addItem(user.getPinMarker());
                    getWaypointItemizedMarkers().update();
                } else {
                    getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                    getWaypointItemizedMarkers().update();
                }

            } else {
                if(user.getPinMarker() != null){
                    getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                }
                // The help status is recorded before the download, so the next call compares
                // against the state this pin is built for.
                user.setLastHelpStatus(user.getNeedsHelp());
                try {
                    // Blocking network read, so it must run off the main thread; callers reach it
                    // from runInBackgroundQuickSingle. Any exception (bad URL, IO error) ends
                    // quietly with the old pin already removed and no new one added.
                    URL url = new URL(user.getAvatarUrl());
                    URLConnection urlConnection = url.openConnection();

                    Bitmap inputBitmap;
                    try (InputStream inputStream = urlConnection.getInputStream()) {
                        inputBitmap = BitmapFactory.decodeStream(inputStream);
                    }
                    Bitmap finalBitmap = getCircularBitmapWithWhiteBorder(inputBitmap, user.getNeedsHelp());
                    // The shared waypoint view is filled with this user's name and avatar on the
                    // main thread and snapshotted right away, since the next user overwrites the
                    // same view.
                    getWebApiManager().getMainThreadHandler().post(() -> {
                        if (finalBitmap != null) {
                            AppCompatTextView textView = mapInstance.getWaypointView().findViewById(R.id.title_text);
                            textView.setText(user.getUserDisplayName());
                            textView.setVisibility(View.VISIBLE);

                            AppCompatImageView imageView = mapInstance.getWaypointView().findViewById(R.id.pin_icon_img);
                            imageView.setImageBitmap(finalBitmap);
                            Bitmap bitmap = GpxWaypoint.getBitmapFromView(mapInstance.getWaypointView());
                            mapInstance.runInBackgroundSlowMulti(() -> {
                                float width = bitmap.getWidth();
                                float height = bitmap.getHeight();

                                // Example: a 100×120 snapshot with waypoint size 1.0 scales to
                                // 110×132; the factor is size × 1.1, truncated to int.
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * mapInstance.getPreferencesManagerMap().getWaypointSize() * 1.1), (int) (height * mapInstance.getPreferencesManagerMap().getWaypointSize() * 1.1), true);

                                AndroidBitmap marker = new AndroidBitmap(scaledBitmap);
                                MarkerSymbol symbol = new MarkerSymbol(marker, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                                MarkerItem waypoint = new MarkerItem(user.getUserDisplayName(), "", new GeoPoint(user.getLocation().getLatitude(), user.getLocation().getLongitude()));
                                waypoint.setMarker(symbol);
                                getWaypointItemizedMarkers().addItem(waypoint);
                                getWaypointItemizedMarkers().update();
                                // The new marker is stored on the user so later calls can move or
                                // remove it.
                                user.setMarkerItem(waypoint);
                            });
                        }

                    });
                } catch (Exception e){
                    // Failed to get image
                }
            }
        }
    }
    /**
     * Empties the layer but leaves each user's pin reference as it is.
     */
    private void clearMapPins(){
        if (myLocationsOnMap!=null){
            myLocationsOnMap.removeAllItems();
            myLocationsOnMap.update();
        }
    }
    //endregion

    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, boolean needsHelp) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int borderSize;
        int borderColor;
        if(needsHelp){
            borderSize = (int) 14;
            borderColor = Color.RED;
        } else {
            borderSize = (int) 9;
            borderColor = Color.GREEN;
        }
        final int width = bitmap.getWidth() + borderSize;
        // Example: a 100×80 avatar with no help gives a 109×89 canvas and radius 44.5.
        final int height = bitmap.getHeight() + borderSize;

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas canvas = new Canvas(canvasBitmap);
        // The smaller half-side is used, so the circle fits the canvas.
        float radius = width > height ? ((float) height) / 2f : ((float) width) / 2f;
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderSize);
        // A stroke is centred on its path. With radius minus half the width, the 9 px ring in the
        // example spans radius 35.5 to 44.5 and stays fully inside the canvas.
        canvas.drawCircle(width / 2f, height / 2f, radius - borderSize / 2f, paint);
        return canvasBitmap;
    }
}
