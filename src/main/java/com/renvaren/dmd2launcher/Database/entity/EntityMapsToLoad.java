/*
 * Room entity for maps_to_load, one row per map file with a load flag. The filename is fixed by
 * the constructor, and the flag starts false until setLoadState changes it.
 */
package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "maps_to_load")
public class EntityMapsToLoad {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    public EntityMapsToLoad(String filename) {
        this.filename = filename;
    }

    /**
     * The field is named filename, but it is stored in the column named path.
     */
    @ColumnInfo(name = "path")
    private final String filename;
    public String getFilename() {return filename;}

    @ColumnInfo(name = "state")
    private boolean LoadState;
    public boolean getLoadState() {return LoadState;}
    public void setLoadState(boolean val) {LoadState=val;}
}
