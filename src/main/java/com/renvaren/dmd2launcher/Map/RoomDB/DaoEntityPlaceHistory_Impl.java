/*
 * Stores and reads place search history rows in place_search_history. insert goes through an
 * adapter, built in the constructor, that issues INSERT OR REPLACE. getAllPlaceHistory steps
 * through every row and turns each one into an EntityPlaceHistory, and deleteById runs a single
 * DELETE. Each method blocks the caller inside DBUtil.performBlocking; writes run in a transaction
 * on a writable connection, and the read uses a read-only one.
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
public final class DaoEntityPlaceHistory_Impl implements DaoEntityPlaceHistory {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EntityPlaceHistory> __insertAdapterOfEntityPlaceHistory;

  public DaoEntityPlaceHistory_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEntityPlaceHistory = new EntityInsertAdapter<EntityPlaceHistory>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL. If id is an integer primary key, a new entity
        // with id 0 gets a key chosen by SQLite, while a nonzero id replaces the row that already
        // has it.
        return "INSERT OR REPLACE INTO `place_search_history` (`id`,`title`,`address`,`latitude`,`longitude`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EntityPlaceHistory entity) {
        // The id is bound unchanged; the 0 check happens in the SQL's nullif.
        statement.bindLong(1, entity.getId());
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTitle());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAddress());
        }
        // Latitude and longitude are boxed Doubles, so a null coordinate is stored as SQL NULL
        // rather than 0.0.
        if (entity.getLatitude() == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.getLatitude());
        }
        if (entity.getLongitude() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getLongitude());
        }
      }
    };
  }

  @Override
  public void insert(final EntityPlaceHistory place) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEntityPlaceHistory.insert(_connection, place);
      return null;
    });
  }

  @Override
  public List<EntityPlaceHistory> getAllPlaceHistory() {
    final String _sql = "SELECT * FROM place_search_history";
    // There is no ORDER BY, so the history comes back in no guaranteed order; an empty table gives
    // an empty list.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final List<EntityPlaceHistory> _result = new ArrayList<EntityPlaceHistory>();
        while (_stmt.step()) {
          final EntityPlaceHistory _item;
          _item = new EntityPlaceHistory();
          final int _tmpId;
          // The id is read as a long and narrowed to int before setId.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          _item.setTitle(_tmpTitle);
          final String _tmpAddress;
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null;
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress);
          }
          _item.setAddress(_tmpAddress);
          final Double _tmpLatitude;
          // isNull is checked first, so a missing coordinate stays null instead of reading as 0.0.
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null;
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          }
          _item.setLatitude(_tmpLatitude);
          final Double _tmpLongitude;
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null;
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          }
          _item.setLongitude(_tmpLongitude);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteById(final long id) {
    // Deletes the rows with this id; an id that matches none changes nothing and raises no error.
    final String _sql = "DELETE FROM place_search_history WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Returns an empty list because strings and doubles bind directly, so no type converters are
   * used.
   */
  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
