package com.renvaren.dmdplayground.hub.liveevent;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event <b>board</b> and the rider <b>↔ team DM threads</b>, reconciled from
 * <code>live_event_get</code> pulls: <code>posts[]</code> / <code>messages[]</code> fold on top of
 * held state, and a seq (or board rev) climb in the snapshot refetches forward with
 * <code>after=have</code>. Unread is seq-vs-seen, persisted under a per-event key; a locally-sent
 * post/message folds in from its echoed row. Restart = refetch from 0.
 */
public final class LiveEventChat {

    /**
     * Shared tag for every log line this class writes.
     */
    private static final String TAG = "LiveEvent";
    /** Newest-N windows kept per list. */
    private static final int BOARD_KEEP = 200;
    /**
     * Merging keeps at most this many newest messages per DM thread.
     */
    private static final int THREAD_KEEP = 200;

    public interface Listener {
        default void onBoardChanged() {}
        /** A new announcement from someone else — for the heads-up alert. */
        default void onAnnouncement(@NonNull LiveBoard.Post post) {}
        /** A new regroup from someone else — for the alert. */
        default void onRegroup(@NonNull LiveBoard.Post post) {}
        default void onThreadChanged(@NonNull String riderId) {}
        /** A new message from the other party in a thread. */
        default void onMessage(@NonNull String riderId, @NonNull LiveBoard.Message message) {}
    }

    /** One-shot outcome for a send. */
    public interface Done { void onDone(boolean ok, @Nullable String error); }

    /** LiveSession-supplied state accessors — avoids a back-reference. */
    interface Api {
        @Nullable String selfId();
        @Nullable HubApiService api();
    }

    /** One-shot outcome for a photo send: outcome category + HTTP code + the web's error text. */
    public interface PhotoDone {
        void onDone(boolean ok, @Nullable String category, int httpCode, @Nullable String errorText);
    }

    /**
     * A photo held for send. The bytes stay in RAM. {@link #clientId} is minted once per photo, so
     * a retry resends under the same id.
     */
    private static final class OutPhoto {
        final String eventId;
        final byte[] jpeg;
        final String caption;
        final double lat, lon;
        final String clientId;
        OutPhoto(String eventId, byte[] jpeg, String caption, double lat, double lon, String clientId) {
            this.eventId = eventId;
            this.jpeg = jpeg;
            this.caption = caption;
            this.lat = lat;
            this.lon = lon;
            this.clientId = clientId;
        }
    }

    private final Api host;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write, so a listener can add or remove listeners while being notified without
     * breaking the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private String eventId;
    private boolean admin;

    // Board.
    private List<LiveBoard.Post> board = Collections.emptyList();
    private long boardHave;
    /** Last <code>board_rev</code> adopted (-1 = unknown). */
    private long boardRevHave = -1;
    private long boardSeen;   // persisted
    private long announced;   // persisted — last seq the alert loop considered
    private boolean boardFetching;

    // DM threads (rider_id -> messages + have).
    private final Map<String, List<LiveBoard.Message>> threads = new HashMap<>();
    private final Map<String, Long> threadHave = new HashMap<>();     // newest held seq
    /** Newest KNOWN seq per thread: from the snapshot's dm_seq, or own sends/fetches. */
    private final Map<String, Long> threadNewest = new HashMap<>();
    private final Set<String> threadFetching = new HashSet<>();
    private boolean threadsPrimed;  // set once the first snapshot since reset has been seen

    /** A photo held for send (with its caption) — one at a time, per the single-shot guard. */
    private OutPhoto outPhoto;
    private OutPhoto sendingPhoto;

    LiveEventChat(@NonNull Api host, @NonNull SharedPreferences prefs) {
        this.host = host;
        this.prefs = prefs;
    }

    public void addListener(@Nullable Listener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }
    public void removeListener(@Nullable Listener l) { listeners.remove(l); }

    // ─────────────────────────────────────────────────────────────── snapshot inputs

