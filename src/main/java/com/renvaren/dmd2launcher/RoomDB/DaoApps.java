/*
 * Room data access for the apps table. It can read all rows, or only rows with one flag set, and
 * look up a single row by package name. It can also update two flags by package name, insert a
 * row, and delete every row. The boolean flags are stored as INTEGER 1 or 0, so the queries
 * compare them with 1. Table names are case-insensitive in SQLite, so APPS and apps refer to the
 * same table.
 */
package com.renvaren.dmd2launcher.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoApps {
    @Query("SELECT * FROM APPS")
    public List<EntityApps> getAllApps();

    @Query("SELECT * FROM APPS WHERE show_notification = 1")
    List<EntityApps> getEnabledApps();

    @Query("SELECT * FROM APPS WHERE favorite = 1")
    List<EntityApps> getFavoriteApps();

    @Query("SELECT * FROM APPS WHERE show_on_drawer = 1")
    List<EntityApps> getShowOnDrawer();

    /**
     * A package name with no row matches nothing, so the update changes zero rows and raises no
     * error.
     */
    @Query("UPDATE apps SET show_notification = :showNotification WHERE package_name = :packageName")
    void updateNotificationStateByPackageName(String packageName, boolean showNotification);

    @Query("UPDATE apps SET show_on_drawer = :drawer WHERE package_name = :packageName")
    void updateShowOnDrawerStateByPackageName(String packageName, boolean drawer);

    /**
     * ABORT makes inserting an existing package_name fail with a constraint exception rather than
     * replace the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(EntityApps entityApps);

    @Query("DELETE from APPS")
    void deleteAll();

    /**
     * Returns null when no row has this package name. LIMIT 1 caps the result at one row.
     */
    @Query("SELECT * FROM APPS WHERE package_name = :packageName LIMIT 1")
    EntityApps findByPackageName(String packageName);
}
