/*
 * Fixed set of ten point-of-interest categories, each carrying a stored key, a label resource and
 * fallback label, a search term and an icon resource. fromKey turns a saved key back into its
 * category, and allCategories lists them in declaration order.
 */
package com.renvaren.dmdplayground.hub.trips;

import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;

public enum PoiCategory {
    VIEWPOINT("viewpoint", ResourceIds2.resViewpoint, "View Point", "scenic area", ResourceIds.iconViewpoint),
    FUEL("fuel", ResourceIds2.resFuel, "Fuel Station", "gas station", ResourceIds.iconFuel),
    FOOD("food", ResourceIds2.resFood, "Restaurant", "restaurant", ResourceIds.iconFood),
    LODGING("lodging", ResourceIds2.resLodging, "Accommodation", "lodging", ResourceIds.iconLodging),
    CAMP("camp", ResourceIds2.resCamp, "Campground", "campground", ResourceIds.iconCamp),
    WATER("water", ResourceIds2.resWater, "Water Source", "drinking water", ResourceIds.iconWater),
    SWIM("swim", ResourceIds2.resSwim, "Swim (Lake / River / Beach)", "Lake", ResourceIds.iconSwim),
    TRAIL("trail", ResourceIds2.resTrail, "Start of a Good Trail", "flag", ResourceIds.iconTrail),
    DANGER("danger", ResourceIds2.resDanger, "Danger", "danger", ResourceIds.iconDanger),
    OTHER("other", ResourceIds2.resOther, "Other", "flag", ResourceIds.iconOther);

    public final String key;
    public final int labelRes;
    public final String label;
    public final String searchTerm;
    public final int iconRes;

    PoiCategory(String key, int labelRes, String label, String searchTerm, int iconRes) {
        this.key = key;
        this.labelRes = labelRes;
        this.label = label;
        this.searchTerm = searchTerm;
        this.iconRes = iconRes;
    }

    /**
     * Builds a new array on each call, so a caller can reorder or change it without affecting
     * others. The order matches the declarations.
     */
    public static PoiCategory[] allCategories() {
        return new PoiCategory[]{
                VIEWPOINT,
                FUEL,
                FOOD,
                LODGING,
                CAMP,
                WATER,
                SWIM,
                TRAIL,
                DANGER,
                OTHER
        };
    }

    /**
     * Linear scan by exact, case-sensitive key. An unknown or null key yields OTHER rather than
     * null, so data saved with a key not listed here still loads.
     */
    public static PoiCategory fromKey(String key) {
        for (PoiCategory category : values()) {
            if (category.key.equals(key)) {
                return category;
            }
        }
        return OTHER;
    }
}
