package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Persisted group preferences:
 *   - per (group id, user id): "ignored"
 *   - per GPX id: "enabled", default on
 *   - per GPX id: display name
 *
 * Stored in its own prefs file.
 */
public final class GroupPreferences {

    private static final String PREFS = "hub_group_prefs";

    public final SharedPreferences prefs;

    public GroupPreferences(Context context) {
        // The application context is used, so this object holds no reference to an Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when {@code userId} is on the ignored list for {@code groupId}. */
    public boolean isIgnored(String groupId, String userId) {
        if (groupId == null || userId == null) return false;
        // The ignored list is one string set per group, stored under the key "ignored." plus the
        // group id.
        Set<String> set = prefs.getStringSet("ignored." + groupId, null);
        return set != null && set.contains(userId);
    }

    /** Toggle ignore state. Idempotent. */
    public void setIgnored(String groupId, String userId, boolean ignored) {
        if (groupId == null || userId == null) return;
        String key = "ignored." + groupId;
        Set<String> current = prefs.getStringSet(key, null);
        // The set read from SharedPreferences is copied before it is changed, because the returned
        // instance must not be modified.
        Set<String> next = current == null ? new HashSet<>() : new HashSet<>(current);
        boolean changed = ignored ? next.add(userId) : next.remove(userId);
        // Nothing is written when the state is unchanged, so repeated calls are no-ops.
        if (changed) prefs.edit().putStringSet(key, next).apply();
    }

    /** Stored ignored user ids for {@code groupId}. Returned set is a snapshot; mutate with setIgnored. */
    public Set<String> getIgnored(String groupId) {
        if (groupId == null) return Collections.emptySet();
        Set<String> set = prefs.getStringSet("ignored." + groupId, null);
        // This is a read-only copy, so later changes to the stored set do not show through.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(set));
    }

    /** Whether the GPX layer with this id is enabled, default on. */
    public boolean isGpxEnabled(String gpxId) {
        if (gpxId == null) return true;
        // A GPX id that was never stored reads as enabled.
        return prefs.getBoolean("gpx." + gpxId, true);
    }

    /** Enable or disable a GPX layer. */
    public void setGpxEnabled(String gpxId, boolean enabled) {
        if (gpxId == null) return;
        prefs.edit().putBoolean("gpx." + gpxId, enabled).apply();
    }

    /** User-assigned display name for a GPX layer. Null when unnamed. */
    public String getGpxName(String gpxId) {
        if (gpxId == null) return null;
        String n = prefs.getString("gpxname." + gpxId, null);
        // A blank stored name reads as null, the same as an unnamed layer.
        return (n == null || n.trim().isEmpty()) ? null : n.trim();
    }

    /** Assign (or clear, with blank) a GPX layer's display name. */
    public void setGpxName(String gpxId, String name) {
        if (gpxId == null) return;
        if (name == null || name.trim().isEmpty()) {
            // A blank name removes the key rather than storing an empty string.
            prefs.edit().remove("gpxname." + gpxId).apply();
        } else {
            prefs.edit().putString("gpxname." + gpxId, name.trim()).apply();
        }
    }
}
