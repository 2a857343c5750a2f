package com.renvaren.dmdplayground.map;

public abstract class TimeConverter {
/**
 * Returns the millisecond value in seconds when it agrees with the float seconds
 * to within one float ulp; otherwise the float seconds.
 */
public static double resolveSeconds(float playtime, boolean hasPlaytimeMillis,
                                     long playtimeMillis) {
    if (!hasPlaytimeMillis) return playtime;
    final double fromMillis = playtimeMillis / 1000.0;
    // Prefers the exact millisecond value when the two agree, e.g. 1.5f and 1500 ms give 1.5 from
    // the millis.
    return Math.abs(fromMillis - playtime) <= Math.ulp(playtime)
            ? fromMillis : playtime;
}

public static long toMillis(double seconds) {
    // Rounds to the nearest millisecond.
    return Math.round(seconds * 1000.0);
}
}
