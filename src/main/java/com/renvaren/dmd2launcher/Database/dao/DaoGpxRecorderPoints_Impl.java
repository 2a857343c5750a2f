package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints;

import java.util.Collections;
import java.util.List;

/** Reads and writes the table DbRoom_Impl creates for EntityGpxRecorderPoints. */
public final class DaoGpxRecorderPoints_Impl extends DaoSql implements DaoGpxRecorderPoints {
    private static final Row<EntityGpxRecorderPoints> ROW = c -> {
        EntityGpxRecorderPoints p = new EntityGpxRecorderPoints();
        p.id = lng(c, "id");
        p.setLatitude(dbl(c, "latitude"));
        p.setLongitude(dbl(c, "longitude"));
        p.setAltitude(dbl(c, "altitude"));
        p.setTimestamp(lng(c, "timestamp"));
        p.setTrackID(lng(c, "track"));
        return p;
    };

    public DaoGpxRecorderPoints_Impl(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public void insert(EntityGpxRecorderPoints p) {
        insert("INSERT OR REPLACE INTO dmd2_gpx_recorder_point (id,latitude,longitude,altitude,timestamp,track) VALUES (nullif(?, 0),?,?,?,?,?)", p.id, p.getLatitude(), p.getLongitude(), p.getAltitude(), p.getTimestamp(), p.getTrackID());
    }

    @Override
    public void deleteAll() {
        write("DELETE FROM dmd2_gpx_recorder_point");
    }

    @Override
    public void deleteById(long id) {
        write("DELETE FROM dmd2_gpx_recorder_point WHERE id = ?", id);
    }

    @Override
    public List<EntityGpxRecorderPoints> getAllPoints() {
        return read("SELECT * FROM dmd2_gpx_recorder_point ORDER BY id", ROW);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
