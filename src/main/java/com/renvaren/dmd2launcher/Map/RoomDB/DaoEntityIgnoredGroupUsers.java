package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntityIgnoredGroupUsers {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EntityIgnoredGroupUsers user);

    @Query("SELECT * FROM ignored_group_users WHERE id = :id")
    List<EntityIgnoredGroupUsers> getUser(String id);

    @Query("UPDATE ignored_group_users SET ignoreUser = :ignoreUser WHERE id = :id")
    void updateIgnore(String id, boolean ignoreUser);
}
