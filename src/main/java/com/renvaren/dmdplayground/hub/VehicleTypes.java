/*
 * Ranks six vehicle types by their position in TYPES and turns type names and numeric levels into
 * ranges and comparisons; every method works on the index, with -1 for a null or unknown name.
 */
package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class VehicleTypes {
    // ordered lowest to highest
    public static final List<String> TYPES = Collections.unmodifiableList(Arrays.asList(
            "Enduro Motorcycle",
            "Adventure Motorcycle",
            "ATV",
            "SSV",
            "4x4 Car / Pickup",
            "4x4 Van / RV"
    ));

    // every vehicle type up to the higher of the two named types;
    // empty when neither is known
    public static List<String> rangeOfTypes(String minLimit, String maxLimit) {
        // Example: (ATV, SSV) gives index 3 and the first four types; (null, unknown) gives -1 and
        // an empty list.
        int highest = Math.max(indexOfType(minLimit), indexOfType(maxLimit));
        if (highest < 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(TYPES.subList(0, highest + 1));
    }

    /**
     * Uses maxLimit when minLimit is negative. Example: level 1, floor 3, typeCount 6 gives max(1,
     * 6 - 2) = 4; a level above the floor gives 0.
     */
    public static int clampLevel(int level, int minLimit, int maxLimit, int typeCount) {
        int floor = minLimit < 0 ? maxLimit : minLimit;
        if (typeCount <= 0 || floor < 0 || level > floor) return 0;
        return Math.max(1, typeCount - (floor - level));
    }

    public static int indexOfType(String type) {
        return type == null ? -1 : TYPES.indexOf(type);
    }

    public static String highestType(Collection<String> types) {
        int highest = -1;
        if (types != null) {
            for (String type : types) {
                highest = Math.max(highest, indexOfType(type));
            }
        }
        return highest < 0 ? "" : TYPES.get(highest);
    }

    public static String higherType(String first, String second) {
        int firstLevel = indexOfType(first);
        int secondLevel = indexOfType(second);
        // Empty when second is unknown, even if first is known; an unknown first just yields
        // second.
        return secondLevel < 0 ? "" : TYPES.get(Math.max(secondLevel, firstLevel));
    }

    // classifies a level against a floor and a ceiling; returns a code from 0 to 4
    public static int compareLevel(int level, int yourFloor, int yourCeiling) {
        // Example with floor 1 and ceiling 3: level 4 gives 3, 1 gives 0, 2 gives 1, 0 gives 2;
        // code 4 needs a negative ceiling and a level above the floor.
        int ceiling = Math.max(yourFloor, yourCeiling);
        if (yourCeiling >= 0 && level > yourCeiling) return 3;
        if (level > ceiling) return 4;
        if (level == yourFloor) return 0;
        if (yourFloor >= 0 && level > yourFloor) return 1;
        if (yourFloor < 0 && level == yourCeiling) return 1;
        return 2;
    }

}
