/*
 * Room DAO for the tracks table. insert returns the new row id, three single-column updates target
 * one track by id, and the reads list tracks by date or fetch one by id.
 */
package com.renvaren.dmd2_location.recorder.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoRecorderTracks {

    @Insert
    long insert(EntityRecorderTrack tracks);

    @Query("UPDATE tracks SET description= :description WHERE id = :id")
    void updateDescription(String description, long id);

    @Query("UPDATE tracks SET title= :title WHERE id = :id")
    void updateTitle(String title, long id);

    @Query("UPDATE tracks SET color= :color WHERE id = :id")
    void updateColor(String color, long id);

    @Query("DELETE FROM tracks")
    void deleteAll();

    @Query("DELETE FROM tracks WHERE id = :id")
    void deleteById(long id);

    @Query("SELECT * FROM tracks order by date asc")
    List<EntityRecorderTrack> getAllTracks();

    /**
     * Returns null when no track has that id; GpxRecorderToFile relies on this for its default
     * headers.
     */
    @Query("SELECT * FROM tracks WHERE id = :id LIMIT 1")
    EntityRecorderTrack getTrackById(long id);

}
