/*
 * Follows the device light sensor on its own background thread and switches the map between day
 * and night themes. listenLightSensor registers a listener that smooths each lux reading, applies
 * hysteresis between two thresholds, waits for a new state to hold, and enforces a minimum gap
 * between switches before posting the change to the main thread. stopLightSensor unregisters, ends
 * the thread and clears smoothing and pending state, while the applied state and the last switch
 * time carry over to the next listenLightSensor call.
 */
package com.renvaren.dmd2launcher.Map.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.MapInstance;

public class LightSensorSwitcher {
    /**
     * Counted from lastThemeSwitchMs, which starts at 0, so the first switch is never held back by
     * it.
     */
    private static final long MIN_SWITCH_INTERVAL_MS = 10_000L;
    private static final float LUX_LIGHT_THRESHOLD = 24f; // switch to day
    private static final float LUX_DARK_THRESHOLD = 16f;  // switch to night
    private static final float LUX_EMA_ALPHA = 0.2f; // smoothing factor for lux readings
    private static final long STABLE_STATE_MS = 2_000L;
    private final MapInstance mapInstance;
    private SensorManager lightSensorManager;
    private Sensor lightSensor;
    private SensorEventListener lightSensorListener;
    private HandlerThread lightSensorThread;
    private Handler lightSensorHandler;
    private boolean lightSensorDark = false;
    /**
     * NaN means no reading yet, so the next reading seeds the average directly.
     */
    private float lightLuxEma = Float.NaN;
    private long lastThemeSwitchMs = 0L;
    /**
     * Null when no change is waiting; otherwise the state being confirmed since pendingSinceMs.
     */
    private Boolean pendingLightSensorDark = null;
    private long pendingSinceMs = 0L;

    public LightSensorSwitcher(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    public void listenLightSensor() {
        if (!mapInstance.isResumed) return;
        // A non-null listener means listening is already active, so a second call does not start
        // another thread.
        if (lightSensorListener != null) return;

        try {
            lightSensorManager = (SensorManager) mapInstance.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (lightSensorManager == null) return;

            lightSensor = lightSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor == null) {
                Log.v("LightSensor", "No TYPE_LIGHT sensor on this device");
                return;
            }

            lightSensorThread = new HandlerThread("DMD2-LightSensor", Process.THREAD_PRIORITY_BACKGROUND);
            lightSensorThread.start();
            lightSensorHandler = new Handler(lightSensorThread.getLooper());

            // Fresh smoothing and pending state, so readings from an earlier session do not affect
            // the new one.
            lightLuxEma = Float.NaN;
            pendingLightSensorDark = null;
            pendingSinceMs = 0L;
            lightSensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (!mapInstance.isResumed) return;
                    if (event == null || event.values == null || event.values.length == 0) return;

                    float lux = Math.max(0f, event.values[0]);
                    if (Float.isNaN(lightLuxEma)) {
                        lightLuxEma = lux;
                    } else {
                        // Example: an average of 30 lux followed by readings of 0 gives 24, then
                        // 19.2, then 15.36; only the third falls below the dark threshold of 16.
                        lightLuxEma = (LUX_EMA_ALPHA * lux) + ((1f - LUX_EMA_ALPHA) * lightLuxEma);
                    }

                    // Between 16 and 24 lux the current state is kept, so readings hovering near
                    // one threshold do not flip the theme back and forth.
                    boolean desiredDark = lightSensorDark;
                    if (lightSensorDark) {
                        if (lightLuxEma > LUX_LIGHT_THRESHOLD) desiredDark = false;
                    } else {
                        if (lightLuxEma < LUX_DARK_THRESHOLD) desiredDark = true;
                    }

                    if (desiredDark == lightSensorDark) {
                        pendingLightSensorDark = null;
                        pendingSinceMs = 0L;
                        return;
                    }

                    long now = System.currentTimeMillis();
                    // A first or changed desire only starts the stability timer; the switch needs
                    // later readings that agree with it.
                    if (pendingLightSensorDark == null || pendingLightSensorDark != desiredDark) {
                        pendingLightSensorDark = desiredDark;
                        pendingSinceMs = now;
                        return;
                    }

                    if (now - pendingSinceMs < STABLE_STATE_MS) return;
                    // The pending state is kept here, so the switch happens on the first agreeing
                    // reading after the interval has passed.
                    if (now - lastThemeSwitchMs < MIN_SWITCH_INTERVAL_MS) return;

                    lightSensorDark = desiredDark;
                    pendingLightSensorDark = null;
                    pendingSinceMs = 0L;
                    lastThemeSwitchMs = now;
                    // Callbacks run on the sensor thread, so the theme change is posted to the
                    // main thread, where it is dropped if the map has stopped being resumed in the
                    // meantime.
                    mapInstance.getMainThreadHandler().post(() -> {
                        if (!mapInstance.isResumed) return;
                        try { mapInstance.getSourceManager().setLightSensorMode(lightSensorDark); } catch (Throwable t) {
                            Log.v("LightSensor", "Failed to apply light sensor theme: " + t);
                        }
                    });
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) { }
            };

            boolean ok = lightSensorManager.registerListener(
                    lightSensorListener,
                    lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    lightSensorHandler
            );
            // Tear down the thread already started when registration fails.
            if (!ok) {
                Log.v("LightSensor", "registerListener returned false");
                stopLightSensor();
            }
        } catch (Throwable t) {
            Log.v("LightSensor", "listenLightSensor exception: " + t);
            stopLightSensor();
        }
    }

    public void stopLightSensor() {
        try {
            // Every step checks for null, so this can run when nothing was started or after a
            // failed start.
            if (lightSensorManager != null && lightSensorListener != null) {
                lightSensorManager.unregisterListener(lightSensorListener);
            }
        } catch (Exception ignored) { }

        lightSensorListener = null;
        lightSensor = null;
        lightSensorManager = null;

        try {
            if (lightSensorThread != null) {
                // quitSafely lets messages already due be handled before the looper ends.
                lightSensorThread.quitSafely();
            }
        } catch (Throwable ignored) { }

        lightSensorThread = null;
        lightSensorHandler = null;
        pendingLightSensorDark = null;
        pendingSinceMs = 0L;
        lightLuxEma = Float.NaN;
    }

}
