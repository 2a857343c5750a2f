/*
 * Shows ambient temperature from the BMW-specific OBD listener on a -65 to 65 scale. Readings
 * arrive in Celsius and are converted to Fahrenheit when the preference asks for it.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorBMWAmbTemp;
import com.renvaren.dmd2launcher.R;

public class SensorBMWAmbientTemp extends ObdSensor {

    private final OBDSensorBMWAmbTemp bmwAmbTempInterface;

    public SensorBMWAmbientTemp(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=13;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_bmw_ambTemp_short_label);
        longLabel=modulesController.getContext().getString(R.string.obd_sensors_bmw_ambTemp_long_label);
        maxValue=65;
        minValue=-65;
        icon= AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_temperature);

        // The unit label is fixed once here. The callback below reads the preference again on
        // every reading.
        if(modulesController.getPreferencesHelper().isUseFahrenheit()){
            unit="°F";
        }else{
            unit="°C";
        }


        bmwAmbTempInterface = temp -> {
            // The 40 threshold is checked on the incoming Celsius value, before any conversion, so
            // it means 40 °C in both display modes.
            valueGood=temp<40;
           if(modulesController.getPreferencesHelper().isUseFahrenheit()){
               // The reading is converted with F = C × 1.8 + 32, and the cast truncates toward
               // zero. For example, 25 gives 77, and -3 gives 26.6, which is sent as 26.
               float c=temp;
               c*=1.8F;
               c+=32;
               sensorInterface.sendSensorValue((int)c);
           }else{
               sensorInterface.sendSensorValue(temp);
           }
        };

    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addBMWAmbTempListener(bmwAmbTempInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeBMWAmbTempListener(bmwAmbTempInterface);
    }


}
