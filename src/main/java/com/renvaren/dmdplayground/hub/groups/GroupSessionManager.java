/*
 * Keeps this device attached to one hub group. It polls the member list on an adaptive cadence,
 * posts this user's GPS position and needs-help flag, and drives a LoRa radio bridge that sends
 * group data and merges what the radio hears. Server polls, self-posts and listener dispatch run
 * as chained runnables on a main-thread Handler, while a separate HandlerThread ticks the radio
 * loop and its health checks. The poll callback and the LoRa merge listener both replace the
 * shared lastMembers snapshot, and listeners receive copies of it that leave out this user. Group
 * id, flags, name, members, drawings and radio region are mirrored to SharedPreferences so a
 * restart resumes from cache, and generation counters drop callbacks from cycles ended by
 * stopPolling or a group switch.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionManager;
import com.renvaren.dmdplayground.hub.lora.LoraDataMerger;
import com.renvaren.dmdplayground.hub.lora.LoraGroupBridge;
import com.renvaren.dmdplayground.hub.lora.LoraGroupKeys;
import com.renvaren.dmdplayground.hub.lora.LoraRegionHelper;
import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the lifecycle of an active hub group session: member polling, self-location posting,
 * and the LoRa radio bridge.
 *
 * <p>Persistence: group id, sharing/help flags, group name, the most recent member
 * snapshot and the last LoRa region are mirrored to SharedPreferences. The polling loops
 * are (re)started via {@link #startPolling()}.
 */
public class GroupSessionManager {

    private static final String TAG = "GroupSession";
    /**
     * The same preferences file also backs the drawings cache through the Store built in the
     * constructor. saveState removes the group keys from it when no group is active.
     */
    private static final String PREFS_NAME = "hub_group_state";
    private static final String KEY_ACTIVE_GROUP_ID = "active_group_id";
    private static final String KEY_ACTIVE_GROUP_NAME = "active_group_name";
    private static final String KEY_SHARING_LOCATION = "sharing_location";
    private static final String KEY_NEEDS_HELP = "needs_help";
    /**
     * Written by pushLoraRegionCheck whenever new region settings are sent to the radio. The
     * constructor passes it, with the restored group id, to loraRegionHelper.seedLastRegion.
     */
    private static final String KEY_LORA_REGION = "lora_last_region";
    /**
     * JSON array written by writeCachedMembers and read once by loadCachedMembers at construction.
     * It is removed by saveState when no group is active and by writeCachedMembers(null) on a
     * group switch.
     */
    private static final String KEY_CACHED_MEMBERS = "cached_members";

    // Adaptive member poll cadence.
    private static final long POLL_FAST_MS = 900;        // while members are moving
    /**
     * Works with STABLE_POLLS_TO_SLOW: four polls in a row with no movement switch the cadence
     * from 900 ms to 5 s, and a single poll with movement brings it straight back to 900 ms.
     */
    private static final long POLL_SLOW_MS = 5000;       // once the group has been quiet for a while
    private static final int STABLE_POLLS_TO_SLOW = 4;   // quiet polls before slowing down

    // Self-post cadences.
    private static final long SELF_POST_READY_MS = 800;       // after a successful post / nothing new to post
    private static final long SELF_POST_PENDING_MS = 1500;    // after a failed post
    private static final long SELF_POST_OFFLINE_MS = 3000;    // no GPS fix, no user or no connectivity

    /**
     * Movement in metres, as measured by Location.distanceBetween from the last accepted post,
     * that makes postSelfLocation post early. The test is strictly greater, so a move of exactly
     * 5.0 m does not trigger a post on its own.
     */
    private static final float DISTANCE_THRESHOLD_M = 5.0f;
    // Post at least this often even when not moving.
    private static final long FORCE_POST_INTERVAL_MS = 5000;
    // Group drawings are re-fetched on this slow cadence from the member poll.
    private static final long DRAWING_REFRESH_MS = 30000;

    // Identical member snapshots are not re-dispatched within this window.
    private static final long MEMBERS_FORCE_REFRESH_MS = 5000;
    // Identical member caches are not rewritten within this window.
    private static final long CACHED_MEMBERS_REFRESH_MS = 60000;
    // Minimum gap between re-pushes of the expected radio configuration.
    private static final long CHANNEL_REPUSH_INTERVAL_MS = 45000;
    // Interval between periodic diag "tick" lines.
    private static final long DIAG_TICK_INTERVAL_MS = 30000;
    // LoRa-sourced fields/members are carried across server polls while younger than this.
    private static final long LORA_FRESH_WINDOW_MS = 240000;
    // At most one LoRa → server relay per user per interval.
    private static final long LORA_RELAY_INTERVAL_MS = 5000;
    // LoRa positions older than this are not relayed to the server.
    private static final long LORA_RELAY_MAX_POSITION_AGE_MS = 300000;

    /**
     * Holds the application context, taken in the constructor, so the Activity or Service context
     * passed in by the caller is not retained.
     */
    private final Context context;
    private final HubApiService apiService;
    private final HubSessionManager sessionManager;
    private final SharedPreferences prefs;

    /**
     * The member poll, the stall watchdog, the self-post loop and each fanOut delivery are posted
     * here, so they run one at a time on the main looper. The LoRa loop uses loraTxHandler
     * instead.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ── Polling lifecycle ────────────────────────────────────────────────────────
    private boolean destroyed = false;
    /**
     * True between startMemberPolling and stopMemberPolling, and cleared when the API service
     * refuses a request. The poll runnable, the watchdog and both poll callbacks check it before
     * doing any work.
     */
    private boolean pollingMembers = false;

    // Active group
    private String activeGroupId;
    /**
     * Only kept while a group id is stored. setActiveGroupName persists it directly, and a group
     * switch resets it to null.
     */
    private String currentGroupName;
    /**
     * Restored from preferences. It gates the self-post loop, whose runnable returns early once it
     * is false, and it is sent with each location post and each radio packet.
     */
    private boolean sharingLocation;
    private boolean needsHelp;

    // Adaptive poll cadence
    private long currentPollDelayMs = POLL_FAST_MS;
    /**
     * Counts consecutive polls in which the movement detector reported no change. It is reset by
     * movement, by startMemberPolling and by setActiveGroup.
     */
    private int stablePolls = 0;

    // Consecutive fetch-failure streak drives exponential backoff, and a 403/404 switches to
    // a slow keep-alive - see memberPollDelayMs().
    private int memberErrorStreak = 0;
    /**
     * Set by an authoritative 403 or 404 from the member endpoint. It is cleared by the next
     * successful poll or a restart of polling, and while it is set memberPollDelayMs returns at
     * least 300 s.
     */
    private boolean memberRejected = false;

    /**
     * Its update result decides between the fast and slow poll cadence. It is cleared on every
     * group switch or rejoin, so the first poll of a group is not compared with positions from an
     * earlier one.
     */
    private final GroupMovementDetector movement = new GroupMovementDetector();
    // Per-user timestamp of the last LoRa → server relay (see relayLoraOnlyUsersToServer).
    private final Map<String, Long> loraRelayThrottle = new HashMap<>();

    // In-memory cache of the most recent member snapshot
    private volatile List<HubGroupMember> lastMembers;

