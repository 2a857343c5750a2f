/*
 * Static registry of map label rules, filled once by the static initializer into a list in
 * insertion order and a map keyed by rule key. Each rule pairs a key with a style id, a zoom, a
 * default zoom, a PoiCategory group and, for road labels, the road class. LabelZoomPrefs reads
 * zoom and defaultZoom from here. Place, terrain, water, nature, POI and building rules are
 * literals, while road rules are derived from RoadTypes for each entry of roadClasses.
 */
package com.renvaren.dmdplayground.map.poi;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.road.RoadTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Table of all map label rules, kept in insertion order and looked up by key.
 */
public abstract class LabelZoomTable {

    /**
     * One road_name_<class> rule is built per entry in this order, so the twelve road rules keep
     * this order in the list. Each entry has to resolve through RoadTypes.getRoad, since the
     * initializer reads the result's fields directly.
     */
    public static final String[] roadClasses = {
            "motorway", "trunk", "primary", "secondary", "tertiary",
            "minor", "residential", "track", "path", "bridleway", "byway", "pedestrian"
    };

    /**
     * Groups rules for the layer options; each constant carries an int from ResourceIds2 in
     * styleId.
     */
    public enum PoiCategory {
        PLACES(ResourceIds2.layersOptionAdministrativeLabels),
        ROADS(ResourceIds2.layersOptionRoadLabels),
        TERRAIN(ResourceIds2.layersOptionTerrainLabels),
        WATER(ResourceIds2.layersOptionWaterLabels),
        NATURE(ResourceIds2.layersOptionNatureLabels),
        POIS(ResourceIds2.layersOptionPoiLabels),
        BUILDINGS(ResourceIds2.layersOptionBuildingLabels);

        public final int styleId;
        PoiCategory(int s) { this.styleId = s; }
    }

    public static class LabelRule {
        /**
         * Lookup key; a duplicate would leave both rules in the list while the map kept only the
         * last.
         */
        public final String key;
        public final String labelMarker;
        public final int styleId;
        /**
         * In LabelZoomPrefs, zoom is the last fallback of getZoom, and defaultZoom is passed to
         * ZoomLevels.nextLevelFrom together with any stored value.
         */
        public final int zoom;
        public final int defaultZoom;
        public final PoiCategory category;

        public final String roadClass;   // null for non-road labels; OSM class for road labels

        public LabelRule(String key, int styleId, int zoom, int defaultZoom, PoiCategory category) {
            // Non-road rules leave roadClass null.
            this(key, styleId, zoom, defaultZoom, category, null);
        }

        public LabelRule(String key, int styleId, int zoom, int defaultZoom, PoiCategory category, String roadClass) {
            this.key = key; this.roadClass = roadClass;
            this.styleId = styleId; this.zoom = zoom; this.defaultZoom = defaultZoom; this.category = category;
            // Derived from the key; for place_city it is <!--LABEL:place_city-->.
            this.labelMarker = "<!--LABEL:" + key + "-->";
        }
    }

    /**
     * Filled together with rulesByKey by addRule and the road loop, so every listed rule is also
     * in the map under its key.
     */
    public static final List<LabelRule> rules = new ArrayList<>();
    public static final Map<String, LabelRule> rulesByKey = new LinkedHashMap<>();

    /**
     * Builds a non-road rule and registers it in both collections; any rule added another way must
     * also go into both.
     */
    public static void addRule(String key, int styleId, int zoom, int defaultZoom, PoiCategory cat) {
        LabelRule r = new LabelRule(key, styleId, zoom, defaultZoom, cat);
        rules.add(r);
        rulesByKey.put(key, r);
    }

