package com.renvaren.dmdplayground.map.gpx;

/**
 * A run of route samples with one set of OSM surface tags: the sample range, the surface,
 * highway, tracktype and extra (smoothness) tags, whether it rides as paved, how many samples were
 * merged into it, and whether it is a special way (unknown surface, always treated as paved).
 */
public class RouteSegment {
    public final int startIndex;
    public final int endIndex;
    public final String surface;
    public final String highway;
    public final String tracktype;
    public final String extraTag;
    public final boolean paved;
    public final int count;
    public final boolean special;

    public RouteSegment(int startIndex, int endIndex, String surface, String highway, String tracktype,
                        String extraTag, boolean paved, int count, boolean special) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.surface = surface;
        this.highway = highway;
        this.tracktype = tracktype;
        this.extraTag = extraTag;
        this.paved = paved;
        this.count = count;
        this.special = special;
    }
}
