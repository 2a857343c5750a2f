package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The overlay cards' choice, kept in the "map_overlays" preferences: the ids of the cards the rider
 * enabled (enabled_overlays) and the switch that hides them all (hide_all_overlays).
 */
public class OverlaySelectionPanel {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
    }

    public static Set<String> getEnabledOverlays(Context context) {
        return new HashSet<>(prefs(context).getStringSet("enabled_overlays", Collections.emptySet()));
    }

    public static void setOverlayEnabled(Context context, String id, boolean enabled) {
        Set<String> ids = getEnabledOverlays(context);
        if (enabled) ids.add(id);
        else ids.remove(id);
        prefs(context).edit().putStringSet("enabled_overlays", ids).apply();
    }

    public static boolean isHideAllOverlays(Context context) {
        return prefs(context).getBoolean("hide_all_overlays", false);
    }

    public static void setHideAllOverlays(Context context, boolean hide) {
        prefs(context).edit().putBoolean("hide_all_overlays", hide).apply();
    }
}
