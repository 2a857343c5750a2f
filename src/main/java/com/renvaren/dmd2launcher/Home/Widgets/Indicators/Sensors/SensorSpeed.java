/*
 * Shows the speed text sent by the location module's speed listener in an indicator. The sensor
 * registers and unregisters itself through the base class hooks. While the sensor is resumed, each
 * notifySpeed call starts a worker task that sets the text.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import androidx.annotation.NonNull;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.SpeedInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorSpeed extends IndicatorSensor implements SpeedInterface {

    /**
     * The last scheduled text update, checked so that only one runs at a time.
     */
    private Future<?> setValue = null;

    public SensorSpeed(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
        super(modulesController, view, panel, "0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddSpeed(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveSpeed(this);
    }

    @NonNull
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_gps_speed_label);
    }

    @Override
    public void notifySpeed(String text) {
        if (isResumed()) {
            // A speed that arrives while the previous task is still pending is dropped, not
            // queued.
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    safeSetText(text);
                });
            }
        }
    }
}
