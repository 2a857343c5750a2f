package com.renvaren.dmdplayground.hub.eventday;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.utils.TrustedClock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the hub's event-day events in sync: fetches them, puts their GPX and roadbook files on
 * the unit and the map, and drives the event tiles and roadbook states shown by the host.
 */
public class EventDay {

    static final String TAG = "EventDay";

    /** Change feed for whoever renders events. */
    public interface EventsListener {
        void onEvents(List<Event> events);
    }

    /**
     * The channel into the hosting Activity: UI callbacks, unit state and the roadbook file
     * operations.
     */
    public interface Host {
        boolean isAutoOpen();
        boolean isUnitConnected();
        String getCurrentUnit();
        String getUnitKey();
        boolean isRoadbookRemoved(String fileId);
        boolean isRoadbookLocked(String fileId);
        boolean isMapBusy();
        boolean hasRoadbookOnUnit(String fileId, File source);

        void openEventDay(Event event, List<RoadbookState> roadbooks);
        void openEventRoadbook(Event event, List<RoadbookState> roadbooks);
        void openUpcomingEvent(Event event, long startsInMs, List<RoadbookState> roadbooks);
        boolean openEventPdf(Event event, Event.EventFile file);
        void clearMapFocus();
        void setRoadbook(Event.EventFile file, File source, boolean autoOpen);
        boolean closeRoadbook(Event.EventFile file, File source);
        void downloadRoadbookToUnit(Event.EventFile file, File source, BooleanCallback onDone);
        void removeFromMap(String fileId);
        void setEventLines(List<Object[]> events);
        HubApiService getHubService();
    }

    /** Completion callback of a roadbook handover. */
    public interface BooleanCallback { void onResult(boolean ok); }

    /**
     * Every timer and every download completion runs through this main-looper handler, so these
     * plain sets and fields are touched from one thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final EventDayStore store;
    public final Host host;

    public EventsListener listener;

    /**
     * Set only by start(). Methods that are public entry points return early until it is true.
     */
    public boolean started;
    /**
     * Set only by stop() and never cleared in this class, so after stop() this instance stays
     * inert.
     */
    public boolean stopped;
    /**
     * Lets only one getEventDay request run at a time. Both callback branches clear it before
     * doing anything else.
     */
    public boolean fetchInFlight;
    /**
     * Event key of the event whose tile or roadbook was last opened. It is cleared when that event
     * leaves a fetch or ends.
     */
    public String focusKey;
    public String selectedKey;
    /**
     * Built by buildSignature. host.openEventDay fires again only when this changes.
     */
    public String lastSignature;
    /**
     * elapsedRealtime ms of the last fetch attempt. A value of 0 means never, which turns off the
     * two-minute guard.
     */
    public long lastFetchTime;

    /** Upcoming events already shown once. */
    public final Set<String> deferredKeys = new HashSet<>();
    /** Event files currently being put on the unit. */
    public final Set<String> loadingKeys = new HashSet<>();
    /** Event files currently being downloaded from the hub. */
    public final Set<String> inFlightDownloads = new HashSet<>();
    /** When each file's last download attempt failed; throttles the retry. */
    public final Map<String, Long> fetchTimes = new HashMap<>();

    /** Backoff between event-day fetches. */
    public final ReminderTimer backoff = new ReminderTimer();
    /** Fires the skipped {@link #fetchEventDay} as soon as the backoff window opens. */
    public final Runnable fetchRunnable =
            () -> { if (backoff.consumeReady()) fetchEventDay(true); };

    /** My Events keys that already triggered a fetch. */
    public final Set<String> notifiedEvents = new HashSet<>();

    /** Re-runs {@link #refresh()} the moment the end of an active event falls due. */
    public final Runnable refreshRunnable = () -> refresh();

    /** Periodic tick: re-arms itself and forces a fetch. */
    public final Runnable tickRunnable = () -> { scheduleTick(); fetchEventDay(true); };

    /** Extra {@link #refresh()} subscribers. Snapshot-iterated so a {@link #refresh()} triggered
     *  from a listener can't ConcurrentModify this set. */
    public final java.util.Set<Runnable> listeners = new java.util.LinkedHashSet<>();

    public EventDay(Host host, EventDayStore store) {
        this.host = host;
        this.store = store;
    }

    /**
     * These static accessors give RoadbookStreamCallback and RoadbookFileCallback access to the
     * owner's state.
     */
    public static boolean isStopped(EventDay eventDay) {
        return eventDay.stopped;
    }

    public static Set<String> getInFlightDownloads(EventDay eventDay) {
        return eventDay.inFlightDownloads;
    }

    public static Host getHost(EventDay eventDay) {
        return eventDay.host;
    }

    public static Handler getHandler(EventDay eventDay) {
        return eventDay.handler;
    }