    /** Reconcile the board and DM threads against a fresh snapshot. */
    void onSnapshot(@Nullable LiveEventSnapshot snap) {
        if (snap == null) return;
        // On the first snapshot eventId is null, so this fails the equals and always resets.
        if (!snap.eventId.equals(eventId)) {
            // Different (or restarted) event: clean slate, no alerts for inherited history.
            reset();
            eventId = snap.eventId;
            boardSeen = prefs.getLong("board_seen_" + eventId, 0);
            // A default of -1 marks the board as never adopted, so the first adoptBoard treats
            // everything on it as already announced and raises no alerts.
            announced = prefs.getLong("announced_" + eventId, -1);
        }
        admin = snap.isAdmin();
        // Pull the board on a seq climb (append/delete), or on a rev climb (edit) once a rev
        // has been adopted.
        if (snap.boardSeq > boardHave
                || (boardRevHave >= 0 && snap.boardRev > boardRevHave)) fetchBoard();

        String selfId = host.selfId();
        // Read before the flag is set below. Threads already present in the first snapshot since
        // reset load as history. Threads that appear in later snapshots open at have=0, so their
        // messages raise onMessage.
        boolean primed = threadsPrimed;
        if (admin) {
            for (Map.Entry<String, Long> e : snap.dmThreads.entrySet())
                noteThread(e.getKey(), e.getValue(), primed);
        } else if (selfId != null) {
            if (snap.dmSeq > 0) {
                noteThread(selfId, snap.dmSeq, primed);
            } else if (!threadHave.containsKey(selfId)) {
                // No thread yet — open the rider's entry so a later dm_seq climb pulls it.
                threadHave.put(selfId, 0L);
            }
        }
        // This must stay after the loop, or the first snapshot's threads would count as news.
        threadsPrimed = true;
    }

    /** Event switch/end: drop the slate. "Have" resets; seen-seqs are per-event in prefs. */
    void reset() {
        eventId = null;
        board = Collections.emptyList();
        boardHave = 0;
        boardRevHave = -1;
        boardFetching = false;
        boardSeen = 0;
        announced = -1;
        threads.clear();
        threadHave.clear();
        threadNewest.clear();
        threadFetching.clear();
        threadsPrimed = false;
        outPhoto = null;
        sendingPhoto = null;
    }

    // ─────────────────────────────────────────────────────────────── board

    public List<LiveBoard.Post> board() { return board; }

    /** Unread board entries — posts by others newer than seen (own posts are seen by definition). */
    public int unreadBoard() {
        String selfId = host.selfId();
        int n = 0;
        for (LiveBoard.Post p : board)
            if (p.seq > boardSeen && (selfId == null || !selfId.equals(p.by))) n++;
        return n;
    }

    /** Board screen shown — everything up to boardHave reads. */
    public void markBoardSeen() {
        // The seen mark only moves forward. Nothing is persisted before an event is joined.
        if (eventId == null || boardHave <= boardSeen) return;
        boardSeen = boardHave;
        prefs.edit().putLong("board_seen_" + eventId, boardSeen).apply();
        for (Listener l : listeners) l.onBoardChanged();
    }

