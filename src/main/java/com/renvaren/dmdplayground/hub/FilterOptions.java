package com.renvaren.dmdplayground.hub;

/**
 * Filter option strings and normalization of legacy values.
 */
public abstract class FilterOptions {

    /**
     * The normalize methods below map older strings onto entries of these arrays.
     */
    public static final String[] MATCH_DIFFICULTY = {
            "Easy", "Medium", "Hard"
    };

    public static final String[] MATCH_VEHICLE = {
            "Road Only Vehicle", "Adventure Motorcycle", "Enduro Motorcycle",
            "4x4 Car / Pickup / Small Van", "4x4 Big Vans / RV", "ATV",
            "SSV"
    };

    public static final String[] MATCH_SEASON = {
            "Spring", "Summer", "Autumn", "Winter"
    };

    public static final String[] MATCH_SURFACE = {
            "Paved", "Unpaved - Easy / Compacted",
            "Unpaved - Medium / Loosened",
            "Unpaved - Hard / Very Soft"
    };

    public static final String[] TOURIST_LEVEL = {
            "Highly touristic - very crowded", "High number of visitors",
            "Average number of visitors", "Low number of visitors",
            "Rarely ever visited"
    };

    public static final String[] MATCH_REGION = {
            "Africa", "Asia", "Europe", "North America", "Oceania",
            "South America"
    };

    /**
     * Normalize a season string: "Fall" is mapped to "Autumn".
     */
    public static String normalizeSeason(String s) {
        // Exact, case-sensitive match. Any other value, including null, is returned unchanged.
        if ("Fall".equals(s)) return "Autumn";
        return s;
    }

    /**
     * Normalize a surface string: "Unpaved - Difficult / Very Loose" is
     * mapped to "Unpaved - Hard / Very Soft".
     */
    public static String normalizeSurface(String s) {
        // The replacement is an entry of MATCH_SURFACE; other values pass through unchanged.
        if ("Unpaved - Difficult / Very Loose".equals(s)) {
            return "Unpaved - Hard / Very Soft";
        }
        return s;
    }

    /**
     * Normalize a vehicle string: the older names are mapped to the
     * current ones.
     */
    public static String normalizeVehicle(String s) {
        // Both results are entries of MATCH_VEHICLE. Current, unknown and null values pass through
        // unchanged.
        if ("4x4 Car / Pickup".equals(s)) return "4x4 Car / Pickup / Small Van";
        if ("4x4 Van / RV".equals(s)) return "4x4 Big Vans / RV";
        return s;
    }

}
