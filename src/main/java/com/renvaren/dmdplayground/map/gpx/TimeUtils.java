package com.renvaren.dmdplayground.map.gpx;

import java.util.Calendar;
import java.util.Locale;

/**
 * Clock-time helpers: minute-of-day formatting and parsing, and the wait
 * until a clock time.
 */
public abstract class TimeUtils {

    /** "hh:mm" for a minute-of-day. */
    public static String formatMinutes(int minuteOfDay) {
        // No wrap: 1500 gives "25:00".
        return String.format(Locale.US, "%02d:%02d",
                minuteOfDay / 60, minuteOfDay % 60);
    }

    /** Whole minutes of an amount of seconds. */
    public static long toMinutes(long secs) {
        // Truncates toward zero: −90 gives −1.
        return secs / 60;
    }

    // Seconds from the calendar's clock time at nowEpoch, plus secondOfMinute,
    // until minuteOfDayTarget, wrapped into a half-day either side: targets up
    // to 12 hours behind come back negative. Long.MIN_VALUE for negative input.
    public static long secondsUntilTime(int minuteOfDayTarget, long secondOfMinute,
            long nowEpoch, Calendar scratch) {
        if (minuteOfDayTarget < 0 || secondOfMinute < 0) return Long.MIN_VALUE;
        scratch.setTimeInMillis(nowEpoch);
        // Holds seconds since midnight plus secondOfMinute, not minutes.
        long minuteOfDayNow = scratch.get(Calendar.HOUR_OF_DAY) * 3600L
                + scratch.get(Calendar.MINUTE) * 60L
                + scratch.get(Calendar.SECOND)
                + secondOfMinute;
        // Java's % keeps the sign of the left operand; adding 86400 and taking % again gives 0 to
        // 86399. Example: a target of 09:00 at 10:00 gives 82800, which the next line turns into
        // −3600.
        long wait = ((minuteOfDayTarget * 60L - minuteOfDayNow) % 86400L + 86400L) % 86400L;
        if (wait > 43200L) wait -= 86400L;
        return wait;
    }

    // Whole minutes of an amount of seconds with an explicit sign; negative
    // values use the minus sign U+2212.
    public static String formatSignedMinutes(long seconds) {
        long minutes = toMinutes(seconds);
        // −30 s truncates to 0 and shows "+0".
        return minutes < 0 ? "\u2212" + (-minutes) : "+" + minutes;
    }

    /**
     * Parse a positive number of minutes, rounded and capped at 720; 0 if
     * missing or invalid.
     */
    public static int parseDurationMinutes(String raw) {
        if (raw == null) return 0;
        try {
            double v = Double.parseDouble(raw.trim());
            // NaN passes this check, but Math.round turns it into 0. Values below 0.5 also round
            // to 0.
            if (v <= 0 || Double.isInfinite(v)) return 0;
            return (int) Math.min(720, Math.round(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "hh:mm" to minutes of day, -1 if malformed.
     */
    public static int parseTimeOfDay(String hhmm) {
        if (hhmm == null) return -1;
        String[] p = hhmm.trim().split(":");
        // Only the first two fields are read: "12:30:45" gives 750.
        if (p.length < 2) return -1;
        try {
            int h = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) return -1;
            return h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
