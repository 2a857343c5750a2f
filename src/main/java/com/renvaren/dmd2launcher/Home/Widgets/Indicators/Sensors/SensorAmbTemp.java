/*
 * Shows ambient temperature from the location module's baro listener, which is registered on
 * resume and removed on pause; pressure readings are ignored. Formatting runs on a worker thread,
 * and a trailing ".0" is trimmed from whole numbers.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.BaroListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;
import java.util.concurrent.Future;

public class SensorAmbTemp extends IndicatorSensor implements BaroListener {
    /**
     * Latches true on the first reading flagged isFromBMWBox. Only removeView clears it, not
     * onPause, so a paused and resumed widget keeps ignoring other sources.
     */
    private boolean gotFromBMW = false;
    private Future<?> setValue = null;

    public SensorAmbTemp(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, panel, "0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddBaroListener(this);
    }

    @Override
    public void removeView(){
        super.removeView();
        gotFromBMW = false;
    }

    //once a value came from the BMW box, values from other sources are ignored
    @Override
    public void notifyAmbientTemperature(float temperature, boolean isFromBMWBox) {
        if (!gotFromBMW || isFromBMWBox) {
            if (isFromBMWBox){
                gotFromBMW = true;
            }
            if (isResumed()) {
                // Readings that arrive while the previous format task is still running are
                // dropped.
                if (setValue == null || setValue.isDone()) {
                    //A temperature change this way is ALWAYS really low priority
                    //This will prevent the main thread taking a major hit from low priority stuff
                    setValue = modulesController.runMultiThread(() -> {
                        //the layout may have no value view
                        if (indicator1_value == null)
                            return;

                        String tempType = "\u00b0C";

                        // The unit suffix follows the preference, but the number is shown as
                        // received; no Celsius-to-Fahrenheit conversion happens here.
                        if (modulesController.getPreferencesHelper().isUseFahrenheit()){
                            tempType = "\u00b0F";
                        }

                        String temp = String.format(Locale.UK, "%.1f", temperature) + tempType;

                        // Trims whole-number readings: 21.0 formats as "21.0°C" and becomes
                        // "21°C", while 21.5 stays "21.5°C". Locale.UK guarantees the dot that
                        // this check relies on.
                        if (temp.endsWith(".0" + tempType)){
                            temp = temp.replace(".0"+tempType, tempType);
                        }

                        safeSetText(temp);

                    });
                }
            }
        }
    }

    @Override
    public void notifyBaroPressure(float pressor) {

    }

    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveBaroListener(this);
    }


    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.obd_sensors_temp_short_label);
    }
}
