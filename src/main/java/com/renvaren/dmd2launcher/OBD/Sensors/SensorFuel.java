/*
 * Shows fuel in one of three modes, chosen from profile preferences. With neither flag set, it
 * shows the OBD fuel level as a percentage. With "use_wonderlinq", it turns the OBD value into a
 * range in km or miles. With "calculated_fuel_level" alone, it subtracts the distance reported by
 * the location service from the configured full-tank range, "obd_mileage". Two listeners feed the
 * same SensorInterface, and each one checks the flags on every callback and returns without
 * sending when its mode is not active.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import android.content.SharedPreferences;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.LocationHandling.interfaces.FuelRemaining;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuel;
import com.renvaren.dmd2launcher.R;

public class SensorFuel extends ObdSensor {

    private final OBDSensorFuel fuelInterface;
    private final FuelRemaining fuelRemaining;
    /**
     * This is refreshed from preferences on every callback in both listeners, so the current mode
     * follows the stored flag.
     */
    private boolean calculatedFuelLevel;

    public SensorFuel(ModulesController modulesController, SensorInterface sensorInterface) {
        super();
        id=4;
        shortLabel=modulesController.getContext().getString(R.string.obd_sensors_fuel_short_label);
        longLabel=modulesController.getContext().getString(R.string.obd_sensors_fuel_long_label);
        minValue=0;
        valueGood=true;
        icon= AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_fuel);
        // The initial unit and maximum come from the same flag test that the callbacks use, so the
        // gauge starts in the right mode before the first reading.
        if(!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level",false)&&!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq",false)){
            unit="%";
            maxValue=100;
            gotClickAction=false;
        }else {
            int fuelDefault = 300;
            int maxFuel;
            try {
                // Spaces, commas, dots and then any other non-digit are stripped. For example,
                // "1,200 km" becomes "1200". An empty or zero result is written back as "300". A
                // parse failure, such as a digit string too long for an int, also resets the
                // stored value to "300".
                String fuel = modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_mileage", "300").replace(" ", "").replace(",", "").replace(".", "").replaceAll("\\D","");
                if (fuel.isEmpty() || Integer.parseInt(fuel) == 0) {
                    modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
                    fuel = "300";
                }
                maxFuel = Integer.parseInt(fuel);

            } catch (Exception e) {
                modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
                maxFuel = fuelDefault;
            }
            maxValue=maxFuel;
            gotClickAction=false;

            if (modulesController.getPreferencesHelper().getUseMiles()) {
                unit = "Mi";
            } else {
                unit = "Km";
            }
        }

        // The percent branch runs only when both flags are off. When "calculated_fuel_level" is
        // set without "use_wonderlinq", this listener does nothing and fuelRemaining handles the
        // display.
        fuelInterface = fuelLevel -> {


            calculatedFuelLevel = modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level", false);
            if(!calculatedFuelLevel&&!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq",false)){
                gotClickAction=false;
                // In percent mode, a level of 20 or less is marked not good.
                if (fuelLevel > 20) {
                    valueGood = true;
                } else {
                    valueGood = false;
                }
                unit = "%";
                maxValue = 100;
                sensorInterface.sendSensorValue(fuelLevel);
            }else if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq",false)) {
                gotClickAction = true;
                int fuelDefault = 300;
                int finalFuelLevel;
                int tempFuelLevel;
                int maxFuel;
                try {
                    // The configured range is parsed again on each reading, with the same cleanup
                    // and reset-to-300 rules as in the constructor, so edits to "obd_mileage" take
                    // effect at once.
                    String fuel = modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_mileage", "300").replace(" ", "").replace(",", "").replace(".", "").replaceAll("\\D","");
                    if (fuel.isEmpty() || Integer.parseInt(fuel) == 0) {
                        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
                        fuel = "300";
                    }

                    maxFuel = Integer.parseInt(fuel);

                } catch (Exception e) {
                    modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
                    maxFuel = fuelDefault;
                }

                if (modulesController.getPreferencesHelper().getUseMiles()) {
                    // The factors convert metres to miles (6.21371192e-4) or to km (.001), rounded
                    // up. For example, 45000 gives 45 km or ceil(27.96) = 28 mi.
                    tempFuelLevel = (int) Math.ceil(fuelLevel * 6.21371192e-4);
                    unit = "Mi";
                } else {
                    tempFuelLevel = (int) Math.ceil(fuelLevel * .001);
                    unit = "Km";
                }
                maxValue = maxFuel;
                // If the reported range exceeds the configured maximum, the gauge maximum is
                // raised to one above the value. For example, with a maximum of 300 and a reading
                // of 320, the maximum becomes 321.
                if(tempFuelLevel>maxFuel){
                    maxValue=tempFuelLevel+1;
                }

                finalFuelLevel = tempFuelLevel;
                sensorInterface.sendSensorValue(finalFuelLevel);

                // Integer percentage of the current maximum. For example, 60 × 100 / 300 = 20,
                // which is below 21, so it is marked not good.
                if (finalFuelLevel * 100 / maxValue < 21) {
                    valueGood = false;
                } else {
                    valueGood = true;
                }
            }
        };

        // Fed by the location service with distance travelled. It only acts while the controller
        // is resumed and only in calculated mode without WonderLINQ.
        fuelRemaining = distance-> {


            if(modulesController!=null&&modulesController.isResumed()){


            calculatedFuelLevel = modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level", false);
            if(!calculatedFuelLevel||modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq",false)){
                return;
            }
            gotClickAction=true;
                int fuelDefault = 300;
                int finalFuelLevel;
                int maxFuel;
                try {
                    String fuel = modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_mileage", "300").replace(" ", "").replace(",", "").replace(".", "").replaceAll("\\D","");
                    if (fuel.isEmpty() || Integer.parseInt(fuel) == 0) {
                        modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
                        fuel = "300";
                    }

                    maxFuel = Integer.parseInt(fuel);

                } catch (Exception e) {
                    modulesController.getPreferencesHelper().getPreferencesProfile().edit().putString("obd_mileage", "300").apply();
                    maxFuel = fuelDefault;
                }
                // "obd_mileage" is used as the full-tank range in whichever unit is shown, so it
                // is not converted.
                maxValue = maxFuel;

            if (modulesController.getPreferencesHelper().getUseMiles()) {
                // Remaining range is the configured maximum minus the distance converted from
                // metres, rounded up. For example, with 300 and 50000 m, miles give ceil(268.93) =
                // 269 and km give 250.
                int tempFuelLevel = (int) Math.ceil(maxValue - distance * 6.21371192e-4);
                finalFuelLevel = tempFuelLevel;
                unit = "Mi";
            } else {
                int tempFuelLevel = (int) Math.ceil(maxValue - distance * .001);
                finalFuelLevel = tempFuelLevel;
                unit = "Km";
            }



                sensorInterface.sendSensorValue(finalFuelLevel);

                // The percentage is taken against the configured range. For example, 60 of 300
                // gives 20, which is marked not good. A distance beyond the range gives a negative
                // value, which is also marked not good.
                if (finalFuelLevel * 100 / maxFuel < 21) {
                    valueGood = false;
                } else {
                    valueGood = true;
                }
            }
        };

    }

    @Override
    public void addInterFaceToService(ModulesController modulesController) {
        // Both sources are registered together, because which one drives the display depends on
        // preferences read at callback time.
        modulesController.getObdServiceManager().addFuelListener(fuelInterface);
        modulesController.getLocationDMD().interfaceAddFuelRemaining(fuelRemaining);
    }

    @Override
    public void removeInterFaceFromService(ModulesController modulesController) {
        modulesController.getObdServiceManager().removeFuelListener(fuelInterface);
        modulesController.getLocationDMD().interfaceRemoveFuelRemaining(fuelRemaining);
    }
}
