package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoDownloadedMaps {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityDownloadedMaps map);

    @Query("SELECT * FROM maps")
    List<EntityDownloadedMaps> getAllDownloadedMaps();

    @Query("SELECT * FROM maps WHERE downloading = 0")
    List<EntityDownloadedMaps> getAllDownloadedCompletedMaps();

    @Query("DELETE FROM maps WHERE id = :id")
    void deleteById(String id);

    @Query("UPDATE maps SET date = :date WHERE id = :id")
    void updateDate(String id, String date);

    @Query("UPDATE maps SET downloading = :downloading WHERE id = :id")
    void updateDownloading(String id, boolean downloading);

    @Query("UPDATE maps SET grid = :grid WHERE id = :id")
    void updateGrid(String id, String grid);

    @Query("UPDATE maps SET load = :load WHERE id = :id")
    void updateLoad(String id, boolean load);

    @Query("UPDATE maps SET updateAvailable = :updateAvailable WHERE id = :id")
    void updateUpdate(String id, boolean updateAvailable);

    @Query("UPDATE maps SET updating = :updating WHERE id = :id")
    void updateUpdating(String id, boolean updating);
}
