/*
 * Holds fixed tables of supported map zoom levels and helpers that snap a value to a supported
 * level or filter a table against a starting level.
 */
package com.renvaren.dmdplayground.map.offline;

import java.util.Arrays;

public abstract class ZoomLevels {

    /** All supported zoom levels. */
    public static final int[] levelsAll = {1, 2, 3, 4, 5, 6, 7, 8,
                                 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    /**
     * These sub-tables run up to 19, while levelsAll goes to 20.
     */
    public static final int[] levelsAbove5 = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    public static final int[] levelsAbove7 = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    public static final int[] levelsAbove2 = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    /** Smallest supported zoom level greater than or equal to {@code zoomLevel}. */
    public static int nextLevelAtLeast(int zoomLevel) {
        // Values outside 1–20 come back unchanged rather than clamped.
        if (zoomLevel < levelsAll[0] || zoomLevel > levelsAll[levelsAll.length - 1]) {
            return zoomLevel;
        }
        for (int level : levelsAll) {
            if (level >= zoomLevel) {
                return level;
            }
        }
        return zoomLevel;
    }

    public static int nextLevelFrom(int current, int min) {
        if (current < levelsAll[0] || current > levelsAll[levelsAll.length - 1]) {
            return current;
        }
        // Raises current to min first: current 3 with min 6 gives 6, and current 9 with min 6
        // gives 9. Only current is range-checked, so current 5 with min 25 returns 25.
        return nextLevelAtLeast(Math.max(current, min));
    }

    public static boolean isLevel(int level) {
        for (int candidate : levelsAll) {
            if (candidate == level) {
                return true;
            }
        }
        return false;
    }

    public static int[] filteredFrom2(int current) {
        return filterLevels(levelsAbove2, current);
    }

    /** Levels of {@code raw} that are at least {@code current} and supported. */
    public static int[] filterLevels(int[] raw, int current) {
        int[] tmp = new int[raw.length];
        int n = 0;
        for (int zl : raw) {
            // Keeps entries at or above current that are also in levelsAll; for example,
            // filteredFrom7(10) gives 10 through 19.
            if (zl >= current && isLevel(zl)) tmp[n++] = zl;
        }
        // Trims the scratch array to the n entries kept, which may be zero.
        return Arrays.copyOf(tmp, n);
    }

    public static int[] filteredFrom7(int current) {
        return filterLevels(levelsAbove7, current);
    }

    public static int[] filteredFrom5(int current) {
        return filterLevels(levelsAbove5, current);
    }

    public static int[] copyOfLevels() {
        // Returns a clone, so changes the caller makes do not reach the shared table.
        return levelsAll.clone();
    }
}
