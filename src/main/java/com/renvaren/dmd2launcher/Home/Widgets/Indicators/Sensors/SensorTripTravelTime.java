/*
 * Shows the trip's elapsed travel time in an indicator widget. It takes updates through the trip
 * callback interface only while it is registered with the location module. Only the travel-time
 * callback acts; the other trip callbacks are empty. A long press posts a "trip_reset" action to
 * the view model on the main thread.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.TripInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorTripTravelTime extends IndicatorSensor implements TripInterface {

    /**
     * Future of the last text update. A new travel-time value is dropped, not queued, while the
     * previous task is still pending, so a burst of callbacks runs at most one update at a time.
     */
    private Future<?> setValue=null;
    private final WidgetData.WidgetPanels panel;

    public SensorTripTravelTime(ModulesController modulesController, View view,  WidgetData.WidgetPanels panel) {
        super(modulesController, view,panel,"0");
        this.panel=panel;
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
            // Posted to the main thread because the view model action is run from there rather
            // than from whatever thread delivered the press.
            modulesController.getMainThreadHandler().post(() -> modulesController.getViewModel().doAction("trip_reset"));
        }    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.home_widget_trip_travel_time);
    }

    @Override
    public void setAverageSpeed(String ave) {

    }

    @Override
    public void setTripDistance(String m) {

    }

    @Override
    public void setTripTravelTime(String hms) {
        if (isResumed()) {

            // If the previous update has not finished, this value is skipped; the next callback
            // brings a newer one.
            if (setValue==null || setValue.isDone()) {
                setValue=modulesController.runMultiThread(() -> {
                    // Rechecked inside the task because the widget may have paused between
                    // scheduling and running.
                    if (isResumed()) {

                        // The two center panels show only the first five characters; for example
                        // "01:23:45" becomes "01:23". Other panels show the full string.
                        if (panel==WidgetData.WidgetPanels.center_top || panel==WidgetData.WidgetPanels.center_bottom) {
                            safeSetText(hms.substring(0,5));
                        } else {
                            safeSetText(hms);
                        }
                    }
                });

            }
        }
    }

    @Override
    public void setTripMaxSpeed(String ms) {

    }

    @Override
    public void setTripStopTime(String hms) {

    }

    @Override
    public void setTripTotalTime(String hms) {

    }
}
