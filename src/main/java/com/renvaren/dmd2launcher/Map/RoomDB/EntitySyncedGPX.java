/*
 * Holds one row of synced_gpx: a locally generated id, the server id and file locations, sync
 * timestamps, soft-delete and loaded flags, owner and share ids, a color and GPX statistics.
 * DaoEntitySyncedGPX filters on server_id, local_file_path, is_deleted, is_loaded and owner_id, so
 * these fields decide whether an entry counts as pending, downloaded, loaded or deleted. The field
 * names are the column names that the DAO queries use.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "synced_gpx")
public class EntitySyncedGPX {

    /**
     * With autoGenerate, an id of 0 at insert lets Room assign a new one; the field is public and
     * has no setter here.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * getByServerId, setLoadedByServerId, setShowOnMap, markDeleted and deleteByServerId match on
     * this value, and getPendingDownloads requires it to be non-null.
     */
    private String server_id;

    private String title;


    /**
     * NULL means not yet downloaded: getPendingDownloads selects rows where it is NULL, and
     * getDownloadedGpx selects rows where it is set.
     */
    private String local_file_path;

    private String remote_file_path;

    private String remote_file_name;

    private boolean show_on_map;

    /**
     * The timestamps are plain longs; markSynced writes remote_updated_at and last_synced_at
     * together, and no update query in DaoEntitySyncedGPX touches local_updated_at, which changes
     * only through insert.
     */
    private long remote_updated_at;

    private long local_updated_at;

    private long last_synced_at;

    /**
     * Soft-delete flag set by markDeleted; most reads skip rows where it is true, and purgeDeleted
     * removes them.
     */
    private boolean is_deleted;

    /**
     * Set by setLoaded or setLoadedByServerId; getLoadedGpx and getDownloadedGpx divide the rows
     * on this flag.
     */
    private boolean is_loaded;

    // Owner of the cached row and the share it belongs to.
    private String owner_id;
    private String share_id;

    // Map color of the GPX.
    private String color;

    // GPX statistics: length and number of tracks, routes and waypoints.
    private float gpx_length_km;
    private int gpx_tracks_count;
    private int gpx_routes_count;
    private int gpx_waypoints_count;

    public long getId() {
        return id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocal_file_path() {
        return local_file_path;
    }

    public void setLocal_file_path(String local_file_path) {
        this.local_file_path = local_file_path;
    }

    public String getRemote_file_path() {
        return remote_file_path;
    }

    public void setRemote_file_path(String remote_file_path) {
        this.remote_file_path = remote_file_path;
    }

    public String getRemote_file_name() {
        return remote_file_name;
    }

    public void setRemote_file_name(String remote_file_name) {
        this.remote_file_name = remote_file_name;
    }

    public boolean getShow_on_map() {
        return show_on_map;
    }

    public void setShow_on_map(boolean show_on_map) {
        this.show_on_map = show_on_map;
    }

    public long getRemote_updated_at() {
        return remote_updated_at;
    }

    public void setRemote_updated_at(long remote_updated_at) {
        this.remote_updated_at = remote_updated_at;
    }

    public long getLocal_updated_at() {
        return local_updated_at;
    }

    public void setLocal_updated_at(long local_updated_at) {
        this.local_updated_at = local_updated_at;
    }

    public long getLast_synced_at() {
        return last_synced_at;
    }

    public void setLast_synced_at(long last_synced_at) {
        this.last_synced_at = last_synced_at;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public boolean getIs_loaded() {
        return is_loaded;
    }

    public void setIs_loaded(boolean is_loaded) {
        this.is_loaded = is_loaded;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public String getShare_id() {
        return share_id;
    }

    public void setShare_id(String share_id) {
        this.share_id = share_id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(@Nullable String color) {
        this.color = color;
    }

    public float getGpx_length_km() {
        return gpx_length_km;
    }

    public void setGpx_length_km(float gpx_length_km) {
        this.gpx_length_km = gpx_length_km;
    }

    public int getGpx_tracks_count() {
        return gpx_tracks_count;
    }

    public void setGpx_tracks_count(int gpx_tracks_count) {
        this.gpx_tracks_count = gpx_tracks_count;
    }

    public int getGpx_routes_count() {
        return gpx_routes_count;
    }

    public void setGpx_routes_count(int gpx_routes_count) {
        this.gpx_routes_count = gpx_routes_count;
    }

    public int getGpx_waypoints_count() {
        return gpx_waypoints_count;
    }

    public void setGpx_waypoints_count(int gpx_waypoints_count) {
        this.gpx_waypoints_count = gpx_waypoints_count;
    }
}
