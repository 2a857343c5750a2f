package com.renvaren.dmdplayground.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.devices.camera.BackgroundRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ANCS (Apple Notification Center Service) GATT connection.
 *
 * <p>Connects to an iPhone over BLE, subscribes to ANCS and fetches the
 * attributes of each new notification:</p>
 * <ul>
 *   <li><b>Notification Source</b> (9FBF120D) — fires when a notification is added/modified/removed</li>
 *   <li><b>Data Source</b> (22EAC6E9) — receives attribute responses</li>
 *   <li><b>Control Point</b> (69D1D8F3) — we write Get Notification Attributes requests here</li>
 * </ul>
 *
 * <p>Workflow:</p>
 * <ol>
 *   <li>Bond (Classic first, LE bonding as escalation), then connect GATT with autoConnect=true</li>
 *   <li>Discover services, get the three ANCS characteristics</li>
 *   <li>Subscribe Data Source → then subscribe Notification Source</li>
 *   <li>Suppress the backlog: pre-existing notifications and anything arriving
 *       within {@code ACTIVE_WINDOW_MS} after subscribing</li>
 *   <li>On a new Added/Modified notification: write Get Notification Attributes
 *       (app identifier, title, message) to Control Point, one request at a time</li>
 *   <li>Data Source fires with the response — parse app, title, message</li>
 *   <li>Removed events are reported without an attribute fetch</li>
 * </ol>
 */
public class AncsConnection {

    private static final String TAG = "ANCS";

    public static final UUID ancsServiceUuid = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    public static final UUID notificationSourceUuid = UUID.fromString("9fbf120d-6301-42d9-8c58-25e699a21dbd");

    public static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How long a fresh Classic bond may take to bring ANCS up before LE bonding starts. */
    private static final long BOND_CHECK_MS = 30_000L;

    private static final long RECONNECT_MS     = 2000L;          // backoff step per reconnect attempt
    private static final int RECONNECT_MAX      = 12;
    private static final long CONNECT_TIMEOUT_MS = 360_000L;   // report a failed connect after this long without ANCS

    private static final long FETCH_TIMEOUT_MS   = 3000L;

    /** After subscribing, notifications arriving within this window are treated as backlog. */
    static final long ACTIVE_WINDOW_MS = 4000L;

    /** Minimum gap between two LE bonding attempts. */
    private static final long LE_BOND_COOLDOWN_MS = 300_000L;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface StateListener {
        void onConnected(String deviceName);
        /** Connection dropped, Classic bonding declined or failed, or released. */
        void onDisconnected();
        /** ANCS subscription confirmed — new notifications will arrive. Also
         *  fires on reconnect, so treat it as "(re)armed", not as one-shot. */
        void onReady();
        /** Pairing progress: 0 = idle, 1 = Classic bond requested,
         *  2 = bonded → connecting ANCS, 3 = LE bonding. */
        void onPairingStage(int stage);
        /** Connect timed out, or reconnect attempts ran out, without ANCS becoming ready. */
        void onConnectFailed();
        /** The phone was identified but would not bond over LE. */
        void onDeadBond();
    }
    public WeakReference<Context> contextRef;
    public StateListener stateListener;

    /**
     * Fires on the MAIN thread for every live ANCS notification.
     *
     * @param uid      ANCS notification UID
     * @param eventId  0=Added, 1=Modified, 2=Removed
     * @param app      App identifier (null if unknown)
     * @param title    Title (null if unknown)
     * @param message  Body text (null if unknown)
     * @param category Category name, see {@link AncsNotification#CATEGORY_NAMES}
     */
    public interface NotificationListener {
        void onNotification(int uid, int eventId, String app, String title, String message, String category);
    }
    public NotificationListener notificationListener;

    public BluetoothGatt gatt;
    public BluetoothDevice device;

    public BluetoothGattService ancsService;

    public BluetoothGattCharacteristic dataSourceChar;
    public BluetoothGattCharacteristic controlPointChar;
    public BluetoothGattCharacteristic notificationSourceChar;

    /** Address the bond budgets below belong to; they reset when the target changes. */
    public String lastDeviceAddress;
    public LeBondManager leBonder;
    /** Last non-empty name of the device, handed to LE bonding. */
    public volatile String deviceName;
    public Runnable suppressionEndTask;

    public int retryCount = 0;
    /** Consecutive disconnects with status 8 (connection timeout). */
    public int timeoutStreak = 0;
    public volatile boolean ancsReady = false;
    /** One GATT cache refresh per connection when the ANCS subscribe fails. */
    public volatile boolean gattRetried = false;
    public int classicBondAttempts = 0;
    public long leBondAttemptTime = 0L;
    /** This bond has carried a GATT connection (persisted per address). */
    public volatile boolean leCapable = false;
    /** This bond has been seen to encrypt over LE (persisted per address). */
    public volatile boolean encryptsOverLe = false;
    /** The current connection has not yet been proven encrypted. */
    public volatile boolean unencryptedConnection = false;
    public volatile int unencryptedStreak = 0;
    public long connectedAt = 0L;
    public volatile long ancsReadyAt = 0L;
    /** Backlog notifications suppressed after subscribing. */
    public final AtomicInteger suppressedCount = new AtomicInteger(0);

    public BroadcastReceiver classicBondReceiver;
    public BroadcastReceiver leBondReceiver;


    // ─────────────────────────────────────────────────────────────
    //  Reconnect driver
    // ─────────────────────────────────────────────────────────────

    public final Runnable reconnectTask = new Runnable() {
        @Override public void run() {
            // Runs when a backoff delay elapses. Each guard below means the link is already in
            // hand or owned elsewhere, so this attempt is dropped, not rescheduled.
            if (device == null) return;
            if (isAncsServiceFound()) return;       // connected and ANCS found — done
            if (isAwaitingServiceDiscovery()) return; // link up, discoverServices in flight
            if (isBondingInProgress()) return;      // Classic dialog / LE bond owns the link
            // The context is held weakly; once it is collected no reconnect happens.
            Context ctx = contextRef != null ? contextRef.get() : null;
            if (ctx != null) startGattConnection(ctx);
        }
    };

