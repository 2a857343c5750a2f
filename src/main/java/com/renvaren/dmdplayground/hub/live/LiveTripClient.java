/*
 * Fetches live-trip, ride-directory and planned-route JSON over HTTP and turns each response into
 * plain holder objects for the UI. Each public fetch goes through submit onto a single daemon
 * thread, runs a blocking OkHttp call, reads the body, parses it there and posts the result or
 * failure to the main thread through a Callback2. Directory requests also need a planner session
 * id: getDirectory obtains one via ensureSession before fetchDirectory runs, and a 401 clears the
 * cached id and retries once with a new one. A random viewer id is created once, kept in shared
 * preferences and sent with every trip fetch.
 */
package com.renvaren.dmdplayground.hub.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Client for the live-trip endpoints.
 *
 * <p>All requests run off the main thread on a single-thread executor; callbacks fire on
 * the main thread. JSON parsing happens on the executor too.
 */
public final class LiveTripClient {

    /**
     * Endpoint file names are appended straight onto this string, so it must keep its trailing
     * slash.
     */
    private static final String API_BASE = "https://tracker.example/api/";

    /**
     * The success value depends on the call: a TripDetail from getTrip, a TripDirectory from
     * getDirectory, a List of double[] from getRoute. Failures use status 0 for an exception or a
     * rejected submission, and the real HTTP status with an empty message for any other non-200
     * reply.
     */
    public interface Callback2 {
        void onSuccess(Object result);
        void onFailure(int httpStatus, String error);
    }

    /**
     * Used only by ensureSession to obtain planner session ids.
     */
    public final HubApiService executorHolder;

