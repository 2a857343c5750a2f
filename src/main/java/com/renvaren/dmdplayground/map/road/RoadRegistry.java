/*
 * Builds a fixed table of road types once, when the class loads, in a static block that sends
 * every entry through an add overload. Each overload appends the entry to an ordered list and puts
 * it in an id-keyed map, so both collections stay in step. A repeated id would add a second list
 * item but replace the earlier map value. The query methods scan the list: getCategories collapses
 * runs of one category, and the two category getters filter it. getAll and getAllById return the
 * live collections themselves, so any change a caller makes is seen by every other caller.
 */
package com.renvaren.dmdplayground.map.road;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central registry of all road types.
 *
 * Single source of truth: each road type is defined once below and nowhere else.
 * Entries are grouped by category; getCategories() relies on entries of one category being adjacent.
 */
public class RoadRegistry {

    public static final int ZOOM_DEFAULT = 0; // sentinel meaning "theme default"
    /**
     * This is above every themeDefault and tileMinZoom in the table, whose highest value is 16.
     */
    public static final int ZOOM_HIDE = 99;

    public enum Category {
        HIGHWAYS(R.string.road_cat_highways),
        MAIN_ROADS(R.string.road_cat_main_roads),
        URBAN_MINOR(R.string.road_cat_urban_minor),
        PATHS_TRAILS(R.string.road_cat_paths_trails),
        PEDESTRIAN(R.string.road_cat_pedestrian);

        /**
         * This is an Android string resource id for the category's header text.
         */
        public final int nameResId;

        Category(int nameResId) {
            this.nameResId = nameResId;
        }
    }

    public static class RoadEntry {
        public final String id;
        public final int nameResId;
        public final int themeDefault;
        public final int tileMinZoom;
        /**
         * Only the add overload that takes a separate uiMinZoom can make this differ. Every table
         * entry goes through the other overloads, which copy tileMinZoom into it.
         */
        public final int uiMinZoom;
        public final Category category;
        public final int lineColor;
        public final boolean dashed;
        public final String xmlMarker;  // XML gen marker e.g. "<!--ROAD:motorway-->"
        public final boolean hidden;    // if true — excluded from getVisibleByCategory
        public final String[] linkedIds; // ids that receive the same zoom when this entry's zoom is set (null if none)

        public RoadEntry(String id, int nameResId, int themeDefault, int tileMinZoom, Category category, int lineColor, boolean dashed, boolean hidden, String[] linkedIds) {
            // The tile minimum is reused as the UI minimum.
            this(id, nameResId, themeDefault, tileMinZoom, tileMinZoom, category, lineColor, dashed, hidden, linkedIds);
        }

        public RoadEntry(String id, int nameResId, int themeDefault, int tileMinZoom, int uiMinZoom, Category category, int lineColor, boolean dashed, boolean hidden, String[] linkedIds) {
            this.id = id;
            this.nameResId = nameResId;
            this.themeDefault = themeDefault;
            this.tileMinZoom = tileMinZoom;
            this.uiMinZoom = uiMinZoom;
            this.category = category;
            this.lineColor = lineColor;
            this.dashed = dashed;
            this.xmlMarker = "<!--ROAD:" + id + "-->";
            this.hidden = hidden;
            this.linkedIds = linkedIds;
        }
    }

    // ── ALL ROAD TYPES ──

    private static final List<RoadEntry> ALL_ROADS = new ArrayList<>();
    /**
     * A LinkedHashMap keeps insertion order, so iterating BY_ID follows the same definition order
     * as ALL_ROADS.
     */
    private static final Map<String, RoadEntry> BY_ID = new LinkedHashMap<>();

    private static void add(String id, int nameResId, int themeDefault, int tileMinZoom, int uiMinZoom,
                            Category category, int lineColor, boolean dashed) {
        RoadEntry e = new RoadEntry(id, nameResId, themeDefault, tileMinZoom, uiMinZoom, category, lineColor, dashed, false, null);
        ALL_ROADS.add(e);
        BY_ID.put(id, e);
    }

    private static void add(String id, int nameResId, int themeDefault, int tileMinZoom,
                            Category category, int lineColor, boolean dashed) {
        // The entry is visible and has no linked ids.
        add(id, nameResId, themeDefault, tileMinZoom, category, lineColor, dashed, false, null);
    }

    private static void add(String id, int nameResId, int themeDefault, int tileMinZoom,
                            Category category, int lineColor, boolean dashed,
                            boolean hidden, String[] linkedIds) {
        RoadEntry e = new RoadEntry(id, nameResId, themeDefault, tileMinZoom, category, lineColor, dashed, hidden, linkedIds);
        ALL_ROADS.add(e);
        BY_ID.put(id, e);
    }

