package com.renvaren.dmdplayground.alerts;

/**
 * Fires an alarm once speed has stayed above the limit for 30 seconds, then
 * repeats every 5 minutes until speed drops to 3 km/h or more below the limit,
 * which clears it. Pure Java — testable with an injected listener and no
 * Android dependencies.
 */
public final class SustainedSpeedAlarm {

    /** Callback interface for alarm trigger and clear events. */
    public interface Listener {
        /** Called when sustained over-limit alarm is armed or repeated. */
        void onAlarm(float speedKph);
        /** Called when an active alarm clears. */
        void onClear();
    }

    public final Listener listener;

    /** ms timestamp when the current over-limit streak started, -1 if none. */
    public long overSinceMs = -1;
    /** True when the 30s arm has fired and alarm is active. */
    public boolean alarming = false;
    /** ms timestamp of last repeat fire (initial arm counts as a fire). */
    public long lastRepeatMs;

    public SustainedSpeedAlarm(Listener listener) { this.listener = listener; }

    /**
     * Process a GPS tick and update alarm state.
     * @param nowMs current time in milliseconds
     * @param kph current speed in kph (Float.NaN = unknown, clears timer)
     * @param limitKph speed limit threshold
     */
    public void update(long nowMs, float kph, float limitKph) {
        // An unknown speed ends a streak in progress but leaves an active alarm running.
        if (Float.isNaN(kph)) { overSinceMs = -1; return; }

        if (alarming) {
            // dropping to 3 kph or more below the limit cancels the alarm
            if (kph <= limitKph - 3f) { reset(); return; }
            // repeat every 5 minutes until cancelled
            if (nowMs - lastRepeatMs >= 5 * 60_000L) {
                lastRepeatMs = nowMs;
                listener.onAlarm(kph);
            }
            return;
        }

        // not alarming: any tick at or below the limit ends the streak
        if (kph <= limitKph) { overSinceMs = -1; return; }
        if (overSinceMs < 0) overSinceMs = nowMs;
        // Example: with the first tick over the limit at t=0, the alarm fires on the first tick at
        // or after t=30,000 ms.
        if (nowMs - overSinceMs >= 30_000L) {
            alarming = true;
            lastRepeatMs = nowMs;
            overSinceMs = -1;
            listener.onAlarm(kph);
        }
    }

    /**
     * Force reset the alarm state, firing onClear() if currently alarming.
     */
    public void reset() {
        boolean wasAlarming = alarming;
        alarming = false;
        overSinceMs = -1;
        // The listener is called after the state is cleared, so a call back into update starts
        // from scratch.
        if (wasAlarming) listener.onClear();
    }
}
