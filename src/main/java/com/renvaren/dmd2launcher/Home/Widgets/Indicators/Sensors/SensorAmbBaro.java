/*
 * Shows barometric pressure from the location module's baro listener, which is registered on
 * resume and removed on pause. Ambient temperature callbacks are ignored. Each reading is
 * formatted with one decimal on a worker thread; for example, 1012.84 becomes "1012.8".
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.BaroListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;
import java.util.concurrent.Future;

public class SensorAmbBaro extends IndicatorSensor implements BaroListener {
    /**
     * Pending formatting task. Readings that arrive while it is unfinished are dropped, so during
     * a burst of readings only the first one before completion is shown.
     */
    private Future<?> setValue = null;

    public SensorAmbBaro(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, panel, "0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddBaroListener(this);
    }

    //temperature is not shown by this sensor
    @Override
    public void notifyAmbientTemperature(float temperature, boolean isFromBMWBox) { }

    @Override
    public void notifyBaroPressure(float pressure) {
        if (isResumed()) {
            // The null check covers the first reading, and isDone lets the next reading through
            // once the previous text update has been handed off.
            if (setValue == null || setValue.isDone()) {
                //can do the updating off the main thread since it's very low priority
                //safeSetText() will add it to the mainThreadHandler()
                setValue = modulesController.runMultiThread(() -> safeSetText(String.format(Locale.UK, "%.1f", pressure)));
            }
        }
    }

    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveBaroListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.obd_sensors_baro_short_label);
    }
}
