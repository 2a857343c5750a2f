package com.renvaren.dmdplayground.map.offline;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Web-Mercator tile math for a route corridor: bounding boxes and the tiles covered by
 * a buffer around each polyline.
 *
 * <p>Tile-row convention is <b>y grows SOUTH</b> (top of the world = y 0).
 */
public abstract class TileMath {

    /**
     * Web-Mercator is undefined at the poles; clamp to ±85.0511° so the projection never
     * hits tan(90°).
     */
    public static double clampLatitude(double lat) {
        return Math.max(-85.0511, Math.min(85.0511, lat));
    }

    /**
     * Pad the track bounding box outward by {@code marginMeters}, converting meters to degrees
     * with an equirectangular approximation (1° lon = 111_320 * max(cos φ, 0.087)). The cos
     * factor uses the box's most-poleward latitude. Returns
     * {@code [south, north, west, east]}, or {@code null} when there is no track point.
     */
    public static double[] boundingBox(List tracks, double marginMeters) {
        // These are sentinel extremes. The flag below, not these values, tells an empty input
        // apart.
        double south = Double.MAX_VALUE;
        double north = -Double.MAX_VALUE;
        double west = Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        boolean any = false;

        if (tracks != null) {
            for (Object trackObj : tracks) {
                double[] pts = (double[]) trackObj;
                if (pts == null) continue;
                // A trailing odd value without a partner is ignored.
                for (int i = 0; i + 1 < pts.length; i += 2) {
                    double lat = pts[i];
                    double lng = pts[i + 1];
                    any = true;
                    if (lat < south) south = lat;
                    if (lat > north) north = lat;
                    if (lng < west) west = lng;
                    if (lng > east) east = lng;
                }
            }
        }
        if (!any) return null;

        double metersPerLatDeg = 111_320.0;
        double latPadDeg = marginMeters / metersPerLatDeg;
        // The cos factor is taken at the most-poleward latitude, which gives the widest degree
        // pad, so the margin holds at every latitude in the box. The 0.087 floor (about cos 85°)
        // caps the pad; for example, 1000 m at 60° gives a lat pad of 0.00898° and a lon pad of
        // 0.01797°.
        double maxLatForCos = Math.min(85.0, Math.max(Math.abs(south), Math.abs(north)));
        double metersPerLonDeg =
                metersPerLatDeg * Math.max(0.087, Math.cos(Math.toRadians(maxLatForCos)));
        double lonPadDeg = marginMeters / metersPerLonDeg;

        // Both edges are clamped after padding, so a track near a pole keeps its box inside the
        // projectable band.
        south = clampLatitude(south - latPadDeg);
        north = clampLatitude(north + latPadDeg);
        // Longitudes are clamped to [-180, 180] and not wrapped, so a box never spans the
        // antimeridian.
        west = Math.max(-180.0, west - lonPadDeg);
        east = Math.min(180.0, east + lonPadDeg);
        return new double[] {south, north, west, east};
    }

    // ---------- route corridor as tile ranges ----------

    /** Extra radius, in tile-widths, added around every corridor sample. */
    private static final double CORRIDOR_SLACK_TILES = 0.25;

    /** Densification step for long segments, in tile-widths. */
    private static final double SAMPLE_STEP_TILES = 0.5;

    /**
     * The tiles a route's corridor band intersects at one zoom. See {@link #coverTiles} for
     * the encoding.
     */
    public static final class TileRanges {
        /** Zoom level the ranges are expressed at. */
        public final int zoom;
        /**
         * Column triples {@code [x, y0, y1, x, y0, y1, ...]}, sorted by x ascending
         * and y0 ascending within a column; y runs inclusive.
         */
        public final int[] ranges;
        /** Total tile count, capped at {@link Integer#MAX_VALUE}. */
        public final int count;

        public TileRanges(int zoom, int[] ranges, int count) {
            this.zoom = zoom;
            this.ranges = ranges;
            this.count = count;
        }
    }

    /** Append-only primitive int buffer that doubles its capacity when full. */
    public static final class IntList {
        public int[] data;
        public int size;

