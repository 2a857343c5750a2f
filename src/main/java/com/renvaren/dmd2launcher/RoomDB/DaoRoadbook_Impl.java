/*
 * Implements DaoRoadbook over a RoomDatabase, storing and loading EntityRoadbook rows in the
 * roadbook table. Each public method hands a block to DBUtil.performBlocking, which runs it on a
 * database connection and blocks the calling thread until it finishes. Writes run inside a
 * transaction, and reads run read-only without one. Booleans are stored as 0/1 integers and float
 * fields as doubles. getAllRoadbooks reverses both mappings, so a row written by insert reads back
 * with the same values.
 */
package com.renvaren.dmd2launcher.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DaoRoadbook_Impl implements DaoRoadbook {
  // Database whose connections every method here borrows; it is supplied once in the constructor.
  private final RoomDatabase __db;

  // Reused insert adapter that holds the SQL and binds each entity field to its placeholder.
  private final EntityInsertAdapter<EntityRoadbook> __insertAdapterOfEntityRoadbook;

  public DaoRoadbook_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEntityRoadbook = new EntityInsertAdapter<EntityRoadbook>() {
      @Override
      protected @NonNull String createQuery() {
        // Placeholders are numbered from 1 in column order, so bind must use the same positions. A
        // row that clashes on a unique key replaces the old row instead of failing.
        return "INSERT OR REPLACE INTO `roadbook` (`name`,`date`,`filePath`,`totalSingleDecimal`,`partialSingleDecimal`,`instrument1`,`instrument2`,`instrument3`,`instrument5`,`positionX`,`positionY`,`zoom`,`colorInverted`,`distanceCorrection`,`totalDistance`,`partialDistance`,`totalTime`,`travelTime`,`maxSpeed`,`latitude`,`longitude`,`isOpenRally`,`openRallyEntryIndex`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EntityRoadbook entity) {
        // A nullable text column gets SQL NULL here rather than a bindText call with null.
        if (entity.getName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getName());
        }
        statement.bindLong(2, entity.getDate());
        if (entity.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getFilePath());
        }
        // SQLite has no boolean type, so true becomes 1 and false becomes 0. getAllRoadbooks turns
        // any nonzero value back into true.
        final int _tmp = entity.getTotalSingleDecimal() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.getPartialSingleDecimal() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        statement.bindLong(6, entity.getInstrument1());
        statement.bindLong(7, entity.getInstrument2());
        statement.bindLong(8, entity.getInstrument3());
        statement.bindLong(9, entity.getInstrument5());
        // Float getters widen to double for bindDouble, and the read path narrows them back to
        // float.
        statement.bindDouble(10, entity.getPositionX());
        statement.bindDouble(11, entity.getPositionY());
        statement.bindDouble(12, entity.getZoom());
        final int _tmp_2 = entity.getColorInverted() ? 1 : 0;
        statement.bindLong(13, _tmp_2);
        statement.bindDouble(14, entity.getDistanceCorrection());
        statement.bindDouble(15, entity.getTotalDistance());
        statement.bindDouble(16, entity.getPartialDistance());
        statement.bindLong(17, entity.getTotalTime());
        statement.bindLong(18, entity.getTravelTime());
        statement.bindDouble(19, entity.getMaxSpeed());
        statement.bindDouble(20, entity.getLatitude());
        statement.bindDouble(21, entity.getLongitude());
        final int _tmp_3 = entity.getIsOpenRally() ? 1 : 0;
        statement.bindLong(22, _tmp_3);
        statement.bindLong(23, entity.getOpenRallyEntryIndex());
      }
    };
  }

  @Override
  public void insert(final EntityRoadbook roadbookName) {
    // The arguments false, true ask for a writable connection inside a transaction, so a failing
    // insert leaves the table unchanged.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEntityRoadbook.insert(_connection, roadbookName);
      return null;
    });
  }

  @Override
  public List<EntityRoadbook> getAllRoadbooks() {
    final String _sql = "SELECT * FROM roadbook";
    // Uses a read-only connection without a transaction. An empty table yields an empty list,
    // never null.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once, before the loop, so every row reuses them.
        // A missing column throws before any row is read.
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "date");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfTotalSingleDecimal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalSingleDecimal");
        final int _columnIndexOfPartialSingleDecimal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "partialSingleDecimal");
        final int _columnIndexOfInstrument1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "instrument1");
        final int _columnIndexOfInstrument2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "instrument2");
        final int _columnIndexOfInstrument3 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "instrument3");
        final int _columnIndexOfInstrument5 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "instrument5");
        final int _columnIndexOfPositionX = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "positionX");
        final int _columnIndexOfPositionY = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "positionY");
        final int _columnIndexOfZoom = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoom");
        final int _columnIndexOfColorInverted = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "colorInverted");
        final int _columnIndexOfDistanceCorrection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "distanceCorrection");
        final int _columnIndexOfTotalDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalDistance");
        final int _columnIndexOfPartialDistance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "partialDistance");
        final int _columnIndexOfTotalTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalTime");
        final int _columnIndexOfTravelTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "travelTime");
        final int _columnIndexOfMaxSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "maxSpeed");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfIsOpenRally = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOpenRally");
        final int _columnIndexOfOpenRallyEntryIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "openRallyEntryIndex");
        final List<EntityRoadbook> _result = new ArrayList<EntityRoadbook>();
        // Each step call advances one row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          final String _item_1;
          if (_stmt.isNull(_columnIndexOfName)) {
            _item_1 = null;
          } else {
            _item_1 = _stmt.getText(_columnIndexOfName);
          }
          // The name is the only constructor argument, and every other field is filled through its
          // setter.
          final EntityRoadbook _item = new EntityRoadbook(_item_1);
          _item.setDate(_stmt.getLong(_columnIndexOfDate));
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          _item.setFilePath(_tmpFilePath);
          final boolean _tmpTotalSingleDecimal;
          final int _tmp;
          // Reads the stored integer and maps any nonzero value to true: a stored 1 gives true and
          // a stored 0 gives false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfTotalSingleDecimal));
          _tmpTotalSingleDecimal = _tmp != 0;
          _item.setTotalSingleDecimal(_tmpTotalSingleDecimal);
          final boolean _tmpPartialSingleDecimal;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfPartialSingleDecimal));
          _tmpPartialSingleDecimal = _tmp_1 != 0;
          _item.setPartialSingleDecimal(_tmpPartialSingleDecimal);
          _item.setInstrument1((int) (_stmt.getLong(_columnIndexOfInstrument1)));
          _item.setInstrument2((int) (_stmt.getLong(_columnIndexOfInstrument2)));
          _item.setInstrument3((int) (_stmt.getLong(_columnIndexOfInstrument3)));
          _item.setInstrument5((int) (_stmt.getLong(_columnIndexOfInstrument5)));
          // The value is stored as a double but held as a float, so it is narrowed here; a stored
          // 1.5 comes back as 1.5f.
          _item.setPositionX((float) (_stmt.getDouble(_columnIndexOfPositionX)));
          _item.setPositionY((float) (_stmt.getDouble(_columnIndexOfPositionY)));
          _item.setZoom((float) (_stmt.getDouble(_columnIndexOfZoom)));
          final boolean _tmpColorInverted;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfColorInverted));
          _tmpColorInverted = _tmp_2 != 0;
          _item.setColorInverted(_tmpColorInverted);
          _item.setDistanceCorrection((float) (_stmt.getDouble(_columnIndexOfDistanceCorrection)));
          _item.setTotalDistance((float) (_stmt.getDouble(_columnIndexOfTotalDistance)));
          _item.setPartialDistance((float) (_stmt.getDouble(_columnIndexOfPartialDistance)));
          _item.setTotalTime(_stmt.getLong(_columnIndexOfTotalTime));
          _item.setTravelTime(_stmt.getLong(_columnIndexOfTravelTime));
          _item.setMaxSpeed((float) (_stmt.getDouble(_columnIndexOfMaxSpeed)));
          // Latitude and longitude stay double, so they keep the full stored precision.
          _item.setLatitude(_stmt.getDouble(_columnIndexOfLatitude));
          _item.setLongitude(_stmt.getDouble(_columnIndexOfLongitude));
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfIsOpenRally));
          _item.setIsOpenRally(_tmp_3 != 0);
          _item.setOpenRallyEntryIndex((int) (_stmt.getLong(_columnIndexOfOpenRallyEntryIndex)));
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even if step or a getter throws.
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByName(final String name) {
    final String _sql = "DELETE FROM roadbook WHERE name = ?";
    // Uses the same write-in-transaction mode as insert.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null name binds NULL. Because name = NULL is never true in SQL, no row is deleted in
        // that case.
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, name);
        }
        // A single step runs the DELETE. It returns no rows, so its result is not checked.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteAll() {
    // There is no WHERE clause, so every roadbook row is removed.
    final String _sql = "DELETE FROM roadbook";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Returns an empty list because every column maps straight to a primitive or a String, so no
  // type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
