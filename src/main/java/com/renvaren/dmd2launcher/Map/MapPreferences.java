/*
 * Stores the four map widget slot choices as ints in the given SharedPreferences under keys
 * map_widget_1 to map_widget_4, one getter and setter per slot.
 */
package com.renvaren.dmd2launcher.Map;

import android.content.SharedPreferences;

public class MapPreferences {

    private final SharedPreferences preferences;

    public MapPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int getWidget1() {
        // A slot never saved reads as 0.
        return preferences.getInt("map_widget_1", 0);
    }

    public void setWidget1(int instrument1) {
        // apply writes asynchronously, so a later read through these getters already sees the new
        // value though the disk write may still be pending.
        preferences.edit().putInt("map_widget_1", instrument1).apply();
    }

    public int getWidget2() {
        return preferences.getInt("map_widget_2", 0);
    }

    public void setWidget2(int instrument2) {
        preferences.edit().putInt("map_widget_2", instrument2).apply();
    }

    public int getWidget3() {
        return preferences.getInt("map_widget_3", 0);
    }

    public void setWidget3(int instrument3) {
        preferences.edit().putInt("map_widget_3", instrument3).apply();
    }

    public int getWidget4() {
        return preferences.getInt("map_widget_4", 0);
    }

    public void setWidget4(int instrument4) {
        preferences.edit().putInt("map_widget_4", instrument4).apply();
    }

}
