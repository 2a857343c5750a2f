/*
 * Shows the voltage reading from the OBD service manager in volts, with one decimal place.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorVoltage;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

public class SensorOBDVoltage extends IndicatorSensor implements OBDSensorVoltage {
    public SensorOBDVoltage(ModulesController modulesController, View rootItem, WidgetData.WidgetPanels panel) {
        // The string given to the base constructor has the same "V"-suffixed form that sendVoltage
        // writes.
        super(modulesController,rootItem,panel,"0V");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addVoltageListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeVoltageListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_voltage_label);
    }

    @Override
    public void sendVoltage(double voltage) {
        if(isResumed()) {
            // Locale.US keeps a dot as the decimal separator; 13.86 prints as "13.9V".
            safeSetText(String.format(Locale.US, "%.1f", voltage) + "V");
        }
    }
}
