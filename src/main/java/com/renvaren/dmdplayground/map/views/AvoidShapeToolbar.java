package com.renvaren.dmdplayground.map.views;

import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * The avoid-shape toolbar's answer type: the road stretch routed between two taps (AvoidRoadCallback
 * hands it the router's line, or null when none was found). Only this type is called; the toolbar that
 * draws the shapes is no part of this version.
 */
public class AvoidShapeToolbar {

    public interface RoadCallback {
        void onResult(List<GeoPoint> road);
    }
}
