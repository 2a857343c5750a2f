/*
 * Wraps a BRouter profile string and optional adventure settings as an immutable value. Most
 * behaviour keys off baseProfile(), which drops everything from the first "--" and maps prefixed
 * variants onto one canonical token. Colour, label resource, description and travel-time
 * correction each switch on that token. getDisplayName adds a plain-words hint built from the
 * modifiers after "--". equals and hashCode compare both fields, so equal strings with different
 * adventure settings are unequal.
 */
package com.renvaren.dmdplayground.planner;

import android.content.Context;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;

import java.util.Objects;

public final class PlannerProfile {

    private static final String DEFAULT_PROFILE_STRING = "road-fun-all";

    private final String profileString;
    private final String adventureSettings;

    public PlannerProfile(String profileString, String adventureSettings) {
        this.profileString = profileString;
        this.adventureSettings = adventureSettings;
    }

    public static PlannerProfile getDefault() {
        return new PlannerProfile(DEFAULT_PROFILE_STRING, null);
    }

    /**
     * A null or empty string yields the default profile with null adventure settings, discarding
     * any adventureSettings passed in.
     */
    public static PlannerProfile fromBrouterProfile(String profileString, String adventureSettings) {
        if (profileString == null || profileString.isEmpty()) {
            return getDefault();
        }
        return new PlannerProfile(profileString, adventureSettings);
    }

    public String getBrouterProfile() {
        return profileString;
    }

    public String getAdventureSettings() {
        return adventureSettings;
    }

    /**
     * Profile pill color, keyed off the base profile (modifiers ignored).
     * ARGB ints so they drop straight into a drawable tint.
     */
    public int getColor() {
        // Bases without their own case, such as road-fast, match-any or an unknown token, all get
        // the fallback colour.
        return switch (baseProfile()) {
            case "road-fun" -> 0xFF4CAF50;
            case "offroad-easy" -> 0xFFFFB74D;
            case "offroad-medium" -> 0xFFFF9800;
            case "offroad-hard" -> 0xFFE53935;
            case "adventure-advanced" -> 0xFFFBBF24;
            default -> 0xFF00B4FF;
        };
    }

    /** Localised profile label, with a short plain-words hint of any
     *  modifiers. Falls back to the raw string for an unknown profile. */
    public CharSequence getDisplayName(Context context) {
        int resId = nameRes();
        // 0 from nameRes means the base token is unknown, so the whole raw string, modifiers
        // included, is shown and no hint is appended.
        if (resId == 0) {
            return profileString;
        }
        String name = context.getString(resId);
        String hint = profileModifierHint();
        return (hint == null || hint.isEmpty()) ? name : name + "  ·  " + hint;
    }

