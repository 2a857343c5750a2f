/*
 * Maps coordinates to routing tile files on a 5-degree grid and filters them through an optional
 * allowlist. The base URL and the allowlist live in volatile static fields; applyConfig sets both,
 * and buildUrl and isTileAllowed read them. The tile lists feed missingTiles, which reports which
 * files are absent from a directory such as the one getRoutingDir returns.
 */
package com.renvaren.dmdplayground.map.offline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/**
 * Routing tile (.rd5) naming, tile allowlist and download URL helpers.
 */
public abstract class OfflineMaps {

    private static final double TILE_SIZE_DEGREES = 5.0;

    public static volatile String baseUrl = "https://tiles.example/routing/";
    public static volatile Set<String> allowedTiles;

    /** Applies the base URL and the tile allowlist of the config; ignored when it has no URL. */
    public static void applyConfig(ManifestFetcher.ManifestInfo cfg) {
        // A config without a base URL leaves both the URL and the allowlist unchanged.
        if (cfg == null || cfg.baseUrl == null || cfg.baseUrl.isEmpty()) return;
        setBaseUrl(cfg.baseUrl);
        setAllowedTiles(cfg.rd5Files);
    }

    /**
     * Null bounds give an empty list. Latitude edges drive the outer loop and longitude edges the
     * inner one, both stepping 5 degrees; latitudes -3 to 12 visit origins -5, 0, 5 and 10.
     */
    public static List<String> tileNamesInBounds(BoundingBox bb) {
        List<String> names = new ArrayList<>();
        if (bb == null) return names;
        int minX = tileOrigin(bb.getMinLatitude());
        int maxX = tileOrigin(bb.getMaxLatitude());
        int minY = tileOrigin(bb.getMinLongitude());
        int maxY = tileOrigin(bb.getMaxLongitude());
        for (int x = minX; x <= maxX; x += (int) TILE_SIZE_DEGREES) {
            for (int y = minY; y <= maxY; y += (int) TILE_SIZE_DEGREES) {
                String tile = tileFileName(x, y);
                if (isTileAllowed(tile)) names.add(tile);
            }
        }
        return names;
    }

    public static List<String> tileNamesForPoints(List<GeoPoint> points) {
        List<String> names = new ArrayList<>();
        if (points == null || points.isEmpty()) return names;
        // The minimum and maximum start at opposite extremes, so the first point sets both.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GeoPoint p : points) {
            double lat = p.getLatitude();
            double lon = p.getLongitude();
            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lon < minLon) minLon = lon;
            if (lon > maxLon) maxLon = lon;
        }
        int minX = tileOrigin(minLat);
        int maxX = tileOrigin(maxLat);
        int minY = tileOrigin(minLon);
        int maxY = tileOrigin(maxLon);
        for (int x = minX; x <= maxX; x += (int) TILE_SIZE_DEGREES) {
            for (int y = minY; y <= maxY; y += (int) TILE_SIZE_DEGREES) {
                String tile = tileFileName(x, y);
                if (isTileAllowed(tile)) names.add(tile);
            }
        }
        return names;
    }

    public static List<String> missingTiles(List<String> names, File dir) {
        List<String> missing = new ArrayList<>();
        if (names == null || dir == null) return missing;
        for (String name : names) {
            if (!new File(dir, name).exists()) missing.add(name);
        }
        return missing;
    }

    public static void setBaseUrl(String value) {
        // Null or empty input keeps the previous base URL.
        if (value != null && !value.isEmpty()) {
            baseUrl = normalizeBaseUrl(value);
        }
    }

    public static void setAllowedTiles(Set<String> tiles) {
        allowedTiles = tiles;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Joins baseUrl and the file name with no separator added.
     */
    public static String buildUrl(String fileName) {
        return baseUrl + fileName;
    }

    /** The "Routing" folder under the given directory, created if missing. */
    public static File getRoutingDir(File filesDir) {
        File dir = new File(filesDir, "Routing");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Floors to a multiple of 5 degrees: 12.7 gives 10 and -3.2 gives -5.
     */
    public static int tileOrigin(double value) {
        return (int) (Math.floor(value / TILE_SIZE_DEGREES) * TILE_SIZE_DEGREES);
    }

    public static boolean isCoordinateCovered(double lat, double lon) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        // NaN inputs and latitudes at or beyond 85 degrees either way count as uncovered.
        // Longitude 180 is mapped to -180, so it lands in the W180 column.
        if (Math.abs(lat) >= 85.0) return false;
        double effectiveLon = lon >= 180.0 ? -180.0 : lon;
        String tile = tileFileName(tileOrigin(lat), tileOrigin(effectiveLon));
        return isTileAllowed(tile);
    }

    public static boolean isTileAllowed(String tile) {
        // Reads the volatile field once, so the null, empty and contains checks all see the same
        // set. A null or empty allowlist allows every tile.
        Set<String> allowed = allowedTiles;
        return allowed == null || allowed.isEmpty() || allowed.contains(tile);
    }

    /**
     * Longitude comes first in the name: (45, -10) gives "W10_N45.rd5".
     */
    public static String tileFileName(int tileLatNorth, int tileLonWest) {
        String latPrefix = tileLatNorth >= 0 ? "N" : "S";
        String lonPrefix = tileLonWest >= 0 ? "E" : "W";
        return lonPrefix + Math.abs(tileLonWest) + "_" + latPrefix + Math.abs(tileLatNorth) + ".rd5";
    }

    public static String normalizeBaseUrl(String url) {
        return MapUrlRewriter.rewriteHost(url, true);
    }
}
