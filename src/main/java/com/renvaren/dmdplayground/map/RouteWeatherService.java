/*
 * Estimates weather along a GPX route. It places checkpoints at fixed distances plus the
 * destination, predicts each arrival time from a clamped speed, downloads an hourly forecast per
 * checkpoint and picks the hour of arrival. fetchWeather builds the checkpoints on a coordinator
 * thread and fans fetchPoint out to a three-thread pool. It then waits up to 15 seconds on a latch
 * and posts one callback on the main thread, with the results sorted by distance. Raw responses
 * sit in a static, time-limited LRU cache shared by all instances and keyed by coordinates rounded
 * to 0.1 degree. Static helpers turn code, temperature and gusts into categories, severities,
 * colors and English or localized warnings.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.utils.IntegrityChecker;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches weather forecasts along the route ahead.
 * Samples checkpoints every 100 km, builds time-based arrival timeline,
 * caches results in-memory, and parses hourly forecast arrays.
 * Returns forecast points with arrival time, temperature, wind gusts.
 */
public class RouteWeatherService {

    /**
     * Outcome of fetchWeather: each call posts exactly one of these two methods through the
     * main-thread handler. Points in onLoaded are sorted by ascending distance and may be fewer
     * than the checkpoints built, since failed or non-200 fetches are left out.
     */
    public interface WeatherCallback {
        void onLoaded(List<RouteWeatherCheckpoint> points);
        void onError(String message);
    }

    /** The route alerts' callback (fetchRouteWeather): posted once to the main thread like WeatherCallback. */
    public interface RouteWeatherCallback {
        void onWeatherReady(List<RouteWeatherCheckpoint> points);
        void onError(String message);
    }

    /** Weather forecast for a single route checkpoint. */
    public static class RouteWeatherCheckpoint {
        public final double distanceKm;   // km from route origin
        public final double lat;
        public final double lon;
        public final int weatherCode;
        public final int tempCelsius;
        public final int windGustKmh;
        public final String arrivalTime;   // formatted arrival time
        public final String label;         // distance label or "Destination"
        /**
         * Set from isBadWeather, which looks only at code, temperature and gusts, so it can
         * disagree with getCondition, which also weighs the enhanced fields.
         */
        public final boolean badWeather;
        public final String warningText;   // null if no warning applies
        public final boolean destination;
        // Enhanced weather fields
        public double precipMmH;       // precipitation mm/h
        public double snowfallCm;      // snowfall cm/h
        public double visibilityM;     // visibility in meters
        public int windSpeedKmh;       // sustained wind speed
        public double cape;            // convective available potential energy J/kg
        public long arrivalTimeMs;     // epoch millis

        public RouteWeatherCheckpoint(double distanceKm, double lat, double lon,
                             int weatherCode, int tempCelsius, int windGustKmh,
                             String arrivalTime, String label,
                             boolean badWeather, String warningText, boolean destination) {
            this.distanceKm = distanceKm;
            this.lat = lat;
            this.lon = lon;
            this.weatherCode = weatherCode;
            this.tempCelsius = tempCelsius;
            this.windGustKmh = windGustKmh;
            this.arrivalTime = arrivalTime;
            this.label = label;
            this.badWeather = badWeather;
            this.warningText = warningText;
            this.destination = destination;
        }

        /** Derive display condition category from weather code + enhanced logic. */
        public String getCondition() {
            // Recomputed on each call from the stored fields, so it reflects later changes to the
            // mutable enhanced fields; e.g. code 0 with precipMmH 9.0 gives heavy_rain.
            return conditionFor(weatherCode, tempCelsius, windGustKmh,
                    precipMmH, snowfallCm, visibilityM, cape);
        }

        /** Severity: 0=normal, 1=caution, 2=warning. */
        public int getSeverity() {
            // Example: gusts of 60 km/h with no higher-priority condition give wind and severity
            // 1; gusts of 75 km/h give severity 2.
            return severityFor(getCondition(), windGustKmh);
        }

        /**
         * Serialize to JSON. Derived values (condition, severity) are not stored.
         */
        public org.json.JSONObject toJson() throws org.json.JSONException {
            // Null arrivalTime and label are written as empty strings and a null warningText is
            // left out, so after fromJson they come back as "" and null respectively.
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("distanceKm", distanceKm);
            o.put("lat", lat);
            o.put("lon", lon);
            o.put("weatherCode", weatherCode);
            o.put("tempCelsius", tempCelsius);
            o.put("windGustKmh", windGustKmh);
            o.put("arrivalTime", arrivalTime != null ? arrivalTime : "");
            o.put("label", label != null ? label : "");
            o.put("isBadWeather", badWeather);
            if (warningText != null) o.put("warningText", warningText);
            o.put("isDestination", destination);
            o.put("precipMmH", precipMmH);
            o.put("snowfallCm", snowfallCm);
            o.put("visibilityM", visibilityM);
            o.put("windSpeedKmh", windSpeedKmh);
            o.put("cape", cape);
            o.put("arrivalTimeMs", arrivalTimeMs);
            return o;
        }

