package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A waypoint the legacy GPX recorder stored.
 */
@Entity(tableName = "dmd2_gpx_recorder_waypoints")
public class EntityGpxRecorderWaypoints {

    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    @ColumnInfo(name = "title")
    private String Title;
    public String getTitle() {return Title;}
    public void setTitle(String Title) {this.Title = Title;}

    @ColumnInfo(name = "description")
    private String Description;
    public String getDescription() {return Description;}
    public void setDescription(String Description) {this.Description = Description;}

    @ColumnInfo(name = "symbol")
    private String Symbol;
    public String getSymbol() {return Symbol;}
    public void setSymbol(String Symbol) {this.Symbol = Symbol;}

    @ColumnInfo(name = "latitude")
    private double Latitude;
    public double getLatitude() {return Latitude;}
    public void setLatitude(double Latitude) {this.Latitude = Latitude;}

    @ColumnInfo(name = "longitude")
    private double Longitude;
    public double getLongitude() {return Longitude;}
    public void setLongitude(double Longitude) {this.Longitude = Longitude;}

    @ColumnInfo(name = "altitude")
    private double Altitude;
    public double getAltitude() {return Altitude;}
    public void setAltitude(double Altitude) {this.Altitude = Altitude;}
}
