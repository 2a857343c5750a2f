package com.renvaren.dmdplayground.hub.lora;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.HubGroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GroupHub-owned bridge to the DMDLora app.
 *
 * <p>This class registers broadcast receivers and sends intents in the
 * GroupHub process. DMDLora's {@code Dmd2CommandReceiver} is targeted
 * explicitly with the SEND_GROUP_DATA / SEND_CHAT_MESSAGE / SET_FREQUENCY
 * actions, so no custom IPC channel is needed beyond the standard
 * explicit broadcast.</p>
 *
 * <p>Lifecycle is owned by the activity — call {@link #onResume} from
 * onResume and {@link #onPause} from onPause. {@link Listener} callbacks
 * fire on the main thread.</p>
 */
public class LoraGroupBridge {

    private static final String TAG = "DMD2PGLora";

    // If DMDLora's status pushes stop arriving for this long while we
    // keep sending, assume the service may have been killed and try to
    // poke it back via a direct foreground-service start.
    static final long SERVICE_SILENT_THRESHOLD_MS = 15_000L;
    private static final long SERVICE_REVIVE_INTERVAL_MS = 30_000L;

    // Open Mode is an RX-only posture of DMDLora. Instead of normal TX we
    // send an occasional probe at this interval.
    static final long OPEN_MODE_PROBE_MS = 30_000L;

    // Revive backoff: the interval doubles after every attempt, up to 10
    // minutes, and resets whenever the radio reports connected.
    private static final long MAX_REVIVE_INTERVAL_MS = 10 * 60_000L;

    // Riders whose last fix is older than this are not echoed over LoRa.
    private static final long ECHO_MAX_AGE_MS = 600_000L;
    // Maximum number of other riders echoed in one send.
    private static final int MAX_ECHOED_RIDERS = 8;

    // "We don't know yet" sentinel for the GPS wall-clock-skew suggestion
    // ({@link #wallClockSkewMs}) so callers can tell an unknown reading
    // apart from a genuine zero skew — same convention as {@code -1} for
    // {@link #getRadioPacketsSent} before the first status push.
    public static final long SKEW_UNKNOWN = Long.MIN_VALUE;

    // Intent actions exchanged with DMDLora.
    public static final String ACTION_SEND_GROUP_DATA = "com.renvaren.dmdlora.SEND_GROUP_DATA";
    public static final String ACTION_SEND_CHAT_MESSAGE = "com.renvaren.dmdlora.SEND_CHAT_MESSAGE";
    public static final String ACTION_SET_FREQUENCY = "com.renvaren.dmdlora.SET_FREQUENCY";
    public static final String ACTION_STOP = "com.renvaren.dmdlora.STOP";
    public static final String ACTION_GROUP_DATA_RECEIVED = "com.renvaren.dmdlora.GROUP_DATA_RECEIVED";
    public static final String ACTION_STATUS_UPDATE = "com.renvaren.dmdlora.STATUS_UPDATE";
    public static final String ACTION_CHAT_MESSAGE_RECEIVED = "com.renvaren.dmdlora.CHAT_MESSAGE_RECEIVED";

    // Permission used to gate our receiver (see
    // {@link #bridgePermissionOrNull}), so that other apps cannot inject
    // riders_json / chat payloads into GroupHub's UI.
    public static final String PERMISSION_LORA_BRIDGE =
            "com.renvaren.dmdlora.permission.LORA_BRIDGE";

    // DMDLora explicit targets — the bridge sends TX intents to a known
    // package + receiver instead of relying on an implicit broadcast.
    private static final String DMDLORA_PKG = "com.renvaren.dmdLora";
    private static final String DMDLORA_RECEIVER = "com.renvaren.dmdLora.receiver.Dmd2CommandReceiver";
    // Foreground-service target used by maybeReviveLoraService() when
    // DMDLora seems to have died; started with the START action below.
    private static final String DMDLORA_SERVICE = "com.renvaren.dmdLora.service.LoraService";
    private static final String DMDLORA_ACTION_START = "com.renvaren.dmdlora.START";

    private static final boolean DEBUG_VERBOSE = true;

    public interface Listener {
        /** Riders received over LoRa were merged into the member list. */
        void onLoraMembersMerged(List<HubGroupMember> mergedMembers);

        /** DMDLora received a hub-formatted chat over LoRa. */
        void onLoraChatReceived(String senderName, int senderHash, String text, long packetTimestamp);

        /** DMDLora radio state changed (status push). */
        void onLoraStatusChanged();
    }

    /** Returns the current cached group members, used to merge. */
    public interface MembersSupplier {
        List<HubGroupMember> getMembers();
    }

    /**
     * Returns the id of the group whose LoRa traffic the app should act on
     * (the locally-active group). {@code null} when unavailable — outbound
     * chat mirroring then stays off, while inbound riders are accepted
     * without the group-hash check.
     */
    public interface ActiveGroupIdSupplier {
        String getActiveGroupId();
    }

    private final Context context;
    private Listener listener;
    private MembersSupplier membersSupplier;
    private ActiveGroupIdSupplier activeGroupIdSupplier;
    private String myUserIdForFiltering;

    private BroadcastReceiver loraReceiver;
    private LoraGroupKeys groupKeys;
    private int echoRotation = 0;
    private final LoraDataMerger dataMerger = new LoraDataMerger();
    private boolean registered = false;

    private boolean loraConnected = false;
    private String loraFirmware = "";
    private int loraChannel = -1;
    private int loraPower = -1;
    private boolean loraLbt = false;
    private String loraRegionDesc = "";
    private boolean loraOpenMode = false;

    // Wall-clock time of the last STATUS_UPDATE we received from DMDLora
    // (0 = never yet this process). Used to detect a potentially-killed
    // service — see maybeReviveLoraService().
    private volatile long lastStatusUpdateMs = 0;
    // Wall-clock time of the first send attempt while the radio is not
    // connected — acts as the floor of the "is the service silent?" window
    // so a process that never saw a status push still gets a revive anchor.
    private long firstSendMs = 0;
    // Wall-clock time of the last direct foreground-service start
    // maybeReviveLoraService() attempted (all outcomes). Drives the
    // backoff below.
    private long lastServiceReviveAttemptMs = 0;
    // Cumulative revive attempts since construction.
    private volatile int reviveAttempts = 0;
    // Current interval between revive attempts.
    private long reviveBackoffMs = SERVICE_REVIVE_INTERVAL_MS;
    // Set from DMDLora's reported `enabled` flag; a service the user
    // turned off must not trigger revives or sends.
    private volatile boolean loraDisabledByUser = false;
    // Wall-clock time of the last probe TX made while the radio is in
    // Open Mode.
    private volatile long lastOpenModeProbeMs = 0;

    // DMDLora radio counters as last reported in STATUS_UPDATE; -1 until
    // the running DMDLora build first reports them.
    private volatile long radioPacketsSent = -1;
    private volatile long radioPacketsReceived = -1;
    private volatile long radioWedgeRecoveries = -1;
    private volatile long radioCrcFails = -1;
    private volatile long radioRelaysSent = -1;
    private volatile long radioRelaysSuppressed = -1;
    private volatile long radioRxDuplicates = -1;
    private volatile long radioRxWrongGroup = -1;
    // Outstanding unanswered TX traffic since the last status push.
    private volatile long unansweredSinceMs = 0;
    private volatile int unansweredSends = 0;

    public LoraGroupBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /** Wire the group-key cache used to protect outbound packets. */
    public void setGroupKeys(LoraGroupKeys groupKeys) {
        this.groupKeys = groupKeys;
    }

    /**
     * Whether the installed DMDLora APK is the genuine build
     * (see {@link DmdLoraTrust}). Every send and the receiver
     * registration are gated on it.
     */
    private boolean loraAppTrusted() {
        return DmdLoraTrust.isGenuine(context);
    }

    public void onResume() {
        // Restart the "silent since" floor for the revive heuristic.
        firstSendMs = 0;
        // Pick up any key changes made while we weren't foreground.
        if (groupKeys != null) groupKeys.refreshOnNextUse();
        // Re-verify DMDLora only when (re)registering, so the trust verdict
        // tracks the installed package without re-checking on every send.
        if (!registered) DmdLoraTrust.invalidate();
        if (!registered && loraAppTrusted()) {
            loraReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || intent.getAction() == null) return;
                    String action = intent.getAction();
                    switch (action) {
                        case ACTION_GROUP_DATA_RECEIVED:
                            handleGroupDataReceived(intent);
                            break;
                        case ACTION_STATUS_UPDATE:
                            handleStatusUpdate(intent);
                            break;
                        case ACTION_CHAT_MESSAGE_RECEIVED:
                            handleChatReceived(intent);
                            break;
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_GROUP_DATA_RECEIVED);
            filter.addAction(ACTION_STATUS_UPDATE);
            filter.addAction(ACTION_CHAT_MESSAGE_RECEIVED);
            try {
                // RECEIVER_EXPORTED + a receive-permission gate: riders,
                // status and chat payloads come from DMDLora, another
                // package.
                //
                // We gate on {@link #PERMISSION_LORA_BRIDGE} when the
                // installed DMDLora holds it, so other apps cannot spoof
                // payloads; the gate stays in place even if DMDLora does
                // not hold it.
                String requiredPermission = bridgePermissionOrNull();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(loraReceiver, filter, requiredPermission, null, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(loraReceiver, filter, requiredPermission, null);
                }
                registered = true;

                if (DEBUG_VERBOSE) {
                    Log.d(TAG, "Receiver registered for actions: " + ACTION_GROUP_DATA_RECEIVED +
                            ", " + ACTION_STATUS_UPDATE + ", " + ACTION_CHAT_MESSAGE_RECEIVED +
                            " (permission=" + (requiredPermission != null ? "required" : "open") + ")");
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to register LoRa receiver: " + e.getMessage());
            }
        }
    }

    /**
     * Returns {@link #PERMISSION_LORA_BRIDGE}, whether or not the installed
     * DMDLora holds it (a warning is logged when it does not).
     * Caller passes the result straight to
     * {@link Context#registerReceiver} — a null permission argument means
     * "no protection."
     */
    private String bridgePermissionOrNull() {
        try {
            PackageManager pm = context.getPackageManager();
            // Throws when DMDLora is not installed.
            pm.getPackageInfo(DMDLORA_PKG, 0);
            int status = pm.checkPermission(PERMISSION_LORA_BRIDGE, DMDLORA_PKG);
            if (status != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "DMDLora does not hold the bridge permission");
            }
            return PERMISSION_LORA_BRIDGE;
        } catch (Exception e) {
            // DMDLora missing or package info unavailable: keep the gate.
            return PERMISSION_LORA_BRIDGE;
        }
    }

    public void onPause() {
        if (!registered) return;
        if (loraReceiver != null) {
            try {
                context.unregisterReceiver(loraReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister receiver: " + e.getMessage());
            }
        }
        registered = false;
    }

    public void onDestroy() {
        onPause();
        loraReceiver = null;
        listener = null;
    }

    // ----------------------------------------------------------------------
    // Send paths
    // ----------------------------------------------------------------------

    /**
     * Encode and dispatch the current riders + my own position to DMDLora
     * for OTA broadcast. Returns true if a normal (non-probe) intent was
     * dispatched.
     */
    public boolean sendGroupData(String groupId,
                                 String groupName,
                                 List<HubGroupMember> members,
                                 String myUserId,
                                 String myDisplayName,
                                 Location myLocation,
                                 boolean locationSharingEnabled,
                                 boolean needsHelp,
                                 boolean hasInternet) {
        if (groupId == null || groupId.isEmpty()) return false;
        if (myUserId == null || myUserId.isEmpty()) return false;
        if (!loraAppTrusted()) return false;
        // User turned DMDLora off: nothing would receive this.
        if (loraDisabledByUser) return false;

        // Open Mode = DMDLora won't transmit normally. At most one probe
        // per OPEN_MODE_PROBE_MS is sent; all other sends are skipped.
        // Otherwise, while the radio is not connected, nothing is sent and
        // the revive heuristic is given a chance to restart DMDLora.
        boolean probeTx = false;
        if (loraOpenMode) {
            if (!openModeProbeDue(System.currentTimeMillis(), lastOpenModeProbeMs)) return false;
            probeTx = true;
        } else if (!loraConnected) {
            long nowMs = System.currentTimeMillis();
            if (firstSendMs == 0) firstSendMs = nowMs;
            maybeReviveLoraService(Math.max(lastStatusUpdateMs, firstSendMs));
            return false;
        }

        boolean dispatched = false;
        try {
            long nowTime = System.currentTimeMillis();
            List<HubGroupMember> nearby = new ArrayList<>();
            if (members != null) {
                for (HubGroupMember m : members) {
                    if (m == null || m.getUserId() == null || m.getUserId().isEmpty()) continue;
                    // Never re-radiate merged LoRa-only riders.
                    if (LoraDataMerger.isSyntheticMember(m)) continue;
                    if (!m.hasLocation()) continue;
                    if (m.getUserId().equals(myUserId)) continue;
                    // Drop riders whose last fix is older than
                    // ECHO_MAX_AGE_MS so we don't keep replaying a stale
                    // position forever.
                    long ageMs = m.positionAgeMs(nowTime);
                    if (ageMs < 0 || ageMs > ECHO_MAX_AGE_MS) continue;
                    nearby.add(m);
                }
            }

            // Cap the echoed riders; with more candidates, rotate the
            // window across sends so all nearby riders go out over time.
            List<HubGroupMember> espRiders;
            if (nearby.size() > MAX_ECHOED_RIDERS) {
                int n = nearby.size();
                int offset = (echoRotation++ & 0x7fffffff) % n;
                espRiders = new ArrayList<>(MAX_ECHOED_RIDERS);
                for (int i = 0; i < MAX_ECHOED_RIDERS; i++) {
                    espRiders.add(nearby.get((offset + i) % n));
                }
            } else {
                espRiders = nearby;
            }

            JSONArray riders = new JSONArray();
            for (HubGroupMember m : espRiders) {
                JSONObject r = new JSONObject();
                r.put("user_id", m.getUserId());
                r.put("display_name", m.getName() != null ? m.getName() : "");
                r.put("lat", m.getLatitude());
                r.put("lon", m.getLongitude());
                r.put("speed", parseSpeedKmh(m.getSpeed()));
                int status = 0;
                if (m.isSharingLocation()) status |= 0x01;
                if (m.isNeedsHelp()) status |= 0x02;
                if (m.isLoraTimedOut()) status |= 0x04;
                if (m.isLoraHasInternet()) status |= 0x08;
                if (m.isLoraHasLora()) status |= 0x10;
                if (m.isLoraServerRelayed()) status |= 0x20;
                r.put("status", status);
                long age = Math.max(0, m.positionAgeMs(nowTime));
                r.put("position_age_s", age / 1000);
                r.put("timestamp", (nowTime - age) / 1000);
                riders.put(r);
            }

            // Append my own beacon, only when location sharing is on —
            // bit-0 on the wire says "I'm sharing location." The riders
            // array can still carry other people's positions.
            if (locationSharingEnabled && myLocation != null) {
                JSONObject self = new JSONObject();
                self.put("user_id", myUserId);
                if (myDisplayName != null) self.put("display_name", myDisplayName);
                self.put("lat", myLocation.getLatitude());
                self.put("lon", myLocation.getLongitude());
                // Speed is sent in km/h (Location reports m/s).
                self.put("speed", myLocation.hasSpeed() ? myLocation.getSpeed() * 3.6 : 0.0);
                int selfStatus = 0x01; // bit-0: sharing location
                if (needsHelp) selfStatus |= 0x02;    // bit-1: needs help
                if (hasInternet) selfStatus |= 0x08;  // bit-3: has internet
                if (loraConnected) selfStatus |= 0x10; // bit-4: has LoRa
                self.put("status", selfStatus);
                long fixAge = fixAgeMs(myLocation, nowTime);
                self.put("position_age_s", fixAge / 1000);
                // Use the actual fix time, not the TX time, so a cached
                // fix doesn't look fresher to peers than it really is.
                self.put("timestamp", (nowTime - fixAge) / 1000);
                riders.put(self);
            }

            // Never transmit an empty payload.
            if (riders.length() == 0) {
                if (DEBUG_VERBOSE) Log.d(TAG, "TX skipped — empty riders payload (sharing="
                        + locationSharingEnabled + ", myLoc=" + (myLocation != null) + ")");
                return false;
            }

            Intent intent = new Intent(ACTION_SEND_GROUP_DATA);
            intent.putExtra("group_id", groupId);
            if (groupName != null) intent.putExtra("group_name", groupName);
            intent.putExtra("riders_json", riders.toString());
            // Pass the self userId explicitly rather than leaving DMDLora
            // to infer it from the riders array.
            intent.putExtra("sender_user_id", myUserId);
            // Attach the group key/version and security level when group
            // protection is configured for this group.
            putGroupProtection(intent, groupId);
            // Explicit target: route only to DMDLora's receiver.
            intent.setComponent(new ComponentName(DMDLORA_PKG, DMDLORA_RECEIVER));
            context.sendBroadcast(intent);

            if (probeTx) {
                // Probe in Open Mode: kept out of the unanswered-TX /
                // revive accounting below.
                lastOpenModeProbeMs = nowTime;
                Log.d(TAG, "TX probe in Open Mode");
                return false;
            }
            dispatched = true;

            // Track unanswered traffic so the revive heuristic anchors on
            // the oldest send that got no status push back.
            if (unansweredSinceMs == 0) unansweredSinceMs = nowTime;
            unansweredSends++;
            maybeReviveLoraService(unansweredSinceMs);

            if (DEBUG_VERBOSE) {
                Log.d(TAG, "TX → DMDLora: " + riders.length()
                        + " riders, group=" + groupId
                        + ", sharing=" + locationSharingEnabled
                        + ", help=" + needsHelp
                        + ", radio=" + (loraConnected ? "up"
                                : isLoraDisabledByUser() ? "off-by-user" : "down"));
            }
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "sendGroupData JSON error: " + e.getMessage());
            return dispatched;
        } catch (Exception e) {
            Log.e(TAG, "sendGroupData error: " + e.getMessage());
            return dispatched;
        }
    }

    /**
     * Stamp a broadcast intent with this group's key material
     * (key + version, security level). No-op when no key is cached for
     * the group.
     */
    private void putGroupProtection(Intent intent, String groupId) {
        if (groupKeys != null) {
            groupKeys.refreshIfDue(groupId);
            LoraGroupKeys.Entry e = groupKeys.get(groupId);
            if (e != null) {
                intent.putExtra("group_key", e.keyB64);
                intent.putExtra("group_key_ver", e.keyVersion);
                intent.putExtra("lora_security", e.level);
            }
        }
    }

    /**
     * Send a hub-formatted chat message to LoRa via DMDLora.
     */
    public boolean sendChatOverLora(String groupId, String text) {
        if (text == null || text.isEmpty()) return false;
        if (!loraAppTrusted()) return false;
        // No chat TX while DMDLora is in Open Mode.
        if (loraOpenMode) return false;
        // Only mirror chat of the active group, so a chat of another
        // group never goes out over the shared radio.
        String activeGroupId = activeGroupIdSupplier != null
                ? activeGroupIdSupplier.getActiveGroupId() : null;
        if (!mayMirrorChat(groupId, activeGroupId)) {
            Log.d(TAG, "chat TX skipped — not the active group's chat");
            return false;
        }
        Intent intent = new Intent(ACTION_SEND_CHAT_MESSAGE);
        intent.putExtra("message", text);
        // Same as the GROUP_DATA path: target DMDLora's receiver explicitly.
        intent.setComponent(new ComponentName(DMDLORA_PKG, DMDLORA_RECEIVER));
        try {
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "sendChatOverLora error: " + e.getMessage());
            return false;
        }
    }

    /**
     * True iff chat for {@code sendingGroupId} is allowed to be mirrored
     * onto LoRa given {@code activeGroupId}. Static so the gate is
     * testable without an Android Context.
     *
     * <p>The sending group must be non-empty AND equal the active group —
     * a null active group fail-closes.
     */
    static boolean mayMirrorChat(String sendingGroupId, String activeGroupId) {
        return sendingGroupId != null
                && !sendingGroupId.isEmpty()
                && sendingGroupId.equals(activeGroupId);
    }

    /**
     * Push a frequency / power / LBT change to DMDLora.
     */
    public void sendFrequencyConfig(int channel, int power, boolean lbt, String regionDesc) {
        if (!loraAppTrusted()) return;
        Intent intent = new Intent(ACTION_SET_FREQUENCY);
        intent.putExtra("channel", channel);
        intent.putExtra("power", power);
        intent.putExtra("lbt", lbt);
        if (regionDesc != null) intent.putExtra("region_desc", regionDesc);
        intent.setComponent(new ComponentName(DMDLORA_PKG, DMDLORA_RECEIVER));
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "sendFrequencyConfig error: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------------
    // Receive paths
    // ----------------------------------------------------------------------

    private void handleGroupDataReceived(Intent intent) {
        String ridersJson = intent.getStringExtra("riders_json");
        if (ridersJson == null) {
            if (DEBUG_VERBOSE) Log.d(TAG, "RX dropped — riders_json extra missing");
            return;
        }
        if (listener == null) {
            if (DEBUG_VERBOSE) Log.d(TAG, "RX dropped — listener not yet wired");
            return;
        }

        // Cross-group filter: if DMDLora forwarded the sender's
        // group-id hash, verify it matches the active group before
        // parsing JSON or hitting the listener.
        String localGroupId = activeGroupIdSupplier != null
                ? activeGroupIdSupplier.getActiveGroupId() : null;
        if (intent.hasExtra("group_id_hash") && localGroupId != null && !localGroupId.isEmpty()) {
            int receivedHash = intent.getIntExtra("group_id_hash", 0);
            int expected = crc32Hash(localGroupId);
            if (receivedHash != expected) {
                Log.d(TAG, "RX dropped — group hash mismatch (packet="
                        + Integer.toHexString(receivedHash) + ")");
                return;
            }
        }

        try {
            JSONArray loraRiders = new JSONArray(ridersJson);
            if (membersSupplier == null) {
                if (DEBUG_VERBOSE) Log.d(TAG, "RX dropped — membersSupplier not set");
                return;
            }
            List<HubGroupMember> current = membersSupplier.getMembers();
            if (DEBUG_VERBOSE) {
                Log.d(TAG, "RX from DMDLora: " + loraRiders.length() + " riders, current cache="
                        + (current == null ? "null" : current.size())
                        + ", myUserId=" + (myUserIdForFiltering == null
                                ? "null" : myUserIdForFiltering.substring(0,
                                        Math.min(8, myUserIdForFiltering.length())) + "..."));
            }
            if (current == null) current = new ArrayList<>();
            // The merger uses my userId's crc16 hash to drop the LoRa copy
            // of the local user's own beacon, so the user doesn't see
            // themselves twice in the riders list and on the map.
            int myHash = myUserIdForFiltering != null
                    ? LoraDataMerger.crc16Hash(myUserIdForFiltering) : 0;
            List<HubGroupMember> merged = dataMerger.mergeLoraData(current, loraRiders, myHash);
            if (merged != null) {
                listener.onLoraMembersMerged(merged);
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleGroupDataReceived JSON error: " + e.getMessage());
        }
    }

    /** CRC-32 of the group id, truncated to int. */
    private static int crc32Hash(String groupId) {
        CRC32 crc = new CRC32();
        crc.update(groupId.getBytes());
        return (int) crc.getValue();
    }

    /**
     * Decide whether to ask Android to (re-)start DMDLora's LoraService
     * via Context.startForegroundService.
     *
     * <p>Fires when the silence anchor is set and at least
     * {@link #SERVICE_SILENT_THRESHOLD_MS} old, and the current backoff
     * has elapsed since the last attempt (see {@link #reviveDue}). Never
     * fires while the user has LoRa turned off or DMDLora isn't trusted.
     */
    private void maybeReviveLoraService(long reviveAnchorMs) {
        long now = System.currentTimeMillis();
        if (loraDisabledByUser) return; // user-stopped service stays stopped
        if (!loraAppTrusted()) return;  // never start an unverified package
        if (!reviveDue(now, reviveAnchorMs, lastServiceReviveAttemptMs, reviveBackoffMs)) {
            return; // no anchor, silence below the threshold, or backing off
        }
        lastServiceReviveAttemptMs = now;
        reviveAttempts++;
        // Exponential backoff: 30 s, 60 s, 2 m, 4 m, 8 m, then every 10 m.
        // A status push reporting connected resets it (handleStatusUpdate).
        reviveBackoffMs = Math.min(reviveBackoffMs * 2, MAX_REVIVE_INTERVAL_MS);
        try {
            Intent startIntent = new Intent(DMDLORA_ACTION_START);
            startIntent.setComponent(
                    new ComponentName(DMDLORA_PKG, DMDLORA_SERVICE));
            context.startForegroundService(startIntent);
            Log.w(TAG, "LoRa service status silent "
                    + (now - reviveAnchorMs) / 1000
                    + "s — direct foreground start attempted");
        } catch (Throwable t) {
            // The start may be refused (e.g. background-start limits);
            // catch broadly so the revive attempt can never crash the app.
            Log.d(TAG, "Direct LoRa service start unavailable: " + t.getMessage());
        }
    }

    private void handleStatusUpdate(Intent intent) {
        // Record the arrival first — it feeds the revive watchdog.
        lastStatusUpdateMs = System.currentTimeMillis();
        // Fresh status arrived — clear the outstanding-unanswered-TX window.
        unansweredSinceMs = 0;
        unansweredSends = 0;
        loraConnected = intent.getBooleanExtra("connected", false);
        loraFirmware = intent.getStringExtra("firmware");
        loraChannel = intent.getIntExtra("channel", -1);
        loraPower = intent.getIntExtra("power", -1);
        loraLbt = intent.getBooleanExtra("lbt", false);
        loraRegionDesc = intent.getStringExtra("region_desc");
        // A push without the extra is treated as "not in Open Mode".
        loraOpenMode = intent.getBooleanExtra("open_mode", false);
        // Absent `enabled` defaults to enabled.
        boolean enabled = intent.getBooleanExtra("enabled", true);
        loraDisabledByUser = !enabled;
        // Radio counters; -1 when the build doesn't report them.
        radioPacketsSent = intent.getLongExtra("packets_sent", -1);
        radioPacketsReceived = intent.getLongExtra("packets_received", -1);
        radioWedgeRecoveries = intent.getLongExtra("wedge_recoveries", -1);
        radioCrcFails = intent.getLongExtra("rx_crc_fails", -1);
        radioRelaysSent = intent.getLongExtra("relays_sent", -1);
        radioRelaysSuppressed = intent.getLongExtra("relays_suppressed", -1);
        radioRxDuplicates = intent.getLongExtra("rx_duplicates", -1);
        radioRxWrongGroup = intent.getLongExtra("rx_wrong_group", -1);
        // The radio answered — reset the revive backoff.
        if (loraConnected) reviveBackoffMs = SERVICE_REVIVE_INTERVAL_MS;
        Log.d(TAG, "STATUS_UPDATE: connected=" + loraConnected
                + " enabled=" + enabled
                + " channel=" + loraChannel
                + " power=" + loraPower
                + " lbt=" + loraLbt
                + " fw=" + loraFirmware
                + " region=" + loraRegionDesc
                + " openMode=" + loraOpenMode);
        if (listener != null) {
            listener.onLoraStatusChanged();
        }
    }

    private void handleChatReceived(Intent intent) {
        String senderName = intent.getStringExtra("sender_name");
        int senderHash = intent.getIntExtra("sender_hash", 0);
        String text = intent.getStringExtra("message");
        long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());
        if (DEBUG_VERBOSE) {
            Log.d(TAG, "CHAT RX from DMDLora: sender=" + senderName
                    + " hash=" + senderHash
                    + " msg=" + (text == null ? "null" : text.length() + "B")
                    + " ts=" + timestamp);
        }

        // Echo guard: sender_hash is the sender's crc16 hash. If it
        // matches our own, this is a self-echo — drop it so the user
        // doesn't see their own LoRa chat twice. myUserIdForFiltering is
        // set by {@link #setMembersSupplier(MembersSupplier, String)}.
        if (senderHash != 0 && myUserIdForFiltering != null) {
            int myHash = LoraDataMerger.crc16Hash(myUserIdForFiltering);
            if (senderHash == myHash) {
                if (DEBUG_VERBOSE) Log.d(TAG, "CHAT RX dropped — own echo");
                return;
            }
        }

        if (text != null && listener != null) {
            listener.onLoraChatReceived(senderName, senderHash, text, timestamp);
        }
    }

    // ----------------------------------------------------------------------
    // State accessors
    // ----------------------------------------------------------------------

    public void setMembersSupplier(MembersSupplier supplier, String myUserId) {
        this.membersSupplier = supplier;
        this.myUserIdForFiltering = myUserId;
    }

    public void setActiveGroupIdSupplier(ActiveGroupIdSupplier supplier) {
        this.activeGroupIdSupplier = supplier;
    }

    private double parseSpeedKmh(String speed) {
        if (speed == null || speed.isEmpty()) return 0;
        try {
            return Double.parseDouble(speed.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Age of a {@link Location}'s fix. Prefers the elapsed-realtime clock
     * ({@code elapsedRealtimeNanos}), which is not affected by wall-clock
     * changes; falls back to the wall-clock {@code getTime()}.
     *
     * <p>Returns {@code 0} when the fix can't be aged by either base —
     * an unknown timestamp is treated as "fresh".
     */
    public static long fixAgeMs(Location location, long nowWallMs) {
        if (location == null) return 0;
        return fixAgeMs(location.getElapsedRealtimeNanos(),
                SystemClock.elapsedRealtimeNanos(),
                location.getTime(), nowWallMs);
    }

    /** Pure-arithmetic core of {@link #fixAgeMs(Location, long)}, exposed for tests. */
    static long fixAgeMs(long fixElapsedNanos, long nowElapsedNanos,
            long fixWallMs, long nowWallMs) {
        if (fixElapsedNanos > 0 && fixElapsedNanos <= nowElapsedNanos) {
            return (nowElapsedNanos - fixElapsedNanos) / 1_000_000L;
        }
        if (fixWallMs > 0 && fixWallMs <= nowWallMs) {
            return nowWallMs - fixWallMs;
        }
        return 0;
    }

    /**
     * GPS wall-clock skew of the current fix:
     * {@code (nowWallMs − fixWallMs) − fix age on the elapsed-realtime
     * clock}.
     *
     * <p>GPS provider only: for other providers the difference is not
     * clock skew. Returns {@link #SKEW_UNKNOWN} for non-GPS or missing
     * fixes and when the timestamps are unusable.
     */
    public static long wallClockSkewMs(Location location, long nowWallMs) {
        if (location == null || !"gps".equals(location.getProvider())) return SKEW_UNKNOWN;
        return wallClockSkewMs(location.getElapsedRealtimeNanos(),
                SystemClock.elapsedRealtimeNanos(),
                location.getTime(), nowWallMs);
    }

    /** Pure-arithmetic core of {@link #wallClockSkewMs(Location, long)}, exposed for tests. */
    static long wallClockSkewMs(long fixElapsedNanos, long nowElapsedNanos,
            long fixWallMs, long nowWallMs) {
        if (fixElapsedNanos <= 0 || fixElapsedNanos > nowElapsedNanos || fixWallMs <= 0) {
            return SKEW_UNKNOWN;
        }
        long provenanceAgeMs = (nowElapsedNanos - fixElapsedNanos) / 1_000_000L;
        return nowWallMs - fixWallMs - provenanceAgeMs;
    }

    /**
     * Whether Open Mode's probe TX is due. Extracted as a pure function so
     * the gating is covered by tests.
     */
    static boolean openModeProbeDue(long nowMs, long lastProbeMs) {
        return nowMs - lastProbeMs >= OPEN_MODE_PROBE_MS;
    }

    /**
     * Whether a revive attempt may fire this call — pure, testable core
     * of {@link #maybeReviveLoraService}'s gating. Fires only when the
     * silence anchor is set, at least {@link #SERVICE_SILENT_THRESHOLD_MS}
     * old, and the current backoff has elapsed since the last attempt.
     */
    static boolean reviveDue(long nowMs, long statusAnchorMs, long lastAttemptMs,
                             long backoffMs) {
        return statusAnchorMs > 0
                && nowMs - statusAnchorMs >= SERVICE_SILENT_THRESHOLD_MS
                && nowMs - lastAttemptMs >= backoffMs;
    }

    public boolean isLoraConnected() { return loraConnected; }
    public String getLoraFirmware() { return loraFirmware; }
    public int getLoraChannel() { return loraChannel; }
    public int getLoraPower() { return loraPower; }
    public boolean isLoraLbt() { return loraLbt; }
    public String getLoraRegionDesc() { return loraRegionDesc; }
    /** True while DMDLora reports Open Mode (RX-only). */
    public boolean isLoraOpenMode() { return loraOpenMode; }
    /** True while DMDLora reports itself disabled by the user. */
    public boolean isLoraDisabledByUser() { return loraDisabledByUser; }
    // Radio-state diagnostics — all -1 until DMDLora reports them.
    public long getRadioPacketsSent() { return radioPacketsSent; }
    public long getRadioPacketsReceived() { return radioPacketsReceived; }
    public long getRadioWedgeRecoveries() { return radioWedgeRecoveries; }
    public long getRadioCrcFails() { return radioCrcFails; }
    public long getRadioRelaysSent() { return radioRelaysSent; }
    public long getRadioRelaysSuppressed() { return radioRelaysSuppressed; }
    public long getRadioRxDuplicates() { return radioRxDuplicates; }
    public long getRadioRxWrongGroup() { return radioRxWrongGroup; }
    public long getLastStatusUpdateMs() { return lastStatusUpdateMs; }
    public long getUnansweredSinceMs() { return unansweredSinceMs; }
    public int getUnansweredSends() { return unansweredSends; }
    public int getReviveAttempts() { return reviveAttempts; }
}
