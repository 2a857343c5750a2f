package com.renvaren.dmdplayground.hub.lora;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.license.LicenseChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges group rider data, chat and radio status between this app and the
 * dmdLora service through broadcasts.
 */
@SuppressWarnings("SameParameterValue")
public class LoraBridge {

    private static final String ACTION_SEND_GROUP_DATA = "com.renvaren.dmdlora.SEND_GROUP_DATA";
    private static final String ACTION_GROUP_DATA_RECEIVED = "com.renvaren.dmdlora.GROUP_DATA_RECEIVED";
    private static final String ACTION_SEND_CHAT_MESSAGE = "com.renvaren.dmdlora.SEND_CHAT_MESSAGE";
    private static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.renvaren.dmdlora.CHAT_MESSAGE_RECEIVED";
    private static final String ACTION_STATUS_UPDATE = "com.renvaren.dmdlora.STATUS_UPDATE";
    private static final String ACTION_SEND_FREQUENCY = "com.renvaren.dmdlora.SET_FREQUENCY";

    private static final String DMDLORA_PACKAGE = "com.renvaren.dmdLora";
    private static final String DMDLORA_RECEIVER = "com.renvaren.dmdLora.receiver.Dmd2CommandReceiver";
    private static final String DMDLORA_SERVICE = "com.renvaren.dmdLora.service.LoraService";
    private static final String ACTION_START_LORA = "com.renvaren.dmdlora.START";

    // Status-silence watchdog thresholds.
    private static final long SILENCE_TIMEOUT_MS = 15_000L;        // silent before we nudge
    private static final long RESTART_BACKOFF_BASE_MS = 30_000L;   // min pause between pokes
    private static final long RESTART_BACKOFF_MAX_MS = 10 * 60_000L;
    public volatile int restartCount = 0;

    public interface LoraListener {
        /** Merged rider broadcast from a remote dmdLora peer. */
        void onGroupData(List<GroupMember> members);

        /** A chat message was received over LoRa. */
        void onChatMessage(String senderName, int senderHash, String message, long timestampMs);

        /** Radio status changed (connected, channel, etc.). */
        void onStatusUpdate();
    }

    public final Context context;
    public final LoraRiderMerger groupHelper = new LoraRiderMerger();

    public LoraListener listener;
    public BroadcastReceiver receiver;
    public boolean receiverRegistered = false;
    public LoraGroupKeyManager keyStore;

    // Member list and self-id used when merging received riders
    public MembersSupplier membersSupplier;
    public String myUserId;
    // Active-group lookup for the group_id_hash check on RX.
    public GroupIdSupplier groupIdSupplier;

    // Latest radio status, updated by STATUS_UPDATE.
    public boolean connected = false;
    public volatile boolean disabled = false;       // user-switched off in dmdLora
    public String firmware = "";
    public int channel = -1;
    public int power = -1;
    public boolean lbt = false;
    public String regionDesc = "";

    // Cumulative debug counters reported by dmdLora. -1 = no status yet.
    public volatile long packetsSent = -1;
    public volatile long packetsReceived = -1;
    public volatile long wedgeRecoveries = -1;
    public volatile long rxCrcFails = -1;
    public volatile long relaysSent = -1;
    public volatile long relaysSuppressed = -1;
    public volatile long rxDuplicates = -1;
    public volatile long rxWrongGroup = -1;
    public volatile int loraSecurity = -1;   // current level reported by dmdLora
    public volatile boolean hasGroupKey = false;

    // Wrong-key diagnostic counters. -1 = no status yet.
    public volatile long txNoKey = -1;
    public volatile long rxNoKey = -1;
    public volatile long rxLegacyRejected = -1;

    // Per-session baseline of rxNoKey; an rxNoKey above it marks a key problem.
    // Reset by registerReceiver() so each ride screen entry starts clean.
    public volatile long noKeyBaseline = -1;

    // Status-silence watchdog. lastStatusTime is written from the receiver
    // thread and read on broadcast-loop threads; volatile for cross-thread
    // visibility. 0 = no STATUS_UPDATE received yet this session.
    public volatile long lastStatusTime = 0L;
    // First moment we noticed there was something to transmit while the
    // radio was silent.
    public long firstSilentTime = 0L;
    public long lastRestartTime = 0L;
    public long restartBackoff = RESTART_BACKOFF_BASE_MS;

