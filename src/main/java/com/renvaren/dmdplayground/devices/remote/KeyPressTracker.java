package com.renvaren.dmdplayground.devices.remote;

// Per-slot press classifier. Once armed for a slot and a press type, it reports when that slot's
// key events complete the press:
//   PRESS       release within 800 ms of the press
//   LONG_PRESS  release 800 ms or more after the press
//   DOUBLE_TAP  a press within 300 ms after a short tap was released
public final class KeyPressTracker {

    /**
     * A hold of exactly 800 ms already counts as a long press.
     */
    private static final long TAP_MAX_MS = 800;
    // Maximum gap between the end of one short tap and the start of a double-tap.
    private static final long DOUBLE_TAP_WINDOW_MS = 300;
    // The armed state expires after four hours.
    private static final long ARM_TTL_MS = 4L * 60L * 60L * 1000L;

    public enum PressType { PRESS, LONG_PRESS, DOUBLE_TAP }

    public int slot = -1;
    public PressType binding;
    public long armedAt;         // when the current slot was armed (for TTL expiry)
    public long pressTime = -1;  // -1 = not currently pressed
    public long lastReleaseTime = -1; // -1 = no recent short tap to pair a double-tap with

    // (Re)arm to learn `binding` for `slot`.
    public synchronized void arm(int slot, PressType binding, long now) {
        // Slots must be positive. Slot 0 or below, or a null binding, disarms instead.
        if (slot <= 0 || binding == null) {
            reset();
            return;
        }
        this.slot = slot;
        this.binding = binding;
        this.armedAt = now;
        this.pressTime = -1;
        this.lastReleaseTime = -1;
    }

    public synchronized void reset() {
        slot = -1;
        binding = null;
        pressTime = -1;
        lastReleaseTime = -1;
    }

    // True while the armed window is live, expiring it if it has lapsed. reset() re-enters the
    // monitor, hence the reentrant synchronized here.
    public boolean isArmed(long now) {
        synchronized (this) {
            if (binding == null) {
                return false;
            }
            // 4 hours is 14,400,000 ms.
            if (now - armedAt > ARM_TTL_MS) {
                reset();
                return false;
            }
            return true;
        }
    }

    // Feed one key event. Returns true when it completes the armed binding for this slot.
    // Ignores keys from other slots.
    public synchronized boolean handleEvent(boolean pressed, int keySlot, long now) {
        // Events from other slots leave the press state untouched.
        if (!isArmed(now) || keySlot != slot) {
            return false;
        }
        boolean fire = false;
        if (pressed) {
            // A double-tap fires on the second press, not on its release. For example, a 200 ms
            // tap released at t=1000 pairs with a press up to t=1300.
            if (binding == PressType.DOUBLE_TAP && lastReleaseTime >= 0
                    && now - lastReleaseTime <= DOUBLE_TAP_WINDOW_MS) {
                fire = true;
            }
            // A second press without a release restarts the hold timer.
            pressTime = now;                          // (re)start the measured hold/tap
        } else {
            if (pressTime < 0) {
                return false;                         // release without a matching press
            }
            long held = now - pressTime;
            pressTime = -1;
            if (binding == PressType.PRESS && held < TAP_MAX_MS) {
                fire = true;
            } else if (binding == PressType.LONG_PRESS && held >= TAP_MAX_MS) {
                fire = true;
            }
            // Only a short tap opens a double-tap window. A long hold clears it.
            lastReleaseTime = held < TAP_MAX_MS ? now : -1;
        }
        if (fire) {
            // Firing disarms the tracker, and arm() must be called again to learn the next
            // binding.
            reset();
        }
        return fire;
    }
}
