/*
 * Tracks per-sensor warning state and fans events out to listeners. Readings from the hub's store
 * arrive through listenerBridge, a MainThreadDispatcher that start() registers, and reach
 * processReading on the main thread. submitReading is a second entry point that first drops
 * repeated pressures. processReading keeps one SensorState per sensor, raises low-pressure (1) and
 * deflation (2) events through notifyAlert, and calls onChanged when visible state moves.
 * flashSensor opens a timed active window and sends event 3.
 */
package com.renvaren.dmdplayground.devices.tpms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.alerts.TpmsWarnings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Top-level TPMS coordinator. Owns runtime sensor state, drives the alert
 * controller, throttles repeated readings, fires the right events to
 * listeners. Holds a TpmsHub for store + registry.
 *
 * Listeners are multicast: several listeners can subscribe.
 */
public final class TpmsManager {

    /**
     * Extra bar above the threshold before a low-pressure warning clears, so a pressure hovering
     * at the threshold does not toggle it.
     */
    private static final double PRESSURE_WARNING_HYSTERESIS = 0.05;
    /**
     * A drop of more than 0.08 bar raises trendCount, capped at 6. A rise of more than 0.06 bar
     * lowers it. A count of 3 or more means alarming.
     */
    private static final int DEFLATION_TREND_HIGH_STREAK = 3;
    private static final int DEFLATION_TREND_MAX = 6;
    private static final double DEFLATION_PRESSURE_DROP_MIN = 0.08;
    private static final double DEFLATION_PRESSURE_RISE_RESET = 0.06;
    private static final long ACTIVITY_TIMEOUT_MILLIS = 8000;

    /**
     * Created lazily by stateFor; lastPressure and lastTemperature hold the previous reading for
     * processReading to compare against.
     */
    public static final class SensorState {
        public boolean hasReading;
        public boolean lowPressure;
        public boolean alarming;
        public int trendCount;
        public double lastPressure;
        public int lastTemperature;
        public long activeUntil;

        /**
         * A standing warning keeps a sensor active with no time limit. Otherwise activeUntil
         * decides, and it stays 0, never active, until flashSensor sets it.
         */
        public boolean isActiveAt(long time) {
            return lowPressure || alarming || time < activeUntil;
        }
    }

    public interface SensorListener {
        void onChanged();

        /**
         * eventType is 1 for low pressure, 2 for deflation and 3 for a flash.
         */
        void onSensorEvent(String sensorId, String sensorName, int eventType, double pressure);
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TpmsWarnings alerts;
    public final TpmsHub hub;

    public AlertManager alertController;

    /**
     * Plain HashMaps with no locking; the store bridge reaches them on the main thread.
     */
    public final Map<String, SensorState> states = new HashMap<>();
    public final Map<String, SensorReading> lastReadings = new LinkedHashMap<>();
    public final Map<String, String> names = new HashMap<>();
    public final Map<String, Long> lastSeen = new HashMap<>();

    public final CopyOnWriteArraySet<SensorListener> listeners = new CopyOnWriteArraySet<>();
    public final TpmsStore store;
    /**
     * Receives store readings only between start() and stop().
     */
    public final TpmsStore.StoreListener listenerBridge = new MainThreadDispatcher(TpmsManager.this);
    public boolean running;
    public TpmsManager(Context context, TpmsHub hub) {
        this.alerts = new TpmsWarnings(context.getApplicationContext());
        this.hub = hub;
        this.store = hub.getStore();
    }

    /**
     * @return runtime sensor state, lazily creating one if this is the first
     *     time we've seen the ID.
     */
    public final SensorState stateFor(String id) {
        SensorState s = states.get(id);
        if (s == null) {
            s = new SensorState();
            states.put(id, s);
        }
        return s;
    }

    /** Adds a listener. Multi-listener safe (multicast). */
    public void addListener(SensorListener l) {
        if (l != null) listeners.add(l);
    }

