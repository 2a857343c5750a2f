/*
 * Wraps SharedPreferences to persist the recorder state and the active track id, and to read the
 * 24-hour clock flag. Setters use apply(), so writes are committed asynchronously. Missing keys
 * read as 0 or false.
 */
package com.renvaren.dmd2_location.recorder;

import android.content.SharedPreferences;

public class RecorderPreferences {

    private final SharedPreferences sp;

    public RecorderPreferences(SharedPreferences sp){

        this.sp =sp;
    }

    public int getState(){
        return sp.getInt("recorder_state", 0);
    }

    public void setState(int state){
        sp.edit().putInt("recorder_state", state).apply();
    }

    public long getTrackId(){
        return sp.getLong("active_track_id", 0);
    }

    public void setTrackId(long id){
        sp.edit().putLong("active_track_id", id).apply();
    }

    public boolean isClock24h(){
        return sp.getBoolean("24h_clock", false);
    }

}
