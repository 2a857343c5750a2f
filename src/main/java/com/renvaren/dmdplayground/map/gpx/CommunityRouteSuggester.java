package com.renvaren.dmdplayground.map.gpx;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds the alternative routes shown by "Suggest routes": one routing
 * request per mode, each summarized by its community and unpaved share.
 */
public final class CommunityRouteSuggester {

    private static final String BROUTER_BASE_URL = "https://routing-service.example/api/brouter";
    private static final String TAG = "CommunityRouteCompare";

    /** Receives one suggestion on the main thread, in option order. */
    public interface SuggestionCallback {
        void onResult(int optionIndex, RouteSuggestion suggestion);
    }

    /** One routing result. */
    public static final class RouteSuggestion {
        /** Route points, including elevation when the server sent it. */
        public final List<GpxPoint> points = new ArrayList<>();
        public final String profile;
        /** Sum of the per-message distances. */
        public double totalDistance;
        /** The slice of that distance routed over community ways. */
        public double communityDistance;
        /** The slice of that distance on unpaved ways. */
        public double roadDistance;
        public double trackLength;
        public double totalTime;
        /** Set when the request was skipped or failed, or the route has fewer than two points. */
        public boolean failed;

        public RouteSuggestion(String profile) {
            this.profile = profile;
        }

        /**
         * Rounded share, e.g. 333 of 1000 gives 33; 0 when no distance was parsed, which also
         * avoids dividing by zero.
         */
        public int communityPercent() {
            return totalDistance > 0
                    ? (int) Math.round(100.0 * communityDistance / totalDistance) : 0;
        }

        public int roadPercent() {
            return totalDistance > 0
                    ? (int) Math.round(100.0 * roadDistance / totalDistance) : 0;
        }
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Derived from the shared client.
    public final OkHttpClient httpClient = HttpClientHolder.getClient().newBuilder()
            .certificatePinner(CertificatePinner.DEFAULT)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .callTimeout(90L, TimeUnit.SECONDS)
            .build();
    // Latest request wins: results of older requests are not delivered.
    public volatile int generation;

    /**
     * Requests the route for the given mode and then for its alternate,
     * on a background thread, stopping once a newer request has started.
     *
     * @param points  route points to route through
     * @param profile routing profile, normalized before use
     * @param callback receives each option's result (main thread) as it lands
     */
    public void requestSuggestions(
            List<GpxPoint> points,
            String profile,
            Integer heading,
            String mode,
            int fitness,
            int vehicleClass,
            SuggestionCallback callback) {
        // Bumped before the work is queued, so loops and queued posts from earlier calls see a
        // different generation and stop; the lambdas compare against this captured copy.
        final int gen = ++generation;
        // The background thread works on this snapshot, so later changes to the caller's list do
        // not reach the request.
        final List<GpxPoint> pts = new ArrayList<>(points);
        final String prof = normalizeTag(profile);
        // Index 0 is the requested mode and index 1 its alternate: "off" when the mode is
        // "strong", otherwise "strong".
        final String[] modes = {
                CommunityRouting.normalizeMode(mode),
                alternateProfile(CommunityRouting.normalizeMode(mode)),
        };
        // The executor has one thread, so a newer request waits until the fetch already running
        // has finished.
        executor.execute(() -> {
            // Checked before each fetch, so a superseded request skips its remaining options; a
            // fetch already in progress still runs to the end.
            for (int i = 0; i < modes.length && gen == generation; i++) {
                final RouteSuggestion suggestion = fetchSuggestion(
                        pts, prof, heading, modes[i], fitness, vehicleClass);
                final int optionIndex = i;
                // Checked again on the main thread, because a newer request can start while this
                // post is queued; stale results are dropped.
                mainHandler.post(() -> {
                    if (gen == generation) {
                        callback.onResult(optionIndex, suggestion);
                    }
                });
            }
        });
    }

    /** "off" for "strong", "strong" for anything else. */
    public static String alternateProfile(String mode) {
        return "strong".equals(mode)
                ? "off" : "strong";
    }

    /** Invalidates suggestions still being computed. */
    public void nextGeneration() {
        // Earlier loops and queued posts no longer match and deliver nothing more.
        generation++;
    }

    /** Converts a profile tag to its profile key; "adventure-" tags and unparsable tags stay as they are. */
    public static String normalizeTag(String tag) {
        // null passes through unchanged.
        if (tag == null || tag.startsWith("adventure-")) {
            return tag;
        }
        try {
            return RouteProfileParser.profileString(RouteProfileParser.parseProfile(tag));
        } catch (Exception e) {
            return tag;
        }
    }