    /** True if any sensor is warning or still within its active window. */
    public boolean hasActiveSensor() {
        long now = System.currentTimeMillis();
        for (SensorState s : states.values()) {
            if (s.isActiveAt(now)) return true;
        }
        return false;
    }
    /**
     * Main brain for a single reading. Updates the sensor's state, fires
     * low-pressure (1) and deflation (2) alerts and notifies listeners on changes.
     */
    public final void processReading(SensorReading r) {
        SensorState state = stateFor(r.sensorId);

        boolean stateChanged = false;
        boolean firstReading = !state.hasReading;

        int wantThreshold = 0;
        boolean lowPressureEnabled = alerts.isAlarmEnabled(r.sensorId);
        double thresholdBar = alerts.getThresholdBar(r.sensorId);
        // !(thresholdBar > 0) also catches NaN. With the alarm off or no positive threshold, a
        // standing warning is cleared without an event.
        if (!lowPressureEnabled || !(thresholdBar > 0)) {
            if (state.lowPressure) {
                state.lowPressure = false;
                stateChanged = true;
            }
        } else if (!state.lowPressure && r.pressure < thresholdBar) {
            state.lowPressure = true;
            stateChanged = true;
            wantThreshold = 1;
            notifyAlert(r, wantThreshold);
        } else if (state.lowPressure && r.pressure >= thresholdBar + PRESSURE_WARNING_HYSTERESIS) {
            state.lowPressure = false;
            stateChanged = true;
        }

        int wantDeflation = 0;
        boolean deflationEnabled = alerts.isDeflationEnabled(r.sensorId);
        if (!deflationEnabled) {
            if (state.alarming || state.trendCount != 0) {
                state.alarming = false;
                state.trendCount = 0;
                stateChanged = true;
            }
        } else {
            // The first reading has nothing to compare with, and a reading colder than the
            // previous one leaves the count alone. At one temperature, 2.40, 2.30, 2.20, 2.10 drop
            // 0.10 each, so the count goes 1, 2, 3 and the third drop fires event 2. Changes
            // between a 0.06 rise and a 0.08 drop leave the count as it is.
            if (state.hasReading && r.temperature >= state.lastTemperature) {
                double drop = state.lastPressure - r.pressure;
                if (drop > DEFLATION_PRESSURE_DROP_MIN) {
                    if (state.trendCount < DEFLATION_TREND_MAX) state.trendCount++;
                } else if (-drop > DEFLATION_PRESSURE_RISE_RESET) {
                    if (state.trendCount > 0) state.trendCount--;
                }
            }
            // From 3, one qualifying rise clears the alarm; from the cap of 6, four are needed.
            // Clearing sends no event.
            boolean trendAlarming = state.trendCount >= DEFLATION_TREND_HIGH_STREAK;
            if (trendAlarming && !state.alarming) {
                state.alarming = true;
                stateChanged = true;
                wantDeflation = 2;
                notifyAlert(r, wantDeflation);
            } else if (!trendAlarming && state.alarming) {
                state.alarming = false;
                stateChanged = true;
            }
        }

        // The new reading becomes the baseline only after both checks have run against the old
        // one.
        double previousPressure = state.lastPressure;
        boolean previousReadingSeen = !firstReading;
        state.lastPressure = r.pressure;
        state.lastTemperature = r.temperature;
        state.hasReading = true;

        // Without a state change, listeners still hear of each new pressure while a warning
        // stands. A first reading that neither sets nor clears a warning notifies no one.
        if (stateChanged) {
            notifyListeners();
        } else if (state.lowPressure || state.alarming) {
            if (!previousReadingSeen || r.pressure != previousPressure) {
                notifyListeners();
            }
        }
    }

    /**
     * Records a reading, skipping repeats of the same pressure within 2 s,
     * and processes it.
     */
    public void submitReading(SensorReading r) {
        // Readings without an ID are ignored.
        if (r == null || r.sensorId == null) return;

        long now = System.currentTimeMillis();
        SensorReading last = lastReadings.get(r.sensorId);
        Long seenAt = lastSeen.get(r.sensorId);

        // Drop exact-dupe within 2 s window.
        if (last != null
                && last.pressure == r.pressure
                && seenAt != null
                && (now - seenAt) < 2000) {
            return;
        }

        // lastSeen moves only on accepted readings. A sensor repeating 2.30 bar every 1.5 s is
        // accepted at 0 s, dropped at 1.5 s and accepted again at 3 s; a different pressure always
        // passes.
        lastReadings.put(r.sensorId, r);
        lastSeen.put(r.sensorId, now);

        // Names survive forget and clearAll, so knownSensorIds still lists those IDs.
        if (r.name != null) names.put(r.sensorId, r.name);

        // The store bridge calls processReading directly, so its readings skip this duplicate
        // filter.
        processReading(r);
    }

    public final void notifyAlert(SensorReading reading, int eventType) {
        // Here the controller gets onTpms(false); flashSensor passes true.
        AlertManager c = alertController;
        if (c != null) c.onTpms(false);
        // An empty name is treated like null and falls back through displayNameOf.
        String name = (reading.name != null && !reading.name.isEmpty())
                ? reading.name
                : displayNameOf(reading.sensorId);
        for (SensorListener l : listeners) {
            l.onSensorEvent(reading.sensorId, name, eventType, reading.pressure);
        }
    }

    /** Forwards to every registered listener. */
    public final void notifyListeners() {
        for (SensorListener l : listeners) l.onChanged();
    }
    public void refresh() {
        notifyListeners();
    }

    // ---- controls ---------------------------------------------------

