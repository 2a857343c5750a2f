/*
 * Runs the rider's session in one live event, with every timer posted to a main-looper handler.
 * Before anything is joined, a poll loop feeds the event list and the current fix to the arrival
 * detector, checks a detected event's membership with a get request, and may join it. Once an
 * event id is set, a send loop sends, in order of priority, a pending state, a ping or a plain
 * get. Only one request is in flight at a time; queueable actions wait in a keyed queue. Every
 * successful response passes through applyServerState, which persists the event, ends it when the
 * server says so, and raises alerts. restore() must run first, because it sets the started flag
 * that both loops check, and release() stops everything for good.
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
 * The rider's live event session: arrival detection for upcoming events,
 * joining, periodic state / ping / get requests for the joined event,
 * and delivery of alerts to the listeners.
 *
 * Everything callback-based, everything main-thread.
 */
public class LiveEventManager {

    /** Actions that are queued while a request is in flight; the newest
     *  per (action, user_id) wins. */
    public static final Set<String> QUEUEABLE_ACTIONS = new HashSet<>(
            Arrays.asList("join", "pause", "crew", "public_ok", "crew_phone"));

    /**
     * Cadence of the arrival poll; setEvents and endEvent also use it to restart the loop.
     */
    private static final long POLL_INTERVAL_MS = 10000L;

    /**
     * Only onLiveStateChanged and onEnded must be implemented; every other callback is a no-op by
     * default.
     */
    public interface LiveEventListener {
        default void onJoined(String eventId, String title) {}
        void onLiveStateChanged(LiveEvent state);
        /** A request failed with a rider-visible error code. */
        default void onActionFailed(String action, String message, String errorCode) {}
        default void onActiveEventChanged(String title) {}
        default void onAlerts(List<AlertTracker.NearbyAlert> alerts) {}
        default void onMovement(String title) {}
        default void onPlaceAlert(PositionTracker.Alert alert) {}
        void onEnded(String eventId, String title, String cause);
    }

    /**
     * JSONException is swallowed, so a value that org.json rejects, such as a non-finite double,
     * is silently left out of the request.
     */
    public static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Carries both the poll and the send timers; release() removes every callback and message on
     * it at once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;
    /**
     * The runnables are kept as fields because removeCallbacks only cancels the exact instance
     * that was posted.
     */
    public final Runnable pollRunnable = () -> poll();
    public final Runnable retryRunnable = () -> sendScheduled();
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside a callback without
     * breaking the loop that is calling it.
     */
    public final List<LiveEventListener> listeners = new CopyOnWriteArrayList<>();
    public final LiveEventHost host;
    public final LiveEventStore eventDayStore;
    public final AlertTracker locationTracker = new AlertTracker();
    public final PositionTracker placeTracker = new PositionTracker();
    public final MovementGate geofence = new MovementGate(false);
    public final ArrivalDetector alertScheduler = new ArrivalDetector();

    /**
     * True only while mirrorSos runs, so a setSos call coming back from the host during
     * setMirroring is ignored rather than echoed.
     */
    public boolean mirroringSos;
    /**
     * The event whose already-alerted places are loaded in placeTracker; when it differs from
     * eventId, notifyPlaces reloads them from prefs.
     */
    public String lastPlaceEventId;
    /**
     * Ensures onActiveEventChanged fires at most once per joined event; it is cleared only on
     * sign-out.
     */
    public String lastNotifiedEventId;
    /**
     * Set when a public_ok is sent or queued, and cleared by that request's callback on any
     * outcome. While it is set, checkPublicAnswer does not re-send.
     */
    public boolean publicPending;

    /**
     * started is set by restore() and gates both loops; stopped is set by release() and is never
     * cleared.
     */
    public boolean started;
    public boolean stopped;

    /** The last poll's event list. */
    public List<EventDayEvent> events = Collections.emptyList();

    /** Stored answers to the public sharing question. */
    public Set<String> publicAnswers = new HashSet<>();
    /** Re-send budget for an unconfirmed public_ok. */
    public int publicRetriesLeft = 3;
    /** Events that ended for a reason other than leaving or signing out;
     *  not offered again until the next event list. */
    public final Set<String> finishedIds = new HashSet<>();

    // --- Runtime state ---
    public LiveEvent liveState;
    /**
     * End of the joined event's window in TrustedClock milliseconds; 0 means unknown, and an
     * unknown window never ends the event by time.
     */
    public long closesMs;
    /**
     * Counts consecutive unclassified failures; backoffDelay reads it, and a success or a
     * not_joined answer resets it.
     */
    public int retryCount;
    /**
     * One request at a time. It is set before each post or get and cleared in both response
     * branches, including responses for an event already left.
     */
    public boolean requestInFlight;
    /**
     * Keyed by "action:user_id", so only crew requests for different users coexist under one
     * action. Insertion order makes scheduleNext send the oldest key first; replacing a key moves
     * it to the end.
     */
    public final Map<String, PendingRequest> pendingRequests = new LinkedHashMap<>();
    /**
     * A local state that the server has not confirmed yet. While non-null it overrides the
     * server's membership in getEffectiveState, and sendScheduled keeps sending it.
     */
    public EventStatus userState;
    /**
     * Sent alongside userState and cleared together with it on confirmation.
     */
    public String note = "";

    // --- Dismiss and suppression ---
    public final Set<String> dismissedIds = new HashSet<>();

    // --- The joined event ---
    public String eventId;
    /**
     * Fallback title for when the server state carries none.
     */
    public String title = "";

    /**
     * The preferences come from the application context and are shared with eventDayStore. The
     * store asks the host for the API on every call rather than capturing it once.
     */
    public LiveEventManager(Context context, LiveEventHost host) {
        this.host = host;
        prefs = context.getApplicationContext()
                .getSharedPreferences("live_event_state", Context.MODE_PRIVATE);
        eventDayStore = new LiveEventStore(new LiveEventStore.LiveEventHost() {
            @Override
            public HubApiService getApi() {
                return host.getApi();
            }

            @Override
            public String getCurrentEventId() {
                return host.getAccount();
            }
        }, prefs);
    }

    // --- Lifecycle ---------------------------------------------------------

