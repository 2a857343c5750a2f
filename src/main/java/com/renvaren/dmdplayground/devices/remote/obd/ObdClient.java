package com.renvaren.dmdplayground.devices.remote.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.DtcReader;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.FaultCodeTable;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdVehicleInfo;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.VehicleProfiles;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener.ConnectionState;
import com.renvaren.dmdplayground.devices.remote.obd.transport.DongleTransport;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @brief Central coordinator for the OBD-II connection lifecycle.
 *
 * Owns the transport, protocol, scanning, polling and identity
 * components and wires them together: it dials the adapter off the
 * caller's thread, runs ELM327 init and the capability scan when the
 * link comes up, reconnects with a growing backoff when it drops,
 * runs a periodic health check, activates a vehicle preset from the
 * VIN and fans out state changes to registered
 * {@link ConnectionStateListener}s.
 */
public final class ObdClient {

    static final String TAG = "ObdClient";

    /** @brief Owns the adapter connection and its connect/initialise lifecycle. */
    public final DongleTransport transport;
    /** @brief ELM327 command layer on top of the transport. */
    public final Elm327Session protocol;
    /** @brief Probes which PIDs the connected vehicle supports. */
    public final SlotProfile scanner;
    /** @brief In-memory set of supported PIDs. */
    public final ObdDataHub capabilityCache;
    /** @brief Polls the selected PIDs. */
    public final ObdPoller poller;
    /** @brief Reads and clears diagnostic trouble codes. */
    public final DtcReader frameReader;
    /** @brief Reads the VIN and ECU name. */
    public final ObdVehicleInfo identityReader;
    public final FaultCodeTable protocolSetup;
    /** @brief State listeners notified on every transport state change. */
    public final CopyOnWriteArrayList<ConnectionStateListener>
            listeners = new CopyOnWriteArrayList<>();
    /** @brief Main-thread handler for reconnect / health / recovery callbacks. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** @brief Single-thread executor so the blocking dial never runs on the caller's thread. */
    public final java.util.concurrent.ExecutorService dialExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(
                    r -> new Thread(r, "ObdDial"));
    /** @brief Address of the last-requested adapter. */
    public String deviceAddress;
    /**
     * @brief VIN retrieved from the connected vehicle.
     *
     * Non-null once {@link #fetchIdentity} completes successfully.
     */
    public volatile String vin;
    /** @brief True while a reconnect attempt is posted. */
    public volatile boolean reconnectScheduled;
    /** @brief Set by {@link #abortReconnect}; keeps the health check and state callbacks from re-dialling. */
    public volatile boolean disconnectRequested;
    /** @brief Counter for the reconnect backoff. Reset on successful READY. */
    public int retryCount;
    /** @brief Reconnect schedule (ms): 5 / 10 / 20 / 40 / 60 / 120 s. */
    public static final long[] reconnectDelaysMs = {
            5_000, 10_000, 20_000, 40_000, 60_000, 120_000
    };

    /**
     * @brief True while Auto Debug owns the adapter.
     *
     * While set, the client does not run ELM327 init, capability
     * scans, bus recovery or reconnects on its own.
     */
    public volatile boolean autoDebugActive;

    /** @brief VIN 3-char WMI prefixes mapped to Ford J1850-PWM. */
    public static final String[] FORD_VIN_PREFIXES = {
            "1FA", "1FB", "1FC", "1FD", "1FM", "1FT", "1FU",
            "2FA", "2FB", "2FC", "2FD", "2FM", "2FT",
            "3FA", "3FE",
            "WF0"
    };

    /** @brief VIN 3-char WMI prefixes mapped to Harley-Davidson J1850-VPW. */
    public static final String[] HARLEY_VIN_PREFIXES = {
            "1HD", "5HD"
    };

    /** @brief True when the connected vehicle VIN matched a {@link #FORD_VIN_PREFIXES} entry. */
    public volatile boolean fordDetected;

    /** @brief True when the connected vehicle VIN matched a {@link #HARLEY_VIN_PREFIXES} entry. */
    public volatile boolean harleyDetected;

