/*
 * Turns a list of waypoints into a route by asking a remote routing web API and returning the
 * points, turn instructions, distance and time. calculateRoute checks connectivity and waypoint
 * count first. It then hands the work to one background thread. That thread builds a query URL
 * from the waypoint coordinates and a profile name, which the getProfileFromPath family derives
 * from the profile path and parameter map. It downloads the GPX reply with OkHttp and parses it in
 * parseGpxResponse. Every result from the background thread goes back through postSuccess or
 * postFailure to the Android main looper. shutdown stops the shared executor, after which no
 * further requests can be queued.
 */
package com.renvaren.dmd2launcher.Map.Router;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Web-based routing service using a BRouter web API
 */
public class WebRoutingService {

    private static final String TAG = "WebRoutingService";
    /**
     * Query parameters are appended to this base in buildRoutingUrl.
     */
    private static final String ROUTING_API_BASE = "https://router.routing-host.example/api/brouter";
    /**
     * Applied separately to connect, read and write, so a slow request can run longer than this in
     * total.
     */
    private static final int TIMEOUT_SECONDS = 30;

    private final Context context;
    private final OkHttpClient httpClient;
    /**
     * A single worker thread, so overlapping calculateRoute calls run one after another in
     * submission order.
     */
    private final ExecutorService executor;
    /**
     * Bound to the main looper, so callbacks from postSuccess and postFailure run on the UI
     * thread.
     */
    private final Handler mainHandler;

    /**
     * totalDistance is in meters and totalTime in seconds, as computed in parseGpxResponse.
     */
    public interface WebRoutingCallback {
        void onSuccess(List<GeoPoint> points, List<InstructionWaypoint> instructions, double totalDistance, int totalTime);
        void onFailure(String error);
    }

    /**
     * Marks the track point that carried a recognized sym tag, with the readable text from
     * convertSymbolToInstruction.
     */
    public static class InstructionWaypoint {
        public final double latitude;
        public final double longitude;
        /**
         * Can also be a roundabout phrase such as "Take exit 2".
         */
        public final String name; // turn instruction name (e.g., "left", "right", "straight")

