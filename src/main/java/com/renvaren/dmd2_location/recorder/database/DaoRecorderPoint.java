/*
 * Room DAO for the points table. Inserts replace rows on conflict, deletes clear all rows or one
 * id, and reads return every point ordered by ascending timestamp.
 */
package com.renvaren.dmd2_location.recorder.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoRecorderPoint {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityRecorderPoint points);

    @Query("DELETE FROM points")
    void deleteAll();

    @Query("DELETE FROM points WHERE id = :id")
    void deleteById(long id);

    @Query("SELECT * FROM points order by timestamp asc")
    List<EntityRecorderPoint> getAllPoints();
}