    static {
        // ── HIGHWAYS ──
        add("motorway",              R.string.road_motorway,           6, 6,  Category.HIGHWAYS, 0xFFD88000, false);
        // Linking to trunk_link makes RoadZoomPreferences.setZoom("trunk", z) write z under
        // trunk_link's key as well, in the same editor commit.
        add("trunk",                 R.string.road_trunk,              6, 6,  Category.HIGHWAYS, 0xFFFEDB52, false, false, new String[]{"trunk_link"});
        // This entry is hidden and is set only through trunk. Its own themeDefault of 8 applies
        // until a trunk override copies trunk's zoom onto it.
        add("trunk_link",            R.string.road_trunk_link,         8, 6,  Category.HIGHWAYS, 0xFFFFDA30, false, true, null);

        // ── MAIN ROADS ──
        add("primary",               R.string.road_primary,            8, 8,   Category.MAIN_ROADS, 0xFFFFBF05, false);
        // The first number is themeDefault, used when no override is stored, and the second is
        // tileMinZoom. The second may be lower: tertiary is shown by default from 11 but exists in
        // tiles from 10.
        add("secondary",             R.string.road_secondary,         10, 10,  Category.MAIN_ROADS, 0xFFFFBF05, false);
        add("tertiary",              R.string.road_tertiary,          11, 10,  Category.MAIN_ROADS, 0xFF979797, false);

        // ── URBAN MINOR ──
        add("residential",           R.string.road_residential,       12, 12,  Category.URBAN_MINOR,  0xFFCBCBCB, false);
        add("minor",                 R.string.road_minor,             12, 10, Category.URBAN_MINOR,  0xFFCBCBCB, false);
        add("service",               R.string.road_service,           13, 12, Category.URBAN_MINOR,  0xFFCBCBCB, false);
        add("construction",          R.string.road_construction,      13, 13, Category.URBAN_MINOR,  0xFFFA6B6B, true);

        // ── PATHS & TRAILS ──
        add("track",                 R.string.road_track,             12, 10, Category.PATHS_TRAILS,  0xFF068300, true);
        add("path",                  R.string.road_path,              14, 11, Category.PATHS_TRAILS, 0xFF00957E, true);
        add("bridleway",             R.string.road_bridleway,         14, 10, Category.PATHS_TRAILS, 0xFF6E0068, true);

        // ── PEDESTRIAN ──
        add("byway",                 R.string.road_byway,             14, 13, Category.PEDESTRIAN,    0xFFCBCBCB, false);
        add("pedestrian",            R.string.road_pedestrian,        14, 13, Category.PEDESTRIAN,    0xFFCBCBCB, false);
        add("footway",               R.string.road_footway,           15, 14, Category.PEDESTRIAN,    0xFFD35C48, true);
        add("cycleway",              R.string.road_cycleway,          15, 14, Category.PEDESTRIAN,    0xFF4040EE, true);
        add("steps",                 R.string.road_steps,             16, 14, Category.PEDESTRIAN,    0xFFBE6253, true);
    }

    /** All road types in definition order. */
    public static List<RoadEntry> getAll() { return ALL_ROADS; }

    /** Returns the entry for the given id, or null. */
    public static RoadEntry getById(String id) { return BY_ID.get(id); }

    /** Returns the id → entry map (LinkedHashMap in definition order). */
    public static Map<String, RoadEntry> getAllById() { return BY_ID; }

    /** Unique category headers in their original (group) order. */
    public static List<Category> getCategories() {
        List<Category> out = new ArrayList<>();
        Category prev = null;
        for (RoadEntry e : ALL_ROADS) {
            // prev starts as null, so the first entry always opens a group. Each later change of
            // category adds a header. The table yields five headers, HIGHWAYS through PEDESTRIAN.
            // A category that reappeared after another one would be listed twice.
            if (e.category != prev) {
                out.add(e.category);
                prev = e.category;
            }
        }
        return out;
    }

    /** Returns entries belonging to one category, preserving relative order. */
    public static List<RoadEntry> getByCategory(Category category) {
        // A new list is built on every call by a linear scan over all 18 entries. A category with
        // no entries yields an empty list, not null.
        List<RoadEntry> out = new ArrayList<>();
        for (RoadEntry e : ALL_ROADS) {
            if (e.category == category) out.add(e);
        }
        return out;
    }

    /**
     * Returns entries for one category, filtering out {@code hidden} entries.
     * Hidden entries (e.g. trunk_link, linked from trunk) appear in getByCategory but not here.
     */
    public static List<RoadEntry> getVisibleByCategory(Category category) {
        List<RoadEntry> out = new ArrayList<>();
        for (RoadEntry e : ALL_ROADS) {
            // trunk_link is the only hidden entry, so for HIGHWAYS this returns motorway and
            // trunk, while getByCategory also returns trunk_link.
            if (e.category == category && !e.hidden) out.add(e);
        }
        return out;
    }
}
