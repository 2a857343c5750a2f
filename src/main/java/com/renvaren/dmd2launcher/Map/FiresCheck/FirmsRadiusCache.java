/*
 * Reports NASA FIRMS fire detections near a location, keeping one downloaded CSV and a small JSON
 * metadata file in the app's files directory. firesWithin reads the metadata and reuses the stored
 * CSV when source, day range, age and distance from the cached center all still fit. Otherwise it
 * calls fetchAndCache, which downloads a box of 1000 km half-width around the query and rewrites
 * both files. The CSV is then parsed into FirePoint objects and filtered by great-circle distance,
 * with network and file work blocking the calling thread.
 */
package com.renvaren.dmd2launcher.Map.FiresCheck;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FirmsRadiusCache {

    // ======= CONFIG =======
    private static final String MAP_KEY = "YOUR_FIRMS_MAP_KEY"; // FIRMS API map key
    private static final String SOURCE  = "VIIRS_NOAA20_NRT";  // sensor/source
    private static final int    DAY_RANGE = 1;                   // days of recent detections (1=24h)
    private static final String META_FILE = "firms_cache_meta.json";
    private static final String CSV_FILE  = "firms_cache.csv";

    // Request a big square so your radius is always satisfied
    private static final int FETCH_RANGE_KM = 1000;             // half-width of the fetched box
    /**
     * 10*10*5*1000 is 500,000 ms; age is measured from the timestamp stored in the metadata.
     */
    private static final long CACHE_TTL_MS   = 10 * 10 * 5 * 1000;            // ~8 minutes
    /**
     * Reusing only within 500 km of the cached center keeps a query radius of up to roughly 500 km
     * inside the 1000 km half-width box, since 500 + 500 = 1000.
     */
    private static final double REFRESH_DISTANCE_KM = 500.0;  // refetch if moved > 500 km

    private static final OkHttpClient HTTP = new OkHttpClient();

    // ====== PUBLIC API ======

    /**
     * Return fires within radiusKm around the query point.
     * Uses on-disk cache if fresh & not too far/different settings; else fetches new data.
     */
    public static List<FirePoint> firesWithin(Context context, double lat, double lon, double radiusKm) throws IOException {
        // 1) Try cache
        Meta meta = readMeta(context);
        long now = System.currentTimeMillis();

        // Every condition must hold; a missing or unreadable meta file gives null and forces a
        // download, as does a stored timestamp of 0.
        boolean reuse =
                meta != null &&
                        SOURCE.equals(meta.source) &&
                        DAY_RANGE == meta.dayRange &&
                        fileExists(context,CSV_FILE) &&
                        (now - meta.timestamp <= CACHE_TTL_MS) &&
                        (haversineKm(lat, lon, meta.centerLat, meta.centerLon) <= REFRESH_DISTANCE_KM);

        String csv;
        if (reuse) {
            csv = readTextFile(context,CSV_FILE);
        } else {
            // Fetching rewrites both files with this point as the new center, so later queries
            // measure their distance from here.
            csv = fetchAndCache(context,lat, lon);
        }

        // 2) Parse & filter by radius
        List<FirePoint> all = parseFirmsCsv(csv);
        List<FirePoint> within = new ArrayList<>();
        for (FirePoint p : all) {
            // Inclusive bound, so a point exactly radiusKm away is returned; the CSV is reparsed
            // on every call, including cache hits.
            if (haversineKm(lat, lon, p.lat, p.lon) <= radiusKm) within.add(p);
        }
        return within;
    }

    /**
     * Convenience: return true if any fire is inside radiusKm.
     */
    public static boolean hasFiresWithin(Context context,double lat, double lon, double radiusKm) throws IOException {
        // Goes through the full cache or fetch path, so it can block and throw IOException just
        // like firesWithin.
        return !firesWithin(context,lat, lon, radiusKm).isEmpty();
    }

    /** Optional: manual cache clear */
    public static void clearCache(Context context) {
        // With both files gone the next query finds no metadata and downloads again.
        deleteFile(context,META_FILE);
        deleteFile(context,CSV_FILE);
    }

    // ====== INTERNAL ======

    private static String fetchAndCache(Context context,double lat, double lon) throws IOException {
        BBox box = bboxAround(lat, lon, FETCH_RANGE_KM);
        // Locale.US keeps decimal points in the %f coordinates, each written with six decimals, in
        // west, south, east, north order.
        String url = String.format(Locale.US,
                "https://firms.modaps.eosdis.nasa.gov/api/area/csv/%s/%s/%f,%f,%f,%f/%d",
                MAP_KEY, SOURCE, box.west, box.south, box.east, box.north, DAY_RANGE);

        Request req = new Request.Builder().url(url).get().build();
        String body;
        try (Response resp = HTTP.newCall(req).execute()) {
            // A non-2xx status or a missing body throws before anything is written, leaving the
            // previous cache files in place.
            if (!resp.isSuccessful()) throw new IOException("FireAlerts " + resp.code());
            if (resp.body() == null) throw new IOException("FireAlerts empty response");
            body = resp.body().string();
            // The CSV is written before the metadata; if the CSV write throws, the metadata is not
            // updated.
            writeTextFile(context,CSV_FILE, body);
            writeMeta(context,new Meta(lat, lon, SOURCE, DAY_RANGE, System.currentTimeMillis()));
        }
        return body;
    }

    /** Parse FIRMS CSV into FirePoint list.
     * CSV includes raw 'confidence' column (values vary by product). */
    private static List<FirePoint> parseFirmsCsv(String csv) {
        // Columns example: latitude,longitude,bright_ti4,scan,track,acq_date,acq_time,satellite,daynight,version,confidence
        List<FirePoint> out = new ArrayList<>();
        // Empty or header-only text returns an empty list.
        if (csv == null || csv.isEmpty()) return out;

        String[] lines = csv.split("\\r?\\n");
        if (lines.length <= 1) return out;

        // Find header indices
        String header = lines[0].toLowerCase();
        int iLat = indexOfColumn(header, "latitude");
        int iLon = indexOfColumn(header, "longitude");
        int iBrightness = indexOfColumn(header, "bright_ti4");
        if (iBrightness < 0) iBrightness = indexOfColumn(header, "brightness"); // MODIS uses 'brightness'
        int iConf = indexOfColumn(header, "confidence");

        // Without both coordinate columns no row can be placed, so nothing is returned.
        if (iLat < 0 || iLon < 0) return out;

        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            // Plain split on every comma; rows too short to hold both coordinates are skipped.
            String[] cols = line.split(",");
            if (cols.length <= iLat || cols.length <= iLon) continue;

            // A row whose latitude or longitude fails to parse is dropped by the catch; brightness
            // and confidence may stay null.
            try {
                double lat = Double.parseDouble(cols[iLat]);
                double lon = Double.parseDouble(cols[iLon]);

                Double brightness = null;
                if (iBrightness >= 0 && iBrightness < cols.length) {
                    Double val = tryParseDouble(cols[iBrightness]);
                    brightness = val;
                }

                String confText = null;
                Double confPercent = null;
                if (iConf >= 0 && iConf < cols.length) {
                    confText = cols[iConf].trim();
                    // confidencePercent stays null for text such as "75%" that neither parses nor
                    // matches a code; FirePointFilter then falls back to the raw text.
                    confPercent = normalizeConfidence(confText);
                }

                out.add(new FirePoint(lat, lon, brightness, confText, confPercent));
            } catch (Exception ignore) { }
        }
        return out;
    }

    private static int indexOfColumn(String header, String name) {
        String[] cols = header.split(",");
        for (int i = 0; i < cols.length; i++) {
            // The first matching column wins; -1 means absent.
            if (cols[i].trim().equals(name)) return i;
        }
        return -1;
    }

    private static Double tryParseDouble(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return null; }
    }

    /**
     * Normalize confidence into a numeric percent-ish value (0–100).
     * Accepts numeric strings (e.g., "62") or FIRMS text codes:
     *  - "h"/"high" -> ~90
     *  - "n"/"nominal" -> ~60
     *  - "l"/"low" -> ~30
     * Returns null if unknown/unparseable.
     */
    private static Double normalizeConfidence(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String s = raw.trim().toLowerCase();
        // numeric?
        try {
            double d = Double.parseDouble(s);
            // Numeric text is clamped to 0..100, e.g. "120" gives 100; infinite values fall
            // through to the word check and return null.
            if (Double.isFinite(d)) return Math.max(0, Math.min(100, d));
        } catch (NumberFormatException ignore) {}
        // letters/words
        switch (s) {
            case "h":
            case "high":    return 90.0;
            case "n":
            case "nominal": return 60.0;
            case "l":
            case "low":     return 30.0;
            default:        return null;
        }
    }


    private static boolean fileExists(Context context, String path) {
        File f = new File(path);
        // Relative names resolve under the app's internal files directory, the same rule each file
        // helper applies.
        if (!f.isAbsolute()) f = new File(context.getFilesDir(), path);
        return f.exists() && f.isFile();
    }

    private static String readTextFile(Context context,String path) throws IOException {
        File f = new File(path);
        if (!f.isAbsolute()) f = new File(context.getFilesDir(), path);
        try (FileInputStream fis = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = fis.read(buf)) != -1) bos.write(buf, 0, r);
            // On API 33 and later the bytes are decoded as UTF-8 explicitly; earlier versions use
            // the platform default charset.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? bos.toString(StandardCharsets.UTF_8)
                    : bos.toString();
        }
    }

    private static void writeTextFile(Context context,String path, String content) throws IOException {
        File f = new File(path);
        if (!f.isAbsolute()) f = new File(context.getFilesDir(), path);

        // append is false, so each write replaces the whole file.
        try (FileOutputStream fos = new FileOutputStream(f,false)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void deleteFile(Context context,String path) {
        File f = new File(path);
        if (!f.isAbsolute()) f = new File(context.getFilesDir(), path);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    private static Meta readMeta(Context context) {
        try {
            if (!fileExists(context,META_FILE)) return null;
            String json = readTextFile(context,META_FILE);
            // A missing centerLat, centerLon, source or dayRange throws and yields null; only
            // timestamp has a default, 0, which makes the entry look expired.
            JSONObject o = new JSONObject(json);
            return new Meta(
                    o.getDouble("centerLat"),
                    o.getDouble("centerLon"),
                    o.getString("source"),
                    o.getInt("dayRange"),
                    o.optLong("timestamp", 0L)
            );
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeMeta(Context context,Meta m) {
        try {
            JSONObject o = new JSONObject();
            o.put("centerLat", m.centerLat);
            o.put("centerLon", m.centerLon);
            o.put("source", m.source);
            o.put("dayRange", m.dayRange);
            o.put("timestamp", m.timestamp);
            // Errors are swallowed here and do not fail the fetch.
            writeTextFile(context,META_FILE, o.toString());
        } catch (Exception ignore) {}
    }

    /**
     * Describes the stored CSV: the query point it was fetched around, its source and day range,
     * and the fetch time in epoch milliseconds.
     */
    private static class Meta {
        final double centerLat, centerLon;
        final String source;
        final int dayRange;
        final long timestamp;
        Meta(double lat, double lon, String src, int day, long ts) {
            centerLat = lat; centerLon = lon; source = src; dayRange = day; timestamp = ts;
        }
    }

    // ====== GEO HELPERS ======

    private static class BBox {
        double north, south, east, west; // degrees
    }

    private static BBox bboxAround(double lat, double lon, double radiusKm) {
        // approx degrees: 1 deg lat ~ 111.32 km; 1 deg lon ~ 111.32*cos(lat)
        double dLat = radiusKm / 111.32;
        // At 60 degrees latitude a 1000 km half-width gives about 8.98 degrees of latitude and
        // 17.97 of longitude; the 0.0001 floor on the cosine keeps the division finite at the
        // poles.
        double dLon = radiusKm / (111.32 * Math.max(0.0001, Math.abs(Math.cos(Math.toRadians(lat)))));
        BBox b = new BBox();
        b.north = lat + dLat;
        b.south = lat - dLat;
        b.east  = lon + dLon;
        b.west  = lon - dLon;
        // a box crossing the 180th meridian spans the full longitude range [-180, 180]
        if (b.west < -180 || b.east > 180) { b.west = -180; b.east = 180; }
        return b;
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        // Uses 6371.0 km, while FirePointFilter.haversineKm uses 6371.0088, so results from the
        // two differ by under two parts per million.
        double R = 6371.0; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c;
    }

    // ====== OUTPUT MODEL ======

    public static class FirePoint {
        /**
         * All fields are final and set once by the constructor; FirePointFilter reads
         * confidencePercent first and only then parses the raw confidence text.
         */
        public final double lat;
        public final double lon;
        public final Double brightness;      // raw numeric if present
        public final String confidence;      // raw text (e.g., "h","n","l","72","75%")
        public final Double confidencePercent; // normalized 0–100 when possible

        public FirePoint(double lat, double lon, Double brightness, String confidence, Double confidencePercent) {
            this.lat = lat;
            this.lon = lon;
            this.brightness = brightness;
            this.confidence = confidence;
            this.confidencePercent = confidencePercent;
        }

        @Override public String toString() {
            return "FirePoint{" +
                    "lat=" + lat +
                    ", lon=" + lon +
                    ", brightness=" + brightness +
                    ", confidence=" + confidence +
                    ", confidencePercent=" + confidencePercent +
                    '}';
        }
    }
}
