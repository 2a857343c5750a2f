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
public final class DaoDownloadedMaps_Impl implements DaoDownloadedMaps {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EntityDownloadedMaps> __insertAdapter;

  public DaoDownloadedMaps_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapter = new EntityInsertAdapter<EntityDownloadedMaps>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `maps` (`id`,`country`,`continent`,`size`,`url`,`date`,`load`,`downloading`,`downloadId`,`updateAvailable`,`grid`,`updating`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final EntityDownloadedMaps entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getCountry() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getCountry());
        }
        if (entity.getContinent() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getContinent());
        }
        if (entity.getSize() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSize());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getUrl());
        }
        if (entity.getDate() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getDate());
        }
        statement.bindLong(7, entity.getLoad() ? 1 : 0);
        statement.bindLong(8, entity.getDownloading() ? 1 : 0);
        statement.bindLong(9, entity.getDownloadId());
        statement.bindLong(10, entity.getUpdateAvailable() ? 1 : 0);
        if (entity.getGrid() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getGrid());
        }
        statement.bindLong(12, entity.getUpdating() ? 1 : 0);
      }
    };
  }

  @Override
  public void insert(final EntityDownloadedMaps map) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapter.insert(_connection, map);
      return null;
    });
  }

  @Override
  public List<EntityDownloadedMaps> getAllDownloadedMaps() {
    final String _sql = "SELECT * FROM maps";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _c_id = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _c_country = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _c_continent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _c_size = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _c_url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _c_date = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "date");
        final int _c_load = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "load");
        final int _c_downloading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloading");
        final int _c_downloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadId");
        final int _c_updateAvailable = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateAvailable");
        final int _c_grid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid");
        final int _c_updating = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updating");
        final List<EntityDownloadedMaps> _result = new ArrayList<>();
        while (_stmt.step()) {
          final EntityDownloadedMaps _item = new EntityDownloadedMaps(_stmt.getText(_c_id));
          _item.setCountry(_stmt.isNull(_c_country) ? null : _stmt.getText(_c_country));
          _item.setContinent(_stmt.isNull(_c_continent) ? null : _stmt.getText(_c_continent));
          _item.setSize(_stmt.isNull(_c_size) ? null : _stmt.getText(_c_size));
          _item.setUrl(_stmt.isNull(_c_url) ? null : _stmt.getText(_c_url));
          _item.setDate(_stmt.isNull(_c_date) ? null : _stmt.getText(_c_date));
          _item.setLoad(_stmt.getLong(_c_load) != 0);
          _item.setDownloading(_stmt.getLong(_c_downloading) != 0);
          _item.setDownloadId(_stmt.getLong(_c_downloadId));
          _item.setUpdateAvailable(_stmt.getLong(_c_updateAvailable) != 0);
          _item.setGrid(_stmt.isNull(_c_grid) ? null : _stmt.getText(_c_grid));
          _item.setUpdating(_stmt.getLong(_c_updating) != 0);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<EntityDownloadedMaps> getAllDownloadedCompletedMaps() {
    final String _sql = "SELECT * FROM maps WHERE downloading = 0";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _c_id = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _c_country = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
        final int _c_continent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "continent");
        final int _c_size = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _c_url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _c_date = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "date");
        final int _c_load = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "load");
        final int _c_downloading = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloading");
        final int _c_downloadId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadId");
        final int _c_updateAvailable = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateAvailable");
        final int _c_grid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "grid");
        final int _c_updating = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updating");
        final List<EntityDownloadedMaps> _result = new ArrayList<>();
        while (_stmt.step()) {
          final EntityDownloadedMaps _item = new EntityDownloadedMaps(_stmt.getText(_c_id));
          _item.setCountry(_stmt.isNull(_c_country) ? null : _stmt.getText(_c_country));
          _item.setContinent(_stmt.isNull(_c_continent) ? null : _stmt.getText(_c_continent));
          _item.setSize(_stmt.isNull(_c_size) ? null : _stmt.getText(_c_size));
          _item.setUrl(_stmt.isNull(_c_url) ? null : _stmt.getText(_c_url));
          _item.setDate(_stmt.isNull(_c_date) ? null : _stmt.getText(_c_date));
          _item.setLoad(_stmt.getLong(_c_load) != 0);
          _item.setDownloading(_stmt.getLong(_c_downloading) != 0);
          _item.setDownloadId(_stmt.getLong(_c_downloadId));
          _item.setUpdateAvailable(_stmt.getLong(_c_updateAvailable) != 0);
          _item.setGrid(_stmt.isNull(_c_grid) ? null : _stmt.getText(_c_grid));
          _item.setUpdating(_stmt.getLong(_c_updating) != 0);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteById(final String id) {
    final String _sql = "DELETE FROM maps WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (id == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, id);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateDate(final String id, final String date) {
    final String _sql = "UPDATE maps SET date = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (date == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, date);
        }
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

  @Override
  public void updateDownloading(final String id, final boolean downloading) {
    final String _sql = "UPDATE maps SET downloading = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, downloading ? 1 : 0);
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

  @Override
  public void updateGrid(final String id, final String grid) {
    final String _sql = "UPDATE maps SET grid = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (grid == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, grid);
        }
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

  @Override
  public void updateLoad(final String id, final boolean load) {
    final String _sql = "UPDATE maps SET load = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, load ? 1 : 0);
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

  @Override
  public void updateUpdate(final String id, final boolean updateAvailable) {
    final String _sql = "UPDATE maps SET updateAvailable = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, updateAvailable ? 1 : 0);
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

  @Override
  public void updateUpdating(final String id, final boolean updating) {
    final String _sql = "UPDATE maps SET updating = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, updating ? 1 : 0);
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
