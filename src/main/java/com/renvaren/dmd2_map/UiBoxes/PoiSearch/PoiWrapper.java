/*
 * Bundles a mapsforge PointOfInterest with a distance and a language string for PoiListAdapter
 * rows. The adapter formats the distance as meters and shows a distance of exactly 0.0 as "No
 * Loc".
 */
package com.renvaren.dmd2_map.UiBoxes.PoiSearch;

import org.mapsforge.poi.storage.PointOfInterest;

public class PoiWrapper {

    private final PointOfInterest poi;
    private final double distance;
    private final String language;


    public org.mapsforge.poi.storage.PointOfInterest getPointOfInterest() {
        return poi;
    }

    public double getDistance() {
        return distance;
    }

    public String getLanguage() {
        return language;
    }

    public PoiWrapper(PointOfInterest poi, double distance, String language) {
        this.poi = poi;
        this.distance = distance;
        this.language = language;
    }
}
