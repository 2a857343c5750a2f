/*
 * Packs the five arguments of SuggestionLoader.deliver into a Runnable so that call can be handed
 * off and run later. Each field is set once in the constructor, and run passes all of them through
 * unchanged, including the raw Consumer and List.
 */
package com.renvaren.dmdplayground.osm;

import java.util.List;
import java.util.function.Consumer;

/**
 * Runs the loader's delivery step with the captured arguments.
 */
public final class TrackSearchTask implements Runnable {
    public final SuggestionLoader owner;
    public final boolean autoContribute;
    public final WayIndex prerequisites;
    public final Consumer callback;
    public final List offRoadPoints;

    public TrackSearchTask(SuggestionLoader owner, boolean autoContribute, WayIndex prerequisites,
                           Consumer callback, List offRoadPoints) {
        this.owner = owner;
        this.autoContribute = autoContribute;
        this.prerequisites = prerequisites;
        this.callback = callback;
        this.offRoadPoints = offRoadPoints;
    }

    @Override
    public final void run() {
        SuggestionLoader.deliver(owner, autoContribute, prerequisites, callback, offRoadPoints);
    }
}
