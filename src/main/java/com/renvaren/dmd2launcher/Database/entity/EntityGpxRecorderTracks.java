/*
 * Room entity for the gpx_data table, describing a recorded track as a whole rather than its
 * points: a title, a description, a colour string, a distance, a start stamp and four bounding
 * values. Every column except id is a private field reached through a getter and setter pair.
 * Nothing here computes the distance or the bounds, so each holds whatever the caller last set,
 * and Java defaults give 0 or null until then.
 */
package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "gpx_data")
public class EntityGpxRecorderTracks {

    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    @ColumnInfo(name = "name")
    private String Title;
    public String getTitle() {return Title;}
    public void setTitle(String Title) {this.Title = Title;}

    @ColumnInfo(name = "description")
    private String Description;
    public String getDescription() {return Description;}
    public void setDescription(String Description) {this.Description = Description;}

    @ColumnInfo(name = "color")
    private String Color;
    public String getColor() {return Color;}
    public void setColor(String Color) {this.Color = Color;}

    /**
     * The distance is stored exactly as given, with no unit conversion.
     */
    @ColumnInfo(name = "distance")
    private double Distance;
    public double getDistance() {return Distance;}
    public void setDistance(double Distance) {this.Distance = Distance;}

    @ColumnInfo(name = "start")
    private long StartStamp;
    public long getStartStamp() {return StartStamp;}
    public void setStartStamp(long StartStamp) {this.StartStamp = StartStamp;}

    /**
     * The field is spelled MostEst but the column is MostEast; Room maps by the annotation, so SQL
     * must use MostEast while Java uses getMostEst and setMostEst.
     */
    @ColumnInfo(name = "MostEast")
    private double MostEst;
    public double getMostEst() {return MostEst;}
    public void setMostEst(double MostEst) {this.MostEst = MostEst;}

    @ColumnInfo(name = "MostWest")
    private double MostWest;
    public double getMostWest() {return MostWest;}
    public void setMostWest(double MostWest) {this.MostWest = MostWest;}

    @ColumnInfo(name = "MostNorth")
    private double MostNorth;
    public double getMostNorth() {return MostNorth;}
    public void setMostNorth(double MostNorth) {this.MostNorth = MostNorth;}

    @ColumnInfo(name = "MostSouth")
    private double MostSouth;
    public double getMostSouth() {return MostSouth;}
    public void setMostSouth(double MostSouth) {this.MostSouth = MostSouth;}
}