        public IntList(int initial) {
            // The minimum of 4 keeps doubling from getting stuck at zero capacity.
            data = new int[Math.max(4, initial)];
        }

        public void add(int v) {
            if (size == data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = v;
        }

        public int[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }

    /** Latitude → fractional tile y for a world {@code tiles} tiles high (y grows south). */
    public static double latToTileY(double lat, int tiles) {
        double rad = Math.toRadians(clampLatitude(lat));
        double y = (1.0 - (Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI)) / 2.0
                * tiles;
        // y can equal tiles, one past the last row. Callers floor the value and clamp it to n - 1.
        return y < 0 ? 0 : Math.min(y, tiles);
    }

    /** Fractional tile y → latitude for a world {@code tiles} tiles high; inverse of {@link #latToTileY}. */
    public static double tileYToLat(double tileY, int tiles) {
        return Math.toDegrees(Math.atan(Math.sinh(
                Math.PI * (1.0 - 2.0 * tileY / tiles))));
    }

    /** Longitude → fractional tile x for a world {@code tiles} tiles wide. */
    public static double lonToTileX(double lon, int tiles) {
        double x = ((lon + 180.0) / 360.0) * tiles;
        return x < 0 ? 0 : Math.min(x, tiles);
    }

    /** Marks every tile within {@code radius} tile-widths of the point (x, y). */
    public static void addCircleTiles(double x, double y, double radius,
                                      Map columns, int n) {
        int minTx = (int) Math.floor(x - radius);
        int maxTx = (int) Math.floor(x + radius);
        for (int tx = minTx; tx <= maxTx; tx++) {
            if (tx < 0 || tx >= n) continue;
            // Horizontal distance from the point to the closed tile column [tx, tx+1].
            double dx = x < tx ? tx - x : (x > tx + 1 ? x - (tx + 1) : 0);
            // The circle at most touches this column, so it adds no tile.
            if (dx >= radius) continue;
            double half = Math.sqrt(radius * radius - dx * dx);
            int ty0 = (int) Math.floor(y - half);
            int ty1 = (int) Math.floor(y + half);
            if (ty0 < 0) ty0 = 0;
            if (ty1 > n - 1) ty1 = n - 1;
            // The whole chord fell outside rows 0..n-1 after clamping.
            if (ty0 > ty1) continue;
            IntList col = (IntList) columns.get(tx);
            if (col == null) {
                col = new IntList(8);
                columns.put(tx, col);
            }
            col.add(ty0);
            col.add(ty1);
        }
    }

    /**
     * Mark the corridor band along one polyline: a circle at the first vertex plus circles
     * every {@link #SAMPLE_STEP_TILES} tile-widths along each segment, each with the buffer
     * radius taken at the sample's latitude.
     */
    public static void addTrackTiles(double[] pts, int z, double bufferMeters,
                                     Map columns, int n) {
        double px = 0, py = 0;
        boolean havePrev = false;
        // An odd trailing value is dropped.
        int npoints = pts.length / 2;
        for (int i = 0; i < npoints; i++) {
            double lat = clampLatitude(pts[i * 2]);
            double x = lonToTileX(pts[i * 2 + 1], n);
            double y = latToTileY(lat, n);
            if (!havePrev) {
                addCircleTiles(x, y, bufferScale(lat, z, bufferMeters), columns, n);
                havePrev = true;
            } else {
                double dx = x - px;
                double dy = y - py;
                double segTiles = Math.sqrt(dx * dx + dy * dy);
                // A repeated point adds nothing, since its vertex is already covered.
                if (segTiles > 0) {
                    // Samples are at most 0.5 tile apart, while every radius is at least 0.9, so
                    // neighbouring circles overlap and the band has no gaps. s starts at 1 because
                    // the previous vertex is already covered. For example, a 1.2-tile segment
                    // gives 3 steps of 0.4.
                    int steps = (int) Math.ceil(segTiles / SAMPLE_STEP_TILES);
                    for (int s = 1; s <= steps; s++) {
                        double t = (double) s / steps;
                        double sy = py + t * dy;
                        // The radius is recomputed at each sample's latitude because meters per
                        // tile shrink with cos φ.
                        double slat = tileYToLat(sy, n);
                        addCircleTiles(px + t * dx, sy,
                                bufferScale(slat, z, bufferMeters), columns, n);
                    }
                }
            }
            px = x;
            py = y;
        }
    }

    /**
     * Buffer as a radius in tile-widths at this zoom, plus {@link #CORRIDOR_SLACK_TILES},
     * never less than 0.9.
     */
    public static double bufferScale(double lat, int zoom, double bufferMeters) {
        // 4.0075016686E7 m: the equator's length.
        double metersPerTile =
                Math.cos(Math.toRadians(clampLatitude(lat))) * 4.0075016686E7
                        / (1 << zoom);
        if (metersPerTile <= 0) return 0.9;
        // For example, at zoom 14 on the equator a tile is about 2446 m, so a 500 m buffer gives
        // 0.204 + 0.25 = 0.454, which is raised to 0.9.
        return Math.max(bufferMeters / metersPerTile + CORRIDOR_SLACK_TILES,
                0.9);
    }

    /**
     * Enumerate the tiles the route corridor covers at one zoom, grouped into per-column
     * y-runs: each track marks circles (radius = bufferMeters in tile-widths, plus
     * {@link #CORRIDOR_SLACK_TILES}) along its length, and the union per column is merged
     * into inclusive y-runs.
     *
     * @param tracks      {@code [lat, lng, …]} polylines
     * @param zoom        level to enumerate
     * @param bufferMeters corridor radius around each segment
     */
    public static TileRanges coverTiles(List tracks, int zoom, double bufferMeters) {
        // x → flattened [y0,y1,…] pairs, appended in track order. The x-keys are sorted
        // afterwards, and each column's pairs are sorted and merged.
        Map cols = new HashMap();
        // The shift overflows int above zoom 30.
        int n = 1 << zoom;
        if (tracks != null) {
            for (Object trackObj : tracks) {
                double[] pts = (double[]) trackObj;
                if (pts == null || pts.length < 2) continue;
                addTrackTiles(pts, zoom, bufferMeters, cols, n);
            }
        }
        // Sorted x order + per-column sort-and-merge; the count is accumulated as a long.
        int cx = cols.size();
        int[] xs = new int[cx];
        int i = 0;
        for (java.util.Iterator it = cols.keySet().iterator(); it.hasNext(); ) {
            xs[i++] = ((Integer) it.next()).intValue();
        }
        java.util.Arrays.sort(xs);
        IntList out = new IntList(cx * 4);
        // The count is a long because at zoom 16 the full grid holds 2^32 tiles, which is beyond
        // int.
        long count = 0;
        for (i = 0; i < cx; i++) {
            int x = xs[i];
            IntList ycol = (IntList) cols.get(x);
            if (ycol == null || ycol.size == 0) continue;
            int pairs = ycol.size / 2;
            int[][] yr = new int[pairs][2];
            for (int k = 0; k < pairs; k++) {
                yr[k][0] = ycol.data[k * 2];
                yr[k][1] = ycol.data[k * 2 + 1];
            }
            // Pairs are sorted by start only, which is why the merge takes the larger end.
            java.util.Arrays.sort(yr, (a, b) -> Integer.compare(a[0], b[0]));
            int y0 = yr[0][0], y1 = yr[0][1];
            for (int k = 1; k < pairs; k++) {
                // Overlapping or touching pairs (next start ≤ y1 + 1) are merged, so emitted runs
                // never abut. For example, [2,4], [5,7] and [9,9] become [2,7] and [9,9].
                if (yr[k][0] <= y1 + 1) {
                    if (yr[k][1] > y1) y1 = yr[k][1];
                } else {
                    out.add(x); out.add(y0); out.add(y1);
                    count += y1 - y0 + 1;
                    y0 = yr[k][0]; y1 = yr[k][1];
                }
            }
            out.add(x); out.add(y0); out.add(y1);
            count += y1 - y0 + 1;
        }
        return new TileRanges(zoom, out.toArray(),
                (int) Math.min(count, Integer.MAX_VALUE));
    }
}
