/*
 * Turns routes and report positions into keys of cells in a 1024 by 1024 Web Mercator grid and
 * into positions along a route polyline. Points are double arrays of latitude then longitude in
 * degrees, passed in raw Lists. tileKey builds keys and parseTileKey reads them back.
 * routeTileKeys samples a route into keys, and tileKeysInBox lists the keys of a rectangle. For
 * reports, cumulative segment lengths from distanceMeters give each vertex its distance along the
 * route, and projectPoint finds each report's closest segment to get its along-route and off-route
 * distances.
 */
package com.renvaren.dmdplayground.riderreports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class RouteGeometry {

    public static int clampTile(int v) {
        // Keeps a cell index in the grid's 0 to 1023 range; for example 1024 (longitude 180)
        // becomes 1023, and -1 becomes 0.
        return Math.max(0, Math.min(1023, v));
    }

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Haversine great-circle distance on a sphere; the min(1.0) below stops rounding from
        // pushing the asin argument past 1, which would return NaN.
        final double r = 6371008.8; // mean Earth radius (m)
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);

        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public static String tileKey(int tx, int ty) {
        // Example: cell (512, 340) gives 512_340, and parseTileKey reverses it.
        return tx + "_" + ty;
    }

    public static int lonToTileX(double lon) {
        // Normalized Web Mercator x = (lon / 360) + 0.5, clamped to the grid.
        double normalized = (lon + 180.0) / 360.0;
        // Example: longitude 0 gives 0.5 * 1024 = 512.
        return clampTile((int) Math.floor(normalized * 1024.0));
    }

    public static int latToTileY(double lat) {
        // Web Mercator is undefined at the poles, so the latitude is clamped first.
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, lat));
        double latRad = Math.toRadians(clamped);
        // Example: latitude 0 gives log(0 + 1) = 0, so the value is 0.5 and the cell is 512.
        // Values grow southwards; the northern clamp limit maps to 0 and the southern one to 1023
        // after clamping.
        double normalized = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0;
        return clampTile((int) Math.floor(normalized * 1024.0));
    }

    /**
     * Unique cells of a 1024x1024 Web Mercator grid that a route passes through: every
     * routed point plus, between points, a sample roughly every 200 m so long segments
     * cannot skip cells. Stops once {@code maxTiles} keys are collected.
     */
    public static List routeTileKeys(List coordinates, int maxTiles) {
        // The LinkedHashSet drops repeated cells but keeps first-visit order, so keys come out in
        // travel order.
        Set keys = new LinkedHashSet();
        if (coordinates == null || coordinates.isEmpty()) return new ArrayList(keys);
        double[] prev = null;
        for (Object o : coordinates) {
            // Each element must be a double[] of [lat, lon]; anything else throws
            // ClassCastException.
            double[] point = (double[]) o; //[lat, lon]
            if (prev != null) {
                double distance = distanceMeters(prev[0], prev[1], point[0], point[1]);
                // Example: a 450 m segment gives 3 steps, so samples at one third and two thirds,
                // then the end point itself below the loop. Segments of 200 m or less add no
                // samples.
                int steps = (int) Math.ceil(distance / 200.0);
                for (int step = 1; step < steps; step++) {
                    double t = step / (double) steps;
                    // Samples interpolate straight in latitude and longitude, not along a great
                    // circle.
                    double lat = prev[0] + (point[0] - prev[0]) * t;
                    double lon = prev[1] + (point[1] - prev[1]) * t;
                    keys.add(tileKey(lonToTileX(lon), latToTileY(lat)));
                    // The cap is checked after every insertion, so the result never holds more
                    // than maxTiles keys when maxTiles is at least 1; with 0 or less, the first
                    // key is still returned.
                    if (keys.size() >= maxTiles) return new ArrayList(keys);
                }
            }
            keys.add(tileKey(lonToTileX(point[1]), latToTileY(point[0])));
            if (keys.size() >= maxTiles) return new ArrayList(keys);
            prev = point;
        }
        return new ArrayList(keys);
    }

    public static final class RouteReportMatch {
        public final RiderReport report;
        public final double alongRoute;
        public final double distanceFromRoute;

        public RouteReportMatch(RiderReport report, double alongRoute, double distanceFromRoute) {
            this.report = report;
            this.alongRoute = alongRoute;
            this.distanceFromRoute = distanceFromRoute;
        }
    }

    /**
     * Projects a report onto the route polyline (projecting on segments rather
     * than vertices). Returns reports within {@code corridorMeters}, ordered by
     * their position along the route.
     */
    public static List reportsNearRoute(List coordinates, List reports, double corridorMeters) {
        List matches = new ArrayList();
        // At least one segment is needed; otherwise the result is empty.
        if (coordinates == null || coordinates.size() < 2 || reports == null || reports.isEmpty()) {
            return matches;
        }

        // cumulative[i] is the route length from the first point to point i, and cumulative[0]
        // stays 0. Building it once lets every report reuse it, whereas projectOntoRoute rebuilds
        // it on each call.
        double[] cumulative = new double[coordinates.size()];
        for (int i = 1; i < coordinates.size(); i++) {
            double[] prev = (double[]) coordinates.get(i - 1);
            double[] current = (double[]) coordinates.get(i);
            cumulative[i] = cumulative[i - 1] + distanceMeters(prev[0], prev[1], current[0], current[1]);
        }

        Iterator iterator = reports.iterator();
        RiderReport report;
        double[] projection;
        double distanceFromRoute;
        while (iterator.hasNext()) {
            report = (RiderReport) iterator.next();
            projection = projectPoint(coordinates, cumulative, report.lat, report.lon);
            distanceFromRoute = projection[1];
            // The corridor bound is inclusive: a report exactly corridorMeters away is kept.
            if (distanceFromRoute <= corridorMeters) {
                matches.add(new RouteReportMatch(report, projection[0], distanceFromRoute));
            }
        }
        // Ascending along-route order; Collections.sort is stable, so reports at the same position
        // keep their input order.
        Collections.sort(matches, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((RouteReportMatch) a).alongRoute, ((RouteReportMatch) b).alongRoute);
            }
        });
        return matches;
    }

    public static int[] parseTileKey(String key) {
        // Splits at the first underscore. A key without one makes indexOf return -1 and substring
        // throw, and non-numeric parts throw NumberFormatException. Example: 512_340 gives [512,
        // 340].
        int split = key.indexOf('_');
        int[] parts = new int[2];
        parts[0] = Integer.parseInt(key.substring(0, split));
        parts[1] = Integer.parseInt(key.substring(split + 1));
        return parts;
    }

    /**
     * Projection of a point onto a route polyline: [alongMeters, distanceMeters].
     * Returns [0, Double.MAX_VALUE] if the route has fewer than two points.
     */
    public static double[] projectOntoRoute(List coordinates, double lat, double lon) {
        if (coordinates == null || coordinates.size() < 2) {
            // MAX_VALUE as the distance is larger than any finite corridor.
            return new double[]{0.0, Double.MAX_VALUE};
        }
        double[] cumulative = new double[coordinates.size()];
        for (int i = 1; i < coordinates.size(); i++) {
            double[] prev = (double[]) coordinates.get(i - 1);
            double[] current = (double[]) coordinates.get(i);
            cumulative[i] = cumulative[i - 1] + distanceMeters(prev[0], prev[1], current[0], current[1]);
        }
        return projectPoint(coordinates, cumulative, lat, lon);
    }

    /**
     * Projection of a point onto a route polyline: [alongMeters, distanceMeters].
     * Uses a local equirectangular approximation and projects onto segments,
     * not vertices.
     */
    public static double[] projectPoint(List coordinates, double[] cumulative, double lat, double lon) {
        // Treats a small area around the query point as flat, with the meters-per-degree scale for
        // longitude taken at the query latitude. cumulative must have an entry for each
        // coordinate, built from the same points.
        double metersPerDegreeLat = 111320.0;
        double metersPerDegreeLon = 111320.0 * Math.cos(
                Math.toRadians(lat)
        );
        double best = Double.MAX_VALUE;
        double bestAlong = 0;

        for (int i = 1; i < coordinates.size(); i++) {
            double[] start = (double[]) coordinates.get(i - 1);

            double[] end = (double[]) coordinates.get(i);
            // Coordinates are shifted so the query point is the origin; the foot point and its
            // distance then come straight from the segment endpoints.
            double startX = (start[1] - lon) * metersPerDegreeLon;
            double startY = (start[0] - lat) * metersPerDegreeLat;
            double endX = (end[1] - lon) * metersPerDegreeLon;
            double endY = (end[0] - lat) * metersPerDegreeLat;
            double dx = endX - startX;
            double dy = endY - startY;
            double lengthSquared = dx * dx + dy * dy;
            // ratio is where the origin's perpendicular foot falls on the segment, 0 at the start
            // and 1 at the end. It is clamped so points beyond an end snap to that endpoint, and a
            // zero-length segment uses its start. Example: a segment from (0, 0) to (0, 0.001) and
            // a point at (0.0001, 0.0005) give ratio 0.5 and a distance of about 11.1 m.
            double ratio = lengthSquared <= 0.0 ? 0.0 : -(startX * dx + startY * dy) / lengthSquared;
            if (ratio < 0.0) ratio = 0.0;
            else if (ratio > 1.0) ratio = 1.0;
            double projectedX = startX + dx * ratio;
            double projectedY = startY + dy * ratio;
            double distance = Math.sqrt(projectedX * projectedX + projectedY * projectedY);
            // The strict less-than keeps the earliest segment on ties, such as at a shared vertex;
            // the along value interpolates the cumulative lengths by ratio.
            if (distance < best) {
                best = distance;
                bestAlong = cumulative[i - 1] + ratio * (cumulative[i] - cumulative[i - 1]);
            }
        }
        return new double[]{bestAlong, best};
    }

    /**
     * Keys of all grid cells inside a box given in normalized Web Mercator
     * coordinates; empty if the box holds no cells or more than {@code maxTiles}.
     */
    public static List tileKeysInBox(double x0, double y0, double x1, double y1, int maxTiles) {
        // Floors, then clamps, so a box that reaches past the grid edges is trimmed to the grid
        // rather than rejected.
        int minX = clampTile((int) Math.floor(x0 * 1024.0));
        int maxX = clampTile((int) Math.floor(x1 * 1024.0));

        int minY = clampTile((int) Math.floor(y0 * 1024.0));
        int maxY = clampTile((int) Math.floor(y1 * 1024.0));

        long count = (long) (maxX - minX + 1) * (long) (maxY - minY + 1);
        // A box whose end cell comes before its start cell on one axis gives a count of zero or
        // less. Over maxTiles, the whole request is refused rather than cut short.
        if (count <= 0 || count > maxTiles) {
            // Collections.EMPTY_LIST is immutable, so an empty result cannot be added to.
            return Collections.EMPTY_LIST;
        }
        List keys = new ArrayList((int) count);
        // Keys go column by column: all y values for the first x, then the next x. Example: x from
        // 0.5 to 0.502 and y from 0.3 to 0.301 cover cells 512 to 514 and 307 to 308, six keys.
        for (int tx = minX; tx <= maxX; tx++) {
            for (int ty = minY; ty <= maxY; ty++) {
                keys.add(tileKey(tx, ty));
            }
        }
        return keys;
    }
}
