/*
 * Wraps battery voltage readings from the OBD service manager, shown in volts over a fixed 0..20
 * range. The listener registered by addInterFaceToService clamps and grades each reading, then
 * forwards it to the given SensorInterface.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorVoltage;
import com.renvaren.dmd2launcher.R;

public class SensorVoltage extends ObdSensor {

    private final OBDSensorVoltage voltageInterface;

    public SensorVoltage(ModulesController modulesController, SensorInterface sensorInterface) {
        id = 2;
        shortLabel = modulesController.getContext().getString(R.string.obd_sensors_voltage_short_label);
        longLabel = modulesController.getContext().getString(R.string.obd_sensors_voltage_long_label);

        unit = "V";
        maxValue = 20;
        minValue = 0;
        icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_battery);

        voltageInterface = d -> {
            // Readings above 20 are clamped to 20.0 to match maxValue, and the range itself never
            // changes.
            if(d > 20){
                d = 20.0;
            }

            // Only readings strictly above 12 V count as good. Exactly 12.0, or any lower or
            // negative value, does not.
            valueGood = d>12.0;

            sensorInterface.sendSensorValue(d);
        };
    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addVoltageListener(voltageInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeVoltageListener(voltageInterface);
    }
}
