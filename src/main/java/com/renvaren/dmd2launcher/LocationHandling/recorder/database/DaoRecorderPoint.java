package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoRecorderPoint {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityRecorderPoint point);

    @Query("DELETE FROM points")
    void deleteAll();

    @Query("SELECT * FROM points order by timestamp asc")
    List<EntityRecorderPoint> getAllPoints();
}
