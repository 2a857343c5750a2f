/*
 * Groups points greedily. Each still unassigned point, taken in index order, seeds a cluster and
 * absorbs every unassigned point within gridSize of it once coordinates are multiplied by scale. A
 * hash grid of cells with side gridSize, keyed by cellKey, limits each seed's search to the 3x3
 * cells around it. Every point ends up in exactly one cluster.
 */
package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class PointClusterer {
    public final double[] xs;
    public final double[] ys;

    public PointClusterer(double[] xs, double[] ys) {
        if (xs.length != ys.length) {
            throw new IllegalArgumentException("x/y length");
        }
        this.xs = xs;
        this.ys = ys;
    }

    public double getX(int index) { return xs[index]; }

    public double getY(int index) { return ys[index]; }

    /**
     * Floors rather than truncates, so negative values fall into the lower cell: cellIndex(-0.5,
     * 1) is -1, not 0.
     */
    public static long cellIndex(double value, double cell) {
        return (long) Math.floor(value / cell);
    }

    public static long cellKey(long cellX, long cellY) {
        return (cellX << 32) ^ (cellY & 0xFFFFFFFFL);
    }

    public int[][] cluster(double scale, double gridSize) {
        int n = xs.length;
        if (n == 0) return new int[0][];
        // The negated test also catches NaN; in that case each point becomes its own one-member
        // cluster.
        if (!(scale > 0 && gridSize > 0)) {
            int[][] all = new int[n][];
            for (int i = 0; i < n; i++) all[i] = new int[]{i};
            return all;
        }
        // Bucket layout: index 0 holds the count, the point indices follow.
        HashMap<Long, int[]> grid = new HashMap<>();
        long[] keys = new long[n];
        for (int i = 0; i < n; i++) {
            long cx = cellIndex(xs[i] * scale, gridSize);
            long cy = cellIndex(ys[i] * scale, gridSize);
            long key = cellKey(cx, cy);
            keys[i] = key;
            int[] bucket = grid.get(key);
            if (bucket == null) {
                bucket = new int[5];
                grid.put(key, bucket);
            }
            // A new bucket holds four indices. On the fifth, count 4 + 1 reaches length 5, and the
            // bucket doubles to 10 before the write at index 5. The grown copy is put back because
            // the map still holds the old array.
            if (bucket[0] + 1 >= bucket.length) {
                bucket = Arrays.copyOf(bucket, bucket.length * 2);
                grid.put(key, bucket);
            }
            bucket[++bucket[0]] = i;
        }
        boolean[] assigned = new boolean[n];
        int[] scratch = new int[n];
        double gridSizeSquared = gridSize * gridSize;
        List<int[]> clusters = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (assigned[i]) continue;
            assigned[i] = true;
            int count = 0;
            scratch[count++] = i;
            double ix = xs[i] * scale;
            double iy = ys[i] * scale;
            long cx = cellIndex(ix, gridSize);
            long cy = cellIndex(iy, gridSize);
            // A point within gridSize of the seed is at most one cell away on each axis, so this
            // scan finds every such point.
            for (long ox = -1; ox <= 1; ox++) {
                for (long oy = -1; oy <= 1; oy++) {
                    int[] bucket = grid.get(cellKey(cx + ox, cy + oy));
                    if (bucket == null) continue;
                    for (int k = 1; k <= bucket[0]; k++) {
                        int j = bucket[k];
                        if (assigned[j]) continue;
                        double dx = xs[j] * scale - ix;
                        double dy = ys[j] * scale - iy;
                        // Distance is measured to the seed only, boundary included, so two members
                        // can be up to twice gridSize apart.
                        if (dx * dx + dy * dy <= gridSizeSquared) {
                            assigned[j] = true;
                            scratch[count++] = j;
                        }
                    }
                }
            }
            int[] cluster = Arrays.copyOf(scratch, count);
            Arrays.sort(cluster);
            clusters.add(cluster);
        }
        return clusters.toArray(new int[0][]);
    }
}
