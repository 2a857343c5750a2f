/*
 * Computes map framing for a set of points: a padded bounding box around them, and a zoom level
 * that fits a box into a view size through the mapsforge zoomForBounds helper, clamped by
 * MapViewPrefs.
 */
package com.renvaren.dmdplayground.map.second;

import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;

public abstract class MapBounds {
    /**
     * Null entries are skipped. The result is null for a null or empty list, or when every entry
     * is null, since the minimum then stays above the maximum.
     */
    public static BoundingBox boundsOf(List<LatLong> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        double leastLat = 90, greatestLat = -90;
        double leastLon = 180, greatestLon = -180;
        for (LatLong point : points) {
            if (point == null) {
                continue;
            }
            leastLat = Math.min(leastLat, point.latitude);
            greatestLat = Math.max(greatestLat, point.latitude);
            leastLon = Math.min(leastLon, point.longitude);
            greatestLon = Math.max(greatestLon, point.longitude);
        }
        if (leastLat > greatestLat) {
            return null;
        }
        // A span of at least 0.005 degrees keeps a single point from giving a zero-size box.
        double spanLat = Math.max(greatestLat - leastLat, 0.005);
        double spanLon = Math.max(greatestLon - leastLon, 0.005);
        double centerLat = (leastLat + greatestLat) / 2.0;
        double centerLon = (leastLon + greatestLon) / 2.0;
        // Each side extends 0.62 spans from the centre, so the box is 1.24 times the span. For
        // example, latitudes 10.0 to 10.1 give 9.988 to 10.112.
        double latPad = spanLat * 0.62;
        double lonPad = spanLon * 0.62;
        // Latitude is limited to ±85 and longitude to ±180.
        return new BoundingBox(
                Math.max(-85, centerLat - latPad),
                Math.max(-180, centerLon - lonPad),
                Math.min(85, centerLat + latPad),
                Math.min(180, centerLon + lonPad)
        );
    }

    public static int zoomFor(BoundingBox bounds, int width, int height, int tileSize, boolean square) {
        // In square mode the smaller side is used for both dimensions. A non-positive size,
        // including after that step, falls back to zoom 11.
        if (square) {
            int side = Math.min(width, height);
            width = side;
            height = side;
        }
        if (width <= 0 || height <= 0) {
            return 11;
        }
        return MapViewPrefs.clampZoom(LatLongUtils.zoomForBounds(new Dimension(width, height), bounds, tileSize));
    }
}
