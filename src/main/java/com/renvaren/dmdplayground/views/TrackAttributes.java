package com.renvaren.dmdplayground.views;

import android.content.Context;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.ImproveRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fixed menus behind the improve-OSM panel.
 * <p>
 * Every answer is a {@code (key, value)} pair taken from {@link ImproveRules}; the panel only
 * lets the user pick from these lists. Labels are translatable; the stored {@code key}/{@code value}
 * are the fixed vocabulary, identical in every language.
 */
public final class TrackAttributes {

    private TrackAttributes() { }

    /**
     * These indices are positions in TITLES, so their order must match that array. The answers and
     * categoryOf switch on them too.
     */
    public static final int SURFACE = 0;
    public static final int CONDITION = 1;
    public static final int TRACK_TYPE = 2;
    public static final int WIDTH = 3;
    public static final int SIGNS = 4;
    public static final int REPORT = 5;
    /** Number of top-level categories. */
    public static final int COUNT = 6;

    /** One selectable answer: the OSM {@code key}/{@code value} to write, and its shown label. */
    public static final class Tag {
        /**
         * For the sign category this is the sign's own key. Every other category repeats one
         * shared key across all of its answers.
         */
        public final String key;
        public final String value;
        final int labelRes;

        Tag(String key, String value, int labelRes) {
            this.key = key;
            this.value = value;
            this.labelRes = labelRes;
        }
    }

    private static final int[] TITLES = {
            R.string.improve_map_cat_surface,
            R.string.improve_map_cat_condition,
            R.string.improve_map_cat_tracktype,
            R.string.improve_map_cat_width,
            R.string.improve_map_cat_signs,
            R.string.improve_map_cat_report};

    /**
     * Each label array runs parallel to its ImproveRules list by index. add reads labels[i] for
     * every value, so a shorter array throws ArrayIndexOutOfBoundsException and a longer one
     * leaves labels unused.
     */
    private static final int[] SURFACE_LABELS = {
            R.string.improve_map_surface_asphalt, R.string.improve_map_surface_compacted,
            R.string.improve_map_surface_gravel, R.string.improve_map_surface_dirt,
            R.string.improve_map_surface_sand, R.string.improve_map_surface_rock,
            R.string.improve_map_surface_grass};

    /** Labels written assuming a motorcycle. */
    private static final int[] CONDITION_LABELS_MOTO = {
            R.string.improve_map_smooth_intermediate, R.string.improve_map_smooth_bad,
            R.string.improve_map_smooth_very_bad, R.string.improve_map_smooth_horrible,
            R.string.improve_map_smooth_very_horrible, R.string.improve_map_smooth_impassable};
    /** Labels written assuming a four-wheeled vehicle: car tiers. */
    private static final int[] CONDITION_LABELS_FOUR = {
            R.string.improve_map_smooth_car_intermediate, R.string.improve_map_smooth_car_bad,
            R.string.improve_map_smooth_car_very_bad, R.string.improve_map_smooth_car_horrible,
            R.string.improve_map_smooth_car_very_horrible, R.string.improve_map_smooth_impassable};

    private static final int[] TRACK_LABELS = {
            R.string.improve_map_track_grade1, R.string.improve_map_track_grade2,
            R.string.improve_map_track_grade3, R.string.improve_map_track_grade4,
            R.string.improve_map_track_grade5};
    private static final int[] WIDTH_LABELS = {
            R.string.improve_map_width_1, R.string.improve_map_width_1_5, R.string.improve_map_width_2,
            R.string.improve_map_width_2_5, R.string.improve_map_width_3, R.string.improve_map_width_5};
    private static final int[] SIGN_LABELS = {
            R.string.improve_map_sign_4wd_only, R.string.improve_map_sign_no_motor_vehicles,
            R.string.improve_map_sign_no_motorcycles, R.string.improve_map_sign_no_cars,
            R.string.improve_map_sign_no_motorhomes, R.string.improve_map_sign_no_atvs,
            R.string.improve_map_sign_private};
    private static final int[] REPORT_LABELS = {
            R.string.improve_map_report_gate, R.string.improve_map_report_barrier,
            R.string.improve_map_report_ford, R.string.improve_map_report_washout,
            R.string.improve_map_report_low_clearance, R.string.improve_map_report_missing_track};

    /**
     * There is no bounds check: a category outside 0..5 throws ArrayIndexOutOfBoundsException
     * instead of returning a fallback.
     */
    public static String getCategoryLabel(Context c, int category) {
        return c.getString(TITLES[category]);
    }

