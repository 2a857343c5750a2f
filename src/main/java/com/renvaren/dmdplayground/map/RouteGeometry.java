package com.renvaren.dmdplayground.map;

import java.util.ArrayList;
import java.util.List;

/** Route shapes for searches along a route: padded windows along it and snapping a point onto it. */
public abstract class RouteGeometry {

    private static final double EARTH_RADIUS = 6371008.8;

    /** A route's points with the distance of each from the start. */
    public static final class RouteProfile {
        public final double[] lats;
        public final double[] lons;
        public final double[] cumulative;

        public RouteProfile(double[] lats, double[] lons) {
            this.lats = lats;
            this.lons = lons;
            cumulative = new double[lats.length];
            for (int i = 1; i < lats.length; i++) {
                cumulative[i] = cumulative[i - 1] + distance(lats[i - 1], lons[i - 1], lats[i], lons[i]);
            }
        }
    }

    /** A search window: the box of the route between startMeters and endMeters, padded. */
    public static final class BoundingBox {
        public final double minLat, minLon, maxLat, maxLon;
        public final double startMeters, endMeters;

        BoundingBox(double minLat, double minLon, double maxLat, double maxLon, double startMeters, double endMeters) {
            this.minLat = minLat; this.minLon = minLon; this.maxLat = maxLat; this.maxLon = maxLon;
            this.startMeters = startMeters; this.endMeters = endMeters;
        }
    }

    /** Windows of intervalMeters of route each (in route order), every box padded by paddingMeters. */
    public static List<BoundingBox> buildBoundingBoxes(RouteProfile route, double paddingMeters, double intervalMeters) {
        List<BoundingBox> boxes = new ArrayList<>();
        int n = route == null ? 0 : route.lats.length;
        int i = 0;
        while (i < n) {
            double start = route.cumulative[i];
            double minLat = route.lats[i], maxLat = minLat, minLon = route.lons[i], maxLon = minLon;
            int j = i;
            // The window takes points up to the first one past its end, so consecutive windows share it.
            while (j + 1 < n && route.cumulative[j] - start < intervalMeters) {
                j++;
                minLat = Math.min(minLat, route.lats[j]); maxLat = Math.max(maxLat, route.lats[j]);
                minLon = Math.min(minLon, route.lons[j]); maxLon = Math.max(maxLon, route.lons[j]);
            }
            double padLat = Math.toDegrees(paddingMeters / EARTH_RADIUS);
            double padLon = padLat / Math.max(0.01, Math.cos(Math.toRadians((minLat + maxLat) / 2)));
            boxes.add(new BoundingBox(minLat - padLat, minLon - padLon, maxLat + padLat, maxLon + padLon,
                    start, route.cumulative[j]));
            if (j == i) break;
            i = (j == n - 1) ? n : j;
        }
        return boxes;
    }

    /** {metres off the route, metres along it} of the nearest route point, or null when farther than maxOffsetMeters. */
    public static double[] snapToRoute(RouteProfile route, double lat, double lon, double maxOffsetMeters) {
        if (route == null || route.lats.length == 0) return null;
        double best = Double.MAX_VALUE, along = 0;
        double cos = Math.cos(Math.toRadians(lat));
        for (int i = 0; i < route.lats.length; i++) {
            // Local plane in metres around the point.
            double ax = Math.toRadians(route.lons[i] - lon) * cos * EARTH_RADIUS;
            double ay = Math.toRadians(route.lats[i] - lat) * EARTH_RADIUS;
            double t = 0, bx = ax, by = ay;
            if (i + 1 < route.lats.length) {
                bx = Math.toRadians(route.lons[i + 1] - lon) * cos * EARTH_RADIUS;
                by = Math.toRadians(route.lats[i + 1] - lat) * EARTH_RADIUS;
                double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
                t = len2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2)) : 0;
            }
            double px = ax + t * (bx - ax), py = ay + t * (by - ay);
            double d = Math.sqrt(px * px + py * py);
            if (d < best) {
                best = d;
                double segment = i + 1 < route.lats.length ? route.cumulative[i + 1] - route.cumulative[i] : 0;
                along = route.cumulative[i] + t * segment;
            }
        }
        return best <= maxOffsetMeters ? new double[]{best, along} : null;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
