/*
 * Links the active group to the separate dmd-LoRa app through Android broadcasts in both
 * directions. sendGroupData turns the eligible members, plus the local rider, into a JSON array
 * with a status bitmask for each rider, then sends it to one explicit receiver.
 * sendFrequencyConfig uses the same receiver to send radio settings. Incoming broadcasts are heard
 * only between onResume and onPause. Group data goes to LoraDataMerger, while status updates
 * refresh the connection fields. sendGroupData reads those fields when it sets the local rider's
 * LoRa bit.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.Lora;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges group manager and dmd-LoRa.
 *
 * Sends group member data down to dmd-LoRa for broadcast.
 * Receives LoRa rider data back and merges it into the group.
 *
 * Uses explicit broadcasts to com.renvaren.dmdLora with Dmd2CommandReceiver.
 */
public class LoraGroupBridge {

    /**
     * Same tag as LoraDataMerger, so the bridge and merger logs can be filtered together.
     */
    private static final String TAG = "DMD2Lora";

    // Command actions sent to dmdLora
    private static final String ACTION_SET_FREQUENCY = "com.renvaren.dmdlora.SET_FREQUENCY";
    private static final String ACTION_SEND_GROUP_DATA = "com.renvaren.dmdlora.SEND_GROUP_DATA";
    private static final String ACTION_STOP = "com.renvaren.dmdlora.STOP";

    // Receive actions from dmdLora
    private static final String ACTION_GROUP_DATA_RECEIVED = "com.renvaren.dmdlora.GROUP_DATA_RECEIVED";
    /**
     * Carries the extras "connected", "firmware" and "channel", which handleStatusUpdate reads.
     */
    private static final String ACTION_STATUS_UPDATE = "com.renvaren.dmdlora.STATUS_UPDATE";
    // Only a sender holding this permission (dmd-LoRa) reaches the receiver
    private static final String PERMISSION_LORA_BRIDGE = "com.renvaren.dmdlora.permission.LORA_BRIDGE";

    private final MapInstance mapInstance;
    private final LoraDataMerger dataMerger;
    /**
     * A new receiver is created on each registration; it is only non-null while in use or until
     * onDestroy clears it.
     */
    private BroadcastReceiver loraReceiver;

    /**
     * Set by status broadcasts and read by sendGroupData for the local rider's bit 4.
     */
    private boolean loraConnected = false;
    /**
     * Starts empty but becomes null after a status update that has no firmware extra.
     */
    private String loraFirmware = "";
    /**
     * Stays at -1 until a status update supplies a channel.
     */
    private int loraChannel = -1;
    /**
     * Makes onResume and onPause idempotent, so the receiver is never registered or unregistered
     * twice.
     */
    private boolean registered = false;

    public LoraGroupBridge(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
        // One merger per bridge, because the merger keeps per-call state.
        this.dataMerger = new LoraDataMerger();
        Log.d(TAG, "[Bridge] Created LoraGroupBridge");
    }

    // ================================================================
    //  LIFECYCLE
    // ================================================================

    /**
     * Registers broadcast receiver for incoming GROUP_DATA_RECEIVED and STATUS_UPDATE.
     */
    public void onResume() {
        // A second onResume without an onPause in between would otherwise register a duplicate
        // receiver and deliver every broadcast twice.
        if (registered) {
            Log.d(TAG, "[Bridge] onResume — already registered, skipping");
            return;
        }

        Log.d(TAG, "[Bridge] onResume — registering broadcast receiver");

        loraReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    Log.w(TAG, "[Bridge] onReceive — null intent or action");
                    return;
                }
                switch (intent.getAction()) {
                    case ACTION_GROUP_DATA_RECEIVED:
                        handleGroupDataReceived(intent);
                        break;
                    case ACTION_STATUS_UPDATE:
                        handleStatusUpdate(intent);
                        break;
                    default:
                        Log.w(TAG, "[Bridge] onReceive — unknown action: "
                                + intent.getAction());
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GROUP_DATA_RECEIVED);
        filter.addAction(ACTION_STATUS_UPDATE);

