/*
 * Builds a fixed table of point-of-interest types once, when the class is initialized. Each type
 * records a key, a label resource, an icon path, two zoom numbers, a category and a comment-style
 * marker derived from the key. The static block calls register once per type, and register fills
 * an ordered list and a key-indexed map. getAll and getPoi read those two collections back.
 * PoiZoomPrefs looks types up through these methods: defaultZoom is its fallback when no override
 * is stored, and initialZoom is the lower bound it passes to ZoomLevels.nextLevelFrom.
 */
package com.renvaren.dmdplayground.map.poi;

import com.renvaren.dmdplayground.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PoiTypes
 *
 * Registry of all POI types we know about.
 * It includes the UI label, the icon to display, and the zoom constraints for the POI type.
 * The default zoom can be overridden through PoiZoomPrefs.
 */
public abstract class PoiTypes {

    /** Functional category grouping POI types, with its label resource. */
    public enum Category {
        /**
         * Each constant passes its label resource to the constructor, and the declaration order
         * here also fixes each constant's ordinal.
         */
        FUEL_CHARGING(Strings.poi_category_fuel_charging),
        FOOD_DRINK(Strings.poi_category_food_drink),
        ACCOMMODATION(Strings.poi_category_accommodation),
        HEALTH(Strings.poi_category_health),
        TOURISM_LEISURE(Strings.poi_category_tourism_leisure),
        SHOPPING_FINANCE(Strings.poi_category_shopping_finance),
        TRANSPORT(Strings.poi_category_transport),
        EDUCATION(Strings.poi_category_education),
        SAFETY_ENFORCEMENT(Strings.poi_category_safety_enforcement),
        NATURE(Strings.poi_category_nature),
        AMENITY_GENERAL(Strings.poi_category_amenity_general),
        BARRIERS_STRUCTURES(Strings.poi_category_barriers_structures);

        /**
         * Integer resource ID taken from Strings, which the UI resolves into the category's
         * display text.
         */
        public final int labelRes;

        /**
         * Enum constructors run once per constant when the enum is initialized, so labelRes is set
         * before any caller can read it.
         */
        Category(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Builds a fresh array on every call with all twelve constants in their declaration order,
         * so a caller that changes the returned array does not affect later calls.
         */
        public static Category[] getAll() {
            return new Category[]{
                    FUEL_CHARGING,
                    FOOD_DRINK,
                    ACCOMMODATION,
                    HEALTH,
                    TOURISM_LEISURE,
                    SHOPPING_FINANCE,
                    TRANSPORT,
                    EDUCATION,
                    SAFETY_ENFORCEMENT,
                    NATURE,
                    AMENITY_GENERAL,
                    BARRIERS_STRUCTURES,
            };
        }
    }

    /** Definition of a POI type. */
    public static class Poi {
        /** Unique key for the POI type. Used in the preference keys and the markup marker. */
        public final String key;
        /** UI label resource ID. */
        public final int labelRes;
        /** Icon asset path. */
        public final String svgPath;
        /** Default zoom level for the POI type, used when no override is stored. */
        public final int defaultZoom;
        /** Initial zoom level, used when resolving a stored zoom override. */
        public final int initialZoom;
        /** Display/config category owning this POI. */
        public final Category category;
        /** Comment-style marker identifying this POI type. */
        public final String markup;

        /**
         * Stores the arguments as given without range or null checks. The two zoom values are kept
         * independent, so defaultZoom may be higher than initialZoom or equal to it, as many
         * registrations below show.
         */
        public Poi(String key, int labelRes, String svgPath, int defaultZoom, int initialZoom, Category category) {
            this.key = key;
            this.labelRes = labelRes;
            this.svgPath = svgPath;
            // PoiZoomPrefs.getZoom returns this value only when getStoredZoom yields 0, which it
            // treats as meaning no override.
            this.defaultZoom = defaultZoom;
            // PoiZoomPrefs.getStoredZoom passes this as minimumZoom to ZoomLevels.nextLevelFrom
            // together with the stored value. For keys that getPoi cannot find, it passes 0
            // instead.
            this.initialZoom = initialZoom;
            this.category = category;
            // The marker is built purely from the key, so types with the same key get the same
            // marker. For example, the key "amenity_cafe" yields "<!--POI:amenity_cafe-->".
            this.markup = "<!--POI:" + key + "-->";
        }
    }

