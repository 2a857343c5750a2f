package com.renvaren.dmdplayground.alerts;

/**
 * Interprets the ATRV voltage as battery/charging health, using RPM to decide whether
 * the engine is running or off.
 *
 * <p>Engine-dependent checks (low battery while off, not charging while running) are
 * suspended while the engine state is unknown and for {@link #SETTLE_MS} after an
 * engine on/off transition. Over-voltage is checked regardless of engine state.
 */
public final class BatteryVoltageMonitor {

    public enum Kind { LOW_BATTERY, NOT_CHARGING, OVER_VOLTAGE }

    public interface Listener {
        /** Speak the warning. {@code volts} is the latest voltage reading. */
        void onBatteryWarning(Kind kind, float volts);
    }

    /** RPM at/above which the engine is considered running. */
    public static final float RUNNING_RPM = 500f;

    /** Quiet period after an engine on/off transition before engine-dependent checks resume. */
    public static final long SETTLE_MS = 15_000L;
    /** Cadence while a condition persists. */
    public static final long REANNOUNCE_MS = 15 * 60_000L;

    // Hysteresis (trip / clear).
    public static final float LOW_V = 11.80f, LOW_CLEAR_V = 12.20f;
    public static final float CHARGING_MIN_V = 12.80f, CHARGING_CLEAR_V = 13.20f;
    /**
     * Over-voltage clears below where it trips: active above 15.20 V until a reading at or below
     * 14.90 V.
     */
    public static final float OVER_V = 15.20f, OVER_CLEAR_V = 14.90f;

    // How long each condition must hold before it becomes active.
    public static final long LOW_HOLD_MS = 30_000L;
    public static final long CHARGING_HOLD_MS = 60_000L;
    public static final long OVER_HOLD_MS = 10_000L;

    private Boolean running;          // last known engine state
    private long    engineChangeMs = -1L;

    private final Listener listener;
    private final Condition low     = new Condition(Kind.LOW_BATTERY);
    private final Condition charging = new Condition(Kind.NOT_CHARGING);
    private final Condition over    = new Condition(Kind.OVER_VOLTAGE);

    public BatteryVoltageMonitor(Listener listener) {
        this.listener = listener;
    }

    /**
     * Feed a voltage + RPM sample. {@code rpm} may be NaN when unknown, and
     * {@code voltage} may be NaN when no valid reading is available.
     */
    public void onSample(long nowMs, float voltage, float rpm) {
        // NaN RPM means the engine state is unknown (null). Exactly 500 rpm already counts as
        // running.
        Boolean runningNow = Float.isNaN(rpm) ? null : rpm >= RUNNING_RPM;
        // Only a change between two known states starts a settle period. The first known state
        // after construction or reset starts none. A return from unknown RPM starts none either,
        // because running was null.
        if (runningNow != null && !runningNow.equals(running)) {
            // Record only a transition after the first known sample.
            if (running != null) engineChangeMs = nowMs;
            running = runningNow;
        } else if (runningNow == null) {
            running = null;
        }

        // A gap in voltage restarts every hold timer but keeps active conditions. After the gap, a
        // reading must hold its trip level again for the full hold time.
        if (Float.isNaN(voltage)) {
            low.pendingSince = -1;
            charging.pendingSince = -1;
            over.pendingSince = -1;
            return;
        }

        // Over-voltage is checked independently of the engine state.
        over.update(nowMs, voltage > OVER_V, voltage <= OVER_CLEAR_V, OVER_HOLD_MS, voltage);

        // Engine-state checks are suppressed while unknown and during the
        // post-transition settle period.
        boolean settled = engineChangeMs < 0
                || (nowMs - engineChangeMs) >= SETTLE_MS;
        // Only pending holds are dropped here. An already active low or not-charging condition
        // stays active, neither re-announced nor cleared, until checks resume.
        if (running == null || !settled) {
            low.pendingSince = -1;
            charging.pendingSince = -1;
        } else if (running) {
            // Engine running → healthy charging should hold above ~12.8 V.
            low.clear();
            charging.update(nowMs, voltage < CHARGING_MIN_V, voltage >= CHARGING_CLEAR_V,
                    CHARGING_HOLD_MS, voltage);
        } else {
            // Engine off → a resting battery should hold above ~11.8 V.
            charging.clear();
            low.update(nowMs, voltage < LOW_V, voltage >= LOW_CLEAR_V,
                    LOW_HOLD_MS, voltage);
        }
    }

    /** Drop all engine and condition state. */
    public void reset() {
        running = null;
        engineChangeMs = -1;
        low.clear();
        charging.clear();
        over.clear();
    }

    public boolean isActive(Kind kind) {
        return switch (kind) {
            case LOW_BATTERY  -> low.active;
            case NOT_CHARGING -> charging.active;
            case OVER_VOLTAGE -> over.active;
        };
    }

    // ── Per-condition hysteresis + hold + cadence ─────────────────────────────

    private final class Condition {
        final Kind kind;
        boolean active;
        long pendingSince = -1;
        long announcedMs;

        Condition(Kind kind) { this.kind = kind; }

        /**
         * Between the trip and clear levels an active condition stays active. For example, low
         * battery at 12.00 V neither clears (that needs 12.20 V) nor announces anew before the
         * cadence is due.
         */
        void update(long now, boolean trip, boolean clear, long hold, float voltage) {
            if (active) {
                if (clear) { clear(); return; }
                if (now - announcedMs >= REANNOUNCE_MS) {
                    announcedMs = now;
                    listener.onBatteryWarning(kind, voltage);
                }
                return;
            }
            // Any sample outside the trip level restarts the hold, so the condition must hold on
            // every sample for the whole hold time.
            if (!trip) { pendingSince = -1; return; }
            if (pendingSince < 0) pendingSince = now;
            // Hold is measured between samples. Tripping at t=0 with samples every 4 s, a 10 s
            // hold activates at t=12 s.
            if (now - pendingSince >= hold) {
                active = true;
                // Announce immediately; repeats follow every REANNOUNCE_MS.
                announcedMs = now;
                pendingSince = -1;
                listener.onBatteryWarning(kind, voltage);
            }
        }

        void clear() {
            active = false;
            pendingSince = -1;
        }
    }
}