    public static Map<String, Long> getFetchTimes(EventDay eventDay) {
        return eventDay.fetchTimes;
    }

    public static EventDayStore getStore(EventDay eventDay) {
        return eventDay.store;
    }

    public static void runRefreshOf(EventDay eventDay) {
        eventDay.refresh();
    }

    public List<Event> getEvents() {
        return store.getAllEvents();
    }

    public void setSkipKeys(Set<String> keys) {
        store.setSkipKeys(keys);
    }

    /**
     * A listener set after start() gets the current events at once. Before start() nothing is
     * pushed until start() notifies.
     */
    public void setListener(EventsListener l) {
        this.listener = l;
        if (l != null && started) notifyListener();
    }

    /** Fetches when My Events reports an event event day doesn't hold yet (not yet reminded). */
    public void onMyEventsChanged(List<Object[]> myEvents) {
        if (!started || stopped || host.getUnitKey() == null) return;
        long now = TrustedClock.now();
        List<String> fresh = EventUtils.findMissingSocialKeys(myEvents, store.getAllEvents(), now);
        // notifiedEvents lets each missing key trigger at most one request until reset().
        fresh.removeAll(notifiedEvents);
        if (fresh.isEmpty()) return;
        notifiedEvents.addAll(fresh);
        Log.i(TAG, "My Events holds " + fresh.size()
                + " event(s) event day does not know: fetching");
        // This goes through the backoff instead of fetching directly, so a burst of My Events
        // changes does not fetch once per change.
        scheduleRetryFetch();
    }

    /** Host Activity resumed: fetch unless one ran within the last two minutes, then re-evaluate. */
    public void onResume() {
        if (!started || stopped || host.getUnitKey() == null) return;
        // A non-forced fetch respects the two-minute guard. refresh() still runs at once on the
        // cached events.
        fetchEventDay(false);
        refresh();
    }

    /**
     * Arms the next backoff window; the fetch it skipped fires by itself when the window closes.
     */
    public void scheduleRetryFetch() {
        if (!started || stopped || host.getUnitKey() == null) return;
        long delay = backoff.requestStart(SystemClock.elapsedRealtime());
        // A delay of -1 from requestStart posts nothing.
        if (delay != -1L) handler.postDelayed(fetchRunnable, delay);
    }

    /** Unbind / user data reset: wipe the store and every live surface. */
    public void reset() {
        // Map entries are removed before store.clear(), because the keys come from the store. Own
        // files are never removed here.
        for (Event e : store.getAllEvents()) {
            for (Event.EventFile file : e.files) {
                if (store.getMapKeys().contains(EventUtils.socialEventFileKey(e, file)) && !file.ownFile)
                    host.removeFromMap(file.fileId);
            }
        }
        store.clear();
        deferredKeys.clear();
        notifiedEvents.clear();
        selectedKey = null;
        notifyListener();
        runListeners();
        // reset() leaves started and stopped untouched, so the instance keeps working afterwards.
        handler.removeCallbacks(refreshRunnable);
        handler.removeCallbacks(tickRunnable);
        handler.removeCallbacks(fetchRunnable);
        backoff.reset();
    }

    /** Loads the stored events and starts fetching, or a plain pass when the unit is offline. */
    public void start() {
        // After stop() this does nothing, because stopped is never cleared.
        if (!stopped) {
            started = true;
            store.load();
            String unitKey = host.getUnitKey();
            if (unitKey != null) {
                // another unit's events are dropped
                if (!store.getBoundUnitKey().isEmpty() && !store.getBoundUnitKey().equals(unitKey)) {
                    store.clear();
                }
                // Ended events are dropped before the listener first sees the list.
                removeEndedEvents(EventUtils.activeEventIds(store.getAllEvents(), TrustedClock.now()));
                notifyListener();
                if (host.isUnitConnected()) {
                    // Both fetch callbacks run refresh() and scheduleTick(), so they are not run
                    // here as well.
                    fetchEventDay(true);
                    return;
                }
                // When the unit is offline only the cached events are evaluated, with no fetch.
                refresh();
                scheduleTick();
            }
        }
    }

    /**
     * Pending posts are cancelled. Callbacks already in flight check stopped themselves.
     */
    public void stop() {
        stopped = true;
        handler.removeCallbacks(refreshRunnable);
        handler.removeCallbacks(tickRunnable);
        handler.removeCallbacks(fetchRunnable);
    }

    // =====================================================================================
    // Refresh — one pass of the Event Day
    // =====================================================================================

