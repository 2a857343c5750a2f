/*
 * Shows manifold absolute pressure from the OBD service manager, in kPa, or in psi when the miles
 * preference is on.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMAP;
import com.renvaren.dmd2launcher.R;

public class SensorOBDMap extends IndicatorSensor implements OBDSensorMAP {
    public SensorOBDMap(ModulesController modulesController,View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addMAPListener(this);
    }
    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeMAPListener(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_map_label);
    }

    @Override
    public void sendMAP(int map) {
        if(isResumed()){
            String suffix;
            // The pressure unit follows the distance-unit preference; there is no separate
            // pressure setting.
            if(modulesController.getPreferencesHelper().getUseMiles()){
                // Compound assignment on an int narrows the float product back to int and drops
                // the fraction: 100 kPa × 0.14503774 = 14.50, shown as "14psi".
                map *= 0.14503774F;
                suffix="psi";
            }else{
                suffix="kPa";
            }
            safeSetText(map + suffix);
        }
    }
}