    /** Lifecycle start: restore the joined event and open the poll loop. */
    public void restore() {
        // After release() a restore is a no-op, so a torn-down manager never restarts its loops.
        if (stopped) {
            return;
        }
        // Set before the account check, so a later resume() can still start polling once an
        // account exists.
        started = true;
        String account = host.getAccount();
        if (account == null) {
            // A logged-out launch has nothing to restore or poll.
            return;
        }
        // A missing saved account defaults to the current one and counts as a match. A different
        // account drops only the joined-event keys; dismissed ids and public answers are kept.
        String savedAccount = prefs.getString("account", account);
        if (!account.equals(savedAccount)) {
            clearPrefs();
        }
        // A copy is taken because the set returned by getStringSet must not be modified.
        Set<String> savedDismissed = prefs.getStringSet("dismissed", null);
        dismissedIds.clear();
        if (savedDismissed != null) {
            dismissedIds.addAll(savedDismissed);
        }
        Set<String> savedYes = prefs.getStringSet("public_answers", null);
        // Copied into a fresh set for the same reason; a missing key yields an empty set.
        publicAnswers = new HashSet<>(savedYes == null ? Collections.emptySet() : savedYes);
        // Older "public_no" answers are merged into public_answers once.
        Set<String> legacyNo = prefs.getStringSet("public_no", null);
        // The merged set is written back and the old key removed in the same edit, so this merge
        // runs at most once.
        if (legacyNo != null) {
            publicAnswers = new HashSet<>(EventStateStore.mergeStates(publicAnswers, legacyNo));
            prefs.edit().putStringSet("public_answers", new HashSet<>(publicAnswers))
                    .remove("public_no").apply();
        }
        // Restores the events that the arrival detector must not offer again, either because they
        // were left or already handled.
        alertScheduler.setSuppressed(prefs.getStringSet("start_left", null),
                prefs.getStringSet("start_done", null));
        if (prefs.contains("auto_join_start") || prefs.contains("start_no")) {
            // Obsolete keys.
            prefs.edit().remove("auto_join_start").remove("start_no").apply();
        }
        String savedId = prefs.getString("event_id", null);
        long savedCloses = prefs.getLong("closes_ms", 0L);
        // Only restores when nothing has been joined in this session, so restore never replaces a
        // live event id.
        if (eventId == null && savedId != null) {
            // A saved window end of 0 is unknown and is kept. For example, with a saved end of
            // 5,000 and a clock now at 6,000, the saved event is dropped instead of resumed.
            if (savedCloses > 0 && TrustedClock.nowMs() >= savedCloses) {
                clearPrefs(); // the window ran out while no one was polling
            } else {
                eventId = savedId;
                title = prefs.getString("title", "");
                closesMs = savedCloses;
                String armedId = prefs.getString("finish_armed", null);
                // The finish geofence is re-armed only when the armed marker belongs to the
                // restored event.
                if (savedId.equals(armedId)) {
                    geofence.arm();
                }
                Log.d("LiveEvent", "resuming live event " + eventId);
            }
        }
        // Does nothing when no event was restored, because scheduleSend needs an event id.
        scheduleSend(0);
        schedulePoll(POLL_INTERVAL_MS);
    }

