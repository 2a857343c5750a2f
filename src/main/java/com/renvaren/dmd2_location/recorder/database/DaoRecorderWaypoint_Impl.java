package com.renvaren.dmd2_location.recorder.database;

import static com.renvaren.dmd2_location.recorder.database.DaoRecorderTracks_Impl.bindText;
import static com.renvaren.dmd2_location.recorder.database.DaoRecorderTracks_Impl.write;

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
public final class DaoRecorderWaypoint_Impl implements DaoRecorderWaypoint {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EntityRecorderWaypoint> __insertAdapter = new EntityInsertAdapter<EntityRecorderWaypoint>() {
    @Override
    protected @NonNull String createQuery() {
      return "INSERT OR ABORT INTO `waypoints` (`id`,`title`,`description`,`symbol`,`latitude`,`longitude`,`altitude`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
    }

    @Override
    protected void bind(@NonNull final SQLiteStatement statement, @NonNull final EntityRecorderWaypoint entity) {
      statement.bindLong(1, entity.getId());
      bindText(statement, 2, entity.getTitle());
      bindText(statement, 3, entity.getDescription());
      bindText(statement, 4, entity.getSymbol());
      statement.bindDouble(5, entity.getLatitude());
      statement.bindDouble(6, entity.getLongitude());
      statement.bindDouble(7, entity.getAltitude());
    }
  };

  public DaoRecorderWaypoint_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public long insert(final EntityRecorderWaypoint waypoint) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> __insertAdapter.insertAndReturnId(_connection, waypoint));
  }

  @Override
  public void updateTitle(final String title, final long id) {
    write(__db, "UPDATE waypoints SET title= ? WHERE id = ?", title, id);
  }

  @Override
  public void updateDescription(final String description, final long id) {
    write(__db, "UPDATE waypoints SET description= ? WHERE id = ?", description, id);
  }

  @Override
  public void updateSymbol(final String symbol, final long id) {
    write(__db, "UPDATE waypoints SET symbol= ? WHERE id = ?", symbol, id);
  }

  @Override
  public void deleteAll() {
    write(__db, "DELETE FROM waypoints");
  }

  @Override
  public void deleteById(final long id) {
    write(__db, "DELETE FROM waypoints WHERE id = ?", id);
  }

  @Override
  public List<EntityRecorderWaypoint> getAllPoints() {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare("SELECT * FROM waypoints");
      try {
        final int _id = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _title = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _description = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _symbol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "symbol");
        final int _latitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _longitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _altitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "altitude");
        final List<EntityRecorderWaypoint> _result = new ArrayList<EntityRecorderWaypoint>();
        while (_stmt.step()) {
          final EntityRecorderWaypoint _item = new EntityRecorderWaypoint();
          _item.setId(_stmt.getLong(_id));
          _item.setTitle(_stmt.isNull(_title) ? null : _stmt.getText(_title));
          _item.setDescription(_stmt.isNull(_description) ? null : _stmt.getText(_description));
          _item.setSymbol(_stmt.isNull(_symbol) ? null : _stmt.getText(_symbol));
          _item.setLatitude(_stmt.getDouble(_latitude));
          _item.setLongitude(_stmt.getDouble(_longitude));
          _item.setAltitude(_stmt.getDouble(_altitude));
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
