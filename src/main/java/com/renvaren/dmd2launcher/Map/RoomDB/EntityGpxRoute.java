package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Stored display state of one route of a loaded GPX file. */
@Entity(tableName = "loaded_gpx_route")
public class EntityGpxRoute {

    @PrimaryKey
    @NonNull
    private String pathid;

    private String path;
    private int id;
    private boolean show;
    private String title;
    private String description;
    private String comment;
    private String color;
    private String profile;
    private int sortorder;
    private boolean IsInverted;

    public EntityGpxRoute(@NonNull String pathid) {
        this.pathid = pathid;
    }

    public String getPathid() {
        return pathid;
    }

    public void setPathid(String pathid) {
        this.pathid = pathid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public int getSortorder() {
        return sortorder;
    }

    public void setSortorder(int sortorder) {
        this.sortorder = sortorder;
    }

    public boolean getIsInverted() {
        return IsInverted;
    }

    public void setIsInverted(boolean IsInverted) {
        this.IsInverted = IsInverted;
    }
}
