/*
 * Decides whether community route suggestions apply to a routing profile and turns the stored
 * per-profile settings into router options. Availability comes first from a debug system property
 * on debuggable builds, then from a registered AvailabilityCheck held in a shared volatile static.
 * Mode, vehicle class and maximum difficulty live in the "routing_profile_prefs" SharedPreferences
 * under keys scoped to the active profile. getCommunityParams gates on the profile and on
 * availability, then hands those settings to buildCommunityOptions. toQueryString and
 * buildCommunityQuery turn the resulting ordered map into query text.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Centralized community route suggestion availability and configuration.
 * <p>
 * Community suggestions are disabled unless an {@link AvailabilityCheck} is registered via
 * {@link #setAvailabilityCheck(AvailabilityCheck)} or the debug system property override is
 * set on a debuggable build.
 */
public abstract class CommunityRouting {

    /**
     * Reports whether community routing is available.
     */
    public interface AvailabilityCheck { boolean isAvailable(); }
    /**
     * Shared by every caller and thread; volatile makes a new registration visible to readers
     * without locking.
     */
    public static volatile AvailabilityCheck availabilityCheck;

    // ==================== INITIALIZATION ====================

    public static void setAvailabilityCheck(AvailabilityCheck check) {
        availabilityCheck = check;
    }

    public static void clearAvailabilityCheck(AvailabilityCheck check) {
        // Clears only when the caller passes the instance currently registered, so releasing an
        // older check cannot remove one registered after it.
        if (check != null && availabilityCheck == check) {
            availabilityCheck = null;
        }
    }

    // ==================== AVAILABILITY CHECK ====================

    public static boolean isCommunityProfile(@Nullable String profile) {
        // Null or empty profiles never qualify; lowercasing with Locale.ROOT makes the prefix
        // tests case-insensitive regardless of device locale.
        if (profile == null || profile.isEmpty()) return false;
        String lower = profile.toLowerCase(Locale.ROOT);
        // Match profiles never use community suggestions
        return !lower.startsWith("gpx-match")
                && !lower.startsWith("match-any")
                && !lower.startsWith("match-track")
                && !lower.startsWith("4x4-match");
    }

