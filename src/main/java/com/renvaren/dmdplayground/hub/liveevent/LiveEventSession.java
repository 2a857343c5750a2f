/*
 * Keeps the rider in at most one live event. The main-thread pump sends a waiting state change
 * first. Otherwise it sends a position ping while sharing or a /get poll when not, and keeps at
 * most one post or poll of the followed event in flight. Each server answer is merged into a
 * snapshot by adopt, which then drives SOS mirroring, listener updates, chat, public-page consent,
 * alerts and finish and place notices, in that order. A separate ten-second start check, run in
 * the foreground when no event is followed, notices arrival at a candidate's start and confirms it
 * with the server. Followed event, dismissals, start answers, public answers and finish and place
 * flags live in SharedPreferences, so start() can resume a followed event; destroy() stops every
 * timer for good.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.eventday.EventDayEvent;
import com.renvaren.dmdplayground.utils.TrustedClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are plain and unsynchronized; both timers are posted on the main looper's handler.
 */
public class LiveEventSession {

    private static final String TAG = "LiveEvent";

    /**
     * next() uses 5 s between pings when the last location reports a speed above MOVING_MPS (2
     * m/s, about 7.2 km/h), and 10 s otherwise.
     */
    public  static final long PING_MOVING_MS   = 5_000;
    public  static final long PING_STILL_MS    = 10_000;
    /**
     * Upper bound for retryDelay: failures 1, 2 and 3 give 5, 10 and 20 s, and 4 or more would
     * give 40 s but are capped to 30 s.
     */
    private static final long RETRY_MAX_MS     = 30_000;
    /**
     * Poll interval for /get while following without sharing.
     */
    public  static final long LOOK_MS          = 15_000;
    private static final float MOVING_MPS      = 2f;
    /**
     * A location older than 2 minutes is never put in a ping or a photo position, and is not used
     * for finish or place checks.
     */
    private static final long FIX_MAX_AGE_MS   = 2 * 60_000L;
    /**
     * Proximity alerts accept an older location, up to 10 minutes, before coordinates fall back to
     * NaN.
     */
    private static final long ALERT_FIX_MAX_AGE_MS = 10 * 60_000L;
    private static final long START_CHECK_MS = 10_000;

    /**
     * Everything the session reads from the app; a null accountId counts as signed out and blocks
     * joins, pumping and start checks.
     */
    public interface Host {
        HubApiService api();
        boolean isOnline();
        String accountId();
        Location lastFix();
        boolean lastFixSimulated();
        boolean positionMayBePublished();
        boolean inForeground();
        int batteryPercent();           // -1 = unknown
        GroupHelp groupHelp();
    }

    /**
     * Only onChanged must be implemented; every other callback defaults to doing nothing.
     */
    public interface Listener {
        void onChanged(LiveEventSnapshot snapshot);
        default void onAlerts(List<LiveEventAlerts.Alert> alerts) {}
        default void onEnded(String eventId, String title, String reason) {}
        default void onError(String action, String message, String errorCode) {}
        default void onFinishReached(String eventTitle) {}
        default void onStartReached(String eventId, String eventTitle, boolean joined) {}
        default void onPlaceNotice(LivePlaceAlerts.Notice notice) {}
        default void onPublicPageAsks(String eventTitle) {}
    }

    /**
     * The group's own need-help flag, kept in step with the SOS state by mirrorToGroup and
     * onGroupHelpChanged.
     */
    public interface GroupHelp {
        boolean isNeedsHelp();
        void setNeedsHelp(boolean needs);
        boolean reachesGroup();
    }

    private static final String PREFS = "live_event_state";
    private static final String K_ACCOUNT = "account";
    private static final String K_EVENT = "event_id";
    private static final String K_TITLE = "title";
    private static final String K_CLOSES = "closes_ms";
    private static final String K_DISMISSED = "dismissed";
    private static final String K_FINISH_ARMED = "finish_armed";
    private static final String K_START_LEFT = "start_left";
    private static final String K_START_NO = "start_no";
    private static final String K_START_DONE = "start_done";
    /**
     * Entries are stored as "eventId|placeId", so one set can be filtered per event by
     * restorePlaceGiven.
     */
    private static final String K_PLACE_GIVEN = "place_given";
    private static final String K_AUTO_JOIN = "auto_join_start";
    private static final String K_PUBLIC_ANSWERS = "public_answers";
    private static final String K_PUBLIC_NO = "public_no";
    /**
     * An unexpected failure of a start confirmation is tried once more after this delay.
     */
    private static final long START_RETRY_MS  = 60_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Host host;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write lets a listener add or remove itself while a callback loop is running.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final LiveEventAlerts alerts = new LiveEventAlerts();
    private final LivePlaceAlerts placeAlerts = new LivePlaceAlerts();
    private final LiveEventFinish finishWatch = new LiveEventFinish(false);
    private final LiveEventStart startWatch = new LiveEventStart();
    private final LiveEventChat chat;
    /**
     * Kept as one instance so removeCallbacks can cancel exactly this pending check.
     */
    private final Runnable startCheck = this::checkStart;
    /**
     * The events offered for today, copied in setCandidates; an empty list makes checkStart idle.
     */
    private List<EventDayEvent> candidates = Collections.<EventDayEvent>emptyList();
    /**
     * The event whose given place ids placeAlerts was loaded for; a mismatch makes checkPlaces
     * reload them from prefs.
     */
    private String placeAlertsEvent;
    private boolean started;
    /**
     * True while mirrorToGroup calls into GroupHelp, so a re-entrant onGroupHelpChanged echo is
     * ignored.
     */
    private boolean groupMirrorGuard;

    /**
     * Only these actions wait in pendingActions while a request is busy; any other action is
     * dropped, since the pump builds a new ping, poll or state send later.
     */
    private static final Set<String> QUEUED_ACTIONS = new HashSet<>(
            Arrays.asList("join", "pause", "crew", "public_ok", "crew_phone"));

