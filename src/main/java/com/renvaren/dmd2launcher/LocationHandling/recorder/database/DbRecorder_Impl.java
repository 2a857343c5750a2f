/*
 * Stores the recorder database's three tables (points, waypoints and tracks) and hands out their
 * DAO implementations. Room drives the open delegate: on a new file it calls createAllTables, and
 * on each open it checks the live schema in onValidateSchema and starts the invalidation tracker.
 * That tracker watches the same three table names that clearAllTables empties. The DAO getters
 * pass this instance to each DAO and create each one at most once. Any change to a column, type,
 * nullability or index must be made in createAllTables and onValidateSchema together, with a
 * matching identity hash, or validation fails on open.
 */
package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class DbRecorder_Impl extends DbRecorder {
  // Cached DAO, null until daoPoints first runs; volatile so the getter's unlocked read sees a
  // fully built object that was published inside the synchronized block.
  private volatile DaoRecorderPoint _daoRecorderPoint;

  // Cached waypoint DAO, same lazy rule as the point DAO.
  private volatile DaoRecorderWaypoint _daoRecorderWaypoint;

  // Cached track DAO, same lazy rule as the point DAO.
  private volatile DaoRecorderTracks _daoRecorderTracks;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1 plus two hashes; the first string must equal the value createAllTables
    // writes into room_master_table, since that stored value is compared on later opens.
    // getAutoMigrations supplies no steps, so this class defines nothing beyond version 1.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "e5c49d97fbecdf876c0b8e5341b82086", "adf8359c249f32608ec2eed41fce6512") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Each CREATE uses IF NOT EXISTS, so running it on a file that already has the table
        // leaves it and its rows as they are. The track column is a plain INTEGER with no foreign
        // key, so the schema itself does not tie a point to a row in tracks.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `speed` REAL NOT NULL, `track` INTEGER NOT NULL)");
        // This unique index repeats the uniqueness the primary key already gives id;
        // onValidateSchema expects it under this exact name, so removing it here alone makes
        // validation fail.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_points_id` ON `points` (`id`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `waypoints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `symbol` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL)");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_waypoints_id` ON `waypoints` (`id`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `tracks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `color` TEXT)");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_id` ON `tracks` (`id`)");
        // Row id 42 is the single bookkeeping row, and INSERT OR REPLACE keeps it at one row when
        // this runs again.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e5c49d97fbecdf876c0b8e5341b82086')");
      }

      // Drops only the three entity tables; room_master_table stays, so a following
      // createAllTables replaces its row rather than adding a second one.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `points`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `waypoints`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `tracks`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      // Starts table-change tracking for this connection; without it, observers of the three
      // tables would not be told about writes.
      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds the expected TableInfo for each table and compares it with TableInfo.read of the
      // live file, in the order points, waypoints, tracks. The first mismatch returns false with
      // an Expected/Found message, and later tables are not checked. Column arguments are name,
      // SQL type, not-null flag, primary key position (1 for id, 0 elsewhere) and default value.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // Seven entries to match the points CREATE statement; a column that is in the file but not
        // here, or the reverse, makes equals return false.
        final Map<String, TableInfo.Column> _columnsPoints = new HashMap<String, TableInfo.Column>(7);
        _columnsPoints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPoints.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPoints.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPoints.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPoints.put("track", new TableInfo.Column("track", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPoints = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesPoints = new HashSet<TableInfo.Index>(1);
        _indicesPoints.add(new TableInfo.Index("index_points_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoPoints = new TableInfo("points", _columnsPoints, _foreignKeysPoints, _indicesPoints);
        final TableInfo _existingPoints = TableInfo.read(connection, "points");
        if (!_infoPoints.equals(_existingPoints)) {
          return new RoomOpenDelegate.ValidationResult(false, "points(com.renvaren.dmd2launcher.LocationHandling.recorder.database.EntityRecorderPoint).\n"
                  + " Expected:\n" + _infoPoints + "\n"
                  + " Found:\n" + _existingPoints);
        }
        final Map<String, TableInfo.Column> _columnsWaypoints = new HashMap<String, TableInfo.Column>(7);
        _columnsWaypoints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // title, description and symbol are nullable TEXT (not-null false), matching the missing
        // NOT NULL in createAllTables.
        _columnsWaypoints.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaypoints.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaypoints.put("symbol", new TableInfo.Column("symbol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaypoints.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaypoints.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaypoints.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysWaypoints = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesWaypoints = new HashSet<TableInfo.Index>(1);
        _indicesWaypoints.add(new TableInfo.Index("index_waypoints_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoWaypoints = new TableInfo("waypoints", _columnsWaypoints, _foreignKeysWaypoints, _indicesWaypoints);
        final TableInfo _existingWaypoints = TableInfo.read(connection, "waypoints");
        if (!_infoWaypoints.equals(_existingWaypoints)) {
          return new RoomOpenDelegate.ValidationResult(false, "waypoints(com.renvaren.dmd2launcher.LocationHandling.recorder.database.EntityRecorderWaypoint).\n"
                  + " Expected:\n" + _infoWaypoints + "\n"
                  + " Found:\n" + _existingWaypoints);
        }
        final Map<String, TableInfo.Column> _columnsTracks = new HashMap<String, TableInfo.Column>(4);
        _columnsTracks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracks.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracks.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracks.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysTracks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesTracks = new HashSet<TableInfo.Index>(1);
        _indicesTracks.add(new TableInfo.Index("index_tracks_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoTracks = new TableInfo("tracks", _columnsTracks, _foreignKeysTracks, _indicesTracks);
        final TableInfo _existingTracks = TableInfo.read(connection, "tracks");
        if (!_infoTracks.equals(_existingTracks)) {
          return new RoomOpenDelegate.ValidationResult(false, "tracks(com.renvaren.dmd2launcher.LocationHandling.recorder.database.EntityRecorderTrack).\n"
                  + " Expected:\n" + _infoTracks + "\n"
                  + " Found:\n" + _existingTracks);
        }
        // Reached only when all three tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The observed names must match the entity tables exactly; there are no shadow or view tables
    // to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "points","waypoints","tracks");
  }

  @Override
  public void clearAllTables() {
    // false means no foreign keys need handling while clearing, which fits the empty foreign key
    // sets expected in onValidateSchema.
    super.performClear(false, "points", "waypoints", "tracks");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Pairs each DAO interface with the converter classes its implementation reports.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DaoRecorderPoint.class, DaoRecorderPoint_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoRecorderWaypoint.class, DaoRecorderWaypoint_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoRecorderTracks.class, DaoRecorderTracks_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation: after the first call, the unlocked read returns the cached DAO.
  // The second null check inside the lock stops two threads that both saw null from building two
  // instances.
  @Override
  public DaoRecorderPoint daoPoints() {
    if (_daoRecorderPoint != null) {
      return _daoRecorderPoint;
    } else {
      synchronized(this) {
        if(_daoRecorderPoint == null) {
          _daoRecorderPoint = new DaoRecorderPoint_Impl(this);
        }
        return _daoRecorderPoint;
      }
    }
  }

  // Same double-checked creation as daoPoints, for the waypoint DAO.
  @Override
  public DaoRecorderWaypoint daoWaypoints() {
    if (_daoRecorderWaypoint != null) {
      return _daoRecorderWaypoint;
    } else {
      synchronized(this) {
        if(_daoRecorderWaypoint == null) {
          _daoRecorderWaypoint = new DaoRecorderWaypoint_Impl(this);
        }
        return _daoRecorderWaypoint;
      }
    }
  }

  // Same double-checked creation as daoPoints, for the track DAO.
  @Override
  public DaoRecorderTracks daoTracks() {
    if (_daoRecorderTracks != null) {
      return _daoRecorderTracks;
    } else {
      synchronized(this) {
        if(_daoRecorderTracks == null) {
          _daoRecorderTracks = new DaoRecorderTracks_Impl(this);
        }
        return _daoRecorderTracks;
      }
    }
  }
}