    /**
     * @brief Construct a fresh, disconnected client.
     *
     * Wires the transport's state listener to drive the OBD-domain
     * lifecycle (INITIALIZING → ELM327 init, DISCONNECTED/ERROR →
     * stop polling and reconnect).
     *
     * @param context Android context.
     */
    public ObdClient(Context context) {
        transport = new DongleTransport(context);
        protocol = new Elm327Session(transport);
        scanner = new SlotProfile(protocol);
        capabilityCache = new ObdDataHub();
        ThrottleCalibration.init(context);
        poller = new ObdPoller(protocol, capabilityCache);
        frameReader = new DtcReader(protocol);
        identityReader = new ObdVehicleInfo(protocol);
        protocolSetup = new FaultCodeTable(protocol);
        // The state listener is attached only after every component it touches exists, so no
        // callback can reach a null poller or protocol.
        transport.setStateListener((state, detail) -> {
            Log.i(TAG, "State=" + state
                    + (detail != null ? " msg=" + detail : ""));

            // Breadcrumbs for the session going READY and for a
            // READY session dropping.
            if (state == ConnectionState.READY) {
                CrashReporter.addBreadcrumb("obd", "session READY");
            } else if (wasReady
                    && (state == ConnectionState.DISCONNECTED
                            || state == ConnectionState.ERROR)) {
                CrashReporter.addBreadcrumb("obd",
                        "session dropped from READY"
                                + (detail != null ? ": " + detail : ""));
            }
            // This must run after the breadcrumb check above, which needs the previous state to
            // tell a drop from READY apart from any other drop.
            wasReady = (state == ConnectionState.READY);

            if (state == ConnectionState.DISCONNECTED
                    || state == ConnectionState.ERROR) {
                // Going down clears the recovery counter and any pending recovery post, so a later
                // session starts with a full set of 20 recovery attempts.
                cancelRecovery();
                poller.stop();
                // Not an OBD adapter: redialling the same address
                // cannot succeed, so don't.
                boolean fatal = (state == ConnectionState.ERROR
                        && detail != null
                        && detail.startsWith("Not an OBD adapter: "));
                if (fatal) {
                    CrashReporter.addBreadcrumb("obd",
                            "not redialling: " + detail);
                } else if (!disconnectRequested) {
                    scheduleReconnect();
                }
            }
            if (state == ConnectionState.READY) {
                // A successful link restarts the backoff, so the next drop waits 5 s again instead
                // of resuming the longer delays.
                retryCount = 0;
            }
            // While Auto Debug owns the adapter, INITIALIZING is left alone and the wizard drives
            // the handshake itself.
            if (state == ConnectionState.INITIALIZING
                    && !autoDebugActive) {
                protocol.initialize(new InitCallback(this));
            }

            // Listeners hear about the change only after the client has reacted to it. Iterating
            // the copy-on-write list walks a snapshot, so a listener may add or remove listeners
            // from inside its callback.
            for (ConnectionStateListener l : listeners) {
                l.onStateChanged(state, detail);
            }
        });
    }

    // ── Preset activation ────────────────────────────────────────────────

    /** @brief Apply a vehicle preset and re-run the scanner with its candidate DIDs. */
    public void activatePreset(VehicleProfiles.VehicleProfile profile) {
        if (profile == null) {
            return;
        }
        Log.d(TAG, "Activating preset: "
                + profile.name + " (" + profile.pids.size()
                + " candidate DIDs)");
        PidTable.setExtraDefinitions(profile);
        protocol.setBatteryRequest(profile.extraPid);

        // The supported set is copied, so the scanner gets the standard PIDs as they stood before
        // the preset. Its later result then replaces the cache wholesale.
        java.util.Set<String> finalStd =
                new HashSet<>(capabilityCache.names());
        scanner.scanPreset(profile, finalStd,
                new SlotProfile.CapabilityCallback() {
                    @Override
                    public void onResult(java.util.Set<String> pids) {
                        capabilityCache.setNames(pids);
                    }
                });
    }

    // ── Listener management ──────────────────────────────────────────────

    /** @brief Register a state listener and immediately fire its current state. */
    public void addListener(ConnectionStateListener l) {
        if (l == null) return;
        // A duplicate registration returns false here, so it gets no second initial callback.
        if (listeners.addIfAbsent(l)) {
            // The state is read now but delivered later on the main thread. It may already be
            // stale when it arrives, and a real change will follow through the state listener.
            final ConnectionState current = transport.getState();
            mainHandler.post(() -> {
                // Re-check at post time in case the listener was
                // removed in the meantime.
                if (listeners.contains(l)) {
                    l.onStateChanged(current, null);
                }
            });
        }
    }