        /** Deserialize from JSON. Condition/severity are derived from fields, not persisted. */
        public static RouteWeatherCheckpoint fromJson(org.json.JSONObject o) {
            // Each missing key falls back to 0, an empty string or false; warningText is read only
            // when its key exists, so an absent key stays null.
            RouteWeatherCheckpoint p = new RouteWeatherCheckpoint(
                o.optDouble("distanceKm", 0),
                o.optDouble("lat", 0),
                o.optDouble("lon", 0),
                o.optInt("weatherCode", 0),
                o.optInt("tempCelsius", 0),
                o.optInt("windGustKmh", 0),
                o.optString("arrivalTime", ""),
                o.optString("label", ""),
                o.optBoolean("isBadWeather", false),
                o.has("warningText") ? o.optString("warningText", null) : null,
                o.optBoolean("isDestination", false)
            );
            // Enhanced fields are optional in the stored JSON, so data written without them loads
            // as 0; a visibilityM of 0 is then ignored by conditionFor's fog test.
            p.precipMmH = o.optDouble("precipMmH", 0);
            p.snowfallCm = o.optDouble("snowfallCm", 0);
            p.visibilityM = o.optDouble("visibilityM", 0);
            p.windSpeedKmh = o.optInt("windSpeedKmh", 0);
            p.cape = o.optDouble("cape", 0);
            p.arrivalTimeMs = o.optLong("arrivalTimeMs", 0);
            return p;
        }
    }

    /** Condition category for weather forecast display */
    public static String conditionFor(int weatherCode, int tempCelsius, int windGustKmh,
                                       double precipMmH, double snowfallCm, double visibilityM, double cape) {
        // Thunderstorm
        if (weatherCode >= 95 && weatherCode <= 99) return "storm";
        // High CAPE + significant precip = potential storm
        if (cape >= 500 && precipMmH >= 1.0) return "storm";
        // Strong wind (overrides the conditions below)
        if (windGustKmh >= 70) return "wind";
        // Freezing rain
        if (weatherCode == 66 || weatherCode == 67) return "freezing_rain";
        // Snow
        if ((weatherCode >= 71 && weatherCode <= 77) || (weatherCode >= 85 && weatherCode <= 86)
                || snowfallCm >= 0.1) return "snow";
        // Heavy rain
        if ((weatherCode >= 63 && weatherCode <= 65) || (weatherCode >= 80 && weatherCode <= 82)
                || precipMmH >= 8.0) return "heavy_rain";
        // Moderate wind
        if (windGustKmh >= 50) return "wind";
        // Ice / freezing
        if (tempCelsius <= 3) return "ice";
        // Heat
        if (tempCelsius >= 35) return "heat";
        // Fog / mist / low visibility
        if ((weatherCode >= 45 && weatherCode <= 48) || (visibilityM > 0 && visibilityM <= 500)) return "fog";
        // Reached only when every earlier test failed. Tests run in priority order, so snow code
        // 73 with 75 km/h gusts gives wind, and code 61 at 2°C gives ice because codes 51–62 have
        // no rain category here. Visibility counts only when above 0, since 0 is the default for a
        // missing value.
        return null; // no special condition
    }

    /** Severity: 0=normal, 1=caution, 2=warning */
    public static int severityFor(String condition, int windGustKmh) {
        // A null condition, meaning nothing notable, is severity 0.
        if (condition == null) return 0;
        switch (condition) {
            case "storm":
            case "freezing_rain":
            case "snow":
                return 2;
            case "wind":
                // Wind severity depends on the gusts passed in: 50–69 km/h gives 1 and 70 or more
                // gives 2, matching conditionFor's two wind thresholds.
                return windGustKmh >= 70 ? 2 : 1;
            default:
                // heavy_rain, ice, heat, fog and any other non-null value are caution level.
                return 1;
        }
    }

    // ── Configuration ───────────────────────────────────

    private static final double SAMPLE_INTERVAL_KM = 100.0;
    /**
     * Used when the caller passes a non-positive average speed, as fetchRouteWeather does by
     * passing 0.
     */
    private static final double DEFAULT_SPEED_KMH = 60.0;
    /**
     * Bounds for the clamp in buildCheckpoints; a reported 200 km/h is treated as 160 and 5 km/h
     * as 10.
     */
    private static final double MIN_SPEED_KMH = 10.0;
    private static final double MAX_SPEED_KMH = 160.0;
    /**
     * An intermediate checkpoint is never placed within this distance of the route's end, leaving
     * that stretch to the destination checkpoint.
     */
    private static final double DISCLAIMER_MARGIN_KM = 10.0;
    /**
     * Age limit for cached forecast responses, measured on the elapsed-realtime clock.
     */
    private static final long MAX_CACHE_MS = 3600_000L; // 1 hour
    /**
     * Volatile so a URL set through setWeatherUrl on one thread is seen by the pool threads that
     * build request URLs.
     */
    private static volatile String weatherUrl =
            "https://weather.example/api/weather.php";

