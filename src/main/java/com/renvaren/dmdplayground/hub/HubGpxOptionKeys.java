package com.renvaren.dmdplayground.hub;

/**
 * The fixed Hub option sets, plus normalisers mapping older spellings to the
 * current keys.
 */
public final class HubGpxOptionKeys {
    private HubGpxOptionKeys() { }

    /** Vehicle options, in fixed order. */
    public static final String[] VEHICLE = {
            "Road Only Vehicle",
            "Adventure Motorcycle",
            "Enduro Motorcycle",
            "4x4 Car / Pickup / Small Van",
            "4x4 Big Vans / RV",
            "ATV",
            "SSV"
    };

    /** Season options. */
    public static final String[] SEASON = {"Spring", "Summer", "Autumn", "Winter"};

    /** Old season spelling → current key. */
    public static String normaliseSeason(String season) {
        // Only the exact spelling "Fall" is mapped; everything else, null included, passes
        // through.
        return "Fall".equals(season) ? "Autumn" : season;
    }

    /** Old vehicle spellings → current keys. */
    public static String normalisePlaceVehicle(String vehicle) {
        // Matching is exact and case-sensitive. Any other value, including null, is returned
        // unchanged.
        if ("4x4 Car / Pickup".equals(vehicle)) return "4x4 Car / Pickup / Small Van";
        if ("4x4 Van / RV".equals(vehicle)) return "4x4 Big Vans / RV";
        return vehicle;
    }

    /** Ground options for places. */
    public static final String[] PLACE_GROUND = {
            "Paved",
            "Unpaved - Easy / Compacted",
            "Unpaved - Medium / Loosened",
            "Unpaved - Hard / Very Soft"
    };

    /** Old ground label → current label. */
    public static String normalisePlaceGround(String ground) {
        // The old label maps to the current hardest ground option, the last entry of PLACE_GROUND.
        return "Unpaved - Difficult / Very Loose".equals(ground)
                ? "Unpaved - Hard / Very Soft" : ground;
    }

    /** Crowd level options for places. */
    public static final String[] PLACE_CROWDED = {
            "Highly touristic - very crowded",
            "High number of visitors",
            "Average number of visitors",
            "Low number of visitors",
            "Rarely ever visited"
    };

    /** Continent options. */
    public static final String[] CONTINENT = {
            "Africa",
            "Asia",
            "Europe",
            "North America",
            "Oceania",
            "South America"
    };

    /** Difficulty options. */
    public static final String[] DIFFICULTY = {"Easy", "Medium", "Hard"};
}
