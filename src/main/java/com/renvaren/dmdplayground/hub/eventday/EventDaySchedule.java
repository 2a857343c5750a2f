package com.renvaren.dmdplayground.hub.eventday;

import com.renvaren.dmdplayground.hub.social.HubEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pure scheduling logic for the event-day feature. No I/O and no clock: every method
 * takes an explicit {@code nowMs}, so the time-sensitive decisions can be unit-tested.
 */
public final class EventDaySchedule {

    private EventDaySchedule() {}

    /** Default ride length when an event has no usable end time. */
    static final long DEFAULT_LENGTH_MS = 12L * 60 * 60 * 1000;
    /** How far ahead of the start we warn ("the event is tomorrow"). */
    public static final long REMINDER_WINDOW_MS = 24L * 60 * 60 * 1000;
    /** Event-day detail is only worth fetching when the event is within 48 h. */
    static final long EVENT_DAY_HORIZON_MS = 2L * 24 * 60 * 60 * 1000;
    /** An event counts as in progress from this long before its start. */
    static final long IN_PROGRESS_LEAD_MS = 60L * 60 * 1000;
    /** How often the status is re-fetched while an event is in progress. */
    public static final long LIVE_POLL_MS = 3L * 60 * 1000;
    /** Poll cadence while an event is active but not yet in progress. */
    public static final long ACTIVE_POLL_MS = 15L * 60 * 1000;
    /**
     * An event that is no longer in the current answer counts as ended once its end is at
     * most this far ahead.
     */
    static final long ENDED_SLACK_MS = 5L * 60 * 1000;

    /** States of a roadbook as shown to the rider, see {@link #riderRoadbookState}. */
    public static final int RIDER_RB_HIDDEN = 0;
    public static final int RIDER_RB_IS_OPEN = 1;
    public static final int RIDER_RB_LOCKED = 2;
    public static final int RIDER_RB_OPENABLE = 3;
    public static final int RIDER_RB_DOWNLOADING = 4;
    public static final int RIDER_RB_OFFLINE = 5;

    /** Unique key of one event start: a moved start gets a new key. */
    public static String startKey(EventDayEvent event) {
        // Because the start is part of the key, a moved start can be reminded and started again.
        return event.id + "@" + event.startMs;
    }

    /**
     * Unique key of one file instance. {@code availableFromMs} is part of it, so a fresh
     * drop of the same {@code file_id} gets a key of its own.
     */
    public static String fileKey(EventDayEvent event, EventDayEvent.EventDayFile file) {
        return event.id + "/" + file.fileId + "@" + file.availableFromMs;
    }

    /** A file instance, paired with its event, as it comes out of the due/retire scans. */
    public static final class Due {
        public final EventDayEvent event;
        public final EventDayEvent.EventDayFile file;

        Due(EventDayEvent event, EventDayEvent.EventDayFile file) {
            this.event = event;
            this.file = file;
        }

        public String key() {
            return fileKey(event, file);
        }
    }

    /**
     * The earliest event starting within {@link #REMINDER_WINDOW_MS} that has not been
     * reminded of yet, or {@code null}.
     */
    public static EventDayEvent reminderDue(List<EventDayEvent> events, long nowMs,
                                            Set<String> remindedKeys) {
        EventDayEvent next = null;
        for (EventDayEvent e : events) {
            long untilStart = e.startMs - nowMs;
            // Events that have already started are never reminded, and a start exactly 24 h ahead
            // still counts. On equal starts, the first in the list wins.
            if (untilStart > 0 && untilStart <= REMINDER_WINDOW_MS && !remindedKeys.contains(startKey(e))
                    && (next == null || e.startMs < next.startMs)) {
                next = e;
            }
        }
        return next;
    }

