/*
 * Shows vehicle speed from the OBD service manager, as received in km/h or converted to mph when
 * the miles preference is set. Each text update runs as a background task started through the
 * modules controller, and a reading that arrives while a task is still pending is skipped.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorSpeed;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorOBDSpeed extends IndicatorSensor implements OBDSensorSpeed {
    /**
     * Handle to the last background update; a new reading is dropped while this task is still
     * unfinished.
     */
    private Future<?> setValue=null;
    public SensorOBDSpeed(ModulesController modulesController, View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addSpeedListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeSpeedListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_speed_label);
    }

    @Override
    public void sendSpeed(int speed) {
        if(isResumed()) {
            if(setValue==null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    // Checked again inside the task because the widget may have been paused
                    // between scheduling and running.
                    if(isResumed()) {
                        if (modulesController.getPreferencesHelper().getUseMiles()) {
                            // Truncating cast: 100 km/h × 0.6213711922 = 62.14, shown as "62".
                            safeSetText((int)(speed * 0.6213711922) + "");
                        } else {
                            safeSetText(speed + "");
                        }
                    }
                });
            }
        }
    }
}