    public void removeListener(ConnectionStateListener l) {
        if (l == null) return;
        listeners.remove(l);
    }

    public ConnectionState getState() {
        return transport.getState();
    }

    /** @brief True while a reconnect is posted or the link is connecting, initialising or ready. */
    public boolean isConnectionActive() {
        if (reconnectScheduled) return true;
        ConnectionState st = transport.getState();
        return st == ConnectionState.CONNECTING
                || st == ConnectionState.INITIALIZING
                || st == ConnectionState.READY;
    }

    /** @brief True when the transport is READY and the protocol is initialised. */
    public boolean isReady() {
        return transport.getState() == ConnectionState.READY
                && protocol.isInitialized();
    }

    public boolean isPollerActive() {
        return poller.isRunning();
    }

    // ── Component access ─────────────────────────────────────────────────

    public DtcReader getDtcReader() {
        return frameReader;
    }

    public Elm327Session getProtocol() {
        return protocol;
    }

    public SlotProfile getScanner() {
        return scanner;
    }

    public DongleTransport getTransport() {
        return transport;
    }

    public ObdVehicleInfo getIdentityReader() {
        return identityReader;
    }

    // ── Trouble codes ────────────────────────────────────────────────────

    public void clearDtcs(DtcReader.ClearCallback callback) {
        frameReader.clearDtcs(callback);
    }

    public void readStoredDtcs(DtcReader.DtcListCallback callback) {
        frameReader.readStoredDtcs(callback);
    }

    public void readPendingDtcs(DtcReader.DtcListCallback callback) {
        frameReader.readPendingDtcs(callback);
    }

    public void readPermanentDtcs(DtcReader.DtcListCallback callback) {
        frameReader.readPermanentDtcs(callback);
    }

    // ── Capability query ─────────────────────────────────────────────────

    public ObdDataHub getCapabilityStore() {
        return capabilityCache;
    }

    /** @brief Replace the poll list and start polling if the link is initialised. */
    public void updatePollList(List<PidDefinition> pids) {
        poller.setPollSet(pids);
        if (!autoDebugActive
                && protocol.isInitialized()
                && !poller.isRunning()) {
            poller.start();
        }
    }

    public String getEcuName() {
        return ecuName;
    }

    public String getAdapterInfo() {
        return protocol != null ? protocol.getNegotiatedProtocol()
                : null;
    }

    public Character getAdapterFlag() {
        return protocol != null ? protocol.getBusOverride() : null;
    }

    // ── Connect ──────────────────────────────────────────────────────────

    /** @brief Connect to the given adapter, or keep the current link if it is the same one. */
    public void connect(String deviceAddress) {
        if (autoDebugActive) return;
        // Same adapter already live (or mid-connect): keep the link
        // and just re-arm the health check.
        ConnectionState cur = transport.getState();
        // A null address never takes this path and always goes through a full redial.
        if (deviceAddress != null
                && deviceAddress.equals(this.deviceAddress)
                && (cur == ConnectionState.READY
                        || cur == ConnectionState.CONNECTING
                        || cur == ConnectionState.INITIALIZING)) {
            // Both paths clear the stop, disconnect and adapter-off flags, so a new connect
            // request always re-enables reconnects and the health check.
            stopRequested = false;
            disconnectRequested = false;
            adapterOff = false;
            armHealthCheck();
            return;
        }
        stopRequested = false;
        disconnectRequested = false;
        adapterOff = false;
        this.deviceAddress = deviceAddress;
        retryCount = 0;
        // The pending reconnect is dropped so it cannot fire a second dial alongside this one.
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        // Capabilities from the previous adapter or session must not survive into the new one.
        capabilityCache.clear();
        cancelRecovery();
        armHealthCheck();
        // Off the caller's thread because the dial blocks.
        dialOnExecutor(deviceAddress);
    }

    /**
     * @brief Schedule a dial on the dedicated executor thread.
     *
     * Failures are logged and swallowed.
     */
    public final void dialOnExecutor(final String address) {
        // The single worker thread serialises dials, so a second request waits for the first to
        // return instead of running in parallel.
        dialExecutor.execute(() -> {
            try {
                transport.dial(address);
            } catch (Throwable t) {
                Log.w(TAG, "OBD dial failed: " + t.getMessage());
            }
        });
    }

    // ── Disconnect / teardown ────────────────────────────────────────────

