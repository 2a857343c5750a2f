/*
 * Holds the map's layer visibility flags, map type, rotate-to-travel flag, zoom mode and layout,
 * stored in the same "second_map_prefs" store as MapViewPrefs but under different keys. load
 * builds a fresh instance with each stored integer pulled into its range. save and
 * saveRotateToTravel queue their commits on MapViewPrefs.saveExecutor, so writes happen off the
 * calling thread in the order they were queued.
 */
package com.renvaren.dmdplayground.map.second;

import android.content.Context;
import android.content.SharedPreferences;

public final class LayerPrefs {

    private static final String PREFS = "second_map_prefs";

    public boolean navLineVisible = true;
    public boolean gpxLineVisible = true;
    public boolean groupPinsVisible = false;
    public boolean eventPinsVisible = false;

    public int mapType = 0;

    public boolean rotateToTravel = false;

    public int zoomMode = 0;
    public int layout = 0;

    /**
     * Bounds value into [min, max]: clamp(7, 0, 3) gives 3 and clamp(-1, 0, 1) gives 0.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static LayerPrefs load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        LayerPrefs result = new LayerPrefs();
        result.navLineVisible = prefs.getBoolean("layer_nav_line", true);
        result.gpxLineVisible = prefs.getBoolean("layer_gpx_line", true);
        result.groupPinsVisible = prefs.getBoolean("layer_group_pins", false);
        result.eventPinsVisible = prefs.getBoolean("layer_event_pins", false);
        // Out-of-range stored integers are pulled back on load, so a stored zoom_mode of 9 loads
        // as 3.
        result.mapType = clamp(prefs.getInt("map_type", 0), 0, 1);
        result.rotateToTravel = prefs.getBoolean("rotate_to_travel", false);
        result.zoomMode = clamp(prefs.getInt("zoom_mode", 0), 0, 3);
        result.layout = clamp(prefs.getInt("layout", 0), 0, 1);
        return result;
    }

    /**
     * Writes the fields as they stand, without clamping; the edit is built here but committed
     * later on the executor thread.
     */
    public void save(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("layer_nav_line", navLineVisible)
                .putBoolean("layer_gpx_line", gpxLineVisible)
                .putBoolean("layer_group_pins", groupPinsVisible)
                .putBoolean("layer_event_pins", eventPinsVisible)
                .putInt("map_type", mapType)
                .putBoolean("rotate_to_travel", rotateToTravel)
                .putInt("zoom_mode", zoomMode)
                .putInt("layout", layout);
        MapViewPrefs.saveExecutor.execute(edit::commit);
    }

    /**
     * Writes only the rotate_to_travel key and leaves the other stored choices as they were.
     */
    public static void saveRotateToTravel(Context context, boolean rotateToTravel) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("rotate_to_travel", rotateToTravel);
        MapViewPrefs.saveExecutor.execute(edit::commit);
    }

    public boolean isLineVisible(boolean navTrack) {
        return navTrack ? navLineVisible : gpxLineVisible;
    }

    /**
     * Reads the store on every call, so a save whose commit is still queued on the executor is not
     * yet seen here.
     */
    public static boolean isSplitLayout(Context context) {
        return load(context).layout == 1;
    }
}
