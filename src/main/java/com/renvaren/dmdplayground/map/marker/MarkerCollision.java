package com.renvaren.dmdplayground.map.marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Greedy label placement engine using a spatial hash grid.
 *
 * <p>Each placed box is indexed into buckets of roughly {@code cellSize} pixels. A
 * candidate only compares against boxes in the buckets it covers, so collision cost is
 * roughly per-candidate rather than O(n) for every candidate. Caps on how many cells a
 * single box can cover keep pathological boxes from melting the table.</p>
 *
 * <p>Bucket entries use signed ids: non-negative values are indexes into the already-placed
 * {@code placed} array, negative values ({@code -(i + 1)}) are candidate {@code i} accepted
 * earlier this pass. This lets {@link #placeAll} reuse the grid incrementally instead of
 * rebuilding it per candidate.</p>
 */
public abstract class MarkerCollision {
	/** Cap per-box cell span so a single oversized box can't explode insertion cost. */
	private static final long MAX_SPAN = 64L;

	/**
	 * x fills the high 32 bits. y is masked so a negative y cannot overwrite x, e.g. x = 1, y = -1
	 * gives 0x1_FFFFFFFF.
	 */
	public static long cellKey(final long x, final long y) {
		return (x << 32) ^ (y & 0xFFFFFFFFL);
	}

	public static long cellIndex(final float value, final float cellSize) {
		// floor puts negative coordinates in negative cells: -0.5 with cell size 10 gives -1, not
		// 0.
		return (long) Math.floor(value / cellSize);
	}

	public static void addToGrid(final HashMap<Long, List<Integer>> grid, final float[] boxes,
								  final int boxId, final float cellSize, final int entryId) {
		// Boxes are packed as minX, minY, maxX, maxY at boxId * 4. Each axis covers at most
		// MAX_SPAN + 1 = 65 cells.
		final int offset = boxId * 4;
		final long cx0 = cellIndex(boxes[offset], cellSize);
		final long cy0 = cellIndex(boxes[offset + 1], cellSize);
		final long cx1 = Math.min(cellIndex(boxes[offset + 2], cellSize), cx0 + MAX_SPAN);
		final long cy1 = Math.min(cellIndex(boxes[offset + 3], cellSize), cy0 + MAX_SPAN);

		for (long cx = cx0; cx <= cx1; cx++) {
			for (long cy = cy0; cy <= cy1; cy++) {
				grid.computeIfAbsent(cellKey(cx, cy), k -> new ArrayList<>()).add(entryId);
			}
		}
	}

	public static boolean isPlaceFree(final HashMap<Long, List<Integer>> grid,
									   final float[] placed, final float[] candidates,
									   final int candidateId, final int ownGroup, final float cellSize) {
		final int offset = candidateId * 4;
		final float cMinX = candidates[offset], cMinY = candidates[offset + 1];
		final float cMaxX = candidates[offset + 2], cMaxY = candidates[offset + 3];

		final long cx0 = cellIndex(cMinX, cellSize);
		final long cy0 = cellIndex(cMinY, cellSize);
		final long cx1 = Math.min(cellIndex(cMaxX, cellSize), cx0 + MAX_SPAN);
		final long cy1 = Math.min(cellIndex(cMaxY, cellSize), cy0 + MAX_SPAN);

		for (long cx = cx0; cx <= cx1; cx++) {
			for (long cy = cy0; cy <= cy1; cy++) {
				final List<Integer> entries = grid.get(cellKey(cx, cy));
				if (entries == null)
					continue;

				for (final int entryId : entries) {
					// ownGroup is matched only against placed ids. Candidates accepted earlier are
					// always tested.
					if (entryId >= 0 && entryId == ownGroup)
						continue; // never collide with the placed box the candidate belongs to

					final float[] source = entryId >= 0 ? placed : candidates;
					// A negative id maps back to its candidate: -1 gives 0, -3 gives 2.
					final int index = entryId >= 0 ? entryId : -entryId - 1;
					final int o = index * 4;
					// The comparison is strict, so boxes that only share an edge do not collide.
					if (cMinX < source[o + 2] && source[o] < cMaxX
							&& cMinY < source[o + 3] && source[o + 1] < cMaxY) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Greedy in candidate order, so earlier candidates win. candidateGroups needs at least
	 * candidateCount entries.
	 */
	public static boolean[] placeAll(final float[] placed, final int placedCount,
									 final float[] candidates, final int candidateCount,
									 final int[] candidateGroups, final float minSize) {
		final boolean[] placeable = new boolean[candidateCount];
		if (candidateCount == 0) {
			return placeable;
		}

		// At least 1 pixel, so a tiny or zero minSize cannot make the cell count explode.
		final float cellSize = Math.max(1.0f, minSize);

		final HashMap<Long, List<Integer>> grid = new HashMap<>();
		for (int i = 0; i < placedCount; i++) {
			addToGrid(grid, placed, i, cellSize, i);
		}

		for (int c = 0; c < candidateCount; c++) {
			if (!isPlaceFree(grid, placed, candidates, c, candidateGroups[c], cellSize))
				continue;

			placeable[c] = true;
			// Registered so later candidates collide with it.
			addToGrid(grid, candidates, c, cellSize, -(c + 1));
		}

		return placeable;
	}
}
