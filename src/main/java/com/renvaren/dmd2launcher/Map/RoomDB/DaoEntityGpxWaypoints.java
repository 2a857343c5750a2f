package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntityGpxWaypoints {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityGpxWaypoint entity);

    @Query("SELECT * FROM loaded_gpx_waypoint WHERE path = :path ORDER BY sortorder")
    List<EntityGpxWaypoint> getAllForPath(String path);

    @Query("DELETE FROM loaded_gpx_waypoint WHERE path = :path")
    void deleteByPath(String path);

    @Query("UPDATE loaded_gpx_waypoint SET show = :show WHERE pathid = :pathid")
    void updateShow(String pathid, boolean show);

    @Query("UPDATE loaded_gpx_waypoint SET title = :title WHERE pathid = :pathid")
    void updateTitle(String pathid, String title);

    @Query("UPDATE loaded_gpx_waypoint SET description = :description WHERE pathid = :pathid")
    void updateDescription(String pathid, String description);

    @Query("UPDATE loaded_gpx_waypoint SET sortorder = :sortorder WHERE pathid = :pathid")
    void updateSortorder(String pathid, int sortorder);

    @Query("DELETE FROM loaded_gpx_waypoint WHERE id = :id")
    void deleteById(int id);
}
