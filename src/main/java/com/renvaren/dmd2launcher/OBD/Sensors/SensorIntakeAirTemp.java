/*
 * Shows intake air temperature from the OBD listener on a -30 to 100 scale. Readings arrive in
 * Celsius and are converted when Fahrenheit is preferred.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorIntakeTemp;
import com.renvaren.dmd2launcher.R;

public class SensorIntakeAirTemp extends ObdSensor {

    private final OBDSensorIntakeTemp intakeTempInterface;

    public SensorIntakeAirTemp(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=6;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_intake_temp_short_label);
        longLabel=modulesController.getContext().getString(R.string.obd_sensors_intake_temp_long_label);
        maxValue=100;
        minValue=-30;
        icon= AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_iat);
        // The unit label is set once at construction. The callback checks the preference again for
        // each value.
        if(modulesController.getPreferencesHelper().isUseFahrenheit()){
            unit="°F";
        }else{
            unit="°C";
        }

        intakeTempInterface = iat -> {
            // The 60 threshold applies to the Celsius reading before conversion.
            valueGood=iat<60;
           if(modulesController.getPreferencesHelper().isUseFahrenheit()){
               // The reading is converted with C × 1.8 + 32 and truncated by the cast. For
               // example, 30 gives 86, and 61 gives 141.8, which is sent as 141 and marked not
               // good.
               float c=iat;
               c*=1.8F;
               c+=32;
               sensorInterface.sendSensorValue((int)c);
           }else{
               sensorInterface.sendSensorValue(iat);
           }
        };

    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addIntakeTempListener(intakeTempInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeIntakeTempListener(intakeTempInterface);
    }


}
