/*
 * Turns a stream of voltage and charge-current samples into three battery alerts with hysteresis
 * and hold-off delays. update first derives a charging flag from the current and records when a
 * known flag flips to the opposite known value. It then evaluates over-voltage on every valid
 * voltage, not-charging only while charging, and low battery only while not charging. Each
 * ThresholdAlert goes from idle to pending to active: it calls onAlertValue when it activates and
 * every 15 minutes while active, and onAlert when it clears. Delays come from subtracting
 * successive nowMs values, so callers must pass times from one clock.
 */
package com.renvaren.dmdplayground.alerts;

public final class BatteryMonitor {

    public enum BatteryAlertType {
        LOW_BATTERY,
        NOT_CHARGING,
        OVER_VOLTAGE;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static BatteryAlertType[] all() {
            return new BatteryAlertType[]{ LOW_BATTERY, NOT_CHARGING, OVER_VOLTAGE };
        }
    }

    public interface BatteryAlertListener {
        void onAlert(BatteryAlertType type);
        /**
         * onAlertValue is called on activation and on each 15-minute repeat; onAlert is called
         * when an active alert clears.
         */
        void onAlertValue(BatteryAlertType type, float voltage);
    }

    // Thresholds and delays
    private static final float CHARGING_ON_CURRENT = 500.0f;
    /**
     * Hysteresis example: low battery turns pending below 11.8, fires after 30 s, and clears only
     * at 12.2 or above. While active, readings between 11.8 and 12.2 keep it active.
     */
    private static final float LOW_ON_V           = 11.8f;
    private static final float LOW_OFF_V          = 12.2f;
    private static final long  LOW_DELAY_MS       = 30_000L;
    private static final float NOT_CHG_ON_V       = 12.8f;
    private static final float NOT_CHG_OFF_V      = 13.2f;
    private static final long  NOT_CHG_DELAY_MS   = 60_000L;
    /**
     * Over-voltage uses the reverse direction: it turns on above 15.2 and clears at or below 14.9.
     */
    private static final float OVER_V_ON          = 15.2f;
    private static final float OVER_V_OFF         = 14.9f;
    private static final long  OVER_V_DELAY_MS    = 10_000L;
    /**
     * For 15 s after a charging flip, the low-battery and not-charging alerts do not advance;
     * over-voltage is unaffected.
     */
    private static final long  SUPPRESS_POST_FLIP = 15_000L;

    private final BatteryAlertListener listener;

    private Boolean chargingState = null;
    /**
     * -1 means no flip has been recorded since construction or reset.
     */
    private long   lastChangeAt   = -1L;

    private final ThresholdAlert lowBatteryAlert  = new ThresholdAlert(BatteryAlertType.LOW_BATTERY);
    private final ThresholdAlert notChargingAlert = new ThresholdAlert(BatteryAlertType.NOT_CHARGING);
    private final ThresholdAlert overVoltageAlert = new ThresholdAlert(BatteryAlertType.OVER_VOLTAGE);

    public BatteryMonitor(BatteryAlertListener listener) {
        this.listener = listener;
    }

    public void update(long nowMs, float voltage, float chargeCurrent) {
        Boolean chargingNow;
        if (Float.isNaN(chargeCurrent)) {
            chargingNow = null;
        } else {
            chargingNow = chargeCurrent >= CHARGING_ON_CURRENT;
        }

        // Going from unknown to known sets the state without recording a flip. A NaN sample in
        // between, as in true then NaN then false, also avoids the post-flip window.
        if (chargingNow == null || chargingNow.equals(chargingState)) {
            if (chargingNow == null) {
                chargingState = null;
            }
        } else {
            if (chargingState != null) {
                lastChangeAt = nowMs;
            }
            chargingState = chargingNow;
        }

        // A NaN voltage clears only pending timers; alerts that are already active stay active and
        // do not clear.
        if (Float.isNaN(voltage)) {
            overVoltageAlert.clearPendingOnly();
            notChargingAlert.clearPendingOnly();
            lowBatteryAlert.clearPendingOnly();
            return;
        }

        // Evaluated before the charging checks, so over-voltage works even when the charging state
        // is unknown or a flip just happened.
        overVoltageAlert.evaluate(nowMs,
                voltage > OVER_V_ON,
                voltage <= OVER_V_OFF,
                OVER_V_DELAY_MS,
                voltage);

        boolean inPostFlipWindow = lastChangeAt >= 0L
                && (nowMs - lastChangeAt) < SUPPRESS_POST_FLIP;

        // Pending timers restart, but active low or not-charging alerts are left as they are.
        if (chargingState == null || inPostFlipWindow) {
            lowBatteryAlert.clearPendingOnly();
            notChargingAlert.clearPendingOnly();
            return;
        }

        // Switching mode clears the other alert, which calls onAlert if that alert was active.
        if (chargingState) {
            lowBatteryAlert.clear();
            notChargingAlert.evaluate(nowMs,
                    voltage < NOT_CHG_ON_V,
                    voltage >= NOT_CHG_OFF_V,
                    NOT_CHG_DELAY_MS,
                    voltage);
        } else {
            notChargingAlert.clear();
            lowBatteryAlert.evaluate(nowMs,
                    voltage < LOW_ON_V,
                    voltage >= LOW_OFF_V,
                    LOW_DELAY_MS,
                    voltage);
        }
    }

    public void reset() {
        chargingState = null;
        lastChangeAt  = -1L;
        lowBatteryAlert.clear();
        notChargingAlert.clear();
        overVoltageAlert.clear();
    }

    /**
     * A non-static inner class, so it calls the enclosing monitor's listener directly.
     */
    private final class ThresholdAlert {
        private final BatteryAlertType alertType;
        private boolean active;
        private long pendingSince = -1L;
        private long lastFiredAt;

        ThresholdAlert(BatteryAlertType alertType) { this.alertType = alertType; }

        void clearPendingOnly() { pendingSince = -1L; }

        /**
         * onAlert fires only on an active-to-idle transition; clearing an idle or pending alert is
         * silent.
         */
        void clear() {
            boolean wasActive = active;
            active        = false;
            pendingSince  = -1L;
            if (wasActive) listener.onAlert(alertType);
        }

        /**
         * condTrue and condFalse are separate thresholds. A reading between them keeps an active
         * alert active but resets an idle alert's pending timer.
         */
        void evaluate(long nowMs, boolean condTrue, boolean condFalse,
                      long delayMs, float voltage) {
            if (active) {
                if (condFalse) {
                    clear();
                    return;
                }
                // While active, repeat the alert every 15 minutes.
                if ((nowMs - lastFiredAt) >= 15 * 60_000L) {
                    // Repeat example: after activating at t=0, a still-active alert reports again
                    // at the first update with t at or after 900000 ms.
                    lastFiredAt = nowMs;
                    listener.onAlertValue(alertType, voltage);
                }
                return;
            }

            if (!condTrue) {
                pendingSince = -1L;
                return;
            }

            // Example: with a 30000 ms delay, a first true reading at t=1000 starts pending, and
            // the update at t=31000 or later activates the alert.
            if (pendingSince < 0L) pendingSince = nowMs;
            // A delay of 0 would activate on the same update that first sees the condition.
            if ((nowMs - pendingSince) >= delayMs) {
                active       = true;
                lastFiredAt  = nowMs;
                pendingSince = -1L;
                listener.onAlertValue(alertType, voltage);
            }
        }
    }
}
