/*
 * Pairs a mapsforge PointOfInterest with a precomputed distance and the language used to pick its
 * name, all fixed at construction.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI;

import org.mapsforge.poi.storage.PointOfInterest;

public class PoiWrapper {
    private final PointOfInterest poi;
    /**
     * PoiListAdapter shows "No Loc" when this is 0 and otherwise passes it to the converter as
     * meters.
     */
    private final double distance;
    private final String language;

    public PointOfInterest getPointOfInterest(){
        return poi;
    }
    public double getDistance(){
        return distance;
    }
    public String getLanguage(){
        return language;
    }

    public PoiWrapper(PointOfInterest pointOfInterest, double dist, String lan) {
        poi = pointOfInterest;
        distance=dist;
        language=lan;
    }


}