    /** Marks the sensor active for a short time and fires a type-3 event to listeners. */
    public void flashSensor(String sensorId) {
        String name = displayNameOf(sensorId);
        // The store is checked before lastReadings. With no reading at all, the sensor's threshold
        // is reported as the pressure.
        SensorReading reading = store.get(sensorId);
        if (reading == null) reading = lastReadings.get(sensorId);
        double pressure = reading != null ? reading.pressure : alerts.getThresholdBar(sensorId);
        stateFor(sensorId).activeUntil = System.currentTimeMillis() + ACTIVITY_TIMEOUT_MILLIS;
        AlertManager c = alertController;
        if (c != null) c.onTpms(true);
        for (SensorListener l : listeners) {
            l.onSensorEvent(sensorId, name, 3, pressure);
        }
        notifyListeners();
        // Runs 50 ms after the window ends, so listeners re-query after isActive has turned false;
        // stop() cancels it.
        mainHandler.postDelayed(this::notifyListeners, ACTIVITY_TIMEOUT_MILLIS + 50);
    }

    /** The first active sensor's id (paired sensors first), or null if none is active. */
    public String currentActiveSensor() {
        long now = System.currentTimeMillis();
        // Paired sensors are checked in registry order before IDs known only from readings or
        // names.
        for (TpmsSensorStore.PairedSensor p : hub.getPairedDevices()) {
            SensorState state = states.get(p.id);
            if (state != null && state.isActiveAt(now)) return p.id;
        }
        for (String id : knownSensorIds()) {
            SensorState state = states.get(id);
            if (state != null && state.isActiveAt(now)) return id;
        }
        return null;
    }

    /** Drops the runtime state (the persistent registry is untouched). */
    public void forget(String sensorId) {
        lastReadings.remove(sensorId);
        lastSeen.remove(sensorId);
        // Listeners are told only if a state existed; names remain.
        if (states.remove(sensorId) != null) notifyListeners();
    }

    /** Sensor ids with a reading or a name (no duplicates). */
    public final java.util.List<String> knownSensorIds() {
        java.util.List<String> out = new java.util.ArrayList<>(lastReadings.keySet());
        for (String id : names.keySet()) if (!out.contains(id)) out.add(id);
        return out;
    }

    /**
     * Cleans up a sensor entirely: clears runtime state and its warnings.
     */
    public void removeSensor(String sensorId) {
        // Unlike forget, last readings and lastSeen stay, and listeners are always told.
        states.remove(sensorId);
        alerts.clearWarnings(sensorId);
        notifyListeners();
    }

    /** Returns the most recent reading seen for a sensor, or null. */
    public SensorReading getReading(String sensorId) {
        return lastReadings.get(sensorId);
    }

    public TpmsWarnings getAlertNotifier() {
        return alerts;
    }

    public boolean isActive(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.isActiveAt(System.currentTimeMillis());
    }

    public boolean isAlarming(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.alarming;
    }

    public boolean isLowPressure(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.lowPressure;
    }
    /**
     * Resolve a sensor's display name: registry label → runtime name → id.
     */
    public final String displayNameOf(String sensorId) {
        // Linear scan of the paired list on each call. A paired sensor with an empty label yields
        // its ID without consulting names.
        for (TpmsSensorStore.PairedSensor p : hub.getPairedDevices()) {
            if (p.id.equals(sensorId)) {
                return (p.label != null && !p.label.isEmpty()) ? p.label : p.id;
            }
        }
        String n = names.get(sensorId);
        return n != null ? n : sensorId;
    }

    public void setDisplayName(String sensorId, String name) {
        if (sensorId == null || name == null) return;
        names.put(sensorId, name);
    }

    public void start() {
        // Repeated start() calls return here instead of registering the bridge again.
        if (running) return;
        running = true;
        store.addListener(listenerBridge);
    }

    public void stop() {
        running = false;
        store.removeListener(listenerBridge);
        // Drops every pending post on mainHandler, including readings MainThreadDispatcher queued
        // there and the pending flash refresh.
        mainHandler.removeCallbacksAndMessages(null);
    }
    public void setAlertController(AlertManager controller) {
        alertController = controller;
    }

    public void reloadSensor(String sensorId) {
        SensorReading reading = store.get(sensorId);
        if (reading == null) reading = lastReadings.get(sensorId);
        if (reading != null) {
            SensorState state = stateFor(sensorId);
            // Seeding the baseline with the reading itself gives a zero drop, so trendCount stays
            // put while threshold and enable settings are applied again.
            state.lastPressure = reading.pressure;
            state.lastTemperature = reading.temperature;
            processReading(reading);
        } else {
            notifyListeners();
        }
    }

    /** Removes a listener. */
    public void removeListener(SensorListener l) {
        if (l != null) listeners.remove(l);
    }
    public void clearAll() {
        // names and the store are left as they are.
        states.clear();
        lastReadings.clear();
        lastSeen.clear();
        notifyListeners();
    }

}