    public static boolean isDebugCommunityOverride(@Nullable Context context) {
        if (context == null) return false;

        // Non-debuggable builds return here, so they never reach the reflective property read.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) return false;

        // Reads the system property debug.dmd.community_routes through the hidden SystemProperties API
        try {
            // Any failure to find or invoke the method, of any Throwable type, yields false; only
            // a property value of exactly 1 enables the override.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("getInt", String.class, int.class);
            Object value = method.invoke(null, "debug.dmd.community_routes", 0);
            return value instanceof Integer && ((Integer) value) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isCommunityEnabled(@Nullable Context context) {
        // The debug override wins even when no AvailabilityCheck is registered.
        if (isDebugCommunityOverride(context)) return true;
        // Read into a local once, so the null test and the call use the same instance even if
        // another thread changes the field in between.
        AvailabilityCheck check = availabilityCheck;
        return check != null && check.isAvailable();
    }

    // ==================== MODE ====================

    public static int getClampedPref(@Nullable Context context, String suffix, int maxValue) {
        // A missing key reads as 0, and a stored value outside 1..maxValue also comes back as 0;
        // for example, 7 with maxValue 6 gives 0.
        if (context == null) return 0;
        String key = ProfileManager.getInstance(context).scopedActiveKey(suffix);
        return clampToRange(context.getSharedPreferences("routing_profile_prefs", Context.MODE_PRIVATE)
                .getInt(key, 0), maxValue);
    }

    @NonNull
    public static String getCommunityMode(@Nullable Context context) {
        if (context == null) return "off";
        SharedPreferences prefs = context.getSharedPreferences(
                "routing_profile_prefs", Context.MODE_PRIVATE);
        String key = ProfileManager.getInstance(context).scopedActiveKey("community_mode");
        // An absent key means "off"; a stored value that is not a known mode reads back as "auto"
        // through normalizeMode.
        if (!prefs.contains(key)) return "off";
        return normalizeMode(prefs.getString(key, "off"));
    }

    public static void setCommunityMode(@Nullable Context context, String mode) {
        if (context == null) return;
        // Stores the normalized form, so null or an unknown string such as "weak" is saved as
        // "auto".
        String key = ProfileManager.getInstance(context).scopedActiveKey("community_mode");
        context.getSharedPreferences("routing_profile_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString(key, normalizeMode(mode))
                .apply();
    }

    // ==================== PREFERENCES ====================

    public static void setVehicleClass(@Nullable Context context, int vehicleClass) {
        // Valid vehicle classes are 1 to 6; anything else is stored as 0, meaning unset.
        putClampedPref(context, "community_vehicle", vehicleClass, 6);
    }

    public static void setMaxDifficulty(@Nullable Context context, int maxDifficulty) {
        putClampedPref(context, "community_maxdif", maxDifficulty, 3);
    }

    public static int getVehicleClass(@Nullable Context context) {
        return getClampedPref(context, "community_vehicle", 6);
    }

    public static void putClampedPref(@Nullable Context context, String suffix, int value, int maxValue) {
        if (context == null) return;
        // Uses the same preference file and scoped key scheme as getClampedPref, so the values
        // round-trip; apply() writes asynchronously.
        String key = ProfileManager.getInstance(context).scopedActiveKey(suffix);
        context.getSharedPreferences("routing_profile_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt(key, clampToRange(value, maxValue))
                .apply();
    }

    public static int getMaxDifficulty(@Nullable Context context) {
        return getClampedPref(context, "community_maxdif", 3);
    }

    // ==================== ROUTING OPTIONS ====================

    public static String mapRoutingProfile(@NonNull String profile) {
        // Prefix tests are case-sensitive, so buildCommunityOptions lowercases first; for example,
        // "4x4-easy-x" gives "offroad-easy", and an unmatched profile is returned unchanged.
        if (profile.startsWith("4x4-road") || profile.startsWith("truck")) {
            return "road-fast";
        } else if (profile.startsWith("4x4-scenic")) {
            return "road-fun";
        } else if (profile.startsWith("4x4-easy")) {
            return "offroad-easy";
        } else if (profile.startsWith("4x4-medium")) {
            return "offroad-medium";
        } else if (profile.startsWith("4x4-hard")) {
            return "offroad-hard";
        }
        return profile;
    }

    public static Map<String, String> getCommunityParams(@Nullable Context context,
                                                         @NonNull String profile) {
        // Match profiles and disabled availability both give an empty map, which callers treat as
        // no community options.
        if (!isCommunityProfile(profile) || !isCommunityEnabled(context)) {
            return new LinkedHashMap<>();
        }
        return buildCommunityOptions(profile, getCommunityMode(context),
                getVehicleClass(context), getMaxDifficulty(context));
    }

    @NonNull
    public static String normalizeMode(@Nullable String mode) {
        // Exact, case-sensitive comparison; null, "Strong" or any other value becomes "auto".
        if ("strong".equals(mode) || "prefer".equals(mode) || "off".equals(mode)) {
            return mode;
        }
        return "auto";
    }

    public static int clampToRange(int value, int maxValue) {
        // 0 is the "unset" value; valid values run from 1 to maxValue inclusive.
        if (value < 1 || value > maxValue) return 0;
        return value;
    }

    // ==================== QUERY HELPERS ====================

    public static Map<String, String> buildCommunityOptions(@NonNull String profile,
                                                            @Nullable String communityMode,
                                                            int vehicleParam,
                                                            int maxDifficulty) {
        Map<String, String> options = new LinkedHashMap<>();
        if (!isCommunityProfile(profile)) return options;

        String profileLower = profile.toLowerCase(Locale.ROOT);
        String baseProfile = mapRoutingProfile(profileLower);
        String mode = normalizeMode(communityMode);

        double weight;
        if ("off".equals(mode)) {
            weight = 0.0;
        } else if ("strong".equals(mode)) {
            weight = 0.8;
        } else if ("prefer".equals(mode)) {
            weight = 0.5;
        } else {
            // "auto" drops community weighting for fast-road bases such as "truck" or "4x4-road"
            // and uses 0.5 elsewhere.
            weight = baseProfile.startsWith("road-fast") ? 0.0 : 0.5;
        }

        // Mode "off", or "auto" on a fast-road base, returns the empty map here.
        if (weight <= 0.0) return options;

        // By this point weight can only be 0.8 or 0.5, so those are the only two strings written.
        options.put("community_weight", weight == 0.8 ? "0.8" : "0.5");
        options.put("community_family", "0");
        options.put("community_base", "1");
        options.put("community_floor", "0.6");

        // Off-road bases get surface 1 unless the mode is "strong"; road bases get surface 2;
        // other bases get no surface key.
        if (baseProfile.startsWith("offroad")) {
            if (!"strong".equals(mode)) {
                options.put("community_surface", "1");
            }
        } else if (baseProfile.startsWith("road")) {
            options.put("community_surface", "2");
        }

        if (baseProfile.startsWith("offroad-easy") || baseProfile.startsWith("adventure")
                || profileLower.startsWith("truck")) {
            options.put("community_skip_hard", "1");
        }

        int clampedVehicle = clampToRange(vehicleParam, 6);
        // Maximum difficulty is sent only alongside a valid vehicle class; for example, vehicle 3
        // with difficulty 5 yields community_vehicle=3 and no community_maxdif.
        if (clampedVehicle > 0) {
            options.put("community_vehicle", String.valueOf(clampedVehicle));
            int clampedMaxDif = clampToRange(maxDifficulty, 3);
            if (clampedMaxDif > 0) {
                options.put("community_maxdif", String.valueOf(clampedMaxDif));
            }
        }

        // LinkedHashMap keeps insertion order, which fixes the order of keys in toQueryString
        // output.
        return options;
    }

    public static String toQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Values are appended without URL encoding; for example, {community_weight=0.5}
            // becomes "&profile:community_weight=0.5", and an empty map gives "".
            sb.append("&profile:").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public static String buildCommunityQuery(@Nullable Context context, @NonNull String profile) {
        Map<String, String> params = getCommunityParams(context, profile);
        if (params.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        // Mode is read again from preferences; with mode "prefer", vehicle 3 and difficulty 2 the
        // result is "|cw=prefer/v3d2".
        sb.append("|cw=").append(getCommunityMode(context));

        if (params.containsKey("community_vehicle")) {
            sb.append("/v").append(params.get("community_vehicle"));
            if (params.containsKey("community_maxdif")) {
                sb.append("d").append(params.get("community_maxdif"));
            }
        }
        return sb.toString();
    }
}