    /** Plain-words list of the BRouter modifiers present (tolls, motorways,
     *  rivers, small roads), e.g. "no tolls, rivers". Modifiers live after
     *  "--". Returns null when none of them is present. */
    private String profileModifierHint() {
        // Each check is a plain substring test, and hints come out in check order rather than
        // string order: "road-fun--river--tolls" gives "no tolls, rivers". Any one of the four avd
        // modifiers adds a single "small roads".
        if (!profileString.contains("--")) return null;
        StringBuilder sb = new StringBuilder();
        if (profileString.contains("--tolls"))     append(sb, "no tolls");
        if (profileString.contains("--motorways")) append(sb, "no motorways");
        if (profileString.contains("--river"))     append(sb, "rivers");
        if (profileString.contains("--avdpri") || profileString.contains("--avdsec")
                || profileString.contains("--avdter") || profileString.contains("--avdurb"))
            append(sb, "small roads");
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static void append(StringBuilder sb, String word) {
        // Separates entries only after the first, so a single modifier produces no leading comma.
        if (sb.length() > 0) sb.append(", ");
        sb.append(word);
    }

    /**
     * Returns 0 as the no-resource signal, which getDisplayName tests for; new profiles need a
     * case here to get a localised label.
     */
    int nameRes() {
        return switch (baseProfile()) {
            case "road-fun" -> R.string.nav_profile_road_fun;
            case "road-fast" -> R.string.nav_profile_road_fast;
            case "offroad-easy" -> R.string.nav_profile_offroad_easy;
            case "offroad-medium" -> R.string.nav_profile_offroad_medium;
            case "offroad-hard" -> R.string.nav_profile_offroad_hard;
            case "adventure-advanced" -> R.string.nav_profile_adventure;
            case "match-any" -> R.string.nav_profile_match_any;
            default -> 0;
        };
    }

    /** Localised one-liner describing the profile. Keys off the base
     *  profile; falls back to the raw string for an unknown profile. */
    public CharSequence getDescription(Context context) {
        // Unknown bases return the full raw string, modifiers included, as the description.
        return switch (baseProfile()) {
            case "road-fun" -> context.getString(R.string.nav_profile_road_fun_desc);
            case "road-fast" -> context.getString(R.string.nav_profile_road_fast_desc);
            case "offroad-easy" -> context.getString(R.string.nav_profile_offroad_easy_desc);
            case "offroad-medium" -> context.getString(R.string.nav_profile_offroad_medium_desc);
            case "offroad-hard" -> context.getString(R.string.nav_profile_offroad_hard_desc);
            case "adventure-advanced" -> context.getString(R.string.nav_profile_adventure_desc);
            case "match-any" -> context.getString(R.string.nav_profile_match_any_desc);
            default -> profileString;
        };
    }

    /** The base-profile token, ignoring any BRouter "--" modifiers
     *  (motorways, tolls, ...). */
    String baseProfile() {
        // Splitting on "--" keeps only the part before the first modifier: "offroad-medium--tolls"
        // becomes "offroad-medium". A string starting with "--" gives an empty base. Prefix tests
        // fold variants such as "road-fun-all" onto "road-fun", and any "adventure…" base maps to
        // "adventure-advanced". Unknown bases are returned unchanged so each switch falls to its
        // default.
        String base = profileString.split("--")[0];
        if (base.startsWith("road-fast")) {
            return "road-fast";
        } else if (base.startsWith("road-fun")) {
            return "road-fun";
        } else if (base.startsWith("offroad-easy")) {
            return "offroad-easy";
        } else if (base.startsWith("offroad-medium")) {
            return "offroad-medium";
        } else if (base.startsWith("offroad-hard")) {
            return "offroad-hard";
        } else if (base.startsWith("adventure")) {
            return "adventure-advanced";
        } else if (base.equals("gpx-match-any") || base.equals("match-any")) {
            return "match-any";
        }
        return base;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlannerProfile that)) {
            return false;
        }
        return profileString.equals(that.profileString)
                && Objects.equals(adventureSettings, that.adventureSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileString, adventureSettings);
    }

    /**
     * Adjusts BRouter's travel time to a more realistic estimate for the given profile.
     *
     * @param brouterTimeSec  travel time as reported by BRouter
     * @param distanceMeters  total route distance in metres
     * @return corrected travel time in seconds
     */
    public double adjustTravelTime(double brouterTimeSec, double distanceMeters) {
        double distKm = distanceMeters / 1000.0;

        // Routes under 0.5 km keep BRouter's time, with a non-positive time clamped to 0.
        if (distKm < 0.5) {
            return brouterTimeSec > 0 ? brouterTimeSec : 0;
        }

        String base = baseProfile();
        switch (base) {
            case "offroad-hard":
                // Off-road profiles ignore BRouter's time and assume a fixed speed: 10 km at 35
                // km/h gives about 1029 s, at 40 km/h 900 s.
                return (distKm * 3600.0) / 35.0;

            case "adventure-advanced":
            case "offroad-medium":
            case "offroad-easy":
                return (distKm * 3600.0) / 40.0;

            case "road-fast":
            case "road-fun":
            default:
                // Checked before the speed division, so a zero time returns 0 instead of dividing
                // by zero.
                if (brouterTimeSec <= 0) return 0;

                if ("road-fast".equals(base) || "road-fun".equals(base)
                        || GpxProgressTracker.isMatchProfile(profileString)) {
                    return brouterTimeSec;
                }
                // Faster average speeds get a smaller slowdown factor. For example, 100 km in 4000
                // s averages 90 km/h, giving 4000 × 1.15 = 4600 s, while 100 km in 7200 s (50
                // km/h) gives 9360 s.
                double avgSpeedKmh = distKm / (brouterTimeSec / 3600.0);
                double factor;
                if (avgSpeedKmh >= 90) {
                    factor = 1.15;
                } else if (avgSpeedKmh >= 70) {
                    factor = 1.20;
                } else if (avgSpeedKmh >= 55) {
                    factor = 1.25;
                } else {
                    factor = 1.30;
                }
                return brouterTimeSec * factor;
        }
    }
}