    public final OkHttpClient httpClient;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With one thread, requests run one at a time in submission order. Daemon threads do not keep
     * the process alive.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HubLive");
        t.setDaemon(true);
        return t;
    });

    //Cached planner session id, sent as a cookie with directory requests; null until obtained.
    public volatile String sessionId;

    //Stable random viewer id, created on first run and persisted.
    public final String viewerId;

    /**
     * Authenticator.NONE makes OkHttp hand 401 responses back unchanged, which fetchDirectory
     * needs for its own session retry. The call timeout caps the whole request, connect and read
     * together.
     */
    public LiveTripClient(Context context, HubApiService hubApiService) {
        httpClient = HttpClientHolder.newClientBuilder()
                .authenticator(Authenticator.NONE)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .build();
        this.executorHolder = hubApiService;

        SharedPreferences prefs = context.getSharedPreferences("hub_live", Context.MODE_PRIVATE);
        String id = prefs.getString("viewer_id", null);
        // A stored id is reused only if it is exactly 16 lowercase hex digits. Otherwise 8 random
        // bytes are drawn, each written as two hex digits (byte 10 becomes "0a"), giving 16
        // characters that pass the same check on the next start. apply() saves in the background.
        if (id == null || !id.matches("[0-9a-f]{16}")) {
            StringBuilder sb = new StringBuilder(16);
            java.security.SecureRandom rng = new java.security.SecureRandom();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", rng.nextInt(256)));
            id = sb.toString();
            prefs.edit().putString("viewer_id", id).apply();
        }
        viewerId = id;
    }

    /**
     * shutdownNow interrupts the running job and drops queued ones. After this, submit catches the
     * rejection and reports onFailure(0, ""). Callbacks already posted to the main thread can
     * still arrive.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Holds one trip-live response. Blocks missing from the JSON leave the field defaults (0,
     * false, null), except rider, which parse always fills.
     */
    public static final class TripDetail {
        public long serverNow;

        public String title;
        public String description;
        public Rider rider;
        //e.g. "live", "paused", "ended"
        public String state;

        public double lat;
        public double lon;
        public long positionTime;

        /**
         * Each entry is {time, lat, lon, alt, speed, bearing}. Missing speed and bearing are NaN
         * and missing altitude is 0.
         */
        public final List<double[]> trail = new ArrayList<>();
        public long lastUpdateAt;

        public final List<TripEvent> items = new ArrayList<>();
        public final List<TripEvent> photos = new ArrayList<>();
        public final List<TripEvent> videos = new ArrayList<>();
        public TripStats stats; //null when absent

        //Route overlay block; null when the response has no usable route.
        public TripRoute route;
        public TripProgress progress;
        public List<double[]> routeLine;
        public RouteColorizer.ColorResult meta;

        /**
         * Falls back to serverNow, which in turn falls back to the device clock when server_now is
         * absent.
         */
        public long effectiveAt;     //defaults to serverNow
        public int delayMin;
        public boolean kept;
        public boolean revealed;
        public long startedAt;
        public long endedAt;
        public boolean showSpeed;
        public boolean showStats;
        /**
         * -1 when the trip block lacks trail_hours, but 0 when there is no trip block at all,
         * since parse never touches it then.
         */
        public int trailHours;

        //True when the position block has a non-zero coordinate.
        public boolean hasPosition;

        public int viewers;
        public int nextSince; // sequence high-watermark reported by the server

        /**
         * isEnded also requires kept, so an ended trip with kept false counts as neither active
         * nor ended.
         */
        public boolean isActive() { return "live".equals(state) || "paused".equals(state); }

        public boolean isEnded() { return "ended".equals(state) && kept; }

        public static TripDetail parse(JSONObject o) {
            TripDetail t = new TripDetail();
            t.serverNow = o.optLong("server_now", System.currentTimeMillis());
            t.effectiveAt = o.optLong("effective_at", t.serverNow);

            JSONObject trip = o.optJSONObject("trip");
            if (trip != null) {
                t.title = optText(trip, "title");
                t.description = optText(trip, "description");
                t.rider = Rider.parse(trip.optJSONObject("rider"));
                t.state = optText(trip, "state");
                t.kept = trip.optBoolean("kept", false);
                t.revealed = trip.optBoolean("revealed", false);
                t.startedAt = trip.optLong("started_at", 0L);
                // An explicit JSON null and an absent key both end up as 0.
                t.endedAt = trip.isNull("ended_at") ? 0L : trip.optLong("ended_at", 0L);
                t.delayMin = trip.optInt("delay_min", 0);
                t.trailHours = trip.optInt("trail_hours", -1);
                t.showStats = trip.optBoolean("show_stats", false);
                t.showSpeed = trip.optBoolean("show_speed", false);
                t.lastUpdateAt = trip.isNull("last_update_at") ? 0L : trip.optLong("last_update_at", 0L);
            }
            // Guarantees a non-null rider even when the response has no trip block.
            if (t.rider == null) t.rider = new Rider();

            JSONObject pos = o.optJSONObject("position");
            if (pos != null) {
                t.lat = pos.optDouble("lat", 0);
                t.lon = pos.optDouble("lon", 0);
                t.positionTime = pos.optLong("t", 0L);

                // A fix at exactly 0,0 counts as no position.
                t.hasPosition = (t.lat != 0 || t.lon != 0);
            }

            JSONArray trail = o.optJSONArray("trail");
            if (trail != null) {
                for (int i = 0; i < trail.length(); i++) {
                    JSONArray p = trail.optJSONArray(i);
                    // Rows need at least [t, lat, lon]. Shorter rows and rows at exactly 0,0 are
                    // dropped. For example, [1000, 48.1, 11.5] becomes {1000, 48.1, 11.5, 0, NaN,
                    // NaN}.
                    if (p == null || p.length() < 3) continue;
                    double plat = p.optDouble(1, 0);
                    double plon = p.optDouble(2, 0);

                    if (plat == 0 && plon == 0) continue;
                    // [t, lat, lon, alt, speed, bearing]
                    t.trail.add(new double[]{
                            p.optDouble(0, 0), plat, plon,
                            p.length() > 3 ? p.optDouble(3, 0) : 0,
                            p.optDouble(4, Double.NaN),
                            p.optDouble(5, Double.NaN)});
                }
            }

            parseEvents(o.optJSONArray("items"), t.items);
            parseEvents(o.optJSONArray("photos"), t.photos);
            parseEvents(o.optJSONArray("videos"), t.videos);

            t.stats = TripStats.parse(o.optJSONObject("stats"));
            t.viewers = o.optInt("viewers", 0);
            t.nextSince = o.optInt("next_since", 0);

            t.route = TripRoute.parse(o.optJSONObject("route"));
            // Progress is kept only alongside a usable route, so a progress block arriving without
            // a route with a rev is discarded.
            t.progress = t.route != null ? TripProgress.parse(o.optJSONObject("progress")) : null;

            return t;
        }

        /**
         * Appends to out in array order and skips entries that are not objects. A null array adds
         * nothing.
         */
        public static void parseEvents(JSONArray arr, List<TripEvent> out) {
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(TripEvent.parse(o));
            }
        }
    }

    /**
     * One entry from the items, photos or videos feeds. seq orders it within the feed.
     */
    public static final class TripEvent {
        public String id;
        public String type;
        public long timestamp;
        public double lat, lon;
        public String text;
        public String place;
        public String locationName;  // POI name
        public String category;
        public String mediaUrl;      // absolute URL or null
        public String thumbUrl;      // absolute URL or null
        //YouTube video id (11 chars, validated on parse), or null.
        public String videoId;
        public int seq;              // feed sequence

        /**
         * As with positions, an event at exactly 0,0 is treated as having no location.
         */
        public boolean hasLocation() { return lat != 0 || lon != 0; }

        //YouTube thumbnail URL for the video, or null.
        public String thumbnailUrl() {
            return videoId != null ? "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg" : null;
        }

        //YouTube watch URL for the video, or null.
        public String watchUrl() {
            return videoId != null ? "https://www.youtube.com/watch?v=" + videoId : null;
        }

        public static TripEvent parse(JSONObject o) {

            TripEvent e = new TripEvent();

            e.id = optText(o, "id");
            e.type = optText(o, "type");
            e.timestamp = o.optLong("t", 0L);
            e.lat = o.optDouble("lat", 0);
            e.lon = o.optDouble("lon", 0);
            e.text = optText(o, "text");
            e.place = optText(o, "place");

            JSONObject loc = o.optJSONObject("loc");
            if (loc != null) {
                e.locationName = optText(loc, "name");
                e.category = optText(loc, "category");
            }

            JSONObject media = o.optJSONObject("media");
            if (media != null) {
                // Relative media paths are resolved against the hub origin by absoluteUrl, and
                // missing ones stay null.
                e.mediaUrl = absoluteUrl(optText(media, "url"));
                e.thumbUrl = absoluteUrl(optText(media, "thumb_url"));
            }

            JSONObject video = o.optJSONObject("video");
            if (video != null) {
                String vid = optText(video, "id");
                //YouTube ids are exactly 11 chars; anything else never becomes a
                //thumbnail URL that could carry it off-host.
                if (vid != null && vid.matches("[A-Za-z0-9_-]{11}")) e.videoId = vid;
            }

            // Events without a seq report 0.
            e.seq = o.optInt("seq", 0);
            return e;
        }
    }

    //Riders: optional identity surfaced on the ride directory and the live trip page.

    public static final class Rider {
        public String name;
        public String avatarUrl;
        public String profileUrl;

        /**
         * A null block gives a Rider whose fields are all null, so callers never need a null check
         * on the object itself.
         */
        public static Rider parse(JSONObject o) {
            Rider r = new Rider();
            if (o == null) return r;
            r.name = optText(o, "name");
            r.avatarUrl = absoluteUrl(optText(o, "avatar"));
            r.profileUrl = absoluteUrl(optText(o, "profile_url"));
            return r;
        }

        //The 24-hex user id from the profile URL ("/users/view/<id>/"), or null when
        //there is no profile URL or it doesn't match.
        public String riderId() {
            // find() searches anywhere in the URL. For example,
            // ".../users/view/0123456789abcdef01234567/" yields that 24-character group with its
            // case kept. The pattern is compiled again on each call.
            if (profileUrl == null) return null;
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("/users/view/([0-9a-fA-F]{24})/?")
                    .matcher(profileUrl);
            return m.find() ? m.group(1) : null;
        }
    }

    //The ride directory: live and recent rides plus the continent/country filter facets.
    public static final class TripDirectory {
        public long serverNow;
        /**
         * Taken from live_total when present. Otherwise it is the number of live rows that
         * survived parsing.
         */
        public int liveTotal;
        public final List<TripSummary> live = new ArrayList<>();
        public final List<TripSummary> recent = new ArrayList<>();
        public final List<String> continents = new ArrayList<>();
        public final Map<String, List<String>> countries = new LinkedHashMap<>();

        //Rows that fail to parse or have no token are skipped.
        public static void parseSummaries(JSONArray arr, List<TripSummary> out) {
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                try {
                    TripSummary s = TripSummary.parse(o);
                    if (s.token != null) out.add(s);
                } catch (Exception e) {
                }
            }
        }

        public static TripDirectory parse(JSONObject o) {
            TripDirectory d = new TripDirectory();
            d.serverNow = o.optLong("server_now", System.currentTimeMillis());
            parseSummaries(o.optJSONArray("live"), d.live);
            parseSummaries(o.optJSONArray("recent"), d.recent);
            // Because the fallback counts only kept rows, three live rows with one lacking a token
            // and no live_total give 2.
            d.liveTotal = o.optInt("live_total", d.live.size());

            JSONObject facets = o.optJSONObject("facets");
            if (facets != null) {
                JSONArray continents = facets.optJSONArray("continents");
                if (continents != null) {
                    for (int i = 0; i < continents.length(); i++) {
                        // Empty entries and the "?" placeholder are left out of the continent
                        // facet.
                        String c = continents.optString(i, "");
                        if (!c.isEmpty() && !"?".equals(c)) d.continents.add(c);
                    }
                }
                JSONObject countries = facets.optJSONObject("countries");
                if (countries != null) {
                    // LinkedHashMap keeps the server's key order. Every continent key gets a list,
                    // possibly empty when its array is missing or holds only empty strings.
                    Iterator<String> keys = countries.keys();
                    while (keys.hasNext()) {
                        String continent = keys.next();
                        JSONArray arr = countries.optJSONArray(continent);
                        List<String> list = new ArrayList<>();
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                String country = arr.optString(i, "");
                                if (!country.isEmpty()) list.add(country);
                            }
                        }
                        d.countries.put(continent, list);
                    }
                }
            }
            return d;
        }
    }

    //One row of the public ride directory (/trip-directory.php).
    public static final class TripSummary {
        /**
         * Required. parseSummaries drops any row where this is null.
         */
        public String token;
        public String title;
        public String state;        // e.g. paused | live | ended
        public long startedAt;
        public long endedAt;
        /**
         * -1 marks "unset", both when the key is absent and when it is JSON null.
         */
        public double distanceM = -1; // -1 when unset
        public int delayMin;
        public boolean stale;
        public long lastPointAt;
        public boolean hasPosition;
        public double lat;
        public double lon;
        public String continent;
        public String country;
        public String coverUrl;
        public int viewers;
        public Rider rider;

        public boolean isPaused() {
            return "paused".equals(state);
        }

        public static TripSummary parse(JSONObject o) {
            TripSummary t = new TripSummary();
            t.token = optText(o, "token");
            t.title = optText(o, "title");
            t.state = optText(o, "state");
            t.startedAt = o.optLong("started_at", 0L);
            t.endedAt = o.optLong("ended_at", 0L);
            // The explicit null check maps a JSON null distance to -1 before optDouble is tried.
            t.distanceM = o.isNull("distance_m") ? -1 : o.optDouble("distance_m", -1);
            t.delayMin = o.optInt("delay_min", 0);
            t.stale = o.optBoolean("stale", false);
            // Both JSON null and absence give 0 here.
            t.lastPointAt = o.isNull("last_point_at") ? 0L : o.optLong("last_point_at", 0L);

            JSONObject pos = o.optJSONObject("position");
            if (pos != null) {
                t.lat = pos.optDouble("lat", 0);
                t.lon = pos.optDouble("lon", 0);

                // Same rule as TripDetail: exactly 0,0 means no position.
                t.hasPosition = (t.lat != 0 || t.lon != 0);
            }

            t.continent = optText(o, "continent");
            t.country = optText(o, "country");
            // The cover path goes through absoluteUrl, so relative paths become full hub URLs.
            t.coverUrl = absoluteUrl(optText(o, "cover"));
            t.viewers = o.optInt("viewers", 0);
            t.rider = Rider.parse(o.optJSONObject("rider"));
            return t;
        }
    }

    //Rider stats block; null when absent.
    public static final class TripStats {
        /**
         * Each number uses -1 as "unset". Only curAltM uses NaN instead, so callers must test it
         * with Double.isNaN rather than comparing with -1.
         */
        public double distanceM = -1;
        public long totalMs = -1;
        public long movingMs = -1;
        public double elevGainM = -1;
        public double elevLossM = -1;
        public double avgKmh = -1;
        public double maxKmh = -1;
        public double curAltM = Double.NaN;
        public double curKmh = -1;

        public static TripStats parse(JSONObject o) {
            if (o == null) return null;
            TripStats s = new TripStats();
            s.distanceM = o.optDouble("distance_m", -1);
            s.totalMs = o.optLong("total_ms", -1);
            s.movingMs = o.optLong("moving_ms", -1);
            s.elevGainM = o.optDouble("elev_gain_m", -1);
            // For these keys, absence and explicit null both collapse to the sentinel before
            // optDouble is consulted.
            s.elevLossM = o.has("elev_loss_m") && !o.isNull("elev_loss_m")
                    ? o.optDouble("elev_loss_m", -1) : -1;
            s.avgKmh = o.has("avg_kmh") && !o.isNull("avg_kmh")
                    ? o.optDouble("avg_kmh", -1) : -1;
            s.maxKmh = o.has("max_kmh") && !o.isNull("max_kmh")
                    ? o.optDouble("max_kmh", -1) : -1;
            s.curAltM = o.has("cur_alt_m") && !o.isNull("cur_alt_m")
                    ? o.optDouble("cur_alt_m", Double.NaN) : Double.NaN;
            s.curKmh = o.has("cur_kmh") && !o.isNull("cur_kmh")
                    ? o.optDouble("cur_kmh", -1) : -1;
            return s;
        }
    }

    //Planned route overlay; null when absent or without a rev.
    public static final class TripRoute {
        /**
         * parse returns null instead of a TripRoute whenever this is missing, so a non-null route
         * always has a rev.
         */
        public String rev;
        public String name;
        public double lenM;

        public static TripRoute parse(JSONObject o) {
            if (o == null) return null;
            TripRoute r = new TripRoute();
            r.rev = optText(o, "rev");
            if (r.rev == null) return null; // a rev-less block is unusable
            r.name = optText(o, "name");
            r.lenM = o.optDouble("len_m", 0.0);
            return r;
        }
    }

    //Progress along the planned route; null when absent.
    public static final class TripProgress {
        /**
         * Missing fields read as false or 0.0 rather than a sentinel.
         */
        public boolean started;
        public boolean onRoute;
        public double doneM;
        public double remainingM;

        public static TripProgress parse(JSONObject o) {
            if (o == null) return null;
            TripProgress p = new TripProgress();
            p.started = o.optBoolean("started", false);
            p.onRoute = o.optBoolean("on_route", false);
            p.doneM = o.optDouble("done_m", 0.0);
            p.remainingM = o.optDouble("remaining_m", 0.0);
            return p;
        }
    }

    /**
     * Fetches one live trip. {@code since} is the feed cursor from a previous response
     * (negative values are sent as 0); the viewer id is sent along.
     */
    public void getTrip(String token, int since, final Callback2 cb) {
        // token is URL-encoded. since is clamped, so -5 is sent as 0. viewerId goes in unencoded
        // and is always 16 hex digits. The body is read for every status, and any non-200 reports
        // that status with an empty message.
        submit(cb, () -> {
            String url = API_BASE + "trip-live.php?t=" + Uri.encode(token)
                    + "&since=" + Math.max(0, since) + "&v=" + viewerId;
            Request request = baseRequest(url).get().build();
            try (Response response = httpClient.newCall(request).execute()) {
                int code = response.code();
                String body = readBody(response);
                if (code != 200) { mainHandler.post(() -> cb.onFailure(code, "")); return; }
                // Malformed JSON throws here and is reported through the catch below as status 0
                // with the exception message.
                TripDetail detail = TripDetail.parse(new JSONObject(body));
                mainHandler.post(() -> cb.onSuccess(detail));
            } catch (Exception e) {
                Log.w("HubLive", "trip failed: " + e.getClass().getSimpleName());
                mainHandler.post(() -> cb.onFailure(0, e.getMessage()));
            }
        });
    }

    /**
     * Fetches the public ride directory, optionally filtered by continent and/or country.
     * A planner session is obtained first when none is cached.
     */
    public void getDirectory(String continent, String country, final Callback2 cb) {
        // sessionId is read on the calling thread. Two calls made before any session exists each
        // request their own session.
        if (sessionId != null) {
            fetchDirectory(continent, country, /* retried */ false, cb);
        } else {
            // A session failure at this point is reported with status 0.
            ensureSession(() -> fetchDirectory(continent, country, false, cb),
                    err -> cb.onFailure(0, err));
        }
    }

    public final void fetchDirectory(String continent, String country, final boolean retried,
                                     final Callback2 cb) {
        // The cookie value is captured before queuing, so the request uses the id current at
        // submission even if it changes before the job runs.
        final String cookieValue = sessionId;
        submit(cb, () -> {
            StringBuilder url = new StringBuilder(API_BASE).append("trip-directory.php");
            // Builds the query with the right separators. Continent "Europe" with country "France"
            // gives "?continent=Europe&country=France". Country alone gives "?country=France", and
            // neither gives no query.
            char sep = '?';
            if (continent != null && !continent.isEmpty()) {
                url.append(sep).append("continent=").append(android.net.Uri.encode(continent));
                sep = '&';
            }
            if (country != null && !country.isEmpty()) {
                url.append(sep).append("country=").append(android.net.Uri.encode(country));
            }

            Request request = baseRequest(url.toString())
                    .header("Cookie", "dmdub_session=" + cookieValue)
                    .get().build();
            try (Response response = httpClient.newCall(request).execute()) {
                int code = response.code();
                // Only the first 401 triggers a refresh. The retry passes retried=true, so a
                // second 401 falls through to the non-200 branch and reports onFailure(401, "").
                if (code == 401 && !retried) {
                    //Session rejected: obtain a fresh one and retry once.
                    sessionId = null;
                    // ensureSession is started from the main thread, not the executor. A failed
                    // refresh is reported as 401 with the session error text.
                    mainHandler.post(() -> ensureSession(
                            () -> fetchDirectory(continent, country, true, cb),
                            err -> cb.onFailure(401, err)));
                    return;
                }
                String body = readBody(response);
                if (code != 200) { mainHandler.post(() -> cb.onFailure(code, "")); return; }
                JSONObject json = new JSONObject(body);
                TripDirectory directory = TripDirectory.parse(json);
                mainHandler.post(() -> cb.onSuccess(directory));
            } catch (Exception e) {
                android.util.Log.w("HubLive", "directory failed: " + e.getClass().getSimpleName());
                mainHandler.post(() -> cb.onFailure(0, e.getMessage()));
            }
        });
    }

    //Obtains a planner session id from the hub service, caches it and runs onReady;
    //an empty id or an error goes to onFailure.
    public final void ensureSession(final Runnable onReady, final java.util.function.Consumer<String> onFailure) {
        executorHolder.getPlannerSession(new HubApiService.JsonCallback() {
            @Override
            public void onJson(JSONObject body) {
                String id = body.optString("session_id", "");
                if (id.isEmpty()) { onFailure.accept(""); return; }
                sessionId = id;
                onReady.run();
            }

            @Override
            public void onError(String error) {
                onFailure.accept(error);
            }
        });
    }

    /**
     * Fetches the planned route line for one revision. On success the callback receives
     * a list of [lat, lon] pairs.
     */
    public void getRoute(String token, String rev, final Callback2 cb) {
        submit(cb, () -> {
            // A null rev is sent as an empty value. Both token and rev are URL-encoded.
            String url = API_BASE + "trip-live.php?t=" + android.net.Uri.encode(token)
                    + "&part=route&rev=" + android.net.Uri.encode(rev != null ? rev : "");
            Request request = baseRequest(url).get().build();
            try (Response response = httpClient.newCall(request).execute()) {
                int code = response.code();
                String body = readBody(response);
                if (code != 200) { mainHandler.post(() -> cb.onFailure(code, "")); return; }
                JSONObject json = new JSONObject(body);
                JSONArray line = json.optJSONArray("line");
                List<double[]> out = new ArrayList<>();
                // A missing line array still succeeds, with an empty list. Points with fewer than
                // two values are skipped.
                if (line != null) for (int i = 0; i < line.length(); i++) {
                    JSONArray p = line.optJSONArray(i);
                    if (p == null || p.length() < 2) continue;
                    // The server sends [lon, lat], so [11.5, 48.1] becomes {48.1, 11.5}.
                    out.add(new double[]{p.optDouble(1, 0), p.optDouble(0, 0)}); // lon,lat -> lat,lon
                }
                mainHandler.post(() -> cb.onSuccess(out));
            } catch (Exception e) {
                android.util.Log.w("HubLive", "route failed: " + e.getClass().getSimpleName());
                mainHandler.post(() -> cb.onFailure(0, e.getMessage()));
            }
        });
    }

    /**
     * Shared request headers. Callers add the method and any extra headers such as the session
     * cookie.
     */
    private Request.Builder baseRequest(String url) {
        return new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "RideTracker-Android/1.0");
    }

    /**
     * If the executor refuses the job after shutdown, the failure still reaches the caller on the
     * main thread, with status 0 and an empty message.
     */
    public final void submit(final Callback2 cb, Runnable job) {
        try {
            executor.execute(job);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            mainHandler.post(() -> cb.onFailure(0, ""));
        }
    }

    //Null when the API value is missing, empty, or the literal string "null".
    public static String optText(JSONObject o, String key) {
        // Treats JSON null, a missing key, an empty string and the literal "null" alike as null. A
        // number such as 5 comes back as the text "5".
        if (o == null || o.isNull(key)) return null;
        String s = o.optString(key, "");
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

    //Public web page URL for a live trip token.
    public static String liveUrl(String token) {
        // The token is URL-encoded before it is appended to the live-page path.
        return "https://tracker.example/live/" + Uri.encode(token);
    }

    /** Resolve a possibly site-relative URL ("/uploads/...") against the hub origin. */
    public static String absoluteUrl(String url) {
        // Absolute http or https URLs pass through unchanged. "uploads/a.jpg" and "/uploads/a.jpg"
        // both become the origin plus "/uploads/a.jpg". Empty, null or "null" input gives null.
        if (url == null || url.isEmpty() || "null".equals(url)) return null;
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return "https://tracker.example" + (url.startsWith("/") ? url : "/" + url);
    }

    public static String readBody(Response response) throws IOException {
        // string() consumes the body. Closing it is left to the caller's try-with-resources on the
        // Response. A response without a body reads as "".
        ResponseBody body = response.body();
        return body != null ? body.string() : "";
    }
}
