package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntityGpxTracks {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityGpxTrack entity);

    @Query("SELECT * FROM loaded_gpx_track WHERE path = :path ORDER BY sortorder")
    List<EntityGpxTrack> getAllForPath(String path);

    @Query("DELETE FROM loaded_gpx_track WHERE path = :path")
    void deleteByPath(String path);

    @Query("UPDATE loaded_gpx_track SET show = :show WHERE pathid = :pathid")
    void updateShow(String pathid, boolean show);

    @Query("UPDATE loaded_gpx_track SET title = :title WHERE pathid = :pathid")
    void updateTitle(String pathid, String title);

    @Query("UPDATE loaded_gpx_track SET description = :description WHERE pathid = :pathid")
    void updateDescription(String pathid, String description);

    @Query("UPDATE loaded_gpx_track SET sortorder = :sortorder WHERE pathid = :pathid")
    void updateSortorder(String pathid, int sortorder);

    @Query("UPDATE loaded_gpx_track SET color = :color WHERE pathid = :pathid")
    void updateColor(String pathid, String color);

    @Query("UPDATE loaded_gpx_track SET IsInverted = :inverted WHERE pathid = :pathid")
    void updateInverted(String pathid, boolean inverted);
}