    /**
     * @brief Cancel the pending reconnect and the health check and stop polling.
     *
     * The transport is left open.
     */
    public void abortReconnect() {
        // This sets disconnectRequested but leaves stopRequested clear. The health chain therefore
        // keeps rescheduling itself, but it neither probes nor redials.
        disconnectRequested = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        cancelHealthCheck();
        poller.stop();
    }

    public void disconnect() {
        shutdownLink(true);
    }

    /**
     * @brief Stop the poller and tear down the link.
     *
     * Cancels reconnects and the health check, stops the poller,
     * closes the transport, clears the capability cache and resets
     * the protocol.
     *
     * @param powerDown passed on to the transport's close.
     */
    public void shutdownLink(boolean powerDown) {
        // This is the opposite flag pair to abortReconnect. stopRequested ends both the health and
        // reconnect chains until connect clears it.
        disconnectRequested = false;
        stopRequested = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        cancelHealthCheck();
        poller.stop();
        // disconnect passes true here. The liveness-failure path passes false.
        transport.close(powerDown);
        capabilityCache.clear();
        protocol.reset();
    }

    // ── Identity — VIN retrieval ─────────────────────────────────────────

    /**
     * @brief Fetch the VIN and the ECU name from the vehicle.
     *
     * If a preset profile matches the VIN, it is activated
     * automatically.
     */
    public final void fetchIdentity() {
        identityReader.getVin(new ObdVehicleInfo.InfoCallback() {
            @Override
            public void onResult(String v) {
                // The VIN is stored before the preset lookup and make detection, so both see the
                // same value that getVin returns.
                vin = v;
                VehicleProfiles.VehicleProfile match =
                        VehicleProfiles.findProfileForVin(v);
                if (match != null) {
                    activatePreset(match);
                } else {
                    Log.d(TAG, "VIN " + v
                            + " → no matching preset");
                }
                detectMake(v);
            }
            @Override
            public void onError(String reason) {
                Log.d(TAG, "VIN fetch skipped: " + reason);
            }
        });
        identityReader.getEcuName(new ObdVehicleInfo.InfoCallback() {
            @Override
            public void onResult(String name) {
                ecuName = name;
            }
            @Override
            public void onError(String reason) {
                Log.d(TAG, "ECU name fetch skipped: " + reason);
            }
        });
    }

    public String getVin() {
        return vin;
    }

    /**
     * @brief ECU name reported by the vehicle.
     *
     * Returned by {@link #getEcuName()}.
     */
    public volatile String ecuName;

    /**
     * @brief Detect vehicle make from VIN and set the matching flag.
     *
     * Compares the 3-char WMI prefix against the Ford/Harley prefix
     * tables; other VINs leave both flags cleared.
     *
     * @param vin VIN, or null.
     */
    public final void detectMake(String vin) {
        // Both flags are cleared first, so a VIN that matches neither table leaves no earlier
        // result in place.
        fordDetected = false;
        harleyDetected = false;
        if (vin == null || vin.length() < 3) return;
        // The prefix is upper-cased so lower-case VINs still match. Ford is checked first, and a
        // match returns at once, so a single call sets at most one flag.
        String prefix = vin.substring(0, 3).toUpperCase();
        for (String fordPrefix : FORD_VIN_PREFIXES) {
            if (prefix.equals(fordPrefix)) {
                fordDetected = true;
                Log.i(TAG, "VIN " + vin
                        + " → Ford detected, J1850-PWM mode available");
                return;
            }
        }
        for (String harleyPrefix : HARLEY_VIN_PREFIXES) {
            if (prefix.equals(harleyPrefix)) {
                harleyDetected = true;
                Log.i(TAG, "VIN " + vin
                        + " → Harley-Davidson detected, J1850-VPW mode available");
                return;
            }
        }
    }

    // ── Reconnect ────────────────────────────────────────────────────────

    /** @brief ``true`` after {@link #shutdownLink} — halts reconnects and the health check. */
    public boolean stopRequested;
    /**
     * @brief ``true`` while the Bluetooth adapter is switched off.
     *
     * Set by {@link #onBluetoothOff}, cleared by
     * {@link #resumeReconnect} and {@link #connect}. While set,
     * {@link #scheduleReconnect} and {@link #reconnectNow} do nothing.
     */
    public volatile boolean adapterOff;

