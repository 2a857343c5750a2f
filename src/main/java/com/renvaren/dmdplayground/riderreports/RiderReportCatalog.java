/*
 * Holds the static, read-only catalogue of rider-report types: each string key maps to a group, a
 * label resource and at most one follow-up question, and each group maps to a marker colour. A
 * picker can list types from MAIN, MORE or allTypes, ask question(type, fourSeater), store the
 * chosen Choice.value in the matching field, and later turn that stored value back into a label
 * with choiceLabelRes. RiderReportAvoid uses isEnforcement to refuse avoiding enforcement types,
 * and uses BLOCKED, GATE_LOCKED and FIRE in its closure rule. There is no mutable state, and the
 * public lists are unmodifiable.
 */
package com.renvaren.dmdplayground.riderreports;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rider-report taxonomy: type keys, groups, labels and the follow-up question each type
 * asks.
 *
 * <p>The enforcement types (police / speed_camera) are known and labelled like the rest but
 * are never avoidable.
 */
public final class RiderReportCatalog {

    /**
     * All members are static, so the private constructor stops anyone from creating an instance.
     */
    private RiderReportCatalog() {}

    // ---- Type keys ---------------------------------------------------------------------

    public static final String BLOCKED = "blocked";
    /**
     * These keys are compared with equals and used as switch cases. The persisted avoid list also
     * stores them as plain strings, so changing a value would stop earlier saved entries from
     * matching.
     */
    public static final String GATE_LOCKED = "gate_locked";
    public static final String WASHED_OUT = "washed_out";
    public static final String WATER = "water";
    public static final String MUD_SNOW = "mud_snow";
    public static final String EXTRA_DIFFICULTY = "extra_difficulty";
    public static final String SLIPPERY = "slippery";
    public static final String POLICE = "police";
    public static final String SPEED_CAMERA = "speed_camera";
    public static final String HUNTING = "hunting";
    public static final String ACCIDENT = "accident";
    public static final String VEHICLE_STOPPED = "vehicle_stopped";
    public static final String TRAFFIC = "traffic";
    public static final String OBSTACLE = "obstacle";
    public static final String FIRE = "fire";
    public static final String POTHOLE = "pothole";

    // ---- Answer field names (answers ride on the report itself) ----------------------

    public static final String FIELD_SUB = "sub";
    /**
     * A Question's field is one of these names, and choiceLabelRes only returns a label when the
     * field it is given equals the question's field. FIELD_SUB is shared by several questions, so
     * the type is what tells them apart.
     */
    public static final String FIELD_PASS = "pass";
    public static final String FIELD_DEPTH = "depth";
    public static final String FIELD_LEVEL = "level";

    // ---- Groups ------------------------------------------------------------------------

    public static final int GROUP_BLOCKED = 0;
    /**
     * groupColor switches on these values, so they must stay distinct.
     */
    public static final int GROUP_TRAIL = 1;
    public static final int GROUP_ROAD = 2;
    public static final int GROUP_ENFORCEMENT = 3;

    /** The main-row types. */
    public static final List<String> MAIN = Collections.unmodifiableList(Arrays.asList(
            BLOCKED, GATE_LOCKED, WASHED_OUT, WATER, MUD_SNOW, EXTRA_DIFFICULTY,
            SLIPPERY, POLICE, SPEED_CAMERA));

    /** The more-row types. */
    public static final List<String> MORE = Collections.unmodifiableList(Arrays.asList(
            HUNTING, ACCIDENT, VEHICLE_STOPPED, TRAFFIC, OBSTACLE, FIRE, POTHOLE));

    /**
     * A null key returns false, because neither list contains null. An unknown key also returns
     * false. Both lookups are linear scans over 16 keys in total.
     */
    public static boolean isKnown(String type) {
        return MAIN.contains(type) || MORE.contains(type);
    }

    /** police + speed_camera — shown but never avoided. */
    public static boolean isEnforcement(String type) {
        // The constant is the receiver of equals, so a null type returns false instead of
        // throwing.
        return POLICE.equals(type) || SPEED_CAMERA.equals(type);
    }

    /**
     * A switch on a null String throws, which is why null is handled first. Any key not listed,
     * such as slippery, hunting or fire, falls into GROUP_ROAD. For example, fire gets an amber
     * marker even though RiderReportAvoid weighs it as a closure.
     */
    public static int group(String type) {
        if (type == null) return GROUP_ROAD;
        switch (type) {
            case BLOCKED:
            case GATE_LOCKED:
                return GROUP_BLOCKED;
            case WASHED_OUT:
            case WATER:
            case MUD_SNOW:
            case EXTRA_DIFFICULTY:
                return GROUP_TRAIL;
            case POLICE:
            case SPEED_CAMERA:
                return GROUP_ENFORCEMENT;
            default:
                return GROUP_ROAD;
        }
    }