    // Drawing cache: re-fetched on a slow timer (DRAWING_REFRESH_MS).
    private long lastDrawingFetchMs = 0;
    /**
     * This field is replaced rather than edited. Local edits build a new list, and listeners and
     * getDrawings receive copies, so this class does not change a list after handing it out.
     */
    private List<Drawing> currentDrawings = new ArrayList<>();
    // Last drawing-list signature; an identical re-fetch skips the listener fan-out.
    private String lastDrawingsSig = "";
    /**
     * Backed by the same preferences through the Store in the constructor. restoreCachedDrawings
     * loads on the caller's thread, and persistDrawings saves on cacheWriteExecutor.
     */
    private final GroupDrawingsCache drawingsCache;            // set in constructor
    /**
     * A single low-priority thread handles both the member-cache and the drawing-cache writes.
     * Because it is single-threaded, writes run in submission order, so an older snapshot cannot
     * land after a newer one. destroy shuts it down, and later submissions throw
     * RejectedExecutionException, which the callers ignore.
     */
    private final java.util.concurrent.ExecutorService cacheWriteExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "GroupMemberCacheWrite");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    // Per-group: can the viewer create drawings?
    private final Map<String, Boolean> groupCanCreateDrawings = new HashMap<>();
    /**
     * Last verified GPX URL for the active group. Null means none, and null is also the value
     * restored on a group switch or clear.
     */
    private String activeGpxUrl;
    // Whether the active GPX state has been delivered to listeners at least once for this group.
    private boolean activeGpxFirstPollDelivered = false;

    // Self-posting
    private boolean postingLocation = false;
    /**
     * True while a location post is waiting for its callback. setNeedsHelp skips its immediate
     * post while this is set and relies on the next loop tick instead.
     */
    private boolean pendingPost = false;
    // Bumped on stop so late post callbacks from a prior cycle are discarded.
    private int selfPostGen = 0;
    /**
     * Set by handleDeviceConflict, and startPolling will not restart self-posting while it is set.
     * It is cleared by setActiveGroup, setSharingLocation, forceClaimDevice and a help request in
     * setNeedsHelp.
     */
    private boolean serverPostPausedByConflict = false;
    /**
     * Values from the last post the server accepted, compared on each tick to decide whether a new
     * post is needed.
     */
    private double lastPostedLat, lastPostedLon;
    private boolean lastPostedHelp, lastPostedShare;
    /**
     * A value of 0 means this instance has not yet had a post accepted, and that alone forces the
     * next post.
     */
    private long lastPostTimeMs;
    /**
     * Consumed by the next post that actually goes out: postSelfLocation copies it into the
     * request and clears it. While it is set, that tick posts even without movement.
     */
    private boolean forceClaim = false;
    // Local times used to decide whether a server needs_help echo reflects our latest change.
    private long lastLocalHelpChangeMs = 0;  // local time of the latest needs-help toggle
    private long lastHelpConfirmMs = 0;      // local time a post confirmed the current needs-help value


    /**
     * CopyOnWriteArrayList, so listeners can be added or removed while setActiveGroup,
     * clearActiveGroup or handleDeviceConflict iterate the list directly.
     */
    private final CopyOnWriteArrayList<GroupSessionListener> listeners = new CopyOnWriteArrayList<>();
    // Last member snapshot dispatched via fanOutMembers(), used to skip identical re-dispatches.
    private String lastDispatchedMembersSig;
    private long lastMembersDispatchAtMs;

    // Member cache write de-duplication
    private String lastCachedMembersSignature;
    /**
     * This field and the signature above it are read and written only inside writeCachedMembers,
     * which runs on cacheWriteExecutor.
     */
    private long lastCachedMembersWriteMs;

    // LoRa bridge
    private LoraGroupBridge loraBridge;
    /**
     * Previous open-mode flag seen in onLoraStatusChanged. A toast is shown only when the flag
     * flips while a group is active.
     */
    private boolean lastLoraOpenMode = false;

    // LoRa frequency configuration based on user location.
    private final LoraRegionHelper loraRegionHelper = new LoraRegionHelper();

    // =================================================================================
    //  Member polling
    // =================================================================================

    private final Runnable memberPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pollingMembers || destroyed) return;
            fetchGroupMembers();
        }
    };

    // Only one member poll request may be in flight at a time.
    private boolean memberRequestInFlight = false;
    // Last time a member poll was dispatched; the watchdog uses it to detect a stuck request.
    private long lastMemberDispatchMs = 0L;
    // Generation counter: bumped on start/stop so late callbacks from a prior cycle are discarded.
    private int memberPollGen = 0;
    // Set when a poll is requested while another is in flight; the next poll then fires immediately.
    private boolean memberPollAgain = false;

    /**
     * Together with MEMBER_STALL_THRESHOLD_MS, a stuck request is noticed between 75 s and 95 s
     * after dispatch, because the check only runs every 20 s.
     */
    private static final long MEMBER_WATCHDOG_INTERVAL_MS = 20000;
    // A poll dispatched longer ago than this with no callback is treated as dead.
    private static final long MEMBER_STALL_THRESHOLD_MS = 75000;

    // Cap for the exponential backoff on member-list fetch failures.
    private static final long MEMBER_ERROR_BACKOFF_MAX_MS = 60000;
    // Poll interval after a 403/404 (no longer a member / group gone).
    private static final long MEMBER_REJECTED_POLL_MS = 300000;

    // Member diag thresholds: back in range below MEMBER_FRESH_MS, stale above MEMBER_STALE_MS.
    private static final long MEMBER_FRESH_MS = 20_000;
    /**
     * A member whose position age is between 20 s and 90 s keeps its current in-range state. This
     * keeps a member near one threshold from flapping between stale and back.
     */
    private static final long MEMBER_STALE_MS = 90_000;

    /**
     * Next member-poll delay given the recent failure streak. After
     * <code>errorStreak &gt;= 1</code> the delay backs off exponentially up to
     * {@link #MEMBER_ERROR_BACKOFF_MAX_MS}; with no errors it is {@code baseMs}.
     */
    static long memberPollDelayMs(long baseMs, int errorStreak, boolean rejected) {
        // Rejection overrides the error streak. Example: base 900 ms gives 300000 ms, and Math.max
        // leaves a longer base unchanged.
        if (rejected) return Math.max(baseMs, MEMBER_REJECTED_POLL_MS);
        if (errorStreak <= 0) return baseMs;
        // Example: streak 3 gives 5000 << 2 = 20000 ms. Streak 5 or higher gives 5000 << 4 =
        // 80000, which the cap on the next line lowers to 60000. Clamping the shift at 4 keeps
        // large streaks from overflowing the shift.
        long backoff = 5000L << Math.min(errorStreak - 1, 4);   // 5 s, 10 s, 20 s, 40 s, capped at 60 s
        // Math.max keeps the adaptive cadence when it is longer than the backoff. Example: base
        // 900 ms with streak 1 becomes 5000 ms, and base 5000 ms with streak 1 stays 5000 ms.
        return Math.max(baseMs, Math.min(MEMBER_ERROR_BACKOFF_MAX_MS, backoff));
    }

    private long nextMemberPollDelayMs() {
        // Combines the adaptive cadence with the failure state. scheduleNextPoll is its only
        // caller.
        return memberPollDelayMs(currentPollDelayMs, memberErrorStreak, memberRejected);
    }

    // The hash-collision check only runs when the member count changes.
    private int lastCollisionCheckSize = -1;

    /**
     * Rearms itself on the main handler while polling is on. It only intervenes when the in-flight
     * gate has been held too long without a callback.
     */
    private final Runnable memberWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pollingMembers || destroyed) return;
            long now = System.currentTimeMillis();
            // A request that has held the gate past the stall threshold without a callback is
            // force-released and a fresh poll fired; memberPollGen makes a late callback a no-op.
            if (memberRequestInFlight && lastMemberDispatchMs > 0
                    && (now - lastMemberDispatchMs) > MEMBER_STALL_THRESHOLD_MS) {
                Log.w(TAG, "Member poll stalled " + (now - lastMemberDispatchMs)
                        + "ms with no callback \u2014 forcing a fresh tick");
                // The gate is cleared and the generation bumped together. The abandoned request's
                // late callback then returns at its gen check and cannot release the gate of the
                // new request.
                memberRequestInFlight = false;
                memberPollGen++;
                handler.removeCallbacks(memberPollRunnable);
                handler.post(memberPollRunnable);
            }
            // Rearms unconditionally after each check. stopMemberPolling, the executor-refusal
            // path and destroy remove it.
            handler.postDelayed(this, MEMBER_WATCHDOG_INTERVAL_MS);
        }
    };

    // =================================================================================
    //  Constructor
    // =================================================================================

    public GroupSessionManager(Context context, HubApiService apiService, HubSessionManager sessionManager) {

        // Assigned first because the field is final. The lambda reads the fields only when
        // CrashReporter calls it, so it reports whatever state exists at that moment.
        loraStateSnapshotter = state -> {
            state.put("group_active_id", activeGroupId);
            state.put("group_sharing", sharingLocation);
            state.put("group_needs_help", needsHelp);
            List<HubGroupMember> members = lastMembers;
            state.put("group_members", members != null ? members.size() : 0);
            LoraGroupBridge bridge = loraBridge;
            if (bridge != null) {
                state.put("lora_connected", bridge.isLoraConnected());
                state.put("lora_open_mode", bridge.isLoraOpenMode());
                state.put("lora_disabled_by_user", bridge.isLoraDisabledByUser());
                state.put("lora_channel", bridge.getLoraChannel());
                state.put("lora_lbt", bridge.isLoraLbt());
                state.put("lora_region", bridge.getLoraRegionDesc());
            }
            LoraRegionHelper.RegionSettings settings = loraRegionHelper.expectedSettings();
            state.put("lora_expected_channel", settings != null ? settings.channel : -1);
            state.put("lora_tx_count", loraTxCount);
            state.put("lora_rx_count", loraRxCount);
            // A value of -1 means no LoRa packet has been merged in this session yet, because
            // startPolling resets lastLoraRxAtMs to 0.
            state.put("lora_silent_ms", lastLoraRxAtMs > 0L ? System.currentTimeMillis() - lastLoraRxAtMs : -1L);
        };

        this.context = context.getApplicationContext();
        this.apiService = apiService;
        this.sessionManager = sessionManager;
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        activeGroupId = prefs.getString(KEY_ACTIVE_GROUP_ID, null);
        // The stored name is only used when a group id was stored as well, so a leftover name
        // without an id is ignored.
        currentGroupName = activeGroupId != null ? prefs.getString(KEY_ACTIVE_GROUP_NAME, null) : null;
        sharingLocation = prefs.getBoolean(KEY_SHARING_LOCATION, false);
        needsHelp = prefs.getBoolean(KEY_NEEDS_HELP, false);
        // Members from the previous run are available at once through getLastMembers and the LoRa
        // bridge's supplier, before the first poll returns. A corrupt cache yields null.
        lastMembers = loadCachedMembers();

        // put commits synchronously, while remove applies in the background.
        drawingsCache = new GroupDrawingsCache(new GroupDrawingsCache.Store() {
            @Override
            public String get(String key) {
                return prefs.getString(key, null);
            }

            @Override
            public void put(String key, String value) {
                prefs.edit().putString(key, value).commit();
            }

            @Override
            public void remove(String key) {
                prefs.edit().remove(key).apply();
            }
        });
        // Loads the stored group's drawings and marks them pending, so the next startPolling
        // delivers them to listeners without waiting for a fetch.
        restoreCachedDrawings(activeGroupId);
        // Restores the region chosen in the previous run, so the helper can compare the next
        // location check against it.
        loraRegionHelper.seedLastRegion(prefs.getString(KEY_LORA_REGION, null), activeGroupId);
        // Unregistered in destroy.
        CrashReporter.registerSnapshotter(loraStateSnapshotter);

        // Created after the restore, so the process_start line reports the restored group, sharing
        // flag, cached member count and region.
        diag = new GroupDiagLog(this.context);
        diag.log("process_start", "group", activeGroupId != null ? activeGroupId : "",
                "sharing", sharingLocation,
                "cachedMembers", lastMembers != null ? lastMembers.size() : 0,
                "region", loraRegionHelper.getLastRegion() != null ? loraRegionHelper.getLastRegion() : "");
        Log.d(TAG, "Restored: activeGroup=" + activeGroupId + " sharing=" + sharingLocation
                + " help=" + needsHelp + " cachedMembers=" + (lastMembers != null ? lastMembers.size() : 0)
                + " loraRegion=" + loraRegionHelper.getLastRegion());

        // The bridge receives suppliers for the member list and the group id, so it reads the
        // current values instead of copies taken here.
        loraBridge = new LoraGroupBridge(this.context);
        loraBridge.setGroupKeys(new LoraGroupKeys(this.context, apiService));
        // The member list is passed as a method reference. The current user id is passed as a
        // value read at construction time.
        loraBridge.setMembersSupplier(this::getLastMembers, getCurrentUserId());
        loraBridge.setActiveGroupIdSupplier(this::getActiveGroupId);
        loraBridge.setListener(new LoraGroupBridge.Listener() {

            @Override
            public void onLoraMembersMerged(List<HubGroupMember> members) {
                // Each merged packet counts as received traffic for the blackout watchdog, the
                // diag tick and the summaries.
                lastLoraRxAtMs = System.currentTimeMillis();
                loraRxCount++;
                // Clearing blackoutActive lets checkLoraLinkHealth report a later blackout. The
                // outage runs from the last packet before the blackout. Example: silence from t
                // and a packet at t+600 s log outageS 600.
                if (blackoutActive) {
                    blackoutActive = false;
                    long outageS = blackoutStartedMs > 0L
                            ? (lastLoraRxAtMs - blackoutStartedMs) / 1000L : -1L;
                    if (diag != null) diag.log("blackout_recovered", "outageS", outageS);
                    CrashReporter.breadcrumb("GroupLoRa", "RX blackout recovered after " + outageS + "s");
                }
                // The merged list, including this user, replaces lastMembers but is not written to
                // the member cache. Listeners receive it without this user's own entry.
                lastMembers = members;
                String me = getCurrentUserId();
                List<HubGroupMember> filtered = new ArrayList<>();
                for (HubGroupMember m : members) {
                    if (!m.getUserId().equals(me)) filtered.add(m);
                }
                fanOutMembers(filtered);
            }

            @Override
            public void onLoraStatusChanged() {
                boolean connected = loraBridge.isLoraConnected();
                int channel = loraBridge.getLoraChannel();
                String regionDesc = loraBridge.getLoraRegionDesc();
                boolean openMode = loraBridge.isLoraOpenMode();
                // A toast appears only when open mode actually flips and a group is active, so
                // repeated status updates stay quiet.
                if (openMode != lastLoraOpenMode) {
                    lastLoraOpenMode = openMode;
                    if (activeGroupId != null) {
                        DMDApplication.popToast(GroupSessionManager.this.context.getString(openMode
                                ? R.string.lora_open_mode_active : R.string.lora_open_mode_off));
                    }
                }
                // Diag bookkeeping runs first, then channel reconciliation, then listener
                // dispatch. All three use the values read above, so they see one status.
                noteRadioStatus(connected, channel);
                reconcileLoraChannel(connected, channel);
                fanOut(l -> l.onLoraStatusChanged(connected, channel, regionDesc));
            }

            @Override
            public void onLoraChatReceived(String fromUserName, int fromHash, String text,
                                           long sentAtUnixSeconds) {
                fanOut(l -> l.onLoraChatReceived(fromUserName, fromHash, text, sentAtUnixSeconds));
            }
        });

    }

    // =================================================================================
    //  Self-location posting
    // =================================================================================

    /** Source of GPS fixes. */
    public interface LocationSupplier {

        Location getLocation();

    }

    private LocationSupplier locationSupplier;

    public void setLocationSupplier(LocationSupplier supplier) {

        this.locationSupplier = supplier;

    }

    /** Current location from the supplier. May return null. */
    public Location getMyLocation() {

        // Returns null when no supplier is set or the supplier has no location. The loops treat
        // null as "no GPS fix".
        return locationSupplier != null ? locationSupplier.getLocation() : null;

    }

    // =================================================================================
    //  Listener API
    // =================================================================================

    /** Session events, delivered on the main thread via {@link #fanOut}. */
    public interface GroupSessionListener {

        void onMembersUpdated(List<HubGroupMember> members);

        /** Called when the group's active GPX URL changes, or on the first verified poll. */
        void onActiveGpxUrlChanged(String newUrl);

        void onDrawingsUpdated(List<Drawing> drawings);

        void onGroupCleared();

        /** Another member just entered the needs-help state. Fires once per transition. */
        default void onMemberNeedsHelp(HubGroupMember member) {}

        /** Whether any other member of the active group needs help. Fires on changes only. */
        default void onGroupAlertStateChanged(boolean active) {}

        /** This user's own needs-help flag changed (local toggle or server state). */
        default void onSelfNeedsHelpChanged(boolean on) {}

        /**
         * The server reported a device conflict for this account. Self-posting has already
         * been stopped. {@code newDevice} is "Unknown device" when it cannot be parsed.
         */
        void onDeviceConflict(String newDevice);

        /** The LoRa bridge reported a status update. */
        default void onLoraStatusChanged(boolean connected, int channelIndex, String regionDescription) {}

        /** A LoRa chat message arrived. */
        default void onLoraChatReceived(String fromUserName, int fromHash,
                                        String text, long sentAtUnixSeconds) {}
    }

    /**
     * Lets fanOut defer a listener call until the main-thread handler runs it.
     */
    private interface ListenerInvoker {

        void invoke(GroupSessionListener l);

    }

    private void fanOutMembers(List<HubGroupMember> members) {
        try {
            // Transition tracking runs on every snapshot, including ones skipped just below. Its
            // exceptions are logged, so a diagnostic error never blocks the dispatch.
            trackMemberTransitions(members);
        } catch (Throwable t) {
            Log.w(TAG, "member diag error: " + t.getMessage());
        }
        // Skip identical consecutive snapshots within a short window.
        String sig = membersSignature(members);
        long now = System.currentTimeMillis();
        // Example: the same positions and flags arriving 2 s after the last dispatch are dropped,
        // while arriving 6 s after it they are sent again. A changed signature is always sent.
        if (sig.equals(lastDispatchedMembersSig)
                && (now - lastMembersDispatchAtMs) < MEMBERS_FORCE_REFRESH_MS) {
            return;
        }
        lastDispatchedMembersSig = sig;
        lastMembersDispatchAtMs = now;
        fanOut(l -> l.onMembersUpdated(members));
    }

    /**
     * Builds a key from what listeners display: id, position at five decimals, the help and
     * sharing flags, border colour and avatar. Example: one member gives
     * "m1|52.12346,4.56789|10|c|a;". Null entries are skipped, and a null or empty list gives "".
     */
    private static String membersSignature(List<HubGroupMember> members) {

        if (members == null || members.isEmpty()) return "";

        StringBuilder sb = new StringBuilder(members.size() * 48);

        for (HubGroupMember m : members) {

            if (m == null) continue;

            sb.append(m.getId()).append('|')
                    .append(round5(m.getLatitude())).append(',')
                    .append(round5(m.getLongitude())).append('|')
                    .append(m.isNeedsHelp() ? '1' : '0')
                    .append(m.isSharingLocation() ? '1' : '0')
                    .append('|').append(m.getBorderColor())
                    .append('|').append(m.getAvatar())
                    .append(';');

        }

        return sb.toString();

    }

    /**
     * Locale.US keeps a '.' as the decimal separator, so the signature does not depend on the
     * device locale. Example: 52.123456 becomes "52.12346", and null becomes "-".
     */
    private static String round5(Double v) {

        if (v == null) return "-";

        return String.format(Locale.US, "%.5f", v);

    }

    /** Dispatch to every listener on the main thread; a throwing listener doesn't affect the others. */
    private void fanOut(ListenerInvoker invoker) {

        // Each listener gets its own posted runnable. The destroyed check runs at delivery time,
        // so events still queued when destroy runs are dropped.
        if (listeners.isEmpty()) return;

        for (GroupSessionListener listener : new ArrayList<>(listeners)) {

            handler.post(() -> {
                if (destroyed) return;
                try {
                    invoker.invoke(listener);
                } catch (Throwable t) {
                    Log.w(TAG, "Listener fan-out threw: " + t.getMessage());
                }
            });

        }

    }

    /** Register a listener. Re-adding the same instance is a no-op. */
    public void addListener(GroupSessionListener listener) {

        // Null is ignored, and the contains check prevents one listener from receiving each event
        // twice.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);

    }

    /** Unregister a listener. */
    public void removeListener(GroupSessionListener listener) {

        if (listener != null) listeners.remove(listener);

    }

    /**
     * Replace the listener set with a single listener (or none).
     * Prefer {@link #addListener}/{@link #removeListener}.
     */
    @Deprecated
    public void setListener(GroupSessionListener l) {

        // Also removes listeners registered through addListener, not only the one set here
        // earlier.
        listeners.clear();

        if (l != null) listeners.add(l);

    }

    /** Trigger an immediate member refresh for the active group, if any. */
    public void syncMembersNow() {

        // Does nothing after destroy or without a group. If polling is stopped, it starts it,
        // which polls at once.
        if (destroyed || activeGroupId == null || activeGroupId.isEmpty()) return;

        if (!pollingMembers) {

            startMemberPolling();
            return;

        }

        // Removing first keeps a second tick from staying queued. If a request is already in
        // flight, fetchGroupMembers turns this tick into an immediate follow-up poll.
        handler.removeCallbacks(memberPollRunnable);
        handler.post(memberPollRunnable);

    }

    /** Start member polling, self-posting (if sharing) and the LoRa TX loop for the active group. */
    public void startPolling() {

        // With a null or empty group id every loop stays stopped.
        if (destroyed || activeGroupId == null || activeGroupId.isEmpty()) return;

        // Member polling starts before the cached drawings are dispatched, so both go out in the
        // same main-thread pass.
        startMemberPolling();

        // Deliver drawings restored from the cache without waiting for the first fetch.
        if (cachedDrawingsPending) {
            cachedDrawingsPending = false;
            List<Drawing> snapshot = new ArrayList<>(currentDrawings);
            fanOut(l -> l.onDrawingsUpdated(snapshot));
        }

        // A device-conflict pause survives restarts of polling until setSharingLocation,
        // setNeedsHelp, forceClaimDevice or setActiveGroup clears it.
        if (sharingLocation && !serverPostPausedByConflict) {

            startSelfPosting();

        }

        if (loraBridge != null) {

            loraBridge.onResume();
            // Uses forceCheck rather than checkAndUpdate. Any settings it returns are sent to the
            // radio and stored as the last region.
            pushLoraRegionCheck(true);

        }

        // Fresh radio-health trackers for this session; 0 means "no RX yet", the blackout
        // probe then measures from the watchdog's own start time.
        loraWatchStartedMs = 0;
        lastLoraRxAtMs = 0;
        CrashReporter.breadcrumb("GroupLoRa",
            "session start group=" + activeGroupId + " sharing=" + sharingLocation
            + " radio=" + (loraBridge != null && loraBridge.isLoraConnected()));
        if (diag != null) diag.log("session_start", "group", activeGroupId,
                "sharing", sharingLocation,
                "radioUp", loraBridge != null && loraBridge.isLoraConnected());
        // Opens a new ride window. maybeFileRideSummary measures duration from here, and
        // rideAccumRadio and the diag tick accumulate only while it is open.
        resetRideAccumulators();
        // The LoRa loop starts whether or not this user is sharing. The sharing flag is passed to
        // the bridge on each send.
        startLoraTx();

    }

    /**
     * Pause the polling loops. Group membership, last member snapshot and the LoRa bridge are
     * preserved - call {@link #destroy()} to fully tear down.
     */
    public void stopPolling() {

        // The LoRa loop stops too, but its thread is kept for the next startPolling.
        stopMemberPolling();
        stopSelfPosting();
        stopLoraTx();
        if (loraBridge != null) loraBridge.onPause();

    }

    /** Stops everything and releases all resources. Once called, this manager is unusable. */
    public void destroy() {

        // The summaries run first: they need activeGroupId, and their report context reads the
        // diag tail, which has to happen before diag.close().
        maybeFileRideSummary("destroy");
        maybeFileSessionSummary("destroy");
        if (diag != null) {
            diag.log("process_stop", "tx", loraTxCount, "rx", loraRxCount,
                "blackouts", anomalyBlackouts, "wedges", anomalyWedges);
            diag.close();
        }
        // Set before the loops are stopped, so any runnable or fanOut delivery already queued
        // returns early.
        destroyed = true;
        CrashReporter.unregisterSnapshotter(loraStateSnapshotter);
        stopPolling();
        stopLoraTx();
        // Clears everything still queued on the TX looper, then quitSafely lets the thread finish
        // what it is running and exit.
        if (loraTxHandler != null) loraTxHandler.removeCallbacksAndMessages(null);
        if (loraTxThread != null) {
            loraTxThread.quitSafely();
            loraTxThread = null;
            loraTxHandler = null;
        }
        if (loraBridge != null) {

            loraBridge.onDestroy();
            loraBridge = null;

        }

        // Removes anything left on the main handler, including pending listener deliveries and
        // poll ticks.
        handler.removeCallbacksAndMessages(null);
        cacheWriteExecutor.shutdown();

    }

    // =================================================================================
    //  Active group lifecycle
    // =================================================================================

    /**
     * Switch to a group. If the group id changed, cached members, drawings and GPX state
     * are reset and listeners receive empty data before the new group's cached drawings
     * are restored.
     */
    public void setActiveGroup(String id, boolean sharing) {

        // Stop the loops before mutating state so they don't poll the old group.
        stopPolling();

        // Example: current null and new "g1" is a change; current "g1" and new null is a change;
        // both null, or both "g1", is not.
        boolean groupChanged = (activeGroupId == null)
                ? (id != null)
                : !activeGroupId.equals(id);

        if (groupChanged) {

            currentGroupName = null;
            lastMembers = null;
            // Clears the persisted member cache on cacheWriteExecutor, so the old group's members
            // are not restored after a restart.
            saveCachedMembers(null);
            lastDispatchedMembersSig = null;
            lastMembersDispatchAtMs = 0;
            movement.clear();
            activeGpxUrl = null;
            activeGpxFirstPollDelivered = false;
            lastDrawingFetchMs = 0;
            // Listeners are called directly on the calling thread in registration order, not
            // through fanOut, so they see the empty state before this method returns.
            for (GroupSessionListener l : listeners) {

                l.onActiveGpxUrlChanged(null);
                l.onDrawingsUpdated(new ArrayList<>());

            }

            // Load this group's cached drawings (if any); the next fetch refreshes them.
            restoreCachedDrawings(id);

        }

        // The conflict pause and cadence are reset whether or not the group changed, so rejoining
        // the same group also starts fresh.
        this.activeGroupId = id;
        this.sharingLocation = sharing;
        // Re-entering a group clears a device-conflict pause.
        this.serverPostPausedByConflict = false;
        // Same group: the movement history is cleared here (a new group cleared it above).
        if (!groupChanged) movement.clear();
        // Restart at the fast poll cadence.
        stablePolls = 0;
        currentPollDelayMs = POLL_FAST_MS;
        // State is persisted before polling restarts, so a crash right after still reloads the new
        // group.
        saveState();
        startPolling();

    }

    /** Record the human-readable name of the active group. */
    public void setActiveGroupName(String name) {

        // Ignored without an active group. An unchanged name, compared null-safely, skips the
        // preference write.
        if (activeGroupId == null) return;
        if (name != null ? name.equals(currentGroupName) : currentGroupName == null) return;
        currentGroupName = name;
        prefs.edit().putString(KEY_ACTIVE_GROUP_NAME, name).apply();

    }

    public String getActiveGroupName() {
        return currentGroupName;
    }

    /** Leave the active group and fully clear all state. */
    public void clearActiveGroup() {

        // The summaries and the session_stop line are written before the group id is cleared,
        // because each of them needs it.
        maybeFileRideSummary("clear_group");
        maybeFileSessionSummary("clear_group");
        if (diag != null && activeGroupId != null)
            diag.log("session_stop", "group", activeGroupId,
                "tx", loraTxCount, "rx", loraRxCount,
                "blackouts", anomalyBlackouts, "drifts", anomalyDrifts,
                "wedges", anomalyWedges, "onlineFlips", anomalyOnlineFlips);
        // Forgetting per-member diag state makes the next group's members log as first seen.
        memberDiagState.clear();
        stopPolling();

        activeGroupId = null;
        currentGroupName = null;
        sharingLocation = false;
        needsHelp = false;
        movement.clear();
        loraRelayThrottle.clear();
        lastMembers = null;
        lastDispatchedMembersSig = null;
        lastMembersDispatchAtMs = 0;
        activeGpxUrl = null;
        activeGpxFirstPollDelivered = false;
        lastDrawingFetchMs = 0;
        currentDrawings = new ArrayList<>();
        lastDrawingsSig = "";
        cachedDrawingsPending = false;
        // If a group alert was active, listeners get an explicit "alert off" before the clear.
        boolean wasActive = activeGroupHelpActive;
        activeGroupHelpActive = false;
        priorNeedsHelpIds.clear();
        // With activeGroupId null, saveState removes the id, name, sharing, help and member-cache
        // keys.
        saveState();

        // Listeners are called directly, and each gets "alert off" before the clear when an alert
        // was active.
        for (GroupSessionListener l : listeners) {
            if (wasActive) l.onGroupAlertStateChanged(false);
            l.onGroupCleared();
        }

    }

    /** Toggle whether this user is posting their own GPS to the group. Persists immediately. */
    public void setSharingLocation(boolean sharing) {

        // Reads the previous value so the server is told about a stop only when sharing was really
        // on.
        boolean wasSharing = sharingLocation;
        sharingLocation = sharing;
        // A fresh user toggle clears a device-conflict pause.
        serverPostPausedByConflict = false;
        saveState();

        if (sharing) {

            startSelfPosting();

        } else {

            stopSelfPosting();

            // Tell the server sharing stopped when it was previously on.
            if (wasSharing) {

                // Only an on-to-off change reaches the server. Turning sharing off when it is
                // already off sends nothing.
                postShareStoppedToServer();

            }

        }

    }

    private void postShareStoppedToServer() {

        // Skipped after destroy, without a user, or when offline. Nothing here queues a retry.
        if (destroyed || apiService == null) return;

        String userId = getCurrentUserId();

        if (userId == null || userId.isEmpty()) return;

        if (!CheckInternetStatus.isConnected(context)) return;

        try {

            apiService.postShareLocationStopped(userId, activeGroupId);

        } catch (Throwable t) {

            Log.w(TAG, "postShareStoppedToServer error: " + t.getMessage());

        }

    }

    /** Toggle the needs-help state. Triggers an immediate post when sharing. */
    public void setNeedsHelp(boolean help) {

        boolean wasHelp = needsHelp;
        needsHelp = help;
        // Stamp the local change so a stale server echo can be recognised on the next poll.
        lastLocalHelpChangeMs = System.currentTimeMillis();

        // saveState never writes this key, so it is stored here and in the poll's server-echo
        // branch.
        prefs.edit().putBoolean(KEY_NEEDS_HELP, help).apply();

        // Asking for help while paused by a device conflict reclaims the device.
        if (help && sharingLocation && serverPostPausedByConflict) {
            // Example: after a conflict pause, turning help on with sharing enabled claims the
            // device on the next post, so a help request reaches the server even from a displaced
            // device.
            forceClaim   = true;
            serverPostPausedByConflict = false;
            startSelfPosting();
        }

        // With a post already in flight the change waits. That post's success records the old help
        // value, so the following tick sees helpChanged and posts again.
        if (sharingLocation && !pendingPost) {
            // A help change makes postSelfLocation post at once; a post already in flight picks it
            // up on its next tick. It returns immediately when the self-post loop is not running.
            handler.removeCallbacks(selfPostRunnable);
            postSelfLocation();
        }

        // Listeners hear only real transitions, not repeated calls with the same value.
        if (wasHelp != help) {
            fanOut(l -> l.onSelfNeedsHelpChanged(help));
        }

    }

    /** User explicitly chose to claim the device after a conflict. */
    public void forceClaimDevice() {

        // Turns sharing on as well, so the claim goes out even if sharing was off. The next post
        // sends claimForce true once.
        forceClaim = true;
        sharingLocation = true;
        serverPostPausedByConflict = false;
        saveState();
        startSelfPosting();

    }

    public String getActiveGroupId() {
        return activeGroupId;
    }

    /** True when self-posting was paused because the server reported a device conflict. */
    public boolean isServerPostPausedByConflict() {
        return serverPostPausedByConflict;
    }

    /**
     * Returns an empty string, not null, when no user is signed in. getMyUserId exposes the same
     * value.
     */
    private String getCurrentUserId() {

        if (sessionManager != null && sessionManager.getUser() != null) {

            return sessionManager.getUser().getId();

        }

        return "";

    }

    public String getMyUserId() {

        return getCurrentUserId();

    }

    public boolean isSharingLocation() {
        return sharingLocation;
    }

    public boolean isNeedsHelp() {
        return needsHelp;
    }

    /**
     * Includes this user and LoRa-only members, unlike the lists given to onMembersUpdated. Null
     * before any data or after a group change.
     */
    public List<HubGroupMember> getLastMembers() {
        return lastMembers;
    }

    public boolean isActiveGroupHelpActive() {
        return activeGroupHelpActive;
    }

    /** Copy of the current drawings; updates arrive via {@link GroupSessionListener#onDrawingsUpdated}. */
    public List<Drawing> getDrawings() {
        // A copy, so callers cannot change the list this class keeps.
        return new ArrayList<>(currentDrawings);
    }

    /** Whether the viewer can create drawings in this group, null if unknown yet. */
    public Boolean getCanCreateDrawings(String groupId) {
        // Entries come from fetches and the drawings cache and are not removed on a group change,
        // so earlier groups can still be answered.
        return groupId != null ? groupCanCreateDrawings.get(groupId) : null;
    }

    //=== Drawing CRUD - change locally, then refresh from server ==================

    /** Manual one-shot drawing re-list. */
    public void refreshDrawingsNow() {

        // Does nothing without a group or connectivity, and in that case the fetch timestamp is
        // left unchanged.
        if (destroyed || activeGroupId == null) return;

        if (!CheckInternetStatus.isConnected(context)) return;

        // Stamping the fetch time also pushes back the member poll's 30 s periodic refetch, so a
        // manual refresh is not followed by a duplicate.
        lastDrawingFetchMs = System.currentTimeMillis();
        fetchDrawings();

    }

    /** Insert or replace a saved drawing locally, then refresh from the server. */
    public void applyDrawingSaved(String groupId, Drawing saved) {

        // A save for another group only triggers a fetch; the local list is not touched.
        if (groupId == null || !groupId.equals(activeGroupId)) {

            refreshDrawingsNow();
            return;

        }

        // A saved drawing without an id cannot be matched against the current list, so the server
        // list is fetched instead.
        if (saved == null || saved.getId() == null || saved.getId().isEmpty()) {

            refreshDrawingsNow();
            return;

        }

        List<Drawing> updated = new ArrayList<>(currentDrawings);

        boolean found = false;

        // Matching by id replaces the drawing in place and keeps the list order. An id that is not
        // found is appended at the end.
        for (int i = 0; i < updated.size(); i++) {

            Drawing existing = updated.get(i);

            if (existing != null && saved.getId().equals(existing.getId())) {

                updated.set(i, saved);
                found = true;
                break;

            }

        }

        if (!found) updated.add(saved);

        // Listeners see the change at once. The fetch that follows reconciles with the server, and
        // an identical result is skipped by its signature check.
        setDrawingsLocal(groupId, updated);
        refreshDrawingsNow();

    }

    /** Remove a deleted drawing locally, then refresh from the server. */
    public void applyDrawingDeleted(String groupId, String drawingId) {

        if (groupId == null || !groupId.equals(activeGroupId) || drawingId == null) {

            refreshDrawingsNow();
            return;

        }

        // The filter also drops null entries, so the size comparison below treats them as a change
        // as well.
        List<Drawing> updated = new ArrayList<>();

        for (Drawing d : currentDrawings) {

            if (d != null && !drawingId.equals(d.getId())) updated.add(d);

        }

        // When nothing matched, no dispatch or persist happens, but the server is still asked.
        if (updated.size() != currentDrawings.size()) {

            setDrawingsLocal(groupId, updated);

        }

        refreshDrawingsNow();

    }

    // =================================================================================
    //  Member polling
    // =================================================================================

    /**
     * Keep recent LoRa-sourced position fields of a member when a server poll arrives,
     * unless the server's position is more than 2 s newer.
     */
    private void preserveRecentLoraFields(List<HubGroupMember> previousMembers,
                                          List<HubGroupMember> freshMembers) {

        // Needs both lists non-empty. Fresh members are edited in place and keep their LoRa data
        // only if the earlier copy came from LoRa within 240 s.
        if (previousMembers == null || previousMembers.isEmpty()
                || freshMembers == null || freshMembers.isEmpty()) {

            return;

        }

        long now = System.currentTimeMillis();

        for (HubGroupMember fresh : freshMembers) {

            if (fresh == null || fresh.getUserId() == null || fresh.getUserId().isEmpty()) continue;

            // Matches by user id with a linear scan of the previous list for each fresh member.
            HubGroupMember lora = null;
            for (HubGroupMember previous : previousMembers) {
                if (previous != null && fresh.getUserId().equals(previous.getUserId())) {
                    lora = previous;
                    break;
                }
            }

            if (lora == null || !lora.isFromLora()) continue;

            // Time since the earlier LoRa update. A non-positive timestamp means none was
            // recorded, and that member is skipped.
            long silentMs = now - lora.getLastUpdateMillis();

            if (lora.getLastUpdateMillis() <= 0 || silentMs > LORA_FRESH_WINDOW_MS) continue;

            // Example: a LoRa position with time T survives a server row stamped T+1.5 s but loses
            // to one stamped T+3 s. If either epoch is unknown (0), the LoRa data is kept.
            if (fresh.getPositionEpochMs() > 0 && lora.getPositionEpochMs() > 0
                    && fresh.getPositionEpochMs() > lora.getPositionEpochMs() + 2000L) continue;

            // The fresh object takes the radio position and link flags and is marked LORA and
            // active, so the list stored as lastMembers keeps showing the radio data.
            fresh.setLatitude(lora.getLatitude());
            fresh.setLongitude(lora.getLongitude());
            fresh.setSharingLocation(lora.isSharingLocation());
            fresh.setSpeed(lora.getSpeed());
            fresh.setLoraHasInternet(lora.isLoraHasInternet());
            fresh.setLoraHasLora(lora.isLoraHasLora());
            fresh.setLoraServerRelayed(lora.isLoraServerRelayed());
            fresh.setLoraTimedOut(lora.isLoraTimedOut());
            fresh.setLastUpdateMillis(lora.getLastUpdateMillis());
            fresh.setLoraPacketTimestamp(lora.getLoraPacketTimestamp());
            fresh.setPositionEpochMs(lora.getPositionEpochMs());
            fresh.setLoraPositionDirect(lora.isLoraPositionDirect());
            fresh.setLastUpdateSource(HubGroupMember.UpdateSource.LORA);
            fresh.setActive(true);

        }

    }

    /**
     * For active, sharing members the server returned without coordinates, keep the last
     * known position from the previous snapshot.
     */
    private void carryLastKnownPositions(List<HubGroupMember> previousMembers,
                                         List<HubGroupMember> freshMembers) {

        // Runs after preserveRecentLoraFields, so members already filled from LoRa have
        // coordinates and are skipped here.
        if (previousMembers == null || previousMembers.isEmpty()
                || freshMembers == null || freshMembers.isEmpty()) return;

        for (HubGroupMember fresh : freshMembers) {

            if (fresh == null || fresh.getUserId() == null || fresh.getUserId().isEmpty()) continue;

            if (fresh.getLatitude() != null && fresh.getLongitude() != null) continue;

            // Inactive or non-sharing members keep their missing position, so someone who stopped
            // sharing is not pinned to an old spot.
            if (!fresh.isActive() || !fresh.isSharingLocation()) continue;

            HubGroupMember previous = null;
            for (HubGroupMember candidate : previousMembers) {
                if (candidate != null && fresh.getUserId().equals(candidate.getUserId())) {
                    previous = candidate;
                    break;
                }
            }

            if (previous == null || previous.getLatitude() == null || previous.getLongitude() == null) continue;

            fresh.setLatitude(previous.getLatitude());
            fresh.setLongitude(previous.getLongitude());
            fresh.setSpeed(previous.getSpeed());
            // The earlier position time is carried only when known, so the age shown stays that of
            // the old fix.
            if (previous.getPositionEpochMs() > 0) fresh.setPositionEpochMs(previous.getPositionEpochMs());

        }

    }

    /**
     * Carry recent synthetic (LoRa-only) members across a server poll, unless the fresh
     * list already contains a member with the same wire hash.
     */
    private void carryFreshSyntheticMembers(List<HubGroupMember> previousMembers,
                                            List<HubGroupMember> freshMembers) {

        // freshMembers has to accept add(), because synthetic members are appended to the list
        // that becomes lastMembers.
        if (previousMembers == null || previousMembers.isEmpty() || freshMembers == null) return;

        long now = System.currentTimeMillis();
        Set<Integer> freshHashes = new HashSet<>();

        for (HubGroupMember fresh : freshMembers) {

            // Collects the wire hashes of server members. A negative hash means none could be
            // derived, and it is not recorded.
            int hash = LoraDataMerger.wireHashFor(fresh);

            if (hash >= 0) freshHashes.add(hash);

        }

        for (HubGroupMember previous : previousMembers) {

            if (!LoraDataMerger.isSyntheticMember(previous)) continue;

            long ageMs = previous.getLastUpdateMillis();

            // Here getLastUpdateMillis is a timestamp, not an age. Synthetic members updated
            // within the last 240 s are kept.
            if (ageMs <= 0 || (now - ageMs) > LORA_FRESH_WINDOW_MS) continue;

            int hash = LoraDataMerger.wireHashFor(previous);

            // A copy is added so the new list does not share the earlier object. A server member
            // with the same hash takes its place.
            if (hash >= 0 && !freshHashes.contains(hash)) freshMembers.add(new HubGroupMember(previous));

        }

    }

    /**
     * Relay recent positions of members heard only over LoRa (no internet of their own,
     * not yet relayed) to the server, throttled per user.
     */
    private void relayLoraOnlyUsersToServer() {

        if (destroyed || apiService == null) return;

        String groupId = activeGroupId;

        if (groupId == null || groupId.isEmpty()) return;

        List<HubGroupMember> members = lastMembers;

        if (members == null || members.isEmpty()) return;

        long nowMs = System.currentTimeMillis();

        String selfUserId = getCurrentUserId();

        for (HubGroupMember m : members) {

            if (m == null) continue;

            // Only members heard over LoRa that report no internet of their own and were not yet
            // accepted by the server go on.
            if (!m.isFromLora()) continue;

            if (m.isLoraHasInternet() || m.isLoraServerRelayed()) continue;

            long positionAgeMs = m.positionAgeMs(nowMs);

            // A negative age means the position time is unknown. Positions older than 5 minutes
            // are not sent.
            if (positionAgeMs < 0L || positionAgeMs > LORA_RELAY_MAX_POSITION_AGE_MS) continue;

            if (!m.hasLocation() || m.getLatitude() == null || m.getLongitude() == null) continue;

            String userId = m.getUserId();

            // Skips empty and "-1" ids. This user and synthetic members are skipped just below.
            if (userId == null || userId.isEmpty() || "-1".equals(userId)) continue;

            if (userId.equals(selfUserId)) continue;

            if (LoraDataMerger.isSyntheticMember(m)) continue;

            Long lastMs = loraRelayThrottle.get(userId);

            if (lastMs != null && (nowMs - lastMs) < LORA_RELAY_INTERVAL_MS) continue;

            // The throttle is stamped before the request, so a failed relay also waits 5 s before
            // the next try.
            loraRelayThrottle.put(userId, nowMs);

            // Example: "36" km/h gives 10 m/s. Empty or unparsable text sends 0.
            double speedKmh = parseSpeedKmh(m.getSpeed());

            double speedMps = speedKmh / 3.6;

            // The callback sets the flag on the object held in lastMembers.
            // preserveRecentLoraFields copies that flag into later polls, so the member is not
            // relayed again.
            apiService.relayLoraUserToServer(userId, m.getLatitude(), m.getLongitude(),
                speedMps, m.isNeedsHelp(), activeGroupId, m.getPositionEpochMs(), () -> {
                // Marked relayed only once the server accepted it.
                m.setLoraServerRelayed(true);
                rideServerRelays++;
                if (diag != null) diag.log("relay_accepted",
                        "who", Integer.toHexString(LoraDataMerger.wireHashFor(m) & 0xFFFF));
            });

        }

        // Prune throttle entries older than a minute.
        java.util.Iterator<Map.Entry<String, Long>> it = loraRelayThrottle.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry<String, Long> e = it.next();

            // Example: an entry stamped 61 s ago is dropped, and one stamped 30 s ago stays.
            if ((nowMs - e.getValue()) > 60_000L) it.remove();

        }

    }

    /** Log a warning when two user ids of the group share the same CRC16 radio hash. */
    private void warnOnUserIdHashCollisions(List<HubGroupMember> members) {

        // Runs only when the member count changes, e.g. 5 to 6. A same-size swap of members is not
        // checked again.
        if (members == null || members.size() == lastCollisionCheckSize) return;

        lastCollisionCheckSize = members.size();
        Map<Integer, String> seen = new HashMap<>();

        for (HubGroupMember m : members) {

            if (m == null || m.getUserId() == null || m.getUserId().isEmpty()
                    || LoraDataMerger.isSyntheticMember(m)) continue;

            // Synthetic members are left out because their ids are not user ids known to the
            // server list.
            int hash = LoraDataMerger.crc16Hash(m.getUserId());
            String other = seen.put(hash, m.getUserId());

            if (other != null && !other.equals(m.getUserId())) {
                Log.w(TAG, "LoRa user-id hash COLLISION in group " + activeGroupId + ": users " + other
                        + " and " + m.getUserId() + " share CRC16 0x" + Integer.toHexString(hash)
                        + " \u2014 their radio updates will overwrite each other!");
            }

        }

    }

    /** Parses a km/h speed string; empty or unparsable text gives zero. */
    private double parseSpeedKmh(String speedKmhText) {
        // Example: " 12.5 " parses to 12.5 after trim; "fast" gives 0.
        if (speedKmhText == null || speedKmhText.isEmpty()) return 0;
        try {
            return Double.parseDouble(speedKmhText.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void startMemberPolling() {

        // A second call while polling is a no-op, so the cadence and gates are not reset
        // mid-cycle.
        if (pollingMembers) return;

        pollingMembers = true;
        currentPollDelayMs = POLL_FAST_MS;
        stablePolls = 0;
        // Reset gate state left over from a previous cycle.
        memberRequestInFlight = false;
        memberPollAgain = false;
        memberErrorStreak = 0;
        memberRejected = false;
        memberPollGen++;  // invalidate any pending callbacks from the prior cycle
        // The first poll fires immediately, and the watchdog first checks after 20 s.
        handler.post(memberPollRunnable);
        // (Re)arm the stuck-request watchdog.
        handler.removeCallbacks(memberWatchdogRunnable);
        handler.postDelayed(memberWatchdogRunnable, MEMBER_WATCHDOG_INTERVAL_MS);

    }

    private void stopMemberPolling() {

        // Bumping the generation turns any callback still outstanding into a no-op, even after
        // polling restarts.
        pollingMembers = false;
        memberRequestInFlight = false;
        memberPollAgain = false;
        memberPollGen++;  // invalidate in-flight HTTP callbacks from this cycle
        handler.removeCallbacks(memberPollRunnable);
        handler.removeCallbacks(memberWatchdogRunnable);

    }

    private void fetchGroupMembers() {

        // A tick that arrives after stop, destroy or a group clear does nothing.
        if (!pollingMembers || destroyed || activeGroupId == null) return;

        // Only one request at a time; a request arriving meanwhile is coalesced into an
        // immediate follow-up once the in-flight one calls back.
        if (memberRequestInFlight) {
            memberPollAgain = true;
            return;
        }

        // Connectivity changes are recorded for diagnostics. Offline ticks reschedule at the
        // normal cadence and do not count as errors.
        boolean online = CheckInternetStatus.isConnected(context);
        noteConnectivity(online);

        if (!online) {

            scheduleNextPoll();
            return;

        }

        try {

            // The gate and the dispatch time are set before the call, so the watchdog can measure
            // a request that never calls back.
            memberRequestInFlight = true;
            lastMemberDispatchMs = System.currentTimeMillis();
            // Captured per request: gen ties the callback to this poll cycle, and fetchDispatchMs
            // tells the needs-help check whether a post confirmed the flag before this request
            // left.
            final long fetchDispatchMs = lastMemberDispatchMs;
            final int gen = memberPollGen;
            apiService.refreshGroupMembers(activeGroupId,
                    new HubApiService.GroupMembersCallback() {

                        @Override
                        public void onSuccess(List<HubGroupMember> members,
                                              String serverGpxUrl,
                                              boolean gpxStateVerified) {

                            // Drop callbacks from a stopped or superseded poll cycle.
                            if (gen != memberPollGen) return;
                            // The gen check comes before the gate is cleared, so a stale callback
                            // cannot release the gate held by a newer request.
                            memberRequestInFlight = false;

                            if (!pollingMembers || destroyed) return;

                            // A successful poll resets the backoff and the rejected state.
                            memberErrorStreak = 0;
                            memberRejected = false;
                            noteHttpPoll(true, null, members != null ? members.size() : 0);

                            List<HubGroupMember> previousMembers = lastMembers;
                            // Order matters: LoRa fields first, then last-known positions for
                            // members still missing one, then LoRa-only members. All three edit or
                            // extend the fresh list before it becomes lastMembers.
                            preserveRecentLoraFields(previousMembers, members);
                            carryLastKnownPositions(previousMembers, members);
                            carryFreshSyntheticMembers(previousMembers, members);

                            lastMembers = members;
                            // The cache write is queued before any listener is told, so the next
                            // start sees at least this snapshot.
                            saveCachedMembers(members);
                            warnOnUserIdHashCollisions(members);

                            // Example: a poll with movement sets 900 ms, and the fourth quiet poll
                            // in a row after it switches to 5 s.
                            boolean anyMoved = movement.update(members, getCurrentUserId());

                            if (anyMoved) {

                                currentPollDelayMs = POLL_FAST_MS;
                                stablePolls = 0;

                            } else {

                                stablePolls++;

                                if (stablePolls >= STABLE_POLLS_TO_SLOW) {

                                    currentPollDelayMs = POLL_SLOW_MS;

                                }

                            }

                            String me = getCurrentUserId();

                            List<HubGroupMember> filtered = new ArrayList<>();
                            HubGroupMember selfFromServer = null;

                            // Splits this user's own server row from the rest: the row feeds the
                            // needs-help echo check, and the rest go to listeners.
                            for (HubGroupMember m : members) {

                                if (m == null || m.getUserId() == null) continue;

                                if (m.getUserId().equals(me)) {

                                    selfFromServer = m;

                                } else {

                                    filtered.add(m);

                                }

                            }

                            // Example: help turned on at t=100 and a post confirmed it at t=102. A
                            // poll sent at t=101 still saying off is ignored because 101 < 102,
                            // while one sent at t=103 is believed. Without sharing, the server
                            // value is accepted.
                            if (selfFromServer != null
                                    && selfFromServer.isNeedsHelp() != needsHelp) {

                                // While sharing, the server value is ignored until a post has
                                // confirmed our latest local needs-help change before this poll.
                                boolean stale = sharingLocation
                                        && (lastPostedHelp != needsHelp
                                            || lastHelpConfirmMs < lastLocalHelpChangeMs
                                            || fetchDispatchMs < lastHelpConfirmMs);

                                if (stale) {

                                    Log.d(TAG, "ignoring self needs_help echo (server="
                                            + selfFromServer.isNeedsHelp() + " local=" + needsHelp
                                            + ") \u2014 local change not yet confirmed to server");

                                } else {

                                    // The server value wins and is persisted, and listeners are
                                    // told. Here it differs from the local flag, so this is a real
                                    // change.
                                    needsHelp = selfFromServer.isNeedsHelp();
                                    prefs.edit().putBoolean(KEY_NEEDS_HELP, needsHelp).apply();
                                    final boolean on = needsHelp;
                                    fanOut(l -> l.onSelfNeedsHelpChanged(on));

                                }

                            }

                            // Listeners receive the list without this user.
                            fanOutMembers(filtered);

                            // Runs after lastMembers was replaced, so it reads this poll's merged
                            // list.
                            relayLoraOnlyUsersToServer();

                            boolean currentAny = false;
                            java.util.Set<String> currentHelpIds = new java.util.HashSet<>();
                            List<HubGroupMember> newHelpers = new ArrayList<>();
                            for (HubGroupMember m : members) {
                                if (m == null || m.getUserId() == null) continue;
                                if (m.getUserId().equals(me)) continue;
                                if (!m.isNeedsHelp()) continue;
                                currentAny = true;
                                currentHelpIds.add(m.getUserId());
                                if (!priorNeedsHelpIds.contains(m.getUserId())) {
                                    newHelpers.add(m);
                                }
                            }

                            // The prior set is replaced each poll, so a member who clears help and
                            // asks again fires onMemberNeedsHelp again.
                            priorNeedsHelpIds.clear();
                            priorNeedsHelpIds.addAll(currentHelpIds);

                            // One needs-help event per member that newly entered the state.
                            for (HubGroupMember newHelper : newHelpers) {
                                fanOut(l -> l.onMemberNeedsHelp(newHelper));
                            }

                            // Fires only on a change, so a group that stays in alert is not
                            // reported again on each poll.
                            if (currentAny != activeGroupHelpActive) {

                                activeGroupHelpActive = currentAny;
                                boolean active = currentAny;
                                fanOut(l -> l.onGroupAlertStateChanged(active));

                            }

                            // Only a verified active-GPX state is forwarded: on change, or on
                            // the first verified poll for this group.
                            if (gpxStateVerified) {

                                // Example: a first verified poll with no GPX is not a change but
                                // still delivers null once. A later "x.gpx" is delivered, and a
                                // repeated "x.gpx" is not.
                                boolean changed;
                                if (serverGpxUrl == null) {
                                    changed = activeGpxUrl != null;
                                } else {
                                    changed = !serverGpxUrl.equals(activeGpxUrl);
                                }
                                activeGpxUrl = serverGpxUrl;
                                boolean deliveredBefore = activeGpxFirstPollDelivered;
                                activeGpxFirstPollDelivered = true;

                                if (changed || !deliveredBefore) {

                                    Log.d(TAG, "active GPX " + (changed ? "changed" : "first-poll")
                                            + " \u2192 " + (serverGpxUrl != null ? serverGpxUrl : "none"));
                                    fanOut(l -> l.onActiveGpxUrlChanged(serverGpxUrl));

                                }

                            } else {

                                // Unverified state: keep the last known one.
                                Log.d(TAG, "active GPX state unverified this poll (server file-store probe failed) \u2014 keeping last known state");

                            }

                            // Periodic drawing refresh.
                            long now = System.currentTimeMillis();
                            // After a group switch lastDrawingFetchMs is 0, so the first
                            // successful poll fetches drawings.
                            if (now - lastDrawingFetchMs > DRAWING_REFRESH_MS) {
                                lastDrawingFetchMs = now;
                                fetchDrawings();
                            }

                            // Schedules the next poll; a coalesced request fires at 0 ms.
                            scheduleNextPoll();

                        }

                        @Override
                        public void onError(String error) {

                            // Checked before the gate, as in onSuccess, so a late error cannot
                            // release a newer request's gate.
                            if (gen != memberPollGen) return;
                            memberRequestInFlight = false;
                            if (!pollingMembers || destroyed) return;
                            // Failures back the cadence off exponentially.
                            memberErrorStreak++;
                            // Offline ticks never reach here, so only failed requests grow the
                            // streak. memberPollDelayMs turns the streak into the next delay.
                            Log.w(TAG, "Member poll failed (" + memberErrorStreak
                                    + " in a row): " + error);
                            noteHttpPoll(false, error, 0);
                            scheduleNextPoll();

                        }

                        /**
                         * An authoritative 403/404 switches to the slow "rejected" cadence;
                         * everything else is handled like {@link #onError}.
                         */
                        @Override
                        public void onHttpError(int code, boolean authoritative,
                                                String message) {

                            if (gen != memberPollGen) return;
                            // A non-authoritative reply or any other code takes the normal failure
                            // path in onError, which repeats the gen check.
                            if (!authoritative
                                    || (code != 403 && code != 404)) {
                                onError(message);
                                return;
                            }
                            memberRequestInFlight = false;
                            if (!pollingMembers || destroyed) return;
                            // The warning is logged only when the rejected state begins, not on
                            // each later 300 s poll.
                            if (!memberRejected) {
                                Log.w(TAG, "Member poll refused (" + code + "): "
                                        + message + " \u2014 asking every 300 s");
                            }
                            memberRejected = true;
                            // The streak grows too, but while rejected memberPollDelayMs returns
                            // at least 300 s.
                            memberErrorStreak++;
                            noteHttpPoll(false, message, 0);
                            scheduleNextPoll();

                        }

                    });

        } catch (RejectedExecutionException e) {

            // The API service refused the request. Polling is marked stopped and the watchdog
            // cancelled, so only startPolling or syncMembersNow restarts it.
            Log.w(TAG, "Executor shut down, stopping member poll");
            pollingMembers = false;
            memberRequestInFlight = false;
            handler.removeCallbacks(memberWatchdogRunnable);

        }

    }

    /** Schedule the next member-list poll; a coalesced follow-up fires immediately. */
    private void scheduleNextPoll() {

        if (!pollingMembers || destroyed) return;

        // Example: a syncMembersNow during a request sets memberPollAgain, so when the request
        // returns the next poll goes at 0 ms instead of 900 ms.
        long delay = memberPollAgain ? 0 : nextMemberPollDelayMs();
        memberPollAgain = false;
        handler.postDelayed(memberPollRunnable, delay);

    }

    // =================================================================================
    //  Drawing fetch
    // =================================================================================

    private void fetchDrawings() {

        if (destroyed || activeGroupId == null) return;

        // gid pins the group this request belongs to. The callback drops its result once the
        // active group has changed or the manager is destroyed.
        final String gid = activeGroupId;

        try {

            apiService.listGroupDrawings(gid, new HubApiService.GroupDrawingsCallback() {

                @Override
                public void onSuccess(List<Drawing> drawings, boolean canCreate) {

                    if (destroyed || !gid.equals(activeGroupId)) return;
                    applyFetchedDrawings(gid, drawings, canCreate);

                }

                @Override
                public void onError(String error) {

                    // Failures are only logged; the next periodic or manual refresh tries again.
                    Log.w(TAG, "Drawing fetch failed: " + error);

                }

            });

        } catch (RejectedExecutionException e) {

            Log.w(TAG, "Executor shut down, skipping drawing fetch");

        }

    }

    /**
     * Example: the same drawings with canCreate now true after false persist the new permission
     * and notify nobody. On a first fetch the previous permission is null, so it persists even
     * when the drawings match the cache.
     */
    private void applyFetchedDrawings(String gid, List<Drawing> drawings, boolean canCreate) {
        ArrayList<Drawing> fresh = drawings != null ? new ArrayList<>(drawings) : new ArrayList<>();
        Boolean previousCanCreate = groupCanCreateDrawings.put(gid, canCreate);
        String freshSig = Drawing.revisionWithTimes(fresh);
        boolean sameDrawings = freshSig.equals(lastDrawingsSig);
        boolean sameCanCreate = previousCanCreate != null && previousCanCreate == canCreate;
        if (sameDrawings && sameCanCreate) return;
        // A permission-only change is persisted but not dispatched to listeners.
        if (!sameDrawings) {
            currentDrawings = fresh;
            lastDrawingsSig = freshSig;
            // A fetched list replaces cached drawings still waiting for startPolling, so they are
            // not delivered a second time.
            cachedDrawingsPending = false;
        }
        persistDrawings(gid);
        if (!sameDrawings) {
            List<Drawing> snapshot = new ArrayList<>(fresh);
            fanOut(l -> l.onDrawingsUpdated(snapshot));
        }
    }

    /** Apply a local drawing change immediately: persist and dispatch. */
    private void setDrawingsLocal(String gid, List<Drawing> drawings) {

        currentDrawings = drawings;
        // Updating the signature here means that the confirming server fetch, if identical, is not
        // dispatched again.
        lastDrawingsSig = Drawing.revisionWithTimes(currentDrawings);
        cachedDrawingsPending = false;
        persistDrawings(gid);

        List<Drawing> snapshot = new ArrayList<>(currentDrawings);
        fanOut(l -> l.onDrawingsUpdated(snapshot));

    }

    /** Persist the current drawings (+ permission) for a group on the cache-write thread. */
    private void persistDrawings(String gid) {
        // The list is copied on the calling thread, so later replacements of currentDrawings do
        // not affect the queued save.
        final java.util.List<Drawing> snapshot = new ArrayList<>(currentDrawings);
        final Boolean canCreate = groupCanCreateDrawings.get(gid);
        try {
            // Ignored after destroy has shut the executor down.
            cacheWriteExecutor.execute(() -> drawingsCache.save(gid, snapshot, canCreate));
        } catch (RejectedExecutionException ignored) {}
    }

    private void restoreCachedDrawings(String groupId) {
        // Drawing state is reset first, so a group with no cache starts empty and nothing is
        // pending.
        currentDrawings = new ArrayList<>();
        lastDrawingsSig = "";
        cachedDrawingsPending = false;
        if (groupId == null || groupId.isEmpty() || drawingsCache == null) return;
        GroupDrawingsCache.Snapshot s = drawingsCache.load(groupId);
        if (s == null) return;
        currentDrawings = new ArrayList<>(s.drawings);
        lastDrawingsSig = Drawing.revisionWithTimes(currentDrawings);
        // A cached permission lets getCanCreateDrawings answer before the first fetch.
        if (s.canCreate != null) groupCanCreateDrawings.put(groupId, s.canCreate);
        // Delivered to listeners by startPolling().
        cachedDrawingsPending = !currentDrawings.isEmpty();
    }

    // =================================================================================
    //  Self-location posting
    // =================================================================================

    private boolean cachedDrawingsPending = false;

    private void startSelfPosting() {

        // A second start while running does nothing, so only one tick chain exists.
        if (postingLocation) return;

        postingLocation = true;
        handler.post(selfPostRunnable);

    }

    private void stopSelfPosting() {

        postingLocation = false;
        // Bumping the generation drops the callback of a post already in flight, so it cannot
        // reschedule the loop.
        selfPostGen++;
        pendingPost = false;

        handler.removeCallbacks(selfPostRunnable);

    }

    private final Runnable selfPostRunnable = new Runnable() {

        @Override
        public void run() {

            // Rechecks state at run time, because the tick may have been queued before posting
            // stopped or sharing was turned off.
            if (!postingLocation || destroyed || !sharingLocation) return;

            postSelfLocation();

        }

    };

    private void postSelfLocation() {

        // Each path that continues the loop schedules one next tick, here or in the post callback.
        // setNeedsHelp removes the queued tick before calling, so the chain stays single.
        if (!postingLocation || destroyed || !sharingLocation) return;

        Location location = locationSupplier != null ? locationSupplier.getLocation() : null;

        if (location == null) {

            // Without a location the loop keeps running at the slower 3 s cadence until one
            // appears.
            scheduleNextSelfPost(SELF_POST_OFFLINE_MS);
            return;

        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        float speed = location.hasSpeed() ? location.getSpeed() : 0f;

        boolean helpChanged = needsHelp != lastPostedHelp;
        boolean sharingChanged = sharingLocation != lastPostedShare;

        long now = System.currentTimeMillis();
        long timeSince = now - lastPostTimeMs;

        float[] dist = new float[1];
        // Distance is only computed once something was posted. Otherwise dist[0] stays 0, and
        // lastPostTimeMs == 0 forces the post.
        if (lastPostTimeMs > 0) {
            Location.distanceBetween(lastPostedLat, lastPostedLon, lat, lon, dist);
        }

        // Example: moving 3 m within 4 s of the last post with no flag change gives no post and a
        // retry in 800 ms. Moving 3 m after 6 s, or 6 m at any time, posts.
        boolean shouldPost = lastPostTimeMs == 0
                || dist[0] > DISTANCE_THRESHOLD_M
                || helpChanged
                || sharingChanged
                || timeSince > FORCE_POST_INTERVAL_MS
                || forceClaim;

        if (!shouldPost) {

            scheduleNextSelfPost(SELF_POST_READY_MS);
            return;

        }

        // With no signed-in user nothing is posted and the loop retries after 3 s.
        String userId = sessionManager.getUser() != null
                ? sessionManager.getUser().getId() : null;

        if (userId == null || userId.isEmpty()) {

            scheduleNextSelfPost(SELF_POST_OFFLINE_MS);
            return;

        }

        if (!CheckInternetStatus.isConnected(context)) {

            scheduleNextSelfPost(SELF_POST_OFFLINE_MS);
            return;

        }

        // Snapshot the posted state so the success callback records exactly what was sent.
        boolean claimForce = forceClaim;
        // forceClaim is cleared when the request is built, so a failed claim is not resent as a
        // claim on later ticks.
        forceClaim = false;
        final double postedLat = lat;
        final double postedLon = lon;
        final boolean postedHelp = needsHelp;
        final boolean postedShare = sharingLocation;
        // The generation is captured so the callbacks below can recognise a stopped cycle.
        final int gen = selfPostGen;
        pendingPost = true;

        try {

            apiService.postLocationUpdate(userId, postedLat, postedLon, speed,
                    postedShare, activeGroupId, postedHelp, claimForce,
                    new HubApiService.SimpleCallback() {

                        @Override
                        public void onSuccess(String message) {

                            // A callback from before a stop is dropped without touching the loop.
                            if (gen != selfPostGen) return;
                            pendingPost = false;
                            lastPostedLat = postedLat;
                            lastPostedLon = postedLon;
                            lastPostedHelp = postedHelp;
                            lastPostedShare = postedShare;
                            // lastPostTimeMs is the callback time, so the 5 s force interval
                            // counts from when the server answered.
                            lastPostTimeMs = System.currentTimeMillis();
                            // The server now has the current needs-help value.
                            if (postedHelp == needsHelp) {
                                lastHelpConfirmMs = lastPostTimeMs;
                            }
                            scheduleNextSelfPost(SELF_POST_READY_MS);

                        }

                        @Override
                        public void onError(String error) {

                            if (gen != selfPostGen) return;
                            pendingPost = false;

                            // A device conflict stops the loop instead of retrying. Other errors
                            // retry after 1.5 s.
                            if (error != null && error.contains("device_conflict")) {

                                handleDeviceConflict(error);
                                return;

                            }

                            scheduleNextSelfPost(SELF_POST_PENDING_MS);

                        }

                    });

        } catch (RejectedExecutionException e) {

            Log.w(TAG, "Executor shut down, stopping self-posting");
            // The executor refused the request, so the loop stops until startSelfPosting is called
            // again.
            postingLocation = false;
            pendingPost = false;

        }

    }

    /** Schedule the next self-post tick at the supplied delay. No-op if posting has been stopped. */
    private void scheduleNextSelfPost(long delayMs) {

        // The next tick is scheduled only while posting is on, the manager is alive and sharing is
        // enabled.
        if (!postingLocation || destroyed || !sharingLocation) return;
        handler.postDelayed(selfPostRunnable, delayMs);

    }

    private void handleDeviceConflict(String error) {
        serverPostPausedByConflict = true;
        stopSelfPosting();

        // The other device's name follows a '|' in the error text.
        String newDevice = "";
        if (error != null) {
            // Example: "device_conflict|Tablet A" gives "Tablet A". No '|', or nothing after it,
            // gives "Unknown device".
            int sep = error.indexOf('|');
            if (sep >= 0 && sep + 1 < error.length()) {
                newDevice = error.substring(sep + 1).trim();
            }
        }
        if (newDevice.isEmpty()) newDevice = "Unknown device";

        String device = newDevice;

        // Listeners are called directly on the thread that delivered the error, not through
        // fanOut.
        for (GroupSessionListener l : listeners) {

            l.onDeviceConflict(device);

        }

    }

    // =================================================================================
    //  LoRa TX loop
    // =================================================================================

    private HandlerThread loraTxThread;

    private Handler loraTxHandler;

    private boolean loraTxRunning = false;

    /**
     * The TX thread is created once and reused across stop and start cycles; only destroy quits
     * it.
     */
    private void startLoraTx() {
        if (loraTxRunning) return;
        if (loraTxThread == null) {
            loraTxThread = new HandlerThread("GroupLoraTx");
            loraTxThread.start();
            loraTxHandler = new Handler(loraTxThread.getLooper());
        }
        loraTxRunning = true;
        loraTxHandler.post(loraTxRunnable);
    }

    private void stopLoraTx() {

        // Only unqueues the runnable. A tick already running sees loraTxRunning false at its
        // checks and does not repost.
        loraTxRunning = false;

        if (loraTxHandler != null) loraTxHandler.removeCallbacks(loraTxRunnable);

    }

    private final Runnable loraTxRunnable = new Runnable() {

        @Override
        public void run() {

            if (!loraTxRunning || destroyed) return;

            try {

                // Each tick sends group data, rechecks the region, and runs the blackout,
                // service-alive and diag checks. lastMembers is read once per tick from this
                // background thread.
                pushLoraTx(lastMembers);
                pushLoraRegionCheck(false);
                checkLoraLinkHealth();
                checkLoraServiceAlive();
                maybeDiagTick();

            } catch (Throwable t) {
                // Keep the loop alive after a failed tick.
                Log.w(TAG, "loraTx tick error: " + t.getMessage());
            }

            if (!loraTxRunning || destroyed) return;
            // Tick faster while the radio is connected.
            long delay = loraBridge != null && loraBridge.isLoraConnected() ? 900L : 5000L;
            // The handler is read into a local because destroy sets the field to null from another
            // thread.
            Handler txHandler = loraTxHandler;
            if (txHandler != null) txHandler.postDelayed(this, delay);

        }

    };

    /** Send the group data and our own location over the LoRa bridge. */
    private void pushLoraTx(List<HubGroupMember> members) {

        // Sends nothing without a bridge or a group. The sharing and help flags are passed along
        // with the location.
        if (loraBridge == null || activeGroupId == null) return;

        String selfUserId = getCurrentUserId();
        String selfName = sessionManager != null && sessionManager.getUser() != null
                ? sessionManager.getUser().getName() : null;

        Location location = locationSupplier != null
                ? locationSupplier.getLocation() : null;

        boolean networkAvailable;
        try {
            networkAvailable = CheckInternetStatus.isConnected(context);
        } catch (Throwable ignored) {
            // A connectivity check that throws counts as offline.
            networkAvailable = false;
        }

        boolean sent;
        try {
            sent = loraBridge.sendGroupData(activeGroupId, currentGroupName, members, selfUserId,
                    selfName, location, sharingLocation, needsHelp,
                    networkAvailable);
        } catch (Throwable t) {
            Log.w(TAG, "pushLoraTx error: " + t.getMessage());
            return;
        }
        // loraTxCount counts only sends the bridge reports as done. It feeds the diag tick, the
        // snapshotter and the reports.
        if (sent) loraTxCount++;
    }

    // ── LoRa radio-link health watchdog ──────────────────────────────────────────

    /** No RX for this long while sharing peers are nearby = one blackout episode. */
    private static final long LORA_BLACKOUT_THRESHOLD_MS = 240_000L;

    /**
     * These counters are volatile because they are shared between the LoRa listener, the TX thread
     * and the crash snapshotter.
     */
    private volatile long lastLoraRxAtMs = 0L;
    private volatile long loraRxCount = 0L;
    private volatile long loraTxCount = 0L;
    /**
     * Start of blackout watching. It stays 0 until the first health check of a session sets it,
     * and serves as the reference before any packet arrives.
     */
    private long loraWatchStartedMs = 0L;
    // Reports that are filed at most once per process.
    private final Set<String> loraReportsFiled = new HashSet<>();
    private final CrashReporter.StateSnapshotter loraStateSnapshotter;

    /**
     * Set when a blackout is reported and cleared by the next merged LoRa packet.
     */
    private volatile boolean blackoutActive = false;
    /**
     * Blackout reports are capped at three, spaced at least 15 minutes apart.
     */
    private int blackoutReportCount = 0;
    private long lastBlackoutReportMs = 0L;
    private volatile long blackoutStartedMs = 0L;
    private int wedgeReportCount = 0;
    private long lastWedgeReportMs = 0L;
    private volatile boolean serviceDeadActive = false;
    private int serviceDeadReportCount = 0;
    private long lastServiceDeadReportMs = 0L;
    /**
     * Time of the last configuration re-push, used to enforce CHANNEL_REPUSH_INTERVAL_MS.
     */
    private long lastChannelRepushMs = 0L;

    // =================================================================================
    //  Group diagnostic log
    // =================================================================================

    private GroupDiagLog diag;

    // Last observed states; null / -999 / -1 mean "not observed yet".
    private Boolean diagOnline = null;
    private Boolean diagHttpOk = null;
    private Boolean diagGpsFix = null;
    private Boolean diagRadioConnected = null;
    private int diagRadioChannel = -999;
    private long diagRadioWedges = -1L;
    private long lastDiagTickMs = 0L;
    private long diagLastTx = 0L;
    private long diagLastRx = 0L;

    /**
     * Counted over the life of this instance and not reset per session. They feed the session and
     * ride summaries and the stop lines.
     */
    private int anomalyBlackouts = 0;
    private int anomalyDrifts = 0;
    private int anomalyWedges = 0;
    private int anomalyServiceDead = 0;
    private int anomalyOnlineFlips = 0;

    // Per member wire hash: {in range (1/0), source char, needs help (1/0)}.
    private final Map<Integer, int[]> memberDiagState = new HashMap<>();

    // Ride summary accumulators
    private long rideStartMs = 0L;
    private int rideMaxRadioPeers = 0;
    private long rideOfflineSec = 0L;
    private long rideLoraOnlySec = 0L;
    private int rideSilentTicks = 0;
    // Direct LoRa distance buckets: <500 m, <1 km, <2 km, <5 km, farther.
    private final int[] rideDistHist = new int[5];
    private float rideMaxLoraDistM = 0f;
    private int rideArcs = 0;
    private int rideArcsBackL = 0;
    private int rideArcsBackN = 0;
    private int rideServerRelays = 0;
    private int rideDirectSamples = 0;
    private int rideEchoSamples = 0;
    /**
     * A value of -1 marks "no baseline yet", so the first radio reading only sets the baseline.
     */
    private long ridePrevRSent = -1L;
    private long ridePrevRRecv = -1L;
    private long ridePrevRCrc = -1L;
    private long ridePrevRRelay = -1L;
    private long rideRSent = 0L;
    private long rideRRecv = 0L;
    private long rideRCrc = 0L;
    private long rideRRelay = 0L;
    /**
     * Cached after the first lookup in putReportContext.
     */
    private String radioAppVersion = null;

    private void resetRideAccumulators() {
        rideStartMs = System.currentTimeMillis();
        rideMaxRadioPeers = 0;
        rideOfflineSec = 0L;
        rideLoraOnlySec = 0L;
        rideSilentTicks = 0;
        Arrays.fill(rideDistHist, 0);
        rideMaxLoraDistM = 0f;
        rideArcs = 0;
        rideArcsBackL = 0;
        rideArcsBackN = 0;
        rideServerRelays = 0;
        rideDirectSamples = 0;
        rideEchoSamples = 0;
        ridePrevRSent = -1L;
        ridePrevRRecv = -1L;
        ridePrevRCrc = -1L;
        ridePrevRRelay = -1L;
        rideRSent = 0L;
        rideRRecv = 0L;
        rideRCrc = 0L;
        rideRRelay = 0L;
    }

    /** Add the radio counter deltas since the last call to the ride totals. */
    private void rideAccumRadio() {
        // Runs on each radio status update. rideStartMs 0 means no ride window is open, either
        // before startPolling or after a summary was filed.
        LoraGroupBridge bridge = loraBridge;
        if (bridge == null || rideStartMs == 0L) return;
        long sent = bridge.getRadioPacketsSent();
        long recv = bridge.getRadioPacketsReceived();
        long crc = bridge.getRadioCrcFails();
        long relay = bridge.getRadioRelaysSent();
        rideRSent = rideAccum(rideRSent, ridePrevRSent, sent);
        rideRRecv = rideAccum(rideRRecv, ridePrevRRecv, recv);
        rideRCrc = rideAccum(rideRCrc, ridePrevRCrc, crc);
        rideRRelay = rideAccum(rideRRelay, ridePrevRRelay, relay);
        // A negative reading means unknown: it neither adds to the total nor replaces the
        // baseline.
        if (sent >= 0L) ridePrevRSent = sent;
        if (recv >= 0L) ridePrevRRecv = recv;
        if (crc >= 0L) ridePrevRCrc = crc;
        if (relay >= 0L) ridePrevRRelay = relay;
    }

    /** Adds the counter delta; a counter that went down (radio restart) contributes its new value. */
    private long rideAccum(long total, long previous, long current) {
        // Example: previous 100 and current 130 add 30. Previous 130 and current 20, after a radio
        // restart, add 20. A previous of -1 adds nothing.
        return current >= 0L && previous >= 0L
                ? total + (current >= previous ? current - previous : current) : total;
    }

    /** File a ride summary report for sessions of at least 10 minutes that saw radio peers. */
    private void maybeFileRideSummary(String trigger) {
        // Needs an open ride window and an active group.
        if (rideStartMs == 0L || activeGroupId == null) return;
        long durS = (System.currentTimeMillis() - rideStartMs) / 1000L;
        // Rides shorter than 600 s, or with no radio peer seen, are not reported.
        if (durS < 600L || rideMaxRadioPeers <= 0) return;
        try {
            JSONObject ride = new JSONObject();
            ride.put("dur_s", durS);
            ride.put("trigger", trigger);
            ride.put("peers_max", rideMaxRadioPeers);
            ride.put("r_sent", rideRSent);
            ride.put("r_recv", rideRRecv);
            ride.put("r_crc", rideRCrc);
            ride.put("r_relay", rideRRelay);
            ride.put("app_tx", loraTxCount);
            ride.put("app_rx", loraRxCount);
            ride.put("off_s", rideOfflineSec);
            ride.put("lora_only_s", rideLoraOnlySec);
            ride.put("silent_ticks", rideSilentTicks);
            ride.put("d_max_m", (int) rideMaxLoraDistM);
            ride.put("d_hist", new JSONArray(rideDistHist));
            ride.put("arcs", rideArcs);
            ride.put("arcs_back_l", rideArcsBackL);
            ride.put("arcs_back_n", rideArcsBackN);
            ride.put("srv_relays", rideServerRelays);
            ride.put("direct", rideDirectSamples);
            ride.put("echo", rideEchoSamples);
            ride.put("blk", anomalyBlackouts);
            ride.put("drift", anomalyDrifts);
            ride.put("wedge", anomalyWedges);
            ride.put("grp_n", lastMembers != null ? lastMembers.size() : 0);
            JSONObject report = new JSONObject();
            report.put("ride", ride);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_ride_summary", report);
            if (diag != null) diag.log("ride_summary_filed", "durS", durS);
        } catch (Throwable t) {
            Log.w(TAG, "ride summary failed: " + t.getMessage());
        }
        // Closes the ride window even when the report fails, so at most one summary is filed per
        // window.
        rideStartMs = 0L;
    }

    /**
     * The first observation only sets the baseline, and each later change counts as an online
     * flip. Example: null to true is silent, and true to false logs and counts one flip.
     */
    private void noteConnectivity(boolean online) {
        Boolean previous = diagOnline;
        if (previous != null && previous == online) return;
        boolean first = previous == null;
        diagOnline = online;
        if (first) return;
        anomalyOnlineFlips++;
        if (diag != null) diag.log("connectivity", "online", online);
        CrashReporter.breadcrumb("GroupLoRa", "connectivity " + (online ? "ONLINE" : "OFFLINE"));
    }

    /**
     * A first result is logged only if it failed. After that, only changes between ok and failed
     * are logged, not every failed poll.
     */
    private void noteHttpPoll(boolean ok, String error, int memberCount) {
        Boolean previous = diagHttpOk;
        if (previous != null && previous == ok) return;
        boolean first = previous == null;
        diagHttpOk = ok;
        if (!first || !ok) {
            if (diag != null) diag.log("http_poll", "ok", ok, "members", memberCount,
                    "err", error == null ? "" : error);
        }
    }

    /**
     * Like noteHttpPoll: the first state is logged only if there is no fix, and later only changes
     * are logged.
     */
    private void noteGpsFix(boolean fix) {
        Boolean previous = diagGpsFix;
        if (previous != null && previous == fix) return;
        boolean first = previous == null;
        diagGpsFix = fix;
        if (!first || !fix) {
            if (diag != null) diag.log("gps_fix", "fix", fix);
            CrashReporter.breadcrumb("GroupLoRa", "gps fix " + (fix ? "OK" : "LOST"));
        }
    }

    /**
     * Called for each bridge status update, before channel reconciliation.
     */
    private void noteRadioStatus(boolean connected, int channel) {
        // Any status update proves the LoRa service is alive.
        serviceDeadActive = false;
        rideAccumRadio();

        Boolean previous = diagRadioConnected;
        if (previous == null || previous != connected) {
            boolean first = previous == null;
            diagRadioConnected = connected;
            if (!first || !connected) {
                if (diag != null) diag.log("radio_conn", "connected", connected);
                CrashReporter.breadcrumb("GroupLoRa", "radio " + (connected ? "UP" : "DOWN"));
            }
        }

        // -999 marks "no channel seen yet", so the first valid channel is stored without logging.
        // Negative channels are ignored.
        if (channel >= 0 && channel != diagRadioChannel) {
            boolean first = diagRadioChannel == -999;
            diagRadioChannel = channel;
            if (!first && diag != null) diag.log("radio_channel", "ch", channel);
        }

        long wedges = loraBridge != null ? loraBridge.getRadioWedgeRecoveries() : -1L;
        if (wedges < 0L) return;
        long previousWedges = diagRadioWedges;
        // Example: previous 2 and now 5 add three wedges. A previous of -1 only sets the baseline.
        if (previousWedges >= 0L && wedges > previousWedges) {
            anomalyWedges += (int) (wedges - previousWedges);
            if (diag != null) diag.log("radio_wedge", "total", wedges);
            CrashReporter.breadcrumb("GroupLoRa", "radio wedge recovery #" + wedges);
            long now = System.currentTimeMillis();
            // At most 3 reports, 30 minutes apart.
            if (wedgeReportCount < 3 && now - lastWedgeReportMs > 1_800_000L) {
                wedgeReportCount++;
                lastWedgeReportMs = now;
                try {
                    JSONObject report = new JSONObject();
                    report.put("wedge_count", wedges);
                    report.put("group_id", activeGroupId);
                    putReportContext(report);
                    CrashReporter.writeGroupLoraReport("lora_wedge_recovered", report);
                } catch (Throwable t) {
                    Log.w(TAG, "wedge report failed: " + t.getMessage());
                }
            }
        }
        diagRadioWedges = wedges;
    }

    /** Every DIAG_TICK_INTERVAL_MS: write a "tick" line with counters and per-member state. */
    private void maybeDiagTick() {
        // The LoRa loop calls this every 0.9 s or 5 s; only one call per 30 s gets past this
        // check.
        long now = System.currentTimeMillis();
        if (now - lastDiagTickMs < DIAG_TICK_INTERVAL_MS) return;
        lastDiagTickMs = now;
        if (diag == null) return;

        LoraGroupBridge bridge = loraBridge;
        Location location = locationSupplier != null ? locationSupplier.getLocation() : null;
        long fixAgeS;
        Object clockSkewS;
        if (location != null) {
            fixAgeS = LoraGroupBridge.fixAgeMs(location, now) / 1000L;
            long skewMs = LoraGroupBridge.wallClockSkewMs(location, now);
            // Long.MIN_VALUE from wallClockSkewMs means no skew could be computed, and it is
            // logged as "?".
            if (skewMs != Long.MIN_VALUE) {
                clockSkewS = skewMs / 1000L;
            } else {
                clockSkewS = "?";
            }
        } else {
            clockSkewS = "?";
            fixAgeS = -1L;
        }

        StringBuilder sb = new StringBuilder();
        List<HubGroupMember> members = lastMembers;
        String me = getCurrentUserId();
        int radioPeers = 0;
        if (members != null) {
            for (HubGroupMember m : members) {
                if (m == null || m.getUserId() == null || m.getUserId().equals(me)) continue;
                long positionAgeMs = m.positionAgeMs(now);
                boolean viaLora = m.getLastUpdateSource() == HubGroupMember.UpdateSource.LORA;
                char src = viaLora ? 'L' : 'N';
                // Each entry looks like "1a2b:12L": the low 16 bits of the wire hash in hex, the
                // position age in seconds ("?" if unknown), then L for LoRa or N otherwise.
                sb.append(Integer.toHexString(LoraDataMerger.wireHashFor(m) & 0xFFFF)).append(':')
                        .append(positionAgeMs < 0L ? "?" : String.valueOf(positionAgeMs / 1000L))
                        .append(src).append(' ');
                // A radio peer is a LoRa-sourced member whose position is under 15 s old. Direct
                // ones feed the distance histogram, and the others count as echoes.
                if (viaLora && positionAgeMs >= 0L && positionAgeMs < 15000L) {
                    radioPeers++;
                    if (m.isLoraPositionDirect()) {
                        rideDirectSamples++;
                        if (location != null && m.getLatitude() != null && m.getLongitude() != null) {
                            float[] dist = new float[1];
                            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                    m.getLatitude(), m.getLongitude(), dist);
                            float d = dist[0];
                            if (d > rideMaxLoraDistM) rideMaxLoraDistM = d;
                            int bucket;
                            // Example: 1500 m falls in bucket 2 (1 to 2 km), and exactly 500 m
                            // goes into bucket 1.
                            if (d < 500f) {
                                bucket = 0;
                            } else if (d < 1000f) {
                                bucket = 1;
                            } else if (d < 2000f) {
                                bucket = 2;
                            } else if (d < 5000f) {
                                bucket = 3;
                            } else {
                                bucket = 4;
                            }
                            rideDistHist[bucket]++;
                        }
                    } else {
                        rideEchoSamples++;
                    }
                }
            }
        }

        if (rideStartMs > 0L) {
            if (radioPeers > rideMaxRadioPeers) rideMaxRadioPeers = radioPeers;
            Boolean online = diagOnline;
            if (online == null || !online) {
                // Each tick adds a fixed 30 s, the tick interval, while offline or unknown. With
                // radio peers present it also counts as LoRa-only time.
                rideOfflineSec += 30L;
                if (radioPeers > 0) rideLoraOnlySec += 30L;
            }
            // A silent tick: no packet arrived since the previous tick, although radio peers were
            // seen earlier in this ride.
            if (loraRxCount == diagLastRx && rideMaxRadioPeers > 0) rideSilentTicks++;
        }

        Boolean online = diagOnline;
        diag.log("tick",
                "txD", loraTxCount - diagLastTx,
                "rxD", loraRxCount - diagLastRx,
                "tx", loraTxCount,
                "rx", loraRxCount,
                "rConn", bridge != null && bridge.isLoraConnected(),
                "rCh", bridge != null ? bridge.getLoraChannel() : -1,
                "rSent", bridge != null ? bridge.getRadioPacketsSent() : -1L,
                "rRecv", bridge != null ? bridge.getRadioPacketsReceived() : -1L,
                "rCrc", bridge != null ? bridge.getRadioCrcFails() : -1L,
                "rWedge", bridge != null ? bridge.getRadioWedgeRecoveries() : -1L,
                "statusAgeS", bridge != null && bridge.getLastStatusUpdateMs() > 0L
                        ? (now - bridge.getLastStatusUpdateMs()) / 1000L : -1L,
                "online", online != null && online,
                "fixAgeS", fixAgeS,
                "clkSkewS", clockSkewS,
                "members", sb.toString().trim());
        // The baselines for the next tick's deltas are stored after logging.
        diagLastTx = loraTxCount;
        diagLastRx = loraRxCount;
    }

    /** Log per-member transitions: first seen, stale, back in range, source and help changes. */
    private void trackMemberTransitions(List<HubGroupMember> members) {
        // Needs the diag log; this user's own entry is skipped.
        if (diag == null || members == null) return;
        long now = System.currentTimeMillis();
        String me = getCurrentUserId();
        for (HubGroupMember m : members) {
            if (m == null || m.getUserId() == null || m.getUserId().equals(me)) continue;
            int hash = LoraDataMerger.wireHashFor(m);
            long positionAgeMs = m.positionAgeMs(now);
            int src = m.getLastUpdateSource() == HubGroupMember.UpdateSource.LORA ? 'L' : 'N';
            int help = m.isNeedsHelp() ? 1 : 0;
            // State is keyed by wire hash, so two users sharing a hash also share one entry.
            int[] state = memberDiagState.get(hash);
            String who = Integer.toHexString(0xFFFF & hash);

            if (state == null) {
                // A member seen for the first time starts as in range, whatever the age of its
                // position.
                memberDiagState.put(hash, new int[]{1, src, help});
                diag.log("member_seen", "who", who,
                        "name", m.getName() != null ? m.getName() : "?",
                        "src", String.valueOf((char) src),
                        "ageS", positionAgeMs < 0L ? -1L : positionAgeMs / 1000L);
                continue;
            }

            // Example: an age of 100 s marks the member stale, and a later age of 15 s marks it
            // back and counts one arc.
            if (state[0] == 1 && positionAgeMs > MEMBER_STALE_MS) {
                state[0] = 0;
                diag.log("member_stale", "who", who, "ageS", positionAgeMs / 1000L,
                        "src", String.valueOf((char) src));
            } else if (state[0] == 0 && positionAgeMs >= 0L && positionAgeMs < MEMBER_FRESH_MS) {
                // A negative (unknown) age triggers neither change, because of the checks on both
                // sides.
                state[0] = 1;
                diag.log("member_back", "who", who, "ageS", positionAgeMs / 1000L,
                        "src", String.valueOf((char) src));
                CrashReporter.breadcrumb("GroupLoRa", "member " + who + " back in range via " + (char) src);
                rideArcs++;
                if (src == 'L') {
                    rideArcsBackL++;
                } else {
                    rideArcsBackN++;
                }
            }

            if (state[1] != src) {
                state[1] = src;
                diag.log("member_source", "who", who, "src", String.valueOf((char) src));
            }

            if (state[2] != help) {
                state[2] = help;
                diag.log("member_help", "who", who, "help", help == 1);
            }
        }
    }

    /** Add radio counters, app counters, radio app version and the diag tail to a report. */
    private void putReportContext(JSONObject report) {
        // Only adds fields; the caller writes the report.
        try {
            LoraGroupBridge bridge = loraBridge;
            if (bridge != null) {
                report.put("radio_sent", bridge.getRadioPacketsSent());
                report.put("radio_recv", bridge.getRadioPacketsReceived());
                report.put("radio_wedges", bridge.getRadioWedgeRecoveries());
                report.put("radio_crc", bridge.getRadioCrcFails());
                report.put("status_age_ms", bridge.getLastStatusUpdateMs() > 0L
                        ? System.currentTimeMillis() - bridge.getLastStatusUpdateMs() : -1L);
                report.put("revive_attempts", bridge.getReviveAttempts());
            }
            report.put("app_tx", loraTxCount);
            report.put("app_rx", loraRxCount);
            // Looked up once and cached; "absent" when the package lookup throws.
            if (radioAppVersion == null) {
                try {
                    radioAppVersion = context.getPackageManager()
                            .getPackageInfo("com.renvaren.dmdLora", 0).versionName;
                } catch (Throwable t) {
                    radioAppVersion = "absent";
                }
            }
            report.put("radio_app_version", radioAppVersion);
            // Errors are swallowed, so a report is still written with whatever context was added
            // before the failure.
            if (diag != null) report.put("group_diag_tail", diag.tailAsString(60));
        } catch (Throwable ignored) {}
    }

    /**
     * Report an RX blackout: the radio is connected but nothing was received for
     * LORA_BLACKOUT_THRESHOLD_MS while sharing peers heard over LoRa are within 2 km.
     */
    private void checkLoraLinkHealth() {
        // Skipped without a connected radio, a group, or when the radio is in open mode.
        if (destroyed) return;
        LoraGroupBridge bridge = loraBridge;
        if (bridge == null || activeGroupId == null || !bridge.isLoraConnected()
                || loraBridge.isLoraOpenMode()) return;

        long now = System.currentTimeMillis();
        // Example: the watch starts at t with no packets; by t+250 s the silence of 250 s passes
        // the 240 s threshold.
        if (loraWatchStartedMs == 0L) loraWatchStartedMs = now;
        long lastRx = lastLoraRxAtMs > 0L ? lastLoraRxAtMs : loraWatchStartedMs;
        long silentMs = now - lastRx;
        if (silentMs < LORA_BLACKOUT_THRESHOLD_MS) return;

        Location location = locationSupplier != null ? locationSupplier.getLocation() : null;
        List<HubGroupMember> members = lastMembers;
        String me = getCurrentUserId();
        int sharingPeers = 0;
        if (members != null && location != null) {
            for (HubGroupMember m : members) {
                if (m == null || m.getUserId() == null || m.getUserId().equals(me)
                        || !m.isSharingLocation()) continue;
                long packetTs = m.getLoraPacketTimestamp();
                // A peer counts only with a LoRa packet in the last 15 minutes, a position under
                // 10 minutes old and a distance of at most 2 km.
                if (packetTs <= 0L || now - packetTs > 900_000L) continue;
                long positionAgeMs = m.positionAgeMs(now);
                if (positionAgeMs < 0L || positionAgeMs > 600_000L
                        || m.getLatitude() == null || m.getLongitude() == null) continue;
                float[] dist = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        m.getLatitude(), m.getLongitude(), dist);
                if (dist[0] > 2000f) continue;
                sharingPeers++;
            }
        }
        if (sharingPeers == 0) return;

        long reportNow = System.currentTimeMillis();
        // One report per blackout: a packet has to clear blackoutActive before another can be
        // filed.
        if (blackoutActive) return;
        // At most 3 reports, 15 minutes apart.
        if (blackoutReportCount >= 3 || reportNow - lastBlackoutReportMs < 900_000L) return;

        blackoutActive = true;
        blackoutReportCount++;
        lastBlackoutReportMs = reportNow;
        // Stores the last reception time, so the recovery log measures the whole silence.
        blackoutStartedMs = lastRx;
        anomalyBlackouts++;
        if (diag != null) diag.log("blackout", "silentS", silentMs / 1000L,
                "sharingPeers", sharingPeers, "n", blackoutReportCount);
        CrashReporter.breadcrumb("GroupLoRa",
                "RX blackout " + silentMs / 1000L + "s with " + sharingPeers + " sharing peer(s)");
        try {
            JSONObject report = new JSONObject();
            report.put("lora_silent_ms", silentMs);
            report.put("lora_tx_count", loraTxCount);
            report.put("lora_rx_count", loraRxCount);
            report.put("lora_channel", loraBridge.getLoraChannel());
            report.put("lora_power", loraBridge.getLoraPower());
            report.put("lora_lbt", loraBridge.isLoraLbt());
            report.put("lora_firmware", loraBridge.getLoraFirmware());
            report.put("lora_region", loraBridge.getLoraRegionDesc());
            LoraRegionHelper.RegionSettings settings = loraRegionHelper.expectedSettings();
            report.put("lora_expected_channel", settings != null ? settings.channel : -1);
            report.put("group_id", activeGroupId);
            report.put("group_members", members != null ? members.size() : 0);
            report.put("group_sharing_peers", sharingPeers);
            report.put("sharing_location", sharingLocation);
            report.put("blackout_number", blackoutReportCount);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_rx_blackout", report);
        } catch (Throwable t) {
            Log.w(TAG, "lora blackout report failed: " + t.getMessage());
        }
    }

    /** File one session summary per process when any anomaly was seen. */
    private void maybeFileSessionSummary(String trigger) {
        // Online flips alone do not count as an anomaly here.
        if (activeGroupId == null) return;
        if (anomalyBlackouts <= 0 && anomalyDrifts <= 0 && anomalyWedges <= 0 && anomalyServiceDead <= 0) return;
        // loraReportsFiled belongs to this instance, so a new manager can file again.
        if (!loraReportsFiled.add("lora_session_summary")) return;
        try {
            JSONObject report = new JSONObject();
            report.put("trigger", trigger);
            report.put("group_id", activeGroupId);
            report.put("blackouts", anomalyBlackouts);
            report.put("drifts", anomalyDrifts);
            report.put("wedges", anomalyWedges);
            report.put("service_dead", anomalyServiceDead);
            report.put("online_flips", anomalyOnlineFlips);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_session_summary", report);
        } catch (Throwable t) {
            Log.w(TAG, "session summary report failed: " + t.getMessage());
        }
    }

    /** Report the LoRa service as dead when sends stay unanswered for 3 minutes (60+ sends). */
    private void checkLoraServiceAlive() {
        // Skipped when the user disabled the radio or it is in open mode.
        if (destroyed) return;
        LoraGroupBridge bridge = loraBridge;
        if (bridge == null || activeGroupId == null || bridge.isLoraDisabledByUser()
                || loraBridge.isLoraOpenMode()) return;
        long unansweredSinceMs = loraBridge.getUnansweredSinceMs();
        // A value of 0 means no send is waiting for an answer.
        if (unansweredSinceMs == 0L) return;
        long silentMs = System.currentTimeMillis() - unansweredSinceMs;
        // Example: unanswered for 200 s with 75 sends qualifies, while 200 s with 40 sends does
        // not.
        if (silentMs < 180_000L || loraBridge.getUnansweredSends() < 60 || serviceDeadActive) return;
        long now = System.currentTimeMillis();
        // At most 2 reports, 30 minutes apart.
        if (serviceDeadReportCount >= 2 || now - lastServiceDeadReportMs < 1_800_000L) return;

        // serviceDeadActive blocks repeats until noteRadioStatus sees a status update.
        serviceDeadActive = true;
        serviceDeadReportCount++;
        lastServiceDeadReportMs = now;
        anomalyServiceDead++;
        if (diag != null) diag.log("service_dead", "statusSilentS", silentMs / 1000L,
                "revives", loraBridge.getReviveAttempts());
        CrashReporter.breadcrumb("GroupLoRa", "DMD-LoRa service silent " + silentMs / 1000L
                + "s, revives=" + loraBridge.getReviveAttempts());
        try {
            JSONObject report = new JSONObject();
            report.put("status_silent_ms", silentMs);
            report.put("group_id", activeGroupId);
            putReportContext(report);
            CrashReporter.writeGroupLoraReport("lora_service_dead", report);
        } catch (Throwable t) {
            Log.w(TAG, "lora service-dead report failed: " + t.getMessage());
        }
    }

    /**
     * Re-apply the expected radio configuration when the radio reports a different channel,
     * power or LBT setting, at most once per CHANNEL_REPUSH_INTERVAL_MS.
     */
    private void reconcileLoraChannel(boolean connected, int channel) {
        // Needs a connected radio with a known channel and a group, and expected settings from the
        // region helper.
        if (!connected || channel < 0 || activeGroupId == null) return;
        if (loraBridge == null || loraBridge.isLoraOpenMode()) return;
        LoraRegionHelper.RegionSettings settings = loraRegionHelper.expectedSettings();
        if (settings == null) return;

        int power = loraBridge.getLoraPower();
        boolean lbt = loraBridge.isLoraLbt();
        boolean channelDrift = settings.channel != channel;
        // A negative power means the radio did not report one, so it is not treated as drift.
        boolean powerDrift = power >= 0 && settings.power != power;
        boolean lbtDrift = settings.lbt != lbt;
        if (!channelDrift && !powerDrift && !lbtDrift) return;

        long now = System.currentTimeMillis();
        // Example: a drift seen 30 s after the last re-push waits, and at 45 s or later it is
        // pushed again.
        if (now - lastChannelRepushMs < CHANNEL_REPUSH_INTERVAL_MS) return;
        lastChannelRepushMs = now;

        Log.w(TAG, "LoRa config drift \u2014 radio reports CH" + channel + "/pwr" + power + "/lbt" + lbt
                + " but group " + activeGroupId + " requires CH" + settings.channel + "/pwr" + settings.power
                + "/lbt" + settings.lbt + " (" + settings.description + "); re-applying");
        CrashReporter.breadcrumb("GroupLoRa", "config drift CH" + channel + "\u2192CH" + settings.channel
                + " lbt" + lbt + "\u2192" + settings.lbt);
        anomalyDrifts++;
        if (diag != null) diag.log("config_drift", "haveCh", channel, "wantCh", settings.channel,
                "haveLbt", lbt, "wantLbt", settings.lbt);

        // The channel-drift report is filed once per instance, while drift is still counted and
        // re-pushed each time.
        if (channelDrift && loraReportsFiled.add("lora_channel_drift")) {
            try {
                JSONObject report = new JSONObject();
                report.put("lora_reported_channel", channel);
                report.put("lora_expected_channel", settings.channel);
                report.put("lora_region", settings.description);
                report.put("lora_firmware", loraBridge.getLoraFirmware());
                report.put("lora_rx_count", loraRxCount);
                report.put("lora_tx_count", loraTxCount);
                report.put("group_id", activeGroupId);
                putReportContext(report);
                CrashReporter.writeGroupLoraReport("lora_channel_drift", report);
            } catch (Throwable t) {
                Log.w(TAG, "lora drift report failed: " + t.getMessage());
            }
        }

        loraBridge.sendFrequencyConfig(settings.channel, settings.power, settings.lbt, settings.description);
    }

    /** Check the region for the current location and push new radio settings when they change. */
    private void pushLoraRegionCheck(boolean force) {
        if (loraBridge == null || activeGroupId == null) return;
        Location location = locationSupplier != null ? locationSupplier.getLocation() : null;
        // The GPS-fix state is recorded before the null return, so losing the fix is logged.
        noteGpsFix(location != null);
        if (location == null) return;
        LoraRegionHelper.RegionSettings settings = force
                ? loraRegionHelper.forceCheck(location, activeGroupId)
                : loraRegionHelper.checkAndUpdate(location, activeGroupId);
        // Settings are sent and the region stored only when the helper returns them. The stored
        // region seeds the helper on the next construction.
        if (settings != null) {
            loraBridge.sendFrequencyConfig(settings.channel, settings.power, settings.lbt, settings.description);
            prefs.edit().putString(KEY_LORA_REGION, settings.region).apply();
        }
    }

    public LoraGroupBridge getLoraBridge() {
        return loraBridge;
    }

    private void saveState() {

        android.content.SharedPreferences.Editor e = prefs.edit();

        if (activeGroupId != null) {

            e.putString(KEY_ACTIVE_GROUP_ID, activeGroupId);

            if (currentGroupName != null) {

                e.putString(KEY_ACTIVE_GROUP_NAME, currentGroupName);

            } else {

                e.remove(KEY_ACTIVE_GROUP_NAME);

            }

            // needsHelp is not written here; setNeedsHelp and the poll's server echo store it
            // themselves.
            e.putBoolean(KEY_SHARING_LOCATION, sharingLocation);

        } else {

            // No active group → wipe everything.

            e.remove(KEY_ACTIVE_GROUP_ID);
            e.remove(KEY_ACTIVE_GROUP_NAME);
            e.remove(KEY_SHARING_LOCATION);
            e.remove(KEY_NEEDS_HELP);
            e.remove(KEY_CACHED_MEMBERS);

        }

        // apply writes in the background, so callers on the main thread do not wait for disk.
        e.apply();

    }

    /**
     * Persist the most recent member snapshot so the next start can show members before the
     * first server poll. {@link #loadCachedMembers()} is the matching reader.
     */
    private void saveCachedMembers(List<HubGroupMember> members) {

        // Snapshot on the calling thread, serialize and write on the cache-write thread.
        final List<HubGroupMember> snapshot = members == null
                ? null
                : new java.util.ArrayList<>(members);

        try {

            // Only the list is copied. The member objects are shared with lastMembers and are read
            // later on the write thread.
            cacheWriteExecutor.execute(() -> writeCachedMembers(snapshot));

        } catch (RejectedExecutionException ignored) {}

    }

    private void writeCachedMembers(List<HubGroupMember> members) {

        // Null clears the cache, as happens on a group switch.
        if (members == null) {

            // commit blocks, but this runs on cacheWriteExecutor, so the main thread does not
            // wait.
            prefs.edit().remove(KEY_CACHED_MEMBERS).commit();
            return;

        }

        try {

            org.json.JSONArray arr = new org.json.JSONArray();
            List<org.json.JSONObject> serialized = new ArrayList<>();
            List<HubGroupMember> snapshot = new ArrayList<>();
            for (HubGroupMember m : members) {

                // Synthetic (LoRa-only) members are not persisted.
                if (m == null || LoraDataMerger.isSyntheticMember(m)) continue;

                org.json.JSONObject o = new org.json.JSONObject();
                o.put("id", m.getId() != null ? m.getId() : "");
                if (m.getMembershipId() != null) o.put("membership_id", m.getMembershipId());
                o.put("user_id", m.getUserId() != null ? m.getUserId() : "");
                o.put("name", m.getName() != null ? m.getName() : "");
                if (m.getAvatar() != null) o.put("avatar", m.getAvatar());
                o.put("role", m.getRole() != null ? m.getRole() : "member");
                o.put("joined_at", m.getJoinedAt() != null ? m.getJoinedAt() : "");
                o.put("is_active", m.isActive());
                o.put("is_sharing_location", m.isSharingLocation());
                o.put("needs_help", m.isNeedsHelp());
                if (m.getLatitude() != null) o.put("latitude", m.getLatitude());
                if (m.getLongitude() != null) o.put("longitude", m.getLongitude());
                if (m.getSpeed() != null) o.put("speed", m.getSpeed());
                if (m.getBorderColor() != null) o.put("border_color", m.getBorderColor());

                serialized.add(o);
                snapshot.add(m);
                arr.put(o);
            }

            // The signature covers everything written so far, before the time fields are added.
            String signature = arr.toString();
            // Example: a poll that only changes timestamps within 60 s of the last write writes
            // nothing. After 60 s, or once the key has been removed, it is written again.
            long now = System.currentTimeMillis();
            // Skip rewriting an identical cache within CACHED_MEMBERS_REFRESH_MS.
            if (signature.equals(lastCachedMembersSignature)
                    && (now - lastCachedMembersWriteMs) < CACHED_MEMBERS_REFRESH_MS
                    && prefs.contains(KEY_CACHED_MEMBERS)) {
                return;
            }

            // Time fields are added after the signature so they don't count as changes.
            for (int i = 0; i < serialized.size(); i++) {

                org.json.JSONObject o = serialized.get(i);
                HubGroupMember m = snapshot.get(i);
                if (m.getLastPingText() != null) o.put("last_ping_text", m.getLastPingText());
                if (m.getLastUpdateMillis() > 0) o.put("last_update_millis", m.getLastUpdateMillis());
                if (m.getPositionEpochMs() > 0) o.put("position_epoch_ms", m.getPositionEpochMs());

            }

            // The signature and time are stored only after a successful write, so a failed write
            // is retried on the next call.
            prefs.edit().putString(KEY_CACHED_MEMBERS, arr.toString()).commit();
            lastCachedMembersSignature = signature;
            lastCachedMembersWriteMs = now;

        } catch (Exception e) {

            Log.w(TAG, "saveCachedMembers failed: " + e.getMessage());

        }

    }

    /**
     * Read back the cache written by {@link #saveCachedMembers(List)}. Returns
     * {@code null} on any parse error, and drops the corrupt cache.
     */
    private List<HubGroupMember> loadCachedMembers() {

        // Called once from the constructor; a missing or empty value means no cache.
        String json = prefs.getString(KEY_CACHED_MEMBERS, null);

        if (json == null || json.isEmpty()) return null;

        try {

            return HubGroupMember.fromJsonArray(new org.json.JSONArray(json));

        } catch (Exception e) {

            Log.w(TAG, "loadCachedMembers failed, dropping cache: " + e.getMessage());
            prefs.edit().remove(KEY_CACHED_MEMBERS).apply();
            return null;

        }

    }

    // ── Alert engine ───────────────────────────────────────────────────────────
    // The prior set of members needing help, so only new ones trigger onMemberNeedsHelp,
    // and whether anyone currently needs help.
    private boolean activeGroupHelpActive = false;

    /**
     * User ids of other members who needed help at the last successful poll. clearActiveGroup
     * clears it, so a later group starts with no known alerts.
     */
    private final java.util.Set<String> priorNeedsHelpIds = new java.util.HashSet<>();

}
