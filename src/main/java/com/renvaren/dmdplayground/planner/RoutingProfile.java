/*
 * Wraps a rider-chosen routing profile id and an optional options string, and turns the id into a
 * canonical type with getProfileType. The colour, label, resource id and travel-time methods all
 * switch on that type, so adding a type means updating getProfileType and each of those switches.
 * estimateCost runs calculateCost and then multiplies by a pace factor from RoutingProfiles.
 * Modifiers after "--" in the id are turned into a readable summary that getDescription appends to
 * the type name. Equality and hashing use both the id and the options.
 */
package com.renvaren.dmdplayground.planner;

import android.content.Context;

import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.RoutingProfiles;

import java.util.Objects;

/**
 * Identifies a routing profile chosen by the rider, e.g. "road-fun-all" or
 * "adventure-advanced" or the GPX-specific "gpx-match-any".
 * Modifiers such as "--tolls" or "--motorways" may be appended to the profile id;
 * an additional options string is carried in the 'options' field.
 */
public final class RoutingProfile {

    /**
     * Full id including any "--" modifiers, which getProfileType and getOptionsSummary parse. The
     * constructor does no null check, unlike create, and most methods call methods on this value.
     */
    public final String profile;
    /**
     * Only read by getOptions, equals and hashCode; the cost and description methods ignore it.
     */
    @Nullable
    public final String options;

    public RoutingProfile(String profile, @Nullable String options) {
        this.profile = profile;
        this.options = options;
    }

    /** Create a profile with optional options string; falls back to the default profile if empty. */
    public static RoutingProfile create(String profile, @Nullable String options) {
        // The options argument is dropped on fallback, so create("", "x") yields "road-fun-all"
        // with null options.
        if (profile == null || profile.isEmpty()) {
            return defaultProfile();
        }
        return new RoutingProfile(profile, options);
    }

    public static RoutingProfile defaultProfile() {
        // Its type is "road-fun", so calculateCost returns the base estimate unscaled for
        // distances of at least 0.5 km.
        return new RoutingProfile("road-fun-all", null);
    }

    public String getProfile() {
        return profile;
    }

    @Nullable
    public String getOptions() {
        return options;
    }

    public int getColor() {
        // Types without a case here, such as "road-fast", "truck", "match-any" and unrecognised
        // ids, get the default colour.
        switch (getProfileType()) {
            case "road-fun":
            case "4x4-scenic":        return 0xFF4CAF50;
            case "adventure-advanced": return 0xFFFBBF24;
            case "offroad-easy":
            case "4x4-easy":          return 0xFFFFB74D;
            case "offroad-medium":
            case "4x4-medium":        return 0xFFFF9800;
            case "offroad-hard":
            case "4x4-hard":          return 0xFFE53935;
            default:                   return 0xFF00B4FF;
        }
    }

    public CharSequence getDisplayName(android.content.Context context) {
        // An unrecognised type shows the raw id, including any "--" modifiers.
        switch (getProfileType()) {
            case "road-fast":              return context.getString(ResourceIds2.profileRoadFastLabel);
            case "road-fun":               return context.getString(ResourceIds2.profileRoadFunLabel);
            case "offroad-easy":           return context.getString(ResourceIds2.profileOffroadEasyLabel);
            case "offroad-medium":         return context.getString(ResourceIds2.profileOffroadMediumLabel);
            case "offroad-hard":           return context.getString(ResourceIds2.profileOffroadHardLabel);
            case "adventure-advanced":     return context.getString(ResourceIds2.profileAdventureAdvancedLabel);
            case "4x4-road":               return context.getString(ResourceIds2.profile4x4RoadLabel);
            case "4x4-scenic":             return context.getString(ResourceIds2.profile4x4ScenicLabel);
            case "match-any":              return context.getString(ResourceIds2.profileMatchAnyLabel);
            case "4x4-easy":               return context.getString(ResourceIds2.profile4x4EasyLabel);
            case "4x4-medium":             return context.getString(ResourceIds2.profile4x4MediumLabel);
            case "4x4-hard":               return context.getString(ResourceIds2.profile4x4HardLabel);
            case "4x4-match-any":          return context.getString(ResourceIds2.profile4x4MatchAnyLabel);
            case "truck":                  return context.getString(ResourceIds2.profileTruckLabel);
            default:                       return profile;
        }
    }

