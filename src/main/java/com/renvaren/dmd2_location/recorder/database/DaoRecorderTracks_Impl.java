package com.renvaren.dmd2_location.recorder.database;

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
public final class DaoRecorderTracks_Impl implements DaoRecorderTracks {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EntityRecorderTrack> __insertAdapter = new EntityInsertAdapter<EntityRecorderTrack>() {
    @Override
    protected @NonNull String createQuery() {
      return "INSERT OR ABORT INTO `tracks` (`id`,`title`,`description`,`color`,`date`) VALUES (nullif(?, 0),?,?,?,?)";
    }

    @Override
    protected void bind(@NonNull final SQLiteStatement statement, @NonNull final EntityRecorderTrack entity) {
      statement.bindLong(1, entity.getId());
      bindText(statement, 2, entity.getTitle());
      bindText(statement, 3, entity.getDescription());
      bindText(statement, 4, entity.getColor());
      statement.bindLong(5, entity.getDate());
    }
  };

  public DaoRecorderTracks_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  static void bindText(SQLiteStatement statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindText(index, value);
    }
  }

  /** Runs a write statement whose arguments are bound in order: strings as text, numbers as long. */
  static void write(RoomDatabase db, String sql, Object... args) {
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(sql);
      try {
        for (int i = 0; i < args.length; i++) {
          if (args[i] instanceof Long) {
            _stmt.bindLong(i + 1, (Long) args[i]);
          } else {
            bindText(_stmt, i + 1, (String) args[i]);
          }
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public long insert(final EntityRecorderTrack tracks) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> __insertAdapter.insertAndReturnId(_connection, tracks));
  }

  @Override
  public void updateDescription(final String description, final long id) {
    write(__db, "UPDATE tracks SET description= ? WHERE id = ?", description, id);
  }

  @Override
  public void updateTitle(final String title, final long id) {
    write(__db, "UPDATE tracks SET title= ? WHERE id = ?", title, id);
  }

  @Override
  public void updateColor(final String color, final long id) {
    write(__db, "UPDATE tracks SET color= ? WHERE id = ?", color, id);
  }

  @Override
  public void deleteAll() {
    write(__db, "DELETE FROM tracks");
  }

  @Override
  public void deleteById(final long id) {
    write(__db, "DELETE FROM tracks WHERE id = ?", id);
  }

  @Override
  public List<EntityRecorderTrack> getAllTracks() {
    return query("SELECT * FROM tracks order by date asc", null);
  }

  @Override
  public EntityRecorderTrack getTrackById(final long id) {
    List<EntityRecorderTrack> found = query("SELECT * FROM tracks WHERE id = ? LIMIT 1", id);
    return found.isEmpty() ? null : found.get(0);
  }

  private List<EntityRecorderTrack> query(final String sql, final Long id) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(sql);
      try {
        if (id != null) {
          _stmt.bindLong(1, id);
        }
        final int _id = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _title = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _description = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _color = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "color");
        final int _date = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "date");
        final List<EntityRecorderTrack> _result = new ArrayList<EntityRecorderTrack>();
        while (_stmt.step()) {
          final EntityRecorderTrack _item = new EntityRecorderTrack();
          _item.setId(_stmt.getLong(_id));
          _item.setTitle(_stmt.isNull(_title) ? null : _stmt.getText(_title));
          _item.setDescription(_stmt.isNull(_description) ? null : _stmt.getText(_description));
          _item.setColor(_stmt.isNull(_color) ? null : _stmt.getText(_color));
          _item.setDate(_stmt.getLong(_date));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
