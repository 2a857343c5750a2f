/*
 * Stores boolean flags in a private shared-preferences file, with keys uppercased so their case
 * does not matter. A null key reads as false and is never written.
 */
package com.renvaren.dmdplayground.devices.remote.obd.transport;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** Boolean link hints kept in shared preferences, keyed by the uppercased
 *  key. Only true values are stored. */
public final class ObdHints {

    private static final String FILE = "ObdLinkHints";

    private ObdHints() {}

    public static SharedPreferences prefs(Context context) {
        // Uses the application context, so a short-lived context passed in is not tied to the
        // preferences.
        return context.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean has(Context context, String key) {
        if (key == null) {
            return false;
        }
        return prefs(context).getBoolean(key.toUpperCase(Locale.ROOT), false);
    }

    public static void set(Context context, String key, boolean flag) {
        if (key == null) {
            return;
        }
        String upper = key.toUpperCase(Locale.ROOT);
        SharedPreferences prefs = prefs(context);
        boolean currentlyTrue = prefs.getBoolean(upper, false);
        // Skips the write when nothing changes.
        if (currentlyTrue == flag) {
            return;
        }
        if (flag) {
            prefs.edit().putBoolean(upper, true).apply();
        } else {
            // A false flag removes the key instead of storing false, since a missing key already
            // reads as false.
            prefs.edit().remove(upper).apply();
        }
    }
}
