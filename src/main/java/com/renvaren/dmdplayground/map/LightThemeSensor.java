package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.SolarCalculator;

import java.util.List;
import java.util.TimeZone;

/**
 * Monitors ambient light and notifies when the theme should switch
 * between light and dark. Uses hysteresis (different lux thresholds
 * for switching to dark vs light) and a 3-second debounce timer.
 *
 * <p>While dark, the theme is kept dark as long as the sun is down,
 * whatever the light level.
 */
public class LightThemeSensor implements SensorEventListener {
    private static final String TAG = "MapLightSensor";

    /**
     * The 8 lux gap between the thresholds is the hysteresis: at 20 lux the theme stays whichever
     * it already is.
     */
    private static final float LUX_TO_DARK = 16f;
    private static final float LUX_TO_LIGHT = 24f;

    /**
     * A change must be asked for continuously for this long before it applies.
     */
    private static final long DEBOUNCE_MS = 3000;

    public interface ThemeListener {
        void onThemeChanged(boolean isDark);
    }

    public final Context context;
    public final SensorManager sensorManager;
    public final Sensor lightSensor;
    public final Handler mainHandler;

    public boolean running = false;
    public boolean isDark;
    public ThemeListener themeListener;

    // Debounce state
    public Handler sensorHandler;
    public HandlerThread sensorThread;
    /**
     * Null means no change is pending; otherwise this holds the direction waiting out the
     * debounce.
     */
    public Boolean pendingDark = null;
    public long lastChangeMillis = 0;

    // Last lux seen by onSensorChanged, logged when a debounced change commits.
    public float lastLux = 0;

    // Sun-position result, recomputed at most once a minute.
    public long lastSunCheckMillis = 0;
    public boolean cachedNight = false;

    public final Runnable commitRunnable = () -> commitPendingChange();

    /**
     * Whether the theme should be dark. While dark it stays dark below
     * {@link #LUX_TO_LIGHT} or while isNight is true; while light it
     * turns dark below {@link #LUX_TO_DARK}.
     */
    public static boolean shouldBeDark(boolean currentDark, float lux, boolean isNight) {
        // isNight only holds the theme dark. While light, night alone never turns it dark.
        if (currentDark) return isNight || lux < LUX_TO_LIGHT;
        return lux < LUX_TO_DARK;
    }

    public LightThemeSensor(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
        mainHandler = new Handler(Looper.getMainLooper());
        // Start in light mode.
        isDark = false;

        if (lightSensor == null) {
            Log.w(TAG, "Light sensor not available on this device");
        }
    }

    /**
     * Seed the initial dark-mode state without firing the theme-changed
     * callback. Ignored while the sensor is running.
     */
    public void setInitialDark(boolean isDark) {
        // While running, isDark is changed only by the sensor callbacks.
        if (!running) {
            this.isDark = isDark;
        }
    }

    public void setThemeListener(ThemeListener listener) {
        this.themeListener = listener;
    }