    /**
     * The answers for a top-level {@code category}, in display order. The condition (smoothness)
     * wording is vehicle-aware: moto wording for motorcycles, car wording for four-wheels.
     * An unknown category yields an empty immutable list.
     */
    public static List<Tag> createTags(Context c, int category) {
        // Known categories get a fresh mutable list on every call, while an unknown one gets the
        // shared immutable empty list.
        List<Tag> list = new ArrayList<>();
        switch (category) {
            case SURFACE:
                add(list, "surface", ImproveRules.SURFACES, SURFACE_LABELS);
                break;
            case CONDITION:
                // The vehicle family is read on each call, so the wording follows the current
                // selection and is not fixed at startup.
                add(list, "smoothness", ImproveRules.SMOOTHNESS,
                        fourWheels(c) ? CONDITION_LABELS_FOUR : CONDITION_LABELS_MOTO);
                break;
            case TRACK_TYPE:
                add(list, "tracktype", ImproveRules.TRACKTYPES, TRACK_LABELS);
                break;
            case WIDTH:
                add(list, "est_width", ImproveRules.WIDTHS, WIDTH_LABELS);
                break;
            case SIGNS:
                // SIGNS holds {key, value} pairs instead of bare values, because each sign writes
                // a different key. p[0] is the key and p[1] the value.
                for (int i = 0; i < ImproveRules.SIGNS.size(); i++) {
                    String[] p = ImproveRules.SIGNS.get(i);
                    list.add(new Tag(p[0], p[1], SIGN_LABELS[i]));
                }
                break;
            case REPORT:
                add(list, "note", ImproveRules.REPORTS, REPORT_LABELS);
                break;
            default:
                return Collections.emptyList();
        }
        return list;
    }

    private static void add(List<Tag> list, String key, List<String> values, int[] labels) {
        for (int i = 0; i < values.size(); i++) {
            list.add(new Tag(key, values.get(i), labels[i]));
        }
    }

    public static String labelOf(Context c, Tag a) {
        return c.getString(a.labelRes);
    }

    /**
     * The category index for an OSM {@code key}, e.g. {@code "surface"} → {@link #SURFACE}.
     * Used to look up an answer's label when only the key is stored. {@code -1} for a key with no menu.
     */
    public static int categoryIndex(String key) {
        if ("surface".equals(key)) return SURFACE;
        if ("smoothness".equals(key)) return CONDITION;
        if ("tracktype".equals(key)) return TRACK_TYPE;
        if ("est_width".equals(key)) return WIDTH;
        if ("note".equals(key)) return REPORT;
        // Sign keys are matched here by name and through isAccessKey. A sign key left out of both
        // makes labelFor fall back to the raw value and categoryFor to the raw key.
        if ("4wd_only".equals(key) || ImproveRules.isAccessKey(key)) return SIGNS;
        return -1;
    }

    /**
     * The shown label for an OSM (key, value), e.g. ({@code surface, compacted}). For a value
     * with no matching menu entry it falls back to the raw value with underscores as spaces.
     */
    public static String getTagLabel(Context c, String key, String value) {
        int category = categoryIndex(key);
        if (category >= 0) {
            // The whole menu is rebuilt for each lookup and scanned linearly. Both key and value
            // must match, since one sign category covers several keys.
            for (Tag a : createTags(c, category)) {
                if (a.key.equals(key) && a.value.equals(value)) return labelOf(c, a);
            }
        }
        // With no menu match, "very_bad" is shown as "very bad". A null value gives "" instead of
        // throwing.
        return value != null ? value.replace('_', ' ') : "";
    }

    /**
     * The localized category the key belongs to; the access-restriction keys share a single
     * sign category. Falls back to the raw key if it has no menu.
     */
    public static String getLabel(Context c, String key) {
        int category = categoryIndex(key);
        // The sign category uses its own singular title string, not the TITLES entry used for the
        // menu heading.
        if (category == SIGNS) return c.getString(R.string.improve_map_cat_sign);
        return category >= 0 ? getCategoryLabel(c, category) : (key != null ? key : "");
    }

    /** Whether the selected vehicle family is four-wheeled. */
    private static boolean fourWheels(Context c) {
        // Only the id "four_wheels" selects car wording; any other id, including null, gets the
        // motorcycle wording.
        String id = ImproveMapController.getInstance(c).getVehicleFamily();
        return "four_wheels".equals(id);
    }
}