    static {
        // Place labels run from country at zoom 3 with default 3 to hamlet and locality at 17 with
        // default 12. In every literal rule of this table defaultZoom is not above zoom, for
        // example island 13 over 6.
        addRule("place_country", ResourceIds2.TemplateLabelCountry, 3, 3, PoiCategory.PLACES);
        addRule("place_island", ResourceIds2.TemplateLabelIsland, 13, 6, PoiCategory.PLACES);
        addRule("place_city", ResourceIds2.TemplateLabelCity, 6, 6, PoiCategory.PLACES);
        addRule("place_town", ResourceIds2.TemplateLabelTown, 11, 6, PoiCategory.PLACES);
        addRule("place_village", ResourceIds2.TemplateLabelVillage, 13, 8, PoiCategory.PLACES);
        addRule("place_suburb", ResourceIds2.TemplateLabelSuburb, 13, 8, PoiCategory.PLACES);
        addRule("place_hamlet", ResourceIds2.TemplateLabelHamlet, 17, 12, PoiCategory.PLACES);
        addRule("place_locality", ResourceIds2.TemplateLabelLocality, 17, 12, PoiCategory.PLACES);

        // Road rules take key road_name_<class>, styleId from the road type's drawOrder, zoom from
        // its defaultZoom and defaultZoom from its routingZoom; for motorway the key is
        // road_name_motorway and roadClass is motorway.
        for (String rc : roadClasses) {
            RoadTypes.RoadType rt = RoadTypes.getRoad(rc);
            LabelRule r = new LabelRule(
                    "road_name_" + rc, rt.drawOrder,
                    rt.defaultZoom, rt.routingZoom,
                    PoiCategory.ROADS, rc);
            // Added directly instead of through addRule because addRule cannot set roadClass; both
            // collections are updated just as addRule does.
            rules.add(r); rulesByKey.put(r.key, r);
        }

        // Terrain and water rules: peak appears from 13 and lake from 8, each with default 8.
        addRule("terrain_peak", ResourceIds2.TemplateLabelPeak, 13, 8, PoiCategory.TERRAIN);
        addRule("terrain_volcano", ResourceIds2.TemplateLabelVolcano, 17, 8, PoiCategory.TERRAIN);

        addRule("water_river", ResourceIds2.TemplateLabelRiver, 12, 8, PoiCategory.WATER);
        addRule("water_lake", ResourceIds2.TemplateLabelLake, 8, 8, PoiCategory.WATER);

        // Nature rules; protected_area, at zoom 8 with default 6, has the lowest values in this
        // group.
        addRule("natural_waterfall", ResourceIds2.TemplateLabelWaterfall, 16, 8, PoiCategory.NATURE);
        addRule("natural_hot_spring", ResourceIds2.TemplateLabelHotSpring, 16, 8, PoiCategory.NATURE);
        addRule("natural_spring", ResourceIds2.TemplateLabelSpring, 17, 8, PoiCategory.NATURE);
        addRule("natural_beach", ResourceIds2.TemplateLabelBeach, 16, 10, PoiCategory.NATURE);
        addRule("mountain_pass", ResourceIds2.TemplateLabelMountainPass, 13, 8, PoiCategory.NATURE);
        addRule("protected_area", ResourceIds2.TemplateLabelProtectedArea, 8, 6, PoiCategory.NATURE);

        // POI rules, the largest group, mostly at zoom 16 to 19; defaults range from 8, as for
        // fuel, up to 17, as for bar or museum.
        addRule("historic_castle", ResourceIds2.TemplateLabelCastle, 16, 10, PoiCategory.POIS);
        addRule("historic_ruins", ResourceIds2.TemplateLabelRuins, 17, 15, PoiCategory.POIS);
        addRule("historic_memorial", ResourceIds2.TemplateLabelMemorial, 18, 17, PoiCategory.POIS);
        addRule("historic_monument", ResourceIds2.TemplateLabelMonument, 18, 10, PoiCategory.POIS);
        addRule("tourism_viewpoint", ResourceIds2.TemplateLabelViewpoint, 16, 8, PoiCategory.POIS);
        addRule("tourism_picnic_site", ResourceIds2.TemplateLabelPicnicSite, 17, 8, PoiCategory.POIS);
        addRule("natural_cave", ResourceIds2.TemplateLabelCave, 17, 8, PoiCategory.POIS);
        addRule("railway_station", ResourceIds2.TemplateLabelStation, 18, 14, PoiCategory.POIS);
        addRule("railway_halt", ResourceIds2.TemplateLabelHalt, 19, 16, PoiCategory.POIS);
        addRule("amenity_fuel", ResourceIds2.TemplateLabelFuel, 17, 8, PoiCategory.POIS);
        addRule("amenity_charging_station", ResourceIds2.TemplateLabelCharging, 17, 8, PoiCategory.POIS);
        addRule("amenity_restaurant", ResourceIds2.TemplateLabelRestaurant, 17, 8, PoiCategory.POIS);
        addRule("amenity_cafe", ResourceIds2.TemplateLabelCafe, 17, 10, PoiCategory.POIS);
        addRule("amenity_fast_food", ResourceIds2.TemplateLabelFastFood, 18, 10, PoiCategory.POIS);
        addRule("amenity_bar", ResourceIds2.TemplateLabelBar, 18, 17, PoiCategory.POIS);
        addRule("amenity_pub", ResourceIds2.TemplateLabelPub, 18, 10, PoiCategory.POIS);
        addRule("amenity_drinking_water", ResourceIds2.TemplateLabelWater, 18, 8, PoiCategory.POIS);
        addRule("tourism_hotel", ResourceIds2.TemplateLabelHotel, 18, 10, PoiCategory.POIS);
        addRule("tourism_motel", ResourceIds2.TemplateLabelMotel, 18, 10, PoiCategory.POIS);
        addRule("tourism_hostel", ResourceIds2.TemplateLabelHostel, 18, 10, PoiCategory.POIS);
        addRule("tourism_camp_site", ResourceIds2.TemplateLabelCamp, 18, 8, PoiCategory.POIS);
        addRule("tourism_caravan_site", ResourceIds2.TemplateLabelCaravan, 18, 8, PoiCategory.POIS);
        addRule("tourism_alpine_hut", ResourceIds2.TemplateLabelAlpineHut, 18, 8, PoiCategory.POIS);
        addRule("tourism_wilderness_hut", ResourceIds2.TemplateLabelWildernessHut, 18, 8, PoiCategory.POIS);
        addRule("tourism_chalet", ResourceIds2.TemplateLabelChalet, 18, 10, PoiCategory.POIS);
        addRule("amenity_shelter", ResourceIds2.TemplateLabelShelter, 18, 10, PoiCategory.POIS);
        addRule("amenity_hospital", ResourceIds2.TemplateLabelHospital, 18, 8, PoiCategory.POIS);
        addRule("amenity_pharmacy", ResourceIds2.TemplateLabelPharmacy, 18, 10, PoiCategory.POIS);
        addRule("tourism_attraction", ResourceIds2.TemplateLabelAttraction, 18, 8, PoiCategory.POIS);
        addRule("tourism_museum", ResourceIds2.TemplateLabelMuseum, 18, 17, PoiCategory.POIS);
        // Zoom 19 is the highest among the literal rules, used here and by halt, school and
        // others.
        addRule("amenity_cinema", ResourceIds2.TemplateLabelCinema, 19, 17, PoiCategory.POIS);
        addRule("amenity_theatre", ResourceIds2.TemplateLabelTheatre, 19, 16, PoiCategory.POIS);
        addRule("shop_supermarket", ResourceIds2.TemplateLabelSupermarket, 18, 10, PoiCategory.POIS);
        addRule("shop_bakery", ResourceIds2.TemplateLabelBakery, 18, 17, PoiCategory.POIS);
        addRule("shop_motorcycle", ResourceIds2.TemplateLabelMotorcycle, 18, 8, PoiCategory.POIS);
        addRule("shop_motorcycle_repair", ResourceIds2.TemplateLabelMotorcycleRepair, 18, 8, PoiCategory.POIS);
        addRule("amenity_atm", ResourceIds2.TemplateLabelAtm, 18, 10, PoiCategory.POIS);
        addRule("amenity_bank", ResourceIds2.TemplateLabelBank, 18, 10, PoiCategory.POIS);
        addRule("amenity_post_office", ResourceIds2.TemplateLabelPostOffice, 18, 17, PoiCategory.POIS);
        addRule("amenity_parking", ResourceIds2.TemplateLabelParking, 18, 8, PoiCategory.POIS);
        addRule("amenity_motorcycle_parking", ResourceIds2.TemplateLabelMotoParking, 18, 8, PoiCategory.POIS);
        addRule("amenity_bus_station", ResourceIds2.TemplateLabelBusStation, 19, 15, PoiCategory.POIS);
        addRule("amenity_bicycle_rental", ResourceIds2.TemplateLabelBikeRental, 19, 17, PoiCategory.POIS);
        addRule("amenity_motorcycle_rental", ResourceIds2.TemplateLabelMotoRental, 18, 10, PoiCategory.POIS);
        addRule("amenity_kindergarten", ResourceIds2.TemplateLabelKindergarten, 19, 17, PoiCategory.POIS);
        addRule("amenity_school", ResourceIds2.TemplateLabelSchool, 19, 16, PoiCategory.POIS);
        addRule("amenity_university", ResourceIds2.TemplateLabelUniversity, 19, 16, PoiCategory.POIS);
        addRule("amenity_library", ResourceIds2.TemplateLabelLibrary, 19, 17, PoiCategory.POIS);
        addRule("amenity_toilets", ResourceIds2.TemplateLabelToilets, 18, 8, PoiCategory.POIS);
        addRule("amenity_bench", ResourceIds2.TemplateLabelBench, 19, 17, PoiCategory.POIS);
        addRule("amenity_fountain", ResourceIds2.TemplateLabelFountain, 18, 16, PoiCategory.POIS);
        addRule("amenity_place_of_worship", ResourceIds2.TemplateLabelPlaceOfWorship, 19, 17, PoiCategory.POIS);
        addRule("amenity_fire_station", ResourceIds2.TemplateLabelFireStation, 19, 17, PoiCategory.POIS);
        addRule("amenity_post_box", ResourceIds2.TemplateLabelPostBox, 19, 17, PoiCategory.POIS);
        addRule("amenity_recycling", ResourceIds2.TemplateLabelRecycling, 19, 17, PoiCategory.POIS);
        addRule("amenity_telephone", ResourceIds2.TemplateLabelTelephone, 18, 17, PoiCategory.POIS);
        // The only BUILDINGS rule, added last, so it ends the rules list.
        addRule("building_addr", ResourceIds2.TemplateLabelBuilding, 18, 17, PoiCategory.BUILDINGS);
    }

    /**
     * Returns the shared list itself rather than a copy; iteration follows insertion order, places
     * first and the building rule last.
     */
    public static List<LabelRule> getRules() { return rules; }
    /**
     * Null for an unknown key, which LabelZoomPrefs.getZoom turns into zoom 17.
     */
    public static LabelRule getRule(String key) { return rulesByKey.get(key); }
}