    /** Minimum interval between open-mode probe transmissions. */
    private static final long OPEN_MODE_PROBE_INTERVAL_MS = 30_000L;

    /** Time of the first group-data TX since the last STATUS_UPDATE. */
    public volatile long firstTxTime = 0L;

    /** Group-data transmissions since the last STATUS_UPDATE. */
    public volatile int txCount = 0;

    /** Last open-mode probe TX time. */
    public volatile long lastOpenProbeTime = 0L;

    // Open mode as reported by dmdLora's STATUS_UPDATE.
    public boolean openMode = false;

    /**
     * True if the license check reports a trusted device.
     */
    public static boolean hasLicense() {
        return LicenseChecker.isTrustedDevice();
    }

    /**
     * Radio indicator state from the key-store status and the no-key counter
     * compared with its session baseline: 0 when none applies, otherwise 2
     * or 3 depending on whether the device is trusted.
     */
    public static int computeRadioState(int status, long baseline, long rxNoKey, boolean trusted) {
        if (status == 2) {
            return trusted ? 2 : 3;
        }
        if (status == 3) {
            return 3;
        }
        if (status == 1
            && baseline >= 0 && rxNoKey > baseline) {
            return trusted ? 2 : 3;
        }
        return 0;
    }

    /** LoRa member seen within the last 30 s. */
    public static boolean isRecentlyActive(GroupMember m, long nowMs) {
        return m.isFromLora() && m.getLastSeenMillis() > 0
            && (nowMs - m.getLastSeenMillis()) < 30_000L;
    }

    /** Active-group gate for outbound chat (case-sensitive). */
    public static boolean matchesGroupId(String chatGroupId, String activeGroupId) {
        return chatGroupId != null && !chatGroupId.isEmpty()
            && chatGroupId.equals(activeGroupId);
    }

    /** 30 s open-mode probe throttle. */
    public static boolean isProbeDue(long nowMs, long lastProbeMs) {
        return nowMs - lastProbeMs >= OPEN_MODE_PROBE_INTERVAL_MS;
    }

    /**
     * The outbound rider-payload selector. Up to two slots: one recently
     * active rider picked by {@code rotation}, then, only when a recently
     * active rider is not yet alerted, older riders rotated after it fill
     * the remaining slot. Riders without a user id, own riders, invisible
     * riders, the local user and positions older than 10 min are skipped.
     */
    public static List selectRiders(List members, String selfUserId,
                                    long nowMs, int rotation) {
        List fresh = new ArrayList();
        List fillers = new ArrayList();
        boolean aidNeeded = false;
        if (members != null) {
            for (Object o : members) {
                GroupMember m = (GroupMember) o;
                if (m == null) continue;
                boolean f = isRecentlyActive(m, nowMs);
                if (f && !m.isAlerted()) aidNeeded = true;
                if (m.getUserId() == null || m.getUserId().isEmpty()
                    || LoraRiderMerger.isLoraMember(m) || !m.isVisible()
                    || m.getUserId().equals(selfUserId)) continue;
                long age = m.getAgeMs(nowMs);
                // Skip unknown ages and positions older than 10 min.
                if (age < 0 || age > 600_000L) continue;
                (f ? fresh : fillers).add(m);
            }
        }
        List slots = new ArrayList(2);
        int base = rotation & 0x7fffffff;
        if (!fresh.isEmpty()) slots.add(fresh.get(base % fresh.size()));
        if (aidNeeded) {
            for (int i = 0; i < fillers.size() && slots.size() < 2; i++) {
                slots.add(fillers.get((base + i) % fillers.size()));
            }
        }
        return slots;
    }

    /**
     * GPS clock offset and fix time on the monotonic clock, both in ms, or
     * null without a valid fix.
     */
    public static long[] computeGpsClock(long fixElapsedNanos, long nowElapsedNanos,
                                        long fixTimeMs) {
        if (fixElapsedNanos > 0 && fixElapsedNanos <= nowElapsedNanos && fixTimeMs > 0) {
            long fixElapsedMs = fixElapsedNanos / 1_000_000L;
            return new long[]{fixTimeMs - fixElapsedMs, fixElapsedMs};
        }
        return null;
    }