        // On Android 13 and later the export flag is passed so broadcasts from the other app can
        // arrive. On both paths the permission still limits which senders can reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mapInstance.getContext().registerReceiver(loraReceiver, filter,
                    PERMISSION_LORA_BRIDGE, null, Context.RECEIVER_EXPORTED);
        } else {
            mapInstance.getContext().registerReceiver(loraReceiver, filter, PERMISSION_LORA_BRIDGE, null);
        }
        registered = true;
        Log.d(TAG, "[Bridge] Broadcast receiver registered for GROUP_DATA_RECEIVED and STATUS_UPDATE");
    }

    /**
     * Unregisters the broadcast receiver.
     */
    public void onPause() {
        if (!registered) {
            Log.d(TAG, "[Bridge] onPause — not registered, skipping");
            return;
        }
        Log.d(TAG, "[Bridge] onPause — unregistering broadcast receiver");
        // The receiver can only be null here after an earlier onDestroy, which already reset
        // registered.
        if (loraReceiver != null) {
            try {
                mapInstance.getContext().unregisterReceiver(loraReceiver);
                Log.d(TAG, "[Bridge] Broadcast receiver unregistered");
            } catch (Exception e) {
                Log.w(TAG, "[Bridge] Failed to unregister receiver: " + e);
            }
        }
        registered = false;
    }

    public void onDestroy() {
        Log.d(TAG, "[Bridge] onDestroy");
        onPause();
        // Called after onPause, so the receiver is dropped only once it is unregistered; a later
        // onResume creates a fresh one.
        loraReceiver = null;
    }

    // ================================================================
    //  SEND GROUP DATA TO dmdLora
    // ================================================================

    /**
     * Send current group member data down to dmd-LoRa for LoRa broadcast.
     *
     * @param activeGroup The currently active group
     */
    public void sendGroupData(ActiveGroupData activeGroup, String myUserId) {
        // A null group, a missing group id or no members send nothing, not even the local rider.
        if (activeGroup == null) return;
        String groupId = activeGroup.getGroupId();
        if (groupId == null || groupId.isEmpty()) return;

        List<UserInfo> members = activeGroup.getMembers();
        if (members == null || members.isEmpty()) return;

        try {
            JSONArray ridersJson = new JSONArray();
            int skippedIdle = 0, skippedIgnored = 0, skippedNoLoc = 0;

            // Checks run in order, so a member that is both idle and ignored is counted only under
            // skippedIdle.
            for (UserInfo member : members) {
                // Skip idle (offline) members
                if (member.isIdle()) { skippedIdle++; continue; }
                // Skip ignored members
                if (member.getIgnoreStatus()) { skippedIgnored++; continue; }
                // Skip members without location
                if (member.getLocation() == null || !member.getLocationShared()) {
                    skippedNoLoc++; continue;
                }

                JSONObject rider = new JSONObject();
                rider.put("user_id", member.getUserId());
                rider.put("display_name", member.getUserDisplayName());
                rider.put("lat", member.getLocation().getLatitude());
                rider.put("lon", member.getLocation().getLongitude());
                // Stored in m/s and sent in km/h, so 10 m/s goes out as 36. The merger divides by
                // 3.6 when the data comes back.
                rider.put("speed", member.getSpeed() * 3.6); // m/s -> km/h

                // Build status bitmask
                int status = member.getLocationShared() ? 1 : 0;           // bit 0
                if (member.getNeedsHelp()) status |= 2;                       // bit 1
                if (member.isTimedOut()) status |= 4;                         // bit 2 (away)
                // bit 3 = sender's internet (from UserInfo if known)
                if (member.getLoraHasInternet()) status |= 8;
                // bit 4 = sender's dmd-LoRa (from UserInfo if known)
                if (member.getLoraHasLora()) status |= 16;
                if (member.getLoraServerRelayed()) status |= 32;

                rider.put("status", status);
                // Seconds, which matches the merger's multiply by 1000. Sub-second precision is
                // lost: 12345 ms is sent as 12 and comes back as 12000.
                rider.put("timestamp", member.getLastUpdate() / 1000); // ms -> s

                ridersJson.put(rider);
            }

            // Include the local rider's own position, only if the user has
            // location sharing enabled in preferences.
            if (mapInstance.location != null && mapInstance.getPreferencesManagerMap().getMapPreferences()
                    .getBoolean("groupmanager_share_location", false)) {
                JSONObject myRider = new JSONObject();
                myRider.put("user_id", myUserId);
                myRider.put("lat", mapInstance.location.getLatitude());
                myRider.put("lon", mapInstance.location.getLongitude());
                myRider.put("speed", mapInstance.location.getSpeed() * 3.6);
                int myStatus = 1; // sharing (bit 0)
                if (mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("group_ride_i_need_help", false)) {
                    myStatus |= 2;
                }
                // Internet comes from live connectivity; the LoRa bit comes from the last status
                // broadcast, so it is false until one arrives.
                if (CheckInternetStatus.isConnected(mapInstance.getContext())) myStatus |= 8;
                if (loraConnected) myStatus |= 16;
                myRider.put("status", myStatus);
                // Uses the current time, not the time of the location fix, so a resent position
                // always looks newer than the one before.
                myRider.put("timestamp", System.currentTimeMillis() / 1000L);
                ridersJson.put(myRider);
            }

            // Nothing is broadcast when every member was skipped and the local rider was not
            // added; the counters explain why.
            if (ridersJson.length() == 0) {
                Log.d(TAG, "[Bridge] sendGroupData — 0 riders to send (skippedIdle=" + skippedIdle
                        + " skippedIgnored=" + skippedIgnored
                        + " skippedNoLoc=" + skippedNoLoc
                        + " totalMembers=" + members.size() + ")");
                return;
            }

            Intent intent = new Intent(ACTION_SEND_GROUP_DATA);
            intent.putExtra("group_id", groupId);
            intent.putExtra("group_name", activeGroup.getGroupName());
            intent.putExtra("riders_json", ridersJson.toString());
            intent.putExtra("sender_user_id", myUserId);
            // The explicit component delivers the intent to that one receiver class in the
            // dmd-LoRa package.
            intent.setComponent(new ComponentName("com.renvaren.dmdLora", "com.renvaren.dmdLora.receiver.Dmd2CommandReceiver"));
            mapInstance.getContext().sendBroadcast(intent);

        } catch (JSONException e) {
            Log.e(TAG, "[Bridge] sendGroupData — JSON error: " + e.getMessage(), e);
        }
    }

    // ================================================================
    //  FREQUENCY CONFIG
    // ================================================================

    /**
     * Send LoRa frequency config to dmd-LoRa.
     */
    public void sendFrequencyConfig(int channel, int power, boolean lbt, String regionDesc) {
        // Values are passed through without range checks; interpreting channel and power is left
        // to the receiving app.
        Log.d(TAG, "[Bridge] sendFrequencyConfig — CH" + channel + " power=" + power
                + " lbt=" + lbt + " region=" + regionDesc);
        Intent intent = new Intent(ACTION_SET_FREQUENCY);
        intent.putExtra("channel", channel);
        intent.putExtra("power", power);
        intent.putExtra("lbt", lbt);
        intent.putExtra("region_desc", regionDesc);
        intent.setComponent(new ComponentName("com.renvaren.dmdLora", "com.renvaren.dmdLora.receiver.Dmd2CommandReceiver"));
        mapInstance.getContext().sendBroadcast(intent);
        Log.d(TAG, "[Bridge] sendFrequencyConfig — broadcast sent");
    }

    // ================================================================
    //  HANDLE INCOMING — GROUP_DATA_RECEIVED
    // ================================================================

    private void handleGroupDataReceived(Intent intent) {
        intent.getIntExtra("group_id_hash", 0);
        String ridersJson = intent.getStringExtra("riders_json");

        // A broadcast without riders_json is ignored and nothing is merged.
        if (ridersJson == null) {
            Log.w(TAG, "[Bridge] handleGroupDataReceived — null riders_json");
            return;
        }

        try {
            // A parse failure drops the whole batch. Errors in a single rider are caught one by
            // one inside the merger.
            JSONArray riders = new JSONArray(ridersJson);
            dataMerger.mergeLoraData(mapInstance, riders);
        } catch (JSONException e) {
            Log.e(TAG, "[Bridge] handleGroupDataReceived — JSON error: " + e.getMessage(), e);
        }
    }

    // ================================================================
    //  HANDLE STATUS
    // ================================================================

    private void handleStatusUpdate(Intent intent) {
        // A missing extra resets its field to the default (false, null, -1) instead of keeping the
        // previous value.
        loraConnected = intent.getBooleanExtra("connected", false);
        loraFirmware = intent.getStringExtra("firmware");
        loraChannel = intent.getIntExtra("channel", -1);
    }

    /**
     * These return the last status-update values; before any update they are false, "" and -1.
     */
    public boolean isLoraConnected() { return loraConnected; }
    public String getLoraFirmware() { return loraFirmware; }
    public int getLoraChannel() { return loraChannel; }
}