    /**
     * Null means no event is followed; schedule, pump and next all stop on null.
     */
    private String eventId;
    private String eventTitle = "";
    /**
     * Closing time of the event window in trusted-clock ms, taken from the snapshot or prefs; 0
     * means unknown and never ends the event.
     */
    private long closesMs;
    private LiveEventSnapshot snapshot;
    /**
     * An optimistic state that has not been accepted yet; it wins in myState and is sent before
     * anything else by pump.
     */
    private LiveState pendingState; private String pendingNote = "";
    /**
     * Ids of events the rider turned down; saveDismissed empties the set once it grows past 50.
     */
    private final Set<String> dismissed = new HashSet<>();
    /**
     * Encoded per-event consent answers read and written only through LivePublicConsent; the set
     * is replaced rather than changed in place.
     */
    private Set<String> publicAnswers = new HashSet<>();
    private static final int PUBLIC_SENDS = 3;
    /**
     * How many more times reconcilePublicLevel may resend a lagging answer; reset to 3 by join and
     * setPublicLevel.
     */
    private int publicSendsLeft = PUBLIC_SENDS;
    /**
     * True while a public_ok request is outstanding, so reconcilePublicLevel sends no second one.
     */
    private boolean publicSending;
    /**
     * The event for which onPublicPageAsks has fired; it is kept only in memory.
     */
    private String publicAskedFor;
    /**
     * Events the server reported as closed, off or unknown; joinableEvent, canJoin and
     * liveStateFor skip them until setCandidates clears the set.
     */
    private final Set<String> offIds = new HashSet<>();

    /**
     * Set by send and look and cleared in both callback branches; while it is set, pump returns at
     * once and send queues or drops.
     */
    private boolean inFlight;
    private boolean destroyed;

    /**
     * Keyed "action:user_id", so insertion order gives next() the oldest intent and each key holds
     * only its newest body.
     */
    private final Map<String, PendingAction> pendingActions = new LinkedHashMap<>();
    /**
     * Counts consecutive unexpected errors for retryDelay; a success or a not_joined or
     * not_sharing reply resets it.
     */
    private int failures;

    /**
     * The chat reads the API and account lazily through host and stores its own keys in the same
     * prefs file.
     */
    public LiveEventSession(Context context, Host host) {
        this.host = host;
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.chat = new LiveEventChat(new LiveEventChat.Api() {
            @Override public HubApiService api() { return host.api(); }
            @Override public String selfId() { return host.accountId(); }
        }, prefs);
    }

    /**
     * Restores saved state, then arms the pump and the start check; calling it after destroy does
     * nothing.
     */
    public void start() {
        if (destroyed) return;
        started = true;

        String account = host.accountId();
        // Without an account, nothing is restored and no timer is armed here, although started
        // stays true.
        if (account == null) return;
        // A missing stored account defaults to the current one, so only a stored, different
        // account wipes the kept event.
        if (!account.equals(prefs.getString(K_ACCOUNT, account))) clearKept();
        Set<String> dismissedSaved = prefs.getStringSet(K_DISMISSED, null);
        dismissed.clear();
        if (dismissedSaved != null) dismissed.addAll(dismissedSaved);
        Set<String> answers = prefs.getStringSet(K_PUBLIC_ANSWERS, null);
        publicAnswers = new HashSet<>(answers != null ? answers : Collections.<String>emptySet());
        // Fold the older "no" answers into the answer set, then drop the old key.
        Set<String> legacyNo = prefs.getStringSet(K_PUBLIC_NO, null);
        if (legacyNo != null) {
            publicAnswers = new HashSet<>(LivePublicConsent.withEarlierNos(publicAnswers, legacyNo));
            prefs.edit().putStringSet(K_PUBLIC_ANSWERS, new HashSet<>(publicAnswers))
                    .remove(K_PUBLIC_NO).apply();
        }
        // Restores which events were left, put off with not now, or already handled, so start
        // prompts are not repeated.
        startWatch.restore(prefs.getStringSet(K_START_LEFT, null),
                prefs.getStringSet(K_START_NO, null),
                prefs.getStringSet(K_START_DONE, null));

        String saved = prefs.getString(K_EVENT, null);
        long togetherEnd = prefs.getLong(K_CLOSES, 0);
        // A restore happens only when no event was joined in memory before start ran.
        if (eventId == null && saved != null) {
            // A saved event whose window has already closed is dropped instead of resumed; a
            // stored close of 0 means unknown and resumes.
            if (togetherEnd > 0 && TrustedClock.nowMs() >= togetherEnd) {
                clearKept();
            } else {
                eventId = saved;
                eventTitle = prefs.getString(K_TITLE, "");
                closesMs = togetherEnd;
                // The finish watch is re-armed only when the armed flag was saved for this same
                // event.
                if (saved.equals(prefs.getString(K_FINISH_ARMED, null))) finishWatch.rearm();
                Log.d(TAG, "resuming live event " + eventId);
            }
        }
        // A no-op when no event was restored.
        schedule(0);
        scheduleStartCheck(START_CHECK_MS);
    }

    public void onResume() {
        // Restarts the start check on every resume, replacing any pending one.
        scheduleStartCheck(START_CHECK_MS);
        if (started && !destroyed && eventId != null) schedule(0);
    }

    /**
     * Stops start checks and clears dwell time, since time in the background should not count
     * toward reaching the start.
     */
    public void onPause() {
        main.removeCallbacks(startCheck);
        startWatch.resetDwell();
        // The pump keeps running in the background while sharing or while a state change waits, so
        // pings and SOS still go out.
        if (eventId != null && !isSharing() && pendingState == null) main.removeCallbacks(pumpRunnable);
    }

    /**
     * Drops the followed event and all per-account memory, then tells listeners the event ended
     * with reason "signed_out".
     */
    public void onSignedOut() {
        String leaving = eventId;
        // stopLocal resolves queued callers with a failure before the rest of the state is
        // cleared.
        stopLocal();
        clearKept();
        dismissed.clear();
        candidates = Collections.emptyList();
        publicAnswers = new HashSet<>();
        publicSending = false;
        prefs.edit().remove(K_PUBLIC_NO).remove(K_PUBLIC_ANSWERS).apply();
        publicAskedFor = null;
        if (leaving != null) {
            for (Listener l : listeners) l.onEnded(leaving, "", "signed_out");
        }
        notifyChanged();
    }

