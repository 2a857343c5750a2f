package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderTracks;

import java.util.Collections;
import java.util.List;

/** Reads and writes the table DbRoom_Impl creates for EntityGpxRecorderTracks. */
public final class DaoGpxRecorderTracks_Impl extends DaoSql implements DaoGpxRecorderTracks {
    private static final Row<EntityGpxRecorderTracks> ROW = c -> {
        EntityGpxRecorderTracks t = new EntityGpxRecorderTracks();
        t.id = lng(c, "id");
        t.setTitle(str(c, "title"));
        t.setDescription(str(c, "description"));
        t.setColor(str(c, "color"));
        t.setDistance(dbl(c, "distance"));
        t.setStartStamp(lng(c, "timestamp"));
        t.setMostEst(dbl(c, "est"));
        t.setMostWest(dbl(c, "west"));
        t.setMostNorth(dbl(c, "north"));
        t.setMostSouth(dbl(c, "south"));
        return t;
    };

    public DaoGpxRecorderTracks_Impl(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public long insert(EntityGpxRecorderTracks t) {
        return insert("INSERT OR REPLACE INTO dmd2_gpx_recorder_tracks (id,title,description,color,distance,timestamp,est,west,north,south) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)", t.id, t.getTitle(), t.getDescription(), t.getColor(), t.getDistance(), t.getStartStamp(), t.getMostEst(), t.getMostWest(), t.getMostNorth(), t.getMostSouth());
    }

    @Override
    public void updateTitle(String title, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET title = ? WHERE id = ?", title, id);
    }

    @Override
    public void updateDescription(String description, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET description = ? WHERE id = ?", description, id);
    }

    @Override
    public void updateColor(String color, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET color = ? WHERE id = ?", color, id);
    }

    @Override
    public void updateColorAllTracks(String color) {
        write("UPDATE dmd2_gpx_recorder_tracks SET color = ?", color);
    }

    @Override
    public void updateDistance(double distance, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET distance = ? WHERE id = ?", distance, id);
    }

    @Override
    public void updateMostEst(double est, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET est = ? WHERE id = ?", est, id);
    }

    @Override
    public void updateMostWest(double west, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET west = ? WHERE id = ?", west, id);
    }

    @Override
    public void updateMostNorth(double north, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET north = ? WHERE id = ?", north, id);
    }

    @Override
    public void updateMostSouth(double south, long id) {
        write("UPDATE dmd2_gpx_recorder_tracks SET south = ? WHERE id = ?", south, id);
    }

    @Override
    public void deleteAll() {
        write("DELETE FROM dmd2_gpx_recorder_tracks");
    }

    @Override
    public void deleteById(long id) {
        write("DELETE FROM dmd2_gpx_recorder_tracks WHERE id = ?", id);
    }

    @Override
    public List<EntityGpxRecorderTracks> getAllTracks() {
        return read("SELECT * FROM dmd2_gpx_recorder_tracks ORDER BY id", ROW);
    }

    @Override
    public EntityGpxRecorderTracks getTrackById(long id) {
        List<EntityGpxRecorderTracks> l = read("SELECT * FROM dmd2_gpx_recorder_tracks WHERE id = ?", ROW, id);
        return l.isEmpty() ? null : l.get(0);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
