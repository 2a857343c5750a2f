/*
 * Shows the gear number reported by the OBD service manager. Resuming adds this widget as a gear
 * listener and pausing removes it. While resumed, each setGear call turns the integer into text on
 * a worker thread. Calls that arrive while the previous task is unfinished are dropped, so a quick
 * change may not show until the next report.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorBMWGear;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorBMWBoxGear extends IndicatorSensor implements OBDSensorBMWGear {
    private Future<?> setValue = null;

    public SensorBMWBoxGear(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, panel, "0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addBMWGearListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeBMWGearListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.obd_sensors_bmw_gear_short_label);
    }

    @Override
    public void setGear(int gear) {
        if (isResumed()) {
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> safeSetText("" + gear));
            }
        }
    }
}
