/*
 * Implements DaoApps on Room for the apps table, which keeps one row per package with a label and
 * three flags: notifications, drawer and favorite. Writes (insert, the two flag updates and
 * deleteAll) go through DBUtil.performBlocking on a writable connection inside a transaction.
 * Reads use a read-only connection without a transaction. Every read maps rows the same way: text
 * columns become strings or null, and each flag, stored as integer 1 or 0, becomes a boolean that
 * is true for any nonzero value. Each call blocks the calling thread until its statement finishes.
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
public final class DaoApps_Impl implements DaoApps {
  // Database whose connections every method borrows through DBUtil.performBlocking; it is set once
  // in the constructor.
  private final RoomDatabase __db;

  // Insert helper shared by every insert call. It prepares the statement text from createQuery and
  // fills its five placeholders through bind for each entity.
  private final EntityInsertAdapter<EntityApps> __insertAdapterOfEntityApps;

  public DaoApps_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEntityApps = new EntityInsertAdapter<EntityApps>() {
      @Override
      protected @NonNull String createQuery() {
        // OR REPLACE means that inserting a package that collides with the table's primary or
        // unique key deletes the old row and writes the new one, so insert also works as an
        // upsert. The column order here fixes the placeholder numbers 1 to 5 used in bind.
        return "INSERT OR REPLACE INTO `apps` (`package_name`,`app_label`,`show_notification`,`show_on_drawer`,`favorite`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EntityApps entity) {
        // Null strings go through bindNull so the column gets SQL NULL; bindText is only called
        // with a real string.
        if (entity.getPackageName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPackageName());
        }
        if (entity.getAppLabel() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getAppLabel());
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // read methods reverse this mapping.
        final int _tmp = entity.getShowNotification() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.getShowOnDrawer() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        final int _tmp_2 = entity.getFavorite() ? 1 : 0;
        statement.bindLong(5, _tmp_2);
      }
    };
  }

  @Override
  public void insert(final EntityApps appList) {
    // The flags are read-only false and in-transaction true, so the insert runs on a writable
    // connection and commits as one unit. Returning null satisfies the lambda's result type.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEntityApps.insert(_connection, appList);
      return null;
    });
  }

  @Override
  public List<EntityApps> getEnabledApps() {
    // Only rows whose show_notification equals 1 match. Because insert and the update methods
    // always write 1 or 0, that is every app with the flag set.
    final String _sql = "SELECT * FROM apps WHERE show_notification = 1";
    // Read-only connection with no transaction; the list returned by the lambda becomes this
    // method's result.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      // The statement is closed in finally, so it is released even when a column lookup or a row
      // read throws.
      try {
        // SELECT * leaves column order to the table definition, so each index is looked up by name
        // once, before the loop. A missing column throws instead of reading the wrong field.
        final int _columnIndexOfPackageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "package_name");
        final int _columnIndexOfAppLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "app_label");
        final int _columnIndexOfShowNotification = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_notification");
        final int _columnIndexOfShowOnDrawer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_drawer");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        // The list stays empty, not null, when no row matches.
        final List<EntityApps> _result = new ArrayList<EntityApps>();
        // step returns true while a row is available and false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          final EntityApps _item;
          final String _tmpPackageName;
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null;
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName);
          }
          // The entity is built from its package name alone; the other fields are set with setters
          // afterwards.
          _item = new EntityApps(_tmpPackageName);
          final String _tmpAppLabel;
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null;
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel);
          }
          _item.setAppLabel(_tmpAppLabel);
          final boolean _tmpShowNotification;
          final int _tmp;
          // Any nonzero stored value becomes true: 1 gives true and 0 gives false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowNotification));
          _tmpShowNotification = _tmp != 0;
          _item.setShowNotification(_tmpShowNotification);
          final boolean _tmpShowOnDrawer;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfShowOnDrawer));
          _tmpShowOnDrawer = _tmp_1 != 0;
          _item.setShowOnDrawer(_tmpShowOnDrawer);
          final boolean _tmpFavorite;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_2 != 0;
          _item.setFavorite(_tmpFavorite);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<EntityApps> getFavoriteApps() {
    // Uses the same row mapping as getEnabledApps, filtered to rows whose favorite flag is stored
    // as 1.
    final String _sql = "SELECT * FROM apps WHERE favorite = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfPackageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "package_name");
        final int _columnIndexOfAppLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "app_label");
        final int _columnIndexOfShowNotification = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_notification");
        final int _columnIndexOfShowOnDrawer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_drawer");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final List<EntityApps> _result = new ArrayList<EntityApps>();
        while (_stmt.step()) {
          final EntityApps _item;
          final String _tmpPackageName;
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null;
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName);
          }
          _item = new EntityApps(_tmpPackageName);
          final String _tmpAppLabel;
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null;
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel);
          }
          _item.setAppLabel(_tmpAppLabel);
          final boolean _tmpShowNotification;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowNotification));
          _tmpShowNotification = _tmp != 0;
          _item.setShowNotification(_tmpShowNotification);
          final boolean _tmpShowOnDrawer;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfShowOnDrawer));
          _tmpShowOnDrawer = _tmp_1 != 0;
          _item.setShowOnDrawer(_tmpShowOnDrawer);
          final boolean _tmpFavorite;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_2 != 0;
          _item.setFavorite(_tmpFavorite);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<EntityApps> getShowOnDrawer() {
    // Uses the same mapping again, keeping only rows whose show_on_drawer is stored as 1.
    final String _sql = "SELECT * FROM apps WHERE show_on_drawer = 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfPackageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "package_name");
        final int _columnIndexOfAppLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "app_label");
        final int _columnIndexOfShowNotification = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_notification");
        final int _columnIndexOfShowOnDrawer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_drawer");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final List<EntityApps> _result = new ArrayList<EntityApps>();
        while (_stmt.step()) {
          final EntityApps _item;
          final String _tmpPackageName;
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null;
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName);
          }
          _item = new EntityApps(_tmpPackageName);
          final String _tmpAppLabel;
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null;
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel);
          }
          _item.setAppLabel(_tmpAppLabel);
          final boolean _tmpShowNotification;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowNotification));
          _tmpShowNotification = _tmp != 0;
          _item.setShowNotification(_tmpShowNotification);
          final boolean _tmpShowOnDrawer;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfShowOnDrawer));
          _tmpShowOnDrawer = _tmp_1 != 0;
          _item.setShowOnDrawer(_tmpShowOnDrawer);
          final boolean _tmpFavorite;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_2 != 0;
          _item.setFavorite(_tmpFavorite);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public EntityApps findByPackageName(final String packageName) {
    // The explicit column list fixes positions 0 to 4, so the indices below are constants rather
    // than lookups by name. Only the first result row is read, and DISTINCT drops rows that are
    // exact duplicates.
    final String _sql = "SELECT DISTINCT package_name,app_label,show_notification,show_on_drawer,favorite FROM apps WHERE package_name = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument binds SQL NULL. In SQL, package_name = NULL is never true, so a null
        // name always produces a null result.
        if (packageName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, packageName);
        }
        final int _cursorIndexOfPackageName = 0;
        final int _cursorIndexOfAppLabel = 1;
        final int _cursorIndexOfShowNotification = 2;
        final int _cursorIndexOfShowOnDrawer = 3;
        final int _cursorIndexOfFavorite = 4;
        final EntityApps _result;
        // At most one row is used. A match becomes the returned entity; no match returns null
        // rather than throwing.
        if (_stmt.step()) {
          final EntityApps _tmp;
          final String _tmpPackageName;
          if (_stmt.isNull(_cursorIndexOfPackageName)) {
            _tmpPackageName = null;
          } else {
            _tmpPackageName = _stmt.getText(_cursorIndexOfPackageName);
          }
          _tmp = new EntityApps(_tmpPackageName);
          final String _tmpAppLabel;
          if (_stmt.isNull(_cursorIndexOfAppLabel)) {
            _tmpAppLabel = null;
          } else {
            _tmpAppLabel = _stmt.getText(_cursorIndexOfAppLabel);
          }
          _tmp.setAppLabel(_tmpAppLabel);
          final boolean _tmpShowNotification;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_cursorIndexOfShowNotification));
          _tmpShowNotification = _tmp_1 != 0;
          _tmp.setShowNotification(_tmpShowNotification);
          final boolean _tmpShowOnDrawer;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_cursorIndexOfShowOnDrawer));
          _tmpShowOnDrawer = _tmp_2 != 0;
          _tmp.setShowOnDrawer(_tmpShowOnDrawer);
          final boolean _tmpFavorite;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_cursorIndexOfFavorite));
          _tmpFavorite = _tmp_3 != 0;
          _tmp.setFavorite(_tmpFavorite);
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<EntityApps> getAllApps() {
    // Reads the whole table with the same mapping as the filtered reads, and returns an empty list
    // when the table has no rows.
    final String _sql = "SELECT * FROM apps";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfPackageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "package_name");
        final int _columnIndexOfAppLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "app_label");
        final int _columnIndexOfShowNotification = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_notification");
        final int _columnIndexOfShowOnDrawer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show_on_drawer");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final List<EntityApps> _result = new ArrayList<EntityApps>();
        while (_stmt.step()) {
          final EntityApps _item;
          final String _tmpPackageName;
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null;
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName);
          }
          _item = new EntityApps(_tmpPackageName);
          final String _tmpAppLabel;
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null;
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel);
          }
          _item.setAppLabel(_tmpAppLabel);
          final boolean _tmpShowNotification;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfShowNotification));
          _tmpShowNotification = _tmp != 0;
          _item.setShowNotification(_tmpShowNotification);
          final boolean _tmpShowOnDrawer;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfShowOnDrawer));
          _tmpShowOnDrawer = _tmp_1 != 0;
          _item.setShowOnDrawer(_tmpShowOnDrawer);
          final boolean _tmpFavorite;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp_2 != 0;
          _item.setFavorite(_tmpFavorite);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateNotificationStateByPackageName(final String packageName,
      final boolean showNotification) {
    // Write path: a writable connection inside a transaction. Binding follows the placeholder
    // order, with the flag first as 1 or 0 and the package name second.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE apps SET show_notification=? WHERE package_name = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = showNotification ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // A null package name binds NULL, which matches no row, so nothing changes.
        if (packageName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, packageName);
        }
        // A single step executes the UPDATE. The count of changed rows is not read, so an unknown
        // package name passes silently.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateShowOnDrawerStateByPackageName(final String packageName,
      final boolean showOnDrawer) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Same pattern as updateNotificationStateByPackageName, but it sets show_on_drawer. For
      // example, ("x", true) writes 1 to that column in the row for package x only.
      final String _sql = "UPDATE apps SET show_on_drawer=? WHERE package_name = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final int _tmp = showOnDrawer ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        if (packageName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, packageName);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteAll() {
    // Removes every row in one transaction; the table itself remains.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM apps";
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
    // Empty because every column is text or a boolean mapped to 0/1 by hand, so no type converters
    // are needed.
    return Collections.emptyList();
  }
}
