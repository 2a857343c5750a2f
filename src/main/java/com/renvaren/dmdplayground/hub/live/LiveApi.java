/*
 * Fetches live-trip data over HTTP and turns the JSON replies into plain model objects. All
 * network work runs on one background thread, and every result or error is posted back through the
 * main-thread handler. Three request types exist: a directory listing, a trip snapshot and a route
 * line. Only the directory call sends the session cookie. That session id is shared in a volatile
 * field and renewed through HubApiService when it is missing or the server answers 401. The static
 * model classes parse defensively: missing or JSON-null fields fall back to 0, -1, NaN, null or an
 * empty list instead of failing.
 */
package com.renvaren.dmdplayground.hub.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only client for the live trip API.
 *
 * The directory request carries the planner session cookie taken from
 * HubApiService.getPlannerSession; a 401 there renews the session and retries once.
 * Callbacks run on the main thread.
 */
public final class LiveApi {

    /**
     * Base for every request URL and for the relative paths that url() completes.
     */
    public static final String HOST = "https://maps-portal.example";
    private static final String TAG = "HubLive";
    /**
     * Package-visible name of the preferences file that holds the persisted viewer id.
     */
    static final String PREFS = "hub_live";
    private static final String PREF_VIEWER = "viewer_id";

    /**
     * Either onSuccess or onError is called once per request, and always from a task posted to the
     * main looper.
     */
    public interface Callback<T> {
        void onSuccess(T value);
        /** code: HTTP status, 0 for network/parse errors. */
        void onError(int code, String message);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs requests one at a time in the order they were submitted. Its daemon
     * flag keeps it from holding the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    /**
     * Authenticator.NONE stops OkHttp from reacting to a 401 itself, so fetchDirectory sees the
     * 401 and does its own renewal. callTimeout caps the whole call at 25 s, including connect and
     * read.
     */
    private final OkHttpClient http = HubHttpClient.newBuilder()
            .authenticator(Authenticator.NONE)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS).build();
    private final HubApiService api;
    /**
     * Sixteen lowercase hex characters, kept across launches in PREFS and sent as the v parameter
     * of trip().
     */
    private final String viewerId;

    // Session id from the planner session, reused across calls.
    private volatile String sessionId;

