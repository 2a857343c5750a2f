/*
 * Shows the instantaneous fuel consumption reading that the OBD service manager pushes, with a
 * label that follows the unit preferences.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuelRate;

import java.util.Locale;

public class SensorOBDFuelInstant extends IndicatorSensor implements OBDSensorFuelRate {
    public SensorOBDFuelInstant(ModulesController modulesController, View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addFuelRateListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeFuelRateListener(this);
    }

    @Override
    public String getLabel() {
        // The "MPG" label needs both the miles and the MPG preference; any other combination
        // labels the value "L/100". Only the label changes here; the number is shown as received.
        if(modulesController.getPreferencesHelper().getUseMiles() && modulesController.getPreferencesHelper().getUseMPG()){
            return "MPG";
        }else{
            return "L/100";
        }
    }

    @Override
    public void sendFuelRate(double fuelInstant) {
        if(isResumed()){
            // Locale.US keeps a dot as the decimal separator; with one decimal place, 7.46 shows
            // as "7.5".
            safeSetText(String.format(Locale.US,"%.1f",fuelInstant));
        }
    }
}
