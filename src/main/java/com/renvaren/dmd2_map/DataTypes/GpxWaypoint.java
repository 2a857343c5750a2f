/*
 * Immutable holder for one map waypoint: title, icon, description, location and the
 * GpxFile.gpxType it was loaded as, plus premium, url and button-label values that are set once in
 * the constructor.
 */
package com.renvaren.dmd2_map.DataTypes;

import org.oscim.core.GeoPoint;

public class GpxWaypoint
{
    private final String title;
    private final String description;
    private final GeoPoint location;
    private final String icon;
    private final boolean premium;
    private final String url;
    private final String buttonLabel;
    private final GpxFile.gpxType type;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public String getIcon() {
        return icon;
    }

    public GpxFile.gpxType getType() {
        return type;
    }

    /**
     * The parameter order differs from the field order: icon comes before description, and
     * location and type come last.
     */
    public GpxWaypoint(String title, String icon, String description, boolean premium, String url, String buttonLabel, GeoPoint location, GpxFile.gpxType type)
    {
        this.title=title;
        this.icon=icon;
        this.description=description;
        this.premium=premium;
        this.url=url;
        this.buttonLabel=buttonLabel;
        this.location=location;
        this.type=type;
    }
}
