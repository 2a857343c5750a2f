/*
 * Stand-in for the routing engine's number and time formatting (offline router that no package registry serves).
 */
package com.renvaren.dmd2launcher.Map.Router.core;

import java.util.Locale;

public final class Formatter {

    private Formatter() {
    }

    public static String formatILon(int ilon) {
        return String.format(Locale.US, "%.6f", ilon / 1e6 - 180.0);
    }

    public static String formatILat(int ilat) {
        return String.format(Locale.US, "%.6f", ilat / 1e6 - 90.0);
    }

    /** Seconds as "h:mm" for an hour or more, else "m min". */
    public static String getFormattedTime2(int seconds) {
        int minutes = (seconds + 30) / 60;
        if (minutes >= 60) {
            return String.format(Locale.US, "%d:%02d h", minutes / 60, minutes % 60);
        }
        return minutes + " min";
    }
}
