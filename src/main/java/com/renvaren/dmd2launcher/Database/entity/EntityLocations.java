package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A saved location of the legacy map's file browser.
 */
@Entity(tableName = "dmd2_locations")
public class EntityLocations {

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

    @ColumnInfo(name = "latitude")
    private double Latitude;
    public double getLatitude() {return Latitude;}
    public void setLatitude(double Latitude) {this.Latitude = Latitude;}

    @ColumnInfo(name = "longitude")
    private double Longitude;
    public double getLongitude() {return Longitude;}
    public void setLongitude(double Longitude) {this.Longitude = Longitude;}

    @ColumnInfo(name = "icon")
    private String Icon;
    public String getIcon() {return Icon;}
    public void setIcon(String Icon) {this.Icon = Icon;}

    @ColumnInfo(name = "photo")
    private String Photo;
    public String getPhoto() {return Photo;}
    public void setPhoto(String Photo) {this.Photo = Photo;}

    @ColumnInfo(name = "showOnMap")
    private boolean ShowOnMap;
    public boolean getShowOnMap() {return ShowOnMap;}
    public void setShowOnMap(boolean ShowOnMap) {this.ShowOnMap = ShowOnMap;}
}