    /** Opens the next event's roadbook, the nearest upcoming tile otherwise. */
    public final void refresh() {
        // The end-of-event timer is cancelled here and re-armed by scheduleRefreshTimer() at the
        // end, so at most one is ever pending.
        handler.removeCallbacks(refreshRunnable);
        if (stopped || host.getUnitKey() == null) return;
        long nowSec = TrustedClock.now();

        // drop ended events' roadbooks off the map
        removeEndedEvents(EventUtils.activeEventIds(store.getAllEvents(), nowSec));
        List<Event> events = store.getAllEvents();
        Set<String> mapKeys = store.getMapKeys();

        for (EventUtils.EventFileRef ref : EventUtils.cachedFilesIn(events, nowSec, mapKeys)) {
            host.removeFromMap(ref.file.fileId);
        }

        // This first pass runs with allowOpen false, so it only handles outdated PDFs. Only the
        // pass after focus selection may open a PDF.
        checkAllRoadbooks(events, nowSec, false);

        // load event files onto the unit in the background
        Set<String> keysHandled = new HashSet<>(mapKeys);
        keysHandled.addAll(store.getLockedKeys());
        boolean anyOverLimit = false;
        for (EventUtils.EventFileRef ref : EventUtils.autoDownloadFiles(events, nowSec, keysHandled)) {
            String key = ref.key();
            // This prevents a second upload of a file whose upload is still in flight.
            if (loadingKeys.contains(key)) continue;
            if (ref.file.ownFile || host.isRoadbookRemoved(ref.file.fileId)) {
                store.markSkipped(key); // own / removed — still in the list, only no auto-map
                continue;
            }
            if (store.canDownload(ref.file)) {
                loadingKeys.add(key);
                EventDay self = this;
                // The callback can arrive after the event ended, so hasEventWithId is checked
                // against the store at completion time.
                host.downloadRoadbookToUnit(ref.file, store.getRoadbookFile(ref.file), ok -> {
                    self.loadingKeys.remove(key);
                    if (ok && !self.hasEventWithId(ref.event.id)) {
                        // the event ended while the upload was in flight: undo the send
                        self.host.removeFromMap(ref.file.fileId);
                    } else if (ok) {
                        self.store.markOnMap(key);
                    } else {
                        self.store.markSkipped(key);
                        Log.w(TAG, "could not put "
                                + ref.file.fileId + " on the map");
                    }
                    // Each completion starts a new pass, so the tiles and the next pending
                    // roadbook reflect the result.
                    self.refresh();
                });
            } else {
                // The file has no usable local copy yet. This is handled after the loop.
                anyOverLimit = true;
            }
        }

        // open the first pending roadbook the unit doesn't hold yet
        for (EventUtils.EventFileRef ref :
                EventUtils.pendingRoadbooks(events, nowSec, keysHandled)) {
            if (!host.hasRoadbookOnUnit(ref.file.fileId, store.getRoadbookFile(ref.file))) {
                if (host.isMapBusy()) {
                    store.markSkipped(ref.key());
                    continue;
                }
                if (!store.canDownload(ref.file)) { anyOverLimit = true; continue; }
                // autoOpen is false: the rider did not pick it.
                host.setRoadbook(ref.file, store.getRoadbookFile(ref.file), false);
                store.markOnMap(ref.key());
                Log.i(TAG, "event roadbook open: " + ref.file.fileId);
            } else {
                store.markOnMap(ref.key()); // already on the unit — just record it, no handover
                continue;
            }
            break;
        }

        // files that could not be downloaded: rebuild the download plan and refetch
        if (anyOverLimit) {
            // rebuildMarkers starts the missing downloads. The non-forced fetch keeps the
            // two-minute guard, so a missing file does not refetch on every pass.
            rebuildMarkers();
            fetchEventDay(false);
        }

        Event selected = EventUtils.findNextEvent(events, nowSec, store.getSkipKeys());
        // While a file of the selected event is still uploading, only the signature is updated.
        // The upload's own refresh() opens the event later.
        if (selected != null && !hasPendingRoadbook(selected)) {
            store.setFocusEvent(EventUtils.eventKey(selected));
            focusKey = EventUtils.eventKey(selected);
            List<RoadbookState> rbList = buildRoadbookStates(selected, nowSec);
            host.openEventRoadbook(selected, rbList);
            setFocus(selected, rbList);
        } else if (selected == null) {
            Event upcoming = EventUtils.findUpcomingEvent(events, nowSec, deferredKeys);
            if (upcoming != null) {
                // deferredKeys makes each upcoming tile open only once until reset().
                deferredKeys.add(EventUtils.eventKey(upcoming));
                focusKey = EventUtils.eventKey(upcoming);
                List<RoadbookState> rbList = buildRoadbookStates(upcoming, nowSec);
                host.openUpcomingEvent(upcoming, upcoming.startTs - nowSec, rbList);
                setFocus(upcoming, rbList);
            } else {
                maybeUpdateSignature(events, nowSec);
            }
        } else {
            maybeUpdateSignature(events, nowSec);
        }

        // This second pass may open an outdated PDF, now that focus is decided.
        checkAllRoadbooks(events, nowSec, true);

        runListeners(); // after every auto-load / focus step, so the card reflects the state
        // This re-arms the timer cancelled at the top.
        scheduleRefreshTimer(); // end-of-the-current-event refresh
    }

