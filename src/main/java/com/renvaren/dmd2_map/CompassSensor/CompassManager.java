/*
 * Turns accelerometer and magnetometer readings into a smoothed heading in degrees and pushes it
 * to registered listeners. StartSensorListen builds a filter, two sensor listeners and a dedicated
 * handler thread, and registers both listeners on that thread. The accelerometer callback only
 * stores the latest gravity values. The magnetometer callback does all the work: it combines those
 * stored values with its own reading, smooths the angle, corrects it for declination when a fresh
 * location is known, and notifies listeners. stopSensorListen unregisters both listeners and ends
 * the thread. azimuth and sensorPresent are written on the sensor thread and read through the
 * getters from other threads.
 */
package com.renvaren.dmd2_map.CompassSensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2_utils.Filters.AngleLowPassFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompassManager {
    private final MapInstance mapInstance;

    /**
     * Created on the first addListener call. It is copy-on-write, so the sensor thread can iterate
     * it while other threads add or remove listeners.
     */
    private List<CompassInterface> listeners;

    private HandlerThread mSensorThread;
    private Handler mSensorHandler;

    private AngleLowPassFilter compassFilter;

    private SensorEventListener sensorAccelerometer;
    private SensorEventListener sensorMagneticField;


    /**
     * Holds the values array of the latest accelerometer event by reference. It starts as zeros
     * until the first event arrives.
     */
    private float[] floatGravity = new float[3];
    private float[] floatGeoMagnetic = new float[3];
    private final float[] floatOrientation = new float[3];
    /**
     * A 3x3 rotation matrix reused for every reading and remapped in place before the orientation
     * is read from it.
     */
    private final float[] floatRotationMatrix = new float[9];
    /**
     * Filled by getRotationMatrix along with the rotation matrix; the shown code never reads it.
     */
    private final float[] inclinationMatrix = new float[16];

    /**
     * Last published heading in degrees, always in [0, 360).
     */
    private float azimuth = 0;
    /**
     * Set to true only after the first successful heading computation and never reset.
     */
    private boolean sensorPresent = false;
    private boolean isRunning = false;
    private SensorManager sensorManager;


    public CompassManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public boolean isSensorPresent() {
        return sensorPresent;
    }

    public boolean isSensorRunning() {
        return isRunning;
    }

    public void addListener(CompassInterface compassInterface){
       if(listeners == null) {
           listeners = new CopyOnWriteArrayList<>();
       }
       // A listener that is already registered is ignored, so each one is notified once per
       // reading.
       if(!listeners.contains(compassInterface)) {
           listeners.add(compassInterface);
       }
    }

    public void removeListener(CompassInterface compassInterface){
        if(listeners != null) {
            listeners.remove(compassInterface);
        }
    }

    public void StartSensorListen(Context context) {
        isRunning = true;
        // The filter is kept across stop and start, so its smoothing history carries over into the
        // next session.
        if (compassFilter == null) {
            compassFilter = new AngleLowPassFilter();
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensorAccelerometerValue = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor sensorMagneticFieldValue = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorAccelerometer = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    floatGravity = event.values;
                }
            }
        };

        sensorMagneticField = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    floatGeoMagnetic = event.values;

                    if (floatGravity != null) {
                        // Returns false when no rotation can be derived from the two readings. In
                        // that case this reading changes nothing and no listener is called.
                        boolean success = SensorManager.getRotationMatrix(floatRotationMatrix, inclinationMatrix,
                                floatGravity, floatGeoMagnetic);
                        if (success) {
                            // Remaps the axes so the new Y axis is the device's Z axis. The
                            // azimuth then follows the device's Z axis instead of its Y axis,
                            // which suits a device held upright.
                            SensorManager.remapCoordinateSystem(floatRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                                    floatRotationMatrix);

                            SensorManager.getOrientation(floatRotationMatrix, floatOrientation);
                            // floatOrientation[0] is the azimuth in radians. The filter smooths
                            // the radians, and only its average is converted to degrees.
                            compassFilter.add(floatOrientation[0]);
                            float currentCompassAzimuth = (float) Math.toDegrees(compassFilter.average());

                            // Declination converts a magnetic heading to true north. It is applied
                            // only when a location exists that did not come from the
                            // "last_location" provider. For example, -10° plus 3° declination
                            // gives -7°.
                            if (mapInstance.location != null && !mapInstance.location.getProvider().equals("last_location")) {
                                GeomagneticField geoField = new GeomagneticField((float) mapInstance.location.getLatitude(),
                                        (float) mapInstance.location.getLongitude(),
                                        (float) mapInstance.location.getAltitude(), System.currentTimeMillis());
                                currentCompassAzimuth += geoField.getDeclination();
                            }
                            // Wraps the result into [0, 360). The example above gives (-7 + 360) %
                            // 360 = 353, and 365 wraps to 5.
                            azimuth = (currentCompassAzimuth + 360) % 360;
                            sensorPresent = true;
                            if(listeners != null){
                                for(CompassInterface cp:listeners){
                                    if(cp != null){
                                        cp.setAzimuth(azimuth);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        // The second argument is the thread priority.
        mSensorThread = new HandlerThread("Sensor thread", 5);
        mSensorThread.start();
        // Blocks until looper is prepared, which is fairly quick
        mSensorHandler = new Handler(mSensorThread.getLooper());

        // Passing the handler makes both callbacks run on the sensor thread, so listeners receive
        // setAzimuth off the main thread.
        sensorManager.registerListener(sensorAccelerometer, sensorAccelerometerValue, SensorManager.SENSOR_DELAY_NORMAL, mSensorHandler);
        sensorManager.registerListener(sensorMagneticField, sensorMagneticFieldValue, SensorManager.SENSOR_DELAY_NORMAL, mSensorHandler);
    }

    public void stopSensorListen() {
        isRunning = false;
        // Each listener is unregistered in its own try block, so a failure on the first still lets
        // the second be removed.
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorAccelerometer);
            }
        } catch (Exception e) {
            Log.v("DMD2", "Exception: " + e.toString());
        }
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorMagneticField);
            }
        } catch (Exception e) {
            Log.v("DMD2", "Exception: " + e.toString());
        }
        if (mSensorHandler != null) {
            // This removes only queued messages whose what value is 0.
            mSensorHandler.removeMessages(0);
        }
        if (mSensorThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            mSensorThread.quitSafely();
        }
    }
}
