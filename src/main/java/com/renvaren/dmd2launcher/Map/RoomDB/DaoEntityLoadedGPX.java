package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntityLoadedGPX {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityLoadedGPX loadedGPX);

    @Query("SELECT * FROM loaded_gpx")
    List<EntityLoadedGPX> getAllGPX();

    @Query("DELETE FROM loaded_gpx WHERE path = :path")
    void deleteByPath(String path);

    @Query("UPDATE loaded_gpx SET path=:newPath WHERE path = :oldPath")
    void editPath(String oldPath, String newPath);

    @Query("UPDATE loaded_gpx SET title=:title WHERE path = :path")
    void editTitle(String path, String title);

    @Query("UPDATE loaded_gpx SET show=:show WHERE path = :path")
    void updateLoad(String path, boolean show);

    @Query("UPDATE loaded_gpx SET reverted=:reverted WHERE path = :path")
    void setReverted(String path, boolean reverted);

    @Query("UPDATE loaded_gpx SET trackwpt=:trackwpt WHERE path = :path")
    void setTrackWpt(String path, boolean trackwpt);

    @Query("UPDATE loaded_gpx SET routewpt=:routewpt WHERE path = :path")
    void setRouteWpt(String path, boolean routewpt);

    @Query("UPDATE loaded_gpx SET sortorder=:sortorder WHERE path = :path")
    void updateSortorder(String path, int sortorder);

    @Query("UPDATE loaded_gpx SET pointsToLine=:pointsToLine WHERE path = :path")
    void updatePointsToLine(String path, boolean pointsToLine);

    @Query("DELETE FROM loaded_gpx")
    void deleteAll();
}
