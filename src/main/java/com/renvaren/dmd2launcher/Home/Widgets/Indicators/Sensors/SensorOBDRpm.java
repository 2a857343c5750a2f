/*
 * Shows engine speed from the OBD service manager as a plain integer with no unit suffix.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorRPM;
import com.renvaren.dmd2launcher.R;

public class SensorOBDRpm extends IndicatorSensor implements OBDSensorRPM {
    public SensorOBDRpm(ModulesController modulesController,View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }
    @Override
    protected void onListenerRegister() {
        // Paired with the removal in onListenerUnregister on the same OBD service manager, which
        // bounds the period in which sendRPM calls arrive.
        modulesController.getObdServiceManager().addRPMListener(this);
    }
    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeRPMListener(this);
    }
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_rpm_label);
    }

    @Override
    public void sendRPM(int rpm) {
        if(isResumed()) {
            // Concatenating with an empty string turns the int into its decimal text, so 3250
            // becomes "3250".
            safeSetText(rpm + "");
        }
    }
}
