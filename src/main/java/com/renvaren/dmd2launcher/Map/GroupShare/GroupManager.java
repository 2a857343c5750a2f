/*
 * Runs group location sharing on the map: it drives the login, register, group-selection and group
 * UI dialogs, keeps two self-rescheduling loops on mapInstance.runInSingleThread, and draws
 * members as avatar pins on a lazily built marker layer. updateSelf and updateSelfActions post the
 * local location while the share-location preference is on, and listenToGroup, runLoopAction and
 * threeSecondsActions fetch group data at the delay chosen by activeGroupCallback. Both loops need
 * isResumed, which only onResume sets, and onPause, session expiry and onDestroy stop them. Server
 * and LoRa member updates both end in addOrUpdatePinToMap.
 */
package com.renvaren.dmd2launcher.Map.GroupShare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutputLogin;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutputRegister;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GroupShare.Lora.LoraGroupBridge;
import com.renvaren.dmd2launcher.Map.GroupShare.Lora.LoraRegionHelper;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.DialogCloseCallback;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupSelector.GroupSelectCallback;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupSelector.GroupSelector;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupUiRoot;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupUiSettings;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.GroupDataUpdateCallback;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.LoginCallback;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.UserDataUpdateCallback;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Lifecycle order is constructor, then onResume and onPause in pairs, then onDestroy. After
 * onDestroy the destroyed flag makes every loop entry, listenToGroup, runLoopAction, clearMapPins
 * and moveLayersToTop return early, so an instance is not reused after it.
 */
public class GroupManager {

    /**
     * Recomputed on each poll cycle from the non-idle, non-ignored members plus the device's own
     * position. It stays null until the first cycle that has members, keeps its previous value
     * when no point is available, and onDestroy sets it back to null.
     */
    private BoundingBox boundingBox;
    /**
     * Future of the group-poll task last submitted by threeSecondsActions; that method checks
     * isDone on it so two poll bodies never overlap.
     */
    private Future<?> timerLoop;
    /**
     * Future of the self-update task last submitted by updateSelfActions; a new task is only
     * submitted once this one is done.
     */
    private Future<?> updateSelfThread;
    private BroadcastReceiver sosReceiver;
    /**
     * Marker layer for member pins, created on first use by getWaypointItemizedMarkers. Code that
     * only clears pins checks this field for null first, so clearing never builds a layer that
     * does not exist yet.
     */
    private ItemizedLayer myLocationsOnMap;
    private final MapInstance mapInstance;
    /**
     * Each dialog is kept in a field so that opening it again closes the earlier instance first,
     * and so that its callbacks can close and null it when a button is pressed.
     */
    private DMDDialog loginDialog=null;
    // WebApiManager holds a login or register callback weakly: the latest one is held here, so that it answers.
    private LoginCallback heldLoginCallback;
    private DMDDialog registerDialog=null;
    private DMDDialog noGroupsYetDialog=null;
    private DMDDialog deviceConflictDialog=null;
    private GroupSelector groupSelectorDialog=null;
    private GroupUiSettings groupUiSettings=null;
    private GroupUiRoot groupUiRoot=null;
    // LoRa mesh communication
    private LoraGroupBridge loraGroupBridge;
    private LoraRegionHelper loraRegionHelper;
    /**
     * Set once onResume has sent a frequency configuration; after that, region changes are picked
     * up by checkAndUpdate inside the poll loop. It is only reset by onDestroy.
     */
    private boolean loraFrequencySent = false;
    /**
     * Maps a user id to the System.currentTimeMillis() of that user's last relay to the server;
     * relayLoraOnlyUsersToServer reads it to throttle and prunes entries older than 60 seconds
     * after each pass.
     */
    private final Map<String, Long> loraRelayThrottle = new ConcurrentHashMap<>();
    /**
     * A user relayed at t=10000 ms is skipped until t reaches 15000 ms.
     */
    private static final long LORA_RELAY_INTERVAL_MS = 5000;
    /**
     * Can be set to null by changeGroup and onDestroy, so internal code reads it through
     * getActiveGroupData, which recreates it on demand.
     */
    public volatile ActiveGroupData activeGroupData;
    /**
     * pendingUserUpdate is true while a location post is outstanding; destroyed never goes back to
     * false; keepUpdatingSelf is both the run flag of the self-update loop and the guard
     * updateSelf checks, which is why callers clear it before calling updateSelf to force a
     * restart.
     */
    private volatile boolean pendingUserUpdate, destroyed, keepUpdatingSelf;
    private volatile boolean isResumed = false;
    /**
     * Group id passed to getGroupData on each poll; set by listenToGroup and by group selection,
     * and emptied when the user changes group.
     */
    private volatile String groupActiveId = "";
    /**
     * One-shot request consumed by the next poll cycle: that cycle wipes members and pins instead
     * of fetching, then resets the flag.
     */
    private volatile boolean clearData = false;
    /**
     * Run flag of the group-poll loop; runLoopAction only starts a loop when it is false, and each
     * cycle reschedules itself only while it stays true. The actual delay comes from
     * currentPollDelayMs.
     */
    private volatile boolean run3SecsActions = false;
    // Queue flow control — only one in-flight request at a time
    private boolean queueProcessed = true;
    // Adaptive polling
    private static final long POLL_FAST_MS = 900;
    /**
     * Polls every 900 ms while anything moves and every 5000 ms after STABLE_POLLS_TO_SLOW
     * consecutive still cycles: still cycles one to three stay at 900 ms, the fourth switches to
     * 5000 ms.
     */
    private static final long POLL_SLOW_MS = 5000;
    private static final int STABLE_POLLS_TO_SLOW = 4;
    private long currentPollDelayMs = POLL_FAST_MS;
    private int stablePolls = 0;
    /**
     * User id to the last location string seen for that user; a put that returns a different
     * previous value, or none at all, marks anyoneMovedThisCycle, so a first sighting counts as
     * movement. stopLoopAction clears it.
     */
    private final ConcurrentHashMap<String, String> lastKnownLocations = new ConcurrentHashMap<>();
    private volatile boolean anyoneMovedThisCycle = false;
    private long lastChangeTime = 0;

    private WebApiManager webApiManager;
    /**
     * Created lazily with the map preferences, and the session-expired handler is registered only
     * at creation. Code that must not create it just for a check reads the webApiManager field
     * directly instead.
     */
    public WebApiManager getWebApiManager(){
        if(webApiManager==null){
            webApiManager = new WebApiManager(mapInstance, mapInstance.getPreferencesManagerMap().getMapPreferences());
            webApiManager.setOnSessionExpiredCallback(this::handleSessionExpired);
        }
        return webApiManager;
    }

    /**
     * Called when the session expires or is revoked.
     * Stops all polling/updating, clears the cached token, prompts re-login.
     */
    private void handleSessionExpired(){
        // Stop polling + updating
        stopLoopAction();
        // Both loops are stopped before the token is cleared so no further request goes out under
        // the expired session. Emptying the last group id keeps onResume and its delayed start
        // from resuming polling for that group.
        stopUpdateSelf();
        // Clear cached token
        mapInstance.getPreferencesManagerMap().getMapPreferences().edit()
                .putString("webapi_token", "").apply();
        getWebApiManager().setLastGroupID("");
        // Mark as logged out
        getWebApiManager().setLoggedOut();
        // Show login dialog
        requestUserLogin();
    }

    /**
     * Called when the server reports that another device is active on the account —
     * location sharing is switched off, updating stops, and the user is asked
     * whether to switch tracking back to this device.
     */
    private void handleDeviceConflict(String activeDeviceName){
        // The flag is cleared directly so that any self-update iteration already scheduled returns
        // at its first check, and the share preference is turned off so updateSelfActions will not
        // restart posting until the user chooses this device again.
        keepUpdatingSelf = false;
        stopUpdateSelf();

        mapInstance.getPreferencesManagerMap().getMapPreferences().edit()
                .putBoolean("groupmanager_share_location", false)
                .apply();
        if(groupUiRoot!=null) groupUiRoot.notifyDataChange(null);

        if(deviceConflictDialog!=null) {
            deviceConflictDialog.close();
            deviceConflictDialog=null;
        }

        // An empty active device name is shown as "Unknown" in the message.
        String message = mapInstance.getContext().getString(R.string.group_manager_device_conflict_message,
                activeDeviceName.isEmpty() ? "Unknown" : activeDeviceName);
        final String useThisDevice = mapInstance.getContext().getString(R.string.group_manager_device_conflict_use_this);

        // The pressed button is told apart by its label text: only the use-this-device label
        // claims the device back; the OK label just closes the dialog and leaves sharing off.
        dialogOutput o = (output) -> {
            if(deviceConflictDialog!=null){
                deviceConflictDialog.close();
                deviceConflictDialog=null;
            }

            if(useThisDevice.equals(output)){
                // Order matters: the device is claimed and sharing re-enabled before updateSelf,
                // and keepUpdatingSelf is cleared so updateSelf passes its guard and restarts the
                // posting loop.
                getWebApiManager().forceClaimDevice();
                mapInstance.getPreferencesManagerMap().getMapPreferences().edit()
                        .putBoolean("groupmanager_share_location", true)
                        .apply();
                keepUpdatingSelf = false;
                updateSelf();
                if (groupUiRoot!=null) groupUiRoot.notifyDataChange(null);
            }
        };

        deviceConflictDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(o,
                mapInstance.getContext().getString(R.string.group_manager_device_conflict_title),
                message,
                useThisDevice,
                mapInstance.getContext().getString(R.string.ok),
                null, true);
    }

