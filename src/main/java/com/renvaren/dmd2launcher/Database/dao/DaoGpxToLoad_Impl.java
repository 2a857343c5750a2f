/*
 * Implements DaoGpxToLoad on a Room database for the table dmd2_gpx_to_load. It offers one
 * insert-or-replace, six single-column updates keyed by id, two deletes, and a query that returns
 * every row sorted by path. The constructor creates one statement holder per write. Each write
 * method acquires its holder's statement, binds its parameters, runs the statement inside a
 * transaction, and releases the statement in a finally block. Booleans are stored as 1 or 0 and
 * read back as true for any nonzero value.
 */
package com.renvaren.dmd2launcher.Database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoGpxToLoad_Impl implements DaoGpxToLoad {
  // Database handle that every statement holder and query in this class shares; each write
  // brackets its statement with this handle's beginTransaction and endTransaction.
  private final RoomDatabase __db;

  // Binds all eight entity columns into the insert statement, in the same order as the column list
  // in its SQL.
  private final EntityInsertionAdapter<EntityGpxToLoad> __insertionAdapterOfEntityGpxToLoad;

  // Each SharedSQLiteStatement holder compiles its SQL on first acquire and reuses that compiled
  // statement while it is not in use.
  private final SharedSQLiteStatement __updateStateStatement;

  private final SharedSQLiteStatement __updateMergedVisibleTracksStatement;

  private final SharedSQLiteStatement __updateMergedVisibleTrackColorStatement;

  private final SharedSQLiteStatement __updateDeleteHiddenTracksStatement;

  private final SharedSQLiteStatement __updateDeleteWaypointsStatement;

  private final SharedSQLiteStatement __updateReverseDirectionStatement;

  private final SharedSQLiteStatement __deleteAllStatement;

  private final SharedSQLiteStatement __deleteByIdStatement;

  // Only builds the holders here; no SQL runs until a method is called.
  public DaoGpxToLoad_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityGpxToLoad = new EntityInsertionAdapter<EntityGpxToLoad>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid; OR REPLACE
        // makes a nonzero id overwrite the existing row. Example: id 0 inserts a new row, while id
        // 5 replaces row 5 if it exists.
        return "INSERT OR REPLACE INTO `dmd2_gpx_to_load` (`id`,`gpx_path`,`gpx_state`,`merged_tracks`,`merged_tracks_color`,`delete_hidden_tracks`,`delete_waypoints`,`reverse_direction`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityGpxToLoad value) {
        // Parameter positions 1 to 8 must match the column order in createQuery; a shifted index
        // would write values into the wrong columns.
        stmt.bindLong(1, value.id);
        // A null path is stored as SQL NULL rather than causing a failure in bindString.
        if (value.getGPXPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGPXPath());
        }
        final int _tmp;
        // Booleans become 1 or 0 because SQLite has no boolean type; the same mapping applies to
        // columns 4, 6, 7 and 8.
        _tmp = value.getGPXState() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getMergedVisibleTracks() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        if (value.getMergedTrackColor() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMergedTrackColor());
        }
        final int _tmp_2;
        _tmp_2 = value.getDeleteHiddenTracks() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getDeleteHiddenWaypoints() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getReverseDirection() ? 1 : 0;
        stmt.bindLong(8, _tmp_4);
      }
    };
    // Every update statement changes one column of the row whose id matches; an id with no row
    // changes zero rows and raises no error.
    this.__updateStateStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE dmd2_gpx_to_load SET gpx_state=? WHERE id = ?";
        return _query;
      }
    };
    this.__updateMergedVisibleTracksStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE dmd2_gpx_to_load SET merged_tracks=? WHERE id = ?";
        return _query;
      }
    };
    this.__updateMergedVisibleTrackColorStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE dmd2_gpx_to_load SET merged_tracks_color=? WHERE id = ?";
        return _query;
      }
    };
    this.__updateDeleteHiddenTracksStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE dmd2_gpx_to_load SET delete_hidden_tracks=? WHERE id = ?";
        return _query;
      }
    };
    this.__updateDeleteWaypointsStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE dmd2_gpx_to_load SET delete_waypoints=? WHERE id = ?";
        return _query;
      }
    };
    this.__updateReverseDirectionStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE dmd2_gpx_to_load SET reverse_direction=? WHERE id = ?";
        return _query;
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM dmd2_gpx_to_load";
        return _query;
      }
    };
    this.__deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM dmd2_gpx_to_load WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final EntityGpxToLoad gpxToLoad) {
    // Checks that the caller is not inside a suspending transaction before doing blocking work on
    // this thread.
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the change
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityGpxToLoad.insert(gpxToLoad);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateState(final boolean gpxState, final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateStateStatement.acquire();
    // Position 1 takes the new value and position 2 the id, matching the order of the two
    // placeholders in the UPDATE.
    int _argIndex = 1;
    final int _tmp;
    _tmp = gpxState ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing after endTransaction hands the statement back to its holder so the next call can
      // reuse it instead of compiling a new one.
      __updateStateStatement.release(_stmt);
    }
  }

  @Override
  public void updateMergedVisibleTracks(final boolean mergedTracks, final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateMergedVisibleTracksStatement.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = mergedTracks ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateMergedVisibleTracksStatement.release(_stmt);
    }
  }

  @Override
  public void updateMergedVisibleTrackColor(final String mergedTracksColor, final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateMergedVisibleTrackColorStatement.acquire();
    int _argIndex = 1;
    // A null colour binds SQL NULL, which clears merged_tracks_color for that row.
    if (mergedTracksColor == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, mergedTracksColor);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateMergedVisibleTrackColorStatement.release(_stmt);
    }
  }

  @Override
  public void updateDeleteHiddenTracks(final boolean deleteHiddenTracks, final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateDeleteHiddenTracksStatement.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = deleteHiddenTracks ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateDeleteHiddenTracksStatement.release(_stmt);
    }
  }

  @Override
  public void updateDeleteWaypoints(final boolean deleteWaypoints, final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateDeleteWaypointsStatement.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = deleteWaypoints ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateDeleteWaypointsStatement.release(_stmt);
    }
  }

  @Override
  public void updateReverseDirection(final boolean reverseDirection, final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __updateReverseDirectionStatement.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = reverseDirection ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __updateReverseDirectionStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Takes no parameters and empties the table; the same transaction rules as the updates apply.
    final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public void deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __deleteByIdStatement.acquire();
    int _argIndex = 1;
    // The id is the only bound value; a missing id deletes nothing.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public List<EntityGpxToLoad> getAllGpxToLoad() {
    // ORDER BY gpx_path ASC puts rows with a NULL path first, because SQLite sorts NULL before any
    // text.
    final String _sql = "SELECT * FROM dmd2_gpx_to_load ORDER BY gpx_path ASC";
    // 0 is the number of bind arguments; the pooled query object is returned in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments ask for the cursor to be used directly, without copying it and
    // without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails at once if a column is missing, so a schema mismatch surfaces
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGPXPath = CursorUtil.getColumnIndexOrThrow(_cursor, "gpx_path");
      final int _cursorIndexOfGPXState = CursorUtil.getColumnIndexOrThrow(_cursor, "gpx_state");
      final int _cursorIndexOfMergedTrackEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "merged_tracks");
      final int _cursorIndexOfMergedTrackColor = CursorUtil.getColumnIndexOrThrow(_cursor, "merged_tracks_color");
      final int _cursorIndexOfDeleteHiddenTracks = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_hidden_tracks");
      final int _cursorIndexOfDeleteHiddenWaypoints = CursorUtil.getColumnIndexOrThrow(_cursor, "delete_waypoints");
      final int _cursorIndexOfReverse = CursorUtil.getColumnIndexOrThrow(_cursor, "reverse_direction");
      // The list is sized from the cursor's row count to avoid growing it during the loop.
      final List<EntityGpxToLoad> _result = new ArrayList<EntityGpxToLoad>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EntityGpxToLoad _item;
        final String _tmpGPXpath;
        if (_cursor.isNull(_cursorIndexOfGPXPath)) {
          _tmpGPXpath = null;
        } else {
          _tmpGPXpath = _cursor.getString(_cursorIndexOfGPXPath);
        }
        final boolean _tmpGPXstate;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfGPXState);
        // Any nonzero stored value reads back as true; for example, 1 gives true and 0 gives
        // false.
        _tmpGPXstate = _tmp != 0;
        // Only path and state go through the constructor; the id is then assigned directly, and
        // the remaining flags are set through setters.
        _item = new EntityGpxToLoad(_tmpGPXpath,_tmpGPXstate);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final boolean _tmpMergedTrackEnabled;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMergedTrackEnabled);
        _tmpMergedTrackEnabled = _tmp_1 != 0;
        _item.setMergedVisibleTracks(_tmpMergedTrackEnabled);
        final String _tmpMergedTrackColor;
        if (_cursor.isNull(_cursorIndexOfMergedTrackColor)) {
          _tmpMergedTrackColor = null;
        } else {
          _tmpMergedTrackColor = _cursor.getString(_cursorIndexOfMergedTrackColor);
        }
        _item.setMergedTrackColor(_tmpMergedTrackColor);
        final boolean _tmpDeleteHiddenTracks;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDeleteHiddenTracks);
        _tmpDeleteHiddenTracks = _tmp_2 != 0;
        _item.setDeleteHiddenTracks(_tmpDeleteHiddenTracks);
        final boolean _tmpDeleteHiddenWaypoints;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleteHiddenWaypoints);
        _tmpDeleteHiddenWaypoints = _tmp_3 != 0;
        _item.setDeleteHiddenWaypoints(_tmpDeleteHiddenWaypoints);
        final boolean _tmpReverse;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfReverse);
        _tmpReverse = _tmp_4 != 0;
        _item.setReverseDirection(_tmpReverse);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when mapping a row throws, so the cursor is always closed and the query always
      // released.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps directly to a String, long or boolean without
  // a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
