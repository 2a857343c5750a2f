/*
 * Holds the fixed catalogue of text-label types that can be given their own minimum zoom. A static
 * initializer registers each entry once, in order, into both a list and an id-keyed map. The
 * lookup methods return or scan those two collections. Each entry carries a name resource, a
 * category, two zoom figures (the theme rule default and the tile-level minimum) and the marker
 * comment that locates its rule in the theme XML. The order of categories that getCategories
 * returns follows registration order.
 */
package com.renvaren.dmdplayground.map.poi;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Declarative registry of text-label entity types with a per-label zoom
 * override model, applied at the theme XML level.
 *
 * <p>Adding a label = one entry below. Each label's display name comes from
 * the {@code label_<id>}-named string resource.</p>
 */
public class LabelRegistry {

    /**
     * Groups labels for listing; each constant carries the string resource of its group title.
     */
    public enum Category {
        PLACES(R.string.label_cat_places),
        TERRAIN(R.string.label_cat_terrain),
        WATER(R.string.label_cat_water),
        NATURE(R.string.label_cat_nature),
        POIS(R.string.label_cat_pois),
        BUILDINGS(R.string.label_cat_buildings);

        /**
         * Android string resource id of the category title.
         */
        public final int nameResId;

        Category(int nameResId) {
            this.nameResId = nameResId;
        }
    }

    /**
     * Value meaning no override, so the label follows its theme rule; LabelZoomPreferences also
     * uses it as the read default when nothing is stored.
     */
    public static final int ZOOM_DEFAULT = 0;
    /**
     * Hide value, above every themeDefault registered below (the highest is 19), so it cannot be
     * mistaken for a real default.
     */
    public static final int ZOOM_HIDE = 99;

    /**
     * Immutable description of one label type; every field is final and set once in the
     * constructor.
     */
    public static class LabelEntry {
        public final String id;
        public final int nameResId;
        /** Default zoom-min of this label's theme rule. */
        public final int themeDefault;
        /** Tile-level minimum zoom for this label. */
        public final int tileMinZoom;
        /**
         * Decides which group getByCategory places the entry in.
         */
        public final Category category;

        /** The marker comment that precedes this label's rule in the theme XML. */
        public final String xmlMarker;

        /**
         * Every entry below keeps themeDefault at or above tileMinZoom.
         * LabelZoomPreferences.getZoom passes tileMinZoom to ZoomLevels.nextLevelFrom, while
         * getEffectiveZoom falls back to themeDefault.
         */
        public LabelEntry(String id, int nameResId,
                          int themeDefault, int tileMinZoom,
                          Category category) {
            this.id = id;
            this.nameResId = nameResId;
            this.themeDefault = themeDefault;
            this.tileMinZoom = tileMinZoom;
            this.category = category;
            // Built from the id alone: "water_lake" gives "<!--LABEL:water_lake-->", the exact
            // text applyLabelZoomOverrides searches for. Renaming an id here therefore needs the
            // same change in the theme XML.
            this.xmlMarker = "<!--LABEL:" + id + "-->";
        }
    }

    /**
     * Registration order; getAll and getCategories depend on it, and LabelZoomPreferences walks it
     * when building overrides.
     */
    private static final List<LabelEntry> ALL = new ArrayList<>();
    /**
     * LinkedHashMap keeps the same insertion order as ALL. A duplicate id would replace the map
     * entry, while ALL would keep both entries.
     */
    private static final Map<String, LabelEntry> BY_ID = new LinkedHashMap<>();

    /**
     * Only called from the static block, so both collections are filled once at class
     * initialisation and not changed by this class afterwards.
     */
    private static void add(String id, int nameRes,
                            int themeDefault, int tileMinZoom,
                            Category cat) {
        LabelEntry e = new LabelEntry(id, nameRes, themeDefault, tileMinZoom, cat);
        ALL.add(e);
        BY_ID.put(id, e);
    }

