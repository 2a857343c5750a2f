package com.renvaren.dmdplayground.map.directline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hysteresis state machine for proximity alarms.
 *
 * A transition is reported when a target's level rises; exit distances are
 * 1.2x the entry distance, at least 50 m beyond it.
 */
public class ProximityTracker {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_NEARING = 1;
    public static final int LEVEL_ARRIVED = 2;

    public static class Transition {
        public final String targetId;
        public final int level;
        public final double distance;

        public Transition(String targetId, int level, double distance) {
            this.targetId = targetId;
            this.level = level;
            this.distance = distance;
        }
    }

    // Occupancy level for a distance; thresholds are inclusive and a threshold of 0 or less is disabled
    public static int levelFor(double dist, int d1, int d2) {
        if (Double.isNaN(dist)) return LEVEL_NONE;
        if (d2 > 0 && dist <= d2) return LEVEL_ARRIVED;
        if (d1 > 0 && dist <= d1) return LEVEL_NEARING;
        return LEVEL_NONE;
    }

    // Exit distance for a threshold: 20% beyond it, at least 50 m
    public static double bufferDistance(int level) {
        // For 100 m this is max(120, 150) = 150 m. For 1000 m it is max(1200, 1050) = 1200 m.
        return Math.max(level * 1.2, level + 50.0);
    }

    // Last settled level per target id
    public final Map states = new HashMap();

    /**
     * Updates the level of one target. Returns a transition when the level rises, otherwise null;
     * a held level only drops once the distance is beyond the exit buffer.
     */
    public Transition updateLevel(String targetId, double dist, int d1, int d2) {
        // A NaN distance neither seeds nor changes state.
        if (targetId == null || Double.isNaN(dist)) return null;

        int actual = levelFor(dist, d1, d2);
        Integer prevBox = (Integer) states.get(targetId);

        if (prevBox == null) {
            // First observation — no history to compare, so never fire; just seed the state
            states.put(targetId, actual);
            return null;
        }

        int prev = prevBox;
        if (actual > prev) {
            states.put(targetId, actual);
            return new Transition(targetId, actual, dist);
        }
        // Level still held while inside the exit buffer of the previous level
        int keepAtLeast = prev;
        // Arrived falls back to nearing once beyond the arrival buffer, or when arrival is
        // disabled.
        if (prev >= LEVEL_ARRIVED && (d2 <= 0 || dist > bufferDistance(d2))) {
            keepAtLeast = LEVEL_NEARING;
        }
        // With d1 500 and d2 100, an arrived target at 160 m settles at nearing without firing.
        // Returning to 100 m then fires arrived again.
        if (keepAtLeast >= LEVEL_NEARING && (d1 <= 0 || dist > bufferDistance(d1))) {
            int stillInside = d2 > 0 && dist <= bufferDistance(d2) ? LEVEL_ARRIVED : LEVEL_NONE;
            keepAtLeast = stillInside > prev ? prev : stillInside;
        }

        // The settled level is never below the level the raw distance gives.
        int settled = keepAtLeast >= actual ? keepAtLeast : actual;
        if (settled != prev) {
            states.put(targetId, settled);
        }
        return null; // equal or downgrades are not transitions
    }

    /**
     * Updates every target in distances and returns the rising transitions;
     * states of targets absent from distances are dropped.
     */
    public List updateAll(Map distances, int d1, int d2) {
        List result = new ArrayList(1);
        Iterator iter = distances.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Transition t = updateLevel((String) entry.getKey(), (Double) entry.getValue(), d1, d2);
            if (t != null) {
                result.add(t);
            }
        }
        // Runs after the updates. A target missing from one pass loses its state, and when it
        // reappears it is re-seeded without firing.
        retainKeys(distances.keySet());
        return result;
    }

    /** Drops all state; the next update re-seeds it without firing. */
    public void reset() {
        states.clear();
    }

    /** Drops states for targets absent from a full tracking pass (removed waypoints/lines). */
    public void retainKeys(Set liveTargets) {
        states.keySet().retainAll(liveTargets);
    }

}