    /** The earliest event that is on now and whose start has not been handled yet, or {@code null}. */
    public static EventDayEvent startDue(List<EventDayEvent> events, long nowMs,
                                         Set<String> startedKeys) {
        EventDayEvent next = null;
        for (EventDayEvent e : events) {
            if (!e.isOnAt(nowMs) || startedKeys.contains(startKey(e))) continue;
            // On equal starts, the event listed first is kept.
            if (next != null && e.startMs >= next.startMs) continue;
            next = e;
        }
        return next;
    }

    /** Unlocked GPX instances of events not yet ended that should be loaded and are not yet. */
    public static List<Due> filesToLoad(List<EventDayEvent> events, long nowMs,
                                        Set<String> loadedFileKeys) {
        List<Due> out = new ArrayList<>();
        for (EventDayEvent e : events) {
            if (hasEnded(e, nowMs)) continue;
            for (EventDayEvent.EventDayFile f : e.files) {
                // Unlike roadbooksToOffer, every unlocked instance is returned, even several with
                // the same file id.
                if (f.isGpx() && f.loadOnMap && f.isUnlockedAt(nowMs)
                        && !loadedFileKeys.contains(fileKey(e, f))) {
                    out.add(new Due(e, f));
                }
            }
        }
        return out;
    }

    /**
     * The roadbook instances the Roadbooks screen should list: offered, on the unit and
     * not already open. One instance per file id, oldest event first.
     */
    public static List<Due> roadbooksToOffer(List<EventDayEvent> events, long nowMs,
                                             RoadbookProbe probe) {
        List<EventDayEvent> ordered = new ArrayList<>(events);
        // Works on a copy so the caller's list keeps its order. The stable sort keeps input order
        // for equal starts, and the first instance of a file id seen wins.
        ordered.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        List<Due> out = new ArrayList<>();
        Set<String> fileIds = new HashSet<>();
        for (EventDayEvent e : ordered) {
            for (EventDayEvent.EventDayFile f : e.files) {
                if (!offeredOnRoadbookScreen(e, f, nowMs)) continue;
                if (fileIds.contains(f.fileId)) continue;
                // The probe is only asked after the cheap checks and the duplicate check have
                // passed.
                if (!probe.onUnit(f)) continue;
                if (probe.isOpen(f)) continue;
                fileIds.add(f.fileId); //one instance per file id
                out.add(new Due(e, f));
            }
        }
        return out;
    }

    /** Asks the unit about a roadbook file. */
    public interface RoadbookProbe {
        boolean isOpen(EventDayEvent.EventDayFile file);

        boolean onUnit(EventDayEvent.EventDayFile file);
    }

    /**
     * Does this file instance belong on the Roadbooks screen? An unlocked roadbook meant
     * for the map, of an event that has not ended.
     */
    public static boolean offeredOnRoadbookScreen(EventDayEvent event, EventDayEvent.EventDayFile file, long nowMs) {
        if (!file.isRoadbook() || !file.loadOnMap) return false;
        if (!file.isUnlockedAt(nowMs)) return false;
        return !hasEnded(event, nowMs);
    }

    /** One of the {@code RIDER_RB_*} states for a roadbook file. */
    public static int riderRoadbookState(EventDayEvent.EventDayFile file, long nowMs,
                                         boolean onUnit, boolean isOpen, boolean downloading) {
        // Expiry is checked before isOpen, so an expired roadbook is hidden even while open.
        if (file == null || !file.isRoadbook() || !file.loadOnMap || file.isExpiredAt(nowMs)) {
            return RIDER_RB_HIDDEN;
        }
        // Open wins over locked, so an open file is reported open regardless of its unlock time.
        if (isOpen) return RIDER_RB_IS_OPEN;
        if (!file.isUnlockedAt(nowMs)) return RIDER_RB_LOCKED;
        if (onUnit) return RIDER_RB_OPENABLE;
        if (downloading) return RIDER_RB_DOWNLOADING;
        return RIDER_RB_OFFLINE;
    }