    static {
        // ── Places ─────────────────────────────────────────────────────────────
        add("place_country",   R.string.label_place_country,   3, 3, Category.PLACES);
        // Example: with no override, getEffectiveZoom reports 13 for islands, while 6 is what
        // getZoom hands to ZoomLevels.nextLevelFrom.
        add("place_island",    R.string.label_place_island,   13, 6, Category.PLACES);
        // City keeps both figures at 6, so with no override the theme default and the tile minimum
        // agree.
        add("place_city",      R.string.label_place_city,      6, 6, Category.PLACES);
        add("place_town",      R.string.label_place_town,     11, 6, Category.PLACES);
        add("place_village",   R.string.label_place_village,  13, 8, Category.PLACES);
        add("place_suburb",    R.string.label_place_suburb,   13, 8, Category.PLACES);
        // Hamlets and localities share 17 and 12, so the theme default is five levels above the
        // tile minimum.
        add("place_hamlet",    R.string.label_place_hamlet,   17, 12, Category.PLACES);
        add("place_locality",  R.string.label_place_locality, 17, 12, Category.PLACES);

        // ── Terrain (peaks, volcanoes) ─────────────────────────────────────────
        add("terrain_peak",      R.string.label_terrain_peak,     13, 8, Category.TERRAIN);
        // Volcanoes default to 17 against 13 for peaks, with the same tile minimum of 8.
        add("terrain_volcano",   R.string.label_terrain_volcano,  17, 8, Category.TERRAIN);

        // ── Water ──────────────────────────────────────────────────────────────
        add("water_river",     R.string.label_water_river,    12, 8, Category.WATER);
        // Lakes use 8 for both figures, whereas rivers wait until 12 in the theme.
        add("water_lake",      R.string.label_water_lake,      8, 8, Category.WATER);

        // ── Nature ─────────────────────────────────────────────────────────────
        add("natural_waterfall",   R.string.label_natural_waterfall,   16, 8, Category.NATURE);
        add("natural_hot_spring",  R.string.label_natural_hot_spring,  16, 8, Category.NATURE);
        add("natural_spring",      R.string.label_natural_spring,      17, 8, Category.NATURE);
        add("natural_beach",       R.string.label_natural_beach,       16, 10, Category.NATURE);
        add("mountain_pass",       R.string.label_mountain_pass,       13, 8, Category.NATURE);
        add("protected_area",      R.string.label_protected_area,       8, 6, Category.NATURE);

        // ── POIs ───────────────────────────────────────────────────────────────
        add("historic_castle",       R.string.label_historic_castle,      16, 10, Category.POIS);
        // From here the tile minimums vary widely: ruins start at 15 and memorials at 17, while
        // castles start at 10.
        add("historic_ruins",        R.string.label_historic_ruins,       17, 15, Category.POIS);
        add("historic_memorial",     R.string.label_historic_memorial,    18, 17, Category.POIS);
        add("historic_monument",     R.string.label_historic_monument,    18, 10, Category.POIS);
        add("tourism_viewpoint",     R.string.label_tourism_viewpoint,    16, 8, Category.POIS);
        add("tourism_picnic_site",   R.string.label_tourism_picnic_site,  17, 8, Category.POIS);
        add("natural_cave",          R.string.label_natural_cave,         17, 8, Category.POIS);
        add("railway_station",       R.string.label_railway_station,      18, 14, Category.POIS);
        add("railway_halt",          R.string.label_railway_halt,         19, 16, Category.POIS);

        // ── Amenities (food & fuel) ────────────────────────────────────────────
        add("amenity_fuel",          R.string.label_amenity_fuel,         17, 8, Category.POIS);
        // The amenity and lodging groups below still use Category.POIS, so together with the
        // entries above they form one contiguous run.
        add("amenity_charging_station", R.string.label_amenity_charging_station, 17, 8, Category.POIS);
        add("amenity_restaurant",    R.string.label_amenity_restaurant,   17, 8, Category.POIS);
        add("amenity_cafe",          R.string.label_amenity_cafe,         17, 10, Category.POIS);
        add("amenity_fast_food",     R.string.label_amenity_fast_food,    18, 10, Category.POIS);
        add("amenity_bar",           R.string.label_amenity_bar,          18, 17, Category.POIS);
        add("amenity_pub",           R.string.label_amenity_pub,          18, 10, Category.POIS);
        add("amenity_drinking_water",R.string.label_amenity_drinking_water,18, 8, Category.POIS);

        // ── Lodging ────────────────────────────────────────────────────────────
        add("tourism_hotel",         R.string.label_tourism_hotel,        18, 10, Category.POIS);
        add("tourism_motel",         R.string.label_tourism_motel,        18, 10, Category.POIS);
        add("tourism_hostel",        R.string.label_tourism_hostel,       18, 10, Category.POIS);
        add("tourism_camp_site",     R.string.label_tourism_camp_site,    18, 8, Category.POIS);
        add("tourism_caravan_site",  R.string.label_tourism_caravan_site, 18, 8, Category.POIS);
        add("tourism_alpine_hut",    R.string.label_tourism_alpine_hut,   18, 8, Category.POIS);
        add("tourism_wilderness_hut",R.string.label_tourism_wilderness_hut,18, 8, Category.POIS);
        add("tourism_chalet",        R.string.label_tourism_chalet,       18, 10, Category.POIS);
        add("amenity_shelter",       R.string.label_amenity_shelter,      18, 10, Category.POIS);

        // ── Health ─────────────────────────────────────────────────────────────
        add("amenity_hospital",      R.string.label_amenity_hospital,     18, 8, Category.POIS);
        add("amenity_pharmacy",      R.string.label_amenity_pharmacy,     18, 10, Category.POIS);

        // ── Culture ────────────────────────────────────────────────────────────
        add("tourism_attraction",    R.string.label_tourism_attraction,   18, 8, Category.POIS);
        // Museums, cinemas and theatres start late at tile level (16 or 17), while attractions
        // start at 8.
        add("tourism_museum",        R.string.label_tourism_museum,       18, 17, Category.POIS);
        add("amenity_cinema",        R.string.label_amenity_cinema,       19, 17, Category.POIS);
        add("amenity_theatre",       R.string.label_amenity_theatre,      19, 16, Category.POIS);

        // ── Shops ──────────────────────────────────────────────────────────────
        add("shop_supermarket",      R.string.label_shop_supermarket,     18, 10, Category.POIS);
        add("shop_bakery",           R.string.label_shop_bakery,          18, 17, Category.POIS);
        add("shop_motorcycle",       R.string.label_shop_motorcycle,      18, 8, Category.POIS);
        add("shop_motorcycle_repair",R.string.label_shop_motorcycle_repair,18, 8, Category.POIS);

        // ── Money / post ───────────────────────────────────────────────────────
        add("amenity_atm",           R.string.label_amenity_atm,          18, 10, Category.POIS);
        add("amenity_bank",          R.string.label_amenity_bank,         18, 10, Category.POIS);
        add("amenity_post_office",   R.string.label_amenity_post_office,  18, 17, Category.POIS);

        // ── Transport & parking ────────────────────────────────────────────────
        add("amenity_parking",       R.string.label_amenity_parking,      18, 8, Category.POIS);
        add("amenity_motorcycle_parking", R.string.label_amenity_motorcycle_parking, 18, 8, Category.POIS);
        // Bus stations and bicycle rentals default to 19, one above the other entries in this
        // group.
        add("amenity_bus_station",   R.string.label_amenity_bus_station,  19, 15, Category.POIS);
        add("amenity_bicycle_rental",R.string.label_amenity_bicycle_rental,19, 17, Category.POIS);
        add("amenity_motorcycle_rental",R.string.label_amenity_motorcycle_rental,18, 10, Category.POIS);

        // ── Everyday civic / street furniture ──────────────────────────────────
        add("amenity_kindergarten",  R.string.label_amenity_kindergarten, 19, 17, Category.POIS);
        add("amenity_school",        R.string.label_amenity_school,       19, 16, Category.POIS);
        add("amenity_university",    R.string.label_amenity_university,   19, 16, Category.POIS);
        add("amenity_library",       R.string.label_amenity_library,      19, 17, Category.POIS);
        add("amenity_toilets",       R.string.label_amenity_toilets,      18, 8, Category.POIS);
        add("amenity_bench",         R.string.label_amenity_bench,        19, 17, Category.POIS);
        add("amenity_fountain",      R.string.label_amenity_fountain,     18, 16, Category.POIS);
        add("amenity_place_of_worship", R.string.label_amenity_place_of_worship, 19, 17, Category.POIS);
        add("amenity_fire_station",  R.string.label_amenity_fire_station, 19, 17, Category.POIS);
        add("amenity_post_box",      R.string.label_amenity_post_box,     19, 17, Category.POIS);
        add("amenity_recycling",     R.string.label_amenity_recycling,    19, 17, Category.POIS);
        add("amenity_telephone",     R.string.label_amenity_telephone,    18, 17, Category.POIS);

        // ── Buildings ──────────────────────────────────────────────────────────
        add("building_addr", R.string.label_building_addr, 18, 17, Category.BUILDINGS);
    }

