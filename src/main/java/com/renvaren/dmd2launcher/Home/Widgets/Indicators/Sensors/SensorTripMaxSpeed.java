/*
 * Shows the trip maximum speed in an indicator. It registers as a trip listener with the location
 * module and uses only setTripMaxSpeed. Each accepted value is written on a worker task, and
 * further values are dropped until that task is done. A long press posts the "trip_reset" action
 * to the view model on the main thread.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import androidx.annotation.NonNull;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.TripInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorTripMaxSpeed extends IndicatorSensor implements TripInterface {
    private Future<?> setValue = null;

    public SensorTripMaxSpeed(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
        super(modulesController, view, panel, "0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddTrip(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveTrip(this);
    }

    @Override
    public void onLongPress() {
        if (isResumed()) {
            // The long press resets the whole trip through the view model, not only the maximum
            // speed.
            modulesController.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("trip_reset"));
        }
    }

    @NonNull
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_gps_trip_max_speed_label);
    }

    @Override
    public void setTripMaxSpeed(String text) {
        if (isResumed()) {
            // While a write is still pending, the incoming maximum is discarded rather than
            // queued.
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    safeSetText(text);
                });
            }
        }
    }

    // Not used
    @Override public void setTripDistance(String s) {}
    @Override public void setTripTravelTime(String s) {}
    @Override public void setTripStopTime(String s) {}
    @Override public void setTripTotalTime(String s) {}
    @Override public void setAverageSpeed(String s) {}
}
