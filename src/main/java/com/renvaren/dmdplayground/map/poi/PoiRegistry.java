/*
 * Builds a fixed table of map icon types once, when the class is first loaded, and serves it to
 * the rest of the map code. Each type is keyed by a tag string and carries a name resource, an SVG
 * path, a default display zoom, a tile minimum zoom and a category. The static block calls add for
 * each row, and add puts the new entry into both an ordered list and an id-keyed map. The list
 * order decides the order of getAll, getCategories and getByCategory. PoiZoomPreferences looks
 * entries up through getById and walks getAll to read, report and reset per-type zoom overrides.
 */
package com.renvaren.dmdplayground.map.poi;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central registry of all configurable POI / road icon types.
 *
 * <p>Each entry maps a tag key (e.g. {@code amenity_fuel}) to:</p>
 * <ul>
 *   <li>A string resource with its human-readable name.</li>
 *   <li>A <strong>default SVG symbol path</strong> (e.g. {@code symbols/...}).</li>
 *   <li>A <strong>default display zoom level</strong>.</li>
 *   <li>A <strong>tile min-zoom</strong> passed along with stored zoom values
 *       when the effective zoom is computed.</li>
 *   <li>A {@link Category} used to group entries.</li>
 *   <li>An XML comment marker of the form {@code <!--POI:tag_key-->}.</li>
 * </ul>
 */
public class PoiRegistry {

    /** Sentinel display-zoom value meaning "never show at any zoom". */
    public static final int ZOOM_HIDE = 99;

    /** Sentinel display-zoom value meaning "no user override, use the default zoom". */
    public static final int ZOOM_DEFAULT = 0;

    // ── Category enum ─────────────────────────────────────────────────────────

    /**
     * Category grouping for POI types.
     */
    public enum Category {
        /**
         * The picker order does not come from the order of these constants. getCategories orders
         * categories by where each first appears in the registration list, so reordering the
         * constants changes only values() and ordinal().
         */
        FUEL_CHARGING       (R.string.poi_cat_fuel_charging),
        FOOD_DRINK          (R.string.poi_cat_food_drink),
        ACCOMMODATION       (R.string.poi_cat_accommodation),
        HEALTH              (R.string.poi_cat_health),
        TOURISM_LEISURE     (R.string.poi_cat_tourism_leisure),
        SHOPPING_FINANCE    (R.string.poi_cat_shopping_finance),
        TRANSPORT           (R.string.poi_cat_transport),
        EDUCATION           (R.string.poi_cat_education),
        SAFETY_ENFORCEMENT  (R.string.poi_cat_safety_enforcement),
        NATURE              (R.string.poi_cat_nature),
        AMENITY_GENERAL     (R.string.poi_cat_amenity_general),
        BARRIERS_STRUCTURES (R.string.poi_cat_barriers_structures);

        /** String resource for the human-readable category name shown in UI headers. */
        public final int nameResId;

        /**
         * Enum constructors are implicitly private, so the twelve constants above are the only
         * Category instances. Each one keeps its resource id for UI headers.
         */
        Category(int nameResId) {
            this.nameResId = nameResId;
        }
    }

    // ── Entry class ───────────────────────────────────────────────────────────

    /**
     * A single configurable POI / road icon type.
     */
    public static class PoiEntry {

        /** Tag key, e.g. {@code amenity_fuel}. */
        public final String id;

        /** String resource ID for the human-readable POI name shown in the UI. */
        public final int nameResId;

        /**
         * Default SVG symbol path, e.g. {@code symbols/transport/fuel.svg}.
         */
        public final String svgPath;

        /**
         * Default display zoom level, used when no user override is set.
         */
        public final int themeDefault;

        /**
         * Minimum zoom level of this tag key in the tile data; passed together with
         * the stored zoom when computing the effective zoom.
         */
        public final int tileMinZoom;

        /** Category grouping for the picker navigation. */
        public final Category category;

        /**
         * XML comment marker for this entry.
         * Equals {@code "<!--POI:" + id + "-->"}.
         */
        public final String xmlMarker;

