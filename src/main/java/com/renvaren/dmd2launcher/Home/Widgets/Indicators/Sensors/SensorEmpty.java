/*
 * Placeholder widget that adds an empty numeric layout with blank default text and registers no
 * listeners. getLabel still returns the widget_info_obd_none_title string, so the slot can be
 * named.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

public class SensorEmpty extends IndicatorSensor {

    public SensorEmpty(ModulesController modulesController, View mainView){
        super(modulesController, mainView, modulesController.getInflater().inflate(R.layout.home_widgets_sensors_numeric_empty, (ViewGroup) mainView, false), "");
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_none_title);
    }
}
