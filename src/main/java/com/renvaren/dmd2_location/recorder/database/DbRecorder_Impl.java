package com.renvaren.dmd2_location.recorder.database;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of DbRecorder at schema version 1: points, tracks and waypoints.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DbRecorder_Impl extends DbRecorder {
  private volatile DaoRecorderPoint _daoPoints;
  private volatile DaoRecorderWaypoint _daoWaypoints;
  private volatile DaoRecorderTracks _daoTracks;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    return new RoomOpenDelegate(1, "9b2e4f61c0d84a7e93f5a1c6d2b80e47", "74e08b2d6c1a5f39e7a48d0c16f4e2b9") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `speed` REAL NOT NULL, `track` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `tracks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `color` TEXT, `date` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `waypoints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `symbol` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b2e4f61c0d84a7e93f5a1c6d2b80e47')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `points`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `tracks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `waypoints`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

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

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        {
          final Map<String, TableInfo.Column> _c = new HashMap<String, TableInfo.Column>(7);
          _c.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("track", new TableInfo.Column("track", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          final TableInfo _info = new TableInfo("points", _c, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
          final TableInfo _existing = TableInfo.read(connection, "points");
          if (!_info.equals(_existing)) {
            return new RoomOpenDelegate.ValidationResult(false, "points(com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint).\n"
                    + " Expected:\n" + _info + "\n Found:\n" + _existing);
          }
        }
        {
          final Map<String, TableInfo.Column> _c = new HashMap<String, TableInfo.Column>(5);
          _c.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          final TableInfo _info = new TableInfo("tracks", _c, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
          final TableInfo _existing = TableInfo.read(connection, "tracks");
          if (!_info.equals(_existing)) {
            return new RoomOpenDelegate.ValidationResult(false, "tracks(com.renvaren.dmd2_location.recorder.database.EntityRecorderTrack).\n"
                    + " Expected:\n" + _info + "\n Found:\n" + _existing);
          }
        }
        {
          final Map<String, TableInfo.Column> _c = new HashMap<String, TableInfo.Column>(7);
          _c.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("symbol", new TableInfo.Column("symbol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _c.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          final TableInfo _info = new TableInfo("waypoints", _c, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
          final TableInfo _existing = TableInfo.read(connection, "waypoints");
          if (!_info.equals(_existing)) {
            return new RoomOpenDelegate.ValidationResult(false, "waypoints(com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint).\n"
                    + " Expected:\n" + _info + "\n Found:\n" + _existing);
          }
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "points", "tracks", "waypoints");
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, "points", "tracks", "waypoints");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _map = new HashMap<Class<?>, List<Class<?>>>();
    _map.put(DaoRecorderPoint.class, DaoRecorderPoint_Impl.getRequiredConverters());
    _map.put(DaoRecorderWaypoint.class, DaoRecorderWaypoint_Impl.getRequiredConverters());
    _map.put(DaoRecorderTracks.class, DaoRecorderTracks_Impl.getRequiredConverters());
    return _map;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public DaoRecorderPoint daoPoints() {
    if (_daoPoints == null) {
      synchronized(this) {
        if (_daoPoints == null) {
          _daoPoints = new DaoRecorderPoint_Impl(this);
        }
      }
    }
    return _daoPoints;
  }

  @Override
  public DaoRecorderWaypoint daoWaypoints() {
    if (_daoWaypoints == null) {
      synchronized(this) {
        if (_daoWaypoints == null) {
          _daoWaypoints = new DaoRecorderWaypoint_Impl(this);
        }
      }
    }
    return _daoWaypoints;
  }

  @Override
  public DaoRecorderTracks daoTracks() {
    if (_daoTracks == null) {
      synchronized(this) {
        if (_daoTracks == null) {
          _daoTracks = new DaoRecorderTracks_Impl(this);
        }
      }
    }
    return _daoTracks;
  }
}
