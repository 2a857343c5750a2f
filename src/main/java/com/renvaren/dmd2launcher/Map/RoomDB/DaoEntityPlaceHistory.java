/*
 * Declares insert-or-replace, list-all and delete-by-id access to the place_search_history table;
 * inserting an entity whose id matches an existing row replaces that row.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntityPlaceHistory {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityPlaceHistory place);

    @Query("SELECT * FROM place_search_history")
    List<EntityPlaceHistory> getAllPlaceHistory();

    @Query("DELETE FROM place_search_history WHERE id = :id")
    void deleteById(long id);


}
