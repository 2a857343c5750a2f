package com.renvaren.dmd2launcher.Map.FilesBrowser.DataClasses;

import com.renvaren.dmd2launcher.Database.entity.EntityLocations;

import org.oscim.layers.marker.MarkerItem;

/** A saved location shown on the legacy map: its marker and the database row behind it. */
public class userLocation {

    private final MarkerItem marker;
    private final EntityLocations dbObject;

    public userLocation(MarkerItem marker, EntityLocations dbObject) {
        this.marker = marker;
        this.dbObject = dbObject;
    }

    public MarkerItem getMarker() {
        return marker;
    }

    public EntityLocations getDBObject() {
        return dbObject;
    }
}
