package com.renvaren.dmdplayground.devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Splits a device-row order into two columns by how many devices each kind has.
 */
public abstract class ColumnSplitter {

    /**
     * Moves one contiguous run of kinds, behind a column break, to the end of the order so the
     * two columns' device counts are as even as {@code liveCount} allows. Among those runs it
     * prefers the fewest kinds with devices after the run, then the more even split, then the
     * later run. Returns null when fewer than two kinds have devices.
     */
    public static List<DeviceRowOrder.DeviceKind> splitIntoColumns(List<DeviceRowOrder.DeviceKind> order,
                                                                   Map<DeviceRowOrder.DeviceKind, Integer> deviceCount,
                                                                   int liveCount) {
        final int n = order.size();
        final int[] cnt = new int[n];
        // Longs, so sums of large counts cannot overflow.
        long[] pre = new long[n + 1];   // pre[k] = Σ cnt[0..k)
        int liveKinds = 0;
        for (int i = 0; i < n; i++) {
            Integer v = deviceCount.get(order.get(i));
            // Missing or non-positive counts are treated as no devices.
            cnt[i] = v != null && v > 0 ? v : 0;
            if (cnt[i] > 0) liveKinds++;
            pre[i + 1] = pre[i] + cnt[i];
        }
        // Fewer than two kinds with devices cannot be split.
        if (liveKinds < 2) return null;

        long liveTotal = pre[n];
        // The smallest possible larger side over all runs.
        long maxSideSize = Long.MAX_VALUE;
        // i starts at 1, so the run never takes the first kind and the first column is never
        // empty.
        for (int i = 1; i < n; i++) {
            for (int j = i + 1; j <= n; j++) {
                long topLive = pre[j] - pre[i];
                long bottomLive = liveTotal - topLive;
                if (topLive > 0 && bottomLive > 0) {
                    maxSideSize = Math.min(maxSideSize, Math.max(topLive, bottomLive));
                }
            }
        }
        long bestSideSize = Long.MAX_VALUE;
        // No run leaves devices on both sides.
        if (maxSideSize == Long.MAX_VALUE) return null;

        int bestSplit = -1;
        int bestTopEmpty = Integer.MAX_VALUE;
        int cutOne = -1;
        for (int i = 1; i < n; i++) {
            for (int j = i + 1; j <= n; j++) {
                long topLive = pre[j] - pre[i];
                long bottomLive = liveTotal - topLive;
                if (topLive <= 0 || bottomLive <= 0) continue;
                long sideSize = Math.max(topLive, bottomLive);
                // liveCount is the slack: runs whose larger side is up to that many devices worse
                // than the most even one stay candidates.
                if (sideSize > maxSideSize + liveCount) continue;
                int topEmpty = 0;
                // Counts live kinds after the run; these move up ahead of the break.
                for (int k = j; k < n; k++) if (cnt[k] > 0) topEmpty++;
                boolean tie = topEmpty == bestTopEmpty && sideSize == bestSideSize;
                if (topEmpty < bestTopEmpty
                        || (topEmpty == bestTopEmpty && sideSize < bestSideSize)
                        // Full ties go to the later run.
                        || (tie && j > cutOne)
                        || (tie && j == cutOne && i > bestSplit)) {
                    bestSideSize = sideSize;
                    bestTopEmpty = topEmpty;
                    bestSplit = i;
                    cutOne = j;
                }
            }
        }

        // Example: kinds A, B, C, D with 4, 1, 3, 2 devices and liveCount 0: only the run C..D
        // gives 5 and 5, so the result is A, B, break, C, D.
        List<DeviceRowOrder.DeviceKind> out = new ArrayList<>(n + 1);
        out.addAll(order.subList(0, bestSplit));
        out.addAll(order.subList(cutOne, n));
        out.add(DeviceRowOrder.DeviceKind.COLUMN_BREAK);
        out.addAll(order.subList(bestSplit, cutOne));
        return out;
    }
}
