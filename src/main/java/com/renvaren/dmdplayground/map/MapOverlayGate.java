/*
 * Decides whether map overlays and controls may show, based on menu visibility and which covering
 * panels are open.
 */
package com.renvaren.dmdplayground.map;

import java.util.EnumSet;
import java.util.Set;

public final class MapOverlayGate {

    /** Éléments qui, lorsqu'ils sont ouverts, masquent les overlays de la carte. */
    public enum Cover {
        CASCADE, SIDE_PANEL, QUICK_ACTIONS, QUICK_ACTIONS_MENU, RECORDER, ONLINE_LAYERS, LOCATION_INFO,
        HUB, QUICK_MENU, APP_SETTINGS, MAP_SETTINGS, HOME_SETTINGS, TRIP_PANEL, APP_PICKER, GPX_MANAGER,
        SEARCH, AUTO_POI_LIST, ROUTE_NOTICE, ROUTE_WEATHER, NAV_OPTIONS,
        GROUP_DRAWING
    }

    private MapOverlayGate() {
    }

    /**
     * Returns true only when the menu is visible and no cover is open; null counts as no covers.
     */
    public static boolean overlaysShow(boolean menuVisible, Set<Cover> covers) {
        return menuVisible && (covers == null || covers.isEmpty());
    }

    public static boolean mapControlsShow(boolean menuVisible, Set<Cover> covers) {
        return overlaysShow(menuVisible, covers);
    }

    /**
     * Returns the given closed covers minus SIDE_PANEL and GROUP_DRAWING, or an empty set when the
     * menu is hidden or the input is null.
     */
    public static Set<Cover> stale(Set<Cover> closed, boolean menuVisible) {
        EnumSet<Cover> out = EnumSet.noneOf(Cover.class);
        if (!menuVisible || closed == null) {
            return out;
        }
        for (Cover cover : closed) {
            if (cover != Cover.SIDE_PANEL
                    && cover != Cover.GROUP_DRAWING) {
                out.add(cover);
            }
        }
        return out;
    }
}
