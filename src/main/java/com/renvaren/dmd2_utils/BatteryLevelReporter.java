/*
 * Listens to the sticky battery-changed broadcast and turns each intent into charging state,
 * percent level, volts and whole degrees Celsius for a listener. The constructor builds the
 * receiver and registers it at once. StopReceiver unregisters it, and resumeBatteryReceiver
 * registers the same receiver again later.
 */
package com.renvaren.dmd2_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

public class BatteryLevelReporter {
    private BroadcastReceiver batteryBroadcastReceiver;

    public BatteryLevelReporter(Context context, BatteryLevelListener batteryListener)
    {
        // The field is always null at this point in the constructor, so the receiver is always
        // created and registered here.
        if(batteryBroadcastReceiver ==null) {
            batteryBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    // Only AC, USB and wireless count as charging. The -1 default for a missing
                    // extra, or 0, gives false.
                    boolean isCharging = (plugged == BatteryManager.BATTERY_PLUGGED_AC) ||
                            (plugged == BatteryManager.BATTERY_PLUGGED_USB) ||
                            (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
                    // EXTRA_VOLTAGE is in millivolts, for example 3850 becomes 3.85.
                    double voltage = (double) (intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)) / 1000.0;
                    // Dividing by a float scale keeps fractions before the percent cast, for
                    // example level 45 with scale 100 gives 45. Integer division would give 0.
                    int level = (int) ((intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100);

                    int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    // -1 is passed through unchanged as "unknown". Integer division truncates, for
                    // example 315 gives 31.
                    if (temperature != -1) {
                        //in tenths of a degree Celsius
                        temperature = temperature / 10;
                    }
                    batteryListener.ReportBattery(isCharging, level, voltage, temperature);
                }
            };
            resumeBatteryReceiver(context);
        }
    }

    public void resumeBatteryReceiver(Context context)
    {
        // On Android 13 (API 33) and later, registerReceiver requires an explicit exported or
        // not-exported flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public void StopReceiver(Context context)
    {
        if(batteryBroadcastReceiver !=null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // Here that is logged and ignored, so calling StopReceiver twice does not crash.
                context.unregisterReceiver(batteryBroadcastReceiver);
            } catch (Exception e) {
                Log.v("DMD2", "Failed to Unregister BatteryReceiver: " + e);
            }
        }
    }

    public interface BatteryLevelListener
    {
         void ReportBattery(boolean isCharging,int batteryLevel,double batteryVoltage,int temperature);
    }
}
