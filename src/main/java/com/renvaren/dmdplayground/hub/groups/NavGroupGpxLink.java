package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import org.json.JSONObject;

/**
 * Persists the link between a group's GPX route and the app's navigation file slot:
 * which group and file id it is, display metadata, and whether the route is held for
 * arrivals alerts. Stored as JSON under a per-profile key.
 */
public final class NavGroupGpxLink {
    private static final String TAG = "NavGroupGpxLink";
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_LINK = "nav_group_gpx_link";

    private final Context context;
    private final SharedPreferences prefs;

    private String groupId;
    private String groupName;
    private String navFileId;
    private String routeName;
    private long uploadedAtMs;
    private boolean heldForArrivals;

    public NavGroupGpxLink(Context context) {
        this.context = context.getApplicationContext();
        // The application context is held, so this object does not keep an Activity alive.
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Per-profile storage key. Slot 0 also falls back to the un-namespaced key on load,
     * so an older link is still found and written under the namespaced key on the next
     * save.
     */
    private String key() {
        // The key depends on the profile active at call time. After a profile switch, call
        // reloadForActiveProfile before any mutation; otherwise save writes the previous profile's
        // fields under the new profile's key.
        return ProfileManager.getInstance(context).scopedActiveKey(KEY_LINK);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /** Re-read the link for the currently active profile. */
    public void reloadForActiveProfile() {
        load();
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private void load() {
        // Fields are cleared first, so a missing or malformed record never leaves the previous
        // profile's link behind.
        clearFields();
        String json = prefs.getString(key(), null);
        if (json == null && isSlotZero()) {
            // The legacy key is only read here. save never writes it, and removes it when slot 0 is unlinked.
            json = prefs.getString(KEY_LINK, null);   // pre-namespacing key
        }
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject o = new JSONObject(json);
            groupId = emptyToNull(o.optString("groupId", null));
            groupName = emptyToNull(o.optString("groupName", null));
            navFileId = emptyToNull(o.optString("navFileId", null));
            routeName = emptyToNull(o.optString("routeName", null));
            // A record without an upload time reads as 0.
            uploadedAtMs = o.optLong("uploadedAt", 0L);
            heldForArrivals = o.optBoolean("held", false);
            // A record without a groupId counts as no link at all.
            if (groupId == null) clearFields();
        } catch (Exception e) {
            Log.w(TAG, "load: malformed link, starting clean", e);
            clearFields();
        }
    }

    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    private void clearFields() {
        groupId = null;
        groupName = null;
        navFileId = null;
        routeName = null;
        uploadedAtMs = 0L;
        heldForArrivals = false;
    }

    private void save() {
        // The unlinked state is stored as the absence of the key.
        if (groupId == null) {
            SharedPreferences.Editor ed = prefs.edit().remove(key());
            if (isSlotZero()) ed.remove(KEY_LINK);
            ed.apply();
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("groupId", groupId);
            // Null fields are left out of the JSON. load turns missing or empty values back into
            // null.
            if (groupName != null) o.put("groupName", groupName);
            if (navFileId != null) o.put("navFileId", navFileId);
            if (routeName != null) o.put("routeName", routeName);
            o.put("uploadedAt", uploadedAtMs);
            o.put("held", heldForArrivals);
            prefs.edit().putString(key(), o.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "save failed", e);
        }
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    /** True while a group link is stored (including a held one). */
    public boolean isLinked() {
        return groupId != null;
    }

    public String getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
    public String getNavFileId() { return navFileId; }
    public String getRouteName() { return routeName; }
    public long getUploadedAtMs() { return uploadedAtMs; }
    /** True while the group route is held for arrivals alerts. */
    public boolean isHeldForArrivals() { return heldForArrivals; }

    /** True when the given file id is the linked navigation file. */
    public boolean belongsTo(String fileId) {
        // A null fileId never matches.
        return navFileId != null && navFileId.equals(fileId);
    }

    // ── Mutations ─────────────────────────────────────────────────────────────

    /** A group GPX was loaded into the nav slot: record the link and clear the held flag. */
    public void link(String groupId, String groupName, String navFileId, String routeName) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.navFileId = navFileId;
        this.routeName = routeName;
        this.uploadedAtMs = System.currentTimeMillis();
        this.heldForArrivals = false;
        save();
    }

    /** A route was (re)uploaded to the nav slot while the link is active: refreshes
     *  {@code routeName} and the upload time. A no-op when there's no active link. */
    public void touchUpload(String routeName) {
        if (groupId == null) return;
        this.routeName = routeName;
        this.uploadedAtMs = System.currentTimeMillis();
        save();
    }

    /** Arrivals alerting claimed the slot: keep the group link but clear the file id. */
    public void holdForArrivals() {
        if (groupId == null) return;
        heldForArrivals = true;
        // While the link is held, belongsTo returns false for every file, but isLinked stays true.
        navFileId = null;
        save();
    }

    /** Remove the link. */
    public void clear() {
        // No write happens when there is already no link.
        if (groupId == null) return;
        clearFields();
        save();
    }
}
