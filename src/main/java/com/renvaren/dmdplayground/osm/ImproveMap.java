package com.renvaren.dmdplayground.osm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The "Improve The Map" feature's facade - the one object the screens talk to. It owns the
 * background thread and posts results back on the main thread, so callers never handle threads or
 * the database, they just pass a listener. It also holds the feature's settings.
 */
public final class ImproveMap {

    private static final String PREFS = "improve_map";
    //    How the map's suggested fixes are announced.
    public static final String NOTIFY_VOICE = "voice";
    public static final String NOTIFY_POPUP = "popup";
    public static final String NOTIFY_OFF = "off";
    private static final String KEY_MODE_ON = "mode_on";

    private static final String KEY_SERVER = "server";

    private static final String KEY_FAMILY = "vehicle_family";
    //    The recorder's own prefs, read here for the last vehicle ridden.
    private static final String RECORDER_PREFS = "gpx_recorder_answers";
    /**
     * Where the suggestions switch is read from: a small JSON carrying the {@code enabled} switch and
     * a {@code paused} list. Read at most once per {@link #SUGGESTIONS_SWITCH_MS}.
     */
    static final String SUGGESTIONS_SWITCH_URL = "https://app.switchhost.example/improve-map/suggestions.json";
    private static final String KEY_SUGGEST_LIVE = "suggest_live";
    private static final String KEY_SUGGEST_PAUSED = "suggest_paused";
    private static final String KEY_SUGGEST_CHECKED = "suggest_checked_ms";
    /**
     * 6 × 60 × 60,000 = 21,600,000 ms, which is 6 hours.
     */
    static final long SUGGESTIONS_SWITCH_MS = 6 * 60 * 60_000L;
    static final String TEST_TRACK_NAME = "DMD2 test track";
    private static final String KEY_TRACE_CONSENT = "trace_consent";
    private static final String KEY_SUGGEST_NOTIFY = "suggest_notify";
    /**
     * How long after sending a fix its discussion is still checked for replies.
     */
    static final long REPLY_WINDOW_MS = 60L * 24 * 3600 * 1000;
    /**
     * The least time between two reply checks of the same fix.
     */
    static final long REPLY_RECHECK_MS = 60 * 60_000L;
    /**
     * The most fixes checked for replies in one run.
     */
    static final int REPLY_CHECKS_MAX = 20;
    private static final String RECORDER_LAST_VEHICLE = "last_vehicle_ridden";
    public static final String FAMILY_MOTORCYCLE = "motorcycle";
    public static final String FAMILY_FOUR_WHEELS = "four_wheels";
    private static final String KEY_SUGGEST_FORCE = "suggest_force";
    private static final String TAG = "ImproveMap";
    private static volatile ImproveMap instance;
    private final Context app;
    private final SharedPreferences prefs;
    private final OsmAccount account;
    /**
     * One thread runs every store task in the order it was queued. The recording code relies on
     * this: a row's insert always runs before the segment writes, deletes or count reads queued
     * after it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "improve-map");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A separate thread, so a slow switch download never holds up the store tasks queued on the
     * worker.
     */
    private final ExecutorService switchReader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ImproveMapSwitch");
        t.setDaemon(true);
        return t;
    });
    private final List<RecordingListener> recordingListeners = new CopyOnWriteArrayList<>();
    private final List<MissingTrack.Point> recordingBuffer = new ArrayList<>();
    private final List<CountsListener> countsListeners = new CopyOnWriteArrayList<>();
    private volatile boolean recording;
    private volatile double recordingM;
    private long recordingId = -1;
    private int recordingSeq;
    private double recordingHeardM;
    private long recordingStartMs;
    private MissingTrack.Point recordingLast;

    private ImproveMap(Context app) {
        this.app = app;
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.account = new OsmAccount(app);
        // Queued first on the single worker thread, so leftover recordings are finished before any
        // start, stop or discard task runs. Otherwise lastRecording() could pick up a row from an
        // earlier run.
        worker.execute(this::finishLeftoverRecordings);
    }

    /**
     * The process-wide instance.
     */
    public static ImproveMap get(Context context) {
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second read inside the lock stops two threads from each building an instance.
        ImproveMap i = instance;
        if (i == null) {
            synchronized (ImproveMap.class) {
                i = instance;
                if (i == null) {
                    // The application context is kept, so a screen's context is never held by this
                    // process-wide object.
                    i = new ImproveMap(context.getApplicationContext());
                    instance = i;
                }
            }
        }
        return i;
    }

    /**
     * The account.
     */
    public OsmAccount account() {
        return account;
    }

    /**
     * Whether Improve The Map mode is on.
     */
    public boolean isModeOn() {
        return prefs.getBoolean(KEY_MODE_ON, false);
    }

    /**
     * Turns the mode on or off. Turning it off clears the stored trail.
     */
    public void setModeOn(boolean on) {
        prefs.edit().putBoolean(KEY_MODE_ON, on).apply();
        if (!on) worker.execute(() -> store().clearTrail());
    }

    /**
     * Which OSM server to upload to. {@link OsmServer#LIVE} by default.
     */
    public OsmServer getServer() {
        return OsmServer.fromName(prefs.getString(KEY_SERVER, OsmServer.LIVE.name()));
    }

    /**
     * Changes the server (a no-op for {@link OsmServer#DEV}).
     */
    public void setServer(OsmServer server) {
        // DEV is never written to the prefs, so getServer() never returns it from a saved choice.
        if (server == OsmServer.DEV) return;
        prefs.edit().putString(KEY_SERVER, server.name()).apply();
    }

    /**
     * Whether sign-in can start: the active server is configured.
     */
    public boolean canSignIn() {
        return getServer().isConfigured();
    }

    /**
     * The answer to OSM's traces question, or {@code null} when it has never been asked.
     */
    public Boolean getTraceConsent() {
        // contains() tells "never asked" (null) apart from a saved false.
        if (!prefs.contains(KEY_TRACE_CONSENT)) return null;
        return prefs.getBoolean(KEY_TRACE_CONSENT, false);
    }

    /**
     * Records the answer to the traces question.
     */
    public void setTraceConsent(boolean publicHosted) {
        prefs.edit().putBoolean(KEY_TRACE_CONSENT, publicHosted).apply();
    }

    /**
     * Whether the traces question still needs asking: it has no saved answer AND a pending fix is a
     * missing track, so there is a trace to attach it to.
     */
    public void needsTraceConsent(com.renvaren.dmdplayground.osm.ImproveMap.Callback<Boolean> callback) {
        if (getTraceConsent() != null) {
            post(callback, false, null);
            return;
        }
        worker.execute(() -> {
            boolean need = false;
            for (ImproveFix fix : store().pending()) {
                if (fix.isMissingTrack()) {
                    need = true;
                    break;
                }
            }
            post(callback, need, null);
        });
    }

    /**
     * The vehicle family; when none is saved, it is taken from the recorder's last vehicle.
     */
    public String getVehicleFamily() {
        String saved = prefs.getString(KEY_FAMILY, null);
        // Only the two known family values are trusted. Anything else, including null, falls
        // through to the recorder's last vehicle.
        if (FAMILY_MOTORCYCLE.equals(saved) || FAMILY_FOUR_WHEELS.equals(saved)) return saved;
        return isFourWheels(lastVehicleRidden()) ? FAMILY_FOUR_WHEELS : FAMILY_MOTORCYCLE;
    }

    /**
     * Saves the vehicle family.
     */
    public void setVehicleFamily(String family) {
        prefs.edit().putString(KEY_FAMILY, family).apply();
    }

    /**
     * How the map's suggestions are announced. "voice" by default.
     */
    public String getSuggestNotify() {
        String v = prefs.getString(KEY_SUGGEST_NOTIFY, NOTIFY_VOICE);
        // An unknown or missing stored mode reads as voice.
        if (NOTIFY_POPUP.equals(v) || NOTIFY_OFF.equals(v)) return v;
        return NOTIFY_VOICE;
    }

    /**
     * Saves how the map's suggestions are announced.
     */
    public void setSuggestNotify(String mode) {
        prefs.edit().putString(KEY_SUGGEST_NOTIFY, mode).apply();
    }

    /**
     * Whether the served suggestions switch was last read as on. Off by default.
     */
    public boolean suggestionsLive() {
        return prefs.getBoolean(KEY_SUGGEST_LIVE, false);
    }

    /**
     * Saves the manual suggestions override.
     */
    public void setSuggestionsForced(boolean forced) {
        prefs.edit().putBoolean(KEY_SUGGEST_FORCE, forced).apply();
    }

    /**
     * Whether suggestions are paused at a position, per the paused list served with the switch.
     */
    public boolean suggestionsPausedAt(double lat, double lon) {
        return com.renvaren.dmdplayground.osm.SuggestionSwitch.pausedAt(prefs.getString(KEY_SUGGEST_PAUSED, null),
                lat, lon);
    }

    /**
     * Re-reads the switch when it may have changed, and hands the result to {@code callback}. At most
     * one read per {@link #SUGGESTIONS_SWITCH_MS}, off a dedicated thread.
     */
    public void checkSuggestionsSwitch(Callback<Boolean> callback) {
        switchReader.execute(() -> {
            long now = System.currentTimeMillis();
            // The check time starts at 0, so the first call always reads. A failed read leaves the
            // time unchanged, so the next call tries again.
            if (now - prefs.getLong(KEY_SUGGEST_CHECKED, 0L) >= SUGGESTIONS_SWITCH_MS) {
                try (Response response = HubHttpClient.getInstance().newCall(new Request.Builder()
                        .url(SUGGESTIONS_SWITCH_URL)
                        .header("User-Agent", OsmServer.userAgent())
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .get().build()).execute()) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        com.renvaren.dmdplayground.osm.SuggestionSwitch parsed = com.renvaren.dmdplayground.osm.SuggestionSwitch.parse(body.string());
                        // The switch, its paused list and the check time are saved in one edit.
                        prefs.edit().putBoolean(KEY_SUGGEST_LIVE, parsed.enabled).putString(KEY_SUGGEST_PAUSED, parsed.pausedJson).putLong(KEY_SUGGEST_CHECKED, now).apply();
                    } else if (response.code() == 404) {// A missing switch file turns suggestions off.
                        // A 404 is also stamped as checked, so the missing file is not asked for
                        // again for 6 hours. Other failed codes save nothing.
                        prefs.edit().putBoolean(KEY_SUGGEST_LIVE, false).putLong(KEY_SUGGEST_CHECKED, now).apply();
                    }
                } catch (Exception e4) {
                    Log.w("ImproveMap", "Suggestions switch not read: " + e4.getMessage());
                }
            }
            // The callback always runs, with the stored value when nothing was read.
            post(callback, suggestionsLive(), null);
        });
    }

    /**
     * The vehicle GPX Recorder last saved, read from its prefs.
     */
    public String lastVehicleRidden() {
        return app.getSharedPreferences(RECORDER_PREFS, Context.MODE_PRIVATE).getString(RECORDER_LAST_VEHICLE, "");
    }

    /**
     * Whether a vehicle is a four-wheeler. An unknown or empty vehicle is not.
     */
    public static boolean isFourWheels(String vehicle) {
        if (vehicle == null) return false;
        // Any vehicle starting with "4x4" counts, so all its variants are four-wheelers. Null and
        // "" are not.
        return "ATV".equals(vehicle) || "SSV".equals(vehicle) || vehicle.startsWith("4x4");
    }

    /**
     * The word for the vehicle family actually in use.
     */
    public String vehicleWord() {
        if (!FAMILY_FOUR_WHEELS.equals(getVehicleFamily())) return "motorcycle";
        String vehicle = lastVehicleRidden();
        if ("ATV".equals(vehicle)) return "ATV";
        if ("SSV".equals(vehicle)) return "side-by-side";
        // Only the "4x4 Van" and "4x4 Big" variants are worded as a van; every other four-wheeler
        // falls to "4x4".
        if (vehicle.startsWith("4x4 Van") || vehicle.startsWith("4x4 Big")) return "4x4 van";
        return "4x4";
    }

    /**
     * Prepares a sign-in and returns the provider URL to open.
     */
    public String prepareSignIn() {
        OsmServer server = getServer();
        SecureRandom rng = new SecureRandom();
        OsmOAuth.Pkce pkce = OsmOAuth.newPkce(rng);
        String state = OsmOAuth.newState(rng);
        // The verifier and state are stored before the URL leaves here, so finishSignIn can check
        // the redirect's state and finish the exchange.
        account.savePending(server, pkce.verifier, state);
        return OsmOAuth.authorizeUrl(server, server.clientId, OsmServer.redirectUri(), "read_prefs write_api write_notes write_gpx", state, pkce.challenge);
    }

    /**
     * Opens the provider's sign-in page in the system browser.
     */
    public boolean openSignInInBrowser(Context context, String url) {
        return openInBrowser(context, url);
    }

    /**
     * Opens a URL in the system browser; {@code false} when that failed.
     */
    public boolean openInBrowser(Context context, String url) {
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets this start from a non-Activity context.
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(browser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.w("ImproveMap", "Could not open the browser: " + e.getMessage());
            return false;
        }
    }

    /**
     * The web page of a fix's note or changeset, on the server recorded on the fix.
     */
    public static String osmPage(ImproveFix fix) {
        OsmServer server = OsmServer.fromName(fix.server);
        // A note id takes precedence. Only a fix without one links to its changeset.
        if (fix.noteId > 0) return server.webBase + "/note/" + fix.noteId;
        return server.webBase + "/changeset/" + fix.changesetId;
    }

    /**
     * Whether a URI is our OAuth redirect rather than any other deep link.
     */
    public static boolean isRedirect(Uri uri) {
        return uri != null && "com.renvaren.dmd2launcher".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/osm-oauth");
    }

    /**
     * Same check for a raw URL string.
     */
    public static boolean isRedirect(String url) {
        return url != null && url.startsWith(OsmServer.redirectUri());
    }

    /**
     * Completes sign-in once the provider has redirected. Hands back the display name, or an error word.
     */
    public void finishSignIn(android.net.Uri uri, com.renvaren.dmdplayground.osm.ImproveMap.Callback<String> callback) {
        // The query parameters are read on the calling thread; the network exchange runs on the
        // worker.
        String error = uri.getQueryParameter("error");
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        worker.execute(() -> {
            String pendingState = account.getPendingState();
            String verifier = account.getPendingVerifier();
            OsmServer pendingServer = account.getPendingServer();
            // A provider error is handled before the state check and clears the pending sign-in.
            // The provider's "access_denied" is reported as "denied".
            if (error != null) {
                account.clearPending();
                post(callback, null, "access_denied".equals(error) ? "denied" : error);
                return;
            }
            // An empty pending state means no sign-in was prepared here. A state mismatch is
            // rejected without clearing the pending values.
            if (code == null || state == null || pendingState.isEmpty()||!state.equals(pendingState)) {
                post(callback, null, "state");
                return;
            }
            try {
                OsmApi.TokenReply reply = OsmApi.exchangeCode(pendingServer, pendingServer.clientId, OsmServer.redirectUri(), code, verifier);
                OsmApi.UserDetails user = new OsmApi(pendingServer, reply.token).userDetails();
                // If the token cannot be stored, the sign-in is reported as failed even though the
                // exchange succeeded.
                if (!account.save(pendingServer, reply.token, reply.scope, user)) {
                    post(callback, null, "storage");
                    return;
                }
                post(callback, user.displayName, null);
            } catch (OsmApi.OsmApiException e) {
                account.clearPending();
                // When the server gives no message, the HTTP status is returned as text, for
                // example "401".
                post(callback, null, e.osmMessage.isEmpty() ? String.valueOf(e.httpCode) : e.osmMessage);
            } catch (Exception e) {
                post(callback, null, "network");
            }

        });
    }

    /**
     * Signs out: revokes the token where possible, forgets the account here and clears the sign-in
     * page's cookies.
     */
    public void signOut(Runnable onDone) {
        worker.execute(() -> {
            String token = account.getToken();
            OsmServer server = account.getServer();
            // Revoking needs both a token and a client id. A failed revoke is only logged, and the
            // account is cleared regardless.
            if (!token.isEmpty() && server.hasClientId()) {
                try {
                    OsmApi.revoke(server, server.clientId, token);
                } catch (Exception e) {
                    Log.w("ImproveMap", "OSM token revoke failed (forgotten here anyway): " + e.getMessage());
                }
            }
            account.clear();
            // Cookie clearing and onDone run on the main thread after the account is cleared, so
            // onDone sees the signed-out state.
            main.post(() -> {
                forgetWebSignIn();
                if (onDone != null) onDone.run();
            });
        });
    }

    /**
     * Expires the OSM sign-in pages' cookies in the WebView.
     */
    private static void forgetWebSignIn() {
        try {
            CookieManager cookies = CookieManager.getInstance();
            for (OsmServer server : OsmServer.values()) {
                String jar = cookies.getCookie(server.webBase);
                if (jar == null || jar.isEmpty()) continue;
                String domain = Uri.parse(server.webBase).getHost();
                for (String pair : jar.split(";")) {
                    // Only the cookie name is needed. The limit of 2 keeps a value containing '='
                    // from splitting the name.
                    String name = pair.split("=", 2)[0].trim();
                    if (name.isEmpty()) continue;
                    // Each cookie is expired twice: once as a host-only cookie and once with the
                    // host's Domain attribute. A cookie is only replaced by one with the same
                    // domain form and path, so both forms are covered for path "/".
                    cookies.setCookie(server.webBase, name + "=; Max-Age=0; Path=/");
                    if (domain != null) {
                        cookies.setCookie(server.webBase, name + "=; Max-Age=0; Path=/; Domain=" + domain);
                    }

                }

            }
            // Writes the expired cookies to storage now rather than later.
            cookies.flush();
        } catch (Exception e) {
            Log.w("ImproveMap", "OSM sign-in page cookies not cleared: " + e.getMessage());
        }
    }

    // ---------- the queue of fixes ----------
    /**
     * The store, for callers that need to read or change the queue directly.
     */
    public ImproveStore store() {
        return ImproveStore.get(app);
    }

    /**
     * Saves a fix off the UI thread and reports the new row id on the main thread.
     */
    public void save(ImproveFix fix, com.renvaren.dmdplayground.osm.ImproveMap.Callback<Long> callback) {
        worker.execute(() -> {
            long id = store().insert(fix);
            post(callback, id, null);
        });
        // Queued after the insert on the same worker, so the counts read includes the new fix.
        publishCounts();
    }

    /**
     * Saves a recorded missing track as a fix, with its points as the segment. Falls back to a plain
     * {@link #save} when there are fewer than two points.
     */
    public void saveMissingTrack(ImproveFix fix, List<MissingTrack.Point> points, com.renvaren.dmdplayground.osm.ImproveMap.Callback<Long> callback) {
        if (points == null || points.size() < 2) {
            save(fix, callback);
            return;
        }
        // A private copy, so the caller changing its list cannot alter the points written later on
        // the worker.
        List<MissingTrack.Point> body = new ArrayList<>(points);
        MissingTrack.Point first = body.get(0);
        MissingTrack.Point last = body.get(body.size() - 1);
        fix.key = "note";
        fix.value = "missing_track";
        fix.status = "saved";
        fix.lat = first.lat;
        fix.lon = first.lon;
        fix.lengthM = MissingTrack.lengthM(body);
        fix.endLat = last.lat;
        fix.endLon = last.lon;
        worker.execute(() -> {
            long id = store().insert(fix);
            // A fresh fix's segment starts at sequence 0.
            store().addSegmentPoints(id, 0, body);
            post(callback, id, null);
        });
        publishCounts();
    }

    /**
     * Drops a fix from the queue.
     */
    public void remove(long id) {
        worker.execute(() -> store().delete(id));
        publishCounts();
    }

    /**
     * Adds a point to a fix's trail while the mode is on.
     */
    public void addTrailPoint(long fixId, double lat, double lon) {
        if (!isModeOn()) return;
        worker.execute(() -> store().addTrailPoint(fixId, lat, lon));
    }

    /**
     * Whether a missing-track recording is running.
     */
    public boolean isRecordingMissingTrack() {
        return recording;
    }

    /**
     * Metres captured so far by the current recording.
     */
    public double recordingLengthM() {
        return recordingM;
    }

    /**
     * Registers a recording-state listener (delivered on the main thread), immediately handing it the
     * current state.
     */
    public void addRecordingListener(RecordingListener l) {
        recordingListeners.add(l);
        boolean on = recording;
        double m = recordingM;
        // The new listener gets a snapshot of the current state, posted so that it arrives on the
        // main thread.
        main.post(() -> l.onRecording(on, m));
    }

    public void removeRecordingListener(RecordingListener l) {
        recordingListeners.remove(l);
    }

    // Tells every listener the current state on the main thread, remembering the length last told.
    private void notifyRecording() {
        final boolean on = recording;
        // Stores the length last told, which the 25 m step in addMissingTrackPoint measures from.
        final double m = recordingHeardM = recordingM;
        main.post(() -> {
            for (com.renvaren.dmdplayground.osm.ImproveMap.RecordingListener l : recordingListeners) l.onRecording(on, m);
        });
    }

    /**
     * Starts a missing-track recording seeded with its first point. The row is inserted on the worker
     * and the points accumulate in memory, flushed in batches. A second start while one runs is ignored.
     */
    public synchronized void startMissingTrack(ImproveFix fix, MissingTrack.Point first, com.renvaren.dmdplayground.osm.ImproveMap.Callback<Long> callback) {
        // A start while a recording runs is dropped, and its callback is never called.
        if (recording) return;
        fix.key = "note";
        fix.value = "missing_track";
        fix.status = "recording";
        recording = true;
        recordingM = 0;
        recordingId = -1;
        recordingSeq = 0;
        recordingStartMs = first.t;
        recordingLast = first;
        recordingBuffer.clear();
        recordingBuffer.add(first);
        worker.execute(() -> {
            long id = store().insert(fix);
            // The lock is taken again because this runs on the worker. If the recording was
            // stopped or discarded before the insert finished, the id is not set. Stop and discard
            // find the row through lastRecording() instead.
            synchronized (ImproveMap.this) {
                if (recording) {
                    recordingId = id;
                    // Writes the points gathered while the insert was pending.
                    flushRecording();
                }

            }
            post(callback, id, null);
        });
        notifyRecording();
    }

    /**
     * Starts a recording from points already captured.
     */
    public void startMissingTrack(ImproveFix fix, List<MissingTrack.Point> tail, Callback<Long> callback) {
        // An empty or null tail starts nothing, and the callback is not called.
        if (tail == null || tail.isEmpty()) return;
        // The lock is held while seeding, so no other start or point can slip in between the first
        // point and the rest of the tail. The lock is reentrant, so the nested synchronized calls
        // do not block.
        synchronized (this) {
            if (recording) return;
            startMissingTrack(fix, tail.get(0), callback);
            for (int i = 1; i < tail.size(); i++) addMissingTrackPoint(tail.get(i));
        }
        notifyRecording();
    }

    /**
     * Extends the running recording with one location. Returns true at the safety cap (30 km / 3 h) so
     * the caller stops recording.
     */
    public boolean addMissingTrackPoint(MissingTrack.Point p) {
        // A quick check without the lock. It is repeated under the lock because a stop may land in
        // between.
        if (!recording) return false;
        boolean cap;
        synchronized (this) {
            // Points that MissingTrack.keep rejects add no length and are not buffered.
            if (!recording || !MissingTrack.keep(recordingLast, p)) return false;
            recordingM += OsmWayMatcher.distanceM(recordingLast.lat, recordingLast.lon, p.lat, p.lon);
            recordingLast = p;
            recordingBuffer.add(p);
            // Points are flushed in batches of 10. Until the row id is known the flush does
            // nothing, and the buffer keeps growing.
            if (recordingBuffer.size() >= 10) flushRecording();
            // Cap at 30,000 m (30 km), or at 10,800,000 ms (3 h) measured from the first point's
            // time.
            cap = recordingM >= 30000.0 || (p.t - recordingStartMs) >= 10800000L;
        }
        // Listeners hear of the length only after every further 25 m.
        if (recordingM - recordingHeardM >= 25) notifyRecording();
        return cap;
    }

    // Writes the buffered points once the recording's row id is known.
    private void flushRecording() {
        // An id of 0 or less means the insert has not finished, so there is no row to attach
        // points to yet.
        if (recordingId <= 0 || recordingBuffer.isEmpty()) return;
        final long id = recordingId;
        final int seq = recordingSeq;
        final List<MissingTrack.Point> batch = new ArrayList<>(recordingBuffer);
        // Each batch takes the next run of sequence numbers. For example, the first 10 points go
        // at 0 to 9 and the next batch starts at 10.
        recordingSeq += batch.size();
        recordingBuffer.clear();
        worker.execute(() -> store().addSegmentPoints(id, seq, batch));
    }

    /**
     * Stops the recording and finishes its row. Hands back the fix when it was saved, otherwise the
     * error "short" (too short) or "none" (nothing recording).
     */
    public void stopMissingTrack(com.renvaren.dmdplayground.osm.ImproveMap.Callback<ImproveFix> callback) {
        List<MissingTrack.Point> residue;
        int seq;
        MissingTrack.Point last;
        double m;
        synchronized (this) {
            if (!recording) {
                post(callback, null, "none");
                return;
            }
            recording = false;
            flushRecording();
            // If the row id was known, the flush above emptied the buffer. If not, every point is
            // still here, and the residue is written after the insert once the worker reaches it.
            residue = new ArrayList<>(recordingBuffer);
            seq = recordingSeq;
            last = recordingLast;
            m = recordingM;
            recordingM = 0;
            recordingLast = null;
            recordingBuffer.clear();
        }
        notifyRecording();
        worker.execute(() -> {
            // The row is found by its "recording" status, not by recordingId, because the id may
            // never have been set.
            ImproveFix fix = lastRecording();
            if (fix == null) {
                post(callback, null, "none");
                return;
            }
            if (!residue.isEmpty()) store().addSegmentPoints(fix.id, seq, residue);
            finishRecording(fix, m, last);
            // A saved fix is returned with no error. A dropped one returns null with the error
            // "short".
            post(callback, "saved".equals(fix.status) ? fix : null, "saved".equals(fix.status) ? null : "short");
            publishCounts();
        });
    }

    /**
     * Drops the running recording and its row without producing a note.
     */
    public void discardMissingTrack() {
        synchronized (this) {
            if (!recording) return;
            recording = false;
            recordingM = 0;
            recordingLast = null;
            recordingBuffer.clear();
        }
        notifyRecording();
        worker.execute(() -> {
            ImproveFix fix = lastRecording();
            // This delete runs after the pending insert on the same worker, so even a row inserted
            // after the discard is removed.
            if (fix != null) store().delete(fix.id);
        });
    }

    private ImproveFix lastRecording() {
        List<ImproveFix> open = store().recording();
        // With several open rows, the newest in the store's order is taken.
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    //    A recording of at least 50 m with an end point is saved; anything shorter is deleted.
    private void finishRecording(ImproveFix fix, double m, com.renvaren.dmdplayground.osm.MissingTrack.Point last) {
        // The cut-off is 50 m. A shorter recording, or one with no end point, has its row deleted
        // and is marked "dropped".
        if (m < 50.0 || last == null) {
            store().delete(fix.id);
            fix.status = "dropped";
            return;
        }
        fix.status = "saved";
        fix.lengthM = m;
        fix.endLat = last.lat;
        fix.endLon = last.lon;
        store().update(fix);
    }

    /**
     * Finishes any {@code recording} row a previous run left open, from its stored segment. Runs as
     * the worker's first task.
     */
    private void finishLeftoverRecordings() {
        try {
            for (ImproveFix fix : store().recording()) {
                List<MissingTrack.Point> body = store().segment(fix.id);
                // The length is rebuilt from the stored segment. Points that were only held in
                // memory when the earlier run ended are not counted.
                finishRecording(fix, MissingTrack.lengthM(body), body.isEmpty() ? null : body.get(body.size() - 1));
            }

        } catch (Exception e) {
            Log.w("ImproveMap", "Leftover missing-track recordings not finished: " + e.getMessage());
        }
    }

    // ---------- live counts ----------
    /**
     * Registers a counts listener and pushes the current counts to it.
     */
    public void addCountsListener(com.renvaren.dmdplayground.osm.ImproveMap.CountsListener l) {
        countsListeners.add(l);
        publishCounts();
    }

    public void removeCountsListener(com.renvaren.dmdplayground.osm.ImproveMap.CountsListener l) {
        countsListeners.remove(l);
    }

    // Reads the counts on the worker and hands them to every listener on the main thread.
    private void publishCounts() {
        // With no listeners, no counts are read.
        if (countsListeners.isEmpty()) return;
        worker.execute(() -> {
            final int pending = store().countPending();
            final int held = store().countHeld();
            main.post(() -> {
                for (com.renvaren.dmdplayground.osm.ImproveMap.CountsListener l : countsListeners) l.onCounts(pending, held);
            });
        });
    }

    /**
     * Reads {@code [pending, held]} counts on demand.
     */
    public void counts(com.renvaren.dmdplayground.osm.ImproveMap.Callback<int[]> callback) {
        worker.execute(() -> post(callback, new int[] { store().countPending(), store().countHeld() }, null));
    }

    /**
     * Reads recent fixes for the log.
     */
    public void list(int limit, com.renvaren.dmdplayground.osm.ImproveMap.Callback<List<ImproveFix>> callback) {
        worker.execute(() -> post(callback, store().recent(limit), null));
    }

    // ---------- review (confirm / ignore one fix) ----------
    /**
     * Marks a pending fix confirmed or drops it from the queue. All off the UI thread.
     */
    public void confirm(ImproveFix fix, boolean yes) {
        worker.execute(() -> {
            if (yes) {
                fix.confirmed = true;
                // A plain confirm clears any earlier only-ridden mark.
                fix.onlyRidden = false;
                store().update(fix);
                return;
            }
            store().delete(fix.id);
        });
        publishCounts();
    }

    /**
     * Turns a fix into a note to send, back to unconfirmed and saved.
     */
    public void sendAsNote(ImproveFix fix) {
        worker.execute(() -> {
            fix.asNote = true;
            fix.confirmed = false;
            fix.status = "saved";
            // The fix is back in the queue as an unconfirmed note, and its previous reason is
            // cleared.
            fix.reason = null;
            store().update(fix);
        });
        publishCounts();
    }

    /**
     * Confirms a fix as only ridden.
     */
    public void confirmOnlyRidden(ImproveFix fix) {
        worker.execute(() -> {
            fix.confirmed = true;
            fix.onlyRidden = true;
            store().update(fix);
        });
        publishCounts();
    }

    /**
     * Test roads cannot be drawn; the callback always gets the error "server", on the main thread.
     */
    public void drawTestRoads(double lat, double lon, com.renvaren.dmdplayground.osm.ImproveMap.Callback<Long> callback) {
        worker.execute(() -> post(callback, null, "server"));
    }

    @SuppressWarnings("SameParameterValue")
    private static Map<String, String> tags(String... kv) {
        Map<String, String> out = new LinkedHashMap<>();
        // Reads key/value pairs in order. A trailing key without a value is dropped, and a
        // repeated key keeps its later value. For example, ("a","1","b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) out.put(kv[i], kv[i + 1]);
        return out;
    }

    /**
     * Sends every pending fix with the signed-in account, then stores the outcome of each.
     */
    public void sendPending(com.renvaren.dmdplayground.osm.ImproveMap.Callback<ImproveSender.Result> callback) {
        worker.execute(() -> {
            String token = account.getToken();
            // An empty token means nobody is signed in, reported as "signin".
            if (token.isEmpty()) {
                post(callback, null, "signin");
                return;
            }
            ImproveStore store = store();
            List<ImproveFix> confirmed = store.pending();
            if (confirmed.isEmpty()) {
                post(callback, new ImproveSender.Result(), null);
                return;
            }
            OsmServer server = account.getServer();
            ImproveSender.Options options = new ImproveSender.Options();
            options.createdBy = OsmServer.createdBy();
            options.locale = ChangesetComposer.localeTag(Locale.getDefault());
            // Review is requested for the account's first few changesets.
            options.reviewRequested = account.getKnownChangesetCount() < 5;
            options.serverName = server.name();
            options.nowMs = System.currentTimeMillis();
            options.vehicleWord = vehicleWord();
            options.sendTraces = Boolean.TRUE.equals(getTraceConsent());
            // Only a known true is passed on. Otherwise null is given, not false.
            options.canUploadTraces = Boolean.TRUE.equals(account.canUploadTraces()) ? Boolean.TRUE : null;
            options.webBase = server.webBase;
            options.displayName = account.getDisplayName();
            ImproveSender.Result result = ImproveSender.send(confirmed, new OsmApi(server, token), (fixId, sinceMs) -> store.trail(fixId, sinceMs), store::segment, options);
            // Every fix is written back, whatever its outcome, so each fix's new status is stored.
            for (ImproveFix fix : confirmed) {
                store.update(fix);
            }
            if (result.tracePermission != null) account.setCanUploadTraces(result.tracePermission);
            // One count per changeset created. The count feeds the review threshold above.
            for (int i = 0; i < result.changesets.size(); i++) {
                account.noteChangesetSent();
            }
            // A lost authorisation signs the account out here.
            if (result.stopError != null && result.stopError.isAuthLost()) {
                account.clear();
            }
            store.prune(options.nowMs);
            post(callback, result, null);
            publishCounts();
        });
    }

    /**
     * Whether a sent fix can still be undone: it has something on the map to undo and was sent less
     * than 12 hours before {@code nowMs}.
     */
    public static boolean canUndo(ImproveFix fix, long nowMs) {
        if (!"sent".equals(fix.status)) return false;
        // A note can be undone through its note or node id; any other fix needs a non-zero way id.
        // The window is 43,200,000 ms, which is 12 hours.
        boolean hasRuler = fix.isNote() ? fix.noteId > 0 || fix.nodeId > 0 : fix.wayId != 0;
        if (!hasRuler) return false;
        return nowMs - fix.sentMs < 43200000L;
    }

    /**
     * Undoes a sent fix. Only for what was sent to the current server; otherwise the callback gets
     * the error "server".
     */
    public void undo(ImproveFix fix, com.renvaren.dmdplayground.osm.ImproveMap.Callback<Long> callback) {
        worker.execute(() -> {
            String token = account.getToken();
            if (token.isEmpty()) {
                post(callback, null, "signin");
                return;
            }
            OsmServer server = account.getServer();
            // A fix with no recorded server is allowed through.
            if (fix.server != null && !fix.server.equals(server.name())) {
                post(callback, null, "server");
                return;
            }
            ImproveSender.Options options = new ImproveSender.Options();
            options.createdBy = OsmServer.createdBy();
            options.locale = ChangesetComposer.localeTag(Locale.getDefault());
            options.serverName = server.name();
            options.vehicleWord = vehicleWord();
            try {
                long changesetId = ImproveSender.undo(Collections.singletonList(fix), new OsmApi(server, token), options);
                store().update(fix);
                // Only a created changeset counts toward the account's total.
                if (changesetId > 0) account.noteChangesetSent();
                post(callback, changesetId, null);
                publishCounts();
            } catch (OsmApi.OsmApiException e) {
                // A lost authorisation signs the account out before the error is reported.
                if (e.isAuthLost()) account.clear();
                post(callback, null, e.getMessage());
            } catch (IOException e) {
                post(callback, null, "offline");
            }

        });
    }

    /**
     * Checks the OSM discussion behind sent fixes for replies, each at most once per
     * {@link #REPLY_RECHECK_MS} and only within {@link #REPLY_WINDOW_MS} of sending. Hands back whether
     * any reply changed.
     */
    public void checkReplies(Callback<Boolean> callback) {
        worker.execute(() -> {
            long now = System.currentTimeMillis();
            // Due fixes were sent within the last 60 days and not checked in the last hour, at
            // most 20 per run.
            List<ImproveFix> due = store().repliesToCheck(now - REPLY_WINDOW_MS, now - REPLY_RECHECK_MS, REPLY_CHECKS_MAX);
            // Keyed by server and note or changeset, for example "LIVE:note:123", so fixes sharing
            // one discussion fetch it once per run.
            Map<String, MapperReplies.Reply> cache = new HashMap<>();
            boolean changed = false;
            for (ImproveFix fix : due) {
                OsmServer server = OsmServer.fromName(fix.server);
                boolean isNote = fix.noteId > 0;
                String key = server.name() + (isNote ? ":note:" + fix.noteId : ":changeset:" + fix.changesetId);
                MapperReplies.Reply reply;
                try {
                    if (cache.containsKey(key)) {
                        reply = cache.get(key);
                    } else {
                        // No token is given, so replies are read without signing in.
                        OsmApi api = new OsmApi(server, null);
                        reply = isNote ? MapperReplies.fromNote(api.note(fix.noteId)) : MapperReplies.fromChangeset(api.changesetDiscussion(fix.changesetId));
                        cache.put(key, reply);
                    }

                } catch (OsmApi.OsmApiException e) {
                    // A note or changeset that is gone counts as having no reply and clears any
                    // stored one. Other API errors skip the fix without stamping it, so it is
                    // tried again on the next run.
                    if (e.httpCode == 404 || e.httpCode == 410) reply = null;
                    else continue;
                } catch (IOException e) {
                    // A network failure ends the whole run. The remaining fixes keep their old
                    // check time.
                    break;
                }
                if (MapperReplies.differs(reply, fix.replyUser, fix.replyText, fix.replyMs, fix.replyClosed)) {
                    fix.replyUser = reply != null ? reply.user : null;
                    fix.replyText = reply != null ? reply.text : null;
                    fix.replyMs = reply != null ? reply.timeMs : 0;
                    fix.replyClosed = reply != null && reply.closed;
                    changed = true;
                }
                // The check time is stamped even when nothing changed, which is what spaces checks
                // by REPLY_RECHECK_MS.
                fix.repliesCheckedMs = now;
                store().update(fix);
            }
            post(callback, changed, null);
        });
    }
    // ---------- plumbing ----------

    /**
     * Delivers a result or an error to {@code callback} on the main thread.
     */
    private <T> void post(com.renvaren.dmdplayground.osm.ImproveMap.Callback<T> callback, T result, String error) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) main.post(() -> callback.onResult(result, error));
    }

    /**
     * Always false: the manual override is not honoured.
     */
    public boolean isSuggestionsForced() {
        return false;
    }

    public interface RecordingListener {
        void onRecording(boolean on, double lengthM);
    }

    public interface CountsListener {
        void onCounts(int pending, int held);
    }

    public interface Callback<T> {
        void onResult(T result, String error);

    }
}
