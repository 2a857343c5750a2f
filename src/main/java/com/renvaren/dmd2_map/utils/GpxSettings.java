/*
 * Reads GPX track display settings from the given SharedPreferences, each getter falling back to a
 * fixed default when its key is absent.
 */
package com.renvaren.dmd2_map.utils;

import android.content.SharedPreferences;

public class GpxSettings {

    public static float getTrackTransparency(SharedPreferences prefs){
        return prefs.getFloat("track_transparency",0.9f);
    }

    public static int getTrackWidth(SharedPreferences prefs){
        return prefs.getInt("track_width",6);
    }

    public static int getTrackArrowSize(SharedPreferences prefs){
        return prefs.getInt("track_arrow_size",3);
    }
}
