package com.renvaren.dmd2launcher.Database.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * The written DAO implementations' SQL on DbRoom_Impl's tables: values are bound in order
 * (String, Double, Long/Integer, Boolean as 1/0, or null), each write in its own transaction.
 */
abstract class DaoSql {
    final RoomDatabase __db;

    DaoSql(RoomDatabase __db) {
        this.__db = __db;
    }

    interface Row<T> {
        T read(Cursor c);
    }

    private SupportSQLiteStatement bind(String sql, Object... values) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = __db.compileStatement(sql);
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v == null) stmt.bindNull(i + 1);
            else if (v instanceof String) stmt.bindString(i + 1, (String) v);
            else if (v instanceof Double) stmt.bindDouble(i + 1, (Double) v);
            else if (v instanceof Boolean) stmt.bindLong(i + 1, ((Boolean) v) ? 1 : 0);
            else stmt.bindLong(i + 1, ((Number) v).longValue());
        }
        return stmt;
    }

    void write(String sql, Object... values) {
        final SupportSQLiteStatement stmt = bind(sql, values);
        __db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            try {
                stmt.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** An insert: returns the new row's id. */
    long insert(String sql, Object... values) {
        final SupportSQLiteStatement stmt = bind(sql, values);
        __db.beginTransaction();
        try {
            long id = stmt.executeInsert();
            __db.setTransactionSuccessful();
            return id;
        } finally {
            __db.endTransaction();
            try {
                stmt.close();
            } catch (Exception ignored) {
            }
        }
    }

    <T> List<T> read(String sql, Row<T> row, Object... args) {
        final RoomSQLiteQuery q = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) q.bindString(i + 1, (String) args[i]);
            else q.bindLong(i + 1, ((Number) args[i]).longValue());
        }
        __db.assertNotSuspendingTransaction();
        final Cursor c = DBUtil.query(__db, q, false, null);
        try {
            final List<T> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(row.read(c));
            }
            return result;
        } finally {
            c.close();
            q.release();
        }
    }

    static String str(Cursor c, String col) { return c.getString(c.getColumnIndexOrThrow(col)); }
    static double dbl(Cursor c, String col) { return c.getDouble(c.getColumnIndexOrThrow(col)); }
    static long lng(Cursor c, String col) { return c.getLong(c.getColumnIndexOrThrow(col)); }
    static boolean bool(Cursor c, String col) { return c.getInt(c.getColumnIndexOrThrow(col)) != 0; }
}