    // Fires CONNECT_TIMEOUT_MS after a connect without ANCS becoming ready.
    public final Runnable connectTimeoutTask = new Runnable() {
        @Override public void run() {
            // Does nothing once ANCS is ready, after release, or while the adapter is off.
            if (device == null || ancsReady || !isAdapterOn()) return;
            // Only reports the failure; the connection itself is left alone.
            StateListener l = stateListener;
            if (l != null) mainHandler.post(() -> l.onConnectFailed());
        }
    };

    /**
     * Bonded, but no GATT connection came up within 420 s and this bond has
     * never carried one: the bond carries no LE keys, so escalate to LE bonding.
     */
    public final Runnable bondedUnreachableTask = () -> {
        if (device == null || ancsReady || !isAdapterOn()) return;
        // Any of these means the bond is not the problem: a link is up (connectedAt set), this
        // bond has carried a GATT connection before, or no connect is pending.
        if (connectedAt > 0 || leCapable || gatt == null) {
            return;
        }
        Log.i("ANCS", "no GATT callback in 420000ms while bonded, and this target has never connected "
                + "— bond carries no LE keys");
        escalateToLeBonding("bonded but unreachable over LE");
    };

    /**
     * After a fresh Classic bond: if ANCS isn't ready within BOND_CHECK_MS,
     * the bond carries no LE keys — escalate to LE bonding.
     */
    public final Runnable freshBondCheckTask = new Runnable() {
        @Override public void run() {
            BluetoothDevice dev = device;
            // Skipped once ANCS is up or an LE bond already runs.
            if (dev == null || ancsReady || leBonder != null) return;
            if (!isAdapterOn()) return;
            if (dev.getBondState() != BluetoothDevice.BOND_BONDED) return;
            Log.i("ANCS", "fresh bond: ANCS not ready in " + BOND_CHECK_MS
                    + "ms with the phone in hand — bond carries no LE keys, LE pairing now");
            escalateToLeBonding("fresh bond carries no LE keys");
        }
    };

    // ─────────────────────────────────────────────────────────────
    //  Sequential attribute fetch — enforces one write / one response
    // ─────────────────────────────────────────────────────────────

    /** Notifications waiting their turn (sequential fetch). */
    public final Deque<AncsNotification> attributeQueue = new ArrayDeque<>();
    public boolean fetchInProgress = false;
    public volatile NotificationParser responseAssembler = new NotificationParser(); // per-command assembler (DataSource)

    /** Max pending attribute fetches. Beyond this we drop the oldest. */
    private static final int MAX_QUEUE_SIZE = 50;

    public final Runnable fetchTimeoutTask = new Runnable() {
        @Override public void run() {
            // A timeout that fires after advanceFetchQueue has already run does nothing, since
            // fetchInProgress is already false.
            if (!fetchInProgress) return;
            Log.w("ANCS", "Attribute fetch timed out uid="
                    + (currentNotification != null ? currentNotification.getUidValue() : "?")
                    + " — skipping");
            // The abandoned notification is not re-queued and is never reported.
            fetchInProgress = false;
            fetchNextAttribute(); // move on rather than stalling the queue
        }
    };

    public volatile AncsNotification currentNotification;

    public int pairingStage = 0;

    // ─────────────────────────────────────────────────────────────
    //  GATT Callback
    // ─────────────────────────────────────────────────────────────

    public final BluetoothGattCallback gattCallback = new AncsGattCallback(this);

    // ─────────────────────────────────────────────────────────────
    //  Accessors used by AncsGattCallback
    // ─────────────────────────────────────────────────────────────

    public static BluetoothGatt getGatt(AncsConnection owner) { return owner.gatt; }
    public static void setGatt(AncsConnection owner, BluetoothGatt gatt) { owner.gatt = gatt; }
    public static long getConnectedAt(AncsConnection owner) { return owner.connectedAt; }
    public static void setConnectedAt(AncsConnection owner, long connectedAt) { owner.connectedAt = connectedAt; }
    public static boolean isUnencryptedConnection(AncsConnection owner) { return owner.unencryptedConnection; }
    public static void setUnencryptedConnection(AncsConnection owner, boolean value) { owner.unencryptedConnection = value; }
    public static boolean isEncryptsOverLe(AncsConnection owner) { return owner.encryptsOverLe; }
    public static void setGattRetried(AncsConnection owner, boolean value) { owner.gattRetried = value; }
    public static void setLeCapable(AncsConnection owner, boolean value) { owner.leCapable = value; }
    public static BluetoothDevice getDevice(AncsConnection owner) { return owner.device; }
    public static Handler getMainHandler(AncsConnection owner) { return owner.mainHandler; }
    public static Runnable getBondedUnreachableTask(AncsConnection owner) { return owner.bondedUnreachableTask; }
    public static Runnable getReconnectTask(AncsConnection owner) { return owner.reconnectTask; }
    public static StateListener getStateListener(AncsConnection owner) { return owner.stateListener; }
    public static boolean isAncsReady(AncsConnection owner) { return owner.ancsReady; }
    public static int getRetryCount(AncsConnection owner) { return owner.retryCount; }
    public static void setRetryCount(AncsConnection owner, int value) { owner.retryCount = value; }
    public static BluetoothGattService getAncsService(AncsConnection owner) { return owner.ancsService; }
    public static void setAncsService(AncsConnection owner, BluetoothGattService service) { owner.ancsService = service; }
    public static int getTimeoutStreak(AncsConnection owner) { return owner.timeoutStreak; }
    public static void setTimeoutStreak(AncsConnection owner, int value) { owner.timeoutStreak = value; }
    public static int getUnencryptedStreak(AncsConnection owner) { return owner.unencryptedStreak; }
    public static void setUnencryptedStreak(AncsConnection owner, int value) { owner.unencryptedStreak = value; }
    public static BluetoothGattCharacteristic getDataSourceChar(AncsConnection owner) { return owner.dataSourceChar; }
    public static void setDataSourceChar(AncsConnection owner, BluetoothGattCharacteristic c) { owner.dataSourceChar = c; }
    public static BluetoothGattCharacteristic getControlPointChar(AncsConnection owner) { return owner.controlPointChar; }
    public static void setControlPointChar(AncsConnection owner, BluetoothGattCharacteristic c) { owner.controlPointChar = c; }
    public static BluetoothGattCharacteristic getNotificationSourceChar(AncsConnection owner) { return owner.notificationSourceChar; }
    public static void setNotificationSourceChar(AncsConnection owner, BluetoothGattCharacteristic c) { owner.notificationSourceChar = c; }
    public static void setAncsReadyAt(AncsConnection owner, long value) { owner.ancsReadyAt = value; }
    public static AtomicInteger getSuppressedCount(AncsConnection owner) { return owner.suppressedCount; }
    public static Runnable getSuppressionEndTask(AncsConnection owner) { return owner.suppressionEndTask; }
    public static void setSuppressionEndTask(AncsConnection owner, Runnable task) { owner.suppressionEndTask = task; }