    public synchronized void start() {
        // Does nothing when already running or when the device has no light sensor.
        if (running || lightSensor == null) return;

        // Sensor callbacks and the debounce timer run on this thread. Only the theme callback is
        // posted to the main thread.
        sensorThread = new HandlerThread("MapLightSensor");
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());

        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL, sensorHandler);
        running = true;
        Log.d(TAG, "Light sensor started");
    }

    public synchronized void stop() {
        if (!running) return;

        sensorManager.unregisterListener(this);
        // The timer is removed before the thread quits, and pendingDark is cleared, so a restart
        // begins with no change pending.
        if (sensorHandler != null) sensorHandler.removeCallbacks(commitRunnable);
        if (sensorThread != null) {
            sensorThread.quitSafely();
            sensorThread = null;
            sensorHandler = null;
        }
        pendingDark = null;
        running = false;
        Log.d(TAG, "Light sensor stopped");
    }

    public void shutdown() {
        stop();
    }

    public boolean isActive() {
        return running;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (!running || event.sensor.getType() != Sensor.TYPE_LIGHT) return;

        float lux = event.values[0];
        // The sun check only matters while dark; it is cached for a minute.
        boolean isNight = isDark && isNight();
        boolean wantsDark = shouldBeDark(isDark, lux, isNight);
        lastLux = lux;

        if (wantsDark == isDark) {
            // No change requested — cancel any pending opposite change
            pendingDark = null;
            if (sensorHandler != null) sensorHandler.removeCallbacks(commitRunnable);
            return;
        }

        // Check if we already have a pending change in this direction
        if (pendingDark != null && pendingDark == wantsDark) {
            // A matching event 3 s or more after the change began commits it directly, without
            // waiting for the timer.
            long elapsed = System.currentTimeMillis() - lastChangeMillis;
            if (elapsed >= DEBOUNCE_MS) {
                applyTheme(wantsDark, lux);
            }
            // Otherwise keep waiting
            return;
        }

        // New change in a different direction — start debounce timer
        pendingDark = wantsDark;
        lastChangeMillis = System.currentTimeMillis();
        // The timer restarts here, so commitRunnable fires 3 s after a direction change even if no
        // further events arrive.
        Handler h = sensorHandler;
        if (h != null) {
            h.removeCallbacks(commitRunnable);
            h.postDelayed(commitRunnable, DEBOUNCE_MS);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public final synchronized void commitPendingChange() {
        // Does nothing once stopped, when no change is pending, or when the change began less than
        // 3 s ago.
        if (!running || pendingDark == null) return;
        long elapsed = System.currentTimeMillis() - lastChangeMillis;
        if (elapsed < DEBOUNCE_MS) return;

        // Re-check the sun here, since no new lux events may have
        // arrived while we were waiting.
        if (isDark && !pendingDark) {
            // we're going to turn light — but is the sun up yet?
            boolean isNight = isNight();
            if (isNight) {
                // still night, stay dark; drop the pending change
                pendingDark = null;
                return;
            }
        }

        // Logs lastLux, which may be newer than the reading that started the change.
        applyTheme(pendingDark, lastLux);
    }

    public final void applyTheme(boolean dark, float luxAtCommit) {
        isDark = dark;
        pendingDark = null;
        if (sensorHandler != null) sensorHandler.removeCallbacks(commitRunnable);
        Log.d(TAG, "Theme switch: " + (isDark ? "dark" : "light") + " (lux=" + luxAtCommit + ")");

        if (themeListener != null) {
            // dark is captured here, so the listener gets this commit's value even if isDark
            // changes before the post runs. The listener always runs on the main thread.
            mainHandler.post(() -> themeListener.onThemeChanged(dark));
        }
    }

    /**
     * Whether the sun is down, cached for one minute. The position comes
     * from (in order):
     *
     * <ol>
     *   <li>The newest last-known location of any provider, stored if found</li>
     *   <li>The previously stored location (kept across restarts)</li>
     *   <li>The time zone's longitude at latitude 45°</li>
     * </ol>
     *
     * Never throws.
     */
    public final boolean isNight() {
        long now = System.currentTimeMillis();
        // 0 means never checked, so the first call always computes.
        if (lastSunCheckMillis != 0
                && (now - lastSunCheckMillis) < 60 * 1000) {
            return cachedNight;
        }
        lastSunCheckMillis = now;

        try {
            Location loc = findLastLocation();

            double lat;
            double lon;
            SharedPreferences locPrefs =
                    context.getSharedPreferences("sun_times",
                            Context.MODE_PRIVATE);
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
                // Stored so that a later start without any fix can reuse this position.
                locPrefs.edit()
                        .putFloat("last_lat", (float) lat)
                        .putFloat("last_lon", (float) lon)
                        .apply();
            } else if (locPrefs.contains("last_lat")
                    && locPrefs.contains("last_lon")) {
                lat = locPrefs.getFloat("last_lat", 0f);
                lon = locPrefs.getFloat("last_lon", 0f);
            } else {
                // Cold start, no fix — derive from the device's
                // timezone instead of Greenwich.
                TimeZone tz = TimeZone.getDefault();
                lon = SolarCalculator.getZoneLongitude(tz);
                // Latitude is fixed at 45; only the longitude comes from the time zone.
                lat = 45.0;
            }

            cachedNight =
                    SolarCalculator.isNightAt(lat, lon, now);
        } catch (Throwable t) {
            // If the sun check ever crashes, fail open — treat it as
            // "not night" so we don't wedge the theme into one state.
            Log.w(TAG, "Sun check failed, night lock off: " + t);
            cachedNight = false;
        }
        return cachedNight;
    }

    public final Location findLastLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        // false includes disabled providers, whose last fix may still be the newest.
        List<String> providers = lm.getProviders(false);
        for (String provider : providers) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l == null) continue;
                // The newest fix by timestamp wins, whatever its accuracy.
                if (best == null || l.getTime() > best.getTime()) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Missing permission or provider off — skip this provider.
            }
        }
        return best;
    }
}
