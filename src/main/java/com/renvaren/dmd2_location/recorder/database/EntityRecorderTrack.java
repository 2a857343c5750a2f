package com.renvaren.dmd2_location.recorder.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A track of a recording; date is when it was started, so tracks list in that order. */
@Entity(tableName = "tracks")
public class EntityRecorderTrack {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String title;
    private String description;
    private String color;
    private long date = System.currentTimeMillis();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
}
