package com.renvaren.dmdplayground.map.gpx;

/**
 * Surface-tagged point range of a track.
 * <p>
 * {@code isPaved} is the "what class does this colour as?" answer:
 * {@code false} = UNPAVED, {@code true} = PAVED (incl. unknown).
 * </p>
 */
public class SurfaceSegment {
    public final int startIdx;
    public final int endIdx;
    /** Fused OSM surface tag — see {@link SurfaceRules}. */
    public final String surface;
    /** Fused OSM highway tag. */
    public final String highway;
    /** Fused OSM tracktype tag (e.g. grade5). */
    public final String tracktype;
    public final String smoothness;
    /** True = paved or unknown; false = unpaved. */
    public final boolean isPaved;
    /** True when no surface data covers this segment. */
    public final boolean unknown;
    /** Sample count merged into this segment. */
    public final int sampleCount;

    public SurfaceSegment(int startIdx, int endIdx, String surface, String highway,
                          String tracktype, String smoothness, boolean isPaved,
                          int sampleCount) {
        // Segments built this way are never unknown.
        this(startIdx, endIdx, surface, highway, tracktype, smoothness, isPaved,
                sampleCount, false);
    }

    public SurfaceSegment(int startIdx, int endIdx, String surface, String highway,
                          String tracktype, String smoothness, boolean isPaved,
                          int sampleCount, boolean unknown) {
        this.startIdx = startIdx;
        this.endIdx = endIdx;
        this.surface = surface;
        this.highway = highway;
        this.tracktype = tracktype;
        this.smoothness = smoothness;
        // Unknown forces isPaved true, so unknown colours as paved; only the unknown flag tells
        // them apart.
        this.isPaved = unknown || isPaved;
        this.sampleCount = sampleCount;
        this.unknown = unknown;
    }

    /** True iff this segment colours as UNPAVED (i.e. known and !isPaved). */
    public boolean isUnpavedKnown() {
        // Both flags are checked because isPaved alone cannot separate paved from unknown.
        return !unknown && !isPaved;
    }
}
