/*
 * Room entity for obd_errors, holding one error string to ignore per row, fixed at construction,
 * with an id generated by Room.
 */
package com.renvaren.dmd2launcher.Database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "obd_errors")
public class EntityObdErrors {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long getId() {return id;}

    public EntityObdErrors(String ErrorToIgnore) {
        this.ErrorToIgnore = ErrorToIgnore;
    }

    /**
     * There is no unique index, so the same error string can be stored in several rows.
     */
    @ColumnInfo(name = "error")
    private final String ErrorToIgnore;
    public String getErrorToIgnore() {return ErrorToIgnore;}
}
