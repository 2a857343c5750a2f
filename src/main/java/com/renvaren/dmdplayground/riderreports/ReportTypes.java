/*
 * Maps report type strings to display data: whether a type is known, its label resource, a
 * priority from 0 (critical) to 3 (info) and a color per priority. Types that take a subtype map
 * through getCategory to a shared ReportCategory. The category's key names the report field that
 * holds the value (sub, pass, depth or level), and its options give each accepted value a label.
 * getSubtypeValue joins the two steps, finding the category for a type and then the label of one
 * value. All tables are static finals, and the lists and option lists are unmodifiable.
 */
package com.renvaren.dmdplayground.riderreports;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The report-type catalog shared by all report-rendering components. */
public abstract class ReportTypes {

    /**
     * Unmodifiable raw lists of type strings; together they form the accepted set, and police and
     * speed_camera here are the types isCamera treats as enforcement.
     */
    public static final List hazardTypes = Collections.unmodifiableList(Arrays.asList(
            "blocked", "gate_locked", "washed_out", "water", "mud_snow", "extra_difficulty", "slippery", "police", "speed_camera"));
    public static final List incidentTypes = Collections.unmodifiableList(Arrays.asList(
            "hunting", "accident", "vehicle_stopped", "traffic", "obstacle", "fire", "pothole"));

    /**
     * True for types this build knows; fromJson() returns null for any other
     * type, dropping the whole report.
     */
    public static boolean isKnownType(String type) {
        // Exact, case-sensitive match; null gives false because neither list contains null.
        return hazardTypes.contains(type) || incidentTypes.contains(type);
    }

    /** Label resource for a report type; resUnknown for null or anything unrecognized. */
    public static int getLabelRes(String type) {
        // A switch on a null String would throw, so null is handled before it.
        if (type == null) return ResourceIds2.resUnknown;
        // Every type in the two lists has its own case; the default covers strings outside them.
        switch (type) {
            case "blocked": return ResourceIds2.resBlocked;
            case "gate_locked": return ResourceIds2.resGateLocked;
            case "fire": return ResourceIds2.resFire;
            case "water": return ResourceIds2.resWater;
            case "police": return ResourceIds2.resPolice;
            case "speed_camera": return ResourceIds2.resSpeedCamera;
            case "accident": return ResourceIds2.resAccident;
            case "traffic": return ResourceIds2.resTraffic;
            case "pothole": return ResourceIds2.resPothole;
            case "washed_out": return ResourceIds2.resWashedOut;
            case "mud_snow": return ResourceIds2.resMudSnow;
            case "extra_difficulty": return ResourceIds2.resExtraDifficulty;
            case "slippery": return ResourceIds2.resSlippery;
            case "hunting": return ResourceIds2.resHunting;
            case "vehicle_stopped": return ResourceIds2.resVehicleStopped;
            case "obstacle": return ResourceIds2.resObstacle;
            default: return ResourceIds2.resUnknown;
        }
    }

    /** Label resource of a subtype value within the type's category, or 0 if it doesn't match. */
    public static int getSubtypeValue(String type,String categoryKey, String value, boolean secondTrail) {
        // Example: type water, key depth and value above_boot find depthCategory and return
        // resAboveBoot. The same value with key sub returns 0 because the category key differs,
        // and so does a value that is not among the options. secondTrail changes the result only
        // for extra_difficulty, whose levels then use the alternate labels.
        if (value == null) return 0;
        ReportCategory c = getCategory(type,secondTrail);
        if (c == null || !c.type.equals(categoryKey)) return 0;
        for (ReportOption opt : c.subtypes) {
            if (opt.name.equals(value)) {
                return opt.labelRes;
            }
        }
        return 0;
    }

    public static int getPriority(String type) {
        // Lower numbers are more urgent; null, and any type without a case such as fire or
        // pothole, fall into 2.
        if (type == null) return 2;
        switch (type) {
            case "gate_locked":
            case "blocked":
                return 0; // critical
            case "water":
            case "washed_out":
            case "mud_snow":
            case "extra_difficulty":
                return 1; // warning
            case "police":
            case "speed_camera":
                return 3; // info
            default:
                return 2; // infrastructure
        }
    }

    public static int getColor(int priority) {
        // Colors are ARGB ints with full alpha; any priority outside 0 to 3 gets the same amber as
        // 2.
        switch (priority) {
            case 0: return 0xFFD2352A; // red
            case 1: return 0xFFF2711C; // orange
            case 2: return 0xFFCA8A04; // amber
            case 3: return 0xFF2563EB; // blue
            default: return 0xFFCA8A04;
        }
    }

    public static boolean isCamera(String type) {
        // These two types decide what ReportCache keeps out of its avoid list.
        return "police".equals(type) || "speed_camera".equals(type);
    }
    public static ReportCategory getCategory(String type, boolean secondTrail) {
        // Returns null for null, for types with no subtypes, and for police, which has no category
        // here. extra_difficulty is the only type whose category depends on secondTrail.
        if (type == null) return null;
        switch (type) {
            case "blocked": return barrierCategory;
            case "washed_out": return passCategory;
            case "water": return depthCategory;
            case "mud_snow": return muddyCategory;
            case "slippery": return looseSurfaceCategory;
            case "extra_difficulty": return secondTrail ? levelCategoryAlt : levelCategory;
            case "speed_camera": return cameraCategory;
            default: return null;
        }
    }


