package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * {@link Context#getString(int, Object...)} that survives a broken format
 * string: on {@link java.util.IllegalFormatException} it retries with the
 * English resources and, if that fails too, returns the unformatted string.
 */
public abstract class SafeFormat {

    /**
     * @return the formatted string when formatting succeeds; otherwise the
     *         English render of the same resource or, only if that fails too,
     *         the unformatted resource text.
     */
    public static String getStringSafe(Context context, int resId, Object... args) {
        try {
            // Only format errors are caught here. Any other exception reaches the caller.
            return context.getString(resId, args);
        } catch (IllegalFormatException e) {
            android.util.Log.w("SafeFormat", "bad format string "
                    + resourceNameOf(context, resId) + ": " + e);
            try {
                // The configuration is copied, so the caller's context keeps its own locale.
                android.content.res.Configuration config =
                        new android.content.res.Configuration(context.getResources().getConfiguration());
                config.setLocale(java.util.Locale.ENGLISH);
                return context.createConfigurationContext(config).getString(resId, args);
            } catch (RuntimeException ignored) {
                // The English render failed too: return the unformatted resource.
                return context.getString(resId);
            }
        }
    }

    public static String resourceNameOf(Context context, int resId) {
        try {
            return context.getResources().getResourceEntryName(resId);
        } catch (RuntimeException ignored) {
            // For example, "#2131755012" is returned when the id has no entry name.
            return "#" + resId;
        }
    }
}