        /**
         * Does no validation: a null or repeated id, an empty path or any zoom numbers are stored
         * as given. It is public, but entries built outside add never reach ALL_POIS or BY_ID.
         */
        public PoiEntry(String id, int nameResId, String svgPath, int themeDefault, int tileMinZoom, Category category) {
            this.id           = id;
            this.nameResId    = nameResId;
            this.svgPath      = svgPath;
            this.themeDefault = themeDefault;
            this.tileMinZoom  = tileMinZoom;
            this.category     = category;
            // Derived once from id, so the marker always matches its entry. For example,
            // "amenity_fuel" gives "<!--POI:amenity_fuel-->". Java string concatenation turns a
            // null id into "<!--POI:null-->" rather than throwing.
            this.xmlMarker    = "<!--POI:" + id + "-->";
        }
    }

    // ── Registry ──────────────────────────────────────────────────────────────

    private static final List<PoiEntry>        ALL_POIS = new ArrayList<>();
    /**
     * Only add fills ALL_POIS and BY_ID, and it fills them together, so both hold the same
     * entries. The map is a LinkedHashMap, so getAllById also iterates in registration order. The
     * final modifier fixes the references, not the contents.
     */
    private static final Map<String, PoiEntry> BY_ID    = new LinkedHashMap<>();

