package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The GPX library's show_on_map toggles not yet accepted by the hub, by hub id, kept across
 * restarts so the next sync can push them (HubGpxSync drains them; a landed push removes its id).
 */
public final class PendingToggleStore {

    private static final String PREFS = "hub_pending_show_on_map";

    private PendingToggleStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void putToggle(Context context, String hubId, boolean show) {
        if (hubId == null) return;
        prefs(context).edit().putBoolean(hubId, show).apply();
    }

    /** The queued state, or null when nothing is queued for the id. */
    public static Boolean getToggle(Context context, String hubId) {
        SharedPreferences p = prefs(context);
        return hubId != null && p.contains(hubId) ? p.getBoolean(hubId, false) : null;
    }

    public static void removeToggle(Context context, String hubId) {
        if (hubId == null) return;
        prefs(context).edit().remove(hubId).apply();
    }

    public static Map<String, Boolean> getAllToggles(Context context) {
        Map<String, Boolean> out = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (e.getValue() instanceof Boolean) out.put(e.getKey(), (Boolean) e.getValue());
        }
        return out;
    }
}