    public LiveApi(Context ctx, HubApiService api) {
        this.api = api;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_VIEWER, null);
        // A missing or malformed stored value is replaced. Eight random bytes are each written as
        // two hex digits, so a byte of 10 gives "0a" and the id is always 16 characters long.
        if (id == null || !id.matches("[0-9a-f]{16}")) {
            StringBuilder sb = new StringBuilder(16);
            SecureRandom rnd = new SecureRandom();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
            id = sb.toString();
            // apply() writes asynchronously. The new id is used in memory straight away through
            // viewerId.
            prefs.edit().putString(PREF_VIEWER, id).apply();
        }
        viewerId = id;
    }

    /**
     * shutdownNow interrupts the running request. Any later call is rejected by the executor, and
     * submit turns that into onError(0, "").
     */
    public void shutdown() { executor.shutdownNow(); }

    // ── URLs ─────────────────────────────────────────────────────────

    /**
     * Normalise a site-root-relative or absolute URL from the API. An absent value, an
     * empty one or the literal string "null" all collapse to null here.
     */
    public static String url(String raw) {
        // The literal text "null" is treated the same as a missing value.
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return null;
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        // Relative paths get a slash added if needed, so "img/a.jpg" and "/img/a.jpg" both become
        // HOST + "/img/a.jpg".
        return HOST + (raw.startsWith("/") ? raw : "/" + raw);
    }

    /** Web page for a trip. */
    public static String tripPageUrl(String token) {
        // Uri.encode escapes the token, so slashes or spaces in it cannot change the path.
        return HOST + "/live/" + Uri.encode(token);
    }

    // ── Directory ────────────────────────────────────────────────────

    public void directory(String continent, String country, Callback<Directory> cb) {
        // Without a session id, one is fetched before the request is queued. A failed renewal is
        // reported with code 0.
        if (sessionId == null) {
            renewSession(() -> fetchDirectory(continent, country, false, cb),
                    msg -> cb.onError(0, msg));
        } else {
            fetchDirectory(continent, country, false, cb);
        }
    }

    /** Get a session id from the planner session. */
    private void renewSession(Runnable then, Consumer<String> onError) {
        api.getPlannerSession(new HubApiService.JsonCallback() {
            @Override public void onJson(JSONObject json) {
                // An empty or absent session_id counts as a failure, and the error message is then
                // an empty string.
                String sid = json.optString("session_id", "");
                if (sid.isEmpty()) { onError.accept(""); return; }
                // The id is stored before then runs, because fetchDirectory reads the field when
                // it is called.
                sessionId = sid;
                then.run();
            }
            @Override public void onError(String error) { onError.accept(error); }
        });
    }

    private void fetchDirectory(String continent, String country, boolean retried, Callback<Directory> cb) {
        // The cookie value is read on the calling thread when the request is queued, not when the
        // worker thread runs it.
        String tokenForCall = sessionId;
        submit(cb, () -> {
            StringBuilder url = new StringBuilder(HOST).append("/api/trip-directory.php");
            // The separator switches after the first parameter. Both filters give
            // "?continent=X&country=Y", only a country gives "?country=Y", and empty strings count
            // as absent.
            char sep = '?';
            if (continent != null && !continent.isEmpty()) {
                url.append(sep).append("continent=").append(Uri.encode(continent));
                sep = '&';
            }
            if (country != null && !country.isEmpty()) {
                url.append(sep).append("country=").append(Uri.encode(country));
            }
            Request req = new Request.Builder()
                    .url(url.toString())
                    .header("Accept", "application/json")
                    .header("User-Agent", "DMD-HUB-Android/1.0")
                    .header("Cookie", "dmdub_session=" + tokenForCall)
                    .get().build();
            try (Response resp = http.newCall(req).execute()) {
                int code = resp.code();
                // The first 401 clears the session, renews it from the main thread and repeats the
                // call with retried set to true. A second 401 falls through to the non-200 branch,
                // so there is at most one renewal per call. A failed renewal is reported as code
                // 401.
                if (code == 401 && !retried) {
                    sessionId = null;
                    main.post(() -> renewSession(
                            () -> fetchDirectory(continent, country, true, cb),
                            msg -> cb.onError(401, msg)));
                    // Returning here leaves the body unread. try-with-resources still closes the
                    // response.
                    return;
                }
                // The body is read before the status check so that it is consumed on both paths.
                String body = readBody(resp);
                // Non-200 statuses report only the code, with an empty message.
                if (code != 200) { main.post(() -> cb.onError(code, "")); return; }
                Directory dir = Directory.parse(new JSONObject(body));
                main.post(() -> cb.onSuccess(dir));
            } catch (Exception e) {
                Log.w(TAG, "directory failed: " + e.getClass().getSimpleName());
                main.post(() -> cb.onError(0, e.getMessage()));
            }
        });
    }

    // ── Trip ─────────────────────────────────────────────────────────

    /**
     * Snapshot of a trip. since is clamped to at least 0 and sent along with the
     * viewer id.
     */
    public void trip(String token, int since, Callback<Trip> cb) {
        // No session cookie is sent here. A since of -5 is sent as since=0, and the viewer id is
        // appended unencoded because it is only hex.
        submit(cb, () -> {
            StringBuilder url = new StringBuilder(HOST).append("/api/trip-live.php")
                    .append("?t=").append(Uri.encode(token))
                    .append("&since=").append(Math.max(0, since))
                    .append("&v=").append(viewerId);
            Request req = new Request.Builder()
                    .url(url.toString())
                    .header("Accept", "application/json")
                    .header("User-Agent", "DMD-HUB-Android/1.0")
                    .get().build();
            try (Response resp = http.newCall(req).execute()) {
                int code = resp.code();
                String body = readBody(resp);
                if (code != 200) { main.post(() -> cb.onError(code, "")); return; }
                Trip trip = Trip.parse(new JSONObject(body));
                main.post(() -> cb.onSuccess(trip));
            } catch (Exception e) {
                Log.w(TAG, "trip failed: " + e.getClass().getSimpleName());
                main.post(() -> cb.onError(0, e.getMessage()));
            }
        });
    }

    /**
     * Route line of a trip, requested with the given route rev. The API sends points
     * as [lon, lat]; the list holds them as {lat, lon}.
     */
    public void routeLine(String token, String revToSkip, Callback<List<double[]>> cb) {
        submit(cb, () -> {
            StringBuilder url = new StringBuilder(HOST).append("/api/trip-live.php")
                    .append("?t=").append(Uri.encode(token))
                    .append("&part=route")
                    .append("&rev=").append(Uri.encode(revToSkip == null ? "" : revToSkip));
            Request req = new Request.Builder()
                    .url(url.toString())
                    .header("Accept", "application/json")
                    .header("User-Agent", "DMD-HUB-Android/1.0")
                    .get().build();
            try (Response resp = http.newCall(req).execute()) {
                int code = resp.code();
                String body = readBody(resp);
                if (code != 200) { main.post(() -> cb.onError(code, "")); return; }
                JSONObject json = new JSONObject(body);
                // A reply without a line array gives an empty list and is still a success.
                JSONArray line = json.optJSONArray("line");
                List<double[]> out = new ArrayList<>();
                if (line != null) {
                    for (int i = 0; i < line.length(); i++) {
                        JSONArray p = line.optJSONArray(i); // [lon, lat]
                        // Points with fewer than two numbers are skipped. A missing coordinate
                        // inside a point becomes 0.
                        if (p == null || p.length() < 2) continue;
                        // The order is swapped: [13.4, 52.5] becomes {52.5, 13.4}.
                        out.add(new double[]{p.optDouble(1, 0), p.optDouble(0, 0)}); // {lat, lon}
                    }
                }
                main.post(() -> cb.onSuccess(out));
            } catch (Exception e) {
                Log.w(TAG, "route failed: " + e.getClass().getSimpleName());
                main.post(() -> cb.onError(0, e.getMessage()));
            }
        });
    }

    /**
     * All three request methods queue their work through here. Once the executor has been shut
     * down, the rejection is turned into an error callback on the main thread rather than thrown
     * to the caller.
     */
    private void submit(Callback<?> cb, Runnable work) {
        try {
            executor.execute(work);
        } catch (RejectedExecutionException e) {
            main.post(() -> cb.onError(0, ""));
        }
    }

    private static String readBody(Response resp) throws IOException {
        ResponseBody b = resp.body();
        // string() reads the whole body into memory. A response without a body yields "".
        return b != null ? b.string() : "";
    }

    /**
     * Returns null for a missing key, JSON null, an empty string or the text "null". Every model
     * uses it for optional strings.
     */
    private static String str(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return null;
        String s = o.optString(k, "");
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

    // ── Models ───────────────────────────────────────────────────────

    public static final class Directory {
        /**
         * Cards of trips currently live, then recently finished ones. Both hold only cards that
         * have a token.
         */
        public final List<Card> live = new ArrayList<>();
        public final List<Card> recent = new ArrayList<>();
        public int liveTotal;
        public long serverNow;
        public final List<String> continents = new ArrayList<>();
        /**
         * Maps each continent key from the facets to its country names, kept in the order that
         * keys() yields them.
         */
        public final Map<String, List<String>> countries = new LinkedHashMap<>();

        static Directory parse(JSONObject j) {
            Directory d = new Directory();
            // The device clock is used when the server omits its own time.
            d.serverNow = j.optLong("server_now", System.currentTimeMillis());
            cards(j.optJSONArray("live"), d.live);
            cards(j.optJSONArray("recent"), d.recent);
            // Defaults to the number of live cards actually parsed, which may be fewer than the
            // server sent.
            d.liveTotal = j.optInt("live_total", d.live.size());
            JSONObject facets = j.optJSONObject("facets");
            if (facets != null) {
                JSONArray conts = facets.optJSONArray("continents");
                if (conts != null) for (int i = 0; i < conts.length(); i++) {
                    String c = conts.optString(i, "");
                    // Empty names and the placeholder "?" are left out of the continent list. The
                    // country lists below only drop empty names.
                    if (!c.isEmpty() && !"?".equals(c)) d.continents.add(c);
                }
                JSONObject ctry = facets.optJSONObject("countries");
                if (ctry != null) for (Iterator<String> it = ctry.keys(); it.hasNext(); ) {
                    String cont = it.next();
                    // A key whose value is not an array still gets an entry, holding an empty
                    // list.
                    JSONArray arr = ctry.optJSONArray(cont);
                    List<String> list = new ArrayList<>();
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        String c = arr.optString(i, "");
                        if (!c.isEmpty()) list.add(c);
                    }
                    d.countries.put(cont, list);
                }
            }
            return d;
        }

        /**
         * Skips entries that are not objects, cards whose parsing throws, and cards without a
         * token. One bad card therefore never fails the whole directory.
         */
        private static void cards(JSONArray arr, List<Card> out) {
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                try {
                    Card c = Card.parse(o);
                    if (c.token != null) out.add(c);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * One trip entry of the directory listing. Its distanceM of -1 means the distance is unknown.
     */
    public static final class Card {
        public String token, title, state, continent, country, cover;
        public long startedAt, endedAt, lastPointAt;
        public double distanceM = -1, lat, lon;
        public int delayMin, viewers;
        public boolean stale, hasPosition;
        public Rider rider;

        public boolean isPaused() { return "paused".equals(state); }

        static Card parse(JSONObject o) {
            Card c = new Card();
            c.token = str(o, "token"); c.title = str(o, "title"); c.state = str(o, "state");
            c.startedAt = o.optLong("started_at", 0);
            c.endedAt = o.optLong("ended_at", 0);
            // A JSON null distance stays at -1, not 0, so an unknown distance is not shown as zero
            // metres.
            c.distanceM = o.isNull("distance_m") ? -1 : o.optDouble("distance_m", -1);
            c.delayMin = o.optInt("delay_min", 0);
            c.stale = o.optBoolean("stale", false);
            c.lastPointAt = o.isNull("last_point_at") ? 0 : o.optLong("last_point_at", 0);
            JSONObject pos = o.optJSONObject("position");
            if (pos != null) {
                c.lat = pos.optDouble("lat", 0); c.lon = pos.optDouble("lon", 0);
                // A position of exactly 0,0 counts as no position.
                c.hasPosition = c.lat != 0 || c.lon != 0;
            }
            c.continent = str(o, "continent"); c.country = str(o, "country");
            c.cover = url(str(o, "cover")); c.viewers = o.optInt("viewers", 0);
            c.rider = Rider.parse(o.optJSONObject("rider"));
            return c;
        }
    }

    /**
     * Full snapshot of one trip as returned by trip(). rider is never null after parse, while
     * route, progress and stats may be.
     */
    public static final class Trip {
        public String title, description, state;
        public boolean showStats, showSpeed;
        /**
         * trailHours is -1 when the server omits it. nextSince is next_since from the reply, or 0.
         */
        public int delayMin, trailHours, viewers, nextSince;
        public boolean kept, revealed, hasPosition;
        public long startedAt, endedAt, positionT, serverNow, effectiveAt, lastUpdateAt;
        public double lat, lon;
        public Rider rider;
        public Route route;
        public Progress progress;
        public Stats stats;
        /** [t, lat, lon, alt, hr, cad]; the last two are NaN when the sample lacks them. */
        public final List<double[]> trail = new ArrayList<>();
        /** Route line points as {lat, lon}; not filled in by parse. */
        public List<double[]> routeLine;
        /** Trail colouring result; not filled in by parse. */
        public TrailColour.Result trailColours;
        public final List<Item> items = new ArrayList<>();
        public final List<Item> photos = new ArrayList<>();
        public final List<Item> videos = new ArrayList<>();

        /**
         * A paused trip still counts as live.
         */
        public boolean isLive() { return "live".equals(state) || "paused".equals(state); }
        /** Ended trip that the server marks as kept. */
        public boolean isJournal() { return "ended".equals(state) && kept; }

        static Trip parse(JSONObject j) {
            Trip t = new Trip();
            t.serverNow = j.optLong("server_now", System.currentTimeMillis());
            // When effective_at is absent, it falls back to serverNow, which may itself come from
            // the device clock.
            t.effectiveAt = j.optLong("effective_at", t.serverNow);
            JSONObject tr = j.optJSONObject("trip");
            if (tr != null) {
                t.title = str(tr, "title"); t.description = str(tr, "description");
                t.rider = Rider.parse(tr.optJSONObject("rider"));
                t.state = str(tr, "state");
                t.kept = tr.optBoolean("kept", false);
                t.revealed = tr.optBoolean("revealed", false);
                t.startedAt = tr.optLong("started_at", 0);
                t.endedAt = tr.isNull("ended_at") ? 0 : tr.optLong("ended_at", 0);
                t.delayMin = tr.optInt("delay_min", 0);
                t.trailHours = tr.optInt("trail_hours", -1);
                t.showStats = tr.optBoolean("show_stats", false);
                t.showSpeed = tr.optBoolean("show_speed", false);
                t.lastUpdateAt = tr.isNull("last_update_at") ? 0 : tr.optLong("last_update_at", 0);
            }
            // Guarantees a Rider even when trip or rider is missing, so callers can read its
            // fields without a null check.
            if (t.rider == null) t.rider = new Rider();
            JSONObject pos = j.optJSONObject("position");
            if (pos != null) {
                t.lat = pos.optDouble("lat", 0); t.lon = pos.optDouble("lon", 0);
                t.positionT = pos.optLong("t", 0);
                t.hasPosition = t.lat != 0 || t.lon != 0;
            }
            JSONArray trail = j.optJSONArray("trail");
            if (trail != null) for (int i = 0; i < trail.length(); i++) {
                JSONArray p = trail.optJSONArray(i);
                // A trail sample needs at least [t, lat, lon], and a 0,0 sample is dropped as
                // having no fix.
                if (p == null || p.length() < 3) continue;
                double la = p.optDouble(1, 0), lo = p.optDouble(2, 0);
                if (la == 0 && lo == 0) continue;
                // [120, 52.5, 13.4] becomes {120, 52.5, 13.4, 0, NaN, NaN}. A missing altitude is
                // 0, while missing heart rate and cadence are NaN.
                t.trail.add(new double[]{p.optDouble(0, 0), la, lo,
                        p.length() > 3 ? p.optDouble(3, 0) : 0,
                        p.optDouble(4, Double.NaN), p.optDouble(5, Double.NaN)});
            }
            items(j.optJSONArray("items"), t.items);
            items(j.optJSONArray("photos"), t.photos);
            items(j.optJSONArray("videos"), t.videos);
            t.stats = Stats.parse(j.optJSONObject("stats"));
            t.viewers = j.optInt("viewers", 0);
            t.nextSince = j.optInt("next_since", 0);
            JSONObject route = j.optJSONObject("route");
            t.route = Route.parse(route);
            // Progress is only read when a route with a rev was parsed, so progress is always null
            // when route is null.
            t.progress = t.route != null ? Progress.parse(j.optJSONObject("progress")) : null;
            return t;
        }

        /**
         * Unlike the directory cards, items are not wrapped in try/catch. Non-object entries are
         * skipped, and an item without an id is still added.
         */
        private static void items(JSONArray arr, List<Item> out) {
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(Item.parse(o));
            }
        }
    }

    /**
     * Route metadata of a trip. A route without a rev is treated as no route at all.
     */
    public static final class Route {
        public String rev, name;
        public double lenM;

        static Route parse(JSONObject o) {
            if (o == null) return null;
            Route r = new Route();
            r.rev = str(o, "rev");
            if (r.rev == null) return null;
            r.name = str(o, "name");
            r.lenM = o.optDouble("len_m", 0);
            return r;
        }
    }

    /**
     * Distance along the planned route: done and remaining metres, plus whether the rider has
     * started and is on the route. Missing numbers are 0.
     */
    public static final class Progress {
        public double doneM, remainingM;
        public boolean started, onRoute;

        static Progress parse(JSONObject o) {
            if (o == null) return null;
            Progress p = new Progress();
            p.started = o.optBoolean("started", false);
            p.onRoute = o.optBoolean("on_route", false);
            p.doneM = o.optDouble("done_m", 0);
            p.remainingM = o.optDouble("remaining_m", 0);
            return p;
        }
    }

    /**
     * -1 marks an unknown value. curAltM uses NaN instead, since -1 m is a possible altitude.
     */
    public static final class Stats {
        public double distanceM = -1, elevGainM = -1, avgKmh = -1, maxKmh = -1, curAltM = Double.NaN, curKmh = -1;
        public long totalMs = -1, movingMs = -1;

        static Stats parse(JSONObject o) {
            if (o == null) return null;
            Stats s = new Stats();
            s.distanceM = o.optDouble("distance_m", -1);
            s.totalMs = o.optLong("total_ms", -1);
            s.movingMs = o.optLong("moving_ms", -1);
            s.elevGainM = o.optDouble("elev_gain_m", -1);
            // Absent and JSON-null speeds both map to -1.
            s.avgKmh = o.has("avg_kmh") && !o.isNull("avg_kmh") ? o.optDouble("avg_kmh", -1) : -1;
            s.maxKmh = o.has("max_kmh") && !o.isNull("max_kmh") ? o.optDouble("max_kmh", -1) : -1;
            s.curAltM = o.has("cur_alt_m") && !o.isNull("cur_alt_m") ? o.optDouble("cur_alt_m", Double.NaN) : Double.NaN;
            s.curKmh = o.has("cur_kmh") && !o.isNull("cur_kmh") ? o.optDouble("cur_kmh", -1) : -1;
            return s;
        }
    }

    /**
     * One entry of the items, photos or videos lists. It can carry text, a place, a location,
     * media links and a video id.
     */
    public static final class Item {
        public String id, type, text, place, locName, locCategory, mediaUrl, thumbUrl, videoId;
        public long t;
        public double lat, lon;
        public int seq;

        /**
         * As elsewhere, a position of 0,0 counts as none.
         */
        public boolean hasPosition() { return lat != 0 || lon != 0; }
        public String youtubeUrl() {
            // Built only from a videoId that passed the 11-character check in parse, otherwise
            // null.
            return videoId != null ? "https://www.youtube.com/watch?v=" + videoId : null;
        }
        public String youtubeThumb() {
            return videoId != null ? "https://img.youtube.com/vi/" + videoId + "/hqdefault.jpg" : null;
        }

        static Item parse(JSONObject o) {
            Item i = new Item();
            i.id = str(o, "id"); i.type = str(o, "type");
            i.t = o.optLong("t", 0);
            i.lat = o.optDouble("lat", 0); i.lon = o.optDouble("lon", 0);
            i.text = str(o, "text"); i.place = str(o, "place");
            JSONObject loc = o.optJSONObject("loc");
            if (loc != null) { i.locName = str(loc, "name"); i.locCategory = str(loc, "category"); }
            JSONObject media = o.optJSONObject("media");
            if (media != null) {
                i.mediaUrl = url(str(media, "url"));
                i.thumbUrl = url(str(media, "thumb_url"));
            }
            JSONObject video = o.optJSONObject("video");
            if (video != null) {
                String vid = str(video, "id");
                // Only ids of exactly 11 letters, digits, '_' or '-' are kept. Anything else
                // leaves videoId null, so both YouTube helpers return null.
                if (vid != null && vid.matches("[A-Za-z0-9_-]{11}")) i.videoId = vid;
            }
            i.seq = o.optInt("seq", 0);
            return i;
        }
    }

    /**
     * Trip owner as shown in cards and trips. avatar and profileUrl are made absolute by url().
     */
    public static final class Rider {
        public String name, avatar, profileUrl;

        static Rider parse(JSONObject o) {
            Rider r = new Rider();
            // A null object gives an empty Rider rather than null, which callers such as
            // Trip.parse rely on.
            if (o == null) return r;
            r.name = str(o, "name");
            r.avatar = url(str(o, "avatar"));
            r.profileUrl = url(str(o, "profile_url"));
            return r;
        }

        /** User id from a profile_url containing "/users/view/<24 hex>", or null. */
        public String userId() {
            if (profileUrl == null) return null;
            // find() matches anywhere in the URL, so a query string or a trailing slash after the
            // id still works. The pattern is compiled again on every call.
            Matcher m = Pattern
                    .compile("/users/view/([0-9a-fA-F]{24})/?")
                    .matcher(profileUrl);
            return m.find() ? m.group(1) : null;
        }
    }
}
