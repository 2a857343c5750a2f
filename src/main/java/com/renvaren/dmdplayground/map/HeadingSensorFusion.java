package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

/**
 * Compass heading from the device rotation vector sensor.
 *
 * <p>The sensor axes are remapped to the current display rotation before the azimuth is read.
 * Output is the heading in degrees [0, 360).
 */
public class HeadingSensorFusion {

    /**
     * Remaps for display rotations 90, 180 and 270, in the order getAxisRemap() returns them; each
     * pair is passed as the X and Y arguments of remapCoordinateSystem.
     */
    private static final String TAG = "HeadingSensorFusion";

    // Axis remaps for display rotations 90, 180 and 270; rotation 0 needs none.
    private static final int[] remap90  = {SensorManager.AXIS_Y,  SensorManager.AXIS_MINUS_X};
    private static final int[] remap180 = {SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y};
    private static final int[] remap270 = {SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X};

    private final Context            context;
    private final SensorManager      sensorManager;
    private final DisplayManager     displayManager;
    private final Sensor             rotationSensor;
    private HandlerThread            sensorThread;
    private Handler                  sensorHandler;
    /**
     * Display whose rotation drives the sensor axis remap. Resolved lazily on the first rotation update.
     */
    private Display display;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent event)              { updateHeading(event); }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy)   {}
    };

    /**
     * Scratch buffers reused on every event. Only updateHeading touches them, and it runs only on
     * the sensor thread.
     */
    private final float[] rotationMatrix     = new float[9];
    private final float[] orientationAngles  = new float[3];
    private final float[] remappedMatrix     = new float[9];
    /**
     * Written on whichever thread calls updateDisplayRotation and read on the sensor thread, hence
     * volatile.
     */
    private volatile int  displayRotation    = Surface.ROTATION_0;

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId)   {}
        @Override public void onDisplayRemoved(int displayId) {}
        @Override public void onDisplayChanged(int displayId) {
            // Only track the display the heading remap resolves against; ignore other displays.
            if (display == null || display.getDisplayId() == displayId) {
                updateDisplayRotation();
            }
        }
    };

    /**
     * Written on the sensor thread and read by callers of getHeading(). It is NaN until the first
     * event and again after stop().
     */
    private volatile float   heading = Float.NaN;
    private          boolean started = false;
    /** Guards writes of heading against the clearing in stop(). */
    private final Object     headingLock = new Object();

    /**
     * @param context any context (application context used internally)
     */
    public HeadingSensorFusion(Context context) {
        // The application context is kept so this object holds no reference to a shorter-lived
        // context.
        this.context        = context.getApplicationContext();
        this.sensorManager  = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        this.displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);

        // Prefer ROTATION_VECTOR, then GEOMAGNETIC_ROTATION_VECTOR. GAME_ROTATION_VECTOR
        // has no magnetic reference, so its heading may start from an arbitrary direction.
        Sensor chosen = null;
        if (sensorManager != null) {
            chosen = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (chosen == null) {
                chosen = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                if (chosen != null) {
                    Log.d(TAG, "ROTATION_VECTOR unavailable, falling back to GEOMAGNETIC_ROTATION_VECTOR");
                }
            }
            if (chosen == null) {
                chosen = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
                if (chosen != null) {
                    Log.w(TAG, "Only GAME_ROTATION_VECTOR available — compass ring may show arbitrary reference");
                }
            }
        }
        this.rotationSensor = chosen;

        if (rotationSensor == null) {
            Log.w(TAG, "No rotation sensor available — heading fusion disabled");
        }
    }

    /** @return the display the heading remap resolves against, or null when it can't be resolved */
    private Display resolveRemapDisplay() {
        if (displayManager == null) return null;
        try {
            Display base = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (base == null) return null;
            // Any RuntimeException while resolving returns null instead of failing start8().
            DisplayManager dm = context.createDisplayContext(base).getSystemService(DisplayManager.class);
            return dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "No display context for the heading remap: " + e.getMessage());
            return null;
        }
    }

    /** @return {@code true} when a rotation sensor was found */
    public boolean isSensorAvailable() {
        return rotationSensor != null;
    }

    /** @return {@code true} between start8() and stop() */
    public boolean isRunning() {
        return started;
    }

    /**
     * @return heading in degrees [0, 360), or {@link Float#NaN} when the sensor
     *         hasn't delivered a reading yet
     */
    public float getHeading() {
        return heading;
    }

    /** Starts the sensor on a dedicated thread. Safe no-op when no rotation sensor is available */
    public void start8() {
        // Repeated calls do nothing. Without a sensor, started stays false.
        if (started || rotationSensor == null) return;

        sensorThread = new HandlerThread("HeadingSensorFusion");
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());

        // Track display rotation changes on the sensor thread.
        if (displayManager != null) {
            displayManager.registerDisplayListener(displayListener, sensorHandler);
        }
        updateDisplayRotation();
        // The direct call sets displayRotation before the first sensor event. The posted call
        // reads it again on the sensor thread once the display listener is registered.
        sensorHandler.post(this::updateDisplayRotation);

        sensorManager.registerListener(sensorListener, rotationSensor,
                SensorManager.SENSOR_DELAY_GAME, sensorHandler);
        started = true;
        Log.d(TAG, "Heading sensor started");
    }

    /** Stops the sensor and releases its thread. Safe to call repeatedly */
    public void stop() {
        if (!started) return;
        sensorManager.unregisterListener(sensorListener);
        if (displayManager != null) displayManager.unregisterDisplayListener(displayListener);
        synchronized (headingLock) {
            if (sensorThread != null) {
                // Listeners are unregistered first, so no new events are posted. quitSafely lets
                // messages already queued finish; they no longer write heading.
                sensorThread.quitSafely();
                sensorThread  = null;
                sensorHandler = null;
            }
            // Cleared so that after a restart, getHeading() returns NaN until a fresh reading arrives.
            heading = Float.NaN;
        }
        started = false;
        Log.d(TAG, "Heading sensor stopped");
    }

    /** Alias for stop() */
    public void release() {
        stop();
    }

    // ------------------------------------------------------------------
    //  Internal
    // ------------------------------------------------------------------

    private int[] getAxisRemap() {
        switch (displayRotation) {
            case Surface.ROTATION_90:  return remap90;
            case Surface.ROTATION_180: return remap180;
            case Surface.ROTATION_270: return remap270;
            // ROTATION_0 and any other value leave the sensor axes as they are.
            default:                   return null;
        }
    }

    private void updateHeading(SensorEvent event) {
        // Only events from the sensor chosen in the constructor are turned into a heading.
        if (event.sensor != rotationSensor) return;

        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

        int[] axes = getAxisRemap();
        if (axes != null) {
            SensorManager.remapCoordinateSystem(rotationMatrix, axes[0], axes[1], remappedMatrix);
            // The remapped result is copied back so getOrientation always reads rotationMatrix,
            // whether or not a remap applied. remapCoordinateSystem needs separate input and
            // output arrays.
            System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, 9);
        }

        // Worked example: an azimuth of -PI/2 gives -90 degrees, and (-90 + 360) % 360 = 270;
        // +PI/2 stays at 90.
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        // orientationAngles[0] is azimuth in radians, [-PI, +PI]. Normalize to [0, 360).
        float newHeading = ((float) Math.toDegrees(orientationAngles[0]) + 360f) % 360f;
        synchronized (headingLock) {
            if (Thread.currentThread() == sensorThread) heading = newHeading;
        }
    }

    private void updateDisplayRotation() {
        if (display == null) {
            display = resolveRemapDisplay();
            // With no display, displayRotation keeps its last value (ROTATION_0 at first), and the
            // next call tries again.
            if (display == null) return;
        }
        displayRotation = display.getRotation();
    }
}
