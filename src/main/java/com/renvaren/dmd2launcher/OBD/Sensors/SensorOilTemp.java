/*
 * Wraps oil temperature readings from the OBD service manager for display. It sets a fixed id,
 * labels, icon, a -200..200 range and a °C or °F unit from the Fahrenheit preference. The listener
 * grades each reading and forwards it, converted if needed, to the given SensorInterface while it
 * is registered with the service.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorOilTemp;
import com.renvaren.dmd2launcher.R;

public class SensorOilTemp extends ObdSensor {

    private final OBDSensorOilTemp oilTempInterface;

    public SensorOilTemp(ModulesController modulesController, SensorInterface sensorInterface) {
        id = 9;
        shortLabel = modulesController.getContext().getString(R.string.obd_sensors_oil_temp_short_label);
        longLabel = modulesController.getContext().getString(R.string.obd_sensors_oil_temp_long_label);

        maxValue = 200;
        minValue = -200;

        icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_oil_temperature);

        if(modulesController.getPreferencesHelper().isUseFahrenheit()){
            unit = "°F";
        }else{
            unit = "°C";
        }

        oilTempInterface = d -> {
            // Graded on the raw Celsius value before any conversion, so 99 °C is good and 100 °C
            // is not, whatever unit is shown.
            valueGood = d< 100;

            if(modulesController.getPreferencesHelper().isUseFahrenheit()){
                // Converts Celsius to Fahrenheit and truncates: 90 gives 194, and 37 gives 98.6,
                // sent as 98.
                sensorInterface.sendSensorValue((int) ((((float) d)* 1.8f)+32));
            }else {
                sensorInterface.sendSensorValue(d);
            }
        };
    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addOilTempListener(oilTempInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {

        modulesController.getObdServiceManager().removeOilTempListener(oilTempInterface);
    }
}
