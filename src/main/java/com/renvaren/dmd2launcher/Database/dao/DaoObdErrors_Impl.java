package com.renvaren.dmd2launcher.Database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the dmd2_obd_errors table that DbRoom_Impl creates.
 */
public final class DaoObdErrors_Impl implements DaoObdErrors {
  private final RoomDatabase __db;

  public DaoObdErrors_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  private void write(String sql, String value) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    _stmt.bindString(1, value);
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

  @Override
  public void insert(final EntityObdErrors error) {
    write("INSERT INTO dmd2_obd_errors (obd_error) VALUES (?)", error.getErrorToIgnore());
  }

  @Override
  public void deleteByError(final String error) {
    write("DELETE FROM dmd2_obd_errors WHERE obd_error = ?", error);
  }

  @Override
  public List<EntityObdErrors> getAllErrors() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM dmd2_obd_errors", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<EntityObdErrors> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EntityObdErrors _item = new EntityObdErrors(_cursor.getString(_cursor.getColumnIndexOrThrow("obd_error")));
        _item.id = _cursor.getLong(_cursor.getColumnIndexOrThrow("id"));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