    /** Results of {@link #pdfUpdateAction}. */
    public static final int PDF_UPDATE_DROP = 4;
    public static final int PDF_UPDATE_WAIT = 3;
    public static final int PDF_UPDATE_ASK = 2;
    public static final int PDF_UPDATE_APPLY = 1;
    /** Nothing changed. */
    public static final int PDF_UPDATE_NONE = 0;

    /**
     * What to do with a roadbook PDF whose server copy changed: drop it when that is
     * allowed and the update is within {@code dropWindowMs}, apply it when it is not on
     * screen, otherwise wait or ask depending on how {@code waitMs} compares to the age of
     * the update.
     */
    public static int pdfUpdateAction(boolean masterChanged, long sinceUpdateMs,
                                      boolean dropAllowed, long dropWindowMs,
                                      boolean onScreen, long waitMs) {
        if (!masterChanged) return PDF_UPDATE_NONE;
        // A zero or negative age never drops. The window bound is inclusive.
        if (dropAllowed && sinceUpdateMs > 0 && sinceUpdateMs <= dropWindowMs) return PDF_UPDATE_DROP;
        if (!onScreen) return PDF_UPDATE_APPLY;
        // Wait while the update is no older than waitMs. With waitMs 30_000, an age of 10_000
        // waits and an age of 40_000 asks.
        if (waitMs >= sinceUpdateMs) return PDF_UPDATE_WAIT;
        return PDF_UPDATE_ASK;
    }

    /** Unlocked roadbooks of events not yet ended that should be opened and are not yet. */
    public static List<Due> roadbooksToOpen(List<EventDayEvent> events, long nowMs,
                                            Set<String> openedFileKeys) {
        List<Due> out = new ArrayList<>();
        for (EventDayEvent e : events) {
            if (hasEnded(e, nowMs)) continue;
            for (EventDayEvent.EventDayFile f : e.files) {
                if (!f.isRoadbook() || !f.loadOnMap) continue;
                if (!f.isUnlockedAt(nowMs)) continue;
                // Keys include availableFrom, so a new drop of a file already opened is returned
                // again.
                if (openedFileKeys.contains(fileKey(e, f))) continue;
                out.add(new Due(e, f));
            }
        }
        return out;
    }

    /** Loaded GPX instances whose window has expired. */
    public static List<Due> filesToRetire(List<EventDayEvent> events, long nowMs,
                                          Set<String> loadedFileKeys) {
        List<Due> out = new ArrayList<>();
        for (EventDayEvent e : events) {
            for (EventDayEvent.EventDayFile f : e.files) {
                // The event's end is not checked; only the file's own expiry and whether it was
                // loaded count.
                if (f.isGpx() && f.isExpiredAt(nowMs) && loadedFileKeys.contains(fileKey(e, f))) {
                    out.add(new Due(e, f));
                }
            }
        }
        return out;
    }

    /**
     * Ids with start ("id@startMs") of hub events the rider owns or goes to that run
     * within the event-day horizon but have no matching event-day event yet.
     */
    public static List<String> unknownSoonEvents(List<HubEvent> hubEvents, List<EventDayEvent> known,
                                                 long nowMs) {
        List<String> out = new ArrayList<>();
        if (hubEvents != null) {
            outer:
            for (HubEvent h : hubEvents) {
                if (h == null || h.id == null || h.id.isEmpty() || h.startDate <= 0) continue;
                if (!h.isMine && !h.isGoing) continue;
                // Without an end after the start, the event is assumed to run DEFAULT_LENGTH_MS.
                long end = h.endDate > h.startDate ? h.endDate : h.startDate + DEFAULT_LENGTH_MS;
                // Running events are included until their end, and upcoming ones only if they
                // start at most 48 h from now.
                if (end < nowMs || h.startDate > nowMs + EVENT_DAY_HORIZON_MS) continue;
                for (EventDayEvent e : known) {
                    //the same event when the starts are at most a minute apart
                    if (h.id.equals(e.id) && Math.abs(e.startMs - h.startDate) <= 60_000L) continue outer;
                }
                out.add(h.id + "@" + h.startDate);
            }
        }
        return out;
    }

