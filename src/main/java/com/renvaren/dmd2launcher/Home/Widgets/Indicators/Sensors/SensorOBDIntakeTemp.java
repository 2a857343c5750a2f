/*
 * Shows intake air temperature from the OBD service manager in Celsius, or converted to Fahrenheit
 * when that preference is set.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorIntakeTemp;
import com.renvaren.dmd2launcher.R;

public class SensorOBDIntakeTemp extends IndicatorSensor implements OBDSensorIntakeTemp {
    public SensorOBDIntakeTemp(ModulesController modulesController,View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addIntakeTempListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeIntakeTempListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_intake_temp_label);
    }

    @Override
    public void sendIntakeTemp(int temp) {
        if(isResumed()) {
            // The preference is read on every reading, so switching units takes effect on the next
            // value without registering again.
            if (modulesController.getPreferencesHelper().isUseFahrenheit()) {
                // F = C × 1.8 + 32, with the fraction cut off by the int cast: 21 °C gives 69.8,
                // shown as "69°F"; 40 °C gives "104°F".
                safeSetText((int)((temp * 1.8F) + 32) + "°F");
            } else {
                safeSetText(temp + "°C");
            }
        }
    }
}
