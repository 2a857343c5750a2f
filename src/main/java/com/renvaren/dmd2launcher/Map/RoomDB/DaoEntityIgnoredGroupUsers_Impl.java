package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoEntityIgnoredGroupUsers_Impl implements DaoEntityIgnoredGroupUsers {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EntityIgnoredGroupUsers> __insertAdapter;

  public DaoEntityIgnoredGroupUsers_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapter = new EntityInsertAdapter<EntityIgnoredGroupUsers>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `ignored_group_users` (`id`,`ignoreUser`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final EntityIgnoredGroupUsers entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        statement.bindLong(2, entity.getIgnoreUser() ? 1 : 0);
      }
    };
  }

  @Override
  public void insert(final EntityIgnoredGroupUsers user) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapter.insert(_connection, user);
      return null;
    });
  }

  @Override
  public List<EntityIgnoredGroupUsers> getUser(final String id) {
    final String _sql = "SELECT * FROM ignored_group_users WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (id == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, id);
        }
        final int _c_id = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _c_ignoreUser = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ignoreUser");
        final List<EntityIgnoredGroupUsers> _result = new ArrayList<>();
        while (_stmt.step()) {
          final EntityIgnoredGroupUsers _item = new EntityIgnoredGroupUsers();
          _item.setId(_stmt.isNull(_c_id) ? null : _stmt.getText(_c_id));
          _item.setIgnoreUser(_stmt.getLong(_c_ignoreUser) != 0);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateIgnore(final String id, final boolean ignoreUser) {
    final String _sql = "UPDATE ignored_group_users SET ignoreUser = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, ignoreUser ? 1 : 0);
        if (id == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, id);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  public static @NonNull List<Class<?>> getRequiredConverters() {
    return java.util.Collections.emptyList();
  }
}
