/*
 * Describes a SQLite database of nine tables through Room: downloaded map regions, loaded GPX
 * files and their tracks, waypoints and routes, place search history, saved locations, ignored
 * group users and synced GPX records. Room asks createOpenDelegate for a delegate and calls it
 * when the database opens. On an empty database the delegate's createAllTables builds the schema,
 * and onValidateSchema compares each live table against the expected column, index and foreign-key
 * sets. onOpen starts change tracking for the nine tables. The DAO accessors each create one DAO
 * per database object on first use, guarded by a lock on this object, and hand the database itself
 * to each DAO.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives the abstract DB type its concrete schema, lifecycle hooks and DAO instances. Each table
 * name used below appears in four places: createAllTables, dropAllTables, onValidateSchema and the
 * tracker and clear lists. A table renamed in one place but not the others breaks validation,
 * change notification or clearing.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DB_Impl extends DB {
  // Each DAO field starts null and is set at most once inside a synchronized block. volatile lets
  // the unlocked null check in the accessor see a fully built instance that another thread
  // published. Without it, a reader could see a non-null reference before the constructor's
  // writes.
  private volatile DaoDownloadedMaps _daoDownloadedMaps;

  private volatile DaoEntityLoadedGPX _daoEntityLoadedGPX;

  private volatile DaoEntityGpxTracks _daoEntityGpxTracks;

  private volatile DaoEntityGpxWaypoints _daoEntityGpxWaypoints;

  private volatile DaoEntityPlaceHistory _daoEntityPlaceHistory;

  private volatile DaoEntityLocations _daoEntityLocations;

  // The accessor for this field is named daoEntityRoutes, not after the field.
  private volatile DaoEntityGpxRoute _daoEntityGpxRoute;

  private volatile DaoEntityIgnoredGroupUsers _daoEntityIgnoredGroupUsers;

  private volatile DaoEntitySyncedGPX _daoEntitySyncedGPX;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first argument is the schema version, 27. The first hash string must equal the one
    // written into room_master_table at the end of createAllTables, because Room compares the
    // stored hash with this one when the database opens.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(27, "e98fe2605978452dea7f975354dfa7eb", "101c3e314e7a3c9977e317627df1e4b8") {
      // Runs only when the database file has no schema yet. Every statement uses IF NOT EXISTS, so
      // a repeated call leaves existing tables and rows untouched.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Each downloaded map row is keyed by its text id. The flag-like columns (load,
        // downloading, updateAvailable, updating) are INTEGER NOT NULL, so a row cannot be
        // inserted without a value for each.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `maps` (`id` TEXT NOT NULL, `country` TEXT, `continent` TEXT, `size` TEXT, `url` TEXT, `date` TEXT, `load` INTEGER NOT NULL, `downloading` INTEGER NOT NULL, `downloadId` INTEGER NOT NULL, `updateAvailable` INTEGER NOT NULL, `grid` TEXT, `updating` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // A unique index on the primary key column is also listed in onValidateSchema. Dropping it
        // here without removing it there, or the reverse, makes validation fail on the next open.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_maps_id` ON `maps` (`id`)");
        // Loaded GPX files are keyed by their path, so inserting the same path twice conflicts on
        // the primary key rather than adding a second row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `loaded_gpx` (`path` TEXT NOT NULL, `show` INTEGER NOT NULL, `userType` INTEGER NOT NULL, `title` TEXT, `reverted` INTEGER NOT NULL, `trackwpt` INTEGER NOT NULL, `routewpt` INTEGER NOT NULL, `sortorder` INTEGER NOT NULL, `pointsToLine` INTEGER NOT NULL, `filetype` INTEGER NOT NULL, PRIMARY KEY(`path`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_loaded_gpx_path` ON `loaded_gpx` (`path`)");
        // Tracks are keyed by pathid, not by id. The integer id column is NOT NULL but not unique,
        // so two tracks may share an id as long as their pathid differs.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `loaded_gpx_track` (`pathid` TEXT NOT NULL, `path` TEXT, `id` INTEGER NOT NULL, `show` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `comment` TEXT, `color` TEXT, `width` REAL NOT NULL, `transparency` REAL NOT NULL, `arrowSize` REAL NOT NULL, `showArrow` INTEGER NOT NULL, `sortorder` INTEGER NOT NULL, `IsInverted` INTEGER NOT NULL, PRIMARY KEY(`pathid`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_loaded_gpx_track_pathid` ON `loaded_gpx_track` (`pathid`)");
        // Waypoints follow the same pathid keying as tracks, with a nullable path and a non-null
        // integer id.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `loaded_gpx_waypoint` (`pathid` TEXT NOT NULL, `path` TEXT, `id` INTEGER NOT NULL, `show` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `icon` TEXT, `size` REAL NOT NULL, `showTitle` INTEGER NOT NULL, `sortorder` INTEGER NOT NULL, PRIMARY KEY(`pathid`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_loaded_gpx_waypoint_pathid` ON `loaded_gpx_waypoint` (`pathid`)");
        // With AUTOINCREMENT, SQLite never hands out the rowid of a deleted search entry again, so
        // ids only grow. For example, after rows 1 to 3 exist and row 3 is deleted, the next
        // insert gets 4, not 3.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `place_search_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `address` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL)");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_place_search_history_id` ON `place_search_history` (`id`)");
        // The widest table, at 43 columns, must stay column-for-column in step with the 43 entries
        // built for it in onValidateSchema. The column name, type, NOT NULL flag or primary-key
        // position must all agree, or opening fails.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `symbol` TEXT, `public` INTEGER NOT NULL, `approved` INTEGER NOT NULL, `continent` TEXT, `country` TEXT, `category` TEXT, `main_category` TEXT, `tags` TEXT, `ground` TEXT, `crowded` TEXT, `best_time` TEXT, `vehicle` TEXT, `address` TEXT, `website` TEXT, `phone` TEXT, `warnings` TEXT, `image1_url` TEXT, `image2_url` TEXT, `youtube` TEXT, `grid1` TEXT, `grid2` TEXT, `grid3` TEXT, `grid4` TEXT, `server_id` TEXT, `local_updated_at` INTEGER NOT NULL, `remote_updated_at` INTEGER NOT NULL, `last_synced_at` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `deleted_at` INTEGER NOT NULL, `is_dirty` INTEGER NOT NULL, `pending_action` TEXT, `has_conflict` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `ShowOnMap` INTEGER NOT NULL, `ShowLineOnMap` INTEGER NOT NULL, `is_favorite` INTEGER NOT NULL, `favorite_id` TEXT, `favorite_original_id` TEXT)");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_locations_id` ON `locations` (`id`)");
        // Routes use pathid as the key like tracks and waypoints, and add a nullable profile
        // column.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `loaded_gpx_route` (`pathid` TEXT NOT NULL, `path` TEXT, `id` INTEGER NOT NULL, `show` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `comment` TEXT, `color` TEXT, `profile` TEXT, `sortorder` INTEGER NOT NULL, `IsInverted` INTEGER NOT NULL, PRIMARY KEY(`pathid`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_loaded_gpx_route_pathid` ON `loaded_gpx_route` (`pathid`)");
        // Holds one row per ignored user id with a non-null ignoreUser flag.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ignored_group_users` (`id` TEXT NOT NULL, `ignoreUser` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_ignored_group_users_id` ON `ignored_group_users` (`id`)");
        // The id here is an auto-incremented integer. The server_id column is nullable and carries
        // its own unique index.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `synced_gpx` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` TEXT, `title` TEXT, `local_file_path` TEXT, `remote_file_path` TEXT, `remote_file_name` TEXT, `show_on_map` INTEGER NOT NULL, `remote_updated_at` INTEGER NOT NULL, `local_updated_at` INTEGER NOT NULL, `last_synced_at` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `is_loaded` INTEGER NOT NULL, `owner_id` TEXT, `share_id` TEXT, `color` TEXT, `gpx_length_km` REAL NOT NULL, `gpx_tracks_count` INTEGER NOT NULL, `gpx_routes_count` INTEGER NOT NULL, `gpx_waypoints_count` INTEGER NOT NULL)");
        // SQLite treats NULLs as distinct in a unique index. Any number of rows may therefore have
        // no server_id, but two rows with the same non-null server_id are rejected.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_synced_gpx_server_id` ON `synced_gpx` (`server_id`)");
        // Room reads this bookkeeping table on later opens to compare the stored schema hash with
        // the one passed to the delegate.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed primary key keeps exactly one row in the bookkeeping
        // table, overwriting the previous hash instead of adding another row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e98fe2605978452dea7f975354dfa7eb')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `maps`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `loaded_gpx`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `loaded_gpx_track`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `loaded_gpx_waypoint`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `place_search_history`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `locations`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `loaded_gpx_route`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ignored_group_users`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `synced_gpx`");
      }

      // Left empty, so nothing runs after tables are first created.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open, not just the first. The invalidation tracker needs its bookkeeping
        // on each connection to report writes to the nine tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Before any migration runs, FTS sync triggers are removed so that schema changes do not
        // fire them. None of the tables this delegate creates is an FTS table.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // Left empty, so no extra work follows a migration.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the tables one at a time in a fixed order and returns at the first mismatch. The
      // later tables are not inspected in that case. A failed result carries the expected and
      // found descriptions, and an open reaching the end is the only way to get a valid result.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // The capacity of 12 matches the twelve columns put below. It only sizes the map and has
        // no effect on the comparison.
        final Map<String, TableInfo.Column> _columnsMaps = new HashMap<String, TableInfo.Column>(12);
        // The arguments are name, type affinity, not-null flag, primary-key position, default
        // value and origin. Here id is TEXT, not null and at position 1, the first and only key
        // column. Columns outside the key use position 0.
        _columnsMaps.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("continent", new TableInfo.Column("continent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("size", new TableInfo.Column("size", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("load", new TableInfo.Column("load", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("downloading", new TableInfo.Column("downloading", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("updateAvailable", new TableInfo.Column("updateAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("grid", new TableInfo.Column("grid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMaps.put("updating", new TableInfo.Column("updating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The empty foreign-key set requires the live table to have no foreign keys. One added by
        // hand would make the sets unequal.
        final Set<TableInfo.ForeignKey> _foreignKeysMaps = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMaps = new HashSet<TableInfo.Index>(1);
        // Declares a unique single-column index with ascending order. Its name must match the
        // CREATE UNIQUE INDEX statement exactly, since indices are compared by name as well as by
        // columns.
        _indicesMaps.add(new TableInfo.Index("index_maps_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoMaps = new TableInfo("maps", _columnsMaps, _foreignKeysMaps, _indicesMaps);
        // Reads the live definition from the connection. A missing table yields no columns, so the
        // equality check below fails instead of throwing.
        final TableInfo _existingMaps = TableInfo.read(connection, "maps");
        // Equality covers the table name, every column's attributes, the foreign keys and the
        // indices. One column with a different NOT NULL flag is enough to reject the table.
        if (!_infoMaps.equals(_existingMaps)) {
          // The message names the table and, in parentheses, the entity class it is checked
          // against, followed by both descriptions, so the first differing table can be found from
          // the log text.
          return new RoomOpenDelegate.ValidationResult(false, "maps(com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps).\n"
                  + " Expected:\n" + _infoMaps + "\n"
                  + " Found:\n" + _existingMaps);
        }
        // Ten columns for loaded_gpx, keyed by path at position 1. The rest are nullable title or
        // non-null integers.
        final Map<String, TableInfo.Column> _columnsLoadedGpx = new HashMap<String, TableInfo.Column>(10);
        _columnsLoadedGpx.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("show", new TableInfo.Column("show", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("userType", new TableInfo.Column("userType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("reverted", new TableInfo.Column("reverted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("trackwpt", new TableInfo.Column("trackwpt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("routewpt", new TableInfo.Column("routewpt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("sortorder", new TableInfo.Column("sortorder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("pointsToLine", new TableInfo.Column("pointsToLine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpx.put("filetype", new TableInfo.Column("filetype", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLoadedGpx = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLoadedGpx = new HashSet<TableInfo.Index>(1);
        _indicesLoadedGpx.add(new TableInfo.Index("index_loaded_gpx_path", true, Arrays.asList("path"), Arrays.asList("ASC")));
        final TableInfo _infoLoadedGpx = new TableInfo("loaded_gpx", _columnsLoadedGpx, _foreignKeysLoadedGpx, _indicesLoadedGpx);
        final TableInfo _existingLoadedGpx = TableInfo.read(connection, "loaded_gpx");
        if (!_infoLoadedGpx.equals(_existingLoadedGpx)) {
          return new RoomOpenDelegate.ValidationResult(false, "loaded_gpx(com.renvaren.dmd2launcher.Map.RoomDB.EntityLoadedGPX).\n"
                  + " Expected:\n" + _infoLoadedGpx + "\n"
                  + " Found:\n" + _existingLoadedGpx);
        }
        // Fourteen track columns, three of them REAL (width, transparency, arrowSize). A REAL
        // column stored with another affinity would fail the match.
        final Map<String, TableInfo.Column> _columnsLoadedGpxTrack = new HashMap<String, TableInfo.Column>(14);
        _columnsLoadedGpxTrack.put("pathid", new TableInfo.Column("pathid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("show", new TableInfo.Column("show", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("width", new TableInfo.Column("width", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("transparency", new TableInfo.Column("transparency", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("arrowSize", new TableInfo.Column("arrowSize", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("showArrow", new TableInfo.Column("showArrow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("sortorder", new TableInfo.Column("sortorder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxTrack.put("IsInverted", new TableInfo.Column("IsInverted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLoadedGpxTrack = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLoadedGpxTrack = new HashSet<TableInfo.Index>(1);
        _indicesLoadedGpxTrack.add(new TableInfo.Index("index_loaded_gpx_track_pathid", true, Arrays.asList("pathid"), Arrays.asList("ASC")));
        final TableInfo _infoLoadedGpxTrack = new TableInfo("loaded_gpx_track", _columnsLoadedGpxTrack, _foreignKeysLoadedGpxTrack, _indicesLoadedGpxTrack);
        final TableInfo _existingLoadedGpxTrack = TableInfo.read(connection, "loaded_gpx_track");
        if (!_infoLoadedGpxTrack.equals(_existingLoadedGpxTrack)) {
          return new RoomOpenDelegate.ValidationResult(false, "loaded_gpx_track(com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxTrack).\n"
                  + " Expected:\n" + _infoLoadedGpxTrack + "\n"
                  + " Found:\n" + _existingLoadedGpxTrack);
        }
        // Ten waypoint columns, keyed by pathid, with size as the only REAL column.
        final Map<String, TableInfo.Column> _columnsLoadedGpxWaypoint = new HashMap<String, TableInfo.Column>(10);
        _columnsLoadedGpxWaypoint.put("pathid", new TableInfo.Column("pathid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("show", new TableInfo.Column("show", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("size", new TableInfo.Column("size", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("showTitle", new TableInfo.Column("showTitle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxWaypoint.put("sortorder", new TableInfo.Column("sortorder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLoadedGpxWaypoint = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLoadedGpxWaypoint = new HashSet<TableInfo.Index>(1);
        _indicesLoadedGpxWaypoint.add(new TableInfo.Index("index_loaded_gpx_waypoint_pathid", true, Arrays.asList("pathid"), Arrays.asList("ASC")));
        final TableInfo _infoLoadedGpxWaypoint = new TableInfo("loaded_gpx_waypoint", _columnsLoadedGpxWaypoint, _foreignKeysLoadedGpxWaypoint, _indicesLoadedGpxWaypoint);
        final TableInfo _existingLoadedGpxWaypoint = TableInfo.read(connection, "loaded_gpx_waypoint");
        if (!_infoLoadedGpxWaypoint.equals(_existingLoadedGpxWaypoint)) {
          return new RoomOpenDelegate.ValidationResult(false, "loaded_gpx_waypoint(com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxWaypoint).\n"
                  + " Expected:\n" + _infoLoadedGpxWaypoint + "\n"
                  + " Found:\n" + _existingLoadedGpxWaypoint);
        }
        // Five history columns. The title is not null here, unlike most title columns in the other
        // tables, matching the TEXT NOT NULL in its CREATE statement.
        final Map<String, TableInfo.Column> _columnsPlaceSearchHistory = new HashMap<String, TableInfo.Column>(5);
        _columnsPlaceSearchHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceSearchHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceSearchHistory.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceSearchHistory.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceSearchHistory.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPlaceSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPlaceSearchHistory = new HashSet<TableInfo.Index>(1);
        _indicesPlaceSearchHistory.add(new TableInfo.Index("index_place_search_history_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoPlaceSearchHistory = new TableInfo("place_search_history", _columnsPlaceSearchHistory, _foreignKeysPlaceSearchHistory, _indicesPlaceSearchHistory);
        final TableInfo _existingPlaceSearchHistory = TableInfo.read(connection, "place_search_history");
        if (!_infoPlaceSearchHistory.equals(_existingPlaceSearchHistory)) {
          return new RoomOpenDelegate.ValidationResult(false, "place_search_history(com.renvaren.dmd2launcher.Map.RoomDB.EntityPlaceHistory).\n"
                  + " Expected:\n" + _infoPlaceSearchHistory + "\n"
                  + " Found:\n" + _existingPlaceSearchHistory);
        }
        // Forty-three columns. Any edit to the locations CREATE statement has to be mirrored here,
        // including the mixed-case ShowOnMap and ShowLineOnMap names, because column names are
        // matched as map keys.
        final Map<String, TableInfo.Column> _columnsLocations = new HashMap<String, TableInfo.Column>(43);
        _columnsLocations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("symbol", new TableInfo.Column("symbol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("public", new TableInfo.Column("public", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("approved", new TableInfo.Column("approved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("continent", new TableInfo.Column("continent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("main_category", new TableInfo.Column("main_category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("ground", new TableInfo.Column("ground", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("crowded", new TableInfo.Column("crowded", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("best_time", new TableInfo.Column("best_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("vehicle", new TableInfo.Column("vehicle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("warnings", new TableInfo.Column("warnings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("image1_url", new TableInfo.Column("image1_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("image2_url", new TableInfo.Column("image2_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("youtube", new TableInfo.Column("youtube", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("grid1", new TableInfo.Column("grid1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("grid2", new TableInfo.Column("grid2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("grid3", new TableInfo.Column("grid3", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("grid4", new TableInfo.Column("grid4", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("local_updated_at", new TableInfo.Column("local_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("remote_updated_at", new TableInfo.Column("remote_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("last_synced_at", new TableInfo.Column("last_synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("is_dirty", new TableInfo.Column("is_dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("pending_action", new TableInfo.Column("pending_action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("has_conflict", new TableInfo.Column("has_conflict", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("ShowOnMap", new TableInfo.Column("ShowOnMap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("ShowLineOnMap", new TableInfo.Column("ShowLineOnMap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("is_favorite", new TableInfo.Column("is_favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("favorite_id", new TableInfo.Column("favorite_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("favorite_original_id", new TableInfo.Column("favorite_original_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLocations = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLocations = new HashSet<TableInfo.Index>(1);
        _indicesLocations.add(new TableInfo.Index("index_locations_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoLocations = new TableInfo("locations", _columnsLocations, _foreignKeysLocations, _indicesLocations);
        final TableInfo _existingLocations = TableInfo.read(connection, "locations");
        if (!_infoLocations.equals(_existingLocations)) {
          return new RoomOpenDelegate.ValidationResult(false, "locations(com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations).\n"
                  + " Expected:\n" + _infoLocations + "\n"
                  + " Found:\n" + _existingLocations);
        }
        // Eleven route columns, keyed by pathid. The INTEGER IsInverted column is spelled the same
        // way as in loaded_gpx_track.
        final Map<String, TableInfo.Column> _columnsLoadedGpxRoute = new HashMap<String, TableInfo.Column>(11);
        _columnsLoadedGpxRoute.put("pathid", new TableInfo.Column("pathid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("show", new TableInfo.Column("show", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("profile", new TableInfo.Column("profile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("sortorder", new TableInfo.Column("sortorder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoadedGpxRoute.put("IsInverted", new TableInfo.Column("IsInverted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLoadedGpxRoute = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLoadedGpxRoute = new HashSet<TableInfo.Index>(1);
        _indicesLoadedGpxRoute.add(new TableInfo.Index("index_loaded_gpx_route_pathid", true, Arrays.asList("pathid"), Arrays.asList("ASC")));
        final TableInfo _infoLoadedGpxRoute = new TableInfo("loaded_gpx_route", _columnsLoadedGpxRoute, _foreignKeysLoadedGpxRoute, _indicesLoadedGpxRoute);
        final TableInfo _existingLoadedGpxRoute = TableInfo.read(connection, "loaded_gpx_route");
        if (!_infoLoadedGpxRoute.equals(_existingLoadedGpxRoute)) {
          return new RoomOpenDelegate.ValidationResult(false, "loaded_gpx_route(com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxRoute).\n"
                  + " Expected:\n" + _infoLoadedGpxRoute + "\n"
                  + " Found:\n" + _existingLoadedGpxRoute);
        }
        // Two columns: the text id at key position 1 and the non-null ignoreUser integer.
        final Map<String, TableInfo.Column> _columnsIgnoredGroupUsers = new HashMap<String, TableInfo.Column>(2);
        _columnsIgnoredGroupUsers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIgnoredGroupUsers.put("ignoreUser", new TableInfo.Column("ignoreUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysIgnoredGroupUsers = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesIgnoredGroupUsers = new HashSet<TableInfo.Index>(1);
        _indicesIgnoredGroupUsers.add(new TableInfo.Index("index_ignored_group_users_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoIgnoredGroupUsers = new TableInfo("ignored_group_users", _columnsIgnoredGroupUsers, _foreignKeysIgnoredGroupUsers, _indicesIgnoredGroupUsers);
        final TableInfo _existingIgnoredGroupUsers = TableInfo.read(connection, "ignored_group_users");
        if (!_infoIgnoredGroupUsers.equals(_existingIgnoredGroupUsers)) {
          return new RoomOpenDelegate.ValidationResult(false, "ignored_group_users(com.renvaren.dmd2launcher.Map.RoomDB.EntityIgnoredGroupUsers).\n"
                  + " Expected:\n" + _infoIgnoredGroupUsers + "\n"
                  + " Found:\n" + _existingIgnoredGroupUsers);
        }
        // Nineteen columns for synced_gpx. Unlike the tables keyed by id, its unique index is on
        // server_id rather than on the primary key, so the index entry below names server_id.
        final Map<String, TableInfo.Column> _columnsSyncedGpx = new HashMap<String, TableInfo.Column>(19);
        _columnsSyncedGpx.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("local_file_path", new TableInfo.Column("local_file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("remote_file_path", new TableInfo.Column("remote_file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("remote_file_name", new TableInfo.Column("remote_file_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("show_on_map", new TableInfo.Column("show_on_map", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("remote_updated_at", new TableInfo.Column("remote_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("local_updated_at", new TableInfo.Column("local_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("last_synced_at", new TableInfo.Column("last_synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("is_loaded", new TableInfo.Column("is_loaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("owner_id", new TableInfo.Column("owner_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("share_id", new TableInfo.Column("share_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("gpx_length_km", new TableInfo.Column("gpx_length_km", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("gpx_tracks_count", new TableInfo.Column("gpx_tracks_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("gpx_routes_count", new TableInfo.Column("gpx_routes_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncedGpx.put("gpx_waypoints_count", new TableInfo.Column("gpx_waypoints_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSyncedGpx = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSyncedGpx = new HashSet<TableInfo.Index>(1);
        _indicesSyncedGpx.add(new TableInfo.Index("index_synced_gpx_server_id", true, Arrays.asList("server_id"), Arrays.asList("ASC")));
        final TableInfo _infoSyncedGpx = new TableInfo("synced_gpx", _columnsSyncedGpx, _foreignKeysSyncedGpx, _indicesSyncedGpx);
        final TableInfo _existingSyncedGpx = TableInfo.read(connection, "synced_gpx");
        if (!_infoSyncedGpx.equals(_existingSyncedGpx)) {
          return new RoomOpenDelegate.ValidationResult(false, "synced_gpx(com.renvaren.dmd2launcher.Map.RoomDB.EntitySyncedGPX).\n"
                  + " Expected:\n" + _infoSyncedGpx + "\n"
                  + " Found:\n" + _existingSyncedGpx);
        }
        // Reached only when all nine tables matched, which lets the open go ahead.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the nine tables whose writes are tracked. A table left out here would change without
    // notifying observers that watch it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "maps", "loaded_gpx", "loaded_gpx_track", "loaded_gpx_waypoint", "place_search_history", "locations", "loaded_gpx_route", "ignored_group_users", "synced_gpx");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row from the nine tables while keeping the tables and room_master_table. The
    // false argument tells Room the schema declares no foreign keys, which matches the empty
    // foreign-key sets checked in onValidateSchema.
    super.performClear(false, "maps", "loaded_gpx", "loaded_gpx_track", "loaded_gpx_waypoint", "place_search_history", "locations", "loaded_gpx_route", "ignored_group_users", "synced_gpx");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation says it needs, so Room
    // can check that those converters were supplied before any DAO is used.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DaoDownloadedMaps.class, DaoDownloadedMaps_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntityLoadedGPX.class, DaoEntityLoadedGPX_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntityGpxTracks.class, DaoEntityGpxTracks_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntityGpxWaypoints.class, DaoEntityGpxWaypoints_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntityPlaceHistory.class, DaoEntityPlaceHistory_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntityLocations.class, DaoEntityLocations_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntityGpxRoute.class, DaoEntityGpxRoute_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntityIgnoredGroupUsers.class, DaoEntityIgnoredGroupUsers_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoEntitySyncedGPX.class, DaoEntitySyncedGPX_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set, so no auto-migration spec classes are required.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so this database contributes no automatic upgrade steps between
    // schema versions.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DaoDownloadedMaps daoDownloadedMaps() {
    // Fast path: once the DAO exists, later calls return it without taking the lock.
    if (_daoDownloadedMaps != null) {
      return _daoDownloadedMaps;
    } else {
      // Locks on the database object, the same lock every DAO accessor here uses. Creating one DAO
      // therefore briefly blocks first-time creation of any other.
      synchronized(this) {
        // The second null check handles two threads that both passed the first check. The first to
        // take the lock builds the DAO, and the second finds it set and returns the same instance
        // instead of building another.
        if(_daoDownloadedMaps == null) {
          // Passes this database to the DAO, which runs its queries through it. A DAO therefore
          // belongs to one database object and must not be shared with another.
          _daoDownloadedMaps = new DaoDownloadedMaps_Impl(this);
        }
        return _daoDownloadedMaps;
      }
    }
  }

  @Override
  public DaoEntityLoadedGPX daoEntityLoadedGPX() {
    if (_daoEntityLoadedGPX != null) {
      return _daoEntityLoadedGPX;
    } else {
      synchronized(this) {
        if(_daoEntityLoadedGPX == null) {
          _daoEntityLoadedGPX = new DaoEntityLoadedGPX_Impl(this);
        }
        return _daoEntityLoadedGPX;
      }
    }
  }

  @Override
  public DaoEntityGpxTracks daoEntityGpxTracks() {
    if (_daoEntityGpxTracks != null) {
      return _daoEntityGpxTracks;
    } else {
      synchronized(this) {
        if(_daoEntityGpxTracks == null) {
          _daoEntityGpxTracks = new DaoEntityGpxTracks_Impl(this);
        }
        return _daoEntityGpxTracks;
      }
    }
  }

  @Override
  public DaoEntityGpxWaypoints daoEntityGpxWaypoints() {
    if (_daoEntityGpxWaypoints != null) {
      return _daoEntityGpxWaypoints;
    } else {
      synchronized(this) {
        if(_daoEntityGpxWaypoints == null) {
          _daoEntityGpxWaypoints = new DaoEntityGpxWaypoints_Impl(this);
        }
        return _daoEntityGpxWaypoints;
      }
    }
  }

  @Override
  public DaoEntityPlaceHistory daoEntityPlaceHistory() {
    if (_daoEntityPlaceHistory != null) {
      return _daoEntityPlaceHistory;
    } else {
      synchronized(this) {
        if(_daoEntityPlaceHistory == null) {
          _daoEntityPlaceHistory = new DaoEntityPlaceHistory_Impl(this);
        }
        return _daoEntityPlaceHistory;
      }
    }
  }

  @Override
  public DaoEntityLocations daoEntityLocations() {
    if (_daoEntityLocations != null) {
      return _daoEntityLocations;
    } else {
      synchronized(this) {
        if(_daoEntityLocations == null) {
          _daoEntityLocations = new DaoEntityLocations_Impl(this);
        }
        return _daoEntityLocations;
      }
    }
  }

  // Returns the route DAO even though the method name says Routes rather than GpxRoute. Callers
  // reach loaded_gpx_route through this name.
  @Override
  public DaoEntityGpxRoute daoEntityRoutes() {
    if (_daoEntityGpxRoute != null) {
      return _daoEntityGpxRoute;
    } else {
      synchronized(this) {
        if(_daoEntityGpxRoute == null) {
          _daoEntityGpxRoute = new DaoEntityGpxRoute_Impl(this);
        }
        return _daoEntityGpxRoute;
      }
    }
  }

  @Override
  public DaoEntityIgnoredGroupUsers daoEntityIgnoredGroupUsers() {
    if (_daoEntityIgnoredGroupUsers != null) {
      return _daoEntityIgnoredGroupUsers;
    } else {
      synchronized(this) {
        if(_daoEntityIgnoredGroupUsers == null) {
          _daoEntityIgnoredGroupUsers = new DaoEntityIgnoredGroupUsers_Impl(this);
        }
        return _daoEntityIgnoredGroupUsers;
      }
    }
  }

  // Last of the nine accessors. Like the others, it returns the same instance for the lifetime of
  // this database object, and callers never receive null.
  @Override
  public DaoEntitySyncedGPX daoEntitySyncedGPX() {
    if (_daoEntitySyncedGPX != null) {
      return _daoEntitySyncedGPX;
    } else {
      synchronized(this) {
        if(_daoEntitySyncedGPX == null) {
          // Built at most once, as in every accessor above. The synced-GPX DAO shares the database
          // passed here with the other DAOs, so their writes all reach the same invalidation
          // tracker.
          _daoEntitySyncedGPX = new DaoEntitySyncedGPX_Impl(this);
        }
        return _daoEntitySyncedGPX;
      }
    }
  }
}
