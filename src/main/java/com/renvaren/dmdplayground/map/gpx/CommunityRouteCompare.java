/*
 * Requests two suggested routes from a routing backend, one for the caller's community mode and
 * one for the other mode, and reports each back through a callback. Requests run one after another
 * on a single background thread and are posted to the main thread, with a generation counter
 * discarding anything from a call that a later compare or cancel has superseded. Each response is
 * parsed from GeoJSON into a Result: the route points, length and time, plus distances summed from
 * the per-segment message table for the community and unpaved percentages.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches suggested routes from the BRouter backend for the current
 * community mode and the other mode ("strong"/"off"), one request per
 * mode, and reports the community and unpaved shares of each route.
 */
public final class CommunityRouteCompare {

    public static final String COLOR_RIDER = "#64B5F6";
    public static final String COLOR_PROFILE = "#9E9E9E";
    public static final String COLOR_COMMUNITY = "#FF2D95";
    private static final String TAG = "CommunityRouteCompare";
    private static final String API_URL = "https://routes.example/api/brouter";

    /**
     * One worker thread means requests from successive compare calls never overlap; a superseded
     * task stops at its next generation check.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Derived from the shared client so it reuses its configuration; Authenticator.NONE stops
     * authentication challenges from being answered, and the long read and call timeouts allow for
     * slow route calculation.
     */
    private final OkHttpClient client = HubHttpClient.getInstance()
            .newBuilder()
            .authenticator(Authenticator.NONE)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build();
    /**
     * Bumped by compare and cancel on the caller's thread and read on the worker and main threads,
     * hence volatile; each task captures its own value and only delivers while it still matches.
     */
    private volatile int generation;

    /**
     * Mutable holder filled by fetch and parse; failed is set when the request or parsing fails or
     * the route has fewer than two points.
     */
    public static final class Result {
        /** Mode this route was requested with. */
        public final String mode;
        public final List<GpxPoint> points = new ArrayList<>();
        public double meters;
        public double seconds;
        /** Meters covered by the per-segment message rows; base for the
         * percentages. */
        public double statMeters;
        /** Meters on ways tagged {@code dmd_community=1}. */
        public double communityMeters;
        /** Meters on unpaved ways. */
        public double unpavedMeters;
        public boolean failed;

        Result(String mode) {
            this.mode = mode;
        }

        /**
         * Rounded share of the summed segment distance, e.g. 1234 of 5000 m gives 24.68, reported
         * as 25; zero when no segment rows were summed.
         */
        public int communityPct() {
            return statMeters > 0 ? (int) Math.round(communityMeters * 100.0 / statMeters) : 0;
        }

        public int unpavedPct() {
            return statMeters > 0 ? (int) Math.round(unpavedMeters * 100.0 / statMeters) : 0;
        }
    }

    public interface Callback {
        void onRoute(int index, Result result);
    }

    /**
     * Anything other than "strong", including null, maps to "strong".
     */
    public static String otherMode(String mode) {
        return "strong".equals(mode) ? "off" : "strong";
    }

    /**
     * Only invalidates pending deliveries and skips requests not yet started; an HTTP call already
     * in flight still runs to its end.
     */
    public void cancel() {
        generation++;
    }

    /**
     * Fetches the route for the current mode (index 0) and for the other
     * mode (index 1). {@code heading} is passed to the backend when not
     * null. Results are delivered on the main thread unless a later call
     * or {@link #cancel} has superseded this one.
     */
    public void compare(List<GpxPoint> orderedPoints, String baseProfile,
                        Integer heading, String currentMode, Callback callback) {
        // The copy keeps later changes to the caller's list from reaching the background loop.
        int gen = ++generation;
        List<GpxPoint> points = new ArrayList<>(orderedPoints);
        String serverProfile = serverProfileName(baseProfile);
        String mode = CommunityRoutes.normalizeMode(currentMode);
        String[] modes = {mode, otherMode(mode)};
        executor.execute(() -> {
            /* One request per mode, sequential so a superseded generation
             * can stop mid-way. */
            for (int i = 0; i < modes.length && gen == generation; i++) {
                Result result = fetch(points, serverProfile, heading, modes[i]);
                int index = i;
                main.post(() -> {
                    // Checked again on the main thread because a newer call or cancel may arrive
                    // between the post and its execution.
                    if (gen == generation) callback.onRoute(index, result);
                });
            }
        });
    }

    /** Normalises a profile string for the server. Names starting with
     * "adventure-" and unparsable profiles pass through untouched. */
    static String serverProfileName(String profileName) {
        if (profileName == null || profileName.startsWith("adventure-")) return profileName;
        try {
            return RouteProfileParser.profileString(RouteProfileParser.parseProfile(profileName));
        } catch (Exception e) {
            return profileName;
        }
    }

