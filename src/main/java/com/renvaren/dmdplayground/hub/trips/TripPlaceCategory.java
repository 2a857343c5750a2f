/*
 * Maps each kind of shared trip place to a stable lookup id, a localized label resource, a Hub pin
 * category string, a pin symbol name and a pin icon drawable. byId turns a stored id back into its
 * constant and falls back to OTHER.
 */
package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.R;

public enum TripPlaceCategory {
    /**
     * Ids must stay unique, because byId returns the first constant in declaration order whose id
     * matches.
     */
    VIEWPOINT("viewpoint",   R.string.trip_share_cat_viewpoint, "View Point",               "scenic area",  R.drawable.places_pin_camera),
    FUEL     ("fuel",        R.string.trip_share_cat_fuel,      "Fuel Station",             "gas station",  R.drawable.places_pin_fuel),
    FOOD     ("food",        R.string.trip_share_cat_food,      "Restaurant",               "restaurant",   R.drawable.places_pin_restaurant),
    LODGING  ("lodging",     R.string.trip_share_cat_lodging,   "Accommodation",            "lodging",      R.drawable.places_pin_accomodation),
    CAMP     ("camp",        R.string.trip_share_cat_camp,      "Campground",               "campground",   R.drawable.places_pin_camping),
    WATER    ("water",       R.string.trip_share_cat_water,     "Water Source",             "drinking water", R.drawable.places_pin_water),
    SWIM     ("swim",        R.string.trip_share_cat_swim,      "Swim (Lake / River / Beach)", "Lake",      R.drawable.places_pin_swim),
    /**
     * TRAIL and OTHER share the "flag" symbol, so only id tells them apart.
     */
    TRAIL    ("trail",       R.string.trip_share_cat_trail,     "Start of a Good Trail",    "flag",         R.drawable.places_pin_blue_flag),
    DANGER   ("danger",      R.string.trip_share_cat_danger,    "Danger",                   "danger",       R.drawable.gpx_pin_circle_red),
    OTHER    ("other",       R.string.trip_share_cat_other,     "Other",                    "flag",         R.drawable.places_pin_red_pin);

    /** Stable id used to look the category up again. Never localized. */
    public final String id;
    /** Localized label. */
    public final int labelRes;
    /** The Hub map-pin category this maps to. */
    public final String hubCategory;
    /** Pin symbol name. */
    public final String sym;
    /** The marker's pin-icon drawable. */
    public final int iconRes;

    TripPlaceCategory(String id, int labelRes, String hubCategory,
                      String sym, int iconRes) {
        this.id = id;
        this.labelRes = labelRes;
        this.hubCategory = hubCategory;
        this.sym = sym;
        this.iconRes = iconRes;
    }

    /** The category with this id, or OTHER when none matches. */
    public static TripPlaceCategory byId(String id) {
        // The match is exact and case-sensitive, and a null id matches nothing without throwing
        // because it is the argument of equals. So "Fuel" or null falls through to OTHER.
        for (TripPlaceCategory c : values()) if (c.id.equals(id)) return c;
        // Unknown ids, such as those from a newer category list, land here rather than failing.
        return OTHER;
    }
}
