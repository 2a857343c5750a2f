package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Community Routes integration for route requests.
 *
 * <p>When a license gate is installed and reports licensed, the
 * {@code community_*} profile parameters are added to route requests.
 *
 * <p>Licensing is optional: callers install a {@link LicenseGate} when the
 * app is licensed. Without a gate (and without the debug override) no
 * community parameters are produced and cache keys stay unchanged.
 */
public final class CommunityRoutes {

    public static final String PREFS_NAME = "routing_profile_prefs";
    public static final String PREF_KEY = "community_mode";

    public static final String AUTO = "auto";
    public static final String PREFER = "prefer";
    public static final String STRONG = "strong";
    public static final String OFF = "off";

    /** Supplier of the current license state. */
    public interface LicenseGate {
        boolean isLicensed();
    }

    /**
     * Installed license gate, or null when none is installed.
     * {@link #clearLicenseGate} lets the installer remove ONLY the gate it installed.
     */
    private static volatile LicenseGate licenseGate = null;

    private CommunityRoutes() {
    }

    /**
     * Replaces any gate already installed; passing null removes it unconditionally.
     */
    public static void setLicenseGate(LicenseGate gate) {
        licenseGate = gate;
    }

    /** Identity-guarded reset — a no-op unless {@code gate} is the installed gate. */
    public static void clearLicenseGate(LicenseGate gate) {
        // A null argument never clears, and a gate installed later by someone else is left in
        // place.
        if (gate != null && licenseGate == gate) {
            licenseGate = null;
        }
    }

    public static boolean isLicensed(Context context) {
        // debug-only override, effective only in a debuggable build
        if (debugForceLicensed(context)) return true;
        // Read the volatile field once so the null check and the call use the same gate even if it
        // is cleared concurrently.
        LicenseGate g = licenseGate;
        return g != null && g.isLicensed();
    }

    /**
     * {@code adb shell setprop debug.dmd.community_routes 1} forces licensed
     * on debuggable builds. Non-debuggable builds ignore it.
     */
    private static boolean debugForceLicensed(Context context) {
        // Null context, or a build without FLAG_DEBUGGABLE, never consults the property.
        if (context == null || (context.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return false;
        }
        try {
            // SystemProperties is reached by reflection; any failure on the way yields false.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Object v = sp.getMethod("getInt", String.class, int.class)
                    .invoke(null, "debug.dmd.community_routes", 0);
            // Only the exact value 1 forces licensing; unset reads as 0.
            return (v instanceof Integer) && ((Integer) v) == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String normalizeMode(String value) {
        // Anything else, including null or a differently cased value, becomes AUTO.
        if (OFF.equals(value) || PREFER.equals(value) || STRONG.equals(value)) return value;
        return AUTO;
    }

    /** Stored mode under the active profile (default {@link #AUTO}). */
    public static String mode(Context context) {
        if (context == null) return AUTO;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Key is scoped to the active profile, so each profile keeps its own mode.
        String key = ProfileManager.getInstance(context).scopedActiveKey(PREF_KEY);
        if (!prefs.contains(key)) return AUTO;
        return normalizeMode(prefs.getString(key, AUTO));
    }

    public static void setMode(Context context, String mode) {
        if (context == null) return;
        String key = ProfileManager.getInstance(context).scopedActiveKey(PREF_KEY);
        // The normalized value is stored, so unknown input is saved as "auto"; apply() writes
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, normalizeMode(mode)).apply();
    }

    /** Returns true when the route type is eligible for community params. */
    public static boolean appliesTo(String type) {
        if (type == null || type.isEmpty()) return false;
        // Locale.ROOT keeps case folding independent of the device locale.
        String t = type.toLowerCase(java.util.Locale.ROOT);
        // shape-constrained routes must never receive community params
        return !(t.startsWith("gpx-match")
                || t.startsWith("match-any")
                || t.startsWith("match-track"));
    }

    /**
     * Resolves the community params for a mode and route type. Empty when
     * the type is not eligible or the resulting weight is zero.
     */
    public static Map<String, String> params(String type, String mode) {
        // LinkedHashMap keeps insertion order, so the URL suffix comes out in a fixed order.
        Map<String, String> params = new LinkedHashMap<>();
        if (!appliesTo(type)) return params;
        String t = type.toLowerCase(java.util.Locale.ROOT);
        String m = normalizeMode(mode);

        double weight;
        if (OFF.equals(m)) {
            weight = 0.0;
        } else if (STRONG.equals(m)) {
            weight = 0.8;
        } else if (PREFER.equals(m)) {
            weight = 0.5;
        } else {
            // AUTO: 0.5, except fast road routes which get no community params
            weight = 0.5;
            // E.g. "road-fast" in AUTO gives weight 0 and an empty map, while PREFER still gives
            // it 0.5.
            if (t.startsWith("road-fast")) weight = 0.0;
        }
        if (weight <= 0.0) return params;

        // Only 0.5 or 0.8 can reach here; fixed strings avoid depending on double formatting.
        params.put("community_weight", weight == 0.8 ? "0.8" : "0.5");
        params.put("community_family", "0");
        params.put("community_base", "1");
        params.put("community_floor", "0.6");
        // surface preference by route class: offroad -> 1 (not in STRONG mode), road -> 2
        if (t.startsWith("offroad")) {
            if (!STRONG.equals(m)) {
                params.put("community_surface", "1");
            }
        } else if (t.startsWith("road")) {
            params.put("community_surface", "2");
        }
        // Added regardless of mode once the weight is non-zero.
        if (t.startsWith("offroad-easy") || t.startsWith("adventure")) {
            params.put("community_skip_hard", "1");
        }
        return params;
    }

    /**
     * Applicable community params for a live compute, or empty when not
     * licensed / not applicable.
     */
    public static Map<String, String> activeParams(Context context, String type) {
        // Eligibility is checked first, so ineligible types skip the license and debug lookups.
        if (!appliesTo(type) || !isLicensed(context)) return new LinkedHashMap<>();
        return params(type, mode(context));
    }

    /**
     * Builds the trailing profile suffix for a request URL: every pair as
     * {@code &profile:key=value}. Empty map → empty suffix.
     */
    public static String urlParams(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // E.g. {community_weight=0.5, community_family=0} gives
            // "&profile:community_weight=0.5&profile:community_family=0".
            out.append("&profile:").append(e.getKey()).append('=').append(e.getValue());
        }
        return out.toString();
    }

    /**
     * Community contribution for the route cache key, or empty string when
     * community routing does not apply for this request. Distinct community
     * modes map to distinct tags.
     */
    public static String cacheTag(Context context, String type) {
        // The tag carries the mode name, e.g. "|cw=prefer", not the individual params.
        if (activeParams(context, type).isEmpty()) return "";
        return "|cw=" + mode(context);
    }
}