    // ---- Labels -----------------------------------------------------------------------

    public static int labelRes(String type) {
        // Null and unknown keys both fall back to the generic report title, so callers always get
        // a usable resource id.
        if (type == null) return R.string.rider_report_title;
        switch (type) {
            case BLOCKED: return R.string.rider_report_type_blocked;
            case GATE_LOCKED: return R.string.rider_report_type_gate_locked;
            case WASHED_OUT: return R.string.rider_report_type_washed_out;
            case WATER: return R.string.rider_report_type_water;
            case MUD_SNOW: return R.string.rider_report_type_mud_snow;
            case EXTRA_DIFFICULTY: return R.string.rider_report_type_extra_difficulty;
            case SLIPPERY: return R.string.rider_report_type_slippery;
            case POLICE: return R.string.rider_report_type_police;
            case SPEED_CAMERA: return R.string.rider_report_type_speed_camera;
            case HUNTING: return R.string.rider_report_type_hunting;
            case ACCIDENT: return R.string.rider_report_type_accident;
            case VEHICLE_STOPPED: return R.string.rider_report_type_vehicle_stopped;
            case TRAFFIC: return R.string.rider_report_type_traffic;
            case OBSTACLE: return R.string.rider_report_type_obstacle;
            case FIRE: return R.string.rider_report_type_fire;
            case POTHOLE: return R.string.rider_report_type_pothole;
            default: return R.string.rider_report_title;
        }
    }

    /** One preset answer. {@code value} is the catalogue key stored on the report;
     *  {@code labelRes} is the localized string shown for it. */
    public static final class Choice {
        public final String value;
        public final int labelRes;

        /**
         * The constructor is package-private, so choices are only created inside this package, in
         * practice here in the catalogue.
         */
        Choice(String value, int labelRes) {
            this.value = value;
            this.labelRes = labelRes;
        }
    }

    /** The single follow-up question a type asks. */
    public static final class Question {
        public final String field;
        public final int titleRes;
        /** Default answer, or null when there is none. */
        public final String defaultValue;
        public final List<Choice> choices;

        Question(String field, int titleRes, String defaultValue, Choice... choices) {
            this.field = field;
            this.titleRes = titleRes;
            this.defaultValue = defaultValue;
            // The choice list is wrapped as unmodifiable so callers cannot change these shared
            // static questions.
            this.choices = Collections.unmodifiableList(Arrays.asList(choices));
        }
    }

    // ---- Follow-up questions -----------------------------------------------------------

    private static final Question Q_BLOCKED = new Question(FIELD_SUB, R.string.rider_report_q_which, "barrier",
            new Choice("barrier", R.string.rider_report_sub_barrier),
            new Choice("sign_private", R.string.rider_report_sub_sign_private),
            new Choice("fallen_tree", R.string.rider_report_sub_fallen_tree),
            new Choice("works", R.string.rider_report_sub_works),
            new Choice("event", R.string.rider_report_sub_event),
            new Choice("bridge_out", R.string.rider_report_sub_bridge_out));

    /**
     * The values "no" here, and "above_boot" and "not_tried" in Q_DEPTH, are the exact strings
     * RiderReportAvoid.isClosure tests. Renaming any of them would silently drop those answers
     * from the closure weight.
     */
    private static final Question Q_PASS = new Question(FIELD_PASS, R.string.rider_report_q_pass, null,
            new Choice("no", R.string.rider_report_pass_no),
            new Choice("hard", R.string.rider_report_pass_hard),
            new Choice("yes", R.string.rider_report_pass_yes));

    private static final Question Q_DEPTH = new Question(FIELD_DEPTH, R.string.rider_report_q_depth, null,
            new Choice("below_boot", R.string.rider_report_depth_below_boot),
            new Choice("above_boot", R.string.rider_report_depth_above_boot),
            new Choice("not_tried", R.string.rider_report_depth_not_tried));

    /**
     * A non-null default should be one of the question's own choice values, as "mud" is here.
     */
    private static final Question Q_MUD_SNOW = new Question(FIELD_SUB, R.string.rider_report_q_which, "mud",
            new Choice("mud", R.string.rider_report_sub_mud),
            new Choice("snow", R.string.rider_report_sub_snow),
            new Choice("ice", R.string.rider_report_sub_ice));

