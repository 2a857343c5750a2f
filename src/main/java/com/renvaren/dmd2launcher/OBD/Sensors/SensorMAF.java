/*
 * Shows mass air flow in g/s from the OBD listener. The gauge starts at a 0 to 50 scale and the
 * maximum widens as larger readings arrive.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorMassAirFlow;
import com.renvaren.dmd2launcher.R;

public class SensorMAF extends ObdSensor {

    private final OBDSensorMassAirFlow massAirFlowInterface;

    public SensorMAF(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=7;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_intake_maf_short_label);
        longLabel=modulesController.getContext().getString(R.string.obd_sensors_intake_maf_long_label);
        unit="g/s";
        maxValue=50;
        minValue=0;
        icon= AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_maf);

        // The maximum only ever grows, truncated by the int cast. For example, a reading of 62.7
        // sets maxValue to 62 and sends 62.7. Readings of 0 or less are marked not good.
        massAirFlowInterface = maf -> {
            if(maf>maxValue){
                maxValue=(int) maf;
            }
            valueGood=maf>0;
            sensorInterface.sendSensorValue(maf);
        };
    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        // The registered lambda is held in a final field, so remove passes the same instance that
        // add registered.
        modulesController.getObdServiceManager().addMassAirFlowListener(massAirFlowInterface);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeMassAirFlowListener(massAirFlowInterface);
    }

}
