package com.renvaren.dmdplayground.riderreports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure-Java spatial helpers for rider reports: the z10 web-mercator tile grid, the tiles along a route, and projection onto
 * a route. No Android dependencies.
 */
public final class RiderReportGeo {

    /**
     * Static helpers only; never instantiated.
     */
    private RiderReportGeo() {}

    /** Tile key {@code gx_gy}. */
    public static String key(int gx, int gy) {
        return gx + "_" + gy;
    }

    /** Parses a {@link #key(int, int)} back into {@code {gx, gy}}. */
    public static int[] parseKey(String key) {
        int sep = key.indexOf('_');
        // Splits at the first '_'. A key with no '_' makes indexOf return -1 and substring throw;
        // non-numeric parts throw NumberFormatException.
        return new int[] {Integer.parseInt(key.substring(0, sep)), Integer.parseInt(key.substring(sep + 1))};
    }

    // --- z10 web-mercator: 2^10 = 1024 tiles per side ---------------------------------------

    /** Tile zoom level. */
    public static final int TILE_Z = 10;
    /** 2^{@link #TILE_Z}. */
    private static final int TILE_COUNT = 1 << TILE_Z;

    /**
     * Web-mercator latitude limit where the square map reaches y 0 and 1; clamping to it also
     * keeps tan and 1/cos finite near the poles.
     */
    private static final double MAX_LAT = 85.05112878;

    /** The z10 web-mercator tile column {@code 0..1023} a longitude falls in. */
    public static int tileX(double lon) {
        // Example: lon 0 gives 180/360*1024 = 512. lon 180 gives 1024, clamped to column 1023.
        return Math.max(0, Math.min(TILE_COUNT - 1, (int) Math.floor((lon + 180.0) / 360.0 * TILE_COUNT)));
    }

    /** The z10 web-mercator tile row {@code 0..1023} a latitude falls in. */
    public static int tileY(double lat) {
        double clamped = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
        double rad = Math.toRadians(clamped);
        // ln(tan φ + sec φ) is 0 at the equator, giving row (1-0)/2*1024 = 512. Row 0 is the
        // northern edge.
        double merc = Math.log(Math.tan(rad) + 1.0 / Math.cos(rad));
        return Math.max(0, Math.min(TILE_COUNT - 1, (int) Math.floor((1.0 - merc / Math.PI) / 2.0 * TILE_COUNT)));
    }

    /**
     * The z10 {@code gx_gy} tile keys covering a Mercator {@code [0,1]²} box (y downward, so {@code minY} is the northern edge). Returns an
     * empty list when the box covers more than {@code maxTiles} tiles.
     */
    public static java.util.List<String> tilesForMercatorBox(double minX, double minY, double maxX,
            double maxY, int maxTiles) {
        int gxMin = clampTile((int) Math.floor(minX * TILE_COUNT));
        int gxMax = clampTile((int) Math.floor(maxX * TILE_COUNT));
        int gyMin = clampTile((int) Math.floor(minY * TILE_COUNT));
        int gyMax = clampTile((int) Math.floor(maxY * TILE_COUNT));
        // Multiplied as long so a huge box cannot overflow int before the maxTiles check. A box
        // inverted on one axis gives count <= 0 and an empty list; a maxTiles of 0 or less always
        // gives an empty list.
        long count = (long) (gxMax - gxMin + 1) * (gyMax - gyMin + 1);
        if (count <= 0 || count > maxTiles) {
            return java.util.Collections.emptyList();
        }
        java.util.List<String> out = new java.util.ArrayList<>((int) count);
        for (int gx = gxMin; gx <= gxMax; gx++) {
            for (int gy = gyMin; gy <= gyMax; gy++) {
                out.add(key(gx, gy));
            }
        }
        return out;
    }

    /** The z10 {@code gx_gy} tile keys along the route (each point {@code [lat, lon]}), stopping once {@code maxTiles} keys are collected. */
    public static java.util.List<String> tilesAlongRoute(List<double[]> latLon, int maxTiles) {
        // Insertion-ordered set: a tile is kept once, in route order, so maxTiles counts distinct
        // tiles. Index 0 is latitude and index 1 is longitude.
        java.util.LinkedHashSet<String> keys = new java.util.LinkedHashSet<>();
        if (latLon == null || latLon.isEmpty()) {
            return new ArrayList<>(keys);
        }
        double[] prev = null;
        for (double[] p : latLon) {
            if (prev != null) {
                // Sample the edge every 200 m so a long segment also covers the tiles
                // between its vertices.
                int steps = (int) Math.ceil(distanceM(prev[0], prev[1], p[0], p[1]) / 200.0);
                for (int s = 1; s < steps; s++) {
                    double f = (double) s / steps;
                    keys.add(key(tileX(prev[1] + (p[1] - prev[1]) * f), tileY(prev[0] + (p[0] - prev[0]) * f)));
                    if (keys.size() >= maxTiles) {
                        return new ArrayList<>(keys);
                    }
                }
            }
            keys.add(key(tileX(p[1]), tileY(p[0])));
            if (keys.size() >= maxTiles) {
                return new ArrayList<>(keys);
            }
            prev = p;
        }
        return new ArrayList<>(keys);
    }

