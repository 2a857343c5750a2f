package com.renvaren.dmdplayground.audio;

/**
 * Tracks the rider's own volume level and the level this controller last wrote.
 *
 * The rider's level is the floor, and the boost rides on top of it: any observed level
 * other than the last one is the rider's, and the base becomes that level minus the boost
 * in place at the time.
 */
public final class RiderVolumeTracker {

    /** No level is this value; {@link #hasBaseLevel} is the test, not a comparison against it. */
    static final int NO_LEVEL = Integer.MIN_VALUE;

    public int baseLevel = NO_LEVEL;
    /**
     * -1 matches no real level, so the first observation always counts as a change.
     */
    public int currentLevel = -1;

    /** Set while the stream is at zero or below; no boost is written then. */
    public boolean muted;

    /** {@link #NO_LEVEL} until the first observation. */
    public int getBaseLevel() {
        return baseLevel;
    }

    public boolean hasBaseLevel() {
        return baseLevel != NO_LEVEL;
    }

    /** The level this last wrote, or observed if it has not written yet; −1 before either. */
    public int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * The level to write for this boost on top of the base, clamped to 1..maxLevel; −1 while
     * there is no base or the stream is muted.
     */
    public int boostedTarget(int boost, int maxLevel) {
        if (baseLevel == NO_LEVEL || muted) return -1;
        int target = baseLevel + Math.max(0, boost);
        // Never below 1, so a boosted write cannot mute the stream.
        return Math.max(1, Math.min(maxLevel, target));
    }

    /**
     * Records an observed level. A level other than the last one is the rider's: the base
     * becomes that level minus the current boost. Returns whether anything changed.
     */
    public boolean update(int level, int boost) {
        // A level equal to the last one written is taken as our own write; a rider change to that
        // same level goes unseen.
        if (level == currentLevel) return false;
        // Example: a stream at 9 with a boost of 2 gives base 7. A level below the boost gives a
        // negative base, which boostedTarget lifts to 1.
        baseLevel = level - Math.max(0, boost);
        currentLevel = level;
        muted = level <= 0;
        return true;
    }

    /** Record a level WE wrote, so it is never mistaken for one the rider did. */
    public void setCurrentLevel(int level) {
        currentLevel = level;
    }
}
