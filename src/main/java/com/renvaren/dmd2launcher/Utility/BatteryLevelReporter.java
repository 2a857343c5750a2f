/*
 * Reports battery state to a listener each time the system broadcasts a battery change. The
 * receiver built in the constructor parses the broadcast on a worker from
 * modulesController.runMultiThread and calls ReportBattery there, not on the receiver's thread.
 * resumeBatteryReceiver and StopReceiver register and unregister that same receiver, and the
 * constructor registers it once on creation.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmd2launcher.ModulesController;

import java.util.concurrent.Future;

public class BatteryLevelReporter {

    /**
     * Receives charging state, level in percent when a scale is given, voltage in volts and
     * temperature in whole degrees; a missing level or temperature arrives as -1.
     */
    public interface BatteryLevelListener {
        void ReportBattery(boolean Charging, int batLevel, double voltage, int temp);
    }


    /**
     * Last scheduled parse; a new broadcast cancels it if it has not started, while cancel(false)
     * lets one already running finish.
     */
    private Future<?> batteryUpdate = null;
    private BroadcastReceiver batteryBroadcastReceiver;


    public BatteryLevelReporter(ModulesController modulesController, BatteryLevelListener batteryLevelListener) {
        if (batteryBroadcastReceiver == null) {

            batteryBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (batteryUpdate != null && !batteryUpdate.isCancelled() && !batteryUpdate.isDone())
                        batteryUpdate.cancel(false);

                    batteryUpdate = modulesController.runMultiThread(() -> {

                        // EXTRA_PLUGGED is 0 on battery power and -1 when absent, so both count as
                        // not charging.
                        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                        boolean isUsb = (status == BatteryManager.BATTERY_PLUGGED_USB);
                        boolean isAC = (status == BatteryManager.BATTERY_PLUGGED_AC);
                        boolean isWPL = (status == BatteryManager.BATTERY_PLUGGED_WIRELESS);
                        boolean isCharging = isUsb || isAC || isWPL;

                        // The voltage extra is in millivolts: 4123 becomes 4.123.
                        double voltage = intent.getIntExtra("voltage", 0) / 1000.0;
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // Scales to percent: level 45 of scale 50 gives 90; a missing or zero
                        // scale passes the raw level, possibly -1, through.
                        level = (scale > 0) ? (int) ((level / (float) scale) * 100) : level;

                        int temperatureCelsius = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                        // The value is in tenths of a degree; -1 means it is missing
                        if (temperatureCelsius != -1) {
                            // Integer division truncates: 287 becomes 28.
                            temperatureCelsius /= 10;
                        }

                        batteryLevelListener.ReportBattery(isCharging, level, voltage, temperatureCelsius);
                    });
                }
            };

            resumeBatteryReceiver(modulesController.getContext());
        }
    }
    public void resumeBatteryReceiver(Context context)
    {
        // The overload taking a receiver flag is used from API 33 (TIRAMISU); older releases use
        // the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if(context!=null && batteryBroadcastReceiver!=null)
                context.registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
        }
        else
        {
            if(context!=null && batteryBroadcastReceiver!=null)
                context.registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public void StopReceiver(Context context) {
        if (batteryBroadcastReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws, so the failure is caught
                // and only logged.
                context.unregisterReceiver(batteryBroadcastReceiver);
            } catch (Exception e) {
                Log.v("DMD2","Failed to Unregister BatteryReceiver: "+e);
            }
        }
    }




}
