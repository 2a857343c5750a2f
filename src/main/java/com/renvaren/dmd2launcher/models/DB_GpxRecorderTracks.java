/*
 * LitePalSupport record for a recorded track: title, description, colour, distance, a start stamp
 * and four edge coordinates giving the track's extent. The edges can be set one at a time or all
 * together through setBoundingBox, and getBoundingBox turns them into an org.oscim BoundingBox.
 */
package com.renvaren.dmd2launcher.models;

import com.renvaren.dmd2_utils.litepal.crud.LitePalSupport;

import org.oscim.core.BoundingBox;

public class DB_GpxRecorderTracks extends LitePalSupport {

    private long id;
    private String Title;
    private String Description;
    private String Color;
    private double Distance;
    private long StartStamp;
    private double Est;
    private double West;
    private double North;
    private double South;

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return Title;
    }
    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getDescription() {
        return Description;
    }
    public void setDescription(String Description) {
        this.Description = Description;
    }

    public String getColor() {
        return Color;
    }
    public void setColor(String Color) {
        this.Color = Color;
    }


    public double getDistance() {
        return Distance;
    }
    public void setDistance(double Distance) {
        this.Distance = Distance;
    }

    public long getStartStamp() {
        return StartStamp;
    }
    public void setStartStamp(long StartStamp) {
        this.StartStamp = StartStamp;
    }

    /**
     * The four Most accessors read and write the same fields that setBoundingBox fills.
     */
    public double getMostEst() {
        return Est;
    }
    public void setMostEst(double Est) {
        this.Est = Est;
    }

    public double getMostWest() {
        return West;
    }
    public void setMostWest(double West) {
        this.West = West;
    }

    public double getMostNorth() {
        return North;
    }
    public void setMostNorth(double North) {
        this.North = North;
    }

    public double getMostSouth() {
        return South;
    }
    public void setMostSouth(double South) {
        this.South = South;
    }


    /**
     * The parameter order is Est, West, North, South, which differs from the order getBoundingBox
     * passes on.
     */
    public void setBoundingBox(double Est,double West,double North,double South)
    {
        this.Est = Est;
        this.West = West;
        this.North = North;
        this.South = South;
    }


    /**
     * BoundingBox takes minimum latitude, minimum longitude, maximum latitude and maximum
     * longitude, hence South, West, North, Est; for example South 45.0, West 7.0, North 46.0, Est
     * 8.0 gives a box from 45,7 to 46,8.
     */
    public BoundingBox getBoundingBox()
    {
        return new BoundingBox(South,West,North,Est);
    }

}
