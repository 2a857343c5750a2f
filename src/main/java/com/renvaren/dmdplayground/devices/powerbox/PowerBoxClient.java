/*
 * Keeps one BLE session to a saved box: it bonds if needed, opens GATT on a background worker,
 * arms TX notifications and then sends startup commands through a single FIFO write queue.
 * Incoming SWS, CTS and IDL lines update the switch, clear-to-send and idle fields on the
 * main-thread handler and are passed on to listeners; CTS changes may trigger a stored C2 action.
 * Profile settings are kept in profile-scoped preferences with revision stamps and synced with the
 * external launcher through broadcasts; handleSync adopts newer incoming parts. Failed setup
 * rebuilds at most three times, and dropped links redial with a growing delay until the launcher
 * takes ownership or disconnect() is called.
 */
package com.renvaren.dmdplayground.devices.powerbox;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.core.content.PermissionChecker;

/**
 * PowerBoxClient — BLE client for the PowerBox.
 *
 * <p>Connects (bonding first if needed) over the Nordic UART service, keeps
 * the link alive with bounded rebuilds and a backed-off redial, parses the
 * box's "SWS" / "CTS" / "IDL" state messages and reports them to listeners,
 * writes switch ("n1"/"n0") and idle ("81"/"80") commands through a single
 * write queue, loads stored profiles with staggered switch commands, and
 * exchanges config with Mini Launcher, forwarding commands to it while it
 * owns the box.
 */
public final class PowerBoxClient {

    /**
     * The UART service and its two characteristics: RX is the target of writeBytes, and TX is the
     * source of notifications. CCCD is the standard client configuration descriptor that turns TX
     * notifications on.
     */
    public static final java.util.UUID UART_SERVICE_UUID = java.util.UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final java.util.UUID RX_CHARACTERISTIC_UUID = java.util.UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final java.util.UUID TX_CHARACTERISTIC_UUID = java.util.UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final java.util.UUID CCCD_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static String describeBondState(int state) {
        return bondStateName(state);
    }

    /**
     * Used only for logging; an unknown value is shown with its number, for example UNKNOWN(7).
     */
    public static String describeGattState(int state) {
        return switch (state) {
            case android.bluetooth.BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED";
            case android.bluetooth.BluetoothProfile.STATE_CONNECTING -> "CONNECTING";
            case android.bluetooth.BluetoothProfile.STATE_CONNECTED -> "CONNECTED";
            case android.bluetooth.BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING";
            default -> "UNKNOWN(" + state + ")";
        };
    }

    public static String bondStateName(int state) {
        return switch (state) {
            case android.bluetooth.BluetoothDevice.BOND_NONE -> "BOND_NONE";
            case android.bluetooth.BluetoothDevice.BOND_BONDING -> "BOND_BONDING";
            case android.bluetooth.BluetoothDevice.BOND_BONDED -> "BOND_BONDED";
            default -> "UNKNOWN(" + state + ")";
        };
    }

    /**
     * getName can throw SecurityException when the connect permission is missing, so a placeholder
     * is returned instead of failing the log line.
     */
    public static String safeDeviceName(android.bluetooth.BluetoothDevice device) {
        if (device == null) return "<null>";
        try {
            return String.valueOf(device.getName());
        } catch (SecurityException e) {
            return "<no-perm>";
        }
    }

    // ---------------- core Android objects ----------------

    public final Context context;
    /**
     * Main-looper handler that runs listener dispatch, the message handlers and every delayed task
     * (rebuild, redial, settle, sync, profile steps), so those fields change on one thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so dispatch loops iterate a snapshot and are not disturbed by add or remove
     * calls made at the same time.
     */
    public final CopyOnWriteArrayList<PowerBoxListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The current session handle, or null when none is open. GattCallback compares its own handle
     * against this one by identity to tell current events from stale ones.
     */
    public BluetoothGatt gatt;
    /**
     * The target box address. It survives link drops so redial and rebuild know where to
     * reconnect. It is cleared by release() and by a failed bond.
     */
    public String pendingAddress;
    /**
     * Non-null while a bond-state receiver is registered; redial stays away while it is set.
     */
    public android.content.BroadcastReceiver bondReceiver;
    /** Bumped by disconnect(); a queued open from an older generation is skipped. */
    private int connectGeneration = 0;

    // ---------------- stored preferences ----------------

    public final SharedPreferences prefs;
    /**
     * Separate, unscoped store for the last seen clear-to-send values (c1_seen, c2_seen) and their
     * revision c2_rev; -1 means never seen.
     */
    public final SharedPreferences statePrefs;

    // ---------------- session state ----------------

    public boolean switch1On;
    public boolean switch2On;
    public boolean switch3On;
    public boolean switch4On;
    public boolean switch5On;
    public boolean switch6On;
    /**
     * Clear-to-send values from the last CTS message. clearToSend2 drives the C2 action in
     * handleClearToSend.
     */
    public boolean clearToSend1;
    public boolean clearToSend2;
    /**
     * Loaded from preferences at construction and replaced by each IDL message or snapshot.
     */
    public boolean idleState = true;
    /**
     * 0 is the USR slot; 1 and 2 are the stored profiles.
     */
    public int activeProfile = 0;
    /**
     * Set while the CCCD descriptor write is in flight; writes are refused
     * until it completes.
     */
    public volatile boolean notifyArming = false;
    /**
     * True while one payload is in flight; writeNext refuses to start another until a completion
     * or the fallback timer clears it.
     */
    public volatile boolean writePending = false;
    /**
     * True only after notifications are armed, or after the descriptor-write fallback, or as
     * reported by an external snapshot.
     */
    public volatile boolean connected = false;
    /**
     * Set the check that reports whether Mini Launcher currently owns the box.
     */
    public void setExternalOwner(java.util.function.BooleanSupplier owner) {
        // Stored in a volatile field, so GATT callbacks and the bond receiver read the latest
        // check without locking.
        externalOwner = owner;
    }
    /**
     * Concurrent FIFO, because payloads are added from the main thread and drained from GATT
     * callback threads.
     */
    public final java.util.Queue<byte[]> writeQueue =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * How many times the GATT session has been rebuilt after a wedge.
     */
    public int rebuildCount = 0;

    /**
     * Kept as one instance so handler.removeCallbacks can cancel a pending rebuild.
     */
    public final Runnable rebuildRunnable = this::rebuildSession;

    /**
     * Consecutive redial attempts since the link last came up; drives the
     * redial backoff.
     */
    public int redialAttempts = 0;

    /**
     * Kept as one instance so a pending redial can be cancelled before a new one is posted.
     */
    public final Runnable redialRunnable = this::redial;

    /**
     * Set by applySnapshot and cleared only by connect(). While it is set, user actions are
     * forwarded, and redial, profile matching and C2 handling stay idle.
     */
    public volatile boolean externalControl = false;
    /**
     * Per-session flags for whether SWS, IDL and CTS messages have arrived. resetSessionFlags
     * clears them; flushPending and checkProfileMatch wait on them.
     */
    public boolean swsReceived = false;
    public boolean idlReceived = false;
    public boolean ctsReceived = false;
    /**
     * elapsedRealtime deadline before which checkProfileMatch does nothing; 0 means no window.
     */
    public long settleUntil = 0L;
    /**
     * Every delayed task posted through postTask, so clearPendingTasks can remove them all.
     */
    public final java.util.List<Runnable> pendingTasks = new java.util.ArrayList<>();
    /**
     * Indexed by switch number 1 to 6 (slot 0 unused). Holds loadProfile's staggered command for
     * each switch, so one switch's pending command can be cancelled alone.
     */
    public final Runnable[] switchTasks = new Runnable[7];

    public final Runnable settleRunnable = this::checkProfileMatch;

    /**
     * C2 action code (1 to 4) waiting for both SWS and IDL to arrive; 0 means none.
     */
    public int pendingC2Action = 0;

    /**
     * Coalesces {@link #broadcastConfig}: saving several switches in a
     * row must produce ONE broadcast, not one per save.
     */
    public final Runnable syncRunnable = () -> broadcastConfig(false);

    /** PowerBox address included in the last config broadcast. */
    public String lastBoxName = null;