    /** Per-file state codes of one event for the pager/modal. */
    public final List<RoadbookState> buildRoadbookStates(Event event, long nowSec) {
        List<RoadbookState> states = new ArrayList<>();
        boolean unitConnected = host.isUnitConnected();
        for (Event.EventFile gpx : event.getGpxFiles()) {
            int state;
            if (host.isRoadbookLocked(gpx.fileId)) {
                state = 0;
            } else if (gpx.ownFile) {
                state = 4;
            } else if (!gpx.loadOnMap) {
                state = 3;
            } else if (!gpx.isAvailableAt(nowSec) && !gpx.isExpiredAt(nowSec)) {
                state = 1;
            } else if (!loadingKeys.contains(EventUtils.socialEventFileKey(event, gpx))
                    && (!unitConnected || store.canDownload(gpx))) {
                state = 2;
            } else {
                state = 7;
            }
            states.add(new RoadbookState(gpx, state));
        }
        for (Event.EventFile rb : event.getRoadbookFiles()) {
            int state;
            if (host.hasRoadbookOnUnit(rb.fileId, store.getRoadbookFile(rb))) {
                state = 5;
            } else if (!rb.isAvailableAt(nowSec) && !rb.isExpiredAt(nowSec)) {
                state = 1;
            } else if (store.canDownload(rb)) {
                state = 6;
            } else {
                state = unitConnected ? 7 : 2;
            }
            states.add(new RoadbookState(rb, state));
        }
        return states;
    }

    /**
     * True while any file of the event is being put on the unit.
     */
    public final boolean hasPendingRoadbook(Event event) {
        for (Event.EventFile f : event.files) {
            if (loadingKeys.contains(EventUtils.socialEventFileKey(event, f))) return true;
        }
        return false;
    }

    /** False when no focus key is stored for the event; otherwise checks the stored key (or
     *  {@code legacyOwnerKey} when it is empty) against the current events. */
    public boolean isEventActive(String eventId, String legacyOwnerKey) {
        String key = store.getStoredFocusKey(eventId);
        if (key == null) return false;
        if (key.isEmpty()) key = legacyOwnerKey;
        return EventUtils.hasFileFor(store.getAllEvents(), key, TrustedClock.now());
    }

    public final boolean hasEventWithId(String eventId) {
        for (Event e : store.getAllEvents()) {
            if (e.id.equals(eventId)) return true;
        }
        return false;
    }

    public final void notifyListener() {
        EventsListener l = listener;
        // The listener gets a copy, so it cannot change the store's list.
        if (l != null) l.onEvents(new ArrayList<>(store.getAllEvents()));
    }

    public final void runListeners() {
        for (Runnable r : new ArrayList<>(listeners)) r.run();
    }

    /** Registers/removes an extra {@link #refresh()} subscriber. */
    public void registerRunnable(Runnable runnable, boolean add) {
        // A null runnable is ignored. The set is a LinkedHashSet, so registering twice keeps one
        // entry and run order follows registration.
        if (runnable == null) return;
        if (add) listeners.add(runnable); else listeners.remove(runnable);
    }

    // =====================================================================================
    // Fetching
    // =====================================================================================