    /**
     * Built on first call; onResume calls this, so the bridge exists after the first resume. The
     * poll loop reads the field directly and skips LoRa sending while it is still null.
     */
    public LoraGroupBridge getLoraGroupBridge() {
        if (loraGroupBridge == null) {
            loraGroupBridge = new LoraGroupBridge(mapInstance);
        }
        return loraGroupBridge;
    }

    /**
     * Only stores the map and creates the region helper; receivers, login and loops are all
     * started from onResume.
     */
    public GroupManager(MapInstance mapInstance){
        this.mapInstance=mapInstance;
        loraRegionHelper = new LoraRegionHelper();
    }

    public void onPause(){
        // Guarded by isResumed so a second onPause without a resume in between does nothing.
        if(isResumed) {
            isResumed = false;
            // Unregister SOS BroadcastReceiver
            if (sosReceiver != null) {
                try {
                    // An unregister failure is only logged, so the rest of the pause sequence
                    // still runs.
                    mapInstance.getContext().unregisterReceiver(sosReceiver);
                } catch (Exception e) {
                    Log.v("DMD2", "Group Manager - Failed to Unregister SOS Receiver: " + e);
                }
            }
            // Pause LoRa bridge
            if (loraGroupBridge != null) {
                loraGroupBridge.onPause();
            }
            stopLoopAction();
            stopUpdateSelf();
            // Pins are removed on the map worker; the null check runs before
            // getWaypointItemizedMarkers, so pausing never creates the layer just to empty it.
            mapInstance.runInSingleThread(() -> {
                if(myLocationsOnMap!=null && !getWaypointItemizedMarkers().getItemList().isEmpty()){
                    myLocationsOnMap.removeAllItems();
                    mapInstance.getMapView().map().updateMap();
                }
            });
        }
    }
    public void onResume(){
        // pendingUserUpdate and queueProcessed are reset before isResumed is set, so a post or
        // group request still outstanding at pause time cannot hold back the loops after resume.
        if(!isResumed){
            //Reset State
            pendingUserUpdate=false;
            queueProcessed=true;
            isResumed =true;

            // Setup SOS BroadcastReceiver
            sosReceiver = new BroadcastReceiver() {

                // Three extras are handled on the SOS action: "sos" sets the help flag, "sos_ok"
                // clears it, and "sos_helpme_only" flips it. Each is acted on only while logged in
                // with a saved group id; otherwise the broadcast is ignored.
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getExtras()!=null && intent.getAction()!=null && intent.getAction().equals("com.renvaren.advsos")) {
                        if(intent.hasExtra("sos")){
                            if(getWebApiManager().isLoggedIn() && !getWebApiManager().getLastGroupID().isEmpty()){
                                // The help state lives in the "group_ride_i_need_help" preference;
                                // the group UI, when open, is told as well.
                                mapInstance.getPreferencesManagerMap().getMapPreferences().edit()
                                        .putBoolean("group_ride_i_need_help", true)
                                        .apply();
                                if(groupUiRoot!=null){
                                    groupUiRoot.setNeedsHelp(true);
                                }
                            }
                        }else if(intent.hasExtra("sos_ok")){
                            if(getWebApiManager().isLoggedIn() && !getWebApiManager().getLastGroupID().isEmpty()){
                                mapInstance.getPreferencesManagerMap().getMapPreferences().edit()
                                        .putBoolean("group_ride_i_need_help", false)
                                        .apply();
                                if(groupUiRoot!=null){
                                    groupUiRoot.setNeedsHelp(false);
                                }
                            }
                        }else if(intent.hasExtra("sos_helpme_only")){
                            // Toggle mode: flips the current help state
                            if(getWebApiManager().isLoggedIn() && !getWebApiManager().getLastGroupID().isEmpty()){
                                // Toggle trace: stored true becomes false and the UI is told
                                // false; stored false becomes true and the UI is told true.
                                boolean currentState = mapInstance.getPreferencesManagerMap().getMapPreferences()
                                        .getBoolean("group_ride_i_need_help", false);
                                if(currentState){
                                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit()
                                            .putBoolean("group_ride_i_need_help", false)
                                            .apply();
                                    if(groupUiRoot!=null){
                                        groupUiRoot.setNeedsHelp(false);
                                    }
                                }else{
                                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit()
                                            .putBoolean("group_ride_i_need_help", true)
                                            .apply();
                                    if(groupUiRoot!=null){
                                        groupUiRoot.setNeedsHelp(true);
                                    }
                                }
                            }
                        }
                    }
                }
            };

