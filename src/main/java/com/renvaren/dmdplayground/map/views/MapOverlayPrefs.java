/*
 * Every read and write of the flag goes through showRemainingPrefKey, which scopes the key to the
 * active profile, so switching profiles switches the setting. An unset flag reads as false, so
 * arrival time is the default, and formatEta reads the flag again on each call.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;

/**
 * Helpers for the progress/ETA overlay preference that chooses between
 * showing the remaining time and the arrival time, stored in the
 * "map_overlays" preferences file.
 */
public abstract class MapOverlayPrefs {

    public static boolean isShowRemaining(Context context) {
        return getOverlayPrefs(context).getBoolean(showRemainingPrefKey(context), false);
    }

    /**
     * Flips the stored flag and returns the new value; apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    public static boolean toggleShowRemaining(Context context) {
        boolean showRemaining = !isShowRemaining(context);
        getOverlayPrefs(context).edit()
                .putBoolean(showRemainingPrefKey(context), showRemaining)
                .apply();

        return showRemaining;
    }

    public static String formatEta(Context context, long seconds) {
        if (seconds < 0) {
            return "--";
        }

        // Rounds to the nearest minute: 89 s gives 1, 90 s gives 2, and 3725 s gives 62, shown as
        // 1h 2m; exactly 3600 s shows 1h.
        long totalMinutes = (seconds + 30) / 60;
        if (isShowRemaining(context)) {
            long hours = totalMinutes / 60;
            long minutes = totalMinutes % 60;
            if (hours > 0) {
                if (minutes > 0) {
                    return String.format(Locale.US, "%dh %dm", hours, minutes);
                }
                return String.format(Locale.US, "%dh", hours);
            }
            return String.format(Locale.US, "%dm", minutes);
        }

        // Arrival is now plus the rounded minutes, so the shown clock time can differ from the
        // exact arrival by up to 30 s.
        return UnitUtils.formatDate(System.currentTimeMillis() + totalMinutes * 60_000);
    }

    public static String showRemainingPrefKey(Context context) {
        return ProfileManager.getInstance(context).scopedActiveKey("progress_eta_show_remaining");
    }

    public static SharedPreferences getOverlayPrefs(Context context) {
        return context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
    }

}
