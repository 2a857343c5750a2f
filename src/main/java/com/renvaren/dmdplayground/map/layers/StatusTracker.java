package com.renvaren.dmdplayground.map.layers;

/**
 * Rolling health of one layer from the last up-to-{@value #CAPACITY} request
 * outcomes reported by {@link TileLoader}. The listener runs whenever the derived
 * state changes.
 */
public final class StatusTracker {

    public enum HealthState { WAITING, OK, SOME_FAILING, FAILING }

    private static final int CAPACITY = 24;

    public final int[] recentCodes = new int[CAPACITY]; // 0 = transport failure
    /**
     * head is the next slot to write. count stops at CAPACITY, after which the oldest outcome is
     * overwritten. Example: after 25 pushes, head is 1 and slot 0 holds the 25th.
     */
    public int head, count;
    public volatile Runnable listener; // run when the health state changes

    public final void push(int code) {
        HealthState before;
        HealthState after;
        synchronized (this) {
            // State is taken before and after the write under one lock, so concurrent pushes
            // cannot hide a change.
            before = computeStatus().state;
            recentCodes[head] = code;
            head = (head + 1) % CAPACITY;
            if (count < CAPACITY) count++;
            after = computeStatus().state;
        }
        // The listener is read once and run outside the lock, on the pushing thread.
        Runnable onChanged = listener;
        if (onChanged != null && before != after) onChanged.run();
    }

    /**
     * A failed request: 0 for a transport failure, 1 for a 2xx response without a
     * usable tile, otherwise the HTTP code.
     */
    public void recordResult(int code) {
        // Example: recordResult(200) stores 1 and so counts as a failure; recordResult(-1) stores
        // 0.
        push(code <= 0 ? 0 : (code < 300 ? 1 : code));
    }

    /** A tile served successfully. */
    public void recordSuccess() {
        push(200);
    }

    /**
     * Old codes are not cleared: count 0 hides them and new pushes overwrite from slot 0. The
     * listener is not run.
     */
    public synchronized void reset() {
        head = 0;
        count = 0;
    }

    public void setListener(Runnable onChanged) {
        this.listener = onChanged;
    }

    /**
     * Health snapshot over the current window of outcomes.
     */
    public static final class StatusSnapshot {
        public final HealthState state;
        public final int failures; // outcomes in the window that were not 200
        public final int total; // outcomes in the window (0 until the first)
        public final int worstCode; // most frequent failing code in the window (0 when none)

        public StatusSnapshot(HealthState state, int failures, int total, int worstCode) {
            this.state = state;
            this.failures = failures;
            this.total = total;
            this.worstCode = worstCode;
        }
    }

    public synchronized StatusSnapshot getStatus() {
        return computeStatus();
    }

    /**
     * Not synchronized itself; push and getStatus call it under the lock.
     */
    public final StatusSnapshot computeStatus() {
        if (count == 0) return new StatusSnapshot(HealthState.WAITING, 0, 0, 0);
        int[] codeFreq = new int[600];
        int worstCode = 0;
        int failed = 0;
        for (int i = 0; i < count; i++) {
            int code = recentCodes[i];
            if (code != 200) {
                failed++;
                // Codes above 599 share slot 599, so worstCode reports 599 for them. On a tie, the
                // code that reached the count first in slot order stays.
                int slot = Math.max(0, Math.min(599, code)); // 0 = transport
                codeFreq[slot]++;
                if (codeFreq[slot] > codeFreq[worstCode]) worstCode = slot;
            }
        }
        HealthState state = failed == 0 ? HealthState.OK
                : failed == count ? HealthState.FAILING : HealthState.SOME_FAILING;
        return new StatusSnapshot(state, failed, count, failed == 0 ? 0 : worstCode);
    }
}