    /** Points the forecasts at another host (a setting: tests point it at this machine). */
    public static void setWeatherUrl(String url) {
        // Null or empty values are ignored and the current URL is kept.
        if (url != null && !url.isEmpty()) weatherUrl = url;
    }

    // ── In-Memory LRU Cache ────────────────────────────

    public static final class ForecastCache {
        /**
         * Bound on cached locations; with the access-ordered map below, adding a 65th entry evicts
         * the least recently read or written one.
         */
        private static final int MAX_ENTRIES = 64;
        /**
         * The third constructor argument, true, makes iteration order follow access, so get as
         * well as put marks an entry as recent.
         */
        public final LinkedHashMap<String, CacheEntry> entries =
                new LinkedHashMap<String, CacheEntry>(32, 0.75f, true) {
                    // Called after each insertion; returning true removes the eldest entry, so the
                    // map never holds more than MAX_ENTRIES.
                    @Override public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                        return size() > MAX_ENTRIES;
                    }
                };

        /**
         * Rounds to one decimal degree so nearby checkpoints share one response; e.g. 48.137,11.58
         * and 48.149,11.56 both give the key "48.1,11.6". A tenth of a degree of latitude is about
         * 11 km.
         */
        public static String cacheKey(double lat, double lon) {
            return String.format(Locale.US, "%.1f,%.1f",
                    Math.round(lat * 10.0) / 10.0, Math.round(lon * 10.0) / 10.0);
        }

        /**
         * Both accessors synchronize on the cache because pool threads read and write it
         * concurrently, and an access-ordered LinkedHashMap reorders itself even on get.
         */
        public synchronized String get(String key, long nowElapsed) {
            CacheEntry entry = entries.get(key);
            if (entry == null) return null;
            // An entry older than MAX_CACHE_MS, or one stamped later than now, is dropped and
            // reported as a miss, so the caller downloads again.
            if (nowElapsed - entry.storedAtMs > MAX_CACHE_MS || nowElapsed < entry.storedAtMs) {
                entries.remove(key);
                return null;
            }
            return entry.value;
        }

        public synchronized void put(String key, String value, long nowElapsed) {
            // Replaces any entry under the same key and restarts its age.
            entries.put(key, new CacheEntry(value, nowElapsed));
        }

