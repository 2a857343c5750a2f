/*
 * Keeps the client-side state of one live event and keeps it in step with the server through the
 * host's API. applyState takes each status snapshot, switches event when the id changes, and
 * starts board and thread fetches whose responses are merged into the held lists. Sends, deletes
 * and photo uploads patch the same lists from their own responses. Success responses of sends,
 * deletes and fetches are checked against the event id captured at request time and dropped if the
 * event changed. Board and thread read marks live in SharedPreferences under per-event keys, and
 * each change is pushed to the registered listeners.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import android.content.SharedPreferences;
import android.util.Log;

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

/** Live-event state for the current event as a headless model: fetches the board and DM feeds,
 *  keeps the seen-watermarks (persisted in prefs), and holds one photo upload slot.
 *  Listeners are notified on changes. */
public final class LiveEventStore {

    /**
     * Supplies the API client and the getCurrentEventId value. The client may be null, in which
     * case requests are refused or skipped. The getCurrentEventId value is compared with post and
     * message authors, and outside rider-scoped mode it is used as the thread key.
     */
    interface LiveEventHost {
        HubApiService getApi();
        String getCurrentEventId();
    }

    /**
     * All methods default to no-ops, so a listener overrides only what it needs. onBoardChanged is
     * the general repaint signal; the others carry the single post, thread key or message
     * involved.
     */
    public interface LiveEventListener {
        default void onBoardChanged() {
        }

        default void onBoardPostAdded(LiveEventFeeds.Post post) {
        }

        default void onBoardPostChanged(LiveEventFeeds.Post post) {
        }

        default void onThreadChanged(String threadKey) {
        }

        default void onThreadMessageAdded(String threadKey, LiveEventFeeds.ChatMessage message) {
        }
    }

    /**
     * detail is null on success and on a local refusal; otherwise it is the failure reason passed
     * on by the API.
     */
    interface ActionCallback {
        void onResult(boolean ok, String detail);
    }

    interface UploadCallback {
        /** errorCode and reason are null and status is -1 when the upload was never started. */
        void onUploadResult(boolean ok, String errorCode, int status, String reason);
    }

    /** One photo attempt: kept for retry until it is delivered or fails for good. */
    static final class PendingPhoto {
        /**
         * The event the photo was queued for. retryPhoto runs only while it matches the current
         * event, and a successful upload appends its post only then.
         */
        final String eventId;
        final byte[] photo;
        final String caption;
        final double latitude;
        final double longitude;
        /** Request id created once per attempt and reused on retry. */
        final String riderId;

        PendingPhoto(String eventId, byte[] photo, String caption, double latitude, double longitude, String riderId) {
            this.eventId = eventId;
            this.photo = photo;
            this.caption = caption;
            this.latitude = latitude;
            this.longitude = longitude;
            this.riderId = riderId;
        }
    }

    private final LiveEventHost host;
    private final SharedPreferences prefs;
    /**
     * A copy-on-write list, so each notification loop iterates a snapshot and a listener may add
     * or remove listeners from inside a callback.
     */
    private final List<LiveEventListener> listeners = new CopyOnWriteArrayList<>();

