/*
 * Shows the air-fuel ratio on a 0 to 30 scale with no unit. It relays each reading from the OBD
 * service's air-fuel listener to the SensorInterface.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorAirFuel;
import com.renvaren.dmd2launcher.R;

public class SensorAirFuelRatio extends ObdSensor{

    private final OBDSensorAirFuel ratioInterface;

    public SensorAirFuelRatio(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=10;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_air_fuel_ratio_short_label);
        longLabel=modulesController.getContext().getString(R.string.obd_sensors_air_fuel_ratio_long_label);
        unit="";
        maxValue=30;
        minValue=0;
        icon= AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_air_fuel);

        // Readings above 30 are capped at the gauge maximum. The value counts as good only when it
        // is strictly between 12 and 16. For example, 35 is sent as 30 and marked not good, while
        // 14 is marked good.
        ratioInterface = ratio -> {
            if(ratio>30){
                ratio=30;
            }
            valueGood=ratio>12&&ratio<16;
            sensorInterface.sendSensorValue(ratio);

        };

    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        // The listener lambda is kept in a final field, so remove can pass the same instance that
        // add registered.
        modulesController.getObdServiceManager().addAirFuelListener(ratioInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeAirFuelListener(ratioInterface);
    }

}
