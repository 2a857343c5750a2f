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
public final class DaoEntityGpxRoute_Impl implements DaoEntityGpxRoute {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EntityGpxRoute> __insertAdapter;

  public DaoEntityGpxRoute_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapter = new EntityInsertAdapter<EntityGpxRoute>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `loaded_gpx_route` (`pathid`,`path`,`id`,`show`,`title`,`description`,`comment`,`color`,`profile`,`sortorder`,`IsInverted`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final EntityGpxRoute entity) {
        if (entity.getPathid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPathid());
        }
        if (entity.getPath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPath());
        }
        statement.bindLong(3, entity.getId());
        statement.bindLong(4, entity.getShow() ? 1 : 0);
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getDescription());
        }
        if (entity.getComment() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getComment());
        }
        if (entity.getColor() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getColor());
        }
        if (entity.getProfile() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getProfile());
        }
        statement.bindLong(10, entity.getSortorder());
        statement.bindLong(11, entity.getIsInverted() ? 1 : 0);
      }
    };
  }

  @Override
  public void insert(final EntityGpxRoute entity) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapter.insert(_connection, entity);
      return null;
    });
  }

  @Override
  public List<EntityGpxRoute> getAllForPath(final String path) {
    final String _sql = "SELECT * FROM loaded_gpx_route WHERE path = ? ORDER BY sortorder";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (path == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, path);
        }
        final int _c_pathid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pathid");
        final int _c_path = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _c_id = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _c_show = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "show");
        final int _c_title = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _c_description = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _c_comment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "comment");
        final int _c_color = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _c_profile = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profile");
        final int _c_sortorder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sortorder");
        final int _c_IsInverted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "IsInverted");
        final List<EntityGpxRoute> _result = new ArrayList<>();
        while (_stmt.step()) {
          final EntityGpxRoute _item = new EntityGpxRoute(_stmt.getText(_c_pathid));
          _item.setPath(_stmt.isNull(_c_path) ? null : _stmt.getText(_c_path));
          _item.setId((int) _stmt.getLong(_c_id));
          _item.setShow(_stmt.getLong(_c_show) != 0);
          _item.setTitle(_stmt.isNull(_c_title) ? null : _stmt.getText(_c_title));
          _item.setDescription(_stmt.isNull(_c_description) ? null : _stmt.getText(_c_description));
          _item.setComment(_stmt.isNull(_c_comment) ? null : _stmt.getText(_c_comment));
          _item.setColor(_stmt.isNull(_c_color) ? null : _stmt.getText(_c_color));
          _item.setProfile(_stmt.isNull(_c_profile) ? null : _stmt.getText(_c_profile));
          _item.setSortorder((int) _stmt.getLong(_c_sortorder));
          _item.setIsInverted(_stmt.getLong(_c_IsInverted) != 0);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByPath(final String path) {
    final String _sql = "DELETE FROM loaded_gpx_route WHERE path = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (path == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, path);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateShow(final String pathid, final boolean show) {
    final String _sql = "UPDATE loaded_gpx_route SET show = ? WHERE pathid = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, show ? 1 : 0);
        if (pathid == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, pathid);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateTitle(final String pathid, final String title) {
    final String _sql = "UPDATE loaded_gpx_route SET title = ? WHERE pathid = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (title == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, title);
        }
        if (pathid == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, pathid);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateDescription(final String pathid, final String description) {
    final String _sql = "UPDATE loaded_gpx_route SET description = ? WHERE pathid = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (description == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, description);
        }
        if (pathid == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, pathid);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateSortorder(final String pathid, final int sortorder) {
    final String _sql = "UPDATE loaded_gpx_route SET sortorder = ? WHERE pathid = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, sortorder);
        if (pathid == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, pathid);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateColor(final String pathid, final String color) {
    final String _sql = "UPDATE loaded_gpx_route SET color = ? WHERE pathid = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (color == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, color);
        }
        if (pathid == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, pathid);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateInverted(final String pathid, final boolean inverted) {
    final String _sql = "UPDATE loaded_gpx_route SET IsInverted = ? WHERE pathid = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, inverted ? 1 : 0);
        if (pathid == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindText(2, pathid);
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
