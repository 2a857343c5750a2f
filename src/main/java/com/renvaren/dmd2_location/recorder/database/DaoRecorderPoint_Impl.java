/*
 * Implements the points DAO on a RoomDatabase. The constructor prepares an insertion adapter and
 * two reusable delete statements. Each call then asserts it is not inside a suspending transaction
 * and runs its write inside a transaction that commits only when the statement completes.
 * getAllPoints maps cursor rows, found by column name, into new entities.
 */
package com.renvaren.dmd2_location.recorder.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoRecorderPoint_Impl implements DaoRecorderPoint {
    private final RoomDatabase __db;

    // Binds one entity to the INSERT OR REPLACE statement per insert call.
    private final EntityInsertionAdapter<EntityRecorderPoint> __insertionAdapterOfEntityRecorderPoint;

    // A SharedSQLiteStatement reuses one compiled statement across calls; every acquire is paired
    // with a release in a finally block.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public DaoRecorderPoint_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEntityRecorderPoint = new EntityInsertionAdapter<EntityRecorderPoint>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a new entity gets its key from the
                // table instead of writing row 0. A nonzero id is inserted as given, and any
                // conflicting row is replaced.
                return "INSERT OR REPLACE INTO `points` (`id`,`latitude`,`longitude`,`altitude`,`timestamp`,`speed`,`track`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, EntityRecorderPoint value) {
                // The bind indexes follow the column list above; index 7 fills the track column
                // from getTrackId.
                stmt.bindLong(1, value.id);
                stmt.bindDouble(2, value.getLatitude());
                stmt.bindDouble(3, value.getLongitude());
                stmt.bindDouble(4, value.getAltitude());
                stmt.bindLong(5, value.getTimestamp());
                stmt.bindDouble(6, value.getSpeed());
                stmt.bindLong(7, value.getTrackId());
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM points";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM points WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final EntityRecorderPoint points) {
        // Guards against running this blocking call inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfEntityRecorderPoint.insert(points);
            // Marking success before endTransaction commits the insert. If insert throws,
            // endTransaction runs without the mark and the insert is rolled back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in the outer finally, so
        // it goes back for reuse even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void deleteById(final long id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The single placeholder in the WHERE clause is bound at index 1.
        _stmt.bindLong(_argIndex, id);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteById.release(_stmt);
        }
    }

    @Override
    public List<EntityRecorderPoint> getAllPoints() {
        final String _sql = "SELECT * FROM points order by timestamp asc";
        // Zero bind arguments, since the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The cursor is used directly, without a copy and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Fails fast if a column is missing; the track id is read from the column named track.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
            final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track");
            // Sized to the row count so the list does not grow while rows are added.
            final List<EntityRecorderPoint> _result = new ArrayList<EntityRecorderPoint>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final EntityRecorderPoint _item;
                _item = new EntityRecorderPoint();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
                _item.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
                _item.setAltitude(_cursor.getDouble(_cursorIndexOfAltitude));
                _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                // Speed is read as a float, matching the value bound with bindDouble on insert.
                _item.setSpeed(_cursor.getFloat(_cursorIndexOfSpeed));
                _item.setTrackId(_cursor.getLong(_cursorIndexOfTrackId));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query happen even when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list because this DAO uses no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
