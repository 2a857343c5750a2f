/*
 * Declares the queries on synced_gpx, a local cache of GPX entries known to the server. is_deleted
 * acts as a soft-delete flag that most reads exclude. local_file_path separates downloaded files
 * from those still to fetch, and is_loaded marks what is on the map. Rows are addressed by local
 * id, server_id or owner_id.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DaoEntitySyncedGPX {

    /**
     * Returns the new rowid; an entity whose id already exists replaces the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(EntitySyncedGPX syncedGPX);

    @Query("SELECT * FROM synced_gpx WHERE is_deleted = 0")
    List<EntitySyncedGPX> getAllNotDeleted();

    /**
     * Unlike getAllNotDeleted, this also returns soft-deleted rows.
     */
    @Query("SELECT * FROM synced_gpx")
    List<EntitySyncedGPX> getAll();

    @Query("SELECT * FROM synced_gpx WHERE id = :id")
    EntitySyncedGPX getById(long id);

    @Query("SELECT * FROM synced_gpx WHERE server_id = :serverId LIMIT 1")
    EntitySyncedGPX getByServerId(String serverId);

    @Query("SELECT * FROM synced_gpx WHERE is_loaded = 1 AND is_deleted = 0")
    List<EntitySyncedGPX> getLoadedGpx();

    @Query("SELECT * FROM synced_gpx WHERE owner_id = :ownerId AND is_deleted = 0 ORDER BY title ASC")
    List<EntitySyncedGPX> getByOwner(String ownerId);

    @Query("SELECT * FROM synced_gpx WHERE is_deleted = 0 ORDER BY title ASC")
    List<EntitySyncedGPX> getVisibleGpx();

    // GPX that has been downloaded but is not currently loaded on the map.
    @Query("SELECT * FROM synced_gpx WHERE local_file_path IS NOT NULL AND is_loaded = 0 AND is_deleted = 0 ORDER BY title ASC")
    List<EntitySyncedGPX> getDownloadedGpx();

    /**
     * Entries that have a server id but no local file yet, i.e. files still to download.
     */
    @Query("SELECT * FROM synced_gpx WHERE server_id IS NOT NULL AND local_file_path IS NULL AND is_deleted = 0")
    List<EntitySyncedGPX> getPendingDownloads();

    @Query("UPDATE synced_gpx SET is_loaded = :loaded WHERE id = :id")
    void setLoaded(long id, boolean loaded);

    // Sets the loaded flag on every non-deleted row with the given server_id.
    @Query("UPDATE synced_gpx SET is_loaded = :loaded WHERE server_id = :serverId AND is_deleted = 0")
    void setLoadedByServerId(String serverId, boolean loaded);

    @Query("UPDATE synced_gpx SET local_file_path = :localFilePath WHERE id = :id")
    void setLocalFilePath(long id, String localFilePath);

    /**
     * Matches by server_id with no is_deleted filter, so soft-deleted rows with that id change
     * too.
     */
    @Query("UPDATE synced_gpx SET show_on_map = :showOnMap WHERE server_id = :serverId")
    void setShowOnMap(String serverId, boolean showOnMap);

    /**
     * Only flags the rows; they stay in the table until purgeDeleted or one of the delete methods
     * removes them.
     */
    @Query("UPDATE synced_gpx SET is_deleted = 1 WHERE server_id = :serverId")
    void markDeleted(String serverId);

    /**
     * Updates only the two timestamps and leaves is_deleted and the other flags unchanged.
     */
    @Query("UPDATE synced_gpx SET remote_updated_at = :remoteUpdatedAt, last_synced_at = :syncedAt WHERE id = :id")
    void markSynced(long id, long remoteUpdatedAt, long syncedAt);

    /**
     * Removes every soft-deleted row, whatever its sync timestamps.
     */
    @Query("DELETE FROM synced_gpx WHERE is_deleted = 1")
    void purgeDeleted();

    @Query("DELETE FROM synced_gpx")
    void deleteAll();

    @Query("DELETE FROM synced_gpx WHERE id = :id")
    void deleteById(long id);

    @Query("DELETE FROM synced_gpx WHERE server_id = :serverId")
    void deleteByServerId(String serverId);

    // Wipe every cached row for a given owner.
    @Query("DELETE FROM synced_gpx WHERE owner_id = :ownerId")
    void deleteByOwner(String ownerId);
}
