package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderWaypoints;

import java.util.Collections;
import java.util.List;

/** Reads and writes the table DbRoom_Impl creates for EntityGpxRecorderWaypoints. */
public final class DaoGpxRecorderWaypoints_Impl extends DaoSql implements DaoGpxRecorderWaypoints {
    private static final Row<EntityGpxRecorderWaypoints> ROW = c -> {
        EntityGpxRecorderWaypoints w = new EntityGpxRecorderWaypoints();
        w.id = lng(c, "id");
        w.setTitle(str(c, "title"));
        w.setDescription(str(c, "description"));
        w.setSymbol(str(c, "symbol"));
        w.setLatitude(dbl(c, "latitude"));
        w.setLongitude(dbl(c, "longitude"));
        w.setAltitude(dbl(c, "altitude"));
        return w;
    };

    public DaoGpxRecorderWaypoints_Impl(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public void insert(EntityGpxRecorderWaypoints w) {
        insert("INSERT OR REPLACE INTO dmd2_gpx_recorder_waypoints (id,title,description,symbol,latitude,longitude,altitude) VALUES (nullif(?, 0),?,?,?,?,?,?)", w.id, w.getTitle(), w.getDescription(), w.getSymbol(), w.getLatitude(), w.getLongitude(), w.getAltitude());
    }

    @Override
    public void updateTitle(String title, long id) {
        write("UPDATE dmd2_gpx_recorder_waypoints SET title = ? WHERE id = ?", title, id);
    }

    @Override
    public void updateDescription(String description, long id) {
        write("UPDATE dmd2_gpx_recorder_waypoints SET description = ? WHERE id = ?", description, id);
    }

    @Override
    public void updateSymbol(String symbol, long id) {
        write("UPDATE dmd2_gpx_recorder_waypoints SET symbol = ? WHERE id = ?", symbol, id);
    }

    @Override
    public void deleteAll() {
        write("DELETE FROM dmd2_gpx_recorder_waypoints");
    }

    @Override
    public void deleteById(long id) {
        write("DELETE FROM dmd2_gpx_recorder_waypoints WHERE id = ?", id);
    }

    @Override
    public List<EntityGpxRecorderWaypoints> getAllWaypoints() {
        return read("SELECT * FROM dmd2_gpx_recorder_waypoints ORDER BY id", ROW);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
