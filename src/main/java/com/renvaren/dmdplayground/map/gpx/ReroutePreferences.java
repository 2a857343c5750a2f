package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

/**
 * Facade sulle preferenze di rerouting: metodo di default, dialogo, timeout e focus remoto.
 * Usa la sua propria SharedPreferences file ({@code gpx_rerouting}).
 */
public class ReroutePreferences {

    /**
     * The timeout choices in seconds, in ascending order. nearestTimeout keeps the first of two
     * equally close options, so this order decides ties.
     */
    public static final int[] TIMEOUT_OPTIONS = {5, 10, 15, 20, 30};
    public final SharedPreferences prefs;
    public final Context appContext;

    public ReroutePreferences(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("gpx_rerouting", Context.MODE_PRIVATE);
    }

    public final String prefKey(String baseKey) {
        // Every key passes through the active profile's scoping, so a getter and its setter must
        // use the same base key to reach the same stored value.
        return ProfileManager.getInstance(appContext).scopedActiveKey(baseKey);
    }

    /** Default rerouting method: 1 or 2, any other value falls back to 0. */
    public int getDefaultMethod() {
        return sanitizeMethod(prefs.getInt(prefKey("reroute_default_method"), 0));
    }

    public void setDefaultMethod(int method) {
        prefs.edit().putInt(prefKey("reroute_default_method"), sanitizeMethod(method)).apply();
    }

    /** Whether the method-selection dialog is enabled. */
    public boolean isDialogEnabled() {
        return prefs.getBoolean(prefKey("reroute_dialog_enabled"), true);
    }

    public void setDialogEnabled(boolean enabled) {
        prefs.edit().putBoolean(prefKey("reroute_dialog_enabled"), enabled).apply();
    }

    /**
     * Default choice of the rerouting dialog: 3 is kept as is, other values are sanitized.
     * Defaults to 3.
     */
    public int getDialogDefaultChoice() {
        int v = prefs.getInt(prefKey("reroute_dialog_default_choice"), 3);
        // 3 is accepted beyond the method values. Since the setter applies the same rule, the
        // stored choice is always 0, 1, 2 or 3.
        if (v == 3) return v;
        return sanitizeMethod(v);
    }

    public void setDialogDefaultChoice(int method) {
        int v = method == 3
                ? 3
                : sanitizeMethod(method);
        prefs.edit().putInt(prefKey("reroute_dialog_default_choice"), v).apply();
    }

    /** Dialog timeout in seconds; one of {@link #TIMEOUT_OPTIONS}. */
    public int getDialogTimeout() {
        // Snapping on read too means a stored value outside TIMEOUT_OPTIONS still yields an
        // option; for example, 12 becomes 10.
        return nearestTimeout(prefs.getInt(prefKey("reroute_dialog_timeout_s"), 10));
    }

    public void setDialogTimeout(int seconds) {
        prefs.edit().putInt(prefKey("reroute_dialog_timeout_s"), nearestTimeout(seconds)).apply();
    }

    /** Remote focus mode: 0 or 1, any other value falls back to 2 (the default). */
    public int getRemoteFocusMode() {
        int v = prefs.getInt(prefKey("reroute_remote_focus_mode"), 2);
        return (v == 0 || v == 1) ? v : 2;
    }

    public void setRemoteFocusMode(int mode) {
        int v = (mode == 0 || mode == 1) ? mode : 2;
        prefs.edit().putInt(prefKey("reroute_remote_focus_mode"), v).apply();
    }

    public static int sanitizeMethod(int m) {
        // Zero is the fallback for every other value, negatives included.
        if (m == 1 || m == 2) return m;
        return 0;
    }

    /** Snap a requested seconds value to the nearest valid timeout option. */
    public static int nearestTimeout(int seconds) {
        int best = TIMEOUT_OPTIONS[0];
        int bestDiff = Integer.MAX_VALUE;
        for (int opt : TIMEOUT_OPTIONS) {
            int diff = Math.abs(opt - seconds);
            // Strict comparison keeps the earlier option on a tie, so 25 (5 away from both 20 and
            // 30) gives 20. Zero or a negative value gives 5, and anything above 30 gives 30.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = opt;
            }
        }
        return best;
    }
}