    /**
     * Fetches the event day and replaces the stored events. Skipped while a fetch is in flight,
     * while the unit is offline and, unless {@code force}, within two minutes of the last one.
     */
    public final void fetchEventDay(boolean force) {
        if (stopped || fetchInFlight) return;
        String fetchUnit = host.getUnitKey();
        if (fetchUnit == null || !host.isUnitConnected()) return;

        long nowMs = SystemClock.elapsedRealtime();
        // For example, with a last fetch at 1_000_000 ms, a non-forced call at 1_100_000 is
        // skipped (100 s is less than 120 s), and one at 1_120_000 runs.
        if (!force && lastFetchTime > 0 && nowMs - lastFetchTime < 120_000L) return;

        fetchInFlight = true;
        // arm on the attempt, not the completion
        lastFetchTime = nowMs;
        // The backoff window also counts from the attempt, so a failed or hanging request still
        // blocks the next one.
        backoff.arm(nowMs);
        host.getHubService().getEventDay(new HubApiService.EventListCallback() {
            @Override
            public void onResult(List<Event> fetched) {
                fetchInFlight = false;
                scheduleBackoffRetry();
                // A result for a unit that changed during the request is dropped without touching
                // the store.
                if (stopped || !fetchUnit.equals(host.getUnitKey())) return;

                long fetchSec = TrustedClock.now();
                // events missing from the fetched list are ended first
                if (fetchUnit.equals(store.getBoundUnitKey())) {
                    removeEndedEvents(EventUtils.finishedEventIds(store.getAllEvents(), fetched, fetchSec));
                }
                List<Event> newEvents = EventUtils.unfinishedEvents(fetched, fetchSec);

                // The diff must be built against the old events before setEventsForUnit replaces
                // them. It is null after a unit switch.
                EventUtils.SyncDiff diff = fetchUnit.equals(store.getBoundUnitKey())
                        ? EventUtils.buildSyncDiff(
                                store.getAllEvents(), newEvents,
                                store.getMapKeys(), store.getLockedKeys(), fetchSec)
                        : null;

                store.setEventsForUnit(fetchUnit, newEvents);
                if (diff != null && !diff.isEmpty()) {
                    applyFileChanges(diff);
                }
                notifyListener();

                Log.d(TAG, "event-day: " + newEvents.size() + " event(s), unit clock off by "
                        + TrustedClock.getOffsetMs() + " ms");

                // Focus is dropped when its event is no longer in the fetched list.
                if (focusKey != null) {
                    boolean found = false;
                    for (Event e : newEvents) {
                        if (focusKey.equals(EventUtils.eventKey(e))) { found = true; break; }
                    }
                    if (!found) {
                        host.clearMapFocus();
                        focusKey = null;
                    }
                }

                // Markers are rebuilt before refresh(), so the pass sees the new key sets.
                rebuildMarkers();
                refresh();
                scheduleTick();
            }

            @Override
            public void onError(String error) {
                fetchInFlight = false;
                scheduleBackoffRetry();
                Log.w(TAG, "event-day fetch failed: " + error);
                // failed fetch: keep the cache, but still re-evaluate
                refresh();
                scheduleTick();
            }
        });
    }

    /** Posts the skipped fetch for when the backoff window allows it. */
    public final void scheduleBackoffRetry() {
        // A delay of -1 means no retry is needed. Nothing is posted after stop().
        long delay = backoff.retryDelay(SystemClock.elapsedRealtime());
        if (delay != -1L && !stopped) handler.postDelayed(fetchRunnable, delay);
    }

    // =====================================================================================
    // Marker sync
    // =====================================================================================

    /** A file counts as ready when it can be downloaded, or when it is a PDF flagged outdated. */
    public final boolean isRoadbookReady(Event.EventFile f) {
        return store.canDownload(f)
                || (f.isRoadbookPdf() && store.isPdfOutdated(f));
    }

    /** Opens a roadbook the rider picked, if its window is open and it is on the unit or local.
     *  Returns true when it was handed to the map. */
    public boolean openRiderRoadbook(String eventId, String fileId) {
        if (eventId == null || fileId == null || host.getUnitKey() == null) return false;
        long nowSec = TrustedClock.now();
        for (Event e : store.getAllEvents()) {
            if (!eventId.equals(e.id)) continue;
            for (Event.EventFile f : e.getRoadbookFiles()) {
                if (!fileId.equals(f.fileId)) continue;
                // A closed window returns false even when the unit holds the file.
                if (!f.isAvailableAt(nowSec)) return false;
                boolean onUnit = host.hasRoadbookOnUnit(f.fileId, store.getRoadbookFile(f));
                // With a null event and allowOpen false, this can only refresh an outdated PDF,
                // never open one.
                if (!onUnit) checkRoadbook(null, f, nowSec, false);
                if (!onUnit && !store.canDownload(f)) return false;
                // A null source makes the host use the unit's copy. autoOpen is true because the
                // rider picked the file.
                host.setRoadbook(f, onUnit ? null : store.getRoadbookFile(f), true);
                String key = EventUtils.socialEventFileKey(e, f);
                store.clearCachedFile(key);
                store.markOnMap(key);
                Log.i(TAG, "event roadbook opened by the rider: " + f.fileId);
                runListeners();
                // The first matching file ends the search.
                return true;
            }
        }
        return false;
    }

    /** Puts a live PDF roadbook back on the map when it is on the unit and can be downloaded. */
    public void reloadRoadbookPdf(Event.EventFile file) {
        if (file == null || !file.isRoadbookPdf()
                || inFlightDownloads.contains(file.sourceId + "/" + file.fileId)) return;
        boolean onUnit = host.hasRoadbookOnUnit(file.fileId, store.getRoadbookFile(file));
        // It needs the file on the unit and downloadable. An outdated PDF also needs its local PDF
        // file.
        if ((store.isPdfOutdated(file) && !store.hasPdfFile(file)) || !onUnit || !store.canDownload(file)) return;
        host.setRoadbook(file, store.getRoadbookFile(file), false);
        Log.i(TAG, "event roadbook PDF reloaded: " + file.fileId);
    }

