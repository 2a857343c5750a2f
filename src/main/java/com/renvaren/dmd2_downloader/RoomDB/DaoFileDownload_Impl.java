package com.renvaren.dmd2_downloader.RoomDB;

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
public final class DaoFileDownload_Impl implements DaoFileDownload {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EntityFileDownload> __insertAdapterOfEntityFileDownload;

  public DaoFileDownload_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEntityFileDownload = new EntityInsertAdapter<EntityFileDownload>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `file_download` (`url`,`path`,`dependent`,`type`,`size`,`progress`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EntityFileDownload entity) {
        statement.bindText(1, entity.getUrl());
        bindNullable(statement, 2, entity.getPath());
        bindNullable(statement, 3, entity.getDependent());
        bindNullable(statement, 4, entity.getType());
        statement.bindLong(5, entity.getSize());
        statement.bindLong(6, entity.getProgress());
      }
    };
  }

  private static void bindNullable(SQLiteStatement statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindText(index, value);
    }
  }

  @Override
  public void insert(final EntityFileDownload file) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEntityFileDownload.insert(_connection, file);
      return null;
    });
  }

  @Override
  public List<EntityFileDownload> getAllFiles() {
    return query("SELECT * FROM file_download", null);
  }

  @Override
  public List<EntityFileDownload> getFileByURL(final String url) {
    return query("SELECT * FROM file_download WHERE url = ?", url);
  }

  private List<EntityFileDownload> query(final String _sql, final String url) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (url != null) {
          _stmt.bindText(1, url);
        }
        final int _url = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
        final int _path = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "path");
        final int _dependent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dependent");
        final int _type = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _size = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _progress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "progress");
        final List<EntityFileDownload> _result = new ArrayList<EntityFileDownload>();
        while (_stmt.step()) {
          final EntityFileDownload _item = new EntityFileDownload(_stmt.getText(_url));
          _item.setPath(_stmt.isNull(_path) ? null : _stmt.getText(_path));
          _item.setDependent(_stmt.isNull(_dependent) ? null : _stmt.getText(_dependent));
          _item.setType(_stmt.isNull(_type) ? null : _stmt.getText(_type));
          _item.setSize(_stmt.getLong(_size));
          _item.setProgress(_stmt.getLong(_progress));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByUrl(final String url) {
    final String _sql = "DELETE FROM file_download WHERE url = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        if (url == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, url);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
