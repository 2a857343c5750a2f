/*
 * Implements DaoIgnoredDTC on Room for the ignored_dtc table, where each row holds an error name
 * and a flag saying whether that error is ignored. Writes go through DBUtil.performBlocking on a
 * writable connection in a transaction; reads use a read-only connection without one. The flag is
 * stored as integer 1 or 0 and read back as true for any nonzero value. Every read builds entities
 * the same way: the name through the constructor and the flag through setIgnoreDTC.
 */
package com.renvaren.dmd2launcher.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoIgnoredDTC_Impl implements DaoIgnoredDTC {
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and the binding of name and flag, shared by every insert
  // call.
  private final EntityInsertAdapter<EntityIgnoredDTC> __insertAdapterOfEntityIgnoredDTC;

  public DaoIgnoredDTC_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEntityIgnoredDTC = new EntityInsertAdapter<EntityIgnoredDTC>() {
      @Override
      protected @NonNull String createQuery() {
        // OR REPLACE makes a repeated error name that collides with the table's key overwrite the
        // existing row, so insert can also change an existing flag.
        return "INSERT OR REPLACE INTO `ignored_dtc` (`error_name`,`ignore_dtc`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EntityIgnoredDTC entity) {
        // Null names are bound as SQL NULL; the flag is bound as 1 or 0.
        if (entity.getErrorName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getErrorName());
        }
        final int _tmp = entity.getIgnoreDTC() ? 1 : 0;
        statement.bindLong(2, _tmp);
      }
    };
  }

  @Override
  public void insert(final EntityIgnoredDTC ignoredDTC) {
    // The insert runs on a writable connection inside a transaction; returning null satisfies the
    // lambda's result type.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEntityIgnoredDTC.insert(_connection, ignoredDTC);
      return null;
    });
  }

  @Override
  public List<EntityIgnoredDTC> getAllErrors() {
    final String _sql = "SELECT * FROM ignored_dtc";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are found by name because SELECT * follows the table's column order; a missing
        // column throws.
        final int _columnIndexOfErrorName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error_name");
        final int _columnIndexOfIgnoreDTC = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ignore_dtc");
        final List<EntityIgnoredDTC> _result = new ArrayList<EntityIgnoredDTC>();
        // The loop ends when step returns false after the last row; with no rows, the list stays
        // empty.
        while (_stmt.step()) {
          final EntityIgnoredDTC _item;
          final String _tmpErrorName;
          if (_stmt.isNull(_columnIndexOfErrorName)) {
            _tmpErrorName = null;
          } else {
            _tmpErrorName = _stmt.getText(_columnIndexOfErrorName);
          }
          _item = new EntityIgnoredDTC(_tmpErrorName);
          final boolean _tmpIgnoreDTC;
          final int _tmp;
          // A nonzero stored value reads as true, so 1 means ignored and 0 means not ignored.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIgnoreDTC));
          _tmpIgnoreDTC = _tmp != 0;
          _item.setIgnoreDTC(_tmpIgnoreDTC);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even if reading a row throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<EntityIgnoredDTC> getIgnoredErrors() {
    // Keeps only rows whose flag was stored as 1, meaning errors marked as ignored.
    final String _sql = "SELECT * FROM ignored_dtc WHERE ignore_dtc = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfErrorName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error_name");
        final int _columnIndexOfIgnoreDTC = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ignore_dtc");
        final List<EntityIgnoredDTC> _result = new ArrayList<EntityIgnoredDTC>();
        while (_stmt.step()) {
          final EntityIgnoredDTC _item;
          final String _tmpErrorName;
          if (_stmt.isNull(_columnIndexOfErrorName)) {
            _tmpErrorName = null;
          } else {
            _tmpErrorName = _stmt.getText(_columnIndexOfErrorName);
          }
          _item = new EntityIgnoredDTC(_tmpErrorName);
          final boolean _tmpIgnoreDTC;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIgnoreDTC));
          _tmpIgnoreDTC = _tmp != 0;
          _item.setIgnoreDTC(_tmpIgnoreDTC);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<EntityIgnoredDTC> getIgnoredErrorByName(final String errorName) {
    final String _sql = "SELECT * FROM ignored_dtc WHERE error_name = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null name binds NULL, and error_name = NULL matches nothing in SQL, so the result is
        // an empty list.
        if (errorName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorName);
        }
        final int _columnIndexOfErrorName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error_name");
        final int _columnIndexOfIgnoreDTC = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ignore_dtc");
        final List<EntityIgnoredDTC> _result = new ArrayList<EntityIgnoredDTC>();
        while (_stmt.step()) {
          final EntityIgnoredDTC _item;
          final String _tmpErrorName;
          if (_stmt.isNull(_columnIndexOfErrorName)) {
            _tmpErrorName = null;
          } else {
            _tmpErrorName = _stmt.getText(_columnIndexOfErrorName);
          }
          _item = new EntityIgnoredDTC(_tmpErrorName);
          final boolean _tmpIgnoreDTC;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIgnoreDTC));
          _tmpIgnoreDTC = _tmp != 0;
          _item.setIgnoreDTC(_tmpIgnoreDTC);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateErrorByName(final String errorName, final boolean ignoreDTC) {
    // One transaction on a writable connection. The flag is bound first as 1 or 0 and the name
    // second, matching the placeholder order.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE ignored_dtc SET ignore_dtc=? WHERE error_name = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = ignoreDTC ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (errorName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, errorName);
        }
        // Executes once. A name with no matching row updates nothing and raises no error.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteAll() {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Empties the table inside a transaction.
      final String _sql = "DELETE FROM ignored_dtc";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converters are needed: both columns are plain text or a hand-mapped 0/1 flag.
    return Collections.emptyList();
  }
}
