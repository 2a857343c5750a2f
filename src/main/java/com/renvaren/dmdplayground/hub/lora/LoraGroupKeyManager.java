package com.renvaren.dmdplayground.hub.lora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.license.DeviceSerial;
import com.renvaren.dmdplayground.license.LicenseChecker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Caches per-group LoRa keys in memory and in shared preferences, fetching
 * missing or stale ones from the hub. Refused or failed fetches are delayed
 * per group before they may be tried again.
 */
public final class LoraGroupKeyManager {

    private static final String TAG = "DMD2PGLora";
    private static final String PREFS_NAME = "lora_group_keys";
    private static final String KEY_PREFIX = "g_";

    public final Context context;
    public final HubApiService client;
    public final SharedPreferences prefs;
    /**
     * Single thread keeps preference writes in submission order, so a save followed by a forget
     * for the same group ends with the entry removed.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Map<String, GroupKey> keyCache = new HashMap<>();
    /**
     * Values are SystemClock.elapsedRealtime() times. They count from boot and are never stored.
     */
    public final Map<String, Long> retryAfter = new HashMap<>();
    public final Set<String> pendingGroups = new HashSet<>();

    // Last failure status per group (2 = failed, 3 = no access).
    // Cleared the moment a key lands.
    public final Map<String, Integer> failureCodes = new HashMap<>();

    // While set, request() fetches even when a fresh key is cached;
    // cleared after a successful fetch.
    public boolean enabled = true;

