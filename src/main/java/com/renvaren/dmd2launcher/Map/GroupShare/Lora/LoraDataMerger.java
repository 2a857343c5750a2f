package com.renvaren.dmd2launcher.Map.GroupShare.Lora;

import android.util.Log;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2launcher.Map.MapInstance;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges rider data received from dmd-LoRa into the group manager.
 */
public class LoraDataMerger {

    private static final String TAG = "DMD2Lora";

    private boolean mergeRiderWasStale = false;

    /**
     * Merge riders_json array from dmd-LoRa into active group members.
     * Called from LoraGroupBridge when group data is received.
     *
     * @param mapInstance  The map instance
     * @param ridersJson   JSONArray of riders received from dmd-LoRa
     */
    public void mergeLoraData(MapInstance mapInstance, JSONArray ridersJson) {
        if (mapInstance == null) {
            Log.w(TAG, "[Merger] mergeLoraData — mapInstance is null");
            return;
        }
        if (mapInstance.getGroupManager() == null) {
            Log.w(TAG, "[Merger] mergeLoraData — groupManager is null");
            return;
        }
        ActiveGroupData activeGroup = mapInstance.getGroupManager().activeGroupData;
        if (activeGroup == null) {
            Log.w(TAG, "[Merger] mergeLoraData — activeGroupData is null");
            return;
        }
        List<UserInfo> members = activeGroup.getMembers();
        if (members == null || members.isEmpty()) {
            Log.d(TAG, "[Merger] mergeLoraData — no members to merge into (members="
                    + (members == null ? "null" : "empty") + ")");
            return;
        }

        // Get our own user_id hash to skip ourselves
        String myUserId = mapInstance.getGroupManager().getWebApiManager().getSavedUserId();
        int myHash = myUserId.isEmpty() ? -1 : crc16Hash(myUserId);

        for (int i = 0; i < ridersJson.length(); i++) {
            try {
                JSONObject rider = ridersJson.getJSONObject(i);
                int riderHash = rider.getInt("user_id_hash");

                // Skip your own data
                if (riderHash == myHash) continue;

                UserInfo matched = mergeRider(mapInstance, members, rider);
                if (matched != null) {
                    // Update the map pin of the merged rider
                    mapInstance.getGroupManager().updatePinFromLora(matched);
                }
            } catch (JSONException e) {
                Log.e(TAG, "[Merger] mergeLoraData — error merging rider " + i + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Merge a single rider from LoRa data into existing group membership.
     * Fields not in the LoRa data are not touched during merge.
     *
     * @return the updated UserInfo on success, null if no match or stale data
     */
    private UserInfo mergeRider(MapInstance mapInstance, List<UserInfo> members, JSONObject rider)
            throws JSONException {

        mergeRiderWasStale = false;

        int riderHash = rider.getInt("user_id_hash");
        double riderLat = rider.getDouble("lat");
        double riderLon = rider.getDouble("lon");
        double riderSpeed = rider.getDouble("speed");
        int status = rider.getInt("status");
        long riderTimestamp = rider.getLong("timestamp") * 1000; // s -> ms

        // Parse status bitmask
        boolean sharing = (status & 1) != 0;      // bit 0
        boolean needHelp = (status & 2) != 0;     // bit 1
        // bit 2 = away (timed out) — not read here
        boolean hasInternet = (status & 8) != 0;   // bit 3
        boolean hasLora = (status & 16) != 0;      // bit 4
        boolean serverRelayed = (status & 32) != 0; // bit 5

        for (UserInfo member : members) {
            int memberHash = crc16Hash(member.getUserId());
            if (memberHash != riderHash) continue;

            // Stale data rejection
            if (riderTimestamp <= member.getLastUpdate()) {
                mergeRiderWasStale = true;
                return null;
            }

            // Update location and state
            member.setUserLastLocation(riderLat + "," + riderLon);
            member.setSpeed(riderSpeed / 3.6); // km/h -> m/s
            member.setLastUpdate(riderTimestamp);
            member.setUserShareLocationState(sharing);
            member.setNeedHelp(needHelp);

            // Update LoRa source tracking
            member.setLastUpdateSource(UserInfo.UpdateSource.LORA);
            member.setLoraHasInternet(hasInternet);
            member.setLoraHasLora(hasLora);
            member.setLoraServerRelayed(serverRelayed);

            // Recalculate distance to local rider
            if (mapInstance.location != null) {
                try {
                    double distance = GpxUtils.Distance(
                            riderLat, riderLon, 0,
                            mapInstance.location.getLatitude(),
                            mapInstance.location.getLongitude(), 0);
                    member.setDistanceToMe(distance);
                } catch (Exception e) {
                    member.setDistanceToMe(0);
                }
            } else {
                member.setDistanceToMe(0);
            }

            return member;
        }

        return null;
    }

    /**
     * CRC-16/CCITT-FALSE hash for user ID.
     */
    static int crc16Hash(String input) {
        byte[] bytes = input.getBytes();
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc = crc ^ ((b & 0xFF) << 8);
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
                crc &= 0xFFFF;
            }
        }
        return crc;
    }
}
