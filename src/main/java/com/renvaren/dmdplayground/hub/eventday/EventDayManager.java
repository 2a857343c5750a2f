package com.renvaren.dmdplayground.hub.eventday;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.social.HubEvent;
import com.renvaren.dmdplayground.utils.TrustedClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Automates the event-day files: the sweep that puts them on the map, pulls them
 * offline, opens the roadbooks, retires files that left an event, ends events that
 * are over, and shows the cards.
 *
 * <p>It knows nothing about the hub screen, the map, or the roadbook viewer: those are
 * called through {@link Host}.
 */
public class EventDayManager {

    private static final String TAG = "EventDay";

    /**
     * The default tick interval handed to nextTickDelay.
     */
    private static final long TICK_MS = 30 * 1000L;
    private static final long RESUME_MIN_GAP_MS = 2 * 60 * 1000L;

    public interface Host {

        /** Null while nobody is signed in. */
        String accountId();

        boolean isOnline();

        HubApiService api();

        /** That file is in the local library. */
        boolean isGpxInLibrary(String shareId);

        boolean isGpxOnMap(String shareId);

        /**
         * Reports through done once the load succeeded or failed.
         */
        void putGpxOnMap(EventDayEvent.EventDayFile file, File gpx, Done done);

        /** Take a GPX off the map without removing it from the library. */
        void takeGpxOffMap(String shareId);

        /** Is this roadbook the one that is open? */
        boolean isRoadbookOpen(String roadbookId, File archive);

        /** Is any roadbook open at all? */
        boolean isAnyRoadbookOpen();

        /** Close an event roadbook; true when it was closed. */
        boolean closeRoadbook(EventDayEvent.EventDayFile file, File archive);

        /**
         * Open it. {@code show} brings the roadbook screen up too (no for pre-opening
         * at start time, yes when the rider asks for it).
         */
        void openRoadbook(EventDayEvent.EventDayFile file, File archive, boolean show);

        /**
         * A new version of this roadbook is ready on the unit: ask the rider about it.
         * True when the question was put to the rider.
         */
        boolean showRoadbookUpdate(EventDayEvent event, EventDayEvent.EventDayFile file);

        /** Path of the open roadbook. */
        String openRoadbookPath();

        /** Show the start card with the per-file states of the event. */
        void showStarted(EventDayEvent event, List<FileState> files);

        void showReminder(EventDayEvent event, long startsInMs, List<FileState> files);

        /** The card showing {@code event} changed its files: re-draw them in place. */
        void updateCardFiles(EventDayEvent event, List<FileState> files);

        boolean isCardShowing();

        void hideCard();

        /** Drop the given event shares. */
        void dropEventShares(List<String> shares);

    }

    private final Host host;
    private final EventDayStore store;
    /**
     * All timers and posted results run on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Reminders shown in this process; not persisted. */
    private final Set<String> remindedThisRun = new HashSet<>();

    /** File keys with a GPX load in flight, so the sweep does not fire twice. */
    private final Set<String> loading = new HashSet<>();

    /** Event-day files with a byte download in flight (so the precache does not fire twice). */
    private final Set<String> downloading = new HashSet<>();

    /** A PDF download that failed backs off instead of re-firing on every tick. */
    private final Map<String, Long> pdfFailedAt = new HashMap<>();

    private static final long PDF_RETRY_MS = 2 * 60 * 1000L;
    private EventsListener eventsListener;

    public void setEventsListener(EventsListener listener) {
        this.eventsListener = listener;
        // Listeners are notified only after start() has loaded the store.
        if (listener != null && started) notifyEvents();
    }

    private void notifyEvents() {
        // The listener gets a copy of the list.
        if (eventsListener != null) eventsListener.onEventsChanged(new ArrayList<>(store.getEvents()));
    }

    private boolean started;

    public EventDayManager(Host host, EventDayStore store) {
        this.host = host;
        this.store = store;
    }

    /** Load the cached events, end the ones already over, then ask the server. */
    public void start() {
        if (destroyed) return;
        // started is set before the account check, so a listener added later is notified even
        // while signed out.
        started = true;
        store.load();
        String me = host.accountId();
        if (me == null) return;
        // An empty stored account means the cache has no owner yet, so it is kept.
        if (!store.getAccount().isEmpty() && !store.getAccount().equals(me)) {
            store.clear(); // the cache belongs to another account
        }
        // A cached event whose end has passed is ended as soon as we know.
        endEvents(EventDaySchedule.endedAt(store.getEvents(), TrustedClock.nowMs()));
        notifyEvents();

        if (host.isOnline()) {
            fetch(true);
        } else {
            tick(); // the cached files can still be used offline
            schedulePoll();
        }
    }

    /** Back to the app: fetch unless the last fetch is under two minutes old, and re-tick. */
    public void onResume() {
        if (!started || destroyed || host.accountId() == null) return;
        fetch(false);
        tick();
    }

