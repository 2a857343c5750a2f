package com.renvaren.dmdplayground.hub.eventday;

/**
 * Debounce for change-driven refetches. The caller reports each change via
 * {@link #onChange}; at most one timer is pending at a time, fetch starts are
 * kept at least {@link #MIN_GAP_MS} apart, and changes during an in-flight
 * fetch only arm ONE trailing refetch. Timing lives outside the gate: the
 * gate only says WHEN.
 */
final class EventDayRefetchGate {

    /** Minimum gap between two fetch starts. */
    static final long MIN_GAP_MS = 15_000;

    /** Sentinel returned when nothing should be scheduled now. */
    static final long NONE = -1;

    private boolean pending;
    private boolean inFlight;
    private boolean timerSet;
    private boolean anyStarted;
    private long lastStartMs;

    /** A change arrived. Returns the delay for the single pending timer, or
     *  {@link #NONE} (in-flight / timer already armed → the ended fetch arms
     *  the trailing one). */
    long onChange(long nowMs) {
        pending = true;
        // pending stays set, so the ended fetch or the armed timer still picks up this change.
        if (inFlight || timerSet) return NONE;
        timerSet = true;
        return delay(nowMs);
    }

    /** The debounce timer fired; the caller fetches when true. */
    boolean onTimer() {
        // The flag is cleared even when the timer returns false. If a fetch is in flight,
        // onFetchEnded re-arms the timer from pending.
        timerSet = false;
        return pending && !inFlight;
    }

    /** A fetch starts. */
    void onFetchStarted(long nowMs) {
        // Changes arriving after this point set pending again and so become the one trailing
        // refetch.
        pending = false;
        inFlight = true;
        anyStarted = true;
        lastStartMs = nowMs;
    }

    /** The fetch ended: a held change arms exactly one trailing timer. */
    long onFetchEnded(long nowMs) {
        inFlight = false;
        // The !timerSet check keeps to a single timer when one armed before the fetch is still
        // waiting.
        if (pending && !timerSet) {
            timerSet = true;
            return delay(nowMs);
        }
        return NONE;
    }

    /** Drop every flag. */
    void reset() {
        // anyStarted and lastStartMs survive a reset, so the minimum gap still applies afterwards.
        pending = false;
        inFlight = false;
        timerSet = false;
    }

    private long delay(long nowMs) {
        // Last start at 10_000 and now at 18_000 gives a delay of 7_000. Before any fetch the
        // delay is 0.
        return anyStarted ? Math.max(0, lastStartMs + MIN_GAP_MS - nowMs) : 0;
    }
}