    public LoraGroupKeyManager(Context context, HubApiService client) {
        this.context = context.getApplicationContext();
        this.client = client;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static final class GroupKey {
        public final String key;
        public final int keyVersion;
        public final int level;
        public final long timestamp;

        public GroupKey(String key, int keyVersion, int level, long timestamp) {
            this.key = key;
            this.keyVersion = keyVersion;
            this.level = level;
            this.timestamp = timestamp;
        }
    }

    /**
     * Drops a group's key from memory and storage, along with its last
     * failure status.
     */
    public void forget(String groupId) {
        keyCache.remove(groupId);
        failureCodes.remove(groupId);
        executor.execute(() -> prefs.edit().remove(KEY_PREFIX + groupId).commit());
    }

    /**
     * The cached or stored key for a group, or null when none is held.
     */
    public GroupKey getKey(String groupId) {
        if (groupId == null || groupId.isEmpty()) return null;

        GroupKey key = keyCache.get(groupId);
        if (key != null) return key;

        key = parseKey(prefs.getString(KEY_PREFIX + groupId, null));
        if (key != null) keyCache.put(groupId, key);
        return key;
    }

    /**
     * One status code for the UI: cached key, then pending fetch, then the
     * reason it could not be filled, otherwise still waiting.
     */
    public int getStatus(String groupId) {
        // A null or empty id reports 1, as if a fetch were running.
        if (groupId == null || groupId.isEmpty()) return 1;
        Integer failure = failureCodes.get(groupId);
        return pickStatus(getKey(groupId),
                pendingGroups.contains(groupId),
                failure != null ? failure : 1);
    }

    /**
     * One status code from the facts that decide it: 0 = key held,
     * 1 = fetching, 2 = failed, 3 = no access. The key wins every time,
     * a request in flight is still a fetch, and a failure only shows once no
     * request is left running.
     */
    public static int pickStatus(GroupKey key, boolean pending, int failure) {
        if (key != null) return 0;
        if (pending) return 1;
        if (failure == 2 || failure == 3) return failure;
        return 1;
    }

    /**
     * Fetch keys for the given groups.
     */
    public void requestAll(Collection<String> groupIds) {
        if (groupIds == null) return;
        for (String groupId : groupIds) request(groupId);
    }

    /**
     * Fetch the key for one group, at most once per flight.
     */
    public void request(String groupId) {
        if (groupId == null || groupId.isEmpty()) return;
        if (client == null) return;
        if (!LicenseChecker.isTrustedDevice()) return;
        // Unless forced, a held key younger than 6 hours skips the fetch. A forced request still
        // passes through the retry delay and the in-flight check below.
        if (!enabled && !needsRefresh(getKey(groupId), System.currentTimeMillis())) return;

        long now = SystemClock.elapsedRealtime();
        Long retryAt = retryAfter.get(groupId);
        if (retryAt != null && now < retryAt) return;
        // add() returns false while a fetch for this group is running, which keeps one request per
        // group in flight.
        if (!pendingGroups.add(groupId)) return;

        JSONObject request = new JSONObject();
        try {
            request.put("group_id", groupId);
            String serial = DeviceSerial.getSerial();
            if (serial != null) request.put("serial", serial);
            request.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            request.put("android_id", getAndroidId());
            request.put("app_version", "4.053");
            request.put("client", "dmd2stable");
        } catch (Exception e) {
            // Release the slot, or every later request for this group would stop at the pending
            // check.
            pendingGroups.remove(groupId);
            return;
        }

        client.fetchLoraGroupKey(request, new HubApiService.LoraKeyCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                pendingGroups.remove(groupId);

                String key = response.optString("key", "");
                if (key.isEmpty()) {
                    // An empty key sets a 5-minute delay but no failure code. With no earlier
                    // failure recorded, getStatus keeps reporting 1.
                    retryAfter.put(groupId, SystemClock.elapsedRealtime() + 300000L);
                    return;
                }

                GroupKey cached = new GroupKey(key, response.optInt("key_version", 1),
                        response.optInt("level", 0),
                        System.currentTimeMillis());
                keyCache.put(groupId, cached);
                saveKey(groupId, cached);

                retryAfter.remove(groupId);
                failureCodes.remove(groupId);
                // Clears forcing for every group, not only this one.
                enabled = false;
                Log.d(TAG, "LoRa group key " + cached.keyVersion + " in, level " + cached.level);
            }

            @Override
            public void onFailure(int statusCode, String error) {
                pendingGroups.remove(groupId);

                boolean permanent = statusCode == 403 || statusCode == 404;
                // Only these two error strings drop the held key. Other 403 or 404 answers keep
                // it.
                if (permanent && ("not_member".equals(error) || "group_not_found".equals(error))) {
                    forget(groupId);
                }
                // Refused: wait 6 hours; otherwise retry after 5 minutes.
                long cooldown = permanent
                        ? 21600000L
                        : 300000L;
                retryAfter.put(groupId, SystemClock.elapsedRealtime() + cooldown);
                // 403, 404 and 409 report 3; any other status reports 2.
                failureCodes.put(groupId,
                        isPermanentFailure(statusCode) ? 3
                                : 2);

                Log.w(TAG, "LoRa group key not fetched: " + statusCode + " " + error);
            }
        });
    }

    /** Makes the next request fetch keys even when fresh ones are cached. */
    public void enable(){
        enabled = true;
    }

    /**
     * Never null: a missing id or a lookup error gives an empty string.
     */
    public final String getAndroidId() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return androidId != null ? androidId : "";
        } catch (Exception e) {
            return "";
        }
    }

    public final void saveKey(String groupId, GroupKey key) {
        String json;
        try {
            // Field names must match the ones parseKey reads.
            json = new JSONObject()
                    .put("k", key.key)
                    .put("v", key.keyVersion)
                    .put("l", key.level)
                    .put("t", key.timestamp)
                    .toString();
        } catch (Exception e) {
            return;
        }
        executor.execute(() -> prefs.edit().putString(KEY_PREFIX + groupId, json).commit());
    }

    public static GroupKey parseKey(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            String key = o.optString("k", "");
            // A stored entry without a key reads as absent, not as a key with defaults.
            if (key.isEmpty()) return null;
            return new GroupKey(key, o.optInt("v", 1),
                    o.optInt("l", 0),
                    o.optLong("t", 0L));
        } catch (Exception e) {
            return null;
        }
    }

    // A key older than 6 hours, or stamped in the future, is refetched.
    public static boolean needsRefresh(GroupKey cached, long now) {
        // Example: stamped at 1,000,000 ms, the key is fresh up to 22,599,999 ms and stale from
        // 22,600,000 ms.
        return cached == null || now < cached.timestamp || now - cached.timestamp >= 21600000L;
    }

    public static boolean isPermanentFailure(int statusCode) {
        return statusCode == 403 || statusCode == 404 || statusCode == 409;
    }
}