    /** Shows a roadbook on the map, the local copy when the unit does not hold it yet. */
    public void showRoadbook(Event.EventFile file) {
        if (file != null && file.isRoadbook()) {
            boolean onUnit = host.hasRoadbookOnUnit(file.fileId, store.getRoadbookFile(file));
            if (!onUnit) {
                // Gives an outdated PDF a chance to refresh before canDownload is checked.
                checkRoadbook(null, file, TrustedClock.now(), false);
            }
            if (onUnit || store.canDownload(file)) {
                host.setRoadbook(file, onUnit ? null : store.getRoadbookFile(file), true);
            }
        }
    }

    /** Acts on a live PDF roadbook flagged outdated, as {@link EventUtils#pdfAction} decides. */
    public final void checkRoadbook(Event event, Event.EventFile file, long nowSec, boolean allowOpen) {
        if (file.isRoadbookPdf() && !file.isExpiredAt(nowSec)
                && !inFlightDownloads.contains(file.sourceId + "/" + file.fileId)
                && store.isPdfOutdated(file)) {
            long pdfVersion = store.getPdfVersion(file);
            boolean onUnit = host.hasRoadbookOnUnit(file.fileId, store.getRoadbookFile(file));
            // Action 1 only logs, 2 may open the PDF, and 4 marks the file stale. Any other value
            // does nothing.
            int action = EventUtils.pdfAction(true, pdfVersion, store.canDownload(file),
                    store.getStoredVersion(file), onUnit, store.getPdfCheckedAt(file));
            if (action == 1) {
                if (store.hasPdfFile(file)) {
                    Log.i(TAG, "event roadbook PDF in place: " + file.fileId);
                }
            } else if (action == 2) {
                // It opens only on the allowOpen pass, with an event, when the host is not
                // auto-opening. A false from openEventPdf leaves the version unmarked, so a later
                // pass tries again.
                if (allowOpen && event != null && !host.isAutoOpen() && host.openEventPdf(event, file)) {
                    store.markPdfOpened(file, pdfVersion);
                    focusKey = EventUtils.eventKey(event);
                    selectedKey = null;
                }
            } else if (action == 4) {
                store.markStale(file);
            }
        }
    }

    public final void checkAllRoadbooks(List<Event> events, long nowSec, boolean allowOpen) {
        for (Event e : events) {
            for (Event.EventFile file : e.files) {
                checkRoadbook(e, file, nowSec, allowOpen);
            }
        }
    }

    /**
     * Missing files leave the map. Stale keys are dropped and uncached. Resolved keys are uncached
     * and marked on the map. Linked keys are only uncached.
     */
    public final void applyFileChanges(EventUtils.SyncDiff d) {
        for (String fileId : d.missingFileIds) {
            host.removeFromMap(fileId);
            Log.i(TAG, "event file left the event: off the map: " + fileId);
        }
        for (String key : d.staleKeys) {
            store.dropFileKey(key);
            store.clearCachedFile(key);
        }
        for (String key : d.resolvedKeys) {
            store.clearCachedFile(key);
            store.markOnMap(key);
        }
        for (String key : d.linkedKeys) {
            store.clearCachedFile(key);
        }
    }

    public final void removeEndedEvents(List<String> endedEventIds) {
        // An empty list, or an empty plan, returns before touching the store or the host.
        if (endedEventIds.isEmpty()) return;
        long nowSec = TrustedClock.now();
        EventUtils.DownloadPlan plan = EventUtils.buildDownloadPlan(
                store.getAllEvents(), endedEventIds, store.getMapKeys(),
                store.getLockedKeys(), nowSec);
        if (plan.isEmpty()) return;

        store.recordEnded(plan.labelsByUrl, nowSec);
        for (String fileId : plan.cachedFileIds) {
            host.removeFromMap(fileId);
            Log.i(TAG, "event ended: off the map: " + fileId);
        }
        for (EventUtils.EventFileRef ref : plan.roadbookRefs) {
            // closeRoadbook reports whether it closed anything. Only that is logged.
            if (host.closeRoadbook(ref.file, store.getRoadbookFile(ref.file)))
                Log.i(TAG, "event ended: roadbook closed: " + ref.file.fileId);
        }
        if (!plan.pendingUrls.isEmpty()) {
            host.setEventLines(plan.pendingUrls);
        }

        store.setCachedEvents(plan.cachedEventIds);
        for (String key : plan.foundKeys) {
            store.clearCachedFile(key);
            store.markOnMap(key);
        }
        for (String key : plan.extraKeys) store.clearCachedFile(key);
        for (Event.EventFile f : plan.pendingFiles) store.dropPendingFile(f);

        // Focus and selection are dropped when their event is among the ended ones.
        if (focusKey != null && plan.cachedEventIds.contains(EventUtils.trimFileKey(focusKey))) {
            host.clearMapFocus();
            focusKey = null;
        }
        if (selectedKey != null && plan.cachedEventIds.contains(EventUtils.trimFileKey(selectedKey))) {
            selectedKey = null;
        }

        Log.i(TAG, "event(s) ended: " + plan.cachedEventIds);
        runListeners();
    }

