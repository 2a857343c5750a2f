package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.List;

/** Room DAO of the recorded points; every call blocks until the database work is done. */
public final class DaoRecorderPoint_Impl implements DaoRecorderPoint {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<EntityRecorderPoint> __insertAdapter = new EntityInsertAdapter<EntityRecorderPoint>() {
        @Override
        protected @NonNull String createQuery() {
            return "INSERT OR REPLACE INTO `points` (`id`,`latitude`,`longitude`,`altitude`,`timestamp`,`speed`,`track`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
        }

        @Override
        protected void bind(@NonNull SQLiteStatement statement, @NonNull EntityRecorderPoint entity) {
            statement.bindLong(1, entity.getId());
            statement.bindDouble(2, entity.getLatitude());
            statement.bindDouble(3, entity.getLongitude());
            statement.bindDouble(4, entity.getAltitude());
            statement.bindLong(5, entity.getTimestamp());
            statement.bindDouble(6, entity.getSpeed());
            statement.bindLong(7, entity.getTrackId());
        }
    };

    public DaoRecorderPoint_Impl(@NonNull RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public void insert(EntityRecorderPoint point) {
        long id = DBUtil.performBlocking(__db, false, true, connection -> __insertAdapter.insertAndReturnId(connection, point));
        point.setId(id);
    }

    @Override
    public void deleteAll() {
        RecorderSql.run(__db, "DELETE FROM points");
    }

    @Override
    public List<EntityRecorderPoint> getAllPoints() {
        return RecorderSql.list(__db, "SELECT * FROM points order by timestamp asc", (s, c) -> {
            EntityRecorderPoint p = new EntityRecorderPoint();
            p.setId(s.getLong(c.of("id")));
            p.setLatitude(s.getDouble(c.of("latitude")));
            p.setLongitude(s.getDouble(c.of("longitude")));
            p.setAltitude(s.getDouble(c.of("altitude")));
            p.setTimestamp(s.getLong(c.of("timestamp")));
            p.setSpeed((float) s.getDouble(c.of("speed")));
            p.setTrackId(s.getLong(c.of("track")));
            return p;
        });
    }

    public static java.util.List<Class<?>> getRequiredConverters() {
        return java.util.Collections.emptyList();
    }
}
