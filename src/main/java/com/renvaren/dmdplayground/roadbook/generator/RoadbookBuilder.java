package com.renvaren.dmdplayground.roadbook.generator;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which renderable shapes go into a roadbook.
 *
 * <p>Hidden files, routes and tracks are excluded; everything visible is
 * included. Order is fixed: active nav, then visible routes, then visible
 * tracks.</p>
 */
public abstract class RoadbookBuilder {

    /**
     * Build the item list.
     *
     * @param activeFile       file currently driving navigation (may be null)
     * @param gpxFiles         all loaded map sources (navigation files are skipped)
     * @return items in priority order: active nav, then file routes,
     *         then file tracks. Items with fewer than 2 points are left out.
     */
    public static List<RoadbookItem> buildItems(GpxFile activeFile, List<GpxFile> gpxFiles) {
        List<RoadbookItem> items = new ArrayList<>();

        if (activeFile != null) {
            RoadbookItem nav = RoadbookItem.activeNavItem(activeFile);
            // build sets no minimum on points, so routes with fewer than 2 points are dropped
            // here.
            if (nav != null && nav.getPoints().size() >= 2) items.add(nav);
        }

        if (gpxFiles == null) return items;

        for (GpxFile file : gpxFiles) {
            if (file == null) continue;
            // Navigation files are covered by the active item above.
            if (file.isNavigation()) continue;
            if (!file.isVisible()) continue;

            // Within each file its routes come before its tracks, and files keep their list order.
            for (GpxRoute route : file.getRoutes()) {
                if (route == null || !route.isEnabled()) continue;
                RoadbookItem item = RoadbookItem.routeItem(file, route);
                // Route items have no point minimum of their own, so this check matters. For
                // tracks, trackItem already returns null below 2 points.
                if (item != null && item.getPoints().size() >= 2) items.add(item);
            }
            for (GpxTrack track : file.getTracks()) {
                if (track == null || !track.isVisible()) continue;
                RoadbookItem item = RoadbookItem.trackItem(file, track);
                if (item != null && item.getPoints().size() >= 2) items.add(item);
            }
        }
        return items;
    }

    /**
     * Human-readable label for one item.
     *
     * @param item         the item to label
     * @param activeLabel  label used for ACTIVE_NAV items
     * @param routePrefix  prefix for ROUTE items
     * @param trackPrefix  prefix for TRACK items
     */
    public static String itemLabel(RoadbookItem item, String activeLabel,
                                   String routePrefix, String trackPrefix) {
        switch (item.getKind()) {
            case ACTIVE_NAV: return activeLabel;
            // Prefix and name are concatenated directly, so any separator must be part of the
            // prefix.
            case ROUTE:      return routePrefix + item.getName();
            case TRACK:      return trackPrefix + item.getName();
            // Only reached if ItemKind gains another value.
            default:         return item.getName();
        }
    }
}
