package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Greedy label placement by axis-aligned bounding-box (AABB) intersection
 * testing.
 *
 * <p>Labels are described as screen-space boxes: {@code [minX, minY, maxX,
 * maxY]}. Boxes are accepted in priority order (caller puts the
 * highest-priority labels first), and a candidate is rejected if its box
 * overlaps any fixed box or any already-accepted candidate box.</p>
 *
 * <h3>Why a grid index instead of a list</h3>
 *
 * <p>Naive greedy is O(N^2): each candidate compares against every accepted
 * box. A uniform grid avoids that: each box is registered into every cell
 * it covers, and queries only inspect the cells the candidate box touches.</p>
 */
public final class LabelPlacer {

    /** Limit on how many cells beyond the first a box spans per side. */
    private static final int MAX_CELLS_PER_SIDE = 64;

    private LabelPlacer() {}

    /**
     * Place candidate labels around fixed obstacles.
     *
     * @param fixedBoxes  stride 4 (minX, minY, maxX, maxY) -- fixed obstacles
     * @param fixedCount  number of fixed boxes (kept independent of
     *                    {@code fixedBoxes.length} so callers can pass a
     *                    scratch array with capacity beyond count)
     * @param candidateBoxes the labels to try to place, stride 4 too
     * @param candidateCount number of candidates
     * @param candidateIds  per-candidate index of a fixed box that the
     *                    candidate is allowed to overlap
     * @param cellSize    grid cell side in pixels (values below 1 are
     *                    raised to 1)
     * @return boolean[candidateCount] -- {@code true} means the candidate
     *         was accepted.
     */
    public static boolean[] place(float[] fixedBoxes, int fixedCount,
                                  float[] candidateBoxes, int candidateCount,
                                  int[] candidateIds, float cellSize) {
        boolean[] accepted = new boolean[candidateCount];
        if (candidateCount == 0) return accepted;
        // The cell size is raised to at least 1 so that sub-pixel cells cannot multiply the cell
        // count or divide by zero.
        if (cellSize < 1.0f) cellSize = 1.0f;

        // Build the grid index from fixed boxes.
        HashMap<Long, List<Integer>> grid = new HashMap<>();
        for (int i = 0; i < fixedCount; i++) {
            // Fixed box i is tagged i. Accepted candidate c is tagged -(c + 1), so candidate 0
            // becomes -1 and never collides with fixed 0; -tag - 1 decodes it.
            insert(grid, fixedBoxes, i, cellSize, /*tag*/ i);
        }

        // Greedy: each candidate is checked against the fixed boxes and the
        // candidates accepted so far. Tags distinguish fixed (>=0) from
        // accepted-candidate (<0) entries in the same map.
        for (int c = 0; c < candidateCount; c++) {
            // candidateIds must hold at least candidateCount entries. A negative id skips nothing,
            // because only fixed tags (>= 0) are compared with it.
            int ownId = candidateIds[c];
            // Accepted boxes are inserted at once, so a later candidate loses to an earlier one.
            // The order of the array is the priority.
            if (!clear(grid, fixedBoxes, candidateBoxes, c, ownId, cellSize)) continue;
            accepted[c] = true;
            insert(grid, candidateBoxes, c, cellSize, /*tag*/ -(c + 1));
        }
        return accepted;
    }

    /**
     * Returns true if the candidate at index {@code c} doesn't overlap any
     * box registered in the grid so far.
     *
     * @param ownId index of a fixed box that is ignored for this candidate.
     */
    private static boolean clear(HashMap<Long, List<Integer>> grid,
                                 float[] fixedBoxes, float[] candidateBoxes,
                                 int c, int ownId, float cellSize) {
        int base = c * 4;
        float minX = candidateBoxes[base];
        float minY = candidateBoxes[base + 1];
        float maxX = candidateBoxes[base + 2];
        float maxY = candidateBoxes[base + 3];

        long cMinX = cellOf(minX, cellSize), cMinY = cellOf(minY, cellSize);
        // Each axis covers at most MAX_CELLS_PER_SIDE + 1 cells from the min corner, in both query
        // and insert. A box wider than that is only indexed and searched over that span.
        long cMaxX = Math.min(cellOf(maxX, cellSize), cMinX + MAX_CELLS_PER_SIDE);
        long cMaxY = Math.min(cellOf(maxY, cellSize), cMinY + MAX_CELLS_PER_SIDE);

        for (long cx = cMinX; cx <= cMaxX; cx++) {
            for (long cy = cMinY; cy <= cMaxY; cy++) {
                List<Integer> hits = grid.get(key(cx, cy));
                if (hits == null) continue;
                for (int tag : hits) {
                    // The candidate may overlap its own fixed box.
                    if (tag >= 0 && tag == ownId) continue;
                    float[] boxes = (tag >= 0) ? fixedBoxes : candidateBoxes;
                    int o = (tag >= 0 ? tag : -tag - 1) * 4;
                    // The inequalities are strict, so boxes that only share an edge do not
                    // overlap. For example, [0,0,10,10] and [10,0,20,10] can both be placed. A box
                    // seen again in another shared cell is simply re-tested.
                    if (minX < boxes[o + 2] && boxes[o] < maxX
                            && minY < boxes[o + 3] && boxes[o + 1] < maxY) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static void insert(HashMap<Long, List<Integer>> grid,
                               float[] boxes, int idx, float cellSize, int tag) {
        int base = idx * 4;
        long cMinX = cellOf(boxes[base], cellSize);
        long cMinY = cellOf(boxes[base + 1], cellSize);
        long cMaxX = Math.min(cellOf(boxes[base + 2], cellSize), cMinX + MAX_CELLS_PER_SIDE);
        long cMaxY = Math.min(cellOf(boxes[base + 3], cellSize), cMinY + MAX_CELLS_PER_SIDE);
        for (long cx = cMinX; cx <= cMaxX; cx++)
            for (long cy = cMinY; cy <= cMaxY; cy++)
                grid.computeIfAbsent(key(cx, cy), k -> new ArrayList<>()).add(tag);
    }

    private static long cellOf(float v, float cellSize) {
        // floor keeps negative coordinates in negative cells. For example, -0.5 / 10 gives cell
        // -1, not 0.
        return (long) Math.floor(v / cellSize);
    }

    private static long key(long cx, long cy) {
        // cx fills the high 32 bits and cy the low 32. The mask stops a negative cy from
        // sign-extending over cx. Cell indices outside the int range can alias.
        return (cx << 32) ^ (cy & 0xFFFFFFFFL);
    }
}
