/*
 * Shows the trip total time in an indicator. It registers as a trip listener with the location
 * module and uses only setTripTotalTime. Each value is written on a worker task, and further
 * values are dropped while that task is pending. Centre panels show a shortened form. A long press
 * posts the "trip_reset" action to the view model on the main thread.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import androidx.annotation.NonNull;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.TripInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorTripTotalTime extends IndicatorSensor implements TripInterface {
    private Future<?> setValue = null;
    /**
     * Stored so the write task can pick the shortened format for the centre panels.
     */
    private final WidgetData.WidgetPanels panel;

    public SensorTripTotalTime(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
        super(modulesController, view, panel, "0");
        this.panel = panel;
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
            // Resets the whole trip through the view model's action, only while resumed.
            modulesController.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("trip_reset"));
        }
    }

    @NonNull
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.home_widget_trip_total_time);
    }

    @Override
    public void setTripTotalTime(String text) {
        if (isResumed()) {
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    // Resumption is checked again inside the task because the sensor may pause
                    // between scheduling and running.
                    if (isResumed()) {
                        if (panel == WidgetData.WidgetPanels.center_top || panel == WidgetData.WidgetPanels.center_bottom) {
                            // The text is cut to its first five characters, so 02:15:30 becomes
                            // 02:15. Any text shorter than five characters makes substring throw.
                            safeSetText(text.substring(0, 5));
                        } else {
                            safeSetText(text);
                        }
                    }
                });
            }
        }
    }

    // Not used
    @Override public void setTripDistance(String s) {}
    @Override public void setTripTravelTime(String s) {}
    @Override public void setTripStopTime(String s) {}
    @Override public void setTripMaxSpeed(String s) {}
    @Override public void setAverageSpeed(String s) {}
}
