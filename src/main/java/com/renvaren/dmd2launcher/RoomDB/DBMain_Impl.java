/*
 * Room database implementation for three tables: apps, ignored_dtc and roadbook. Its open delegate
 * creates the tables and indexes on a fresh database and writes the schema hash into
 * room_master_table. It also drops the tables when asked. On open, it compares each table's real
 * columns and indexes with the expected layout and reports the first mismatch. The invalidation
 * tracker and clearAllTables both name the same three tables. Each DAO getter creates one instance
 * per database object, using double-checked locking on a volatile field.
 */
package com.renvaren.dmd2launcher.RoomDB;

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

@SuppressWarnings("deprecation")
public final class DBMain_Impl extends DBMain {
  /**
   * volatile lets the unlocked first read in daoApps see a fully built instance, or null, never a
   * half-built one. The same holds for the two fields below.
   */
  private volatile DaoApps _daoApps;

  private volatile DaoIgnoredDTC _daoIgnoredDTC;

  private volatile DaoRoadbook _daoRoadbook;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 2. The first hash string is also written into room_master_table in
    // createAllTables, so the two literals must stay identical.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "73893501127a93a4f38fc6c8212b64bd", "bc53892f98b55e6a063613722762dc26") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // package_name is both the primary key and the column of a unique index. Both appear again
        // in onValidateSchema, so a change here needs the matching change there, or every open
        // fails validation.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `apps` (`package_name` TEXT NOT NULL, `app_label` TEXT, `show_notification` INTEGER NOT NULL, `show_on_drawer` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_apps_package_name` ON `apps` (`package_name`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ignored_dtc` (`error_name` TEXT NOT NULL, `ignore_dtc` INTEGER NOT NULL, PRIMARY KEY(`error_name`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_ignored_dtc_error_name` ON `ignored_dtc` (`error_name`)");
        // Only isOpenRally and openRallyEntryIndex carry DEFAULT 0, and their validation entries
        // expect the default "0". Any other column given a default here would also need it in
        // onValidateSchema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `roadbook` (`name` TEXT NOT NULL, `date` INTEGER NOT NULL, `filePath` TEXT, `totalSingleDecimal` INTEGER NOT NULL, `partialSingleDecimal` INTEGER NOT NULL, `instrument1` INTEGER NOT NULL, `instrument2` INTEGER NOT NULL, `instrument3` INTEGER NOT NULL, `instrument5` INTEGER NOT NULL, `positionX` REAL NOT NULL, `positionY` REAL NOT NULL, `zoom` REAL NOT NULL, `colorInverted` INTEGER NOT NULL, `distanceCorrection` REAL NOT NULL, `totalDistance` REAL NOT NULL, `partialDistance` REAL NOT NULL, `totalTime` INTEGER NOT NULL, `travelTime` INTEGER NOT NULL, `maxSpeed` REAL NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `isOpenRally` INTEGER NOT NULL DEFAULT 0, `openRallyEntryIndex` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`name`))");
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_roadbook_name` ON `roadbook` (`name`)");
        // Statements run in order, so room_master_table exists before the insert below.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single row, overwritten each time this
        // runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '73893501127a93a4f38fc6c8212b64bd')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // room_master_table is not dropped here; only the three entity tables are.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `apps`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ignored_dtc`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `roadbook`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking for the tables named in createInvalidationTracker on this
        // connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step and removes Room's FTS sync triggers from the connection.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Column arguments are name, SQL type, not-null flag, position in the primary key (1 for
        // the key, 0 otherwise), default value and origin. The map capacity of 5 matches the five
        // apps columns.
        final Map<String, TableInfo.Column> _columnsApps = new HashMap<String, TableInfo.Column>(5);
        _columnsApps.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("app_label", new TableInfo.Column("app_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("show_notification", new TableInfo.Column("show_notification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("show_on_drawer", new TableInfo.Column("show_on_drawer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApps.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysApps = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesApps = new HashSet<TableInfo.Index>(1);
        _indicesApps.add(new TableInfo.Index("index_apps_package_name", true, Arrays.asList("package_name"), Arrays.asList("ASC")));
        final TableInfo _infoApps = new TableInfo("apps", _columnsApps, _foreignKeysApps, _indicesApps);
        // Reads the table's real schema from the open database so it can be compared with the
        // expected TableInfo.
        final TableInfo _existingApps = TableInfo.read(connection, "apps");
        // Returns at the first mismatch. If apps and roadbook both differ, only apps is reported,
        // with the expected and found layouts in the message.
        if (!_infoApps.equals(_existingApps)) {
          return new RoomOpenDelegate.ValidationResult(false, "apps(com.renvaren.dmd2launcher.RoomDB.EntityApps).\n"
                  + " Expected:\n" + _infoApps + "\n"
                  + " Found:\n" + _existingApps);
        }
        final Map<String, TableInfo.Column> _columnsIgnoredDtc = new HashMap<String, TableInfo.Column>(2);
        _columnsIgnoredDtc.put("error_name", new TableInfo.Column("error_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIgnoredDtc.put("ignore_dtc", new TableInfo.Column("ignore_dtc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysIgnoredDtc = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesIgnoredDtc = new HashSet<TableInfo.Index>(1);
        _indicesIgnoredDtc.add(new TableInfo.Index("index_ignored_dtc_error_name", true, Arrays.asList("error_name"), Arrays.asList("ASC")));
        final TableInfo _infoIgnoredDtc = new TableInfo("ignored_dtc", _columnsIgnoredDtc, _foreignKeysIgnoredDtc, _indicesIgnoredDtc);
        final TableInfo _existingIgnoredDtc = TableInfo.read(connection, "ignored_dtc");
        if (!_infoIgnoredDtc.equals(_existingIgnoredDtc)) {
          return new RoomOpenDelegate.ValidationResult(false, "ignored_dtc(com.renvaren.dmd2launcher.RoomDB.EntityIgnoredDTC).\n"
                  + " Expected:\n" + _infoIgnoredDtc + "\n"
                  + " Found:\n" + _existingIgnoredDtc);
        }
        // Capacity 23 matches the 23 roadbook columns listed below and in createAllTables.
        final Map<String, TableInfo.Column> _columnsRoadbook = new HashMap<String, TableInfo.Column>(23);
        _columnsRoadbook.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("totalSingleDecimal", new TableInfo.Column("totalSingleDecimal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("partialSingleDecimal", new TableInfo.Column("partialSingleDecimal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("instrument1", new TableInfo.Column("instrument1", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("instrument2", new TableInfo.Column("instrument2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("instrument3", new TableInfo.Column("instrument3", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("instrument5", new TableInfo.Column("instrument5", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("positionX", new TableInfo.Column("positionX", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("positionY", new TableInfo.Column("positionY", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("zoom", new TableInfo.Column("zoom", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("colorInverted", new TableInfo.Column("colorInverted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("distanceCorrection", new TableInfo.Column("distanceCorrection", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("totalDistance", new TableInfo.Column("totalDistance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("partialDistance", new TableInfo.Column("partialDistance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("totalTime", new TableInfo.Column("totalTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("travelTime", new TableInfo.Column("travelTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("maxSpeed", new TableInfo.Column("maxSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("isOpenRally", new TableInfo.Column("isOpenRally", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsRoadbook.put("openRallyEntryIndex", new TableInfo.Column("openRallyEntryIndex", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRoadbook = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRoadbook = new HashSet<TableInfo.Index>(1);
        _indicesRoadbook.add(new TableInfo.Index("index_roadbook_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoRoadbook = new TableInfo("roadbook", _columnsRoadbook, _foreignKeysRoadbook, _indicesRoadbook);
        final TableInfo _existingRoadbook = TableInfo.read(connection, "roadbook");
        if (!_infoRoadbook.equals(_existingRoadbook)) {
          return new RoomOpenDelegate.ValidationResult(false, "roadbook(com.renvaren.dmd2launcher.RoomDB.EntityRoadbook).\n"
                  + " Expected:\n" + _infoRoadbook + "\n"
                  + " Found:\n" + _existingRoadbook);
        }
        // Reached only when all three tables match their expected layout.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are used, so both maps stay empty and only the three table names
    // are tracked.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "apps","ignored_dtc","roadbook");
  }

  @Override
  public void clearAllTables() {
    // false is the foreign-key flag. None of the three tables declares a foreign key, so no
    // foreign-key handling is needed while clearing.
    super.performClear(false, "apps","ignored_dtc","roadbook");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports, so the database
    // can check that those converters were supplied.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DaoApps.class, DaoApps_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoIgnoredDTC.class, DaoIgnoredDTC_Impl.getRequiredConverters());
    _typeConvertersMap.put(DaoRoadbook.class, DaoRoadbook_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so this set and the list below are always empty.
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

  @Override
  public DaoApps daoApps() {
    // Fast path without a lock once the DAO exists. If two threads both see null, the first to
    // enter the lock creates the instance. The second sees it non-null inside the lock and returns
    // the same object.
    if (_daoApps != null) {
      return _daoApps;
    } else {
      synchronized(this) {
        if(_daoApps == null) {
          _daoApps = new DaoApps_Impl(this);
        }
        return _daoApps;
      }
    }
  }

  @Override
  public DaoIgnoredDTC daoIgnoredDTC() {
    if (_daoIgnoredDTC != null) {
      return _daoIgnoredDTC;
    } else {
      synchronized(this) {
        if(_daoIgnoredDTC == null) {
          _daoIgnoredDTC = new DaoIgnoredDTC_Impl(this);
        }
        return _daoIgnoredDTC;
      }
    }
  }

  @Override
  public DaoRoadbook daoRoadbook() {
    if (_daoRoadbook != null) {
      return _daoRoadbook;
    } else {
      synchronized(this) {
        if(_daoRoadbook == null) {
          _daoRoadbook = new DaoRoadbook_Impl(this);
        }
        return _daoRoadbook;
      }
    }
  }
}
