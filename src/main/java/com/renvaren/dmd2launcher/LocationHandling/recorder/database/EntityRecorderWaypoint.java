package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A waypoint saved while recording, with its title, description and map symbol. */
@Entity(tableName = "waypoints")
public class EntityRecorderWaypoint {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private String title;
    private String description;
    private String symbol;
    private double latitude;
    private double longitude;
    private double altitude;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getSymbol() { return symbol; }

    public void setSymbol(String symbol) { this.symbol = symbol; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getAltitude() { return altitude; }

    public void setAltitude(double altitude) { this.altitude = altitude; }
}
