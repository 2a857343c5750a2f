/*
 * Keeps one rider's group session: which group is active, the member list polled from the server
 * and merged with positions heard over a LoRa radio, the rider's own position and help flag posted
 * to the server, and the group's drawings, all restored from SharedPreferences at construction.
 * Member polling and location posting each run as self-rescheduling Runnables on the main Handler,
 * while a separate HandlerThread ticks radio transmission, channel updates and health checks, and
 * one low-priority executor writes caches to disk. setActiveGroup and restartSession start these
 * loops, stopSession stops them, and clearGroup and destroy tear the session down. Results reach
 * GroupSessionListener callbacks, mostly through dispatchListeners on the main thread, and radio,
 * connectivity and poll health are tracked into diagnostic events, breadcrumbs and crash-reporter
 * reports.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.lora.LoraBridge;
import com.renvaren.dmdplayground.hub.lora.LoraGroupKeyManager;
import com.renvaren.dmdplayground.hub.lora.LoraRegionResolver;
import com.renvaren.dmdplayground.hub.lora.LoraRiderMerger;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.NetworkMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSession {

    private static final String TAG = "GroupSession";


    /**
     * Callbacks for observers; those sent through dispatchListeners arrive on the main thread,
     * while clearGroup, setActiveGroup and onRadioDeviceChanged call some of them directly on the
     * caller's thread.
     */
    public interface GroupSessionListener {
        void onDeviceChanging(String connectedDeviceName);
        default void onMemberNeedsHelp(GroupMember member) {}
        void onActiveGpxChanged(String gpxId);
        default void onTrackFilesChanged(List<String> list) {}
        void onDrawingsChanged(List<Drawing> list);
        void onMembersChanged(List<GroupMember> list);
        void onNeedsHelpChanged(boolean z);
        default void onAnyPeerNeedsHelp(boolean z) {}
        void onSessionStopped();
        default void onChatMessage(String text, int groupId, String senderName, long expiresAt) {}
        default void onLoraStatus(boolean connected, int channel, String region) {}
    }

    /**
     * Supplies the current location; a null return is treated everywhere as no position, which
     * delays posting and skips channel and distance work.
     */
    public interface LocationProvider {
        Location currentLocation();
    }

    /**
     * One listener call, queued separately for each listener by dispatchListeners.
     */
    public interface ListenerAction {
        void apply(GroupSessionListener listener);
    }

    /**
     * Poll ticks, send ticks, the stall watchdog and listener calls are all posted here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Serialises cache writes to SharedPreferences off the main thread; once destroy shuts it
     * down, new submissions throw RejectedExecutionException, which callers catch and ignore.
     */
    public final ExecutorService writeExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "GroupMemberCacheWrite");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    // Set by destroy(); callbacks that arrive afterwards check it and do nothing.
    public boolean destroyed = false;

    public final Context appContext;
    public final SharedPreferences prefs;
    public final HubApiService groupApi;
    public final HubSessionStore accountSession;
    public final DrawingStore stateStore;

    public String activeGroupId;
    public String activeGroupName;
    public boolean sharingLocation;
    public boolean needsHelp;

    public GroupDiagLog diagnostics;
    public boolean activeGpxVerified = false;
    public String activeGpxFile = null;
    public String trackFilesSignature = null;
    public List<String> trackFiles = new ArrayList<>();
    /**
     * True between startPolling and stopPolling; every poll tick and callback checks it so a
     * stopped loop does not reschedule itself.
     */
    public boolean memberPollRequested = false;
    /**
     * Time of the last drawing fetch or explicit refresh; handleMembers fetches drawings again
     * only when 30 s have passed since it.
     */
    public long lastPollRequestMs = 0;
    public List<Drawing> trackEntries = new ArrayList<>();
    public String trackSignature = "";

    /**
     * Per-group flag returned with the drawing list and saved alongside it; getCachedFlag reads it
     * back.
     */
    public final Map<String, Boolean> enabledFlags = new HashMap<>();
    /**
     * Set when drawings were loaded from disk but not yet pushed to listeners; restartSession
     * delivers them once and clears it.
     */
    public boolean trackDirty = false;

    public LocationProvider locationProvider;

    /**
     * Poll interval while the server answers: 900 ms while members change, raised to 5000 ms on
     * the fourth quiet poll in a row.
     */
    public long baseIntervalMs = 900L;
    /**
     * Count of consecutive successful polls with no detected member change; any change resets it
     * to 0.
     */
    public int backoffStep = 0;

    /**
     * Consecutive failed polls; feeds computeBackoffMs and is reset by the next successful poll.
     */
    public int pollFailuresCount = 0;
    /**
     * Set after a server-replied 403 or 404, which stretches the poll interval to at least 300 s
     * until a poll succeeds.
     */
    public boolean rateLimited = false;

    public final GroupMovementDetector changeDetector = new GroupMovementDetector();
    /**
     * Last relay time per user id, keeping at least 5 s between relays of the same rider; entries
     * older than 60 s are pruned after each pass.
     */
    public final Map<String, Long> lastRelayMs = new HashMap<>();
    /**
     * While the clock is before this time relayLoraMembers sends nothing; a refused relay sets it
     * 300 s ahead, and setActiveGroup and setSharing reset it to 0.
     */
    public long relayCooldownUntil = 0;

    /**
     * Latest merged member list, self included; volatile because loraTxTick reads it on the radio
     * thread while poll and radio callbacks assign it.
     */
    public volatile List<GroupMember> members;
    /**
     * Encoded form and time of the last list dispatched by publishMembers, used to drop identical
     * repeats within 5 s.
     */
    public String lastMembersJson;
    public long lastMembersMs;
    /**
     * Whether any other member needed help at the last poll; listeners hear onAnyPeerNeedsHelp
     * only when this flips.
     */
    public boolean anyPeerNeedsHelp = false;

    /**
     * Holds the user ids of other members who needed help at the last poll, so onMemberNeedsHelp
     * fires only for riders newly in that set.
     */
    public final Set<String> sharingPeerIds = new HashSet<>();
    /**
     * True while the send loop is active; scheduleSendNow sets it, cancelSend clears it, and every
     * send step checks it.
     */
    public boolean sendPending = false;
    /**
     * Keeps sendLocation from starting a second post while one is outstanding; both request
     * callbacks clear it.
     */
    public boolean txInFlight = false;
    /**
     * Set when the server reports a device conflict; posting stays paused until sharing is set
     * again or help is raised.
     */
    public boolean deviceChanging = false;
    /**
     * Last position, help and sharing values the server accepted; sendLocation compares against
     * them to decide whether a post is needed.
     */
    public double lastSentLat = 0;
    public double lastSentLon = 0;

    public boolean lastSentNeedsHelp = false;

    public boolean lastSentSharing = false;

    /**
     * Time of the last accepted post; 0 means none yet, which lets the first post go out
     * regardless of distance.
     */
    public long lastSendMs = 0;
    /**
     * One-shot override that makes the next sendLocation post even when nothing moved or changed.
     */
    public boolean forceSend = false;

    /**
     * When the local help flag was last set, and when the server last confirmed the current value;
     * handleMembers compares these to tell a stale server echo from a real change.
     */
    public long needsHelpChangedMs = 0;
    public long needsHelpConfirmedMs = 0;
    /**
     * Copy-on-write so listeners can be added or removed while a loop iterates over it.
     */
    public final CopyOnWriteArrayList<GroupSessionListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Null when LoraBridge.hasLicense() was false at construction, and after destroy releases it.
     */
    public LoraBridge radio;

    /**
     * Open mode seen at the last radio status, so the user message appears only when it flips.
     */
    public boolean lastOpenMode = false;

    public LoraGroupKeyManager memberSync;
    /**
     * Last value of the radio's state check for the active group: 0 means no warning, 3 selects
     * the severe message, any other non-zero value the normal one.
     */
    public int keyWarningState = 0;

    public final LoraRegionResolver channelPlanner = new LoraRegionResolver();

    /**
     * Encoded member JSON without timestamps and time of the last cache write, letting
     * saveCachedMembers skip repeated writes within a minute.
     */
    public String lastCachedMembersJson;
    public long lastCachedMembersWriteMs;

    /**
     * One member-poll step; the loop continues only because the poll callbacks call
     * scheduleNextPoll, so clearing memberPollRequested ends it.
     */
    public final Runnable pollTick = new Runnable() {
        @Override
        public void run() {
            if (!memberPollRequested || destroyed) {
                return;
            }
            pollMembers();
        }
    };

    /**
     * pollInFlight prevents overlapping requests, pollStartedMs feeds the stall watchdog,
     * pollEpoch is captured per request so callbacks of a superseded request are ignored, and
     * pollRetryPending makes the next poll run at once after a tick arrived mid-request.
     */
    public boolean pollInFlight = false;
    public long pollStartedMs = 0;
    public int pollEpoch = 0;
    public boolean pollRetryPending = false;
    /**
     * Runs every 20 s while polling; if a request has waited more than 75 s it bumps the epoch so
     * the late callback is dropped and posts a fresh poll. Example: a request started at 0 and
     * checked at 80 s has waited longer than 75 s, so a new tick is posted immediately.
     */
    public final Runnable stallWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!memberPollRequested || destroyed) return;
            long now = System.currentTimeMillis();
            if (pollInFlight && pollStartedMs > 0 && (now - pollStartedMs) > 75000L) {
                Log.w(TAG, "Member poll stalled " + (now - pollStartedMs) + "ms with no callback — forcing a fresh tick");
                pollInFlight = false;
                pollEpoch++;
                mainHandler.removeCallbacks(pollTick);
                mainHandler.post(pollTick);
            }
            mainHandler.postDelayed(this, 20_000);
        }
    };
    /**
     * Member count at the last hash-collision check; -1 makes the first check run.
     */
    public int lastMemberCount = -1;
    /**
     * One location-post step; it only calls sendLocation, which keeps the loop going through
     * scheduleSend.
     */
    public final Runnable sendTick = new Runnable() {
        @Override
        public void run() {
            if (!sendPending || destroyed || !sharingLocation) {
                return;
            }
            sendLocation();
        }
    };
    /**
     * loraRunning gates the radio tick loop; loraThread and loraHandler are created once by
     * startLoraTx and kept until destroy.
     */
    public boolean loraRunning = false;
    public HandlerThread loraThread;
    public Handler loraHandler;
    /**
     * Radio receive time and app-level send and receive counts, read by the radio tick, crash
     * snapshots and reports.
     */
    public volatile long lastLoraRxMs = 0L;
    public volatile long rxCount = 0L;
    public volatile long txCount = 0L;
    /**
     * blackoutBaseMs stands in for the last receive time while nothing has been heard since
     * restartSession; the other fields limit blackout reports and record when the current outage
     * began.
     */
    public long blackoutBaseMs = 0L;
    public boolean blackoutActive = false;
    public int blackoutCount = 0;
    public long lastBlackoutMs = 0L;
    public long blackoutSinceMs = 0L;
    /**
     * Set when a dead-service report is filed and cleared by the next radio status in
     * onRadioState, so one silent stretch is reported once.
     */
    public volatile boolean serviceReviveInFlight = false;
    public int serviceReviveCount = 0;
    public long lastReviveMs = 0L;
    /**
     * A service silent for 180 s is reported at most twice per instance, 30 minutes apart; 240 s
     * without radio receive counts as silence, and blackout reports are at least 15 minutes apart.
     */
    private static final long SERVICE_SILENT_MS = 180_000L;
    private static final long SERVICE_REVIVE_COOLDOWN_MS = 1_800_000L;
    private static final int SERVICE_REVIVE_MAX = 2;
    private static final long SILENT_THRESHOLD_MS = 240_000L;
    private static final long BLACKOUT_COOLDOWN_MS = 900_000L;

    /**
     * Last seen state of each signal; null means not yet observed, so the first observation is a
     * baseline rather than a change. radioChannel uses -999 the same way.
     */
    public Boolean online = null;
    public Boolean httpOk = null;
    public Boolean gpsFix = null;
    public Boolean radioUp = null;
    public int radioChannel = -999;
    /**
     * Wedge-recovery count at the last radio status; -1 until the first reading.
     */
    public long lastWedgeCount = -1;

    public long lastStatusTick = 0;

    /**
     * Counts for the whole session, sent in the session summary and logged when the session stops.
     */
    public int blackouts = 0;
    public int drifts = 0;
    public int wedges = 0;
    public int serviceDead = 0;
    public int onlineFlips = 0;

    /**
     * Keyed by rider hash and kept by logMemberDiagnostics; clearGroup empties it so a new group
     * starts with every rider unseen.
     */
    public final Map<Integer, int[]> memberStats = new HashMap<>();

    /**
     * Per-ride statistics reset by resetRideStats; a rideStartMs of 0 means no ride is tracked,
     * and reportTick then leaves these fields alone.
     */
    public long rideStartMs = 0;
    public int peakPeers;
    public long offSeconds;
    public long loraOnlySeconds;
    public int silentTicks;
    public final int[] distanceHistogram = new int[5];
    public float maxDistance;
    public int backInRangeArcs;
    public int arcsBackLora;
    public int arcsBackNonLora;
    public int relaysAccepted;
    public int directPeers;
    public int echoPeers;

    /**
     * Last raw radio counter readings, -1 until read, and the totals accumulated from their deltas
     * during the ride.
     */
    public long lastRadioSent = -1, lastRadioRecv = -1, lastRadioCrc = -1, lastRadioRelay = -1;
    public long radioSentTotal, radioRecvTotal, radioCrcTotal, radioRelayTotal;

    /**
     * A ride summary is filed only after at least 10 minutes with at least one peer seen in range.
     */
    private static final long RIDE_MIN_DURATION_MS = 10 * 60_000L;
    private static final int RIDE_MIN_PEAKS = 1;

    /**
     * Version of the companion radio package, looked up once by addRadioStats; set to "absent"
     * when the lookup throws.
     */
    public String radioAppVersion = null;

    /**
     * tx and rx counts at the last status tick, so each tick logs the change since the previous
     * one.
     */
    public long lastTxSnapshot = 0L;
    public long lastRxSnapshot = 0L;

    /**
     * Report keys already filed by this instance; Set.add returning false suppresses repeats, and
     * nothing in this class clears it.
     */
    public final Set<String> sentSummaryKeys = new HashSet<>();

    /**
     * Wedge reports filed and time of the last, allowing at most three, 30 minutes apart.
     */
    public int wedgeReportCount = 0;
    public long lastWedgeReportMs = 0L;

    /**
     * Time of the last config-drift warning; applyRadioConfig acts at most once every 45 s.
     */
    public long lastDriftWarnMs = 0L;

    /**
     * Adds group, sharing, member and radio state to crash context; with no radio only the
     * expected channel and the counters are written, and silence is -1 before any receive.
     */
    public final CrashReporter.StateSnapshotter stateSnapshotter = ctx -> {
        ctx.put("group_active_id", activeGroupId);
        ctx.put("group_sharing", sharingLocation);
        ctx.put("group_needs_help", needsHelp);
        List<GroupMember> current = members;
        ctx.put("group_members", current != null ? current.size() : 0);
        LoraBridge bridge = radio;
        if (bridge != null) {
            ctx.put("lora_connected", bridge.isConnected());
            ctx.put("lora_open_mode", radio.isOpenMode());
            ctx.put("lora_disabled_by_user", radio.isDisabled());
            ctx.put("lora_channel", radio.getChannel());
            ctx.put("lora_lbt", radio.isLbt());
            ctx.put("lora_region", radio.getRegionDesc());
            ctx.put("lora_security", radio.getLoraSecurity());
            ctx.put("lora_has_group_key", radio.hasGroupKey());
            ctx.put("lora_tx_no_key", radio.getTxNoKey());
            ctx.put("lora_rx_no_key", radio.getRxNoKey());
            ctx.put("lora_rx_legacy_rejected", radio.getRxLegacyRejected());
            ctx.put("lora_key_warning", keyWarningState);
        }
        LoraRegionResolver.RegionConfig ec = channelPlanner.getConfig();
        ctx.put("lora_expected_channel", ec != null ? ec.channel : -1);
        ctx.put("lora_tx_count", txCount);
        ctx.put("lora_rx_count", rxCount);
        ctx.put("lora_silent_ms",
                lastLoraRxMs > 0 ? System.currentTimeMillis() - lastLoraRxMs : -1L);
    };

    /**
     * Restores the active group, sharing and help flags, cached members and drawings from
     * preferences before anything starts; the radio is created and wired only when
     * LoraBridge.hasLicense() is true, otherwise the constructor returns with radio null.
     */
    public GroupSession(@NonNull Context context,
                        @NonNull HubApiService groupApi,
                        @NonNull HubSessionStore accountSession) {
        this.appContext = context.getApplicationContext();
        this.groupApi = groupApi;
        this.accountSession = accountSession;
        this.prefs = appContext.getSharedPreferences("hub_group_state", Context.MODE_PRIVATE);
        this.activeGroupId = prefs.getString("active_group_id", null);
        // A stored name is used only when a group id was stored too.
        this.activeGroupName = activeGroupId != null
                ? prefs.getString("active_group_name", null) : null;
        this.sharingLocation = prefs.getBoolean("sharing_location", false);
        this.needsHelp = prefs.getBoolean("needs_help", false);
        this.members = loadCachedMembers();
        // Drawings live in the same preferences file; put commits synchronously, while remove
        // applies in the background.
        this.stateStore = new DrawingStore(new DrawingStore.Storage() {
            @Override public String get(String key) { return prefs.getString(key, null); }
            @Override public void put(String key, String value) {
                prefs.edit().putString(key, value).commit();
            }
            @Override public void remove(String key) { prefs.edit().remove(key).apply(); }
        });
        loadPersistedState(activeGroupId);
        // Seeds the region resolver with the region name that updateChannel saved earlier.
        channelPlanner.restore(prefs.getString("lora_last_region", null), activeGroupId);
        CrashReporter.addStateSnapshotter(stateSnapshotter);
        diagnostics = new GroupDiagLog(context);
        diagnostics.logEvent("process_start",
                "group", activeGroupId != null ? activeGroupId : "",
                "sharing", sharingLocation,
                "cachedMembers", members != null ? members.size() : 0,
                "region", channelPlanner.getRegion() != null ? channelPlanner.getRegion() : "");
        Log.d(TAG, "Restored: activeGroup=" + activeGroupId
                + " sharing=" + sharingLocation
                + " help=" + needsHelp
                + " cachedMembers=" + (members != null ? members.size() : 0)
                + " loraRegion=" + channelPlanner.getRegion());

        memberSync = new LoraGroupKeyManager(context, groupApi);
        // Hands the ids of owned and accessible groups to the key manager; this does nothing
        // without internet or on an untrusted device.
        fetchLoraMembers();

        if (!LoraBridge.hasLicense()) {
            radio = null;
            Log.i(TAG, "LoRa off: not DMD hardware");
            return;
        }
        radio = new LoraBridge(context);
        radio.setKeyStore(memberSync);
        // Gives the radio suppliers for the member list and the active group id, plus the self id
        // as read at this moment.
        radio.setMembersSupplier(this::getMembers, getSelfId());
        radio.setGroupIdSupplier(this::getActiveGroupId);
        radio.setListener(new LoraBridge.LoraListener() {
            @Override
            public void onChatMessage(String text, int dest, String senderName, long ts) {
                dispatchListeners(l -> l.onChatMessage(text, dest, senderName, ts));
            }

            // Any decoded group data counts as radio activity: it updates receive time and count
            // and ends an active blackout, logging how long it lasted. Example: silence began at
            // 100 s and data arrives at 400 s, so outageS is 300.
            @Override
            public void onGroupData(List<GroupMember> routed) {
                lastLoraRxMs = System.currentTimeMillis();
                rxCount++;
                if (blackoutActive) {
                    blackoutActive = false;
                    long outageSec = blackoutSinceMs > 0
                            ? (lastLoraRxMs - blackoutSinceMs) / 1000 : -1;
                    if (diagnostics != null) {
                        diagnostics.logEvent("blackout_recovered", "outageS", outageSec);
                    }
                    CrashReporter.addBreadcrumb("GroupLoRa",
                            "RX blackout recovered after " + outageSec + "s");
                }
                // The routed list, self included, becomes the member list; only the copy without
                // self is published to listeners.
                members = routed;
                String selfId = getSelfId();
                List<GroupMember> withoutSelf = new ArrayList<>();
                for (GroupMember m : routed) {
                    if (m.getUserId().equals(selfId)) continue;
                    withoutSelf.add(m);
                }
                publishMembers(withoutSelf);
            }

            // Runs on each radio status; onRadioState clears the revive flag and snapshots
            // counters before applyRadioConfig compares the reported channel with the expected
            // one.
            @Override
            public void onStatusUpdate() {
                boolean connected = radio.isConnected();
                int channel = radio.getChannel();
                String region = radio.getRegionDesc();
                boolean open = radio.isOpenMode();
                updateKeyWarning();
                if (open != lastOpenMode) {
                    lastOpenMode = open;
                    if (activeGroupId != null) {
                        DMDApplication.showMessage(context.getString(
                                open ? ResourceIds2.lora_open_mode_on : ResourceIds2.lora_open_mode_off));
                    }
                }
                onRadioState(connected, channel);
                applyRadioConfig(connected, channel);
                dispatchListeners(l -> l.onLoraStatus(connected, channel, region));
            }
        });
    }


    /**
     * Radio loop on the GroupLoraTx thread: each tick transmits, re-resolves the channel and runs
     * the blackout, service and status checks, then reposts itself every 900 ms while the radio is
     * connected and every 5 s otherwise. Any exception is logged so one failing tick does not end
     * the loop.
     */
    public final Runnable loraTxTick = new Runnable() {
        @Override
        public void run() {
            if (!loraRunning || destroyed) return;
            try {
                pushLoraTx(members);
                updateChannel(false);
                checkBlackout();
                checkServiceDead();
                reportTick();
            } catch (Throwable t) {
                Log.w(TAG, "loraTx tick error: " + t.getMessage());
            }
            if (loraRunning && !destroyed) {
                long intervalMs = (radio != null && radio.isConnected())
                        ? 900L
                        : 5000L;
                Handler handler = loraHandler;
                if (handler != null) handler.postDelayed(this, intervalMs);
            }
        }
    };

    /**
     * Five decimals, so moves smaller than 0.00001 degree leave the encoded list unchanged; null
     * becomes "-".
     */
    public static String formatCoordinate(Double value) {
        return value == null ? "-" : String.format(Locale.US, "%.5f", value);
    }

    /**
     * Builds a compact fingerprint of what listeners show: per member
     * "id|lat,lon|HS|border|avatar;" with H and S as help and sharing bits. Null members are
     * skipped, and a null or empty list gives "". Example: a member needing help but not sharing
     * contributes "10" as its bit pair.
     */
    public static String encodeMembers(List<GroupMember> members) {
        if (members == null || members.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(members.size() * 48);
        for (GroupMember m : members) {
            if (m == null) continue;
            sb.append(m.getId())
                    .append('|').append(formatCoordinate(m.getLatitude()))
                    .append(',').append(formatCoordinate(m.getLongitude()))
                    .append('|').append(m.isNeedsHelp() ? '1' : '0')
                    .append(m.isSharingLocation() ? '1' : '0')
                    .append('|').append(m.getBorderColor())
                    .append('|').append(m.getAvatar())
                    .append(';');
        }
        return sb.toString();
    }

    /**
     * Logs at most one status line per 30 s and feeds ride statistics when a ride is tracked, so
     * each call that passes the 30 s gate is counted as 30 s.
     */
    public final void reportTick() {
        long now = System.currentTimeMillis();
        if (now - lastStatusTick < 30_000L) return;
        lastStatusTick = now;
        if (diagnostics == null) return;

        LoraBridge radio = this.radio;
        Location location = locationProvider != null ? locationProvider.currentLocation() : null;
        long age = -1;
        Object skew = "?";
        if (location != null) {
            // Location age in seconds; clock skew stays "?" when gpsOffsetFor returns
            // Long.MIN_VALUE.
            age = LoraBridge.locationAgeMs(location, now) / 1000;
            long offMs = LoraBridge.gpsOffsetFor(location, now);
            if (offMs != Long.MIN_VALUE) skew = offMs / 1000;
        }

        StringBuilder ages = new StringBuilder();
        int withinRange = 0;
        List<GroupMember> ms = members;
        String selfId = getSelfId();
        if (ms != null) {
            for (GroupMember m : ms) {
                if (m == null || m.getUserId() == null
                        || m.getUserId().equals(selfId)) continue;
                // Each other member is listed as hash:ageSeconds plus L for radio or N otherwise,
                // for example "3fa2:12L"; an unknown age prints "?".
                long a = m.getAgeMs(now);
                char mode = m.getMode() == GroupMember.ConnectionType.LORA ? 'L' : 'N';
                ages.append(Integer.toHexString(LoraRiderMerger.riderHash(m) & 0xFFFF))
                        .append(':').append(a < 0 ? "?" : String.valueOf(a / 1000))
                        .append(mode).append(' ');
                // A radio member heard within 15 s counts as in range; starred ones count as
                // direct and feed the distance histogram, others count as echoes. Buckets are
                // under 500 m, under 1 km, under 2 km, under 5 km, then beyond, so 1,200 m lands
                // in bucket 2.
                if (mode == 'L' && a >= 0 && a < 15_000L) {
                    withinRange++;
                    if (m.isStarred()) {
                        directPeers++;
                        if (location != null && m.getLatitude() != null && m.getLongitude() != null) {
                            float[] range = new float[1];
                            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                    m.getLatitude(), m.getLongitude(), range);
                            float d = range[0];
                            if (d > maxDistance) maxDistance = d;
                            int bucket = d < 500 ? 0 : d < 1000 ? 1 : d < 2000 ? 2
                                    : d < 5000 ? 3 : 4;
                            distanceHistogram[bucket]++;
                        }
                    } else {
                        echoPeers++;
                    }
                }
            }
        }

        // offSeconds grows by 30 per tick while offline or not yet known online, and
        // loraOnlySeconds too when radio peers were in range meanwhile; silentTicks counts ticks
        // with no new receive once a peer has been seen.
        if (rideStartMs > 0) {
            if (withinRange > peakPeers) peakPeers = withinRange;
            if (online == null || !online) {
                offSeconds += 30;
                if (withinRange > 0) loraOnlySeconds += 30;
            }
            if (rxCount == lastRxSnapshot && peakPeers > 0) silentTicks++;
        }

        diagnostics.logEvent("tick",
                "txD", txCount - lastTxSnapshot,
                "rxD", rxCount - lastRxSnapshot,
                "tx", txCount,
                "rx", rxCount,
                "rConn", radio != null && radio.isConnected(),
                "rCh", radio != null ? radio.getChannel() : -1,
                "rSent", radio != null ? radio.getPacketsSent() : -1L,
                "rRecv", radio != null ? radio.getPacketsReceived() : -1L,
                "rCrc", radio != null ? radio.getRxCrcFails() : -1L,
                "rWedge", radio != null ? radio.getWedgeRecoveries() : -1L,
                "statusAgeS", radio != null && radio.getLastStatusTime() > 0
                        ? (now - radio.getLastStatusTime()) / 1000 : -1L,
                "online", online != null && online,
                "fixAgeS", age,
                "clkSkewS", skew,
                "members", ages.toString().trim());

        // Snapshots are taken after logging so the next tick's txD and rxD cover only the interval
        // between ticks.
        lastTxSnapshot = txCount;
        lastRxSnapshot = rxCount;
    }

    /**
     * Folds the radio's own counters into ride totals, only while a ride is tracked; negative
     * readings are not kept as the new baseline.
     */
    public final void snapshotRadioCounters() {
        LoraBridge radio = this.radio;
        if (radio == null || rideStartMs == 0) return;
        long s = radio.getPacketsSent(), r = radio.getPacketsReceived(),
                c = radio.getRxCrcFails(), rl = radio.getRelaysSent();
        radioSentTotal = accumulateDelta(radioSentTotal, lastRadioSent, s);
        radioRecvTotal = accumulateDelta(radioRecvTotal, lastRadioRecv, r);
        radioCrcTotal = accumulateDelta(radioCrcTotal, lastRadioCrc, c);
        radioRelayTotal = accumulateDelta(radioRelayTotal, lastRadioRelay, rl);
        if (s >= 0) lastRadioSent = s;
        if (r >= 0) lastRadioRecv = r;
        if (c >= 0) lastRadioCrc = c;
        if (rl >= 0) lastRadioRelay = rl;
    }

    // A counter that went backwards means the radio restarted; its new value is all new traffic.
    public final long accumulateDelta(long total, long last, long now) {
        // Example: last 100 and now 130 add 30; after a restart, now 12 adds 12; a last of -1 adds
        // nothing, so the first reading of a ride only sets the baseline.
        if (now < 0 || last < 0) return total;
        return total + (now >= last ? now - last : now);
    }

    /**
     * Files one ride report; the guards return before the try, so a short or peerless ride keeps
     * rideStartMs and is not reported, while any attempted report clears it in finally.
     */
    public final void reportRideSummary(String trigger) {
        if (rideStartMs == 0 || activeGroupId == null) return;
        long durMs = System.currentTimeMillis() - rideStartMs;
        if (durMs < RIDE_MIN_DURATION_MS || peakPeers < RIDE_MIN_PEAKS) return;
        try {
            JSONObject ride = new JSONObject();
            ride.put("dur_s", durMs / 1000);
            ride.put("trigger", trigger);
            ride.put("peers_max", peakPeers);
            ride.put("r_sent", radioSentTotal);
            ride.put("r_recv", radioRecvTotal);
            ride.put("r_crc", radioCrcTotal);
            ride.put("r_relay", radioRelayTotal);
            ride.put("app_tx", txCount);
            ride.put("app_rx", rxCount);
            ride.put("off_s", offSeconds);
            ride.put("lora_only_s", loraOnlySeconds);
            ride.put("silent_ticks", silentTicks);
            ride.put("d_max_m", (int) maxDistance);
            ride.put("d_hist", new JSONArray(distanceHistogram));
            ride.put("arcs", backInRangeArcs);
            ride.put("arcs_back_l", arcsBackLora);
            ride.put("arcs_back_n", arcsBackNonLora);
            ride.put("srv_relays", relaysAccepted);
            ride.put("direct", directPeers);
            ride.put("echo", echoPeers);
            ride.put("blk", blackouts);
            ride.put("drift", drifts);
            ride.put("wedge", wedges);
            ride.put("grp_n", members != null ? members.size() : 0);
            JSONObject report = new JSONObject();
            report.put("ride", ride);
            addRadioStats(report);
            CrashReporter.writeGroupLoraReport("lora_ride_summary", report);
            if (diagnostics != null) diagnostics.logEvent("ride_summary_filed", "durS", durMs / 1000);
        } catch (Throwable t) {
            Log.w(TAG, "ride summary failed: " + t.getMessage());
        } finally {
            rideStartMs = 0;
        }
    }

    /**
     * Filed only when a blackout, drift, wedge or dead service happened, and only once per
     * instance because of the sentSummaryKeys entry.
     */
    public final void reportSessionSummary(String trigger) {
        if (activeGroupId == null) return;
        if (blackouts <= 0 && drifts <= 0 && wedges <= 0 && serviceDead <= 0) return;
        if (!sentSummaryKeys.add("lora_session_summary")) return;
        try {
            JSONObject report = new JSONObject();
            report.put("trigger", trigger);
            report.put("group_id", activeGroupId);
            report.put("blackouts", blackouts);
            report.put("drifts", drifts);
            report.put("wedges", wedges);
            report.put("service_dead", serviceDead);
            report.put("online_flips", onlineFlips);
            addRadioStats(report);
            CrashReporter.writeGroupLoraReport("lora_session_summary", report);
        } catch (Throwable t) {
            Log.w(TAG, "session summary report failed: " + t.getMessage());
        }
    }

    /**
     * Failures enter through pollFailuresCount here; backoffStep only changes baseIntervalMs.
     */
    public final long computePollInterval() {
        return computeBackoffMs(baseIntervalMs, pollFailuresCount, rateLimited);
    }

    // Exponential backoff on consecutive failures, capped at one minute; a refused poll waits five minutes.
    public static long computeBackoffMs(long baseIntervalMs, int backoffStep, boolean rateLimited) {
        if (rateLimited) return Math.max(baseIntervalMs, 300_000L);
        if (backoffStep <= 0) return baseIntervalMs;
        return Math.max(baseIntervalMs,
                Math.min(60_000L, 5_000L << Math.min(backoffStep - 1, 4)));
    }

    /**
     * The first observation only sets the baseline; later flips are counted and logged.
     */
    public final void onOnlineChanged(boolean nowOnline) {
        if (online == null || online != nowOnline) {
            boolean first = (online == null);
            online = nowOnline;
            if (!first) {
                onlineFlips++;
                if (diagnostics != null) diagnostics.logEvent("connectivity", "online", nowOnline);
                CrashReporter.addBreadcrumb("GroupLoRa",
                        "connectivity " + (nowOnline ? "ONLINE" : "OFFLINE"));
            }
        }
    }

    /**
     * A first observation is logged only when there is no location; later changes are always
     * logged.
     */
    public final void onGpsFixChanged(boolean nowFix) {
        if (gpsFix == null || gpsFix != nowFix) {
            boolean first = (gpsFix == null);
            gpsFix = nowFix;
            if (!first || !nowFix) {
                if (diagnostics != null) diagnostics.logEvent("gps_fix", "fix", nowFix);
                CrashReporter.addBreadcrumb("GroupLoRa",
                        "gps fix " + (nowFix ? "OK" : "LOST"));
            }
        }
    }

    /**
     * Logs only changes in poll health, and the first result only if it failed. The members
     * parameter hides the field of the same name.
     */
    public final void reportHttpPoll(boolean ok, String errorKind, int members) {
        if (httpOk == null || httpOk != ok) {
            boolean first = (httpOk == null);
            httpOk = ok;
            if (!first || !ok) {
                if (diagnostics != null) {
                    diagnostics.logEvent("http_poll", "ok", ok,
                            "members", members, "err", errorKind != null ? errorKind : "");
                }
            }
        }
    }

    /**
     * Called from the radio status callback. A change to a non-zero state shows a message, while a
     * return to 0 is only logged.
     */
    public final void updateKeyWarning() {
        int state = activeGroupId != null ? radio.getRadioState(activeGroupId) : 0;
        if (state == keyWarningState) return;
        keyWarningState = state;
        if (diagnostics != null) diagnostics.logEvent("lora_key_warning", "state", state);
        if (state == 0) return;
        DMDApplication.showMessage(appContext.getString(state == 3
                ? ResourceIds2.lora_key_warning_severe : ResourceIds2.lora_key_warning));
    }

    /**
     * Any status from the radio clears serviceReviveInFlight, so a later silence can be reported
     * again.
     */
    public final void onRadioState(boolean connected, int channel) {
        serviceReviveInFlight = false;
        snapshotRadioCounters();
        if (radioUp == null || radioUp != connected) {
            boolean first = (radioUp == null);
            radioUp = connected;
            if (!first || !connected) {
                if (diagnostics != null) diagnostics.logEvent("radio_conn", "connected", connected);
                CrashReporter.addBreadcrumb("GroupLoRa",
                        "radio " + (connected ? "UP" : "DOWN"));
            }
        }
        // Negative channels are ignored; the first real channel only replaces the -999 marker
        // without logging.
        if (channel >= 0 && channel != radioChannel) {
            boolean first = (radioChannel == -999);
            radioChannel = channel;
            if (!first && diagnostics != null) diagnostics.logEvent("radio_channel", "ch", channel);
        }
        long wedge = radio != null ? radio.getWedgeRecoveries() : -1;
        // Wedge recoveries are added as deltas from the previous reading, so 3 then 5 adds 2; a
        // count that stays or drops adds nothing but still becomes the baseline.
        if (wedge >= 0) {
            if (lastWedgeCount >= 0 && wedge > lastWedgeCount) {
                wedges += (int) (wedge - lastWedgeCount);
                if (diagnostics != null) diagnostics.logEvent("radio_wedge", "total", wedge);
                CrashReporter.addBreadcrumb("GroupLoRa", "radio wedge recovery #" + wedge);
                long nowMs = System.currentTimeMillis();
                if (wedgeReportCount < 3 && nowMs - lastWedgeReportMs > 30 * 60_000L) {
                    wedgeReportCount++;
                    lastWedgeReportMs = nowMs;
                    try {
                        JSONObject wr = new JSONObject();
                        wr.put("wedge_count", wedge);
                        wr.put("group_id", activeGroupId);
                        addRadioStats(wr);
                        CrashReporter.writeGroupLoraReport("lora_wedge_recovered", wr);
                    } catch (Throwable t) {
                        Log.w(TAG, "wedge report failed: " + t.getMessage());
                    }
                }
            }
            lastWedgeCount = wedge;
        }
    }

    /**
     * Returns 0.0 for null, empty or unparsable text, so such a speed relays as standing still.
     */
    public final double parseDoubleOrZero(String text) {
        if (text == null || text.isEmpty()) return 0.0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Copies the list and flag on the calling thread so the background save sees a fixed snapshot;
     * after destroy the rejected task is dropped.
     */
    public final void persistDrawings(String groupId) {
        List<Drawing> snapshot = new ArrayList<>(trackEntries);
        Boolean flag = enabledFlags.get(groupId);
        try {
            writeExecutor.execute(() -> stateStore.save(groupId, snapshot, flag));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * One step of the post loop; every exit either reschedules through scheduleSend or hands off
     * to request callbacks that reschedule. A missing location, profile or internet connection
     * retries in 3 s.
     */
    public final void sendLocation() {
        if (!sendPending || destroyed || !sharingLocation || txInFlight) return;
        Location location = locationProvider != null ? locationProvider.currentLocation() : null;
        if (location == null) {
            scheduleSend(3000L);
            return;
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        float speed = location.hasSpeed() ? location.getSpeed() : 0.0F;
        boolean helpChanged = needsHelp != lastSentNeedsHelp;
        boolean sharingChanged = sharingLocation != lastSentSharing;
        long now = System.currentTimeMillis();
        long sinceLast = now - lastSendMs;
        float[] moved = new float[1];
        if (lastSendMs > 0L) {
            Location.distanceBetween(lastSentLat, lastSentLon, lat, lon, moved);
        }
        // A post goes out when moved more than 5 m, help or sharing changed, more than 5 s passed,
        // or a send was forced; otherwise it rechecks in 800 ms. Example: 3 m moved 2 s after the
        // last post waits, but at 5.6 s it posts anyway.
        boolean movedEnough = lastSendMs == 0L || moved[0] > 5.0F;
        if (!movedEnough && !helpChanged && !sharingChanged && sinceLast <= 5000L && !forceSend) {
            scheduleSend(800L);
            return;
        }
        String userId = accountSession.getUserProfile() != null
                ? accountSession.getUserProfile().getId() : null;
        if (userId == null || userId.isEmpty()) {
            scheduleSend(3000L);
            return;
        }
        if (!NetworkMonitor.hasInternetCached(appContext)) {
            scheduleSend(3000L);
            return;
        }
        // Values are captured before the request so the callbacks record what was actually sent,
        // even if the fields change meanwhile.
        txInFlight = true;
        boolean force = forceSend;
        forceSend = false;
        boolean help = needsHelp;
        boolean sharing = sharingLocation;
        try {
            groupApi.postLocationUpdate(userId, lat, lon, speed, sharing, activeGroupId, help, force,
                    new HubApiService.StringCallback() {
                        @Override
                        public void onSuccess(String response) {
                            txInFlight = false;
                            lastSentLat = lat;
                            lastSentLon = lon;
                            lastSentNeedsHelp = help;
                            lastSentSharing = sharing;
                            lastSendMs = System.currentTimeMillis();
                            // Confirmation is recorded only if help did not change while the
                            // request was out.
                            if (help == needsHelp) {
                                needsHelpConfirmedMs = lastSendMs;
                            }
                            scheduleSend(800L);
                        }

                        @Override
                        public void onError(String error) {
                            txInFlight = false;
                            // A device conflict stops the loop instead of retrying; any other
                            // error retries in 1.5 s.
                            if (error != null && error.contains("device_conflict")) {
                                onRadioDeviceChanged(error);
                                return;
                            }
                            scheduleSend(1500L);
                        }
                    });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor shut down, stopping self-posting");
            sendPending = false;
            txInFlight = false;
        }
    }

    /**
     * Tells the server once that sharing stopped; skipped without a user id or internet, and any
     * exception is only logged.
     */
    public final void sendShareStopped() {
        if (destroyed || groupApi == null) return;
        String userId = getSelfId();
        if (userId == null || userId.isEmpty()) return;
        if (!NetworkMonitor.hasInternetCached(appContext)) return;
        try {
            groupApi.postShareLocationStopped(userId, activeGroupId);
        } catch (Throwable t) {
            Log.w(TAG, "postShareStoppedToServer error: " + t.getMessage());
        }
    }

    /**
     * Only owned and accessible groups are passed on; discovered groups are left out, and a failed
     * group fetch is ignored.
     */
    public final void fetchLoraMembers() {
        if (destroyed || groupApi == null || memberSync == null
                || !LicenseChecker.isTrustedDevice()
                || !NetworkMonitor.hasInternetCached(appContext)) {
            return;
        }
        groupApi.getGroups(new HubApiService.GroupsCallback() {
            @Override public void onGroups(List<GroupInfo> owned, List<GroupInfo> accessible, List<GroupInfo> discovered) {
                if (destroyed) return;
                List<String> ids = new ArrayList<>();
                for (GroupInfo g : owned) if (g != null && g.getId() != null) ids.add(g.getId());
                for (GroupInfo g : accessible) if (g != null && g.getId() != null) ids.add(g.getId());
                memberSync.requestAll(ids);
            }
            @Override public void onError(String friendlyError) {
            }
        });
    }

    // Polled members take a fresher radio-heard position from the previous list.
    public final void mergeLoraMembers(List<GroupMember> polled, List<GroupMember> members) {
        // The first list supplies radio-heard copies and the second list's entries are
        // overwritten; handleMembers passes the previous list first and the fresh poll second.
        if (polled == null || polled.isEmpty() || members == null || members.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (GroupMember target : members) {
            if (target == null || target.getUserId() == null || target.getUserId().isEmpty()) continue;
            GroupMember lora = null;
            for (GroupMember l : polled) {
                if (l != null && target.getUserId().equals(l.getUserId())) { lora = l; break; }
            }
            // Only a radio copy heard within 240 s is used, and not when the target's own position
            // is more than 2 s newer. Example: target at 10,000 ms and radio at 9,000 ms is taken;
            // radio at 7,000 ms is skipped.
            if (lora == null || !lora.isFromLora()) continue;
            long loraAge = now - lora.getLastSeenMillis();
            if (lora.getLastSeenMillis() <= 0
                    || loraAge > SILENT_THRESHOLD_MS) {
                continue;
            }
            if (target.getPositionTimeMs() > 0 && lora.getPositionTimeMs() > 0
                    && target.getPositionTimeMs() > lora.getPositionTimeMs() + 2000) {
                continue;
            }
            // All live fields move over, and the member is marked active and as a radio member.
            target.setLatitude(lora.getLatitude());
            target.setLongitude(lora.getLongitude());
            target.setSharingLocation(lora.isSharingLocation());
            target.setSpeed(lora.getSpeed());
            target.setAlerted(lora.isAlerted());
            target.setNotified(lora.isNotified());
            target.setVisible(lora.isVisible());
            target.setPinned(lora.isPinned());
            target.setLastSeenMillis(lora.getLastSeenMillis());
            target.setLastAlertMs(lora.getLastAlertMs());
            target.setPositionTimeMs(lora.getPositionTimeMs());
            target.setDirectLink(lora.isStarred());
            target.setMode(GroupMember.ConnectionType.LORA);
            target.setActive(true);
        }
    }

    /**
     * Reports location state as a side effect; without a location or active group nothing is sent.
     * forceRetry goes through forceUpdate instead of update, a null config sends nothing, and the
     * chosen region name is saved for the next start.
     */
    public final void updateChannel(boolean forceRetry) {
        if (radio == null || activeGroupId == null) return;
        Location loc = locationProvider != null ? locationProvider.currentLocation() : null;
        onGpsFixChanged(loc != null);
        if (loc == null) return;

        LoraRegionResolver.RegionConfig config = forceRetry
                ? channelPlanner.forceUpdate(loc, activeGroupId)
                : channelPlanner.update(loc, activeGroupId);
        if (config == null) return;

        radio.sendFrequencyConfig(config.channel, config.subBand, config.dutyCycled, config.description);
        prefs.edit().putString("lora_last_region", config.name).apply();
    }

    /**
     * Transmits the given list with self id, name, location, sharing, help and internet state;
     * txCount counts only sends for which the bridge returns true. A throwing internet check
     * counts as offline.
     */
    public final void pushLoraTx(List<GroupMember> cached) {
        if (radio == null || activeGroupId == null) return;

        String selfId = getSelfId();
        String selfName = accountSession != null && accountSession.getUserProfile() != null
                ? accountSession.getUserProfile().getName() : null;
        Location selfLoc = locationProvider != null ? locationProvider.currentLocation() : null;
        boolean hasInternet = false;
        try { hasInternet = NetworkMonitor.hasInternetCached(appContext); } catch (Throwable ignored) {}

        try {
            if (radio.sendGroupData(activeGroupId, activeGroupName, cached, selfId, selfName, selfLoc, sharingLocation, needsHelp, hasInternet)) {
                txCount++;
            }
        } catch (Throwable t) {
            Log.w(TAG, "pushLoraTx error: " + t.getMessage());
        }
    }

    /**
     * Appends radio counters, app counts, the radio package version and the last 60 diagnostic
     * lines; an exception leaves the report with whatever was added so far.
     */
    public final void addRadioStats(JSONObject report) {
        try {
            LoraBridge radio = this.radio;
            if (radio != null) {
                report.put("radio_sent", radio.getPacketsSent());
                report.put("radio_recv", radio.getPacketsReceived());
                report.put("radio_wedges", radio.getWedgeRecoveries());
                report.put("radio_crc", radio.getRxCrcFails());
                report.put("status_age_ms", radio.getLastStatusTime() > 0
                        ? System.currentTimeMillis() - radio.getLastStatusTime() : -1L);
                report.put("revive_attempts", radio.getRestartCount());
            }
            report.put("app_tx", txCount);
            report.put("app_rx", rxCount);
            if (radioAppVersion == null) {
                try {
                    radioAppVersion = appContext.getPackageManager()
                            .getPackageInfo("com.renvaren.dmdLora", 0).versionName;
                } catch (Throwable ignored) {
                    radioAppVersion = "absent";
                }
            }
            report.put("radio_app_version", radioAppVersion);
            if (diagnostics != null) report.put("group_diag_tail", diagnostics.getRecentLines(60));
        } catch (Throwable ignored) {}
    }

    /**
     * Re-sends the expected frequency config when the radio's channel, power or LBT setting differ
     * from the resolved region. Skipped in open mode or without a valid channel, and a power
     * reading below 0 is not compared. Acts at most once per 45 s and files the channel-drift
     * report once per instance.
     */
    public final void applyRadioConfig(boolean connected, int radioChannel) {
        if (!connected || radioChannel < 0 || activeGroupId == null) return;
        LoraBridge radio = this.radio;
        if (radio == null || radio.isOpenMode()) return;

        LoraRegionResolver.RegionConfig config = channelPlanner.getConfig();
        if (config == null) return;

        int radioPower = this.radio.getPower();
        boolean radioLbt = this.radio.isLbt();

        boolean channelDrift = (config.channel != radioChannel);
        boolean powerDrift = (radioPower >= 0) && (config.subBand != radioPower);
        boolean lbtDrift = (config.dutyCycled != radioLbt);

        if (!channelDrift && !powerDrift && !lbtDrift) return;

        long now = System.currentTimeMillis();
        if (now - lastDriftWarnMs < 45000) return;
        lastDriftWarnMs = now;

        Log.w(TAG, "LoRa config drift — radio reports CH" + radioChannel + "/pwr" + radioPower + "/lbt" + radioLbt
                + " but group " + activeGroupId + " requires CH" + config.channel
                + "/pwr" + config.subBand + "/lbt" + config.dutyCycled + " (" + config.description + ")"
                + "; re-applying");
        CrashReporter.addBreadcrumb("GroupLoRa",
                "config drift CH" + radioChannel + "→CH" + config.channel + " lbt" + radioLbt + "→" + config.dutyCycled);
        drifts++;
        if (diagnostics != null) {
            diagnostics.logEvent("config_drift",
                    "haveCh", radioChannel, "wantCh", config.channel,
                    "haveLbt", radioLbt, "wantLbt", config.dutyCycled);
        }

        if (channelDrift && sentSummaryKeys.add("lora_channel_drift")) {
            try {
                JSONObject report = new JSONObject();
                report.put("lora_reported_channel", radioChannel);
                report.put("lora_expected_channel", config.channel);
                report.put("lora_region", config.description);
                report.put("lora_firmware", this.radio.getFirmware());
                report.put("lora_rx_count", rxCount);
                report.put("lora_tx_count", txCount);
                report.put("group_id", activeGroupId);
                addRadioStats(report);
                CrashReporter.writeGroupLoraReport("lora_channel_drift", report);
            } catch (Throwable t) {
                Log.w(TAG, "lora drift report failed: " + t.getMessage());
            }
        }

        this.radio.sendFrequencyConfig(config.channel, config.subBand, config.dutyCycled, config.description);
    }

    /**
     * Ignores null and listeners already registered.
     */
    public void addListener(@Nullable GroupSessionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Stamps lastPollRequestMs so the poll handler's own 30 s drawing fetch is pushed back.
     */
    public void requestDrawingRefresh() {
        if (destroyed || activeGroupId == null || !NetworkMonitor.hasInternetCached(appContext)) return;
        lastPollRequestMs = System.currentTimeMillis();
        fetchDrawing();
    }

    /**
     * For the active group, removes the drawing with that id locally and notifies at once; any
     * other input falls through to a plain refresh. A server refresh follows in both cases.
     */
    public void onMemberRemoved(@Nullable String groupId, @Nullable String drawingId) {
        if (groupId == null || !groupId.equals(activeGroupId) || drawingId == null) {
            requestDrawingRefresh();
            return;
        }
        List<Drawing> remaining = new ArrayList<>();
        for (Drawing w : trackEntries) {
            if (w != null && !drawingId.equals(w.getId())) remaining.add(w);
        }
        if (remaining.size() != trackEntries.size()) {
            updateTrackFiles(groupId, remaining);
        }
        requestDrawingRefresh();
    }

    // Sends radio-heard positions of other members to the server on their behalf.
    public final void relayLoraMembers() {
        if (destroyed || groupApi == null) return;
        String groupId = activeGroupId;
        if (groupId == null || groupId.isEmpty() || System.currentTimeMillis() < relayCooldownUntil) return;
        List<GroupMember> current = members;
        if (current == null || current.isEmpty()) return;
        long now = System.currentTimeMillis();
        String selfId = getSelfId();
        for (GroupMember m : current) {
            // Skips members not heard by radio, those flagged alerted, and those already marked
            // visible, which the accepted callback sets.
            if (m == null || !m.isFromLora() || m.isAlerted() || m.isVisible()) continue;
            long age = m.getAgeMs(now);
            // Positions older than 5 minutes, ineligible or without coordinates are not relayed,
            // nor are self, the "-1" id or radio-only riders.
            if (age < 0L || age > 300_000L || !m.isRelayEligible()
                    || m.getLatitude() == null || m.getLongitude() == null) continue;
            String userId = m.getUserId();
            if (userId == null || userId.isEmpty() || userId.equals("-1") || userId.equals(selfId)
                    || LoraRiderMerger.isLoraMember(m)) continue;
            Long last = lastRelayMs.get(userId);
            // At most one relay per rider every 5 s.
            if (last != null && now - last < 5000L) continue;
            lastRelayMs.put(userId, now);
            // Dividing by 3.6 turns km/h into m/s, so "36" is sent as 10.
            double speedMs = parseDoubleOrZero(m.getSpeed()) / 3.6;
            groupApi.relayLoraUserToServer(userId, m.getLatitude(), m.getLongitude(), speedMs, m.isNeedsHelp(),
                    activeGroupId, m.getPositionTimeMs(), () -> {
                        m.setVisible(true);
                        relaysAccepted++;
                        if (diagnostics != null) {
                            diagnostics.logEvent("relay_accepted", "who",
                                    Integer.toHexString(LoraRiderMerger.riderHash(m) & 0xffff));
                        }
                    }, () -> {
                        relayCooldownUntil = System.currentTimeMillis() + 300_000L;
                        if (diagnostics != null) {
                            diagnostics.logEvent("relay_refused");
                        }
                    });
        }
        // Drops spacing entries older than 60 s so the map does not keep riders who are gone.
        Iterator<Map.Entry<String, Long>> iterator = lastRelayMs.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() > 60_000L) {
                iterator.remove();
            }
        }
    }

    /**
     * Replaces the drawing with the same id or appends it, for the active group only; anything
     * else triggers a full refresh, and a refresh follows the local update too.
     */
    public void upsertDrawing(@Nullable String groupId, @Nullable Drawing drawing) {
        if (groupId == null || !groupId.equals(activeGroupId)
                || drawing == null || drawing.getId() == null || drawing.getId().isEmpty()) {
            requestDrawingRefresh();
            return;
        }
        List<Drawing> updated = new ArrayList<>(trackEntries);
        boolean replaced = false;
        for (int i = 0; i < updated.size(); i++) {
            Drawing existing = updated.get(i);
            if (existing != null && drawing.getId().equals(existing.getId())) {
                updated.set(i, drawing);
                replaced = true;
                break;
            }
        }
        if (!replaced) updated.add(drawing);
        updateTrackFiles(groupId, updated);
        requestDrawingRefresh();
    }

    public void removeListener(@Nullable GroupSessionListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    /**
     * Compares a revision signature of the fetched list with the stored one: a new signature
     * replaces, saves and notifies, while a changed flag alone is saved without a listener call.
     * Example: same drawings with the flag going from false to true only persist. A null list
     * counts as empty.
     */
    public final void onDrawingsFetched(String groupId, List<Drawing> fetched, boolean flag) {
        ArrayList<Drawing> copy = fetched != null ? new ArrayList<>(fetched) : new ArrayList<>();
        Boolean previous = enabledFlags.put(groupId, flag);
        String signature = Drawing.revisionWithTimes(copy);
        boolean unchanged = signature.equals(trackSignature);
        boolean flagChanged = previous == null || previous != flag;
        if (!unchanged || flagChanged) {
            if (!unchanged) {
                trackEntries = copy;
                trackSignature = signature;
                trackDirty = false;
            }
            persistDrawings(groupId);
            if (!unchanged) {
                List<Drawing> snapshot = new ArrayList<>(copy);
                dispatchListeners(l -> l.onDrawingsChanged(snapshot));
            }
        }
    }

    /**
     * Starts a ride now; raw counter baselines go to -1 so the first snapshot only sets them.
     */
    public final void resetRideStats() {
        rideStartMs = System.currentTimeMillis();
        peakPeers = 0;
        offSeconds = 0L;
        loraOnlySeconds = 0L;
        silentTicks = 0;
        Arrays.fill(distanceHistogram, 0);
        maxDistance = 0.0F;
        backInRangeArcs = 0;
        arcsBackLora = 0;
        arcsBackNonLora = 0;
        relaysAccepted = 0;
        directPeers = 0;
        echoPeers = 0;
        lastRadioSent = -1L;
        lastRadioRecv = -1L;
        lastRadioCrc = -1L;
        lastRadioRelay = -1L;
        radioSentTotal = 0L;
        radioRecvTotal = 0L;
        radioCrcTotal = 0L;
        radioRelayTotal = 0L;
    }

    // Keeps radio-only riders that the server list does not contain.
    public final void addLoraBeacons(List<GroupMember> cached, List<GroupMember> merged) {
        // Radio-only riders heard within 240 s are appended as copies unless their rider hash
        // already appears in the second list; negative hashes are skipped.
        if (cached == null || cached.isEmpty() || merged == null) return;
        long now = System.currentTimeMillis();
        Set<Integer> taken = new HashSet<>();
        for (GroupMember m : merged) {
            int id = LoraRiderMerger.riderHash(m);
            if (id >= 0) taken.add(id);
        }
        for (GroupMember m : cached) {
            if (!LoraRiderMerger.isLoraMember(m)) continue;
            if (m.getLastSeenMillis() <= 0
                    || (now - m.getLastSeenMillis()) > SILENT_THRESHOLD_MS) continue;
            int id = LoraRiderMerger.riderHash(m);
            if (id < 0 || taken.contains(id)) continue;
            GroupMember beacon = new GroupMember(m);
            merged.add(beacon);
        }
    }

    /**
     * Always clears the drawing state first, so a group with nothing saved starts empty; loaded
     * drawings set trackDirty so restartSession pushes them to listeners.
     */
    public final void loadPersistedState(String groupId) {
        trackEntries = new ArrayList<>();
        trackSignature = "";
        trackDirty = false;
        if (groupId == null || groupId.isEmpty()) return;
        DrawingStore store = stateStore;
        if (store == null) return;
        DrawingStore.CachedDrawings saved = store.load(groupId);
        if (saved == null) return;
        trackEntries = new ArrayList<>(saved.drawings);
        trackSignature = Drawing.revisionWithTimes(trackEntries);
        Boolean flag = saved.canCreate;
        if (flag != null) {
            enabledFlags.put(groupId, flag);
        }
        trackDirty = !trackEntries.isEmpty();
    }

    /**
     * Fills coordinates, speed and position time on second-list members that are active and
     * sharing but lack a position, from the first list's entry with the same user id;
     * handleMembers passes the previous list first.
     */
    public final void fillMissingPositions(List<GroupMember> polled, List<GroupMember> cached) {
        if (polled == null || polled.isEmpty() || cached == null || cached.isEmpty()) return;
        for (GroupMember m : cached) {
            if (m == null || m.getUserId() == null || m.getUserId().isEmpty()) continue;
            if (m.getLatitude() != null && m.getLongitude() != null) continue;
            if (!m.isActive() || !m.isSharingLocation()) continue;
            GroupMember p = null;
            for (GroupMember pl : polled) {
                if (pl != null && m.getUserId().equals(pl.getUserId())) {
                    p = pl;
                    break;
                }
            }
            if (p != null && p.getLatitude() != null && p.getLongitude() != null) {
                m.setLatitude(p.getLatitude());
                m.setLongitude(p.getLongitude());
                m.setSpeed(p.getSpeed());
                if (p.getPositionTimeMs() > 0) m.setPositionTimeMs(p.getPositionTimeMs());
            }
        }
    }

    /**
     * Checked on each radio tick, only while the radio is connected and not in open mode.
     */
    public final void checkBlackout() {
        if (destroyed) return;
        LoraBridge radio = this.radio;
        if (radio == null || activeGroupId == null || !radio.isConnected() || this.radio.isOpenMode()) return;
        long now = System.currentTimeMillis();
        if (blackoutBaseMs == 0L) {
            blackoutBaseMs = now;
        }
        // Silence counts from the last receive, or from the first check after restartSession when
        // nothing was heard yet; under 240 s nothing happens.
        long silentSince = lastLoraRxMs > 0L ? lastLoraRxMs : blackoutBaseMs;
        long silent = now - silentSince;
        if (silent < SILENT_THRESHOLD_MS) return;
        Location location = locationProvider != null ? locationProvider.currentLocation() : null;
        List<GroupMember> current = members;
        String selfId = getSelfId();
        int sharingPeers = 0;
        // Silence is reported only when some other member who is sharing, has a last alert within
        // 15 minutes and a position within 10 minutes, lies within 2 km of this rider. Example:
        // one such peer 1.5 km away qualifies; at 2.5 km it does not.
        if (current != null && location != null) {
            for (GroupMember m : current) {
                if (m == null || m.getUserId() == null || m.getUserId().equals(selfId)
                        || !m.isSharingLocation()) continue;
                long alertMs = m.getLastAlertMs();
                if (alertMs <= 0L || now - alertMs > 900_000L) continue;
                long age = m.getAgeMs(now);
                if (age < 0L || age > 600_000L || m.getLatitude() == null || m.getLongitude() == null) continue;
                float[] range = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        m.getLatitude(), m.getLongitude(), range);
                if (range[0] > 2000.0F) continue;
                sharingPeers++;
            }
        }
        if (sharingPeers == 0) return;
        long reportNow = System.currentTimeMillis();
        // Reported once per outage, at most three times per instance and 15 minutes apart;
        // onGroupData clears blackoutActive when data returns.
        if (blackoutActive || blackoutCount >= 3 || reportNow - lastBlackoutMs < BLACKOUT_COOLDOWN_MS) return;
        blackoutActive = true;
        blackoutCount++;
        lastBlackoutMs = reportNow;
        blackoutSinceMs = silentSince;
        blackouts++;
        if (diagnostics != null) {
            diagnostics.logEvent("blackout", "silentS", silent / 1000L,
                    "sharingPeers", sharingPeers, "n", blackoutCount);
        }
        CrashReporter.addBreadcrumb("GroupLoRa",
                "RX blackout " + silent / 1000L + "s with " + sharingPeers + " sharing peer(s)");
        try {
            JSONObject report = new JSONObject();
            report.put("lora_silent_ms", silent);
            report.put("lora_tx_count", txCount);
            report.put("lora_rx_count", rxCount);
            report.put("lora_channel", this.radio.getChannel());
            report.put("lora_power", this.radio.getPower());
            report.put("lora_lbt", this.radio.isLbt());
            report.put("lora_firmware", this.radio.getFirmware());
            report.put("lora_region", this.radio.getRegionDesc());
            LoraRegionResolver.RegionConfig ec = channelPlanner.getConfig();
            report.put("lora_expected_channel", ec != null ? ec.channel : -1);
            report.put("group_id", activeGroupId);
            report.put("group_members", current != null ? current.size() : 0);
            report.put("group_sharing_peers", sharingPeers);
            report.put("sharing_location", sharingLocation);
            report.put("blackout_number", blackoutCount);
            addRadioStats(report);
            CrashReporter.writeGroupLoraReport("lora_rx_blackout", report);
        } catch (Throwable t) {
            Log.w(TAG, "lora blackout report failed: " + t.getMessage());
        }
    }

    /**
     * Reports a radio service whose status has been silent for at least 180 s, only after the
     * radio counted 60 transmissions, at most twice per instance 30 minutes apart, and not again
     * until a status arrives.
     */
    public final void checkServiceDead() {
        if (destroyed || radio == null || activeGroupId == null) return;
        if (radio.isDisabled() || radio.isOpenMode()) return;
        long statusMs = radio.getLastStatusTime();
        if (statusMs == 0) return;
        long silent = System.currentTimeMillis() - statusMs;
        if (silent < SERVICE_SILENT_MS) return;
        if (radio.getTxCount() < 60) return;
        if (serviceReviveInFlight) return;
        long now = System.currentTimeMillis();
        if (serviceReviveCount >= SERVICE_REVIVE_MAX
                || now - lastReviveMs < SERVICE_REVIVE_COOLDOWN_MS) return;
        serviceReviveInFlight = true;
        serviceReviveCount++;
        lastReviveMs = now;
        serviceDead++;
        if (diagnostics != null) {
            diagnostics.logEvent("service_dead",
                    "statusSilentS", silent / 1000,
                    "revives", radio.getRestartCount());
        }
        CrashReporter.addBreadcrumb("GroupLoRa",
                "DMD-LoRa service silent " + (silent / 1000)
                        + "s, revives=" + radio.getRestartCount());
        try {
            JSONObject dead = new JSONObject();
            dead.put("status_silent_ms", silent);
            dead.put("group_id", activeGroupId);
            addRadioStats(dead);
            CrashReporter.writeGroupLoraReport("lora_service_dead", dead);
        } catch (Throwable t) {
            Log.w(TAG, "lora service-dead report failed: " + t.getMessage());
        }
    }

    /**
     * Summaries go first while activeGroupId is still set, since both return early without it. The
     * cleared state then removes every stored group key, member cache included, and listeners are
     * called directly on this thread.
     */
    public void clearGroup() {
        reportRideSummary("clear_group");
        reportSessionSummary("clear_group");
        if (diagnostics != null && activeGroupId != null) {
            diagnostics.logEvent("session_stop",
                    "group", activeGroupId, "tx", txCount, "rx", rxCount,
                    "blackouts", blackouts, "drifts", drifts, "wedges", wedges,
                    "onlineFlips", onlineFlips);
        }
        memberStats.clear();
        stopSession();
        activeGroupId = null;
        activeGroupName = null;
        sharingLocation = false;
        needsHelp = false;
        changeDetector.clear();
        lastRelayMs.clear();
        members = null;
        lastMembersJson = null;
        lastMembersMs = 0L;
        activeGpxFile = null;
        activeGpxVerified = false;
        trackFilesSignature = null;
        trackFiles = new ArrayList<>();
        lastPollRequestMs = 0L;
        trackEntries = new ArrayList<>();
        trackSignature = "";
        trackDirty = false;
        // The peer-help flag is captured before the reset so listeners hear the switch to false
        // only if it was on.
        boolean hadPeerNeedingHelp = anyPeerNeedsHelp;
        anyPeerNeedsHelp = false;
        sharingPeerIds.clear();
        persistActiveGroup();
        for (GroupSessionListener listener : listeners) {
            if (hadPeerNeedingHelp) {
                listener.onAnyPeerNeedsHelp(false);
            }
            listener.onSessionStopped();
        }
    }

    /**
     * Copies the list so later changes to it do not reach the background writer; null clears the
     * stored cache.
     */
    public final void publishMembersCopy(List<GroupMember> members) {
        final List<GroupMember> snapshot = members == null ? null : new ArrayList<>(members);
        try {
            writeExecutor.execute(() -> saveCachedMembers(snapshot));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Summaries and diagnostics shutdown run before destroyed is set; then the loops, radio thread
     * and radio are stopped and released. The executor shutdown lets queued writes finish but
     * rejects new ones.
     */
    public void destroy() {
        reportRideSummary("destroy");
        reportSessionSummary("destroy");
        if (diagnostics != null) {
            diagnostics.logEvent("process_stop",
                    "tx", txCount, "rx", rxCount,
                    "blackouts", blackouts, "wedges", wedges);
            diagnostics.shutdown();
        }
        destroyed = true;
        CrashReporter.removeStateSnapshotter(stateSnapshotter);
        stopSession();
        stopLoraTx();
        if (loraHandler != null) loraHandler.removeCallbacksAndMessages(null);
        if (loraThread != null) { loraThread.quitSafely(); loraThread = null; loraHandler = null; }
        if (radio != null) { radio.release(); radio = null; }
        mainHandler.removeCallbacksAndMessages(null);
        writeExecutor.shutdown();
    }

    /**
     * With a group, saves id, name and sharing; without one, removes those plus the help flag and
     * member cache. The help flag itself is written by setNeedsHelp and handleMembers.
     */
    public final void persistActiveGroup() {
        SharedPreferences.Editor editor = prefs.edit();
        if (activeGroupId != null) {
            editor.putString("active_group_id", activeGroupId);
            if (activeGroupName != null) {
                editor.putString("active_group_name", activeGroupName);
            } else {
                editor.remove("active_group_name");
            }
            editor.putBoolean("sharing_location", sharingLocation);
        } else {
            editor.remove("active_group_id");
            editor.remove("active_group_name");
            editor.remove("sharing_location");
            editor.remove("needs_help");
            editor.remove("cached_members");
        }
        editor.apply();
    }

    /**
     * Each listener gets its own post to the main thread; destroyed is checked when it runs, so
     * queued calls after destroy are dropped, and one throwing listener does not stop the others.
     */
    public final void dispatchListeners(@NonNull ListenerAction action) {
        if (listeners.isEmpty()) return;
        ArrayList<GroupSessionListener> snapshot = new ArrayList<>(listeners);
        for (GroupSessionListener l : snapshot) {
            mainHandler.post(() -> {
                if (destroyed) return;
                try {
                    action.apply(l);
                } catch (Throwable t) {
                    Log.w(TAG, "Listener fan-out threw: " + t.getMessage());
                }
            });
        }
    }

    /**
     * A tick that arrived during a request makes the next poll immediate; otherwise the computed
     * interval applies.
     */
    public final void scheduleNextPoll() {
        if (!memberPollRequested || destroyed) return;
        long delay = pollRetryPending ? 0L : computePollInterval();
        pollRetryPending = false;
        mainHandler.postDelayed(pollTick, delay);
    }

    /**
     * Diagnostics run first and cannot block publishing. The same encoded list within 5 s is
     * dropped, so an unchanged list reaches listeners at most every 5 s.
     */
    public final void publishMembers(List<GroupMember> members) {
        try {
            logMemberDiagnostics(members);
        } catch (Throwable t) {
            Log.w(TAG, "member diag error: " + t.getMessage());
        }
        String encoded = encodeMembers(members);
        long now = System.currentTimeMillis();
        if (encoded.equals(lastMembersJson) && now - lastMembersMs < 5000L) return;
        lastMembersJson = encoded;
        lastMembersMs = now;
        dispatchListeners(l -> l.onMembersChanged(members));
    }

    /**
     * Reposts only while the loop is pending, sharing is on and the session is not destroyed.
     */
    public final void scheduleSend(long delayMs) {
        if (sendPending && !destroyed && sharingLocation) {
            mainHandler.postDelayed(sendTick, delayMs);
        }
    }

    /**
     * The group id is captured so a result arriving after a group switch is dropped.
     */
    public final void fetchDrawing() {
        if (destroyed) return;
        String groupId = activeGroupId;
        if (groupId == null) return;
        try {
            groupApi.listGroupDrawings(groupId, new HubApiService.DrawingListCallback() {
                @Override
                public void onSuccess(List<Drawing> drawings, boolean flag) {
                    if (!destroyed && groupId.equals(activeGroupId)) {
                        onDrawingsFetched(groupId, drawings, flag);
                    }
                }

                @Override
                public void onError(String error) {
                    Log.w(TAG, "Drawing fetch failed: " + error);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Executor shut down, skipping drawing fetch");
        }
    }

    /**
     * Stops the running loops first. Switching groups clears per-group state, tells listeners
     * directly and loads that group's saved drawings; re-selecting the same group keeps them but
     * still clears movement detection. Poll pacing resets to 900 ms, the choice is saved and
     * restartSession starts everything again.
     */
    public void setActiveGroup(String groupId, boolean sharing) {
        stopSession();
        boolean changed = !(activeGroupId == null ? groupId == null : activeGroupId.equals(groupId));
        if (changed) {
            activeGroupName = null;
            members = null;
            lastMembersJson = null;
            lastMembersMs = 0L;
            changeDetector.clear();
            activeGpxFile = null;
            activeGpxVerified = false;
            trackFilesSignature = null;
            trackFiles = new ArrayList<>();
            lastPollRequestMs = 0L;
            for (GroupSessionListener listener : listeners) {
                listener.onActiveGpxChanged(null);
                listener.onTrackFilesChanged(new ArrayList<>());
                listener.onDrawingsChanged(new ArrayList<>());
            }
            loadPersistedState(groupId);
        }
        activeGroupId = groupId;
        sharingLocation = sharing;
        deviceChanging = false;
        relayCooldownUntil = 0L;
        if (!changed) {
            changeDetector.clear();
        }
        backoffStep = 0;
        baseIntervalMs = 900L;
        persistActiveGroup();
        restartSession();
    }

    /**
     * One poll request; a tick that comes mid-request sets pollRetryPending instead. When offline
     * it updates connectivity state and waits for the next interval.
     */
    public final void pollMembers() {
        if (!memberPollRequested || destroyed || activeGroupId == null) return;
        if (pollInFlight) {
            pollRetryPending = true;
            return;
        }
        boolean hasInternet = NetworkMonitor.hasInternetCached(appContext);
        onOnlineChanged(hasInternet);
        if (!hasInternet) {
            scheduleNextPoll();
            return;
        }
        try {
            pollInFlight = true;
            // The start time feeds the stall watchdog and the help-echo check in handleMembers.
            long requestStartMs = pollStartedMs = System.currentTimeMillis();
            int epoch = pollEpoch;
            groupApi.refreshGroupMembers(activeGroupId, new HubApiService.GroupEventsCallback() {
                @Override
                public void onSuccess(List<GroupMember> polled, String gpxId, boolean gpxDetermined, List<String> files) {
                    if (epoch != pollEpoch) return;
                    // Track file names are replaced only when the server determined the GPX state,
                    // and listeners hear of them only when their signature changes.
                    if (gpxDetermined) {
                        trackFiles = new ArrayList<>(files);
                        String signature = GroupShortcut.signatureOf(files);
                        if (!signature.equals(trackFilesSignature)) {
                            trackFilesSignature = signature;
                            List<String> snapshot = new ArrayList<>(files);
                            Log.d(TAG, "group track: " + snapshot.size() + " more file(s)");
                            dispatchListeners(l -> l.onTrackFilesChanged(snapshot));
                        }
                    }
                    handleMembers(polled, gpxId, gpxDetermined);
                }

                @Override
                public void onFailure(int code, boolean serverReplied, String error) {
                    if (epoch != pollEpoch) return;
                    // Only a server-replied 403 or 404 switches to the 300 s interval; every other
                    // failure, including no reply, goes through onError's backoff.
                    if (!serverReplied || code != 403 && code != 404) {
                        onError(error);
                        return;
                    }
                    pollInFlight = false;
                    if (memberPollRequested && !destroyed) {
                        if (!rateLimited) {
                            Log.w(TAG, "Member poll refused (" + code + "): " + error + " — asking every 300 s");
                        }
                        rateLimited = true;
                        pollFailuresCount++;
                        reportHttpPoll(false, error, 0);
                        scheduleNextPoll();
                    }
                }

                // Handles a successful poll in order: merge radio data from the previous list into
                // the new one, store and cache it, adjust pacing, reconcile the own help flag,
                // publish others, relay radio positions, raise help alerts, update GPX state and
                // drawings, then schedule the next poll.
                public void handleMembers(List<GroupMember> polled, String gpxId, boolean gpxDetermined) {
                    if (epoch != pollEpoch) return;
                    pollInFlight = false;
                    if (!memberPollRequested || destroyed) return;

                    pollFailuresCount = 0;
                    rateLimited = false;
                    reportHttpPoll(true, null, polled != null ? polled.size() : 0);

                    List<GroupMember> cached = members;
                    mergeLoraMembers(cached, polled);
                    fillMissingPositions(cached, polled);
                    addLoraBeacons(cached, polled);
                    members = polled;
                    publishMembersCopy(polled);
                    warnHashCollision(polled);

                    // Any detected change goes back to 900 ms; the fourth quiet poll in a row
                    // switches the base to 5 s.
                    boolean changesDetected = changeDetector.update(polled, getSelfId());
                    if (changesDetected) {
                        baseIntervalMs = 900L;
                        backoffStep = 0;
                    } else {
                        backoffStep++;
                        if (backoffStep >= 4) {
                            baseIntervalMs = 5000L;
                        }
                    }

                    String currentUid = getSelfId();
                    List<GroupMember> others = new ArrayList<>();
                    GroupMember selfMember = null;
                    for (GroupMember m : polled) {
                        if (m != null && m.getUserId() != null) {
                            if (m.getUserId().equals(currentUid)) {
                                selfMember = m;
                                continue;
                            }
                            others.add(m);
                        }
                    }

                    if (selfMember != null && selfMember.isNeedsHelp() != needsHelp) {
                        // A local help change the server has not confirmed yet wins over the echo.
                        if (sharingLocation && (lastSentNeedsHelp != needsHelp
                                || needsHelpConfirmedMs < needsHelpChangedMs
                                || requestStartMs < needsHelpConfirmedMs)) {
                            Log.d(TAG, "ignoring self needs_help echo (server=" + selfMember.isNeedsHelp()
                                    + " local=" + needsHelp + ") — local change not yet confirmed to server");
                        } else {
                            // The echo is also held back when this poll started before the last
                            // confirmation, for example request at 10 s and confirmation at 11 s,
                            // since its answer may predate the change. When not sharing, the
                            // server value is always adopted and saved.
                            needsHelp = selfMember.isNeedsHelp();
                            prefs.edit().putBoolean("needs_help", needsHelp).apply();
                            boolean help = needsHelp;
                            dispatchListeners(l -> l.onNeedsHelpChanged(help));
                        }
                    }

                    publishMembers(others);
                    // relayLoraMembers reads the members field, already set to the merged poll
                    // result above.
                    relayLoraMembers();

                    // onMemberNeedsHelp fires only for riders not needing help at the previous
                    // poll, so one who clears and raises help again is reported again.
                    Set<String> nowNeedingHelp = new HashSet<>();
                    ArrayList<GroupMember> newlyReported = new ArrayList<>();
                    boolean anyoneNeedsHelp = false;
                    for (GroupMember m : polled) {
                        if (m != null && m.getUserId() != null && !m.getUserId().equals(currentUid)
                                && m.isNeedsHelp()) {
                            nowNeedingHelp.add(m.getUserId());
                            if (!sharingPeerIds.contains(m.getUserId())) {
                                newlyReported.add(m);
                            }
                            anyoneNeedsHelp = true;
                        }
                    }
                    sharingPeerIds.clear();
                    sharingPeerIds.addAll(nowNeedingHelp);

                    for (GroupMember m : newlyReported) {
                        dispatchListeners(l -> l.onMemberNeedsHelp(m));
                    }

                    if (anyoneNeedsHelp != anyPeerNeedsHelp) {
                        anyPeerNeedsHelp = anyoneNeedsHelp;
                        boolean anyHelp = anyoneNeedsHelp;
                        dispatchListeners(l -> l.onAnyPeerNeedsHelp(anyHelp));
                    }

                    // The first verified poll always notifies, even with no GPX, so listeners
                    // learn the state is known; an unverified poll keeps the last state.
                    if (gpxDetermined) {
                        boolean changed = (gpxId == null) != (activeGpxFile == null)
                                || (gpxId != null && !gpxId.equals(activeGpxFile));
                        activeGpxFile = gpxId;
                        boolean wasVerified = activeGpxVerified;
                        activeGpxVerified = true;
                        if (changed || !wasVerified) {
                            Log.d(TAG, "active GPX " + (changed ? "changed" : "first-poll")
                                    + " → " + (gpxId != null ? gpxId : "none"));
                            dispatchListeners(l -> l.onActiveGpxChanged(gpxId));
                        }
                    } else {
                        Log.d(TAG, "active GPX state unverified this poll (server file-store probe failed) — keeping last known state");
                    }

                    // Drawings are refetched when 30 s passed since the last fetch or explicit
                    // refresh.
                    long now = System.currentTimeMillis();
                    if (now - lastPollRequestMs > 30_000L) {
                        lastPollRequestMs = now;
                        fetchDrawing();
                    }
                    scheduleNextPoll();
                }

                @Override
                public void onError(String error) {
                    if (epoch != pollEpoch) return;
                    pollInFlight = false;
                    if (memberPollRequested && !destroyed) {
                        pollFailuresCount++;
                        Log.w(TAG, "Member poll failed (" + pollFailuresCount + " in a row): " + error);
                        reportHttpPoll(false, error, 0);
                        scheduleNextPoll();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // With the API executor gone, polling stops and the watchdog is cancelled.
            Log.w(TAG, "Executor shut down, stopping member poll");
            memberPollRequested = false;
            pollInFlight = false;
            mainHandler.removeCallbacks(stallWatchdog);
        }
    }

    public void setActiveGroupName(@Nullable String groupName) {
        // Stored only while a group is active and the name differs; null is compared and written
        // as is.
        if (activeGroupId != null && (groupName != null ? !groupName.equals(this.activeGroupName) : this.activeGroupName != null)) {
            this.activeGroupName = groupName;
            prefs.edit().putString("active_group_name", groupName).apply();
        }
    }

    /**
     * Forces the first post past the throttle and clears a device-conflict pause.
     */
    public void startSharing() {
        forceSend = true;
        sharingLocation = true;
        deviceChanging = false;
        persistActiveGroup();
        scheduleSendNow();
    }

    /**
     * Replaces the drawings locally, saves them and notifies listeners with a copy.
     */
    public final void updateTrackFiles(String groupId, List<Drawing> drawings) {
        trackEntries = drawings;
        trackSignature = Drawing.revisionWithTimes(drawings);
        trackDirty = false;
        persistDrawings(groupId);
        List<Drawing> snapshot = new ArrayList<>(drawings);
        dispatchListeners(l -> l.onDrawingsChanged(snapshot));
    }

    public String getActiveGroupId() {
        return activeGroupId;
    }

    public void setLocationSource(LocationProvider locationSource) {
        this.locationProvider = locationSource;
    }

    public String getActiveGroupName() {
        return activeGroupName;
    }

    public void setNeedsHelp(boolean needsHelp) {
        boolean changed = this.needsHelp != needsHelp;
        this.needsHelp = needsHelp;
        this.needsHelpChangedMs = System.currentTimeMillis();
        prefs.edit().putBoolean("needs_help", needsHelp).apply();

        // Raising help while paused by a device conflict resumes posting with a forced send.
        if (needsHelp && sharingLocation && deviceChanging) {
            forceSend = true;
            deviceChanging = false;
            scheduleSendNow();
        }
        // This posts at once only when a send loop is pending; sendLocation returns early
        // otherwise, and while a post is in flight, whose next tick picks the change up.
        if (sharingLocation) {
            mainHandler.removeCallbacks(sendTick);
            sendLocation();
        }
        if (changed) {
            dispatchListeners(l -> l.onNeedsHelpChanged(needsHelp));
        }
    }

    @Nullable
    public String getGpxContent(@Nullable String id) {
        // Resolves the GPX only for the active group after a verified poll; otherwise returns
        // null.
        if (id == null || !id.equals(activeGroupId) || !activeGpxVerified) return null;
        return ActiveGpxHelper.resolveUrl(activeGpxFile, trackFiles);
    }

    /**
     * Turning sharing on starts the post loop; turning it off stops the loop and tells the server
     * only if sharing was on before.
     */
    public void setSharing(boolean sharingLocation) {
        boolean wasSharing = this.sharingLocation;
        this.sharingLocation = sharingLocation;
        deviceChanging = false;
        relayCooldownUntil = 0L;
        persistActiveGroup();
        if (sharingLocation) {
            scheduleSendNow();
            return;
        }
        cancelSend();
        if (wasSharing) {
            sendShareStopped();
        }
    }

    @Nullable
    public Boolean getCachedFlag(@Nullable String id) {
        return id != null ? enabledFlags.get(id) : null;
    }

    /**
     * Creates the thread on first use and keeps it across stops; the running flag prevents a
     * second tick chain.
     */
    public final void startLoraTx() {
        if (loraRunning) return;
        if (loraThread == null) {
            loraThread = new HandlerThread("GroupLoraTx");
            loraThread.start();
            loraHandler = new Handler(loraThread.getLooper());
        }
        loraRunning = true;
        loraHandler.post(loraTxTick);
    }

    /**
     * Returns "" when no profile is loaded.
     */
    public final String getSelfId() {
        HubSessionStore accountSession = this.accountSession;
        if (accountSession != null && accountSession.getUserProfile() != null) {
            return this.accountSession.getUserProfile().getId();
        }
        return "";
    }

    /**
     * Ignored while already polling. Resets pacing and bumps the epoch so any callback of an
     * earlier request is dropped, then polls at once and arms the watchdog for 20 s later.
     */
    public final void startPolling() {
        if (memberPollRequested) return;
        memberPollRequested = true;
        baseIntervalMs = 900L;
        backoffStep = 0;
        pollInFlight = false;
        pollRetryPending = false;
        pollFailuresCount = 0;
        rateLimited = false;
        pollEpoch++;
        mainHandler.post(pollTick);
        mainHandler.removeCallbacks(stallWatchdog);
        mainHandler.postDelayed(stallWatchdog, 20_000);
    }

    public List<Drawing> getTrackFilesCopy() {
        return new ArrayList<>(trackEntries);
    }

    /**
     * Starts everything for the active group: polling, pending drawings, the send loop unless
     * paused, radio receiver and a forced channel update, then a fresh blackout baseline, a new
     * ride, and the radio tick loop.
     */
    public void restartSession() {
        if (destroyed || activeGroupId == null || activeGroupId.isEmpty()) return;
        startPolling();
        if (trackDirty) {
            trackDirty = false;
            List<Drawing> snapshot = new ArrayList<>(trackEntries);
            dispatchListeners(l -> l.onDrawingsChanged(snapshot));
        }
        if (sharingLocation && !deviceChanging) {
            scheduleSendNow();
        }
        if (radio != null) {
            keyWarningState = 0;
            fetchLoraMembers();
            radio.registerReceiver();
            updateChannel(true);
        }
        blackoutBaseMs = 0L;
        lastLoraRxMs = 0L;
        CrashReporter.addBreadcrumb("GroupLoRa",
                "session start group=" + activeGroupId
                        + " sharing=" + sharingLocation
                        + " radio=" + (radio != null && radio.isConnected()));
        if (diagnostics != null) {
            diagnostics.logEvent("session_start",
                    "group", activeGroupId,
                    "sharing", sharingLocation,
                    "radioUp", radio != null && radio.isConnected());
        }
        resetRideStats();
        startLoraTx();
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    /**
     * No-op while the loop already runs, so a second chain of send ticks is not started.
     */
    public final void scheduleSendNow() {
        if (sendPending) return;
        sendPending = true;
        mainHandler.post(sendTick);
    }

    @Nullable
    public LoraBridge getLoraRadio() { return radio; }

    /**
     * A tick already running sees loraRunning false and does not repost.
     */
    public final void stopLoraTx() {
        loraRunning = false;
        if (loraHandler != null) {
            loraHandler.removeCallbacks(loraTxTick);
        }
    }

    public int getKeyWarningState() { return keyWarningState; }

    /**
     * The epoch bump makes callbacks of a request still in flight return without rescheduling.
     */
    public final void stopPolling() {
        memberPollRequested = false;
        pollInFlight = false;
        pollRetryPending = false;
        pollEpoch++;
        mainHandler.removeCallbacks(pollTick);
        mainHandler.removeCallbacks(stallWatchdog);
    }

    public Location getCurrentLocation() {
        return locationProvider != null ? locationProvider.currentLocation() : null;
    }

    /**
     * Stops polling, posting and radio transmit and unregisters the radio receiver; the radio
     * thread itself stays.
     */
    public void stopSession() {
        stopPolling();
        cancelSend();
        stopLoraTx();

        if (radio != null) radio.unregisterReceiver();
    }

    public String getCurrentUserId() {
        return getSelfId();
    }

    public final void cancelSend() {
        sendPending = false;
        mainHandler.removeCallbacks(sendTick);
    }

    /**
     * Called on a server device-conflict error: pauses posting and tells listeners directly on
     * this thread. The shown name is the text after the first "|", so "device_conflict|Tablet"
     * gives "Tablet"; otherwise "Unknown device".
     */
    public final void onRadioDeviceChanged(@Nullable String deviceName) {
        deviceChanging = true;
        cancelSend();
        String cleanName = "Unknown device";
        if (deviceName != null && deviceName.indexOf('|') >= 0
                && deviceName.indexOf('|') + 1 < deviceName.length()) {
            String stripped = deviceName.substring(deviceName.indexOf('|') + 1).trim();
            if (!stripped.isEmpty()) cleanName = stripped;
        }
        for (GroupSessionListener listener : listeners) {
            listener.onDeviceChanging(cleanName);
        }
    }

    /**
     * Starts polling if stopped, or replaces a pending tick with an immediate one.
     */
    public void refreshMembersNow() {
        if (destroyed || activeGroupId == null || activeGroupId.isEmpty()) return;
        if (!memberPollRequested) {
            startPolling();
            return;
        }
        mainHandler.removeCallbacks(pollTick);
        mainHandler.post(pollTick);
    }

    public boolean isNeedsHelp() { return needsHelp; }

    /**
     * Tracks per-rider range changes for diagnostics: a rider goes stale past 90 s and comes back
     * under 20 s, so ages in between change nothing. Example: 95 s marks stale, 50 s stays stale,
     * 10 s logs a return and counts an arc by source.
     */
    public final void logMemberDiagnostics(List<GroupMember> list) {
        if (diagnostics == null || list == null) return;
        long now = System.currentTimeMillis();
        String selfId = getSelfId();
        for (GroupMember m : list) {
            if (m == null || m.getUserId() == null || m.getUserId().equals(selfId)) continue;
            int riderId = LoraRiderMerger.riderHash(m);
            long age = m.getAgeMs(now);
            // The source is stored as the char code of 'L' or 'N'.
            int source = m.getMode() == GroupMember.ConnectionType.LORA ? 'L' : 'N';
            int help = m.isNeedsHelp() ? 1 : 0;
            // Per rider: {in range (1/0), last source char, last help flag}
            int[] stats = memberStats.get(riderId);
            String who = Integer.toHexString(0xffff & riderId);
            if (stats == null) {
                memberStats.put(riderId, new int[]{1, source, help});
                diagnostics.logEvent("member_seen",
                        "who", who,
                        "name", m.getName() != null ? m.getName() : "?",
                        "src", String.valueOf((char) source),
                        "ageS", age < 0L ? -1L : age / 1000L);
                continue;
            }
            int inRange = stats[0];
            if (inRange == 1 && age > 90_000L) {
                stats[0] = 0;
                diagnostics.logEvent("member_stale", "who", who, "ageS", age / 1000L,
                        "src", String.valueOf((char) source));
            } else if (inRange == 0 && age >= 0L && age < 20_000L) {
                stats[0] = 1;
                diagnostics.logEvent("member_back", "who", who, "ageS", age / 1000L,
                        "src", String.valueOf((char) source));
                CrashReporter.addBreadcrumb("GroupLoRa", "member " + who + " back in range via " + (char) source);
                backInRangeArcs++;
                if (source == 'L') {
                    arcsBackLora++;
                } else {
                    arcsBackNonLora++;
                }
            }
            if (stats[1] != source) {
                stats[1] = source;
                diagnostics.logEvent("member_source", "who", who, "src", String.valueOf((char) source));
            }
            if (stats[2] != help) {
                stats[2] = help;
                diagnostics.logEvent("member_help", "who", who, "help", help == 1);
            }
        }
    }

    public boolean isDeviceChanging() { return deviceChanging; }

    /**
     * Runs only when the member count changes, and warns when two server user ids share the CRC16
     * used on the radio.
     */
    public final void warnHashCollision(List<GroupMember> members) {
        if (members == null || members.size() == lastMemberCount) return;
        lastMemberCount = members.size();
        Map<Integer, String> seen = new HashMap<>();
        for (GroupMember m : members) {
            if (m == null || m.getUserId() == null || m.getUserId().isEmpty()) continue;
            if (LoraRiderMerger.isLoraMember(m)) continue;
            int crc = LoraRiderMerger.crc16(m.getUserId());
            String prior = seen.put(crc, m.getUserId());
            if (prior != null && !prior.equals(m.getUserId())) {
                Log.w(TAG, "LoRa user-id hash COLLISION in group "
                        + activeGroupId + ": users " + prior + " and "
                        + m.getUserId() + " share CRC16 0x"
                        + Integer.toHexString(crc)
                        + " — their radio updates will overwrite each other!");
            }
        }
    }

    public boolean isSharing() { return sharingLocation; }

    /**
     * Runs on the write executor. Radio-only riders are not cached, and a null list removes the
     * cache.
     */
    public final void saveCachedMembers(List<GroupMember> list) {
        if (list == null) {
            prefs.edit().remove("cached_members").commit();
            return;
        }
        try {
            JSONArray array = new JSONArray();
            List<JSONObject> objects = new ArrayList<>();
            List<GroupMember> written = new ArrayList<>();
            for (GroupMember m : list) {
                if (m == null || LoraRiderMerger.isLoraMember(m)) continue;
                JSONObject object = new JSONObject();
                object.put("id", m.getId() != null ? m.getId() : "");
                if (m.getMembershipId() != null) {
                    object.put("membership_id", m.getMembershipId());
                }
                object.put("user_id", m.getUserId() != null ? m.getUserId() : "");
                object.put("name", m.getName() != null ? m.getName() : "");
                if (m.getAvatar() != null) {
                    object.put("avatar", m.getAvatar());
                }
                object.put("role", m.getRole() != null ? m.getRole() : "member");
                object.put("joined_at", m.getJoinedAt() != null ? m.getJoinedAt() : "");
                object.put("is_active", m.isActive());
                object.put("is_sharing_location", m.isSharingLocation());
                object.put("needs_help", m.isNeedsHelp());
                if (m.getLatitude() != null) {
                    object.put("latitude", m.getLatitude());
                }
                if (m.getLongitude() != null) {
                    object.put("longitude", m.getLongitude());
                }
                if (m.getSpeed() != null) {
                    object.put("speed", m.getSpeed());
                }
                if (m.getBorderColor() != null) {
                    object.put("border_color", m.getBorderColor());
                }
                objects.add(object);
                written.add(m);
                array.put(object);
            }
            // Skip the write when nothing but timestamps changed within the last minute.
            String json = array.toString();
            long now = System.currentTimeMillis();
            if (json.equals(lastCachedMembersJson) && now - lastCachedMembersWriteMs < 60_000L
                    && prefs.contains("cached_members")) {
                return;
            }
            // Timestamps are added after the comparison, so only the stored string carries them.
            for (int i = 0; i < objects.size(); i++) {
                JSONObject object = objects.get(i);
                GroupMember m = written.get(i);
                if (m.getLastPingText() != null) {
                    object.put("last_ping_text", m.getLastPingText());
                }
                if (m.getLastSeenMillis() > 0L) {
                    object.put("last_update_millis", m.getLastSeenMillis());
                }
                if (m.getPositionTimeMs() > 0L) {
                    object.put("position_epoch_ms", m.getPositionTimeMs());
                }
            }
            prefs.edit().putString("cached_members", array.toString()).commit();
            lastCachedMembersJson = json;
            lastCachedMembersWriteMs = now;
        } catch (Exception e) {
            Log.w(TAG, "saveCachedMembers failed: " + e.getMessage());
        }
    }

    /**
     * Corrupt JSON removes the stored cache and yields null, as a missing cache does.
     */
    public final List<GroupMember> loadCachedMembers() {
        String json = prefs.getString("cached_members", null);
        if (json == null || json.isEmpty()) return null;
        try {
            return GroupMember.fromJsonArray(new JSONArray(json));
        } catch (Exception e) {
            Log.w(TAG, "loadCachedMembers failed, dropping cache: " + e.getMessage());
            prefs.edit().remove("cached_members").apply();
            return null;
        }
    }

}
