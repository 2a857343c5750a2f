/*
 * Wraps throttle position readings from the OBD service manager as a percentage. The listener
 * registered by addInterFaceToService clamps each reading into the fixed 0..100 range and forwards
 * it to the given SensorInterface.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorTBPosition;
import com.renvaren.dmd2launcher.R;

public class SensorTBPosition extends ObdSensor {

    private final OBDSensorTBPosition tbPosInterface;

    public SensorTBPosition(ModulesController modulesController, SensorInterface sensorInterface) {
        id = 3;
        shortLabel = modulesController.getContext().getString(R.string.obd_sensors_throttle_short_label);
        longLabel = modulesController.getContext().getString(R.string.obd_sensors_throttle_long_label);

        maxValue = 100;
        minValue = 0;

        // Throttle readings are always graded good, both before the first reading and in the
        // listener.
        valueGood = true;

        icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_throttle);
        unit = "%";

        tbPosInterface = d -> {
            valueGood = true;

            // Clamps to 0..maxValue, so 120 becomes 100 and -3 becomes 0. Unlike the MAP sensor,
            // the range here never widens.
            if(d > maxValue){
                d = maxValue ;
            }

            if(d < 0){
                d = 0 ;
            }

            sensorInterface.sendSensorValue(d);
        };
    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addTbPositionListener(tbPosInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeTbPositionListener(tbPosInterface);
    }
}
