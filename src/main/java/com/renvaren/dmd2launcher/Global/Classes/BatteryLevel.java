/*
 * Turns Android's battery-changed broadcast into calls on a listener with a charging flag, a
 * percentage, volts and a raw temperature. setListener must run before StartReceiver, because
 * onReceive calls the listener with no null check. StartReceiver builds the receiver once and
 * registers it on the given context. StopReceiver unregisters it and logs, rather than throws, any
 * failure.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryLevel {
    private BatteryLevelInterface battery;

    /**
     * The receiver is created lazily and kept after StopReceiver, so a later StartReceiver
     * registers the same object again.
     */
    private BroadcastReceiver BatteryReceiver = null;

    public void setListener(BatteryLevelInterface _listener) {
        battery = _listener;
    }

    public BatteryLevel() {

    }

    public void StartReceiver(Context mContext) {

        if (BatteryReceiver == null) {
            BatteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,  -1);
                    // Only USB and AC count as charging, so wireless power or a missing extra (-1)
                    // reports false.
                    boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_USB || status == BatteryManager.BATTERY_PLUGGED_AC;
                    int volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                    // Divides by 1000, so 4150 becomes 4.15, and a missing extra gives 0.0.
                    double dblVolt = volt / 1000.0;
                    int bat_l = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int bat_sc = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Level over scale as a float percent, truncated toward zero: 57 of 100 gives
                    // 57, and 2 of 3 gives 66. If both extras are missing, -1/-1 gives 100.
                    int batteryPct = (int)(100f*((float)bat_l / (float)bat_sc));
                    // Passed on raw, in tenths of a degree Celsius as Android reports it, so 312
                    // means 31.2 °C. A value of -1 means the extra was absent.
                    int batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

                    battery.ReportBattery(isCharging,batteryPct, dblVolt,batteryTemp);
                }
            };
        }

        // Battery-changed is a sticky broadcast, so the receiver gets the current state right
        // after registering, not only on the next change.
        mContext.registerReceiver(BatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void StopReceiver(Context mContext) {

        if (BatteryReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered on this context, for
            // example on a second StopReceiver call, so the catch logs that case instead.
            try {
                mContext.unregisterReceiver(BatteryReceiver);
            }catch (Exception er) {
                Log.v("DMD","Failed to Unregister BatteryReceiver: " + er);
            }
        }
    }



    public interface BatteryLevelInterface {
        void ReportBattery(boolean isCharging, int level, double voltage, int temp);
    }
}