    /**
     * Estimate the route cost for this profile, scaled by the profile's pace factor.
     */
    public double estimateCost(double baseEstimate, double distanceMeters) {
        // The result is calculateCost's seconds multiplied by the pace factor that RoutingProfiles
        // holds for the full id.
        double byFx     = calculateCost(baseEstimate, distanceMeters);
        double paceFactor = RoutingProfiles.getPaceFactor(profile);
        return byFx * paceFactor;
    }

    /**
     * Estimate travel time in seconds: off-road profiles use a fixed average speed,
     * other profiles adjust the base estimate.
     */
    public double calculateCost(double baseEstimate, double distanceMeters) {
        double km = distanceMeters / 1000.0;
        // Short legs skip all type logic and return the base estimate clamped at zero, so 400 m
        // with base 60 gives 60, and base -5 gives 0.
        if (km < 0.5) {
            return baseEstimate > 0.0 ? baseEstimate : 0.0;
        }
        String type = getProfileType();
        double effectiveKph;
        // Off-road, hard 4x4 and adventure types ignore baseEstimate and derive time from a fixed
        // average speed, applied after the switch.
        switch (type) {
            case "4x4-hard":
                effectiveKph = 35.0;
                break;
            case "offroad-hard":
                effectiveKph = 35.0;
                break;
            case "4x4-medium":
                effectiveKph = 40.0;
                break;
            case "4x4-easy":
                effectiveKph = 40.0;
                break;
            case "offroad-medium":
                effectiveKph = 40.0;
                break;
            case "offroad-easy":
                effectiveKph = 40.0;
                break;
            case "adventure-advanced":
                effectiveKph = 40.0;
                break;
            default:
                // A non-positive base estimate yields zero before any road or match check.
                if (baseEstimate <= 0.0) return 0.0;
                // Road and truck types, and profiles for which GpxProgressTracker.isMatchProfile is
                // true, keep the base estimate unscaled.
                if ("road-fast".equals(type) || "road-fun".equals(type) ||
                        "4x4-road".equals(type) || "4x4-scenic".equals(type) ||
                        "truck".equals(type) || GpxProgressTracker.isMatchProfile(profile)) {
                    return baseEstimate;
                }
                // Slower average speeds get a larger correction
                double estimateKph = km / (baseEstimate / 3600.0);
                double factor;
                if (estimateKph >= 90.0) {
                    factor = 1.15;
                } else if (estimateKph >= 70.0) {
                    factor = 1.20;
                } else if (estimateKph >= 55.0) {
                    factor = 1.25;
                } else {
                    factor = 1.30;
                }
                return baseEstimate * factor;
        }
        // For example, 10 km at 40 kph gives 36000 / 40 = 900 seconds.
        return (km * 3600.0) / effectiveKph;
    }

