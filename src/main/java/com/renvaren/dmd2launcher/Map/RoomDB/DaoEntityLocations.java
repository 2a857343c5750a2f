/*
 * Declares the queries on the locations table, which holds local places along with their server
 * sync state. Rows are soft-deleted through sync_isDeleted, so most reads filter on sync_isDeleted
 * = 0, while the sync queries still see deleted rows until purgeDeletedSynced removes them. The
 * single-column update methods each change one field of the row with the given id.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntityLocations {

    /**
     * Returns the rowid of the inserted row; with REPLACE, a location whose id already exists is
     * deleted and reinserted with all the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(EntityLocations location);

    @Query("SELECT * FROM locations WHERE sync_isDeleted = 0")
    List<EntityLocations> getAllLocationsNotDeleted();

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM locations WHERE id = :locationId")
    EntityLocations getById(long locationId);

    /**
     * LIMIT 1 returns one row even if several share a server_id; without an ORDER BY, which one is
     * not defined.
     */
    @Query("SELECT * FROM locations WHERE server_id = :serverId LIMIT 1")
    EntityLocations getByServerId(String serverId);

    /**
     * Favorites whose favorite_server_id is still NULL are left out, as are soft-deleted rows.
     */
    @Query("SELECT * FROM locations WHERE isFavorite = 1 AND sync_isDeleted = 0 AND favorite_server_id IS NOT NULL")
    List<EntityLocations> getAllFavoriteLocations();

    @Query("SELECT * FROM locations WHERE favorite_server_id = :favoriteServerId LIMIT 1")
    EntityLocations getByFavoriteOriginalId(String favoriteServerId);

    /**
     * The three favorite columns are written together; passing false with null ids leaves no
     * favorite_server_id for getAllFavoriteLocations to match.
     */
    @Query("UPDATE locations SET isFavorite = :favorite, favorite_server_id = :favoriteServerId, favorite_local_id = :favoriteLocalId WHERE id = :locationId")
    void updateFavoriteStatus(long locationId, boolean favorite, String favoriteServerId, String favoriteLocalId);

    /**
     * Returns the same rows as getAllLocationsNotDeleted, but with the newest updated_at first.
     */
    @Query("SELECT * FROM locations WHERE sync_isDeleted = 0 ORDER BY updated_at DESC")
    List<EntityLocations> getAllLocations();

    /**
     * Also returns rows never uploaded (server_id NULL) even when sync_dirty is 0, and does not
     * filter on sync_isDeleted, so pending deletions are included.
     */
    @Query("SELECT * FROM locations WHERE sync_dirty = 1 OR server_id IS NULL ORDER BY title ASC")
    List<EntityLocations> getDirtyLocations();

    @Query("SELECT * FROM locations WHERE server_id IS NULL")
    List<EntityLocations> getLocalOnlyLocations();

    /**
     * Rows deleted locally that have a server counterpart, i.e. deletions still to be sent.
     */
    @Query("SELECT * FROM locations WHERE server_id IS NOT NULL AND sync_isDeleted = 1")
    List<EntityLocations> getDeletedSyncedLocations();

    /**
     * Keeps a soft-deleted row while sync_updatedAt is greater than sync_lastSyncedAt, so only
     * deletions already covered by a sync are removed.
     */
    @Query("DELETE FROM locations WHERE sync_isDeleted = 1 AND sync_lastSyncedAt >= sync_updatedAt")
    void purgeDeletedSynced();

    /**
     * Clears sync_dirty, sync_isDeleted and sync_hasConflict in one step, so calling it on a
     * soft-deleted row makes that row visible to the filtered reads again.
     */
    @Query("UPDATE locations SET server_id = :serverId, sync_remoteUpdatedAt = :remoteUpdatedAt, sync_lastSyncedAt = :syncedAt, sync_dirty = 0, sync_isDeleted = 0, sync_hasConflict = 0 WHERE id = :locationId")
    void markSynced(long locationId, String serverId, long remoteUpdatedAt, long syncedAt);

    @Query("UPDATE locations SET server_id = :serverId WHERE id = :locationId")
    void updateServerId(long locationId, String serverId);

    /**
     * isDeleted is a long written straight into sync_isDeleted, while the reads test that column
     * for exactly 0 or 1.
     */
    @Query("UPDATE locations SET sync_dirty = :dirty, sync_updatedAt = :updatedAt, sync_isDeleted = :isDeleted WHERE id = :locationId")
    void markDirty(long locationId, boolean dirty, String updatedAt, long isDeleted);

    @Query("UPDATE locations SET sync_hasConflict = :hasConflict WHERE id = :locationId")
    void setConflict(long locationId, boolean hasConflict);

    // Métodos específicos para actualizar cada atributo
    @Query("UPDATE locations SET title = :title WHERE id = :locationId")
    void updateTitle(long locationId, String title);

    @Query("UPDATE locations SET description = :description WHERE id = :locationId")
    void updateDescription(long locationId, String description);

    @Query("UPDATE locations SET symbol = :symbol WHERE id = :locationId")
    void updateSymbol(long locationId, String symbol);

    @Query("UPDATE locations SET mainCategory = :mainCategory WHERE id = :locationId")
    void updateMainCategory(long locationId, String mainCategory);

    @Query("UPDATE locations SET category = :category WHERE id = :locationId")
    void updateCategory(long locationId, String category);

    @Query("UPDATE locations SET ground = :ground WHERE id = :locationId")
    void updateGround(long locationId, String ground);

    @Query("UPDATE locations SET vehicles = :vehicles WHERE id = :locationId")
    void updateVehicles(long locationId, String vehicles);

    @Query("UPDATE locations SET tags = :tags WHERE id = :locationId")
    void updateTags(long locationId, String tags);

    @Query("UPDATE locations SET phone = :phone WHERE id = :locationId")
    void updatePhone(long locationId, String phone);

    @Query("UPDATE locations SET showOnMap = :showOnMap WHERE id = :locationId")
    void updateShowOnMap(long locationId, boolean showOnMap);

    /**
     * Hard-deletes every row, including unsynced and dirty ones, and leaves no soft-delete marker
     * for sync.
     */
    @Query("DELETE FROM locations")
    void deleteAll();

    @Query("DELETE FROM locations WHERE isFavorite = 1")
    void deleteAllFavorites();

    /**
     * Removes the row outright instead of setting sync_isDeleted, so getDeletedSyncedLocations
     * never sees it.
     */
    @Query("DELETE FROM locations WHERE id = :locationId")
    void deleteById(long locationId);

    // Metodo para actualizar el campo showLineOnMap
    @Query("UPDATE locations SET showLineOnMap = :showLineOnMap WHERE id = :locationId")
    void updateShowLineOnMap(long locationId, boolean showLineOnMap);

    // Metodo para obtener ubicaciones con lineas habilitadas
    @Query("SELECT * FROM locations WHERE showLineOnMap = 1 AND sync_isDeleted = 0 ORDER BY createdAt ASC")
    List<EntityLocations> getAllLocationsWithLinesOn();
}
