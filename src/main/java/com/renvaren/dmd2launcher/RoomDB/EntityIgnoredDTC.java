/*
 * Room entity for ignored_dtc_table, with one row per error name and a flag saying whether that
 * error is ignored; the flag starts false.
 */
package com.renvaren.dmd2launcher.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "ignored_dtc_table")
public class EntityIgnoredDTC {

    /**
     * Primary key; it is final, so it cannot change once the entity is built.
     */
    @PrimaryKey
    @NonNull
    private final String errorName;
    private boolean ignoreDTC;

    public EntityIgnoredDTC(@NonNull String errorName) {
        this.errorName = errorName;
    }

    @NonNull
    public String getErrorName() {
        return errorName;
    }

    public boolean getIgnoreDTC() {
        return ignoreDTC;
    }

    public void setIgnoreDTC(boolean ignoreDTC) {
        this.ignoreDTC = ignoreDTC;
    }
}
