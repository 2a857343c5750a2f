/*
 * Shows the mass air flow reading from the OBD service manager in grams per second, with one
 * decimal place.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMassAirFlow;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

public class SensorOBDIntakeFlow extends IndicatorSensor implements OBDSensorMassAirFlow {
    public SensorOBDIntakeFlow(ModulesController modulesController, View rootItem, WidgetData.WidgetPanels panel) {
        // The string passed to the base class has the same "g/s" form as the text sendMassAirFlow
        // writes.
        super(modulesController,rootItem,panel,"0g/s");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addMassAirFlowListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeMassAirFlowListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_intake_maf_label);
    }

    @Override
    public void sendMassAirFlow(double air) {
        if(isResumed())
        {
            // Example: 3.456 formats as "3.5g/s"; Locale.US keeps the dot separator whatever the
            // device locale.
            safeSetText(String.format(Locale.US,"%.1f",air)+"g/s");
        }
    }
}