    /** Adds the GPS clock extras to a SEND_GROUP_DATA intent when the
     *  location is a GPS fix. */
    public static void putGpsExtras(android.content.Intent intent,
                                    android.location.Location location) {
        if (location == null || !"gps".equals(location.getProvider())) return;
        long elapsedNanos = location.getElapsedRealtimeNanos();
        long[] gps = computeGpsClock(elapsedNanos,
            android.os.SystemClock.elapsedRealtimeNanos(),
            location.getTime());
        if (gps == null) return;
        intent.putExtra("gps_clock_offset_ms", gps[0]);
        intent.putExtra("gps_clock_fix_elapsed_ms", gps[1]);
    }

    /** True once the service has been silent for 15 s and the backoff since the last start attempt has passed. */
    public static boolean shouldStartService(long now, long silentSince,
                                             long lastRestart, long backoff) {
        return silentSince > 0 && now - silentSince >= SILENCE_TIMEOUT_MS
            && now - lastRestart >= backoff;
    }

    /** Receiver routing by action. */
    public static void dispatchChat(LoraBridge b, Intent i) { b.handleChat(i); }
    public static void dispatchGroupData(LoraBridge b, Intent i) { b.handleGroupData(i); }
    public static void dispatchStatus(LoraBridge b, Intent i) { b.handleStatus(i); }

    /**
     * Wall-clock age of a fix minus its monotonic age, or
     * {@code Long.MIN_VALUE} without a valid fix.
     */
    public static long computeGpsDelta(long fixElapsedNanos, long nowElapsedNanos,
                                       long fixTimeMs, long nowMs) {
        if (fixElapsedNanos <= 0 || fixElapsedNanos > nowElapsedNanos
            || fixTimeMs <= 0) {
            return Long.MIN_VALUE;
        }
        return (nowMs - fixTimeMs) - (nowElapsedNanos - fixElapsedNanos) / 1_000_000L;
    }

    /** CRC32 group hash, compared with the packet's group_id_hash. */
    public static int crc32Hash(String s) {
        java.util.zip.CRC32 c = new java.util.zip.CRC32();
        c.update(s.getBytes());
        return (int) c.getValue();
    }

    /**
     * Position age of a fix in ms: from the monotonic stamp when valid,
     * else from wall-clock time, else 0.
     */
    public static long computeAgeMs(long fixElapsedNanos, long nowElapsedNanos,
                                    long fixTimeMs, long nowMs) {
        if (fixElapsedNanos > 0 && fixElapsedNanos <= nowElapsedNanos)
            return (nowElapsedNanos - fixElapsedNanos) / 1_000_000L;
        if (fixTimeMs > 0 && fixTimeMs <= nowMs) return nowMs - fixTimeMs;
        return 0L;
    }

    /** GPS-fix delta, or MIN_VALUE for non-GPS/no-fix. */
    public static long gpsOffsetFor(android.location.Location l, long nowMs) {
        if (l == null || !"gps".equals(l.getProvider())) return Long.MIN_VALUE;
        long fixElapsed = l.getElapsedRealtimeNanos();
        return computeGpsDelta(fixElapsed,
            android.os.SystemClock.elapsedRealtimeNanos(), l.getTime(), nowMs);
    }

