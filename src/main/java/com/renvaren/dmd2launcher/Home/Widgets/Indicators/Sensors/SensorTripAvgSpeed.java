/*
 * Shows the trip average speed in an indicator. It listens to the location module's trip callbacks
 * and ignores all but setAverageSpeed. Each accepted value is set on a worker task, and a value
 * that arrives while the previous task is pending is dropped. A long press posts the "trip_reset"
 * action to the view model on the main thread.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import androidx.annotation.NonNull;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.TripInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorTripAvgSpeed extends IndicatorSensor implements TripInterface {
    private Future<?> setValue = null;

    public SensorTripAvgSpeed(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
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
            // The reset goes through the view model's action, not the location module, and is sent
            // only while the sensor is resumed.
            modulesController.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("trip_reset"));
        }
    }

    @NonNull
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.home_widget_trip_avg_average);
    }

    @Override
    public void setAverageSpeed(String text) {
        if (isResumed()) {
            // A newer average is skipped while the previous write is still pending.
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    safeSetText(text);
                });
            }
        }
    }

    /**
     * The trip listener receives every trip value, and the ones this indicator does not show are
     * ignored.
     */
    @Override public void setTripDistance(String text) {}
    @Override public void setTripTravelTime(String text) {}
    @Override public void setTripStopTime(String text) {}
    @Override public void setTripTotalTime(String text) {}
    @Override public void setTripMaxSpeed(String text) {}
}