    /**
     * Names the disconnect statuses this class logs; anything else prints as STATUS(n).
     */
    public static String statusName(int status) {
        switch (status) {
            case 0:
                return "SUCCESS(0)";
            case 8:
                return "TIMEOUT(8)";
            case 19:
                return "PEER_USER(19)";
            case 22:
                return "LOCAL_HOST(22)";
            case 133:
                return "GATT_ERROR(133)";
            default:
                return "STATUS(" + status + ")";
        }
    }

    public static String formatBondState(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "NONE";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /** Clears Android's GATT cache through the hidden BluetoothGatt.refresh(). */
    public static boolean refreshGattCache(BluetoothGatt g) {
        try {
            // refresh() is not public API, so reflection may throw or be blocked. Then false is
            // returned and the caller rediscovers anyway.
            Object result = BluetoothGatt.class.getMethod("refresh").invoke(g);
            // Only a Boolean true counts as success.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            Log.w(TAG, "GATT refresh unavailable: " + e);
            return false;
        }
    }

    public boolean isDevice(String address) {
        BluetoothDevice dev = device;
        // Addresses compare ignoring case; a null device or address never matches.
        return dev != null && address != null && address.equalsIgnoreCase(dev.getAddress());
    }

    public boolean isBondingInProgress() {
        // True while the Classic receiver is registered (from before createBond until BONDED or a
        // declined bond) or while an LE bond runs.
        return classicBondReceiver != null || leBonder != null;
    }

    public boolean isAncsServiceFound() {
        return gatt != null && ancsService != null;
    }

    public boolean isAwaitingServiceDiscovery() {
        // gatt is assigned as soon as connectGatt is called. So this is also true while an
        // autoConnect connection is still pending, not only during discovery. Callers treat both
        // cases as "leave the link alone".
        return gatt != null && ancsService == null && classicBondReceiver == null;
    }

    @SuppressLint("MissingPermission")
    public final void startClassicBonding(Context ctx, BluetoothDevice dev) {
        Context appCtx = ctx.getApplicationContext();
        // Classic bond attempts are budgeted; after two, escalate to LE bonding.
        if (classicBondAttempts >= 2) {
            escalateToLeBonding(classicBondAttempts
                    + " Classic pairings destroyed");
            return;
        }

        // Any receiver from an earlier attempt is dropped, so at most one Classic receiver is
        // registered.
        unregisterClassicReceiver();
        classicBondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(i.getAction())) return;
                BluetoothDevice d = (Build.VERSION.SDK_INT >= 33)
                        ? i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts for other devices, or arriving after release (device null), are
                // ignored.
                if (d == null || device == null
                        || !d.getAddress().equals(device.getAddress())) return;

                int newState = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int prevState = i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                Log.i(TAG, "bond state: " + formatBondState(prevState) + " → "
                        + formatBondState(newState) + " for " + d.getAddress());

                if (newState == BluetoothDevice.BOND_BONDED) {
                    // A new bond: forget what was proven about the previous one.
                    resetBondState(d.getAddress());
                    unregisterClassicReceiver();
                    // Unregistering first ends isBondingInProgress, so reconnectTask and
                    // retryConnect are no longer held off.
                    startGattConnection(appCtx);
                    setPairingStage(2); // bonded → connecting GATT/ANCS
                    // Check that the fresh bond actually brings ANCS up.
                    mainHandler.removeCallbacks(freshBondCheckTask);
                    // Removing first keeps a single pending check.
                    mainHandler.postDelayed(freshBondCheckTask, BOND_CHECK_MS);

                } else if (newState == BluetoothDevice.BOND_NONE
                        && prevState == BluetoothDevice.BOND_BONDING) {
                    // Bonding was declined or cancelled.
                    unregisterClassicReceiver();
                    // Only BONDING → NONE is treated as declined. BONDED → NONE is left to
                    // leBondReceiver.
                    setPairingStage(0);
                    StateListener l = stateListener;
                    if (l != null) {
                        mainHandler.post(() -> l.onDisconnected());
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            appCtx.registerReceiver(classicBondReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appCtx.registerReceiver(classicBondReceiver, filter);
        }

        // Any state other than BOND_NONE, BONDING included, waits for the broadcast without
        // spending an attempt.
        int state = dev.getBondState();
        if (state == BluetoothDevice.BOND_NONE) {
            classicBondAttempts++;
            // false means the bond request did not start. The receiver is removed and listeners
            // see a disconnect, but the attempt still counts.
            boolean started = dev.createBond();
            Log.i(TAG, "createBond() attempt " + classicBondAttempts
                    + " started=" + started + " for " + dev.getAddress());
            if (started) setPairingStage(1);
            if (!started) {
                unregisterClassicReceiver();
                StateListener l = stateListener;
                if (l != null) {
                    mainHandler.post(() -> l.onDisconnected());
                }
            }
        } else {
            // Already BONDING — wait.
            Log.i(TAG, "already BONDING — waiting for transition");
        }
    }

    public void retryConnect() {
        // Nothing to retry while ANCS is up or service discovery is pending.
        if (isAncsServiceFound() || isAwaitingServiceDiscovery() || device == null) return;
        // Don't connectGatt on an adapter that's off.
        if (!isAdapterOn()) {
            Log.i(TAG, "retryConnect: adapter not ON — deferring until STATE_ON");
            return;
        }
        // A Classic dialog or an LE bond owns the link.
        if (isBondingInProgress()) return;
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx != null) {
            // An explicit retry starts a fresh budget of RECONNECT_MAX attempts and clears the
            // timeout streak.
            retryCount = 0; // fresh retry budget
            timeoutStreak = 0;
            startGattConnection(ctx);
        }
    }

    public final void scheduleRetry() {
        if (device == null || retryCount >= RECONNECT_MAX) return;
        retryCount++;
        mainHandler.removeCallbacks(reconnectTask);
        // Linear backoff: attempt n waits n × 2000 ms, so attempts 1 to 12 wait 2 s, 4 s … 24 s,
        // 156 s in all. Once retryCount reaches RECONNECT_MAX this returns without scheduling.
        // retryConnect, onAncsReady and a successful LE bond reset the count.
        mainHandler.postDelayed(reconnectTask, RECONNECT_MS * retryCount);
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setNotificationListener(NotificationListener listener) {
        this.notificationListener = listener;
    }

    public final void setPairingStage(int stage) {
        // Repeated stages are not re-reported; the listener gets one onPairingStage per change,
        // posted to the main thread.
        if (pairingStage == stage) return;
        pairingStage = stage;
        StateListener l = stateListener;
        if (l != null) mainHandler.post(() -> l.onPairingStage(stage));
    }

    /** A user-initiated pair: reset the Classic bond budget and the LE-bond cooldown. */
    public void resetPairingBudget() {
        Log.i(TAG, "user-initiated pair — Classic budget reset (was " + classicBondAttempts
                + "), LE-bond cooldown cleared");
        classicBondAttempts = 0;
        leBondAttemptTime = 0L;
    }

    // ─────────────────────────────────────────────────────────────
    //  LE bond escalation (Classic-only bonds that filter LE)
    // ─────────────────────────────────────────────────────────────

    /** Bond state is per-device — persisted per address, so a fresh process
     *  doesn't re-treat a known-good LE bond as unproven. */
    private static final String LE_BOND_PREFS = "ancs_bond_state";
    public static String leCapableKey(String address) {
        // Uppercased with Locale.US so both cases of one address share a key, e.g.
        // aa:bb:cc:dd:ee:ff → le_capable_AA:BB:CC:DD:EE:FF.
        return "le_capable_" + address.toUpperCase(Locale.US);
    }
    public static String leEncryptedKey(String address) {
        return "le_encrypted_" + address.toUpperCase(Locale.US);
    }

    public final void resetBondState(String address) {
        leCapable = false;
        encryptsOverLe = false;
        unencryptedConnection = false;
        unencryptedStreak = 0;
        // A null address clears the in-memory flags but skips persisting them.
        persistLeCapable(address, false);
        persistEncryptsOverLe(address, false);
    }

    public final boolean loadLeCapable(String address) {
        if (address == null) return false;
        try {
            Context ctx = contextRef != null ? contextRef.get() : null;
            if (ctx == null) return false;
            // A missing context, a missing key or any exception reads as false, i.e. an unproven
            // bond.
            return ctx.getSharedPreferences(LE_BOND_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(leCapableKey(address), false);
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean loadEncryptsOverLe(String address) {
        if (address == null) return false;
        try {
            Context ctx = contextRef != null ? contextRef.get() : null;
            if (ctx == null) return false;
            return ctx.getSharedPreferences(LE_BOND_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(leEncryptedKey(address), false);
        } catch (Exception e) {
            return false;
        }
    }

    public final void persistLeCapable(String address, boolean value) {
        if (address == null) return;
        try {
            Context ctx = contextRef != null ? contextRef.get() : null;
            if (ctx != null) {
                // commit() writes synchronously on the calling thread, which includes the GATT
                // callback thread via persistLeCapable. Failures are ignored.
                ctx.getSharedPreferences(LE_BOND_PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(leCapableKey(address), value).commit();
            }
        } catch (Exception ignored) {
        }
    }

    public final void persistEncryptsOverLe(String address, boolean value) {
        if (address == null) return;
        try {
            Context ctx = contextRef != null ? contextRef.get() : null;
            if (ctx != null) {
                ctx.getSharedPreferences(LE_BOND_PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(leEncryptedKey(address), value).commit();
            }
        } catch (Exception ignored) {
        }
    }

    /** ANCS traffic or a CCCD write got through: the bond encrypts over LE. */
    public final void markEncryptionProven() {
        unencryptedConnection = false;
        unencryptedStreak = 0;
        // The streak resets every time; the flag is persisted only on its first change to true.
        if (encryptsOverLe) return;
        encryptsOverLe = true;
        BluetoothDevice dev = device;
        persistEncryptsOverLe(dev != null ? dev.getAddress() : null, true);
        Log.i(TAG, "bond proven to encrypt over LE — no-encryption check disarmed for it");
    }

    public final void onAncsReady() {
        retryCount = 0;
        timeoutStreak = 0;
        // ancsReady stays true until the next connect(), because a disconnect does not clear it.
        // So once ANCS has been ready, running out of retries reports no onConnectFailed and the
        // watchdogs stay quiet.
        ancsReady = true;
        // A working ANCS link clears the Classic bond budget.
        classicBondAttempts = 0;
        mainHandler.removeCallbacks(connectTimeoutTask);
        mainHandler.removeCallbacks(bondedUnreachableTask);
        mainHandler.removeCallbacks(freshBondCheckTask);
        setPairingStage(0);
        StateListener l = stateListener;
        if (l != null) {
            mainHandler.post(() -> l.onReady());
        }
    }

    /** The ANCS subscribe failed: refresh the GATT cache and rediscover once,
     *  a second failure ends this connection. */
    public final void onSubscribeFailed(BluetoothGatt g, String reason) {
        // Failures reported for a replaced connection are ignored.
        if (gatt != g) return;
        // gattRetried is cleared on every STATE_CONNECTED, so each connection gets one cache
        // refresh and rediscovery.
        if (!gattRetried) {
            gattRetried = true;
            Log.i(TAG, "ANCS subscribe failed (" + reason + ") — GATT cache refresh="
                    + refreshGattCache(g) + ", discovering again");
            // Clearing ancsService makes isAwaitingServiceDiscovery hold the reconnect driver off
            // until discovery succeeds again.
            ancsService = null;
            mainHandler.postDelayed(() -> {
                // Re-checked after the 600 ms delay because the connection may have been closed or
                // replaced meanwhile.
                if (gatt == g) {
                    try {
                        g.discoverServices();
                    } catch (Exception e) {
                        Log.w(TAG, "discoverServices threw: " + e);
                    }
                }
            }, 600L);
            return;
        }
        Log.i(TAG, "ANCS subscribe failed again after a cache refresh (" + reason + ") — ending this connection");
        // Only disconnect here. The disconnect callback closes the client and schedules the
        // reconnect.
        try { g.disconnect(); } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────────
    //  Internals
    // ─────────────────────────────────────────────────────────────

    /**
     * Starts LE bonding because the current bond evidently carries no LE keys.
     * At most one attempt per LE_BOND_COOLDOWN_MS; inside that window the
     * normal retry loop continues instead.
     */
    public final void escalateToLeBonding(String reason) {
        BluetoothDevice dev = device;
        // At most one LeBondManager runs at a time, and a released connection never escalates.
        if (dev == null || leBonder != null) return;
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx == null) return;
        // With the adapter off nothing is attempted and no retry is scheduled.
        if (!isAdapterOn()) {
            Log.i(TAG, "LE bond needed (" + reason + ") but adapter is off — deferring");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long lastAttempt = leBondAttemptTime;
        long sinceLast = now - lastAttempt;
        // leBondAttemptTime 0 means never tried. Example: tried at 100 000 ms, asked again at 250
        // 000 ms; 150 000 is under 300 000, so only a normal retry is scheduled.
        if (lastAttempt > 0 && sinceLast < LE_BOND_COOLDOWN_MS) {
            Log.i(TAG, "LE bond tried " + sinceLast + "ms ago — staying in the retry loop (" + reason + ")");
            scheduleRetry();
            return;
        }

        leBondAttemptTime = SystemClock.elapsedRealtime();
        Log.i(TAG, "escalating to LE bonding: " + reason);
        setPairingStage(3);
        unencryptedConnection = false;
        unencryptedStreak = 0; // LeBondManager owns the connection now
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.removeCallbacks(connectTimeoutTask);
        mainHandler.removeCallbacks(bondedUnreachableTask);
        mainHandler.removeCallbacks(freshBondCheckTask);
        // The GATT client is closed and every watchdog cancelled, so nothing reconnects while
        // LeBondManager uses the link.
        closeGatt();

        final String address = dev.getAddress();
        LeBondManager bonder = new LeBondManager(ctx);
        // Set before start3 so isBondingInProgress and startGattConnection hold off immediately.
        leBonder = bonder;
        String name = deviceName;
        if (name == null) {
            // getName can throw a SecurityException without the Bluetooth connect permission; the
            // name then stays null.
            try { name = dev.getName(); } catch (Exception ignored) {}
        }
        bonder.start(address, name, success -> {
            // Cleared first in both outcomes, so the connect or retry below is not blocked by the
            // bonder itself.
            leBonder = null;
            if (device == null) return; // released
            if (success) {
                Log.i(TAG, "LE bond established — connecting ANCS over it");
                setPairingStage(2);
                classicBondAttempts = 0;
                retryCount = 0;
                timeoutStreak = 0;
                // The new bond's LE and encryption proofs start over.
                resetBondState(device != null ? device.getAddress() : null);
                Context c = contextRef != null ? contextRef.get() : null;
                if (c != null) startGattConnection(c);
            } else {
                Log.i(TAG, "LE bonding did not succeed — back to the retry loop");
                setPairingStage(0);
                // Identified but not bonded is reported as a dead bond; either way the normal
                // retry loop resumes.
                if (bonder.isIdentified()) {
                    Log.i(TAG, "phone was identified but would not bond — flagging dead bond");
                    StateListener l = stateListener;
                    if (l != null) {
                        mainHandler.post(() -> l.onDeadBond());
                    }
                }
                scheduleRetry();
            }
        });
    }

    // ─────────────────────────────────────────────────────────────
    //  Notification Source received 8-byte event packet
    // ─────────────────────────────────────────────────────────────

    public final void onNotificationSourceBytes(BluetoothGatt g, byte[] dataValue) {
        // Notification Source fires a fixed 8-byte event packet:
        //   byte[0] eventId  (0=Added 1=Modified 2=Removed)
        //   byte[1] flags
        //   byte[2] category
        //   byte[3] count
        //   byte[4..7] uid
        if (dataValue.length < 8) {
            Log.w(TAG, "NotifSource: data too short (" + dataValue.length + " bytes)");
            return;
        }

        // Fields are masked with 0xFF so byte values above 127 stay positive.
        int    eventId  = dataValue[0] & 0xFF;
        int    category = dataValue[2] & 0xFF;
        // Category is in 0..255 after masking; a value past the end of CATEGORY_NAMES logs as "?".
        String catName  = category < AncsNotification.CATEGORY_NAMES.length
                ? AncsNotification.CATEGORY_NAMES[category] : "?";
        AncsNotification notif = new AncsNotification(dataValue);
        boolean preExisting = notif.isPreExisting();

        Log.v(TAG, "NotifSource: eventId=" + eventId
                + " category=" + catName + "(" + category + ")"
                + " preExisting=" + preExisting);

        // Removed needs no attribute fetch. The uid and category from the event packet suffice,
        // and app, title and message are passed as null.
        if (eventId == 2) {
            // Removed — report uid + category
            int uid      = notif.getUidValue();
            String cat   = notif.getCategoryName();
            NotificationListener l = notificationListener;
            if (l != null) {
                mainHandler.post(() -> l.onNotification(uid, 2, null, null, null, cat));
            }
            return;
        }
        // Added and Modified share one path; any other event ID is ignored. The fetch queue is an
        // ArrayDeque, so enqueueing is posted to the main handler rather than done here on the
        // GATT callback thread.
        if (eventId == 0 || eventId == 1) {
            // Backlog: pre-existing notifications and everything arriving in
            // the first moments after subscribing are counted, not fetched.
            long activeForMs = ancsReadyAt > 0
                    ? SystemClock.elapsedRealtime() - ancsReadyAt
                    : Long.MAX_VALUE;
            // Window example: ready at elapsed 10 000 ms, an Added event at 12 500 ms is 2 500 ms
            // old (under 4 000), so it is counted and dropped. One at 14 100 ms is fetched. While
            // ancsReadyAt is still 0 the age is Long.MAX_VALUE, so nothing is window-suppressed.
            boolean inActiveWindow = activeForMs < ACTIVE_WINDOW_MS;

            // Suppressed events are only counted for the log written by suppressionEndTask. They
            // are never fetched later.
            if (preExisting || inActiveWindow) {
                suppressedCount.incrementAndGet();
                return;
            }
            // Request the attributes via Control Point; the response comes
            // back through onDataSourceBytes.
            mainHandler.post(() -> enqueueFetch(notif));
        }
    }

    public final void onDataSourceBytes(BluetoothGatt g, byte[] value) {
        Log.d(TAG, "DataSource: received " + value.length + " bytes, handler started=" + responseAssembler.isActive());
        // A chunk starts a new response when the assembler is idle and extends it otherwise. A
        // response split over several notifications completes on a later call.
        boolean active = responseAssembler.isActive();
        NotificationParser assembler = responseAssembler;
        if (!active) assembler.startParsing(value);
        else assembler.addData(value);
        Log.d(TAG, "DataSource: finished=" + responseAssembler.isComplete());
        // Completion advances the queue. An incomplete response keeps fetchInProgress set until
        // more bytes arrive or fetchTimeoutTask fires after FETCH_TIMEOUT_MS.
        if (responseAssembler.isComplete()) {
            responseAssembler.extractAttributes();
            // Merge parsed attributes into the notification we just fetched
            if (currentNotification != null) {
                // The parser's getTitle() becomes the listener's app, and getSubtitle() becomes
                // its title. The listener arguments below read them back in the same pairing, so
                // change both sides together.
                currentNotification.setTitle(responseAssembler.getTitle());
                currentNotification.setSubtitle(responseAssembler.getSubtitle());
                currentNotification.setMessage(responseAssembler.getMessage());
                Log.d(TAG, ">>> NOTIFICATION READY: [" + currentNotification.getCategoryName()
                        + "] app=" + currentNotification.getTitle()
                        + " title=" + currentNotification.getSubtitle()
                        + " — " + currentNotification.getMessage());
                NotificationListener l = notificationListener;
                if (l != null) {
                    final int uid       = currentNotification.getUidValue();
                    final int eventId   = currentNotification.getEventId();
                    final String app    = currentNotification.getTitle();
                    final String title  = currentNotification.getSubtitle();
                    final String msg    = currentNotification.getMessage();
                    final String cat    = currentNotification.getCategoryName();
                    mainHandler.post(() -> l.onNotification(uid, eventId, app, title, msg, cat));
                } else {
                    Log.w(TAG, "notificationListener is NULL — notification lost!");
                }
            } else {
                Log.w(TAG, "DataSource finished but currentNotification is null");
            }
            // Move on to the next queued fetch on the main thread.
            mainHandler.post(() -> advanceFetchQueue());
        }
    }

    /** Current fetch is done: retire it and pull the next. */
    public final void advanceFetchQueue() {
        mainHandler.removeCallbacks(fetchTimeoutTask);
        fetchInProgress = false;
        fetchNextAttribute();
    }

    public final void fetchNextAttribute() {
        // Only one request is outstanding at a time. onDataSourceBytes merges a finished response
        // into currentNotification without comparing uids, so replies are matched to requests by
        // order alone.
        if (fetchInProgress) return;
        BluetoothGatt localGatt = gatt;
        // The queue is left untouched here. The next enqueueFetch or advanceFetchQueue call tries
        // again.
        if (localGatt == null || controlPointChar == null) {
            if (!attributeQueue.isEmpty()) {
                Log.w(TAG, "Cannot fetch attributes yet: gatt=" + (localGatt != null)
                        + " controlPoint=" + (controlPointChar != null));
            }
            return;
        }
        AncsNotification next = attributeQueue.pollFirst();
        if (next == null) return;

        currentNotification = next;
        // Each request gets its own assembler, discarding any partial state left by a timed-out
        // request.
        responseAssembler = new NotificationParser();
        fetchInProgress = true;

        byte[] uid = next.getUid();
        // Get Notification Attributes request, 12 bytes. It is command 0, then the four uid bytes
        // in the order getUid returns them, then attribute IDs. App Identifier (0) has no length
        // field. Title (1) and Message (3) are each followed by a two-byte max length, 0xFFFF
        // here. For uid bytes 07 00 00 00 the request is 00 07 00 00 00 00 01 FF FF 03 FF FF.
        byte[] request = new byte[] {
                (byte) 0,                              // CommandID: Get Notification Attributes
                uid[0], uid[1], uid[2], uid[3],
                (byte) 0,                              // App Identifier
                (byte) 1, (byte) 0xFF, (byte) 0xFF,    // Title, max length 0xFFFF
                (byte) 3, (byte) 0xFF, (byte) 0xFF     // Message, max length 0xFFFF
        };

        Log.d(TAG, "Requesting attributes [" + next.getCategoryName()
                + "] uid=" + next.getUidValue()
                + " (" + attributeQueue.size() + " queued)");

        // A refused write puts the notification back at the head, keeping order. It retries every
        // 150 ms until a write is accepted or gatt/controlPointChar is gone. Android accepts one
        // outstanding GATT operation, so a write can be refused while another operation is
        // pending.
        if (!writeControlPoint(localGatt, controlPointChar, request)) {
            // Dropped write: re-queue this one and retry shortly.
            Log.w(TAG, "Control-point write failed — retrying uid=" + next.getUidValue());
            fetchInProgress = false;
            attributeQueue.addFirst(next);
            mainHandler.postDelayed(this::fetchNextAttribute, 150L);
            return;
        }

        // The timeout is armed only after a write was accepted. advanceFetchQueue cancels it when
        // the response completes.
        mainHandler.removeCallbacks(fetchTimeoutTask);
        mainHandler.postDelayed(fetchTimeoutTask, FETCH_TIMEOUT_MS);
    }

    public final void registerLeBondReceiver(Context ctx) {
        // Registered once per connection object and kept across connects until release().
        if (leBondReceiver != null) return;
        final Context appCtx = ctx.getApplicationContext();
        leBondReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i == null || !BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(i.getAction())) return;
                BluetoothDevice d = (Build.VERSION.SDK_INT >= 33)
                        ? i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (d == null || device == null
                        || !d.getAddress().equals(device.getAddress())) return;
                int newState = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                int prevState = i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                // Catch immediate bond destruction right after BONDED.
                // While LeBondManager is bonding, the bond change is its own.
                if (newState == BluetoothDevice.BOND_NONE
                        && prevState == BluetoothDevice.BOND_BONDED) {
                    if (leBonder != null) {
                        Log.i(TAG, "bond cleared — LE bonding in progress, LeBonder owns this");
                        return;
                    }
                    Log.i(TAG, "bond DESTROYED right after bonding — CTKD failed to derive LE keys");
                    // The client is closed before escalating. During the LE-bond cooldown
                    // escalateToLeBonding only schedules a retry.
                    closeGatt();
                    escalateToLeBonding("bond wiped immediately after pairing");
                }
            }
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) appCtx.registerReceiver(leBondReceiver, f, Context.RECEIVER_EXPORTED);
        else appCtx.registerReceiver(leBondReceiver, f);
    }

    public final void unregisterClassicReceiver() {
        if (classicBondReceiver == null) return;
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx != null) {
            // If the context was collected the receiver cannot be unregistered. The field is
            // cleared anyway, so bonding no longer counts as in progress.
            try { ctx.unregisterReceiver(classicBondReceiver); } catch (Exception ignored) {}
        }
        classicBondReceiver = null;
    }

    public final void unregisterLeBondReceiver() {
        if (leBondReceiver == null) return;
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx != null) {
            try { ctx.unregisterReceiver(leBondReceiver); } catch (Exception ignored) {}
        }
        leBondReceiver = null;
    }

    @SuppressWarnings("deprecation")
    public final boolean writeControlPoint(BluetoothGatt g,
                                      BluetoothGattCharacteristic c,
                                      byte[] data) {
        // From API 33 writeCharacteristic takes the value and returns a status code. Earlier it
        // returns a boolean and reads the value set on the shared characteristic.
        // WRITE_TYPE_DEFAULT asks for a write with response.
        if (Build.VERSION.SDK_INT >= 33) {
            return g.writeCharacteristic(c, data,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
        }
        c.setValue(data);
        return g.writeCharacteristic(c);
    }

    @SuppressWarnings("deprecation")
    public final boolean enableNotifications(BluetoothGatt g, BluetoothGattDescriptor d) {
        // A dead link can throw here; report it as a failed write.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                return g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothGatt.GATT_SUCCESS;
            }
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(d);
        } catch (Exception e) {
            Log.w(TAG, "writeDescriptor threw: " + e);
            return false;
        }
    }

    /**
     * Connects to the given phone: bonds first if needed, then connects GATT.
     * Deferred while the Bluetooth adapter is off.
     */
    public void connect(Context context, BluetoothDevice dev) {
        this.contextRef = new WeakReference<>(context.getApplicationContext()); // weak — no leak if Activity dies
        this.device = dev;
        this.retryCount = 0;
        this.timeoutStreak = 0;
        this.ancsReady = false;
        String address = dev != null ? dev.getAddress() : null;
        // Bond budgets belong to one target; a different target starts fresh.
        if (address == null || !address.equalsIgnoreCase(lastDeviceAddress)) {
            classicBondAttempts = 0;
            leBondAttemptTime = 0L;
            unencryptedStreak = 0;
            lastDeviceAddress = address;
        }
        // Persisted proofs are reloaded per address. A restarted process then does not rearm the
        // bonded-unreachable watchdog or the no-encryption count for a proven bond.
        this.leCapable = loadLeCapable(address);
        if (leCapable) Log.i(TAG, "bond already proven LE-capable — watchdog stays disarmed");
        this.encryptsOverLe = loadEncryptsOverLe(address);
        if (encryptsOverLe) {
            Log.i(TAG, "bond already proven to encrypt — no-encryption check disarmed");
        }
        try {
            String n = dev != null ? dev.getName() : null;
            // Only a non-empty name replaces deviceName, so an earlier good name survives a device
            // that reports none.
            if (n != null && !n.isEmpty()) this.deviceName = n;
        } catch (Exception ignored) {
        }
        // With the adapter off the target and flags are stored, but no receiver, bond or connect
        // is started.
        if (!isAdapterOn()) {
            Log.i(TAG, "connect: adapter not ON — deferring until STATE_ON");
            return;
        }
        // Observe bond changes before bonding starts.
        registerLeBondReceiver(context);

        // Bond first, then connect GATT.
        int bondState = dev.getBondState();
        Log.i(TAG, "connect: bondState=" + formatBondState(bondState)
                + " for " + dev.getAddress());
        if (bondState == BluetoothDevice.BOND_BONDED) {
            // Already bonded — go straight to GATT/ANCS.
            startGattConnection(context);
        } else {
            startClassicBonding(context, dev);
        }
    }

    /** Stops everything, closes GATT and drops the listeners. */
    public void release() {
        // device is cleared first. The scheduled tasks, the receivers and the LE-bond callback all
        // check it and stop.
        device = null;
        setPairingStage(0); // reported before the listener is cleared below
        mainHandler.removeCallbacks(reconnectTask);
        unregisterClassicReceiver();
        unregisterLeBondReceiver();
        if (leBonder != null) {
            try { leBonder.stop(); } catch (Exception ignored) {}
            leBonder = null;
        }
        closeGatt();
        // Unlike the other listener calls, this onDisconnected runs directly on the caller's
        // thread, before the listener is dropped.
        if (stateListener != null) stateListener.onDisconnected();
        stateListener = null;
        notificationListener = null;
    }

    @SuppressLint("MissingPermission")
    public final void startGattConnection(Context ctx) {
        if (device == null) return;
        if (leBonder != null) {
            // LE bonding owns the link.
            Log.i(TAG, "doConnect: LE bonding in progress — skip");
            return;
        }
        mainHandler.removeCallbacks(reconnectTask);
        // Closing any previous client first keeps a single BluetoothGatt alive. Callbacks from an
        // older one are filtered as stale.
        closeGatt();

        Log.i(TAG, "Connecting to " + device.getName()
                + " (" + device.getAddress() + ")");
        // autoConnect=true lets the stack keep waiting for the phone. CONNECT_TIMEOUT_MS only
        // reports a failure; it does not cancel the connect.
        gatt = device.connectGatt(ctx, true, gattCallback, BluetoothDevice.TRANSPORT_LE);

        mainHandler.removeCallbacks(connectTimeoutTask);
        mainHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);

        mainHandler.removeCallbacks(bondedUnreachableTask);
        connectedAt = 0; // fresh connect cycle
        // The 420 s watchdog is armed only for a bond that has never carried a GATT connection.
        // STATE_CONNECTED cancels it.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED && !leCapable) {
            mainHandler.postDelayed(bondedUnreachableTask, 420_000L);
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────

    public final void enqueueFetch(AncsNotification n) {
        // Bound the queue — drop the oldest when full.
        while (attributeQueue.size() >= MAX_QUEUE_SIZE) {
            // Oldest entries go first, so in a burst of more than 50 the newest 50 survive. The
            // in-flight currentNotification is not in the queue and is unaffected.
            AncsNotification dropped = attributeQueue.pollFirst();
            Log.w(TAG, "Attribute queue full — dropping oldest uid="
                    + (dropped != null ? dropped.getUidValue() : "?"));
        }
        // When idle, the fetch starts at once. Otherwise the entry waits for advanceFetchQueue.
        attributeQueue.addLast(n);
        fetchNextAttribute();
    }

    @SuppressLint("MissingPermission")
    public final void closeGatt() {
        BluetoothGatt g = gatt;
        this.gatt = null;
        if (g != null) {
            // Disconnect and close off the calling thread
            BackgroundRunner.post(() -> {
                try { g.disconnect(); } catch (Exception ignored) {}
                try { g.close(); } catch (Exception ignored) {}
            });
        }
        ancsService = null;
        mainHandler.removeCallbacks(connectTimeoutTask);
        mainHandler.removeCallbacks(bondedUnreachableTask);
        if (suppressionEndTask != null) {
            mainHandler.removeCallbacks(suppressionEndTask);
            suppressionEndTask = null;
        }
        // The queue and any pending fetch are dropped with the connection; notifications still
        // waiting for attributes are never reported.
        resetFetchState();
    }

    public final boolean isAdapterOn() {
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx == null) return false;
        try {
            BluetoothManager mgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = mgr != null ? mgr.getAdapter() : null;
            // Only STATE_ON counts. Turning on or off, a collected context, or any exception all
            // read as off.
            return a != null && a.getState() == BluetoothAdapter.STATE_ON;
        } catch (Exception e) {
            return false;
        }
    }

    public final void resetFetchState() {
        attributeQueue.clear();
        fetchInProgress = false;
        mainHandler.removeCallbacks(fetchTimeoutTask);
        currentNotification = null;
    }
}
