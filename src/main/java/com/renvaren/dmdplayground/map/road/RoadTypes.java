/*
 * Builds a fixed registry of road classes when the class loads. Each addRoad call creates a
 * RoadType, appends it to ALL_ROADS and indexes it by name in ROADS_BY_NAME. setRoadGroup then
 * fills in the tag and group fields on entries that are already registered. Callers look roads up
 * by name through getRoad or walk them in registration order through getAllRoads to find default
 * and routing zooms. The static block has to register every road before it groups any of them.
 */
package com.renvaren.dmdplayground.map.road;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static state and helpers; the static initialiser below fills the registry once.
 */
public abstract class RoadTypes {

    // ========== ROAD TYPE DEFINITIONS ==========

    public static class RoadType {
        public final String name;         // Canonical OSM highway key (e.g. "motorway", "primary")
        public final int drawOrder;      // Resource id from ResourceIds2
        public final int defaultZoom;    // Fallback zoom when no zoom is stored for this road
        /**
         * Also becomes routingZoom when the eight-argument constructor is used, and that
         * constructor is the only one addRoadWithAliases calls.
         */
        public final int maxZoom;
        public final int routingZoom;    // Base zoom used by RoadZoomRules
        public final RoadCategory category;
        public final boolean offRoad;    // Track/path style off-road classes
        public final String marker;      // <!--ROAD:name--> marker
        /**
         * Set true only for trunk_link in the static block.
         */
        public final boolean isLink;     // *_link ramp
        public final String[] aliases;   // Road names that share this road's zoom pref

        // Group metadata set by setRoadGroup.
        public String tagKey;
        /**
         * mainType and subType stay null for several roads (construction gets neither), so readers
         * must allow null.
         */
        public String mainType;
        public String subType;

                /**
                 * Delegates with routingZoom equal to maxZoom, so tertiary (default 11, max 10)
                 * gets routingZoom 10 and trunk_link (default 8, max 6) gets 6.
                 */
                public RoadType(String name,  int drawOrder,int defaultZoom, int maxZoom, RoadCategory category, boolean offRoad,
                              boolean isLink, String[] aliases) {
                        this(name, drawOrder, defaultZoom, maxZoom, maxZoom, category, offRoad, isLink, aliases);
        }

                public RoadType(String name, int drawOrder, int defaultZoom, int maxZoom, int routingZoom, RoadCategory category,
                              boolean offRoad, boolean isLink, String[] aliases) {
            this.name = name;
                    this.drawOrder = drawOrder;
                    this.defaultZoom = defaultZoom;
                    this.maxZoom = maxZoom;
                        this.routingZoom = routingZoom;
                    this.category = category;
                    this.offRoad = offRoad;
            // Built from the name, e.g. "<!--ROAD:path-->" for path.
            this.marker = "<!--ROAD:" + name + "-->";
            this.isLink = isLink;
                    // Keeps the caller's array reference as passed; null means the road has no
                    // aliases.
                    this.aliases = aliases;
        }
    }

    /**
     * Keeps registration order; getAllRoads hands out this same list.
     */
    public static final List ALL_ROADS = new ArrayList();
    /**
     * Registering a name a second time replaces its map entry, while ALL_ROADS keeps both entries.
     */
    public static final Map ROADS_BY_NAME = new LinkedHashMap();

    // ========== ROAD CATEGORIES ==========

    public enum RoadCategory {
        HIGHWAYS(ResourceIds2.resHighways),
        MAIN_ROADS(ResourceIds2.resMainRoads),
        URBAN_MINOR(ResourceIds2.resUrbanMinor),
        PATHS_TRAILS(ResourceIds2.resPathsTrails),
        PEDESTRIAN(ResourceIds2.resPedestrianCategory);

        /**
         * Resource id from ResourceIds2, fixed per constant.
         */
        public final int colourRes;

        RoadCategory(int colourRes) {
            this.colourRes = colourRes;
        }

        /**
         * Returns a new array in declaration order on each call, so a caller changing it does not
         * affect other callers.
         */
        public static RoadCategory[] allCategories() {
            return new RoadCategory[]{ HIGHWAYS, MAIN_ROADS, URBAN_MINOR, PATHS_TRAILS, PEDESTRIAN };
        }
    }

    /**
     * Shorthand for a non-link road without aliases.
     */
    public static void addRoad(String name, int drawOrder, int defaultZoom, int maxZoom, RoadCategory category, boolean offRoad) {
        addRoadWithAliases(name, drawOrder, defaultZoom, maxZoom, category, offRoad, false, null);
    }

    public static void addRoadWithAliases(String name, int drawOrder, int defaultZoom, int maxZoom, RoadCategory category,
                                           boolean offRoad, boolean isLink, String[] aliases) {
        RoadType roadType = new RoadType(name, drawOrder, defaultZoom, maxZoom, category, offRoad, isLink, aliases);
        ALL_ROADS.add(roadType);
        ROADS_BY_NAME.put(name, roadType);
    }

