/*
 * Lists the fixed category values a location may carry and maps each one to Android string
 * resources. Private values are a base label followed by PRIVATE_SUFFIX. canonical normalizes
 * stored text, and isPrivate, labelRes and shortLabelRes all pass their input through it first. As
 * a result, "home", "Home" and "Home (will not be public)" all resolve to the same private value
 * and the same resources. Public values are only trimmed, so they must match the switch cases
 * exactly, case included.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.R;

/**
 * Location categories: public ones and private ones (public-style label plus the private suffix).
 */
public final class HubLocationCategories {

    /** Suffix that marks a private category's label. */
    public static final String PRIVATE_SUFFIX = "(will not be public)";

    /** Canonical public values. */
    public static final String[] PUBLIC = {
            "Fuel Station", "Restaurant", "Accommodation", "View Point", "Cave", "Campground", "Peak",
            "Wild Camping Spot", "Water Source", "Picnic Area", "River or Lake Side",
            "Historic / Ruins", "Monument", "Natural Highlight", "Motorcycle & Car Parking",
            "RV Parking", "Swim (Lake / River / Beach)", "Start of a Good Trail"
    };

    /** Canonical private values — base label + " " + {@link #PRIVATE_SUFFIX}. */
    public static final String[] PRIVATE = {
            "Other " + PRIVATE_SUFFIX, "Fence " + PRIVATE_SUFFIX, "Home " + PRIVATE_SUFFIX,
            "Work " + PRIVATE_SUFFIX, "Danger " + PRIVATE_SUFFIX
    };

    /**
     * Only static members; the private constructor blocks instances.
     */
    private HubLocationCategories() {}

    /** Canonical spelling of a stored category: the trimmed value, or the full private value when it
     *  matches a private category's base label (case-insensitive). */
    public static String canonical(String category) {
        if (category == null) return null;
        String trimmed = category.trim();
        for (String value : PRIVATE) {
            // The base is the text before " (": "Home (will not be public)" gives "Home". Every
            // PRIVATE entry contains " (" because the suffix begins with "(", so indexOf never
            // returns -1 here.
            String base = value.substring(0, value.indexOf(" ("));
            // Case-insensitive: "  home " returns "Home (will not be public)".
            if (base.equalsIgnoreCase(trimmed)) return value;
        }
        // Public and unknown values are only trimmed and keep their case, so "cave" stays "cave"
        // and labelRes returns 0 for it.
        return trimmed;
    }

    /** True when the category is a private variant. */
    public static boolean isPrivate(String category) {
        // The literal equals PRIVATE_SUFFIX; a bare base label such as "Work" counts as private
        // because canonical expands it first.
        return category != null && canonical(category).endsWith("(will not be public)");
    }

    /** Localized long label for a (canonical) category; 0 when unknown. */
    public static int labelRes(String category) {
        if (category == null) return 0;
        // Matches on the canonical value; a bare "Other", as returned by
        // HubLocation.getFirstCategory, reaches the loc_cat_other case through canonical.
        switch (canonical(category)) {
            case "Fuel Station":               return R.string.loc_cat_fuel_station;
            case "Restaurant":                 return R.string.loc_cat_restaurant;
            case "Accommodation":              return R.string.loc_cat_accommodation;
            case "View Point":                 return R.string.loc_cat_view_point;
            case "Cave":                       return R.string.loc_cat_cave;
            case "Campground":                 return R.string.loc_cat_campground;
            case "Peak":                       return R.string.loc_cat_peak;
            case "Wild Camping Spot":          return R.string.loc_cat_wild_camping;
            case "Water Source":               return R.string.loc_cat_water_source;
            case "Picnic Area":                return R.string.loc_cat_picnic_area;
            case "River or Lake Side":         return R.string.loc_cat_river_lake;
            case "Historic / Ruins":           return R.string.loc_cat_historic;
            case "Monument":                   return R.string.loc_cat_monument;
            case "Natural Highlight":          return R.string.loc_cat_natural;
            case "Motorcycle & Car Parking":   return R.string.loc_cat_moto_parking;
            case "RV Parking":                 return R.string.loc_cat_rv_parking;
            case "Swim (Lake / River / Beach)": return R.string.loc_cat_swim;
            case "Start of a Good Trail":      return R.string.loc_cat_trail_start;
            case "Other (will not be public)": return R.string.loc_cat_other;
            case "Fence (will not be public)": return R.string.loc_cat_fence;
            case "Home (will not be public)":  return R.string.loc_cat_home;
            case "Work (will not be public)":  return R.string.loc_cat_work;
            case "Danger (will not be public)": return R.string.loc_cat_danger;
            default:                           return 0;
        }
    }

    /** Short label for private categories. Other categories fall back to the long label. */
    public static int shortLabelRes(String category) {
        if (category == null) return 0;
        // Only the five private values have short labels; everything else falls through to
        // labelRes, which canonicalizes again and returns 0 for unknown values.
        switch (canonical(category)) {
            case "Other (will not be public)":  return R.string.loc_cat_other_short;
            case "Fence (will not be public)":  return R.string.loc_cat_fence_short;
            case "Home (will not be public)":   return R.string.loc_cat_home_short;
            case "Work (will not be public)":   return R.string.loc_cat_work_short;
            case "Danger (will not be public)": return R.string.loc_cat_danger_short;
            default:                            return labelRes(category);
        }
    }
}
