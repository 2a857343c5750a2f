package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoRecorderTracks {
    @Insert
    long insert(EntityRecorderTrack track);

    @Query("UPDATE tracks SET title = :title WHERE id = :id")
    void updateTitle(String title, long id);

    @Query("UPDATE tracks SET description = :description WHERE id = :id")
    void updateDescription(String description, long id);

    @Query("UPDATE tracks SET color = :color WHERE id = :id")
    void updateColor(String color, long id);

    @Query("DELETE FROM tracks")
    void deleteAll();

    @Query("SELECT * FROM tracks order by id asc")
    List<EntityRecorderTrack> getAllTracks();

    @Query("SELECT * FROM tracks WHERE id = :id LIMIT 1")
    EntityRecorderTrack getTrackById(long id);
}