    public final RouteSuggestion fetchSuggestion(
            List<GpxPoint> points,
            String profile,
            Integer heading,
            String mode,
            int fitness,
            int vehicleClass) {
        // The suggestion's profile field holds the mode, not the routing profile.
        RouteSuggestion result = new RouteSuggestion(mode);

        // Points that cannot be routed are not sent.
        String refusal = BRouterClient.validateRoutePoints(points);
        if (refusal != null) {
            android.util.Log.w(TAG, "suggested route (" + mode + ") not asked: " + refusal);
            result.failed = true;
            return result;
        }

        try {
            StringBuilder lonlats = new StringBuilder();
            for (GpxPoint point : points) {
                // Pairs are longitude first, joined by '|'; Locale.US keeps '.' as the decimal
                // separator, e.g. "7.500000,46.250000".
                if (lonlats.length() > 0) lonlats.append('|');
                lonlats.append(String.format(Locale.US, "%.6f,%.6f",
                        point.getLongitude(), point.getLatitude()));
            }
            StringBuilder url = new StringBuilder(String.format(Locale.US,
                    "%s?lonlats=%s&profile=%s&format=geojson&profile:community_info=1",
                    BROUTER_BASE_URL, lonlats, profile));
            if (heading != null) {
                url.append("&heading=").append(heading);
            }
            url.append(CommunityRouting.toQueryString(
                    CommunityRouting.buildCommunityOptions(profile, mode, fitness, vehicleClass)));

            Request req = new Request.Builder()
                    .url(url.toString())
                    .header("User-Agent", "DMD2-Android-SuggestRoutes")
                    .build();
            try (Response response = httpClient.newCall(req).execute()) {
                ResponseBody body = response.body();
                // A non-success response or a missing body is failed without parsing.
                if (response.isSuccessful() && body != null) {
                    parseRoute(body.string(), result);
                } else {
                    result.failed = true;
                }
            }
        } catch (Exception e) {
            // Any exception, including a JSONException from parseRoute, ends here; points parsed
            // before the error remain in the result.
            android.util.Log.w(TAG, "suggested route (" + mode + ") failed: "
                    + e.getMessage());
            result.failed = true;
        }
        // Applied on every path, so a route of zero or one point is failed too.
        if (result.points.size() < 2) {
            result.failed = true;
        }
        return result;
    }

    /**
     * Reads the first feature of a GeoJSON routing response: its points,
     * track length and time, and the per-way distances of its messages table.
     */
    public static void parseRoute(String json, RouteSuggestion result) throws JSONException {
        // Only the first feature is read; a missing or empty "features" array throws.
        JSONObject feature = new JSONObject(json).getJSONArray("features").getJSONObject(0);

        JSONArray coords = feature.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < coords.length(); i++) {
            JSONArray coord = coords.getJSONArray(i);
            // GeoJSON order is [lon, lat, ele]: index 1 goes first, index 0 second, index 2 as
            // elevation when present.
            result.points.add(coord.length() > 2
                    ? new GpxPoint(coord.getDouble(1), coord.getDouble(0), coord.getDouble(2), 0L)
                    : new GpxPoint(coord.getDouble(1), coord.getDouble(0)));
        }

        JSONObject props = feature.optJSONObject("properties");
        if (props == null) return;
        // Missing or unparsable values become 0.
        result.trackLength = parseDoubleOrZero(props.optString("track-length", "0"));
        result.totalTime = parseDoubleOrZero(props.optString("total-time", "0"));

        JSONArray messages = props.optJSONArray("messages");
        // Row 0 is the header, so with fewer than two rows every distance stays 0.
        if (messages == null || messages.length() < 2) return;
        JSONArray header = messages.getJSONArray(0);
        int distField = -1, wayTagsField = -1;
        for (int c = 0; c < header.length(); c++) {
            String name = header.optString(c);
            if ("Distance".equals(name)) distField = c;
            else if ("WayTags".equals(name)) wayTagsField = c;
        }
        // Columns are found by name, so their order may vary; without both columns every distance
        // stays 0.
        if (distField < 0 || wayTagsField < 0) return;

        for (int i = 1; i < messages.length(); i++) {
            JSONArray row = messages.getJSONArray(i);
            double distance = parseDoubleOrZero(row.optString(distField, "0"));
            Map<String, String> wayTags = parseTags(row.optString(wayTagsField, ""));
            // Every row adds to the total and a way can count for both shares, e.g. 400 m
            // community and 600 m unpaved out of 1000 m gives 40% and 60%.
            result.totalDistance += distance;
            // Ways tagged as community ways.
            if ("1".equals(wayTags.get("dmd_community"))) {
                result.communityDistance += distance;
            }
            if (RouteSegmentUtils.isUnpaved(wayTags.get("highway"),
                    wayTags.get("surface"), wayTags.get("tracktype"))) {
                result.roadDistance += distance;
            }
        }
    }

    /**
     * Any parse failure, null included, yields 0.
     */
    public static double parseDoubleOrZero(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static Map<String, String> parseTags(String value) {
        Map<String, String> map = new HashMap<>();
        // Pairs without '=' or with an empty key are skipped; a repeated key keeps its last value,
        // and "a=b=c" maps a to "b=c".
        for (String pair : value.split(" ")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }
}
