package com.renvaren.dmdplayground.views;

/** Selection moves of the picker panels, over a list whose items each belong to a group. */
public final class IndexUtils {

    private IndexUtils() {}

    /** The first position holding value, or -1. */
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    /** index moved by direction, wrapping round a list of size items; 0 for an empty list. */
    public static int wrapIndex(int size, int index, int direction) {
        return size <= 0 ? 0 : Math.floorMod(index + direction, size);
    }

    /** The first item of the group after (direction 1) or before (-1) the group of index, wrapping. */
    public static int nextIndex(int[] groups, int index, int direction) {
        if (groups.length == 0) return 0;
        int current = groups[Math.max(0, Math.min(index, groups.length - 1))];
        int i = Math.max(0, Math.min(index, groups.length - 1));
        for (int step = 0; step < groups.length; step++) {
            i = wrapIndex(groups.length, i, direction);
            if (groups[i] != current) return indexOf(groups, groups[i]);
        }
        return index;
    }
}
