/*
 * Holds one inclusive range of track point indices, startIdx to endIdx, along with the road tags
 * and paved flag that apply to every point in that range.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.DataTypes;

public class SurfaceSegment {
    public final int startIdx;
    public final int endIdx;
    public final String surface;
    public final String highway;
    public final String tracktype;
    public final String smoothness;
    public final boolean isPaved;

    public SurfaceSegment(int startIdx, int endIdx, String surface, String highway, String tracktype, String smoothness, boolean isPaved) {
        this.startIdx = startIdx;
        this.endIdx = endIdx;
        this.surface = surface;
        this.highway = highway;
        this.tracktype = tracktype;
        this.smoothness = smoothness;
        this.isPaved = isPaved;
    }
}
