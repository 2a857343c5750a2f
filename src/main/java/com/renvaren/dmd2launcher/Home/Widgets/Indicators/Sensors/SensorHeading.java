/*
 * Shows heading text from the location module. Resuming adds this widget as a heading listener and
 * pausing removes it. Only the string callback is displayed; the float callback is ignored. Each
 * string is passed to safeSetText from a worker task, and strings that arrive while the previous
 * task is unfinished are dropped.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.HeadingInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorHeading extends IndicatorSensor implements HeadingInterface {
    private Future<?> setValue = null;

    public SensorHeading(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, panel, "0°");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddHeading(this);
    }

    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveHeading(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_gps_heading_label);
    }

    @Override
    public void notifyHeadingString(String headingString) {
        if (isResumed()) {
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> safeSetText(headingString));
            }
        }
    }

    @Override
    public void notifyHeadingFloat(float heading) {
    }
}
