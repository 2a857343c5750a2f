package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A track of the recording: the points added after it was started belong to it. */
@Entity(tableName = "tracks")
public class EntityRecorderTrack {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private String title;
    private String description;
    private String color;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }
}
