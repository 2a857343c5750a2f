package com.renvaren.dmdplayground.utils;

import android.os.SystemClock;

/**
 * Records when the rider last gave input, so callers can tell recent
 * interaction from passive viewing.
 */
public final class RiderInput {

    private RiderInput() { /* no instances. */ }

    /**
     * Half of MIN_VALUE, so that now minus this cannot overflow in recent(). With no mark yet, the
     * difference stays hugely positive and recent() returns false.
     */
    private static volatile long lastInputAt = Long.MIN_VALUE / 2;

    public static void mark() {
        lastInputAt = SystemClock.elapsedRealtime();
    }

    /** True when input was marked within the given window. */
    public static boolean recent(long windowMs) {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        return SystemClock.elapsedRealtime() - lastInputAt <= windowMs;
    }
}
