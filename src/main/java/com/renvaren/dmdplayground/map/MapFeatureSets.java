package com.renvaren.dmdplayground.map;

import java.util.EnumSet;
import java.util.Set;

/**
 * Helpers for sets of map panel features.
 */
public abstract class MapFeatureSets {

    /**
     * Returns a new set without SIDE_PANEL and GROUP_DRAWING; empty (never null) when
     * panels are disabled or the input is null.
     */
    public static Set withoutPanels(Set in, boolean panelsEnabled) {
        // The result is an EnumSet, so it iterates in enum declaration order, not input order.
        final EnumSet<MapFeature> out = EnumSet.noneOf(MapFeature.class);
        if (panelsEnabled && in != null) {
            // The unchecked cast means any element that is not a MapFeature throws
            // ClassCastException.
            for (MapFeature f : (Set<MapFeature>) in) {
                if (f != MapFeature.SIDE_PANEL && f != MapFeature.GROUP_DRAWING) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** True when enabled and the set is null or empty. */
    public static boolean isEmptyWhenEnabled(boolean enabled, Set content) {
        return enabled && (content == null || content.isEmpty());
    }
    /** Same as {@link #isEmptyWhenEnabled}. */
    public static boolean isEnabledAndEmpty(boolean enabled, Set content) {
        // Alias with the same result as isEmptyWhenEnabled.
        return isEmptyWhenEnabled(enabled, content);
    }
    public enum MapFeature {
        CASCADE, SIDE_PANEL, QUICK_ACTIONS, QUICK_ACTIONS_MENU, RECORDER, ONLINE_LAYERS,
        LOCATION_INFO, HUB, QUICK_MENU,
        APP_SETTINGS, MAP_SETTINGS, HOME_SETTINGS, TRIP_PANEL, APP_PICKER, GPX_MANAGER, SEARCH, AUTO_POI_LIST, ROUTE_NOTICE,
        ROUTE_WEATHER, NAV_OPTIONS,
        GROUP_DRAWING;
        /**
         * Lists every constant in declaration order and returns a new array each call; a new
         * constant must be added here too.
         */
        public static MapFeature[] allFeatures() {
            return new MapFeature[]{
                    MapFeature.CASCADE, MapFeature.SIDE_PANEL, MapFeature.QUICK_ACTIONS, MapFeature.QUICK_ACTIONS_MENU,
                    MapFeature.RECORDER, MapFeature.ONLINE_LAYERS, MapFeature.LOCATION_INFO, MapFeature.HUB,
                    MapFeature.QUICK_MENU, MapFeature.APP_SETTINGS, MapFeature.MAP_SETTINGS, MapFeature.HOME_SETTINGS,
                    MapFeature.TRIP_PANEL, MapFeature.APP_PICKER, MapFeature.GPX_MANAGER, MapFeature.SEARCH,
                    MapFeature.AUTO_POI_LIST, MapFeature.ROUTE_NOTICE, MapFeature.ROUTE_WEATHER, MapFeature.NAV_OPTIONS,
                    MapFeature.GROUP_DRAWING};
        }
    }
}