    /**
     * Retirement for file instances that left the current answer: their keys are dropped,
     * a running event still offering the same file adopts it, otherwise a foreign GPX is
     * taken off and skipped instances of it in the current answer are unskipped. Skipped
     * keys of current events that are no longer in the answer are dropped too.
     */
    public static RetirePlan filesLeftTheAnswer(List<EventDayEvent> input, List<EventDayEvent> current,
                                                Set<String> loadedKeys, Set<String> skippedKeys,
                                                long nowMs) {
        RetirePlan out = new RetirePlan();
        Set<String> currentKeys = new HashSet<>();
        Set<String> currentEventIds = new HashSet<>();
        for (EventDayEvent e : current) {
            currentEventIds.add(e.id);
            for (EventDayEvent.EventDayFile f : e.files) currentKeys.add(fileKey(e, f));
        }
        List<String> loaded = new ArrayList<>(loadedKeys);
        // Sorting makes the order of the plan lists independent of the set's iteration order.
        Collections.sort(loaded);
        for (String key : loaded) {
            if (currentKeys.contains(key)) continue;
            Due found = null;
            for (EventDayEvent e : input) {
                for (EventDayEvent.EventDayFile f : e.files) {
                    if (key.equals(fileKey(e, f))) {
                        found = new Due(e, f);
                        break;
                    }
                }
                if (found != null) break;
            }
            String fileId = found != null ? found.file.fileId : fileOfKey(key);
            // A key whose file id cannot be read is skipped entirely, so it is not dropped and
            // stays loaded.
            if (fileId.isEmpty()) continue;
            out.dropKeys.add(key);
            Due running = runningHolder(current, fileId, nowMs);
            if (running != null) {
                // Several departed keys can map to the same holder, so each holder is adopted
                // once.
                if (!out.adoptKeys.contains(running.key())) out.adoptKeys.add(running.key());
                continue;
            }
            //only foreign GPX files are taken off the unit
            if (found != null && (!found.file.isGpx() || found.file.ownFile)) continue;
            if (!out.takeOff.contains(fileId)) out.takeOff.add(fileId);
            // With no running holder, skipped instances of the same file in the current answer are
            // locked or belong to ended events. They are unskipped so they can be loaded again
            // later.
            for (EventDayEvent e : current) {
                for (EventDayEvent.EventDayFile f : e.files) {
                    String other = fileKey(e, f);
                    if (f.fileId.equals(fileId) && skippedKeys.contains(other)
                            && !out.unskipKeys.contains(other)) out.unskipKeys.add(other);
                }
            }
        }
        List<String> skipped = new ArrayList<>(skippedKeys);
        Collections.sort(skipped);
        for (String key : skipped) {
            // Keys already dropped above, or still in the answer, are not listed twice.
            if (currentKeys.contains(key) || out.dropKeys.contains(key)) continue;
            if (fileOfKey(key).isEmpty()) continue;
            // Skipped keys of events absent from the current answer are left untouched here.
            if (!currentEventIds.contains(eventOfKey(key))) continue;
            out.dropKeys.add(key);
        }
        return out;
    }

    /** What {@link #filesLeftTheAnswer} decided. */
    public static final class RetirePlan {
        /** file_id to take off the unit. */
        public final List<String> takeOff = new ArrayList<>();
        public final List<String> dropKeys = new ArrayList<>();
        public final List<String> adoptKeys = new ArrayList<>();
        public final List<String> unskipKeys = new ArrayList<>();
        public boolean isEmpty() {
            return takeOff.isEmpty() && dropKeys.isEmpty()
                    && adoptKeys.isEmpty() && unskipKeys.isEmpty();
        }
    }

