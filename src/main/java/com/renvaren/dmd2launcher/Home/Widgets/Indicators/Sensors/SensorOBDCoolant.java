/*
 * Shows the integer coolant temperature reported by the OBD service manager, listening only
 * between resume and pause. The value is converted to Fahrenheit when the preference asks for it.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorCoolant;
import com.renvaren.dmd2launcher.R;

public class SensorOBDCoolant extends IndicatorSensor implements OBDSensorCoolant {
    public SensorOBDCoolant(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, panel, "0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addCoolantListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeCoolantListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_coolant_label);
    }

    @Override
    public void sendCoolantTemp(int temp) {
        if (isResumed()) {
            if (modulesController.getPreferencesHelper().isUseFahrenheit()) {
                //convert from C to F
                int fTemp = (int)((temp * 1.8f) + 32f);
                safeSetText(fTemp + "°F");
                return;
            }
            safeSetText(temp + "°C");
        }
    }
}