    private String eventId;
    /**
     * Set from state.canManage() on each snapshot. When true, threads are keyed by the entries of
     * state.dmThreads and thread fetches add rider_id. Otherwise only the own thread, keyed by
     * getCurrentEventId, is tracked.
     */
    private boolean riderScoped;
    private List<LiveEventFeeds.Post> boardPosts = Collections.emptyList();
    /**
     * Highest board seq reflected in the held posts. It is sent as after on the next board fetch,
     * and compared with the snapshot's boardSeq to decide whether to refetch.
     */
    private long boardSeq;
    /** Board revision last reported by the server; -1 until known. */
    private long boardRev = -1;
    /**
     * Only one board fetch runs at a time; a snapshot arriving meanwhile does not queue another.
     */
    private boolean boardFetching;
    /**
     * Read mark for the board, stored under BOARD_SEEN_KEY plus the event id. Posts at or below it
     * are not counted as unread.
     */
    private long boardSeen;
    /**
     * Highest board seq already announced to listeners. While it is negative, applyBoard takes its
     * result as the baseline and fires no per-post events.
     */
    private long announced;
    /**
     * Messages held per thread key, replaced with each merge result rather than edited in place.
     */
    private final Map<String, List<LiveEventFeeds.ChatMessage>> threadMessages = new HashMap<>();
    /** Highest mark this instance fetched thread messages through. */
    private final Map<String, Long> threadCursors = new HashMap<>();
    /** Highest seq known per thread. */
    private final Map<String, Long> threadLatest = new HashMap<>();
    /**
     * Thread keys with a fetch in flight. fetchThread skips a key already listed here, so repeated
     * snapshots do not stack requests for one thread.
     */
    private final Set<String> fetchingThreads = new HashSet<>();
    /**
     * False until the first snapshot of an event is applied. It is passed to updateThreadSeq, so
     * threads seen in the first snapshot load silently while threads appearing later announce
     * their messages.
     */
    private boolean initialized;
    /** Photo attempt kept for retry; stays set while its upload is in flight. */
    private PendingPhoto pendingPhoto;
    /** The attempt whose upload is in flight. */
    private PendingPhoto uploadingPhoto;

    LiveEventStore(LiveEventHost host, SharedPreferences prefs) {
        this.host = host;
        this.prefs = prefs;
    }

    /**
     * Example: event e1 with after 5 gives action=board&event_id=e1&after=5&ph=1. The event id is
     * appended as is, without URL encoding.
     */
    static String buildBoardQuery(String eventId, long after) {
        return "action=board&event_id=" + eventId + "&after=" + after + "&ph=1";
    }

