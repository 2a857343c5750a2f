package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntityGpxRoute {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityGpxRoute entity);

    @Query("SELECT * FROM loaded_gpx_route WHERE path = :path ORDER BY sortorder")
    List<EntityGpxRoute> getAllForPath(String path);

    @Query("DELETE FROM loaded_gpx_route WHERE path = :path")
    void deleteByPath(String path);

    @Query("UPDATE loaded_gpx_route SET show = :show WHERE pathid = :pathid")
    void updateShow(String pathid, boolean show);

    @Query("UPDATE loaded_gpx_route SET title = :title WHERE pathid = :pathid")
    void updateTitle(String pathid, String title);

    @Query("UPDATE loaded_gpx_route SET description = :description WHERE pathid = :pathid")
    void updateDescription(String pathid, String description);

    @Query("UPDATE loaded_gpx_route SET sortorder = :sortorder WHERE pathid = :pathid")
    void updateSortorder(String pathid, int sortorder);

    @Query("UPDATE loaded_gpx_route SET color = :color WHERE pathid = :pathid")
    void updateColor(String pathid, String color);

    @Query("UPDATE loaded_gpx_route SET IsInverted = :inverted WHERE pathid = :pathid")
    void updateInverted(String pathid, boolean inverted);
}
