/*
 * Declares the Room queries for the ignored_dtc table, which pairs an error name with an ignore
 * flag; DaoIgnoredDTC_Impl carries out the same SQL.
 */
package com.renvaren.dmd2launcher.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoIgnoredDTC {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(EntityIgnoredDTC ignoredDTC);

    @Query("SELECT * FROM ignored_dtc")
    List<EntityIgnoredDTC> getAllErrors();

    @Query("SELECT * FROM ignored_dtc WHERE ignore_dtc = 1")
    List<EntityIgnoredDTC> getIgnoredErrors();

    /**
     * Returns a list, empty when no row has that name, rather than a single entity.
     */
    @Query("SELECT * FROM ignored_dtc WHERE error_name = :errorName")
    List<EntityIgnoredDTC> getIgnoredErrorByName(String errorName);

    @Query("UPDATE ignored_dtc SET ignore_dtc=:ignoreDTC WHERE error_name = :errorName")
    void updateErrorByName(String errorName, boolean ignoreDTC);


    @Query("DELETE FROM ignored_dtc")
    void deleteAll();

}
