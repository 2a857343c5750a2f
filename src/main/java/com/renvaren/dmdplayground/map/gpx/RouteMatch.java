package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * The matched line a route was read with (its track info): the calculated points the match holds.
 * {@link RouteCandidate} is the block a route carries; readers that only need its line see it
 * under this type.
 */
public interface RouteMatch {
    /** True when the match holds a line (at least two points). */
    boolean hasPoints();

    /** The matched line's points. */
    List getPoints();
}
