/*
 * Declares the Room operations for the roadbook table: an insert that overwrites on key conflict,
 * reading all rows, deleting by roadbook_name, and clearing the table.
 */
package com.renvaren.dmd2launcher.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoRoadbook {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityRoadbook roadbook);

    @Query("SELECT * FROM roadbook")
    List<EntityRoadbook> getAllRoadbooks();

    @Query("DELETE FROM roadbook WHERE roadbook_name=:roadbookName")
    void deleteByName(String roadbookName);

    @Query("DELETE FROM roadbook")
    void deleteAll();

}
