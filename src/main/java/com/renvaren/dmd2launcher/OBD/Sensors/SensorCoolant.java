/*
 * Shows coolant temperature from the OBD coolant listener on a -200 to 200 scale. Readings arrive
 * in Celsius and are converted to Fahrenheit when the preference is set.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorCoolant;
import com.renvaren.dmd2launcher.R;

public class SensorCoolant extends ObdSensor {

    private final OBDSensorCoolant coolantInterface;

    public SensorCoolant(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=1;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_coolant_short_label);
        longLabel=modulesController.getContext().getString(R.string.obd_sensors_coolant_long_label);
        maxValue=200;
        minValue=-200;
        icon= AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_temperature);

        // The unit text is chosen only here. The callback checks the preference again on each
        // reading to decide whether to convert.
        if(modulesController.getPreferencesHelper().isUseFahrenheit()){
            unit="°F";
        }else{
            unit="°C";
        }


        coolantInterface = coolantTemp -> {
            // The 120 threshold is applied to the raw Celsius value before conversion, so the good
            // or not-good result is the same in both units.
            valueGood=coolantTemp<120;
           if(modulesController.getPreferencesHelper().isUseFahrenheit()){
               // Conversion is C × 1.8 + 32, truncated by the int cast. For example, 90 becomes
               // 194, and 121 becomes 249.8, which is sent as 249 and marked not good.
               float c=coolantTemp;
               c*=1.8F;
               c+=32;
               sensorInterface.sendSensorValue((int)c);
           }else{
               sensorInterface.sendSensorValue(coolantTemp);
           }
        };

    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addCoolantListener(coolantInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeCoolantListener(coolantInterface);
    }

}