    static {
        // Zoom arguments are defaultZoom then maxZoom, e.g. motorway falls back to 6 and routes at
        // 6.
        addRoad("motorway",      ResourceIds2.resMotorway,      6, 6, RoadCategory.HIGHWAYS, false);
        // trunk lists trunk_link as an alias, so saving a zoom for trunk also saves it for
        // trunk_link.
        addRoadWithAliases("trunk", ResourceIds2.resTrunk, 6, 6, RoadCategory.HIGHWAYS, false,
                false, new String[]{ "trunk_link" });
        // trunk_link's routing zoom (6) is lower than its fallback zoom (8).
        addRoadWithAliases("trunk_link", ResourceIds2.resTrunkLink, 8, 6, RoadCategory.HIGHWAYS, false,
                true, null);
        addRoad("primary",       ResourceIds2.resPrimary,    8, 8, RoadCategory.MAIN_ROADS, false);
        addRoad("secondary",     ResourceIds2.resSecondary,   10, 10, RoadCategory.MAIN_ROADS, false);
        addRoad("tertiary",      ResourceIds2.resTertiary,    11, 10, RoadCategory.MAIN_ROADS, false);
        addRoad("residential",   ResourceIds2.resResidential,  12, 12, RoadCategory.URBAN_MINOR, false);
        addRoad("minor",         ResourceIds2.resMinor,   12, 10, RoadCategory.URBAN_MINOR, false);
        addRoad("service",       ResourceIds2.resService,  13, 12, RoadCategory.URBAN_MINOR, false);
        addRoad("construction",  ResourceIds2.resConstruction,    13, 13, RoadCategory.URBAN_MINOR, true);
        addRoad("track",         ResourceIds2.resTrack,   12, 10, RoadCategory.PATHS_TRAILS, true);
        addRoad("path",          ResourceIds2.resPath,   14, 11, RoadCategory.PATHS_TRAILS, true);
        addRoad("bridleway",     ResourceIds2.resBridleway, 14, 10, RoadCategory.PATHS_TRAILS, true);
        addRoad("byway",         ResourceIds2.resByway,  14, 13, RoadCategory.PEDESTRIAN, false);
        addRoad("pedestrian",    ResourceIds2.resPedestrian,   14, 13, RoadCategory.PEDESTRIAN, false);
        addRoad("footway",       ResourceIds2.resFootway,   15, 14, RoadCategory.PEDESTRIAN, true);
        addRoad("cycleway",      ResourceIds2.resCycleway,  15, 14, RoadCategory.PEDESTRIAN, true);
        addRoad("steps",         ResourceIds2.resSteps,   16, 14, RoadCategory.PEDESTRIAN, true);

        // Group metadata: tagKey, mainType, subType, then the roads it applies to.
        setRoadGroup("highway:z11", "motorway", "motorway", "motorway");
        // Every name passed here must already be registered above, which is why grouping runs
        // after all addRoad calls.
        setRoadGroup("trunk", "motorway", "trunk", "trunk");
        setRoadGroup("trunk_link", "motorway", "trunk", "trunk_link");
        setRoadGroup("primary:z11", "primary", "primary", "primary");
        setRoadGroup("secondary:z11", "primary", "secondary", "secondary");
        setRoadGroup("tertiary", "2", "tertiary", "tertiary");
        // One group can cover several roads; residential and minor share tagKey "minor" and
        // subType "minor".
        setRoadGroup("minor", null, "minor", "residential", "minor");
        setRoadGroup("highway-service", null, "minor", "service");
        setRoadGroup("pedestrian", null, "minor", "byway", "pedestrian");
        // Both group type fields stay null here.
        setRoadGroup("construction", null, null, "construction");
        setRoadGroup("dmd2_track_unclassified", null, "track", "track");
        setRoadGroup("dmd2_path", null, "path", "path");
        setRoadGroup("dmd2_bridleway", null, null, "bridleway");
        setRoadGroup("footway", null, null, "footway");
        setRoadGroup("highway:cycleway", null, null, "cycleway");
        setRoadGroup("steps", null, null, "steps");
    }

    /** All road types, in defined order. */
    public static List getAllRoads() {
        // Returns the same mutable list the static block filled, not a copy.
        return ALL_ROADS;
    }

    /** The road type for an internal name, or null when unknown. */
    public static RoadType getRoad(String name) {
        return (RoadType) ROADS_BY_NAME.get(name);
    }

    /**
     * Overwrites the three group fields on each named road, so a later call for the same road
     * replaces earlier values. An unregistered name yields null from the map, and the field
     * assignment then throws NullPointerException.
     */
    public static void setRoadGroup(String tagKey, String mainType, String subType, String... roadNames) {
        for (String roadName : roadNames) {
            RoadType roadType = (RoadType) ROADS_BY_NAME.get(roadName);
            roadType.tagKey = tagKey;
            roadType.mainType = mainType;
            roadType.subType = subType;
        }
    }
}
