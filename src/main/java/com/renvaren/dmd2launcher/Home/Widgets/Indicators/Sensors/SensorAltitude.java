/*
 * Shows altitude text supplied by the location module. Resuming adds this widget as an altitude
 * listener and pausing removes it. While resumed, each notification is written through
 * safeSetText. The default is "0ft" or "0m" depending on the miles preference. The incoming string
 * is shown as given, with no unit conversion here.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.AltitudeInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

public class SensorAltitude extends IndicatorSensor implements AltitudeInterface {
    public SensorAltitude(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, panel, modulesController.getPreferencesHelper().getUseMiles() ? "0ft" : "0m");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddAltitude(this);
    }

    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveAltitude(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_gps_altitude_label);
    }

    @Override
    public void notifyAltitude(String altitude) {
        if (isResumed()) {
            safeSetText(altitude);
        }
    }
}
