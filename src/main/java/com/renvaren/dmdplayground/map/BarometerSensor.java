/*
 * Reads the device pressure sensor, smooths each sample with an exponential filter, and delivers
 * at most one value every two seconds to a listener on the main thread. start and stop only flip
 * the volatile listening flag and queue registerSensor or unregisterSensor on a shared background
 * thread, or run them inline when there is no sensor. Both methods check listening against
 * registered again, so a stop that lands right after a start undoes it. A failed registration sets
 * a static flag, so isSensorAvailable then reports false and start returns false.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executor;

public final class BarometerSensor implements SensorEventListener {
    /**
     * This is the minimum gap between delivered values. Samples inside the gap still update the
     * filter.
     */
    private static final long MIN_SAMPLE_DELAY_MS = 2_000L;

    public interface PressureListener {
        void onPressure(float pressureHpa);
    }

    public interface StateListener {
        void onState(boolean active);
    }

    public final Executor controlExecutor;
    public final Executor callbackExecutor;
    public final SensorRegistrar sensorRegistrar;
    public final PressureListener pressureListener;
    public final StateListener stateListener;
    public final boolean available;

    public volatile boolean listening;
    public boolean registered;
    /**
     * It stays NaN until the first sample in range arrives, which then seeds the filter directly.
     */
    public float smoothedPressure = Float.NaN;
    public long lastSampleTime;

    /**
     * The flag is static, so a failed registration in any instance affects every instance and
     * isSensorAvailable. Each registration attempt sets or clears it.
     */
    public static volatile boolean registrationFailed;

    public static Handler sBackgroundHandler;

    /**
     * Creates one "Barometer" HandlerThread on first use and shares it with all instances. The
     * static synchronized lock stops two calls from each starting a thread.
     */
    public static synchronized Handler getBackgroundHandler() {
        if (sBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("Barometer");
            thread.start();
            sBackgroundHandler = new Handler(thread.getLooper());
        }
        return sBackgroundHandler;
    }

    public BarometerSensor(Context context,
                           PressureListener pressureListener,
                           StateListener stateListener) {
        SensorManager sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) : null;
        // A background handler is fetched only when a sensor exists, so devices without a
        // barometer never start the thread.
        Handler handler = sensor != null ? getBackgroundHandler() : null;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        this.available = sensor != null;
        this.sensorRegistrar = new SensorRegistrar() {
            @Override
            public boolean register(SensorEventListener listener) {
                return sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
            }

            @Override
            public void unregister(SensorEventListener listener) {
                sensorManager.unregisterListener(listener);
            }
        };
        // With no sensor the handler is null, and commands run at once on the calling thread.
        this.controlExecutor = handler != null ? command -> handler.post(command) : Runnable::run;
        this.callbackExecutor = mainHandler::post;
        this.pressureListener = pressureListener;
        this.stateListener = stateListener;
    }

    public static boolean isSensorAvailable(Context context) {
        if (registrationFailed) {
            return false;
        }
        SensorManager sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public void onPressureSample(float pressureHpa, long timeMs) {
        // Keeps only readings strictly between 100 and 1200 hPa. NaN is dropped as well, because
        // any comparison with NaN is false.
        if (!(pressureHpa > 100f && pressureHpa < 1200f)) {
            return;
        }
        // Uses a smoothing factor of 0.2. For example, a smoothed 1000 hPa and a sample of 1005
        // give 1001.
        smoothedPressure = Float.isNaN(smoothedPressure)
                ? pressureHpa
                : smoothedPressure + 0.2f * (pressureHpa - smoothedPressure);
        // lastSampleTime of 0 means nothing has been delivered since registration, so that sample
        // passes. For example, after a delivery at 10000 ms, a sample at 11500 is filtered but not
        // delivered, and one at 12000 is delivered.
        if (lastSampleTime != 0L && timeMs - lastSampleTime < MIN_SAMPLE_DELAY_MS) {
            return;
        }
        lastSampleTime = timeMs;
        // Copies the value so the posted task delivers this sample's value and not a later one.
        float smoothed = smoothedPressure;
        callbackExecutor.execute(() -> {
            // Checks listening again on the main thread, so a stop between posting and running
            // drops the value.
            if (listening) {
                pressureListener.onPressure(smoothed);
            }
        });
    }

    public boolean start() {
        if (!available) {
            return false;
        }
        // After an earlier failure, start still queues another attempt but returns false. If it is
        // already listening with no failure, it returns true without requeueing.
        boolean registerNow = !registrationFailed;
        if (listening && registerNow) {
            return true;
        }
        listening = true;
        controlExecutor.execute(this::registerSensor);
        return registerNow;
    }

    public void stop() {
        if (!listening) {
            return;
        }
        listening = false;
        controlExecutor.execute(this::unregisterSensor);
    }

    public final void registerSensor() {
        if (!(listening && !registered)) {
            return;
        }
        // Resetting here lets the first sample after each registration through without waiting two
        // seconds.
        lastSampleTime = 0L;
        boolean ok = sensorRegistrar.register(this);
        registered = ok;
        registrationFailed = !ok;
        if (stateListener != null) callbackExecutor.execute(() -> {
            if (listening) {
                stateListener.onState(ok);
            }
        });
    }

    public final void unregisterSensor() {
        // Does nothing if a start ran again before this task, so the sensor stays registered for
        // the new session.
        if (!(registered && !listening)) {
            return;
        }
        registered = false;
        sensorRegistrar.unregister(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of a pressure sensor event is in hPa. Time is taken from elapsedRealtime, so
        // the two-second gap is unaffected by wall clock changes.
        float[] values = event.values;
        if (values != null && values.length != 0) {
            onPressureSample(values[0], SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface SensorRegistrar {
        boolean register(SensorEventListener listener);

        void unregister(SensorEventListener listener);
    }
}