    public String getProfileType() {
        // Only the text before the first "--" is matched, so "road-fun-all--tolls" becomes
        // "road-fun-all" and then "road-fun". The match-any forms need an exact match, while
        // others match by prefix, and any id starting with "adventure" maps to
        // "adventure-advanced". An unmatched base, including an empty one, is returned as is.
        String base = profile.split("--")[0];
        if (base.startsWith("road-fast"))           return "road-fast";
        if (base.startsWith("road-fun"))            return "road-fun";
        if (base.startsWith("offroad-easy"))        return "offroad-easy";
        if (base.startsWith("offroad-medium"))      return "offroad-medium";
        if (base.startsWith("offroad-hard"))        return "offroad-hard";
        if (base.startsWith("adventure"))           return "adventure-advanced";
        if (base.equals("gpx-match-any") || base.equals("match-any")) return "match-any";
        if (base.startsWith("4x4-road"))     return "4x4-road";
        if (base.startsWith("4x4-scenic"))   return "4x4-scenic";
        if (base.equals("4x4-match-any"))    return "4x4-match-any";
        if (base.startsWith("4x4-easy"))    return "4x4-easy";
        if (base.startsWith("4x4-medium"))  return "4x4-medium";
        if (base.startsWith("4x4-hard"))    return "4x4-hard";
        if (base.startsWith("truck"))        return "truck";
        return base;
    }

    /**
     * Zero marks a type with no name resource; getDescription checks for it.
     */
    public int getTypeNameResId() {
        switch (getProfileType()) {
            case "road-fast":               return ResourceIds2.profileRoadFastName;
            case "road-fun":                return ResourceIds2.profileRoadFunName;
            case "offroad-easy":            return ResourceIds2.profileOffroadEasyName;
            case "offroad-medium":          return ResourceIds2.profileOffroadMediumName;
            case "offroad-hard":            return ResourceIds2.profileOffroadHardName;
            case "adventure-advanced":      return ResourceIds2.profileAdventureAdvancedName;
            case "4x4-road":                return ResourceIds2.profile4x4RoadName;
            case "4x4-scenic":              return ResourceIds2.profile4x4ScenicName;
            case "match-any":               return ResourceIds2.profileMatchAnyName;
            case "4x4-easy":                return ResourceIds2.profile4x4EasyName;
            case "4x4-medium":              return ResourceIds2.profile4x4MediumName;
            case "4x4-hard":                return ResourceIds2.profile4x4HardName;
            case "truck":                   return ResourceIds2.profileTruckName;
            case "4x4-match-any":  return ResourceIds2.profile4x4MatchAnyName;
            default:                        return 0;
        }
    }

    public CharSequence getDescription(android.content.Context context) {
        int resId = getTypeNameResId();
        // Unknown types fall back to the raw id, and no options summary is added.
        if (resId == 0) return profile;
        String name = context.getString(resId);
        String opts = getOptionsSummary();
        if (opts != null && !opts.isEmpty()) {
            // For example, "road-fun-all--tolls--motorways" gives the road-fun name, then "  ·  no
            // tolls, no motorways".
            return name + "  ·  " + opts;
        }
        return name;
    }

    @Nullable
    public final String getOptionsSummary() {
        // Substring checks run on the whole id, so labels always follow this code order, not their
        // order in the id. Any of the four "--avd" modifiers produce a single "small roads". If
        // "--" is present but no modifier is recognised, the builder stays empty and null is
        // returned.
        if (!profile.contains("--")) return null;
        StringBuilder sb = new StringBuilder();
        if (profile.contains("--tolls"))       appendSeparated(sb, "no tolls");
        if (profile.contains("--motorways"))    appendSeparated(sb, "no motorways");
        if (profile.contains("--river"))      appendSeparated(sb, "rivers");
        if (profile.contains("--tall"))       appendSeparated(sb, "tall vehicle");
        if (profile.contains("--avdpri") || profile.contains("--avdsec") || profile.contains("--avdter") || profile.contains("--avdurb")) {
            appendSeparated(sb, "small roads");
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    public static void appendSeparated(StringBuilder sb, String text) {
        // The separator goes only between items, never before the first.
        if (sb.length() > 0) sb.append(", ");
        sb.append(text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoutingProfile)) return false;
        RoutingProfile other = (RoutingProfile) o;
        // Calls equals on this id, so equality depends on profile being non-null; options may be
        // null on either side.
        return profile.equals(other.profile) && Objects.equals(options, other.options);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(profile, options);
    }
}