    public static boolean hasEnded(EventDayEvent e, long nowMs) {
        // The end instant itself already counts as ended.
        return nowMs >= e.endMs;
    }

    /** Ids of the events that have ended, without duplicates. */
    public static List<String> endedAt(List<EventDayEvent> events, long nowMs) {
        List<String> out = new ArrayList<>();
        for (EventDayEvent e : events) {
            // The same id can appear more than once, but it is listed only once.
            if (hasEnded(e, nowMs) && !out.contains(e.id)) out.add(e.id);
        }
        return out;
    }

    /**
     * Ids of previous events that have ended: by their current version when they are still
     * in the answer, otherwise by their own end plus {@link #ENDED_SLACK_MS}.
     */
    public static List<String> endedOrLeftAtTheirEnd(List<EventDayEvent> previous, List<EventDayEvent> current,
                                                     long nowMs) {
        Map<String, EventDayEvent> byId = new HashMap<>();
        for (EventDayEvent e : current) byId.put(e.id, e);
        List<String> out = new ArrayList<>();
        for (EventDayEvent e : previous) {
            EventDayEvent now = byId.get(e.id);
            // An event gone from the answer is treated as ended up to five minutes early. For
            // example, with endMs at 10:00 it counts as ended from 9:55.
            boolean ended = now != null ? hasEnded(now, nowMs) : e.endMs <= nowMs + ENDED_SLACK_MS;
            if (ended && !out.contains(e.id)) out.add(e.id);
        }
        return out;
    }

    public static List<EventDayEvent> notEnded(List<EventDayEvent> events, long nowMs) {
        List<EventDayEvent> out = new ArrayList<>();
        for (EventDayEvent e : events) {
            if (!hasEnded(e, nowMs)) out.add(e);
        }
        return out;
    }

    /** The file id of an instance key ("event/file@availableFrom"), or "". */
    public static String fileOfKey(String key) {
        if (key == null) return "";
        // Uses the first '/' and the last '@', so a file id holding '@' survives. With no '/' s is
        // 0, and an empty file id ("e1/@100") fails a > s; both give "".
        int s = key.indexOf('/') + 1, a = key.lastIndexOf('@');
        if (s > 0 && a > s) return key.substring(s, a);
        return "";
    }

    /** The event id of an instance key - everything before whichever separator comes first. */
    public static String eventOfKey(String key) {
        if (key == null) return "";
        int s = key.indexOf('/');
        int a = key.indexOf('@');
        // Cuts at the '@' when there is no '/' or the '@' comes first. This lets start keys and
        // file keys both resolve: "e1/f2@100" and "e1@100" give "e1", and "e1" with no separator
        // is returned whole.
        if (s < 0 || (a >= 0 && s >= a)) s = a;
        return s >= 0 ? key.substring(0, s) : key;
    }

    /** The first unlocked instance of {@code fileId} in an event that has not ended, or {@code null}. */
    static Due runningHolder(List<EventDayEvent> current, String fileId, long nowMs) {
        for (EventDayEvent e : current) {
            if (hasEnded(e, nowMs)) continue;
            for (EventDayEvent.EventDayFile f : e.files) {
                // The first match in list order is returned, not the earliest start.
                if (f.fileId.equals(fileId) && f.isUnlockedAt(nowMs)) return new Due(e, f);
            }
        }
        return null;
    }

    /** Is {@code fileId} still offered, unlocked, by an event that has not ended? */
    public static boolean heldByRunningEvent(List<EventDayEvent> current, String fileId, long nowMs) {
        // A null id is never held.
        return fileId != null && runningHolder(current, fileId, nowMs) != null;
    }