    private static final Question Q_SLIPPERY = new Question(FIELD_SUB, R.string.rider_report_q_which, null,
            new Choice("oil", R.string.rider_report_sub_oil),
            new Choice("gravel", R.string.rider_report_sub_gravel),
            new Choice("mud", R.string.rider_report_sub_mud),
            new Choice("ice", R.string.rider_report_sub_ice));

    /**
     * The default "mobile" matches the first choice.
     */
    private static final Question Q_CAMERA = new Question(FIELD_SUB, R.string.rider_report_q_which, "mobile",
            new Choice("mobile", R.string.rider_report_sub_mobile),
            new Choice("fixed", R.string.rider_report_sub_fixed));

    /** Difficulty levels worded for two-wheelers. */
    private static final Question Q_LEVEL_MOTO = new Question(FIELD_LEVEL, R.string.rider_report_q_level, null,
            new Choice("intermediate", R.string.improve_map_smooth_intermediate),
            new Choice("bad", R.string.improve_map_smooth_bad),
            new Choice("very_bad", R.string.improve_map_smooth_very_bad),
            new Choice("horrible", R.string.improve_map_smooth_horrible),
            new Choice("very_horrible", R.string.improve_map_smooth_very_horrible),
            new Choice("impassable", R.string.improve_map_smooth_impassable));

    /** The same levels worded for cars, except impassable which shares the two-wheeler label. */
    private static final Question Q_LEVEL_FOUR = new Question(FIELD_LEVEL, R.string.rider_report_q_level, null,
            new Choice("intermediate", R.string.improve_map_smooth_car_intermediate),
            new Choice("bad", R.string.improve_map_smooth_car_bad),
            new Choice("very_bad", R.string.improve_map_smooth_car_very_bad),
            new Choice("horrible", R.string.improve_map_smooth_car_horrible),
            new Choice("very_horrible", R.string.improve_map_smooth_car_very_horrible),
            new Choice("impassable", R.string.improve_map_smooth_impassable));

    /** The question this type asks, or null when the type is a plain pick-and-confirm
     *  (accident, traffic, obstacle, pothole, police, hunting, fire, vehicle_stopped,
     *  gate_locked). */
    public static Question question(String type, boolean fourSeater) {
        // Null is checked before the switch, because switching on null would throw. Types not
        // listed get null, meaning there is no follow-up question.
        if (type == null) return null;
        switch (type) {
            case BLOCKED: return Q_BLOCKED;
            case WASHED_OUT: return Q_PASS;
            case WATER: return Q_DEPTH;
            case MUD_SNOW: return Q_MUD_SNOW;
            case SLIPPERY: return Q_SLIPPERY;
            case SPEED_CAMERA: return Q_CAMERA;
            // Both level questions offer the same values and differ only in their wording. So a
            // stored level resolves to a label whichever fourSeater flag is later passed.
            case EXTRA_DIFFICULTY: return fourSeater ? Q_LEVEL_FOUR : Q_LEVEL_MOTO;
            default: return null;
        }
    }

    /** Localized label of an answer value, or 0 when the type's question does not offer it. */
    public static int choiceLabelRes(String type, String field, String value, boolean fourSeater) {
        // A null answer has no label, so the method returns 0 before doing any lookup.
        if (value == null) return 0;
        Question q = question(type, fourSeater);
        // For example, choiceLabelRes("water", "depth", "above_boot", false) finds Q_DEPTH, the
        // field matches, and it returns the above-boot label. Passing field "sub" instead returns
        // 0.
        if (q == null || !q.field.equals(field)) return 0;
        for (Choice c : q.choices) {
            if (c.value.equals(value)) return c.labelRes;
        }
        return 0;
    }

    /** Full catalogue in [main row..., more row...] order. */
    public static List<String> allTypes() {
        // Each call returns a fresh mutable list with the 9 main-row keys followed by the 7
        // more-row keys, so callers may change it freely.
        List<String> all = new ArrayList<>(MAIN);
        all.addAll(MORE);
        return all;
    }

    /** Marker fill colour per group (ARGB). */
    public static int groupColor(int group) {
        // Each colour is ARGB with the alpha byte fully opaque. Unknown group numbers get the same
        // amber as GROUP_ROAD.
        switch (group) {
            case GROUP_BLOCKED: return 0xFFD2352A;      // red
            case GROUP_TRAIL: return 0xFFF2711C;        // orange
            case GROUP_ENFORCEMENT: return 0xFF2563EB;  // blue
            case GROUP_ROAD:
            default: return 0xFFCA8A04;                 // amber
        }
    }
}
