package com.renvaren.dmdplayground.recording;

/**
 * Speed gate for the recorder.
 *
 * <p>Three verdicts:
 * <ul>
 *   <li><b>TRAVEL</b> — moving (or no speed reading): log the point as usual.</li>
 *   <li><b>STOP</b> — the first slow point after moving: kept, marking where and when the stop
 *       began.</li>
 *   <li><b>DROP</b> — still slow while already stopped: the point is dropped.</li>
 * </ul>
 *
 * <p>A point counts as slow when it carries a speed below {@link #MOVING_SPEED_KMH}. The first
 * point at or above that speed, or without a speed, ends the stop.
 */
public final class StationaryGate {

    public enum Verdict { TRAVEL, STOP, DROP }

    public static final float MOVING_SPEED_KMH = 5f;
    /**
     * 5 km/h is 5 / 3.6 ≈ 1.39 m/s. judge() takes m/s, so it compares against this value, not the
     * km/h one.
     */
    public static final float MOVING_SPEED_MPS = MOVING_SPEED_KMH / 3.6f;

    private boolean stopped;

    /**
     * @param hasSpeed whether the point carries a speed reading; without one it is never
     *                 judged as slow
     * @param speedMps the point's speed in m/s
     */
    public Verdict judge(boolean hasSpeed, float speedMps) {
        boolean slow = hasSpeed && speedMps < MOVING_SPEED_MPS;
        // Only the first slow point after moving gets STOP. Later slow points are dropped until a
        // fast or speedless point clears the flag.
        if (slow && stopped) {
            return Verdict.DROP;
        }
        // A point without a speed is never slow, so it always ends a stop.
        stopped = slow;
        return slow ? Verdict.STOP : Verdict.TRAVEL;
    }

    public boolean isStopped() { return stopped; }

    public void reset() { stopped = false; }
}