    /**
     * Clean-up for the events in {@code endedIds}: their keys are dropped, files a running
     * event still offers are adopted, foreign GPX files are taken off, roadbooks closed,
     * shares ended and copies no running event carries dropped.
     */
    public static EndPlan eventsEnded(List<EventDayEvent> events, Collection<String> endedIds,
                                      Set<String> loadedKeys, Set<String> skippedKeys, long nowMs) {
        EndPlan out = new EndPlan();
        List<EventDayEvent> ended = new ArrayList<>();
        List<EventDayEvent> running = new ArrayList<>();
        for (EventDayEvent e : events) {
            (endedIds.contains(e.id) ? ended : running).add(e);
        }
        // Nothing matched endedIds, so the plan stays empty, which is what isEmpty reports.
        if (ended.isEmpty()) return out;
        for (EventDayEvent e : ended) {
            if (!out.endedIds.contains(e.id)) out.endedIds.add(e.id);
        }
        // The TreeSet merges loaded and skipped keys without duplicates and in sorted order.
        Set<String> keys = new TreeSet<>(loadedKeys);
        keys.addAll(skippedKeys);
        for (String key : keys) {
            if (out.endedIds.contains(eventOfKey(key))) out.dropKeys.add(key);
        }
        for (EventDayEvent e : ended) {
            for (EventDayEvent.EventDayFile f : e.files) {
                // Only events outside endedIds are searched, and only an unlocked instance in one
                // that has not ended holds the file.
                Due holder = runningHolder(running, f.fileId, nowMs);
                boolean loaded = false;
                for (String key : loadedKeys) {
                    // Matches any availableFrom of this file in this event.
                    if (key.startsWith(e.id + "/" + f.fileId + "@")) {
                        loaded = true;
                        break;
                    }
                }
                boolean shared = !f.ownFile && f.shareToken != null && !f.shareToken.isEmpty();
                if (holder != null) {
                    if (loaded && !out.adoptKeys.contains(holder.key())) out.adoptKeys.add(holder.key());
                } else {
                    // Checking takeOff first means each file id is taken off, and its skipped
                    // copies unskipped, only once.
                    if (f.isGpx() && !f.ownFile && (loaded || shared) && !out.takeOff.contains(f.fileId)) {
                        out.takeOff.add(f.fileId);
                        for (EventDayEvent other : running) {
                            for (EventDayEvent.EventDayFile of : other.files) {
                                String otherKey = fileKey(other, of);
                                if (of.fileId.equals(f.fileId) && skippedKeys.contains(otherKey)
                                        && !out.unskipKeys.contains(otherKey)) {
                                    out.unskipKeys.add(otherKey);
                                }
                            }
                        }
                    }
                    // Roadbooks are closed only when no running event holds them, once per file
                    // id.
                    if (f.isRoadbook() && !holds(out.closeRoadbooks, f)) out.closeRoadbooks.add(new Due(e, f));
                }
                // The share is recorded as ended even when a holder exists, but it is only dropped
                // without one. Roadbook PDFs are never treated as shares. A repeated token keeps
                // its first position, with the file id of its last instance.
                if (shared && !f.isRoadbookPdf()) {
                    out.endedShares.put(f.shareToken, f.fileId);
                    if (holder == null && !out.dropShares.contains(f.shareToken)) out.dropShares.add(f.shareToken);
                }
                boolean stillCarried = false;
                scan:
                for (EventDayEvent other : running) {
                    for (EventDayEvent.EventDayFile of : other.files) {
                        // Any event outside endedIds with the same id and type keeps the copy,
                        // locked or not.
                        if (of.fileId.equals(f.fileId) && of.fileType.equals(f.fileType)) {
                            stillCarried = true;
                            break scan;
                        }
                    }
                }
                if (!stillCarried && !holdsFile(out.dropCopies, f)) out.dropCopies.add(f);
            }
        }
        return out;
    }

    private static boolean holds(List<Due> list, EventDayEvent.EventDayFile file) {
        for (Due due : list) {
            if (due.file.fileId.equals(file.fileId)) return true;
        }
        return false;
    }