        public InstructionWaypoint(double latitude, double longitude, String name) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.name = name;
        }
    }

    public WebRoutingService(Context context) {
        this.context = context;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Check if web routing is available (internet connection)
     */
    public boolean isAvailable() {
        return CheckInternetStatus.isConnected(context);
    }

    /**
     * Calculate route using web service (async)
     * @param waypoints List of waypoints (must have at least 2)
     * @param profilePath The routing profile path
     * @param profileParamMap Map of profile parameters
     * @param callback Callback to receive the result
     */
    public void calculateRoute(List<OsmNodeNamed> waypoints, String profilePath,
                               Map<String, String> profileParamMap, WebRoutingCallback callback) {
        // Unlike the later failures, these two early failures call the callback directly on the
        // caller's thread, not through mainHandler.
        if (!isAvailable()) {
            callback.onFailure("No internet connection");
            return;
        }

        // A null list or a list with fewer than two waypoints is rejected before any network work.
        if (waypoints == null || waypoints.size() < 2) {
            callback.onFailure("At least 2 waypoints required");
            return;
        }

        // Everything inside runs on the executor thread. The waypoint list and parameter map are
        // read only when the task starts, not at call time.
        executor.execute(() -> {
            try {
                String url = buildRoutingUrl(waypoints, profilePath, profileParamMap);
                Log.d(TAG, "Requesting route from: " + url);

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", "DMD2-Android")
                        .build();

                // try-with-resources closes the response and its body even when returning early.
                try (Response response = httpClient.newCall(request).execute()) {
                    // Any non-2xx status ends the request here with its code, e.g. "HTTP error:
                    // 404".
                    if (!response.isSuccessful()) {
                        String error = "HTTP error: " + response.code();
                        Log.e(TAG, error);
                        postFailure(callback, error);
                        return;
                    }

                    // string() reads the whole body into memory. A missing body is treated the
                    // same as an empty one.
                    String gpxContent = response.body() != null ? response.body().string() : "";
                    if (gpxContent.isEmpty()) {
                        postFailure(callback, "Empty response from server");
                        return;
                    }

                    // Parse GPX response
                    parseGpxResponse(gpxContent, callback);
                }
            } catch (IOException e) {
                // Covers failures from execute() and from reading the body.
                Log.e(TAG, "Network error: " + e.getMessage(), e);
                postFailure(callback, "Network error: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Routing error: " + e.getMessage(), e);
                postFailure(callback, "Routing error: " + e.getMessage());
            }
        });
    }

    /**
     * Build the routing API URL with parameters
     */
    private String buildRoutingUrl(List<OsmNodeNamed> waypoints, String profilePath,
                                   Map<String, String> profileParamMap) {
        StringBuilder lonlats = new StringBuilder();

        // Builds "lon,lat|lon,lat|..." in waypoint order, longitude first.
        for (int i = 0; i < waypoints.size(); i++) {
            OsmNodeNamed wp = waypoints.get(i);
            // Convert from BRouter int format back to degrees
            double lon = (wp.ilon / 1E6) - 180.0;
            // Coordinates are stored as microdegrees shifted to be non-negative. For example, ilat
            // 142500000 gives 142.5 - 90 = 52.5, and ilon 193400000 gives 193.4 - 180 = 13.4.
            double lat = (wp.ilat / 1E6) - 90.0;

            // The pipe only separates pairs, so there is no leading or trailing separator.
            if (i > 0) {
                lonlats.append("|");
            }
            // Locale.US forces a dot as the decimal mark, so the comma only separates longitude
            // from latitude. Six decimals keeps the microdegree precision.
            lonlats.append(String.format(Locale.US, "%.6f,%.6f", lon, lat));
        }

        // Extract profile name from path
        String profile = getProfileFromPath(profilePath, profileParamMap);

        StringBuilder url = new StringBuilder(ROUTING_API_BASE);
        url.append("?lonlats=").append(lonlats);
        url.append("&profile=").append(profile);
        // GPX is the only format parseGpxResponse can read.
        url.append("&format=gpx");
        url.append("&turnInstructionMode=2");

        return url.toString();
    }

    /**
     * Map profile path to API profile name
     */
    private String getProfileFromPath(String profilePath, Map<String, String> params) {
        // With no path, the parameters are ignored and the plain fast road profile is used.
        if (profilePath == null) return "road-fast-all";

        // Lowercasing makes the family checks below case-insensitive.
        profilePath = profilePath.toLowerCase();

        // Check for avoid tolls parameter
        boolean avoidToll = params != null && "1".equals(params.get("avoid_toll"));
        // Each flag is true only for the exact string "1". A null map, a missing key or any other
        // value gives false.
        boolean avoidMotorways = params != null && "1".equals(params.get("avoid_motorways"));

        // Map to available API profiles based on profile family
        if (profilePath.contains("road-fast")) {
            // Both flags together select the combined variant; otherwise each flag maps to its own
            // suffix.
            if (avoidToll && avoidMotorways) {
                return "road-fast-avoid--tolls--motorways";
            } else if (avoidToll) {
                return "road-fast-avoid--tolls";
            } else if (avoidMotorways) {
                return "road-fast-avoid--motorways";
            }
            return "road-fast-all";
        }

        // The checks run in order and the first match wins, so a path containing both "road-fast"
        // and "offroad" is treated as road-fast.
        if (profilePath.contains("road-fun")) {
            return buildRoadFunProfile(avoidToll, avoidMotorways, params);
        }

        if (profilePath.contains("offroad")) {
            return buildOffroadProfile(params);
        }

        // This is checked before "match-any" because a name like "gpx-match-any" contains both.
        // Reversing the order would send it to "match-any".
        if (profilePath.contains("gpx-match")) {
            return "gpx-match-any";
        }

        // Any path matching no family falls through to the default fast road profile below.
        if (profilePath.contains("match-any")) {
            return "match-any";
        }

        // Default fallback
        return "road-fast-all";
    }

    /**
     * Build road-fun profile variant from parameters
     */
    private String buildRoadFunProfile(boolean avoidToll, boolean avoidMotorways, Map<String, String> params) {
        // A base name chosen from the toll and motorway flags is followed by modifiers in a fixed
        // order.
        StringBuilder profile = new StringBuilder();

        // Base avoid option
        if (avoidToll && avoidMotorways) {
            profile.append("road-fun-avoid--tolls--motorways");
        } else if (avoidToll) {
            profile.append("road-fun-avoid--tolls");
        } else if (avoidMotorways) {
            profile.append("road-fun-avoid--motorways");
        } else {
            profile.append("road-fun-all");
        }

        // Additional avoid options (modifiers)
        if (params != null) {
            // Avoid Primary roads
            if ("1".equals(params.get("avoid_primary"))) {
                // Each modifier is appended at most once and always in this order, whatever the
                // order of the map.
                profile.append("--avdpri");
            }
            // Avoid Secondary roads
            if ("1".equals(params.get("avoid_secondary"))) {
                profile.append("--avdsec");
            }
            // Consider Forests
            if ("0".equals(params.get("consider_forest"))) {
                // Some modifiers fire on "1" and others on "0". Here an explicit "0" for
                // consider_forest adds the suffix, while a missing key adds nothing.
                profile.append("--noforest");
            }
            // Consider Noise
            if ("1".equals(params.get("consider_noise"))) {
                profile.append("--noise");
            }
            // Consider Town
            if ("0".equals(params.get("consider_town"))) {
                profile.append("--notown");
            }
            // Consider River
            if ("1".equals(params.get("consider_river"))) {
                profile.append("--river");
            }
            // Consider Traffic
            if ("1".equals(params.get("consider_traffic"))) {
                profile.append("--traffic");
            }
            // Use Tertiary roads
            if ("0".equals(params.get("avoid_tertiary"))) {
                // An explicit "0" for avoid_tertiary adds a "use" suffix rather than an avoid
                // suffix.
                profile.append("--useter");
            }
            // Use Urban roads
            if ("0".equals(params.get("avoid_urban"))) {
                profile.append("--useurb");
            }
        }

        // For example, avoid_toll=1, avoid_primary=1 and consider_forest=0 give
        // "road-fun-avoid--tolls--avdpri--noforest".
        return profile.toString();
    }

    /**
     * Build offroad profile variant from parameters
     */
    private String buildOffroadProfile(Map<String, String> params) {
        // Toll and motorway flags play no part in offroad names.
        StringBuilder profile = new StringBuilder("offroad-");

        // Determine difficulty based on vmax (lower vmax = harder)
        String difficulty = "easy";
        if (params != null) {
            String vmaxStr = params.get("vmax");
            if (vmaxStr != null) {
                try {
                    // A value that is not a plain integer, such as "30.5", leaves the difficulty
                    // at "easy".
                    int vmax = Integer.parseInt(vmaxStr);
                    // vmax up to 25: hard, up to 35: medium, above: easy
                    if (vmax <= 25) {
                        difficulty = "hard";
                    } else if (vmax <= 35) {
                        difficulty = "medium";
                    }
                } catch (NumberFormatException e) {
                    // Ignore, use default
                }
            }
        }

        profile.append(difficulty);

        // Additional options
        if (params != null) {
            // Unlike the road-fun variant, all four options here fire on "1".
            if ("1".equals(params.get("avoid_primary"))) {
                profile.append("--avdpri");
            }
            if ("1".equals(params.get("avoid_secondary"))) {
                profile.append("--avdsec");
            }
            if ("1".equals(params.get("avoid_tertiary"))) {
                profile.append("--avdter");
            }
            if ("1".equals(params.get("avoid_urban"))) {
                profile.append("--avdurb");
            }
        }

        // For example, vmax=20 with avoid_urban=1 gives "offroad-hard--avdurb".
        return profile.toString();
    }

    /**
     * Parse GPX response and extract route points and instructions
     */
    private void parseGpxResponse(String gpxContent, WebRoutingCallback callback) {
        // Runs on the executor thread. The result or error reaches the callback only through the
        // main handler.
        try {
            List<GeoPoint> points = new ArrayList<>();
            List<InstructionWaypoint> instructions = new ArrayList<>();
            // Sum of great-circle distances between consecutive track points, in meters.
            double totalDistance = 0;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(gpxContent));

            // The sym text seen inside the current trkpt. It is cleared at each trkpt start and
            // end, so it never carries over to the next point.
            String currentWptName = null;
            // Coordinates of the latest trkpt with both attributes. They are read when that
            // trkpt's end tag arrives.
            double currentWptLat = 0;
            double currentWptLon = 0;
            // True only between a trkpt start and end tag, so sym text inside other elements such
            // as wpt is ignored.
            boolean isTrackPoint = false;
            // The most recent start tag name, used to tell whether a text event belongs to a sym
            // element.
            String currentTag = null;
            GeoPoint lastPoint = null;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();

                        if ("trkpt".equals(currentTag)) {
                            // Track point
                            String latStr = parser.getAttributeValue(null, "lat");
                            String lonStr = parser.getAttributeValue(null, "lon");
                            // A trkpt lacking lat or lon adds no point. Its instruction, if any,
                            // reuses the previous point's coordinates. Non-numeric values throw
                            // and end in the catch below.
                            if (latStr != null && lonStr != null) {
                                double lat = Double.parseDouble(latStr);
                                double lon = Double.parseDouble(lonStr);
                                GeoPoint currentPoint = new GeoPoint(lat, lon);
                                points.add(currentPoint);
                                currentWptLat=lat;
                                currentWptLon=lon;
                                if (lastPoint != null) {
                                    // The first point adds nothing, so n points add n-1 segment
                                    // lengths.
                                    totalDistance += lastPoint.sphericalDistance(currentPoint);
                                }
                                lastPoint = currentPoint;
                            }
                            isTrackPoint = true;
                            currentWptName = null; // Reset name for new point
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Trimming drops the whitespace-only text between tags, so only real sym
                        // content is kept.
                        String text = parser.getText().trim();
                        if (isTrackPoint && "sym".equals(currentTag) && !text.isEmpty()) {
                            currentWptName = text;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String endTag = parser.getName();
                        if ("trkpt".equals(endTag)) {
                            // End of track point - add instruction if we have one
                            if (currentWptName != null && !currentWptName.isEmpty()) {
                                // Convert BRouter symbol to readable instruction
                                String instruction = convertSymbolToInstruction(currentWptName);
                                // Unknown or minor symbols map to null, so not every sym produces
                                // an instruction.
                                if (instruction != null) {
                                    instructions.add(new InstructionWaypoint(currentWptLat, currentWptLon, instruction));
                                    Log.d(TAG, "Found instruction: " + instruction + " (sym=" + currentWptName + ") at " + currentWptLat + "," + currentWptLon);
                                }
                            }
                            currentWptName = null;
                            isTrackPoint = false;
                        }
                        // Clearing the tag here stops text that follows the closing tag from being
                        // taken as sym content.
                        if ("sym".equals(endTag) || "trkpt".equals(endTag)) {
                            currentTag = null;
                        }
                        break;
                }
                eventType = parser.next();
            }

            // A well-formed reply with no usable track points is still reported as a failure.
            if (points.isEmpty()) {
                postFailure(callback, "No route points in GPX response");
                return;
            }

            // Estimate total time based on distance (rough estimate: 50km/h average)
            int totalTime = (int)(totalDistance / 13.89); // ~50 km/h in m/s

            // The time uses 13.89 m/s. For example, 10000 m gives 719 s, which is logged as 11 min
            // because of integer division.
            Log.d(TAG, "Web routing success: " + points.size() + " points, "
                    + instructions.size() + " instructions, "
                    + String.format(Locale.US, "%.2f km", totalDistance / 1000)
                    + ", " + String.format(Locale.US, "%d min", totalTime / 60));

            postSuccess(callback, points, instructions, totalDistance, totalTime);

        } catch (Exception e) {
            // Parser errors, bad coordinates and any other exception become a single failure
            // message.
            Log.e(TAG, "GPX parsing error: " + e.getMessage(), e);
            postFailure(callback, "Failed to parse GPX route: " + e.getMessage());
        }
    }

    /**
     * Convert BRouter GPX symbol to readable turn instruction
     */
    private String convertSymbolToInstruction(String symbol) {
        // Callers pass only non-empty names, so this guard is not reached from parseGpxResponse.
        if (symbol == null) return null;

        // Matching ignores case, so "Left" and "LEFT" both give "left". The first matching branch
        // wins.
        String sym = symbol.toLowerCase();

        // BRouter symbol mappings to instruction names
        if (sym.equals("left")) {
            return "left";
        } else if (sym.equals("right")) {
            return "right";
        } else if (sym.equals("left_slight") || sym.equals("slight_left")) {
            return "slight left";
        } else if (sym.equals("right_slight") || sym.equals("slight_right")) {
            return "slight right";
        } else if (sym.equals("left_sharp") || sym.equals("sharp_left")) {
            return "sharp left";
        } else if (sym.equals("right_sharp") || sym.equals("sharp_right")) {
            return "sharp right";
        } else if (sym.equals("keep_left") || sym.equals("keepleft") || sym.equals("stay_left")) {
            return "keep left";
        } else if (sym.equals("keep_right") || sym.equals("keepright") || sym.equals("stay_right")) {
            return "keep right";
        } else if (sym.equals("u_turn") || sym.equals("u-turn") || sym.equals("uturn") ||
                   sym.equals("tu") || sym.equals("u-turn_right") || sym.equals("u_turn_right") ||
                   sym.equals("u-turn_left") || sym.equals("u_turn_left")) {
            return "u-turn";
        } else if (sym.equals("exit_right") || sym.equals("exitright")) {
            return "exit right";
        } else if (sym.equals("exit_left") || sym.equals("exitleft")) {
            return "exit left";
        } else if (sym.startsWith("roundabout_e") || sym.startsWith("rndb_e")) {
            // roundabout_e1, roundabout_e2, roundabout_e3 etc. - extract exit number
            try {
                // All non-digits are stripped. "roundabout_e3" gives "3", which gives "Take exit
                // 3", and any digits anywhere count.
                String exitNum = sym.replaceAll("[^0-9]", "");
                if (!exitNum.isEmpty()) {
                    // Digit strings too large for an int throw and fall back to exit 1.
                    int num = Integer.parseInt(exitNum);
                    // An exit number of 0 also falls back to exit 1.
                    if (num >= 1) {
                        return "Take exit " + num;
                    }
                }
            } catch (NumberFormatException e) {
                // Ignore, use default exit
            }
            return "Take exit 1";
        } else if (sym.equals("roundabout") || sym.equals("rndb")) {
            // Generic roundabout without specific exit - default to exit 1
            return "Take exit 1";
        } else if (sym.equals("straight")) {
            return "straight";
        } else if (sym.equals("continue") || sym.equals("via") ||
                   sym.equals("shaping") || sym.equals("pass_place") || sym.equals("beeline")) {
            // Less important waypoints, don't add visual instruction
            return null;
        } else {
            // Unknown instruction type, log for debugging
            Log.d(TAG, "Unknown instruction symbol: " + symbol);
            // Unknown symbols produce no instruction rather than a failure.
            return null;
        }
    }

    private void postSuccess(WebRoutingCallback callback, List<GeoPoint> points,
                            List<InstructionWaypoint> instructions, double distance, int time) {
        // The lists are handed to the main thread as they are, after parsing has finished.
        mainHandler.post(() -> callback.onSuccess(points, instructions, distance, time));
    }

    private void postFailure(WebRoutingCallback callback, String error) {
        mainHandler.post(() -> callback.onFailure(error));
    }

    /**
     * Shutdown the executor
     */
    public void shutdown() {
        // Already queued requests still run, but the executor rejects new ones. A later
        // calculateRoute that passes its early checks throws from execute instead of calling back.
        executor.shutdown();
    }
}
