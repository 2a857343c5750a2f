package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.transport.DongleTransport;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateful AT-command layer on top of a {@link DongleTransport}, focused on
 * ELM327-class dongles.
 *
 * <p>Responsible for:
 * <ul>
 *   <li>The AT-handshake ({@code ATZ/ATE0/ATSP/ATDPN/...}).</li>
 *   <li>ATSH header bookkeeping (only re-sent when the target header changes).</li>
 *   <li>The battery-voltage cascade (PID 0142 in mode 01 → mode 22 DID set
 *       via {@link #setBatteryRequest} → {@code AT RV} fallback).</li>
 * </ul>
 *
 * <p>Threading: the public request methods enter
 * {@link DongleTransport#execute} so callers can fire-and-forget from any
 * thread. The listener callbacks are invoked <em>on the transport's
 * executor thread</em>; UI callers must marshal to the main thread
 * themselves.
 */
public final class Elm327Session {

    private static final String TAG = "Elm327Session";

    /** Result of an init attempt. */
    public interface InitListener {
        void onInitialized();
        void onError(String error);
    }

    /** Raw reply (or transport error) of a single command. */
    public interface ResponseListener {
        void onResponse(String response);
        void onError(String error);
    }

    public interface VoltageListener {
        /** A value was decoded. {@code rawData} is the bytes the dongle
         *  returned for the PID, or {@code null} when the value came from
         *  {@code AT RV} (which has no PID bytes). */
        void onValue(float volts, int[] rawData);
        void onUnsupported(ObdResponseParser.ResponseStatus status);
        void onError(String error);
    }

    public interface BitmaskListener {
        void onBitmask(int[] data);
        void onError(String error);
    }

    /** Where the next battery-voltage read comes from. */
    public enum VoltageSource { PID, DID, DONGLE }

    /** Per-source voltage cascade exhaustion thresholds. Three strikes per
     *  source (PID, then mode 22 DID) before the session falls through to
     *  the next source. */
    private static final int VOLTAGE_RETRY_LIMIT = 3;

    /** Voltages outside this window are treated as a misparse rather than a
     *  read. */
    private static final float VOLTAGE_MIN = 3.0f;
    private static final float VOLTAGE_MAX = 36.0f;

    /** Matches {@code AT RV} answers such as {@code "12.4V"} or {@code "13.78"}. */
    public static final Pattern voltagePattern =
            Pattern.compile("^(\\d{1,2}(?:\\.\\d{1,2})?)\\s*V?$",
                    Pattern.CASE_INSENSITIVE);

    /**
     * CAN protocols tried by the wrong-bus rescue and the silent-bus walk,
     * 500 kbps first.
     */
    public static final char[] canProtocols = {'6', '7', '8', '9'};


    /**
     * Order the off-CAN rescue walk tries: {@code ATSP0} (auto, skipped when the
     * session is already on it), then ISO 14230 fast init, ISO 14230 5-baud
     * init and ISO 9141-2.
     */
    public static final char[] offCanProtocols = {'0', '5', '4', '3'};

    public final DongleTransport transport;

    /** Set true once we've successfully init'd the adapter for a session. */
    public volatile boolean initialized;
    /** True when the adapter rejected the {@code ATTP A6} pin and the session
     *  fell back to {@code ATSP0}. */
    public volatile boolean useAutoProtocol;
    /** Non-zero while the session pins the off-CAN protocol the off-CAN
     *  rescue walk settled on. Cleared by {@link #reset}. Takes priority over
     *  {@link #useAutoProtocol}. */
    public volatile char walkedProtocol;
    /** Override with a fixed OBD-II protocol char (e.g. {@code '6'} for CAN
     *  11-bit 500 kbps), skipping the bus walks. */
    public volatile Character busOverride;
    /** Protocol label the negotiator reported ({@code ATDPN}). */
    public volatile String negotiatedProtocol;
    /** Whether an ECU answered the handshake {@code 0100}, directly or
     *  during a bus walk. */
    public volatile boolean vehicleAnswered;
    /** Last header we set via {@code ATSH}. {@code null} = the functional
     *  broadcast header. Only re-set ATSH on change. */
    public volatile String currentHeader;
    /** Cleared by {@link #reset}; set by {@link #readCanPid} when
     *  {@code ATCRA} comes back {@code ?} so we skip further CAN PIDs without
     *  paying the dongle round-trip again. */
    public volatile boolean craUnsupported;

    /** True once the voltage PID (mode 01) gave up: UNSUPPORTED once or a
     *  failed read three times in a row; the cascade falls through to the DID
     *  path or {@code AT RV}. Reset on init and {@link #reset}. */
    public volatile boolean voltagePidUnavailable = false;
    /**
     * Consecutive failed mode 01 voltage reads; back to 0 after any accepted value.
     */
    public int pidRetries = 0;
    /** Mode 22 voltage request (or {@code null}), set by
     *  {@link #setBatteryRequest}. */
    public volatile PidDefinition batteryRequest;
    public volatile boolean didUnavailable = false;
    /**
     * Consecutive failed mode 22 voltage reads; also cleared by setBatteryRequest.
     */
    public int didRetries = 0;

    public Elm327Session(DongleTransport transport) {
        this.transport = transport;
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    /** Full initialization, starting with {@code ATZ}. */
    public void initialize(InitListener listener) {
        initialize(false, listener);
    }

    /** Initialize the adapter for an OBD-II session. Enqueues onto the
     *  transport executor and returns immediately.
     *
     * <p>Sequence: {@code ATZ} (skipped when {@code quick}), {@code ATE0 / ATL0 /
     * ATH0 / ATS0}, {@code ATST FA}, the protocol pin (falling back to
     * {@code ATSP0} when rejected), a functional {@code 0100} probe followed by
     * the bus walk its answer calls for, and {@code ATDPN} for the protocol
     * label. A failed probe is not fatal; a failed init step reports the stage
     * through {@code onError}. */
    public void initialize(boolean quick, InitListener listener) {
        // Init runs serialized with every other request on the transport executor, so no read
        // interleaves with the handshake.
        transport.execute(() -> {
            if (!transport.isConnected()) {
                Log.w(TAG, "runInit skipped — transport not connected");
                if (listener != null) listener.onError("Transport not connected");
                return;
            }
            String step = "ATZ";
            try {
                if (!quick) {
                    // Full reset.
                    exchange("ATZ", 12000);
                    // The interrupt status is restored rather than swallowed; init still continues
                    // with ATE0.
                    try { Thread.sleep(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                } else {
                    // Resume: skip the ATZ reset.
                    step = "?";
                }
                // Runs on quick and full init alike. The header cache and voltage cascade start
                // fresh, but useAutoProtocol, walkedProtocol, craUnsupported, batteryRequest and
                // negotiatedProtocol survive until reset().
                currentHeader = null;
                voltagePidUnavailable = false;
                pidRetries = 0;
                didUnavailable = false;
                didRetries = 0;

                step = "ATE0"; exchange("ATE0",        4000); // no command echo
                step = "ATL0"; exchange("ATL0",        4000); // no linefeeds
                step = "ATH0"; exchange("ATH0",        4000); // no headers
                step = "ATS0"; exchange("ATS0",        4000); // no spaces
                step = "ATST"; exchange("ATST FA",     4000); // response timeout
                String pinCommand = protocolCommand();
                step = pinCommand; String pinReply = exchange(pinCommand, 4000);
                // Some adapters answer "?" to the pin. Fall back to ATSP0
                // (auto-detect) so init can still finish.
                if (pinReply != null && pinReply.contains("?")) {
                    Log.w(TAG, pinCommand + " rejected — falling back to ATSP0");
                    // Sticky until reset(): every later protocolCommand() returns ATSP0 unless
                    // busOverride or walkedProtocol is set.
                    useAutoProtocol = true;
                    step = "ATSP0"; exchange("ATSP0", 4000);
                }

                // Implicit probe: a functional 0100. A failure is not fatal — log it,
                // warm-start the adapter, re-apply the settings above and carry on
                // without a vehicle answer.
                String probeReply = null;
                boolean probeReceived = false;
                char walkedTo = 0;
                try {
                    // A timeout here is caught as not fatal. The adapter is warm-started with ATWS
                    // and the same settings re-applied in order, with the pin re-read through
                    // protocolCommand(), which may now be ATSP0.
                    probeReply = exchange("0100", 12000);
                    probeReceived = true;
                } catch (IOException probeTimeout) {
                    Log.w(TAG, "Probe 0100 failed (vehicle probably asleep): "
                            + probeTimeout.getMessage() + " — resetting adapter");
                    try {
                        Thread.sleep(100);
                        exchange("ATWS",            12000);
                        Thread.sleep(200);
                        // Re-apply the init settings in the same order.
                        exchange("ATE0",            4000);
                        exchange("ATL0",            4000);
                        exchange("ATH0",            4000);
                        exchange("ATS0",            4000);
                        exchange("ATST FA",         4000);
                        exchange(protocolCommand(), 4000);
                    } catch (Exception resetFailed) {
                        Log.w(TAG, "Post-probe reset failed: " + resetFailed.getMessage());
                    }
                    // With probeReceived false, all three walks and ATDPN are skipped, so
                    // negotiatedProtocol keeps whatever an earlier init set (or null).
                    probeReply = null;
                    probeReceived = false;
                }

                // Wrong-bus rescue. A 0100 with a negative answer but no PID bytes:
                // walk the CAN protocols and keep the first that answers. Skipped
                // when the user pinned a bus.
                if (probeReceived && busOverride == null
                        && ObdResponseParser.hasNegativeResponse(probeReply)
                        && !ObdResponseParser.hasPidReply(probeReply)) {
                    step = "wrong-bus rescue";
                    try {
                        // The CAN walks return the protocol but never store it in walkedProtocol.
                        // A later protocolCommand() (warm re-init, restoreProbeDefaults) sends the
                        // original pin again rather than the walked CAN protocol.
                        walkedTo = walkCanProtocol(/*silentBus=*/false);
                    } catch (IOException e) {
                        Log.w(TAG, "Wrong-bus rescue failed: " + e.getMessage());
                    }
                }

                // Silent-bus walk. Nothing answered 0100: walk the CAN protocols
                // with ATSP and keep the first that answers.
                if (probeReceived && busOverride == null && walkedTo == 0
                        && !ObdResponseParser.hasPidReply(probeReply)
                        && ObdResponseParser.isEmptyResponse(probeReply)) {
                    step = "silent-bus walk";
                    try {
                        walkedTo = walkCanProtocol(/*silentBus=*/true);
                    } catch (IOException e) {
                        Log.w(TAG, "Silent-bus walk failed: " + e.getMessage());
                    }
                }

                // Off-CAN rescue walk. The probe came back with a bus error, so walk
                // the off-CAN protocols and keep the first that answers 0100.
                if (probeReceived && busOverride == null && walkedTo == 0
                        && ObdResponseParser.isErrorResponse(probeReply)) {
                    step = "off-CAN walk";
                    try {
                        walkedTo = walkOffCanProtocol();
                    } catch (IOException e) {
                        Log.w(TAG, "Off-CAN walk failed: " + e.getMessage());
                        // A failed off-CAN probe also skips ATDPN below. The adapter is left on
                        // whichever ATSP the walk had reached, because the walk rethrows before
                        // restoring.
                        probeReceived = false;
                    }
                }

                vehicleAnswered = (walkedTo != 0) || ObdResponseParser.hasPidReply(probeReply);

                // Read the protocol label. When the walk pinned a protocol and ATDPN
                // reports an unknown one, use the walked protocol's label instead.
                if (probeReceived) {
                    try {
                        String label = describeProtocol(exchange("ATDPN", 4000));
                        // A walk that pinned a protocol wins over an unhelpful ATDPN, e.g.
                        // walkedTo '6' → "ISO 15765 CAN 11-bit 500 kbps".
                        if (walkedTo != 0 && (label == null || label.startsWith("Unknown"))) {
                            label = describeProtocol(String.valueOf(walkedTo));
                        }
                        if (label != null) {
                            // The label still contains the protocol name, so the "CAN" and
                            // "29-bit" checks in isHeaderCompatible and functionalHeader keep
                            // working on it.
                            if (!vehicleAnswered) label = label + " (adapter setting, no vehicle answer)";
                            negotiatedProtocol = label;
                            Log.i(TAG, "Negotiated protocol: " + label);
                        }
                    } catch (IOException ignored) {}
                    step = "ATDPN";
                }

                // Set even when no ECU answered; vehicleAnswered carries that distinction.
                initialized = true;
                Log.d(TAG, "Init complete");
                transport.markReady();
                if (listener != null) listener.onInitialized();
            } catch (IOException e) {
                // step names the last stage started, so the message points at the command whose
                // exchange threw.
                Log.w(TAG, "Init failed at stage " + step + ": " + e.getMessage());
                initialized = false;
                if (listener != null) listener.onError("Init failed at " + step + ": " + e.getMessage());
            }
        });
    }

    /** Was the last init's handshake {@code 0100} answered by at least one
     *  ECU? {@code false} means the ignition is off or the vehicle is asleep. */
    public boolean isVehicleAnswered() { return vehicleAnswered; }

    public boolean isInitialized() { return initialized; }

    /** Human-readable OBD protocol the negotiator locked in (e.g.
     *  "ISO 15765 CAN 11-bit 500 kbps") or {@code null} if not yet known. */
    public String getNegotiatedProtocol() { return negotiatedProtocol; }

    /** Manual protocol override char (e.g. {@code '6'}), or {@code null}
     *  for the default pin and bus walks. */
    public Character getBusOverride() { return busOverride; }

    /**
     * Build the {@code ATSP/ATTP} command for the current protocol state:
     * {@code busOverride} first, then a protocol the off-CAN walk pinned,
     * then {@code ATSP0} after a rejected pin, else {@code ATTP A6}.
     */
    public final String protocolCommand() {
        // Upper-cased so an override of 'a' sends "ATSPA".
        if (busOverride != null) return "ATSP" + Character.toUpperCase(busOverride);
        // Char 0 means no off-CAN protocol is pinned.
        if (walkedProtocol != 0) return "ATSP" + walkedProtocol;
        if (useAutoProtocol) return "ATSP0";
        return "ATTP A6";
    }

    /**
     * Walk {@link #canProtocols} and keep the first protocol whose {@code 0100}
     * carries a PID reply. The silent-bus walk pins with {@code ATSP}, the
     * wrong-bus rescue tries with {@code ATTP}. When none answers, the
     * session's protocol command is restored and {@code '\0'} returned.
     */
    public final char walkCanProtocol(boolean silentBus) throws IOException {
        String walkName = silentBus ? "Silent-bus walk" : "Wrong-bus rescue";
        for (char protocol : canProtocols) {
            // The rescue tries each protocol with ATTP, while the silent-bus walk sets it with
            // ATSP.
            exchange((silentBus ? "ATSP" : "ATTP") + protocol, 4000);
            if (ObdResponseParser.hasPidReply(exchange("0100", 4000))) {
                Log.i(TAG, walkName + ": protocol " + protocol + " answers OBD-II — keeping it");
                return protocol;
            }
        }
        Log.w(TAG, walkName + " found no CAN bus — restoring " + protocolCommand());
        // The adapter is still on the last protocol tried ('9'), so the session's own command is
        // re-sent. Worst case is 4 protocols × 2 exchanges at 4 s each.
        exchange(protocolCommand(), 4000);
        return '\0';
    }

    /**
     * Walk {@link #offCanProtocols} and pin the first protocol whose
     * {@code 0100} carries a PID reply into {@link #walkedProtocol}. A probe
     * that fails ends the walk by rethrowing. When none answers, the session's
     * protocol command is restored and {@code '\0'} returned.
     */
    public final char walkOffCanProtocol() throws IOException {
        // Evaluated once before the loop. When the session already runs ATSP0, the probe above
        // already tried auto-detect, so '0' is skipped instead of probed twice.
        boolean alreadyAuto = "ATSP0".equals(protocolCommand());
        for (char protocol : offCanProtocols) {
            // Only '0' is ever skipped; the ISO 14230 and 9141 entries are always probed with a 12
            // s timeout.
            if (protocol == '0' && alreadyAuto) continue;
            exchange("ATSP" + protocol, 4000);
            String reply;
            try {
                reply = exchange("0100", 12000);
            } catch (IOException e) {
                Log.w(TAG, "Off-CAN walk: ATSP" + protocol + " probe timed out — stopping there");
                // Rethrown without restoring the protocol command; the caller's catch decides what
                // follows.
                throw e;
            }
            if (ObdResponseParser.hasPidReply(reply)) {
                Log.i(TAG, "Off-CAN walk: ATSP" + protocol + " answers OBD-II — keeping it");
                walkedProtocol = protocol;
                return protocol;
            }
            Log.i(TAG, "Off-CAN walk: ATSP" + protocol + " → " + ObdResponseParser.cleanResponse(reply));
        }
        Log.w(TAG, "Off-CAN walk found no protocol — restoring " + protocolCommand());
        exchange(protocolCommand(), 4000);
        return '\0';
    }

    /**
     * Map an {@code ATDPN} reply to a protocol label. A leading {@code A}
     * means the adapter picked the protocol automatically.
     */
    public static String describeProtocol(String reply) {
        if (reply == null) return null;
        // Prompt, CR/LF and spaces are stripped and the rest upper-cased, so "a6\r\r>" maps like
        // "A6".
        String cleaned = reply.replace(">", "").replace("\r", "").replace("\n", "").replace(" ", "").toUpperCase();
        if (cleaned.isEmpty()) return null;
        // A leading 'A' marks auto-detect: "A6" → "Auto: ISO 15765 CAN 11-bit 500 kbps", "AA" →
        // "Auto: SAE J1939 CAN". A bare "A" is read as that marker and yields "Auto", not the
        // J1939 label.
        int offset = cleaned.startsWith("A") ? 1 : 0;
        if (offset != 0 && cleaned.length() < 2) return "Auto";
        char code = cleaned.charAt(offset);
        String label;
        switch (code) {
            case '0': label = "Auto"; break;
            case '1': label = "SAE J1850 PWM (Ford)"; break;
            case '2': label = "SAE J1850 VPW (GM)"; break;
            case '3': label = "ISO 9141-2 (K-line, 10.4 kbps)"; break;
            case '4': label = "ISO 14230 KWP2000 (5-baud init)"; break;
            case '5': label = "ISO 14230 KWP2000 (fast init)"; break;
            case '6': label = "ISO 15765 CAN 11-bit 500 kbps"; break;
            case '7': label = "ISO 15765 CAN 29-bit 500 kbps"; break;
            case '8': label = "ISO 15765 CAN 11-bit 250 kbps"; break;
            case '9': label = "ISO 15765 CAN 29-bit 250 kbps"; break;
            case 'A': label = "SAE J1939 CAN"; break;
            case 'B': label = "User CAN 1"; break;
            case 'C': label = "User CAN 2"; break;
            default:  label = "Unknown (" + code + ")"; break;
        }
        return offset != 0 ? "Auto: " + label : label;
    }

    /** Functional broadcast header for the protocol: {@code 18DB33F1} on
     *  29-bit CAN, {@code 7DF} otherwise, {@code null} when a CAN header
     *  doesn't fit the protocol. */
    public static String functionalHeader(String protocol) {
        // Checked before compatibility so 29-bit CAN gets the extended header. A null protocol
        // yields "7DF" because isHeaderCompatible accepts it.
        if (protocol != null && protocol.contains("29-bit")) return "18DB33F1";
        if (!isHeaderCompatible("7DF", protocol)) return null;
        return "7DF";
    }

    /** Whether a header can be used on the negotiated protocol. On a known
     *  non-CAN protocol a CAN-style header (3 or 8 hex digits) is rejected. */
    public static boolean isHeaderCompatible(String header, String protocol) {
        if (header == null) return true;
        // Null, exactly "Auto", anything containing "CAN" (including J1939 and User CAN) and
        // "Unknown…" accept any header. "Auto: …" labels don't equal "Auto" and fall to the length
        // test.
        if (protocol == null || protocol.equals("Auto") || protocol.contains("CAN")) return true;
        if (protocol.startsWith("Unknown")) return true;
        String compact = header.replace(" ", "");
        // Spaces are removed first, so "18 DA 10 F1" counts as 8 digits. On "ISO 9141-2 (K-line,
        // 10.4 kbps)", "7E0" is rejected while a 6-digit header passes.
        return !(compact.length() == 3 || compact.length() == 8);
    }

    // ── PID dispatch ────────────────────────────────────────────────────────

    /**
     * Send a raw command and pass the dongle's reply to the callback.
     * Requires an initialized session.
     */
    public void sendCommand(String command, int timeoutMs, ResponseListener callback) {
        transport.execute(() -> {
            // Nothing is written to the dongle before a successful init; sendCommandTraced is the
            // variant without this check.
            if (!initialized) { if (callback != null) callback.onError("Session not initialized"); return; }
            try {
                Log.d(TAG, "→ " + command);
                transport.write(command);
                String response = transport.read(timeoutMs);
                Log.d(TAG, "← " + response.replace("\r", "\\r").replace("\n", "\\n"));
                if (callback != null) callback.onResponse(response);
            } catch (IOException e) {
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Same as {@link #sendCommand}, but without requiring an initialized
     * session.
     */
    public void sendCommandTraced(String command, int timeoutMs, ResponseListener callback) {
        transport.execute(() -> {
            try {
                Log.d(TAG, "→ " + command);
                transport.write(command);
                String response = transport.read(timeoutMs);
                Log.d(TAG, "← " + response.replace("\r", "\\r").replace("\n", "\\n"));
                if (callback != null) callback.onResponse(response);
            } catch (IOException e) {
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Send one command and return the raw reply. Blocks; runs on the
     * caller's thread. Throws {@link IOException} on transport failure.
     */
    public final String exchange(String command, int timeoutMs) throws IOException {
        Log.d(TAG, "→ " + command);
        transport.write(command);
        String response = transport.read(timeoutMs);
        // CR/LF are escaped so a multi-line reply logs on one line.
        Log.d(TAG, "← " + response.replace("\r", "\\r").replace("\n", "\\n"));
        return response;
    }

    /**
     * Read one PID and decode it. CAN PIDs go through {@link #readCanPid}.
     * Emits {@code onValue(value, rawData)} on an OK reply,
     * {@code onUnsupported(status)} otherwise, {@code onError} on transport
     * failure.
     */
    public void readPid(PidDefinition pid, VoltageListener callback) {
        transport.execute(() -> {
            if (!initialized) { if (callback != null) callback.onError("Session not initialized"); return; }
            try {
                if (pid.isCanPid()) {
                    readCanPid(pid, callback);
                    return;
                }

                // Skip the round-trip if the PID's header can't be used on the
                // negotiated protocol.
                if (pid.header != null && !isHeaderCompatible(pid.header, negotiatedProtocol)) {
                    if (callback != null) callback.onUnsupported(ObdResponseParser.ResponseStatus.UNSUPPORTED);
                    return;
                }

                // ATSH only fires when the target header differs from the cached one:
                //   pid.header != null && currentHeader != pid.header → ATSH <pid.header>, cache it
                //   pid.header == null && currentHeader != null       → ATSH <functional broadcast>, clear cache
                //   pid.header == null && currentHeader == null       → nothing; dongle is already broadcast.
                if (pid.header != null && !pid.header.equalsIgnoreCase(currentHeader)) {
                    exchange("ATSH " + pid.header, 4000);
                    currentHeader = pid.header;
                } else if (pid.header == null && currentHeader != null) {
                    String functional = functionalHeader(negotiatedProtocol);
                    if (functional != null) {
                        exchange("ATSH " + functional, 4000);
                    }
                    // The cache is cleared whether or not ATSH was sent, e.g. on a non-CAN
                    // protocol where functionalHeader returns null.
                    currentHeader = null;
                }

                transport.write(pid.getCommandHex());
                ObdResponseParser.ParseResult pr = ObdResponseParser.decodeResponse(transport.read(4000), pid);
                if (callback == null) return;
                if (pr.status == ObdResponseParser.ResponseStatus.OK) {
                    float value = pid.decoder.decode(pr.data);
                    callback.onValue(value, pr.data);
                } else {
                    callback.onUnsupported(pr.status);
                }
            } catch (IOException e) {
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Read a mode 01 bitmask PID (e.g. the supported-PIDs ranges) and return
     * its data bytes.
     */
    public void readBitmask(int pid, BitmaskListener callback) {
        transport.execute(() -> {
            if (!initialized) { if (callback != null) callback.onError("Session not initialized"); return; }
            try {
                // Two upper-case hex digits, e.g. 0x20 → "0120". Values above 0xFF produce longer
                // commands.
                String command = String.format("01%02X", pid);
                transport.write(command);
                int[] data = ObdResponseParser.findPidBytes(transport.read(4000), pid);
                if (callback == null) return;
                if (data != null) {
                    callback.onBitmask(data);
                } else {
                    callback.onError("No bitmask returned");
                }
            } catch (IOException e) {
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    // ── CAN monitor read (ATMA / ATCRA) ─────────────────────────────────────

    /**
     * Read a CAN PID via {@code ATMA} (monitor all) + {@code ATCRA}
     * (receive-address filter), used when the negotiated protocol is CAN.
     *
     * <p>Flow: {@code ATCRA <id>} → {@code ATMA} → read stream → flush →
     * decode the matching frame. {@code ATAR} runs in a {@code finally} so a
     * transport drop can't leave the receive filter set.
     *
     * <p>{@code ATCRA} returning {@code ?} (non-supporting dongle) flips
     * {@link #craUnsupported} so later CAN PIDs are answered UNSUPPORTED
     * without asking the dongle again.
     */
    public final void readCanPid(PidDefinition pid, VoltageListener callback) throws IOException {
        String protocol = negotiatedProtocol;
        // Non-CAN or not-yet-known protocols are answered without a dongle round-trip, as is any
        // read after one ATCRA came back "?".
        if (craUnsupported || protocol == null || !protocol.contains("CAN")) {
            if (callback != null) callback.onUnsupported(ObdResponseParser.ResponseStatus.UNSUPPORTED);
            return;
        }

        // Masks the PID number to an 11-bit receive ID and zero-pads it to three hex digits, e.g.
        // 0x7E8 → "ATCRA 7E8" and 0x1234 → "ATCRA 234". Locale.US keeps the hex digits ASCII.
        String craCmd = String.format(Locale.US, "ATCRA %03X", pid.pid & 0x7FF);
        String craResp = exchange(craCmd, 4000);
        if (craResp.contains("?")) {
            craUnsupported = true;
            if (callback != null) callback.onUnsupported(ObdResponseParser.ResponseStatus.UNSUPPORTED);
            return;
        }

        String raw;
        try {
            transport.write("ATMA");
            raw = transport.readRaw(120, 2048, false);
            transport.flush();
        } finally {
            // Runs even when the write, readRaw or flush throws, so the ATCRA filter is cleared
            // before anything else reaches the dongle. If ATAR itself throws, its exception
            // replaces the one from the try block.
            exchange("ATAR", 4000);
        }

        // No matching frame in the monitored stream, or a NaN decode, is reported as NO_DATA
        // rather than UNSUPPORTED.
        int[] data = CanFrameDecoder.decode(raw, pid.pid, pid.length);
        if (callback == null) return;
        if (data == null) {
            callback.onUnsupported(ObdResponseParser.ResponseStatus.NO_DATA);
            return;
        }
        float value = pid.decoder.decode(data);
        if (Float.isNaN(value)) {
            callback.onUnsupported(ObdResponseParser.ResponseStatus.NO_DATA);
        } else {
            callback.onValue(value, data);
        }
    }

    /** Pick the per-tick read, in priority order:
     *  PID → DID → AT RV (dongle). */
    public VoltageSource voltageSource() {
        if (!voltagePidUnavailable) return VoltageSource.PID;
        if (batteryRequest != null && !didUnavailable) return VoltageSource.DID;
        return VoltageSource.DONGLE;
    }

    /** Whether the cascade has fallen through to the dongle's {@code AT RV}. */
    public boolean isDongleVoltage() {
        // Same condition as voltageSource() returning DONGLE.
        return voltagePidUnavailable && (batteryRequest == null || didUnavailable);
    }

    /** Install or replace the mode 22 source. Passing {@code null} disables
     *  it — the cascade drops to {@code AT RV}. Resets the unavailable flag
     *  and retry counter so a newly set DID gets a fresh shot. */
    public void setBatteryRequest(PidDefinition request) {
        // A replacement DID gets all three tries again, even if the previous one had given up.
        batteryRequest = request;
        didUnavailable = false;
        didRetries = 0;
    }

    // ── Battery voltage ─────────────────────────────────────────────────────

    /**
     * Run the battery-voltage cascade — the given PID (up to 3 tries) →
     * mode 22 DID (up to 3 tries) → AT RV. Emits the chosen source's
     * outcome via {@link VoltageListener}: a valid value, an
     * {@code onUnsupported} status for a failed try, or {@code onError} on a
     * transport exception.
     */
    public void readBatteryVoltage(PidDefinition pid, VoltageListener callback) {
        transport.execute(() -> {
            if (!initialized) { if (callback != null) callback.onError("Session not initialized"); return; }
            // Single-element out-parameter that evaluateVoltage fills on VALUE.
            float[] volts = new float[1];

            // ── Step 1: PID 0142 — skip if we've already burned retries ──
            if (!voltagePidUnavailable) {
                try {
                    // The mode 01 voltage read goes out on the functional header.
                    if (currentHeader != null) {
                        String functional = functionalHeader(negotiatedProtocol);
                        if (functional != null) {
                            exchange("ATSH " + functional, 4000);
                        }
                        currentHeader = null;
                    }
                    transport.write(pid.getCommandHex());
                    ObdResponseParser.ParseResult pr = ObdResponseParser.decodeResponse(transport.read(4000), pid);
                    ReadOutcome outcome = evaluateVoltage(pr, pid, pidRetries, volts);
                    if (outcome == ReadOutcome.VALUE) {
                        pidRetries = 0;
                        if (callback != null) callback.onValue(volts[0], pr.data);
                        return;
                    }
                    if (outcome == ReadOutcome.RETRY) {
                        // RETRY costs this tick: the caller gets onUnsupported and the DID and AT
                        // RV steps are not tried. Only on GIVE_UP does the same call fall through
                        // to the next source and report that source's result instead.
                        pidRetries++;
                        // An OK status with an out-of-range value is reported as NO_DATA, so
                        // listeners never see OK through onUnsupported.
                        if (callback != null) callback.onUnsupported(
                                pr.status == ObdResponseParser.ResponseStatus.OK
                                        ? ObdResponseParser.ResponseStatus.NO_DATA
                                        : pr.status);
                        return;
                    }
                    // Set before the log call so voltageSource() reports the source this tick
                    // falls through to.
                    voltagePidUnavailable = true;
                    Log.i(TAG, "Battery-voltage PID 0142 unavailable (" + pr.status
                            + ") — next: " + voltageSource());
                } catch (IOException e) {
                    if (callback != null) callback.onError(e.getMessage());
                    return;
                }
            }

            // ── Step 2: mode 22 DID ─────────────────────────────────────
            PidDefinition request = batteryRequest;
            if (request != null && !didUnavailable) {
                try {
                    // The DID read always goes out on the functional header. request.header is not
                    // applied on this path, and clearing the cache makes the next readPid with a
                    // header re-send ATSH.
                    if (currentHeader != null) {
                        String functional = functionalHeader(negotiatedProtocol);
                        if (functional != null) {
                            exchange("ATSH " + functional, 4000);
                        }
                        currentHeader = null;
                    }
                    transport.write(request.getCommandHex());
                    ObdResponseParser.ParseResult pr = ObdResponseParser.decodeResponse(transport.read(4000), request);
                    ReadOutcome outcome = evaluateVoltage(pr, request, didRetries, volts);
                    if (outcome == ReadOutcome.VALUE) {
                        didRetries = 0;
                        if (callback != null) callback.onValue(volts[0], pr.data);
                        return;
                    }
                    if (outcome == ReadOutcome.RETRY) {
                        didRetries++;
                        if (callback != null) callback.onUnsupported(
                                pr.status == ObdResponseParser.ResponseStatus.OK
                                        ? ObdResponseParser.ResponseStatus.NO_DATA
                                        : pr.status);
                        return;
                    }
                    didUnavailable = true;
                    Log.i(TAG, "Battery-voltage DID " + request.key + " unavailable ("
                            + pr.status + ") — using dongle AT RV");
                } catch (IOException e) {
                    if (callback != null) callback.onError(e.getMessage());
                    return;
                }
            }

            // ── Step 3: AT RV — dongle-native fallback ──────────────────
            try {
                transport.write("ATRV");
                float v = parseVoltage(transport.read(4000));
                if (callback == null) return;
                if (Float.isNaN(v) || v <= 0f) {
                    callback.onUnsupported(ObdResponseParser.ResponseStatus.NO_DATA);
                } else {
                    // rawData is null for AT RV, as VoltageListener documents.
                    callback.onValue(v, null);
                }
            } catch (IOException e) {
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /** One step of the voltage cascade — what the last read meant,
     *  which decides retry vs fall-through vs value-accept. */
    public enum ReadOutcome { VALUE, RETRY, GIVE_UP }

    /**
     * Decide what one read of a voltage source meant. A readable, in-range
     * value short-circuits to {@link ReadOutcome#VALUE} with the decoded
     * volts written to {@code outVolts}. UNSUPPORTED gives up at once.
     * Anything else asks {@link #voltageShouldRetry} to decide between
     * {@link ReadOutcome#RETRY} and {@link ReadOutcome#GIVE_UP}.
     * Pure — caller owns the retry counter and the flip to "unavailable".
     */
    public static ReadOutcome evaluateVoltage(ObdResponseParser.ParseResult pr,
                                               PidDefinition pid,
                                               int priorRetries,
                                               float[] outVolts) {
        if (pr.status == ObdResponseParser.ResponseStatus.OK) {
            float v = pid.decoder.decode(pr.data);
            if (isVoltageInRange(v)) {
                outVolts[0] = v;
                return ReadOutcome.VALUE;
            }
        } else if (pr.status == ObdResponseParser.ResponseStatus.UNSUPPORTED) {
            // A NACKed PID won't start answering on retry.
            return ReadOutcome.GIVE_UP;
        }
        // An OK reply whose decoded value falls outside 3–36 V lands here too, so a misparse
        // counts against the retry budget just like NO_DATA or an error status.
        return voltageShouldRetry(priorRetries) ? ReadOutcome.RETRY : ReadOutcome.GIVE_UP;
    }

    private static boolean voltageShouldRetry(int attempted) {
        // Allows a retry only while fewer than three reads have failed. priorRetries 0 and 1 give
        // RETRY (1 + 1 < 3), while 2 gives GIVE_UP (3 < 3 is false). The third failed read in a
        // row therefore ends the source.
        return attempted + 1 < VOLTAGE_RETRY_LIMIT;
    }

    public static boolean isVoltageInRange(float v) {
        return v >= VOLTAGE_MIN && v <= VOLTAGE_MAX;
    }

    /**
     * Parse an {@code AT RV} reply into volts. Strips {@code >}, CR/LF, and an
     * echoed {@code AT RV}, then matches {@link #voltagePattern}. Returns
     * {@link Float#NaN} on unparseable input or out-of-range values.
     */
    public static float parseVoltage(String raw) {
        if (raw == null) return Float.NaN;
        // CR/LF become spaces before trimming, e.g. "ATRV\r12.4V\r\r>" → "ATRV 12.4V" → "12.4V" →
        // 12.4f.
        String cleaned = raw.replace(">", "").replace("\r", " ").replace("\n", " ").trim();
        // Strip an echoed "AT RV" before matching.
        cleaned = cleaned.replaceFirst("(?i)^AT\\s*RV\\s*", "").trim();
        // Accepts one or two integer digits and up to two decimals, so "12.456V" gives NaN. Values
        // outside 3–36 V also give NaN, e.g. "2.9V".
        Matcher m = voltagePattern.matcher(cleaned);
        if (!m.matches()) return Float.NaN;
        try {
            float v = Float.parseFloat(m.group(1));
            return isVoltageInRange(v) ? v : Float.NaN;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Wipe per-session bookkeeping (cascade flags, retry counters, header
     * cache, protocol state, init flag). Next {@link #initialize} runs
     * from scratch. Does NOT close the transport.
     */
    public void reset() {
        initialized = false;
        currentHeader = null;
        negotiatedProtocol = null;
        useAutoProtocol = false;
        walkedProtocol = 0;
        vehicleAnswered = false;
        voltagePidUnavailable = false;
        pidRetries = 0;
        // The DID is dropped too, so a caller must call setBatteryRequest again after a reset.
        // busOverride is kept.
        batteryRequest = null;
        didUnavailable = false;
        didRetries = 0;
        craUnsupported = false;
    }

    /**
     * Restore the adapter after a probe: {@code ATPC}, {@code ATD}, then the
     * init settings and the session's protocol pin. Best effort — a failure
     * is only logged. Runs {@code onDone} afterwards.
     */
    public void restoreProbeDefaults(Runnable onDone) {
        transport.execute(() -> {
            try {
                exchange("ATPC", 4000);                 // close the current protocol
                // ATD brings back the adapter's defaults, so echo, linefeeds, headers, spaces and
                // the timeout are set again below, and the header cache is reset to match.
                exchange("ATD", 4000);                  // adapter defaults
                currentHeader = null;                   // back on the functional broadcast header
                exchange("ATE0", 4000);
                exchange("ATL0", 4000);
                exchange("ATH0", 4000);
                exchange("ATS0", 4000);
                exchange("ATST FA", 4000);
                // Re-pin the session's protocol.
                exchange(protocolCommand(), 4000);
            } catch (IOException e) {
                Log.w(TAG, "Restore after probe failed: " + e.getMessage());
            }
            // Runs on the executor thread, whether or not the restore succeeded.
            if (onDone != null) onDone.run();
        });
    }
}