    /** Terminal teardown: stop sending, remove callbacks, and clear listeners. */
    public void release() {
        // From here on, scheduleSend and schedulePoll post nothing, and every pending API callback
        // returns early on the stopped check.
        stopped = true;
        mainHandler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public void addListener(LiveEventListener listener) {
        // Null and duplicate listeners are ignored, so each listener receives each callback once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LiveEventListener listener) {
        listeners.remove(listener);
    }

    /** App-visibility pause: stop polling; keep sending only while sharing
     *  the position or while a state change is pending. */
    public void pause() {
        // Arrival detection stops with the poll loop. The send loop stops only for a joined event
        // that is neither sharing its position nor holding an unsent state; otherwise it keeps its
        // timer.
        mainHandler.removeCallbacks(pollRunnable);
        alertScheduler.reset();
        if (eventId != null && !isSharingLocation() && userState == null) {
            mainHandler.removeCallbacks(retryRunnable);
        }
    }

    /** Resume polling and send right away for a joined event. */
    public void resume() {
        // Before restore() or after release(), resume does nothing.
        if (!started || stopped) {
            return;
        }
        schedulePoll(POLL_INTERVAL_MS);
        if (eventId != null) {
            scheduleSend(0);
        }
    }

    // --- Getters -----------------------------------------------------------

    public LiveEvent getLiveState() {
        return liveState;
    }

    public LiveEventStore getStateStore() {
        return eventDayStore;
    }

    public String getEventId() {
        return eventId;
    }

    public String getTitle() {
        // The server's title wins whenever it is not empty.
        if (liveState != null && !liveState.title.isEmpty()) {
            return liveState.title;
        }
        return title;
    }

    public boolean isActive() {
        return eventId != null;
    }

    public boolean isJoined() {
        if (eventId == null) {
            return false;
        }
        // A pending LEFT counts as not joined at once, before the server confirms it.
        if (userState == EventStatus.LEFT) {
            return false;
        }
        // Before the first fetch the optimistic join stands.
        return liveState == null || liveState.isActiveMember() || userState != null;
    }

    public boolean isFinished(String eventId) {
        return eventId != null && finishedIds.contains(eventId);
    }

    /** Whether the rider's membership is paused. */
    public boolean isOwnerSharing() {
        // Despite the name, this is true only when the server membership is marked paused; the
        // geofence check receives this value.
        return liveState != null && liveState.me != null && liveState.me.paused;
    }

    /** Whether this device sends its position: joined, in a state that
     *  shows on the map, and not paused. */
    public boolean isSharingLocation() {
        // A pending state that does not show on the map turns sharing off at once, whatever the
        // server says.
        if (eventId == null || !getEffectiveState().showsOnMap) {
            return false;
        }
        // Before the first fetch the optimistic gate stands; once a
        // membership is known it decides.
        if (liveState != null && (liveState.me == null
                || !liveState.me.joined || liveState.me.paused)) {
            return false;
        }
        return true;
    }

    /** True when the event is open now, has not finished, and is not the
     *  event already joined. */
    public boolean isJoinable(EventDayEvent event) {
        if (event != null && event.isLiveJoinableAt(TrustedClock.nowMs()) && !finishedIds.contains(event.id)) {
            // The event already joined counts as joinable only when isJoined() is false, for
            // example while a LEFT state is pending.
            return !event.id.equals(eventId) || !isJoined();
        }
        return false;
    }

    /** The first open event that is not joined, dismissed or finished. */
    public EventDayEvent findPromptEvent() {
        long now = TrustedClock.nowMs();
        for (EventDayEvent event : events) {
            // Walks the list in server order, so the earliest matching event wins.
            if (!event.isLiveJoinableAt(now) || event.id.equals(eventId) || dismissedIds.contains(event.id)
                    || finishedIds.contains(event.id)) {
                continue;
            }
            return event;
        }
        return null;
    }

    /** 2 = joined, 1 = joinable, 0 = neither. */
    public int getJoinState(String id) {
        // An empty id or a logged-out account always gives 0.
        if (id != null && !id.isEmpty() && host.getAccount() != null) {
            if (id.equals(eventId)) {
                return 2;
            }
            // Only one event can be joined, so while one is joined every other id reports 0 even
            // if it is open. For example, with event A joined, B gets 0 and A gets 2.
            if (eventId != null) {
                return 0;
            }
            long now = TrustedClock.nowMs();
            for (EventDayEvent event : events) {
                if (id.equals(event.id) && event.isLiveJoinableAt(now) && !finishedIds.contains(id)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Precedence is the pending local state, then the server membership, then ACTIVE before any
     * state is known.
     */
    public EventStatus getEffectiveState() {
        EventStatus state = userState;
        if (state != null) {
            return state;
        }
        LiveEvent current = liveState;
        if (current != null) {
            return current.getMembershipState();
        }
        return EventStatus.ACTIVE;
    }

    // --- Joined event ------------------------------------------------------

    /** Join an event; the join publishes optimistically at once. */
    public void joinEvent(String eventId, String title) {
        // An empty id or a missing account makes the join a no-op, with no request and no
        // notification.
        if (eventId == null || eventId.isEmpty()) {
            return;
        }
        if (host.getAccount() == null) {
            return;
        }
        // resetState cancels the send timer and fails every queued callback of the old event
        // before the new id is set. Re-joining the same id keeps its server state.
        if (this.eventId != null && !this.eventId.equals(eventId)) {
            // The old event's leftovers go first.
            resetState();
        }
        this.eventId = eventId;
        if (title != null && !title.isEmpty()) {
            this.title = title;
        }
        // A join overrides an earlier "later" for this event.
        dismissedIds.remove(eventId);
        saveDismissed();
        // A new join gets a fresh re-send budget for public_ok.
        publicRetriesLeft = 3;
        JSONObject payload = buildRequest("join");
        putJson(payload, "platform", "dmd2");
        // The rider's stored public answer rides the join.
        EventStateStore.EventStateEntry decided = EventStateStore.findState(publicAnswers, eventId);
        // Only an answer with level 2 or more is sent. Its priority travels as public_v, and
        // public_ok is added only when the priority is positive.
        if (decided != null && decided.level >= 2) {
            putJson(payload, "public_v", decided.priority);
            if (decided.priority > 0) {
                putJson(payload, "public_ok", true);
            }
        }
        // If a request is in flight, the join is queued under "join:" and goes out when that
        // response's scheduleNext runs. The joinEvent method itself does not schedule a send.
        sendAction("join", payload);
        // An SOS already mirrored by the host carries over to the new event.
        SosHost sos = host.getSosHost();
        // The carried-over SOS becomes a pending local state, so the next sendScheduled sends it
        // as a state request.
        if (sos != null && sos.isMirroring()) {
            EventStatus effective = getEffectiveState();
            if (effective != EventStatus.SOS) {
                userState = EventStatus.SOS;
                note = "";
            }
        }
        notifyLiveState();
    }

    // --- Commands ----------------------------------------------------------

    /** SOS toggle from the host. */
    public void setSos(boolean on) {
        // The request is ignored while mirrorSos is pushing a change to the host, and also when no
        // event is joined. Turning SOS on requires a state that shows on the map.
        if (!mirroringSos && eventId != null && isJoined()) {
            EventStatus effective = getEffectiveState();
            if (on && effective != EventStatus.SOS && effective.showsOnMap) {
                userState = EventStatus.SOS;
                note = "";
            } else if (!on && effective == EventStatus.SOS) {
                userState = EventStatus.ACTIVE;
                note = "";
            } else {
                // Nothing changed, so no notification and no send.
                return;
            }
            notifyLiveState();
            scheduleSend(0);
        }
    }

    /** Sets the rider's state and note; sent as a "state" request. */
    public void setUserStateAndNote(EventStatus state, String note) {
        if (eventId == null || state == null) {
            return;
        }
        // A LEFT state tells the arrival detector to skip this event and persists that, so
        // auto-join does not bring the rider back.
        if (state == EventStatus.LEFT) {
            alertScheduler.skip(eventId);
            saveStartState();
        }
        // The previous effective state is read before userState is overwritten, so mirrorSos can
        // see an SOS edge in either direction.
        EventStatus old = getEffectiveState();
        userState = state;
        this.note = note != null ? note.trim() : "";
        mirrorSos(old, state);
        notifyLiveState();
        // Replaces any pending send timer with an immediate one; sendScheduled picks up userState
        // first.
        scheduleSend(0);
    }

    /**
     * Nothing is changed locally; the paused flag only shows once a later server state reports it.
     */
    public void sendPause(boolean paused) {
        if (eventId == null) {
            return;
        }
        JSONObject body = buildRequest("pause");
        putJson(body, "paused", paused);
        sendAction("pause", body);
    }

    // --- Public sharing ----------------------------------------------------

    public boolean isPublicNeeded() {
        // Server state that belongs to another event is never used to ask the question.
        if (liveState == null || eventId == null || !eventId.equals(liveState.eventId)) {
            return false;
        }
        return EventStateStore.isActive(liveState.publicPage, liveState.isActiveMember(),
                getPublicCount(), EventStateStore.getLevel(publicAnswers, eventId));
    }

    public int getPublicCount() {
        EventStateStore.EventStateEntry local = eventId != null
                ? EventStateStore.findState(publicAnswers, eventId) : null;
        // A stored answer that is not yet confirmed (enabled false, level 2 or more) wins over the
        // server's version until the server confirms it.
        if (local != null && !local.enabled && local.level >= 2) {
            return local.priority;
        }
        return liveState != null && liveState.me != null
                ? liveState.me.publicVersion : 0;
    }

    /** Stores the rider's answer locally and posts it through public_ok. */
    public void setPublicAnswer(int v) {
        if (eventId == null) {
            return;
        }
        // The answer is stored with enabled false, which means unconfirmed; checkPublicAnswer
        // flips it to true when the server's version matches.
        publicAnswers = new HashSet<>(
                EventStateStore.withState(publicAnswers, eventId, v, false));
        savePublicAnswers();
        publicRetriesLeft = 3; // a fresh answer earns a fresh budget
        sendPublicOk(v);
        notifyLiveState();
    }

    public final void sendPublicOk(int version) {
        LiveEvent state = liveState;
        LiveEvent.Membership me;
        // asked is true only when the server membership already carries a public version;
        // needsSend combines it with the version to decide whether to send at all.
        boolean asked = state != null && (me = state.me) != null && me.hasPublicVersion;
        if (!EventStateStore.needsSend(version, asked)) {
            return;
        }
        JSONObject body = buildRequest("public_ok");
        putJson(body, "public_v", version);
        publicPending = true;
        // The callback clears publicPending on every outcome, including a queued request that is
        // replaced or dropped by resetState.
        sendOrQueue("public_ok", body, (ok, error) -> publicPending = false);
    }

    /** Re-sends a stored public answer the server has not confirmed yet, or
     *  marks it confirmed once the server's version matches. */
    public final void checkPublicAnswer() {
        LiveEvent state = liveState;
        if (state != null) {
            LiveEvent.Membership me = state.me;
            if (me != null && me.hasPublicVersion) {
                String current = eventId;
                if (current != null) {
                    EventStateStore.EventStateEntry local = EventStateStore.findState(publicAnswers, current);
                    if (local != null && !local.enabled && local.level >= 2) {
                        int answer = local.priority;
                        // A match confirms the stored answer, so no re-send follows. For example,
                        // a stored answer of 2 with a server version of 1 and 3 retries left
                        // re-sends and leaves 2 retries; after three mismatches it stops until
                        // setPublicAnswer or joinEvent restores the budget.
                        if (answer == state.me.publicVersion) {
                            publicAnswers = new HashSet<>(
                                    EventStateStore.withState(publicAnswers, eventId, local.priority, true));
                            savePublicAnswers();
                            return;
                        }
                        // While a public_ok is in flight or queued, no second copy is sent.
                        if (!publicPending) {
                            int retries = publicRetriesLeft;
                            if (retries > 0) {
                                publicRetriesLeft = retries - 1;
                                sendPublicOk(answer);
                            }
                        }
                    }
                }
            }
        }
    }

    // --- Events ------------------------------------------------------------

    public void setEvents(List<EventDayEvent> events) {
        // The list is copied so later changes by the caller do not affect polling; null becomes an
        // empty list.
        this.events = events != null ? new ArrayList<>(events) : Collections.emptyList();
        // A new event list makes events that ended before eligible to be offered again.
        finishedIds.clear();
        notifyLiveState();
        // Restarts the poll loop if it had stopped, and postpones it by a full interval if it was
        // running.
        schedulePoll(POLL_INTERVAL_MS);
    }

    // --- Crew --------------------------------------------------------------

    public void sendCrew(String userId, String role) {
        if (eventId == null || userId == null) {
            return;
        }
        // The user_id in the body becomes part of the queue key, so a second crew change for the
        // same user replaces the queued one and fails its callback.
        JSONObject body = buildRequest("crew");
        putJson(body, "user_id", userId);
        putJson(body, "role", role != null ? role : "none");
        body.remove("v"); // crew never carries the version field
        sendAction("crew", body);
    }

    /**
     * Fails through the callback at once when no event is joined, so the caller always gets
     * exactly one result.
     */
    public void sendCrewPhone(String dialableNumber, LiveEventStore.ActionCallback callback) {
        if (eventId == null) {
            if (callback != null) {
                callback.onResult(false, null);
            }
            return;
        }
        JSONObject body = buildRequest("crew_phone");
        putJson(body, "phone", dialableNumber != null ? dialableNumber.trim() : "");
        body.remove("v"); // crew_phone never carries the version field
        sendOrQueue("crew_phone", body, callback);
    }

    // --- Dismiss -----------------------------------------------------------

    /** Arms the finish geofence for the joined event. */
    public void onFinish() {
        if (eventId == null) {
            return;
        }
        // The armed state is persisted under the event id so that restore can re-arm it after a
        // restart.
        geofence.arm();
        saveFinishArmed();
    }

    /** Local "later": keyed by event id. */
    public void dismiss(String eventId) {
        if (eventId == null) {
            return;
        }
        // findPromptEvent skips dismissed ids; saveDismissed may clear the whole set once it grows
        // past 50.
        dismissedIds.add(eventId);
        saveDismissed();
        notifyLiveState();
    }

    public void signOut() {
        // The id is captured before resetState nulls it, so listeners can still be told which
        // event ended.
        String endedId = eventId;
        resetState();
        clearPrefs();
        dismissedIds.clear();
        events = Collections.emptyList();
        publicAnswers = new HashSet<>();
        publicPending = false;
        // Public answers, including the old key, are removed from prefs as well as from memory.
        prefs.edit().remove("public_no").remove("public_answers").apply();
        lastNotifiedEventId = null;
        if (endedId != null) {
            for (LiveEventListener listener : listeners) {
                // onEnded gets an empty title and the cause signed_out; endEvent is not used, so
                // the event is not marked finished.
                listener.onEnded(endedId, "", "signed_out");
            }
        }
        // Listeners receive a null state after the reset.
        notifyLiveState();
    }

    // --- Location ----------------------------------------------------------

    /** Own position no older than two minutes while sharing, or null. */
    public double[] getCurrentLocation() {
        if (isSharingLocation() && host.hasFix()) {
            Location location = host.getLocation();
            if (location == null) {
                return null;
            }
            // Age is computed on the elapsed-realtime clock, converted from nanoseconds to
            // milliseconds. A negative age, with the fix stamped after now, is rejected. For
            // example, a fix 90 s old is returned and one 150 s old gives null.
            long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
            if (ageMs >= 0 && ageMs <= 120000L) {
                return new double[]{location.getLatitude(), location.getLongitude()};
            }
        }
        return null;
    }

    /**
     * Unlike the other fix readers this one applies no age limit; it reports the age and leaves
     * the judgment to the arrival detector.
     */
    public final ArrivalDetector.Sample currentFix() {
        Location location = host.getLocation();
        if (location == null) {
            return null;
        }
        long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        // A fix counts as simulated when the host says so or its provider is named "sim".
        boolean simulated = host.isSimulated() || "sim".equals(location.getProvider());
        // isMock exists from API 31; older releases use isFromMockProvider.
        boolean mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        // The sample's time is the fix's elapsed-realtime stamp in milliseconds. A fix without
        // accuracy carries NaN.
        return new ArrivalDetector.Sample(location.getLatitude(), location.getLongitude(),
                location.getElapsedRealtimeNanos() / 1_000_000L, ageMs,
                location.hasAccuracy() ? location.getAccuracy() : Float.NaN, simulated, mock);
    }

    public final JSONObject buildPing() {
        JSONObject body = buildRequest("ping");
        Location location = host.getLocation();
        // Position keys are left out when there is no fix or the fix is older than two minutes, so
        // a ping can carry only the battery level.
        if (location != null && host.hasFix()) {
            long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
            if (ageMs >= 0L && ageMs <= 120000L) {
                putJson(body, "lat", location.getLatitude());
                putJson(body, "lon", location.getLongitude());
                // The fix time is moved onto TrustedClock's timeline by subtracting its age. For
                // example, now 1,000,000 and an age of 4,000 give t = 996,000.
                putJson(body, "t", TrustedClock.nowMs() - ageMs);
                if (location.hasBearing()) {
                    // The bearing is rounded to a whole number, which Math.round returns as a
                    // long.
                    putJson(body, "hdg", Math.round(location.getBearing()));
                }
            }
        }
        int battery = host.getBatteryPercent();
        // A negative battery value means unknown, and the key is left out.
        if (battery >= 0) {
            putJson(body, "bat", battery);
        }
        return body;
    }

    // --- Internals ---------------------------------------------------------

    /** Arrival detection over the event list, while nothing is joined. */
    public final void poll() {
        // Runs only between restore() and release().
        if (!stopped && started) {
            // With auto-join off, the detector is reset and the loop does not reschedule itself;
            // setEvents, endEvent, resume or restore restarts it.
            if (!host.isAutoJoinEnabled()) {
                alertScheduler.reset();
                return;
            }
            // The loop reschedules itself only in this branch, with nothing joined, an account
            // present and a non-empty event list; in every other case it stops here.
            if (eventId == null && host.getAccount() != null && !events.isEmpty()) {
                long now = TrustedClock.nowMs();
                List candidates = new ArrayList<>(events.size());
                for (EventDayEvent event : events) {
                    // Each event is wrapped with the current trusted time and whether it has
                    // already finished, so the detector can rule it out.
                    candidates.add(ArrivalDetector.fromEventDay(event, now, finishedIds.contains(event.id)));
                }
                ArrivalDetector.Arrival match = alertScheduler.detectArrival(candidates, false, currentFix(),
                        SystemClock.elapsedRealtime());
                if (match != null) {
                    // A match is only a candidate; the membership check decides whether to join.
                    fetchStartCandidate(match, false);
                }
                schedulePoll(POLL_INTERVAL_MS);
                return;
            }
            alertScheduler.reset();
        }
    }

    /** Fetches the detected event to see the rider's membership before
     *  joining; a failed check is retried once after a minute. */
    public final void fetchStartCandidate(ArrivalDetector.Arrival match, boolean retried) {
        // The id is read once and used by both callbacks, even if the match object is reused by
        // the retry.
        String candidateId = match.target.id;
        if (!stopped && host.getApi() != null) {
            host.getApi().fetchLiveEvent("action=get&event_id=" + candidateId, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    if (stopped) {
                        return;
                    }
                    ArrivalDetector.Decision status = ArrivalDetector.decide(
                            LiveEvent.Membership.fromJson(json.optJSONObject("me")));
                    // LEFT marks the event skipped; STOP, or an event joined in the meantime,
                    // marks it done so it is not offered again.
                    if (status == ArrivalDetector.Decision.LEFT) {
                        alertScheduler.skip(candidateId);
                    } else if (status == ArrivalDetector.Decision.STOP) {
                        alertScheduler.dismissId(candidateId);
                    } else if (eventId != null) {
                        alertScheduler.dismissId(candidateId);
                    } else if (host.isAutoJoinEnabled()) {
                        // The event is marked done and persisted before the join, so a restart
                        // cannot trigger the same auto-join twice.
                        alertScheduler.dismissId(candidateId);
                        saveStartState();
                        joinEvent(candidateId, match.target.name);
                        for (LiveEventListener listener : listeners) {
                            listener.onJoined(candidateId, match.target.name);
                        }
                        return;
                    } else {
                        // With auto-join turned off during the check, the event only gets a
                        // cooldown and can be offered again later.
                        alertScheduler.setCooldown(candidateId, SystemClock.elapsedRealtime());
                    }
                    saveStartState();
                }

                @Override
                public void onFailure(String message, int code, String errorCode) {
                    if (stopped) {
                        return;
                    }
                    String reason = errorCode != null ? errorCode : "";
                    // These error codes mean the event cannot be joined now, so it is marked done
                    // and no retry is made.
                    switch (reason) {
                        case "not_launched":
                        case "window_closed":
                        case "live_off":
                        case "not_found":
                        case "not_going":
                            alertScheduler.dismissId(candidateId);
                            saveStartState();
                            return;
                        default:
                            Log.w("LiveEvent", "start check failed (" + code + " " + errorCode + "): " + message);
                            // One retry after 60 s, posted on mainHandler so release() cancels it;
                            // a second failure puts the event on cooldown instead.
                            if (!retried) {
                                mainHandler.postDelayed(() -> fetchStartCandidate(match, true), 60000L);
                                return;
                            }
                            alertScheduler.setCooldown(candidateId, SystemClock.elapsedRealtime());
                    }
                }
            });
        }
    }

    /** The timed send: pending state first, then the window's end, then a
     *  ping while sharing, else a plain get. */
    public final void sendScheduled() {
        // Nothing is sent with a request in flight; that request's response schedules the next
        // send.
        if (!stopped && eventId != null && !requestInFlight && host.getAccount() != null) {
            if (!host.isOnline()) {
                // Offline sends do not raise retryCount, so the wait stays at the current backoff
                // step, 5 s from a clean start.
                scheduleSend(backoffDelay());
                return;
            }
            // A pending state always goes before anything else and is re-sent on each tick until a
            // response clears it.
            if (userState != null) {
                JSONObject body = buildRequest("state");
                putJson(body, "state", userState.label);
                putJson(body, "note", note);
                sendAction("state", body);
                return;
            }
            // The window check runs only once server state exists, so an optimistic join is never
            // ended by a window end restored from prefs alone.
            if (liveState != null && closesMs > 0L && TrustedClock.nowMs() >= closesMs) {
                endEvent("window_closed");
                return;
            }
            if (isSharingLocation()) {
                sendAction("ping", buildPing());
                return;
            }
            fetchState();
        }
    }

    /**
     * Sets requestInFlight directly, bypassing the queue. Callers need eventId non-null, because
     * current.equals would throw otherwise.
     */
    public final void fetchState() {
        requestInFlight = true;
        String current = eventId;
        LiveEvent state = liveState;
        // Version keys are sent only when the cached state belongs to this event; otherwise they
        // are empty strings.
        String version = state != null && current.equals(state.eventId) ? liveState.version : "";
        String placesVersion = state != null && current.equals(state.eventId) ? liveState.placesVersion : "";
        host.getApi().fetchLiveEvent("action=get&event_id=" + current + "&v=" + version + "&pv=" + placesVersion,
                responseHandlerFor(current, "get"));
    }

    public final void sendAction(String action, JSONObject body) {
        sendOrQueue(action, body, null);
    }

    /** Sends at once, or queues while a request is in flight. */
    public final void sendOrQueue(String action, JSONObject body, LiveEventStore.ActionCallback callback) {
        // While a request is in flight, a queueable action replaces any queued one with the same
        // key and fails the old callback. Other actions, such as state and ping, are dropped; a
        // pending state survives in userState and is sent again later.
        if (requestInFlight) {
            if (!"state".equals(action)) {
                Log.d("LiveEvent", action + " waits for the request in flight");
            }
            if (QUEUEABLE_ACTIONS.contains(action)) {
                String key = action + ":" + body.optString("user_id", "");
                PendingRequest replaced = pendingRequests.remove(key);
                if (replaced != null) {
                    LiveEventStore.ActionCallback replacedCallback = replaced.callback;
                    if (replacedCallback != null) {
                        replacedCallback.onResult(false, null);
                    }
                }
                pendingRequests.put(key, new PendingRequest(action, body, callback));
                return;
            }
            if (callback != null) {
                callback.onResult(false, null);
            }
            return;
        }
        // The event id at send time goes with the handler, so a response for an event left in the
        // meantime is recognised as stale.
        requestInFlight = true;
        host.getApi().postLiveEvent(body, buildResponseHandler(eventId, action, callback));
    }

    public final HubApiService.JsonResultCallback responseHandlerFor(String requestEventId, String action) {
        return buildResponseHandler(requestEventId, action, null);
    }

    public final HubApiService.JsonResultCallback buildResponseHandler(String requestEventId, String action,
            LiveEventStore.ActionCallback callback) {
        // A "state" request clears the pending state only if it is still the one sent.
        EventStatus sentState = "state".equals(action) ? userState : null;
        return new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The in-flight flag is cleared even for stale responses, so the next event's loop
                // is not blocked.
                requestInFlight = false;
                retryCount = 0;
                if (!stopped && requestEventId != null && requestEventId.equals(eventId)) {
                    // If the rider changed state while the request was in flight, userState no
                    // longer matches and survives to be sent next.
                    if (sentState != null && sentState == userState) {
                        userState = null;
                        note = "";
                    }
                    applyServerState(json);
                    if (callback != null) {
                        callback.onResult(true, null);
                    }
                    // applyServerState may have ended the event; endEvent has already restarted
                    // the poll, so the send loop stops here.
                    if (eventId == null) {
                        return;
                    }
                    scheduleNext();
                    return;
                }
                // A stale response still drains the queue for the current event, but its payload
                // is ignored.
                if (callback != null) {
                    callback.onResult(false, null);
                }
                scheduleNext();
            }

            @Override
            public void onFailure(String message, int code, String errorCode) {
                requestInFlight = false;
                // The caller's callback gets the message whatever the error code.
                if (callback != null) {
                    callback.onResult(false, message);
                }
                if (!stopped && requestEventId != null && requestEventId.equals(eventId)) {
                    String reason = errorCode != null ? errorCode : "";
                    switch (reason) {
                        // These codes reject the request itself, so the pending state is dropped.
                        // Listeners hear about it only when there is no callback to report to.
                        case "organiser":
                        case "bad_request":
                        case "crew_full":
                        case "not_allowed":
                        case "bad_phone":
                            if (sentState != null && sentState == userState) {
                                userState = null;
                            }
                            if (callback == null) {
                                for (LiveEventListener listener : listeners) {
                                    listener.onActionFailed(action, message, errorCode);
                                }
                            }
                            scheduleNext();
                            return;
                        // The server does not count the rider as joined or sharing, so the state
                        // is refetched at once instead of waiting for the timer.
                        case "not_joined":
                        case "not_sharing":
                            if (sentState != null && sentState == userState) {
                                userState = null;
                            }
                            if ("join".equals(action) || "state".equals(action)) {
                                for (LiveEventListener listener : listeners) {
                                    listener.onActionFailed(action, message, errorCode);
                                }
                            }
                            retryCount = 0;
                            fetchState();
                            return;
                        // These codes end the event, and the code becomes the cause, so the event
                        // is also marked finished.
                        case "not_launched":
                        case "window_closed":
                        case "live_off":
                        case "not_found":
                        case "not_going":
                            if ("join".equals(action) || "pause".equals(action) || "state".equals(action)) {
                                for (LiveEventListener listener : listeners) {
                                    listener.onActionFailed(action, message, errorCode);
                                }
                            }
                            endEvent(errorCode);
                            return;
                        default:
                            // Unclassified failures back off. A failed join is reported only
                            // before any server state exists, and queued requests wait until a
                            // later response runs scheduleNext.
                            retryCount = retryCount + 1;
                            if ("join".equals(action) && liveState == null) {
                                for (LiveEventListener listener : listeners) {
                                    listener.onActionFailed(action, message, errorCode);
                                }
                            }
                            Log.w("LiveEvent", action + " failed (" + code + " " + errorCode + "): " + message);
                            scheduleSend(backoffDelay());
                            return;
                    }
                }
                scheduleNext();
            }
        };
    }

    /**
     * Each response sends at most one queued request, in insertion order. With the queue empty, it
     * chooses the next timer instead.
     */
    public void scheduleNext() {
        if (!pendingRequests.isEmpty() && eventId != null) {
            Iterator<PendingRequest> it = pendingRequests.values().iterator();
            PendingRequest next = it.next();
            it.remove();
            sendOrQueue(next.action, next.body, next.callback);
        } else if (eventId != null) {
            if (userState != null) {
                scheduleSend(0);
            } else if (isSharingLocation()) {
                Location location = host.getLocation();
                // Location speed is in metres per second, so moving faster than 2 m/s halves the
                // ping interval to 5 s.
                boolean moving = location != null && location.hasSpeed() && location.getSpeed() > 2.0f;
                scheduleSend(moving ? 5000 : 10000);
            } else {
                scheduleSend(15000); // paused or off: refresh-only
            }
        }
    }

    /** 5s, 10s, 20s, then 30s at most. */
    public final long backoffDelay() {
        // retryCount 0 and 1 both give 5 s, 2 gives 10 s, 3 gives 20 s, and 4 or more gives 40 s,
        // which is capped to 30 s.
        return Math.min(30000L, (1L << Math.min(3, Math.max(0, retryCount - 1))) * 5000L);
    }

    public void scheduleSend(long delayMs) {
        // Removing first leaves at most one send timer pending; a negative delay is clamped to 0.
        mainHandler.removeCallbacks(retryRunnable);
        if (!stopped && eventId != null) {
            mainHandler.postDelayed(retryRunnable, Math.max(0, delayMs));
        }
    }

    public void schedulePoll(long delayMs) {
        // As with sends, at most one poll timer is pending at a time.
        mainHandler.removeCallbacks(pollRunnable);
        if (!stopped && started) {
            mainHandler.postDelayed(pollRunnable, Math.max(0, delayMs));
        }
    }

    /** The common request keys: action, event id, and the joined event's
     *  versions when known. */
    public final JSONObject buildRequest(String action) {
        JSONObject json = new JSONObject();
        putJson(json, "action", action);
        putJson(json, "event_id", eventId);
        LiveEvent state = liveState;
        // The version key is added only when it is non-empty and belongs to this event. pv is
        // always present, and empty when unknown.
        if (state != null && state.eventId.equals(eventId) && !liveState.version.isEmpty()) {
            putJson(json, "v", liveState.version);
        }
        LiveEvent current = liveState;
        putJson(json, "pv", current != null && current.eventId.equals(eventId)
                ? liveState.placesVersion : "");
        return json;
    }

    public final void applyServerState(JSONObject json) {
        LiveEvent previous = liveState;
        // The previous state is passed in, and its SOS status is compared below before liveState
        // is replaced.
        LiveEvent current = LiveEvent.fromJson(previous, json);
        liveState = current;
        // Title and window end are updated only when the server supplies them, so an empty field
        // keeps the last known value.
        if (!liveState.title.isEmpty()) {
            title = liveState.title;
        }
        if (liveState.closesMillis > 0) {
            closesMs = liveState.closesMillis;
        }
        // The event is persisted before the end checks; endEvent then clears it from prefs again.
        saveState();
        if (!liveState.enabled) {
            endEvent("live_off");
            return;
        }
        // A server LEFT ends the event only when no local state is pending, so a rider's own
        // pending change is not overridden.
        if (liveState.me != null && liveState.me.state == EventStatus.LEFT
                && userState == null) {
            endEvent("left"); // left on another platform
            return;
        }
        // An SOS change coming from the server is mirrored to the host.
        if (previous != null && previous.me != null && liveState.me != null
                && userState == null
                && (previous.me.state == EventStatus.SOS)
                        != (liveState.me.state == EventStatus.SOS)) {
            mirrorSos(previous.me.state, liveState.me.state);
        }
        notifyLiveState();
        eventDayStore.applyState(liveState);
        checkPublicAnswer();
        // The prompt is raised once per event, the first time the public question is needed.
        if (isPublicNeeded() && !eventId.equals(lastNotifiedEventId)) {
            lastNotifiedEventId = eventId;
            String currentTitle = getTitle();
            for (LiveEventListener listener : listeners) {
                listener.onActiveEventChanged(currentTitle);
            }
        }
        // Alerts: the rider's own fix counts if it is at most ten minutes old.
        String myUserId = host.getAccount();
        Location location = host.getLocation();
        // Alerts accept a fix up to ten minutes old, and a stale fix passes NaN coordinates.
        // Unlike the two-minute checks, a negative age is not rejected here.
        boolean fixFresh = location != null && (SystemClock.elapsedRealtimeNanos()
                - location.getElapsedRealtimeNanos()) / 1_000_000L <= 600_000L;
        double myLat = fixFresh ? location.getLatitude() : Double.NaN;
        double myLng = fixFresh ? location.getLongitude() : Double.NaN;
        List<AlertTracker.NearbyAlert> fired = locationTracker.collectAlerts(liveState,
                myUserId, myLat, myLng, liveState.organiser || liveState.role != null);
        if (!fired.isEmpty()) {
            for (LiveEventListener listener : listeners) {
                listener.onAlerts(fired);
            }
        }
        checkGeofenceAlerts();
        notifyPlaces();
    }

    /** Finish geofence, fed with a fix at most two minutes old. */
    public final void checkGeofenceAlerts() {
        LiveEvent state = liveState;
        // The geofence is fed only while sharing, with no pending state and a fix at most two
        // minutes old.
        if (state != null && eventId != null && state.hasPosition() && isSharingLocation()
                && userState == null && host.hasFix()) {
            Location location = host.getLocation();
            if (location != null && (SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos()) / 1_000_000L <= 120000L) {
                boolean wasArmed = geofence.isArmed();
                boolean reached = geofence.checkMovement(location.getLatitude(), location.getLongitude(),
                        state.finishLat, state.finishLon, getEffectiveState(), isOwnerSharing());
                // The armed state is persisted only when this check changed it.
                if (geofence.isArmed() != wasArmed) {
                    saveFinishArmed();
                }
                if (reached) {
                    String currentTitle = getTitle();
                    for (LiveEventListener listener : listeners) {
                        listener.onMovement(currentTitle);
                    }
                }
            }
        }
    }

    /** Place alerts for the joined event; places already alerted are
     *  remembered per event. */
    public final void notifyPlaces() {
        LiveEvent state = liveState;
        if (state != null && eventId != null && !state.places.isEmpty() && isSharingLocation()) {
            // The first place check for an event reloads its already-alerted places from prefs,
            // which also covers a restored event.
            if (!eventId.equals(lastPlaceEventId)) {
                loadPlaces();
            }
            Location location = host.getLocation();
            double latitude;
            double longitude;
            // Without a fresh fix the coordinates are NaN, and the tracker is still called with
            // them.
            if (location != null && host.hasFix() && (SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos()) / 1_000_000L <= 120000L) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                latitude = Double.NaN;
                longitude = Double.NaN;
            }
            long serverTime = state.serverNow;
            // Server time is used when the response carries it; a value of 0 or less falls back to
            // the trusted clock.
            long now = serverTime <= 0L ? TrustedClock.nowMs() : serverTime;
            LiveEvent.Membership me = state.me;
            List<PositionTracker.Alert> alerts = placeTracker.check(state.places,
                    me != null ? me.reached : Collections.EMPTY_MAP, now, latitude, longitude);
            if (!alerts.isEmpty()) {
                // Saved before the listeners run, so a restart does not repeat these alerts.
                savePlaces();
                for (PositionTracker.Alert alert : alerts) {
                    for (LiveEventListener listener : listeners) {
                        listener.onPlaceAlert(alert);
                    }
                }
            }
        }
    }