    private Result fetch(List<GpxPoint> points, String profile, Integer heading, String mode) {
        Result result = new Result(mode);
        try {
            // Coordinates are joined as lon,lat pairs with six decimals and '|' separators, e.g.
            // lat 47.5, lon 8.25 becomes "8.250000,47.500000"; Locale.US keeps the decimal point
            // regardless of device locale.
            StringBuilder lonlats = new StringBuilder();
            for (GpxPoint point : points) {
                if (lonlats.length() > 0) lonlats.append('|');
                lonlats.append(String.format(
                        Locale.US, "%.6f,%.6f", point.getLon(), point.getLat()));
            }
            StringBuilder path = new StringBuilder(String.format(Locale.US,
                    "%s?lonlats=%s&profile=%s&format=geojson&profile:community_info=1",
                    API_URL, lonlats, profile));
            if (heading != null) path.append("&heading=").append(heading);
            // Appends query parameters that CommunityRoutes builds for this profile and mode.
            path.append(CommunityRoutes.urlParams(CommunityRoutes.params(profile, mode)));
            Request request = new Request.Builder()
                    .url(path.toString())
                    .header("User-Agent", "DMD2-Android-SuggestRoutes")
                    .build();
            // Try-with-resources closes the response and its body even when parsing throws.
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    parse(body.string(), result);
                } else {
                    result.failed = true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "suggested route (" + mode + ") failed: " + e.getMessage());
            result.failed = true;
        }
        // A successful response with fewer than two points still counts as failed, since it cannot
        // be drawn as a route.
        if (result.points.size() < 2) result.failed = true;
        return result;
    }

    /**
     * Only the first feature is read; GeoJSON positions are longitude first, so indices 1 and 0
     * are passed in that order, and a third value, when present, goes to the four-argument
     * constructor.
     */
    static void parse(String json, Result result) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject feature = root.getJSONArray("features").getJSONObject(0);
        JSONArray coords = feature.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < coords.length(); i++) {
            JSONArray coord = coords.getJSONArray(i);
            result.points.add(coord.length() > 2
                    ? new GpxPoint(coord.getDouble(1), coord.getDouble(0), coord.getDouble(2), 0L)
                    : new GpxPoint(coord.getDouble(1), coord.getDouble(0)));
        }
        JSONObject props = feature.optJSONObject("properties");
        if (props != null) {
            // These properties arrive as strings; missing or unparsable values become 0.
            result.meters = parseDouble(props.optString("track-length", "0"));
            result.seconds = parseDouble(props.optString("total-time", "0"));
            accumulateStats(props.optJSONArray("messages"), result);
        }
    }

    /**
     * Sums the per-segment message rows (first row is the header): total
     * distance, distance on {@code dmd_community=1} ways and distance on
     * unpaved ways. Does nothing without the Distance and WayTags columns.
     */
    static void accumulateStats(JSONArray messages, Result result) throws Exception {
        // Fewer than two rows means only the header or nothing, so there is no segment to sum.
        if (messages == null || messages.length() < 2) return;
        JSONArray header = messages.getJSONArray(0);
        int distanceColumn = -1;
        int tagsColumn = -1;
        // Columns are located by header name, so column order may vary; if a name repeats, the
        // last one wins.
        for (int i = 0; i < header.length(); i++) {
            String name = header.optString(i);
            if ("Distance".equals(name)) distanceColumn = i;
            else if ("WayTags".equals(name)) tagsColumn = i;
        }
        if (distanceColumn < 0 || tagsColumn < 0) return;
        for (int i = 1; i < messages.length(); i++) {
            JSONArray row = messages.getJSONArray(i);
            double meters = parseDouble(row.optString(distanceColumn, "0"));
            // A row lacking a column reads as distance 0 or no tags rather than failing.
            Map<String, String> wayTags = wayTags(row.optString(tagsColumn, ""));
            result.statMeters += meters;
            if ("1".equals(wayTags.get("dmd_community"))) result.communityMeters += meters;
            if (RouteSegmentUtils.isUnpaved(wayTags.get("highway"), wayTags.get("surface"),
                    wayTags.get("tracktype"))) {
                result.unpavedMeters += meters;
            }
        }
    }

    /**
     * Splits space-separated key=value tokens, e.g. "highway=track surface=gravel" gives
     * highway→track and surface→gravel; tokens without '=' or starting with it are skipped, a
     * value keeps any further '=' and a repeated key keeps its last value.
     */
    static Map<String, String> wayTags(String wayTags) {
        Map<String, String> tags = new HashMap<>();
        for (String token : wayTags.split(" ")) {
            int eq = token.indexOf('=');
            if (eq > 0) tags.put(token.substring(0, eq), token.substring(eq + 1));
        }
        return tags;
    }

    /**
     * Any parse failure, including null, yields 0, so one bad cell cannot abort the whole parse.
     */
    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