    /**
     * A null listener and an already registered listener are both ignored, so each listener is
     * notified at most once per change.
     */
    public void addListener(LiveEventListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(LiveEventListener l) {
        listeners.remove(l);
    }

    /** Drop everything derived from one event, including the photo slots; the persisted
     *  watermark keys stay. */
    void reset() {
        eventId = null;
        boardPosts = Collections.emptyList();
        boardSeq = 0;
        boardRev = -1;
        boardFetching = false;
        boardSeen = 0;
        // The announced mark returns to -1 so that a new event's first board load becomes the
        // baseline. applyState then overwrites it with any mark persisted for that event.
        announced = -1;
        threadMessages.clear();
        threadCursors.clear();
        threadLatest.clear();
        fetchingThreads.clear();
        initialized = false;
        pendingPhoto = null;
        uploadingPhoto = null;
    }

    /** True when the queued photo belongs to the current event and is not uploading. */
    boolean isPendingForEvent() {
        PendingPhoto p = pendingPhoto;
        // eventId may still be null here; equals then returns false, so nothing counts as pending
        // before the first snapshot.
        return p != null && uploadingPhoto == null && p.eventId.equals(eventId);
    }

    boolean isUploading() {
        return uploadingPhoto != null;
    }

    /** Discard the queued photo unless its upload is in flight. */
    void clearPendingPhoto() {
        // An in-flight attempt is left alone; its own callback clears it on success or on a
        // non-retryable failure.
        if (uploadingPhoto == null) {
            pendingPhoto = null;
        }
    }

    // --- status --------------------------------------------------------------

    /** Apply a fresh status snapshot: detect the event flipping, refetch the board when it
     *  moved, and refresh the threads with newer messages. */
    void applyState(LiveEvent state) {
        if (state == null) {
            return;
        }
        // This is also true on the very first snapshot, since eventId starts null. A switch wipes
        // all per-event state, including the photo slots, before the new event's persisted marks
        // are loaded.
        if (!state.eventId.equals(eventId)) {
            reset();
            eventId = state.eventId;
            boardSeen = prefs.getLong(BOARD_SEEN_KEY + eventId, 0);
            // The default -1 means this event's board was never loaded here, so the coming board
            // fetch becomes the baseline.
            announced = prefs.getLong(ANNOUNCED_KEY + eventId, -1);
        }
        riderScoped = state.canManage();
        // The board is refetched when the snapshot's seq is ahead: for example, held 10 and
        // snapshot 12 fetches after=10. Once a revision is known from a board response, it is also
        // refetched when only boardRev moved.
        if (state.boardSeq > boardSeq) {
            fetchBoard();
        } else if (boardRev >= 0 && state.boardRev > boardRev) {
            // Same seq but a newer revision: refetch.
            fetchBoard();
        }
        // getCurrentEventId serves as the caller's own identity. It keys the own thread and
        // filters the caller's own posts and messages out of unread counts and announcements.
        String me = host.getCurrentEventId();
        // Captured before initialized is set below, so only snapshots after the first make newly
        // seen threads announce their messages.
        boolean seed = initialized;
        if (riderScoped) {
            for (Map.Entry<String, Long> e : ((Map<String, Long>) state.dmThreads).entrySet()) {
                updateThreadSeq(e.getKey(), e.getValue(), seed);
            }
        } else if (me != null) {
            // A positive dmSeq drives a fetch of the own thread. Zero only creates a cursor of 0,
            // so messages that arrive later are fetched from 0 and announced rather than loaded
            // silently.
            if (state.dmSeq > 0) {
                updateThreadSeq(me, state.dmSeq, seed);
            } else if (!threadCursors.containsKey(me)) {
                threadCursors.put(me, 0L);
            }
        }
        initialized = true;
    }

    /** Refetch one thread on demand. */
    void refreshThread(String threadKey) {
        if (threadKey == null) {
            return;
        }
        fetchThread(threadKey);
    }

    // --- sends ---------------------------------------------------------------

    void postMessage(String boardOrRider, String text, String placeName, double latitude,
                     double longitude, long placeAtMillis, ActionCallback cb) {
        // Refused locally, with a null detail, when no event is current or no API client exists.
        if (eventId == null || host.getApi() == null) {
            if (cb != null) {
                cb.onResult(false, null);
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", "post");
            body.put("event_id", eventId);
            body.put("kind", boardOrRider);
            body.put("text", text == null ? "" : text);
            // Only regroup posts carry a place object. at_ts is sent only for a positive time, so
            // 0 leaves the time out.
            if ("regroup".equals(boardOrRider)) {
                JSONObject place = new JSONObject();
                place.put("name", placeName == null ? "" : placeName);
                place.put("lat", latitude);
                place.put("lon", longitude);
                body.put("place", place);
                if (placeAtMillis > 0) {
                    body.put("at_ts", placeAtMillis);
                }
            }
        } catch (JSONException ignored) {
            // JSONObject.put rejects NaN and infinite doubles, so a regroup with a NaN latitude or
            // longitude ends here as a failure.
            if (cb != null) {
                cb.onResult(false, null);
            }
            return;
        }
        // The event id at send time. A response arriving after the event changed is dropped, so it
        // cannot touch the new event's board.
        final String scoped = eventId;
        host.getApi().postLiveEvent(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!scoped.equals(eventId)) {
                    return;
                }
                // The created post is merged straight into the board instead of waiting for the
                // next fetch.
                appendPost(response.optJSONObject("post"));
                if (cb != null) {
                    cb.onResult(true, null);
                }
            }

            @Override
            public void onFailure(String reason, int status, String errorCode) {
                if (cb != null) {
                    cb.onResult(false, reason);
                }
            }
        });
    }

    void sendDm(String riderId, String text, ActionCallback cb) {
        // Blank text is refused before any request, and the text that is sent is trimmed.
        if (eventId == null || host.getApi() == null
                || text == null || text.trim().isEmpty()) {
            if (cb != null) {
                cb.onResult(false, null);
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", "dm_post");
            body.put("event_id", eventId);
            // rider_id is sent only when given. The reply's rider_id, falling back to riderId,
            // names the local thread that receives the message.
            if (riderId != null) {
                body.put("rider_id", riderId);
            }
            body.put("text", text.trim());
        } catch (JSONException ignored) {
            return;
        }
        final String scoped = eventId;
        host.getApi().postLiveEvent(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!scoped.equals(eventId)) {
                    return;
                }
                String threadKey = response.optString("rider_id", riderId);
                JSONObject message = response.optJSONObject("message");
                if (message != null && threadKey != null) {
                    // The single message is wrapped as {messages:[...]} so it goes through the
                    // same merge as a fetched response.
                    JSONArray one = new JSONArray().put(message);
                    JSONObject wrap = new JSONObject();
                    try {
                        wrap.put("messages", one);
                    } catch (JSONException ignored) {
                    }
                    threadMessages.put(threadKey, LiveEventFeeds.mergeMessages(
                            getThreadMessageList(threadKey), wrap, 200));
                    // Example: with cursor 4, a sent seq of 5 moves the cursor to 5. A sent seq of
                    // 7 leaves it at 4, so the next fetch asks after 4 and still receives 5 and 6.
                    long sentSeq = message.optLong("seq", 0);
                    Long cursor = threadCursors.get(threadKey);
                    // Advance the fetch cursor only when the sent seq directly follows it,
                    // so unfetched messages below it are still fetched later.
                    if (cursor != null && sentSeq == cursor + 1) {
                        threadCursors.put(threadKey, sentSeq);
                    }
                    if (sentSeq > getLatestSeq(threadKey)) {
                        threadLatest.put(threadKey, sentSeq);
                    }
                    // Our own message is read, but the mark only moves when it sits exactly
                    // at the fetch cursor.
                    if (sentSeq > prefs.getLong(dmSeenKey(threadKey), 0)
                            && Long.valueOf(sentSeq).equals(threadCursors.get(threadKey))) {
                        // With cursor 4 and sent seq 5, the mark becomes 5. With sent seq 7 it
                        // stays, leaving 5 and 6 unread until they are fetched and marked.
                        prefs.edit().putLong(dmSeenKey(threadKey), sentSeq).apply();
                    }
                    for (LiveEventListener l : listeners) {
                        l.onThreadChanged(threadKey);
                    }
                }
                if (cb != null) {
                    cb.onResult(true, null);
                }
            }

            @Override
            public void onFailure(String reason, int status, String errorCode) {
                if (cb != null) {
                    cb.onResult(false, reason);
                }
            }
        });
    }

    // --- board persistence ---------------------------------------------------

    void deleteBoardPost(long seq, ActionCallback cb) {
        if (eventId == null || host.getApi() == null) {
            if (cb != null) {
                cb.onResult(false, null);
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", "board_delete");
            body.put("event_id", eventId);
            body.put("seq", seq);
        } catch (JSONException ignored) {
            return;
        }
        final String scoped = eventId;
        host.getApi().postLiveEvent(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!scoped.equals(eventId)) {
                    return;
                }
                // On success the post is removed locally by seq, by building a new list rather
                // than editing the held one.
                List<LiveEventFeeds.Post> kept = new ArrayList<>();
                for (LiveEventFeeds.Post post : boardPosts) {
                    if (post.seq != seq) {
                        kept.add(post);
                    }
                }
                boardPosts = kept;
                // The revision is adopted only when it is exactly one past the known one. Rev 3
                // with response 4 gives 4, but response 6 keeps 3, so a later snapshot with rev 6
                // still triggers a refetch. Nothing is adopted before any revision is known.
                long responseRev = response.optLong("board_rev", -1);
                if (boardRev >= 0 && responseRev == boardRev + 1) {
                    boardRev = responseRev;
                }
                for (LiveEventListener l : listeners) {
                    l.onBoardChanged();
                }
                if (cb != null) {
                    cb.onResult(true, null);
                }
            }

            @Override
            public void onFailure(String reason, int status, String errorCode) {
                if (cb != null) {
                    cb.onResult(false, reason);
                }
            }
        });
    }

    /** Queue the prepared bytes and upload them. One slot: a newer send replaces a queued
     *  retry, and nothing is queued while an upload is in flight. */
    void queuePhoto(byte[] photo, String caption, double latitude, double longitude, UploadCallback cb) {
        // Refused, with status -1 and null codes, when there is no event or API client, the bytes
        // are null or empty, or an upload is already in flight.
        if (eventId == null || host.getApi() == null || photo == null
                || photo.length == 0 || uploadingPhoto != null) {
            if (cb != null) {
                cb.onUploadResult(false, null, -1, null);
            }
            return;
        }
        // The request id is created once per attempt and reused by retries.
        pendingPhoto = new PendingPhoto(eventId, photo,
                caption != null ? caption.trim() : "",
                latitude, longitude, ApiErrors.newRequestId());
        // The new attempt overwrites any queued retry, so only the newest photo stays retryable.
        uploadPhoto(cb);
    }

    /** Re-run the upload of the queued photo. */
    void retryPhoto(UploadCallback cb) {
        // Only a queued, idle attempt for the current event is retried, and it keeps its original
        // request id.
        if (!isPendingForEvent() || host.getApi() == null) {
            if (cb != null) {
                cb.onUploadResult(false, null, -1, null);
            }
            return;
        }
        uploadPhoto(cb);
    }

    private void uploadPhoto(UploadCallback cb) {
        final PendingPhoto photo = pendingPhoto;
        // uploadingPhoto is set before listeners are told, so they read isUploading() as true
        // during the repaint. queuePhoto refuses new photos until a callback clears it.
        uploadingPhoto = photo;
        for (LiveEventListener l : listeners) {
            l.onBoardChanged(); // repaint into the uploading state
        }
        // The attempt's riderId field, its request id, is passed unchanged on every retry of this
        // attempt.
        host.getApi().uploadLiveEventPhoto(photo.eventId, photo.photo, photo.caption,
                photo.riderId, photo.latitude, photo.longitude,
                new HubApiService.JsonResultCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Each slot is cleared only if it still holds this attempt, so a late
                        // callback after reset or after a newer attempt leaves that state alone.
                        if (uploadingPhoto == photo) {
                            uploadingPhoto = null;
                        }
                        // Delivered: the attempt no longer needs a retry.
                        if (pendingPhoto == photo) {
                            pendingPhoto = null;
                        }
                        // The post is appended only if the event has not switched; listeners and
                        // cb are told either way.
                        if (photo.eventId.equals(eventId)) {
                            appendPost(response.optJSONObject("post"));
                        }
                        for (LiveEventListener l : listeners) {
                            l.onBoardChanged();
                        }
                        if (cb != null) {
                            // Success always reports status 200 and null codes.
                            cb.onUploadResult(true, null, 200, null);
                        }
                    }

                    @Override
                    public void onFailure(String reason, int status, String errorCode) {
                        // A failed attempt stops being in flight either way. Whether it stays
                        // queued depends on ApiErrors classifying the code and status as
                        // retryable.
                        if (uploadingPhoto == photo) {
                            uploadingPhoto = null;
                        }
                        // Retryable failures keep the attempt queued; anything else clears it.
                        if (pendingPhoto == photo && !ApiErrors.isRetryable(
                                ApiErrors.classifyError(errorCode, status))) {
                            pendingPhoto = null;
                        }
                        Log.w("LiveEvent", "photo upload failed (" + status + " " + errorCode + "): " + reason);
                        for (LiveEventListener l : listeners) {
                            l.onBoardChanged();
                        }
                        if (cb != null) {
                            cb.onUploadResult(false, errorCode, status, reason);
                        }
                    }
                });
    }

    // --- read state ----------------------------------------------------------

    List<LiveEventFeeds.Post> getBoardPosts() {
        return boardPosts;
    }

    /**
     * An unknown key yields the immutable empty list, so callers never receive null.
     */
    List<LiveEventFeeds.ChatMessage> getThreadMessageList(String key) {
        List<LiveEventFeeds.ChatMessage> list = threadMessages.get(key);
        return list != null ? list : Collections.<LiveEventFeeds.ChatMessage>emptyList();
    }

    int countUnreadBoard() {
        // Counts only posts held locally above boardSeen, skipping those whose by equals the own
        // identity. With no identity, every such post counts.
        int n = 0;
        String me = host.getCurrentEventId();
        for (LiveEventFeeds.Post post : boardPosts) {
            if (post.seq > boardSeen && (me == null || !me.equals(post.by))) {
                n++;
            }
        }
        return n;
    }

    int countUnreadThread(String key) {
        // The read mark is read from prefs on each call, under the current event's key.
        long seen = prefs.getLong(dmSeenKey(key), 0);
        int n = 0;
        String me = host.getCurrentEventId();
        for (LiveEventFeeds.ChatMessage m : getThreadMessageList(key)) {
            if (m.seq > seen && (me == null || !me.equals(m.from))) {
                n++;
            }
        }
        // Newer messages are known but not fetched yet: count the gap, capped at 9.
        if (n == 0) {
            Long latest = threadLatest.get(key);
            Long cursor = threadCursors.get(key);
            // Example: seen 2, cursor 2 and latest 20 gives min(9, 18) = 9; latest 5 gives 3. The
            // gap ignores authorship because those messages are not held yet.
            if (latest != null && latest > seen && (cursor == null || cursor < latest)) {
                n = (int) Math.min(9, latest - seen);
            }
        }
        return n;
    }

    int countUnreadTotal() {
        int n = 0;
        // Sums over threads with a known latest seq. A thread present only in threadCursors is not
        // counted.
        for (String key : threadLatest.keySet()) {
            n += countUnreadThread(key);
        }
        return n;
    }

    void markBoardSeen() {
        // Moves the mark up to boardSeq, never backwards, and persists it. Nothing happens before
        // an event is set.
        if (eventId != null && boardSeq > boardSeen) {
            boardSeen = boardSeq;
            prefs.edit().putLong(BOARD_SEEN_KEY + eventId, boardSeen).apply();
            for (LiveEventListener l : listeners) {
                l.onBoardChanged();
            }
        }
    }

    void markThreadSeen(String key) {
        if (eventId == null || key == null) {
            return;
        }
        Long cursor = threadCursors.get(key);
        // The mark moves to the fetch cursor, not to the latest known seq, so messages known but
        // not yet fetched stay unread. It never moves backwards.
        if (cursor == null || cursor <= prefs.getLong(dmSeenKey(key), 0)) {
            return;
        }
        prefs.edit().putLong(dmSeenKey(key), cursor).apply();
        for (LiveEventListener l : listeners) {
            l.onThreadChanged(key);
        }
    }

    // --- feed mechanics ------------------------------------------------------

    private void appendPost(JSONObject post) {
        // Merges one post returned by a send or upload. The seq and marks advance only when that
        // post directly follows boardSeq.
        if (post == null) {
            return;
        }
        JSONObject wrap = new JSONObject();
        try {
            // Wrapped as {posts:[...]} to reuse the fetch merge.
            wrap.put("posts", new JSONArray().put(post));
        } catch (JSONException ignored) {
        }
        boardPosts = LiveEventFeeds.mergePosts(boardPosts, wrap, 200);
        long seq = post.optLong("seq", 0);
        // Example: boardSeq 10 with post 11 moves it to 11. Post 13 leaves it at 10, and the next
        // snapshot with a higher boardSeq fetches after 10.
        if (seq == boardSeq + 1) {
            // Only a post directly following the board seq advances it; a gap waits for a fetch.
            boardSeq = seq;
        }
        // Our own post is neither news nor unread.
        if (seq > announced && seq == boardSeq) {
            announced = seq;
        }
        // The same rule applies to the read mark, so the caller's own post does not show as
        // unread.
        if (seq > boardSeen && seq == boardSeq) {
            boardSeen = seq;
        }
        prefs.edit()
                .putLong(ANNOUNCED_KEY + eventId, announced)
                .putLong(BOARD_SEEN_KEY + eventId, boardSeen)
                .apply();
        for (LiveEventListener l : listeners) {
            l.onBoardChanged();
        }
    }

    private void fetchBoard() {
        // Skipped while a board fetch is in flight, or when there is no event or API client.
        if (boardFetching || eventId == null || host.getApi() == null) {
            return;
        }
        boardFetching = true;
        final String scoped = eventId;
        host.getApi().fetchLiveEvent(buildBoardQuery(scoped, boardSeq), new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The in-flight flag is cleared before the scope check, so a dropped response
                // still lets the next fetch start.
                boardFetching = false;
                if (!scoped.equals(eventId)) {
                    return; // the event changed while the fetch was running
                }
                applyBoard(response);
            }

            @Override
            public void onFailure(String reason, int status, String errorCode) {
                boardFetching = false;
                Log.w("LiveEvent", "board fetch failed (" + status + " " + errorCode + "): " + reason);
            }
        });
    }

    private void fetchThread(String key) {
        // Skipped for a key already fetching, or when there is no event or API client.
        if (eventId == null || host.getApi() == null || fetchingThreads.contains(key)) {
            return;
        }
        fetchingThreads.add(key);
        final String scoped = eventId;
        // The cursor at request time. It sets the after value and, on success, decides whether
        // this is the thread's first load and which messages count as new.
        final Long cursor = threadCursors.get(key);
        StringBuilder query = new StringBuilder("action=dm")
                .append("&event_id=").append(scoped)
                .append("&after=").append(cursor != null ? cursor : 0);
        // rider_id is added only in rider-scoped mode; otherwise the query carries no rider_id.
        if (riderScoped) {
            query.append("&rider_id=").append(key);
        }
        host.getApi().fetchLiveEvent(query.toString(), new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Removed before the scope check, so a dropped response does not block future
                // fetches of this key.
                fetchingThreads.remove(key);
                if (!scoped.equals(eventId)) {
                    return;
                }
                List<LiveEventFeeds.ChatMessage> merged = LiveEventFeeds.mergeMessages(
                        getThreadMessageList(key), response, 200);
                threadMessages.put(key, merged);
                // The cursor moves to the highest seq merged so far.
                long newCursor = cursor != null ? cursor : 0;
                // The cursor becomes the highest seq among all held messages: for example, cursor
                // 4 with merged seqs 1 to 9 gives 9.
                for (LiveEventFeeds.ChatMessage m : merged) {
                    newCursor = Math.max(newCursor, m.seq);
                }
                threadCursors.put(key, newCursor);
                if (newCursor > getLatestSeq(key)) {
                    threadLatest.put(key, newCursor);
                }
                if (cursor != null) { // not the first fetch: announce new messages
                    String me = host.getCurrentEventId();
                    for (LiveEventFeeds.ChatMessage m : merged) {
                        // Only messages above the request-time cursor and not from the own
                        // identity are announced, one onThreadMessageAdded per message per
                        // listener.
                        if (m.seq > cursor && (me == null || !me.equals(m.from))) {
                            for (LiveEventListener l : listeners) {
                                l.onThreadMessageAdded(key, m);
                            }
                        }
                    }
                }
                for (LiveEventListener l : listeners) {
                    l.onThreadChanged(key);
                }
            }

            @Override
            public void onFailure(String reason, int status, String errorCode) {
                fetchingThreads.remove(key);
                Log.w("LiveEvent", "thread fetch failed (" + status + " " + errorCode + "): " + reason);
            }
        });
    }

    private long getLatestSeq(String threadKey) {
        Long latest = threadLatest.get(threadKey);
        return latest != null ? latest : 0L;
    }

    private void updateThreadSeq(String key, long peerSeq, boolean moved) {
        // A thread first seen after the first snapshot gets cursor 0, so its initial fetch counts
        // as a follow-up and its messages are announced. Threads from the first snapshot keep no
        // cursor and load silently.
        if (moved && !threadCursors.containsKey(key)) {
            threadCursors.put(key, 0L);
        }
        // threadLatest never decreases here, even if a snapshot reports a lower seq.
        threadLatest.put(key, Math.max(peerSeq, getLatestSeq(key)));
        Long cursor = threadCursors.get(key);
        // Example: cursor 7 with peer seq 7 skips the fetch, while peer seq 9 fetches after 7.
        // With no cursor, the thread is always fetched.
        if (cursor != null && peerSeq <= cursor) {
            return; // already fetched everything the feed saw
        }
        fetchThread(key);
    }

    private void applyBoard(JSONObject response) {
        // Merges a board fetch response, moves boardSeq, and announces posts above the announced
        // mark unless this is the baseline load.
        List<LiveEventFeeds.Post> merged = LiveEventFeeds.mergePosts(boardPosts, response, 200);
        // When the response omits board_rev, the known revision is kept, or set to 0 if none was
        // known. This also enables the revision check in applyState.
        boardRev = response.optLong("board_rev", Math.max(0, boardRev));
        long merged_seq = boardSeq;
        for (LiveEventFeeds.Post post : merged) {
            merged_seq = Math.max(merged_seq, post.seq);
        }
        long incomingSeq = response.optLong("board_seq", merged_seq);
        boolean first = announced < 0;
        boardPosts = merged;
        // The result equals merged_seq. boardSeq becomes the highest seq among the held posts, or
        // stays as it was if none is higher, even when board_seq is larger.
        boardSeq = Math.max(merged_seq, Math.min(incomingSeq, merged_seq));
        if (first) {
            // the initial load is watermark setup, not news
            announced = boardSeq;
            // Baseline: everything already on the board counts as announced. The mark is
            // persisted, so loading the board again for this event does not replay those posts.
            prefs.edit().putLong(ANNOUNCED_KEY + eventId, boardSeq).apply();
        } else {
            String me = host.getCurrentEventId();
            long newAnnounced = announced;
            for (LiveEventFeeds.Post post : merged) {
                // Posts at or below the mark were handled before. Each newer post raises the mark,
                // even when it is skipped as the caller's own or is neither kind.
                if (post.seq <= announced) {
                    continue;
                }
                newAnnounced = Math.max(newAnnounced, post.seq);
                if (me != null && me.equals(post.by)) {
                    continue; // our own post is not news
                }
                // Announcement posts fire onBoardPostAdded and regroup posts fire
                // onBoardPostChanged; other kinds fire nothing on their own.
                if (post.isAnnouncement()) {
                    for (LiveEventListener l : listeners) {
                        l.onBoardPostAdded(post);
                    }
                } else if (post.isRegroup()) {
                    for (LiveEventListener l : listeners) {
                        l.onBoardPostChanged(post);
                    }
                }
            }
            if (newAnnounced != announced) {
                announced = newAnnounced;
                prefs.edit().putLong(ANNOUNCED_KEY + eventId, announced).apply();
            }
        }
        for (LiveEventListener l : listeners) {
            l.onBoardChanged();
        }
    }

    /** Prefs key for a thread's read mark in the current event. */
    private String dmSeenKey(String threadKey) {
        // For event e1 and thread r7 the key is dm_seen_e1_r7. It depends on eventId, so it only
        // means something once an event is set.
        return DM_SEEN_PREFIX + eventId + "_" + threadKey;
    }

    /**
     * Per-event prefs key prefixes. reset leaves the stored values in place, so returning to an
     * event restores its marks.
     */
    private static final String BOARD_SEEN_KEY = "board_seen_";
    private static final String ANNOUNCED_KEY = "announced_";
    private static final String DM_SEEN_PREFIX = "dm_seen_";
}