    public final void loadPlaces() {
        placeTracker.reset();
        lastPlaceEventId = eventId;
        Set<String> given = prefs.getStringSet("place_given", null);
        if (given != null && eventId != null) {
            // The "|" in the prefix keeps ids apart. For example, with event "12" an entry
            // "123|gate" does not match, while "12|gate" restores "gate".
            String prefix = eventId + "|";
            List<String> restored = new ArrayList<>();
            for (String entry : given) {
                if (entry.startsWith(prefix)) {
                    restored.add(entry.substring(prefix.length()));
                }
            }
            placeTracker.restore(restored);
        }
    }

    public final void endEvent(String cause) {
        String endedId = eventId;
        // The title is read before resetState clears both the server state and the fallback.
        String endedTitle = getTitle();
        // A left event is also dismissed and skipped by arrival detection, so it is neither
        // prompted nor auto-joined again.
        if ("left".equals(cause) && endedId != null) {
            dismissedIds.add(endedId);
            saveDismissed();
            alertScheduler.skip(endedId);
            saveStartState();
        }
        // Every cause except left and signed_out marks the event finished until the next event
        // list.
        if (endedId != null && !"left".equals(cause) && !"signed_out".equals(cause)) {
            finishedIds.add(endedId);
        }
        // Listeners run after the reset and prefs clear, so any query they make sees no joined
        // event.
        resetState();
        clearPrefs();
        Log.d("LiveEvent", "live event " + endedId + " ended: " + cause);
        for (LiveEventListener listener : listeners) {
            listener.onEnded(endedId, endedTitle, cause);
        }
        notifyLiveState();
        // Restarts arrival detection now that nothing is joined.
        schedulePoll(POLL_INTERVAL_MS);
    }