    /**
     * Holds types in registration order, and this is the order PoiZoomPrefs uses when it builds
     * its map of overrides or clears them. A key registered twice would appear here twice.
     */
    public static final List<Poi> allPois = new ArrayList<>();
    /**
     * Insertion-ordered index by key. A repeated put for an existing key replaces the stored Poi
     * but keeps the key's original position, so with duplicate keys this map holds only the last
     * Poi while allPois holds both.
     */
    public static final Map<String, Poi> poisByKey = new LinkedHashMap<>();

    static {
        // ID 		        // Label 	    // Icon Path 	                 //DefZoom   // InitZoom // Category

        // Fuel & Charging
        register("amenity_fuel", Strings.poi_amenity_fuel,
                "symbols/transport/fuel.svg",
                14, 8, Category.FUEL_CHARGING);
        // Same category as fuel but a higher default zoom: fuel uses 14, while charging stations
        // use 17. Both share the initial zoom of 8.
        register("amenity_charging_station", Strings.poi_amenity_charging_station,
                "symbols/transport/symbol_ev.svg",
                17, 8, Category.FUEL_CHARGING);

        // Food & Drink
        register("amenity_restaurant", Strings.poi_amenity_restaurant,
                "symbols/food/restaurant.svg",
                17, 8, Category.FOOD_DRINK);
        // Caféss use initial zoom 10 rather than the 8 used for restaurants just above, so the
        // minimum handed to nextLevelFrom differs even though both default to 17.
        register("amenity_cafe", Strings.poi_amenity_cafe,
                "symbols/food/cafe.svg",
                17, 10, Category.FOOD_DRINK);
        register("amenity_fast_food", Strings.poi_amenity_fast_food,
                "symbols/food/fastfood.svg",
                18, 10, Category.FOOD_DRINK);
        // Both zoom values sit close together here. With no stored override, getZoom returns 18;
        // with a stored value, nextLevelFrom receives 17 as its minimum.
        register("amenity_bar", Strings.poi_amenity_bar,
                "symbols/food/bar.svg",
                18, 17, Category.FOOD_DRINK);
        register("amenity_pub", Strings.poi_amenity_pub,
                "symbols/food/pub.svg",
                18, 10, Category.FOOD_DRINK);
        register("amenity_drinking_water", Strings.poi_amenity_drinking_water,
                "symbols/food/drinkingtap.svg",
                18, 8, Category.FOOD_DRINK);

        // Accommodation
        register("tourism_hotel", Strings.poi_tourism_hotel,
                "symbols/accommodation/hotel2.svg",
                17, 10, Category.ACCOMMODATION);
        // Uses the same icon file as tourism_hotel, so icon paths are not unique across types and
        // cannot stand in for the key.
        register("tourism_motel", Strings.poi_tourism_motel,
                "symbols/accommodation/hotel2.svg",
                17, 10, Category.ACCOMMODATION);
        register("tourism_hostel", Strings.poi_tourism_hostel,
                "symbols/accommodation/hostel.svg",
                17, 10, Category.ACCOMMODATION);
        register("tourism_camp_site", Strings.poi_tourism_camp_site,
                "symbols/accommodation/camping.svg",
                14, 8, Category.ACCOMMODATION);
        register("tourism_caravan_site", Strings.poi_tourism_caravan_site,
                "symbols/accommodation/caravan_park.svg",
                14, 8, Category.ACCOMMODATION);
        register("tourism_alpine_hut", Strings.poi_tourism_alpine_hut,
                "symbols/accommodation/alpinehut.svg",
                15, 8, Category.ACCOMMODATION);
        // Shares the alpine hut icon but uses its own default zoom of 14 instead of 15.
        register("tourism_wilderness_hut", Strings.poi_tourism_wilderness_hut,
                "symbols/accommodation/alpinehut.svg",
                14, 8, Category.ACCOMMODATION);
        register("tourism_chalet", Strings.poi_tourism_chalet,
                "symbols/accommodation/chalet.svg",
                16, 10, Category.ACCOMMODATION);
        // The icon lives under the tourist folder, but the category argument puts this type in the
        // ACCOMMODATION group.
        register("tourism_picnic_site", Strings.poi_tourism_picnic_site,
                "symbols/tourist/picnic.svg",
                14, 8, Category.ACCOMMODATION);
        register("amenity_shelter", Strings.poi_amenity_shelter,
                "symbols/accommodation/shelter2.svg",
                17, 10, Category.ACCOMMODATION);

        // Health
        register("amenity_hospital", Strings.poi_amenity_hospital,
                "symbols/health/hospital.svg",
                14, 8, Category.HEALTH);
        register("amenity_pharmacy", Strings.poi_amenity_pharmacy,
                "symbols/health/pharmacy.svg",
                17, 10, Category.HEALTH);

        // Tourism & Historic
        register("tourism_viewpoint", Strings.poi_tourism_viewpoint,
                "symbols/custom/tourist/view_point.svg",
                16, 8, Category.TOURISM_LEISURE);
        register("tourism_attraction", Strings.poi_tourism_attraction,
                "symbols/custom/tourist/attraction.svg",
                17, 8, Category.TOURISM_LEISURE);
        register("tourism_museum", Strings.poi_tourism_museum,
                "symbols/custom/tourist/museum.svg",
                18, 17, Category.TOURISM_LEISURE);
        register("tourism_information", Strings.poi_tourism_information,
                "symbols/custom/tourist/information.svg",
                17, 8, Category.TOURISM_LEISURE);
        register("historic_castle", Strings.poi_historic_castle,
                "symbols/custom/tourist/castle2.svg",
                14, 10, Category.TOURISM_LEISURE);
        // Default and initial zoom are equal, both 15, so the default and the minimum handed to
        // nextLevelFrom coincide.
        register("historic_ruins", Strings.poi_historic_ruins,
                "symbols/custom/tourist/ruin.svg",
                15, 15, Category.TOURISM_LEISURE);
        register("historic_memorial", Strings.poi_historic_memorial,
                "symbols/custom/tourist/memorial.svg",
                17, 17, Category.TOURISM_LEISURE);
        register("historic_monument", Strings.poi_historic_monument,
                "symbols/custom/tourist/monument.svg",
                17, 10, Category.TOURISM_LEISURE);
        // Reuses the monument icon and both zoom values of historic_monument; only the key and
        // label tell the two types apart.
        register("historic_other", Strings.poi_historic_other,
                "symbols/custom/tourist/monument.svg",
                17, 10, Category.TOURISM_LEISURE);

        // Leisure & Entertainment
        register("leisure_swimming", Strings.poi_leisure_swimming,
                "symbols/sport/swimming_outdoor.svg",
                14, 13, Category.TOURISM_LEISURE);
        // One of the few types with default zoom 19, the highest value used in this table.
        register("amenity_cinema", Strings.poi_amenity_cinema,
                "symbols/custom/tourist/cinema2.svg",
                19, 17, Category.TOURISM_LEISURE);
        register("amenity_theatre", Strings.poi_amenity_theatre,
                "symbols/custom/tourist/theatre.svg",
                19, 16, Category.TOURISM_LEISURE);

        // Shopping
        register("shop_supermarket", Strings.poi_shop_supermarket,
                "symbols/shopping/supermarket.svg",
                18, 10, Category.SHOPPING_FINANCE);
        register("shop_bakery", Strings.poi_shop_bakery,
                "symbols/shopping/bakery.svg",
                18, 17, Category.SHOPPING_FINANCE);
        register("shop_motorcycle", Strings.poi_shop_motorcycle,
                "symbols/shopping/motorcycle.svg",
                17, 8, Category.SHOPPING_FINANCE);
        register("shop_motorcycle_repair", Strings.poi_shop_motorcycle_repair,
                "symbols/shopping/car_repair.svg",
                17, 8, Category.SHOPPING_FINANCE);

        // Money & Finance
        register("amenity_atm", Strings.poi_amenity_atm,
                "symbols/custom/money/atm2.svg",
                18, 10, Category.SHOPPING_FINANCE);
        register("amenity_bank", Strings.poi_amenity_bank,
                "symbols/money/bank2.svg",
                18, 10, Category.SHOPPING_FINANCE);
        register("amenity_post_office", Strings.poi_amenity_post_office,
                "symbols/amenity/post_office.svg",
                18, 17, Category.SHOPPING_FINANCE);

        // Aviation
        register("aeroway_airport", Strings.poi_aeroway_airport,
                "symbols/transport/airport2.svg",
                16, 13, Category.TRANSPORT);
        register("aeroway_helipad", Strings.poi_aeroway_helipad,
                "symbols/transport/helicopter.svg",
                18, 17, Category.TRANSPORT);

        // Transport & Parking
        register("amenity_parking", Strings.poi_amenity_parking,
                "symbols/transport/parking.svg",
                17, 8, Category.TRANSPORT);
        register("amenity_motorcycle_parking", Strings.poi_amenity_motorcycle_parking,
                "symbols/transport/motorcycle_parking.svg",
                17, 8, Category.TRANSPORT);
        register("amenity_bus_station", Strings.poi_amenity_bus_station,
                "symbols/transport/bus_station.svg",
                19, 15, Category.TRANSPORT);
        // Rentals
        register("amenity_bicycle_rental", Strings.poi_amenity_bicycle_rental,
                "symbols/transport/rental_bicycle.svg",
                19, 17, Category.TRANSPORT);
        register("amenity_motorcycle_rental", Strings.poi_amenity_motorcycle_rental,
                "symbols/transport/motorcycle_rental.svg",
                18, 10, Category.TRANSPORT);

        // Rail
        register("railway_station", Strings.poi_railway_station,
                "symbols/transport/train_station2.svg",
                18, 14, Category.TRANSPORT);
        register("railway_halt", Strings.poi_railway_halt,
                "symbols/transport/tram_stop.svg",
                19, 16, Category.TRANSPORT);
        // Two railway crossing types follow with different keys and icons. This one defaults to
        // zoom 16, and the next defaults to 17.
        register("railway_level_crossing", Strings.poi_railway_level_crossing,
                "symbols/railway-crossing.svg",
                16, 16, Category.TRANSPORT);
        register("railway_crossing", Strings.poi_railway_crossing,
                "symbols/railway-crossing-small.svg",
                17, 16, Category.TRANSPORT);

        // Highway features
        register("mini_roundabout", Strings.poi_mini_roundabout,
                "symbols/transport/mini_roundabout.svg",
                17, 17, Category.TRANSPORT);
        register("motorway_junction", Strings.poi_motorway_junction,
                "symbols/transport/motorway_junction.svg",
                18, 14, Category.TRANSPORT);
        register("services", Strings.poi_services,
                "symbols/transport/services.svg",
                18, 8, Category.TRANSPORT);
        register("rest_area", Strings.poi_rest_area,
                "symbols/transport/rest_area.svg",
                18, 8, Category.TRANSPORT);

        // Education
        register("amenity_kindergarten", Strings.poi_amenity_kindergarten,
                "symbols/education/nursery3.svg",
                19, 17, Category.EDUCATION);
        register("amenity_school", Strings.poi_amenity_school,
                "symbols/education/school.svg",
                19, 16, Category.EDUCATION);
        register("amenity_university", Strings.poi_amenity_university,
                "symbols/education/university.svg",
                19, 16, Category.EDUCATION);
        register("amenity_library", Strings.poi_amenity_library,
                "symbols/custom/amenity/library.svg",
                19, 17, Category.EDUCATION);

        // Road safety
        register("speed_camera",Strings.poi_speed_camera,
                "symbols/transport/speed_camera.svg",
                14, 14, Category.SAFETY_ENFORCEMENT);
        // Same icon and zooms as speed_camera, listed under a separate key, so each can hold its
        // own stored override in PoiZoomPrefs.
        register("speed_camera_enforcement", Strings.poi_speed_camera_enforcement,
                "symbols/transport/speed_camera.svg",
                14, 14, Category.SAFETY_ENFORCEMENT);
        register("traffic_signals",Strings.poi_traffic_signals,
                "symbols/transport/traffic_lights.svg",
                18, 17, Category.SAFETY_ENFORCEMENT);
        register("traffic_calming", Strings.poi_traffic_calming,
                "symbols/transport/speed_bump.svg",
                19, 16, Category.SAFETY_ENFORCEMENT);
        // Identical icon and zooms to traffic_calming; only the key and label differ.
        register("traffic_calming_type", Strings.poi_traffic_calming_type,
                "symbols/transport/speed_bump.svg",
                19, 16, Category.SAFETY_ENFORCEMENT);
        register("highway_stop", Strings.poi_highway_stop,
                "symbols/transport/stop_sign.svg",
                19, 17, Category.SAFETY_ENFORCEMENT);
        register("highway_give_way", Strings.poi_highway_give_way,
                "symbols/transport/give_way.svg",
                19, 17, Category.SAFETY_ENFORCEMENT);

        // Natural
        register("natural_peak", Strings.poi_natural_peak,
                "symbols/peak.svg",
                 13, 8, Category.NATURE);
        // Peaks above use default zoom 13, the lowest default in the table, while volcanoes use
        // 14.
        register("natural_volcano", Strings.poi_natural_volcano,
                "symbols/volcano.svg",
                14, 8, Category.NATURE);
        register("natural_cave", Strings.poi_natural_cave,
                "symbols/poi/cave.svg",
                14, 8, Category.NATURE);
        register("natural_waterfall", Strings.poi_natural_waterfall,
                "symbols/water/waterfall.svg",
                14, 8, Category.NATURE);
        register("natural_hot_spring", Strings.poi_natural_hot_spring,
                "symbols/water/hot_spring.svg",
                14, 8, Category.NATURE);
        register("natural_spring", Strings.poi_natural_spring,
                "symbols/water/spring.svg",
                15, 8, Category.NATURE);
        register("natural_lake", Strings.poi_natural_lake,
                "symbols/water/lake.svg",
                15, 8, Category.NATURE);
        register("natural_beach", Strings.poi_natural_beach,
                "symbols/water/beach.svg",
                15, 10, Category.NATURE);
        register("mountain_pass", Strings.poi_mountain_pass,
                "symbols/poi/mountain_pass.svg",
                14, 8, Category.NATURE);

        // Amenities
        register("amenity_toilets", Strings.poi_amenity_toilets,
                "symbols/custom/amenity/toilets.svg",
                18, 8, Category.AMENITY_GENERAL);
        // Benches default to 19 with initial zoom 17, the same pair used by several small street
        // amenities registered below.
        register("amenity_bench", Strings.poi_amenity_bench,
                "symbols/bench.svg",
                19, 17, Category.AMENITY_GENERAL);
        register("amenity_fountain", Strings.poi_amenity_fountain,
                "symbols/custom/amenity/fountain2.svg",
                18, 16, Category.AMENITY_GENERAL);
        register("amenity_place_of_worship", Strings.poi_amenity_place_of_worship,
                "symbols/place_of_worship/unknown.svg",
                19, 17, Category.AMENITY_GENERAL);
        register("amenity_fire_station", Strings.poi_amenity_fire_station,
                "symbols/amenity/firestation3.svg",
                19, 17, Category.AMENITY_GENERAL);
        register("amenity_post_box", Strings.poi_amenity_post_box,
                "symbols/amenity/post_box.svg",
                19, 17, Category.AMENITY_GENERAL);
        register("amenity_recycling", Strings.poi_amenity_recycling,
                "symbols/amenity/recycling.svg",
                19, 17, Category.AMENITY_GENERAL);
        register("amenity_telephone", Strings.poi_amenity_telephone,
                "symbols/amenity/telephone.svg",
                17, 17, Category.AMENITY_GENERAL);

        // Barriers & structures
        register("barrier_border_control", Strings.poi_barrier_border_control,
                "ele-res/s_border_control.svg",
                14, 8, Category.BARRIERS_STRUCTURES);
        // The icon is taken from the ele-res folder rather than symbols, like several other
        // barrier types in this group.
        register("barrier_toll_booth", Strings.poi_barrier_toll_booth,
                "ele-res/s_toll_booth.svg",
                15, 15, Category.BARRIERS_STRUCTURES);
        register("barrier_gate", Strings.poi_barrier_gate,
                "symbols/barrier/gate.svg",
                18, 8, Category.BARRIERS_STRUCTURES);
        register("barrier_lift_gate", Strings.poi_barrier_lift_gate,
                "symbols/barrier/lift_gate.svg",
                18, 8, Category.BARRIERS_STRUCTURES);
        register("ford", Strings.poi_ford,
                "ele-res/s_ford.svg",
                17, 12, Category.BARRIERS_STRUCTURES);
        register("barrier_bollard", Strings.poi_barrier_bollard,
                "symbols/barrier/bollard.svg",
                18, 17, Category.BARRIERS_STRUCTURES);
        // Another equal pair, 18 and 18; the kissing gate, turnstile and stile registrations below
        // use the same pair.
        register("barrier_block", Strings.poi_barrier_block,
                "symbols/barrier/blocks.svg",
                18, 18, Category.BARRIERS_STRUCTURES);
        register("barrier_cycle_barrier", Strings.poi_barrier_cycle_barrier,
                "symbols/barrier/cycle_barrier.svg",
                18, 17, Category.BARRIERS_STRUCTURES);
        register("barrier_kissing_gate", Strings.poi_barrier_kissing_gate,
                "ele-res/s_kissing_gate.svg",
                18, 18, Category.BARRIERS_STRUCTURES);
        register("barrier_turnstile", Strings.poi_barrier_turnstile,
                "ele-res/s_turnstile.svg",
                18, 18, Category.BARRIERS_STRUCTURES);
        // Reuses the lift gate icon path registered two entries earlier for barrier_lift_gate.
        register("barrier_stile", Strings.poi_barrier_stile,
                "symbols/barrier/lift_gate.svg",
                18, 18, Category.BARRIERS_STRUCTURES);
    }

    /**
     * Each registration adds one entry to both collections, and the call order decides the order
     * that getAll returns. No check rejects a repeated key, so a second call with an existing key
     * changes the map entry and grows the list.
     */
    public static void register(String key, int labelRes, String svgPath, int defaultZoom, int initialZoom,
                                Category category) {
        // The Poi derives its markup from the key here, so every stored entry already carries its
        // marker.
        Poi poi = new Poi(key, labelRes, svgPath, defaultZoom, initialZoom, category);
        // The list keeps every call, including duplicates, and it is the source that getAll
        // returns.
        allPois.add(poi);
        // The map keeps one Poi per key, the most recent one, and it is the source for getPoi
        // lookups.
        poisByKey.put(key, poi);
    }

    /**
     * Returns the live static list itself, not a copy, so changes a caller makes to it are seen by
     * every later reader, including PoiZoomPrefs.
     */
    public static List<Poi> getAll() {
        return allPois;
    }

    /**
     * Map.get returns null for a key that was never registered. PoiZoomPrefs handles that case by
     * falling back to 17 in getZoom and to a minimum of 0 in getStoredZoom.
     */
    public static Poi getPoi(String key) {
        return poisByKey.get(key);
    }
}