    /**
     * Permanent: start() returns early afterwards, and every posted runnable and listener is
     * removed.
     */
    public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    /**
     * A null or already-registered listener is ignored, so no listener hears a callback twice.
     */
    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * A new list clears offIds, so events reported off earlier are offered again when the server
     * lists them.
     */
    public void setCandidates(List<EventDayEvent> list) {
        candidates = list != null ? new ArrayList<>(list) : Collections.<EventDayEvent>emptyList();
        offIds.clear();
        notifyChanged();
        scheduleStartCheck(START_CHECK_MS);
    }

    /**
     * Returns the first candidate, in list order, that is open now and is not followed, dismissed
     * or off; null when none.
     */
    public EventDayEvent joinableEvent() {
        long now = TrustedClock.nowMs();
        for (EventDayEvent e : candidates) {
            if (!e.isLiveJoinableAt(now)) continue;
            if (e.id.equals(eventId)) continue;
            if (dismissed.contains(e.id)) continue;
            if (offIds.contains(e.id)) continue;
            return e;
        }
        return null;
    }

    /**
     * The followed event can be joined again only when it does not count as joined, for example
     * after an optimistic leave.
     */
    public boolean canJoin(EventDayEvent event) {
        if (event == null) return false;
        if (!event.isLiveJoinableAt(TrustedClock.nowMs())) return false;
        if (offIds.contains(event.id)) return false;
        return !event.id.equals(eventId) || !isJoined();
    }

    public boolean isOff(String eventId) {
        return eventId != null && offIds.contains(eventId);
    }

    // 2 = following, 1 = joinable, 0 = none
    public int liveStateFor(String eventId) {
        // For example, while following event A, liveStateFor(A) is 2 and every other id is 0, even
        // an id that is open now.
        if (eventId == null || eventId.isEmpty() || host.accountId() == null) return 0;
        if (eventId.equals(this.eventId)) return 2;
        if (this.eventId != null) return 0;          // one live event at a time
        long now = TrustedClock.nowMs();
        for (EventDayEvent e : candidates) {
            if (eventId.equals(e.id) && e.isLiveJoinableAt(now) && !offIds.contains(eventId)) {
                return 1;
            }
        }
        return 0;
    }

    public boolean isFollowing() { return eventId != null; }
    public String eventId() { return eventId; }
    public String eventTitle() {
        // Prefers the server's title and falls back to the one given at join or restored from
        // prefs.
        return snapshot != null && !snapshot.title.isEmpty() ? snapshot.title : eventTitle;
    }
    public LiveEventSnapshot snapshot() { return snapshot; }

    /**
     * Before the first snapshot a followed event counts as joined; so does any pending state other
     * than LEFT.
     */
    public boolean isJoined() {
        if (eventId == null) return false;
        if (pendingState == LiveState.LEFT) return false;     // the optimistic left wins until the server agrees
        return snapshot == null || snapshot.isJoined() || pendingState != null;
    }

    /**
     * The state must allow sharing; before any snapshot that is assumed, and afterwards the server
     * must show the rider joined and not paused.
     */
    public boolean isSharing() {
        if (eventId == null) return false;
        if (!myState().sharing) return false;
        return snapshot == null
                || (snapshot.me != null && snapshot.me.joined && !snapshot.me.paused);
    }

    public boolean isPaused() {
        return snapshot != null && snapshot.me != null && snapshot.me.paused;
    }

    /**
     * A pending state wins over the server's state; with neither present, ACTIVE is assumed.
     */
    public LiveState myState() {
        if (pendingState != null) return pendingState;
        if (snapshot != null) return snapshot.myState();
        return LiveState.ACTIVE;
    }

    /**
     * Optimistic: the event is followed at once and the request is sent or queued; a different
     * followed event is stopped first.
     */
    public void join(String id, String title) {
        if (id == null || id.isEmpty() || host.accountId() == null) return;
        if (this.eventId != null && !this.eventId.equals(id)) stopLocal();
        eventId = id;
        if (title != null && !title.isEmpty()) eventTitle = title;
        dismissed.remove(id);
        // Joining undoes an earlier dismissal of this event.
        saveDismissed();
        publicSendsLeft = PUBLIC_SENDS;
        JSONObject body = body("join");
        put(body, "platform", "dmd2");
        LivePublicConsent.Answer remembered = LivePublicConsent.answer(publicAnswers, id);
        // Only answers of version 2 or above carry a level, so older answers are not sent with the
        // join.
        if (remembered != null && remembered.version >= 2) {
            put(body, "public_v", remembered.level);
            if (remembered.level > 0) put(body, "public_ok", true);
        }
        send("join", body);
        // A group need-help already raised is carried over to the event as SOS.
        GroupHelp group = host.groupHelp();
        if (group != null && group.isNeedsHelp() && myState() != LiveState.SOS) {
            pendingState = LiveState.SOS;
            pendingNote = "";
        }
        notifyChanged();
    }

    /**
     * Not optimistic: the paused flag changes only when the server answer is merged by adopt.
     */
    public void setPaused(boolean paused) {
        if (eventId == null) return;
        JSONObject body = body("pause");
        put(body, "paused", paused);
        send("pause", body);
    }

    /**
     * Records the new state as pending and lets the pump send it right away; a null state or no
     * event is ignored.
     */
    public void setState(LiveState state, String note) {
        if (eventId == null || state == null) return;
        if (state == LiveState.LEFT) {                       // deliberately leaving this event
            // Leaving on purpose is recorded in startWatch, so the start check does not ask about
            // this event again.
            startWatch.onLeft(eventId);
            saveStart();
        }
        // The previous state is read before pendingState is overwritten, so mirrorToGroup sees the
        // real transition.
        LiveState before = myState();
        pendingState = state; pendingNote = note != null ? note.trim() : "";
        mirrorToGroup(before, state);
        notifyChanged();
        schedule(0);
    }

    /**
     * Applies the group's flag to the event only while joined; SOS is raised only from a state
     * that shares.
     */
    public void onGroupHelpChanged(boolean needsHelp) {
        if (groupMirrorGuard || eventId == null || !isJoined()) return;
        LiveState current = myState();
        LiveState target;
        if (needsHelp && current != LiveState.SOS && current.sharing) {
            target = LiveState.SOS;                         // they asked us, and we share
        } else if (!needsHelp && current == LiveState.SOS) {
            target = LiveState.ACTIVE;                      // they withdrew theirs
        } else {
            return;                                         // nothing to change
        }
        pendingState = target;
        pendingNote = "";
        notifyChanged();
        schedule(0);
    }

