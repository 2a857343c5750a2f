package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.List;

/** Room DAO of the recorded waypoints; every call blocks until the database work is done. */
public final class DaoRecorderWaypoint_Impl implements DaoRecorderWaypoint {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<EntityRecorderWaypoint> __insertAdapter = new EntityInsertAdapter<EntityRecorderWaypoint>() {
        @Override
        protected @NonNull String createQuery() {
            return "INSERT OR REPLACE INTO `waypoints` (`id`,`title`,`description`,`symbol`,`latitude`,`longitude`,`altitude`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
        }

        @Override
        protected void bind(@NonNull SQLiteStatement statement, @NonNull EntityRecorderWaypoint entity) {
            statement.bindLong(1, entity.getId());
            RecorderSql.bindText(statement, 2, entity.getTitle());
            RecorderSql.bindText(statement, 3, entity.getDescription());
            RecorderSql.bindText(statement, 4, entity.getSymbol());
            statement.bindDouble(5, entity.getLatitude());
            statement.bindDouble(6, entity.getLongitude());
            statement.bindDouble(7, entity.getAltitude());
        }
    };

    public DaoRecorderWaypoint_Impl(@NonNull RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public long insert(EntityRecorderWaypoint waypoint) {
        long id = DBUtil.performBlocking(__db, false, true, connection -> __insertAdapter.insertAndReturnId(connection, waypoint));
        waypoint.setId(id);
        return id;
    }

    @Override
    public void updateTitle(String title, long id) {
        RecorderSql.run(__db, "UPDATE waypoints SET title = ? WHERE id = ?", title, id);
    }

    @Override
    public void updateDescription(String description, long id) {
        RecorderSql.run(__db, "UPDATE waypoints SET description = ? WHERE id = ?", description, id);
    }

    @Override
    public void updateSymbol(String symbol, long id) {
        RecorderSql.run(__db, "UPDATE waypoints SET symbol = ? WHERE id = ?", symbol, id);
    }

    @Override
    public void deleteById(long id) {
        RecorderSql.run(__db, "DELETE FROM waypoints WHERE id = ?", id);
    }

    @Override
    public void deleteAll() {
        RecorderSql.run(__db, "DELETE FROM waypoints");
    }

    @Override
    public List<EntityRecorderWaypoint> getAllWaypoints() {
        return RecorderSql.list(__db, "SELECT * FROM waypoints", (s, c) -> {
            EntityRecorderWaypoint w = new EntityRecorderWaypoint();
            w.setId(s.getLong(c.of("id")));
            w.setTitle(RecorderSql.text(s, c.of("title")));
            w.setDescription(RecorderSql.text(s, c.of("description")));
            w.setSymbol(RecorderSql.text(s, c.of("symbol")));
            w.setLatitude(s.getDouble(c.of("latitude")));
            w.setLongitude(s.getDouble(c.of("longitude")));
            w.setAltitude(s.getDouble(c.of("altitude")));
            return w;
        });
    }

    public static java.util.List<Class<?>> getRequiredConverters() {
        return java.util.Collections.emptyList();
    }
}