    /** @brief Bus recovery attempts since the last reset. */
    public int recoveryAttempts = 0;
    /**
     * A single stored Runnable instance lets removeCallbacks cancel exactly what postDelayed
     * queued.
     */
    public final Runnable recoveryRunnable =
            ObdClient.this::recoverBus;

    /**
     * @brief Re-run the ELM327 init handshake + capability scan
     *        while the link is READY but no PIDs are known.
     *
     * Skipped while Auto Debug is active. If init fails,
     * {@link #scheduleRecovery()} re-arms another try.
     */
    public final void recoverBus() {
        if (autoDebugActive) return;
        if (transport.getState() != ConnectionState.READY) return;
        // Recovery only makes sense on a live link where the scan found nothing. Any known PID
        // ends the retry loop.
        if (!capabilityCache.names().isEmpty()) return;

        recoveryAttempts++;
        Log.i(TAG, "Bus recovery attempt " + recoveryAttempts
                + " — re-running init + capability scan"
                + " (bus asleep at connect?)");
        CrashReporter.addBreadcrumb("obd",
                "bus recovery re-init #" + recoveryAttempts);

        poller.stop();
        protocol.initialize(new Elm327Session.InitListener() {
            @Override
            public void onInitialized() {
                runCapabilityScan();
            }

            @Override
            public void onError(String reason) {
                Log.w(TAG, "Bus recovery init failed: " + reason);
                scheduleRecovery();
            }
        });
    }

    /** @brief Run the capability scan, then start polling and fetch
     *         the vehicle identity. Skipped when Auto Debug owns
     *         the bus. */
    public final void runCapabilityScan() {
        if (autoDebugActive) {
            Log.i(TAG, "Capability scan skipped — Auto Debug owns the bus");
            return;
        }
        scanner.scanCapabilities(new SlotProfile.CapabilityCallback() {
            @Override
            public void onResult(java.util.Set<String> pids) {
                Log.i(TAG, "Capability scan result: "
                        + pids.size() + " PIDs");
                capabilityCache.setNames(pids);
                // The cache is updated even when Auto Debug started mid-scan. Only polling,
                // identity and recovery are skipped.
                if (autoDebugActive) return; // wizard may have started during scan
                if (pids.isEmpty()) {
                    // No PIDs answered — arm the recovery timer
                    // for another try.
                    scheduleRecovery();
                } else {
                    cancelRecovery();
                }
                // Polling starts even with an empty result, while recovery keeps retrying in the
                // background.
                poller.start();
                // Fetch VIN — triggers preset activation if profile
                // matches.
                fetchIdentity();
            }
        });
    }

    /** @brief Post another bus recovery attempt in 30 s, up to 20 attempts. */
    public final void scheduleRecovery() {
        if (autoDebugActive) return;
        // The counter resets in cancelRecovery. With 20 tries at 30 s apart, recovery keeps going
        // for roughly 10 minutes.
        if (recoveryAttempts >= 20) {
            Log.i(TAG, "Bus recovery: giving up after "
                    + recoveryAttempts + " attempts");
            return;
        }
        // Any earlier post is removed first, so at most one recovery attempt is ever queued.
        mainHandler.removeCallbacks(recoveryRunnable);
        mainHandler.postDelayed(recoveryRunnable, 30_000);
    }

    /** @brief Reset the recovery counter and cancel a pending recovery attempt. */
    public final void cancelRecovery() {
        recoveryAttempts = 0;
        mainHandler.removeCallbacks(recoveryRunnable);
    }