    // =====================================================================================
    // Selected event (focus) and summary
    // =====================================================================================

    public final void setFocus(Event event, List<RoadbookState> roadbooks) {
        selectedKey = EventUtils.eventKey(event);
        // Storing the signature here keeps maybeUpdateSignature from reopening the same state.
        lastSignature = buildSignature(roadbooks);
    }

    /**
     * Roadbooks of one event with a non-zero access code from
     * {@link EventUtils#roadbookAccessCode}.
     */
    public List<EventRoadbookItem> getEventsForEvent(String eventId) {
        List<EventRoadbookItem> out = new ArrayList<>();
        // Returns an empty list, never null, when the id or the unit is missing. Items with code 0
        // are left out.
        if (eventId == null || host.getUnitKey() == null) return out;
        long nowSec = TrustedClock.now();
        boolean connected = host.isUnitConnected();
        for (Event e : store.getAllEvents()) {
            if (!eventId.equals(e.id)) continue;
            for (Event.EventFile f : e.getRoadbookFiles()) {
                int badge = EventUtils.roadbookAccessCode(f, nowSec,
                        isRoadbookReady(f),
                        host.hasRoadbookOnUnit(f.fileId, store.getRoadbookFile(f)), connected);
                if (badge != 0) out.add(new EventRoadbookItem(e, f, badge));
            }
        }
        return out;
    }

    /** Event markers for the map pager, as selected by {@link EventUtils#selectRoadbooks}. */
    public List<EventRoadbookItem> getMapEvents() {
        List<EventRoadbookItem> out = new ArrayList<>();
        if (host.getUnitKey() == null) return out;
        for (EventUtils.EventFileRef ref : EventUtils.selectRoadbooks(
                store.getAllEvents(), TrustedClock.now(), new EventUtils.FileFilter() {
                    @Override public boolean shouldSkip(Event.EventFile f) {
                        return host.hasRoadbookOnUnit(f.fileId, store.getRoadbookFile(f));
                    }
                    @Override public boolean shouldInclude(Event.EventFile f) {
                        return isRoadbookReady(f);
                    }
                })) {
            // Every map item carries code 3.
            out.add(new EventRoadbookItem(ref.event, ref.file, 3));
        }
        return out;
    }

    /**
     * Derives the GPX, roadbook and PDF key sets of the live events for the store and starts
     * the downloads of files that are not up to date locally.
     */
    public final void rebuildMarkers() {
        long nowSec = TrustedClock.now();
        Set<String> newKeys = new HashSet<>();    // GPX
        Set<String> newOffered = new HashSet<>(); // roadbooks
        Set<String> newPdf = new HashSet<>();     // PDFs
        // The focused file for the current unit is kept in the PDF set, unless it is an expired
        // PDF.
        String roadbookFileId = store.getFocusForUnit(host.getCurrentUnit());
        for (Event e : store.getAllEvents()) {
            for (Event.EventFile file : e.files) {
                // This must be checked before the expiry skip below, which would otherwise skip
                // the comparison.
                if (file.isRoadbookPdf() && file.isExpiredAt(nowSec)
                        && EventDayStore.keyOf(file.fileId).equals(roadbookFileId)) {
                    roadbookFileId = null; // an expired PDF is not kept
                }
                if (file.isExpiredAt(nowSec)) continue;
                if (!file.isGpx() && !file.isRoadbook()) continue;
                String key = EventDayStore.keyOf(file.fileId);
                if (file.isRoadbookPdf()) newPdf.add(key);
                else if (file.isRoadbook()) newOffered.add(key);
                else newKeys.add(key);
                // Downloads when the file is wanted on the map, is not in flight and is not stored
                // at its version. For example, stored 3 and file 3 skips the download; stored 3
                // and file 4 downloads.
                if ((!file.isGpx() || !file.ownFile) // own GPX: not downloaded
                        && file.loadOnMap
                        && !inFlightDownloads.contains(file.sourceId + "/" + file.fileId)
                        && !(store.canDownload(file)
                             && store.getStoredVersion(file) >= file.version)
                        && !(file.isRoadbookPdf()
                             && store.isPdfOutdated(file)
                             && store.getPdfVersion(file) >= file.version)) {
                    downloadRoadbook(file);
                }
            }
        }
        // The focused key is added even when no live file produced it.
        if (roadbookFileId != null) newPdf.add(roadbookFileId);
        store.applyDownloadPlan(newKeys, newOffered, newPdf);
    }

