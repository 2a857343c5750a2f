/*
 * Shows a fixed status text, "STOPPED", in the bar-style layout chosen for its panel. It registers
 * no listener and never changes that text itself.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

public class GpxRecorder extends IndicatorSensor {
    public GpxRecorder(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel) {
        super(modulesController, mainView, inflateBarLayout(modulesController, mainView, panel), "STOPPED");
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.map_gpx_recorder_short);
    }
}
