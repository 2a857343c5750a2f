/*
 * Maps free-form point category strings to canonical labels, decides which ones are private and
 * picks a drawable for each. normalizeType expands a private base name such as home into its full
 * label ending in (will not be public), and returns any other string trimmed but otherwise
 * unchanged. isPrivateType, getTypeIcon and getPrivateTypeIcon all pass their input through it
 * first. POINT_TYPES lists the public categories and PRIVATE_TYPES the five private ones; every
 * entry of both has a case in getTypeIcon, so the arrays and the switches must be changed
 * together. The class has only static members.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.R;

public abstract class PointCategories {

    /**
     * Normalize a category string to canonical form.
     */
    public static String normalizeType(String type) {
        // Null stays null, and callers check for null first because a switch on a null string
        // throws.
        if (type == null) return null;

        String t = type.trim();

        // Check against known private types
        for (String p : PRIVATE_TYPES) {
            // The base is the text before the first ' (', e.g. Home from 'Home (will not be
            // public)'; every PRIVATE_TYPES entry must contain ' (', or substring gets -1 and
            // throws.
            String base = p.substring(0, p.indexOf(" ("));
            // Case-insensitive only for private bases: ' work ' becomes 'Work (will not be
            // public)', while 'restaurant' is returned as it is and so finds no case in the
            // case-sensitive switches.
            if (base.equalsIgnoreCase(t)) return p;
        }

        // Normal categories – return as-is
        return t;
    }

    /**
     * Check if the point type is private and should not be shown on map
     */
    public static boolean isPrivateType(String type) {
        if (type == null) return false;

        String normalized = normalizeType(type);

        // Works for both base names and full labels because normalizeType expands the base; 'Swim
        // (Lake / River / Beach)' contains ' (' but not this suffix, so it stays public.
        return normalized.endsWith("(will not be public)");
    }

    /**
     * Get icon resource for a type.
     */
    public static int getTypeIcon(String type) {
        if (type == null) return 0;
        String normalized = normalizeType(type);
        // Matching is exact and case-sensitive on the normalized string; an unknown type gives 0
        // instead of a resource id.
        switch (normalized) {
            case "Fuel Station":
                return R.drawable.hub_point_fuel;
            case "Restaurant":
                return R.drawable.hub_point_restaurant;
            case "Coffee / Bar":
                return R.drawable.hub_point_coffee_bar;
            case "Accommodation":
                return R.drawable.hub_point_accommodation;
            case "Campground":
                return R.drawable.hub_point_campground;
            case "Picnic Area":
                return R.drawable.hub_point_picnic_area;
            case "Bank / ATM":
                return R.drawable.hub_point_bank_atm;
            case "Restrooms / WC":
                return R.drawable.hub_point_restrooms;
            case "Bridge":
                return R.drawable.hub_point_bridge;
            case "Cave":
                return R.drawable.hub_point_cave;
            case "View Point":
                return R.drawable.hub_point_viewpoint;
            case "Repair Shop":
                return R.drawable.hub_point_repair_shop;
            case "Shopping / Store":
                return R.drawable.hub_point_shopping;
            case "Hospital / Medical":
                return R.drawable.hub_point_medical;
            case "Pharmacy":
                return R.drawable.hub_point_pharmacy;
            case "Amusement Park":
                return R.drawable.hub_point_amusement_park;
            case "Airport":
                return R.drawable.hub_point_airport;
            case "Monument":
                return R.drawable.hub_point_monument;
            case "Ferry":
                return R.drawable.hub_point_ferry;
            case "Church":
                return R.drawable.hub_point_church;
            case "Cemetery":
                return R.drawable.hub_point_cemetery;
            case "Police":
                return R.drawable.hub_point_police;
            case "Fishing Spot":
                return R.drawable.hub_point_fishing_spot;
            case "Off-Road Area":
                return R.drawable.hub_point_off_road_area;
            case "Mountain Pass":
                return R.drawable.hub_point_mountain_pass;
            case "Motorcycle & Car Parking":
                return R.drawable.hub_point_parking;
            case "Water Source":
                return R.drawable.hub_point_water_source;
            case "Wild Camping Spot":
                return R.drawable.hub_point_wild_camping;
            case "Peak":
                return R.drawable.hub_point_peak;
            case "River or Lake Side":
                return R.drawable.hub_point_river_lake_side;
            case "Water Crossing":
                return R.drawable.hub_point_water_crossing;
            case "Swim (Lake / River / Beach)":
                return R.drawable.hub_point_swim;
            case "Toll / Barrier":
                return R.drawable.hub_point_toll_barrier;
            case "RV Parking":
                return R.drawable.hub_point_rv_parking;
            case "Dam":
                return R.drawable.hub_point_dam;
            case "Information":
                return R.drawable.hub_point_information;
            case "Historic / Ruins":
                return R.drawable.hub_point_historic;
            case "Natural Highlight":
                return R.drawable.hub_point_natural_highlight;
            case "Museum / Tourist Attraction":
                return R.drawable.hub_point_museum;
            case "Start of a Good Trail":
                return R.drawable.hub_point_start_trail;
            case "Danger (will not be public)":
                return R.drawable.hub_point_private_danger;
            case "Fence (will not be public)":
                return R.drawable.hub_point_private_fence;
            case "Home (will not be public)":
                return R.drawable.hub_point_private_home;
            case "Work (will not be public)":
                return R.drawable.hub_point_private_work;
            case "Other (will not be public)":
                return R.drawable.hub_point_private_other;
            default:
                return 0;
        }
    }

    /**
     * Get icon resource for private types only.
     */
    public static int getPrivateTypeIcon(String type) {
        if (type == null) return 0;
        String normalized = normalizeType(type);
        // Only the five private labels get the marker drawables; anything else falls to the
        // default branch.
        switch (normalized) {
            case "Home (will not be public)":
                return R.drawable.hub_point_private_home_marker;
            case "Work (will not be public)":
                return R.drawable.hub_point_private_work_marker;
            case "Fence (will not be public)":
                return R.drawable.hub_point_private_fence_marker;
            case "Danger (will not be public)":
                return R.drawable.hub_point_private_danger_marker;
            case "Other (will not be public)":
                return R.drawable.hub_point_private_other_marker;
            default:
                // Non-private types fall back to the regular type icon
                return getTypeIcon(type);
        }
    }

    /**
     * Public categories, 40 entries, each matched by a case in getTypeIcon; an entry added here
     * without a case gets icon 0.
     */
    public static final String[] POINT_TYPES = {
            "Fuel Station",
            "Restaurant",
            "Accommodation",
            "View Point",
            "Cave",
            "Campground",
            "Peak",
            "Mountain Pass",
            "Wild Camping Spot",
            "Water Source",
            "Picnic Area",
            "River or Lake Side",
            "Historic / Ruins",
            "Monument",
            "Natural Highlight",
            "Motorcycle & Car Parking",
            "RV Parking",
            "Swim (Lake / River / Beach)",
            "Start of a Good Trail",
            "Coffee / Bar",
            "Repair Shop",
            "Hospital / Medical",
            "Pharmacy",
            "Bank / ATM",
            "Police",
            "Restrooms / WC",
            "Shopping / Store",
            "Airport",
            "Ferry",
            "Toll / Barrier",
            "Bridge",
            "Church",
            "Museum / Tourist Attraction",
            "Cemetery",
            "Dam",
            "Fishing Spot",
            "Amusement Park",
            "Off-Road Area",
            "Information",
            "Water Crossing"
    };
    /**
     * Full private labels: normalizeType matches each by the text before ' (' and isPrivateType by
     * the shared suffix, so a new entry needs that form plus a case in both switches.
     */
    public static final String[] PRIVATE_TYPES = {
            "Other (will not be public)",
            "Fence (will not be public)",
            "Home (will not be public)",
            "Work (will not be public)",
            "Danger (will not be public)"
    };
}