    /**
     * requestInFlight is left alone. The old request's response still clears it, and the stale-id
     * check ignores its payload.
     */
    public final void resetState() {
        mainHandler.removeCallbacks(retryRunnable);
        eventId = null;
        title = "";
        closesMs = 0L;
        liveState = null;
        userState = null;
        note = "";
        // The queue is copied and cleared before the callbacks run, so a callback that queues
        // again does not affect this loop.
        List<PendingRequest> dropped = new ArrayList<>(pendingRequests.values());
        pendingRequests.clear();
        for (PendingRequest request : dropped) {
            LiveEventStore.ActionCallback callback = request.callback;
            if (callback != null) {
                callback.onResult(false, null);
            }
        }
        retryCount = 0;
        locationTracker.reset();
        geofence.disarm();
        placeTracker.reset();
        lastPlaceEventId = null;
        eventDayStore.reset();
    }

    public final void notifyLiveState() {
        for (LiveEventListener listener : listeners) {
            listener.onLiveStateChanged(liveState);
        }
    }

    // --- Persistence -------------------------------------------------------

    public final void clearPrefs() {
        // Only the joined event's keys are cleared; account, dismissed ids, public answers and
        // arrival suppression stay.
        prefs.edit().remove("event_id").remove("title").remove("closes_ms").remove("finish_armed")
                .remove("place_given").apply();
    }

