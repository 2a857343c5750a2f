/*
 * Shows engine oil temperature from the OBD service manager, in Celsius or converted to Fahrenheit
 * according to the profile preference.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorOilTemp;
import com.renvaren.dmd2launcher.R;

public class SensorOBDOilTemp extends IndicatorSensor implements OBDSensorOilTemp {
    public SensorOBDOilTemp(ModulesController modulesController,View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addOilTempListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeOilTempListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_oil_temp_label);
    }

    @Override
    public void sendOilTemp(int  oilTemp) {
        // Nothing is displayed or kept while the widget is not resumed; the first reading after
        // resuming refreshes the text.
        if(isResumed()){
            if (modulesController.getPreferencesHelper().isUseFahrenheit()) {
                // F = C × 1.8 + 32, truncated by the int cast: 95 °C gives "203°F", and −5 °C
                // gives "23°F".
                safeSetText((int)((oilTemp * 1.8F) + 32) + "°F");
            } else {
                safeSetText(oilTemp + "°C");
            }
        }

    }
}
