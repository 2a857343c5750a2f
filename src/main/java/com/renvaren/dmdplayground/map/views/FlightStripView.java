package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * The strip along the top of the portrait map: its height and how far it is moved down in
 * portrait (kept in the "map_overlays" preferences), so the overlay cards keep clear of it.
 */
public final class FlightStripView {

    private static final String PORT_OFFSET_Y = "flight_strip_port_offset_y";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
    }

    public static int getBaseSize() {
        return DisplayUtils.getScaledPx(58);
    }

    public static boolean isPortOffsetSet(Context context) {
        return prefs(context).contains(PORT_OFFSET_Y);
    }

    public static int getPortOffsetY(Context context) {
        return prefs(context).getInt(PORT_OFFSET_Y, 0);
    }

    /** Keeps the offset and moves the strip by it. */
    public static void setPortOffsetY(Context context, View strip, int offsetY) {
        prefs(context).edit().putInt(PORT_OFFSET_Y, offsetY).apply();
        if (strip != null) strip.setTranslationY(offsetY);
    }
}
