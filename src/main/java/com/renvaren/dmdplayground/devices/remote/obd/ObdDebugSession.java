/*
 * Runs one diagnostic walk over a Bluetooth OBD dongle and builds a JSON report of it. Stages run
 * in a fixed order: start() snapshots the environment, and each finishStage call records a verdict
 * and then moves the pipeline on, sometimes after parking on a rider prompt that
 * continueFromPrompt or skipPrompt releases. Most adapter and transport callbacks are posted back
 * to the main handler and dropped unless the generation counter captured when the work began still
 * matches. The summary, environment and stage-result JSON objects accumulate across stages and are
 * assembled into one report for the listener when the last stage ends.
 */
package com.renvaren.dmdplayground.devices.remote.obd;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdDtcReader;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdManufacturerPresets;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPid;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdPidRegistry;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdResponseParser;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.ObdVehicleInfo;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdBluetoothTransport;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdConnectionListener;
import com.renvaren.dmdplayground.map.ObdOverlayPrefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Auto Debug run: a linear, rider-guided walk through the OBD stack
 * against a live dongle + ECU, collecting a report of every stage.
 *
 * <p>A flat state machine that drives the client's one-shot primitives
 * (Elm327Session init / capability scan, ObdDtcReader, ObdVehicleInfo) while
 * {@code ObdClient.setDebugSessionActive(true/false)} brackets the whole run.
 *
 * <p>Threading: all Elm327/transport callbacks hop back onto the main thread
 * before touching state; every user-interaction pause ({@link UserPrompt})
 * parks the state machine until {@link #continueFromPrompt()}. Each stage is
 * bounded by a watchdog so a command that never answers cannot hang the run.
 *
 * <p>Live capture derives from the client's repository supported-PID set,
 * not a hard-coded PID list.
 */
public final class ObdDebugSession {

    private static final String TAG = "ObdDebugSession";

    /** Stage-by-stage flow, in execution order. */
    public enum Stage { ENVIRONMENT, LINK, FINGERPRINT, INIT, DISCOVERY, LIVE_CAPTURE, CAN_CAPTURE, CAN_GUIDED }

    /** Per-stage verdict shown in the live timeline and carried in the report. */
    public enum StageResult { PASS, WARN, FAIL, SKIPPED }

    /** The state machine is parked until the rider continues. */
    public enum UserPrompt { IGNITION_ON, ENGINE_RUNNING, GUIDED_SWEEP }

    /** Live capture window: how long the tight PID loop runs. */
    private static final long LIVE_CAPTURE_MS = 60_000L;
    /** At most this many PIDs in the tight loop (fast-priority first). */
    private static final int LIVE_CAPTURE_MAX_PIDS = 12;
    /** Monitor-all CAN sniff window. */
    private static final int SNIFF_CAPTURE_MS = 8000;
    /** Byte cap for the monitor-all sniff. */
    private static final int SNIFF_MAX_BYTES = 65536;
    /** Adapter identity commands: command, summary key, timeout in ms. */
    private static final String[][] FINGERPRINT_COMMANDS = {
        {"ATZ", "elm_reset", "12000"},
        {"ATE0", "elm_echo_off", "3000"},
        {"ATI", "elm_id", "3000"},
        {"AT@1", "elm_device", "3000"},
        {"STI", "stn_id", "3000"},
        {"STDI", "stn_device", "3000"},
        {"ATRV", "elm_voltage", "3000"},
    };
    /** Duration of each guided CAN sweep step. */
    private static final long GUIDED_STEP_MS = 4_000L;
    /** Settle window discarded at the start of each step so transition-smear
     * frames never count. */
    private static final long GUIDED_SETTLE_MS = 1_500L;
    /** Per-slice read window while monitoring. */
    private static final int GUIDED_SLICE_MS = 150;
    /** Raw-transcript cap for the guided sweep. */
    private static final int GUIDED_RAW_MAX = 96 * 1024;
    /**
     * Labels for the ten guided-sweep steps, indexed by step. Their count times GUIDED_STEP_MS
     * sets the sweep length (10 × 4 s = 40 s), and the same array appears in the step markers and
     * in the #GUIDED header of the report.
     */
    private static final String[] GUIDED_LABELS = {
        "N", "N+clutch", "1+clutch", "2+clutch", "3+clutch", "4+clutch",
        "5+clutch", "6+clutch", "N+clutch", "N"
    };

    // Injected collaborators (transport + session primitives).
    private final Context appContext;
    /**
     * Source of the debug Elm327 session, transport, capability scanner, vehicle-info and
     * DTC-reader primitives, and of the repository whose supported-PID set discovery rewrites.
     */
    private final ObdClient client;
    private final Elm327Session session;
    private final ObdBluetoothTransport transport;
    /**
     * Dongle Bluetooth address. Null or empty makes the LINK stage fail without connecting, and it
     * is compared case-insensitively against the bonded devices.
     */
    private final String mac;
    /**
     * When false, CAN_CAPTURE records SKIPPED and the guided sweep never applies.
     */
    private final boolean includeCanCapture;
    /** The rider's own vehicle note: the fallback source for preset detection. */
    private final String userVehicleNote;
    /**
     * May be null; every notification checks it first.
     */
    private final Listener listener;
    /**
     * Main-looper handler for the watchdogs, the live ticker and the hop of adapter callbacks back
     * onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Run state — touched on the main thread after each I/O hop.
    private volatile int generation = 0;
    /**
     * Once true it stays true. cancel() is the only place that sets it, and every entry point and
     * callback checks it.
     */
    private volatile boolean cancelled = false;
    /**
     * Makes start() one-shot: a second call returns without doing anything.
     */
    private boolean started = false;

    /** The prompt currently shown, or null. */
    private UserPrompt awaitingPrompt = null;
    /**
     * Stage runner to invoke when the current prompt is continued. It is cleared together with
     * awaitingPrompt, so a prompt can be answered only once.
     */
    private Runnable afterPrompt = null;

    /**
     * Pending timeout for the current stage, if any. Each beginStage replaces it, and finishStage,
     * cancel and finishSession remove it.
     */
    private Runnable watchdog = null;
    /**
     * Start time of the current stage, used for each stage's duration_ms.
     */
    private long stageStartedAt = 0L;
    /**
     * Set by start() and used for session_duration_ms in the report.
     */
    private long sessionStartedAt = 0L;

    // Accumulating report pieces.
    private final JSONArray stageResults = new JSONArray();
    /**
     * Results filled in stage by stage. Later stages read keys back from it (protocol, vin,
     * can_capture, preset) to make decisions, so renaming a key changes behaviour as well as the
     * report.
     */
    private final JSONObject summary = new JSONObject();
    /**
     * Snapshot from the ENVIRONMENT stage, reported as obd_env.
     */
    private final JSONObject environment = new JSONObject();
    /**
     * Raw monitor-all text from CAN_CAPTURE. At assembly the guided transcript is appended to it.
     */
    private String canCaptureRaw = null;
    /**
     * Raw guided-sweep transcript, which stops growing once it passes GUIDED_RAW_MAX characters.
     */
    private String canGuidedRaw = null;

    // Cross-stage flags the decision logic needs.
    private boolean linkEstablished = false;

    // Link-stage bookkeeping.
    private ObdConnectionListener linkStageListener;

    /** Per-PID capture aggregate for the live-capture window. */
    private static final class PidStats {
        /**
         * Each attempt lands in exactly one of ok, noData or errors, so their sum equals attempts.
         */
        int attempts, ok, noData, errors;
        /**
         * latMin starts at Long.MAX_VALUE so the first sample replaces it; the report checks for
         * that sentinel before printing latencies.
         */
        long latMin = Long.MAX_VALUE, latMax, latSum;
        /**
         * The value range starts inverted (min at +MAX, max at -MAX) so the first reading sets
         * both. vLast stays NaN until a value arrives.
         */
        float vMin = Float.MAX_VALUE, vMax = -Float.MAX_VALUE, vLast = Float.NaN;
        /**
         * Insertion-ordered set of distinct readings, capped at 16 entries.
         */
        final LinkedHashSet<Float> distinct = new LinkedHashSet<>();
        /**
         * Set when a 17th or later distinct value arrives and cannot be stored, which marks the
         * reported values list as truncated.
         */
        boolean distinctOverflow = false;

        /**
         * Outcome 0 counts as ok, 1 as no-data and any other code as an error. Latency is folded
         * into min, max and a running sum for the average. The method is synchronized because the
         * live-query callbacks call it directly, without posting to the main handler.
         */
        synchronized void record(long latencyMs, int outcome) {
            attempts++;
            if (outcome == 0) ok++; else if (outcome == 1) noData++; else errors++;
            latMin = Math.min(latMin, latencyMs);
            latMax = Math.max(latMax, latencyMs);
            latSum += latencyMs;
        }

        /**
         * Locks the same monitor as record(). Example: readings 10, 10 and 12 leave vMin 10, vMax
         * 12, vLast 12 and distinct {10, 12}.
         */
        void value(float v) {
            synchronized (PidStats.this) {
                vMin = Math.min(vMin, v);
                vMax = Math.max(vMax, v);
                vLast = v;
                if (distinct.size() < 16) distinct.add(v);
                else if (!distinct.contains(v)) distinctOverflow = true;
            }
        }
    }

    /**
     * Per-PID stats keyed by PID key, in first-query order. Access is guarded by the map's own
     * monitor because the query callbacks and the report code both touch it.
     */
    private final Map<String, PidStats> liveStats = new LinkedHashMap<>();
    /**
     * Counts queries issued, not answered, in the current window. The ticker shows it and the
     * report stores it as queries.
     */
    private volatile int liveQueryCount = 0;
    /**
     * Set once any rpm reading exceeds 400; reported as engine_running_seen.
     */
    private volatile boolean rpmSeenRunning = false;
    /**
     * Elapsed-realtime instant after which the live loop issues no new queries.
     */
    private volatile long liveDeadline;
    /**
     * Repeating progress runnable, removed when capture ends or on cancel.
     */
    private Runnable liveTicker;

    /**
     * Keeps the application context rather than the one passed in. The client's debug mode is not
     * touched here; only start() switches it on.
     */
    public ObdDebugSession(Context appContext, ObdClient client, String mac, boolean includeCanCapture,
                           String userVehicleNote, Listener listener) {
        this.appContext = appContext.getApplicationContext();
        this.client = client;
        this.mac = mac;
        this.includeCanCapture = includeCanCapture;
        this.userVehicleNote = userVehicleNote;
        this.listener = listener;
        // The session and transport are fetched from the client once and reused by every stage.
        this.session = client.debugElmSession();
        this.transport = client.debugTransport();
    }

    /** Begin the walk. Main thread. */
    public void start() {
        if (started || cancelled) return;
        started = true;
        sessionStartedAt = SystemClock.elapsedRealtime();
        // Brackets the run: cancel() or finishSession(), whichever ends it, switches debug mode
        // off again.
        client.setDebugSessionActive(true);
        // Arms the trace buffer; finishSession collects its text through disarm() as
        // obd_transcript.
        ObdTrace.arm();
        ObdTrace.event("debug", "Auto Debug session started (canCapture=" + includeCanCapture + ")");
        runEnvironmentStage();
    }

    /** The rider tapped CONTINUE on the current prompt. */
    public void continueFromPrompt() {
        // Ignored unless a prompt is pending, so a duplicate tap cannot start a stage twice.
        if (cancelled || awaitingPrompt == null) return;
        // The prompt is cleared before the next stage runs because that stage may post a new
        // prompt of its own.
        awaitingPrompt = null;
        Runnable next = afterPrompt;
        afterPrompt = null;
        if (next != null) next.run();
    }

    /** The rider SKIPPED the current prompt (only honoured for the guided
     * sweep — a skipped guided capture records SKIPPED). */
    public void skipPrompt() {
        // Any other prompt, or none at all, is ignored.
        if (cancelled || awaitingPrompt != UserPrompt.GUIDED_SWEEP) return;
        awaitingPrompt = null;
        afterPrompt = null;
        // beginStage runs with no watchdog only to reset the stage clock and the generation.
        // finishStage then records SKIPPED with a near-zero duration, and that verdict ends the
        // session.
        beginStage(Stage.CAN_GUIDED, 0L);
        finishStage(Stage.CAN_GUIDED, StageResult.SKIPPED, "Skipped by the rider");
    }

    /** Hard-stop: park cancelled, bump the generation so every in-flight
     * callback is dropped, and hand the client back immediately. */
    public void cancel() {
        if (cancelled) return;
        cancelled = true;
        // Bumping the generation makes every captured gen stale, so posted callbacks, the
        // watchdog, the live loop and the guided read loop all stop at their next check.
        generation++;
        clearWatchdog();
        awaitingPrompt = null;
        afterPrompt = null;
        if (liveTicker != null) mainHandler.removeCallbacks(liveTicker);
        // The link listener is unregistered here rather than waiting for its next state event,
        // when it would remove itself.
        if (linkStageListener != null) {
            client.removeConnectionListener(linkStageListener);
            linkStageListener = null;
        }
        ObdTrace.event("debug", "Auto Debug session cancelled");
        ObdTrace.disarm();
        // No report is built on this path, and onSessionFinished is not called.
        client.setDebugSessionActive(false);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    // ------------------------------------------------------------------
    // Stage machinery
    // ------------------------------------------------------------------

    private void beginStage(Stage stage, long watchdogMs) {
        // Each stage start bumps the generation, so the watchdog and the callbacks created by this
        // stage carry a value that only this stage matches.
        generation++;
        stageStartedAt = SystemClock.elapsedRealtime();
        clearWatchdog();
        final int gen = generation;
        // A zero watchdog (ENVIRONMENT, a skipped sweep) means the stage has no timeout.
        if (watchdogMs > 0) {
            // If the watchdog runs it fails the stage; the gen check ignores it once the stage has
            // moved on. Example: 45000 ms gives the detail "Timed out after 45 s".
            watchdog = () -> {
                if (gen != generation || cancelled) return;
                ObdTrace.event("debug", stage + " watchdog fired after " + watchdogMs + " ms — moving on");
                finishStage(stage, StageResult.FAIL, "Timed out after " + (watchdogMs / 1000) + " s");
            };
            mainHandler.postDelayed(watchdog, watchdogMs);
        }
        ObdTrace.event("debug", "── stage " + stage + " ──");
        if (listener != null) listener.onStageStarted(stage);
    }

    /** Records the result, notifies the listener, and drives the pipeline. */
    private void finishStage(Stage stage, StageResult result, String detail) {
        // After cancel nothing is recorded and the pipeline stops.
        if (cancelled) return;
        // Bump the generation FIRST: any callback still in flight from this
        // stage is now stale and must not double-advance.
        generation++;
        clearWatchdog();
        // Measured from the last beginStage. Prompt waits fall between stages, so they count in no
        // stage's duration.
        long duration = SystemClock.elapsedRealtime() - stageStartedAt;
        // A JSON failure drops only this record; the listener is still notified.
        try {
            JSONObject rec = new JSONObject();
            rec.put("stage", stage.name().toLowerCase(Locale.US));
            rec.put("result", result.name().toLowerCase(Locale.US));
            rec.put("detail", detail != null ? detail : "");
            rec.put("duration_ms", duration);
            stageResults.put(rec);
        } catch (Throwable ignored) {
        }
        ObdTrace.event("debug", stage + " → " + result + (detail != null ? " (" + detail + ")" : ""));
        if (listener != null) listener.onStageFinished(stage, result, detail);

        // This switch is the pipeline: each finished stage starts the next whatever its verdict.
        // Later stages check linkEstablished and initSucceeded themselves and record SKIPPED when
        // those are false.
        switch (stage) {
            case ENVIRONMENT:
                promptThen(UserPrompt.IGNITION_ON, this::runLinkStage);
                break;
            case LINK:
                runFingerprintStage();
                break;
            case FINGERPRINT:
                // Init runs whatever the fingerprint verdict was.
                runInitStage();
                break;
            case INIT:
                runDiscoveryStage();
                break;
            case DISCOVERY:
                // The engine-running prompt is asked only when init worked. Otherwise live capture
                // runs at once and records its own SKIPPED.
                if (initSucceeded) {
                    promptThen(UserPrompt.ENGINE_RUNNING, this::runLiveCaptureStage);
                } else {
                    runLiveCaptureStage();
                }
                break;
            case LIVE_CAPTURE:
                runCanCaptureStage();
                break;
            case CAN_CAPTURE:
                // The sweep prompt appears only when the CAN capture produced frames. Otherwise
                // runGuidedStage runs at once and records the skip.
                if (guidedSweepApplies()) {
                    promptThen(UserPrompt.GUIDED_SWEEP, this::runGuidedStage);
                } else {
                    runGuidedStage(); // records the skip
                }
                break;
            case CAN_GUIDED:
                finishSession();
                break;
        }
    }

    /** Park until the rider continues (no watchdog — the rider is the clock). */
    private void promptThen(UserPrompt prompt, Runnable next) {
        // A new prompt replaces any earlier pending one. Nothing runs until continueFromPrompt or
        // skipPrompt.
        if (cancelled) return;
        awaitingPrompt = prompt;
        afterPrompt = next;
        ObdTrace.event("debug", "awaiting user: " + prompt);
        if (listener != null) listener.onAwaitingUser(prompt);
    }

    private void clearWatchdog() {
        if (watchdog != null) {
            mainHandler.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    /**
     * Only cancel suppresses progress; callers check the generation themselves before calling.
     */
    private void progress(Stage stage, String detail) {
        if (cancelled) return;
        if (listener != null) listener.onProgress(stage, detail);
    }

    // ------------------------------------------------------------------
    // Stage 1 — ENVIRONMENT (passive snapshot)
    // ------------------------------------------------------------------

    private void runEnvironmentStage() {
        // No watchdog is needed: the snapshot is synchronous and the stage finishes before this
        // method returns.
        beginStage(Stage.ENVIRONMENT, 0L);
        boolean btEnabled = false, permission = false, bonded = false;
        String dongleName = "", dongleType = "";
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            btEnabled = adapter != null && adapter.isEnabled();
            // Before API 31 (Android 12) there is no BLUETOOTH_CONNECT runtime permission, so the
            // permission counts as granted.
            permission = Build.VERSION.SDK_INT < 31
                || ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
            // Bonded devices are listed only with the permission and a saved address. A
            // SecurityException leaves bonded false and the name and type empty.
            if (adapter != null && permission && mac != null) {
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        if (mac.equalsIgnoreCase(device.getAddress())) {
                            bonded = true;
                            String name = device.getName();
                            dongleName = name == null ? "" : name;
                            int type = device.getType();
                            // Maps the platform device-type constant to a short label; any other
                            // value reports "unknown".
                            dongleType = type == BluetoothDevice.DEVICE_TYPE_CLASSIC ? "classic"
                                : type == BluetoothDevice.DEVICE_TYPE_LE ? "le"
                                : type == BluetoothDevice.DEVICE_TYPE_DUAL ? "dual" : "unknown";
                            break;
                        }
                    }
                } catch (SecurityException ignored) {
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "env snapshot: " + t.getMessage());
        }
        // Each put is best effort: an exception skips the remaining keys, but the stage still
        // finishes.
        try {
            environment.put("bt_enabled", btEnabled);
            environment.put("bt_connect_permission", permission);
            environment.put("dongle_bonded", bonded);
            environment.put("dongle_mac", mac == null ? "" : mac);
            environment.put("dongle_name", dongleName);
            environment.put("dongle_bt_type", dongleType);
            environment.put("client_state_at_start", String.valueOf(client.getState()));
            environment.put("poller_was_running", client.isPollerRunning());
            Character forced = client.getProtocolOverride();
            // A null override is reported as "auto".
            environment.put("protocol_override", forced != null ? forced.toString() : "auto");
            Set<String> supported = client.getRepository().getSupportedKeys();
            // Only the count of supported keys is stored here; discovery records the full list
            // later.
            environment.put("repo_supported_keys", supported.size());
            environment.put("cached_vin", client.getVin() != null ? client.getVin() : "");
            JSONArray overlay = new JSONArray();
            for (String key : ObdOverlayPrefs.getEnabledPids(appContext)) overlay.put(key);
            environment.put("overlay_enabled_pids", overlay);
        } catch (Throwable ignored) {
        }
        // A problem gives WARN rather than FAIL, so the snapshot never blocks the run. Permission
        // is read back from the JSON, so if that put failed it counts as missing.
        StageResult result = (btEnabled && hasPermission(environment)) ? StageResult.PASS : StageResult.WARN;
        String detail = "BT " + (btEnabled ? "on" : "OFF") + " · permission "
            + (hasPermission(environment) ? "granted" : "MISSING") + " · " + (bonded ? "bonded" : "not bonded");
        finishStage(Stage.ENVIRONMENT, result, detail);
    }

    private static boolean hasPermission(JSONObject env) {
        return env.optBoolean("bt_connect_permission", false);
    }

    // ------------------------------------------------------------------
    // Stage 2 — LINK
    // ------------------------------------------------------------------

    private void runLinkStage() {
        // The 30 s watchdog covers both the liveness probe and a fresh connect after it.
        beginStage(Stage.LINK, 30_000L);
        if (transport.isConnected()) {
            // Prove the live link instead of trusting it: ATI is the benign
            // dongle-identity command and never touches the vehicle. A dead
            // link is closed and reconnected.
            progress(Stage.LINK, "liveness probe ATI");
            // The probe carries this stage's generation, so a watchdog or a cancel makes its late
            // answer stale.
            final int probeGen = generation;
            session.sendCommandRaw("ATI", 2000, new Elm327Session.CommandCallback() {
                @Override
                public void onResponse(String raw) {
                    mainHandler.post(() -> {
                        if (probeGen != generation || cancelled) return;
                        // Any response counts as alive, whatever its text.
                        linkEstablished = true;
                        putSummary("connect_path", "already_connected");
                        finishStage(Stage.LINK, StageResult.PASS,
                            "Already connected (state " + transport.getState() + ", probe OK)");
                    });
                }

                @Override
                public void onError(String reason) {
                    mainHandler.post(() -> {
                        if (probeGen != generation || cancelled) return;
                        putSummary("link_probe_failed", reason == null ? "no answer" : reason);
                        putSummary("connect_path", "reconnected_after_dead_link");
                        // The socket is closed first so the reconnect starts from a fresh
                        // connection.
                        transport.close();
                        connectFreshForLinkStage();
                    });
                }
            });
            return;
        }
        connectFreshForLinkStage();
    }

    /** The rider-facing meaning of a link failure: a "read failed, socket
     * might closed" error gets a hint naming the likely remedy. */
    private static String linkFailDetail(String raw) {
        // Example: "read failed, socket might closed, read ret: -1" gets the hint appended,
        // "Connection refused" comes back unchanged, and null becomes "Connect error".
        String base = raw != null ? raw : "Connect error";
        return (base.contains("read failed") || base.contains("socket might closed"))
            ? base + " — is another app connected to the dongle? Close it "
            + "(or switch the dongle off and on), keep the ignition on, and run "
            + "Auto Debug again"
            : base;
    }

    private void connectFreshForLinkStage() {
        // Takes the LINK stage's generation, also when it is reached from the probe's error path.
        final int gen = generation;
        if (cancelled) return;
        if (mac == null || mac.isEmpty()) {
            finishStage(Stage.LINK, StageResult.FAIL, "No saved dongle address");
            return;
        }
        transport.connect(mac);
        // A one-slot holder lets the lambda remove itself, since a lambda cannot refer to its own
        // variable inside its initializer.
        final ObdConnectionListener[] holder = new ObdConnectionListener[1];
        ObdConnectionListener cl = (state, error) -> {
            // A stale listener unregisters itself on its next event and does nothing else.
            if (gen != generation || cancelled) {
                client.removeConnectionListener(holder[0]);
                if (linkStageListener == holder[0]) linkStageListener = null;
                return;
            }
            // INITIALIZING already counts as a link, because the socket is open even before the
            // client's init finishes. States other than these and ERROR are ignored, leaving the
            // watchdog to end a stalled connect.
            if (state == ObdConnectionListener.State.INITIALIZING
                || state == ObdConnectionListener.State.READY) {
                client.removeConnectionListener(holder[0]);
                linkStageListener = null;
                linkEstablished = true;
                // Keeps connect_path if the dead-link probe already set it to
                // reconnected_after_dead_link.
                if (!summary.has("connect_path")) putSummary("connect_path", "connected");
                finishStage(Stage.LINK, StageResult.PASS, "Socket open");
            } else if (state == ObdConnectionListener.State.ERROR) {
                client.removeConnectionListener(holder[0]);
                linkStageListener = null;
                putSummary("connect_path", "failed");
                putSummary("connect_error", error != null ? error : "unknown");
                finishStage(Stage.LINK, StageResult.FAIL, linkFailDetail(error));
            }
        };
        holder[0] = cl;
        // Kept in a field so that cancel() can unregister it.
        linkStageListener = cl;
        client.addConnectionListener(cl);
    }

    // ------------------------------------------------------------------
    // Stage 3 — FINGERPRINT (dongle identity)
    // ------------------------------------------------------------------

    private void runFingerprintStage() {
        // The 45 s watchdog covers all seven commands: their timeouts add up to 30 s, plus the 500
        // ms pause after ATZ.
        beginStage(Stage.FINGERPRINT, 45_000L);
        if (!linkEstablished) {
            finishStage(Stage.FINGERPRINT, StageResult.SKIPPED, "No link");
            return;
        }
        // Commands run one at a time by index, and each callback starts the next.
        runFingerprintCommand(0, generation);
    }

    private void runFingerprintCommand(int idx, int gen) {
        // The chain runs on the stage's gen, so a watchdog or a cancel stops it between commands.
        if (gen != generation || cancelled) return;
        if (idx >= FINGERPRINT_COMMANDS.length) {
            // Only a plausible adapter voltage reading is kept.
            float voltage = parseLeadingFloat(summary.optString("elm_voltage", ""));
            // Example: elm_voltage "12.6V" parses to 12.6 and is stored as voltage_v. "0.2V" or an
            // unparseable reply leaves voltage_v absent.
            if (!Float.isNaN(voltage) && voltage >= 3f && voltage <= 36f) {
                putSummary("voltage_v", voltage);
            }
            // A reset banner or an ATI identity is enough to pass; the STN and device commands are
            // optional.
            boolean fingerprintOk = !summary.optString("elm_reset", "").isEmpty()
                || !summary.optString("elm_id", "").isEmpty();
            finishStage(Stage.FINGERPRINT,
                fingerprintOk ? StageResult.PASS : StageResult.FAIL,
                fingerprintOk ? summary.optString("elm_id", "Adapter answered")
                    : "Adapter did not answer ATZ/ATI");
            return;
        }
        String[] cmd = FINGERPRINT_COMMANDS[idx];
        String command = cmd[0];
        String key = cmd[1];
        // The timeout is stored as text in the table and parsed here.
        int timeout = Integer.parseInt(cmd[2]);
        progress(Stage.FINGERPRINT, command);
        session.sendCommandRaw(command, timeout, new Elm327Session.CommandCallback() {
            @Override
            public void onResponse(String raw) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    String clean = cleanResponse(raw);
                    // Empty answers and a bare "?" (ELM327's unknown-command reply) are not
                    // stored, so an adapter without STN commands leaves those keys absent.
                    if (!clean.isEmpty() && !"?".equals(clean)) putSummary(key, clean);
                    // After ATZ the next command waits 500 ms, giving the adapter time after its
                    // reset.
                    long pause = "ATZ".equals(command) ? 500L : 0L;
                    mainHandler.postDelayed(() -> runFingerprintCommand(idx + 1, gen), pause);
                });
            }

            @Override
            public void onError(String reason) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    // A failed command is not recorded, and the chain moves on.
                    runFingerprintCommand(idx + 1, gen);
                });
            }
        });
    }

    // ------------------------------------------------------------------
    // Stage 4 — INIT
    // ------------------------------------------------------------------

    private boolean initSucceeded = false;

    private void runInitStage() {
        // The 60 s watchdog bounds the session's full init sequence.
        beginStage(Stage.INIT, 60_000L);
        if (!linkEstablished) {
            finishStage(Stage.INIT, StageResult.SKIPPED, "No link");
            return;
        }
        final int gen = generation;
        session.runInit(new Elm327Session.InitCallback() {
            @Override
            public void onSuccess() {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    // Set only here. Discovery, live capture, both CAN stages and the overall
                    // outcome all depend on it.
                    initSucceeded = true;
                    String protocol = session.getNegotiatedProtocol();
                    if (protocol != null) putSummary("protocol", protocol);
                    boolean answering = session.isVehicleAnswering();
                    putSummary("vehicle_answered", answering);
                    String detail = protocol != null ? protocol : "Init complete (protocol not confirmed)";
                    // Example: a negotiated protocol with no answer to 0100 gives WARN with the
                    // protocol name followed by "— no OBD answer to 0100".
                    if (!answering) detail += " — no OBD answer to 0100";
                    finishStage(Stage.INIT, answering ? StageResult.PASS : StageResult.WARN, detail);
                });
            }

            @Override
            public void onError(String reason) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    putSummary("init_error", reason != null ? reason : "unknown");
                    finishStage(Stage.INIT, StageResult.FAIL, reason != null ? reason : "Init failed");
                });
            }
        });
    }

    // ------------------------------------------------------------------
    // Stage 5 — DISCOVERY
    // ------------------------------------------------------------------

    private void runDiscoveryStage() {
        // The 90 s watchdog covers the scan, three identity reads, two DTC reads and the preset
        // probe.
        beginStage(Stage.DISCOVERY, 90_000L);
        if (!initSucceeded) {
            finishStage(Stage.DISCOVERY, StageResult.SKIPPED, "Init did not complete");
            return;
        }
        final int gen = generation;
        progress(Stage.DISCOVERY, "Scanning supported PIDs");
        // Full scan; the fresh mask is handed back to the client's repository.
        client.debugScanner().scan(new ObdCapabilityScanner.Callback() {
            @Override
            public void onResult(Set<String> keys) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    putSummary("supported_pid_count", keys.size());
                    try {
                        JSONArray arr = new JSONArray();
                        for (String key : keys) arr.put(key);
                        summary.put("supported_pids", arr);
                    } catch (Throwable ignored) {
                    }
                    // Writing the fresh set back means live capture and the preset probe both work
                    // from this scan's result.
                    client.getRepository().setSupportedKeys(keys);
                    readIdentity(gen, keys.size());
                });
            }

            @Override
            public void onError(String reason) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    putSummary("capability_scan_error", reason != null ? reason : "unknown");
                    // -1 marks a failed scan for the final verdict; identity and DTC reads still
                    // run.
                    readIdentity(gen, -1);
                });
            }
        });
    }

    /**
     * Reads VIN, then ECU name, then calibration ID, each nested callback starting the next read
     * on the main thread. A failed read stores nothing and the chain continues, ending in
     * readDtcs.
     */
    private void readIdentity(int gen, int supportedCount) {
        if (gen != generation || cancelled) return;
        progress(Stage.DISCOVERY, "Reading VIN / ECU identity");
        ObdVehicleInfo vehicleInfo = client.debugVehicleInfo();
        vehicleInfo.readVin(new ObdVehicleInfo.StringCallback() {
            @Override
            public void onValue(String value) {
                step(value);
            }

            @Override
            public void onError(String reason) {
                step(null);
            }

            private void step(String vin) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    if (vin != null) putSummary("vin", vin);
                    vehicleInfo.readEcuName(new ObdVehicleInfo.StringCallback() {
                        @Override
                        public void onValue(String value) {
                            step2(value);
                        }

                        @Override
                        public void onError(String reason) {
                            step2(null);
                        }

                        private void step2(String ecuName) {
                            mainHandler.post(() -> {
                                if (gen != generation || cancelled) return;
                                if (ecuName != null) putSummary("ecu_name", ecuName);
                                vehicleInfo.readCalibrationId(new ObdVehicleInfo.StringCallback() {
                                    @Override
                                    public void onValue(String value) {
                                        step3(value);
                                    }

                                    @Override
                                    public void onError(String reason) {
                                        step3(null);
                                    }

                                    private void step3(String calibId) {
                                        mainHandler.post(() -> {
                                            if (gen != generation || cancelled) return;
                                            if (calibId != null) putSummary("calibration_id", calibId);
                                            readDtcs(gen, supportedCount);
                                        });
                                    }
                                });
                            });
                        }
                    });
                });
            }
        });
    }

    /**
     * Reads stored codes, then pending codes, then runs the preset probe. The DISCOVERY verdict is
     * built last so it can include the VIN and the preset results.
     */
    private void readDtcs(int gen, int supportedCount) {
        if (gen != generation || cancelled) return;
        progress(Stage.DISCOVERY, "Reading trouble codes");
        ObdDtcReader reader = client.debugDtcReader();
        reader.readStoredDtcs(new ObdDtcReader.DtcCallback() {
            @Override
            public void onDtcs(List<ObdDtcReader.Dtc> dtcs) {
                step(dtcs);
            }

            @Override
            public void onError(String reason) {
                step(null);
            }

            private void step(List<ObdDtcReader.Dtc> stored) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    if (stored != null) putSummary("dtc_stored", dtcCodes(stored));
                    reader.readPendingDtcs(new ObdDtcReader.DtcCallback() {
                        @Override
                        public void onDtcs(List<ObdDtcReader.Dtc> dtcs) {
                            step2(dtcs);
                        }

                        @Override
                        public void onError(String reason) {
                            step2(null);
                        }

                        private void step2(List<ObdDtcReader.Dtc> pending) {
                            mainHandler.post(() -> {
                                if (gen != generation || cancelled) return;
                                if (pending != null) putSummary("dtc_pending", dtcCodes(pending));
                                // PASS only when the scan found at least one PID. Example: 41 PIDs
                                // and a VIN give "41 PIDs supported · VIN …"; a failed scan (-1)
                                // gives WARN with "Capability scan failed".
                                probeManufacturer(gen, () -> finishStage(Stage.DISCOVERY,
                                    supportedCount > 0 ? StageResult.PASS : StageResult.WARN,
                                    (supportedCount >= 0
                                        ? (supportedCount + " PIDs supported")
                                        : "Capability scan failed")
                                        + (summary.optString("vin", "").isEmpty() ? ""
                                        : " · VIN " + summary.optString("vin", ""))
                                        + (summary.optJSONArray("preset_supported") == null ? ""
                                        : " · " + summary.optString("preset") + ": "
                                        + summary.optJSONArray("preset_supported").length() + " answered")));
                            });
                        }
                    });
                });
            }
        });
    }

    /**
     * Manufacturer preset: when the VIN or the rider's note identifies a
     * known brand, install its preset and probe its PIDs; the answered set
     * is recorded and handed back to the client's repository.
     */
    private void probeManufacturer(int gen, Runnable onDone) {
        // The VIN is tried first; the rider's note is consulted only when the VIN gives no preset.
        ObdManufacturerPresets.Preset preset =
            ObdManufacturerPresets.detectFromVin(summary.optString("vin", ""));
        String via = "vin";
        if (preset == null) {
            preset = presetFromNote(userVehicleNote);
            via = "note";
        }
        // With no preset, or one with no PIDs, the stage finishes without a probe.
        if (preset == null || preset.pids.isEmpty()) {
            onDone.run();
            return;
        }
        putSummary("preset", preset.name);
        putSummary("preset_via", via);
        try {
            JSONArray pids = new JSONArray();
            for (ObdPid pid : preset.pids) pids.put(pid.key);
            summary.put("preset_probed", pids);
        } catch (Throwable ignored) {
        }
        progress(Stage.DISCOVERY, "Probing " + preset.name + " identifiers");
        final ObdManufacturerPresets.Preset finalPreset = preset;
        // Installs the preset as the registry's active preset before the probe. This is shared
        // state, and nothing in this class resets it.
        ObdPidRegistry.setActivePreset(preset);
        // Baseline is the supported set from the full scan, and it is copied again when handed to
        // the scanner.
        Set<String> baseline = new HashSet<>(client.getRepository().getSupportedKeys());
        client.debugScanner().scanPreset(preset, new HashSet<>(baseline),
            new ObdCapabilityScanner.Callback() {
                @Override
                public void onResult(Set<String> supported) {
                    mainHandler.post(() -> {
                        if (gen != generation || cancelled) return;
                        try {
                            JSONArray hits = new JSONArray();
                            // Only the preset's own PIDs count as hits, not baseline keys that
                            // also appear in the result.
                            for (ObdPid pid : finalPreset.pids) {
                                if (supported.contains(pid.key)) hits.put(pid.key);
                            }
                            summary.put("preset_supported", hits);
                        } catch (Throwable ignored) {
                        }
                        // The scanner's full result replaces the repository's supported set.
                        client.getRepository().setSupportedKeys(supported);
                        onDone.run();
                    });
                }

                @Override
                public void onError(String reason) {
                    mainHandler.post(() -> {
                        if (gen != generation || cancelled) return;
                        // A probe error is recorded, and the stage still finishes.
                        putSummary("preset_error", reason != null ? reason : "unknown");
                        onDone.run();
                    });
                }
            });
    }

    /** Free-text fallback: match a preset name against the rider's note. */
    private static ObdManufacturerPresets.Preset presetFromNote(String note) {
        // A null or blank note yields no preset.
        if (note == null || note.trim().isEmpty()) return null;
        String low = note.toLowerCase(Locale.US);
        // "gasgas" / "gas gas" / "husky" notes also match the KTM preset.
        if (low.contains("gasgas") || low.contains("gas gas") || low.contains("husky")) {
            low = low + " ktm";
        }
        for (ObdManufacturerPresets.Preset preset : ObdManufacturerPresets.allPresets()) {
            // Names split on non-alphanumerics, and tokens shorter than three characters are
            // ignored. Presets are tried in allPresets() order and the first hit wins. Example: a
            // name "Abc De" gives tokens abc and de; a note containing "abc" matches, but "de"
            // alone does not.
            for (String token : preset.name.toLowerCase(Locale.US).split("[^a-z0-9]+")) {
                if (token.length() >= 3 && low.contains(token)) return preset;
            }
        }
        return null;
    }

    private static JSONArray dtcCodes(List<ObdDtcReader.Dtc> dtcs) {
        JSONArray arr = new JSONArray();
        int max = 20; // at most 20 codes in the report
        for (ObdDtcReader.Dtc dtc : dtcs) {
            // The post-decrement stops the loop after 20 codes; further codes are dropped.
            if (max-- <= 0) break;
            arr.put(dtc.code);
        }
        return arr;
    }

    // ------------------------------------------------------------------
    // Stage 6 — LIVE_CAPTURE
    // ------------------------------------------------------------------

    private void runLiveCaptureStage() {
        // The watchdog is the 60 s window plus 20 s for the last in-flight query and the report.
        beginStage(Stage.LIVE_CAPTURE, LIVE_CAPTURE_MS + 20_000L);
        if (!initSucceeded) {
            finishStage(Stage.LIVE_CAPTURE, StageResult.SKIPPED, "Init did not complete");
            return;
        }
        // Built from the repository's supported set after discovery. An empty set gives WARN, not
        // FAIL.
        final List<ObdPid> pids = buildCaptureSet();
        if (pids.isEmpty()) {
            finishStage(Stage.LIVE_CAPTURE, StageResult.WARN, "No pollable PIDs discovered");
            return;
        }
        final int gen = generation;
        // Stats and counters are reset before the first query of the window.
        liveStats.clear();
        liveQueryCount = 0;
        rpmSeenRunning = false;
        liveDeadline = SystemClock.elapsedRealtime() + LIVE_CAPTURE_MS;
        liveTicker = new Runnable() {
            @Override
            public void run() {
                if (gen != generation || cancelled) return;
                long left = Math.max(0L, liveDeadline - SystemClock.elapsedRealtime());
                progress(Stage.LIVE_CAPTURE, String.format(Locale.US, "%d s left · %d queries",
                    left / 1000L, liveQueryCount));
                if (left > 0L) mainHandler.postDelayed(this, 5_000L);
            }
        };
        // The ticker runs at once and then every 5 s until the deadline. It only reports progress;
        // the query loop itself ends the window.
        mainHandler.post(liveTicker);
        // Only one query is in flight at a time, because each callback issues the next.
        liveQuery(pids, 0, gen);
    }

    private void liveQuery(List<ObdPid> pids, int index, int gen) {
        if (gen != generation || cancelled) return;
        // The deadline is checked before each query, so the query in flight finishes and the
        // report is then posted to the main thread.
        if (SystemClock.elapsedRealtime() >= liveDeadline) {
            mainHandler.post(() -> finishLiveCapture(gen));
            return;
        }
        // Round-robin: index grows without bound and is wrapped by the set size. Example: with 3
        // PIDs, index 7 queries pids[1].
        ObdPid pid = pids.get(index % pids.size());
        // Latency is measured from issue to callback.
        final long started = SystemClock.elapsedRealtime();
        liveQueryCount++;
        // These callbacks do not post to the main handler; stats() and PidStats lock their own
        // monitors.
        Elm327Session.QueryCallback callback = new Elm327Session.QueryCallback() {
            @Override
            public void onValue(float value, int[] bytes) {
                stats(pid).record(SystemClock.elapsedRealtime() - started, 0);
                stats(pid).value(value);
                // A reading above 400 rpm counts as the engine running.
                if ("rpm".equals(pid.key) && value > 400f) rpmSeenRunning = true;
                liveQuery(pids, index + 1, gen);
            }

            @Override
            public void onStatus(ObdResponseParser.Status status) {
                stats(pid).record(SystemClock.elapsedRealtime() - started, 1);
                liveQuery(pids, index + 1, gen);
            }

            @Override
            public void onError(String reason) {
                stats(pid).record(SystemClock.elapsedRealtime() - started, 2);
                liveQuery(pids, index + 1, gen);
            }
        };
        // Battery voltage (mode 01 PID 0x42) is read through the dongle's
        // voltage query instead of the ECU.
        if (pid.mode == 0x01 && pid.pid == 0x42) session.queryVoltage(pid, callback);
        else session.query(pid, callback);
    }

    /**
     * Get-or-create under the map's lock.
     */
    private PidStats stats(ObdPid pid) {
        synchronized (liveStats) {
            PidStats stats = liveStats.get(pid.key);
            if (stats == null) {
                stats = new PidStats();
                liveStats.put(pid.key, stats);
            }
            return stats;
        }
    }

    /**
     * Runs on the main thread. It sums the outcomes across PIDs and builds one record per PID.
     */
    private void finishLiveCapture(int gen) {
        if (gen != generation || cancelled) return;
        if (liveTicker != null) mainHandler.removeCallbacks(liveTicker);
        JSONArray perPid = new JSONArray();
        int okSum = 0, noDataSum = 0, errSum = 0;
        synchronized (liveStats) {
            for (Map.Entry<String, PidStats> e : liveStats.entrySet()) {
                PidStats s = e.getValue();
                okSum += s.ok;
                noDataSum += s.noData;
                errSum += s.errors;
                try {
                    JSONObject rec = new JSONObject();
                    rec.put("key", e.getKey());
                    rec.put("n", s.attempts);
                    rec.put("ok", s.ok);
                    rec.put("no_data", s.noData);
                    rec.put("errors", s.errors);
                    // Value fields are written only when some reading arrived; otherwise they
                    // would hold the ±MAX_VALUE and NaN starting values.
                    if (s.ok > 0) {
                        rec.put("v_min", (double) s.vMin);
                        rec.put("v_max", (double) s.vMax);
                        rec.put("v_last", (double) s.vLast);
                        JSONArray distinct = new JSONArray();
                        for (Float v : s.distinct) distinct.put(v);
                        rec.put("values", distinct);
                        if (s.distinctOverflow) rec.put("values_truncated", true);
                    }
                    // lat_avg_ms is an integer average over all attempts. Example: latencies 40,
                    // 50 and 61 give min 40, avg 50 and max 61.
                    if (s.attempts > 0 && s.latMin != Long.MAX_VALUE) {
                        rec.put("lat_min_ms", s.latMin);
                        rec.put("lat_avg_ms", s.latSum / s.attempts);
                        rec.put("lat_max_ms", s.latMax);
                    }
                    perPid.put(rec);
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            JSONObject block = new JSONObject();
            // Reports the configured window, not the measured one.
            block.put("duration_ms", LIVE_CAPTURE_MS);
            block.put("queries", liveQueryCount);
            block.put("ok", okSum);
            block.put("no_data", noDataSum);
            block.put("errors", errSum);
            block.put("engine_running_seen", rpmSeenRunning);
            block.put("voltage_from_dongle", session.isVoltageFromDongle());
            block.put("per_pid", perPid);
            summary.put("live_capture", block);
        } catch (Throwable ignored) {
        }
        StageResult result;
        // Any ok reading avoids FAIL, and the result is WARN when failures outnumber successes.
        // Example: 100 ok, 70 no-data and 40 errors gives WARN because 110 > 100.
        if (okSum > 0) {
            result = (noDataSum + errSum) > okSum ? StageResult.WARN : StageResult.PASS;
        } else {
            result = StageResult.FAIL;
        }
        finishStage(Stage.LIVE_CAPTURE, result, String.format(Locale.US,
            "%d queries · %d ok · %d no-data · %d errors", liveQueryCount, okSum, noDataSum, errSum));
    }

    /** PID set for the tight loop: supported PIDs only, fast-priority first,
     * capped. */
    private List<ObdPid> buildCaptureSet() {
        // Keys with no registry entry are skipped.
        Set<String> supported = client.getRepository().getSupportedKeys();
        List<ObdPid> fast = new ArrayList<>();
        List<ObdPid> normal = new ArrayList<>();
        for (String key : supported) {
            ObdPid pid = ObdPidRegistry.byKey(key);
            if (pid == null) continue;
            if (pid.priority == ObdPid.Priority.FAST) fast.add(pid);
            else normal.add(pid);
        }
        List<ObdPid> set = new ArrayList<>(fast);
        set.addAll(normal);
        // The cap keeps FAST PIDs in front. With 5 FAST and 20 normal PIDs, the set is those 5
        // plus the first 7 normal ones.
        if (set.size() > LIVE_CAPTURE_MAX_PIDS) {
            set = new ArrayList<>(set.subList(0, LIVE_CAPTURE_MAX_PIDS));
        }
        try {
            JSONArray keys = new JSONArray();
            for (ObdPid pid : set) keys.put(pid.key);
            summary.put("live_capture_set", keys);
        } catch (Throwable ignored) {
        }
        return set;
    }

    // ------------------------------------------------------------------
    // Stage 7 — CAN_CAPTURE
    // ------------------------------------------------------------------

    private void runCanCaptureStage() {
        // The 60 s watchdog covers the 8 s sniff, the drain and a full re-init.
        beginStage(Stage.CAN_CAPTURE, 60_000L);
        if (!includeCanCapture) {
            finishStage(Stage.CAN_CAPTURE, StageResult.SKIPPED, "Not requested");
            return;
        }
        if (!initSucceeded) {
            finishStage(Stage.CAN_CAPTURE, StageResult.SKIPPED, "Init did not complete");
            return;
        }
        // The protocol text comes from the INIT summary. A missing protocol, or a name without
        // "CAN", skips the stage.
        String protocol = summary.optString("protocol", "");
        if (!protocol.toUpperCase(Locale.US).contains("CAN")) {
            finishStage(Stage.CAN_CAPTURE, StageResult.SKIPPED,
                "Not a CAN bus (" + (protocol.isEmpty() ? "unknown protocol" : protocol) + ")");
            return;
        }
        final int gen = generation;
        progress(Stage.CAN_CAPTURE, "Capturing raw CAN frames");
        // ATH1 (headers on) and ATS1 (spaces on) make monitored lines show frame IDs. Their
        // failures are ignored, and monitoring starts either way.
        session.sendCommandRaw("ATH1", 3000, new Elm327Session.CommandCallback() {
            @Override
            public void onResponse(String raw) {
                step();
            }

            @Override
            public void onError(String reason) {
                step();
            }

            private void step() {
                session.sendCommandRaw("ATS1", 3000, new Elm327Session.CommandCallback() {
                    @Override
                    public void onResponse(String raw) {
                        monitor(gen);
                    }

                    @Override
                    public void onError(String reason) {
                        monitor(gen);
                    }
                });
            }
        });
    }

    private void monitor(int gen) {
        // The sniff blocks, so it runs as one task on the transport's I/O thread rather than on
        // the main thread.
        transport.postIo(() -> {
            if (gen != generation || cancelled) return;
            String captured;
            String error = null;
            try {
                // ATMA is ELM327 monitor-all: the adapter streams bus frames until it receives a
                // character.
                transport.write("ATMA");
                // The read is bounded by SNIFF_CAPTURE_MS and SNIFF_MAX_BYTES.
                captured = transport.readRawForMillis(SNIFF_CAPTURE_MS, SNIFF_MAX_BYTES);
                try {
                    // A single space stops monitoring. The pause and drain discard the adapter's
                    // stop reply so it does not reach the next command. A failure here leaves the
                    // capture intact.
                    transport.writeRaw(" ");
                    try { Thread.sleep(300L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                    transport.readRawForMillis(700, 4096);
                } catch (IOException ignored) {
                }
            } catch (IOException e) {
                // A write or read failure yields an empty capture, with the error kept for a FAIL
                // verdict.
                captured = "";
                error = e.getMessage();
            }
            String finalError = error;
            String finalCaptured = captured;
            mainHandler.post(() -> {
                if (gen != generation || cancelled) return;
                canCaptureRaw = finalCaptured;
                // Frames are counted as CR-terminated lines.
                int frames = countLines(finalCaptured);
                boolean bufferFull = finalCaptured.contains("BUFFER FULL");
                try {
                    JSONObject rec = new JSONObject();
                    rec.put("bytes", finalCaptured.length());
                    rec.put("frames", frames);
                    rec.put("buffer_full", bufferFull);
                    if (finalError != null) rec.put("error", finalError);
                    summary.put("can_capture", rec);
                } catch (Throwable ignored) {
                }
                progress(Stage.CAN_CAPTURE, "Restoring adapter state");
                // Re-running init restores the adapter after ATH1, ATS1 and ATMA changed its
                // settings. Its outcome only adds a note to the verdict.
                session.runInit(new Elm327Session.InitCallback() {
                    @Override
                    public void onSuccess() {
                        reinitDone(true);
                    }

                    @Override
                    public void onError(String reason) {
                        reinitDone(false);
                    }

                    private void reinitDone(boolean ok) {
                        mainHandler.post(() -> {
                            if (gen != generation || cancelled) return;
                            putSummary("can_capture_reinit_ok", ok);
                            // An error gives FAIL; otherwise frames > 0 gives PASS, else WARN.
                            // Example: 120 frames, 4800 bytes, overflow text and a failed re-init
                            // give "120 frames · 4800 bytes · BUFFER FULL · re-init FAILED".
                            StageResult result = finalError != null ? StageResult.FAIL
                                : (frames > 0 ? StageResult.PASS : StageResult.WARN);
                            finishStage(Stage.CAN_CAPTURE, result, String.format(Locale.US,
                                "%d frames · %d bytes%s%s", frames, finalCaptured.length(),
                                bufferFull ? " · BUFFER FULL" : "",
                                ok ? "" : " · re-init FAILED"));
                        });
                    }
                });
            });
        });
    }

    // ------------------------------------------------------------------
    // Stage 8 — CAN_GUIDED (rider-prompted gear sweep, CAN only)
    // ------------------------------------------------------------------

    private boolean guidedSweepApplies() {
        // Only on a CAN protocol whose capture produced frames without error.
        if (!includeCanCapture || !initSucceeded) return false;
        String protocol = summary.optString("protocol", "");
        if (!protocol.toUpperCase(Locale.US).contains("CAN")) return false;
        JSONObject capture = summary.optJSONObject("can_capture");
        // An empty or errored capture leaves nothing for the sweep to follow.
        return capture != null && capture.optInt("frames", 0) > 0 && !capture.has("error");
    }

    private void runGuidedStage() {
        // The watchdog is 10 steps × 4 s + 45 s = 85 s.
        beginStage(Stage.CAN_GUIDED, GUIDED_LABELS.length * GUIDED_STEP_MS + 45_000L);
        // When this is reached without the prompt it records the skip, and the detail says whether
        // CAN capture was off or produced nothing.
        if (!guidedSweepApplies()) {
            finishStage(Stage.CAN_GUIDED, StageResult.SKIPPED,
                includeCanCapture ? "No CAN frames to follow" : "Not requested");
            return;
        }
        final int gen = generation;
        progress(Stage.CAN_GUIDED, "Starting");
        // Same header and space settings as CAN_CAPTURE. Failures are ignored, and the sweep
        // starts either way.
        session.sendCommandRaw("ATH1", 3000, new Elm327Session.CommandCallback() {
            @Override
            public void onResponse(String raw) {
                step();
            }

            @Override
            public void onError(String reason) {
                step();
            }

            private void step() {
                session.sendCommandRaw("ATS1", 3000, new Elm327Session.CommandCallback() {
                    @Override
                    public void onResponse(String raw) {
                        guidedMonitor(gen);
                    }

                    @Override
                    public void onError(String reason) {
                        guidedMonitor(gen);
                    }
                });
            }
        });
    }

    /** Rider instruction for each sweep step. */
    private String guidedInstruction(int step) {
        // Steps 2 to 6 share the numbered-gear string with gears 1 to 5 (step − 1). Step 7 uses
        // the last-gear text, matching label "6+clutch".
        switch (step) {
            case 0:
                return appContext.getString(R.string.obd_debug_step_neutral);
            case 1:
                return appContext.getString(R.string.obd_debug_step_clutch_in);
            case 7:
                return appContext.getString(R.string.obd_debug_step_gear_last);
            case 8:
                return appContext.getString(R.string.obd_debug_step_back_neutral);
            case 9:
                return appContext.getString(R.string.obd_debug_step_clutch_out);
            default:
                return appContext.getString(R.string.obd_debug_step_gear, step - 1);
        }
    }

    private void guidedMonitor(int gen) {
        final int stepCount = GUIDED_LABELS.length;
        // The whole sweep runs as one blocking task on the transport I/O thread. Only listener
        // updates and the final result are posted to the main thread.
        transport.postIo(() -> {
            if (gen != generation || cancelled) return;
            // The analyzer bins each line by the step mark passed with it.
            CanStepAnalyzer analyzer = new CanStepAnalyzer(stepCount);
            StringBuilder raw = new StringBuilder();
            StringBuilder lineBuffer = new StringBuilder();
            final String[] error = {null};
            long started = SystemClock.elapsedRealtime();
            // The hard stop is 40 s after the start, whatever the slice timing.
            long hardStop = started + stepCount * GUIDED_STEP_MS;
            int wraps = 0;
            int lastMarked = -1;
            int lastPublished = -1;
            try {
                transport.write("ATMA");
                // The loop also exits when cancel or the watchdog bumps the generation.
                while (gen == generation && !cancelled) {
                    long now = SystemClock.elapsedRealtime();
                    if (now >= hardStop) break;
                    // The step index comes from elapsed time and is clamped to the last step.
                    // Example: 9500 ms elapsed gives step 2, "1+clutch".
                    int step = (int) Math.min(stepCount - 1, (now - started) / GUIDED_STEP_MS);
                    // Whole seconds left in this step, rounded up.
                    int secondsLeft = (int) ((GUIDED_STEP_MS + 999L - ((now - started) % GUIDED_STEP_MS)) / 1000L);
                    if (step != lastMarked) {
                        // One marker per step goes into the raw transcript while it is below the
                        // cap.
                        if (raw.length() < GUIDED_RAW_MAX) {
                            raw.append("#STEP ").append(step + 1).append(' ')
                                .append(GUIDED_LABELS[step]).append(" @").append(now - started)
                                .append("ms\r");
                        }
                        lastMarked = step;
                    }
                    // The listener is notified only when the step or the countdown changes.
                    // step*100 + secondsLeft is unique because secondsLeft is 1..4. Example: 5200
                    // ms elapsed is 1200 ms into step 1, so secondsLeft = (4000+999−1200)/1000 = 3
                    // and the key is 103.
                    if (step * 100 + secondsLeft != lastPublished) {
                        lastPublished = step * 100 + secondsLeft;
                        final int s = step;
                        final String instruction = guidedInstruction(step);
                        mainHandler.post(() -> {
                            if (gen == generation && !cancelled && listener != null) {
                                listener.onGuidedStep(s, stepCount, instruction, secondsLeft);
                            }
                        });
                    }
                    // Discard the settle window at the start of each step so
                    // transition-smear frames never reach the step bins.
                    boolean settling = (now - started) % GUIDED_STEP_MS < GUIDED_SETTLE_MS;
                    // Mark −1 tells the analyzer the line falls in a settle window; the raw
                    // transcript still keeps it. Example: 4900 ms elapsed is 900 ms into step 1,
                    // inside the 1500 ms settle, so mark is −1.
                    int mark = settling ? -1 : step;
                    // Each slice reads for up to 150 ms, so the loop re-checks time, generation
                    // and step about that often.
                    String chunk = transport.readRawForMillis(GUIDED_SLICE_MS, 32 * 1024, false);
                    if (chunk.contains("BUFFER FULL") || chunk.indexOf('>') >= 0) {
                        // The adapter left monitor mode: restart it.
                        wraps++;
                        transport.write("ATMA");
                    }
                    // Chunks can split lines, so text is buffered and only complete CR- or
                    // LF-terminated lines are consumed. A trailing partial line waits for the next
                    // chunk.
                    lineBuffer.append(chunk);
                    int end;
                    while ((end = lineEnd(lineBuffer)) >= 0) {
                        String line = lineBuffer.substring(0, end).trim();
                        // Deletes the line and its terminator. The empty line left by a CRLF pair
                        // is then skipped.
                        lineBuffer.delete(0, end + 1);
                        if (line.isEmpty()) continue;
                        // The analyzer sees every line, while the raw copy stops growing at
                        // GUIDED_RAW_MAX.
                        analyzer.addLine(line, mark);
                        if (raw.length() < GUIDED_RAW_MAX) raw.append(line).append('\r');
                    }
                }
                // Stop monitor mode and drain the adapter's reply.
                try {
                    // Stops monitor mode the same way as CAN_CAPTURE: one space, a pause, then a
                    // drain of the reply.
                    transport.writeRaw(" ");
                    try { Thread.sleep(300L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                    transport.readRawForMillis(700, 4096);
                } catch (IOException ignored) {
                }
            } catch (IOException e) {
                // An I/O failure ends the sweep; whatever the analyzer gathered is still reported
                // along with the error.
                error[0] = e.getMessage();
            }
            long actualDuration = SystemClock.elapsedRealtime() - started;
            String finalError = error[0];
            int finalWraps = wraps;
            mainHandler.post(() -> finishGuided(gen, analyzer, raw.toString(), actualDuration, finalWraps, finalError));
        });
    }

    /**
     * Returns the index of the first CR or LF, or −1 when the buffer holds no complete line.
     */
    private static int lineEnd(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == '\r' || c == '\n') return i;
        }
        return -1;
    }

    private void finishGuided(int gen, CanStepAnalyzer analyzer, String raw, long duration,
                              int wraps, String error) {
        if (gen != generation || cancelled) return;
        // Step −1 tells the listener the sweep clock has ended.
        if (listener != null) listener.onGuidedStep(-1, GUIDED_LABELS.length, null, 0);
        canGuidedRaw = raw;
        int signalCount = 0;
        String top = null;
        try {
            // The analyzer's JSON must hold a signals array whose entries have id and byte; if any
            // piece is missing the top-signal summary is skipped.
            JSONObject block = analyzer.toJson(GUIDED_LABELS, duration);
            block.put("step_ms", GUIDED_STEP_MS);
            block.put("settle_ms", GUIDED_SETTLE_MS);
            block.put("restarts", wraps);
            if (error != null) block.put("error", error);
            summary.put("can_guided", block);
            JSONArray signals = block.getJSONArray("signals");
            signalCount = signals.length();
            if (signalCount > 0) {
                JSONObject first = signals.getJSONObject(0);
                // Only the first signal is named in the stage detail.
                top = "0x" + first.getString("id") + " byte " + first.getInt("byte");
            }
        } catch (Throwable ignored) {
        }
        int frames = analyzer.frames();
        progress(Stage.CAN_GUIDED, "Restoring adapter state");
        final int finalSignals = signalCount;
        final String finalTop = top;
        // Re-init restores the adapter after monitoring, as in CAN_CAPTURE, and its outcome only
        // adds a note to the verdict.
        session.runInit(new Elm327Session.InitCallback() {
            @Override
            public void onSuccess() {
                done(true);
            }

            @Override
            public void onError(String reason) {
                done(false);
            }

            private void done(boolean ok) {
                mainHandler.post(() -> {
                    if (gen != generation || cancelled) return;
                    putSummary("can_guided_reinit_ok", ok);
                    // An error gives FAIL, zero frames WARN, otherwise PASS. Example: 800 frames
                    // and 3 signals give "800 frames · 3 signals (0x… byte …, …)".
                    StageResult result = error != null ? StageResult.FAIL
                        : (frames == 0 ? StageResult.WARN : StageResult.PASS);
                    finishStage(Stage.CAN_GUIDED, result, String.format(Locale.US,
                        "%d frames · %d signal%s%s%s", frames, finalSignals, finalSignals == 1 ? "" : "s",
                        finalTop != null ? (" (" + finalTop + (finalSignals > 1 ? ", …" : "") + ")") : "",
                        ok ? "" : " · re-init FAILED"));
                });
            }
        });
    }

    /**
     * Counts CR characters, so a last line without a CR is not counted. Example: "A\rB\rC" gives
     * 2.
     */
    private static int countLines(String raw) {
        if (raw == null || raw.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < raw.length(); i++) {
            if (raw.charAt(i) == '\r') n++;
        }
        return n;
    }

    // ------------------------------------------------------------------
    // Assembly
    // ------------------------------------------------------------------

    private void finishSession() {
        // Bumps the generation and clears the watchdog like finishStage, so nothing from the last
        // stage can run after the report.
        if (cancelled) return;
        generation++;
        clearWatchdog();
        // disarm() returns the trace text recorded since start().
        String trace = ObdTrace.disarm();
        client.setDebugSessionActive(false);

        JSONObject report = new JSONObject();
        try {
            // The outcome is computed from the recorded stage verdicts before the report is
            // assembled.
            putSummary("outcome", overallOutcome());
            putSummary("session_duration_ms", SystemClock.elapsedRealtime() - sessionStartedAt);
            report.put("obd_summary", summary);
            report.put("obd_stages", stageResults);
            report.put("obd_env", environment);
            JSONObject vehicle = new JSONObject();
            vehicle.put("user_note", userVehicleNote != null ? userVehicleNote : "");
            vehicle.put("vin", summary.optString("vin", ""));
            report.put("obd_vehicle", vehicle);
            report.put("obd_transcript", trace);
            // The guided transcript is appended after a #GUIDED header that lists the step labels,
            // so obd_can_capture carries both captures.
            if (canGuidedRaw != null && !canGuidedRaw.isEmpty()) {
                canCaptureRaw = (canCaptureRaw != null ? canCaptureRaw : "")
                    + "\r#GUIDED " + TextUtils.join(" | ", GUIDED_LABELS) + "\r" + canGuidedRaw;
            }
            // The key is left out when neither capture produced text.
            if (canCaptureRaw != null && !canCaptureRaw.isEmpty()) {
                report.put("obd_can_capture", canCaptureRaw);
            }
        } catch (Throwable t) {
            Log.e(TAG, "report assembly failed", t);
        }
        // Called even if assembly threw, in which case the report is only partly built.
        if (listener != null) listener.onSessionFinished(report);
    }

    /**
     * Link and init failures outrank stage verdicts, and SKIPPED never counts. Example: link and
     * init succeed, one stage is WARN and none FAIL, which gives completed_warnings.
     */
    private String overallOutcome() {
        boolean anyFail = false;
        boolean anyWarn = false;
        for (int i = 0; i < stageResults.length(); i++) {
            JSONObject rec = stageResults.optJSONObject(i);
            String result = rec != null ? stageResults.optJSONObject(i).optString("result", "") : "";
            if ("fail".equals(result)) anyFail = true;
            if ("warn".equals(result)) anyWarn = true;
        }
        if (!linkEstablished) return "no_link";
        if (!initSucceeded) return "init_failed";
        if (anyFail) return "partial";
        if (anyWarn) return "completed_warnings";
        return "completed";
    }

    /**
     * Swallows JSON errors (org.json rejects NaN and infinite numbers), so one bad value cannot
     * stop a stage.
     */
    private void putSummary(String key, Object value) {
        try {
            summary.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Strips the ">" prompt, folds line breaks and whitespace runs into single spaces, and caps
     * the result at 80 characters. Example: "OK\r\r>" becomes "OK".
     */
    private static String cleanResponse(String raw) {
        if (raw == null) return "";
        String s = raw.replace(">", "").replace("\r", " ").replace("\n", " ").replaceAll("\\s+", " ").trim();
        return s.length() > 80 ? s.substring(0, 80) : s;
    }

    /** First numeric token in an adapter response ("12.6V" -> 12.6). */
    private static float parseLeadingFloat(String text) {
        // Collects the first run of digits and dots. A run such as "1.2.3" fails to parse and
        // gives NaN, as does text with no digits.
        if (text == null) return Float.NaN;
        StringBuilder num = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || c == '.') num.append(c);
            else if (num.length() > 0) break;
        }
        if (num.length() == 0) return Float.NaN;
        try {
            return Float.parseFloat(num.toString());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    // ------------------------------------------------------------------
    // Listener
    // ------------------------------------------------------------------

    public interface Listener {
        /**
         * Called from beginStage, on the main thread, before the stage does any work.
         */
        void onStageStarted(Stage stage);

        /**
         * Free-text progress within a stage, suppressed after cancel.
         */
        void onProgress(Stage stage, String detail);

        /**
         * Called once per recorded stage, with the verdict just added to the stage list.
         */
        void onStageFinished(Stage stage, StageResult result, String detail);

        /**
         * The run waits until continueFromPrompt, or skipPrompt for the guided sweep.
         */
        void onAwaitingUser(UserPrompt prompt);

        /**
         * Called only after the final stage; cancel does not call it.
         */
        void onSessionFinished(JSONObject report);

        /**
         * Guided-sweep clock ticked: {@code step} is the 0-based index (-1 ==
         * sweep over), {@code total} the step count, {@code instruction} what
         * to do for this step, {@code secondsLeft} the countdown within it.
         * Default no-op.
         */
        default void onGuidedStep(int step, int total, String instruction, int secondsLeft) {
        }
    }
}