    public LiveEventChat chat() { return chat; }

    /**
     * A null role is sent as "none"; the body is queued per user_id, so role changes for different
     * riders wait separately.
     */
    public void setRole(String targetUserId, String roleValue) {
        if (eventId == null || targetUserId == null) return;
        JSONObject body = body("crew");
        put(body, "user_id", targetUserId);
        put(body, "role", roleValue != null ? roleValue : "none");
        // The version is removed so the server does not treat the role change as a versioned
        // update.
        body.remove("v");
        send("crew", body);
    }

    /**
     * With no followed event the caller hears failure at once and nothing is sent.
     */
    public void setCrewPhone(String phone, LiveEventChat.Done done) {
        if (eventId == null) {
            if (done != null) done.onDone(false, null);
            return;
        }
        JSONObject body = body("crew_phone");
        put(body, "phone", phone != null ? phone.trim() : "");
        body.remove("v");                              // like crew roles, not version-guarded
        send("crew_phone", body, done);
    }

    /**
     * Re-arms finish detection and persists the armed flag, so another finish prompt can come.
     */
    public void finishPromptSuperseded() {
        if (eventId == null) return;
        finishWatch.rearm();
        saveFinishArmed();
    }

    /**
     * Hides an event from joinableEvent and persists the choice; it does not leave a followed
     * event.
     */
    public void dismiss(String id) {
        if (id == null) return;
        dismissed.add(id);
        saveDismissed();
        notifyChanged();
    }

    public boolean publicPageAsks() {
        // Answers only for the snapshot of the followed event, never for one left over from an
        // earlier event.
        if (snapshot == null || eventId == null || !eventId.equals(snapshot.eventId)) return false;
        return LivePublicConsent.asks(snapshot.publicPage, snapshot.isJoined(),
                publicLevel(), LivePublicConsent.answeredVersion(publicAnswers, eventId));
    }

    public int publicLevel() {
        // An unconfirmed local answer wins over the server's level.
        LivePublicConsent.Answer a = eventId != null
                ? LivePublicConsent.answer(publicAnswers, eventId) : null;
        // An answer the server has not confirmed yet wins; once confirmed, the server's own level
        // is shown.
        if (a != null && !a.confirmed && a.version >= 2) return a.level;
        if (snapshot != null && snapshot.me != null) return snapshot.me.publicLevel;
        return 0;
    }

    /**
     * Stores the answer as unconfirmed, resets the resend budget, sends it if the server knows
     * public levels, and refreshes listeners.
     */
    public void setPublicLevel(int level) {
        if (eventId == null) return;
        publicAnswers = new HashSet<>(LivePublicConsent.withAnswer(publicAnswers, eventId, level, false));
        savePublicAnswers();
        publicSendsLeft = PUBLIC_SENDS;
        sendPublicLevel(level);
        notifyChanged();
    }

    private void sendPublicLevel(int level) {
        // Only sent once the server reports public levels; the answer stays remembered
        // either way, so a later /get can sync it.
        boolean page = snapshot != null && snapshot.me != null && snapshot.me.publicLevelsKnown;
        // LivePublicConsent.sendable decides from the level and from whether the server reported
        // public levels.
        if (!LivePublicConsent.sendable(level, page)) return;
        JSONObject body = body("public_ok");
        put(body, "public_v", level);
        publicSending = true;
        // Any outcome clears publicSending, including failure when a newer queued public_ok
        // replaces this one.
        send("public_ok", body, (done, message) -> publicSending = false);
    }

    // Reconcile the rider's own echo over the next few /get polls: adopt it when it arrives,
    // re-send a few times while it lags.
    private void reconcilePublicLevel() {
        // For example, with a local answer of 1 and a server echo of 0, each adopt resends 1 while
        // no send is busy, up to three times; once the echo reads 1 the answer is marked confirmed
        // and sending stops.
        LiveEventSnapshot.Me me = snapshot != null ? snapshot.me : null;
        if (me == null || !me.publicLevelsKnown || eventId == null) return;
        LivePublicConsent.Answer answer = LivePublicConsent.answer(publicAnswers, eventId);
        if (answer == null || answer.confirmed || answer.version < 2) return;
        if (answer.level == me.publicLevel) {
            publicAnswers = new HashSet<>(LivePublicConsent.withAnswer(
                    publicAnswers, eventId, answer.level, true));
            savePublicAnswers();
            return;
        }
        if (!publicSending && publicSendsLeft > 0) {
            publicSendsLeft--;
            sendPublicLevel(answer.level);
        }
    }

    /**
     * Returns latitude and longitude only when sharing, publication is allowed and the location is
     * from 0 to 2 minutes old; otherwise null.
     */
    public double[] photoPosition() {
        if (!isSharing() || !host.positionMayBePublished()) return null;
        Location loc = host.lastFix();
        if (loc == null) return null;
        // Age comes from the monotonic elapsed clock, so wall-clock changes do not affect it; a
        // negative age is rejected.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        if (ageMs < 0 || ageMs > FIX_MAX_AGE_MS) return null;
        return new double[]{loc.getLatitude(), loc.getLongitude()};
    }

    /**
     * Static so the setting can be read and changed without a session; it shares the session's
     * prefs file.
     */
    public static boolean isAutoJoinAtStart(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(K_AUTO_JOIN, false);
    }

