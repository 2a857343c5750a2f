package com.renvaren.dmd2_downloader.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One queued download, keyed by its URL. progress holds the bytes written so far.
 */
@Entity(tableName = "file_download")
public class EntityFileDownload {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "url")
    private String url;

    @ColumnInfo(name = "path")
    private String path;

    @ColumnInfo(name = "dependent")
    private String dependent;

    @ColumnInfo(name = "type")
    private String type;

    @ColumnInfo(name = "size")
    private long size;

    @ColumnInfo(name = "progress")
    private long progress;

    public EntityFileDownload(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDependent() {
        return dependent;
    }

    public void setDependent(String dependent) {
        this.dependent = dependent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
