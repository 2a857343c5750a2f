/*
 * Reads and writes the roadbook totals as separate SharedPreferences entries, each defaulting to 0
 * when missing. Writes use apply, so the in-memory value changes at once while the disk write is
 * queued to happen later.
 */
package com.renvaren.dmd2launcher.LocationHandling.roadbook;

import android.content.SharedPreferences;

public class RoadbookPreferences {

    private final SharedPreferences preferences;


    public RoadbookPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }


    /**
     * Distances are floats, in the units the caller passes; times are longs.
     */
    public float getTotalDistance() {
        return preferences.getFloat("roadbook_total_distance", 0);
    }

    public void setTotalDistance(float value) {
        preferences.edit().putFloat("roadbook_total_distance", value).apply();
    }

    public float getPartialDistance() {
        return preferences.getFloat("roadbook_partial_distance", 0);
    }

    public void setPartialDistance(float value) {
        preferences.edit().putFloat("roadbook_partial_distance", value).apply();
    }


    public long getTotalTime() {
        return preferences.getLong("roadbook_total_time", 0);
    }

    public void setTotalTime(long value) {
        preferences.edit().putLong("roadbook_total_time", value).apply();
    }


    public long getTravelTime() {
        return preferences.getLong("roadbook_travel_time", 0);
    }

    public void setTravelTime(long value) {
        preferences.edit().putLong("roadbook_travel_time", value).apply();
    }


    public float getMaxSpeed() {
        return preferences.getFloat("roadbook_max_speed", 0);
    }

    /**
     * Values of 83 or more are not stored, and the previously stored maximum is kept.
     */
    public void setMaxSpeed(float value) {
        if (value < 83) {
            preferences.edit().putFloat("roadbook_max_speed", value).apply();
        }
    }
}