    static {
        // Static initializers run in textual order, so the two collections declared above already
        // exist when add runs here. Moving their declarations below this block would make add
        // throw NullPointerException during class loading. Every row keeps its default zoom at or
        // above its tile min zoom, and no default equals ZOOM_DEFAULT (0) or ZOOM_HIDE (99). Here
        // fuel stations default to zoom 14, with tile min zoom 8.
        add("amenity_fuel",                R.string.poi_fuel_station,          "symbols/transport/fuel.svg",                                         14, 8,  Category.FUEL_CHARGING);
        add("amenity_charging_station",    R.string.poi_ev_charging,           "symbols/transport/symbol_ev.svg",                                    17, 8,  Category.FUEL_CHARGING);

        // Food & Drink
        add("amenity_restaurant",          R.string.poi_restaurant,            "symbols/food/restaurant.svg",                                        17, 8,  Category.FOOD_DRINK);
        add("amenity_cafe",                R.string.poi_cafe,                  "symbols/food/cafe.svg",                                              17, 10, Category.FOOD_DRINK);
        add("amenity_fast_food",           R.string.poi_fast_food,             "symbols/food/fastfood.svg",                                          18, 10, Category.FOOD_DRINK);
        // The two zoom values can sit close together. Bars default to 18 while their tile min zoom
        // is 17, whereas cafes on the line above use 17 and 10.
        add("amenity_bar",                 R.string.poi_bar,                   "symbols/food/bar.svg",                                               18, 17, Category.FOOD_DRINK);
        add("amenity_pub",                 R.string.poi_pub,                   "symbols/food/pub.svg",                                               18, 10, Category.FOOD_DRINK);
        add("amenity_drinking_water",      R.string.poi_drinking_water,        "symbols/food/drinkingtap.svg",                                       18, 8,  Category.FOOD_DRINK);

        // Accommodation
        add("tourism_hotel",               R.string.poi_hotel,                 "symbols/accommodation/hotel2.svg",                                   17, 10, Category.ACCOMMODATION);
        // SVG paths need not be unique. Motels reuse hotel2.svg from the hotel row and differ only
        // in id and name resource.
        add("tourism_motel",               R.string.poi_motel,                 "symbols/accommodation/hotel2.svg",                                   17, 10, Category.ACCOMMODATION);
        add("tourism_hostel",              R.string.poi_hostel,                "symbols/accommodation/hostel.svg",                                   17, 10, Category.ACCOMMODATION);
        add("tourism_camp_site",           R.string.poi_campsite,              "symbols/accommodation/camping.svg",    14, 8,  Category.ACCOMMODATION);
        add("tourism_caravan_site",        R.string.poi_caravan_site,          "symbols/accommodation/caravan_park.svg", 14, 8,  Category.ACCOMMODATION);
        add("tourism_alpine_hut",          R.string.poi_alpine_hut,            "symbols/accommodation/alpinehut.svg",                  15, 8,  Category.ACCOMMODATION);
        add("tourism_wilderness_hut",      R.string.poi_wilderness_hut,        "symbols/accommodation/alpinehut.svg",                  14, 8,  Category.ACCOMMODATION);
        add("tourism_chalet",              R.string.poi_chalet,                "symbols/accommodation/chalet.svg",                                   16, 10, Category.ACCOMMODATION);
        // Only the category argument decides grouping, so this row appears under ACCOMMODATION
        // even though its SVG lives under symbols/tourist.
        add("tourism_picnic_site",         R.string.poi_picnic_site,           "symbols/tourist/picnic.svg",           14, 8,  Category.ACCOMMODATION);
        add("amenity_shelter",             R.string.poi_shelter,               "symbols/accommodation/shelter2.svg",                                 17, 10, Category.ACCOMMODATION);

        // Health
        add("amenity_hospital",            R.string.poi_hospital,              "symbols/health/hospital.svg",                                        14, 8,  Category.HEALTH);
        add("amenity_pharmacy",            R.string.poi_pharmacy,              "symbols/health/pharmacy.svg",                                        17, 10, Category.HEALTH);

        // Tourism & Leisure
        add("tourism_viewpoint",           R.string.poi_viewpoint,             "symbols/custom/tourist/view_point.svg",                              16, 8,  Category.TOURISM_LEISURE);
        add("tourism_attraction",          R.string.poi_attraction,            "symbols/custom/tourist/attraction.svg",                               17, 8,  Category.TOURISM_LEISURE);
        add("tourism_museum",              R.string.poi_museum,                "symbols/custom/tourist/museum.svg",                               18, 17, Category.TOURISM_LEISURE);
        add("tourism_information",         R.string.poi_information,           "symbols/custom/tourist/information.svg",                               17, 8,  Category.TOURISM_LEISURE);
        add("historic_castle",             R.string.poi_castle,                "symbols/custom/tourist/castle2.svg",                                         14, 10, Category.TOURISM_LEISURE);
        // The default zoom and tile min zoom may be equal, as here with 15 and 15.
        add("historic_ruins",              R.string.poi_ruins,                 "symbols/custom/tourist/ruin.svg",                  15, 15, Category.TOURISM_LEISURE);
        add("historic_memorial",           R.string.poi_memorial,              "symbols/custom/tourist/memorial.svg",                                        17, 17, Category.TOURISM_LEISURE);
        add("historic_monument",           R.string.poi_monument,              "symbols/custom/tourist/monument.svg",                                        17, 10, Category.TOURISM_LEISURE);
        // Reuses monument.svg and both zoom values from historic_monument, so the two types look
        // identical on the map unless the user gives them different overrides.
        add("historic_other",              R.string.poi_historic_other,         "symbols/custom/tourist/monument.svg",                               17, 10, Category.TOURISM_LEISURE);
        add("leisure_swimming",            R.string.poi_swimming,              "symbols/sport/swimming_outdoor.svg",                                         14, 13, Category.TOURISM_LEISURE);
        add("amenity_cinema",              R.string.poi_cinema,                "symbols/custom/tourist/cinema2.svg",                                         19, 17, Category.TOURISM_LEISURE);
        add("amenity_theatre",             R.string.poi_theatre,               "symbols/custom/tourist/theatre.svg",                                         19, 16, Category.TOURISM_LEISURE);

        // Shopping & Finance
        add("shop_supermarket",            R.string.poi_supermarket,           "symbols/shopping/supermarket.svg",                                   18, 10, Category.SHOPPING_FINANCE);
        add("shop_bakery",                 R.string.poi_bakery,                "symbols/shopping/bakery.svg",                                        18, 17, Category.SHOPPING_FINANCE);
        add("shop_motorcycle",             R.string.poi_motorcycle_shop,       "symbols/shopping/motorcycle.svg",                                    17, 8,  Category.SHOPPING_FINANCE);
        add("shop_motorcycle_repair",      R.string.poi_motorcycle_repair,     "symbols/shopping/car_repair.svg",                                    17, 8,  Category.SHOPPING_FINANCE);
        add("amenity_atm",                 R.string.poi_atm,                   "symbols/custom/money/atm2.svg",                 18, 10, Category.SHOPPING_FINANCE);
        add("amenity_bank",                R.string.poi_bank,                  "symbols/money/bank2.svg",                 18, 10, Category.SHOPPING_FINANCE);
        add("amenity_post_office",         R.string.poi_post_office,           "symbols/amenity/post_office.svg",                 18, 17, Category.SHOPPING_FINANCE);

        // Transport
        add("aeroway_airport",             R.string.poi_airport,               "symbols/transport/airport2.svg",                 16, 13, Category.TRANSPORT);
        add("aeroway_helipad",             R.string.poi_helipad,               "symbols/transport/helicopter.svg",                      18, 17, Category.TRANSPORT);
        add("amenity_parking",             R.string.poi_parking,               "symbols/transport/parking.svg",                                      17, 8,  Category.TRANSPORT);
        add("amenity_motorcycle_parking",  R.string.poi_motorcycle_parking,    "symbols/transport/motorcycle_parking.svg",               17, 8,  Category.TRANSPORT);
        add("amenity_bus_station",         R.string.poi_bus_station,           "symbols/transport/bus_station.svg",                                   19, 15, Category.TRANSPORT);
        add("amenity_bicycle_rental",      R.string.poi_bicycle_rental,        "symbols/transport/rental_bicycle.svg",                                    19, 17, Category.TRANSPORT);
        add("amenity_motorcycle_rental",   R.string.poi_motorcycle_rental,     "symbols/transport/motorcycle_rental.svg",                18, 10, Category.TRANSPORT);
        add("railway_station",             R.string.poi_train_station,         "symbols/transport/train_station2.svg",                                  18, 14, Category.TRANSPORT);
        add("railway_halt",                R.string.poi_tram_stop,             "symbols/transport/tram_stop.svg",                                     19, 16, Category.TRANSPORT);
        // Paths are used verbatim, so a file at the root of symbols/, like this one, needs no
        // subdirectory.
        add("railway_level_crossing",      R.string.poi_level_crossing,        "symbols/railway-crossing.svg",                 16, 16, Category.TRANSPORT);
        add("railway_crossing",            R.string.poi_railway_crossing,      "symbols/railway-crossing-small.svg",                                    17, 16, Category.TRANSPORT);
        add("mini_roundabout",             R.string.poi_mini_roundabout,       "symbols/transport/mini_roundabout.svg",                                  17, 17, Category.TRANSPORT);
        add("motorway_junction",           R.string.poi_motorway_junction,     "symbols/transport/motorway_junction.svg",                                18, 14, Category.TRANSPORT);
        add("services",                    R.string.poi_services,              "symbols/transport/services.svg",                                  18, 8,  Category.TRANSPORT);
        add("rest_area",                   R.string.poi_rest_area,             "symbols/transport/rest_area.svg",                                 18, 8,  Category.TRANSPORT);

        // Education
        add("amenity_kindergarten",        R.string.poi_kindergarten,          "symbols/education/nursery3.svg",                 19, 17, Category.EDUCATION);
        add("amenity_school",              R.string.poi_school,                "symbols/education/school.svg",                          19, 16, Category.EDUCATION);
        add("amenity_university",          R.string.poi_university,            "symbols/education/university.svg",                  19, 16, Category.EDUCATION);
        add("amenity_library",             R.string.poi_library,               "symbols/custom/amenity/library.svg",                         19, 17, Category.EDUCATION);

        // Safety & Enforcement
        add("speed_camera",                R.string.poi_speed_camera,          "symbols/transport/speed_camera.svg",                14, 14, Category.SAFETY_ENFORCEMENT);
        // Shares the SVG and both zooms with speed_camera. Its separate id still gives it its own
        // marker and its own zoom preference key.
        add("speed_camera_enforcement",    R.string.poi_speed_camera_enforcement, "symbols/transport/speed_camera.svg",             14, 14, Category.SAFETY_ENFORCEMENT);
        add("traffic_signals",             R.string.poi_traffic_signals,       "symbols/transport/traffic_lights.svg",                             17, 17, Category.SAFETY_ENFORCEMENT);
        add("traffic_calming",             R.string.poi_traffic_calming,       "symbols/transport/speed_bump.svg",                             16, 16, Category.SAFETY_ENFORCEMENT);
        // Same pattern as speed_camera_enforcement: one SVG and one pair of zooms, with a separate
        // id and override.
        add("traffic_calming_type",        R.string.poi_traffic_calming_type,  "symbols/transport/speed_bump.svg",             16, 16, Category.SAFETY_ENFORCEMENT);
        add("highway_stop",                R.string.poi_stop_sign,             "symbols/transport/stop_sign.svg",                                       18, 17, Category.SAFETY_ENFORCEMENT);
        add("highway_give_way",            R.string.poi_give_way,              "symbols/transport/give_way.svg",                                       18, 17, Category.SAFETY_ENFORCEMENT);

        // Nature
        add("natural_peak",                R.string.poi_peak,                  "symbols/peak.svg",                                                        13, 8,  Category.NATURE);
        // Nature rows use low defaults between 13 and 15, so these icons appear at wider views
        // than most shops or amenities.
        add("natural_volcano",             R.string.poi_volcano,               "symbols/volcano.svg",                                                     14, 8,  Category.NATURE);
        add("natural_cave",                R.string.poi_cave_entrance,         "symbols/poi/cave.svg",                                            14, 8,  Category.NATURE);
        add("natural_waterfall",           R.string.poi_waterfall,             "symbols/water/waterfall.svg",                                                      14, 8,  Category.NATURE);
        add("natural_hot_spring",          R.string.poi_hot_spring,            "symbols/water/hot_spring.svg",                                                     14, 8,  Category.NATURE);
        add("natural_spring",              R.string.poi_spring,                "symbols/water/spring.svg",                      15, 8,  Category.NATURE);
        add("natural_lake",                R.string.poi_lake,                  "symbols/water/lake.svg",                                       13, 8,  Category.NATURE);
        add("natural_beach",               R.string.poi_beach,                 "symbols/water/beach.svg",                                             13, 10, Category.NATURE);
        add("mountain_pass",               R.string.poi_mountain_pass,         "symbols/poi/mountain_pass.svg",                 14, 8,  Category.NATURE);

        // Amenity — General
        add("amenity_toilets",             R.string.poi_toilets,               "symbols/custom/amenity/toilets.svg",                                 18, 8,  Category.AMENITY_GENERAL);
        add("amenity_bench",               R.string.poi_bench,                 "symbols/bench.svg",                                          19, 17, Category.AMENITY_GENERAL);
        add("amenity_fountain",            R.string.poi_fountain,              "symbols/custom/amenity/fountain2.svg",                               18, 16, Category.AMENITY_GENERAL);
        add("amenity_place_of_worship",    R.string.poi_place_of_worship,      "symbols/place_of_worship/unknown.svg",                                    19, 17, Category.AMENITY_GENERAL);
        add("amenity_fire_station",        R.string.poi_fire_station,          "symbols/amenity/firestation3.svg",                                    19, 17, Category.AMENITY_GENERAL);
        add("amenity_post_box",            R.string.poi_post_box,              "symbols/amenity/post_box.svg",                               19, 17, Category.AMENITY_GENERAL);
        add("amenity_recycling",           R.string.poi_recycling,             "symbols/amenity/recycling.svg",                              19, 17, Category.AMENITY_GENERAL);
        add("amenity_telephone",           R.string.poi_telephone,             "symbols/amenity/telephone.svg",                              17, 17, Category.AMENITY_GENERAL);

        // Barriers & Structures — gates, toll booths, and road-blocking barriers
        add("barrier_border_control",      R.string.poi_border_control,        "ele-res/s_border_control.svg",                                            14, 8,  Category.BARRIERS_STRUCTURES);
        // Paths with the ele-res/ prefix are stored exactly like the symbols/ ones. The registry
        // does not check that either prefix resolves.
        add("barrier_toll_booth",          R.string.poi_toll_booth,            "ele-res/s_toll_booth.svg",                                                15, 15, Category.BARRIERS_STRUCTURES);
        add("barrier_gate",                R.string.poi_gate,                  "symbols/barrier/gate.svg",                              18, 8,  Category.BARRIERS_STRUCTURES);
        add("barrier_lift_gate",           R.string.poi_lift_gate,             "symbols/barrier/lift_gate.svg",                         18, 8,  Category.BARRIERS_STRUCTURES);
        add("barrier_bollard",             R.string.poi_bollard,               "symbols/barrier/bollard.svg",                                      18, 17, Category.BARRIERS_STRUCTURES);
        // Here the default zoom and the tile min zoom are both 18.
        add("barrier_block",               R.string.poi_block,                 "symbols/barrier/blocks.svg",                                       18, 18, Category.BARRIERS_STRUCTURES);
        add("barrier_cycle_barrier",       R.string.poi_cycle_barrier,         "symbols/barrier/cycle_barrier.svg",                            18, 17, Category.BARRIERS_STRUCTURES);
        add("barrier_kissing_gate",        R.string.poi_kissing_gate,          "ele-res/s_kissing_gate.svg",                                      18, 18, Category.BARRIERS_STRUCTURES);
        add("barrier_turnstile",           R.string.poi_turnstile,             "ele-res/s_turnstile.svg",                                         18, 18, Category.BARRIERS_STRUCTURES);
        // Reuses lift_gate.svg. As the last row registered, it makes BARRIERS_STRUCTURES the last
        // category returned by getCategories.
        add("barrier_stile",               R.string.poi_stile,                 "symbols/barrier/lift_gate.svg",                                           18, 18, Category.BARRIERS_STRUCTURES);
    }