    /** Sign-out: take the account's event files off the map and forget its event-day state. */
    public void onSignedOut() {
        // Take the loaded event files off the map before the record of which they were
        // is dropped. The rider's own files stay.
        for (EventDayEvent event : store.getEvents()) {
            for (EventDayEvent.EventDayFile f : event.files) {
                // The loaded record is still intact here; store.clear() below drops it.
                if (!store.getLoadedFiles().contains(EventDaySchedule.fileKey(event, f))) continue;
                if (f.ownFile) continue;
                host.takeGpxOffMap(f.fileId);
            }
        }
        store.clear();
        remindedThisRun.clear();
        myEventsAsked.clear();
        cardFilesKey = null;
        notifyEvents();
        notifyRoadbookWatchers();
        main.removeCallbacks(tickRunnable);
        main.removeCallbacks(pollRunnable);
        main.removeCallbacks(refetchRunnable);
        refetchGate.reset();
    }

    public void destroy() {
        // Every entry point and every async callback checks this flag. Callbacks already in flight
        // still arrive.
        destroyed = true;
        main.removeCallbacks(tickRunnable);
        main.removeCallbacks(pollRunnable);
        main.removeCallbacks(refetchRunnable);
    }

    /** Something changed on the server: refetch, paced by the refetch gate. */
    public void onServerChange() {
        if (!started || destroyed || host.accountId() == null) return;
        long delay = refetchGate.onChange(SystemClock.elapsedRealtime());
        // -1 means the gate schedules no refetch.
        if (delay != -1) main.postDelayed(refetchRunnable, delay);
    }

    /** My Events were listed: soon events the event day does not know yet trigger a fetch. */
    public void onMyEvents(List<HubEvent> myEvents) {
        if (!started || destroyed || host.accountId() == null) return;
        List<String> unknown = EventDaySchedule.unknownSoonEvents(
                myEvents, store.getEvents(), TrustedClock.nowMs());
        unknown.removeAll(myEventsAsked);
        if (unknown.isEmpty()) return;
        // The ids are remembered before the fetch, so an event the server does not return is not
        // asked about again.
        myEventsAsked.addAll(unknown); // one try per event per process: no loop on an empty event day
        Log.i(TAG, "My Events holds " + unknown.size()
                + " event(s) event day does not know: fetching");
        onServerChange();
    }

    private final EventDayRefetchGate refetchGate = new EventDayRefetchGate();

    private final Runnable refetchRunnable = () -> {
        // The timer fetches only when the gate allows.
        if (refetchGate.onTimer()) fetch(true);
    };
    /** Event ids already asked about: one fetch per unknown event per process. */
    private final Set<String> myEventsAsked = new HashSet<>();

    private boolean destroyed;
    private boolean fetching;
    private long lastFetchElapsed;
    private String cardKey;
    private String cardFilesKey;
    private String cardFilesShown;