    /** @brief Periodic health check. */
    public final Runnable healthRunnable = new Runnable() {
        @Override public void run() {
            // The flag is cleared before re-arming, otherwise armHealthCheck would see it set and
            // end the chain.
            healthCheckScheduled = false;
            if (stopRequested || deviceAddress == null) return;
            // Keep the chain alive.
            armHealthCheck();
            if (disconnectRequested || autoDebugActive) return;

            final ConnectionState stateNow =
                    transport.getState();
            // A dial stuck in CONNECTING/INITIALIZING for over 90 s
            // is torn down and a reconnect is scheduled.
            if ((stateNow == ConnectionState.CONNECTING
                            || stateNow == ConnectionState.INITIALIZING)
                    && transport.getStateAgeMs() > 90_000) {
                Log.w(TAG, "Health: stuck in " + stateNow + " for "
                        + (transport.getStateAgeMs() / 1000)
                        + "s — dropping and re-arming");
                CrashReporter.addBreadcrumb("obd",
                        "health: stuck dial torn down (" + stateNow + ")");
                transport.close(false);
                scheduleReconnect();
                return;
            }
            if (stateNow == ConnectionState.READY) {
                // A READY link idle for more than 45 s is probed rather than trusted, and only one
                // probe runs at a time.
                if (!probeInFlight
                        && transport.getIdleMs() > 45_000) {
                    Log.i(TAG, "Health: READY but idle "
                            + (transport.getIdleMs() / 1000)
                            + "s — probing link");
                    sendLivenessProbe();
                }
                return;
            }
            if (stateNow == ConnectionState.CONNECTING
                    || stateNow == ConnectionState.INITIALIZING) {
                return; // young pending attempt
            }
            // DISCONNECTED / ERROR / IDLE with no retry pending:
            // re-arm the reconnect chain.
            if (!reconnectScheduled) {
                Log.i(TAG, "Health: " + stateNow + " with no retry"
                        + " pending — re-arming chain");
                CrashReporter.addBreadcrumb("obd",
                        "health: dead chain re-armed (" + stateNow + ")");
                scheduleReconnect();
            }
        }
    };

    /** @brief ``true`` while a liveness probe is awaiting its reply
     *         (cleared after 15 s at the latest). */
    public volatile boolean probeInFlight;

    // ── Warm-resume health check ─────────────────────────────────────────

    /** @brief Send a cheap ``ATI`` query to verify the adapter still
     *         answers. An error is treated as a dead socket and
     *         triggers a reconnect. */
    public void sendLivenessProbe() {
        if (autoDebugActive) return;
        if (deviceAddress == null || !isReady()) return;
        // Only one probe in flight at a time.
        if (probeInFlight) return;
        // The flag is set before the command is sent, so a reply that arrives immediately cannot
        // be overwritten afterwards.
        probeInFlight = true;
        // Safety net: if the adapter never replies, don't wedge
        // `probeInFlight` forever.
        mainHandler.postDelayed(() -> probeInFlight = false, 15_000);
        protocol.sendCommand("ATI", 1500,
                new LivenessCallback(this));
    }

    /** @brief Blocks {@link #reconnectNow} while set. */
    public volatile boolean reconnectSuppressed;

    public void setReconnectSuppressed(boolean suppressed) {
        this.reconnectSuppressed = suppressed;
    }

