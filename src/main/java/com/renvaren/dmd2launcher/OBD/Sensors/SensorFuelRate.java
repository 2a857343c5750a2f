/*
 * Shows instantaneous fuel consumption, either as L/100 or, when both the MPG and miles
 * preferences are on, as MPG. It combines two inputs: the fuel rate from the OBD listener and the
 * latest speed pushed by the location service through SpeedInterface. Each rate reading is divided
 * by the most recent speed, so the value shown depends on the order in which the two sources
 * update.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.LocationHandling.interfaces.SpeedInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuelRate;
import com.renvaren.dmd2launcher.R;

public class SensorFuelRate extends ObdSensor implements SpeedInterface{

    private final OBDSensorFuelRate ratioInterface;
    /**
     * This is the last speed from notifySpeed. It starts at 0, so rate readings sent before any
     * speed update are shown as 0.
     */
    private double speed=0;

    public SensorFuelRate(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=11;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_fuel_consumption_short_label);
        longLabel=modulesController.getContext().getString(R.string.obd_sensors_fuel_consumption_long_label);
        unit="";
        // The MPG and miles preferences together select the unit name that replaces the resource short label.
        if(!(modulesController.getPreferencesHelper().getUseMPG()&&modulesController.getPreferencesHelper().getUseMiles())) {
            shortLabel = "L/100";
        }else{
            shortLabel = "MPG";
        }
        maxValue=50;
        minValue=0;
        icon= AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_fuel_immediate);
        ratioInterface = rate -> {

            //Fuel Consumption
            double perc;
            // Below 1 speed unit, 0 is sent instead of dividing by a near-zero speed.
            if(speed<1) {
                sensorInterface.sendSensorValue(0);
                valueGood=true;
                return;
            }

            // Rate per 100 distance units. For example, a rate of 6 at speed 60 gives 10. The
            // result is capped at 50, the gauge maximum, before any MPG conversion.
            perc = (rate / speed) * 100;
            if(perc>50){
                perc=50;
            }
            // Only positive values are converted, because the conversion divides by perc. For
            // example, 10 becomes 378.541 / 10 ≈ 37.85 MPG.
            if(perc>0&&modulesController.getPreferencesHelper().getUseMiles()&&modulesController.getPreferencesHelper().getUseMPG()){
                perc=convertLPer100MiToMPG(perc);
            }
            if(perc<0){
                perc=0;
            }
            // The good flag uses the raw rate, not the computed consumption or MPG figure.
            valueGood=rate<10;
            sensorInterface.sendSensorValue(perc);

        };

    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        modulesController.getObdServiceManager().addFuelRateListener(ratioInterface);
        modulesController.getLocationDMD().interfaceAddSpeed(this);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeFuelRateListener(ratioInterface);
        modulesController.getLocationDMD().interfaceRemoveSpeed(this);
    }

    /**
     * This computes 378.541 divided by the argument. The argument must be non-zero, and the caller
     * guarantees that with its perc > 0 check.
     */
    public static double convertLPer100MiToMPG(double literMi) {
        return (100 * 3.78541) / literMi;
    }

    @Override
    public void notifySpeed(String speed) {
        // Speed arrives as text and is parsed as an int. Text that is not a plain integer makes
        // Integer.parseInt throw NumberFormatException.
        this.speed=Integer.parseInt(speed);
    }
}