    // A subtype category of a report: its field key, name resource, default subtype and selectable subtypes.
    public static final class ReportCategory {
        /**
         * Name of the report field that carries the value, the same strings RiderReport.getKind
         * returns; this is not a report type.
         */
        public final String type;
        public final int nameRes;
        /**
         * One of the option names, or null for the pass, depth, level and loose-surface
         * categories.
         */
        public final String defaultSubtype;
        public final List<ReportOption> subtypes;

        public ReportCategory(String type,int nameRes,String defaultSubtype,ReportOption... subtypes) {
            this.type = type;
            this.nameRes = nameRes;
            this.defaultSubtype = defaultSubtype;
            // Arrays.asList wraps the varargs array, and the unmodifiable view blocks writes
            // through this field.
            this.subtypes = Collections.unmodifiableList(Arrays.asList(subtypes));
        }
    }

    // A selectable subtype: its wire value and label resource.
    public static final class ReportOption {
        public final String name;
        public final int labelRes;

        public ReportOption(String name, int labelRes) {
            this.name = name;
            this.labelRes = labelRes;
        }
    }

    /**
     * Several categories share the key sub, so getSubtypeValue tells them apart by the type passed
     * in, not by the key.
     */
    public static final ReportCategory barrierCategory = new ReportCategory("sub",
            ResourceIds2.resCatSub,"barrier",
            new ReportOption("barrier",ResourceIds2.resBarrier),
            new ReportOption("sign_private",ResourceIds2.resSignPrivate),
            new ReportOption("fallen_tree",ResourceIds2.resFallenTree),
            new ReportOption("works",ResourceIds2.resWorks),
            new ReportOption("event",ResourceIds2.resEvent),
            new ReportOption("bridge_out",ResourceIds2.resBridgeOut)
    );
    /**
     * Its option names are the pass values that isImpassable checks; no is the one it treats as
     * impassable.
     */
    public static final ReportCategory passCategory = new ReportCategory("pass", ResourceIds2.resCatPass,null,
                    new ReportOption("no",ResourceIds2.resNo),
                    new ReportOption("hard",ResourceIds2.resHard),
                    new ReportOption("yes",ResourceIds2.resYes)
    );
    /**
     * above_boot and not_tried are the depth values that isImpassable treats as impassable.
     */
    public static final ReportCategory depthCategory = new ReportCategory("depth", ResourceIds2.resCatDepth,null,
                    new ReportOption("below_boot",ResourceIds2.resBelowBoot),
                    new ReportOption("above_boot",ResourceIds2.resAboveBoot),
                    new ReportOption("not_tried",ResourceIds2.resNotTried)
    );
    public static final ReportCategory muddyCategory = new ReportCategory("sub", ResourceIds2.resCatSub,"mud",
                    new ReportOption("mud",ResourceIds2.resMud),
                    new ReportOption("snow",ResourceIds2.resSnow),
                    new ReportOption("ice",ResourceIds2.resIce)
    );
    public static final ReportCategory looseSurfaceCategory = new ReportCategory("sub", ResourceIds2.resCatSub,null,
                    new ReportOption("oil",ResourceIds2.resOil),
                    new ReportOption("gravel",ResourceIds2.resGravel),
                    new ReportOption("mud",ResourceIds2.resMud),
                    new ReportOption("ice",ResourceIds2.resIce)
    );
    public static final ReportCategory cameraCategory =  new ReportCategory("sub", ResourceIds2.resCatSub,"mobile",
            new ReportOption("mobile",ResourceIds2.resMobile),
            new ReportOption("fixed",ResourceIds2.resFixed)
    );
    /**
     * impassable is the level value that isImpassable checks.
     */
    public static final ReportCategory levelCategory = new ReportCategory("level", ResourceIds2.resCatLevel,null,
                    new ReportOption("intermediate",ResourceIds2.resIntermediate),
                    new ReportOption("bad",ResourceIds2.resBad),
                    new ReportOption("very_bad",ResourceIds2.resVeryBad),
                    new ReportOption("horrible",ResourceIds2.resHorrible),
                    new ReportOption("very_horrible",ResourceIds2.resVeryHorrible),
                    new ReportOption("impassable",ResourceIds2.resImpassable)
            );
    /**
     * Same option names as levelCategory with alternate labels, except impassable, whose label is
     * shared.
     */
    public static final ReportCategory levelCategoryAlt = new ReportCategory("level", ResourceIds2.resCatLevel,null,
                    new ReportOption("intermediate",ResourceIds2.resIntermediateAlt),
                    new ReportOption("bad",ResourceIds2.resBadAlt),
                    new ReportOption("very_bad",ResourceIds2.resVeryBadAlt),
                    new ReportOption("horrible",ResourceIds2.resHorribleAlt),
                    new ReportOption("very_horrible",ResourceIds2.resVeryHorribleAlt),
                    new ReportOption("impassable",ResourceIds2.resImpassable)
    );

}
