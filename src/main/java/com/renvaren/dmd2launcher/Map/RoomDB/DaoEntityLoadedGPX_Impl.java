/*
 * Maps EntityLoadedGPX objects to and from the loaded_gpx table, one row per file path. The
 * constructor builds an insert adapter that writes all ten columns with INSERT OR REPLACE, while
 * each other write is a single prepared UPDATE or DELETE keyed on path. Every method hands its
 * work to DBUtil.performBlocking, which runs the lambda on a database connection and blocks the
 * caller until it returns. Reads ask for a read-only connection without a transaction, and writes
 * ask for a writable one inside a transaction. Booleans are stored as 1 or 0 and read back as true
 * for any nonzero value.
 */
package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoEntityLoadedGPX_Impl implements DaoEntityLoadedGPX {
  /**
   * Database that supplies the connection for every method here.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by each insert call; it holds the SQL text and binds
   * the entity's fields to its ten placeholders.
   */
  private final EntityInsertAdapter<EntityLoadedGPX> __insertAdapterOfEntityLoadedGPX;

  public DaoEntityLoadedGPX_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEntityLoadedGPX = new EntityInsertAdapter<EntityLoadedGPX>() {
      @Override
      protected @NonNull String createQuery() {
        // Placeholders 1 to 10 follow the column list order, and bind below must use the same
        // numbers. OR REPLACE means a row whose path already exists is deleted and rewritten, so
        // every column takes the new entity's value, not only the ones that changed.
        return "INSERT OR REPLACE INTO `loaded_gpx` (`path`,`show`,`userType`,`title`,`reverted`,`trackwpt`,`routewpt`,`sortorder`,`pointsToLine`,`filetype`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EntityLoadedGPX entity) {
        // Strings are null-checked because bindText takes a non-null value; a null string is
        // stored as SQL NULL instead.
        if (entity.getPath() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPath());
        }
        // True is stored as 1 and false as 0; columns 3, 5, 6, 7 and 9 follow the same rule.
        final int _tmp = entity.getShow() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getUserType() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getTitle());
        }
        final int _tmp_2 = entity.getReverted() ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        final int _tmp_3 = entity.getTrackwpt() ? 1 : 0;
        statement.bindLong(6, _tmp_3);
        final int _tmp_4 = entity.getRoutewpt() ? 1 : 0;
        statement.bindLong(7, _tmp_4);
        // sortorder and filetype are ints widened to long for bindLong, with no other conversion.
        statement.bindLong(8, entity.getSortorder());
        final int _tmp_5 = entity.getPointsToLine() ? 1 : 0;
        statement.bindLong(9, _tmp_5);
        statement.bindLong(10, entity.getFiletype());
      }
    };
  }

  @Override
  public void insert(final EntityLoadedGPX loadedGPX) {
    // false, true asks for a writable connection inside a transaction, so the replace is applied
    // as a whole or not at all.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEntityLoadedGPX.insert(_connection, loadedGPX);
      return null;
    });
  }

  @Override
  public List<EntityLoadedGPX> getAllGPX() {
    // There is no ORDER BY, so rows come back in no guaranteed order; a caller that needs the
    // sortorder sequence must sort the list itself.
    final String _sql = "SELECT * FROM loaded_gpx";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once, before the loop; a missing column throws
        // instead of reading the wrong one, so the column order of SELECT * does not matter.
        final int _columnIndexOfPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _columnIndexOfShow = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show");
        final int _columnIndexOfUserType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "userType");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfReverted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reverted");
        final int _columnIndexOfTrackwpt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trackwpt");
        final int _columnIndexOfRoutewpt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routewpt");
        final int _columnIndexOfSortorder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortorder");
        final int _columnIndexOfPointsToLine = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pointsToLine");
        final int _columnIndexOfFiletype = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filetype");
        // An empty table yields an empty list, not null.
        final List<EntityLoadedGPX> _result = new ArrayList<EntityLoadedGPX>();
        // step moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          final EntityLoadedGPX _item;
          final String _tmpPath;
          if (_stmt.isNull(_columnIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _stmt.getText(_columnIndexOfPath);
          }
          // The path goes to the only constructor EntityLoadedGPX has; the other nine fields are
          // filled through setters.
          _item = new EntityLoadedGPX(_tmpPath);
          final boolean _tmpShow;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShow));
          // Any nonzero stored value counts as true: 1 or 2 both give true, and only 0 gives
          // false.
          _tmpShow = _tmp != 0;
          _item.setShow(_tmpShow);
          final boolean _tmpUserType;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfUserType));
          _tmpUserType = _tmp_1 != 0;
          _item.setUserType(_tmpUserType);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final boolean _tmpReverted;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfReverted));
          _tmpReverted = _tmp_2 != 0;
          _item.setReverted(_tmpReverted);
          final boolean _tmpTrackwpt;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfTrackwpt));
          _tmpTrackwpt = _tmp_3 != 0;
          _item.setTrackwpt(_tmpTrackwpt);
          final boolean _tmpRoutewpt;
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfRoutewpt));
          _tmpRoutewpt = _tmp_4 != 0;
          _item.setRoutewpt(_tmpRoutewpt);
          final int _tmpSortorder;
          _tmpSortorder = (int) (_stmt.getLong(_columnIndexOfSortorder));
          _item.setSortorder(_tmpSortorder);
          final boolean _tmpPointsToLine;
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfPointsToLine));
          _tmpPointsToLine = _tmp_5 != 0;
          _item.setPointsToLine(_tmpPointsToLine);
          final int _tmpFiletype;
          _tmpFiletype = (int) (_stmt.getLong(_columnIndexOfFiletype));
          _item.setFiletype(_tmpFiletype);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The finally block closes the statement even when a column lookup or a read throws.
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByPath(final String path) {
    // Removes at most one row, since path is the table's primary key.
    final String _sql = "DELETE FROM loaded_gpx WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null path binds NULL, and path = NULL is never true in SQL, so the call deletes
        // nothing; the same holds for each update method below.
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void editPath(final String oldPath, final String newPath) {
    // newPath binds to the first placeholder and oldPath to the second, matching SET before WHERE.
    // If newPath is already another row's path, the primary key makes SQLite reject the update and
    // the call fails; an oldPath that matches no row changes nothing.
    final String _sql = "UPDATE loaded_gpx SET path=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (newPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, newPath);
        }
        _argIndex = 2;
        if (oldPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, oldPath);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void editTitle(final String path, final String title) {
    // Changes only the title of the row with this path; a null title stores NULL.
    final String _sql = "UPDATE loaded_gpx SET title=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (title == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, title);
        }
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void updateLoad(final String path, final boolean show) {
    // Only the show column changes and the other fields keep their stored values, unlike insert,
    // which rewrites the whole row.
    final String _sql = "UPDATE loaded_gpx SET show=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = show ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void setReverted(final String path, final boolean reverted) {
    // setTrackWpt, setRouteWpt and updatePointsToLine below follow the same pattern: the boolean
    // as 1 or 0 at placeholder 1, the path at 2, and an unknown path updates nothing without
    // error.
    final String _sql = "UPDATE loaded_gpx SET reverted=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = reverted ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void setTrackWpt(final String path, final boolean trackwpt) {
    final String _sql = "UPDATE loaded_gpx SET trackwpt=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = trackwpt ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void setRouteWpt(final String path, final boolean routewpt) {
    final String _sql = "UPDATE loaded_gpx SET routewpt=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = routewpt ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void updateSortorder(final String path, final int sortorder) {
    // The value is bound as given, with no range check, so negative numbers or values repeated
    // across rows are stored unchanged.
    final String _sql = "UPDATE loaded_gpx SET sortorder=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sortorder);
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void updatePointsToLine(final String path, final boolean pointsToLine) {
    final String _sql = "UPDATE loaded_gpx SET pointsToLine=? WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = pointsToLine ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteAll() {
    // Empties the table in one statement inside the write transaction; the next getAllGPX then
    // returns an empty list.
    final String _sql = "DELETE FROM loaded_gpx";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Returns an empty list because every column is a String, boolean or int that binds directly, so
   * no type converters are needed.
   */
  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