    /**
     * Kept as one instance so scheduleBoxNameCheck can keep at most one check queued.
     */
    public final Runnable boxNameCheck = this::checkBoxNameChange;

    /**
     * GATT callback for this client's sessions.
     */
    public final BluetoothGattCallback gattCallback;

    /**
     * Keeps the application context so the client can outlive the component that built it. prefs
     * must be assigned before the getPref calls below, which read through the active profile's
     * scoped key.
     */
    public PowerBoxClient(Context ctx) {
        this.context = ctx.getApplicationContext();
        prefs = this.context.getSharedPreferences("PowerBoxPrefs", Context.MODE_PRIVATE);
        statePrefs = this.context.getSharedPreferences("PowerBoxState", Context.MODE_PRIVATE);
        gattCallback = new GattCallback(this);
        activeProfile = getPrefInt("powerbox_selected_user_profile", 0);
        idleState = getPrefBoolean("powerbox_idle_state", true);
        migrateStartupProfile();
    }

    // ------------------------------------------------------------------
    // STATE-NAME HELPERS
    // ------------------------------------------------------------------

    public static String describeDirect(int gattState) {
        return describeGattState(gattState);
    }

    /**
     * The profile-scoped key wins. The bare key is a fallback only in slot 0: in slot 1 with only
     * the bare key stored, def is returned.
     */
    public final boolean getPrefBoolean(String key, boolean def) {
        String scoped = prefixedKey(key);
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getBoolean(key, def);
        return def;
    }

    // ==================================================================
    // PROFILE-SCOPED PREFERENCE READERS (the scoped key wins; the
    // unscoped key is only a fallback in slot 0)
    // ==================================================================