            // API level 33 added the receiver export flags; older releases use the two-argument
            // registration.
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13+: receiver is exported since SOS broadcasts come from another app
                mapInstance.getContext().registerReceiver(sosReceiver, new IntentFilter("com.renvaren.advsos"), Context.RECEIVER_EXPORTED);
            } else {
                mapInstance.getContext().registerReceiver(sosReceiver, new IntentFilter("com.renvaren.advsos"));
            }

            // Resume LoRa connection on app resume
            getLoraGroupBridge().onResume();

            // Send the LoRa frequency config for the current region once
            if (!loraFrequencySent && mapInstance.location!=null) {
                // getActiveGroupData may create an empty instance here, so the group id may be
                // empty before the first fetch. A null result leaves loraFrequencySent false, so
                // the next resume tries again.
                String groupId = getActiveGroupData().getGroupId();
                LoraRegionHelper.RegionSettings regionSettings = loraRegionHelper.forceCheck(mapInstance.location, groupId);
                if (regionSettings != null) {
                    getLoraGroupBridge().sendFrequencyConfig(
                            regionSettings.channel, regionSettings.power, regionSettings.lbt, regionSettings.description);
                    loraFrequencySent = true;
                }
            }

            //Attempt to login if previous credentials are cached
            if(WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences())){
                //Autologin is available
                if(getWebApiManager().isLoggedIn()) {
                    // Already logged in
                    updateSelf();
                    // With a live session, self-updates and group polling start at once, without a
                    // network round trip.
                    if (!getWebApiManager().getLastGroupID().isEmpty()){
                        listenToGroup(getWebApiManager().getLastGroupID());
                    }
                } else {
                    // Not logged in yet — must validate before updateSelf/listenToGroup
                    LoginCallback lc = status -> {
                        // Status 1 is success; every other status is treated as an offline start
                        // from the cached group.
                        if (status == 1) {
                            if (!getWebApiManager().getLastGroupID().isEmpty()) {
                                // Close login dialog before showing group UI
                                if (loginDialog != null) {
                                    loginDialog.close();
                                    loginDialog = null;
                                }
                                // Close existing group root
                                if (groupUiRoot != null) {
                                    groupUiRoot.closeBox();
                                    groupUiRoot = null;
                                }
                                // Login succeeded — start updateSelf and listenToGroup
                                keepUpdatingSelf = false;
                                // Clearing keepUpdatingSelf first is what lets updateSelf pass its
                                // guard and start a fresh posting loop after login.
                                stopUpdateSelf();
                                updateSelf();
                                listenToGroup(getWebApiManager().getLastGroupID());
                            }
                        } else {
                            // Login failed (e.g. no network) — start LoRa if we have cached data
                            if (!getWebApiManager().getLastGroupID().isEmpty()) {
                                // Cached members are loaded only when the list is empty, so data
                                // already fetched is not replaced; the group id is set so LoRa and
                                // relays have one.
                                Log.d("DMD2Lora", "[GroupManager] Login failed (offline?) but have saved group — starting LoRa loop");
                                if (getActiveGroupData().getMembers().isEmpty()) {
                                    getWebApiManager().loadCachedGroupMembers(getActiveGroupData());
                                    getActiveGroupData().setGroupId(getWebApiManager().getLastGroupID());
                                    Log.d("DMD2Lora", "[GroupManager] Loaded " + getActiveGroupData().getMembers().size() + " cached members for offline LoRa");
                                }
                                listenToGroup(getWebApiManager().getLastGroupID());
                            }
                        }
                    };
                    getWebApiManager().validateLogin(heldLoginCallback = lc,
                            getWebApiManager().getSavedUserEmail(),
                            getWebApiManager().getSavedPassword());
                }
            }

            // Safety net: after a delay, if we have a cached group that the login flow
            // didn't start, start it now.
            if (!getWebApiManager().getLastGroupID().isEmpty()) {
                // Runs 1500 ms later and returns if the app was paused, the poll loop is already
                // running or the manager was destroyed, so it only starts polling that the login
                // flow did not.
                mapInstance.runInSingleThread(() -> {
                    if (!isResumed || run3SecsActions || destroyed) return; // already running or destroyed
                    Log.d("DMD2Lora", "[GroupManager] Safety net: starting LoRa loop (was not started by login flow)");
                    if (getActiveGroupData().getMembers().isEmpty()) {
                        getWebApiManager().loadCachedGroupMembers(getActiveGroupData());
                        getActiveGroupData().setGroupId(getWebApiManager().getLastGroupID());
                        Log.d("DMD2Lora", "[GroupManager] Safety net: loaded " + getActiveGroupData().getMembers().size() + " cached members");
                    }
                    listenToGroup(getWebApiManager().getLastGroupID());
                }, 1500);
            }
        }
    }

    /**
     * Get the "Share your location with group" toggle state.
     */
    public boolean getShareLocation() {
        // The share-location preference defaults to false, so a fresh install does not post its
        // location.
        return mapInstance.getPreferencesManagerMap().getMapPreferences()
                .getBoolean("groupmanager_share_location", false);
    }

    /**
     * Called when internet connectivity is restored.
     * Resumes GroupManager operations if we were waiting for internet, whether we were
     * previously paused (onResume never called) or resumed-but-offline (onResume ran but
     * login/updateSelf were deferred because no internet at the time).
     */
    public void onInternetRestored() {
        // Reading the webApiManager field in the log avoids creating the manager just to print its
        // login state.
        if (destroyed) return;
        Log.d("DMD2Lora", "[GroupManager] onInternetRestored — isResumed=" + isResumed
                + " isLoggedIn=" + (webApiManager != null && getWebApiManager().isLoggedIn())
                + " keepUpdatingSelf=" + keepUpdatingSelf);

        // Three cases: not resumed runs the full onResume; resumed but logged out retries the
        // saved login; logged in restarts self-updates and polling that were skipped while
        // offline.
        if (!isResumed) {
            // Case A: onResume was never called — full start
            onResume();
        } else if (!getWebApiManager().isLoggedIn()) {
            // Case B: resumed but not logged in — re-attempt login with saved credentials
            if (WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences())) {
                // Only success acts here; a failed retry changes nothing and waits for the next
                // restore or resume.
                LoginCallback lc = status -> {
                    if (status == 1) {
                        Log.d("DMD2Lora", "[GroupManager] Login re-validated after internet restored");
                        updateSelf();
                        if (!getWebApiManager().getLastGroupID().isEmpty()) {
                            listenToGroup(getWebApiManager().getLastGroupID());
                        }
                    }
                };
                getWebApiManager().validateLogin(heldLoginCallback = lc,
                        getWebApiManager().getSavedUserEmail(),
                        getWebApiManager().getSavedPassword());
            }
        } else {
            // Case C: already logged in but updateSelf/listenToGroup were skipped (no internet)
            updateSelf();
            if (!getWebApiManager().getLastGroupID().isEmpty()) {
                listenToGroup(getWebApiManager().getLastGroupID());
            }
        }
    }

    /**
     * An open login dialog is closed first so only one exists at a time.
     */
    private void requestUserLogin(){
        if(loginDialog!=null){
            loginDialog.close();
            loginDialog=null;
        }

        //Stop all updating actions and listeners
        keepUpdatingSelf = false;
        // Posting stops while the user is logged out; group polling is left as it is.
        stopUpdateSelf();

        dialogOutputLogin o = new dialogOutputLogin() {
            @Override
            public void pressedRegister() {
                if(loginDialog!=null){
                    loginDialog.close();
                    loginDialog=null;
                }
                startRegisterDialog();
            }

            @Override
            public void pressedCancel() {
                if(loginDialog!=null){
                    loginDialog.close();
                    loginDialog=null;
                }
            }

            @Override
            public void pressedButtonLogin(String email, String password) {
                // Status 1 closes the dialogs, restarts posting and shows the group UI; 429 shows
                // the rate-limit message and any other status the failure message, each re-showing
                // the button. If the dialog was closed meanwhile, failures are dropped silently.
                LoginCallback loginCallback = status -> {
                    if (status == 1) {
                        // Login OK
                        if (loginDialog != null) {
                            loginDialog.close();
                            loginDialog = null;
                        }
                        if (groupUiRoot != null) {
                            groupUiRoot.closeBox();
                            groupUiRoot = null;
                        }
                        //Need to update from the connecting
                        keepUpdatingSelf = false;
                        stopUpdateSelf();
                        updateSelf();
                        showRootDialog();
                    } else if (loginDialog != null) {
                        // Rate limited
                        if (status == 429) {
                            loginDialog.showButton();
                            loginDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_rate_limited));
                        }else {
                            loginDialog.showButton();
                            loginDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_failed));
                        }
                    }
                };
                // The button is hidden while the request runs; the callback above shows it again
                // on failure.
                if (loginDialog != null) {
                    loginDialog.hideButton();
                    loginDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_connecting_to_server));
                }
                getWebApiManager().validateLogin(heldLoginCallback = loginCallback, email, password);
            }
        };
        loginDialog = mapInstance.getUiManager().getDialogManager().loginDialog(o,
                 mapInstance.getContext().getString(R.string.user_groups_login_title),
                 mapInstance.getContext().getString(R.string.user_groups_login_message),
                 mapInstance.getContext().getString(R.string.user_groups_login_button_login),
                 mapInstance.getContext().getString(R.string.cancel),
                 mapInstance.getContext().getString(R.string.user_groups_login_button_register),
                 AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.dmd_hub_logo),
                true);
    }

    public void startRegisterDialog(){
        if(registerDialog!=null){
            registerDialog.close();
            registerDialog=null;
        }
        dialogOutputRegister o = new dialogOutputRegister() {

            @Override
            public void pressedCancel() {
                if(registerDialog!=null){
                    registerDialog.close();
                    registerDialog=null;
                }
            }

            @Override
            public void pressedButtonRegister(String email, String displayName, String password, String confirmPassword) {
                // Check if passwords match
                if (!password.equals(confirmPassword)) {
                    // A password mismatch is reported locally and no request is sent.
                    if (registerDialog != null) {
                        registerDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_register_password_mismatch));
                    }
                    return;
                }

                // Registration statuses: 0 failure, 1 success, 2 account exists, 3 email
                // verification needed. Other values leave the dialog as it is, with its button
                // hidden.
                LoginCallback loginCallback = status -> {
                    if (status == 0) {
                        if (registerDialog != null) {
                            registerDialog.showButton();
                            registerDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_failed));
                        }
                    }else if (status == 1) {
                        // Registration OK
                        if (registerDialog != null) {
                            registerDialog.close();
                            registerDialog = null;
                        }
                        // Try to login automatically
                        LoginCallback autoLoginStatus = status1 -> {
                            // After the automatic login, posting starts only when a saved group id
                            // exists; showRootDialog below runs without waiting for this login, so
                            // it decides from the login state at that moment.
                            if (status1==1) {
                                if(!getWebApiManager().getLastGroupID().isEmpty()) {
                                    // Start Update Self
                                    keepUpdatingSelf = false;
                                    stopUpdateSelf();
                                    updateSelf();
                                }
                            }
                        };
                        getWebApiManager().validateLogin(heldLoginCallback = autoLoginStatus,
                                getWebApiManager().getSavedUserEmail(),
                                getWebApiManager().getSavedPassword());
                        showRootDialog();
                    }else if(status == 2){
                        if (registerDialog != null) {
                            registerDialog.showButton();
                            registerDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_creating_account_error_exists));
                        }
                    }else if (status == 3) {
                        // Registration needs email verification — tell the user
                        if (registerDialog != null) {
                            registerDialog.close();
                            registerDialog = null;
                        }

                        // A one-element array lets the lambda close a dialog that is only assigned
                        // after the lambda is built.
                        final DMDDialog[] verifyDialogRef = new DMDDialog[1];
                        dialogOutput o = (output) -> {
                            if (verifyDialogRef[0] != null) {
                                verifyDialogRef[0].close();
                                verifyDialogRef[0] = null;
                            }
                        };
                        verifyDialogRef[0] = mapInstance.getUiManager().getDialogManager().oneButtonDialog(o,
                                mapInstance.getContext().getString(R.string.user_groups_register_title),
                                mapInstance.getContext().getString(R.string.user_groups_register_verify_email),
                                mapInstance.getContext().getString(R.string.ok),
                                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.dmd_hub_logo),
                                true);
                    }
                };

                // Proceed with registration
                if (registerDialog != null) {
                    registerDialog.hideButton();
                    registerDialog.setMessage(mapInstance.getContext().getString(R.string.user_groups_login_creating_account));
                }

                getWebApiManager().validateRegister(heldLoginCallback = loginCallback, email, password, displayName);
            }
        };

        registerDialog = mapInstance.getUiManager().getDialogManager().registerDialog(o,
                mapInstance.getContext().getString(R.string.user_groups_register_title),
                mapInstance.getContext().getString(R.string.user_groups_login_button_register),
                mapInstance.getContext().getString(R.string.cancel),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.dmd_hub_logo),
                true);
    }

    public void showRootDialog(){
        // Decision order: logged in with a group shows the group at once; saved credentials with a
        // group validate first when online or show cached data offline; otherwise offline only
        // toasts; logged in without a group opens the selector; saved credentials log in first;
        // with none the login dialog opens.
        boolean isOnline = CheckInternetStatus.isConnected(mapInstance.getContext());
        boolean isLoggedIn = webApiManager!=null && getWebApiManager().isLoggedIn();
        boolean hasAutoLogin = WebApiManager.gotUserLoginSaved(mapInstance.getPreferencesManagerMap().getMapPreferences());
        // Example: logged out, no saved login, last group id "g1" gives hasGroupId false, so the
        // branch falls through to the offline toast or the login dialog.
        boolean hasGroupId = isLoggedIn ? !getWebApiManager().getLastGroupID().isEmpty()
                : (hasAutoLogin && !getWebApiManager().getLastGroupID().isEmpty());

        if(isLoggedIn && hasGroupId){
            // Already logged in with group — show it instantly, no network call
            showGroupRootUI();
        }else if(hasAutoLogin && hasGroupId){
            // Have saved credentials + groupId — validate login first if online
            if(isOnline){
                // The group UI is shown whatever the login status, so a failed validation still
                // opens it with cached members.
                LoginCallback lc = status -> showGroupRootUI();
                getWebApiManager().validateLogin(heldLoginCallback = lc,
                        getWebApiManager().getSavedUserEmail(),
                        getWebApiManager().getSavedPassword());
            }else{
                // Offline with credentials + groupId — show UI with cached members
                showGroupRootUI();
            }
        }else if(!isOnline){
            // No internet — can't prompt for credentials
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getText(R.string.download_manager_active_download_no_net), Toast.LENGTH_SHORT).show();
        }else if(isLoggedIn){
            // Logged in but no groupId — show group selector
            GroupSelectDialog();
        }else if(hasAutoLogin){
            // After auto-login, success opens the selector when no group is saved and the group UI
            // otherwise; failure falls back to the login dialog.
            LoginCallback lc = status -> {
                if(status == 1){
                    if(getWebApiManager().getLastGroupID().isEmpty()){
                        GroupSelectDialog();
                    }else{
                        showGroupRootUI();
                    }
                }else{
                    requestUserLogin();
                }
            };
            getWebApiManager().validateLogin(heldLoginCallback = lc,
                    getWebApiManager().getSavedUserEmail(),
                    getWebApiManager().getSavedPassword());
        }else{
            // No credentials — show login
            requestUserLogin();
        }
    }

    /**
     * A selector already open is closed first; the new one is handed the current group id.
     */
    private void GroupSelectDialog() {
        if(groupSelectorDialog!=null){
            groupSelectorDialog.close(mapInstance.getDialogsContainer());
            groupSelectorDialog=null;
        }

        // Each selector action closes the dialog before acting, so a second tap cannot reach a
        // closed selector.
        GroupSelectCallback gsc = new GroupSelectCallback() {
            @Override
            public void selectedGroupId(String group_id) {
                if(groupSelectorDialog!=null){
                    groupSelectorDialog.close(mapInstance.getDialogsContainer());
                    groupSelectorDialog=null;
                }
                // Changed Group
                getWebApiManager().setLastGroupID(group_id);
                // The id is stored before showGroupRootUI, whose listenToGroup starts polling;
                // clearing pendingUserUpdate lets the next self-update post at once.
                groupActiveId=group_id;
                showGroupRootUI();
                pendingUserUpdate=false;
                // Either resume here or onResume will call updateSelf
                if (!isResumed) {
                    // When paused, onResume starts everything, including posting; when already
                    // resumed only posting is (re)started.
                    onResume();
                } else {
                    updateSelf();
                }
            }

            @Override
            public void noGroupsYet() {
                if(groupSelectorDialog!=null){
                    groupSelectorDialog.close(mapInstance.getDialogsContainer());
                    groupSelectorDialog=null;
                }
                if(noGroupsYetDialog!=null){
                    noGroupsYetDialog.close();
                    noGroupsYetDialog=null;
                }
                // The pressed button is told apart by label text: the website label opens a
                // browser, the logout label stops both loops and empties the saved email, password
                // and group id, and cancel just closes.
                dialogOutput o = (output) -> {
                    if(noGroupsYetDialog!=null){
                        noGroupsYetDialog.close();
                        noGroupsYetDialog=null;
                    }

                    if(output.equals(mapInstance.getContext().getString(R.string.user_groups_group_no_groups_go_to_website))){
                        // A failure to start the browser activity is swallowed, so the dialog flow
                        // carries on.
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hub.navigation.example/"));
                            mapInstance.getContext().startActivity(browserIntent);
                        } catch (Exception e) { /* nothing */ }
                    }else if (output.equals(mapInstance.getContext().getString(R.string.user_groups_group_logout))){
                        // Logout requested
                        stopLoopAction();
                        stopUpdateSelf();
                        mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_email", "").putString("webapi_password", "").apply();
                        getWebApiManager().setLastGroupID("");
                        getWebApiManager().logout();
                    }
                };
                noGroupsYetDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(o,
                        null,
                        mapInstance.getContext().getResources().getString(R.string.user_groups_group_no_groups_dialog_title),
                        mapInstance.getContext().getResources().getString(R.string.user_groups_group_no_groups_dialog_message),
                        mapInstance.getContext().getResources().getString(R.string.user_groups_group_no_groups_go_to_website),
                        mapInstance.getContext().getResources().getString(R.string.user_groups_group_logout),
                        mapInstance.getContext().getResources().getString(R.string.cancel),
                        AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ic_launcher_foreground),
                        true);
            }

            @Override
            public void cancelSelection() {
                if(groupSelectorDialog!=null){
                    groupSelectorDialog.close(mapInstance.getDialogsContainer());
                    groupSelectorDialog=null;
                }
            }

            @Override
            public void logout() {
                if(groupSelectorDialog!=null){
                    groupSelectorDialog.close(mapInstance.getDialogsContainer());
                    groupSelectorDialog=null;
                }
                //Logout and remove saved credentials
                stopLoopAction();
                // Logging out stops both loops before the saved email, password and group id are
                // emptied and the session ends.
                stopUpdateSelf();
                mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_email", "").putString("webapi_password", "").apply();
                getWebApiManager().setLastGroupID("");
                getWebApiManager().logout();
            }
        };

        // Show Group Selector (requires user to be logged in)
        groupSelectorDialog = new GroupSelector(mapInstance, getWebApiManager(), mapInstance.getDialogsContainer(),
                mapInstance.getContext().getString(R.string.user_groups_group_select_dialog),
                mapInstance.getContext().getString(R.string.user_groups_group_select_set_button),
                mapInstance.getContext().getString(R.string.cancel),
                mapInstance.getContext().getString(R.string.user_groups_group_logout),
                gsc, getWebApiManager().getLastGroupID());
    }

    /**
     * The settings UI is built once and reused; its close callback only drops the reference.
     */
    private void showGroupSettingsUi(){
        DialogCloseCallback cc = new DialogCloseCallback() {
            @Override
            public void close() {
                if(groupUiSettings!=null){
                    groupUiSettings=null;
                }
            }

            @Override
            public void changeGroup() {
                // clear download data preferences
                if(!getWebApiManager().getLoadedGroupFile().isEmpty()){
                    // Changing group from settings only removes the downloaded group file and its
                    // GPX data; unlike the root UI, it does not clear the saved group id.
                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_last_group_file_name", "").apply();
                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putLong("webapi_last_group_file_date", -1).apply();
                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_last_group_file_id", "").apply();
                    // delete all GPX pre loaded data for group file
                    mapInstance.getGpxManager().deleteAllGroupGPX();
                    // delete the loaded group GPX file
                    mapInstance.getGpxManager().deleteGpxByFileName(getWebApiManager().getLoadedGroupFile());
                }
            }

            @Override
            public void changeShareLocationStatus(boolean newStatus) {
                if(newStatus){
                    // Start sending our location immediately when enabling
                    keepUpdatingSelf = false;
                    updateSelf();
                }
            }

            @Override
            public void backToDialogRoot() {
                showGroupRootUI();
            }

            @Override
            public void showGroupSettings() {
            }
        };

        // Reused across calls, so settings state persists until the dialog closes.
        if(groupUiSettings==null){
            groupUiSettings=new GroupUiSettings(mapInstance, mapInstance.getDialogsContainer(), cc);
        }
        groupUiSettings.show();
    }

    /** Notify the group UI dialog that data changed (e.g. share location toggle) */
    public void notifyDataChange() {
        if (groupUiRoot != null) {
            groupUiRoot.notifyDataChange(null);
        }
    }

    /**
     * listenToGroup runs first so polling is already going when the UI appears.
     */
    private void showGroupRootUI(){
        // Set the active group id (and start the loop) before creating the UI dialog
        listenToGroup(getWebApiManager().getLastGroupID());

        DialogCloseCallback cc = new DialogCloseCallback() {
            @Override
            public void close() {
                if(groupUiRoot!=null){
                    groupUiRoot=null;
                }
            }

            // Order matters: posting stops, clearData asks the next poll cycle to wipe data, the
            // group id is emptied locally and in the web manager, cached members and pins are
            // cleared, activeGroupData is dropped, downloaded group files are removed, and only
            // then does the selector open.
            @Override
            public void changeGroup() {
                // Have to change our status to not updating group
                keepUpdatingSelf = false;
                stopUpdateSelf();
                // The wipe runs on the next poll cycle against getActiveGroupData, which by then
                // is a fresh empty instance.
                clearData = true;
                groupActiveId="";
                getWebApiManager().setLastGroupID("");
                // Clear cached members of the previous group
                getWebApiManager().clearCachedGroupMembers();
                clearMapPins();
                // Drop activeGroupData so a fresh instance is used for the next group
                activeGroupData = null;
                // clear download data preferences
                if(!getWebApiManager().getLoadedGroupFile().isEmpty()){
                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_last_group_file_name", "").apply();
                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putLong("webapi_last_group_file_date", -1).apply();
                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_last_group_file_id", "").apply();
                    // delete all GPX pre loaded data for group file
                    mapInstance.getGpxManager().deleteAllGroupGPX();
                    // delete the loaded group GPX file
                    mapInstance.getGpxManager().deleteGpxByFileName(getWebApiManager().getLoadedGroupFile());
                }
                // launch new selector
                GroupSelectDialog();
            }

            @Override
            public void changeShareLocationStatus(boolean newStatus) {
                if(newStatus){
                    // Start sending our location immediately when enabling
                    keepUpdatingSelf = false;
                    updateSelf();
                }
            }

            @Override
            public void showGroupSettings() {
                if(groupUiRoot!=null){
                    groupUiRoot=null;
                }
                showGroupSettingsUi();
            }

            @Override
            public void backToDialogRoot() {
            }
        };
        // The root UI is built once and reused until its close callback nulls the field.
        if(groupUiRoot==null){
            // Create activeGroupData if it doesn't exist yet
            if(activeGroupData==null) {
                // Both calls run to create activeGroupData if it is missing, since the UI
                // constructor below reads the field directly.
                getActiveGroupData();
                getActiveGroupData().getMembers();
            }

            // Load cached members into UI if available (for quick display)
            if(getActiveGroupData().getMembers().isEmpty()){
                // Cached members give an immediate list; live data from the poll loop replaces it
                // later.
                getWebApiManager().loadCachedGroupMembers(getActiveGroupData());
                String groupId = getWebApiManager().getLastGroupID();
                if (!groupId.isEmpty()) getActiveGroupData().setGroupId(groupId);
                Log.d("DMD2Lora", "[GroupManager] Loaded cached members — count=" + getActiveGroupData().getMembers().size() + " groupId=" + groupId);
            }
            // The UI keeps the activeGroupData object current at this point; a later changeGroup
            // that replaces the field takes effect only when the UI is rebuilt.
            groupUiRoot = new GroupUiRoot(mapInstance, mapInstance.getDialogsContainer(), activeGroupData, cc);
        }
        groupUiRoot.show();
    }

    /**
     * Every scheduled retry re-enters through this guard, so clearing destroyed, isResumed or
     * keepUpdatingSelf ends the chain at the next tick.
     */
    private void updateSelfActions(){
        if (destroyed || !isResumed || !keepUpdatingSelf) return;
        // Skip if already running
        if (updateSelfThread != null && !updateSelfThread.isDone()) return;
        // Retry delays: 3000 ms offline, 800 ms after a post is sent or skipped, 1500 ms while a
        // post is still pending. At each reschedule, the share preference being off clears
        // keepUpdatingSelf and ends the loop.
        updateSelfThread = mapInstance.runInSingleThread(() -> {
            // First check for internet connection
            if (!CheckInternetStatus.isConnected(mapInstance.getContext())) {
                // Offline, any pending post is forgotten so the first online tick sends a fresh
                // one.
                pendingUserUpdate = false;
                if (isResumed && keepUpdatingSelf) {
                    // Retry after 3 seconds
                    if(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("groupmanager_share_location",false)) {
                        mapInstance.runInSingleThread(this::updateSelfActions, 3000);
                    }else {
                        keepUpdatingSelf = false;
                    }
                }
                return;
            }
            // A new post is sent only when none is outstanding and an email is saved; without an
            // email the loop still reschedules.
            if (!pendingUserUpdate) {
                if (!getWebApiManager().getSavedUserEmail().isEmpty()) {
                    UserDataUpdateCallback userUpCallback = new UserDataUpdateCallback() {
                        @Override
                        public void userUpdated() {
                            pendingUserUpdate = false;
                        }
                        @Override
                        public void error403() {
                            mapInstance.getMainThreadHandler().post(() -> handleSessionExpired());
                        }
                        @Override
                        public void deviceConflict(String activeDeviceName) {
                            pendingUserUpdate = false;
                            mapInstance.getMainThreadHandler().post(() ->
                                    handleDeviceConflict(activeDeviceName));
                        }
                    };
                    // Set before the post; userUpdated and deviceConflict clear it, while error403
                    // hands off to handleSessionExpired on the main thread.
                    pendingUserUpdate = true;
                    getWebApiManager().postLocationToAccount(userUpCallback, getShareLocation());
                }
                // Check if we are active and re-schedule ourselves in 800ms
                if (isResumed && keepUpdatingSelf) {
                    if(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("groupmanager_share_location",false)) {
                        mapInstance.runInSingleThread(this::updateSelfActions, 800);
                    }else {
                        keepUpdatingSelf = false;
                    }
                }
            } else {
                // Check if we are active and re-schedule ourselves in 1500ms (longer when waiting for user update to finish)
                if (isResumed && keepUpdatingSelf) {
                    if(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("groupmanager_share_location",false)) {
                        mapInstance.runInSingleThread(this::updateSelfActions, 1500);
                    }else {
                        keepUpdatingSelf = false;
                    }
                }
            }
        });
    }
    /**
     * keepUpdatingSelf is set even when sharing is off, in which case no loop starts and later
     * calls return early; callers clear the flag first to force a restart.
     */
    private void updateSelf(){
        if (destroyed || keepUpdatingSelf) return;
        keepUpdatingSelf = true;
        // Only start if sharing is enabled and no update is already running
        if(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("groupmanager_share_location",false)) {
            // The loop starts only when no earlier self-update task is still running.
            if (updateSelfThread == null || updateSelfThread.isDone()) {
                updateSelfActions();
            }
        }
    }

    /**
     * Does nothing unless the loop flag is set. cancel(false) does not interrupt a task already
     * running, and pendingUserUpdate is cleared on the worker, after tasks queued ahead of it.
     */
    private void stopUpdateSelf(){
        if (keepUpdatingSelf) {
            keepUpdatingSelf = false;
            mapInstance.runInSingleThread(() -> {
                if (updateSelfThread != null && !updateSelfThread.isCancelled() && !updateSelfThread.isDone()) {
                    updateSelfThread.cancel(false);
                }
                pendingUserUpdate = false;
            });
        }
    }

    /**
     * The id is recorded even while paused; polling starts only when resumed and the id is
     * non-empty, and onResume calls this again later.
     */
    private void listenToGroup(String group_id){
        if (destroyed) return;
        groupActiveId = group_id;
        if (isResumed && !group_id.isEmpty()) {
            runLoopAction(); // starts the group polling loop
        }
    }

    /**
     * Never returns null, since a missing instance is created on demand.
     */
    public ActiveGroupData getActiveGroupData(){
        if(activeGroupData==null){
            activeGroupData = new ActiveGroupData();
        }
        return activeGroupData;
    }

    public BoundingBox getBoundingBox(){
        return boundingBox;
    }
    /**
     * Loop Action - reschedules itself while running
     */
    private void runLoopAction(){
        // The run flag ensures at most one poll chain exists; a second call while it runs does
        // nothing.
        if (destroyed) return;
        if(!run3SecsActions){
            run3SecsActions=true;
            threeSecondsActions();
        }
    }
    private void stopLoopAction(){
        if(run3SecsActions){
            run3SecsActions=false;
            // Resetting the adaptive state means the next start polls at 900 ms with no remembered
            // locations.
            if(timerLoop!=null && !timerLoop.isCancelled() && !timerLoop.isDone()) {
                timerLoop.cancel(false);
            }
            // Reset adaptive polling state
            currentPollDelayMs = POLL_FAST_MS;
            stablePolls = 0;
            anyoneMovedThisCycle = false;
            lastKnownLocations.clear();
        }
    }

    /**
     * This is the poll tick; it reschedules itself at currentPollDelayMs while isResumed and
     * run3SecsActions stay true.
     */
    private void threeSecondsActions(){
        if (destroyed) return;
        // Check for the thread is fully stopped
        if(!isResumed || !run3SecsActions) return;
        // If the previous tick is still running, this one retries in 500 ms instead of running in
        // parallel.
        if(timerLoop!=null && !timerLoop.isDone()){
            // Don't overlap — retry in 500ms
            mapInstance.runInSingleThread(this::threeSecondsActions, 500);
            return;
        }
        // The body computes the bounding box and alerts, then either wipes data or fetches, sends
        // over LoRa, relays and checks the region; each LoRa step has its own try, so a failure in
        // one does not skip the rest or the rescheduling.
        timerLoop = mapInstance.runInSingleThread(() -> {
            if (destroyed) return;
            if(getActiveGroupData()!=null && getActiveGroupData().getMembers()!=null && !getActiveGroupData().getMembers().isEmpty()){
                // Sorting happens only when the UI is closed so its list does not reorder while
                // shown. Comparing o2 before o1 puts sharing members first: [false, true, false]
                // becomes [true, false, false], with the stable list sort keeping order among
                // equals.
                if(groupUiRoot==null){
                    //if not showing, sort online users first
                    getActiveGroupData().getMembers().sort((o1, o2) -> Boolean.compare(o2.getLocationShared(),o1.getLocationShared()));
                }

                //Calculate Bounding Box
                List<GeoPoint> pt = new ArrayList<>();
                boolean anyNeedsHelp = false;
                boolean anyTimedOut = false;

                // Idle members are skipped entirely; ignored members have their help flag cleared
                // and are left out of the box and alerts.
                for (UserInfo member: getActiveGroupData().getMembers()) {
                    if(!member.isIdle()) {
                        if(!member.getIgnoreStatus()){
                            pt.add(member.getLocation());
                            if(member.getNeedsHelp()){
                                anyNeedsHelp=true;
                            }
                            // A member's timeout counts only while this device shares its own
                            // location.
                            if(getShareLocation() && member.isTimedOut()){
                                anyTimedOut=true;
                            }
                        }else{ //ignore
                            member.setNeedHelp(false);
                        }
                    }
                }
                // Include our own position in the bounding box so the viewport
                // follows the local user as they move (not just the group members)
                if (mapInstance.location != null) {
                    // The device's own position is added so the box also covers the local user.
                    pt.add(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                }
                // With no point at all, the previous bounding box is kept.
                if (!pt.isEmpty()) {
                    boundingBox = GpxUtils.getBoundingBox(pt);
                }

                //Blink Red
                mapInstance.getUiManager().groupRideUserNeedsHelp(anyNeedsHelp);

                //Blink Orange (only if not blinking red)
                if(!anyNeedsHelp){
                    // Red takes priority: the timeout blink is set only when nobody needs help.
                    mapInstance.getUiManager().groupRideUserTimedOut(anyTimedOut);
                }
            }
            if(clearData){
                // Force reset
                if(myLocationsOnMap!=null && !getWaypointItemizedMarkers().getItemList().isEmpty()){
                    // The layer is only emptied when it exists and has items, so a wipe never
                    // creates it.
                    myLocationsOnMap.removeAllItems();
                    mapInstance.getMapView().map().updateMap();
                }
                // The wipe replaces the fetch for this cycle; fetching resumes on the next one.
                getActiveGroupData().setGroupName("");
                getActiveGroupData().setGroupImage("");
                clearData=false;
                getActiveGroupData().getMembers().clear();
                getActiveGroupData().setGroupOwner("");
            }else {
                //Send request to get data
                if (queueProcessed && CheckInternetStatus.isConnected(mapInstance.getContext())) {
                    // Only one group request is in flight at a time: the flag is cleared here and
                    // set back by activeGroupCallback.queueProcessed; offline ticks skip the
                    // fetch.
                    queueProcessed = false;
                    getWebApiManager().getGroupData(getActiveGroupData(), activeGroupCallback, groupActiveId);
                }

                // --- LoRa mesh integration ---
                try {
                    // Send group member data to LoRa-connected users
                    if (loraGroupBridge != null && getActiveGroupData() != null
                            && getActiveGroupData().getMembers() != null
                            && !getActiveGroupData().getMembers().isEmpty()) {
                        // LoRa sending needs the bridge and at least one member; the saved user id
                        // identifies this device in the data sent.
                        String savedUserId = getWebApiManager().getSavedUserId();
                        loraGroupBridge.sendGroupData(getActiveGroupData(), savedUserId);
                    }
                } catch (Exception e) {
                    Log.e("DMD2Lora", "[GroupManager] LoRa send error: " + e.getMessage(), e);
                }

                // Relaying runs on every non-wipe tick; relayLoraOnlyUsersToServer checks
                // connectivity itself.
                try {
                    // Relay LoRa-only user locations to server
                    relayLoraOnlyUsersToServer();
                } catch (Exception e) {
                    Log.e("DMD2Lora", "[GroupManager] LoRa relay error: " + e.getMessage(), e);
                }

                try {
                    // Check if LoRa region changed — send updated frequency config
                    if (loraRegionHelper != null && mapInstance.location != null) {
                        // Unlike the single forceCheck in onResume, checkAndUpdate runs on every
                        // tick and sends a configuration only when it returns settings.
                        String groupId = getActiveGroupData().getGroupId();
                        LoraRegionHelper.RegionSettings rs = loraRegionHelper.checkAndUpdate(
                                mapInstance.location, groupId);
                        if (rs != null && loraGroupBridge != null) {
                            loraGroupBridge.sendFrequencyConfig(
                                    rs.channel, rs.power, rs.lbt, rs.description);
                        }
                    }
                } catch (Exception e) {
                    Log.e("DMD2Lora", "[GroupManager] LoRa region check error: " + e.getMessage(), e);
                }
            }
            // Control mechanism to request more info from the group
            if (isResumed && run3SecsActions) {
                // Adaptive: poll delay depends on whether any member moved
                mapInstance.runInSingleThread(this::threeSecondsActions, (int) currentPollDelayMs);
            }
        });
    }

    /**
     * Relay the locations of LoRa-only users (received over LoRa, without internet of their own)
     * to the remote server.
     * Throttled to one relay per user per LORA_RELAY_INTERVAL_MS.
     */
    private void relayLoraOnlyUsersToServer() {
        // Relaying needs internet, members and a non-empty group id.
        if (destroyed || !CheckInternetStatus.isConnected(mapInstance.getContext())) return;
        if (getActiveGroupData() == null || getActiveGroupData().getMembers() == null) return;

        String groupId = getActiveGroupData().getGroupId();
        if (groupId == null || groupId.isEmpty()) return;

        // The same timestamp is used for throttling and pruning: an entry stamped at 10000 is
        // removed once now passes 70000.
        long now = System.currentTimeMillis();

        for (UserInfo user : getActiveGroupData().getMembers()) {
            // Only relay users last updated over LoRa
            if (user.getLastUpdateSource() != UserInfo.UpdateSource.LORA) continue;
            // Only members whose last update came over LoRa, who report no internet of their own,
            // who are not yet marked relayed, and who have a location and are not idle are sent.
            if (user.getLoraHasInternet()) continue;
            if (user.getLoraServerRelayed()) continue;
            if (user.getLocation() == null) continue;
            if (user.isIdle()) continue;

            String userId = user.getUserId();
            // Empty, null or "-1" ids are skipped.
            if (userId == null || userId.isEmpty() || userId.equals("-1")) continue;

            // Throttle: skip if we already relayed this user recently
            Long lastRelay = loraRelayThrottle.get(userId);
            // The throttle also holds when the relayed flag has been reset for a member: a second
            // relay within 5000 ms is skipped.
            if (lastRelay != null && (now - lastRelay) < LORA_RELAY_INTERVAL_MS) continue;

            // Mark for throttle + mark as relayed
            loraRelayThrottle.put(userId, now);
            // The member is marked before the request so the next tick does not send it again.
            user.setLoraServerRelayed(true);

            getWebApiManager().relayLoraUserToServer(
                    userId,
                    user.getLocation().getLatitude(),
                    user.getLocation().getLongitude(),
                    user.getSpeed(),
                    user.getNeedsHelp(),
                    groupId);
        }

        // Clean up stale throttle entries (older than 60 seconds)
        loraRelayThrottle.entrySet().removeIf(entry -> (now - entry.getValue()) > 60000);
    }

    /**
     * The layer is built with a default green-flag symbol for items without their own marker. Both
     * gesture handlers return false, so taps are not consumed by the layer. Visibility follows the
     * group-icon preference.
     */
    private ItemizedLayer getWaypointItemizedMarkers(){
        if(myLocationsOnMap==null){
            Drawable d = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag);
            Bitmap bitmap = GpxUtils.drawableToBitmap(d);
            AndroidBitmap mDrawable = new AndroidBitmap(bitmap);

            MarkerSymbol symbol = new MarkerSymbol(mDrawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            ItemizedLayer.OnItemGestureListener<MarkerInterface> giu = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(final int index, final MarkerInterface item) {
                    return false;
                }

                @Override
                public boolean onItemLongPress(final int index, final MarkerInterface item) {
                    return false;
                }
            };
            myLocationsOnMap = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, giu);
            myLocationsOnMap.setEnabled(mapInstance.getPreferencesManagerMap().getShowGroupUserIcon());
            mapInstance.getSourceManager().addLayer(myLocationsOnMap);
        }
        return myLocationsOnMap;
    }

    public void moveLayersToTop(){
        // Removing and re-adding moves the layer to the end of the list, so it draws above layers
        // added after it.
        if (!destroyed && myLocationsOnMap != null) {
            mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
            mapInstance.getMapView().map().layers().add(myLocationsOnMap);
        }
    }

    public void updatePinFromLora(UserInfo user) {
        if (user == null) return;
        // Runs on the map worker and does nothing while the map is paused.
        mapInstance.runInSingleThread(() -> {
            if (!mapInstance.isResumed) return;
            // Track movement: mark when another user's location actually changed.
            String uid = user.getUserId();
            // Movement is tracked the same way as in updateUserData, so LoRa updates also switch
            // polling back to the fast delay.
            String loc = user.getUserLastLocation();
            if (uid != null && loc != null && !loc.isEmpty()) {
                String prev = lastKnownLocations.put(uid, loc);
                if (!loc.equals(prev)) anyoneMovedThisCycle = true;
            }
            // Map and UI are refreshed for this member only.
            addOrUpdatePinToMap(user);
            if (groupUiRoot != null) {
                groupUiRoot.notifyDataChange(user);
            }
        });
    }

    /**
     * Add or update a pin on the map for a specific user
     * Only updates this user's pin, not all pins
     */
    private void addOrUpdatePinToMap(UserInfo user) {
        // Skip users who are not sharing location or don't have valid data
        if (user.getIgnoreStatus() || user.getLocation() == null || !user.getLocationShared() ||
                user.getLocation() == null || user.isIdle()) {
            // Hidden members (ignored, without location, not sharing, or idle) lose their pin and
            // have both last-state flags reset, so the next visible update redraws the right
            // border.
            user.setLastTimeOut(false);
            user.setLastHelpStatus(false);
            if(user.getPinMarker()!=null){
                // Remove this user's marker only
                getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                user.resetPinMarker();
            }
            return;
        }
        //Help & TimeOut Icon (Red has prio over orange)
        if(!user.getIgnoreStatus() && user.getNeedsHelp() && user.getLastHelpStatus()!=user.getNeedsHelp()){
            // Gen new marker with help border
            user.setLastHelpStatus(true);
            // The help branch runs only on the change from no help to help, so a user who keeps
            // needing help is redrawn once, not every tick.
            user.setLastIconUpdate(System.currentTimeMillis());
            // Any exception while drawing is swallowed, so one bad avatar does not stop other
            // pins.
            try {
                // Fetch avatar from background-loaded cache (no UI blocking)
                Bitmap avatarBitmap = AvatarCache.getAvatar(mapInstance.getContext(),
                        user.getAvatarUrl(), user.getUserId());

                // Fallback to default pin if avatar not loaded yet
                if (avatarBitmap == null) {
                    // Without a cached avatar the generic person pin is used.
                    Drawable d = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.places_pin_person);
                    avatarBitmap = GpxUtils.drawableToBitmap(d);
                }

                // Apply red border for help
                Bitmap rawBitmap = getCircularBitmapWithWhiteBorder(avatarBitmap, true, false);
                // A null result means the source bitmap was missing or recycled; no pin is drawn
                // then.
                if(rawBitmap!=null){
                    // Scaled to 95 dp: with DPIScaled 2 this is 190 by 190 px. The label holds at
                    // most 17 characters of the display name, then the whole image is scaled by
                    // the icon-size preference, 190 × 1.5 giving 285.
                    rawBitmap = Bitmap.createScaledBitmap(rawBitmap, (int)(95f * MapInstance.DPIScaled), (int)(95f * MapInstance.DPIScaled), true);

                    // Add text label below the avatar
                    if (mapInstance.getPreferencesManagerMap().getShowUserIconText()) {
                        rawBitmap = GpxUtils.textAsBitmap(mapInstance.getContext(),
                                rawBitmap, GpxUtils.getSafeSubstring(user.getUserDisplayName(), 17), 34f * MapInstance.DPIScaled);
                    }

                    // resize if necessary
                    rawBitmap = Bitmap.createScaledBitmap(rawBitmap,
                            (int)(rawBitmap.getWidth() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                            (int)(rawBitmap.getHeight() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                            true);

                    // Create marker symbol
                    AndroidBitmap mDrawable = new AndroidBitmap(rawBitmap);
                    // The bottom-centre hotspot puts the bottom of the icon on the member's
                    // position.
                    MarkerSymbol symbol = new MarkerSymbol(mDrawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

                    // Create MarkerItem at this user's location
                    MarkerItem item = new MarkerItem(
                            user.getUserDisplayName(),
                            "",
                            new GeoPoint(user.getLocation().getLatitude(), user.getLocation().getLongitude()));
                    // if there is already a marker remove first
                    if(user.getPinMarker()!=null){
                        // The old marker is removed before the new one is added so each member has
                        // one pin.
                        getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                    }
                    item.setMarker(symbol);

                    // Add only this marker
                    getWaypointItemizedMarkers().addItem(item);
                    getWaypointItemizedMarkers().update();
                    user.setMarkerItem(item);
                    mapInstance.getMapView().map().updateMap();
                }
            }catch(Exception ignored){}
        }else if(!user.getIgnoreStatus() && user.isTimedOut() && user.getLastTimeOut()!=user.isTimedOut()){
            user.setLastTimeOut(true);
            user.setLastIconUpdate(System.currentTimeMillis());
            try {
                // Fetch avatar from background-loaded cache (no UI blocking)
                Bitmap avatarBitmap = AvatarCache.getAvatar(mapInstance.getContext(),
                        user.getAvatarUrl(), user.getUserId());

                // Fallback to default pin if avatar not loaded yet
                if (avatarBitmap == null) {
                    Drawable d = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.places_pin_person);
                    avatarBitmap = GpxUtils.drawableToBitmap(d);
                }

                // Apply orange border for timed out users
                Bitmap rawBitmap = getCircularBitmapWithWhiteBorder(avatarBitmap, false, true);
                if(rawBitmap!=null){
                    rawBitmap = Bitmap.createScaledBitmap(rawBitmap, (int)(95f * MapInstance.DPIScaled), (int)(95f * MapInstance.DPIScaled), true);

                    // Add text label below the avatar
                    if (mapInstance.getPreferencesManagerMap().getShowUserIconText()) {
                        rawBitmap = GpxUtils.textAsBitmap(mapInstance.getContext(),
                                rawBitmap, GpxUtils.getSafeSubstring(user.getUserDisplayName(), 17), 34f * MapInstance.DPIScaled);
                    }

                    // resize if necessary
                    rawBitmap = Bitmap.createScaledBitmap(rawBitmap,
                            (int)(rawBitmap.getWidth() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                            (int)(rawBitmap.getHeight() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                            true);

                    // Create marker symbol
                    AndroidBitmap mDrawable = new AndroidBitmap(rawBitmap);
                    MarkerSymbol symbol = new MarkerSymbol(mDrawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

                    // Create MarkerItem at this user's location
                    MarkerItem item = new MarkerItem(
                        user.getUserDisplayName(),
                        "",
                        new GeoPoint(user.getLocation().getLatitude(), user.getLocation().getLongitude()));
                    // if there is already a marker remove first
                    if(user.getPinMarker()!=null){
                        getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                    }
                    item.setMarker(symbol);

                    // Add only this marker
                    getWaypointItemizedMarkers().addItem(item);
                    getWaypointItemizedMarkers().update();
                    user.setMarkerItem(item);
                    mapInstance.getMapView().map().updateMap();
                }
            }catch(Exception ignored){}
        }else if(!user.getIgnoreStatus() && !user.isTimedOut() && !user.getNeedsHelp() && (user.getLastTimeOut()!=user.isTimedOut() || user.getLastHelpStatus()!= user.getNeedsHelp())){
            user.setLastTimeOut(false);
            user.setLastHelpStatus(false);
            //User is back online, remove red/orange border
             user.setLastIconUpdate(System.currentTimeMillis());
            // Drawing follows the same steps as the help branch, with the green, narrower border.
            try {
                // Fetch avatar from background-loaded cache (no UI blocking)
                Bitmap avatarBitmap = AvatarCache.getAvatar(mapInstance.getContext(),
                        user.getAvatarUrl(), user.getUserId());

                // Fallback to default pin if avatar not loaded yet
                if (avatarBitmap == null) {
                    Drawable d = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.places_pin_person);
                    avatarBitmap = GpxUtils.drawableToBitmap(d);
                }

                // Apply green border for normal
                Bitmap rawBitmap = getCircularBitmapWithWhiteBorder(avatarBitmap, false, false);
                if(rawBitmap!=null){
                    rawBitmap = Bitmap.createScaledBitmap(rawBitmap, (int)(95f * MapInstance.DPIScaled), (int)(95f * MapInstance.DPIScaled), true);

                    // Add text label below the avatar
                    if (mapInstance.getPreferencesManagerMap().getShowUserIconText()) {
                        rawBitmap = GpxUtils.textAsBitmap(mapInstance.getContext(),
                                rawBitmap, GpxUtils.getSafeSubstring(user.getUserDisplayName(), 17), 34f * MapInstance.DPIScaled);
                    }

                    // resize if necessary
                    rawBitmap = Bitmap.createScaledBitmap(rawBitmap,
                            (int)(rawBitmap.getWidth() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                            (int)(rawBitmap.getHeight() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                            true);

                    // Create marker symbol
                    AndroidBitmap mDrawable = new AndroidBitmap(rawBitmap);
                    MarkerSymbol symbol = new MarkerSymbol(mDrawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

                    // Create MarkerItem at this user's location
                    MarkerItem item = new MarkerItem(
                        user.getUserDisplayName(),
                        "",
                        new GeoPoint(user.getLocation().getLatitude(), user.getLocation().getLongitude()));
                    // if there is already a marker remove first
                    if(user.getPinMarker()!=null){
                        getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                    }
                    item.setMarker(symbol);

                    // Add only this marker
                    getWaypointItemizedMarkers().addItem(item);
                    getWaypointItemizedMarkers().update();
                    user.setMarkerItem(item);
                    mapInstance.getMapView().map().updateMap();
                }
            }catch(Exception ignored){}
        }else if(!user.getIgnoreStatus() && !user.isIdle() && user.getLocationShared()) {
            // Regular position update - just update the location
            // Each user updates only their own pin - independent from other users
            user.setLastIconUpdate(System.currentTimeMillis());

            // If pin already exists, update its location
            if(user.getPinMarker()!=null){
                // If it has 0 speed doesn't update to the map, stays in last location
                if(user.getSpeed()>0){
                    // Update marker's geopoint directly
                    user.getPinMarker().geoPoint = new GeoPoint(user.getLocation().getLatitude(), user.getLocation().getLongitude());

                    // Refresh this marker on the map (remove + add forces UI to detect change)
                    getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                    // The existing marker's point is moved only while speed is above 0, so a
                    // stopped member stays at its last drawn place; removing and re-adding makes
                    // the layer pick up the new point.
                    getWaypointItemizedMarkers().addItem(user.getPinMarker());
                    getWaypointItemizedMarkers().update();
                    mapInstance.getMapView().map().updateMap();
                }
            } else {
                // First time: create the marker for this specific user
                try {
                    // Fetch avatar from background-loaded cache (no UI blocking)
                    Bitmap avatarBitmap = AvatarCache.getAvatar(mapInstance.getContext(),
                            user.getAvatarUrl(), user.getUserId());

                    // Fallback to default pin if avatar not loaded yet
                    if (avatarBitmap == null) {
                        // A member seen for the first time gets a green-bordered pin; a failure
                        // here is logged with the display name.
                        Drawable d = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.places_pin_person);
                        avatarBitmap = GpxUtils.drawableToBitmap(d);
                    }

                    // Apply green border for normal
                    Bitmap rawBitmap = getCircularBitmapWithWhiteBorder(avatarBitmap, false, false);
                    if(rawBitmap!=null){
                        rawBitmap = Bitmap.createScaledBitmap(rawBitmap, (int)(95f * MapInstance.DPIScaled), (int)(95f * MapInstance.DPIScaled), true);

                        // Add text label below the avatar
                        if (mapInstance.getPreferencesManagerMap().getShowUserIconText()) {
                            rawBitmap = GpxUtils.textAsBitmap(mapInstance.getContext(),
                                    rawBitmap, GpxUtils.getSafeSubstring(user.getUserDisplayName(), 17), 34f * MapInstance.DPIScaled);
                        }

                        // resize if necessary
                        rawBitmap = Bitmap.createScaledBitmap(rawBitmap,
                                (int)(rawBitmap.getWidth() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                                (int)(rawBitmap.getHeight() * mapInstance.getPreferencesManagerMap().getGroupIconSize()),
                                true);

                        // Create marker symbol
                        AndroidBitmap mDrawable = new AndroidBitmap(rawBitmap);
                        MarkerSymbol symbol = new MarkerSymbol(mDrawable, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

                        // Create MarkerItem at this user's location
                        MarkerItem item = new MarkerItem(
                            user.getUserDisplayName(),
                            "",
                            new GeoPoint(user.getLocation().getLatitude(), user.getLocation().getLongitude()));
                        // if there is already a marker remove first
                        if(user.getPinMarker()!=null){
                            getWaypointItemizedMarkers().removeItem(user.getPinMarker());
                        }
                        item.setMarker(symbol);

                        // Add only this marker
                        getWaypointItemizedMarkers().addItem(item);
                        getWaypointItemizedMarkers().update();
                        user.setMarkerItem(item);
                        mapInstance.getMapView().map().updateMap();
                    }
                } catch (Exception e) {
                    Log.w("GroupManager", "Pin creation failed for '" + user.getUserDisplayName() + "': " + e.getMessage());
                }
            }
        }
    }

    /**
     * Clear all pins from the map
     * Called when the group is changed
     */
    private void clearMapPins(){
        // Emptying and updating the layer, then the map, removes every pin at once.
        if (destroyed) return;
        // Clear all items from the ItemizedLayer
        if(myLocationsOnMap!=null){
            myLocationsOnMap.removeAllItems();
            myLocationsOnMap.update();
            // Force immediate UI repaint
            mapInstance.getMapView().map().updateMap();
        }
    }


    /**
     * Make Profile Image Circular with colored border for needsHelp/timedOut status
     *
     * Red Border: Needs Help (HIGHEST PRIORITY)
     * Orange Border: Timed Out (if not needsHelp)
     * Green Border: Online (if no needsHelp or timedOut)
     */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, boolean needsHelp, boolean timedOut) {
        // Returns null for a missing or recycled bitmap; callers then skip the pin.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        final int red = Color.RED;
        final int green = Color.GREEN;
        final int orange = Color.rgb(255, 165, 0); // Orange color (255, 165, 0)

        // --- Ensure square bitmap (center-crop) ---
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Non-square input is centre-cropped: 120 by 80 gives size 80, cropX 20 and cropY 0. If
        // the crop throws, the uncropped bitmap is used.
        if (w != h) {
            int size = Math.min(w, h);
            int cropX = (w - size) / 2;
            int cropY = (h - size) / 2;
            try {
                bitmap = Bitmap.createBitmap(bitmap, cropX, cropY, size, size);
            } catch (IllegalArgumentException ignored) {
                // skip
            }
        }

        // --- Determine border width and color based on priority ---
        int borderWidth;
        int borderColor;

        // Help wins over timeout: true for both still gives a 14 px red border; neither gives a 9
        // px green one.
        if (needsHelp) {
            // Priority 1: Red border for needs help (HIGHEST PRIORITY)
            borderWidth = 14;
            borderColor = red;
        } else if (timedOut) {
            // Priority 2: Orange border for timed out
            borderWidth = 14;
            borderColor = orange;
        } else {
            // Priority 3: Green border for active/online
            borderWidth = 9;
            borderColor = green;
        }

        // --- Output bitmap size ---
        int outWidth = bitmap.getWidth() + borderWidth;
        // The output is the image plus one border width, e.g. 80 + 14 = 94 px square with radius
        // 47.
        int outHeight = bitmap.getHeight() + borderWidth;
        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        // The shader is not offset, so the image starts at the top-left of the output; CLAMP
        // repeats edge pixels into the extra strip.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas canvas = new Canvas(output);

        // Draw the circular image
        float radius = (Math.min(outWidth, outHeight)) / 2f;
        canvas.drawCircle(outWidth / 2f, outHeight / 2f, radius, paint);

        // --- Draw border ---
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        // The stroke is centred at radius minus half the width, so with radius 47 and width 14 it
        // covers 33 to 47 and lies on the edge of the circle.
        canvas.drawCircle(outWidth / 2f, outHeight / 2f, radius - borderWidth / 2f, paint);

        return output;
    }

    public void setGroupIconState(boolean state){
        // Runs on the map worker and builds the layer if it does not exist yet.
        mapInstance.runInSingleThread(() -> getWaypointItemizedMarkers().setEnabled(state));
    }

    public void setGroupIconSize(float size){
        lastChangeTime = System.currentTimeMillis();
    }

    public void setGroupIconTitle(boolean showtitle){
        lastChangeTime = System.currentTimeMillis();
    }

    public void onDestroy(){
        if (destroyed) return; // idempotent: safe to call multiple times
        // Set first so tasks already scheduled return at their next check.
        destroyed = true;

        // Stop all timer loops
        try { stopLoopAction(); } catch (Exception ignored) {}
        try { stopUpdateSelf(); } catch (Exception ignored) {}

        // Cancel all background thread futures
        try {
            // Futures are cancelled directly as well, since stopLoopAction and stopUpdateSelf act
            // only when their run flags are set.
            if (timerLoop != null && !timerLoop.isCancelled() && !timerLoop.isDone()) timerLoop.cancel(false);
        } catch (Exception ignored) {}
        timerLoop = null;
        try {
            if (updateSelfThread != null && !updateSelfThread.isCancelled() && !updateSelfThread.isDone()) updateSelfThread.cancel(false);
        } catch (Exception ignored) {}
        updateSelfThread = null;
        pendingUserUpdate = false;
        keepUpdatingSelf = false;

        // Release LoRa bridge
        try { if (loraGroupBridge != null) loraGroupBridge.onDestroy(); } catch (Exception ignored) {}
        // The LoRa state is dropped, so the next resume's frequency send also depends on
        // loraFrequencySent being false again.
        loraGroupBridge = null;
        loraRegionHelper = null;
        loraFrequencySent = false;
        loraRelayThrottle.clear();

        // Close any open group UI dialog
        try { if (groupUiRoot != null) groupUiRoot.closeBox(); } catch (Exception ignored) {}
        // Each step has its own try so a failure in one does not skip the rest of the teardown.
        groupUiRoot = null;

        // Remove map pins
        try {
            // The layer is removed from the source manager so the map no longer holds it.
            if (myLocationsOnMap != null) {
                try { myLocationsOnMap.removeAllItems(); } catch (Exception ignored) {}
                try { myLocationsOnMap.update(); } catch (Exception ignored) {}
                mapInstance.getSourceManager().removeLayer(myLocationsOnMap);
            }
        } catch (Exception ignored) {}
        myLocationsOnMap = null;

        // Clear group data
        try {
            if (activeGroupData!=null && activeGroupData.getMembers()!=null) activeGroupData.getMembers().clear();
        }catch (Exception ignored){
        }
        try {
            if(activeGroupData!=null){
                activeGroupData.setGroupName("");
                activeGroupData.setGroupImage("");
                activeGroupData.setGroupOwner("");
            }
        }catch (Exception ignored){
        }
        // Members are cleared before the reference is dropped, so the UI or bridge holding the
        // same object sees an empty group.
        activeGroupData = null;

        boundingBox = null;
        // Flags are put back to their start values.
        queueProcessed = true;
        run3SecsActions = false;
        clearData = false;

        // The field is read directly so no web manager is built just to be destroyed.
        if(webApiManager!=null){
            webApiManager.onDestroy();
        }
    }

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------
    private final GroupDataUpdateCallback activeGroupCallback = new GroupDataUpdateCallback() {
        // Arrives once per group request and sets the delay of the next poll tick.
        @Override
        public void queueProcessed() {
            // Adaptive polling: adjust delay based on whether any member moved this cycle.
            // Speed up when location changes detected, slow down after sustained stability.
            // GPS speed is a secondary signal.
            Location selfLoc = mapInstance.location;
            // Location speed is in metres per second, so moving faster than 0.5 m/s also counts as
            // movement.
            boolean gpsMoving = selfLoc != null && selfLoc.getSpeed() > 0.5f;
            // Any movement resets the count and polls fast; otherwise the count rises, and at 4
            // still cycles the delay becomes 5000 ms.
            if (anyoneMovedThisCycle || gpsMoving) {
                // Locations changed or we're moving — fast polling
                stablePolls = 0;
                currentPollDelayMs = POLL_FAST_MS;
            } else {
                // All stable, same locations, stationary — slow down
                stablePolls++;
                if (stablePolls >= STABLE_POLLS_TO_SLOW) {
                    currentPollDelayMs = POLL_SLOW_MS;
                }
            }
            // The movement flag is reset per cycle, and queueProcessed set last lets the next tick
            // send a new request.
            anyoneMovedThisCycle = false;
            queueProcessed = true;
        }

        @Override
        public void updateUserData(UserInfo updatedUserData) {
            // Null updates are ignored; movement is tracked by comparing the last location string
            // per user id.
            if (updatedUserData == null) return;
            // Track location changes
            String userId = updatedUserData.getUserId();
            String loc = updatedUserData.getUserLastLocation();
            if (userId != null && loc != null && !loc.isEmpty()) {
                String prev = lastKnownLocations.put(userId, loc);
                if (!loc.equals(prev)) {
                    anyoneMovedThisCycle = true;
                }
            }
            //Send user to group UI always
            if(groupUiRoot!=null){
                groupUiRoot.notifyDataChange(updatedUserData);
            }
            // Pins are updated on the map worker only while the map is resumed; members not in the
            // current group lose their pin so pins do not pile up after a group change.
            mapInstance.runInSingleThread(() -> {
                if (!mapInstance.isResumed) return;
                // Only update pin on map if user is in activeGroupData (local cache)
                // This prevents accumulation of pins when group changes
                if(getActiveGroupData().getMembers().contains(updatedUserData)) {
                    addOrUpdatePinToMap(updatedUserData);
                } else {
                    // User is not in active group - remove their pin to prevent accumulation
                    if(updatedUserData.getPinMarker() != null) {
                        getWaypointItemizedMarkers().removeItem(updatedUserData.getPinMarker());
                        updatedUserData.resetPinMarker();
                    }
                }
            });
        }

        // Posted to the main thread, since handleSessionExpired opens a dialog.
        @Override
        public void error403() {
            // Session expired or revoked — stop everything + clear stale token + prompt re-login
            mapInstance.getMainThreadHandler().post(() -> handleSessionExpired());
        }

        @Override
        public void errorConnecting() {
        }
    };
}
