/*
 * Picks a subset of screen markers in which no two overlap, visiting markers from the lowest
 * priority value upward so earlier ones claim their space first. Each kept marker is stored in a
 * hash grid keyed by cellKey, and each candidate is tested only against kept markers in its own
 * cell and the eight cells around it.
 */
package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class MarkerDeclutter {

    /**
     * Puts cellX in the high 32 bits and the low 32 bits of cellY, so keys stay distinct while
     * both indices fit in an int; (1, -1) gives 0x1FFFFFFFF.
     */
    public static long cellKey(long cellX, long cellY) {
        return (cellX << 32) ^ (cellY & 0xFFFFFFFFL);
    }

    public static int[] selectNonOverlapping(double[] xs, double[] ys, int[] widths, int[] heights, int[] priorities, double cellSize) {
        int n = xs.length;
        if (n == 0) return new int[0];
        Integer[] order = new Integer[n];
        int longestNeighbours = 1;
        for (int i = 0; i < n; i++) {
            order[i] = i;
            longestNeighbours = Math.max(longestNeighbours, Math.max(widths[i], heights[i]));
        }
        // Equal priorities fall back to the index, so the order is deterministic; priorities [2,
        // 1, 1] give order [1, 2, 0].
        Arrays.sort(order, (a, b) -> priorities[a] != priorities[b]
                ? Integer.compare(priorities[a], priorities[b])
                : Integer.compare(a, b));
        // Markers conflict only when their gap is below the sum of their sides, which is at most
        // twice the largest side, so any conflicting kept marker lies at most one cell away.
        double gridSize = longestNeighbours * 2.0;
        HashMap<Long, List<Integer>> grid = new HashMap<>();
        boolean[] kept = new boolean[n];
        int keptCount = 0;
        for (Integer idx : order) {
            int i = idx;
            double x = xs[i] * cellSize;
            double y = ys[i] * cellSize;
            long cellX = (long) Math.floor(x / gridSize);
            long cellY = (long) Math.floor(y / gridSize);
            boolean free = true;
            for (long ox = -1; ox <= 1 && free; ox++) {
                for (long oy = -1; oy <= 1 && free; oy++) {
                    List<Integer> bucket = grid.get(cellKey(cellX + ox, cellY + oy));
                    if (bucket == null) continue;
                    for (int other : bucket) {
                        double ox2 = xs[other] * cellSize;
                        double oy2 = ys[other] * cellSize;
                        if (Math.abs(x - ox2) < widths[i] + widths[other]
                                && Math.abs(y - oy2) < heights[i] + heights[other]) {
                            free = false;
                            break;
                        }
                    }
                }
            }
            if (!free) continue;
            kept[i] = true;
            keptCount++;
            grid.computeIfAbsent(cellKey(cellX, cellY), k -> new ArrayList<>()).add(idx);
        }
        // Kept indices come out in ascending index order, not priority order.
        int[] out = new int[keptCount];
        int seq = 0;
        for (int i = 0; i < n; i++) {
            if (kept[i]) out[seq++] = i;
        }
        return out;
    }
}
