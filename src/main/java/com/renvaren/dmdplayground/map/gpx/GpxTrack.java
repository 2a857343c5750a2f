package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * A track: a name plus a list of segments, each a list of points, together
 * with per-track settings (render style, lock, visibility, pin/highlight).
 */
public class GpxTrack {

    public final String name;
    /**
     * Elements are treated as Lists of points. countPoints needs every element to be non-null.
     */
    public final List segments;
    public String creator;

    public RouteCandidate style;
    public boolean visible = true;
    public String title = null;
    public boolean highlighted = false;
    public boolean locked = false;
    public String description = null;
    public String url = null;
    public boolean closed = false;
    public int[] ranges = null;
    public String label = null;
    public boolean pinned = false;
    // Per-segment colours of each point pair (a live trail's slope/speed ramp) and whether the
    // line keeps its own colour only; set at run time, not persisted.
    public transient List<int[]> pairColors = null;
    public transient boolean ownColorOnly = false;

    // Derived item list and whether it has been built; set by callers, not persisted.
    public transient List cachedItems = null;
    public transient boolean loaded = false;

    // Last total distance (km) computed by getTotalDistance() and the point
    // count it was computed for.
    public transient volatile double cachedDistance = -1;
    /**
     * -1 means nothing has been computed yet. The guard then fails and the distance is computed.
     */
    public transient volatile int cachedPointCount = -1;

    public GpxTrack(String name, List segments) {
        this(name, segments, null);
    }

    public GpxTrack(String name, List segments, String creator) {
        this.name = name;
        // A null list is replaced by an empty one, so the loops below never see a null list.
        this.segments = segments != null ? segments : new ArrayList<>();
        this.creator = creator;
    }

    public void setTrackRender(RouteCandidate candidate) {this.style = candidate;}
    public List<int[]> getPairColors() { return pairColors; }
    public void setPairColors(List<int[]> pairColors) { this.pairColors = pairColors; }
    public boolean isOwnColorOnly() { return ownColorOnly; }
    public void setOwnColorOnly(boolean ownColorOnly) { this.ownColorOnly = ownColorOnly; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
    public void setTitle(String title) { this.title = title; }

    public void setVisible(boolean visible) {this.visible = visible;}
    public int[] getRanges(){return ranges;}
    public String getLabel() {return this.label;}
    public String getCreator() {return this.creator;}
    public String getUrl() {return this.url;}
    public String getDescription() {return this.description;}
    public String getName() {return this.name;}
    public List getCachedItems() { return cachedItems; }
    public RouteCandidate getStyle() { return style; }
    public List<List<GpxPoint>> getSegments() { return segments; }

    /** Total point count across all segments. */
    public int countPoints() {
        int total = 0;
        // Unchecked cast of the raw list. A non-List element throws ClassCastException here.
        for (List seg : (List<List>) segments) total += seg.size();
        return total;
    }

    public String getTitle() { return this.title; }
    public boolean isClosed() { return this.closed; }
    public boolean isLoaded() { return loaded; }
    public boolean isLocked() { return this.locked; }
    public boolean isHighlighted() { return this.highlighted; }
    public boolean isPinned() { return this.pinned; }
    public boolean isVisible() {return this.visible;}

    /**
     * Total distance across all segments, in kilometres: the sum of each
     * segment's own length (via ResourceMath.trackLength), without joining
     * the end of one segment to the start of the next.
     */
    public double getTotalDistance() {
        int currentPointCount = 0;
        for (List seg : (List<List>) segments) {
            if (seg != null) currentPointCount += seg.size();
        }

        // Each volatile field is read once, so the check and the returned value use the same
        // reads. Any change of the count forces a recompute. Edits that keep the count, such as
        // moving points, reuse the old sum.
        double cached = cachedDistance;
        int cachedCount = cachedPointCount;
        // Reuse the cached sum while the point count is the count it was computed for.
        if (cached >= 0 && cachedCount > 0 && currentPointCount == cachedCount) {
            return cached;
        }

        double totalMetres = 0;
        for (List seg : (List<List>) segments) {
            totalMetres += ResourceMath.trackLength(seg);
        }
        // ResourceMath.trackLength results are summed in metres and stored in kilometres.
        cachedDistance = totalMetres / 1000.0;
        cachedPointCount = currentPointCount;
        return cachedDistance;
    }

    public void setRanges(int[] ranges) {
        // An empty array is stored as null, so getRanges returns null both when ranges were never
        // set and when they were set empty.
        this.ranges = (ranges == null || ranges.length <= 0) ? null : ranges;
    }

    /**
     * An empty label is stored as null, the same as no label.
     */
    public void setLabel(String label) {this.label = (label == null || label.isEmpty()) ? null : label;}
    public void setClosed(boolean closed) {this.closed = closed;}
    public void setCreator(String creator) {this.creator = creator;}
    public void setUrl(String url) {this.url = url;}
    public void setDescription(String description) {this.description = description;}
    public void setLoaded(boolean loaded) {this.loaded = loaded;}
    public void setCachedItems(List items) {this.cachedItems = items;}
}