    public final int getPrefInt(String key, int def) {
        String scoped = prefixedKey(key);
        if (prefs.contains(scoped)) return prefs.getInt(scoped, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getInt(key, def);
        return def;
    }

    /**
     * int stored as a string (which is what the settings UI writes),
     * tolerating corrupted values so one bad value can't break
     * startup.
     */
    public final int getPrefIntFromString(String key, int def) {
        // Whitespace is trimmed before parsing, so " 3 " gives 3; text such as "x" gives def.
        try {
            return Integer.parseInt(getPrefString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    /**
     * Same lookup as getPrefBoolean: the scoped key first, then the bare key in slot 0 only.
     */
    public final long getPrefLong(String key, long def) {
        String scoped = prefixedKey(key);
        if (prefs.contains(scoped)) return prefs.getLong(scoped, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getLong(key, def);
        return def;
    }

    public final String getPrefString(String key, String def) {
        String scoped = prefixedKey(key);
        if (prefs.contains(scoped)) return prefs.getString(scoped, def);
        if (isSlotZero() && prefs.contains(key)) return prefs.getString(key, def);
        return def;
    }

    public final boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /**
     * Delegates the key scoping to ProfileManager for the active slot, so every scoped read and
     * write follows the slot that is active at call time.
     */
    public final String prefixedKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    /**
     * Records the task so clearPendingTasks can cancel it, and returns it so loadProfile can also
     * file it in switchTasks.
     */
    public final Runnable postTask(Runnable r, long delayMs) {
        pendingTasks.add(r); handler.postDelayed(r, delayMs); return r;
    }

    /**
     * Serialize every GATT write through one queue. Android BLE allows
     * only one outstanding GATT op per connection.
     */
    public final synchronized void writeNext() {
        // Runs at most one write at a time. It is synchronized with enqueueWrite, so a completion
        // callback and a new enqueue cannot both take the slot.
        if (writePending) return;
        if (writeQueue.isEmpty()) return;
        if (gatt == null) return;

        byte[] next = writeQueue.poll();
        // Guards against another thread draining the queue between the isEmpty check and the poll.
        if (next == null) return;
        writePending = true;
        boolean started = writeBytes(next);
        // When writeBytes refuses the write, the slot is freed so a later enqueue or completion
        // can try again.
        if (!started) writePending = false;
    }

    /**
     * Bit i-1 of the mask maps to switch i. For example, mask 5 (binary 101) stores sw1 and sw3 as
     * true and the rest as false. Writes only into the caller's editor, which the caller then
     * applies.
     */
    public final void putProfileSwitches(SharedPreferences.Editor e,
                                    int slot, int mask, boolean idle) {
        String base = "profile" + slot + "_sw";
        for (int i = 1; i <= 6; i++)
            e.putBoolean(prefixedKey(base + i), (mask & (1 << (i - 1))) != 0);
        e.putBoolean(prefixedKey("profile" + slot + "_idle_state"), idle);
    }

    // ==================================================================
    // TEARDOWN / BACKOFF:
    //   abortSession   — service discovery or notification setup failed;
    //                    drop the handle and rebuild the session a
    //                    bounded number of times.
    //   redial         — reopen GATT after the link dropped.
    //   rebuildSession — reopen GATT for a torn-down wedged session.
    // ==================================================================

    public final void abortSession(String reason) {
        // Taking and nulling the handle first means a second abort for the same session returns at
        // once and is counted only once.
        final BluetoothGatt dead = gatt;
        if (dead == null) return;

        gatt = null;
        writeQueue.clear();
        writePending = false;
        notifyArming = false;
        connected = false;
        try {
            dead.disconnect();
        } catch (Exception ignored) {
        }
        try {
            dead.close();
        } catch (Exception ignored) {
        }

        handler.post(this::resetSessionFlags);
        dispatchConnected(false);
        // Budget of three rebuilds. rebuildCount goes 0→1→2→3 on three aborts, and the fourth
        // abort gives up. connect(), disconnect() and a confirmed descriptor write reset the
        // count.
        if (rebuildCount >= 3) {
            android.util.Log.e("PowerBoxClient",
                    "session wedged (" + reason + ") — giving up after "
                            + "3 rebuilds; next connect() re-arms");
            return;
        }
        rebuildCount++;
        android.util.Log.w("PowerBoxClient",
                "session wedged (" + reason + ") — rebuilding session, "
                        + "attempt " + rebuildCount + "/3");
        // Removing before posting keeps a single rebuild pending, 600 ms after the latest abort.
        handler.removeCallbacks(rebuildRunnable);
        handler.postDelayed(rebuildRunnable, 600);
    }

    public final void redial() {
        // Skips when a session exists, when a session is up, or when the external launcher mirrors
        // the box.
        if (gatt != null || connected || externalControl) return;
        String addr = pendingAddress;
        if (addr == null) return;
        java.util.function.BooleanSupplier owner = externalOwner;
        if (owner != null && owner.getAsBoolean()) {
            android.util.Log.i("PowerBoxClient",
                    "redial: Mini Launcher owns the box — leaving it "
                            + "to the reclaim");
            return;
        }
        // A registered bond receiver means the bond flow will open GATT itself; without the
        // connect permission nothing can be opened.
        if (isReceiverRegistered() || !hasConnectPermission()) return;

        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = mgr != null ? mgr.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            android.util.Log.i("PowerBoxClient",
                    "redial: BT adapter off — the BT-on kick reconnects");
            return;
        }
        final BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(addr);
        } catch (IllegalArgumentException ex) {
            android.util.Log.w("PowerBoxClient",
                    "redial: invalid address " + addr, ex);
            return;
        }
        int bondState = -1;
        try {
            bondState = device.getBondState();
        } catch (Exception ignored) {
        }
        // Only a bonded box is reopened. If getBondState throws, bondState stays -1 and is logged
        // as UNKNOWN(-1).
        if (bondState != android.bluetooth.BluetoothDevice.BOND_BONDED) {
            android.util.Log.i("PowerBoxClient",
                    "redial: box not bonded (" + bondStateName(bondState) + ") — stopping");
            return;
        }
        android.util.Log.i("PowerBoxClient",
                "redial: reopening GATT to " + addr + " (attempt " + redialAttempts + ")");
        // redialAttempts is not reset here; only a confirmed descriptor write, connect() or
        // disconnect() resets it.
        connectAsync(device);
    }

    /**
     * Synchronized on the same monitor as unregisterBondReceiver. Only one receiver exists at a
     * time, so a call made while one is registered, even for another address, is ignored.
     */
    public final void watchBondState(String forAddress) {
        synchronized (PowerBoxClient.this) {
            if (bondReceiver != null) return;
            bondReceiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, android.content.Intent intent) {
                    if (!android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED
                            .equals(intent.getAction())) return;
                    final android.bluetooth.BluetoothDevice d;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        d = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE,
                                android.bluetooth.BluetoothDevice.class);
                    } else {
                        @SuppressWarnings("deprecation")
                        android.bluetooth.BluetoothDevice legacy =
                                intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                        d = legacy;
                    }
                    // Bond broadcasts cover every device, so events for any address other than the
                    // watched one are dropped.
                    if (d == null || !forAddress.equals(d.getAddress())) return;

                    int state = intent.getIntExtra(
                            android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE,
                            Integer.MIN_VALUE);
                    int prev = intent.getIntExtra(
                            android.bluetooth.BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                            Integer.MIN_VALUE);
                    android.util.Log.d("PowerBoxClient",
                            "bond state change for " + forAddress + ": "
                                    + describeBondState(prev) + " → "
                                    + describeBondState(state));

                    if (state == android.bluetooth.BluetoothDevice.BOND_BONDED) {
                        // Unregistered before GATT is opened. The open is skipped if connect() has
                        // since moved to another address or the external launcher now owns the
                        // box.
                        unregisterBondReceiver();
                        if (!forAddress.equals(pendingAddress)) {
                            android.util.Log.w("PowerBoxClient",
                                    "bonded " + forAddress + " but pending address is "
                                            + "now " + pendingAddress + " — not opening GATT");
                            return;
                        }
                        java.util.function.BooleanSupplier owner = externalOwner;
                        if (owner != null && owner.getAsBoolean()) {
                            android.util.Log.d("PowerBoxClient",
                                    "bonded " + forAddress + " but Mini Launcher owns "
                                            + "the box now — not opening GATT");
                            return;
                        }
                        connectAsync(d);
                    } else if (state == android.bluetooth.BluetoothDevice.BOND_NONE
                            && prev == android.bluetooth.BluetoothDevice.BOND_BONDING) {
                        android.util.Log.w("PowerBoxClient",
                                "Bond attempt failed (rejected/timeout) — abandoning connect");
                        unregisterBondReceiver();
                        pendingAddress = null;
                        dispatchConnected(false);
                    }
                }
            };
            android.content.IntentFilter filter =
                    new android.content.IntentFilter(
                            android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // From API 33 the registration must state the export flag explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(bondReceiver, filter,
                        Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(bondReceiver, filter);
            }
        }
    }

    /** Active profile slot. */
    public final int getProfileSlot() {
        return ProfileManager.getInstance(context).getActiveSlot();
    }



    /**
     * Rereads the profile and idle values after the active slot changes. Each listener then gets
     * profile, labels, idle and reset in that order, followed by an immediate forced broadcast
     * that also cancels any pending debounced one.
     */
    public void reloadPrefs() {
        activeProfile = getPrefInt("powerbox_selected_user_profile", 0);
        idleState = getPrefBoolean("powerbox_idle_state", true);
        migrateStartupProfile();
        for (PowerBoxListener l : listeners) {
            l.onProfileChanged(activeProfile);
            for (int i = 1; i <= 6; i++) l.onSwitchLabelChanged(i, getSwitchName(i));
            l.onMasterChanged(idleState);
            l.onReset();
        }
        // Announce the reloaded config right away.
        broadcastConfigNow(true);
    }

    // ==================================================================
    // LISTENER REGISTRATION & REPLAY
    // ------------------------------------------------------------------
    // A listener can subscribe at any time (an Activity may re-appear
    // after the foreground service has been running for a while).
    // When one attaches, it needs an immediate "dump the whole world
    // state to me" callback so the UI doesn't start off blank.
    // ==================================================================

    public void addListener(PowerBoxListener l) {
        // Null and duplicate listeners are ignored. The full current state is replayed
        // synchronously on the caller's thread so a new listener starts complete.
        if (l == null || listeners.contains(l)) return;
        listeners.add(l);
        l.onEnabledChanged(connected);
        l.onSwitchStateChanged(1, switch1On);
        l.onSwitchStateChanged(2, switch2On);
        l.onSwitchStateChanged(3, switch3On);
        l.onSwitchStateChanged(4, switch4On);
        l.onSwitchStateChanged(5, switch5On);
        l.onSwitchStateChanged(6, switch6On);
        l.onSecondaryChanged(1, clearToSend1);
        l.onSecondaryChanged(2, clearToSend2);
        l.onMasterChanged(idleState);
        l.onProfileChanged(activeProfile);
        for (int i = 1; i <= 6; i++)
            l.onSwitchLabelChanged(i, getSwitchName(i));
    }

    public void removeListener(PowerBoxListener l) {
        listeners.remove(l);
    }

    /**
     * Run a queued PowerBox action only once the switch + idle state have
     * been confirmed after the UART link opened.
     */
    public final void flushPending() {
        int action = pendingC2Action;
        // The action is cleared before it runs, so a re-entrant call cannot run it twice. CTS is
        // not required here, only SWS and IDL.
        if (action != 0 && swsReceived && idlReceived) {
            pendingC2Action = 0;
            runC2Action(action);
        } else {
            checkProfileMatch();
        }
    }

    /**
     * Reopen GATT to the pending address after a wedged session was
     * torn down.
     */
    public final void rebuildSession() {
        // Unlike redial, this skips the bond, permission and external-owner checks and reopens
        // straight to the stored address.
        if (gatt != null) return;
        String addr = pendingAddress;
        if (addr == null) return;

        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = mgr != null ? mgr.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            android.util.Log.w("PowerBoxClient",
                    "rebuild: BT adapter unavailable — abandoning reopen");
            return;
        }
        try {
            connectAsync(adapter.getRemoteDevice(addr));
        } catch (IllegalArgumentException ex) {
            android.util.Log.w("PowerBoxClient",
                    "rebuild: invalid address " + addr, ex);
        }
    }

    // ==================================================================
    // EXTERNAL-CONTROL SNAPSHOT (state mirrored while Mini Launcher
    // owns the box)
    // ==================================================================

    /**
     * Apply a full PowerBox snapshot under external control. Stores
     * every flag and notifies listeners.
     */
    public void applySnapshot(boolean s1, boolean s2, boolean s3, boolean s4,
                              boolean s5, boolean s6,
                              boolean cts1, boolean cts2,
                              boolean idle,
                              boolean isConnected, int profile) {
        // Marks the client as externally controlled, which pauses redial, scheduleRedial, profile
        // matching and C2 handling until connect() is called. Preferences and the GATT handle are
        // left untouched.
        externalControl = true;
        connected = isConnected;
        switch1On = s1; switch2On = s2; switch3On = s3;
        switch4On = s4; switch5On = s5; switch6On = s6;
        clearToSend1 = cts1; clearToSend2 = cts2;
        idleState = idle; activeProfile = profile;
        for (PowerBoxListener l : listeners) {
            l.onEnabledChanged(connected);
            l.onSwitchStateChanged(1, s1); l.onSwitchStateChanged(2, s2);
            l.onSwitchStateChanged(3, s3); l.onSwitchStateChanged(4, s4);
            l.onSwitchStateChanged(5, s5); l.onSwitchStateChanged(6, s6);
            l.onSecondaryChanged(1, cts1); l.onSecondaryChanged(2, cts2);
            l.onMasterChanged(idle); l.onProfileChanged(profile);
        }
    }

    /**
     * Reset every "what has the PowerBox told us" flag to a clean
     * slate and cancel pending tasks.
     */
    public final void resetSessionFlags() {
        // Also cancels the settle window and every tracked delayed task through
        // cancelPendingTasks.
        swsReceived = false;
        idlReceived = false;
        ctsReceived = false;
        pendingC2Action = 0;
        cancelPendingTasks();
    }

    // ==================================================================
    // STARTUP-PROFILE MIGRATION
    // ------------------------------------------------------------------
    // Clears a leftover startup-profile setting and bumps the config
    // revision.
    // ==================================================================

    public final void migrateStartupProfile() {
        // A nonzero stored startup slot is removed from the scoped key, and from the bare key in
        // slot 0 since reads fall back to it there. The config revision is bumped and a debounced
        // broadcast follows; a zero slot changes nothing.
        int slot = getPrefInt("powerbox_startup_profile", 0);
        if (slot == 0) return;
        android.content.SharedPreferences.Editor e = prefs.edit()
                .remove(prefixedKey("powerbox_startup_profile"))
                .putLong(prefixedKey("powerbox_cfg_rev"), nextConfigRevision());
        if (isSlotZero()) e.remove("powerbox_startup_profile");
        e.apply();
        scheduleSyncBroadcast();
    }

    // ==================================================================
    // CONNECTION
    // ------------------------------------------------------------------
    // connect >> (pairing if needed) >> GATT
    //         >> discover services >> arm notifications
    //         >> marked usable >> startup commands 91,92,93.
    // ==================================================================

    /**
     * Clears the task list without touching the settle window.
     */
    public final void clearPendingTasks() {
        // Cancels everything queued through postTask and forgets the per-switch entries;
        // cancelPendingTasks additionally ends the settle window.
        for (Runnable r : pendingTasks) handler.removeCallbacks(r);
        pendingTasks.clear();
        java.util.Arrays.fill(switchTasks, null);
    }

    public final void runC2Action(int action) {
        // Codes 1 and 2 load those profiles, while 3 and 4 switch the C2 switch on or off. Any
        // other code, including 0, does nothing.
        switch (action) {
            case 1: loadProfile(1); break;
            case 2: loadProfile(2); break;
            case 3: scheduleC2Switch(true); break;
            case 4: scheduleC2Switch(false); break;
        }
    }

    public final void scheduleBoxNameCheck() {
        // Removing before posting keeps at most one check queued on the handler.
        handler.removeCallbacks(boxNameCheck);
        handler.post(boxNameCheck);
    }

    public final void scheduleC2Switch(boolean on) {
        if (!connected) return;
        // Any staggered command for this switch from loadProfile is cancelled, so it cannot
        // overwrite the C2 result afterwards; the new command is queued at once.
        int n = getC2Switch();
        Runnable old = switchTasks[n];
        if (old != null) {
            handler.removeCallbacks(old);
            pendingTasks.remove(old);
            switchTasks[n] = null;
        }
        sendSwitchCommand(n, on);
    }

    public final void scheduleSync() { scheduleSyncBroadcast(); }

    /**
     * Connect to a saved PowerBox, bonding first if needed. Safe to call
     * repeatedly; a no-op if a session is already active for this address.
     */
    public void connect(String address) {
        android.util.Log.d("PowerBoxClient",
                "connect() called address=" + address
                        + " gatt=" + (gatt != null)
                        + " connected=" + connected
                        + " pendingAddress=" + pendingAddress);
        if (address == null || address.isEmpty()) {
            android.util.Log.w("PowerBoxClient", "connect: null/empty address — bailing");
            return;
        }
        scheduleBoxNameCheck();
        // Taking the box back from the external launcher discards the mirrored connected flag and
        // the session flags.
        if (externalControl) {
            externalControl = false;
            connected = false;
            resetSessionFlags();
        }
        if (!hasConnectPermission()) {
            android.util.Log.w("PowerBoxClient",
                    "connect: BLUETOOTH_CONNECT NOT granted — skipping");
            return;
        }
        // Already connected to this box, so there is nothing to do.
        if (connected && address.equals(pendingAddress)) {
            android.util.Log.d("PowerBoxClient",
                    "connect: already connected to " + address + " — no-op");
            return;
        }
        // A GATT session to this box is already open (possibly still in
        // service discovery); don't stack a second one.
        if (gatt != null && address.equals(pendingAddress)) {
            android.util.Log.d("PowerBoxClient",
                    "connect: session to " + address + " already pending — no-op");
            return;
        }
        if (gatt != null && !address.equals(pendingAddress)) {
            // A session for a different box is still open — tear it down
            // before opening the one we actually want.
            disconnect();
        }

        // Fresh connect: reset the rebuild and redial budgets.
        handler.removeCallbacks(rebuildRunnable);
        rebuildCount = 0;
        handler.removeCallbacks(redialRunnable);
        redialAttempts = 0;

        // Recorded before the adapter checks, so redial and rebuild still know the target if this
        // attempt stops early.
        pendingAddress = address;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            android.util.Log.w("PowerBoxClient",
                    "connect: BT adapter null=" + (adapter == null)
                            + " enabled=" + (adapter != null && adapter.isEnabled()));
            return;
        }
        final BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException ex) {
            android.util.Log.w("PowerBoxClient",
                    "connect: invalid address " + address, ex);
            return;
        }
        // Read the current bond state and branch on it.
        @SuppressWarnings("MissingPermission")
        int bondState = -1;
        try {
            bondState = device.getBondState();
        } catch (Exception ignored) {
        }

        android.util.Log.d("PowerBoxClient",
                "connect: target " + address
                        + " name=" + safeDeviceName(device)
                        + " bondState=" + describeBondState(bondState));

        // A bonded box is opened at once. A bond already in progress is only watched. Otherwise
        // the receiver is registered before createBond so the BONDED broadcast cannot be missed.
        if (bondState == android.bluetooth.BluetoothDevice.BOND_BONDED) {
            connectAsync(device);
        } else if (bondState == android.bluetooth.BluetoothDevice.BOND_BONDING) {
            android.util.Log.d("PowerBoxClient",
                    "connect: bond already in progress — waiting for BOND_BONDED");
            watchBondState(address);
        } else {
            android.util.Log.d("PowerBoxClient",
                    "connect: not bonded — calling createBond()");
            watchBondState(address);
            boolean started = false;
            try {
                started = device.createBond();
            } catch (Exception e) {
                android.util.Log.w("PowerBoxClient", "createBond threw", e);
            }
            android.util.Log.d("PowerBoxClient",
                    "connect: createBond returned " + started);
            // When createBond is refused, the receiver is removed and pendingAddress is kept.
            if (!started) {
                unregisterBondReceiver();
            }
        }
    }

    /**
     * Compares six incoming names against the stored names, with a missing or null entry read as
     * "". For example, a four-entry array matches only if names 5 and 6 are stored as "" or unset.
     */
    public final boolean namesMatch(String[] incoming) {
        for (int i = 1; i <= 6; i++) {
            String theirs = incoming != null && incoming.length >= i
                    && incoming[i - 1] != null ? incoming[i - 1] : "";
            if (!theirs.equals(getPrefString("powerbox_switchname_" + i, "")))
                return false;
        }
        return true;
    }

    /**
     * Schedule another gatt-open attempt after a link drop. Backoff 2s,
     * 4s, 6s ... capped at 30s.
     */
    public final void scheduleRedial() {
        // Delay is 2000 ms times the attempt number, capped: attempt 1 waits 2000 ms, attempt 3
        // waits 6000 ms, and attempt 15 and later wait 30000 ms.
        if (pendingAddress == null || externalControl) return;
        redialAttempts++;
        long delay = Math.min(2000L * redialAttempts, 30000L);
        android.util.Log.i("PowerBoxClient",
                "link dropped — redial " + redialAttempts + " in " + delay + " ms");
        handler.removeCallbacks(redialRunnable);
        handler.postDelayed(redialRunnable, delay);
    }

    /**
     * Stops everything: the session, pending broadcasts and box-name checks, the target address
     * and all listeners.
     */
    public void release() {
        disconnect();
        handler.removeCallbacks(syncRunnable);
        handler.removeCallbacks(boxNameCheck);
        pendingAddress = null;
        listeners.clear();
    }

    /**
     * Debounce: three saves within 250 ms of each other produce one broadcast, 250 ms after the
     * last save.
     */
    public final void scheduleSyncBroadcast() {
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, 250);
    }

    /**
     * Drop the link we're holding and reset the session state. The GATT
     * disconnect/close runs on a background worker.
     */
    public void disconnect() {
        // Bumping the generation under the lock makes any queued connectAsync task skip openGatt.
        synchronized (this) {
            connectGeneration++;
        }
        scheduleBoxNameCheck();
        unregisterBondReceiver();
        handler.removeCallbacks(rebuildRunnable);
        rebuildCount = 0;
        handler.removeCallbacks(redialRunnable);
        redialAttempts = 0;
        writeQueue.clear();
        writePending = false;
        notifyArming = false;
        connected = false;
        resetSessionFlags();
        // The handle is nulled before the background close, so callbacks from it fail the identity
        // check in GattCallback and do not redial.
        final BluetoothGatt localGatt = gatt;
        gatt = null;
        if (localGatt != null) {
            com.renvaren.dmdplayground.devices.camera.BackgroundRunner.post(() -> {
                try {
                    localGatt.disconnect();
                } catch (Exception ignored) {
                }
                try {
                    localGatt.close();
                } catch (Exception ignored) {
                }
            });
        }
        dispatchConnected(false);
    }

    /**
     * Three separate payloads, written in this order through the queue.
     */
    public final void sendInitialCommands() {
        // Startup commands sent once the notification channel is up.
        enqueueWrite("91".getBytes(StandardCharsets.UTF_8));
        enqueueWrite("92".getBytes(StandardCharsets.UTF_8));
        enqueueWrite("93".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Write a payload to the PowerBox RX characteristic. Prefers
     * WRITE_NO_RESPONSE if the characteristic advertises it.
     */
    public final boolean writeBytes(byte[] value) {
        // Refuses while the descriptor write is in flight, since only one GATT operation can be
        // outstanding.
        if (gatt == null || notifyArming) return false;

        BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
        if (uartService == null) return false;
        BluetoothGattCharacteristic rx = uartService.getCharacteristic(RX_CHARACTERISTIC_UUID);
        if (rx == null) return false;

        int props = rx.getProperties();
        boolean canWriteResponse = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean canWriteNoResp = (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;

        int writeType;
        boolean usingWriteResponse;

        // No-response is preferred when both write types are offered, and a characteristic
        // offering neither is refused.
        if (canWriteNoResp) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            usingWriteResponse = false;
        } else if (canWriteResponse) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            usingWriteResponse = true;
        } else {
            return false;
        }

        boolean accepted;
        // From API 33 the write call takes the value and returns a status code. Older versions set
        // the value and type on the characteristic object and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int rc = gatt.writeCharacteristic(rx, value, writeType);
            accepted = (rc == BluetoothGatt.GATT_SUCCESS);
        } else {
            rx.setValue(value);
            rx.setWriteType(writeType);
            accepted = gatt.writeCharacteristic(rx);
        }

        // For WRITE_NO_RESPONSE we'll never get onCharacteristicWrite, so
        // advance the queue ourselves after a short fallback window to
        // prevent the queue from stalling.
        if (accepted && !usingWriteResponse) {
            // With no completion callback, writes are paced by this 100 ms timer. Three startup
            // commands go out about 100 ms apart.
            handler.postDelayed(() -> {
                if (writePending) {
                    writePending = false;
                    writeNext();
                }
            }, 100);
        }
        return accepted;
    }

    /**
     * Forward a control request to Mini Launcher while it owns the box.
     */
    public final void sendMiniLauncherCommand(String cmd, int n, boolean on) {
        // Goes only to the launcher package and only to holders of the named permission. Any
        // failure is swallowed, so a lost forward is silent.
        try {
            android.content.Intent ml = new android.content.Intent(
                    "com.dmdnavigation.minilauncher.action.POWERBOX_CMD")
                    .setPackage("com.dmdnavigation.minilauncher")
                    .putExtra("cmd", cmd).putExtra("n", n).putExtra("on", on);
            context.sendBroadcast(ml, "com.renvaren.dmdplayground.permission.RECEIVE_KEYPRESS");
        } catch (Exception ignored) {
        }
    }

    /**
     * Enable TX notify AND write the CCCD descriptor. Called from
     * onServicesDiscovered; the startup commands are queued once the
     * descriptor write confirms, not here.
     */
    public final void enableTxNotification() {
        android.util.Log.d("PowerBoxClient",
                "enableTxNotification() gatt=" + (gatt != null));
        // Each missing piece (handle, service, TX characteristic, descriptor) ends or aborts the
        // session before arming starts; aborting uses up one rebuild.
        if (gatt == null) return;

        BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
        if (uartService == null) {
            android.util.Log.w("PowerBoxClient",
                    "RX service not present on remote — wrong device or services not yet discovered");
            abortSession("Nordic UART service missing");
            return;
        }

        BluetoothGattCharacteristic tx = uartService.getCharacteristic(TX_CHARACTERISTIC_UUID);
        if (tx == null) {
            android.util.Log.w("PowerBoxClient", "TX characteristic not present on remote");
            abortSession("TX characteristic missing");
            return;
        }

        // The result is only logged; arming continues either way.
        boolean cccSet = gatt.setCharacteristicNotification(tx, true);
        android.util.Log.d("PowerBoxClient",
                "setCharacteristicNotification returned " + cccSet);

        BluetoothGattDescriptor desc = tx.getDescriptor(CCCD_UUID);
        if (desc == null) {
            android.util.Log.w("PowerBoxClient",
                    "CCCD descriptor missing on TX char — cannot arm notifications");
            abortSession("CCCD descriptor missing");
            return;
        }

        // The descriptor-write callback clears this and then opens the
        // command phase from onDescriptorWrite.
        notifyArming = true;

        boolean descAccepted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int rc = gatt.writeDescriptor(desc,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            descAccepted = (rc == BluetoothGatt.GATT_SUCCESS);
            android.util.Log.d("PowerBoxClient",
                    "writeDescriptor (T+) result=" + rc + " ok=" + descAccepted);
        } else {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            descAccepted = gatt.writeDescriptor(desc);
            android.util.Log.d("PowerBoxClient",
                    "writeDescriptor (legacy) ok=" + descAccepted);
        }

        // If the descriptor write is rejected synchronously, fire the
        // startup batch so the session still comes up.
        if (!descAccepted) {
            android.util.Log.w("PowerBoxClient",
                    "writeDescriptor failed — falling back to direct sendInitial");
            notifyArming = false;
            connected = true;
            dispatchConnected(true);
            sendInitialCommands();
        }
    }

    /**
     * Queue a command switching output n (1..6) on ("n1") or off ("n0").
     */
    public final void sendSwitchCommand(int n, boolean on) {
        // Switch numbers outside 1 to 6 are ignored. The command is the number followed by the
        // state, for example switch 4 off gives "40".
        if (n < 1 || n > 6) return;
        String cmd = n + (on ? "1" : "0");
        android.util.Log.d("PowerBoxClient",
                "sendSwitchCmd queueing " + cmd
                        + " (writeQueue.size=" + writeQueue.size()
                        + " writePending=" + writePending + ")");
        enqueueWrite(cmd.getBytes(StandardCharsets.UTF_8));
    }

    public final void cancelPendingTasks() {
        // Ends the settle window and cancels every tracked task and any pending profile-match
        // check.
        settleUntil = 0L;
        clearPendingTasks();
        handler.removeCallbacks(settleRunnable);
    }

    /**
     * Broadcast the full PowerBox config and state to Mini Launcher.
     */
    public final void broadcastConfig(boolean force) {
        // Sends names, the profile masks and idle values for slots 0, 1 and 2, the C2 settings,
        // the selection, and three revision stamps, so the receiver can decide which parts are
        // newer.
        try {
            String[] names = new String[6];
            for (int i = 1; i <= 6; i++) {
                names[i - 1] = getPrefString("powerbox_switchname_" + i, "");
            }
            int usrMask = getProfileMask(0);
            Intent intent = new Intent("com.dmdnavigation.minilauncher.action.POWERBOX_CONFIG")
                    .setPackage("com.dmdnavigation.minilauncher")
                    .putExtra("v", 1)
                    .putExtra("pkg", context.getPackageName())
                    .putExtra("slot", getProfileSlot())
                    .putExtra("force", force)
                    .putExtra("cfgRev", getPrefLong("powerbox_cfg_rev", 0L))
                    .putExtra("c2On", getC2Function(true))
                    .putExtra("c2Off", getC2Function(false))
                    .putExtra("c2Sw", getC2Switch())
                    .putExtra("start", 0)
                    .putExtra("p1", getProfileMask(1))
                    .putExtra("p1Idle", getProfileIdle(1))
                    .putExtra("p2", getProfileMask(2))
                    .putExtra("p2Idle", getProfileIdle(2))
                    .putExtra("names", names)
                    .putExtra("selRev", getPrefLong("powerbox_sel_rev", 0L))
                    .putExtra("sel", activeProfile)
                    .putExtra("usr", usrMask)
                    .putExtra("usrIdle", getProfileIdle(0))
                    .putExtra("c2Rev", statePrefs.getLong("c2_rev", 0L))
                    .putExtra("c2Seen", statePrefs.getInt("c2_seen", -1))
                    .putExtra("c1Seen", statePrefs.getInt("c1_seen", -1));
            // The box fields are added only when the device store is not empty. lastBoxName then
            // records the address that was sent, for checkBoxNameChange.
            String[] box = readBoxSelection();
            if (box != null) {
                intent.putExtra("box", box[0]).putExtra("boxName", box[1]);
                lastBoxName = box[0];
            }
            context.sendBroadcast(intent, "com.renvaren.dmdplayground.permission.RECEIVE_KEYPRESS");
        } catch (Exception e) {
            Log.w("PowerBoxClient", "sync to Mini Launcher failed: " + e);
        }
    }

    /**
     * Drop back to USR when the box state no longer matches the loaded
     * profile (only once all state messages have arrived and the settle
     * window has passed).
     */
    public final void checkProfileMatch() {
        // Needs a live, locally controlled session that has seen all three state messages. The
        // settle window then delays the comparison while commands are still taking effect.
        if (!connected || externalControl
                || !swsReceived || !idlReceived || !ctsReceived) return;
        if (PowerBoxRules.isRisingEdge(clearToSend1, idleState)) return;
        if (android.os.SystemClock.elapsedRealtime() < settleUntil) return;
        int p = activeProfile;
        // Only stored profiles 1 and 2 are compared, with the current mask and idle value checked
        // through PowerBoxRules. On a mismatch USR is selected, sel_rev is restamped, listeners
        // are told and a sync is scheduled.
        if (p == 1 || p == 2) {
            int mode = PowerBoxRules.computeVoltage(
                    getC2Function(true), getC2Function(false), getC2Switch());
            if (!PowerBoxRules.matchesMasked(getSwitchMask(), idleState,
                    getProfileMask(p), getProfileIdle(p), mode)) {
                android.util.Log.d("PowerBoxClient",
                        "box no longer matches Profile " + p + " — showing USR");
                prefs.edit()
                        .putInt(prefixedKey("powerbox_selected_user_profile"), 0)
                        .putLong(prefixedKey("powerbox_sel_rev"),
                                PowerBoxRules.nextTimestamp(System.currentTimeMillis(),
                                        getPrefLong("powerbox_sel_rev", 0L)))
                        .apply();
                activeProfile = 0;
                for (PowerBoxListener l : listeners) l.onProfileChanged(0);
                scheduleSyncBroadcast();
            }
        }
    }

    /**
     * The value is clamped through PowerBoxRules before it is stored as a string, the config
     * revision is bumped and a debounced sync is scheduled.
     */
    public void setC2Function(boolean on, int value) {
        prefs.edit().putString(
                        prefixedKey(on ? "powerbox_c2_function" : "powerbox_c2_off_function"),
                String.valueOf(PowerBoxRules.clampMode(value)))
                .putLong(prefixedKey("powerbox_cfg_rev"), nextConfigRevision()).apply();
        scheduleSync();
    }

    public int getC2Function(boolean on) {
        // Reads 0 when unset or unparsable, then clamps.
        return PowerBoxRules.clampMode(getPrefIntFromString(
                on ? "powerbox_c2_function" : "powerbox_c2_off_function", 0));
    }

    public void setC2Switch(int n) {
        prefs.edit()
                .putString(prefixedKey("powerbox_c2_function_switch"),
                        String.valueOf(PowerBoxRules.clampProfile(n)))
                .putLong(prefixedKey("powerbox_cfg_rev"), nextConfigRevision()).apply();
        scheduleSync();
    }

    public int getC2Switch() {
        // Reads 1 when unset or unparsable, then clamps.
        return PowerBoxRules.clampProfile(
                getPrefIntFromString("powerbox_c2_function_switch", 1));
    }

    /**
     * Reports whether Mini Launcher currently owns the box; {@link #redial}
     * checks this before reopening.
     */
    public volatile java.util.function.BooleanSupplier externalOwner;

    public boolean getProfileIdle(int slot) {
        // Unset profile idle values read as true.
        return getPrefBoolean("profile" + slot + "_idle_state", true);
    }

    public void setProfileIdle(int slot, boolean on) {
        // Only slots 1 and 2 can be edited. When that slot is active on a live session the box is
        // updated too, and the settle window is extended so the profile check waits 2500 ms for
        // the box to catch up.
        if (slot < 1 || slot > 2) return;
        prefs.edit().putBoolean(prefixedKey("profile" + slot + "_idle_state"), on)
                .putLong(prefixedKey("powerbox_cfg_rev"), nextConfigRevision()).apply();
        scheduleSync();
        if (isActiveAndReady(slot)) { extendSettleWindow(2500); sendIdleCommand(on); }
    }

    public int getProfileMask(int slot) {
        String base = "profile" + slot + "_sw";
        int mask = 0;
        // Built from the stored per-switch flags. For example, sw2 and sw5 set give (1<<1)|(1<<4)
        // = 18.
        for (int i = 1; i <= 6; i++)
            if (getPrefBoolean(base + i, false)) mask |= (1 << (i - 1));
        return mask;
    }

    public void setProfileSwitch(int slot, int n, boolean on) {
        // Same guards as setProfileIdle, and the same live push with a 2500 ms settle extension.
        if (slot < 1 || slot > 2 || n < 1 || n > 6) return;
        prefs.edit().putBoolean(prefixedKey("profile" + slot + "_sw" + n), on)
                .putLong(prefixedKey("powerbox_cfg_rev"), nextConfigRevision()).apply();
        scheduleSync();
        if (isActiveAndReady(slot)) { extendSettleWindow(2500); sendSwitchCommand(n, on); }
    }

    public int getActiveProfile() { return activeProfile; }

    public void setSwitchName(int n, String name) {
        if (name == null) return;
        // Each listener gets the new label and then onReset; the broadcast is debounced.
        prefs.edit().putString(prefixedKey("powerbox_switchname_" + n), name)
                .putLong(prefixedKey("powerbox_cfg_rev"), nextConfigRevision()).apply();
        for (PowerBoxListener l : listeners) {
            l.onSwitchLabelChanged(n, name);
            l.onReset();
        }
        scheduleSyncBroadcast();
    }

    public String getSwitchName(int n) {
        // Unset names read as "Switch n".
        return getPrefString("powerbox_switchname_" + n, "Switch " + n);
    }

    /**
     * Re-broadcast the config when the selected PowerBox changed since the
     * last broadcast.
     */
    public final void checkBoxNameChange() {
        // Nothing happens when the store is empty. An empty address from a store without a box
        // still counts as a selection and is compared.
        String[] sel = readBoxSelection();
        if (sel != null && !sel[0].equals(lastBoxName))
            broadcastConfigNow(false);
    }

    /**
     * Parse a state message from the PowerBox ("SWS:", "CTS:" or "IDL:")
     * and apply it on the main thread.
     */
    public final void handleIncomingLine(String line) {
        // Tests the tags in the order SWS, CTS, IDL, so a line containing several tags is parsed
        // by the first. Parsing runs on the caller's thread; field updates and listener calls are
        // posted to the handler.
        if (line == null || line.isEmpty()) return;
        if (line.contains("SWS")) {
            String[] parts = line.replace("SWS:", "").split(",");
            // For example, "SWS:1,0,1,0,0,1" splits into six parts and turns on switches 1, 3 and
            // 6. Any other part count is ignored, and only an exact "1" counts as on.
            if (parts.length == 6) {
                boolean s1 = "1".equals(parts[0]);
                boolean s2 = "1".equals(parts[1]);
                boolean s3 = "1".equals(parts[2]);
                boolean s4 = "1".equals(parts[3]);
                boolean s5 = "1".equals(parts[4]);
                boolean s6 = "1".equals(parts[5]);
                handler.post(() -> {
                    switch1On = s1;
                    switch2On = s2;
                    switch3On = s3;
                    switch4On = s4;
                    switch5On = s5;
                    switch6On = s6;
                    swsReceived = true;
                    for (PowerBoxListener l : listeners) {
                        l.onSwitchStateChanged(1, s1);
                        l.onSwitchStateChanged(2, s2);
                        l.onSwitchStateChanged(3, s3);
                        l.onSwitchStateChanged(4, s4);
                        l.onSwitchStateChanged(5, s5);
                        l.onSwitchStateChanged(6, s6);
                    }
                    flushPending();
                });
            }
        } else if (line.contains("CTS")) {
            String[] parts = line.replace("CTS:", "").split(",");
            if (parts.length == 2) {
                boolean cts1 = "1".equals(parts[0]);
                boolean cts2 = "1".equals(parts[1]);
                handler.post(() -> {
                    // The profile check runs here only for the first CTS of a session. Later
                    // checks come through flushPending and the settle timer.
                    boolean hadCts = ctsReceived;
                    clearToSend1 = cts1;
                    clearToSend2 = cts2;
                    ctsReceived = true;
                    for (PowerBoxListener l : listeners) {
                        l.onSecondaryChanged(1, cts1);
                        l.onSecondaryChanged(2, cts2);
                    }
                    handleClearToSend(cts1, cts2);
                    if (!hadCts) checkProfileMatch();
                });
            }
        } else if (line.contains("IDL")) {
            // Strips the tag, question marks and spaces: "IDL: 1" becomes "1", which means idle.
            // The value is also saved to the scoped preference, so a restart starts from it.
            boolean idle = "1".equals(line.replace("IDL:", "").replace("?", "").replace(" ", ""));
            handler.post(() -> {
                idleState = idle;
                idlReceived = true;
                prefs.edit().putBoolean(prefixedKey("powerbox_idle_state"), idle).apply();
                for (PowerBoxListener l : listeners) l.onMasterChanged(idle);
                flushPending();
            });
        }
    }

    /**
     * Cancels any pending debounced broadcast and sends at once, so two broadcasts do not go out
     * back to back.
     */
    public void broadcastConfigNow(boolean force) {
        handler.removeCallbacks(syncRunnable);
        broadcastConfig(force);
    }

    public final void sendIdleCommand(boolean on) {
        enqueueWrite((on ? "81" : "80").getBytes(StandardCharsets.UTF_8));
    }

    public final boolean isActiveAndReady(int slot) {
        return activeProfile == slot && connected && !externalControl;
    }

    /**
     * Payloads are dropped when no session exists. Otherwise the payload is queued, and the write
     * starts immediately if the slot is free.
     */
    public final synchronized void enqueueWrite(byte[] payload) {
        if (gatt == null) return;
        writeQueue.add(payload);
        if (!writePending) writeNext();
    }

    public boolean getSwitchState(int n) {
        switch (n) {
            case 1: return switch1On;
            case 2: return switch2On;
            case 3: return switch3On;
            case 4: return switch4On;
            case 5: return switch5On;
            case 6: return switch6On;
            default: return false;
        }
    }

    /**
     * For example, switches 1 and 3 on give 1|4 = 5, the same bit layout as getProfileMask, so the
     * two can be compared directly.
     */
    public final int getSwitchMask() {
        int m = 0;
        for (int i = 1; i <= 6; i++)
            if (getSwitchState(i)) m |= (1 << (i - 1));
        return m;
    }

    public void loadProfile(int slot) {
        // Slot 0 restores USR. Under external control the request is forwarded instead, and
        // reloading USR while already on USR does nothing.
        if (slot < 0 || slot > 2) return;
        if (!connected) {
            android.util.Log.w("PowerBoxClient",
                    "loadProfile(" + slot + ") skipped — not connected");
            return;
        }
        if (externalControl) {
            sendMiniLauncherCommand("profile", slot, false);
            return;
        }
        if (slot == 0 && activeProfile == 0) return;

        clearPendingTasks();
        android.content.SharedPreferences.Editor e = prefs.edit();

        // Save USR before overwriting (only if it's live)
        if (activeProfile == 0 && swsReceived && idlReceived)
            putProfileSwitches(e, 0, getSwitchMask(), idleState);

        int mask = getProfileMask(slot);
        boolean idle = getProfileIdle(slot);
        e.putInt(prefixedKey("powerbox_selected_user_profile"), slot)
                .putLong(prefixedKey("powerbox_sel_rev"),
                        PowerBoxRules.nextTimestamp(System.currentTimeMillis(),
                                getPrefLong("powerbox_sel_rev", 0L)))
                .apply();
        activeProfile = slot;
        android.util.Log.d("PowerBoxClient", "loadProfile " + slot
                + " mask=" + Integer.toBinaryString(mask) + " idle=" + idle);

        for (PowerBoxListener l : listeners) l.onProfileChanged(slot);
        scheduleSyncBroadcast();

        // Switch commands go out at 0, 200, …, 1000 ms and the idle command at 1200 ms. The 3700
        // ms settle window keeps the profile check from running before about 3750 ms.
        extendSettleWindow(3700);
        for (int i = 1; i <= 6; i++) {
            final int n = i;
            final boolean on = (mask & (1 << (n - 1))) != 0;
            // Each task checks connected when it runs, so a drop during the sequence stops the
            // remaining commands.
            switchTasks[n] = postTask(() -> {
                if (!connected) return;
                sendSwitchCommand(n, on);
            }, (n - 1) * 200L);
        }
        postTask(() -> {
            if (!connected) return;
            sendIdleCommand(idle);
        }, 1200);
    }

    /**
     * Revision stamp from PowerBoxRules.nextTimestamp, combining the clock and the stored config
     * revision.
     */
    public final long nextConfigRevision() {
        return PowerBoxRules.nextTimestamp(System.currentTimeMillis(),
                getPrefLong("powerbox_cfg_rev", 0L));
    }

    public final void dispatchConnected(boolean newState) {
        // Posted, so listeners run on the main thread even when this is called from a GATT
        // callback.
        handler.post(() -> {
            for (PowerBoxListener l : listeners) l.onEnabledChanged(newState);
        });
    }

    public final void handleClearToSend(boolean cts1, boolean cts2) {
        if (externalControl) return;
        int oldOn = statePrefs.getInt("c1_seen", -1);
        int seen = statePrefs.getInt("c2_seen", -1);
        // Computed from the stored c2_seen before it is overwritten below, so PowerBoxRules sees
        // the previous C2 state together with the new one.
        int action = PowerBoxRules.computeMode(
                seen, cts2, getC2Function(true), getC2Function(false));
        // The seen values and c2_rev are persisted and broadcast only when either value changed
        // from what was stored.
        if (oldOn != (cts1 ? 1 : 0) || seen != (cts2 ? 1 : 0)) {
            statePrefs.edit()
                    .putInt("c1_seen", cts1 ? 1 : 0)
                    .putInt("c2_seen", cts2 ? 1 : 0)
                    .putLong("c2_rev", PowerBoxRules.nextTimestamp(
                            System.currentTimeMillis(), statePrefs.getLong("c2_rev", 0L)))
                    .apply();
            broadcastConfigNow(false);
        }
        if (action != 0) android.util.Log.i("PowerBoxClient",
                "C2 " + (cts2 ? "on" : "off") + " — running action " + action);
        if (action != 0) {
            // The action runs now if switch and idle state are known; otherwise it waits in
            // pendingC2Action for flushPending.
            if (swsReceived && idlReceived) {
                runC2Action(action);
            } else {
                pendingC2Action = action;
            }
        }
    }

    /**
     * Apply a config sync broadcast from Mini Launcher, taking over the
     * parts whose revisions say they are newer.
     */
    public void handleSync(android.content.Intent intent) {
        // Broadcasts without a version of at least 1 are ignored. PowerBoxRules compares local and
        // incoming slot and revisions and decides which parts to adopt.
        if (intent == null || intent.getIntExtra("v", 0) < 1) return;

        PowerBoxRules.TransitionFlags flags = PowerBoxRules.buildTransition(
                getProfileSlot(), getPrefLong("powerbox_cfg_rev", 0L),
                getPrefLong("powerbox_sel_rev", 0L),
                statePrefs.getLong("c2_rev", 0L),
                intent.getIntExtra("slot", -1), intent.getLongExtra("cfgRev", 0L),
                intent.getLongExtra("selRev", 0L), intent.getLongExtra("c2Rev", 0L));
        boolean nameChanged = flags.changed;

        // Adopts the C2 settings and the profile 1 and 2 masks. Names are not copied: if they
        // differ, the stored revision becomes cfgRev + 1 and a broadcast is sent back.
        if (flags.rising) {
            android.content.SharedPreferences.Editor e = prefs.edit();
            e.putString(prefixedKey("powerbox_c2_function"), String.valueOf(
                    PowerBoxRules.clampMode(intent.getIntExtra("c2On", 0))));
            e.putString(prefixedKey("powerbox_c2_off_function"), String.valueOf(
                    PowerBoxRules.clampMode(intent.getIntExtra("c2Off", 0))));
            e.putString(prefixedKey("powerbox_c2_function_switch"), String.valueOf(
                    PowerBoxRules.clampProfile(intent.getIntExtra("c2Sw", 1))));
            putProfileSwitches(e, 1, intent.getIntExtra("p1", 0),
                    intent.getBooleanExtra("p1Idle", true));
            putProfileSwitches(e, 2, intent.getIntExtra("p2", 0),
                    intent.getBooleanExtra("p2Idle", true));
            long revision = intent.getLongExtra("cfgRev", 0L);
            boolean divergent = !namesMatch(intent.getStringArrayExtra("names"));
            e.putLong(prefixedKey("powerbox_cfg_rev"), divergent ? revision + 1 : revision).apply();
            nameChanged = divergent || nameChanged;
            for (PowerBoxListener l : listeners) l.onReset();
        }
        // Adopts the incoming selection, which falls back to 0 if outside 0 to 2, together with
        // the USR snapshot and the selection revision.
        if (flags.falling) {
            int slot = intent.getIntExtra("sel", 0);
            if (slot < 0 || slot > 2) slot = 0;
            android.content.SharedPreferences.Editor e = prefs.edit();
            putProfileSwitches(e, 0, intent.getIntExtra("usr", 0),
                    intent.getBooleanExtra("usrIdle", true));
            e.putInt(prefixedKey("powerbox_selected_user_profile"), slot)
                    .putLong(prefixedKey("powerbox_sel_rev"), intent.getLongExtra("selRev", 0L)).apply();
            activeProfile = slot;
            for (PowerBoxListener l : listeners) l.onProfileChanged(slot);
        }
        // Adopts the C2 seen state and its revision; c1Seen is taken only when present.
        if (flags.increased) {
            android.content.SharedPreferences.Editor e = statePrefs.edit()
                    .putInt("c2_seen", intent.getIntExtra("c2Seen", -1))
                    .putLong("c2_rev", intent.getLongExtra("c2Rev", 0L));
            if (intent.hasExtra("c1Seen")) e.putInt("c1_seen", intent.getIntExtra("c1Seen", -1));
            e.apply();
        }
        if (flags.rising || flags.falling) checkProfileMatch();
        // The incoming box address is compared case-insensitively with the local selection; a
        // difference triggers a broadcast back.
        if (intent.hasExtra("box")) {
            String[] selection = readBoxSelection();
            String claimed = intent.getStringExtra("box");
            if (selection != null && !selection[0].equalsIgnoreCase(
                    claimed == null ? "" : claimed))
                nameChanged = true;
        }
        if (nameChanged) broadcastConfigNow(false);
    }

    public final void extendSettleWindow(long ms) {
        long now = android.os.SystemClock.elapsedRealtime();
        // Never shortens the window. With now at 10000 and settleUntil at 12000, a 1000 ms request
        // keeps 12000 and checks 2050 ms later, while a 3700 ms request moves it to 13700.
        settleUntil = Math.max(settleUntil, now + ms);
        handler.removeCallbacks(settleRunnable);
        handler.postDelayed(settleRunnable, settleUntil - now + 50);
    }

    /**
     * Open the GATT connection on a background worker.
     */
    public final void connectAsync(BluetoothDevice device) {
        final int gen;
        synchronized (this) {
            // The generation is captured on the caller's thread. The worker opens GATT only if no
            // disconnect() has happened since, and it holds the lock so a disconnect waits for
            // openGatt.
            gen = connectGeneration;
        }
        com.renvaren.dmdplayground.devices.camera.BackgroundRunner.post(() -> {
            synchronized (PowerBoxClient.this) {
                if (gen == connectGeneration) openGatt(device);
            }
        });
    }

    public final void openGatt(BluetoothDevice device) {
        android.util.Log.d("PowerBoxClient",
                "openGatt: opening GATT to " + device.getAddress());
        // Any handle still present is closed before it is replaced, so only one session is open at
        // a time.
        if (gatt != null) {
            android.util.Log.w("PowerBoxClient",
                    "openGatt: stale GATT still present — closing it first");
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
            gatt = null;
        }
        // autoConnect is true and the transport is LE. The handle is stored at once, and
        // GattCallback later confirms it on connect.
        gatt = device.connectGatt(context, /*autoConnect=*/true, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        android.util.Log.d("PowerBoxClient",
                "openGatt: connectGatt returned gatt=" + (gatt != null));
    }

    /**
     * The selected PowerBox as {address, name}; empty strings when none is
     * selected, null when the device store is empty.
     */
    public final String[] readBoxSelection() {
        DeviceStore store = new DeviceStore(context);
        // null means no devices are saved at all; {"", ""} means devices exist but none is a box.
        if (store.getDevices().isEmpty()) return null;
        DeviceStore.SavedDevice device = store.findByType(DeviceStore.DeviceType.DMD_POWERBOX);
        if (device == null) return new String[]{"", ""};
        return new String[]{device.address, device.name};
    }

    public final synchronized void unregisterBondReceiver() {
        android.content.BroadcastReceiver r = bondReceiver;
        if (r == null) return;
        // Exceptions from unregistering are ignored and the field is cleared either way.
        try {
            context.unregisterReceiver(r);
        } catch (Exception ignored) {
        }
        bondReceiver = null;
    }

    public final boolean hasConnectPermission() {
        // Below API 31 there is no runtime connect permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return PermissionChecker.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void toggleIdle() {
        // Under external control the desired idle value is forwarded. Locally, pending profile
        // steps and the settle window are cancelled first, so a manual change is not overridden.
        if (!connected) return;
        if (externalControl) {
            sendMiniLauncherCommand("idle", -1, !idleState);
            return;
        }
        cancelPendingTasks();
        sendIdleCommand(!idleState);
    }

    /** An open GATT handle or a connected state counts as active. */
    public boolean isLinkActive() {
        // Also true while a handle exists but notifications are not armed yet.
        return gatt != null || connected;
    }

    public void toggleSwitch(int n) {
        // The new state is the opposite of the last reported one. Pending profile tasks are
        // cancelled before sending, as in toggleIdle.
        if (!connected) return;
        if (externalControl) {
            sendMiniLauncherCommand("switch", n, !getSwitchState(n));
            return;
        }
        boolean current = getSwitchState(n);
        android.util.Log.d("PowerBoxClient",
                "toggleSwitch n=" + n + " from=" + current
                        + " activeProfile=" + activeProfile);
        cancelPendingTasks();
        sendSwitchCommand(n, !current);
    }

    public boolean isConnected() { return connected; }

    public synchronized boolean isReceiverRegistered() {
        // Synchronized with watchBondState and unregisterBondReceiver, so the result matches their
        // most recent change.
        return bondReceiver != null;
    }

}
