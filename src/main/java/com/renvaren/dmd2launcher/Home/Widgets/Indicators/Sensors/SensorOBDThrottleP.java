/*
 * Shows throttle body position from the OBD service manager as an integer percentage.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTBPosition;
import com.renvaren.dmd2launcher.R;

public class SensorOBDThrottleP extends IndicatorSensor implements OBDSensorTBPosition {
    public SensorOBDThrottleP(ModulesController modulesController, View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addTbPositionListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeTbPositionListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_tbposition_label);
    }

    @Override
    public void sendTBPos(int tbPos) {
        if(isResumed()) {
            // The value is shown as received with "%" appended, so 37 becomes "37%"; there is no
            // clamping here, so any value outside 0–100 is displayed as is.
            safeSetText(tbPos + "%");
        }
    }
}
