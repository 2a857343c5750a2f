/*
 * Displays a voltage received by broadcast, both as a clamped progress bar and as one-decimal
 * text. On resume a receiver is created and registered for a single action. Each broadcast with a
 * "voltage" extra is parsed on a worker thread, and broadcasts that arrive while a parse is still
 * running are dropped. On pause the receiver is unregistered, and any failure is only logged.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Future;

public class SensorAdvCtrlVoltage extends IndicatorSensor {
    /**
     * Stays null when the inflated layout has no view with this id; updateVoltageDisplay then
     * updates only the text.
     */
    private ProgressView rpmBar;
    /**
     * Handle of the last parse task, used to drop broadcasts while one is still running.
     */
    private Future<?> setValue = null;
    private BroadcastReceiver advCtrlVoltageReceiver;
    private static final String ACTION_ADV_VOLTAGE = "com.carpe_iter.cicontrolapp.advvoltage";

    public SensorAdvCtrlVoltage(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, inflateBarLayout(modulesController, mainView, panel), "0V");

        ProgressView bar = inflatedLayoutView.findViewById(R.id.rpmBar);
        if (bar != null){
            rpmBar = bar;
            bar.setMin(0f);
            // The bar covers 0 to 18 volts, and readings outside that range are clamped before the
            // progress is set.
            bar.setMax(18f);
        }
    }

    @Override
    protected void onListenerRegister() {
        //If we pass the advanced control voltage, this will just contain that value
        advCtrlVoltageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //fail cases
                if (intent.getAction() == null)
                    return;
                if (!intent.getAction().equals(ACTION_ADV_VOLTAGE))
                    return;
                if (!intent.hasExtra("voltage"))
                    return;
                if (!isResumed())
                    return;
                // Throttles updates: a broadcast that arrives during the previous update is
                // skipped, not queued.
                if (setValue != null && !setValue.isDone())
                    return;

                setValue = modulesController.runMultiThread(() -> {
                    try {
                        // Accepts a decimal comma, so "12,6" becomes 12.6. A missing or
                        // non-numeric extra throws, the exception is ignored, and the display
                        // stays unchanged.
                        double voltage = Double.parseDouble(Objects.requireNonNull(intent.getExtras()).getString("voltage").replace(",", "."));
                        updateVoltageDisplay(voltage);
                    }catch (Exception ignored){}
                });

            }
        };

        // From Android 13 a dynamically registered receiver must state whether it is exported;
        // RECEIVER_EXPORTED lets broadcasts from other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            modulesController.getContext().registerReceiver(advCtrlVoltageReceiver, new IntentFilter(ACTION_ADV_VOLTAGE),Context.RECEIVER_EXPORTED );
        }else{
            modulesController.getContext().registerReceiver(advCtrlVoltageReceiver, new IntentFilter(ACTION_ADV_VOLTAGE));
        }
    }

    @Override
    protected void onListenerUnregister() {
        if (advCtrlVoltageReceiver != null) {
            try {
                modulesController.getContext().unregisterReceiver(advCtrlVoltageReceiver);
            } catch (Exception e) {
                Log.v("DMD2", "Failed to Unregister Adv Ctrl Receiver: " + e);
            }
        }
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_voltage_label);
    }

    private void updateVoltageDisplay(double voltage){
        if (rpmBar != null){
            // Clamps, then truncates: 12.6 gives bar 12, 20.0 gives 18 and -1 gives 0. The text
            // below still shows the unclamped value, for example "20.0V".
            int voltValue =  (int)Math.max(rpmBar.getMin(), Math.min(rpmBar.getMax(),voltage));

            // Posts only when the bar position changes, which saves main-thread work for small
            // fluctuations within the same volt.
            if (rpmBar.getProgress() != voltValue) {
                modulesController.getMainThreadHandler().post(() -> rpmBar.setProgress(voltValue));
            }
        }

        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        String volt = String.format(Locale.US, "%.1f", voltage) + "V";
        safeSetText(volt);
    }
}
