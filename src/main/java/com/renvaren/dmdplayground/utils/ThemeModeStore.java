/*
 * Reads and writes one integer theme mode in the theme_prefs preferences, turning any value
 * outside 0 to 3 into 0.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;

/** Stores the app theme mode (0 to 3); other values read and write as 0. */
public abstract class ThemeModeStore {

    public static int getThemeMode(Context context) {
        int value = context.getSharedPreferences(
                "theme_prefs",
                Context.MODE_PRIVATE
        ).getInt("app_theme_mode", 0);
        // A missing key also reads as 0.
        return value < 0 || value > 3
                ? 0
                : value;
    }

    /** Written synchronously with commit(). */
    public static void setThemeMode(Context context, int mode) {
        // For example, 5 or -1 is stored as 0.
        if (mode < 0 || mode > 3) {
            mode = 0;
        }
        context.getSharedPreferences(
                "theme_prefs",
                Context.MODE_PRIVATE
        ).edit().putInt(
                "app_theme_mode",
                mode
        ).commit();
    }
}
