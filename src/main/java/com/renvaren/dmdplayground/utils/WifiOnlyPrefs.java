/*
 * Stores the wifi-only download switch and whether the user has been asked about it, and combines
 * that switch with NetworkMonitor checks to decide whether downloads are blocked.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class WifiOnlyPrefs {

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("wifi_only_downloads", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return getPrefs(context).getBoolean("enabled", false);
    }

    public static boolean isNetworkAllowed(Context context) {
        // Needs cached internet, and then either no callback internet report or a validated one;
        // isCellularForced() always returns false here.
        return NetworkMonitor.hasInternetCached(context)
                && (!NetworkMonitor.checkCallbackInternet(context)
                || NetworkMonitor.checkCallbackValidated(context)
                || isCellularForced());
    }

    public static boolean isCellularForced() {
        return false;
    }

    /**
     * True when the preference is on and isNetworkAllowed() holds.
     */
    public static boolean isWifiOnlyBlocking(Context context) {
        return isEnabled(context) && isNetworkAllowed(context);
    }


    public static void setEnabled(Context context, boolean enabled) {
        // Any choice also stores "asked", so hasBeenAsked() stays true afterwards, even when the
        // switch is turned off.
        getPrefs(context).edit().putBoolean("enabled", enabled).putBoolean("asked", true).apply();
    }

    public static boolean hasBeenAsked(Context context) {
        return getPrefs(context).getBoolean("asked", false);
    }
}
