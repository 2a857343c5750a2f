package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Simple spatial clustering of points.
 *
 * <p>Grid-bucketed greedy grouping: each not yet clustered point seeds a
 * cluster and collects every not yet clustered point within the radius,
 * searching only the seed's grid cell and its eight neighbours.</p>
 */
public final class MarkerClusterer {

    private final double[] xs;
    private final double[] ys;

    public MarkerClusterer(final double[] xs, final double[] ys) {
        if (xs.length != ys.length) {
            throw new IllegalArgumentException("x/y length");
        }
        // The arrays are kept by reference, not copied, so later writes change later results.
        this.xs = xs;
        this.ys = ys;
    }

    public int size() { return xs.length; }

    public double x(final int i) { return xs[i]; }

    public double y(final int i) { return ys[i]; }

    /**
     * Cluster all points.
     *
     * @param scale   factor applied to every coordinate before measuring
     * @param radius  maximum scaled distance from a cluster's seed point;
     *                also the grid cell size
     * @return clusters of point indices, each sorted ascending. A
     *         non-positive {@code scale} or {@code radius} gives one
     *         cluster per point.
     */
    public int[][] cluster(final double scale, final double radius) {
        int n = xs.length;
        if (n == 0) return new int[0][];

        if (scale > 0.0 && radius > 0.0) {
            // cell key -> [count, index, index, ...]
            HashMap<Long, int[]> grid = new HashMap<>();
            long[] keys = new long[n];
            for (int i = 0; i < n; i++) {
                // The cell side equals the radius, so every point within the radius of a seed lies
                // in the seed's cell or one of its eight neighbours.
                long k = key(cellOf(xs[i] * scale, radius), cellOf(ys[i] * scale, radius));
                keys[i] = k;
                int[] bin = grid.get(k);
                if (bin == null) {
                    // bin[0] holds the count and indices start at 1. The initial capacity is 4
                    // indices and doubles when full: with 4 stored, the length grows from 5 to 10.
                    bin = new int[5];
                    grid.put(k, bin);
                }
                if (bin[0] + 1 >= bin.length) {
                    bin = Arrays.copyOf(bin, bin.length * 2);
                    grid.put(k, bin);
                }
                bin[++bin[0]] = i;
            }

            boolean[] taken = new boolean[n];
            // This is scratch space reused for every cluster; one cluster can never hold more than
            // n points.
            int[] members = new int[n];
            double radiusSq = radius * radius;
            List<int[]> clusters = new ArrayList<>();
            // Seeds are taken in index order, and distance is measured to the seed only, so
            // members of one cluster can be up to 2 * radius apart.
            for (int i = 0; i < n; i++) {
                if (taken[i]) continue;
                taken[i] = true;
                members[0] = i;
                double sx = xs[i] * scale;
                double sy = ys[i] * scale;
                long cx = cellOf(sx, radius);
                long cy = cellOf(sy, radius);
                int count = 1;
                for (long dx = -1L; dx <= 1L; dx++) {
                    for (long dy = -1L; dy <= 1L; dy++) {
                        int[] bin = grid.get(key(cx + dx, cy + dy));
                        if (bin == null) continue;
                        for (int b = 1; b <= bin[0]; b++) {
                            int j = bin[b];
                            if (taken[j]) continue;
                            double ddx = xs[j] * scale - sx;
                            double ddy = ys[j] * scale - sy;
                            // The test is inclusive, so a point exactly at the radius joins the
                            // cluster.
                            if (ddx * ddx + ddy * ddy <= radiusSq) {
                                taken[j] = true;
                                members[count] = j;
                                count++;
                            }
                        }
                    }
                }
                int[] cluster = Arrays.copyOf(members, count);
                // Every lower index was already taken, so after sorting the seed comes first.
                Arrays.sort(cluster);
                clusters.add(cluster);
            }
            return clusters.toArray(new int[0][]);
        }

        // clustering disabled - every point its own cluster
        int[][] singles = new int[n][];
        for (int i = 0; i < n; i++) {
            singles[i] = new int[]{i};
        }
        return singles;
    }

    private static long cellOf(final double v, final double cellSize) {
        return (long) Math.floor(v / cellSize);
    }

    private static long key(final long cx, final long cy) {
        return (cx << 32) ^ (cy & 0xFFFFFFFFL);
    }
}
