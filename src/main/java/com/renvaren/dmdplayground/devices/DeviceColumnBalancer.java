package com.renvaren.dmdplayground.devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Picks where to place the column break in a two-column device layout: it moves one contiguous
 *  run of rows into the second column so that max(column1Weight, column2Weight) is as small as
 *  possible, using the given per-row weights. */
public final class DeviceColumnBalancer {

    private DeviceColumnBalancer() {}

    /** The row order (with {@code COLUMN_BREAK} spliced in) to use instead of {@code rows}, or
     *  {@code null} when fewer than two rows have a non-zero weight.
     *  {@code weights} maps each non-break row to its weight; rows missing from the map, or with
     *  non-positive weight, count as zero but still keep their place in the list. */
    public static List<DeviceRowOrder.DeviceKind> balance(List<DeviceRowOrder.DeviceKind> rows,
                                                   Map<DeviceRowOrder.DeviceKind, Integer> weights,
                                                   int cellStepPx) {
        // Rows missing from weights or with non-positive weight still take a slot, so indexes here
        // match the indexes in rows.
        int n = rows.size();
        int[] w = new int[n];
        // prefix[i] holds the sum of w[0..i-1], so the run [b, e) weighs prefix[e] - prefix[b]. It
        // is long so that summing many int weights cannot overflow.
        long[] prefix = new long[n + 1];
        int nonZero = 0;
        for (int i = 0; i < n; i++) {
            Integer measured = weights.get(rows.get(i));
            w[i] = (measured != null && measured > 0) ? measured : 0;
            if (w[i] > 0) nonZero++;
            prefix[i + 1] = prefix[i] + w[i];
        }
        // Splitting only makes sense with at least two rows that actually carry data.
        if (nonZero < 2) return null;
        long total = prefix[n];

        // 1. The minimal achievable MAX over all break positions (a non-empty column on each side).
        long bestMax = Long.MAX_VALUE;
        // b starts at 1, so row 0 always stays in the first column. The run [b, e) is never empty.
        for (int b = 1; b < n; b++) {
            for (int e = b + 1; e <= n; e++) {
                long c = prefix[e] - prefix[b];
                long d = total - c;
                // A column holding only zero-weight rows counts as empty and is not a valid split.
                if (c <= 0 || d <= 0) continue;
                bestMax = Math.min(bestMax, Math.max(c, d));
            }
        }
        if (bestMax == Long.MAX_VALUE) return null;

        // 2. Among placements within cellStepPx of that minimum, prefer the fewest non-zero rows
        //    after the moved run, then the lower MAX, then the later run end, then the later start.
        long base = prefix[n];
        int bestStart = -1, bestEnd = -1;
        int bestTailVisible = Integer.MAX_VALUE;
        long bestMax2 = Long.MAX_VALUE;
        for (int b = 1; b < n; b++) {
            for (int e = b + 1; e <= n; e++) {
                long c = prefix[e] - prefix[b];
                long d = base - c;
                if (c <= 0 || d <= 0) continue;
                long max = Math.max(c, d);
                // Example: bestMax 300 and cellStepPx 48 accept any split whose heavier column is
                // at most 348.
                if (max > bestMax + cellStepPx) continue; // not within cellStepPx of the optimum
                int tail = 0;
                // Counts the data rows that follow the moved run but stay in the first column.
                // Fewer of them keeps the original top-to-bottom order more intact.
                for (int i = e; i < n; i++) if (w[i] > 0) tail++;
                boolean tieTail = (tail == bestTailVisible && max == bestMax2);
                if (tail < bestTailVisible
                        || (tail == bestTailVisible && max < bestMax2)
                        || (tieTail && e > bestEnd)
                        || (tieTail && e == bestEnd && b > bestStart)) {
                    // Always reached at least once, because the split that produced bestMax passes
                    // every check, so bestStart and bestEnd are valid here.
                    bestStart = b; bestEnd = e; bestTailVisible = tail; bestMax2 = max;
                }
            }
        }

        // Extra slot for the COLUMN_BREAK.
        List<DeviceRowOrder.DeviceKind> result = new ArrayList<>(n + 1);
        // Rows A,B,C,D,E with b=2 and e=4 give A,B,E, COLUMN_BREAK, C,D.
        result.addAll(rows.subList(0, bestStart));
        result.addAll(rows.subList(bestEnd, n));
        result.add(DeviceRowOrder.DeviceKind.COLUMN_BREAK);
        result.addAll(rows.subList(bestStart, bestEnd));
        return result;
    }
}
