package com.renvaren.dmdplayground.profile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The state and rules behind automatic profile switching.
 *
 * No Android dependencies.
 */
public final class ClusterSettings {

    /** The outcome of a connection event. */
    public enum CentreGauge { IGNORED, PENDING, CLEARED }

    /**
     * How the overlay card reacts on a tick; only COUNTDOWN and NOTIFY_WAITING change what the
     * rider sees.
     */
    public enum CardType {
        NONE,            // nothing pending
        WAIT,            // counting down, or nothing new to show
        NOTIFY_WAITING,  // cannot switch yet; say so once
        COUNTDOWN        // start a fresh one
    }

    private static final long COOLDOWN_MS = 60_000L;
    private static final long COUNTDOWN_MS = 5_000L;              // time stationary before a switch
    private static final long STALE_SPEED_MS = 10_000L;
    private static final long PENDING_EXPIRY_MS = 60L * 60_000L;  // can't wait forever
    private static final float STATIONARY_SPEED = 5f;

    /** Last time each device key was delivered, for the repeat check. */
    public final Map<String, Long> lastSeen = new HashMap<>();

    public String pendingKey;
    public int slot = -1;
    /**
     * Direction of the pending event; reset() leaves it as it was, so it only means something
     * while slot >= 0.
     */
    public boolean connected;
    public long pendingSince;
    public boolean notifiedWaiting;
    public boolean countdownRunning;

    public long quietUntil;
    public long lockoutUntil;

    public float lastSpeed;
    public boolean speedKnown;
    public long speedSampleTime;
    public long slowSince = -1;

    public int getSlot() { return slot; }
    public boolean hasSlot() { return slot >= 0; }
    public boolean isConnected() { return connected; }

    // -- Connections

    /**
     * Handles a connection or disconnection.
     *
     * @param key        device key, or null
     * @param connected  true for connecting, false for disconnecting
     * @param slot       slot saved for this device in this direction, or -1
     * @param activeSlot slot in use, or -1
     *
     * @return the outcome of the event
     */
    public CentreGauge onConnect(String key, boolean connected, int slot,
            int activeSlot, long now) {
        if (key == null) return CentreGauge.IGNORED;
        key = key.toUpperCase(Locale.ROOT);

        // Recorded before any check, so even ignored events restart the 120-second repeat window;
        // events at 0 and 90 000 ms make the second a repeat.
        Long previous = lastSeen.put(key, now);
        boolean repeat = previous != null && now - previous < 120_000L;

        // The pending device went the other way before the switch happened.
        if (this.slot >= 0 && key.equals(pendingKey) && this.connected != connected) {
            // Runs before the slot, repeat and quiet checks, so a quick reversal still cancels the
            // pending switch.
            reset();
            return CentreGauge.CLEARED;
        }

        if (slot < 0) return CentreGauge.IGNORED; // no slot saved for this device
        if (repeat) return CentreGauge.IGNORED;
        // Quiet and lockout windows block new pending switches but not the reversal clear above.
        if (now < quietUntil || now < lockoutUntil) return CentreGauge.IGNORED;

        if (slot == activeSlot) {
            // Already the active profile. Nothing waiting, nothing to do.
            if (this.slot >= 0) {
                reset();
                return CentreGauge.CLEARED;
            }
            return CentreGauge.IGNORED;
        }

        pendingKey = key;
        this.connected = connected;
        this.slot = slot;
        pendingSince = now;
        notifiedWaiting = false;
        countdownRunning = false;
        return CentreGauge.PENDING;
    }

    /** Clears what is pending and keeps quiet for 10 seconds. */
    public void quietAfter(long now) {
        reset();
        // Math.max keeps a longer quiet window already set, such as the 60 seconds from
        // resetAndQuiet.
        quietUntil = Math.max(quietUntil, now + 10_000L);
    }

    /** Clears what is pending and allows no automatic switch for 10 minutes. */
    public void lockOut(long now) {
        reset();
        // Unlike quiet, a lockout replaces the previous end time rather than extending to the
        // later one.
        lockoutUntil = now + 10 * 60_000L;
    }

    /**
     * The active profile changed: clears what is pending and keeps quiet for a
     * minute. A change the switcher did not make also locks out for 10 minutes.
     */
    public void resetAndQuiet(boolean automatic, long now) {
        reset();
        quietUntil = Math.max(quietUntil, COOLDOWN_MS + now);
        if (!automatic) {
            lockoutUntil = now + 10 * 60_000L;
        }
    }

    // -- Speed. One sample on its own must never switch anything.

    public void onSpeed(float kph, long now) {
        speedKnown = true;
        lastSpeed = kph;
        speedSampleTime = now;
        if (kph < STATIONARY_SPEED) {
            // Only the first slow sample sets the start, so the 5 seconds count from when the
            // speed first fell under 5 kph.
            if (slowSince < 0) slowSince = now;
        } else {
            slowSince = -1;
        }
    }

    /** True when it is safe to switch right now. */
    public boolean speedAllows(long now) {
        if (!speedKnown) return true; // no speed sample ever received
        // After 10 seconds without a sample the last speed alone decides, without the 5-second
        // stationary rule.
        if (now - speedSampleTime > STALE_SPEED_MS) {
            // No recent sample: go by the last one.
            return lastSpeed < STATIONARY_SPEED;
        }
        // Slow since 1 000 ms: false at 5 999, true at 6 000.
        return slowSince >= 0 && now - slowSince >= COUNTDOWN_MS;
    }

    /** Marks the countdown as no longer running. */
    public void stopCountdown() {
        countdownRunning = false;
    }

    // -- What to do next.

    /** True when nothing blocks a switch and the speed allows it. */
    public final boolean canSwitchNow(long now, boolean busy, boolean locked) {
        if (busy || locked) return false;
        return speedAllows(now);
    }

    /**
     * True if the switch may run right now.
     */
    public boolean canProceed(long now, boolean busy, boolean locked) {
        if (slot < 0) return false;
        // Cleared first so the next nextAction can start a fresh countdown instead of returning
        // WAIT.
        stopCountdown();
        if (canSwitchNow(now, busy, locked)) return true;
        // Lets the waiting notice show again on the next tick.
        notifiedWaiting = false;
        return false;
    }

    /** What the overlay card shows, and whether it counts down. */
    public CardType nextAction(long now, int activeSlot, boolean busy, boolean locked,
            boolean allowed) {
        if (slot < 0) return CardType.NONE;

        // A pending switch older than 60 minutes is dropped, as is one whose slot became active.
        if (slot == activeSlot || now - pendingSince > PENDING_EXPIRY_MS) {
            reset();
            return CardType.NONE;
        }

        // Stays WAIT until stopCountdown or reset clears the flag, so one countdown is shown at a
        // time.
        if (countdownRunning) return CardType.WAIT;
        if (!allowed) return CardType.WAIT;

        if (canSwitchNow(now, busy, locked)) {
            countdownRunning = true;
            return CardType.COUNTDOWN;
        }

        if (!notifiedWaiting) {
            notifiedWaiting = true;
            return CardType.NOTIFY_WAITING;
        }
        return CardType.WAIT;
    }

    /**
     * Leaves connected, the quiet and lockout times, and the speed state as they were.
     */
    public final void reset() {
        slot = -1;
        pendingKey = null;
        pendingSince = 0;
        notifiedWaiting = false;
        countdownRunning = false;
    }
}
