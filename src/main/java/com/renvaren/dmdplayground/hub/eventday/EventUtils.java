/*
 * Static helpers that work from lists of Event and sets of string keys. They decide which events
 * are running, coming up or finished, which attached files to fetch, keep or drop, and when to
 * refresh. A file is identified by a key of the form eventId/fileId@availableFrom built by
 * fileKey, and an event by eventId@startTs built by eventKey. trimFileKey and extractFileId split
 * these strings back apart, so the formats must stay in step. buildDownloadPlan and buildSyncDiff
 * return result objects whose lists use contains checks to avoid duplicates. The lists are raw, so
 * each element must be the type the casts expect.
 */
package com.renvaren.dmdplayground.hub.eventday;

import com.renvaren.dmdplayground.hub.social.SocialEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class EventUtils {

    /** Coppia evento/file. */
    public static final class EventFileRef {
        public final Event event;
        public final Event.EventFile file;

        public EventFileRef(Event event, Event.EventFile file) {
            this.event = event;
            this.file = file;
        }

        /**
         * Rebuilds the key from both parts, so it changes if the file's availableFrom is changed.
         */
        public String key() { return fileKey(event, file); }
    }

    /**
     * An event counts as ended from endTs inclusive, the complement of the end test in
     * Event.isActiveAt.
     */
    public static boolean hasEnded(Event ev, long now) { return now >= ev.endTs; }

    /**
     * Matches fileId and fileType together, so a GPX and a roadbook that share an id are different
     * entries.
     */
    public static boolean containsFile(List files, Event.EventFile f) {
        for (int i = 0; i < files.size(); i++) {
            final Event.EventFile o = (Event.EventFile) files.get(i);
            if (o.fileId.equals(f.fileId) && o.fileType.equals(f.fileType)) return true;
        }
        return false;
    }

    /**
     * A null id gives false without searching; otherwise the result is true when any event that
     * has not ended has a file with that id available now, of any type.
     */
    public static boolean hasFileFor(List events, String fileId, long now) {
        return fileId != null && findAvailableFile(events, fileId, now) != null;
    }

    /**
     * The key used for the finished set in findNextEvent and findUpcomingEvent. Example: id e1
     * starting at 1,000,000 ms gives e1@1000000, which trimFileKey turns back into e1.
     */
    public static String eventKey(Event ev) {
        return ev.id + "@" + ev.startTs;
    }

    /**
     * Chiavi "id@inizio" degli elementi social vicini nel tempo (fine non
     * passata, inizio entro 48 ore) senza un evento con lo stesso id e
     * inizio entro un minuto.
     */
    public static List missingSocialEventKeys(List socialEvents, List events, long now) {
        List out = new ArrayList();
        if (socialEvents == null) return out;
        for (int i = 0; i < socialEvents.size(); i++) {
            final SocialEvent se = (SocialEvent) socialEvents.get(i);
            if (se == null || se.id == null || se.id.isEmpty()) continue;
            final long start = se.startTs;
            // Only items with a positive start that the user owns or attends are considered.
            if (start <= 0 || !se.isMine && !se.isGoing) continue;

            // senza una fine valida si assumono 12 ore di durata
            long end = se.endTs;
            if (end <= start) end = start + 12L * 60L * 60L * 1000L;
            // Keeps items whose end has not passed and that start within 48 h. Example: a start at
            // now+47h passes and one at now+49h is skipped. A start 13 h ago with no end gets an
            // end 1 h ago and is skipped.
            if (end < now || start > now + 48L * 60L * 60L * 1000L) continue;

            boolean matched = false;
            for (int j = 0; j < events.size(); j++) {
                final Event ev = (Event) events.get(j);
                // An event matches on an equal id and a start within one minute either way, so a
                // 30 s difference between sources still matches.
                if (se.id.equals(ev.id) && Math.abs(ev.startTs - se.startTs) <= 60000L) {
                    matched = true;
                    break;
                }
            }
            // Built like eventKey but with the social item's own start time.
            if (!matched) out.add(se.id + "@" + se.startTs);
        }
        return out;
    }

    /**
     * Returns the earliest-starting event that is active now and whose eventKey is not in
     * finished, or null if there is none. With equal starts, the first in the list wins.
     */
    public static Event findNextEvent(List filteredEvents, long now, Set finished) {
        Event best = null;
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);

            if (!ev.isActiveAt(now)) continue;
            if (finished.contains(eventKey(ev))) continue;

            if (best == null || ev.startTs < best.startTs) {
                best = ev;
            }
        }
        return best;
    }

    /** fileId contenuto in una chiave file (tra la prima '/' e l'ultima '@'). */
    public static String extractFileId(String fileKey) {
        if (fileKey == null) return "";
        final int slash = fileKey.indexOf('/');
        final int at = fileKey.lastIndexOf('@');
        // Example: e1/f9@0 gives f9. An @ inside the file id survives because the last @ is used.
        // e1@500 gives an empty string since it has no slash, and so does e1/@0.
        return slash < 0 || at <= slash + 1 ? "" : fileKey.substring(slash + 1, at);
    }

    /**
     * Id, senza doppioni, degli eventi gia' terminati.
     */
    public static List activeEventIds(List filteredEvents, long now) {
        List out = new ArrayList();
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);
            if (hasEnded(ev, now)) {

                if (!out.contains(ev.id)) out.add(ev.id);
            }
        }
        return out;
    }

    public static boolean hasEventSoon(List filteredEvents, long now) {
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);
            // An event counts when its end is now or later and it starts at most 24 h ahead.
            // Events already running also pass, because their start minus now is negative.
            if (ev.endTs >= now && ev.startTs - now <= 24L * 60L * 60L * 1000L) return true;
        }
        return false;
    }

    public static int[] toDayHourMinute(long millis) {
        // Arrotonda per eccesso al minuto: pochi secondi residui mostrano 1 minuto.
        if (millis <= 0) return new int[]{0, 0, 0};
        // Example: 90,001 ms gives 2 minutes and {0,0,2}; 90,000,001 ms gives 1501 minutes and
        // {1,1,1}.
        final long minutes = (millis + 59999L) / 60000L;
        return new int[]{
                (int) (minutes / (24L * 60L)),
                (int) ((minutes / 60L) % 24L),
                (int) (minutes % 60L)
        };
    }

    /**
     * Result of buildDownloadPlan; its lists are filled only there, and only when at least one
     * event is active.
     */
    public static final class DownloadPlan {
        /**
         * Ids of the active events, once each. isEmpty looks only at this list, so a plan is empty
         * exactly when no event id was in activeIds.
         */
        public final List cachedEventIds = new ArrayList();

        /** Chiavi locali che appartengono agli eventi attivi. */
        public final List cachedKeys = new ArrayList();

        /** Chiavi dei file disponibili in altri eventi, per file attivi gia' locali. */
        public final List foundKeys = new ArrayList();
        /** Chiavi di altri eventi con lo stesso fileId di un GPX in cachedFileIds. */
        public final List extraKeys = new ArrayList();

        /** Roadbook degli eventi attivi non disponibili in altri eventi. */
        public final List roadbookRefs = new ArrayList();

        /** fileId dei GPX non di proprieta', locali o con share_token, non disponibili in altri eventi. */
        public final List cachedFileIds = new ArrayList();

        /** File degli eventi attivi che non compaiono in altri eventi. */
        public final List pendingFiles = new ArrayList();
        /** share_token -> fileId. */
        public final Map labelsByUrl = new LinkedHashMap();

        public boolean isEmpty() {
            return cachedEventIds.isEmpty();
        }

        /** share_token dei file non disponibili in altri eventi. */
        public final List pendingUrls = new ArrayList();
    }

    /**
     * Splits events into active ones (id in activeIds) and the rest. For each file of an active
     * event it then checks three things: whether another event that has not ended offers the file
     * now, whether a local key exists for it, and whether it has a share token. From these it
     * sorts the file into the plan lists. localFileKeys and eventsInProgress hold fileKey strings.
     */
    public static DownloadPlan buildDownloadPlan(List filteredEvents, Collection activeIds, Set localFileKeys, Set eventsInProgress, long now) {
        final DownloadPlan plan = new DownloadPlan();

        final List activeEvents = new ArrayList();
        final List otherEvents = new ArrayList();
        for (int ei = 0; ei < filteredEvents.size(); ei++) {
            final Event ev = (Event) filteredEvents.get(ei);
            if (activeIds.contains(ev.id)) {
                activeEvents.add(ev);
            } else {
                otherEvents.add(ev);
            }
        }
        // With no active event, every list stays empty and isEmpty is true.
        if (activeEvents.isEmpty()) return plan;

        for (int ae = 0; ae < activeEvents.size(); ae++) {
            final Event active = (Event) activeEvents.get(ae);
            if (!plan.cachedEventIds.contains(active.id)) plan.cachedEventIds.add(active.id);
        }

        // The TreeSet merges both sets and sorts them, so cachedKeys comes out in string order
        // without duplicates. Example: for active event A, the key A/f1@0 is kept because
        // trimFileKey gives A.
        final Set sortedEventKeys = new TreeSet(localFileKeys);
        sortedEventKeys.addAll(eventsInProgress);

        Iterator keys = sortedEventKeys.iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (plan.cachedEventIds.contains(trimFileKey(key))) plan.cachedKeys.add(key);
        }

        for (int ae = 0; ae < activeEvents.size(); ae++) {
            final Event active = (Event) activeEvents.get(ae);

            for (int fi = 0; fi < active.files.size(); fi++) {
                final Event.EventFile want = (Event.EventFile) active.files.get(fi);
                // Only non-active events are searched, so a copy in another active event does not
                // count as found.
                final EventFileRef found = findAvailableFile(otherEvents, want.fileId, now);

                // il file di questo evento e' gia' tra le chiavi locali?
                boolean isLocal = false;
                Iterator local = localFileKeys.iterator();
                while (local.hasNext()) {
                    // The prefix match ignores the availableFrom part, so a local key saved with a
                    // different availableFrom still counts.
                    if (((String) local.next()).startsWith(active.id + "/" + want.fileId + "@")) {
                        isLocal = true;
                        break;
                    }
                }
                // An own file never counts as token-shared, even if it has a token.
                final boolean hasToken = !want.ownFile && want.shareToken != null && !want.shareToken.isEmpty();

                if (found != null) {
                    // When another event offers the file, its key is recorded only if this event's
                    // copy is already local.
                    if (isLocal && !plan.foundKeys.contains(found.key())) plan.foundKeys.add(found.key());
                } else {

                    if (want.isGpx()) {
                        // Runs once per fileId for a non-own GPX that is local or token-shared. It
                        // records the id and collects keys of other events' files with the same id
                        // that are in eventsInProgress, whatever their type.
                        if (!want.ownFile && (isLocal || hasToken) && !plan.cachedFileIds.contains(want.fileId)) {
                            plan.cachedFileIds.add(want.fileId);
                            for (int ei = 0; ei < otherEvents.size(); ei++) {
                                final Event other = (Event) otherEvents.get(ei);
                                for (int fi2 = 0; fi2 < other.files.size(); fi2++) {
                                    final Event.EventFile o2 = (Event.EventFile) other.files.get(fi2);
                                    final String key = fileKey(other, o2);
                                    if (o2.fileId.equals(want.fileId) && eventsInProgress.contains(key) && !plan.extraKeys.contains(key))
                                        plan.extraKeys.add(key);
                                }
                            }
                        }
                    }
                    if (want.isRoadbook()) {
                        // Roadbooks, PDFs included, are listed once per fileId, keeping the first
                        // active event that holds it.
                        if (!containsFileId(plan.roadbookRefs, want)) plan.roadbookRefs.add(new EventFileRef(active, want));
                    }

                }
                // PDF roadbooks stay out of the token map. The token goes to pendingUrls only when
                // no other event offers the file. Example: a non-own GPX g with token t and no
                // copy elsewhere gives labelsByUrl t to g and pendingUrls [t].
                if (hasToken && !want.isRoadbookPdf()) {
                    plan.labelsByUrl.put(want.shareToken, want.fileId);
                    if (found == null && !plan.pendingUrls.contains(want.shareToken)) plan.pendingUrls.add(want.shareToken);
                }

                boolean alreadyKnown = false;
                // Any other event makes the file known when both fileId and fileType match,
                // whether or not that event has ended or the file is available. The break leaves
                // the inner loop, and the loop condition stops the outer one.
                for (int ei = 0; ei < otherEvents.size() && !alreadyKnown; ei++) {
                    final Event base1 = (Event) otherEvents.get(ei);
                    for (int fi2 = 0; fi2 < base1.files.size(); fi2++) {
                        final Event.EventFile base = (Event.EventFile) base1.files.get(fi2);
                        if (base.fileId.equals(want.fileId)) {
                            if (base.fileType.equals(want.fileType)) {
                                alreadyKnown = true;
                                break;
                            }
                        }
                    }
                }
                // pendingFiles is deduplicated by id and type, as in containsFile.
                if (!alreadyKnown && !containsFile(plan.pendingFiles, want)) plan.pendingFiles.add(want);
            }
        }

        return plan;
    }

    /**
     * availableFrom is in milliseconds, so event e1 with file f9 and no start date gives e1/f9@0.
     */
    public static String fileKey(Event ev, Event.EventFile f) {
        return ev.id + "/" + f.fileId + "@" + f.availableFrom;
    }

    /**
     * Result of buildSyncDiff; isEmpty is true only when all four lists are empty.
     */
    public static final class SyncDiff {
        /** fileId non disponibili in nessun evento locale. */
        public final List missingFileIds = new ArrayList();
        /** Chiavi che non corrispondono a nessun file degli eventi locali. */
        public final List staleKeys = new ArrayList();
        /** Chiavi degli eventi locali in cui lo stesso fileId e' disponibile. */
        public final List resolvedKeys = new ArrayList();
        /** Chiavi locali degli eventi locali con un fileId mancante. */
        public final List linkedKeys = new ArrayList();

        public boolean isEmpty() {
            return missingFileIds.isEmpty() && staleKeys.isEmpty()
                    && resolvedKeys.isEmpty() && linkedKeys.isEmpty();
        }
    }

    public static boolean isNearStart(Event ev, long now) {
        // True from one hour before the start up to, but not including, the end. Example: start
        // 10:00 and end 12:00 gives true from 09:00 until just before 12:00.
        return now >= ev.startTs - 60L * 60L * 1000L && now < ev.endTs;
    }

    public static long nextRefreshDelay(List filteredEvents, long now) {
        // -1 means no refresh, because no event falls in the 24 h window of hasEventSoon.
        if (!hasEventSoon(filteredEvents, now)) return -1;

        long best = 15L * 60L * 1000L;
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);
            // Any event that is running or within an hour of its start returns 3 minutes at once.
            // Otherwise the delay is the time until the earliest start minus one hour, capped at
            // 15 minutes. Example: a start in 70 minutes gives 10 minutes; a start in 3 h gives
            // 15.
            if (isNearStart(ev, now)) return 3L * 60L * 1000L;

            long refreshAt = ev.startTs - 60L * 60L * 1000L;
            if (refreshAt > now) best = Math.min(best, refreshAt - now);
        }
        return best;
    }

    /** Margine di 5 minuti sulla fine dell'evento. */
    private static final long GREYS_AFTER_FINISH_MILLIS = 5L * 60L * 1000L;

    /**
     * Id degli eventi finiti: secondo la seconda lista se l'evento vi compare,
     * altrimenti se finisce entro 5 minuti.
     */
    public static List finishedEventIds(List filteredEvents, List androidEvents, long now) {
        // If androidEvents repeats an id, the last one wins.
        final Map byId = new HashMap();
        for (int i = 0; i < androidEvents.size(); i++) {
            Event a = (Event) androidEvents.get(i);
            byId.put(a.id, a);
        }
        List out = new ArrayList();
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);

            final Event android = (Event) byId.get(ev.id);
            final boolean ended;
            // An event also found in androidEvents is judged by that copy's end. Otherwise it
            // counts as finished from 5 minutes before its own endTs. Example: an endTs 4 minutes
            // ahead gives finished; one 6 minutes ahead does not.
            if (android != null) ended = hasEnded(android, now);
            else ended = ev.endTs <= now + GREYS_AFTER_FINISH_MILLIS;

            if (ended && !out.contains(ev.id)) out.add(ev.id);
        }
        return out;
    }

    /** Prossimo evento non ancora iniziato nelle prossime 24 ore. */
    public static Event findUpcomingEvent(List filteredEvents, long now, Set finished) {
        Event best = null;
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);

            long diff = ev.startTs - now;
            // An event starting exactly now is skipped, and one starting exactly 86,400,000 ms
            // ahead is kept.
            if (diff <= 0 || diff > 86400000L) continue;
            if (finished.contains(eventKey(ev))) continue;

            if (best == null || ev.startTs < best.startTs) {
                best = ev;
            }
        }
        return best;
    }

    /** Primo file con questo fileId disponibile adesso in un evento non terminato. */
    public static EventFileRef findAvailableFile(List events, String fileId, long now) {
        for (int i = 0; i < events.size(); i++) {
            Event ev = (Event) events.get(i);
            if (hasEnded(ev, now)) continue;

            for (int fi = 0; fi < ev.files.size(); fi++) {
                Event.EventFile f = (Event.EventFile) ev.files.get(fi);
                // Returns the first match in list order. fileType is not compared, so files of any
                // type with the same id can match.
                if (f.fileId.equals(fileId) && f.isAvailableAt(now)) {
                    return new EventFileRef(ev, f);
                }
            }
        }
        return null;
    }

    /**
     * Walks the server keys in sorted order. A key with no matching file in a local event is
     * stale. It is then resolved through a local event that offers the same fileId now, or else
     * recorded as missing together with its linked local keys. Finally, local keys that name no
     * file of a known local event are also marked stale.
     */
    public static SyncDiff buildSyncDiff(List editeEvents, List localEvents, Set serverKeys, Set localKeys, long now) {
        SyncDiff diff = new SyncDiff();
        final Set androidFileKeys = new HashSet();
        final Set androidEventIds = new HashSet();
        for (int i = 0; i < localEvents.size(); i++) {
            final Event b = (Event) localEvents.get(i);
            androidEventIds.add(b.id);
            for (int j = 0; j < b.files.size(); j++) {
                androidFileKeys.add(fileKey(b, (Event.EventFile) b.files.get(j)));
            }
        }

        final List wanted = new ArrayList(serverKeys);
        Collections.sort(wanted);
        for (int wi = 0; wi < wanted.size(); wi++) {
            final String key = (String) wanted.get(wi);
            // A server key that exactly matches a file of a local event needs nothing.
            if (androidFileKeys.contains(key)) continue;

            EventFileRef ref = null;
            // The ref is the first file in editeEvents with exactly this key; without one, the
            // fileId is read from the key text.
            for (int ei = 0; ei < editeEvents.size() && ref == null; ei++) {
                final Event m = (Event) editeEvents.get(ei);
                for (int fi = 0; fi < m.files.size(); fi++) {
                    if (key.equals(fileKey(m, (Event.EventFile) m.files.get(fi)))) {
                        ref = new EventFileRef(m, (Event.EventFile) m.files.get(fi));
                        break;
                    }
                }
            }

            final String fileId = ref != null ? ref.file.fileId : extractFileId(key);
            if (fileId.isEmpty()) continue;

            // Every remaining key with a non-empty fileId is stale, whatever happens below.
            diff.staleKeys.add(key);

            final EventFileRef found = findAvailableFile(localEvents, fileId, now);
            if (found != null) {
                // il file e' disponibile in un evento locale: se ne registra la chiave
                if (!diff.resolvedKeys.contains(found.key())) diff.resolvedKeys.add(found.key());
            } else {
                // Only keys with no ref, or refs to non-own GPX files, are reported missing; other
                // files stay only in staleKeys.
                if (ref != null && (!ref.file.isGpx() || ref.file.ownFile)) {
                    continue;
                }
                if (!diff.missingFileIds.contains(fileId)) diff.missingFileIds.add(fileId);
                // linkedKeys gets the keys of local event files that have the same fileId and are
                // also in localKeys.
                for (int ei = 0; ei < localEvents.size(); ei++) {
                    final Event b = (Event) localEvents.get(ei);
                    for (int fi = 0; fi < b.files.size(); fi++) {
                        final String lkey = fileKey(b, (Event.EventFile) b.files.get(fi));
                        if (((Event.EventFile) b.files.get(fi)).fileId.equals(fileId) && localKeys.contains(lkey) && !diff.linkedKeys.contains(lkey)) diff.linkedKeys.add(lkey);
                    }
                }
            }
        }

        final List androidKeys = new ArrayList(localKeys);
        Collections.sort(androidKeys);
        for (int li = 0; li < androidKeys.size(); li++) {
            final String key = (String) androidKeys.get(li);
            // A local key is stale when it names no file of a local event, has a non-empty fileId
            // and its event part is a local event id; keys of unknown events are left alone.
            // Example: local event e1 holding only f1 with availableFrom 0 makes the key e1/f2@0
            // stale.
            if (!androidFileKeys.contains(key) && !diff.staleKeys.contains(key) && !extractFileId(key).isEmpty() && androidEventIds.contains(trimFileKey(key))) diff.staleKeys.add(key);
        }

        return diff;
    }

    public static String trimFileKey(String fileKey) {
        if (fileKey == null) return "";
        final int slash = fileKey.indexOf('/');
        final int at = fileKey.indexOf('@');
        // Cuts at whichever of the first slash or first @ comes first. Example: e1/f9@0 and e1@500
        // both give e1; a string with neither comes back whole.
        final int cut = slash >= 0 ? (at < 0 || slash < at ? slash : at) : at;
        return cut >= 0 ? fileKey.substring(0, cut) : fileKey;
    }

    /** GPX da caricare sulla mappa, disponibili adesso e non ancora tra le chiavi date. */
    public static List autoDownloadFiles(List filteredEvents, long now, Set cachedKeys) {
        List out = new ArrayList();
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);
            if (hasEnded(ev, now)) continue;

            for (int j = 0; j < ev.files.size(); j++) {
                Event.EventFile f = (Event.EventFile) ev.files.get(j);
                // Needs a GPX marked loadOnMap, available now, in an event that has not ended,
                // whose exact key is not in cachedKeys. The same file in two events is returned
                // twice.
                if (f.isGpx() && f.loadOnMap && f.isAvailableAt(now)) {
                    if (!cachedKeys.contains(fileKey(ev, f)))
                        out.add(new EventFileRef(ev, f));
                }
            }
        }
        return out;
    }

    /** GPX scaduti le cui chiavi sono tra quelle date. */
    public static List cachedFilesIn(List events, long now, Set cachedKeys) {
        List out = new ArrayList();
        for (int i = 0; i < events.size(); i++) {
            Event ev = (Event) events.get(i);
            for (int j = 0; j < ev.files.size(); j++) {
                Event.EventFile f = (Event.EventFile) ev.files.get(j);
                // Ended events are included; only the file's own expiry matters.
                if (f.isGpx() && f.isExpiredAt(now) && cachedKeys.contains(fileKey(ev, f))) out.add(new EventFileRef(ev, f));
            }
        }
        return out;
    }

    /**
     * Compares fileId only, ignoring type and event.
     */
    public static boolean containsFileId(List refs, Event.EventFile f) {
        for (int i = 0; i < refs.size(); i++)
            if (((EventFileRef) refs.get(i)).file.fileId.equals(f.fileId)) return true;
        return false;
    }

    /** Eventi non ancora terminati. */
    public static List unfinishedEvents(List filteredEvents, long now) {
        List out = new ArrayList();
        for (int i = 0; i < filteredEvents.size(); i++) {
            Event ev = (Event) filteredEvents.get(i);
            if (!hasEnded(ev, now)) out.add(ev);
        }
        return out;
    }

    /**
     * Checks run in order. It returns 0 for null, non-roadbook, not loadOnMap or expired. It
     * returns 1 when the online roadbook is to be used, even before availableFrom, then 2 when not
     * yet available, 3 if reallySending, 4 if available, and 5 otherwise.
     */
    public static int roadbookAccessCode(Event.EventFile f, long now, boolean reallySending, boolean shouldUseOnlineRoadbook, boolean available) {
        if (f == null || !f.isRoadbook()) return 0;
        if (!f.loadOnMap) return 0;
        if (f.isExpiredAt(now)) return 0;

        if (shouldUseOnlineRoadbook) return 1;
        if (!f.isAvailableAt(now)) return 2;
        if (reallySending) return 3;
        if (available) return 4;
        return 5;
    }

    /** Codici ritornati da roadbookStatus. */
    static final int ROADBOOK_DIRECT_DOWNLOAD = 0;
    static final int ROADBOOK_SCHEDULED = 1;
    static final int ROADBOOK_UNAVAILABLE = 2;
    static final int ROADBOOK_AUTO_DOWNLOAD = 3;
    static final int ROADBOOK_UPCOMING_AUTO_DOWNLOAD = 4;

    public static int roadbookStatus(boolean localExists, long now, boolean isFromSpecificDate, long availableFrom, boolean canEdit, long accessExpires) {
        if (!localExists) return ROADBOOK_DIRECT_DOWNLOAD;

        // With a local copy, a dated file is upcoming while now is positive and not past
        // availableFrom. Next, non-editors get SCHEDULED. The rest depend on accessExpires
        // compared as given, so 0 with a positive now gives UNAVAILABLE.
        if (isFromSpecificDate && now > 0 && now <= availableFrom) return ROADBOOK_UPCOMING_AUTO_DOWNLOAD;
        if (!canEdit) return ROADBOOK_SCHEDULED;
        if (accessExpires >= now) return ROADBOOK_AUTO_DOWNLOAD;
        return ROADBOOK_UNAVAILABLE;
    }

    /**
     * selectRoadbooks lets a file through only when accepts is true and excludes is false.
     */
    public interface FileFilter {
        boolean excludes(Event.EventFile f);

        boolean accepts(Event.EventFile f);
    }

    /** Roadbook caricabili adesso, senza doppioni per file_id, in ordine di inizio evento. */
    public static List selectRoadbooks(List filteredEvents, long now, FileFilter fileFilter) {
        // Sorts a copy, so the caller's list keeps its order. Collections.sort is stable, so
        // events with equal starts keep their input order.
        List events = new ArrayList(filteredEvents);
        Collections.sort(events, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                final Event ev1 = (Event) o1;
                final Event ev2 = (Event) o2;
                return Long.compare(ev1.startTs, ev2.startTs);
            }
        });
        List out = new ArrayList();
        Set seen = new HashSet();
        for (int i = 0; i < events.size(); i++) {
            Event ev = (Event) events.get(i);

            for (int j = 0; j < ev.files.size(); j++) {
                Event.EventFile f = (Event.EventFile) ev.files.get(j);
                if (!isRoadbookOpen(ev, f, now)) continue;
                // seen is updated only after the filter passes, so a fileId rejected in one event
                // can still be picked from a later one.
                if (seen.contains(f.fileId)) continue;
                if (!fileFilter.accepts(f)) continue;
                if (fileFilter.excludes(f)) continue;

                seen.add(f.fileId);
                out.add(new EventFileRef(ev, f));
            }
        }
        return out;
    }

    /** Roadbook caricabili di eventi non terminati, non ancora tra le chiavi date. */
    public static List pendingRoadbooks(List filteredEvents, long now, Set cachedKeys) {
        List out = new ArrayList();
        for (int ei = 0; ei < filteredEvents.size(); ei++) {
            Event ev = (Event) filteredEvents.get(ei);
            if (hasEnded(ev, now)) continue;

            for (int fi = 0; fi < ev.files.size(); fi++) {
                Event.EventFile f = (Event.EventFile) ev.files.get(fi);
                if (!f.isRoadbook() || !f.loadOnMap) continue;
                if (!f.isAvailableAt(now)) continue;
                // Unlike selectRoadbooks, there is no filter and no dedupe by fileId; files are
                // skipped only by exact key in cachedKeys.
                if (cachedKeys.contains(fileKey(ev, f))) continue;

                out.add(new EventFileRef(ev, f));
            }
        }
        return out;
    }

    /** Tempo fino alla prossima fine evento, al massimo maxMillis; -1 se nessun evento vicino. */
    public static long timeUntilNextEnd(List DefaultCascadeEvents, long nowMillis, long maxMillis) {
        if (!(hasEventSoon(DefaultCascadeEvents, nowMillis))) return -1;

        // Starting from maxMillis caps the result, and events that have already ended are ignored.
        // Example: maxMillis 10 minutes with ends 4 and 20 minutes away gives 4 minutes; Math.max
        // turns a negative maxMillis into 0.
        long delay = maxMillis;
        for (int i = 0; i < DefaultCascadeEvents.size(); i++) {
            final long endTs = ((Event) DefaultCascadeEvents.get(i)).endTs;

            if (endTs > nowMillis) delay = Math.min(delay, endTs - nowMillis);
        }

        return Math.max(0, delay);
    }

    public static boolean isRoadbookOpen(Event ev, Event.EventFile f, long now) {
        // The same tests pendingRoadbooks applies, without its cached-key check; selectRoadbooks
        // uses it per file.
        if (!f.isRoadbook()) return false;
        if (!f.loadOnMap) return false;
        if (!f.isAvailableAt(now)) return false;
        if (hasEnded(ev, now)) return false;
        return true;
    }
}
