/*
 * Base type for one dashboard sensor, holding the labels, unit, range, icon and health flag that
 * the subclasses set in their constructors and update from their listener callbacks. A static
 * factory maps the numeric ids 1 to 13 to concrete subclasses, and any other id gives null.
 * getAllObdSensor builds one sensor for each id with no SensorInterface attached. A sensor starts
 * receiving data after addInterFaceToService and stops after removeInterFaceFromService, and the
 * base versions of both do nothing.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

import android.graphics.drawable.Drawable;

import com.renvaren.dmd2launcher.ModulesController;

import java.util.ArrayList;
import java.util.List;

public class ObdSensor {
    protected String shortLabel;
    protected String longLabel;
    protected String unit;
    protected int id;
    protected Drawable icon;
    /**
     * Subclasses set this per reading. SensorFuel sets it to true only in its distance-based
     * modes.
     */
    protected boolean gotClickAction=false;
    protected int maxValue;
    protected int minValue;
    /**
     * Starts true, so a sensor that has not had a reading yet reports a good value.
     */
    protected boolean valueGood=true;

    public ObdSensor() {

    }

    public int getId() {
        return id;
    }

    public String getShortLabel() {
        // Null labels and units come back as an empty string, so callers can show them without a
        // null check.
        return shortLabel!=null?shortLabel:"";
    }

    public String getLongLabel() {
        return longLabel!=null?longLabel:"";
    }

    public String getUnit() {
        return unit!=null?unit:"";
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean gotClickAction() {
        return gotClickAction;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public boolean getValueGood() {
        return valueGood;
    }

    /**
     * The id passed in must match the id that each subclass constructor assigns, for example 4
     * gives SensorFuel, which sets id=4, so a stored id gives back the same sensor type.
     */
    public static ObdSensor getSensorType(ModulesController modulesController, SensorInterface sensorInterface, int id) {
        switch (id){
            case 1: return new SensorCoolant(modulesController,sensorInterface);
            case 2: return new SensorVoltage(modulesController,sensorInterface);
            case 3: return new SensorTBPosition(modulesController,sensorInterface);
            case 4: return new SensorFuel(modulesController,sensorInterface);
            case 5: return new SensorTiming(modulesController,sensorInterface);
            case 6: return new SensorIntakeAirTemp(modulesController,sensorInterface);
            case 7: return new SensorMAF(modulesController,sensorInterface);
            case 8: return new SensorMAP(modulesController,sensorInterface);
            case 9: return new SensorOilTemp(modulesController,sensorInterface);
            case 10:return new SensorAirFuelRatio(modulesController,sensorInterface);
            case 11: return new SensorFuelRate(modulesController,sensorInterface);
            case 12: return new SensorBMWGear(modulesController,sensorInterface);
            case 13: return new SensorBMWAmbientTemp(modulesController,sensorInterface);
            default: return null;
        }
    }

    /**
     * The list is in id order, 1 through 13. Because no SensorInterface is passed, only the fields
     * set in each constructor are ready to read.
     */
    public static List<ObdSensor> getAllObdSensor(ModulesController modulesController){
        List<ObdSensor> sensors = new ArrayList<>();
        sensors.add(getSensorType(modulesController,null,1));
        sensors.add(getSensorType(modulesController,null,2));
        sensors.add(getSensorType(modulesController,null,3));
        sensors.add(getSensorType(modulesController,null,4));
        sensors.add(getSensorType(modulesController,null,5));
        sensors.add(getSensorType(modulesController,null,6));
        sensors.add(getSensorType(modulesController,null,7));
        sensors.add(getSensorType(modulesController,null,8));
        sensors.add(getSensorType(modulesController,null,9));
        sensors.add(getSensorType(modulesController,null,10));
        sensors.add(getSensorType(modulesController,null,11));
        sensors.add(getSensorType(modulesController,null,12));
        sensors.add(getSensorType(modulesController,null,13));
        return sensors;
    }

    /**
     * Subclasses override this pair to register and unregister their own listeners. Calls should
     * be paired with the same ModulesController.
     */
    public void addInterFaceToService(ModulesController modulesController){}
    public void removeInterFaceFromService(ModulesController modulesController){}



}
