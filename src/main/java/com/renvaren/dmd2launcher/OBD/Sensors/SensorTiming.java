/*
 * Wraps ignition timing advance readings from the OBD service manager, shown in degrees. The
 * listener registered by addInterFaceToService widens the starting -100..100 range whenever a
 * reading falls outside it. It grades every reading good and forwards it unchanged to the given
 * SensorInterface.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTimingAdvance;
import com.renvaren.dmd2launcher.R;

public class SensorTiming extends ObdSensor {

    private final OBDSensorTimingAdvance timingInterface;

    public SensorTiming(ModulesController modulesController, SensorInterface sensorInterface) {
        id = 5;
        shortLabel = modulesController.getContext().getString(R.string.obd_sensors_timing_short_label);
        longLabel = modulesController.getContext().getString(R.string.obd_sensors_timing_long_label);

        unit = "°";
        maxValue = 100;
        minValue = -100;
        icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_spark);

        timingInterface = d -> {
            // The range widens with a margin of one. A reading of 105.4 sets maxValue to 106,
            // because the cast truncates to 105 before adding 1.
            if(d > maxValue){
                maxValue = (int)d + 1;
            }

            // The cast truncates toward zero before 1 is subtracted, so -102.7 sets minValue to
            // -103.
            if(d< minValue){
                minValue = (int)d - 1;
            }

            valueGood = true;

            sensorInterface.sendSensorValue(d);
        };
    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addTimingAdvanceListener(timingInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeTimingListener(timingInterface);
    }
}