    private static boolean holdsFile(List<EventDayEvent.EventDayFile> list, EventDayEvent.EventDayFile file) {
        for (EventDayEvent.EventDayFile f : list) {
            if (f.fileId.equals(file.fileId) && f.fileType.equals(file.fileType)) return true;
        }
        return false;
    }

    /** What {@link #eventsEnded} decided. */
    public static final class EndPlan {
        public final List<String> endedIds = new ArrayList<>();
        public final List<String> takeOff = new ArrayList<>();
        public final List<String> dropKeys = new ArrayList<>();
        public final List<String> adoptKeys = new ArrayList<>();
        public final List<String> unskipKeys = new ArrayList<>();
        public final List<Due> closeRoadbooks = new ArrayList<>();
        public final List<EventDayEvent.EventDayFile> dropCopies = new ArrayList<>();
        /** share token -> file id */
        public final Map<String, String> endedShares = new LinkedHashMap<>();
        public final List<String> dropShares = new ArrayList<>();

        public boolean isEmpty() {
            return endedIds.isEmpty();
        }
    }

    /** Is any event not yet ended and starting within {@link #REMINDER_WINDOW_MS}? */
    public static boolean anyActive(List<EventDayEvent> events, long nowMs) {
        for (EventDayEvent e : events) {
            // Unlike hasEnded, an event ending exactly now still counts. Events already started
            // count too, because their start minus now is negative.
            if (e.endMs < nowMs) continue;
            if (e.startMs - nowMs <= REMINDER_WINDOW_MS) return true;
        }
        return false;
    }

    /** From {@link #IN_PROGRESS_LEAD_MS} before the start until the end. */
    public static boolean isInProgress(EventDayEvent e, long nowMs) {
        // Half-open: from one hour before the start, up to but not including the end.
        return nowMs >= e.startMs - IN_PROGRESS_LEAD_MS && nowMs < e.endMs;
    }

    /**
     * Delay until the next status poll, or {@code -1} when nothing is active: the live
     * cadence while an event is in progress, otherwise the active cadence, shortened so
     * the poll lands when the next event comes into progress.
     */
    public static long pollDelay(List<EventDayEvent> events, long nowMs) {
        if (!anyActive(events, nowMs)) return -1;
        long next = ACTIVE_POLL_MS;
        for (EventDayEvent e : events) {
            // One event in progress is enough for the live cadence.
            if (isInProgress(e, nowMs)) return LIVE_POLL_MS;
            long start = e.startMs - IN_PROGRESS_LEAD_MS;
            // The delay is shortened to when the next event enters progress. For example, a start
            // 70 min ahead enters progress in 10 min, which beats 15.
            if (start > nowMs) next = Math.min(next, start - nowMs);
        }
        return next;
    }

    /**
     * Delay until the nearest pending event end, at most {@code safety}, or {@code -1}
     * when nothing is active.
     */
    public static long nextTickDelay(List<EventDayEvent> events, long nowMs, long safety) {
        if (!anyActive(events, nowMs)) return -1;
        long next = safety;
        for (EventDayEvent e : events) {
            if (e.endMs > nowMs) next = Math.min(next, e.endMs - nowMs);
        }
        // Never negative, even for a negative safety.
        return Math.max(0L, next);
    }

    /** [d, h, m], ceiled to the minute and clamped at zero. */
    public static int[] countdown(long ms) {
        if (ms <= 0) return new int[] {0, 0, 0};
        // Rounds up to whole minutes, so any leftover second shows as a full minute. For example
        // 90_061_000 ms (1 d 1 h 1 m 1 s) gives 1502 minutes, which is {1, 1, 2}, and 61_000 ms
        // gives {0, 0, 2}.
        long m = (ms + 59_999) / 60_000;
        return new int[] {(int) (m / 1440), (int) (m / 60 % 24), (int) (m % 60)};
    }
}
