/*
 * Wraps intake manifold pressure readings from the OBD service manager for display. The
 * constructor fixes the id, labels, icon, unit and starting range. It also builds one listener
 * that converts, grades and forwards each reading to the given SensorInterface. The listener gets
 * readings only between addInterFaceToService and removeInterFaceFromService. The miles preference
 * is read at construction for the unit label and again on every reading for the conversion.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMAP;
import com.renvaren.dmd2launcher.R;

public class SensorMAP extends ObdSensor {

    private final OBDSensorMAP mapInterface;

    public SensorMAP(ModulesController modulesController, SensorInterface sensorInterface) {
        id = 8;
        shortLabel = modulesController.getContext().getString(R.string.obd_sensors_intake_map_short_label);
        longLabel = modulesController.getContext().getString(R.string.obd_sensors_intake_map_long_label);

        // The unit label follows the miles preference. Without it, readings are sent unconverted
        // as kPa.
        if(modulesController.getPreferencesHelper().getUseMiles()){
            unit = "psi";
        }else{
            unit = "kPa";
        }

        maxValue = 200;
        minValue = 0;

        icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_map);

        mapInterface = mapValue -> {
            int intValue = mapValue;
            if(modulesController.getPreferencesHelper().getUseMiles()){
                // Converts kPa to psi and truncates toward zero: 101 kPa gives 14.65, which is
                // sent as 14.
                intValue = (int) (mapValue *0.14503774f);
            }

            // The ceiling only grows. A reading of 250 raises maxValue to 250 for the rest of this
            // object's life.
            if(intValue > maxValue){
                maxValue = intValue;
            }

            valueGood = false;
            // A reading of zero, or one equal to maxValue, is marked not good. That includes a
            // reading that has just raised maxValue.
            if(intValue < maxValue && intValue > 0){
                valueGood = true;
            }

            sensorInterface.sendSensorValue(intValue);
        };
    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addMAPListener(mapInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeMAPListener(mapInterface);
    }
}