    /**
     * Returns the backing list itself, not a copy, in registration order.
     */
    public static List<LabelEntry> getAll() {
        return ALL;
    }

    /**
     * Null for an id that was never registered; ThemeZoomOverrides skips such ids and
     * LabelZoomPreferences falls back to defaults.
     */
    public static LabelEntry getById(String id) {
        return BY_ID.get(id);
    }

    /**
     * The backing id map itself, iterated in registration order.
     */
    public static Map<String, LabelEntry> getAllById() {
        return BY_ID;
    }

    /**
     * Collapses runs of the same category, so it relies on each category's entries being
     * registered contiguously. With the current block it yields all six categories in declaration
     * order.
     */
    public static List<Category> getCategories() {
        List<Category> result = new ArrayList<>();
        Category lastAdded = null;
        for (LabelEntry entry : ALL) {
            if (entry.category != lastAdded) {
                result.add(entry.category);
                lastAdded = entry.category;
            }
        }
        return result;
    }

    /**
     * Linear scan over ALL that builds a new list on each call and keeps registration order; a
     * category with no entries gives an empty list.
     */
    public static List<LabelEntry> getByCategory(Category category) {
        List<LabelEntry> result = new ArrayList<>();
        for (LabelEntry entry : ALL) {
            if (entry.category == category) {
                result.add(entry);
            }
        }
        return result;
    }
}
