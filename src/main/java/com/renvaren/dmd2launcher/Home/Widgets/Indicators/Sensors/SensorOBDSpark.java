/*
 * Shows ignition timing advance from the OBD service manager in degrees, with one decimal place.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTimingAdvance;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

public class SensorOBDSpark extends IndicatorSensor implements OBDSensorTimingAdvance {
    public SensorOBDSpark(ModulesController modulesController,View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addTimingAdvanceListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeTimingListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_spark_label);
    }

    @Override
    public void sendTimingAdvance(double spark) {
        // Readings are ignored while the widget is not resumed, so the shown angle may be stale
        // until the next update.
        if(isResumed()) {
            // Locale.US gives a dot separator; 12.34 prints as "12.3°", and -4 prints as "-4.0°".
            safeSetText(String.format(Locale.US, "%.1f", spark) + "°");
        }
    }
}