    public final void saveState() {
        if (eventId == null) {
            return;
        }
        // The account is saved next to the event so that restore can spot a switch of account.
        SharedPreferences.Editor editor = prefs.edit()
                .putString("account", host.getAccount() != null ? host.getAccount() : "")
                .putString("event_id", eventId);
        editor.putString("title", title != null ? title : "").putLong("closes_ms", closesMs).apply();
    }

    public final void saveDismissed() {
        // Past 50 entries the whole set is cleared rather than trimmed. For example, the 51st
        // dismissal wipes all 51.
        if (dismissedIds.size() > 50) {
            dismissedIds.clear();
        }
        prefs.edit().putStringSet("dismissed", new HashSet<>(dismissedIds)).apply();
    }

    public final void saveFinishArmed() {
        if (eventId == null) {
            return;
        }
        // The marker stores the event id, so restore re-arms only that event.
        if (geofence.isArmed()) {
            prefs.edit().putString("finish_armed", eventId).apply();
            return;
        }
        prefs.edit().remove("finish_armed").apply();
    }

    public final void savePlaces() {
        if (eventId == null) {
            return;
        }
        Set<String> entries = new HashSet<>();
        for (String place : placeTracker.getGiven()) {
            entries.add(eventId + "|" + place);
        }
        // The whole set is overwritten, so only the current event's entries remain under
        // place_given.
        prefs.edit().putStringSet("place_given", entries).apply();
    }

