package com.renvaren.dmd2launcher.Map;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Offline map data as a downloaded map brings it: a mapsforge .map file (header and an index of
 *  empty tiles over a box) and its POI database beside it (.poi, mapsforge's SQLite schema). */
public final class TestMaps {

    private TestMaps() {}

    /** A .map file covering the box, its tiles (at the base zoom) all empty. */
    public static void writeMap(File file, int baseZoom, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        long tiles = (long) (tileX(maxLon, baseZoom) - tileX(minLon, baseZoom) + 1) * (tileY(minLat, baseZoom) - tileY(maxLat, baseZoom) + 1);
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBytes);
        int headerLength = 24 + 72;
        long fileSize = headerLength + tiles * 5;
        header.writeInt(3);                              // file version
        header.writeLong(fileSize);
        header.writeLong(1_700_000_000_000L);            // map date
        header.writeInt((int) (minLat * 1e6));
        header.writeInt((int) (minLon * 1e6));
        header.writeInt((int) (maxLat * 1e6));
        header.writeInt((int) (maxLon * 1e6));
        header.writeShort(256);                          // tile size
        header.writeByte(8);                             // projection name, length then bytes
        header.write("Mercator".getBytes(StandardCharsets.UTF_8));
        header.writeByte(0);                             // no optional fields
        header.writeShort(0);                            // POI tags
        header.writeShort(0);                            // way tags
        header.writeByte(1);                             // one zoom interval
        header.writeByte(baseZoom);
        header.writeByte(Math.min(baseZoom, 8));
        header.writeByte(21);
        header.writeLong(headerLength);                  // its start
        header.writeLong(tiles * 5);                     // its size: the index alone
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(headerBytes.size());
            out.write(headerBytes.toByteArray());
            for (long i = 0; i < tiles; i++) {            // every tile starts where the index ends: empty
                long offset = tiles * 5;
                out.writeByte((int) (offset >> 32));
                out.writeInt((int) offset);
            }
        }
    }

    private static int tileX(double lon, int zoom) {
        return Math.min((int) Math.floor((lon + 180) / 360 * (1 << zoom)), (1 << zoom) - 1);
    }

    private static int tileY(double lat, int zoom) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom));
    }

    /** A POI database over the box with one named point of the category. */
    static void writePoi(File file, double minLat, double minLon, double maxLat, double maxLon,
                         String category, String name, double lat, double lon) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT);");
            db.execSQL("CREATE TABLE poi_categories (id INTEGER, name TEXT, parent INTEGER, PRIMARY KEY (id));");
            db.execSQL("CREATE TABLE poi_category_map (id INTEGER, category INTEGER, PRIMARY KEY (id, category));");
            db.execSQL("CREATE TABLE poi_data (id INTEGER, data TEXT, PRIMARY KEY (id));");
            db.execSQL("CREATE TABLE poi_index (id INTEGER, lat REAL, lon REAL, PRIMARY KEY (id));");
            String[][] metadata = {{"bounds", minLat + "," + minLon + "," + maxLat + "," + maxLon}, {"date", "1700000000000"},
                    {"version", "2"}, {"ways", "false"}, {"writer", "test"}, {"comment", ""}, {"language", ""}};
            for (String[] entry : metadata) {
                ContentValues row = new ContentValues();
                row.put("name", entry[0]);
                row.put("value", entry[1]);
                db.insert("metadata", null, row);
            }
            // The root category is the one of the highest id.
            db.execSQL("INSERT INTO poi_categories VALUES (1, ?, 2);", new Object[]{category});
            db.execSQL("INSERT INTO poi_categories VALUES (2, 'root', NULL);");
            db.execSQL("INSERT INTO poi_index VALUES (1, ?, ?);", new Object[]{lat, lon});
            db.execSQL("INSERT INTO poi_data VALUES (1, ?);", new Object[]{"name=" + name});
            db.execSQL("INSERT INTO poi_category_map VALUES (1, 1);");
        } finally {
            db.close();
        }
    }
}