    /**
     * The only path into the registry. It builds the entry once and appends that same instance to
     * the list and the map, so getById and getAll hand out identical objects.
     */
    private static void add(String id, int nameResId, String svgPath, int themeDefault, int tileMinZoom, Category category) {
        PoiEntry e = new PoiEntry(id, nameResId, svgPath, themeDefault, tileMinZoom, category);
        // Appending keeps registration order, which getCategories and getByCategory depend on. A
        // repeated id would be appended again and appear twice in getAll.
        ALL_POIS.add(e);
        // With a repeated id, put replaces the earlier entry, and the LinkedHashMap keeps the key
        // at its first position. Lookups would then return the later entry while the list still
        // holds both, so ids must stay distinct.
        BY_ID.put(id, e);
    }

    /** Returns all registered POI entries in registration order. */
    public static List<PoiEntry> getAll() {
        // Returns the same list instance that the other queries iterate, not a copy. Any change
        // made through it would show up in getCategories, getByCategory and the preference loops.
        return ALL_POIS;
    }

    /**
     * Returns the {@link PoiEntry} for the given tag key, or {@code null} if unknown.
     *
     * @param id tag key, e.g. {@code "amenity_fuel"}
     */
    public static PoiEntry getById(String id) {
        // A plain map lookup, so an unregistered id, including null, yields null.
        // PoiZoomPreferences handles that by using tile min zoom 0 and a default zoom of 17.
        return BY_ID.get(id);
    }