    public final void savePublicAnswers() {
        // A copy is stored so later changes to publicAnswers cannot alter the set handed to the
        // editor.
        prefs.edit().putStringSet("public_answers", new HashSet<>(publicAnswers)).apply();
    }

    public final void saveStartState() {
        // Persists both suppression sets that restore hands back to the arrival detector.
        prefs.edit().putStringSet("start_left", new HashSet<>(alertScheduler.getSkippedIds()))
                .putStringSet("start_done", new HashSet<>(alertScheduler.getDismissedIds()))
                .apply();
    }

    // --- SOS mirror --------------------------------------------------------

    public final void mirrorSos(EventStatus old, EventStatus updated) {
        SosHost sos = host.getSosHost();
        if (sos == null) {
            return;
        }
        mirroringSos = true;
        try {
            // The host is switched only when its state differs, and turning it on also requires
            // the host to report itself available.
            if (updated == EventStatus.SOS && old != EventStatus.SOS) {
                if (sos.isAvailable() && !sos.isMirroring()) {
                    sos.setMirroring(true);
                }
            } else if (old == EventStatus.SOS && updated != EventStatus.SOS
                    && sos.isMirroring()) {
                sos.setMirroring(false);
            }
        } catch (RuntimeException e) {
            Log.w("LiveEvent", "group help mirror failed: " + e.getMessage());
        } finally {
            // Cleared in finally, so the guard cannot stay set after an exception.
            mirroringSos = false;
        }
    }

    /**
     * Everything the manager reads from its surroundings: the API, connectivity, the account, the
     * fix, SOS, battery and the auto-join setting.
     */
    public interface LiveEventHost {
        HubApiService getApi();

        boolean isOnline();

        String getAccount();

        Location getLocation();

        SosHost getSosHost();

        boolean isSimulated();

        boolean isAutoJoinEnabled();

        boolean hasFix();

        int getBatteryPercent();
    }

    /**
     * setMirroring may call back into setSos; mirrorSos guards against that with the mirroringSos
     * flag.
     */
    public interface SosHost {
        boolean isAvailable();

        void setMirroring(boolean mirroring);

        boolean isMirroring();
    }

    /**
     * A queued request. The callback, when present, gets exactly one result: from the eventual
     * response, from replacement in the queue, or from resetState.
     */
    public static final class PendingRequest {
        public final String action;
        public final JSONObject body;
        public final LiveEventStore.ActionCallback callback;

        public PendingRequest(String action, JSONObject body,
                LiveEventStore.ActionCallback callback) {
            this.action = action;
            this.body = body;
            this.callback = callback;
        }
    }
}