    private static int clampTile(int t) {
        return Math.max(0, Math.min(TILE_COUNT - 1, t));
    }

    /** Great-circle distance in metres (haversine). */
    public static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double la1 = Math.toRadians(lat1);
        double la2 = Math.toRadians(lat2);
        double dLa = la2 - la1;
        double dLo = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        // Mean Earth radius in metres. The min(1.0, ...) keeps rounding from pushing asin's
        // argument above 1, which would give NaN.
        return 2 * 6371008.8 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** A report projected onto a route polyline: along-route metres and perpendicular offset from the line. */
    public static final class OnRoute {
        public final RiderReport report;
        /** Metres from the route's start. */
        public final double alongM;
        /** Metres from the nearest segment. */
        public final double offM;

        OnRoute(RiderReport r, double alongM, double offM) {
            this.report = r;
            this.alongM = alongM;
            this.offM = offM;
        }
    }

    /**
     * Projects {@code reports} onto the polyline {@code latLon} (each {@code [lat, lon]}), keeping those within {@code maxOffM} of the line, ordered by along-route position. Uses
     * a local equirectangular projection at the report's latitude.
     */
    public static List<OnRoute> onRoute(List<double[]> latLon, List<RiderReport> reports, double maxOffM) {
        List<OnRoute> out = new ArrayList<>();
        // Fewer than two vertices means no segment to project onto.
        if (latLon == null || latLon.size() < 2 || reports == null || reports.isEmpty()) {
            return out;
        }
        // Cumulative along-distance at each vertex.
        double[] cum = new double[latLon.size()];
        for (int i = 1; i < latLon.size(); i++) {
            double[] a = latLon.get(i - 1);
            double[] b = latLon.get(i);
            cum[i] = cum[i - 1] + distanceM(a[0], a[1], b[0], b[1]);
        }
        for (RiderReport r : reports) {
            double[] pa = project(latLon, cum, r.lat, r.lon);
            if (pa[1] <= maxOffM) {
                out.add(new OnRoute(r, pa[0], pa[1]));
            }
        }
        // Collections.sort is stable, so reports at equal alongM keep their input order.
        Collections.sort(out, (x, y) -> Double.compare(x.alongM, y.alongM));
        return out;
    }

    /** Projects an arbitrary lat/lon onto {@code latLon}: returns {@code [alongM, offM]}. */
    public static double[] project(List<double[]> latLon, double lat, double lon) {
        if (latLon == null || latLon.size() < 2) {
            // With no segment the offset is MAX_VALUE, so any finite maxOffM excludes the point.
            return new double[] {0, Double.MAX_VALUE};
        }
        double[] cum = new double[latLon.size()];
        for (int i = 1; i < latLon.size(); i++) {
            double[] a = latLon.get(i - 1);
            double[] b = latLon.get(i);
            cum[i] = cum[i - 1] + distanceM(a[0], a[1], b[0], b[1]);
        }
        return project(latLon, cum, lat, lon);
    }

    private static double[] project(List<double[]> latLon, double[] cum, double lat, double lon) {
        // Metres per degree of latitude. A degree of longitude shrinks by cos(lat), e.g. 55660 m
        // at 60°. This flat approximation is only accurate near the point.
        double mPerDegLon = 111320.0 * Math.cos(Math.toRadians(lat));
        double mPerDegLat = 111320.0;
        double bestOff = Double.MAX_VALUE;
        double bestAlong = 0;
        for (int i = 1; i < latLon.size(); i++) {
            double[] a = latLon.get(i - 1);
            double[] b = latLon.get(i);
            // Local planar coords of the point and the segment, relative to the point.
            double ax = (a[1] - lon) * mPerDegLon;
            double ay = (a[0] - lat) * mPerDegLat;
            double bx = (b[1] - lon) * mPerDegLon;
            double by = (b[0] - lat) * mPerDegLat;
            double dx = bx - ax;
            double dy = by - ay;
            double len2 = dx * dx + dy * dy;
            // t is the closest-point parameter, clamped to [0,1] so that beyond a segment's ends
            // the offset is measured to the endpoint. A zero-length segment uses its start.
            double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
            double px = ax + t * dx;
            double py = ay + t * dy;
            double off = Math.sqrt(px * px + py * py);
            // Strict < keeps the earliest segment on ties, so where the route passes a point twice
            // the first pass wins.
            if (off < bestOff) {
                bestOff = off;
                // The planar t is applied to the haversine segment length to get the along-route
                // distance.
                bestAlong = cum[i - 1] + t * (cum[i] - cum[i - 1]);
            }
        }
        return new double[] {bestAlong, bestOff};
    }
}
