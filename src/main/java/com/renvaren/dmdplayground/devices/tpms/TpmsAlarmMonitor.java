package com.renvaren.dmdplayground.devices.tpms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.alerts.TpmsWarningSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Watches incoming TPMS readings against the per-wheel low-pressure
 * threshold and the per-wheel enable flags, and raises an alert when:
 *
 *  - a wheel starts reporting below its threshold, OR
 *  - the deflation detector sees a sustained pressure drop, OR
 *  - the user taps 'Test alarm' on a wheel.
 *
 * The monitor de-duplicates: once a wheel has fired its low-pressure alarm
 * it stays in 'low' state until pressure recovers to at least
 * (threshold + {@link #REARM_MARGIN_BAR}), so a sensor chattering near the
 * threshold doesn't fire again on every reading.
 *
 * UI listens via Listener.
 *
 * Audio + flashing live in {@link com.renvaren.dmdplayground.alerts.AlertManager};
 * the monitor only owns the threshold-crossing logic and the per-wheel
 * latch.
 */
public final class TpmsAlarmMonitor {

    /** Hysteresis: a wheel needs to rise this many bars above threshold
     *  before we'll consider it 'recovered' and allow a fresh alarm. */
    private static final double REARM_MARGIN_BAR = 0.05;

    /**
     * Reason the alarm fired. {@link #TYPE_LOW_PRESSURE} is the absolute
     * under-pressure alert (below the user's threshold); {@link #TYPE_DEFLATION}
     * is the relative drop detector that can fire while the wheel is still
     * above the absolute threshold. Both alarms on the same wheel are
     * reported separately.
     */
    public static final int TYPE_LOW_PRESSURE = 1;
    public static final int TYPE_DEFLATION = 2;
    /** User-fired test alarm. */
    public static final int TYPE_TEST = 3;

    // Deflation detector: compares each reading with the previous one.
    //  - a drop larger than DEFLATION_DROP_BAR walks the counter up;
    //  - a rise larger than DEFLATION_RISE_BAR walks the counter down;
    //  - steps are only counted while the temperature did not fall, since
    //    a pressure drop together with falling temperature can be thermal.
    // The alarm latches once the counter reaches DEFLATION_LATCH_COUNT.
    private static final int DEFLATION_COUNTER_CAP = 6;
    /**
     * Worked example: readings of 2.40, 2.30, 2.20 and 2.10 bar at a steady temperature are three
     * drops of 0.10 bar. The counter goes 0→3, and the deflation alarm fires on the fourth
     * reading.
     */
    private static final double DEFLATION_DROP_BAR = 0.08;
    /**
     * The cap is 6. A wheel that dropped six or more times needs four rises above 0.06 bar (6→2)
     * before the counter falls below the latch count and the deflation alarm clears.
     */
    private static final int DEFLATION_LATCH_COUNT = 3;
    private static final double DEFLATION_RISE_BAR = 0.06;

    public interface Listener {
        /** A wheel's alarm/test state changed — UI should refresh header etc. */
        void onAlarmStateChanged();
        /**
         * A *new* alarm has fired.
         *
         * @param sensorId the offending sensor
         * @param label user-friendly label (sensor.label, paired label or sensor.id)
         * @param type {@link #TYPE_LOW_PRESSURE}, {@link #TYPE_DEFLATION} or {@link #TYPE_TEST}
         * @param pressureBar the pressure that tripped the alarm
         */
        void onAlarmRaised(String sensorId, String label, int type, double pressureBar);
    }

    /**
     * Every state change and listener callback runs on the main looper. states, external and the
     * other maps are plain, unsynchronized maps.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TpmsWarningSettings settings;
    private final TpmsClient client;
    private final TpmsRepository repository;
    /**
     * With copy-on-write, a listener may add or remove listeners inside a callback without
     * breaking the loop. Adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /** May be null; then only the listeners are notified. */
    private AlertManager alertManager;

    /**
     * Keyed by sensor id. stateFor() creates entries lazily, for repository sensors, external
     * sensors and test alarms alike.
     */
    private final Map<String, SensorState> states = new HashMap<>();
    /** External sensors tracked separately from TpmsRepository. */
    private final Map<String, TpmsSensor> external = new LinkedHashMap<>();
    private final Map<String, String> externalLabels = new HashMap<>();
    /**
     * Throttle for {@link #onExternalReading(TpmsSensor)}: wall-clock time of
     * the last evaluation for each external sensor. A reading with an
     * unchanged pressure is only re-evaluated after EXTERNAL_REPEAT_MS.
     */
    private final Map<String, Long> externalEvaluatedMs = new HashMap<>();
    /**
     * Example: the same 2.10 bar value arriving at 0, 500 and 1900 ms is evaluated only once. At
     * 2000 ms it is evaluated again.
     */
    private static final long EXTERNAL_REPEAT_MS = 2_000;

    /** How long a test alarm stays active. */
    private static final long TEST_ALARM_VISIBLE_MS = 8_000;

    private boolean started;

    private final TpmsRepository.Listener repoListener = new TpmsRepository.Listener() {
        @Override
        public void onSensorUpdated(TpmsSensor sensor) {
            if (sensor == null) return;
            // Evaluate immediately when already on the main thread,
            // otherwise hand the evaluation over to it.
            Looper mainLooper = Looper.getMainLooper();
            // Readings are evaluated inline on the main thread; other threads post them to it, so
            // evaluate() only ever runs on the main looper.
            if (Looper.myLooper() == mainLooper) {
                evaluate(sensor);
            } else {
                mainHandler.post(() -> evaluate(sensor));
            }
        }
    };

    public TpmsAlarmMonitor(Context context, TpmsClient client) {
        // The application context is kept, so the settings hold no reference to a shorter-lived
        // context such as an activity.
        this.settings = new TpmsWarningSettings(context.getApplicationContext());
        this.client = client;
        this.repository = client.getRepository();
    }

    /**
     * Wire an {@link AlertManager} so the monitor can drive the audible
     * chime + DMD flash. Pass null to detach.
     */
    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }

    public TpmsWarningSettings getSettings() { return settings; }

    public void addListener(Listener l) { if (l != null) listeners.add(l); }
    public void removeListener(Listener l) { if (l != null) listeners.remove(l); }

    public void start() {
        // Repeated start() calls register the repository listener only once. shutdown() clears the
        // flag, so start() works again.
        if (started) return;
        started = true;
        repository.addListener(repoListener);
    }

    public void shutdown() {
        started = false;
        repository.removeListener(repoListener);
        // A null token removes every pending post: queued evaluations and the delayed refresh
        // scheduled by fireTestAlarm().
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isAlarmActive(String sensorId) {
        SensorState s = states.get(sensorId);
        // The test window is checked against the clock at call time. This turns false once
        // testUntilMs passes, without any state change.
        return s != null && s.isActive(System.currentTimeMillis());
    }

    /** True if this wheel is currently triggering the absolute low-pressure alarm. */
    public boolean isLow(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.low;
    }

    /** True if this wheel is currently triggering the deflation alarm. */
    public boolean isDeflating(String sensorId) {
        SensorState s = states.get(sensorId);
        return s != null && s.leaking;
    }

    /** True if any wheel currently has an alarm OR a live test alarm running. */
    public boolean anyAlarmActive() {
        long now = System.currentTimeMillis();
        for (SensorState s : states.values()) {
            if (s.isActive(now)) return true;
        }
        return false;
    }

    /** First wheel in an active alarm, or null. */
    public String firstActiveAlarmId() {
        long now = System.currentTimeMillis();
        // Paired sensors first, then external ones.
        for (TpmsSensorStore.Paired p : client.getPairedSensors()) {
            SensorState s = states.get(p.id);
            if (s != null && s.isActive(now)) return p.id;
        }
        for (String id : externalIds()) {
            SensorState s = states.get(id);
            if (s != null && s.isActive(now)) return id;
        }
        return null;
    }

    // ---- External reading injection ----------------------------------------
    //
    // External sensors don't go through the repository, so their readings
    // are fed in here. We:
    //  - cache the latest sample per sensor id,
    //  - run the same per-wheel evaluation as repository sensors get,
    //  - report active alarms in firstActiveAlarmId() / anyAlarmActive().

    public void onExternalReading(TpmsSensor sensor) {
        // A reading without an id cannot be keyed and is dropped.
        if (sensor == null || sensor.id == null) return;
        // Skip a reading with the same pressure value as the cached one if
        // that value was evaluated less than EXTERNAL_REPEAT_MS ago.
        long now = System.currentTimeMillis();
        TpmsSensor prev = external.get(sensor.id);
        Long lastEvalMs = externalEvaluatedMs.get(sensor.id);
        // This is an exact double comparison, so any change in pressure, however small, bypasses
        // the throttle.
        if (prev != null && prev.pressureBar == sensor.pressureBar
                && lastEvalMs != null && (now - lastEvalMs) < EXTERNAL_REPEAT_MS) {
            return;
        }
        external.put(sensor.id, sensor);
        externalEvaluatedMs.put(sensor.id, now);
        // A reading without a label leaves any earlier label in place.
        if (sensor.label != null) externalLabels.put(sensor.id, sensor.label);
        evaluate(sensor);
    }

    /**
     * Record a label for an external sensor. Stored separately from the
     * live sensor cache so it survives sample updates.
     */
    public void setExternalLabel(String sensorId, String label) {
        if (sensorId == null || label == null) return;
        externalLabels.put(sensorId, label);
    }

    /** Latest sample for an external sensor, or null. */
    public TpmsSensor getExternalReading(String sensorId) {
        return external.get(sensorId);
    }

    /** Drop an external sensor from monitoring. */
    public void forgetExternal(String sensorId) {
        external.remove(sensorId);
        externalEvaluatedMs.remove(sensorId);
        SensorState state = states.remove(sensorId);
        // Listeners are told only when the sensor actually had alarm state.
        if (state != null) fireStateChanged();
    }

    private List<String> externalIds() {
        List<String> ids = new ArrayList<>(external.keySet());
        // Sensors with only a label entry count as known too.
        for (String k : externalLabels.keySet()) {
            // reset() and forgetExternal() leave externalLabels in place, so a labelled sensor
            // still appears here after its samples are gone.
            if (!ids.contains(k)) ids.add(k);
        }
        return ids;
    }

    /**
     * Drop a sensor from the alarm state map and remove its stored
     * warning settings.
     */
    public void forgetSensor(String id) {
        states.remove(id);
        settings.removeSensor(id);
        fireStateChanged();
    }

    /**
     * Clear all in-memory per-wheel alarm/test state and the external
     * sensor cache.
     */
    public void reset() {
        states.clear();
        external.clear();
        externalEvaluatedMs.clear();
        fireStateChanged();
    }

    /**
     * Notifies listeners that output-related settings changed so they
     * can re-render.
     */
    public void notifyOutputSettingsChanged() {
        fireStateChanged();
    }

    /**
     * Force re-evaluation of one sensor against its current threshold +
     * deflation state, using the latest cached sample from either the
     * repository or the external cache. Without a cached sample listeners
     * are only notified.
     */
    public void reevaluate(String sensorId) {
        TpmsSensor repo = repository.get(sensorId);
        // When both caches hold the id, the repository sample wins.
        TpmsSensor ext = repo == null ? external.get(sensorId) : null;
        TpmsSensor sample = repo != null ? repo : ext;
        if (sample == null) {
            fireStateChanged();
            return;
        }
        // Use the sample itself as the previous reading so it doesn't count
        // as a pressure step for the deflation detector.
        SensorState s = stateFor(sensorId);
        // hasPrev is left as is. On a fresh state the deflation step is skipped anyway. On an
        // existing one, drop and rise are both 0, a flat tick.
        s.lastPressureBar = sample.pressureBar;
        s.lastTempC = sample.temperatureC;
        evaluate(sample);
    }

    /**
     * User-triggered test alarm. Fires the alarm plumbing for the named
     * wheel without the sensor crossing the threshold, and keeps the
     * wheel active for {@link #TEST_ALARM_VISIBLE_MS}.
     */
    public void fireTestAlarm(String sensorId) {
        String label = labelFor(sensorId);
        TpmsSensor lastSample = repository.get(sensorId);
        if (lastSample == null) lastSample = external.get(sensorId);
        // Without any cached sample, the threshold is reported as the test pressure.
        double pressureBar = lastSample != null
                ? lastSample.pressureBar
                : settings.getThresholdBar(sensorId);
        SensorState s = stateFor(sensorId);
        s.testUntilMs = System.currentTimeMillis() + TEST_ALARM_VISIBLE_MS;
        if (alertManager != null) alertManager.fireTpmsAlert(true);
        for (Listener l : listeners) l.onAlarmRaised(sensorId, label,
                TYPE_TEST, pressureBar);
        fireStateChanged();
        // Notify again once the test window has closed.
        mainHandler.postDelayed(this::fireStateChanged, TEST_ALARM_VISIBLE_MS + 50);
    }

    private void evaluate(TpmsSensor sample) {
        SensorState s = stateFor(sample.id);
        boolean changed = false;

        boolean enabled = settings.isAlarmEnabled(sample.id);
        double threshold = settings.getThresholdBar(sample.id);
        // A threshold of 0 or below means no absolute alarm for this wheel. Example with threshold
        // 2.00: the alarm fires at 1.99 and rearms only at 2.05 or more. Readings from 2.00 to
        // 2.04 keep the latch set without firing again.
        if (enabled && threshold > 0) {
            if (!s.low && sample.pressureBar < threshold) {
                s.low = true;
                changed = true;
                raise(sample, TYPE_LOW_PRESSURE);
            } else if (s.low && sample.pressureBar >= threshold + REARM_MARGIN_BAR) {
                s.low = false;
                changed = true;
            }
        } else if (s.low) {
            // Alerts disabled for this wheel or no threshold: clear the
            // latched state.
            s.low = false;
            changed = true;
        }

        boolean deflationEnabled = settings.isDeflationEnabled(sample.id);
        if (deflationEnabled) {
            // The first reading (hasPrev false) has nothing to compare with. A falling temperature
            // skips the step entirely, while an unchanged one still counts. Temperatures are whole
            // degrees.
            if (s.hasPrev && sample.temperatureC >= s.lastTempC) {
                double drop = s.lastPressureBar - sample.pressureBar;
                double rise = sample.pressureBar - s.lastPressureBar;
                if (drop > DEFLATION_DROP_BAR) {
                    // Drop → walk the counter up, capped.
                    if (s.leakCounter < DEFLATION_COUNTER_CAP) s.leakCounter++;
                } else if (rise > DEFLATION_RISE_BAR && s.leakCounter > 0) {
                    // Rise → walk the counter down, never below 0.
                    s.leakCounter--;
                }
                // Else: flat tick — leave the counter where it is.
            }
            // The alarm fires when the counter reaches the latch count and
            // clears once it falls below it again.
            boolean leakLatched = s.leakCounter >= DEFLATION_LATCH_COUNT;
            // Only the transition calls raise(). A counter held at 3 or more gives one deflation
            // alert, not one per reading.
            if (leakLatched && !s.leaking) {
                s.leaking = true;
                changed = true;
                raise(sample, TYPE_DEFLATION);
            } else if (!leakLatched && s.leaking) {
                s.leaking = false;
                changed = true;
            }
        } else if (s.leaking || s.leakCounter != 0) {
            // Deflation alarm disabled for this wheel; reset latch + counter.
            s.leaking = false;
            s.leakCounter = 0;
            changed = true;
        }

        // Remember this reading as the previous one for the next tick,
        // keeping the old values for the refresh check below.
        double prevPressureBar = s.lastPressureBar;
        // The old values must be captured before the overwrite below, because the refresh check
        // compares against them.
        boolean hasPrevBeforeUpdate = s.hasPrev;
        s.lastPressureBar = sample.pressureBar;
        s.lastTempC = sample.temperatureC;
        s.hasPrev = true;

        // A state change notifies once and returns, so the pressure-change refresh below doesn't
        // notify a second time.
        if (changed) {
            fireStateChanged();
            return;
        }

        // While a wheel is in an active alert state, notify listeners on
        // every new pressure value; a repeated value carries no new info.
        if ((s.low || s.leaking) && (!hasPrevBeforeUpdate || sample.pressureBar != prevPressureBar)) {
            fireStateChanged();
        }
    }

    private void raise(TpmsSensor sample, int type) {
        if (alertManager != null) alertManager.fireTpmsAlert(false);
        String lbl = (sample.label != null && !sample.label.isEmpty())
                ? sample.label : labelFor(sample.id);
        // A non-empty label on the sample wins over the paired and external labels from
        // labelFor().
        for (Listener l : listeners) l.onAlarmRaised(sample.id, lbl, type, sample.pressureBar);
    }

    private void fireStateChanged() {
        for (Listener l : listeners) l.onAlarmStateChanged();
    }

    private SensorState stateFor(String id) {
        SensorState s = states.get(id);
        // The state is created on first use, so every later query for this id finds an entry.
        if (s == null) { s = new SensorState(); states.put(id, s); }
        return s;
    }

    private String labelFor(String id) {
        for (TpmsSensorStore.Paired p : client.getPairedSensors()) {
            if (p.id.equals(id)) {
                // An empty paired label falls back to the raw id. A paired match always wins over
                // the external label cache.
                return (p.label != null && !p.label.isEmpty()) ? p.label : p.id;
            }
        }
        // Fall back to the external label cache.
        String ext = externalLabels.get(id);
        return ext != null ? ext : id;
    }

    // ---- Internal state ----------------------------------------------------

    private static final class SensorState {
        boolean low;
        boolean leaking;
        double lastPressureBar;
        boolean hasPrev;
        int lastTempC;     // previous reading's temperature — see evaluate()
        int leakCounter;   // deflation counter (caps at DEFLATION_COUNTER_CAP)
        long testUntilMs;  // 0 when no test alarm in flight
        /**
         * testUntilMs stays 0 until a test fires, and any positive clock value is above it, so an
         * unused test slot never counts as active.
         */
        boolean isActive(long now) { return low || leaking || now < testUntilMs; }
    }
}