    /** Wire position age of a location fix. */
    public static long locationAgeMs(android.location.Location l, long nowMs) {
        if (l == null) return 0;
        return computeAgeMs(
            l.getElapsedRealtimeNanos(),
            android.os.SystemClock.elapsedRealtimeNanos(), l.getTime(),
            nowMs);
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public LoraBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    // ── Suppliers ──────────────────────────────────────────────────────────────

    public interface MembersSupplier {
        /** Return the current member list. */
        List getMembers();
    }

    /**
     * Resolves the active group's id so an RX tagged with a different group_id_hash is
     * dropped rather than merged. Null / no-hash falls back to open reception.
     */
    public interface GroupIdSupplier {
        /** Active group's id, or null when no group is joined. */
        String getGroupId();
    }

    // ── Configuration ─────────────────────────────────────────────────────────

    public void setListener(LoraListener listener) {
        this.listener = listener;
    }

    public void setKeyStore(LoraGroupKeyManager keyStore) {
        this.keyStore = keyStore;
    }

    public void setMembersSupplier(MembersSupplier supplier, String selfUserId) {
        this.membersSupplier = supplier;
        this.myUserId = selfUserId;
    }

    public void setGroupIdSupplier(GroupIdSupplier supplier) {
        this.groupIdSupplier = supplier;
    }

    // ── Receiver lifecycle ────────────────────────────────────────────────────

    public void registerReceiver() {
        // New ride session: clear the silence clock.
        firstSilentTime = 0L;
        // Enable the key store for this session.
        if (keyStore != null) keyStore.enable();
        // Reset the no-key baseline so a prior ride's counter value doesn't
        // immediately mark the new session as a wrong-key session.
        noKeyBaseline = rxNoKey;
        if (receiverRegistered) return;

        // Drop any cached signature result so the check below runs again.
        LoraSignatureGuard.invalidateCache();

        // Only register when the installed dmdLora passes the signature check.
        if (!isServiceAvailable()) return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                switch (intent.getAction()) {
                    case ACTION_GROUP_DATA_RECEIVED:
                        dispatchGroupData(LoraBridge.this, intent);
                        break;
                    case ACTION_CHAT_MESSAGE_RECEIVED:
                        dispatchChat(LoraBridge.this, intent);
                        break;
                    case ACTION_STATUS_UPDATE:
                        dispatchStatus(LoraBridge.this, intent);
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GROUP_DATA_RECEIVED);
        filter.addAction(ACTION_STATUS_UPDATE);
        filter.addAction(ACTION_CHAT_MESSAGE_RECEIVED);

        // Senders must always hold dmdLora's LORA_BRIDGE permission.
        String permission = getLoraPermission();
        if (permission == null) permission = "com.renvaren.dmdlora.permission.LORA_BRIDGE";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, permission, null);
            }
            receiverRegistered = true;
            Log.d("DMD2PGLora", "Receiver registered for actions: " +
                    ACTION_GROUP_DATA_RECEIVED + ", " +
                    ACTION_STATUS_UPDATE + ", " +
                    ACTION_CHAT_MESSAGE_RECEIVED + " (permission=" + (permission != null ? "required" : "open") + ")");
        } catch (Exception e) {
            Log.e("DMD2PGLora", "Failed to register LoRa receiver: " + e.getMessage());
        }
    }

    public void unregisterReceiver() {
        if (!receiverRegistered) return;
        try {
            if (receiver != null) context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w("DMD2PGLora", "Failed to unregister receiver: " + e.getMessage());
        }
        receiverRegistered = false;
    }

    /** Tear down all receivers and listener references. Call from {@code onDestroy()}. */
    public void release() {
        unregisterReceiver();
        receiver = null;
        listener = null;
    }

    /** True when the installed dmdLora passes the signature check. */
    public final boolean isServiceAvailable() {
        return LoraSignatureGuard.isLoraAvailable(context);
    }

    /**
     * LORA_BRIDGE permission to require from senders: returned when dmdLora
     * holds it or the check fails, null when dmdLora does not hold it.
     */
    public final String getLoraPermission() {
        int granted;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(DMDLORA_PACKAGE, 0);
            granted = packageManager.checkPermission("com.renvaren.dmdlora.permission.LORA_BRIDGE",
                    DMDLORA_PACKAGE);
        } catch (Exception e) {
            return "com.renvaren.dmdlora.permission.LORA_BRIDGE";
        }
        if (granted == PackageManager.PERMISSION_GRANTED) {
            return "com.renvaren.dmdlora.permission.LORA_BRIDGE";
        }
        return null;
    }

    /**
     * Starts the LoRa service directly when it has stayed silent since
     * {@code silentSince}, doubling the backoff after each attempt.
     */
    public final void tryStartService(long silentSince) {
        long now = System.currentTimeMillis();
        if (disabled || !isServiceAvailable()
                || !shouldStartService(now, silentSince, lastRestartTime, restartBackoff)) {
            return;
        }
        lastRestartTime = now;
        restartCount++;
        restartBackoff = Math.min(restartBackoff * 2L, RESTART_BACKOFF_MAX_MS);
        try {
            Intent intent = new Intent(ACTION_START_LORA);
            intent.setComponent(new ComponentName(DMDLORA_PACKAGE, DMDLORA_SERVICE));
            context.startForegroundService(intent);
            Log.w("DMD2PGLora", "LoRa service status silent " + (now - silentSince) / 1000L
                    + "s \u2014 direct foreground start attempted");
        } catch (Throwable e) {
            Log.d("DMD2PGLora", "Direct LoRa service start unavailable: " + e.getMessage());
        }
    }

    // ── Outbound ──────────────────────────────────────────────────────────────

    // Rotation counter for selectRiders(), advanced on every send attempt.
    public int rotationIndex = 0;

    /**
     * Build and send a SEND_GROUP_DATA broadcast with up to two group riders
     * and, when sharing, the local user's own position.
     *
     * @param sharingLocation your own rider broadcasts your current coordinates
     * @param needsHelp       sets the help bit in your own status
     * @return true when a regular (non-probe) transmission went out
     */
    public boolean sendGroupData(String groupId, String groupName,
                                 List members,
                                 String selfUserId,
                                 String selfUserName,
                                 android.location.Location myLocation,
                                 boolean sharingLocation,
                                 boolean needsHelp,
                                 boolean alerted) {
        if (groupId == null || groupId.isEmpty() || selfUserId == null || selfUserId.isEmpty()) {
            return false;
        }

        if (!isServiceAvailable()) return false;
        if (disabled) {
            // Switched off in dmdLora's service: no TX, no starting it.
            return false;
        }
        // Open mode only sends a throttled probe.
        boolean openModeProbe = false;
        if (openMode) {
            long nowProbe = System.currentTimeMillis();
            if (!isProbeDue(nowProbe, lastOpenProbeTime)) return false;
            openModeProbe = true;
        } else if (!connected) {
            // Radio not connected: start the silence clock and let the
            // watchdog decide whether to start the service.
            long now = System.currentTimeMillis();
            if (firstSilentTime == 0) firstSilentTime = now;
            tryStartService(Math.max(lastStatusTime, firstSilentTime));
            return false;
        }

        boolean sent = false;
        try {
            long nowTx = System.currentTimeMillis();
            List slots =
                selectRiders(members, selfUserId, nowTx, rotationIndex++);

            JSONArray ridersArray = new JSONArray();
            for (Object o : slots) {
                GroupMember m = (GroupMember) o;
                JSONObject rider = new JSONObject();
                rider.put("user_id", m.getUserId());
                rider.put("display_name", m.getName() != null ? m.getName() : "");
                rider.put("lat", m.getLatitude());
                rider.put("lon", m.getLongitude());
                rider.put("speed", parseSpeed(m.getSpeed()));
                int st = 0;
                if (m.isSharingLocation()) st |= 0x01;
                if (m.isNeedsHelp())       st |= 0x02;
                if (m.isPinned())          st |= 0x04;
                if (m.isAlerted())         st |= 0x08;
                if (m.isNotified())        st |= 0x10;
                if (m.isVisible())  st |= 0x20;
                rider.put("status", st);

                // position_age_s / timestamp tell receivers how old the fix is.
                long age = Math.max(0L, m.getAgeMs(nowTx));
                rider.put("position_age_s", age / 1000L);
                rider.put("timestamp", (nowTx - age) / 1000L);

                ridersArray.put(rider);
            }

            // If we're sharing, append our own current location as a rider entry.
            if (sharingLocation && myLocation != null) {
                JSONObject me = new JSONObject();
                me.put("user_id", selfUserId);
                if (selfUserName != null) me.put("display_name", selfUserName);
                me.put("lat", myLocation.getLatitude());
                me.put("lon", myLocation.getLongitude());
                me.put("speed", myLocation.hasSpeed() ? myLocation.getSpeed() * 3.6 : 0.0);
                int st = needsHelp ? 0x03 : 0x01;
                if (alerted) st |= 0x08;
                if (connected) st |= 0x10;
                me.put("status", st);
                long selfAge = locationAgeMs(myLocation, nowTx);
                me.put("position_age_s", selfAge / 1000L);
                me.put("timestamp", (nowTx - selfAge) / 1000L);
                ridersArray.put(me);
            }

            // Never emit a broadcast for zero riders.
            if (ridersArray.length() == 0) {
                Log.d("DMD2PGLora", "TX skipped — empty riders payload"
                        + " (sharing=" + sharingLocation + ", myLoc=" + (myLocation != null) + ")");
                return false;
            }

            Intent intent = new Intent(ACTION_SEND_GROUP_DATA);
            intent.putExtra("group_id", groupId);
            if (groupName != null) intent.putExtra("group_name", groupName);
            intent.putExtra("riders_json", ridersArray.toString());
            intent.putExtra("sender_user_id", selfUserId);
            // Group key extras, when the key store has a key for this group.
            putGroupKey(intent, groupId);
            // GPS clock extras for GPS fixes.
            putGpsExtras(intent, myLocation);

            intent.setComponent(new ComponentName(DMDLORA_PACKAGE, DMDLORA_RECEIVER));
            context.sendBroadcast(intent);
            if (openModeProbe) {
                lastOpenProbeTime = nowTx;
                Log.d("DMD2PGLora", "TX probe in Open Mode");
                return false;
            }

            sent = true;
            // Count real transmissions since the last STATUS_UPDATE and let
            // the watchdog check for a silent service.
            if (firstTxTime == 0L) firstTxTime = nowTx;
            txCount++;
            tryStartService(firstTxTime);

            Log.d("DMD2PGLora", "TX → DMDLora: " + ridersArray.length() + " riders"
                    + ", group=" + groupId + ", sharing=" + sharingLocation + ", help=" + needsHelp
                    + ", radio=" + (connected ? "up" : isDisabled() ? "off-by-user" : "down"));
            return true;
        } catch (JSONException e) {
            Log.e("DMD2PGLora", "sendGroupData JSON error: " + e.getMessage());
            return sent;
        } catch (Exception e) {
            Log.e("DMD2PGLora", "sendGroupData error: " + e.getMessage());
            return sent;
        }
    }

    /** Adds the group key extras for {@code groupId} when the key store has a key. */
    public final void putGroupKey(Intent intent, String groupId) {
        LoraGroupKeyManager keyStore = this.keyStore;
        if (keyStore != null) {
            keyStore.request(groupId);
            LoraGroupKeyManager.GroupKey groupKey = this.keyStore.getKey(groupId);
            if (groupKey != null) {
                intent.putExtra("group_key", groupKey.key);
                intent.putExtra("group_key_ver", groupKey.keyVersion);
                intent.putExtra("lora_security", groupKey.level);
            }
        }
    }

    /** Parses a speed string, 0 when empty or not a number. */
    public final double parseSpeed(String speed) {
        if (speed != null && !speed.isEmpty()) {
            try {
                return Double.parseDouble(speed.trim());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Send a chat message over LoRa; only for the active group's chat.
     */
    public boolean sendChat(String chatGroupId, String message) {
        if (message == null || message.isEmpty()) return false;
        // Service absent (not installed / wrong signer): inert no-op.
        if (!isServiceAvailable()) return false;
        // No chat in Open Mode.
        if (openMode) return false;
        // Only send a chat row when its group is the active group.
        String activeGroupId = groupIdSupplier != null ? groupIdSupplier.getGroupId() : null;
        if (!matchesGroupId(chatGroupId, activeGroupId)) {
            Log.d("DMD2PGLora", "chat TX skipped — not the active group's chat");
            return false;
        }
        Intent intent = new Intent(ACTION_SEND_CHAT_MESSAGE);
        intent.putExtra("message", message);
        // Pin the delivery to dmdLora's command receiver.
        intent.setComponent(new ComponentName(DMDLORA_PACKAGE, DMDLORA_RECEIVER));
        try {
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            Log.e("DMD2PGLora", "sendChatOverLora error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Push frequency settings to dmdLora via SET_FREQUENCY broadcast.
     *
     * @param channel  channel index
     * @param power    power index
     * @param lbt      Listen-Before-Talk
     * @param regionId region description, sent only when not null
     */
    public void sendFrequencyConfig(int channel, int power, boolean lbt, String regionId) {
        if (!isServiceAvailable()) return;
        Intent intent = new Intent(ACTION_SEND_FREQUENCY);
        intent.putExtra("channel", channel);
        intent.putExtra("power", power);
        intent.putExtra("lbt", lbt);
        if (regionId != null) intent.putExtra("region_desc", regionId);
        intent.setComponent(new ComponentName(DMDLORA_PACKAGE, DMDLORA_RECEIVER));
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("DMD2PGLora", "sendFrequencyConfig error: " + e.getMessage());
        }
    }

    // ── Inbound handlers ──────────────────────────────────────────────────────

    public final void handleGroupData(Intent intent) {
        String ridersJson = intent.getStringExtra("riders_json");
        if (ridersJson == null) {
            Log.d("DMD2PGLora", "RX dropped — riders_json extra missing");
            return;
        }
        if (listener == null) {
            Log.d("DMD2PGLora", "RX dropped — listener not yet wired");
            return;
        }
        // Drop packets tagged for another group, only when a group is active
        // and the packet carries a hash.
        String expectedGroupId = groupIdSupplier != null ? groupIdSupplier.getGroupId() : null;
        if (intent.hasExtra("group_id_hash") && expectedGroupId != null && !expectedGroupId.isEmpty()) {
            int packetHash = intent.getIntExtra("group_id_hash", 0);
            if (packetHash != crc32Hash(expectedGroupId)) {
                Log.d("DMD2PGLora", "RX dropped — group hash mismatch"
                        + " (packet=" + Integer.toHexString(packetHash) + ")");
                return;
            }
        }
        try {
            JSONArray array = new JSONArray(ridersJson);

            if (membersSupplier != null) {
                List currentMembers = membersSupplier.getMembers();
                Log.d("DMD2PGLora", "RX from DMDLora: " + array.length() + " riders"
                        + ", current cache=" + (currentMembers == null ? "null" : currentMembers.size())
                        + ", myUserId=" + (myUserId != null ? myUserId.substring(0, Math.min(8, myUserId.length())) + "..." : "null"));
                List current = currentMembers != null ? currentMembers : new ArrayList();
                // Hash of our own id so the merger can skip our own riders;
                // 0 when the own id is not known yet.
                int selfHash = myUserId != null ? LoraRiderMerger.crc16(myUserId) : 0;
                List merged = groupHelper.mergeLoraData(current, array, selfHash);
                if (merged != null) {
                    listener.onGroupData(merged);
                }
            } else {
                Log.d("DMD2PGLora", "RX dropped — membersSupplier not set");
            }
        } catch (JSONException e) {
            Log.e("DMD2PGLora", "handleGroupDataReceived JSON error: " + e.getMessage());
        }
    }

    public final void handleChat(Intent intent) {
        String senderName = intent.getStringExtra("sender_name");
        int senderHash = intent.getIntExtra("sender_hash", 0);
        String message = intent.getStringExtra("message");
        long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());
        Log.d("DMD2PGLora", "CHAT RX from DMDLora: sender=" + senderName
                + " hash=" + senderHash
                + " msg=" + (message == null ? "null" : message.length() + "B")
                + " ts=" + timestamp);
        // Drop our own messages echoed back.
        if (senderHash != 0 && myUserId != null
                && senderHash == LoraRiderMerger.crc16(myUserId)) {
            Log.d("DMD2PGLora", "CHAT RX dropped — own echo");
            return;
        }
        if (message == null || listener == null) return;
        listener.onChatMessage(senderName, senderHash, message, timestamp);
    }

    public final void handleStatus(Intent intent) {
        // Any genuine STATUS_UPDATE is proof of a live LoRa service.
        lastStatusTime = System.currentTimeMillis();
        firstTxTime = 0L; // clear the new-service watchdog counter
        txCount = 0;
        connected = intent.getBooleanExtra("connected", false);
        firmware = intent.getStringExtra("firmware");
        channel = intent.getIntExtra("channel", -1);
        power = intent.getIntExtra("power", -1);
        lbt = intent.getBooleanExtra("lbt", false);
        regionDesc = intent.getStringExtra("region_desc");
        openMode = intent.getBooleanExtra("open_mode", false);
        // Absent "enabled" counts as enabled.
        boolean radioEnabled = intent.getBooleanExtra("enabled", true);
        disabled = !radioEnabled;

        // Debug counters; default -1 so we can tell "not yet seen".
        packetsSent = intent.getLongExtra("packets_sent", -1L);
        packetsReceived = intent.getLongExtra("packets_received", -1L);
        wedgeRecoveries = intent.getLongExtra("wedge_recoveries", -1L);
        rxCrcFails = intent.getLongExtra("rx_crc_fails", -1L);
        relaysSent = intent.getLongExtra("relays_sent", -1L);
        relaysSuppressed = intent.getLongExtra("relays_suppressed", -1L);
        rxDuplicates = intent.getLongExtra("rx_duplicates", -1L);
        rxWrongGroup = intent.getLongExtra("rx_wrong_group", -1L);
        loraSecurity = intent.getIntExtra("lora_security", -1);
        hasGroupKey = intent.getBooleanExtra("has_group_key", false);
        txNoKey = intent.getLongExtra("tx_no_key", -1L);
        rxNoKey = intent.getLongExtra("rx_no_key", -1L);
        rxLegacyRejected = intent.getLongExtra("rx_legacy_rejected", -1L);

        // Capture the no-key baseline the first time we see a non-negative
        // rxNoKey this session.
        if (noKeyBaseline < 0 && rxNoKey >= 0) noKeyBaseline = rxNoKey;

        // A connected radio resets the restart backoff.
        if (connected) restartBackoff = RESTART_BACKOFF_BASE_MS;

        Log.d("DMD2PGLora", "STATUS_UPDATE: connected=" + connected
                + " enabled=" + radioEnabled
                + " channel=" + channel + " power=" + power
                + " lbt=" + lbt + " fw=" + firmware + " region=" + regionDesc
                + " openMode=" + openMode);
        if (listener != null) listener.onStatusUpdate();
    }

    // ── Status getters ────────────────────────────────────────────────────────

    /** True only if the most recent STATUS_UPDATE said dmdLora's radio is connected. */
    public boolean isConnected() {
        return connected;
    }

    /** True when the radio was switched off in dmdLora. */
    public boolean isDisabled() {
        return disabled;
    }

    /** Last Listen-Before-Talk flag reported by dmdLora. */
    public boolean isLbt() {
        return lbt;
    }

    /** Last open-mode flag reported by dmdLora. */
    public boolean isOpenMode() {
        return openMode;
    }

    /** Time of the last STATUS_UPDATE, 0 if none yet. */
    public long getLastStatusTime() {
        return lastStatusTime;
    }

    /** Last channel number reported by dmdLora, or -1 if never seen. */
    public int getChannel() {
        return channel;
    }

    /** Last firmware string reported by dmdLora, "" before the first status. */
    public String getFirmware() {
        return firmware;
    }

    /** Last power_ix reported by dmdLora, or -1 if never seen. */
    public int getPower() {
        return power;
    }

    /** Last region description reported by dmdLora, "" before the first status. */
    public String getRegionDesc() {
        return regionDesc;
    }

    // Debug counter getters. -1 means "no status update observed yet".
    public long getRxCrcFails() {
        return rxCrcFails;
    }

    public boolean hasGroupKey() {
        return hasGroupKey;
    }

    public int getLoraSecurity() {
        return loraSecurity;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public long getPacketsSent() {
        return packetsSent;
    }

    public long getRelaysSent() {
        return relaysSent;
    }

    /** Legacy L1 packets dropped by dmdLora. */
    public long getRxLegacyRejected() {
        return rxLegacyRejected;
    }

    public long getRxNoKey() {
        return rxNoKey;
    }

    public long getTxNoKey() {
        return txNoKey;
    }

    public long getWedgeRecoveries() {
        return wedgeRecoveries;
    }

    /** Direct service start attempts made by the watchdog. */
    public int getRestartCount() {
        return restartCount;
    }

    public int getTxCount() {
        return txCount;
    }

    public long getFirstTxTime() {
        return firstTxTime;
    }

    /**
     * Radio indicator state for the active group: 0 without a key store or
     * group, while the radio is down or switched off, and in open mode;
     * otherwise {@link #computeRadioState(int, long, long, boolean)}.
     */
    public int getRadioState(String activeGroupId) {
        if (keyStore == null || activeGroupId == null) return 0;
        if (!connected || disabled) return 0;
        if (openMode) return 0;
        int st = computeRadioState(
                keyStore.getStatus(activeGroupId),
                noKeyBaseline, rxNoKey, LicenseChecker.isTrustedDevice());
        return st;
    }

}
