package com.renvaren.dmdplayground.map.hubpins;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The online pin layers. The key prefixes the per-layer preference keys
 * (hub_pins_*).
 */
public enum HubPinCategory {

    /**
     * Subtype names must match the server's text case-insensitively. Renaming one sends its pins
     * to Other and orphans stored hidden values.
     */
    LOCATIONS("locations", Arrays.asList(
            "Fuel Station", "Restaurant", "Accommodation", "View Point", "Cave",
            "Campground", "Peak", "Mountain Pass", "Wild Camping Spot",
            "Water Source", "Picnic Area", "River or Lake Side", "Historic / Ruins",
            "Monument", "Natural Highlight", "Motorcycle & Car Parking", "RV Parking",
            "Swim (Lake / River / Beach)", "Start of a Good Trail",
            "Coffee / Bar", "Repair Shop", "Hospital / Medical", "Pharmacy",
            "Bank / ATM", "Police", "Restrooms / WC", "Shopping / Store", "Airport",
            "Ferry", "Toll / Barrier", "Bridge", "Church",
            "Museum / Tourist Attraction", "Cemetery", "Dam", "Fishing Spot",
            "Amusement Park", "Off-Road Area", "Information", "Water Crossing")),

    SERVICES("services", Arrays.asList(
            "Vehicle Transportation", "Guided Tours", "Renting Service",
            "Off-Road Driving School", "Event Organization", "Repair & Maintenance Service",
            "Vehicle Tuning Service", "Specialized Product Shop", "Rural Accommodation"));

    /** Stable key: preference prefix hub_pins_<key>_*. */
    public final String key;
    /** Server subtypes plus {@code Other}, which catches unknown or missing categories. */
    public final List categories;

    /**
     * toArray into an array one slot longer leaves a trailing null, which is replaced by "Other".
     * LOCATIONS ends with 41 entries and SERVICES with 10. The list is read-only and fixed-size.
     */
    HubPinCategory(String key, List subtypes) {
        this.key = key;
        String[] values = (String[]) subtypes.toArray(new String[subtypes.size() + 1]);
        values[subtypes.size()] = "Other";
        this.categories = Collections.unmodifiableList(Arrays.asList(values));
    }

    public static HubPinCategory[] all() {
        return new HubPinCategory[]{LOCATIONS, SERVICES};
    }

    /**
     * Maps a server-side subtype to the known local subtype with the same name
     * (trimmed, case-insensitive), or {@code Other} when unknown.
     */
    public String matchCategory(String raw) {
        if (raw == null) {
            return "Other";
        }
        // Returns the canonical spelling, e.g. " fuel station " gives "Fuel Station". "other" also
        // resolves to Other.
        String lower = raw.trim().toLowerCase(java.util.Locale.ROOT);
        for (String category : (List<String>) categories) {
            if (category.toLowerCase(java.util.Locale.ROOT).equals(lower)) {
                return category;
            }
        }
        return "Other";
    }
}
