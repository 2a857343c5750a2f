package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Drops lower-priority pins whose bounding boxes collide with a more important
 * pin's, so a dense cluster turns into a readable thin set.
 *
 * Pins are considered highest-priority first in a greedy pass, and anything that
 * would overlap an already-kept pin is suppressed. The survivors come back in
 * ascending index order.
 *
 * Spatial hashing keeps it roughly O(n): each kept pin is bucketed into a cell of
 * big enough size that a candidate only needs to check the 3x3 neighbourhood.
 */
public final class PinDeclutter {

    private PinDeclutter() {
    }

    /**
     * @param xs, ys       pin anchor positions
     * @param widths       pin bounding-box widths
     * @param heights      pin bounding-box heights
     * @param priorities   lower value = more important (kept in preference)
     * @param scale        factor applied to the anchor positions
     * @return             indices of the pins to keep, in ascending index order
     */
    public static int[] declutter(double[] xs, double[] ys, int[] widths, int[] heights,
                                  int[] priorities, double scale) {
        // All five arrays must hold at least xs.length entries; only xs sets n.
        int n = xs.length;
        if (n == 0) return new int[0];

        Integer[] order = new Integer[n];
        // Starting at 1 keeps cell at least 2, so the grid division stays defined even when every
        // box is 0x0.
        int maxDim = 1;
        for (int i = 0; i < n; i++) {
            order[i] = i;
            maxDim = Math.max(maxDim, Math.max(widths[i], heights[i]));
        }
        // Ascending priority value = most important first.
        Arrays.sort(order, (a, b) -> {
            if (priorities[a] != priorities[b]) return Integer.compare(priorities[a], priorities[b]);
            return Integer.compare(a, b);   // stable, deterministic tie-break
        });

        // Two pins collide only when their anchors are closer than w1+w2 <= 2*maxDim = cell on an
        // axis, so any colliding kept pin lies in an adjacent cell. E.g. maxDim 20 gives cell 40.
        double cell = maxDim * 2.0;         // largest footprint -> at most a 3x3 neighbourhood
        HashMap<Long, List<Integer>> grid = new HashMap<>();
        boolean[] keep = new boolean[n];
        int kept = 0;

        for (int idx : order) {
            double cx = xs[idx] * scale;
            double cy = ys[idx] * scale;

            boolean collides = false;
            long col = (long) Math.floor(cx / cell);
            long row = (long) Math.floor(cy / cell);
            for (long dc = -1; dc <= 1 && !collides; dc++) {
                for (long dr = -1; dr <= 1 && !collides; dr++) {
                    List<Integer> bucket = grid.get(key(col + dc, row + dr));
                    if (bucket == null) continue;
                    for (int other : bucket) {
                        double ox = xs[other] * scale;
                        double oy = ys[other] * scale;
                        if (Math.abs(cx - ox) < widths[idx] + widths[other]
                                && Math.abs(cy - oy) < heights[idx] + heights[other]) {
                            collides = true;
                            break;
                        }
                    }
                }
            }
            if (collides) continue;

            keep[idx] = true;
            kept++;
            // Only kept pins enter the grid, so a suppressed pin never blocks a later, less
            // important one.
            grid.computeIfAbsent(key(col, row), k -> new ArrayList<>()).add(idx);
        }

        int[] out = new int[kept];
        int o = 0;
        // Scanning by index rather than by priority order is what makes the result ascending.
        for (int i = 0; i < n; i++) {
            if (keep[i]) out[o++] = i;
        }
        return out;
    }

    private static long key(long col, long row) {
        // Column goes in the high 32 bits and row is masked into the low 32, so a negative row
        // cannot sign-extend over the column: col 1, row -1 -> 0x00000001FFFFFFFF.
        return (col << 32) ^ (row & 0xFFFFFFFFL);
    }
}
