/*
 * Switches the map between dark and light mode based on ambient light. Sensor callbacks only
 * classify each reading into currentSensorDark, with a gap between the two thresholds, and stamp
 * when that state flips. A main-looper timer, first after 3 s and then every 1 s, decides whether
 * to commit a flip to isDark; a commit is saved through the preferences helper and pushed to the
 * map instance. startListening restores the last mode and times from preferences, and
 * stopListening cancels the timer and unregisters the sensor.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.Roadbook.Roadbook;

public class LightSensorListener implements SensorEventListener {

    private final ModulesController modulesController;
    private final SensorManager mySensorManager;
    private final Sensor lightSensor;

    private Handler clockHandler;
    private Runnable clockTimer;
    /**
     * Times when the sensor state last flipped to dark or to light, or when a switch was last
     * committed; the timer compares both against the current time.
     */
    private long lastDarkTimer;
    private long lastLightTimer;

    private long startListeningTime=0;

    /**
     * isDark is the mode applied to the map; currentSensorDark is what the latest reading
     * suggests.
     */
    private boolean isDark=false;
    private boolean currentSensorDark =false;
    private boolean gotSensorValue=false;
    private long LastUpdate = 0;
    private float lastValue=0;


    public LightSensorListener(ModulesController modulesController){
        this.mySensorManager = (SensorManager) modulesController.getActivity().getSystemService(Context.SENSOR_SERVICE);
        this.lightSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        this.modulesController=modulesController;
    }


    public void startListening(){
        // A null handler marks the listener as stopped, so repeated calls do not register twice.
        if (clockHandler==null){
            gotSensorValue=false;
            // Mode 0 means dark, matching setLastLightMode(0) when a switch to dark is committed.
            isDark=modulesController.getPreferencesHelper().getLastLightMode() == 0;
            currentSensorDark =isDark;
            modulesController.getMap().getMapInstance().setIsLightSensorDark(isDark);
            // Adding 3000 pushes the restored times later. A switch to dark then needs 6 + 3 = 9 s
            // since the saved light-mode time.
            lastDarkTimer = modulesController.getPreferencesHelper().getLastDarkModeTime() + 3000;
            lastLightTimer = modulesController.getPreferencesHelper().getLastLightModeTime() + 3000;
            startListeningTime = System.currentTimeMillis();


            // With no light sensor, nothing is registered, isRunning stays false and the restored
            // mode stays applied.
            if (lightSensor != null) {
                clockHandler = new Handler(Looper.getMainLooper());
                clockTimer = this::threeSecondsActions;
                mySensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                clockHandler.postDelayed(clockTimer, 3000);
            }
        }

    }

    public void stopListening(){
        if (clockHandler!=null){
            if (clockTimer!=null){
                clockHandler.removeCallbacks(clockTimer);
                clockHandler=null;
                clockTimer=null;
            }
        }
        if (lightSensor != null) {
            mySensorManager.unregisterListener(this);
        }
    }

    public boolean isRunning(){
        return clockHandler!=null && clockTimer != null;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            gotSensorValue=true;
            lastValue=sensorEvent.values[0];
            LastUpdate = System.currentTimeMillis();
            // Readings between 25 and 180 leave the state unchanged. Example: 100 after a dark
            // reading stays dark.
            if (sensorEvent.values[0] < 25){
                //DARK
                if (!currentSensorDark){
                    lastDarkTimer =System.currentTimeMillis();
                }
                currentSensorDark =true;
            }
            else if (sensorEvent.values[0] > 180){
                //LIGHT
                if (currentSensorDark){
                    lastLightTimer=System.currentTimeMillis();
                }
                currentSensorDark =false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }


    private void threeSecondsActions(){
        // No switch happens in the first 5 s after starting, while the roadbook is locked, or
        // before any reading arrives.
        if (System.currentTimeMillis()-startListeningTime>5000&&!Roadbook.ROADBOOK_LOCKED&&gotSensorValue){
            if (!isDark&&currentSensorDark){

                // Dark must have held for more than 2 s, and the last light stamp must be over 6 s
                // old, to stop rapid toggling.
                if (System.currentTimeMillis()-lastDarkTimer>2000 && System.currentTimeMillis()-lastLightTimer>6000){
                    // Skipped while any dialog is shown; the next tick checks again.
                    if (modulesController.getDialogsView().getChildCount()<1){
                        modulesController.getPreferencesHelper().setLastDarkModeTime(System.currentTimeMillis());
                        modulesController.getPreferencesHelper().setLastLightMode(0);
                        lastDarkTimer =System.currentTimeMillis();
                        isDark=true;
                        modulesController.getMap().getMapInstance().setIsLightSensorDark(isDark);
                    }
                }
            }
            else if (isDark&&!currentSensorDark){

                if (System.currentTimeMillis()-lastLightTimer>2000 && System.currentTimeMillis()-lastDarkTimer>6000){
                    if (modulesController.getDialogsView().getChildCount()<1){
                        modulesController.getPreferencesHelper().setLastLightModeTime(System.currentTimeMillis());
                        modulesController.getPreferencesHelper().setLastLightMode(1);
                        lastLightTimer=System.currentTimeMillis();
                        isDark=false;
                        modulesController.getMap().getMapInstance().setIsLightSensorDark(isDark);
                    }
                }
            }
        }

        if (clockHandler!=null&&clockTimer!=null){
            // Re-evaluate the last reading when the sensor has not reported for a while
            if (System.currentTimeMillis()-LastUpdate>3000){
                if (lastValue<25){
                    if (!currentSensorDark){
                        lastDarkTimer =System.currentTimeMillis();
                    }
                    currentSensorDark =true;
                }
                else if (lastValue>180){
                    if (currentSensorDark){
                        lastLightTimer=System.currentTimeMillis();
                    }
                    currentSensorDark =false;
                }
            }

            // Reschedules itself every second until stopListening removes the callback.
            clockHandler.postDelayed(clockTimer, 1000);

        }
    }

}