    public final void maybeUpdateSignature(List<Event> events, long nowSec) {
        // Only runs with a selection and with the host auto-opening.
        if (selectedKey == null || !host.isAutoOpen()) return;
        for (Event e : events) {
            if (selectedKey.equals(EventUtils.eventKey(e))) {
                List<RoadbookState> rbList = buildRoadbookStates(e, nowSec);
                String newSig = buildSignature(rbList);
                if (!newSig.equals(lastSignature)) {
                    lastSignature = newSig;
                    host.openEventDay(e, rbList);
                }
                break;
            }
        }
    }

    /**
     * For example, files "a" in state 2 and "b" in state 5 give "a:2;b:5;". An empty list gives
     * "".
     */
    public static String buildSignature(List<RoadbookState> roadbooks) {
        StringBuilder sb = new StringBuilder();
        for (RoadbookState rb : roadbooks) {
            sb.append(rb.roadbook.fileId).append(':').append(rb.state).append(';');
        }
        return sb.toString();
    }

    // =====================================================================================
    // Timers
    // =====================================================================================

    /** Arms a re-evaluation for the moment the end of the active event falls due. */
    public final void scheduleRefreshTimer() {
        handler.removeCallbacks(refreshRunnable);
        if (stopped || host.getUnitKey() == null) return;
        long delay = EventUtils.timeUntilNextEnd(store.getAllEvents(), TrustedClock.now(), 30_000L);
        // A negative delay means there is nothing to wait for, and no timer is posted.
        if (delay >= 0) handler.postDelayed(refreshRunnable, delay);
    }

    /** Arms the next tick. */
    public final void scheduleTick() {
        handler.removeCallbacks(tickRunnable);
        if (stopped || host.getUnitKey() == null) return;
        long delay = EventUtils.nextRefreshDelay(store.getAllEvents(), TrustedClock.now());
        // The earlier removeCallbacks keeps a single tick pending. A negative delay stops ticking
        // until the next fetch re-arms it.
        if (delay >= 0) handler.postDelayed(tickRunnable, delay);
    }

    // =====================================================================================
    // Downloads
    // =====================================================================================

    public final void downloadRoadbook(Event.EventFile rb) {
        // PDFs go through the version-checked download
        if (rb.isRoadbookPdf()) {
            downloadEventFile(rb);
            return;
        }
        // The key has the form "sourceId/fileId", as used everywhere with inFlightDownloads. For
        // example, "s1" and "f9" give "s1/f9".
        String cacheKey = rb.sourceId + "/" + rb.fileId;
        // It is removed by RoadbookStreamCallback on success or error, which lets rebuildMarkers
        // request the file again.
        inFlightDownloads.add(cacheKey);
        RoadbookStreamCallback streamCb = new RoadbookStreamCallback(this, rb, cacheKey);
        boolean roadbook = rb.isRoadbook();
        Host callback = host;
        if (roadbook) {
            callback.getHubService().downloadRoadbookContent(rb.fileId, true, streamCb);
            return;
        }
        callback.getHubService().downloadGpxContent(rb.fileId, true, streamCb);
    }

    /** Version-checked PDF download, throttled for two minutes after a failed attempt. */
    public final void downloadEventFile(Event.EventFile file) {
        String key = file.sourceId + "/" + file.fileId;
        Long lastFetch = fetchTimes.get(key);
        // Only failures write fetchTimes. For example, a failure at 500_000 ms blocks new attempts
        // until 620_000.
        if (lastFetch != null && SystemClock.elapsedRealtime() - lastFetch < 120_000L) return;
        // The unit is captured here so the callback can tell whether the unit changed meanwhile.
        String fetchUnit = host.getUnitKey();
        inFlightDownloads.add(key);
        store.markFetching(file);
        host.getHubService().downloadSizedFile(file.fileId, file.version, file.size,
                store.getAuthCode(file), store.getAuthSecret(file),
                new RoadbookFileCallback(this, file, key, fetchUnit));
    }

    // =====================================================================================
    // Models and small helpers
    // =====================================================================================

    /** A roadbook/GPX file of one event, with its state code. */
    public static final class RoadbookState {
        public final Event.EventFile roadbook;
        public final int state;

        public RoadbookState(Event.EventFile roadbook, int state) {
            this.roadbook = roadbook;
            this.state = state;
        }
    }

    /** A roadbook of one event plus its access code. */
    public static final class EventRoadbookItem {
        public final Event event;
        public final Event.EventFile roadbook;
        public final int badge;

        public EventRoadbookItem(Event event, Event.EventFile roadbook, int badge) {
            this.event = event;
            this.roadbook = roadbook;
            this.badge = badge;
        }
    }
}
