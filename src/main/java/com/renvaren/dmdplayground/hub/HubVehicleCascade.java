package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Pure logic behind the vehicle cascade: a capability ladder of vehicle
 * names, lowest first, and helpers that place names and rungs on it.
 * No Android dependencies.
 */
public final class HubVehicleCascade {

    private HubVehicleCascade() {}

    /** Lowest-first capability ladder. */
    public static final List<String> LADDER = Collections.unmodifiableList(Arrays.asList(
            "Enduro Motorcycle",
            "Adventure Motorcycle",
            "ATV",
            "SSV",
            "4x4 Car / Pickup",
            "4x4 Van / RV"
    ));

    /** States a ladder rung can carry, as returned by {@link #state}. */
    public static final int RIDDEN        = 0;  // the rung is the rider's vehicle
    public static final int SUITS         = 1;  // above the rider's vehicle, within the ceiling
    public static final int POSSIBLE      = 2;  // anything else within range
    public static final int NOT_SUITABLE  = 3;  // above the ceiling
    public static final int UNKNOWN       = 4;  // beyond both the rider's vehicle and the ceiling

    /**
     * Index of {@code displayName} in the LADDER, or -1 when it is null or
     * not one of the known vehicle names.
     */
    public static int index(String displayName) {
        if (displayName == null) return -1;
        // The match is exact and case-sensitive; any other spelling gives -1.
        return LADDER.indexOf(displayName);
    }

    /**
     * Highest LADDER name among {@code vehicleNames}; "" when none of them is
     * on the ladder. Null and unrecognised names are skipped.
     */
    public static String largestOf(Collection<String> vehicleNames) {
        int max = -1;
        if (vehicleNames != null) {
            for (String name : vehicleNames) {
                int idx = index(name);
                if (idx > max) max = idx;
            }
        }
        if (max < 0) return "";
        return LADDER.get(max);
    }

    /**
     * The higher of the selection and the ceiling on the LADDER. Returns ""
     * when the ceiling is not a LADDER name; caller should not persist
     * anything in that case.
     */
    public static String normalisedMax(String currentSelection, String trackCeilingName) {
        int selectedIdx = index(currentSelection);
        int ceilingIdx = index(trackCeilingName);
        // A selection that is not on the ladder (-1) always loses to the ceiling in the max below.
        if (ceilingIdx < 0) return "";
        return LADDER.get(Math.max(ceilingIdx, selectedIdx));
    }

    /**
     * Every LADDER vehicle from the lowest rung up to the higher of the two
     * names; empty when neither is on the ladder.
     */
    public static List<String> cascade(String currentSelection, String trackCeilingName) {
        // Example: "ATV" (2) and "SSV" (3) give the first four rungs, Enduro through SSV.
        int top = Math.max(index(currentSelection), index(trackCeilingName));
        if (top < 0) return new ArrayList<>();
        return new ArrayList<>(LADDER.subList(0, top + 1));
    }

    /**
     * State a ladder rung carries relative to the rider's vehicle and the
     * fleet's ceiling.
     */
    public static int state(int riderIdx, int trackFloorIdx, int poolMinCeiling) {
        // The first argument is the rung being classified. With no ceiling (-1), the limit is the
        // floor alone.
        int riderCeiling = Math.max(trackFloorIdx, poolMinCeiling);
        // Checked first, so a rung above the ceiling is NOT_SUITABLE even when it equals the
        // floor. Example with floor 1 and ceiling 3: rung 4 is NOT_SUITABLE, 1 is RIDDEN, 2 and 3
        // SUIT, and 0 is POSSIBLE.
        if (poolMinCeiling >= 0 && riderIdx > poolMinCeiling) return NOT_SUITABLE;
        if (riderIdx > riderCeiling)                          return UNKNOWN;   // beyond the most capable tag
        if (riderIdx == trackFloorIdx)                        return RIDDEN;
        if (trackFloorIdx >= 0 && riderIdx > trackFloorIdx)   return SUITS;
        if (trackFloorIdx < 0 && riderIdx == poolMinCeiling)  return SUITS;     // rider's vehicle is the fleet ceiling
        return POSSIBLE;
    }

    /**
     * Per-rung difficulty grade. The anchor is the rider's vehicle, or the
     * fleet ceiling when none is set; the anchor rung gets
     * {@code calibrationMax}, each rung below it one less, never below 1.
     * Returns 0 when there is no anchor, {@code calibrationMax <= 0}, or the
     * rung lies above the anchor.
     */
    public static int difficultyFor(int rungIdx, int riderIdx,
                                    int fleetMinCeiling, int calibrationMax) {
        int anchorIdx = riderIdx >= 0 ? riderIdx : fleetMinCeiling;
        if (calibrationMax <= 0 || anchorIdx < 0 || rungIdx > anchorIdx) return 0;
        // Example with calibrationMax 5 and anchor 3: rung 3 gives 5, rung 2 gives 4, rung 0 gives
        // 2. With max 2 and anchor 4, rung 0 is clamped up to 1.
        return Math.max(1, calibrationMax - (anchorIdx - rungIdx));
    }
}
