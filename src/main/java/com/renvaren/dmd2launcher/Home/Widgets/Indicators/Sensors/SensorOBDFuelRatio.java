/*
 * Shows the air-fuel ratio pushed by the OBD service manager as a bare number with one decimal
 * place, under a localized short label.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorAirFuel;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

public class SensorOBDFuelRatio extends IndicatorSensor implements OBDSensorAirFuel {
    public SensorOBDFuelRatio(ModulesController modulesController,View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addAirFuelListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeAirFuelListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.obd_sensors_air_fuel_ratio_short_label);
    }

    @Override
    public void sendAirFuelRatio(double air) {
        // Readings that arrive while the widget is not resumed are dropped, not stored for later.
        if(isResumed()){
            // Locale.US fixes the decimal point whatever the device language; 14.68 is shown as
            // "14.7".
            safeSetText(String.format(Locale.US,"%.1f",air));
        }
    }
}
