package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoRecorderWaypoint {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(EntityRecorderWaypoint waypoint);

    @Query("UPDATE waypoints SET title = :title WHERE id = :id")
    void updateTitle(String title, long id);

    @Query("UPDATE waypoints SET description = :description WHERE id = :id")
    void updateDescription(String description, long id);

    @Query("UPDATE waypoints SET symbol = :symbol WHERE id = :id")
    void updateSymbol(String symbol, long id);

    @Query("DELETE FROM waypoints WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM waypoints")
    void deleteAll();

    @Query("SELECT * FROM waypoints")
    List<EntityRecorderWaypoint> getAllWaypoints();
}
