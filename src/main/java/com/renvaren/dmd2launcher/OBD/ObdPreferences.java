/*
 * Wraps a SharedPreferences instance with typed getters for OBD connection options, throttle
 * calibration bounds and the sensor shown in each view slot. Each getter returns a fixed default
 * when its key is missing, and each setter writes one slot's sensor id using apply.
 */
package com.renvaren.dmd2launcher.OBD;

import android.content.SharedPreferences;

public class ObdPreferences
{
    private final SharedPreferences mPrefs;

    public ObdPreferences(SharedPreferences preferences)
    {
        this.mPrefs = preferences;
    }

    public boolean getWonderLinqMode()
    {
        return mPrefs.getBoolean("use_wonderlinq", false);
    }

    public String getDeviceToConnect()
    {
        return mPrefs.getString("bluetooth_list_preference", "");
    }

    public boolean getUseSTVR()
    {
        return mPrefs.getBoolean("use_alt_voltage", false);
    }

    public boolean getUseRawTbPosition()
    {
        // Defaults to true, so raw throttle values are used until the option is turned off.
        return mPrefs.getBoolean("use_raw_throttle", true);
    }

    /**
     * Calibration bounds default to the range 0 to 100 when unset.
     */
    public int getMinTbPosition()
    {
        return mPrefs.getInt("obd_tb_min", 0);
    }

    public int getMaxTbPosition()
    {
        return mPrefs.getInt("obd_tb_max", 100);
    }

    /**
     * Slot defaults differ (slot 2 is 1, slot 3 is 3, slot 4 is 4, slot 5 is 2), so a fresh
     * install shows distinct sensors.
     */
    public int getSensor2Id()
    {
        return mPrefs.getInt("obd_view_sensor_2_id", 1);
    }

    public void setSensor2Id(int id)
    {
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without returning a result.
        mPrefs.edit().putInt("obd_view_sensor_2_id", id).apply();
    }

    public int getSensor3Id()
    {
        return mPrefs.getInt("obd_view_sensor_3_id", 3);
    }

    public void setSensor3Id(int id)
    {
        mPrefs.edit().putInt("obd_view_sensor_3_id", id).apply();
    }

    public int getSensor4Id()
    {
        return mPrefs.getInt("obd_view_sensor_4_id", 4);
    }

    public void setSensor4Id(int id)
    {
        mPrefs.edit().putInt("obd_view_sensor_4_id", id).apply();
    }

    public int getSensor5Id()
    {
        return mPrefs.getInt("obd_view_sensor_5_id", 2);
    }

    public void setSensor5Id(int id)
    {
        mPrefs.edit().putInt("obd_view_sensor_5_id", id).apply();
    }
}
