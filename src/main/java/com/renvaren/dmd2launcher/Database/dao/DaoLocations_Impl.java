package com.renvaren.dmd2launcher.Database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvaren.dmd2launcher.Database.entity.EntityLocations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the dmd2_locations table that DbRoom_Impl creates. Each write runs in its own
 * transaction; booleans are stored as 1/0.
 */
public final class DaoLocations_Impl implements DaoLocations {
  private final RoomDatabase __db;

  public DaoLocations_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /** Runs sql with the values bound in order (String, Double, Long, Boolean or null). */
  private void write(String sql, Object... values) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    for (int i = 0; i < values.length; i++) {
      Object v = values[i];
      if (v == null) _stmt.bindNull(i + 1);
      else if (v instanceof String) _stmt.bindString(i + 1, (String) v);
      else if (v instanceof Double) _stmt.bindDouble(i + 1, (Double) v);
      else if (v instanceof Boolean) _stmt.bindLong(i + 1, ((Boolean) v) ? 1 : 0);
      else _stmt.bindLong(i + 1, ((Number) v).longValue());
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      try {
        _stmt.close();
      } catch (IOException ignored) {
      }
    }
  }

  private List<EntityLocations> read(String sql, String arg) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, arg == null ? 0 : 1);
    if (arg != null) _statement.bindString(1, arg);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<EntityLocations> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EntityLocations _item = new EntityLocations();
        _item.id = _cursor.getLong(_cursor.getColumnIndexOrThrow("id"));
        _item.setTitle(_cursor.getString(_cursor.getColumnIndexOrThrow("title")));
        _item.setDescription(_cursor.getString(_cursor.getColumnIndexOrThrow("description")));
        _item.setLatitude(_cursor.getDouble(_cursor.getColumnIndexOrThrow("latitude")));
        _item.setLongitude(_cursor.getDouble(_cursor.getColumnIndexOrThrow("longitude")));
        _item.setIcon(_cursor.getString(_cursor.getColumnIndexOrThrow("icon")));
        _item.setPhoto(_cursor.getString(_cursor.getColumnIndexOrThrow("photo")));
        _item.setShowOnMap(_cursor.getInt(_cursor.getColumnIndexOrThrow("showOnMap")) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(EntityLocations l) {
    write("INSERT OR REPLACE INTO dmd2_locations (id,title,description,latitude,longitude,icon,photo,showOnMap) VALUES (nullif(?, 0),?,?,?,?,?,?,?)",
            l.id, l.getTitle(), l.getDescription(), l.getLatitude(), l.getLongitude(), l.getIcon(), l.getPhoto(), l.getShowOnMap());
  }

  @Override public void updateLatitude(double latitude, long id) { write("UPDATE dmd2_locations SET latitude = ? WHERE id = ?", latitude, id); }
  @Override public void updateLongitude(double longitude, long id) { write("UPDATE dmd2_locations SET longitude = ? WHERE id = ?", longitude, id); }
  @Override public void updateTitle(String title, long id) { write("UPDATE dmd2_locations SET title = ? WHERE id = ?", title, id); }
  @Override public void updateDescription(String description, long id) { write("UPDATE dmd2_locations SET description = ? WHERE id = ?", description, id); }
  @Override public void updateIcon(String icon, long id) { write("UPDATE dmd2_locations SET icon = ? WHERE id = ?", icon, id); }
  @Override public void updatePhotoPath(String photoPath, long id) { write("UPDATE dmd2_locations SET photo = ? WHERE id = ?", photoPath, id); }
  @Override public void updateShowOnMap(boolean showOnMap, long id) { write("UPDATE dmd2_locations SET showOnMap = ? WHERE id = ?", showOnMap, id); }
  @Override public void deleteAll() { write("DELETE FROM dmd2_locations"); }
  @Override public void deleteById(long id) { write("DELETE FROM dmd2_locations WHERE id = ?", id); }
  @Override public List<EntityLocations> getAllLocations() { return read("SELECT * FROM dmd2_locations", null); }
  @Override public List<EntityLocations> getAllLocationsShownOnMap() { return read("SELECT * FROM dmd2_locations WHERE showOnMap = 1", null); }
  @Override public List<EntityLocations> getAllLocationsForIcon(String iconName) { return read("SELECT * FROM dmd2_locations WHERE icon = ?", iconName); }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
