package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/** The statement work the recorder DAOs share: bind the arguments, step, read rows by column name. */
final class RecorderSql {

    interface Row<T> {
        T read(SQLiteStatement statement, Columns columns);
    }

    /** Column indices of a result, looked up once by name. */
    static final class Columns {
        private final SQLiteStatement statement;

        Columns(SQLiteStatement statement) {
            this.statement = statement;
        }

        int of(String name) {
            return SQLiteStatementUtil.getColumnIndexOrThrow(statement, name);
        }
    }

    static void run(RoomDatabase db, String sql, Object... args) {
        DBUtil.performBlocking(db, false, true, connection -> {
            SQLiteStatement statement = connection.prepare(sql);
            try {
                bind(statement, args);
                statement.step();
            } finally {
                statement.close();
            }
            return null;
        });
    }

    static <T> List<T> list(RoomDatabase db, String sql, Row<T> row, Object... args) {
        return DBUtil.performBlocking(db, true, false, connection -> {
            SQLiteStatement statement = connection.prepare(sql);
            try {
                bind(statement, args);
                Columns columns = new Columns(statement);
                List<T> result = new ArrayList<>();
                while (statement.step()) {
                    result.add(row.read(statement, columns));
                }
                return result;
            } finally {
                statement.close();
            }
        });
    }

    static String text(SQLiteStatement statement, int index) {
        return statement.isNull(index) ? null : statement.getText(index);
    }

    static void bindText(SQLiteStatement statement, int index, String value) {
        if (value == null) statement.bindNull(index);
        else statement.bindText(index, value);
    }

    private static void bind(SQLiteStatement statement, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) statement.bindNull(i + 1);
            else if (arg instanceof String) statement.bindText(i + 1, (String) arg);
            else if (arg instanceof Number && (arg instanceof Double || arg instanceof Float)) statement.bindDouble(i + 1, ((Number) arg).doubleValue());
            else statement.bindLong(i + 1, ((Number) arg).longValue());
        }
    }
}
