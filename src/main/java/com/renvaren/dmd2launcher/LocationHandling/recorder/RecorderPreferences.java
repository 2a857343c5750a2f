/*
 * Wraps SharedPreferences to store the recorder state and active track ID and to read the 24-hour
 * clock flag.
 */
package com.renvaren.dmd2launcher.LocationHandling.recorder;

import android.content.SharedPreferences;

public class RecorderPreferences {
    private final SharedPreferences preferences;

    public RecorderPreferences(SharedPreferences sharedPreferences){
        preferences =sharedPreferences;
    }

    /**
     * Returns 0 until a state has been stored.
     */
    public int getState() {
        return preferences.getInt("recorder_state", 0);
    }

    public void setState(int state) {
        // apply() saves in the background, so getters see the new value at once but the disk write
        // may come later.
        preferences.edit().putInt("recorder_state", state).apply();
    }


    public long getTrackId() {
        // Returns 0 until a track ID has been stored.
        return preferences.getLong("active_track_id", 0);
    }

    public void setTrackId(long trackId) {
        preferences.edit().putLong("active_track_id", trackId).apply();
    }

    public boolean isClock24h() {
        return preferences.getBoolean("24h_clock", false);
    }
}
