/*
 * Shows the current gear from the BMW-specific OBD listener on a 0 to 6 scale with no unit. It
 * forwards each gear value unchanged.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorBMWGear;
import com.renvaren.dmd2launcher.R;

public class SensorBMWGear extends ObdSensor {

    private final OBDSensorBMWGear bmwGearInterface;

    public SensorBMWGear(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=12;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_bmw_gear_short_label);
        longLabel = modulesController.getContext().getString(R.string.obd_sensors_bmw_gear_long_label);
        maxValue=6;
        minValue=0;
        icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_obd_gear_icon);
        unit = "";

        // A gear of 0 is marked not good, and any positive gear is marked good. The value itself
        // is forwarded as it is, with no clamping to the 0 to 6 range.
        bmwGearInterface = gear -> {
            valueGood = gear > 0;
            sensorInterface.sendSensorValue(gear);
        };
    }


    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        // The same lambda instance is used for adding and removing, so the service can match it
        // when it is removed.
        modulesController.getObdServiceManager().addBMWGearListener(bmwGearInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeBMWGearListener(bmwGearInterface);
    }
}
