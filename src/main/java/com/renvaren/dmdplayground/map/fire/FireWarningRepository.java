/*
 * Fetches IPMA awareness warnings and the coordinates of their warning areas, caches both as JSON
 * files in the app's files directory, and answers which active warnings lie near a point or along
 * a route. loadWarnings is the entry point: it first calls loadAreas, then chooses between the
 * parsed data in memory, the file on disk and a download. parseWarnings and parseAreas replace the
 * shared warnings list and areaPoints map only when a parse succeeds. Lookups depend on an earlier
 * load: filterWarnings joins each warning to its area's points by idAreaAviso, measures distances
 * with distanceKm and returns sorted copies. Loading and the two find methods share the instance
 * lock.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FireWarningRepository {

    private static final String WARN_URL = "https://api.ipma.pt/open-data/forecast/warnings/warnings_www.json";
    private static final String AREAS_URL = "https://api.ipma.pt/open-data/distrits-islands.json";
    private static final String CACHE_DIR = "pt_fire";

    /**
     * 2 × 3600 × 1000 = 7,200,000 ms; this is both the in-memory freshness window and the maximum
     * age of a disk file that is reused without a download.
     */
    private static final long WARN_REFRESH_MS = 2L * 3600 * 1000;       // 2 h
    /**
     * 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is above the int range, so the long literal
     * is required; only area files younger than this are read before the network is tried.
     */
    private static final long AREAS_REFRESH_MS = 30L * 24 * 3600 * 1000; // 30 days
    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * Target size for downsample; integer stepping can still leave up to 799 points.
     */
    private static final int MAX_ALONG_ROUTE_SAMPLES = 400;

    /** One IPMA warning for an area. */
    public static class Warning {
        public String districtName;   // readable district / region
        public String areaId;         // IPMA idAreaAviso code
        public String typeName;       // IPMA awarenessTypeName
        public String levelId;        // raw IPMA awareness level id
        /**
         * 0 when levelRank recognises no colour word, so such warnings pass only a minLevel of 0
         * or less.
         */
        public int level;             // numeric rank: GREEN=1 .. RED=4
        public String startTime;      // raw ISO string
        public String endTime;
        /**
         * 0 when the timestamp is empty or unparseable; an endMillis of 0 makes filterWarnings
         * treat the warning as having no end.
         */
        public long startMillis;      // parsed as UTC epoch millis (display in UTC tz)
        public long endMillis;
        public String text;           // short description
        /**
         * Set only on the copies returned by filterWarnings; the cached instances keep 0.
         */
        public double distanceKm;     // distance to the query point

        /** Shallow copy, used so callers never share the cached instances. */
        public Warning copy() {
            // All fields are primitives or Strings, so filterWarnings can set distanceKm on the
            // copy without touching the cached warning.
            Warning w = new Warning();
            w.districtName = districtName;
            w.areaId = areaId;
            w.typeName = typeName;
            w.levelId = levelId;
            w.level = level;
            w.startTime = startTime;
            w.endTime = endTime;
            w.text = text;
            w.distanceKm = distanceKm;
            w.startMillis = startMillis;
            w.endMillis = endMillis;
            return w;
        }
    }

    // Parsed cache, kept for the lifetime of the repository.
    public final List<Warning> warnings = new ArrayList<>();           // one per parsed warning
    /**
     * Filled by parseAreas; one id can hold several points, and a warning whose id is absent is
     * never matched.
     */
    public final Map<String, List<double[]>> areaPoints = new HashMap<>(); // idAreaAviso -> [lat, lon][]
    /**
     * Wall-clock time of the last successful parseWarnings, and 0 until the first one; it drives
     * the in-memory freshness check.
     */
    public long loadedAt = 0L;
    /**
     * Modification time of the disk file that was last parsed or written; when it equals the
     * current file's time, loadWarnings knows nothing on disk has changed.
     */
    public long fileModified = 0L;
    /**
     * Set only after a parse that produced a non-empty map; from then on loadAreas returns at
     * once.
     */
    public boolean areasLoaded = false;
    /**
     * True when the current warnings came from a file older than WARN_REFRESH_MS; it blocks the
     * in-memory fast path, so each load checks the disk again and, when forced, the network.
     */
    public boolean stale = false;

    public FireWarningRepository() {
    }

    // ---------------------------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------------------------

    public static File cacheDir(Context context) {
        // writeFile creates this subdirectory on the first write.
        return new File(context.getFilesDir(), CACHE_DIR);
    }

    /**
     * (Re)loads the IPMA warnings (and, rarely, the static area coordinates). Reuses the running
     * copy while it is fresh; otherwise serves from the disk cache, downloading only when
     * forced. Returns true if any warning data is usable.
     *
     * @param forceRefresh when false, nothing is downloaded
     */
    public synchronized boolean loadWarnings(Context context, boolean forceRefresh) {
        // Areas load first so that a forced refresh can fetch them too; the result is not checked,
        // and lookups simply skip warnings that have no area points.
        loadAreas(context, forceRefresh);

        final long now = System.currentTimeMillis();
        // Fresh in memory and not stale -> nothing to do.
        if (loadedAt > 0L && (now - loadedAt) < WARN_REFRESH_MS && !stale) {
            return true;
        }

        final File warnFile = new File(cacheDir(context), "ipma_warnings.json");
        // Here fileAge is the file's modification timestamp, or 0 when the file is absent; in
        // loadAreas the same name holds an elapsed age instead.
        final long fileAge = warnFile.exists() ? warnFile.lastModified() : 0L;

        // Not forced and the file on disk hasn't changed since what's in memory ->
        // the parsed data is already current; just record whether the file has expired.
        if (!forceRefresh && loadedAt > 0L && fileAge != 0L && fileAge == fileModified) {
            stale = (now - fileAge) >= WARN_REFRESH_MS;
            return true;
        }

        // A sufficiently fresh file exists -> parse it now and remember its modification time.
        if (fileAge != 0L && (now - fileAge) < WARN_REFRESH_MS) {
            if (parseWarnings(readFileBytes(warnFile), false)) {
                fileModified = fileAge;
                return true;
            }
        }

        // Try the network. A timeout / network error degrades to the disk cache.
        if (forceRefresh) {
            boolean downloaded = false;
            try {
                byte[] data = download(WARN_URL);
                if (parseWarnings(data, false)) {
                    downloaded = true;
                    writeFile(warnFile, data);
                    // The time is read back from the written file; if writeFile failed and no file
                    // exists, 0 is stored and the next load cannot take the unchanged-file
                    // shortcut.
                    fileModified = warnFile.exists() ? warnFile.lastModified() : 0L;
                    Log.d("PtFireWarn", "IPMA warnings loaded: " + warnings.size());
                }
            } catch (Exception e) {
                Log.w("PtFireWarn", "IPMA warnings fetch failed: " + e.getMessage());
            }
            if (downloaded) {
                return true;
            }
        }

        // Offline fallback: use whatever is on disk (possibly expired) and flag the feed stale.
        if (fileAge != 0L && parseWarnings(readFileBytes(warnFile), true)) {
            fileModified = fileAge;
            return true;
        }

        // Reached when every source failed; warnings parsed earlier, if any, are still in the list
        // and are still reported as usable.
        return !warnings.isEmpty();
    }

    /** True when the last warning load came from an expired/offline cache. */
    public synchronized boolean isStale() {
        return stale;
    }

    public final void loadAreas(Context context, boolean forceRefresh) {
        // Once a load has succeeded, areas are never reloaded for the life of the repository, even
        // when a refresh is forced.
        if (areasLoaded && !areaPoints.isEmpty()) return;

        File areaFile = new File(cacheDir(context), "ipma_areas.json");
        // Elapsed time since modification; Long.MAX_VALUE for a missing file makes the freshness
        // test fail.
        long fileAge = areaFile.exists() ? (System.currentTimeMillis() - areaFile.lastModified()) : Long.MAX_VALUE;

        if (fileAge < AREAS_REFRESH_MS) {
            if (parseAreas(readFileBytes(areaFile))) {
                areasLoaded = true;
                return;
            }
        }

        // Downloads only when forced and no fresh, parseable file exists; a failure falls through
        // to the possibly expired file.
        if (forceRefresh) {
            try {
                byte[] data = download(AREAS_URL);
                if (parseAreas(data)) {
                    writeFile(areaFile, data);
                    areasLoaded = true;
                    Log.d("PtFireWarn", "IPMA areas loaded: " + areaPoints.size());
                    return;
                }
            } catch (Exception e) {
                Log.w("PtFireWarn", "IPMA areas fetch failed: " + e.getMessage());
            }
        }

        // fall back to whatever is on disk (may be null -> arealess warnings simply never match)
        if (areaFile.exists() && parseAreas(readFileBytes(areaFile))) {
            areasLoaded = true;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Parsing
    // ---------------------------------------------------------------------------------------

    public final boolean parseWarnings(byte[] data, boolean fromExpiredCache) {
        if (data == null) return false;
        try {
            // Expects a top-level JSON array; anything else throws, and the previous list is left
            // untouched.
            JSONArray arr = new JSONArray(new String(data, "UTF-8"));
            List<Warning> parsed = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object entries are skipped, and missing keys default to empty strings.
                if (o == null) continue;
                Warning w = new Warning();
                w.typeName = o.optString("awarenessTypeName", "");
                w.areaId = o.optString("idAreaAviso", "");
                w.levelId = o.optString("awarenessLevelID", "");
                w.level = levelRank(w.levelId);
                w.startTime = o.optString("startTime", "");
                w.endTime = o.optString("endTime", "");
                w.startMillis = parseTimestamp(w.startTime);
                w.endMillis = parseTimestamp(w.endTime);
                w.text = o.optString("text", "");
                w.districtName = districtName(w.areaId);
                // An entry without a type or an area id is dropped, since neither display nor area
                // lookup could use it.
                if (!w.typeName.isEmpty() && !w.areaId.isEmpty()) {
                    parsed.add(w);
                }
            }
            // The list is replaced only after the whole array has parsed; an empty array still
            // succeeds and clears all warnings.
            warnings.clear();
            warnings.addAll(parsed);
            loadedAt = System.currentTimeMillis();
            // A successful parse of fresh data clears the flag, and a parse of an expired file
            // sets it.
            stale = fromExpiredCache;
            return true;
        } catch (Exception e) {
            Log.w("PtFireWarn", "IPMA warnings parse failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean parseAreas(byte[] data) {
        if (data == null) return false;
        try {
            String text = new String(data, "UTF-8");
            JSONArray arr;
            try {
                // A bare array is tried first, then an object whose data field holds the array; a
                // missing data field gives null, and the parse fails.
                arr = new JSONArray(text);
            } catch (Exception ignored) {
                // the array may be wrapped: {"data":[...]}
                arr = new JSONObject(text).optJSONArray("data");
            }
            if (arr == null) return false;

            Map<String, List<double[]>> map = new HashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("idAreaAviso", "");
                if (id.isEmpty()) continue;
                // optString renders either a string or a number as text; an entry with an
                // unparseable coordinate is skipped.
                double lat = parseDoubleOrNaN(o.optString("latitude", ""));
                double lon = parseDoubleOrNaN(o.optString("longitude", ""));
                if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
                List<double[]> pts = map.get(id);
                if (pts == null) {
                    pts = new ArrayList<>();
                    map.put(id, pts);
                }
                // Repeated ids add up their points, so one warning area can be matched through
                // several locations.
                pts.add(new double[]{lat, lon});
            }
            // Input with no usable entry fails and keeps the previous map.
            if (map.isEmpty()) return false;
            areaPoints.clear();
            areaPoints.putAll(map);
            return true;
        } catch (Exception e) {
            Log.w("PtFireWarn", "IPMA areas parse failed: " + e.getMessage());
            return false;
        }
    }

    public static double parseDoubleOrNaN(String value) {
        try {
            // A null value makes trim throw, which is caught, so null also yields NaN.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Parses an ISO local date-time ("YYYY-MM-DDTHH:mm[:ss]", optional fraction and trailing Z)
     * and returns epoch millis interpreting the wall clock as UTC. 0 when unparseable.
     */
    public static long parseTimestamp(String value) {
        if (value == null) return 0L;
        String v = value.trim();
        if (v.isEmpty()) return 0L;
        // Example: "YYYY-MM-DDT14:30:15.250Z" loses the Z, then the fraction, and becomes
        // "YYYY-MM-DDT14:30:15"; a 16-character "YYYY-MM-DDT14:30" gains ":00".
        if (v.endsWith("Z")) v = v.substring(0, v.length() - 1);
        int dot = v.indexOf('.');
        if (dot > 0) v = v.substring(0, dot);              // drop fractional seconds
        if (v.length() == 16) v = v + ":00";               // "YYYY-MM-DDTHH:mm" -> add seconds
        try {
            // Only the plain local date-time form parses; a value carrying a numeric offset such
            // as +01:00 throws and yields 0.
            return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Lookup
    // ---------------------------------------------------------------------------------------

    /** Warnings of at least {@code minLevel} near the given route polyline points. */
    public synchronized List<Warning> findWarningsAlong(List<double[]> routePoints,
                                                        double radiusKm, int minLevel) {
        // Long routes are thinned first because the distance loops cost the number of route points
        // times the number of area points for each warning.
        List<double[]> sampled = downsample(routePoints);
        return filterWarnings(sampled, radiusKm, minLevel);
    }

    /** Warnings of at least {@code minLevel} for the circumference around a single point. */
    public synchronized List<Warning> findWarningsNear(double lat, double lon,
                                                       double radiusKm, int minLevel) {
        // A one-point list reuses the same filtering that routes use.
        List<double[]> center = new ArrayList<>(1);
        center.add(new double[]{lat, lon});
        return filterWarnings(center, radiusKm, minLevel);
    }

    public final List<Warning> filterWarnings(List<double[]> points, double radiusKm, int minLevel) {
        List<Warning> out = new ArrayList<>();
        // Empty input returns an empty list without looking at any warning.
        if (points.isEmpty()) return out;
        final long now = System.currentTimeMillis();

        for (Warning w : warnings) {
            if (w.level < minLevel) continue;
            // An endMillis of 0 keeps the warning; startMillis is not checked, so warnings that
            // have not begun yet are included.
            if (w.endMillis != 0L && w.endMillis <= now) continue; // already ended
            List<double[]> areaPts = areaPoints.get(w.areaId);
            if (areaPts == null || areaPts.isEmpty()) continue;    // no coordinates -> can't place it

            double min = Double.MAX_VALUE;
            outer:
            for (double[] a : areaPts) {
                for (double[] p : points) {
                    double d = distanceKm(p[0], p[1], a[0], a[1]);
                    if (d < min) min = d;
                    // The search stops at the first pair within the radius, so the reported
                    // distance is the smallest seen so far and not always the true minimum.
                    // Example: radius 50, first pair 40 km, a later pair 5 km, reports 40. With
                    // nothing inside the radius, min ends as the overall minimum and the warning
                    // is dropped.
                    if (min <= radiusKm) break outer;
                }
            }
            if (min <= radiusKm) {
                Warning copy = w.copy();
                copy.distanceKm = min;
                out.add(copy);
            }
        }
        // most severe first
        out.sort((a, b) -> Integer.compare(b.level, a.level));
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Equirectangular approximation: the longitude difference is scaled by the cosine of the
        // mean latitude, then combined by Pythagoras. Example: one degree of latitude gives 6371 ×
        // 0.017453 ≈ 111.2 km, and one degree of longitude at 40° gives about 85.2 km.
        double dLon = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double dLat = Math.toRadians(lat2 - lat1);
        return EARTH_RADIUS_KM * Math.sqrt(dLon * dLon + dLat * dLat);
    }

    public static List<double[]> downsample(List<double[]> points) {
        // A short list is returned as the same instance.
        if (points.size() <= MAX_ALONG_ROUTE_SAMPLES) return points;
        List<double[]> out = new ArrayList<>(MAX_ALONG_ROUTE_SAMPLES);
        // Integer step: 1000 points give step 2 and 500 samples, while 799 points give step 1 and
        // all 799; the last point is kept only when its index is a multiple of step.
        int step = points.size() / MAX_ALONG_ROUTE_SAMPLES;
        for (int i = 0; i < points.size(); i += step) {
            out.add(points.get(i));
        }
        return out;
    }

    public static int levelRank(String levelId) {
        if (levelId == null) return 0;
        // Matches English or Portuguese colour words as substrings, checking from most to least
        // severe, so the most severe colour named wins; an unknown id ranks 0. Example: " Orange "
        // becomes "orange", which ranks 3.
        String v = levelId.trim().toLowerCase(Locale.ROOT);
        if (v.contains("red") || v.contains("vermelho")) return 4;
        if (v.contains("orange") || v.contains("laranja")) return 3;
        if (v.contains("yellow") || v.contains("amarelo")) return 2;
        if (v.contains("green") || v.contains("verde")) return 1;
        return 0;
    }

    public static String districtName(String areaId) {
        if (areaId == null) return "";
        // An unknown code is returned as it is; CBO and CTB share a name, as do STB and SET.
        switch (areaId) {
            case "AVR": return "Aveiro";
            case "BGC": return "Bragança";
            case "BJA": return "Beja";
            case "BRG": return "Braga";
            case "CBR": return "Coimbra";
            case "ACE": return "Açores — Grupo Central";
            case "AOC": return "Açores — Grupo Ocidental";
            case "AOR": return "Açores — Grupo Oriental";
            case "CBO":
            case "CTB": return "Castelo Branco";
            case "EVR": return "Évora";
            case "FAR": return "Faro";
            case "GDA": return "Guarda";
            case "LRA": return "Leiria";
            case "LSB": return "Lisboa";
            case "MCN": return "Madeira — Costa Norte";
            case "MCS": return "Madeira — Costa Sul";
            case "MPS": return "Porto Santo";
            case "MRM": return "Madeira — Regiões Montanhosas";
            case "PTG": return "Portalegre";
            case "PTO": return "Porto";
            case "STB":
            case "SET": return "Setúbal";
            case "STM": return "Santarém";
            case "VCT": return "Viana do Castelo";
            case "VIS": return "Viseu";
            case "VRL": return "Vila Real";
            default: return areaId;
        }
    }

    /** Bucket colour by IPMA numeric rank (GREEN=1 .. RED=4). */
    public static int levelColor(int level) {
        // Levels above 4 also take the red colour.
        if (level >= 4) return 0xFFD2352A;   // RED — red
        if (level == 3) return 0xFFF2711C;   // ORANGE — orange
        return 0xFFEAB308;                   // YELLOW — amber (and fallback for GREEN/unknown)
    }

    public static byte[] download(String urlString) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        // 12 s for the connection and for each read; when either runs out an exception is thrown,
        // and the callers catch it as a failed fetch.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 throws, so the callers keep their cached data.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            return readAll(connection.getInputStream());
        } finally {
            // Runs whether the body was read completely or an exception was thrown.
            connection.disconnect();
        }
    }

    public static byte[] readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            // The stream is closed whether reading succeeds or throws, so callers must not reuse
            // it afterwards.
            stream.close();
        }
    }

    public static byte[] readFileBytes(File file) {
        try {
            // A missing or unreadable file yields null, which both parse methods reject by
            // returning false.
            return readAll(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeFile(File file, byte[] data) {
        try {
            File parent = file.getParentFile();
            // Creates the cache directory on first use.
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.w("PtFireWarn", "warnings cache write failed: " + e.getMessage());
        }
    }
}
