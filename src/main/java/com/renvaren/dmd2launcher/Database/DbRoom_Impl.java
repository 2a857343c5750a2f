/*
 * Room database implementation for nine tables: queued map and GPX files, OBD errors, per-track
 * and per-waypoint states, saved locations, and recorded GPX points, tracks and waypoints.
 * createOpenHelper wires a RoomOpenHelper whose delegate creates, drops, opens and validates the
 * schema. The framework calls it through the callback. The invalidation tracker watches the same
 * nine table names that createAllTables, dropAllTables and clearAllTables touch, so any table
 * added to one list must be added to all of them. The DAO getters build one instance per database
 * on first use, and every instance shares this database object.
 */
package com.renvaren.dmd2launcher.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderPoints;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderPoints_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderTracks;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderTracks_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderWaypoints;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderWaypoints_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxToLoad;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxToLoad_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoLocations;
import com.renvaren.dmd2launcher.Database.dao.DaoLocations_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoMapsToLoad;
import com.renvaren.dmd2launcher.Database.dao.DaoMapsToLoad_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoObdErrors;
import com.renvaren.dmd2launcher.Database.dao.DaoObdErrors_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoTrackStates;
import com.renvaren.dmd2launcher.Database.dao.DaoTrackStates_Impl;
import com.renvaren.dmd2launcher.Database.dao.DaoWaypointStates;
import com.renvaren.dmd2launcher.Database.dao.DaoWaypointStates_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete subclass of DbRoom that the Room runtime instantiates. All of its members implement
 * abstract hooks of RoomDatabase or DbRoom, and none is meant to be called by application code
 * except the DAO getters and clearAllTables.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DbRoom_Impl extends DbRoom {
  // Each of the nine DAO fields starts null and is filled at most once by its getter. The fields
  // are volatile so the unsynchronized first read in the getter sees a fully published instance
  // written by another thread.
  private volatile DaoMapsToLoad _daoMapsToLoad;

  private volatile DaoGpxToLoad _daoGpxToLoad;

  private volatile DaoObdErrors _daoObdErrors;

  private volatile DaoTrackStates _daoTrackStates;

  private volatile DaoWaypointStates _daoWaypointStates;

  private volatile DaoLocations _daoLocations;

  private volatile DaoGpxRecorderPoints _daoGpxRecorderPoints;

  private volatile DaoGpxRecorderTracks _daoGpxRecorderTracks;

  private volatile DaoGpxRecorderWaypoints _daoGpxRecorderWaypoints;

  // Builds the SQLite open helper from Room's configuration. The RoomOpenHelper callback decides
  // on open whether to create the schema, migrate it or reject it, by comparing the stored
  // identity hash and then running onValidateSchema.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version. A database stored at a different version
    // goes through Room's migration path, which for this class has no auto-migrations and relies
    // on whatever migrations or destructive fallback the configuration supplies.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Runs when the database file is new, and again after dropAllTables during a destructive
      // migration. Every statement uses IF NOT EXISTS, so a rerun on partly existing tables does
      // not fail.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Every table has an AUTOINCREMENT integer id. SQLite therefore never reuses an id from a
        // deleted row, including after clearAllTables, which deletes rows but leaves the sequence
        // counters.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_maps_to_load` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT NOT NULL, `state` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_gpx_to_load` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `gpx_path` TEXT NOT NULL, `gpx_state` INTEGER NOT NULL, `merged_tracks` INTEGER NOT NULL, `merged_tracks_color` TEXT, `delete_hidden_tracks` INTEGER NOT NULL, `delete_waypoints` INTEGER NOT NULL, `reverse_direction` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_obd_errors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `obd_error` TEXT NOT NULL)");
        // Track and waypoint state rows are keyed by gpx_path plus a position. Neither table
        // declares a unique index on that pair, so SQLite itself does not prevent duplicate rows
        // for the same track or waypoint.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_tracks_states` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `gpx_path` TEXT NOT NULL, `track_position` INTEGER NOT NULL, `track_state` INTEGER NOT NULL, `track_color` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_waypoints_states` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `gpx_path` TEXT NOT NULL, `waypoint_position` INTEGER NOT NULL, `waypoint_state` INTEGER NOT NULL)");
        // title, description, icon and photo may be NULL, while latitude, longitude and showOnMap
        // may not. onValidateSchema repeats exactly these nullability flags.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `icon` TEXT, `photo` TEXT, `showOnMap` INTEGER NOT NULL)");
        // track is a plain INTEGER with no foreign key declared, so SQLite does not check that it
        // matches an id in dmd2_gpx_recorder_tracks, and deleting a track leaves its points in
        // place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_gpx_recorder_point` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `track` INTEGER NOT NULL)");
        // The four REAL columns est, west, north and south hold one value each per track and are
        // all NOT NULL, so an insert must supply them even for a track with no points.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_gpx_recorder_tracks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `color` TEXT, `distance` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `est` REAL NOT NULL, `west` REAL NOT NULL, `north` REAL NOT NULL, `south` REAL NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `dmd2_gpx_recorder_waypoints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `symbol` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL)");
        // Room's bookkeeping table with a single row holding the schema identity hash. It is
        // created here but never dropped by dropAllTables, so it survives destructive migrations.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 is the fixed key Room reads the hash from. The hash literal must equal the
        // first hash passed to RoomOpenHelper below, otherwise the next open treats the schema as
        // changed. INSERT OR REPLACE keeps re-creation from failing on an existing row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4d7e701017c1531f29a1c0e7374f33ed')");
      }

      // Called only on destructive migration. It removes the nine data tables but not
      // room_master_table, and createAllTables then rewrites the hash row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `dmd2_maps_to_load`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_gpx_to_load`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_obd_errors`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_tracks_states`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_waypoints_states`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_locations`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_gpx_recorder_point`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_gpx_recorder_tracks`");
        db.execSQL("DROP TABLE IF EXISTS `dmd2_gpx_recorder_waypoints`");
        // mCallbacks stays null when no callbacks were added to the database builder, so each
        // callback loop checks for null first. An indexed loop is used instead of an iterator.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // The schema already exists when this runs, so user callbacks registered on the builder can
      // insert seed data here.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open, after any create or migration and after validation has passed.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is assigned before the invalidation tracker is set up and before user
        // callbacks run, so both can already use the open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Removes the FTS content-sync triggers that Room manages before a migration runs. This
      // schema declares no FTS tables, so the call has no triggers of its own to find.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Intentionally empty, because there are no FTS tables or views whose triggers would need
      // re-creating after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Compares each table's expected structure with what SQLite reports. It stops at the first
      // mismatch and returns a failed result naming the table and entity class with both
      // structures printed. Room turns that failure into an exception on open.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The HashMap capacity is the column count. Each Column records name, affinity, NOT NULL
        // flag, position in the primary key (0 when not part of it), default value and its origin.
        final HashMap<String, TableInfo.Column> _columnsDmd2MapsToLoad = new HashMap<String, TableInfo.Column>(3);
        // Primary key position 1 marks id as the sole primary key column. Changing the DDL to a
        // composite key would require renumbering these positions.
        _columnsDmd2MapsToLoad.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2MapsToLoad.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2MapsToLoad.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Expected foreign key and index sets are empty. A table that has gained an index or
        // foreign key outside this schema no longer equals the expected info and fails validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2MapsToLoad = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2MapsToLoad = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2MapsToLoad = new TableInfo("dmd2_maps_to_load", _columnsDmd2MapsToLoad, _foreignKeysDmd2MapsToLoad, _indicesDmd2MapsToLoad);
        // TableInfo.read asks SQLite for the table's columns, foreign keys and indices. A missing
        // table reads back with no columns, which cannot equal the expected info, so validation
        // fails instead of crashing later on a query.
        final TableInfo _existingDmd2MapsToLoad = TableInfo.read(db, "dmd2_maps_to_load");
        if (! _infoDmd2MapsToLoad.equals(_existingDmd2MapsToLoad)) {
          // The message is thrown to the caller by Room, so it carries the entity class name and
          // both Expected and Found dumps to show which column differs.
          return new RoomOpenHelper.ValidationResult(false, "dmd2_maps_to_load(com.renvaren.dmd2launcher.Database.entity.EntityMapsToLoad).\n"
                  + " Expected:\n" + _infoDmd2MapsToLoad + "\n"
                  + " Found:\n" + _existingDmd2MapsToLoad);
        }
        // Capacity 8 covers id plus the seven columns of dmd2_gpx_to_load.
        final HashMap<String, TableInfo.Column> _columnsDmd2GpxToLoad = new HashMap<String, TableInfo.Column>(8);
        _columnsDmd2GpxToLoad.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxToLoad.put("gpx_path", new TableInfo.Column("gpx_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxToLoad.put("gpx_state", new TableInfo.Column("gpx_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxToLoad.put("merged_tracks", new TableInfo.Column("merged_tracks", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxToLoad.put("merged_tracks_color", new TableInfo.Column("merged_tracks_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxToLoad.put("delete_hidden_tracks", new TableInfo.Column("delete_hidden_tracks", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxToLoad.put("delete_waypoints", new TableInfo.Column("delete_waypoints", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxToLoad.put("reverse_direction", new TableInfo.Column("reverse_direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2GpxToLoad = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2GpxToLoad = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2GpxToLoad = new TableInfo("dmd2_gpx_to_load", _columnsDmd2GpxToLoad, _foreignKeysDmd2GpxToLoad, _indicesDmd2GpxToLoad);
        final TableInfo _existingDmd2GpxToLoad = TableInfo.read(db, "dmd2_gpx_to_load");
        if (! _infoDmd2GpxToLoad.equals(_existingDmd2GpxToLoad)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_gpx_to_load(com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad).\n"
                  + " Expected:\n" + _infoDmd2GpxToLoad + "\n"
                  + " Found:\n" + _existingDmd2GpxToLoad);
        }
        // dmd2_obd_errors has two columns, id and obd_error, and obd_error is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsDmd2ObdErrors = new HashMap<String, TableInfo.Column>(2);
        _columnsDmd2ObdErrors.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2ObdErrors.put("obd_error", new TableInfo.Column("obd_error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2ObdErrors = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2ObdErrors = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2ObdErrors = new TableInfo("dmd2_obd_errors", _columnsDmd2ObdErrors, _foreignKeysDmd2ObdErrors, _indicesDmd2ObdErrors);
        final TableInfo _existingDmd2ObdErrors = TableInfo.read(db, "dmd2_obd_errors");
        if (! _infoDmd2ObdErrors.equals(_existingDmd2ObdErrors)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_obd_errors(com.renvaren.dmd2launcher.Database.entity.EntityObdErrors).\n"
                  + " Expected:\n" + _infoDmd2ObdErrors + "\n"
                  + " Found:\n" + _existingDmd2ObdErrors);
        }
        final HashMap<String, TableInfo.Column> _columnsDmd2TracksStates = new HashMap<String, TableInfo.Column>(5);
        _columnsDmd2TracksStates.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2TracksStates.put("gpx_path", new TableInfo.Column("gpx_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2TracksStates.put("track_position", new TableInfo.Column("track_position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2TracksStates.put("track_state", new TableInfo.Column("track_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2TracksStates.put("track_color", new TableInfo.Column("track_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2TracksStates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2TracksStates = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2TracksStates = new TableInfo("dmd2_tracks_states", _columnsDmd2TracksStates, _foreignKeysDmd2TracksStates, _indicesDmd2TracksStates);
        final TableInfo _existingDmd2TracksStates = TableInfo.read(db, "dmd2_tracks_states");
        if (! _infoDmd2TracksStates.equals(_existingDmd2TracksStates)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_tracks_states(com.renvaren.dmd2launcher.Database.entity.EntityTrackStates).\n"
                  + " Expected:\n" + _infoDmd2TracksStates + "\n"
                  + " Found:\n" + _existingDmd2TracksStates);
        }
        // All four waypoint state columns are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsDmd2WaypointsStates = new HashMap<String, TableInfo.Column>(4);
        _columnsDmd2WaypointsStates.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2WaypointsStates.put("gpx_path", new TableInfo.Column("gpx_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2WaypointsStates.put("waypoint_position", new TableInfo.Column("waypoint_position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2WaypointsStates.put("waypoint_state", new TableInfo.Column("waypoint_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2WaypointsStates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2WaypointsStates = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2WaypointsStates = new TableInfo("dmd2_waypoints_states", _columnsDmd2WaypointsStates, _foreignKeysDmd2WaypointsStates, _indicesDmd2WaypointsStates);
        final TableInfo _existingDmd2WaypointsStates = TableInfo.read(db, "dmd2_waypoints_states");
        if (! _infoDmd2WaypointsStates.equals(_existingDmd2WaypointsStates)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_waypoints_states(com.renvaren.dmd2launcher.Database.entity.EntityWaypointStates).\n"
                  + " Expected:\n" + _infoDmd2WaypointsStates + "\n"
                  + " Found:\n" + _existingDmd2WaypointsStates);
        }
        // Expected structure for dmd2_locations, eight columns. Only the four text fields besides
        // id are nullable.
        final HashMap<String, TableInfo.Column> _columnsDmd2Locations = new HashMap<String, TableInfo.Column>(8);
        _columnsDmd2Locations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2Locations.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2Locations.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2Locations.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2Locations.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2Locations.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2Locations.put("photo", new TableInfo.Column("photo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2Locations.put("showOnMap", new TableInfo.Column("showOnMap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2Locations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2Locations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2Locations = new TableInfo("dmd2_locations", _columnsDmd2Locations, _foreignKeysDmd2Locations, _indicesDmd2Locations);
        final TableInfo _existingDmd2Locations = TableInfo.read(db, "dmd2_locations");
        if (! _infoDmd2Locations.equals(_existingDmd2Locations)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_locations(com.renvaren.dmd2launcher.Database.entity.EntityLocations).\n"
                  + " Expected:\n" + _infoDmd2Locations + "\n"
                  + " Found:\n" + _existingDmd2Locations);
        }
        // Expected structure for recorded points. timestamp and track are stored with INTEGER
        // affinity, so Java long values fit without loss.
        final HashMap<String, TableInfo.Column> _columnsDmd2GpxRecorderPoint = new HashMap<String, TableInfo.Column>(6);
        _columnsDmd2GpxRecorderPoint.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderPoint.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderPoint.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderPoint.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderPoint.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderPoint.put("track", new TableInfo.Column("track", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2GpxRecorderPoint = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2GpxRecorderPoint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2GpxRecorderPoint = new TableInfo("dmd2_gpx_recorder_point", _columnsDmd2GpxRecorderPoint, _foreignKeysDmd2GpxRecorderPoint, _indicesDmd2GpxRecorderPoint);
        final TableInfo _existingDmd2GpxRecorderPoint = TableInfo.read(db, "dmd2_gpx_recorder_point");
        if (! _infoDmd2GpxRecorderPoint.equals(_existingDmd2GpxRecorderPoint)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_gpx_recorder_point(com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints).\n"
                  + " Expected:\n" + _infoDmd2GpxRecorderPoint + "\n"
                  + " Found:\n" + _existingDmd2GpxRecorderPoint);
        }
        // Ten columns for recorded tracks. The REAL bounds and distance are NOT NULL, while title,
        // description and color are not.
        final HashMap<String, TableInfo.Column> _columnsDmd2GpxRecorderTracks = new HashMap<String, TableInfo.Column>(10);
        _columnsDmd2GpxRecorderTracks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("distance", new TableInfo.Column("distance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("est", new TableInfo.Column("est", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("west", new TableInfo.Column("west", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("north", new TableInfo.Column("north", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderTracks.put("south", new TableInfo.Column("south", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2GpxRecorderTracks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2GpxRecorderTracks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2GpxRecorderTracks = new TableInfo("dmd2_gpx_recorder_tracks", _columnsDmd2GpxRecorderTracks, _foreignKeysDmd2GpxRecorderTracks, _indicesDmd2GpxRecorderTracks);
        final TableInfo _existingDmd2GpxRecorderTracks = TableInfo.read(db, "dmd2_gpx_recorder_tracks");
        if (! _infoDmd2GpxRecorderTracks.equals(_existingDmd2GpxRecorderTracks)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_gpx_recorder_tracks(com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderTracks).\n"
                  + " Expected:\n" + _infoDmd2GpxRecorderTracks + "\n"
                  + " Found:\n" + _existingDmd2GpxRecorderTracks);
        }
        // Seven columns for recorded waypoints. symbol, title and description are optional, and
        // coordinates and altitude are required.
        final HashMap<String, TableInfo.Column> _columnsDmd2GpxRecorderWaypoints = new HashMap<String, TableInfo.Column>(7);
        _columnsDmd2GpxRecorderWaypoints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderWaypoints.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderWaypoints.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderWaypoints.put("symbol", new TableInfo.Column("symbol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderWaypoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderWaypoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDmd2GpxRecorderWaypoints.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDmd2GpxRecorderWaypoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDmd2GpxRecorderWaypoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDmd2GpxRecorderWaypoints = new TableInfo("dmd2_gpx_recorder_waypoints", _columnsDmd2GpxRecorderWaypoints, _foreignKeysDmd2GpxRecorderWaypoints, _indicesDmd2GpxRecorderWaypoints);
        final TableInfo _existingDmd2GpxRecorderWaypoints = TableInfo.read(db, "dmd2_gpx_recorder_waypoints");
        if (! _infoDmd2GpxRecorderWaypoints.equals(_existingDmd2GpxRecorderWaypoints)) {
          return new RoomOpenHelper.ValidationResult(false, "dmd2_gpx_recorder_waypoints(com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderWaypoints).\n"
                  + " Expected:\n" + _infoDmd2GpxRecorderWaypoints + "\n"
                  + " Found:\n" + _existingDmd2GpxRecorderWaypoints);
        }
        // Reached only after all nine tables matched, in the order they were checked.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4d7e701017c1531f29a1c0e7374f33ed", "2b1e7672002fcb3dd5364de1ef901233");
    // The file name comes from the Room configuration. A null name gives an in-memory database
    // through the SupportSQLite open helper configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration creates the actual helper. The framework default is used
    // unless the builder supplied another factory.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tells Room which tables to watch so observable queries rerun after writes. The shadow table
  // and view maps are empty because the schema has no FTS tables or views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The table names must match the CREATE TABLE names exactly. A table missing from this list
    // would never trigger invalidation of queries reading it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "dmd2_maps_to_load","dmd2_gpx_to_load","dmd2_obd_errors","dmd2_tracks_states","dmd2_waypoints_states","dmd2_locations","dmd2_gpx_recorder_point","dmd2_gpx_recorder_tracks","dmd2_gpx_recorder_waypoints");
  }

  // Deletes every row from all nine tables in one transaction, then compacts the file. It must be
  // called off the main thread.
  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Wrapping the deletes in one transaction means a failure part-way leaves every table as it
      // was, because endTransaction rolls back when setTransactionSuccessful was not reached.
      super.beginTransaction();
      // Table order has no effect here since no foreign keys are declared between these tables.
      _db.execSQL("DELETE FROM `dmd2_maps_to_load`");
      _db.execSQL("DELETE FROM `dmd2_gpx_to_load`");
      _db.execSQL("DELETE FROM `dmd2_obd_errors`");
      _db.execSQL("DELETE FROM `dmd2_tracks_states`");
      _db.execSQL("DELETE FROM `dmd2_waypoints_states`");
      _db.execSQL("DELETE FROM `dmd2_locations`");
      _db.execSQL("DELETE FROM `dmd2_gpx_recorder_point`");
      _db.execSQL("DELETE FROM `dmd2_gpx_recorder_tracks`");
      _db.execSQL("DELETE FROM `dmd2_gpx_recorder_waypoints`");
      // Marks the deletes for commit. Without this call, endTransaction in the finally block would
      // roll them all back.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, so the transaction is always closed before the checkpoint
      // and VACUUM.
      super.endTransaction();
      // A full WAL checkpoint copies the write-ahead log into the main file so VACUUM works on the
      // current data. The returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when clearAllTables was
      // called from within an outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports needing. Room uses
  // this map to check that the builder was given every required converter.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DaoMapsToLoad.class, DaoMapsToLoad_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoGpxToLoad.class, DaoGpxToLoad_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoObdErrors.class, DaoObdErrors_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoTrackStates.class, DaoTrackStates_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoWaypointStates.class, DaoWaypointStates_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoLocations.class, DaoLocations_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoGpxRecorderPoints.class, DaoGpxRecorderPoints_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoGpxRecorderTracks.class, DaoGpxRecorderTracks_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoGpxRecorderWaypoints.class, DaoGpxRecorderWaypoints_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set because the schema declares no auto-migration specs.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations exist for this schema. Arrays.asList() with no arguments yields a
  // fixed-size empty list, so callers cannot add to it.
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  // Lazily creates the DAO with double-checked locking: a fast unsynchronized read, then a
  // re-check under the database monitor. Concurrent first calls therefore get the same single
  // instance.
  @Override
  public DaoMapsToLoad daoMapsToLoad() {
    // Fast path with no lock once the field is set. It relies on the field being volatile.
    if (_daoMapsToLoad != null) {
      return _daoMapsToLoad;
    } else {
      // Locks on the database object itself. All nine getters share this monitor, so first calls
      // to different DAOs briefly wait on each other.
      synchronized(this) {
        // Re-checked under the lock because another thread may have created the DAO between the
        // first read and acquiring the monitor.
        if(_daoMapsToLoad == null) {
          _daoMapsToLoad = new DaoMapsToLoad_Impl(this);
        }
        return _daoMapsToLoad;
      }
    }
  }

  // Same lazy single-instance pattern as daoMapsToLoad, for the GPX load queue DAO.
  @Override
  public DaoGpxToLoad daoGpxToLoad() {
    if (_daoGpxToLoad != null) {
      return _daoGpxToLoad;
    } else {
      synchronized(this) {
        if(_daoGpxToLoad == null) {
          _daoGpxToLoad = new DaoGpxToLoad_Impl(this);
        }
        return _daoGpxToLoad;
      }
    }
  }

  // Same lazy single-instance pattern, for the OBD errors DAO.
  @Override
  public DaoObdErrors daoObdErrors() {
    if (_daoObdErrors != null) {
      return _daoObdErrors;
    } else {
      synchronized(this) {
        if(_daoObdErrors == null) {
          _daoObdErrors = new DaoObdErrors_Impl(this);
        }
        return _daoObdErrors;
      }
    }
  }

  // Same lazy single-instance pattern, for the track states DAO.
  @Override
  public DaoTrackStates daoTrackStates() {
    if (_daoTrackStates != null) {
      return _daoTrackStates;
    } else {
      synchronized(this) {
        if(_daoTrackStates == null) {
          _daoTrackStates = new DaoTrackStates_Impl(this);
        }
        return _daoTrackStates;
      }
    }
  }

  // Same lazy single-instance pattern, for the waypoint states DAO.
  @Override
  public DaoWaypointStates daoWaypointStates() {
    if (_daoWaypointStates != null) {
      return _daoWaypointStates;
    } else {
      synchronized(this) {
        if(_daoWaypointStates == null) {
          _daoWaypointStates = new DaoWaypointStates_Impl(this);
        }
        return _daoWaypointStates;
      }
    }
  }

  // Same lazy single-instance pattern, for the saved locations DAO.
  @Override
  public DaoLocations daoLocations() {
    if (_daoLocations != null) {
      return _daoLocations;
    } else {
      synchronized(this) {
        if(_daoLocations == null) {
          _daoLocations = new DaoLocations_Impl(this);
        }
        return _daoLocations;
      }
    }
  }

  // Same lazy single-instance pattern, for the recorded points DAO.
  @Override
  public DaoGpxRecorderPoints daoGpxRecorderPoints() {
    if (_daoGpxRecorderPoints != null) {
      return _daoGpxRecorderPoints;
    } else {
      synchronized(this) {
        if(_daoGpxRecorderPoints == null) {
          _daoGpxRecorderPoints = new DaoGpxRecorderPoints_Impl(this);
        }
        return _daoGpxRecorderPoints;
      }
    }
  }

  // Same lazy single-instance pattern, for the recorded tracks DAO.
  @Override
  public DaoGpxRecorderTracks daoGpxRecorderTracks() {
    if (_daoGpxRecorderTracks != null) {
      return _daoGpxRecorderTracks;
    } else {
      synchronized(this) {
        if(_daoGpxRecorderTracks == null) {
          _daoGpxRecorderTracks = new DaoGpxRecorderTracks_Impl(this);
        }
        return _daoGpxRecorderTracks;
      }
    }
  }

  // Same lazy single-instance pattern, for the recorded waypoints DAO, which is the last of the
  // nine getters.
  @Override
  public DaoGpxRecorderWaypoints daoGpxRecorderWaypoints() {
    if (_daoGpxRecorderWaypoints != null) {
      return _daoGpxRecorderWaypoints;
    } else {
      synchronized(this) {
        if(_daoGpxRecorderWaypoints == null) {
          _daoGpxRecorderWaypoints = new DaoGpxRecorderWaypoints_Impl(this);
        }
        return _daoGpxRecorderWaypoints;
      }
    }
  }
}
