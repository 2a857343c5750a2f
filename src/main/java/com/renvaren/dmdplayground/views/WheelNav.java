package com.renvaren.dmdplayground.views;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure selection math for wheel navigation:
 *
 * <ul>
 *   <li>single ticks WRAP within the range,
 *   <li>double ticks jump between GROUPS — adjacent indices that share a
 *       value form one group; the wrap crosses group boundaries (CW off
 *       the last group lands on the first group's first index),
 *   <li>an index outside the range is treated as index 0.
 * </ul>
 */
public final class WheelNav {

    private WheelNav() {
    }

    /**
     * Single-tick step: ±1 with wrap-around inside the range.
     *
     * @param count number of indices; 0 is returned when not positive
     * @param index current selection, assumed in range
     * @param delta +1 cw / -1 ccw
     */
    public static int step(final int count, final int index, final int delta) {
        // Count 0 or negative returns 0, which also avoids a modulo by zero.
        if (count <= 0) return 0;
        // The second modulo makes negative results positive. For example, count 5, index 0, delta
        // -1 gives (-1 % 5 + 5) % 5 = 4.
        return ((index + delta) % count + count) % count;
    }

    /**
     * Double-tick jump: next/previous GROUP = next/previous run of
     * equal values, wrapping around.
     *
     * @param values per-index values the groups are formed from
     * @param index  current selection
     * @param delta  negative for ccw, otherwise cw
     * @return the landing index: the first index of the neighbor group
     */
    public static int jumpGroup(final int[] values, final int index, final int delta) {
        final int length = values.length;
        if (length == 0) return 0;
        // An out-of-range index is treated as index 0.
        final int safeIndex = index >= 0 && index < length ? index : 0;
        // Starts of the distinct-value groups, and the current group's
        // position among them
        final List<Integer> groupStarts = new ArrayList<>();
        int currentGroup = 0;
        for (int i = 0; i < length; i++) {
            // A group starts wherever a value differs from the previous one. For example,
            // {1,1,2,2,3} gives starts [0,2,4], and {1,2,1} gives three groups.
            if (i == 0 || values[i] != values[i - 1]) groupStarts.add(i);
            // Runs after the add so the current group's own start is counted.
            if (i == safeIndex) currentGroup = groupStarts.size() - 1;
        }
        final int groupCount = groupStarts.size();
        final int rawTarget = currentGroup + (delta < 0 ? -1 : 1);
        // For starts [0,2,4], index 3 is group 1, so cw gives 4 and ccw gives 0; from 4, cw wraps
        // to 0. With a single group it returns 0.
        final int targetGroup = ((rawTarget % groupCount) + groupCount) % groupCount;
        return groupStarts.get(targetGroup);
    }

    /**
     * First index holding this value, or -1 if none does.
     */
    public static int firstOfGroup(final int[] values, final int value) {
        // Returns the first match even when the value occurs in several non-adjacent groups.
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }
}
