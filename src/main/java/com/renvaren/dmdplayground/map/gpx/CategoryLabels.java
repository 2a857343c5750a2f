/*
 * Holds a fixed set of category keys, a matching table of label pairs for each category, and a
 * lookup that turns a category key into a localized title through Android string resources.
 * CATEGORIES and CATEGORY_ITEMS are parallel by position, and getCategoryTitle recognizes the same
 * keys. The class is abstract and has only static members, so it is used without an instance.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds2;

public abstract class CategoryLabels {
    /**
     * Order matters: position i here names group i in CATEGORY_ITEMS. Each key here also has its
     * own case in getCategoryTitle, so a key added here needs a matching resource case there.
     */
    public static final String[] CATEGORIES = {
            "transportation","poi", "warnings", "services", "directions", "ground_type","difficulty", "markers"};

    /**
     * Each inner row is a two-element pair, and the second string sometimes differs from the
     * first, as with Peak paired with summit or Barrier with toll booth. Group sizes vary from 2
     * (markers) to 12 (poi), so callers must read each group's own length.
     */
    public static final String[][][] CATEGORY_ITEMS = {
            // transportation
            {
                    {"Bridge", "Bridge"},
                    {"Crossing", "crossing"},
                    {"Fuel Station", "gas station"},
                    {"Parking", "parking"}
            },
            // poi
            {
                    {"Lake", "Lake"},
                    {"Peak", "summit"},
                    {"Mountain Pass", "Mountain Pass"},
                    {"View Point", "scenic area"},
                    {"Restaurant", "restaurant"},
                    {"Accommodation", "lodging"},
                    {"Camping", "campground"},
                    {"Water", "drinking water"},
                    {"Cave", "cave"},
                    {"Ruins", "Ruins"},
                    {"Nature", "Tree"},
                    {"River", "River"}
            },
            // warnings
            {
                    {"Slow Down", "Slow Down"},
                    {"Water Crossing", "Water Crossing"},
                    {"Danger", "danger"},
                    {"Barrier", "toll booth"},
                    {"Fence", "Fence"},
            },
            // services
            {
                    {"Repair", "car repair"},
                    {"Hospital", "hospital"},
                    {"Info", "information"}
            },
            // directions
            {
                    {"Left", "Turn Left"},
                    {"Right", "Turn Right"},
                    {"Straight", "Straight"},
                    {"U-Turn", "U-Turn"}
            },
            // ground_type
            {
                    {"Paved", "Paved"},
                    {"Gravel", "Gravel"},
                    {"Dirt", "Dirt"},
                    {"Sand", "Sand"},
                    {"Rock", "Rock"},
                    {"Grass", "Grass"},
                    {"Mud", "Mud"},
                    {"Snow", "Snow"},
                    {"Ice", "Ice"}
            },
            // difficulty
            {
                    {"Very Easy", "Very Easy"},
                    {"Easy", "Easy"},
                    {"Medium", "Medium"},
                    {"Hard", "Hard"},
                    {"Very Hard", "Very Hard"},
                    {"Extreme", "Extreme"}
            },
            // markers
            {
                    {"Flag", "flag"},
                    {"Work", "Work"}
            }
    };

    /**
     * Looks up the display title for a category key.
     * Returns the key itself if no title is defined.
     */
    public static String getCategoryTitle(Context context, String key) {
        // A switch on a String calls the key's hashCode first, so a null key throws
        // NullPointerException instead of reaching the default branch.
        switch (key) {
            case "transportation": return context.getString( ResourceIds2.resTransportation);
            case "poi":            return context.getString(ResourceIds2.resPoi);
            case "warnings":       return context.getString(ResourceIds2.resWarnings);
            case "services":       return context.getString(ResourceIds2.resServices);
            case "directions":     return context.getString(ResourceIds2.resDirections);
            case "ground_type":    return context.getString(ResourceIds2.resGroundType);
            case "difficulty":     return context.getString(ResourceIds2.resDifficulty);
            case "markers":        return context.getString(ResourceIds2.resMarkers);
            // Unknown keys fall back to the raw key, for example "parking" returns "parking"
            // unchanged.
            default:               return key;
        }
    }

}