    /**
     * Returns a map of all registered POI entries keyed by tag ID.
     * The returned map is the internal registry — callers must not modify it.
     */
    public static Map<String, PoiEntry> getAllById() {
        // Returns the live internal map, iterated in registration order.
        return BY_ID;
    }

    /**
     * Returns the ordered list of categories present in the registry.
     * A category is added each time it differs from the previous entry's category.
     */
    public static List<Category> getCategories() {
        // Builds a new list on each call. An empty registry gives an empty list, and a category
        // with no entries never appears.
        List<Category> cats = new ArrayList<>();
        Category prev = null;
        for (PoiEntry e : ALL_POIS) {
            // Compares only with the previous entry, not with all earlier ones. For example, FUEL,
            // FUEL, FOOD gives [FUEL, FOOD], but FUEL, FOOD, FUEL would list FUEL twice. Each
            // category's rows must therefore stay together in the static block.
            if (e.category != prev) {
                cats.add(e.category);
                // Updating prev only on a change is what collapses a run of same-category entries
                // into one list element.
                prev = e.category;
            }
        }
        return cats;
    }

    /**
     * Returns all {@link PoiEntry} items that belong to the given category,
     * preserving registration order.
     */
    public static List<PoiEntry> getByCategory(Category category) {
        // Creates a fresh list each call, so callers may change it without touching the registry.
        List<PoiEntry> result = new ArrayList<>();
        for (PoiEntry e : ALL_POIS) {
            // Uses identity comparison, which is exact for enum constants. A category with no
            // entries, or null, gives an empty list, since no entry here has a null category.
            if (e.category == category) result.add(e);
        }
        // The result follows registration order. For FOOD_DRINK this is restaurant, cafe, fast
        // food, bar, pub, then drinking water.
        return result;
    }
}
