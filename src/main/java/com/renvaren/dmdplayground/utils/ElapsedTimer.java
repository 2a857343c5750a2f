package com.renvaren.dmdplayground.utils;

import android.os.SystemClock;

public abstract class ElapsedTimer {
    /** elapsedRealtime of the last mark(); starts far in the past (half of Long.MIN_VALUE, so the
     *  subtraction in isWithin() can't overflow). */
    public static volatile long lastMarkMillis = -4611686018427387904L;

    /** Records the current time as the last mark. */
    public static void mark() {
        lastMarkMillis = SystemClock.elapsedRealtime();
    }

    /** True if mark() ran within maxAgeMillis. */
    public static boolean isWithin(long maxAgeMillis) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime() doesn't follow wall-clock changes. Before the first mark() the
        // difference is huge, so any realistic maxAgeMillis gives false.
        return (now - lastMarkMillis) <= maxAgeMillis;
    }
}