    /** @brief Mark Auto Debug as active or inactive; activating it
     *         cancels the pending reconnect and recovery and stops
     *         polling. */
    public void setAutoDebugActive(boolean active) {
        this.autoDebugActive = active;
        // Turning Auto Debug off restarts nothing. The caller has to connect or reconnect
        // afterwards.
        if (active) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectScheduled = false;
            cancelRecovery();
            poller.stop();
        }
    }

    /** @brief Bluetooth adapter off → close the link and pause reconnects.
     *
     * Does nothing while Auto Debug owns the transport, or when the
     * link is already down with no reconnect pending. Reconnects stay
     * paused until {@link #resumeReconnect} or {@link #connect}.
     */
    public void onBluetoothOff() {
        if (autoDebugActive) {
            Log.i(TAG,
                    "Bluetooth off during an Auto Debug session"
                            + " — leaving the transport to the wizard");
            return;
        }
        final ConnectionState stNow = transport.getState();
        // When the link is already down and nothing is queued, there is nothing to park, so
        // adapterOff stays false.
        if (stNow == ConnectionState.IDLE
                || stNow == ConnectionState.DISCONNECTED
                || stNow == ConnectionState.ERROR) {
            if (!reconnectScheduled) {
                return;
            }
        }
        Log.i(TAG, "Bluetooth adapter off — closing the OBD link"
                + " (state " + stNow + "), pausing reconnects until"
                + " it returns");
        CrashReporter.addBreadcrumb("obd",
                "adapter off — link parked (was " + stNow + ")");
        // adapterOff is set before the teardown, so any state callbacks raised by close cannot
        // schedule a reconnect.
        adapterOff = true;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        cancelHealthCheck();
        poller.stop();
        transport.close(true);
        capabilityCache.clear();
        protocol.reset();
    }

    /** @brief Lift the reconnect pause and, if a reconnect was pending
     *         or the link was parked, retry after 1 s. */
    public void resumeReconnect() {
        // The backoff and the pause are cleared even when one of the checks below then returns
        // early.
        final boolean wasParked = adapterOff;
        retryCount = 0;
        adapterOff = false;
        if (!reconnectScheduled && !wasParked) return;
        if (stopRequested) return;
        if (disconnectRequested) return;
        if (autoDebugActive) return;
        if (deviceAddress == null) return;
        armHealthCheck();
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = true;
        // The 1 s delay goes straight into reconnectRunnable and skips the backoff table.
        mainHandler.postDelayed(reconnectRunnable, 1_000);
    }

    /**
     * @brief Reconnect immediately, bypassing the backoff.
     *
     * A READY link is probed instead; a dial in progress is left
     * alone. Requests are debounced to one per 8 s.
     */
    public void reconnectNow() {
        if (deviceAddress == null) return;
        if (autoDebugActive) return;
        if (disconnectRequested) return;
        if (adapterOff) return;
        if (stopRequested) return;
        if (reconnectSuppressed) return;
        ConnectionState st = transport.getState();
        // A dial already in progress is left to finish or to hit the 90 s health timeout.
        if (st == ConnectionState.CONNECTING
                || st == ConnectionState.INITIALIZING) return;
        if (st == ConnectionState.READY) {
            // Confirm liveness instead of assuming it.
            sendLivenessProbe();
            return;
        }
        // elapsedRealtime is monotonic and keeps counting during sleep. A value of 0 means no
        // immediate reconnect has happened yet.
        final long nowMs = android.os.SystemClock.elapsedRealtime();
        if (lastImmediateReconnectMs != 0L
                && nowMs - lastImmediateReconnectMs < 8_000) return;
        lastImmediateReconnectMs = nowMs;
        Log.i(TAG, "Immediate reconnect requested (state " + st + ")");
        // Fresh backoff for the next drop.
        retryCount = 0;
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        capabilityCache.clear();
        // This does nothing if a health check is already posted, so repeated calls never stack
        // checks.
        armHealthCheck();
        dialOnExecutor(deviceAddress);
    }

    public boolean healthCheckScheduled = false;
    public long    lastImmediateReconnectMs = 0L;

    /** @brief True while the last transport state was READY. */
    public volatile boolean wasReady;

    public final void cancelHealthCheck() {
        healthCheckScheduled = false;
        mainHandler.removeCallbacks(healthRunnable);
    }

    /** @brief Post the health check in 20 s unless one is already posted. */
    public final void armHealthCheck() {
        // The scheduled flag, rather than removeCallbacks, is what keeps more than one health
        // check from being posted.
        if (healthCheckScheduled || stopRequested || deviceAddress == null) return;
        healthCheckScheduled = true;
        mainHandler.postDelayed(healthRunnable, 20_000);
    }

    /** @brief Schedule the next reconnect attempt with growing backoff. */
    public final void scheduleReconnect() {
        if (stopRequested || deviceAddress == null
                || autoDebugActive || adapterOff) return;
        // Only one reconnect is ever pending; a new schedule replaces the old one.
        mainHandler.removeCallbacks(reconnectRunnable);
        // The index is clamped to the last entry. For example, retryCount 0 gives 5 s, 3 gives 40
        // s, and 5 or more always gives 120 s.
        long delay = reconnectDelaysMs[
                Math.min(retryCount, reconnectDelaysMs.length - 1)];
        Log.i(TAG, "Scheduling reconnect in "
                + delay + "ms (attempt " + (retryCount + 1) + ")");
        reconnectScheduled = true;
        mainHandler.postDelayed(reconnectRunnable, delay);
    }
    public final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // The post is consumed as soon as it runs, so isConnectionActive and the health check
            // see no pending retry from here on.
            reconnectScheduled = false;
            if (stopRequested || deviceAddress == null) return;
            ConnectionState cur = transport.getState();
            if (cur == ConnectionState.CONNECTING
                    || cur == ConnectionState.INITIALIZING
                    || cur == ConnectionState.READY) {
                // No reschedule happens here. The state listener reschedules if this attempt later
                // drops, and the health check re-arms a dead chain.
                return;  // live or young attempt — leave it alone
            }
            Log.i(TAG, "Reconnect attempt #"
                    + (retryCount + 1) + " to " + deviceAddress);
            // Incremented only when a dial is actually started, so skipped runs do not lengthen
            // the backoff. READY resets it to 0.
            retryCount++;
            // Clear the cached capabilities before redialling.
            capabilityCache.clear();
            dialOnExecutor(deviceAddress);
        }
    };

}