    private void fetchBoard() {
        // At most one board pull is in flight. A climb seen while one is out is picked up by the
        // next snapshot.
        if (boardFetching || eventId == null || host.api() == null) return;
        boardFetching = true;
        // The event is captured so that a reply arriving after an event switch is dropped, not
        // merged into the new board.
        final String id = eventId;
        host.api().liveEventGet(boardQuery(id, boardHave), new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject r) {
                // The flag is cleared before the event check, so a stale reply cannot block the
                // new event's pulls.
                boardFetching = false;
                if (!id.equals(eventId)) return;
                adoptBoard(r);
            }
            @Override public void onError(String error, int httpCode, String body) {
                boardFetching = false; // next snapshot bump retries.
                Log.w(TAG, "board fetch failed (" + httpCode + " " + body + "): " + error);
            }
        });
    }

    /** The get query for a board pull; <code>ph=1</code> opts into the capped photo bodies. */
    static String boardQuery(@NonNull String eventId, long after) {
        return "action=board&event_id=" + eventId + "&after=" + after + "&ph=1";
    }

    private void adoptBoard(@NonNull JSONObject r) {
        List<LiveBoard.Post> merged = LiveBoard.merge(board, r, BOARD_KEEP);
        // A missing board_rev holds at 0 so the next snapshot's rev flag still fires.
        boardRevHave = r.optLong("board_rev", Math.max(0, boardRevHave));
        // Have is the highest seq among the merged posts and never drops below the previous value.
        long newHave = boardHave;
        for (LiveBoard.Post p : merged) newHave = Math.max(newHave, p.seq);
        newHave = Math.max(newHave, Math.min(r.optLong("board_seq", newHave), newHave));
        // True only on the first adoption after join or reset.
        boolean first = announced < 0;
        board = merged;
        boardHave = newHave;
        if (first) {
            announced = newHave; // first render after join/rejoin: everything current is seen
            prefs.edit().putLong("announced_" + eventId, announced).apply();
        } else {
            String selfId = host.selfId();
            long maxSeen = announced;
            for (LiveBoard.Post p : merged) {
                // Only posts past the announce watermark are considered. Own posts still advance
                // it, but they raise no alert.
                if (p.seq <= announced) continue;
                maxSeen = Math.max(maxSeen, p.seq);
                if (selfId != null && selfId.equals(p.by)) continue;
                if (p.isAnnouncement()) { for (Listener l : listeners) l.onAnnouncement(p); }
                else if (p.isRegroup()) { for (Listener l : listeners) l.onRegroup(p); }
            }
            // Prefs are written only when the watermark actually moved.
            if (maxSeen != announced) {
                announced = maxSeen;
                prefs.edit().putLong("announced_" + eventId, announced).apply();
            }
        }
        for (Listener l : listeners) l.onBoardChanged();
    }

    /**
     * Post to the board. A regroup also carries its place and an optional meet time.
     *
     * @param placeName the regroup place's name (sent as "" when null).
     * @param lat       the regroup place's latitude.
     * @param lon       the regroup place's longitude.
     * @param atMs      the regroup time; sent only when positive.
     */
    public void post(@NonNull String kind, @Nullable String text,
                     @Nullable String placeName, double lat, double lon, long atMs, @Nullable Done done) {
        // Every early failure reports back through done with no error text.
        if (eventId == null || host.api() == null) { if (done != null) done.onDone(false, null); return; }
        JSONObject msg = new JSONObject();
        try {
            msg.put("action", "post");
            msg.put("event_id", eventId);
            msg.put("kind", kind);
            msg.put("text", text == null ? "" : text);
            if ("regroup".equals(kind)) {
                JSONObject place = new JSONObject();
                place.put("name", placeName == null ? "" : placeName);
                place.put("lat", lat);
                place.put("lon", lon);
                msg.put("place", place);
                // Zero or negative means no meet time, and at_ts is left out.
                if (atMs > 0) msg.put("at_ts", atMs);
            }
        } catch (JSONException e) { if (done != null) done.onDone(false, null); return; }

        final String id = eventId;
        host.api().liveEventPost(msg, new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject r) {
                // An echo for an event that is no longer current is dropped without touching
                // state.
                if (!id.equals(eventId)) return;
                foldOwnPost(r.optJSONObject("post"));
                if (done != null) done.onDone(true, null);
            }
            @Override public void onError(String error, int httpCode, String body) {
                if (done != null) done.onDone(false, error);
            }
        });
    }

    /** Fold the server-authoritative echo of my own post into the held board. */
    private void foldOwnPost(@Nullable JSONObject row) {
        if (row == null) return;
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("posts", new JSONArray().put(row));
        } catch (JSONException ignored) {}
        board = LiveBoard.merge(board, wrapper, BOARD_KEEP);
        long seq = row.optLong("seq", 0);
        // Have advances only when the echo is contiguous. With have at 10 and an echo of 12, have
        // stays 10, so the next pull (after=10) still fetches 11.
        if (seq == boardHave + 1) boardHave = seq;
        // Announced and seen follow only a contiguous echo. Otherwise they could skip past posts
        // not yet pulled.
        if (seq > announced && seq == boardHave) announced = seq;
        if (seq > boardSeen && seq == boardHave) boardSeen = seq; // I've seen my own post.
        // Both marks are persisted on every echo, even when neither changed.
        prefs.edit().putLong("announced_" + eventId, announced)
                .putLong("board_seen_" + eventId, boardSeen).apply();
        for (Listener l : listeners) l.onBoardChanged();
    }

    /**
     * Hold a captioned photo and send it. Single-shot: taps while one is out are ignored.
     *
     * @param lat latitude of the pin
     * @param lon longitude of the pin
     */
    public void postPhoto(@Nullable byte[] jpeg, @Nullable String caption,
                          double lat, double lon, @Nullable PhotoDone done) {
        // Sending is single-shot: while a send is out, a new photo is refused, not queued.
        if (eventId == null || host.api() == null || jpeg == null || jpeg.length == 0
                || sendingPhoto != null) {
            if (done != null) done.onDone(false, null, -1, null);
            return;
        }
        // A fresh clientId is made per photo. Retries reuse this object and therefore the same id.
        outPhoto = new OutPhoto(eventId, jpeg, caption == null ? "" : caption.trim(), lat, lon,
                LivePhoto.newClientId());
        sendPhoto(done);
    }

    /** Send the held photo; bytes stay in RAM so a failed send keeps its retry. */
    public void retryPhoto(@Nullable PhotoDone done) {
        if (!hasUnsentPhoto() || host.api() == null) {
            if (done != null) done.onDone(false, null, -1, null);
            return;
        }
        sendPhoto(done);
    }

    /** Abandon the held photo (a dead event, or "discard"). The send in flight, if any, is untouched. */
    public void dropPhoto() {
        // A photo in flight is kept, so its callback can still clear it by identity.
        if (sendingPhoto == null) outPhoto = null;
    }

    public boolean isPhotoSending() { return sendingPhoto != null; }

    public boolean hasUnsentPhoto() {
        // A photo held from another event is not offered for retry here.
        return outPhoto != null && sendingPhoto == null && outPhoto.eventId.equals(eventId);
    }

    private void sendPhoto(@Nullable PhotoDone done) {
        // The captured instance lets both callbacks compare by identity, so a later photo or a
        // reset is not cleared by this reply.
        final OutPhoto p = outPhoto;
        sendingPhoto = p;
        // Listeners are notified so the UI can show the sending state before the reply arrives.
        for (Listener l : listeners) l.onBoardChanged();
        host.api().liveEventPhoto(p.eventId, p.jpeg, p.caption, p.clientId,
                p.lat, p.lon, new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject r) {
                if (sendingPhoto == p) sendingPhoto = null;
                if (outPhoto == p) outPhoto = null;
                // Append only to the board it was sent from — a dead event's post belongs nowhere
                // else.
                if (p.eventId.equals(eventId)) foldOwnPost(r.optJSONObject("post"));
                for (Listener l : listeners) l.onBoardChanged();
                if (done != null) done.onDone(true, null, 200, null);
            }
            @Override public void onError(String error, int httpCode, String body) {
                if (sendingPhoto == p) sendingPhoto = null;
                // Keep what's retriable: a retry resends on the same clientId. A final failure
                // drops the held bytes.
                if (outPhoto == p && !LivePhoto.retryable(LivePhoto.failure(body, httpCode)))
                    outPhoto = null;
                Log.w(TAG, "photo upload failed (" + httpCode + " " + body + "): " + error);
                for (Listener l : listeners) l.onBoardChanged();
                if (done != null) done.onDone(false, body, httpCode, error);
            }
        });
    }

    public void delete(long seq, @Nullable Done done) {
        if (eventId == null || host.api() == null) return;
        JSONObject msg = new JSONObject();
        try {
            msg.put("action", "board_delete");
            msg.put("event_id", eventId);
            msg.put("seq", seq);
        } catch (JSONException e) { return; }
        final String id = eventId;
        host.api().liveEventPost(msg, new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject r) {
                if (!id.equals(eventId)) return;
                List<LiveBoard.Post> kept = new ArrayList<>();
                // The post is removed locally by seq, without a refetch.
                for (LiveBoard.Post p : board) if (p.seq != seq) kept.add(p);
                board = kept;
                // Adopt our own delete's board_rev so the next snapshot doesn't read it as a
                // foreign edit and refetch.
                long rev = r.optLong("board_rev", -1);
                // The rev is adopted only when it is exactly one step past the held rev. With 5
                // held, a reply of 6 is adopted. A reply of 7 means another edit happened in
                // between, so 5 stays and the next snapshot refetches.
                if (boardRevHave >= 0 && rev == boardRevHave + 1) boardRevHave = rev;
                for (Listener l : listeners) l.onBoardChanged();
                if (done != null) done.onDone(true, null);
            }
            @Override public void onError(String error, int httpCode, String body) {
                if (done != null) done.onDone(false, error);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────── DMs

    /** Messages for one thread (the rider's own is {@code selfId}). */
    public List<LiveBoard.Message> thread(@NonNull String riderId) {
        List<LiveBoard.Message> t = threads.get(riderId);
        // An unknown thread reads as the immutable empty list.
        return t == null ? Collections.emptyList() : t;
    }

    /** Unread = messages from the other party newer than this thread's seen seq. */
    public int unreadIn(@NonNull String riderId) {
        // Seen is per event and per thread, defaulting to 0.
        long seen = prefs.getLong(seenKey(riderId), 0);
        String selfId = host.selfId();
        int n = 0;
        for (LiveBoard.Message m : thread(riderId))
            if (m.seq > seen && (selfId == null || !selfId.equals(m.from))) n++;
        // Nothing held yet but the newest known seq is ahead: count from the watermarks, capped at 9.
        if (n == 0) {
            Long newest = threadNewest.get(riderId);
            Long have = threadHave.get(riderId);
            // For example, with seen=3, newest=20 and have=3, the count is min(9, 17) = 9.
            if (newest != null && newest > seen && (have == null || have < newest))
                return (int) Math.min(9, newest - seen);
        }
        return n;
    }

    /** Sum of unread across all known threads — the tab badge. */
    public int unreadMessages() {
        int n = 0;
        // Only threads with a known newest seq are counted. A rider's placeholder entry at have=0
        // adds nothing.
        for (String riderId : threadNewest.keySet()) n += unreadIn(riderId);
        return n;
    }

    /** Thread screen shown — seen through the held newest. */
    public void markThreadSeen(@Nullable String riderId) {
        if (eventId == null || riderId == null) return;
        Long have = threadHave.get(riderId);
        // The seen mark only moves forward, and only up to what is actually held.
        if (have == null || have <= prefs.getLong(seenKey(riderId), 0)) return;
        prefs.edit().putLong(seenKey(riderId), have).apply();
        for (Listener l : listeners) l.onThreadChanged(riderId);
    }

    /** Open a thread: fetch from held seq. Idempotent while a fetch is in flight. */
    public void openThread(@Nullable String riderId) {
        if (riderId == null) return;
        fetchThread(riderId);
    }

    public void send(@Nullable String riderId, @Nullable String text, @Nullable Done done) {
        // Blank or whitespace-only text is rejected before any request is made.
        if (eventId == null || host.api() == null || text == null || text.trim().isEmpty()) {
            if (done != null) done.onDone(false, null);
            return;
        }
        JSONObject msg = new JSONObject();
        try {
            msg.put("action", "dm_post");
            msg.put("event_id", eventId);
            // Without a rider_id, the thread is taken from the reply's rider_id, falling back to
            // the requested id.
            if (riderId != null) msg.put("rider_id", riderId);
            msg.put("text", text.trim());
        } catch (JSONException e) { return; }
        final String id = eventId;
        host.api().liveEventPost(msg, new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject r) {
                if (!id.equals(eventId)) return;
                String tid = r.optString("rider_id", riderId);
                JSONObject row = r.optJSONObject("message");
                if (row != null && tid != null) {
                    // Fold the echo into the thread, bump the newest watermark, and mark it seen —
                    // my own message is read by definition.
                    JSONObject w = new JSONObject();
                    try { w.put("messages", new JSONArray().put(row)); } catch (JSONException ignored) {}
                    threads.put(tid, LiveBoard.mergeMessages(thread(tid), w, THREAD_KEEP));
                    long seq = row.optLong("seq", 0);
                    Long th = threadHave.get(tid);
                    // Same contiguity rule as the board: have moves only when the echo is the next
                    // seq, or when the thread had no entry.
                    if (th == null || seq == th + 1) threadHave.put(tid, seq);
                    if (seq > newestOf(tid)) threadNewest.put(tid, seq);
                    // After the line above, the have entry is always present here. The message is
                    // marked seen only when it is contiguous.
                    if (seq > prefs.getLong(seenKey(tid), 0) && seq == threadHave.get(tid))
                        prefs.edit().putLong(seenKey(tid), seq).apply();
                    for (Listener l : listeners) l.onThreadChanged(tid);
                }
                if (done != null) done.onDone(true, null);
            }
            @Override public void onError(String error, int httpCode, String body) {
                if (done != null) done.onDone(false, error);
            }
        });
    }

    /** A thread seen in a snapshot: record newest + open the entry once primed, fetching if forward. */
    private void noteThread(@NonNull String riderId, long newestSeq, boolean primed) {
        // Before priming, the entry is left unopened, so the fetch below runs as an initial load
        // with no alerts.
        if (primed && !threadHave.containsKey(riderId)) threadHave.put(riderId, 0L);
        // Newest never moves backwards, even if a snapshot reports a lower dm_seq.
        threadNewest.put(riderId, Math.max(newestSeq, newestOf(riderId)));
        Long have = threadHave.get(riderId);
        // A null have (unprimed) still fetches. A held have at or past newest skips the request.
        if (have != null && newestSeq <= have) return;
        fetchThread(riderId);
    }

    private long newestOf(@NonNull String riderId) {
        Long n = threadNewest.get(riderId);
        if (n != null) return n;
        return 0;
    }

    private void fetchThread(@NonNull String riderId) {
        // At most one fetch per thread is in flight, which also makes openThread repeat-safe.
        if (eventId == null || host.api() == null || threadFetching.contains(riderId)) return;
        threadFetching.add(riderId);
        final String id = eventId;
        // A null have pulls from 0 and suppresses onMessage alerts for that load.
        final Long had = threadHave.get(riderId);
        // Only an admin names the thread.
        String q = "action=dm&event_id=" + id + "&after=" + (had != null ? had : 0)
                + (admin ? "&rider_id=" + riderId : "");
        host.api().liveEventGet(q, new HubApiService.TripCallback() {
            @Override public void onSuccess(JSONObject r) {
                // The flag is cleared before the event check, so a stale reply cannot block later
                // fetches of this thread.
                threadFetching.remove(riderId);
                if (!id.equals(eventId)) return;
                List<LiveBoard.Message> merged =
                        LiveBoard.mergeMessages(thread(riderId), r, THREAD_KEEP);
                threads.put(riderId, merged);
                // Re-derive the held watermark from the merged messages, and advance newest with it.
                long highest = had != null ? had : 0;
                for (LiveBoard.Message m : merged) highest = Math.max(highest, m.seq);
                threadHave.put(riderId, highest);
                if (highest > newestOf(riderId)) threadNewest.put(riderId, highest);
                // Inbound messages past a known "have" are news — not the initial load.
                if (had != null) {
                    String selfId = host.selfId();
                    for (LiveBoard.Message m : merged) {
                        if (m.seq <= had) continue;
                        if (selfId != null && selfId.equals(m.from)) continue;
                        for (Listener l : listeners) l.onMessage(riderId, m);
                    }
                }
                for (Listener l : listeners) l.onThreadChanged(riderId);
            }
            @Override public void onError(String error, int httpCode, String body) {
                threadFetching.remove(riderId); // next snapshot bump retries.
                Log.w(TAG, "thread fetch failed (" + httpCode + " " + body + "): " + error);
            }
        });
    }

    private String seenKey(@NonNull String riderId) {
        // Keyed by both event and rider, so seen marks never carry across events.
        return "dm_seen_" + eventId + "_" + riderId;
    }
}
