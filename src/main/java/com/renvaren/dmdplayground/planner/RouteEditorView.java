package com.renvaren.dmdplayground.planner;

import java.util.Locale;

/** The planner's route summary texts: a travel time as the stop-order panel shows it. */
final class RouteEditorView {

    private RouteEditorView() {
    }

    /** "45 min" under an hour, else "2 h 05 min"; seconds are rounded to the minute. */
    static String formatDuration(double seconds) {
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) return minutes + " min";
        return String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60);
    }
}
