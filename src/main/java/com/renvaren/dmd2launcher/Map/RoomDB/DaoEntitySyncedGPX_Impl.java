/*
 * Stores and reads GPX records in the synced_gpx table through Room's SQLite connection API, as
 * the implementation of DaoEntitySyncedGPX. Every method hands a lambda to DBUtil.performBlocking,
 * which runs it on a connection from the shared RoomDatabase. Reads pass read-only true without a
 * transaction, and writes pass read-only false inside a transaction. Reads prepare a SELECT, find
 * each column's index by name, then copy each row into a new EntitySyncedGPX, turning SQL NULL
 * into Java null for text and 0/1 integers into booleans. Writes bind their arguments in
 * placeholder order and step the statement once. markDeleted only flags rows, several list queries
 * hide flagged rows, and purgeDeleted or the delete methods remove rows for good.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one RoomDatabase and one insert adapter, both set in the constructor and final, so the
 * object keeps no other state between calls and all data lives in the database. The unchecked and
 * deprecation warnings are silenced for the whole class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoEntitySyncedGPX_Impl implements DaoEntitySyncedGPX {
  // Database whose connections every method borrows through DBUtil.performBlocking; no method here
  // reaches synced_gpx any other way.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert call; it supplies the INSERT OR
  // REPLACE text and copies an entity's fields into its 19 placeholders.
  private final EntityInsertAdapter<EntitySyncedGPX> __insertAdapterOfEntitySyncedGPX;

  // Only stores the database and builds the adapter; no SQL statement is prepared or run here, so
  // the first database work happens on the first method call.
  public DaoEntitySyncedGPX_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose two overrides must agree: createQuery fixes the column order and
    // bind fills the placeholders in that same order.
    this.__insertAdapterOfEntitySyncedGPX = new EntityInsertAdapter<EntitySyncedGPX>() {
      // The text returned here is the statement the adapter prepares for each insert.
      @Override
      protected String createQuery() {
        // OR REPLACE means a row that collides with an existing key is removed and the new row
        // written, so insert also overwrites the whole of an existing row. nullif(?, 0) sends an
        // id of 0 as NULL. If id is an INTEGER PRIMARY KEY, SQLite then gives the row a fresh
        // rowid, while any other id keeps its value and replaces the row that already has it.
        return "INSERT OR REPLACE INTO `synced_gpx` (`id`,`server_id`,`title`,`local_file_path`,`remote_file_path`,`remote_file_name`,`show_on_map`,`remote_updated_at`,`local_updated_at`,`last_synced_at`,`is_deleted`,`is_loaded`,`owner_id`,`share_id`,`color`,`gpx_length_km`,`gpx_tracks_count`,`gpx_routes_count`,`gpx_waypoints_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers must follow the column list in createQuery: 1 is id, 2 to 6 are the
      // five text columns, 7 is show_on_map, and so on up to 19 for gpx_waypoints_count. Adding or
      // moving a column means changing both lists together, otherwise values land in the wrong
      // columns without any error.
      @Override
      protected void bind(final SQLiteStatement statement,
          final EntitySyncedGPX entity) {
        // id is read as the public field, not through a getter, and bound as given; nullif in the
        // SQL is what turns 0 into NULL.
        statement.bindLong(1, entity.id);
        // Each nullable string gets bindNull when it is null, so the column holds SQL NULL, which
        // the read methods map back to null; otherwise the text is bound as it is.
        if (entity.getServer_id() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getServer_id());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getLocal_file_path() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getLocal_file_path());
        }
        if (entity.getRemote_file_path() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRemote_file_path());
        }
        if (entity.getRemote_file_name() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRemote_file_name());
        }
        // Booleans are stored as integers, true as 1 and false as 0, which is what the show_on_map
        // = 1 and is_deleted = 0 filters in the queries compare against.
        final int _tmp = entity.getShow_on_map() ? 1 : 0;
        statement.bindLong(7, _tmp);
        // The three timestamps are bound straight with bindLong, with no null branch unlike the
        // text columns; their unit is whatever the caller stores.
        statement.bindLong(8, entity.getRemote_updated_at());
        statement.bindLong(9, entity.getLocal_updated_at());
        statement.bindLong(10, entity.getLast_synced_at());
        // is_deleted uses the same 1/0 encoding; inserting an entity with this flag set makes it
        // invisible to the list queries that test is_deleted = 0.
        final int _tmp_1 = entity.getIs_deleted() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
        // is_loaded is stored the same way and is the column getLoadedGpx selects on.
        final int _tmp_2 = entity.getIs_loaded() ? 1 : 0;
        statement.bindLong(12, _tmp_2);
        // A null owner is stored as NULL, and such a row can never be matched by getByOwner or
        // deleteByOwner, since SQL equality with NULL is never true.
        if (entity.getOwner_id() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getOwner_id());
        }
        // share_id follows the same null-to-NULL rule; no method in this class filters on it.
        if (entity.getShare_id() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getShare_id());
        }
        // color is kept as plain text exactly as the entity holds it; this class does not parse or
        // check it.
        if (entity.getColor() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getColor());
        }
        // The float length is widened to double for bindDouble; for example 0.1f is written as
        // 0.10000000149011612, and the read methods narrow it back to 0.1f.
        statement.bindDouble(16, entity.getGpx_length_km());
        // The three counts are ints widened to long for bindLong, so any value written here fits
        // back into an int when read.
        statement.bindLong(17, entity.getGpx_tracks_count());
        statement.bindLong(18, entity.getGpx_routes_count());
        statement.bindLong(19, entity.getGpx_waypoints_count());
      }
    };
  }

  // Writes one entity with INSERT OR REPLACE and returns the rowid SQLite reports for the written
  // row, which is the newly assigned id when the entity's id was 0.
  @Override
  public long insert(final EntitySyncedGPX gpx) {
    // Arguments are the database, read-only false and in-transaction true; every write method
    // below uses the same pair, while reads use true and false.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfEntitySyncedGPX.insertAndReturnId(_connection, gpx);
    });
  }

  // Returns every row, including ones flagged is_deleted, hidden from the map or not loaded, in
  // whatever order SQLite yields them since there is no ORDER BY; an empty table gives an empty
  // list, not null.
  @Override
  public List<EntitySyncedGPX> getAll() {
    final String _sql = "SELECT * FROM synced_gpx";
    // Read-only true and transaction false: the query only needs a connection, not a transaction.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The statement is prepared inside the lambda so it belongs to the borrowed connection, and
      // it is closed in the finally block before the lambda returns.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column indexes are looked up by name once, before stepping, so the row loop does no
        // string lookups and the column order of SELECT * does not matter. A column missing from
        // the table makes getColumnIndexOrThrow throw before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        // Created before stepping, so a table with no rows yields this empty list.
        final List<EntitySyncedGPX> _result = new ArrayList<EntitySyncedGPX>();
        // step() moves to the next row and returns false after the last one, ending the loop; each
        // pass builds a fresh entity, so the returned objects share no state.
        while (_stmt.step()) {
          final EntitySyncedGPX _item;
          _item = new EntitySyncedGPX();
          // id is written to the public field directly, the same field bind reads, while every
          // other column goes through a setter.
          _item.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          // isNull is tested before getText so a NULL column becomes Java null; every text column
          // below follows this same two-branch pattern.
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _item.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          _item.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _item.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _item.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          // The stored integer is cast to int and any non-zero value counts as true, so a row
          // holding 2 in show_on_map reads as shown here, although the show_on_map = 1 filters in
          // other queries would not select it.
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _item.setShow_on_map(_tmpShow_on_map);
          // Timestamp columns are read with getLong and no isNull test; SQLite's integer read of a
          // NULL value yields 0.
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          // is_deleted uses the same non-zero test, so 0 reads as false and 1 as true.
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          _item.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _item.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _item.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _item.setColor(_tmpColor);
          // Read as double and narrowed to float, reversing the widening done in bind, so a value
          // written as 0.1f comes back as 0.1f.
          _item.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          // The counts are narrowed from long to int; values that reached the table through bind
          // always fit, since they started as ints.
          _item.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _item.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _item.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
          _result.add(_item);
        }
        // Every row has been mapped by this point; the list is returned after the finally block
        // has closed the statement.
        return _result;
      } finally {
        // Runs whether mapping succeeds or throws, so the prepared statement is always released
        // before performBlocking finishes with the connection.
        _stmt.close();
      }
    });
  }

  // Looks up one row by server_id and returns it, or null when no row matches. LIMIT 1 without
  // ORDER BY means that if several rows share a server_id, SQLite decides which one comes back.
  @Override
  public EntitySyncedGPX getByServerId(final String serverId) {
    final String _sql = "SELECT * FROM synced_gpx WHERE server_id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Index 1 is the only placeholder, the one in the WHERE clause.
        int _argIndex = 1;
        // A null serverId is bound as SQL NULL, and server_id = NULL is never true in SQL, so a
        // null argument returns null here even when rows with a NULL server_id exist.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        // Declared final and assigned once in either branch below, so every path returns a defined
        // value.
        final EntitySyncedGPX _result;
        // Only one step is taken: true means a row was found and is mapped, false leaves the
        // result null.
        if (_stmt.step()) {
          _result = new EntitySyncedGPX();
          _result.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _result.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _result.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          _result.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _result.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _result.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _result.setShow_on_map(_tmpShow_on_map);
          // remote_updated_at is one of the two columns markSynced writes, so after markSynced(id,
          // 1000, 2000) this reads 1000.
          _result.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _result.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          // last_synced_at receives markSynced's third argument; with the same call it reads 2000.
          _result.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _result.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          _result.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _result.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _result.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _result.setColor(_tmpColor);
          _result.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _result.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _result.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _result.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
        } else {
          // No matching row is reported as null rather than an exception, so callers must test for
          // null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds the row whose id equals the argument. The query has no LIMIT, but only the first row is
  // stepped, so at most one entity is built; an id with no row, such as one never assigned,
  // returns null.
  @Override
  public EntitySyncedGPX getById(final long id) {
    final String _sql = "SELECT * FROM synced_gpx WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The primitive long needs no null branch, unlike the string lookups.
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        final EntitySyncedGPX _result;
        // A single step is enough here; any further rows, which a key column would not produce,
        // are never read.
        if (_stmt.step()) {
          _result = new EntitySyncedGPX();
          _result.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _result.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _result.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          _result.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _result.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _result.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _result.setShow_on_map(_tmpShow_on_map);
          _result.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _result.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _result.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _result.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          // is_loaded is the flag setLoaded and setLoadedByServerId change, so this reflects the
          // latest of those calls for the row.
          _result.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _result.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _result.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _result.setColor(_tmpColor);
          _result.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _result.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _result.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _result.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
        } else {
          // Same null result as getByServerId when nothing matches.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns rows flagged for display and not soft-deleted. getPendingDownloads and
  // getDownloadedGpx split exactly this set by whether local_file_path holds a non-empty string.
  @Override
  public List<EntitySyncedGPX> getVisibleGpx() {
    // Matches only the stored integers 1 and 0, which are what bind and the setters write for true
    // and false.
    final String _sql = "SELECT * FROM synced_gpx WHERE show_on_map = 1 AND is_deleted = 0";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        // An empty list, not null, when no row is both shown and not deleted.
        final List<EntitySyncedGPX> _result = new ArrayList<EntitySyncedGPX>();
        while (_stmt.step()) {
          final EntitySyncedGPX _item;
          _item = new EntitySyncedGPX();
          _item.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _item.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          _item.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _item.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _item.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          // Every row here reads back show_on_map true and is_deleted false, since the WHERE
          // clause filtered on both.
          _item.setShow_on_map(_tmpShow_on_map);
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          _item.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _item.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _item.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _item.setColor(_tmpColor);
          _item.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _item.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _item.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _item.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
          _result.add(_item);
        }
        // Rows appear in SQLite's natural order; callers that need a fixed order must sort the
        // list themselves.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns rows with is_loaded = 1. Unlike the other filtered queries it does not test
  // is_deleted, so a soft-deleted row still flagged loaded stays in this list until setLoaded
  // clears the flag or a delete removes the row.
  @Override
  public List<EntitySyncedGPX> getLoadedGpx() {
    // No binding is needed because the only value compared is the constant 1 written into the SQL
    // text.
    final String _sql = "SELECT * FROM synced_gpx WHERE is_loaded = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        final List<EntitySyncedGPX> _result = new ArrayList<EntitySyncedGPX>();
        while (_stmt.step()) {
          final EntitySyncedGPX _item;
          _item = new EntitySyncedGPX();
          _item.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _item.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          _item.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _item.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _item.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _item.setShow_on_map(_tmpShow_on_map);
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          // Always true for rows returned here, because of the WHERE clause.
          _item.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _item.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _item.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _item.setColor(_tmpColor);
          _item.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _item.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _item.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _item.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
          _result.add(_item);
        }
        // An empty list when no row is flagged loaded.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the owner's rows that are not soft-deleted, or an empty list when there are none.
  @Override
  public List<EntitySyncedGPX> getByOwner(final String ownerId) {
    final String _sql = "SELECT * FROM synced_gpx WHERE owner_id = ? AND is_deleted = 0";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null ownerId binds NULL, and owner_id = NULL never holds, so null yields an empty
        // list; rows stored with a NULL owner_id cannot be fetched through this method.
        if (ownerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ownerId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        // Filled in step order; several rows for one owner each become a separate entity.
        final List<EntitySyncedGPX> _result = new ArrayList<EntitySyncedGPX>();
        while (_stmt.step()) {
          final EntitySyncedGPX _item;
          _item = new EntitySyncedGPX();
          _item.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _item.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          _item.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _item.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _item.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _item.setShow_on_map(_tmpShow_on_map);
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          _item.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          // owner_id always equals the ownerId argument for rows returned here, since only equal
          // values pass the WHERE clause.
          _item.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _item.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _item.setColor(_tmpColor);
          _item.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _item.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _item.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _item.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
          _result.add(_item);
        }
        // Returned after the finally block closes the statement, as in the other list queries.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every row not soft-deleted, whatever its show_on_map, is_loaded or owner; it differs
  // from getAll only by the is_deleted = 0 test.
  @Override
  public List<EntitySyncedGPX> getAllNotDeleted() {
    // Rows marked by markDeleted are left out, but they stay in the table until purgeDeleted or a
    // delete method removes them.
    final String _sql = "SELECT * FROM synced_gpx WHERE is_deleted = 0";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        // An empty list when the table is empty or every row is flagged deleted.
        final List<EntitySyncedGPX> _result = new ArrayList<EntitySyncedGPX>();
        while (_stmt.step()) {
          final EntitySyncedGPX _item;
          _item = new EntitySyncedGPX();
          _item.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _item.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          _item.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _item.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _item.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _item.setShow_on_map(_tmpShow_on_map);
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          _item.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _item.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _item.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _item.setColor(_tmpColor);
          _item.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _item.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _item.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _item.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
          _result.add(_item);
        }
        // The same mapping as getAll, so each entity carries all 19 columns.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns visible, not-deleted rows with no usable local path, meaning local_file_path is NULL
  // or the empty string. For example, a visible row with local_file_path '' is listed here, and
  // after setLocalFilePath(id, "track.gpx") it moves to getDownloadedGpx.
  @Override
  public List<EntitySyncedGPX> getPendingDownloads() {
    // Both NULL and '' are tested because either can be stored: setLocalFilePath and insert bind a
    // null path as NULL and pass an empty string through unchanged.
    final String _sql = "SELECT * FROM synced_gpx WHERE show_on_map = 1 AND is_deleted = 0 AND (local_file_path IS NULL OR local_file_path = '')";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        final List<EntitySyncedGPX> _result = new ArrayList<EntitySyncedGPX>();
        while (_stmt.step()) {
          final EntitySyncedGPX _item;
          _item = new EntitySyncedGPX();
          _item.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _item.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          // Always null or empty for rows returned here, because of the WHERE clause.
          _item.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _item.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _item.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _item.setShow_on_map(_tmpShow_on_map);
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          _item.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _item.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _item.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _item.setColor(_tmpColor);
          _item.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _item.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _item.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _item.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
          _result.add(_item);
        }
        // An empty list means every visible, not-deleted row already has a non-empty local path,
        // or there are no such rows.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns visible, not-deleted rows whose local_file_path is a non-empty string, the complement
  // of getPendingDownloads within getVisibleGpx's rows.
  @Override
  public List<EntitySyncedGPX> getDownloadedGpx() {
    // In SQL, NULL != '' yields NULL, which WHERE treats as false, so NULL paths fail either test;
    // together the two conditions admit only non-empty text.
    final String _sql = "SELECT * FROM synced_gpx WHERE show_on_map = 1 AND is_deleted = 0 AND local_file_path IS NOT NULL AND local_file_path != ''";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "server_id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfLocalFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_file_path");
        final int _columnIndexOfRemoteFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_path");
        final int _columnIndexOfRemoteFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_file_name");
        final int _columnIndexOfShowOnMap = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_map");
        final int _columnIndexOfRemoteUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remote_updated_at");
        final int _columnIndexOfLocalUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "local_updated_at");
        final int _columnIndexOfLastSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_synced_at");
        final int _columnIndexOfIsDeleted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_deleted");
        final int _columnIndexOfIsLoaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_loaded");
        final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
        final int _columnIndexOfShareId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "share_id");
        final int _columnIndexOfColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _columnIndexOfGpxLengthKm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_length_km");
        final int _columnIndexOfGpxTracksCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_tracks_count");
        final int _columnIndexOfGpxRoutesCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_routes_count");
        final int _columnIndexOfGpxWaypointsCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpx_waypoints_count");
        final List<EntitySyncedGPX> _result = new ArrayList<EntitySyncedGPX>();
        while (_stmt.step()) {
          final EntitySyncedGPX _item;
          _item = new EntitySyncedGPX();
          _item.id = _stmt.getLong(_columnIndexOfId);
          final String _tmpServer_id;
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null;
          } else {
            _tmpServer_id = _stmt.getText(_columnIndexOfServerId);
          }
          _item.setServer_id(_tmpServer_id);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpLocal_file_path;
          if (_stmt.isNull(_columnIndexOfLocalFilePath)) {
            _tmpLocal_file_path = null;
          } else {
            _tmpLocal_file_path = _stmt.getText(_columnIndexOfLocalFilePath);
          }
          // Non-null and non-empty for every row returned here.
          _item.setLocal_file_path(_tmpLocal_file_path);
          final String _tmpRemote_file_path;
          if (_stmt.isNull(_columnIndexOfRemoteFilePath)) {
            _tmpRemote_file_path = null;
          } else {
            _tmpRemote_file_path = _stmt.getText(_columnIndexOfRemoteFilePath);
          }
          _item.setRemote_file_path(_tmpRemote_file_path);
          final String _tmpRemote_file_name;
          if (_stmt.isNull(_columnIndexOfRemoteFileName)) {
            _tmpRemote_file_name = null;
          } else {
            _tmpRemote_file_name = _stmt.getText(_columnIndexOfRemoteFileName);
          }
          _item.setRemote_file_name(_tmpRemote_file_name);
          final boolean _tmpShow_on_map;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowOnMap));
          _tmpShow_on_map = _tmp != 0;
          _item.setShow_on_map(_tmpShow_on_map);
          _item.setRemote_updated_at(_stmt.getLong(_columnIndexOfRemoteUpdatedAt));
          _item.setLocal_updated_at(_stmt.getLong(_columnIndexOfLocalUpdatedAt));
          _item.setLast_synced_at(_stmt.getLong(_columnIndexOfLastSyncedAt));
          final boolean _tmpIs_deleted;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsDeleted));
          _tmpIs_deleted = _tmp_1 != 0;
          _item.setIs_deleted(_tmpIs_deleted);
          final boolean _tmpIs_loaded;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsLoaded));
          _tmpIs_loaded = _tmp_2 != 0;
          _item.setIs_loaded(_tmpIs_loaded);
          final String _tmpOwner_id;
          if (_stmt.isNull(_columnIndexOfOwnerId)) {
            _tmpOwner_id = null;
          } else {
            _tmpOwner_id = _stmt.getText(_columnIndexOfOwnerId);
          }
          _item.setOwner_id(_tmpOwner_id);
          final String _tmpShare_id;
          if (_stmt.isNull(_columnIndexOfShareId)) {
            _tmpShare_id = null;
          } else {
            _tmpShare_id = _stmt.getText(_columnIndexOfShareId);
          }
          _item.setShare_id(_tmpShare_id);
          final String _tmpColor;
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null;
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor);
          }
          _item.setColor(_tmpColor);
          _item.setGpx_length_km((float) (_stmt.getDouble(_columnIndexOfGpxLengthKm)));
          _item.setGpx_tracks_count((int) (_stmt.getLong(_columnIndexOfGpxTracksCount)));
          _item.setGpx_routes_count((int) (_stmt.getLong(_columnIndexOfGpxRoutesCount)));
          _item.setGpx_waypoints_count((int) (_stmt.getLong(_columnIndexOfGpxWaypointsCount)));
          _result.add(_item);
        }
        // A row appears in this list or in getPendingDownloads' list, never both, as long as it is
        // shown and not deleted.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes the row with this id for good, without going through the is_deleted flag; an id with
  // no row changes nothing and raises no error.
  @Override
  public void deleteById(final long id) {
    final String _sql = "DELETE FROM synced_gpx WHERE id = ?";
    // Write pattern: read-only false and in-transaction true. The lambda returns null only because
    // performBlocking expects a result, which this void method discards.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // A single step runs the DELETE; it produces no rows, so its boolean result is not used.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes every row with the given server_id, not just one, so rows sharing a server_id are all
  // deleted.
  @Override
  public void deleteByServerId(final String serverId) {
    final String _sql = "DELETE FROM synced_gpx WHERE server_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null serverId binds NULL, which matches no row, so nothing is deleted.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Empties the table in one statement within a transaction; flagged and live rows alike are
  // removed.
  @Override
  public void deleteAll() {
    final String _sql = "DELETE FROM synced_gpx";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Without a WHERE clause this single step deletes every row at once.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Hard-deletes all rows of one owner, including soft-deleted ones, which getByOwner would have
  // hidden.
  @Override
  public void deleteByOwner(final String ownerId) {
    final String _sql = "DELETE FROM synced_gpx WHERE owner_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null ownerId matches no row, so rows with a NULL owner_id are never removed this way.
        if (ownerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ownerId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Flags every row with this server_id as deleted and leaves it in place. getAll, getById,
  // getByServerId and getLoadedGpx still return such rows, while getVisibleGpx, getByOwner,
  // getAllNotDeleted and the two download queries hide them until purgeDeleted runs.
  @Override
  public void markDeleted(final String serverId) {
    final String _sql = "UPDATE synced_gpx SET is_deleted = 1 WHERE server_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null serverId updates no row, since server_id = NULL is never true.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Records a sync on one row chosen by id, changing only last_synced_at and remote_updated_at.
  @Override
  public void markSynced(final long id, final long remoteUpdatedAt, final long lastSyncedAt) {
    // Placeholders follow the SQL text, not the parameter list: 1 is last_synced_at, 2 is
    // remote_updated_at, 3 is id. So markSynced(7, 1000, 2000) sets last_synced_at to 2000 and
    // remote_updated_at to 1000 on the row with id 7.
    final String _sql = "UPDATE synced_gpx SET last_synced_at = ?, remote_updated_at = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // lastSyncedAt is bound first because it fills the first placeholder; swapping the two
        // bindings would store each timestamp in the other column.
        _stmt.bindLong(_argIndex, lastSyncedAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, remoteUpdatedAt);
        _argIndex = 3;
        // An id with no row makes the UPDATE touch nothing, with no error.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sets or clears the loaded flag of one row by id, leaving every other column as it was.
  @Override
  public void setLoaded(final long id, final boolean isLoaded) {
    final String _sql = "UPDATE synced_gpx SET is_loaded = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // true is stored as 1 and false as 0, matching getLoadedGpx's is_loaded = 1 test.
        final int _tmp = isLoaded ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Same flag change as setLoaded but matched by server_id, so it applies to every row carrying
  // that server_id; a null serverId matches none.
  @Override
  public void setLoadedByServerId(final String serverId, final boolean isLoaded) {
    final String _sql = "UPDATE synced_gpx SET is_loaded = ? WHERE server_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Encoded 1/0 the same way as in setLoaded, so both methods feed the same getLoadedGpx
        // filter.
        final int _tmp = isLoaded ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Sets or clears one row's local path. A null or empty path puts a visible, not-deleted row into
  // getPendingDownloads, and any other string moves it to getDownloadedGpx.
  @Override
  public void setLocalFilePath(final long id, final String localFilePath) {
    final String _sql = "UPDATE synced_gpx SET local_file_path = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null path is stored as NULL, which getPendingDownloads' IS NULL test accepts just like
        // the empty string.
        if (localFilePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, localFilePath);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Turns map display on or off for every row with this server_id; false takes those rows out of
  // getVisibleGpx, getPendingDownloads and getDownloadedGpx together.
  @Override
  public void setShowOnMap(final String serverId, final boolean showOnMap) {
    final String _sql = "UPDATE synced_gpx SET show_on_map = ? WHERE server_id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = showOnMap ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // A null serverId matches no row, so the call changes nothing.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Hard-deletes only rows flagged by markDeleted, leaving rows with is_deleted = 0 alone; a
  // second call right after the first deletes nothing.
  @Override
  public void purgeDeleted() {
    final String _sql = "DELETE FROM synced_gpx WHERE is_deleted = 1";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // One step removes every flagged row, all within the same transaction.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Returns an empty list because every column is bound and read directly as text, integer or
  // real, so no type converters are needed; Collections.emptyList is immutable, so callers cannot
  // add to it.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