    /** One event-day fetch; without {@code force} it is skipped within two minutes of the last one. */
    private void fetch(boolean force) {
        // Only one fetch is ever in flight.
        if (destroyed || fetching) return;
        String me = host.accountId();
        if (me == null || !host.isOnline()) return;
        long now = SystemClock.elapsedRealtime();
        // Elapsed time is used, so wall-clock changes do not move the gap. The first fetch
        // (lastFetchElapsed 0) is never skipped. Example: a last fetch at 100000 and now at 190000
        // is 90 s apart, under 120 s, so an unforced fetch is skipped.
        if (!force && lastFetchElapsed > 0 && now - lastFetchElapsed < RESUME_MIN_GAP_MS) return;
        fetching = true;
        lastFetchElapsed = now;
        refetchGate.onFetchStarted(now);
        host.api().getEventDay(new HubApiService.EventListCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResult(List answer) {
                List<EventDayEvent> events = answer;
                // The flag and the refetch gate are released before the account check, so a
                // dropped result still lets the next fetch run.
                fetching = false;
                afterFetch();
                // Drop the result if the account changed underneath the call.
                if (destroyed || !me.equals(host.accountId())) return;
                long now = TrustedClock.nowMs();
                // Events that ended or were left since the last fetch are ended first.
                if (me.equals(store.getAccount())) {
                    endEvents(EventDaySchedule.endedOrLeftAtTheirEnd(store.getEvents(), events, now));
                }
                List<EventDayEvent> kept = EventDaySchedule.notEnded(events, now);
                // Files that left the answer are retired, only for the same account.
                EventDaySchedule.RetirePlan plan = me.equals(store.getAccount())
                        ? EventDaySchedule.filesLeftTheAnswer(
                        store.getEvents(), kept, store.getLoadedFiles(), store.getSkippedFiles(), now)
                        : null;
                // The retire plan is built from the events stored before this line and compared
                // with the new answer, so it must be computed before setEvents replaces them.
                store.setAccountEvents(me, kept);
                if (plan != null && !plan.isEmpty()) applyRetirePlan(plan);
                notifyEvents();
                Log.d(TAG, "event-day: " + kept.size() + " event(s), unit clock off by "
                        + TrustedClock.unitClockErrorMs() + " ms");

                // A card whose event is not in the new answer is hidden.
                if (cardKey != null) {
                    boolean stillKnown = false;
                    for (EventDayEvent e : kept) if (cardKey.equals(EventDaySchedule.startKey(e))) {
                        stillKnown = true;
                        break;
                    }
                    if (!stillKnown) {
                        host.hideCard();
                        cardKey = null;
                    }
                }

                precache(); // top up the byte copies
                tick();
                schedulePoll();
            }

            @Override
            public void onError(String error) {
                fetching = false;
                afterFetch();
                Log.w(TAG, "event-day fetch failed: " + error);
                // The cached events stay in use.
                tick();
                schedulePoll();
            }
        });
    }

    private void applyRetirePlan(EventDaySchedule.RetirePlan plan) {
        for (String loaded : plan.takeOff) {
            host.takeGpxOffMap(loaded);
            Log.i(TAG, "event file left the event: off the map: " + loaded);
        }
        for (String key : plan.dropKeys) {
            store.unmarkFileLoaded(key);
            store.unmarkFileSkipped(key);
        }
        for (String key : plan.adoptKeys) {
            store.unmarkFileSkipped(key);
            store.markFileLoaded(key);
        }
        for (String key : plan.unskipKeys) store.unmarkFileSkipped(key);
    }

    /** Ends the given events as one plan ({@link EventDaySchedule#eventsEnded}) and commits it. */
    private void endEvents(List<String> endedIds) {
        if (endedIds.isEmpty()) return;
        long nowMs = TrustedClock.nowMs();
        EventDaySchedule.EndPlan plan = EventDaySchedule.eventsEnded(
                store.getEvents(), endedIds, store.getLoadedFiles(), store.getSkippedFiles(), nowMs);
        // With an empty plan, no ended shares are recorded either.
        if (plan.isEmpty()) return; // nothing to commit
        // Remember the ended events' shares.
        store.markEndedShares(plan.endedShares, nowMs);
        for (String loaded : plan.takeOff) {
            host.takeGpxOffMap(loaded);
            Log.i(TAG, "event ended: off the map: " + loaded);
        }
        for (EventDaySchedule.Due d : plan.closeRoadbooks) {
            // Roadbooks are closed while their byte copies still exist. The copies are deleted
            // only at the end of the plan, after the events are removed.
            if (host.closeRoadbook(d.file, store.fileTarget(d.file))) {
                Log.i(TAG, "event ended: roadbook closed: " + d.file.fileId);
            }
        }
        if (!plan.dropShares.isEmpty()) host.dropEventShares(plan.dropShares);
        store.removeEvents(plan.endedIds);
        for (String key : plan.adoptKeys) {
            store.unmarkFileSkipped(key);
            store.markFileLoaded(key);
        }
        for (String key : plan.unskipKeys) store.unmarkFileSkipped(key);
        for (EventDayEvent.EventDayFile c : plan.dropCopies) store.deleteFilesFor(c);
        // A card of an ended event goes away.
        if (cardKey != null && plan.endedIds.contains(EventDaySchedule.eventOfKey(cardKey))) {
            host.hideCard();
            cardKey = null;
        }
        // The remembered card files are forgotten without hiding anything.
        if (cardFilesKey != null && plan.endedIds.contains(EventDaySchedule.eventOfKey(cardFilesKey))) {
            cardFilesKey = null;
        }
        Log.i(TAG, "event(s) ended: " + plan.endedIds);
        // The watchers are told after every commit.
        notifyRoadbookWatchers(); // they held roadbook files: the watchers must not offer what just closed
    }

    /**
     * Is this a share of an event the event day ended, with its file held by no running
     * event? The recorded file id is judged; {@code categoryFileId} stands in when none
     * was recorded.
     */
    public boolean isEndedEventShare(String shareId, String categoryFileId) {
        String cardId = store.getEndedShareFile(shareId);
        if (cardId == null) return false;
        // An empty recorded id means none was recorded.
        String held = !cardId.isEmpty() ? cardId : categoryFileId;
        return !EventDaySchedule.heldByRunningEvent(store.getEvents(), held,
                TrustedClock.nowMs());
    }

    /** My Events was listed: forget the ended shares that are no longer collected. */
    public void onCollectedSharesListed(java.util.Set<String> collectedShareIds) {
        store.pruneEndedShares(collectedShareIds);
    }

    private void afterFetch() {
        long delay = refetchGate.onFetchEnded(SystemClock.elapsedRealtime());
        if (delay != -1 && !destroyed) main.postDelayed(refetchRunnable, delay);
    }

    /**
     * Kick downloads for event-day files missing or stale on the unit, then prune the
     * byte copies no event holds anymore.
     */
    private void precache() {
        long now = TrustedClock.nowMs();
        java.util.Set<String> keepGpx = new java.util.HashSet<>();
        java.util.Set<String> keepRoadbook = new java.util.HashSet<>();
        java.util.Set<String> keepPdf = new java.util.HashSet<>();

        // The open roadbook PDF is kept, unless it belongs to an expired event file.
        String protectedPdfPath = store.fileIdFromPath(host.openRoadbookPath());
        for (EventDayEvent event : store.getEvents()) {
            for (EventDayEvent.EventDayFile f : event.files) {
                if (f.isRoadbookPdf() && f.isExpiredAt(now)
                        && EventDayStore.sanitize(f.fileId).equals(protectedPdfPath)) protectedPdfPath = null;
                if (f.isExpiredAt(now)) continue; // expired: no download, no copy kept
                if (!f.isGpx() && !f.isRoadbook()) continue;
                java.util.Set<String> keepSet = f.isRoadbookPdf() ? keepPdf
                        : f.isRoadbook() ? keepRoadbook : keepGpx;
                keepSet.add(EventDayStore.sanitize(f.fileId));
                // The rider's own GPX files keep their copy but are never downloaded.
                if (f.isGpx() && f.ownFile) continue;
                if (!f.loadOnMap) continue;
                if (downloading.contains(f.fileType + "/" + f.fileId)) continue;
                // A copy older than the event file's version counts as stale and is downloaded
                // again.
                if (store.hasPdf(f) && store.getVersion(f) >= f.version) continue;
                // A pending PDF at this version or newer is already waiting to be applied.
                if (f.isRoadbookPdf() && store.hasPendingPdf(f)
                        && store.getPendingVersion(f) >= f.version) continue;
                download(f);
            }
        }
        // The open event PDF survives even if no event file claims it anymore.
        if (protectedPdfPath != null) keepPdf.add(protectedPdfPath);
        // Any copy whose id was not collected above is pruned, including those of expired files.
        store.cleanup(keepGpx, keepRoadbook, keepPdf);
    }

    /**
     * Pull one file's bytes to the unit. Roadbook PDFs go to the pending file
     * ({@link #downloadPdf}) and are applied by {@link #settlePdfUpdate}.
     */
    private void download(EventDayEvent.EventDayFile f) {
        if (f.isRoadbookPdf()) {
            downloadPdf(f);
            return;
        }
        // The "type/id" key is the same form precache and settlePdfUpdate use to check
        // downloading.
        String key = f.fileType + "/" + f.fileId;
        downloading.add(key);
        HubApiService.StreamCallback callback = new HubApiService.StreamCallback() {
            @Override
            public void onSuccess(InputStream stream, String contentType) {
                boolean stored = false;
                try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[32 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    stored = store.putBytes(f, out.toByteArray());
                } catch (Exception e) {
                    Log.w(TAG, "download drain failed for " + key + ": " + e.getMessage());
                }
                final boolean ok = stored;
                // The downloading set and the sweep are touched on the main looper.
                main.post(() -> {
                    downloading.remove(key);
                    Log.d(TAG, "event file " + key + (ok ? " ready on the unit" : " not stored"));
                    if (ok) tick(); // the new bytes may be due for the map or a roadbook open
                });
            }

            @Override
            public void onError(String error) {
                downloading.remove(key);
                Log.w(TAG, "event file " + key + " download failed: " + error);
            }
        };
        if (f.isRoadbook()) {
            host.api().downloadRoadbookContent(f.fileId, true, callback);
        } else {
            host.api().downloadGpxContent(f.fileId, true, callback);
        }
    }

    /**
     * PDF download into the pending file, through a part file. A failed download or a
     * failed store backs off for {@link #PDF_RETRY_MS}.
     */
    private void downloadPdf(EventDayEvent.EventDayFile f) {
        String key = f.fileType + "/" + f.fileId;
        Long lastFail = pdfFailedAt.get(key);
        // Example: a failure at elapsed 1000000 skips every tick until 1120000.
        if (lastFail != null && SystemClock.elapsedRealtime() - lastFail < PDF_RETRY_MS) return;

        // The account is captured before the download so the result can be dropped if it changed
        // mid-flight.
        String me = host.accountId();
        downloading.add(key);
        store.deletePartsExcept(f);
        host.api().downloadRoadbookPdf(f.fileId, f.version, f.size,
                store.partFile(f), store.pendingPdfFile(f), new HubApiService.FileSizeCallback() {
            @Override
            public void onSuccess(File file, long conditionalFallbackVersion) {
                // No served version reported: record the event file's version.
                boolean pending = store.putPendingPdf(f, conditionalFallbackVersion > 0
                        ? conditionalFallbackVersion : f.version);
                main.post(() -> {
                    downloading.remove(key);
                    // A failed store backs off just like a failed download.
                    if (!pending) { // not stored: back off, retry on a later tick
                        pdfFailedAt.put(key, SystemClock.elapsedRealtime());
                        return;
                    }
                    pdfFailedAt.remove(key);
                    if (destroyed || me == null || !me.equals(host.accountId())) {
                        store.discardPendingPdf(f); // the account changed mid-flight
                        return;
                    }
                    Log.d(TAG, "event file " + key + " ready on the unit");
                    tick();
                });
            }

            @Override
            public void onError(String error) {
                downloading.remove(key);
                pdfFailedAt.put(key, SystemClock.elapsedRealtime());
                Log.w(TAG, "event file " + key + " download failed: " + error);
            }
        });
    }

    /**
     * Settle a downloaded PDF update of one file: apply it, ask the rider, or drop it,
     * as {@link EventDaySchedule#pdfUpdateAction} decides. Asking needs {@code mayAsk}
     * and an event.
     */
    private void settlePdfUpdate(EventDayEvent event, EventDayEvent.EventDayFile pdf,
                                 long nowMs, boolean mayAsk) {
        if (!pdf.isRoadbookPdf() || pdf.isExpiredAt(nowMs)) return;
        // A pending copy is not touched while its download is still running.
        if (downloading.contains(pdf.fileType + "/" + pdf.fileId)) return;
        if (!store.hasPendingPdf(pdf)) return;
        long pendingVersion = store.getPendingVersion(pdf);
        boolean open = host.isRoadbookOpen(pdf.fileId, store.fileTarget(pdf));
        // Action codes used below: 1 applies, 2 asks, 4 drops the pending copy; any other value
        // waits.
        int action = EventDaySchedule.pdfUpdateAction(true, pendingVersion,
                store.hasPdf(pdf), store.getVersion(pdf), open, store.getAskedAt(pdf));
        switch (action) {
            case 1: // apply the pending PDF
                if (store.applyPendingPdf(pdf)) {
                    Log.i(TAG, "event roadbook PDF in place: " + pdf.fileId);
                }
                break;
            case 2: // ask the rider, once per version
                // Only when the caller allows asking and no card is up. The question then takes
                // over the card: cardKey makes an ending event hide it, and clearing cardFilesKey
                // stops refreshCardFiles from redrawing file states over it.
                if (mayAsk && event != null && !host.isCardShowing()
                        && host.showRoadbookUpdate(event, pdf)) {
                    store.markPdfAsked(pdf, pendingVersion);
                    cardKey = EventDaySchedule.startKey(event);
                    cardFilesKey = null;
                }
                break;
            case 4:
                store.discardPendingPdf(pdf); // the pending copy is of no use
                break;
            default: // nothing to do yet
                break;
        }
    }

    /** {@link #settlePdfUpdate} for every file of every event. */
    private void settlePdfUpdates(List<EventDayEvent> events, long nowMs, boolean mayAsk) {
        for (EventDayEvent event : events) {
            for (EventDayEvent.EventDayFile f : event.files) settlePdfUpdate(event, f, nowMs, mayAsk);
        }
    }

    /** Apply a pending PDF update and reopen the roadbook if it is the open one. */
    public void reloadRoadbook(EventDayEvent.EventDayFile pdf) {
        if (pdf == null || !pdf.isRoadbookPdf()) return;
        if (downloading.contains(pdf.fileType + "/" + pdf.fileId)) return;
        boolean show = host.isRoadbookOpen(pdf.fileId, store.fileTarget(pdf));
        // With no pending update it goes straight on; with one, it goes on only if applying it
        // succeeded.
        if (!store.hasPendingPdf(pdf) || store.applyPendingPdf(pdf)) {
            if (show && store.hasPdf(pdf)) {
                // It reopens only when this was the open roadbook, and does not bring its screen
                // up.
                host.openRoadbook(pdf, store.fileTarget(pdf), false);
                Log.i(TAG, "event roadbook PDF reloaded: " + pdf.fileId);
            }
        }
    }

    private final Runnable tickRunnable = this::tick;

    // ---------------------------------------------------------------- the sweep

    /**
     * One pass over the event day: end what is over, retire files, put GPX files on the
     * map, open a roadbook, then show or refresh the cards and schedule the next pass.
     */
    private void tick() {
        // Any queued tick is dropped, so a direct call replaces it and ticks do not pile up.
        main.removeCallbacks(tickRunnable);
        if (destroyed || host.accountId() == null) return;
        long now = TrustedClock.nowMs();

        // Ended events are removed first, so the list read below no longer holds them.
        endEvents(EventDaySchedule.endedAt(store.getEvents(), now));

        List<EventDayEvent> events = store.getEvents();
        Set<String> loaded = store.getLoadedFiles();
        // Retire first.
        for (EventDaySchedule.Due d : EventDaySchedule.filesToRetire(events, now, loaded)) {
            host.takeGpxOffMap(d.file.fileId);
        }
        // Apply ready PDF updates; the rider is not asked yet.
        settlePdfUpdates(events, now, false);

        boolean asked = false;
        // Loaded and skipped files are both handled: a failed load is not retried.
        Set<String> handled = new HashSet<>(loaded);
        handled.addAll(store.getSkippedFiles());
        for (EventDaySchedule.Due d : EventDaySchedule.filesToLoad(events, now, handled)) {
            String key = d.key();
            // A load in flight is not in handled until its callback marks it, so it would come up
            // again here.
            if (loading.contains(key)) continue;
            // The rider's own file, or one already in the library: leave it alone.
            if (d.file.ownFile || host.isGpxInLibrary(d.file.fileId)) {
                store.markFileSkipped(key);
                continue;
            }
            if (!store.hasPdf(d.file)) {
                // Missing bytes trigger a precache and an unforced fetch below. The fetch is still
                // paced by the two-minute gap.
                asked = true; // no bytes on the unit yet
                continue;
            }
            loading.add(key);
            // The callback runs tick again. loading is cleared first, so hasLoadsInFlight no
            // longer counts this file when that pass decides on the start card.
            host.putGpxOnMap(d.file, store.fileTarget(d.file), ok -> {
                loading.remove(key);
                // The event ended while the load was in flight: take the file back off.
                if (ok && !isKept(d.event.id)) {
                    host.takeGpxOffMap(d.file.fileId);
                } else if (ok) {
                    store.markFileLoaded(key);
                } else {
                    store.markFileSkipped(key);
                    Log.w(TAG, "could not put " + d.file.fileId + " on the map");
                }
                tick();
            });
        }
        // Roadbooks open from their bytes on the unit, one per pass.
        for (EventDaySchedule.Due d : EventDaySchedule.roadbooksToOpen(events, now, handled)) {
            if (host.isRoadbookOpen(d.file.fileId, store.fileTarget(d.file))) {
                store.markFileLoaded(d.key());
                continue; // already open
            }
            // The skip mark is kept, so this roadbook is not opened by the sweep later even after
            // the other one closes.
            if (host.isAnyRoadbookOpen()) {
                // Another roadbook is open: it is not replaced.
                store.markFileSkipped(d.key());
                continue;
            }
            if (!store.hasPdf(d.file)) {
                asked = true; // no bytes on the unit yet
                continue;
            }
            host.openRoadbook(d.file, store.fileTarget(d.file), false);
            store.markFileLoaded(d.key());
            Log.i(TAG, "event roadbook open: " + d.file.fileId);
            break; // one roadbook per pass
        }

        if (asked) {
            // Missing bytes: download them and check the server for changes.
            precache();
            fetch(false);
        }

        // A due start card beats a reminder.
        EventDayEvent started = EventDaySchedule.startDue(events, now, store.getStartShown());
        // Hold the start card until this event's map loads have settled, so it shows
        // their final state.
        if (started != null && !hasLoadsInFlight(started)) {
            // Start cards are recorded in the store, so each shows once. Reminders are recorded
            // only for this process.
            store.markStartShown(EventDaySchedule.startKey(started));
            cardKey = EventDaySchedule.startKey(started);
            List<FileState> sf = fileStates(started, now);
            host.showStarted(started, sf);
            rememberCardFiles(started, sf);
        } else if (started == null) {
            EventDayEvent reminder = EventDaySchedule.reminderDue(events, now, remindedThisRun);
            if (reminder != null) {
                remindedThisRun.add(EventDaySchedule.startKey(reminder));
                cardKey = EventDaySchedule.startKey(reminder);
                List<FileState> sf = fileStates(reminder, now);
                // Example: a start at 10:30 with now at 10:15 gives 900000 ms.
                host.showReminder(reminder, reminder.startMs - now, sf);
                rememberCardFiles(reminder, sf);
            } else {
                refreshCardFiles(events, now);
            }
        } else {
            refreshCardFiles(events, now);
        }
        // PDF updates last: now the rider may be asked.
        settlePdfUpdates(events, now, true);
        notifyRoadbookWatchers(); // loads and opens above may have changed what they show
        scheduleNext();
    }

    private void rememberCardFiles(EventDayEvent event, List<FileState> files) {
        cardFilesKey = EventDaySchedule.startKey(event);
        cardFilesShown = statesKey(files);
    }

    /** Re-draw the files of the card on screen when their states changed. */
    private void refreshCardFiles(List<EventDayEvent> events, long now) {
        // Nothing is redrawn unless a card is showing.
        if (cardFilesKey == null || !host.isCardShowing()) return;
        for (EventDayEvent event : events) {
            if (!cardFilesKey.equals(EventDaySchedule.startKey(event))) continue;
            List<FileState> sf = fileStates(event, now);
            String shown = statesKey(sf);
            if (shown.equals(cardFilesShown)) return; // nothing changed
            cardFilesShown = shown;
            host.updateCardFiles(event, sf);
            return;
        }
    }

    /**
     * Builds a key from the file ids and states. Example: two files a on the map and b downloading
     * give "a:0;b:7;".
     */
    private static String statesKey(List<FileState> files) {
        StringBuilder sb = new StringBuilder();
        for (FileState fs : files) sb.append(fs.file.fileId).append(':').append(fs.state).append(';');
        return sb.toString();
    }

    /** Does the event day still hold this event? Asked again after every async load. */
    private boolean isKept(String eventId) {
        for (EventDayEvent e : store.getEvents()) if (e.id.equals(eventId)) return true;
        return false;
    }

    /** Any map load of this event still in flight? */
    private boolean hasLoadsInFlight(EventDayEvent event) {
        for (EventDayEvent.EventDayFile f : event.files) {
            if (loading.contains(EventDaySchedule.fileKey(event, f))) return true;
        }
        return false;
    }

    /** The per-file states behind the card: the GPX files first, then the roadbooks. */
    private List<FileState> fileStates(EventDayEvent event, long nowMs) {
        List<FileState> states = new ArrayList<>();
        boolean online = host.isOnline();
        for (EventDayEvent.EventDayFile f : event.gpxFiles()) {
            int state;
            if (host.isGpxOnMap(f.fileId)) state = FileState.ON_MAP;
            else if (f.ownFile) state = FileState.OWN_FILE;
            else if (!f.loadOnMap) state = FileState.NOT_LOADING;
            else if (f.isUnlockedAt(nowMs) || f.isExpiredAt(nowMs)) {
                state = loading.contains(EventDaySchedule.fileKey(event, f)) || (online && !store.hasPdf(f))
                        ? FileState.DOWNLOADING : FileState.NOT_READY;
            } else {
                state = FileState.UNLOCKS_LATER;
            }
            states.add(new FileState(f, state));
        }
        for (EventDayEvent.EventDayFile f : event.roadbooks()) {
            // An open roadbook wins, then a locked one, then bytes on the unit. Without bytes the
            // state depends on being online.
            int state = host.isRoadbookOpen(f.fileId, store.fileTarget(f))
                    ? FileState.ROADBOOK_OPEN
                    : !f.isUnlockedAt(nowMs) && !f.isExpiredAt(nowMs)
                    ? FileState.UNLOCKS_LATER
                    : store.hasPdf(f) ? FileState.ROADBOOK_READY
                    : (online ? FileState.DOWNLOADING : FileState.NOT_READY);
            states.add(new FileState(f, state));
        }
        return states;
    }

    /** Rider opens a roadbook and brings its screen up; it needs to be open already or have its bytes on the unit. */
    public void showRoadbook(EventDayEvent.EventDayFile f) {
        if (f == null || !f.isRoadbook()) return;
        // A pending PDF update is applied before the roadbook opens.
        boolean open = host.isRoadbookOpen(f.fileId, store.fileTarget(f));
        // With no event and mayAsk false, a pending update can only be applied or dropped here,
        // never asked about.
        if (!open) settlePdfUpdate(null, f, TrustedClock.nowMs(), false);
        if (open || store.hasPdf(f)) {
            // A roadbook that is already open is brought up with no archive, so its file is not
            // reopened.
            host.openRoadbook(f, open ? null : store.fileTarget(f), true);
        }
    }

    /** A roadbook offered to the rider, with its state. */
    public static final class RiderRoadbook {
        public final EventDayEvent event;
        public final EventDayEvent.EventDayFile file;
        public final int state;

        RiderRoadbook(EventDayEvent event, EventDayEvent.EventDayFile file, int state) {
            this.event = event;
            this.file = file;
            this.state = state;
        }
    }

    /**
     * Is the file's content on the unit, either as bytes or as a pending PDF?
     */
    private boolean onUnit(EventDayEvent.EventDayFile f) {
        // For a roadbook PDF, a pending copy also counts as on the unit.
        return store.hasPdf(f) || f.isRoadbookPdf() && store.hasPendingPdf(f);
    }

    /** Roadbooks of one event with their rider states; hidden ones are left out. */
    public List<RiderRoadbook> roadbooksFor(String eventId) {
        List<RiderRoadbook> file = new ArrayList<>();
        if (eventId == null || host.accountId() == null) return file;
        long now = TrustedClock.nowMs();
        boolean online = host.isOnline();
        for (EventDayEvent e : store.getEvents()) {
            if (!eventId.equals(e.id)) continue;
            for (EventDayEvent.EventDayFile f : e.roadbooks()) {
                int state = EventDaySchedule.riderRoadbookState(f, now, onUnit(f),
                        host.isRoadbookOpen(f.fileId, store.fileTarget(f)), online);
                // State 0 means hidden.
                if (state == 0) continue;
                file.add(new RiderRoadbook(e, f, state));
            }
        }
        return file;
    }

    /** Roadbooks the schedule offers the rider to open now. */
    public List<RiderRoadbook> openableRoadbooks() {
        List<RiderRoadbook> file = new ArrayList<>();
        if (host.accountId() == null) return file;
        for (EventDaySchedule.Due d : EventDaySchedule.roadbooksToOffer(
                store.getEvents(), TrustedClock.nowMs(), new EventDaySchedule.RoadbookProbe() {
                    @Override
                    public boolean onUnit(EventDayEvent.EventDayFile file) {
                        return EventDayManager.this.onUnit(file);
                    }

                    @Override
                    public boolean isOpen(EventDayEvent.EventDayFile file) {
                        return host.isRoadbookOpen(file.fileId, store.fileTarget(file));
                    }
                })) {
            file.add(new RiderRoadbook(d.event, d.file, 3));
        }
        return file;
    }

    /**
     * Rider button: open this roadbook now and bring its screen up. It must be unlocked
     * and open already or have its bytes on the unit. Returns false when nothing opened.
     */
    public boolean openRoadbookByRider(String eventId, String shareId) {
        if (eventId == null || shareId == null || host.accountId() == null) return false;
        long now = TrustedClock.nowMs();
        for (EventDayEvent e : store.getEvents()) {
            if (!eventId.equals(e.id)) continue;
            for (EventDayEvent.EventDayFile f : e.roadbooks()) {
                if (!shareId.equals(f.fileId)) continue;
                // Not unlocked yet.
                if (!f.isUnlockedAt(now)) return false;
                // A pending PDF update is applied before the roadbook opens.
                boolean open = host.isRoadbookOpen(f.fileId, store.fileTarget(f));
                if (!open) settlePdfUpdate(null, f, now, false);
                if (!open && !store.hasPdf(f)) {
                    return false;
                }
                host.openRoadbook(f, open ? null : store.fileTarget(f), true);
                String key = EventDaySchedule.fileKey(e, f);
                // Marked as loaded, the sweep neither reopens nor skips it.
                store.unmarkFileSkipped(key); // an earlier skip no longer applies
                store.markFileLoaded(key); // the sweep must not open it again
                Log.i(TAG, "event roadbook opened by the rider: " + f.fileId);
                notifyRoadbookWatchers();
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- timing

    private void scheduleNext() {
        main.removeCallbacks(tickRunnable);
        if (destroyed || host.accountId() == null) return;
        long delay = EventDaySchedule.nextTickDelay(store.getEvents(), TrustedClock.nowMs(), TICK_MS);
        // A negative delay means no next tick is scheduled.
        if (delay >= 0) main.postDelayed(tickRunnable, delay);
    }

    private final Runnable pollRunnable = () -> {
        // The poll is rescheduled before fetching, so polling goes on even when the fetch returns
        // early because one is running or the unit is offline.
        schedulePoll();
        fetch(true);
    };

    private void schedulePoll() {
        main.removeCallbacks(pollRunnable);
        if (destroyed || host.accountId() == null) return;
        long delay = EventDaySchedule.pollDelay(store.getEvents(), TrustedClock.nowMs());
        if (delay >= 0) main.postDelayed(pollRunnable, delay);
    }

    /** Watchers told when the event roadbooks may have changed. */
    private final Set<Runnable> roadbookWatchers = new LinkedHashSet<>();

    /** Add ({@code on}) or remove a roadbook watcher. */
    public void watchRoadbooks(Runnable watcher, boolean on) {
        if (watcher == null) return;
        if (on) roadbookWatchers.add(watcher);
        else roadbookWatchers.remove(watcher);
    }

    private void notifyRoadbookWatchers() {
        // A copy is iterated, so a watcher may add or remove watchers while it runs.
        for (Runnable w : new ArrayList<>(roadbookWatchers)) w.run();
    }

    /** Read-only view for the hub UI. */
    public List<EventDayEvent> events() {
        return store.getEvents();
    }

    /** The state of one event file as the card shows it. */
    public static final class FileState {
        public static final int ON_MAP = 0;
        public static final int UNLOCKS_LATER = 1;
        public static final int NOT_READY = 2;
        public static final int NOT_LOADING = 3;
        public static final int OWN_FILE = 4;
        public static final int ROADBOOK_OPEN = 5;
        public static final int ROADBOOK_READY = 6;
        public static final int DOWNLOADING = 7;
        public final EventDayEvent.EventDayFile file;
        public final int state;

        FileState(EventDayEvent.EventDayFile file, int state) {
            this.file = file;
            this.state = state;
        }
    }

    public interface EventsListener {
        void onEventsChanged(List<EventDayEvent> events);
    }

    public interface Done {
        void onDone(boolean ok);
    }
}