    public static void setAutoJoinAtStart(Context context, boolean autoJoin) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(K_AUTO_JOIN, autoJoin).apply();
    }

    /**
     * Closes the start question and joins, unless another event is already followed; "always"
     * turns on auto-join for later starts.
     */
    public void joinAtStart(String id, String title, boolean always) {
        if (id == null) return;
        if (always) prefs.edit().putBoolean(K_AUTO_JOIN, true).apply();
        startWatch.onAnswered(id);
        saveStart();
        if (eventId == null || eventId.equals(id)) join(id, title);
    }

    /**
     * Puts off the start question for this event, as kept by startWatch, and persists it.
     */
    public void notNowAtStart(String id) {
        startWatch.onNotNow(id);
        saveStart();
    }

    public void startQuestionClosed(String id) {
        startWatch.onAnswered(id);
        saveStart();
    }

    /**
     * A value org.json rejects, such as a non-finite number, is silently left out of the body.
     */
    private static void put(JSONObject obj, String key, Object value) {
        try { obj.put(key, value); } catch (JSONException ignored) {}
    }

    /**
     * Replaces any pending check; nothing is posted before start() or after destroy().
     */
    private void scheduleStartCheck(long delay) {
        main.removeCallbacks(startCheck);
        if (!destroyed && started) main.postDelayed(startCheck, Math.max(0, delay));
    }

    // While in the foreground and not following an event, checks whether the rider has
    // reached the start of one of the candidates, and confirms it with the server.
    private void checkStart() {
        // A followed event, a signed-out account or no candidates stop the check and clear dwell
        // time.
        if (destroyed || !started) return;
        if (!host.inForeground()) { startWatch.resetDwell(); return; }
        if (eventId != null || host.accountId() == null || candidates.isEmpty()) {
            startWatch.resetDwell();
            return;
        }
        long now = TrustedClock.nowMs();
        List<LiveEventStart.Candidate> shaped = new ArrayList<>(candidates.size());
        for (EventDayEvent e : candidates) {
            // Off events are still passed to startWatch, with the flag set, so they are kept out
            // of triggering.
            shaped.add(LiveEventStart.candidate(e, now, offIds.contains(e.id)));
        }
        // Uses the monotonic elapsed clock for dwell timing and reads auto-join from prefs on
        // every run.
        LiveEventStart.Trigger trigger = startWatch.onFix(shaped, false, startFix(),
                prefs.getBoolean(K_AUTO_JOIN, false), SystemClock.elapsedRealtime());
        if (trigger != null) confirmStart(trigger, false);
        // Reschedules itself every 10 s for as long as the app is in the foreground.
        scheduleStartCheck(START_CHECK_MS);
    }

    /**
     * Before prompting or auto-joining, asks the server for the rider's record in the event, so a
     * leave or answer from elsewhere is respected.
     */
    private void confirmStart(LiveEventStart.Trigger trigger, boolean isRetry) {
        String id = trigger.event.id;
        if (destroyed || host.api() == null) return;
        host.api().liveEventGet("action=get&event_id=" + id, new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject json) {
                if (destroyed) return;
                LiveEventStart.Verdict verdict = LiveEventStart.verdict(
                        LiveEventSnapshot.Me.fromJson(json.optJSONObject("me")));
                // LEFT, STOP and a followed event close the question; otherwise the rider is
                // prompted or joined only if still in the foreground.
                if (verdict == LiveEventStart.Verdict.LEFT) {
                    startWatch.onLeft(id);
                } else if (verdict == LiveEventStart.Verdict.STOP || eventId != null) {
                    startWatch.onAnswered(id);              // answered elsewhere, or already on one
                } else if (host.inForeground()) {
                    // The auto-join path saves start answers before join, because the shared save
                    // further down is skipped by its return.
                    if (trigger.join) {
                        startWatch.onJoined(id);
                        saveStart();
                        join(id, trigger.event.title);
                        for (Listener l : listeners) l.onStartReached(id, trigger.event.title, true);
                        return;
                    }
                    startWatch.onAsked(id, SystemClock.elapsedRealtime());
                    for (Listener l : listeners) l.onStartReached(id, trigger.event.title, false);
                    return;
                } else {
                    // The answer came while in the background, so it is recorded as a failed check
                    // instead of prompting.
                    startWatch.onCheckFailed(id, SystemClock.elapsedRealtime());
                }
                saveStart();
            }

            @Override public void onError(String message, int httpCode, String errorCode) {
                if (destroyed) return;
                switch (errorCode != null ? errorCode : "") {
                    case "not_launched":
                    case "window_closed":
                    case "live_off":
                    case "not_found":
                    case "not_going":
                        // The event can't be joined now; close the question.
                        startWatch.onAnswered(id);
                        saveStart();
                        return;
                    default:
                        Log.w(TAG, "start check failed (" + httpCode + " " + errorCode + "): " + message);
                        // The retry reuses the same trigger with isRetry set, so there are at most
                        // two attempts before startWatch hears of the failure.
                        if (!isRetry) main.postDelayed(() -> confirmStart(trigger, true), START_RETRY_MS);
                        else startWatch.onCheckFailed(id, SystemClock.elapsedRealtime());
                }
            }
        });
    }

    // The last fix, shaped for the start check, with its age and whether it is simulated or mocked.
    private LiveEventStart.Fix startFix() {
        // Returns null without a location, which startWatch receives as its location argument.
        Location loc = host.lastFix();
        if (loc == null) return null;
        long ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        // A provider named "sim" counts as simulated even when the host does not flag it.
        boolean simulated = host.lastFixSimulated() || "sim".equals(loc.getProvider());
        boolean mock;
        // API 31 and above expose isMock; older releases only have the deprecated
        // isFromMockProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mock = loc.isMock();
        } else {
            @SuppressWarnings("deprecation") boolean m = loc.isFromMockProvider();
            mock = m;
        }
        // Accuracy is NaN when the location has none, so missing accuracy stays distinct from
        // zero.
        return new LiveEventStart.Fix(loc.getLatitude(), loc.getLongitude(),
                loc.getElapsedRealtimeNanos() / 1_000_000L, ageMs,
                loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN, simulated, mock);
    }

    /**
     * Copies each set, so later changes inside startWatch do not alias what was handed to prefs.
     */
    private void saveStart() {
        prefs.edit()
                .putStringSet(K_START_LEFT, new HashSet<>(startWatch.left()))
                .putStringSet(K_START_NO, new HashSet<>(startWatch.notNow()))
                .putStringSet(K_START_DONE, new HashSet<>(startWatch.handled()))
                .apply();
    }

    /**
     * At most one pump run is ever pending; with no followed event or after destroy nothing is
     * posted.
     */
    private void schedule(long delay) {
        main.removeCallbacks(pumpRunnable);
        if (destroyed || eventId == null) return;
        main.postDelayed(pumpRunnable, Math.max(0, delay));
    }

    private final Runnable pumpRunnable = this::pump;

    /**
     * Order matters: offline backoff first, then a pending state, then the window-close check, and
     * only then a ping or a poll.
     */
    private void pump() {
        if (destroyed || eventId == null || inFlight || host.accountId() == null) return;
        // Offline waits use the current failure count without raising it.
        if (!host.isOnline()) { schedule(retryDelay()); return; }
        if (pendingState != null) {
            JSONObject body = body("state");
            put(body, "state", pendingState.wire);
            put(body, "note", pendingNote);
            send("state", body);
            return;
        }
        // For example, with closesMs at 18:00 on the trusted clock, the first pump at or after
        // 18:00 ends the event as window_closed; this waits for a first snapshot.
        if (snapshot != null && closesMs > 0 && TrustedClock.nowMs() >= closesMs) {
            end("window_closed"); return;
        }
        if (isSharing()) {
            send("ping", pingBody());
        } else {
            look();
        }
    }

    // Position only when it may be published and is fresh; battery when known.
    private JSONObject pingBody() {
        // Battery and heading are added only when known.
        JSONObject body = body("ping");
        Location loc = host.lastFix();
        if (loc != null && host.positionMayBePublished()) {
            long ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
            if (ageMs >= 0 && ageMs <= FIX_MAX_AGE_MS) {
                put(body, "lat", loc.getLatitude());
                put(body, "lon", loc.getLongitude());
                // The time is the location's moment on the trusted clock: for a reading 30 s old,
                // t = now - 30000.
                put(body, "t", TrustedClock.nowMs() - ageMs);
                // Bearing is rounded to whole degrees.
                if (loc.hasBearing()) put(body, "hdg", Math.round(loc.getBearing()));
            }
        }
        int battery = host.batteryPercent();
        if (battery >= 0) put(body, "bat", battery);
        return body;
    }

    /**
     * Sets inFlight directly and bypasses send, so a poll is never queued.
     */
    private void look() {
        inFlight = true;
        final String id = eventId;
        // v and pv are sent only for a snapshot of this event; empty strings ask for everything.
        String v = snapshot != null && id.equals(snapshot.eventId) ? snapshot.v : "";
        String pv = snapshot != null && id.equals(snapshot.eventId) ? snapshot.placesV : "";
        host.api().liveEventGet("action=get&event_id=" + id + "&v=" + v + "&pv=" + pv,
                callback(id, "get"));
    }

    private void send(String action, JSONObject body) {
        send(action, body, null);
    }

    /**
     * While busy, a queued action keeps only its newest body per key and fails the caller of the
     * one it replaces; an unqueued action fails its caller at once.
     */
    private void send(String action, JSONObject body, LiveEventChat.Done done) {
        if (inFlight) {
            if (!"state".equals(action)) Log.d(TAG, action + " waits for the request in flight");
            // For example, pause(true) and then pause(false) during a busy request leave only
            // pause(false) to send; the first caller gets onDone(false, null).
            if (QUEUED_ACTIONS.contains(action)) {
                String key = action + ":" + body.optString("user_id", "");
                PendingAction dropped = pendingActions.remove(key);  // newest intent of the pair wins,
                if (dropped != null && dropped.done != null) dropped.done.onDone(false, null);
                pendingActions.put(key, new PendingAction(action, body, done)); // re-inserted at the tail
            } else if (done != null) {
                done.onDone(false, null);
            }
            return;
        }
        inFlight = true;
        // The callback is bound to the event followed at send time, so an answer for an event no
        // longer followed is ignored.
        host.api().liveEventPost(body, callback(eventId, action, done));
    }

    private HubApiService.TripCallback callback(final String id, final String action) {
        return callback(id, action, null);
    }

    private HubApiService.TripCallback callback(final String id, final String action,
                                                final LiveEventChat.Done done) {
        // The state captured here is cleared on success only if no newer state was set meanwhile,
        // for example SOS sent and then ACTIVE chosen: ACTIVE stays pending and is sent next.
        final LiveState sent = "state".equals(action) ? pendingState : null;
        return new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject json) {
                inFlight = false; failures = 0;
                // A stale answer fails the caller but still lets the queue and the cadence go on.
                if (destroyed || id == null || !id.equals(eventId)) {
                    if (done != null) done.onDone(false, null);   // the event this went to is gone
                    next(); return;
                }
                if (sent != null && sent == pendingState) {
                    pendingState = null;
                    pendingNote = "";
                }
                adopt(json);
                if (done != null) done.onDone(true, null);
                // adopt can end the event, and then no further request is scheduled.
                if (eventId == null) return;                       // adoption ended the event
                next();
            }

            @Override public void onError(String message, int httpCode, String errorCode) {
                inFlight = false;
                if (done != null) done.onDone(false, message);
                if (destroyed || id == null || !id.equals(eventId)) { next(); return; }  // old answer
                switch (errorCode != null ? errorCode : "") {
                    // The server refused this action: a matching pending state is dropped, and
                    // listeners hear of it only when no caller callback exists.
                    case "organiser":
                    case "bad_request":
                    case "crew_full":
                    case "not_allowed":
                    case "bad_phone":
                        if (sent != null && sent == pendingState) pendingState = null;
                        if (done == null) {
                            for (Listener l : listeners) l.onError(action, message, errorCode);
                        }
                        next();
                        return;
                    // The event can no longer be followed: end() marks it off; only join, pause
                    // and state failures are reported to listeners.
                    case "not_launched":
                    case "window_closed":
                    case "live_off":
                    case "not_found":
                    case "not_going":
                        if ("join".equals(action)
                                || "pause".equals(action)
                                || "state".equals(action)) {
                            for (Listener l : listeners) l.onError(action, message, errorCode);
                        }
                        end(errorCode);
                        return;
                    // The server does not hold the rider as joined or sharing: a matching pending
                    // state is dropped and a fresh poll brings back its view.
                    case "not_joined":
                    case "not_sharing":
                        if (sent != null && sent == pendingState) pendingState = null;
                        if ("join".equals(action)
                                || "state".equals(action)) {
                            for (Listener l : listeners) l.onError(action, message, errorCode);
                        }
                        failures = 0;
                        look();                                        // refresh what the server holds
                        return;
                    // Other failures back off through retryDelay; a join failure is reported only
                    // before any snapshot has arrived.
                    default:
                        failures++;
                        if ("join".equals(action) && snapshot == null) {
                            for (Listener l : listeners) l.onError(action, message, errorCode);
                        }
                        Log.w(TAG, action + " failed (" + httpCode + " " + errorCode + "): " + message);
                        schedule(retryDelay());
                }
            }
        };
    }

    /**
     * Queued actions go first, oldest first, as long as an event is still followed; after that the
     * normal cadence resumes.
     */
    private void next() {
        if (!pendingActions.isEmpty() && eventId != null) {
            Iterator<PendingAction> it = pendingActions.values().iterator();
            PendingAction taken = it.next();                       // oldest first
            it.remove();
            send(taken.action, taken.body, taken.done);
            return;
        }
        if (eventId == null) return;
        if (pendingState != null) { schedule(0); return; }          // state waits for no rhythm
        if (isSharing()) {
            Location loc = host.lastFix();
            // A speed above 2 m/s selects the faster 5 s ping interval.
            boolean moving = loc != null && loc.hasSpeed() && loc.getSpeed() > MOVING_MPS;
            schedule(moving ? PING_MOVING_MS : PING_STILL_MS);
        } else {
            schedule(LOOK_MS);
        }
    }

    /**
     * Doubles from 5 s up to the 30 s cap; with 0 failures, as when offline at first, the wait is
     * 5 s.
     */
    private long retryDelay() {
        return Math.min(RETRY_MAX_MS, (1L << Math.min(3, Math.max(0, failures - 1))) * 5_000L);
    }

    /**
     * The answer is merged into the previous snapshot, then the followed event, title and close
     * time are persisted before any end check.
     */
    private void adopt(JSONObject json) {
        LiveEventSnapshot previous = snapshot;
        snapshot = LiveEventSnapshot.apply(previous, json);
        if (!snapshot.title.isEmpty()) eventTitle = snapshot.title;
        if (snapshot.closesMs > 0) closesMs = snapshot.closesMs;
        keep();

        // The server turning the live event off ends it as live_off.
        if (!snapshot.enabled) { end("live_off"); return; }
        // A server-side LEFT ends the event only when no local state is waiting, so an optimistic
        // rejoin is not overridden.
        if (snapshot.me != null && snapshot.me.state == LiveState.LEFT && pendingState == null) {
            end("left"); return;
        }

        // An SOS change seen in the server's answer (not one we are still sending) is
        // mirrored to the group.
        if (previous != null && previous.me != null && snapshot.me != null && pendingState == null) {
            boolean wasSos = previous.me.state == LiveState.SOS;
            boolean isSos = snapshot.me.state == LiveState.SOS;
            if (wasSos != isSos) mirrorToGroup(previous.me.state, snapshot.me.state);
        }

        notifyChanged();
        chat.onSnapshot(snapshot);
        reconcilePublicLevel();
        // The consent question is raised once per event for each run of the process, since
        // publicAskedFor is not persisted.
        if (publicPageAsks() && !eventId.equals(publicAskedFor)) {
            publicAskedFor = eventId;
            String asked = eventTitle();
            for (Listener l : listeners) l.onPublicPageAsks(asked);
        }

        String me = host.accountId();
        Location loc = host.lastFix();
        // Without a location of at most 10 minutes, alerts get NaN coordinates.
        if (loc != null
                && (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L > ALERT_FIX_MAX_AGE_MS) {
            loc = null;
        }
        double lat = loc != null ? loc.getLatitude() : Double.NaN;
        double lon = loc != null ? loc.getLongitude() : Double.NaN;
        List<LiveEventAlerts.Alert> fired = alerts.update(snapshot, me, lat, lon,
                snapshot.isOrganiser || snapshot.role != null);
        if (!fired.isEmpty()) for (Listener l : listeners) l.onAlerts(fired);
        checkFinish();
        checkPlaces();
    }

    // Chosen places: fires the notices the place watch admits for the adopted snapshot.
    private void checkPlaces() {
        // Place notices need a place list and a sharing rider.
        if (snapshot == null || eventId == null || snapshot.places.isEmpty()) return;
        if (!isSharing()) return;
        // Switching events reloads the ids already given for the new event from prefs.
        if (!eventId.equals(placeAlertsEvent)) restorePlaceGiven();  // reload what was given for this event
        Location loc = host.lastFix();
        double lat = Double.NaN, lon = Double.NaN;
        if (loc != null && host.positionMayBePublished()
                && (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L <= FIX_MAX_AGE_MS) {
            lat = loc.getLatitude();
            lon = loc.getLongitude();
        }
        // Server time is preferred when the snapshot carries it, and the trusted clock otherwise.
        long now = snapshot.serverNowMs > 0 ? snapshot.serverNowMs : TrustedClock.nowMs();
        List<LivePlaceAlerts.Notice> fired =
                placeAlerts.update(snapshot.places,
                        snapshot.me != null ? snapshot.me.reached : Collections.emptyMap(), now, lat, lon);
        if (!fired.isEmpty()) {
            savePlaceGiven();                                            // saved before the listeners hear it
            for (LivePlaceAlerts.Notice notice : fired) {
                for (Listener l : listeners) l.onPlaceNotice(notice);
            }
        }
    }

    /**
     * Resets the watch and keeps only ids saved under this event, for example "e7|p2" restores
     * "p2" while following e7.
     */
    private void restorePlaceGiven() {
        placeAlerts.reset();
        placeAlertsEvent = eventId;
        Set<String> saved = prefs.getStringSet(K_PLACE_GIVEN, null);
        if (saved == null || eventId == null) return;
        String prefix = eventId + "|";
        List<String> ids = new ArrayList<>();
        for (String key : saved) {
            if (key.startsWith(prefix)) ids.add(key.substring(prefix.length()));
        }
        placeAlerts.restore(ids);
    }

    /**
     * Overwrites the whole stored set with this event's ids, so entries saved for other events are
     * dropped.
     */
    private void savePlaceGiven() {
        if (eventId == null) return;
        Set<String> keys = new HashSet<>();
        for (String id : placeAlerts.given()) keys.add(eventId + "|" + id);
        prefs.edit().putStringSet(K_PLACE_GIVEN, keys).apply();
    }

    // Local finish detection from a fresh, publishable fix while sharing with no state pending.
    private void checkFinish() {
        if (snapshot == null || eventId == null || !snapshot.hasFinish()) return;
        if (!isSharing() || pendingState != null) return;
        if (!host.positionMayBePublished()) return;
        Location loc = host.lastFix();
        if (loc == null
                || (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L > FIX_MAX_AGE_MS) {
            return;
        }
        // The armed flag is persisted only when it changes, so a restart can restore it through
        // start().
        boolean wasArmed = finishWatch.isArmed();
        boolean arrived = finishWatch.onFix(snapshot.finishLat, snapshot.finishLon,
                loc.getLatitude(), loc.getLongitude(), myState(), isPaused());
        if (finishWatch.isArmed() != wasArmed) saveFinishArmed();
        if (arrived) {
            String title = eventTitle();
            for (Listener l : listeners) l.onFinishReached(title);
        }
    }

    /**
     * "left" dismisses the event and records the leave for the start check; every other reason
     * except signed_out marks it off.
     */
    private void end(String reason) {
        // The id and title are captured first, because stopLocal clears them before listeners are
        // told.
        String ended = eventId;
        String title = eventTitle();
        if ("left".equals(reason) && ended != null) {
            dismissed.add(ended);
            saveDismissed();
            startWatch.onLeft(ended);
            saveStart();
        }
        if (ended != null && !"left".equals(reason)
                && !"signed_out".equals(reason)) {
            offIds.add(ended);
        }
        stopLocal();
        clearKept();
        Log.d(TAG, "live event " + ended + " ended: " + reason);
        for (Listener l : listeners) l.onEnded(ended, title, reason);
        notifyChanged();
        // With no event followed any longer, start detection is armed again.
        scheduleStartCheck(START_CHECK_MS);
    }

    /**
     * Clears all in-memory state of the followed event; prefs are left to the caller, such as
     * clearKept in end and onSignedOut.
     */
    private void stopLocal() {
        main.removeCallbacks(pumpRunnable);
        eventId = null;
        eventTitle = "";
        closesMs = 0;
        snapshot = null; pendingState = null; pendingNote = "";
        List<PendingAction> abandoned = new ArrayList<>(pendingActions.values());
        pendingActions.clear();
        for (PendingAction action : abandoned) {   // resolve their callers exactly once
            if (action.done != null) action.done.onDone(false, null);
        }
        failures = 0;
        alerts.reset();
        finishWatch.reset();
        placeAlerts.reset();
        placeAlertsEvent = null;
        chat.reset();
    }

    // Mirrors SOS changes to the group's need-help in both directions. The guard keeps
    // the group's own callback from echoing back.
    private void mirrorToGroup(LiveState from, LiveState to) {
        // With no group, nothing is mirrored.
        GroupHelp group = host.groupHelp();
        if (group == null) return;
        groupMirrorGuard = true;
        try {
            // The group is raised only when it can be reached and is not already raised; it is
            // lowered only when it is set.
            if (to == LiveState.SOS && from != LiveState.SOS) {
                if (group.reachesGroup() && !group.isNeedsHelp()) group.setNeedsHelp(true);
            } else if (from == LiveState.SOS && to != LiveState.SOS && group.isNeedsHelp()) {
                group.setNeedsHelp(false);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "group help mirror failed: " + e.getMessage());
        } finally {
            groupMirrorGuard = false;
        }
    }

    private void notifyChanged() {
        // The snapshot may be null, for example after an event ends or before the first answer.
        for (Listener l : listeners) l.onChanged(snapshot);
    }

    /**
     * Persists what start() needs to resume; a null account is stored as an empty string.
     */
    private void keep() {
        if (eventId == null) return;
        prefs.edit()
                .putString(K_ACCOUNT, host.accountId() != null ? host.accountId() : "")
                .putString(K_EVENT, eventId)
                .putString(K_TITLE, eventTitle != null ? eventTitle : "")
                .putLong(K_CLOSES, closesMs)
                .apply();
    }

    /**
     * Removes only the per-event keys; dismissals, start answers, public answers and auto-join
     * stay.
     */
    private void clearKept() {
        prefs.edit().remove(K_EVENT).remove(K_TITLE).remove(K_CLOSES).remove(K_FINISH_ARMED)
                .remove(K_PLACE_GIVEN).apply();
    }

    /**
     * Stores the event id rather than a flag, so start() re-arms only for the same event.
     */
    private void saveFinishArmed() {
        if (eventId == null) return;
        if (finishWatch.isArmed()) prefs.edit().putString(K_FINISH_ARMED, eventId).apply();
        else prefs.edit().remove(K_FINISH_ARMED).apply();
    }

    /**
     * When a dismissal makes the set exceed 50, the whole set is emptied before saving, including
     * the newest entry.
     */
    private void saveDismissed() {
        if (dismissed.size() > 50) dismissed.clear();          // bounded
        prefs.edit().putStringSet(K_DISMISSED, new HashSet<>(dismissed)).apply();
    }

    private void savePublicAnswers() {
        prefs.edit().putStringSet(K_PUBLIC_ANSWERS, new HashSet<>(publicAnswers)).apply();
    }

    // Every request carries the riders version `v` when known, so the server can answer
    // with only what changed.
    private JSONObject body(String action) {
        JSONObject body = new JSONObject();
        put(body, "action", action);
        put(body, "event_id", eventId);
        // v is added only for a non-empty version of this event's snapshot; pv is always present
        // and is empty without a matching snapshot.
        if (snapshot != null && snapshot.eventId.equals(eventId)
                && !snapshot.v.isEmpty()) {
            put(body, "v", snapshot.v);
        }
        put(body, "pv", snapshot != null && snapshot.eventId.equals(eventId) ? snapshot.placesV : "");
        return body;
    }

    /**
     * A request held while another was busy: its body was built at call time and its callback is
     * resolved exactly once.
     */
    private static final class PendingAction {
        final String action; final JSONObject body; final LiveEventChat.Done done;
        PendingAction(String action, JSONObject body, LiveEventChat.Done done) {
            this.action = action; this.body = body; this.done = done;
        }
    }
}