        /**
         * Holds the raw response body rather than parsed values, so each checkpoint can pick its
         * own hour from it.
         */
        public static final class CacheEntry {
            public final String value;
            public final long storedAtMs;
            public CacheEntry(String value, long storedAtMs) {
                this.value = value;
                this.storedAtMs = storedAtMs;
            }
        }
    }

    /**
     * Static, so every RouteWeatherService instance shares the same cached responses.
     */
    public static final ForecastCache cache = new ForecastCache();
    public final Handler mainHandler;
    /**
     * Fixed at three threads, so at most three forecast downloads run at once and further
     * checkpoint tasks queue.
     */
    public final ExecutorService executor;
    private final ExecutorService coordinatorExecutor;

    /**
     * Callbacks are posted through a handler on the main looper. The three pool threads serve the
     * per-checkpoint fetches. The coordinating task in fetchWeather runs on its own cached pool, so
     * a waiting coordinator holds no fetch thread.
     */
    public RouteWeatherService() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newFixedThreadPool(3);
        this.coordinatorExecutor = Executors.newCachedThreadPool();
    }

    /** Timeline checkpoint with arrival time estimation. */
    public static class Checkpoint {
        /**
         * Mutable holder filled by buildCheckpoints and read by downloadForecast and
         * parseForecast; arrivalTimeMs is wall-clock epoch milliseconds.
         */
        public double distanceKm;
        public double lat, lon;
        public String label;
        public long arrivalTimeMs;
        /**
         * True only for the last checkpoint, which buildCheckpoints always adds.
         */
        public boolean isDestination;
    }

    /**
     * Build checkpoints every SAMPLE_INTERVAL_KM along the route,
     * estimating arrival time based on average speed.
     */
    public final List<Checkpoint> buildCheckpoints(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                                               double totalRouteKm, double avgSpeedKmh) {
        // Uses the 100 km default spacing.
        return buildCheckpoints(points, totalRouteKm, avgSpeedKmh, SAMPLE_INTERVAL_KM);
    }

    /** As above, with checkpoints every {@code intervalKm}. */
    public final List<Checkpoint> buildCheckpoints(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                                               double totalRouteKm, double avgSpeedKmh, double intervalKm) {
        List<Checkpoint> checkpoints = new ArrayList<>();
        // One wall-clock base for all arrivals, so they differ only by distance over speed.
        long nowMs = System.currentTimeMillis();
        // A non-positive speed means unknown and gives 60 km/h; anything else is clamped into
        // 10–160 km/h.
        double speed = (avgSpeedKmh > 0)
                ? Math.max(MIN_SPEED_KMH, Math.min(MAX_SPEED_KMH, avgSpeedKmh))
                : DEFAULT_SPEED_KMH;

        // Cumulative great-circle distance at each point, indexed like points. It needs at least
        // one point, since the last-index read below and points.get would fail on an empty list;
        // fetchWeather ensures two.
        double[] routeCumulative = new double[points.size()];
        routeCumulative[0] = 0;
        for (int i = 1; i < points.size(); i++) {
            com.renvaren.dmdplayground.map.gpx.GpxPoint p1 = points.get(i - 1);
            com.renvaren.dmdplayground.map.gpx.GpxPoint p2 = points.get(i);
            routeCumulative[i] = routeCumulative[i - 1]
                    + distanceKm(p1.getLat(), p1.getLon(), p2.getLat(), p2.getLon());
        }
        // The measured track length, not totalRouteKm, sets checkpoint spacing and the destination
        // distance.
        double actualTotal = routeCumulative[routeCumulative.length - 1];
        // Falls back to the caller's length only when all points coincide; interpolatePosition
        // then finds no segment reaching any positive target, so only the destination checkpoint
        // is produced, at totalRouteKm.
        if (actualTotal <= 0) actualTotal = totalRouteKm;
        double margin = DISCLAIMER_MARGIN_KM;

        double d = intervalKm;
        // Example with a 250 km track and 100 km spacing: checkpoints at 100 and 200, both below
        // 240, then the destination at 250. A 105 km track gets only the destination, since 100 is
        // not below 95.
        while (d < actualTotal - margin) {
            double[] pos = interpolatePosition(points, routeCumulative, d);
            // A null position, past the end of the cumulative table, skips this distance without
            // stopping the loop.
            if (pos != null) {
                Checkpoint c = new Checkpoint();
                c.distanceKm = d;
                c.lat = pos[0];
                c.lon = pos[1];
                c.label = UnitUtils.formatDistanceWithUnit(d);
                // Hours to milliseconds; e.g. 100 km at 60 km/h is 100/60 × 3,600,000 = 6,000,000
                // ms, arriving 100 minutes from now.
                c.arrivalTimeMs = nowMs + (long) ((d / speed) * 3600.0 * 1000.0);
                checkpoints.add(c);
            }
            d += intervalKm;
        }

        // Destination checkpoint
        com.renvaren.dmdplayground.map.gpx.GpxPoint last = points.get(points.size() - 1);
        // The destination uses the last point's exact coordinates instead of interpolating.
        Checkpoint dest = new Checkpoint();
        dest.distanceKm = actualTotal;
        dest.lat = last.getLat();
        dest.lon = last.getLon();
        dest.label = "Destination";
        dest.arrivalTimeMs = nowMs + (long) ((actualTotal / speed) * 3600.0 * 1000.0);
        dest.isDestination = true;
        checkpoints.add(dest);

        return checkpoints;
    }

    /**
     * Interpolate position at a given distance along the route polyline.
     */
    public final double[] interpolatePosition(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                                           double[] cumulativeDistances, double targetDistanceKm) {
        // Scans for the first segment whose end reaches the target, so a target exactly at a
        // vertex resolves to the segment ending there, with t = 1.
        for (int i = 0; i < cumulativeDistances.length - 1; i++) {
            if (cumulativeDistances[i + 1] >= targetDistanceKm) {
                double segmentStart = cumulativeDistances[i];
                double segmentEnd = cumulativeDistances[i + 1];
                double segmentLength = segmentEnd - segmentStart;
                // Fraction along the segment; e.g. cumulative 90 and 110 with target 100 gives t =
                // 0.5, the midpoint. A zero-length segment gives t = 0, its start point.
                double t = (segmentLength > 0)
                        ? (targetDistanceKm - segmentStart) / segmentLength
                        : 0;
                com.renvaren.dmdplayground.map.gpx.GpxPoint p1 = points.get(i);
                com.renvaren.dmdplayground.map.gpx.GpxPoint p2 = points.get(i + 1);
                // Interpolates latitude and longitude linearly between the two vertices.
                return new double[]{
                        p1.getLat() + t * (p2.getLat() - p1.getLat()),
                        p1.getLon() + t * (p2.getLon() - p1.getLon())
                };
            }
        }
        // Reached when the target lies beyond the last cumulative distance, or when there are
        // fewer than two points.
        return null;
    }

    // ── Fetch and Parse ────────────────────────────────

    public final RouteWeatherCheckpoint fetchPoint(Checkpoint checkpoint) throws IOException, JSONException {
        // Checkpoints in the same rounded cell reuse one response; parseForecast still chooses the
        // hour per checkpoint, from its own arrival time.
        String cacheKey = ForecastCache.cacheKey(checkpoint.lat, checkpoint.lon);
        // Cache ages use elapsedRealtime, which does not jump when the wall clock is changed.
        long nowElapsed = android.os.SystemClock.elapsedRealtime();

        String json = cache.get(cacheKey, nowElapsed);
        if (json == null) {
            String downloaded = downloadForecast(checkpoint);
            // A non-200 reply returns null here, and fetchWeather leaves this checkpoint out of
            // the results.
            if (downloaded == null) return null;
            // Cache only after the response parsed successfully
            RouteWeatherCheckpoint point = parseForecast(checkpoint, downloaded);
            cache.put(cacheKey, downloaded, android.os.SystemClock.elapsedRealtime());
            return point;
        }

        return parseForecast(checkpoint, json);
    }

    public final String downloadForecast(Checkpoint checkpoint) throws IOException {
        // Requests two days of hourly values for the checkpoint position, to four decimals, in
        // Celsius and km/h. Arrivals beyond the returned hours fall back to the last one in
        // parseForecast.
        String urlStr = String.format(Locale.US,
                "%s?latitude=%.4f&longitude=%.4f"
                + "&hourly=temperature_2m,weather_code,wind_gusts_10m,wind_speed_10m,"
                + "precipitation,snowfall,visibility,cape"
                + "&temperature_unit=celsius&wind_speed_unit=kmh"
                + "&timezone=auto&forecast_days=2&v=2&app=YOUR_APP_ID",
                weatherUrl, checkpoint.lat, checkpoint.lon);

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        IntegrityChecker.addIntegrityHeaders(conn);
        // Each request waits at most 8 s to connect and 8 s per read, inside the 15 s overall wait
        // in fetchWeather.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        try {
            int status = conn.getResponseCode();
            // Any status but 200 is logged and returned as null, not thrown, so nothing is cached
            // and no exception reaches fetchWeather.
            if (status != 200) {
                Log.w("RouteWeather", "HTTP " + status + " for " + checkpoint.label);
                return null;
            }
            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators, which JSON parsing does not need.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            return builder.toString();
        } finally {
            // Runs on every path, including the early null return and I/O exceptions.
            conn.disconnect();
        }
    }

    /**
     * Parse the hourly forecast response into a RouteWeatherCheckpoint.
     * Finds the hourly entry matching the checkpoint's arrival hour.
     */
    public final RouteWeatherCheckpoint parseForecast(Checkpoint checkpoint, String json) throws JSONException {
        // Throws JSONException when the body or its hourly block is malformed; fetchWeather logs
        // that and drops the checkpoint.
        JSONObject root = new JSONObject(json);
        JSONObject hourly = root.getJSONObject("hourly");

        // time, temperature_2m and weather_code are required and throw when absent; the other
        // series are optional and give 0 when absent or shorter than the chosen index.
        JSONArray times = hourly.getJSONArray("time");
        JSONArray tempArr = hourly.getJSONArray("temperature_2m");
        JSONArray codeArr = hourly.getJSONArray("weather_code");
        JSONArray gustArr = hourly.optJSONArray("wind_gusts_10m");
        JSONArray windSpeedArr = hourly.optJSONArray("wind_speed_10m");
        JSONArray precipArr = hourly.optJSONArray("precipitation");
        JSONArray snowfallArr = hourly.optJSONArray("snowfall");
        JSONArray visibilityArr = hourly.optJSONArray("visibility");
        JSONArray capeArr = hourly.optJSONArray("cape");

        // Find the hourly entry closest to checkpoint arrival
        int bestIdx = 0;

        // The target hour is built in the response's UTC offset when given (else the device's
        // default time zone) and compared as text with the response's time strings. For example,
        // an arrival at 14:37 matches the entry ending "T14:00". This relies on both using this
        // fixed-width format, which also makes string order chronological.
        java.util.Calendar cal = root.has("utc_offset_seconds")
                ? java.util.Calendar.getInstance(new java.util.SimpleTimeZone(
                        root.getInt("utc_offset_seconds") * 1000, "location"))
                : java.util.Calendar.getInstance();
        // Only the calendar fields depend on the zone; the instant stays checkpoint.arrivalTimeMs.
        cal.setTimeInMillis(checkpoint.arrivalTimeMs);
        String targetPrefix = String.format(Locale.US,
                "%04d-%02d-%02dT%02d:00",
                cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH),
                cal.get(java.util.Calendar.HOUR_OF_DAY));

        // Example with entries T12:00 to T15:00 and target T14:00: the exact match stops the scan
        // there. A target of T23:00 after the last entry keeps the last; a target before the first
        // leaves index 0.
        for (int i = 0; i < times.length(); i++) {
            String t = times.getString(i);
            if (t.equals(targetPrefix)) {
                bestIdx = i;
                break;
            }
            // Otherwise keep the latest hour not after the target
            if (t.compareTo(targetPrefix) <= 0) {
                bestIdx = i;
            }
        }

        // The code must be present at the chosen index; getInt throws otherwise.
        int code = codeArr.getInt(bestIdx);
        // Temperature and wind values are rounded to whole numbers; e.g. 2.5 becomes 3 and -2.5
        // becomes -2, since Math.round rounds halves upward.
        int temp = (int) Math.round(tempArr.getDouble(bestIdx));
        int gust = 0;
        if (gustArr != null && bestIdx < gustArr.length()) {
            gust = (int) Math.round(gustArr.optDouble(bestIdx, 0));
        }
        int windSpeed = 0;
        if (windSpeedArr != null && bestIdx < windSpeedArr.length()) {
            windSpeed = (int) Math.round(windSpeedArr.optDouble(bestIdx, 0));
        }

        double precip = 0, snowfall = 0, visibility = 0, cape = 0;
        if (precipArr != null && bestIdx < precipArr.length()) precip = precipArr.optDouble(bestIdx, 0);
        if (snowfallArr != null && bestIdx < snowfallArr.length()) snowfall = snowfallArr.optDouble(bestIdx, 0);
        if (visibilityArr != null && bestIdx < visibilityArr.length()) visibility = visibilityArr.optDouble(bestIdx, 0);
        if (capeArr != null && bestIdx < capeArr.length()) cape = capeArr.optDouble(bestIdx, 0);

        // cal still holds the arrival instant, so this formats arrivalTimeMs.
        String arrivalStr = UnitUtils.formatDate(cal.getTimeInMillis());
        // badWeather and warningText use only code, temperature and gusts, so precipitation,
        // snowfall, visibility or CAPE can raise getCondition without setting them.
        boolean bad = isBadWeather(code, temp, gust);
        String warning = englishDescription(code, temp, gust);

        RouteWeatherCheckpoint fp = new RouteWeatherCheckpoint(
                checkpoint.distanceKm,
                checkpoint.lat, checkpoint.lon,
                code, temp, gust,
                arrivalStr, checkpoint.label,
                bad, warning, checkpoint.isDestination
        );
        // Enhanced fields are assigned after construction because the constructor does not take
        // them.
        fp.precipMmH = precip;
        fp.snowfallCm = snowfall;
        fp.visibilityM = visibility;
        fp.windSpeedKmh = windSpeed;
        fp.cape = cape;
        fp.arrivalTimeMs = checkpoint.arrivalTimeMs;
        return fp;
    }

    // ── Public API ──────────────────────────────────────

    public void fetchWeather(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                              double totalRouteKm, double avgSpeedKmh,
                              WeatherCallback callback) {
        // Uses the 100 km spacing.
        fetchWeather(points, totalRouteKm, avgSpeedKmh, SAMPLE_INTERVAL_KM, callback);
    }

    /**
     * The route alerts' form: checkpoints every {@code intervalKm}, arrival times at the default
     * speed, the outcome told through a RouteWeatherCallback.
     */
    public void fetchRouteWeather(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                                  double totalRouteKm, double intervalKm, RouteWeatherCallback callback) {
        // Passes speed 0 so buildCheckpoints uses 60 km/h, and turns a non-positive interval into
        // 100 km. The adapter forwards each outcome unchanged, already on the main thread.
        fetchWeather(points, totalRouteKm, 0, intervalKm > 0 ? intervalKm : SAMPLE_INTERVAL_KM, new WeatherCallback() {
            @Override public void onLoaded(List<RouteWeatherCheckpoint> points) { callback.onWeatherReady(points); }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    public void fetchWeather(List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points,
                              double totalRouteKm, double avgSpeedKmh, double intervalKm,
                              WeatherCallback callback) {
        // Rejects before any threading; this also guards buildCheckpoints, which reads the first
        // and last points.
        if (points == null || points.size() < 2 || totalRouteKm <= 0) {
            mainHandler.post(() -> callback.onError("Invalid route"));
            return;
        }

        // Everything below, including buildCheckpoints, runs off the calling thread, and every
        // outcome returns through mainHandler.
        coordinatorExecutor.execute(() -> {
            try {
                List<Checkpoint> checkpoints = buildCheckpoints(points, totalRouteKm, avgSpeedKmh, intervalKm);
                if (checkpoints.isEmpty()) {
                    mainHandler.post(() -> callback.onError("No checkpoints"));
                    return;
                }

                Log.d("RouteWeather", "Fetching weather for " + checkpoints.size() + " checkpoints");

                final List<RouteWeatherCheckpoint> results = new ArrayList<>();
                // Counts one per checkpoint; each task counts down in finally, so a result, a null
                // and an exception all release it.
                final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(checkpoints.size());

                // Fetch checkpoints in parallel on the shared pool
                for (Checkpoint cp : checkpoints) {
                    executor.execute(() -> {
                        try {
                            RouteWeatherCheckpoint fp = fetchPoint(cp);
                            if (fp != null) {
                                // results is shared by the pool threads, so every add and the copy
                                // below lock on it.
                                synchronized (results) { results.add(fp); }
                            }
                        } catch (Exception e) {
                            Log.w("RouteWeather", "Weather fetch failed for " + cp.label + ": " + e.getMessage());
                        } finally {
                            latch.countDown();
                        }
                    });
                }

                // Waits at most 15 s for all downloads together; false means some tasks were still
                // running or queued. Those tasks keep running, and anything they add after the
                // copy below is not delivered.
                boolean awaited = latch.await(15, java.util.concurrent.TimeUnit.SECONDS);

                final List<RouteWeatherCheckpoint> finalResults;
                synchronized (results) {
                    // Snapshot taken under the lock, fixing what the callback will see.
                    finalResults = new ArrayList<>(results);
                }

                // A timeout with nothing fetched is an error, while a full wait in which every
                // fetch failed delivers an empty list through onLoaded.
                if (!awaited && finalResults.isEmpty()) {
                    Log.w("RouteWeather", "Weather fetch timed out with 0 checkpoints");
                    mainHandler.post(() -> callback.onError("Weather fetch timed out"));
                    return;
                }

                // A timeout with some results still delivers them, only logging the shortfall.
                if (!awaited) {
                    Log.w("RouteWeather", "Weather fetch timed out — delivering "
                            + finalResults.size() + "/" + checkpoints.size() + " checkpoints");
                }

                // Sort by distance
                finalResults.sort((a, b) -> Double.compare(a.distanceKm, b.distanceKm));

                Log.d("RouteWeather", "Weather ready: " + finalResults.size() + " checkpoints");
                // Tasks finish in any order, so the sort above is what puts checkpoints in route
                // order with the destination, the largest distance, last.
                mainHandler.post(() -> callback.onLoaded(finalResults));

            } catch (Exception e) {
                Log.e("RouteWeather", "Route weather error: " + e.getMessage(), e);
                // Catches exceptions from buildCheckpoints and an interrupted await; the message
                // passed on may be null.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // ── Static Helpers ──────────────────────────────────

    /** Get a translucent marker color (ARGB int) for a forecast point. */
    public static int markerColorFor(RouteWeatherCheckpoint fp) {
        // Tests run in priority order and the first match wins; alpha rises with severity, from
        // 0x40 for mild weather to 0x70 for storms, gusts of 70 km/h or more and freezing rain.
        int code = fp.weatherCode;
        // Any code from 95 up outranks gusts.
        if (code >= 95) return 0x70CC0000;
        int gust = fp.windGustKmh;
        if (gust >= 70) return 0x70AA0000;
        if (code == 66 || code == 67) return 0x70880044;
        if ((code >= 71 && code <= 77) || (code >= 85 && code <= 86)) return 0x60993300;
        if (code >= 63 && code <= 65) return 0x60CC6600;
        if (code >= 80 && code <= 82) return 0x60BB5500;
        // Example: code 61 with 55 km/h gusts returns the gust color here, before the 51–62 rain
        // test.
        if (gust >= 50) return 0x60997700;
        if (code >= 51 && code <= 62) return 0x50888800;
        int temp = fp.tempCelsius;
        if (temp <= 3) return 0x50336699;
        if (temp >= 35) return 0x60AA5500;
        if (code >= 45 && code <= 48) return 0x50777700;
        if (code >= 2 && code <= 3) return 0x40336633;
        // Everything unmatched above, such as codes 0 and 1, gets the faintest color.
        return 0x40225522;
    }

    public static String describeCode(Context ctx, int code) {
        // Each later test is an upper bound, so order matters: code 50 falls through to rain and
        // 70 to snow, and 66 and 67 are caught before the rain range. Negative codes read as
        // cloudy via the second test, and codes above 99 reach the final cloudy return.
        if (code == 0) return ctx.getString(ResourceIds2.weather_clear);
        if (code <= 3) return ctx.getString(ResourceIds2.weather_cloudy);
        if (code <= 48) return ctx.getString(ResourceIds2.weather_fog);
        if (code == 66 || code == 67) return ctx.getString(ResourceIds2.weather_freezing_rain);
        if (code <= 65) return ctx.getString(ResourceIds2.weather_rain);
        if (code <= 77) return ctx.getString(ResourceIds2.weather_snow);
        if (code <= 82) return ctx.getString(ResourceIds2.weather_showers);
        if (code <= 86) return ctx.getString(ResourceIds2.weather_snow);
        if (code == 96 || code == 99) return ctx.getString(ResourceIds2.weather_thunderstorm_hail);
        if (code <= 99) return ctx.getString(ResourceIds2.weather_thunderstorm);
        return ctx.getString(ResourceIds2.weather_cloudy);
    }

    public static String describePoint(Context ctx, RouteWeatherCheckpoint fp) {
        // Prefers the warning text when one applies, otherwise the plain description of the code.
        String warn = localizedDescription(ctx, fp.weatherCode, fp.tempCelsius, fp.windGustKmh);
        if (warn != null) return warn;
        return describeCode(ctx, fp.weatherCode);
    }

    /** Get a color (ARGB int) for a given weather condition category. */
    public static int colorForCondition(String condition) {
        // Conditions without an entry, wind included, share the null color.
        if (condition == null) return 0xFF94A3B8;
        switch (condition) {
            case "storm": return 0xFFA855F7;
            case "freezing_rain": return 0xFF06B6D4;
            case "snow": return 0xFFE0F2FE;
            case "heavy_rain": return 0xFF3B82F6;
            case "ice": return 0xFF06B6D4;
            case "heat": return 0xFFF97316;
            case "fog": return 0xFFCBD5E1;
            default: return 0xFF94A3B8;
        }
    }

    /** Simple Haversine distance in km. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Haversine form with a mean Earth radius of 6371 km; one degree of latitude comes out
        // near 111.2 km.
        final double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    public static boolean isBadWeather(int weatherCode, int tempC, int windGustKmh) {
        // Broader than conditionFor: drizzle and rain codes 51–62 count as bad here, while
        // conditionFor gives them no category unless another rule matches.
        if (windGustKmh >= 50) return true;
        if (tempC <= 3) return true;
        if (tempC >= 35) return true;
        if (weatherCode >= 45 && weatherCode <= 48) return true;
        if (weatherCode >= 51 && weatherCode <= 67) return true;
        if (weatherCode >= 71 && weatherCode <= 77) return true;
        if (weatherCode >= 80 && weatherCode <= 86) return true;
        if (weatherCode >= 95 && weatherCode <= 99) return true;
        // Codes 0–3 with temperatures from 4 to 34°C and gusts under 50 km/h reach this false
        // result.
        return false;
    }

    public static String englishDescription(int code, int tempC, int maxGust) {
        // Same order as localizedDescription, so the stored warning and the shown text name the
        // same hazard; e.g. code 61 with 72 km/h gusts gives "Dangerous winds (72 km/h)".
        if (code == 96 || code == 99) return "Thunderstorm with hail";
        if (code >= 95) return "Thunderstorm";
        if (maxGust >= 70) return "Dangerous winds (" + maxGust + " km/h)";
        if (code == 66 || code == 67) return "Freezing rain";
        if (code >= 85 && code <= 86) return "Snow showers";
        if (code >= 71 && code <= 77) return "Snow";
        if (code >= 63 && code <= 65) return "Heavy rain";
        if (code >= 80 && code <= 82) return "Rain showers";
        if (maxGust >= 50) return "Strong winds (" + maxGust + " km/h)";
        if (code >= 51 && code <= 62) return "Rain";
        // Example: -2 gives "Ice risk (-2°C)".
        if (tempC <= 3) return "Ice risk (" + tempC + "°C)";
        if (tempC >= 35) return "High heat (" + tempC + "°C)";
        if (code >= 45 && code <= 48) return "Fog";
        // Null means no warning; parseForecast stores it as warningText, and toJson then omits the
        // key.
        return null;
    }

    public static String localizedDescription(Context ctx, int code, int tempC, int maxGust) {
        // Mirrors englishDescription's order with resource strings; speeds and temperatures go
        // through UnitUtils formatters instead of being printed as km/h and °C.
        if (code == 96 || code == 99) return ctx.getString(ResourceIds2.warning_thunderstorm_hail);
        if (code >= 95) return ctx.getString(ResourceIds2.warning_thunderstorm);
        if (maxGust >= 70) return ctx.getString(ResourceIds2.warning_dangerous_winds, UnitUtils.formatSpeedWithUnit(maxGust));
        if (code == 66 || code == 67) return ctx.getString(ResourceIds2.weather_freezing_rain);
        if (code >= 85 && code <= 86) return ctx.getString(ResourceIds2.warning_snow_showers);
        if (code >= 71 && code <= 77) return ctx.getString(ResourceIds2.weather_snow);
        if (code >= 63 && code <= 65) return ctx.getString(ResourceIds2.warning_heavy_rain);
        if (code >= 80 && code <= 82) return ctx.getString(ResourceIds2.warning_rain_showers);
        if (maxGust >= 50) return ctx.getString(ResourceIds2.warning_strong_winds, UnitUtils.formatSpeedWithUnit(maxGust));
        if (code >= 51 && code <= 62) return ctx.getString(ResourceIds2.weather_rain);
        if (tempC <= 3) return ctx.getString(ResourceIds2.warning_ice_risk, UnitUtils.formatTemperature(tempC));
        if (tempC >= 35) return ctx.getString(ResourceIds2.warning_high_heat, UnitUtils.formatTemperature(tempC));
        if (code >= 45 && code <= 48) return ctx.getString(ResourceIds2.weather_fog);
        return null;
    }
}
