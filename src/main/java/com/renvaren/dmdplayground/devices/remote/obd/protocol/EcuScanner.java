package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Scans for responding ECUs with a fixed, self-limiting plan:
//
//   1. INIT    — try each probe (protocol, init address, header) and send
//                TesterPresent (3E 01) until an ECU answers.
//   2. READS   — service 1A identifiers, Mode 01 00/0C/11 and Mode 21 local IDs.
//   3. SAMPLES — up to five rounds over the live PIDs that answered.
//   4. Back to INIT for the next address; DONE when no probe remains.
//
// This class only builds and classifies commands and folds replies into
// state. The caller waits Command.delayMs, sends Command.text with
// Command.timeoutMs and hands the reply back to nextCommand().

public final class EcuScanner {

    /** Reply classes, kept separate so the report reads honestly. */
    public enum Result {
        /** Positive reply (SID + 0x40, followed by the PID when one was sent). */
        POSITIVE,
        /** Negative response (7F <sid> ...) — addressed, but refused. */
        NEGATIVE,
        /** Hex traffic or a successful bus init, but no matching answer. */
        ALIVE,
        /** "NO DATA" without a successful bus init. */
        NO_DATA,
        /** Bus init / link errors ("ERROR BUS INIT", "UNABLE TO CONNECT", …). */
        INIT_ERROR,
        /** "?" — the adapter rejected the command. */
        REJECTED,
        /** Anything else. */
        OTHER
    }

    /** One ECU discovery probe: protocol, header and init options. */
    public static final class Probe {
        public final char protocolId;      // ATSP protocol number
        public final String address;       // ATSH value, e.g. "C1 33 F1"
        public final String iiaHeader;     // ATIIA init address (null = not set)
        public final boolean keywordWakeup; // needs the relaxed adapter settings (ATKW0, ATAT0, ATST FF)

        public Probe(char protocolId, String address, String iiaHeader) {
            this(protocolId, address, iiaHeader, false);
        }

        public Probe(char protocolId, String address, String iiaHeader, boolean keywordWakeup) {
            this.protocolId = protocolId;
            this.address = address;
            this.iiaHeader = iiaHeader;
            this.keywordWakeup = keywordWakeup;
        }

        /** Short label for this probe, e.g. "ATSP4 C1 33 F1 IIA 33". */
        public String protocolCommand() {
            // Report label only. The adapter commands are built separately in queueInitCommands. "
            // KW0" marks a keyword-wakeup probe and is never sent.
            return "ATSP" + protocolId + " " + address
                    + (iiaHeader != null ? " IIA " + iiaHeader : "")
                    + (keywordWakeup ? " KW0" : "");
        }

        /** The target byte of the header (second byte), e.g. "33". */
        public String targetAddress() {
            String[] parts = address.split(" ");
            // A header with no spaces is returned whole as its own target.
            return parts.length > 1 ? parts[1] : address;
        }
    }

    /**
     * Built once. The array order is the scan order, and probeIndex points into it. It holds 47
     * probes: 4 + 3 + 5 + 4 + 3 + 28. Several probes share a target byte; once one of them
     * answers, queueInitCommands skips the rest.
     */
    public static final Probe[] PROBES = buildProbes();

    public static Probe[] buildProbes() {
        List list = new ArrayList();
        list.add(new Probe('5', "C1 33 F1", null));
        list.add(new Probe('5', "81 10 F1", null));
        list.add(new Probe('5', "81 11 F1", null));
        list.add(new Probe('5', "81 12 F1", null));
        // Protocol 4 with the init address set.
        list.add(new Probe('4', "C1 33 F1", "33"));
        list.add(new Probe('4', "81 11 F1", "11"));
        list.add(new Probe('4', "81 12 F1", "12"));
        String[] vpwModes = {"33", "11", "12", "10", "01"};
        for (int i = 0; i < vpwModes.length; i++) {
            String mode = vpwModes[i];
            // Target 33 uses the C1 format byte, and every other target uses 81. For example, "11"
            // gives "81 11 F1".
            String address = mode.equals("33") ? "C1 33 F1" : "81 " + mode + " F1";
            list.add(new Probe('4', address, mode, true));
        }
        String[] fastInit = {"C1 33 F1", "81 10 F1", "81 11 F1", "81 12 F1"};
        for (int i = 0; i < fastInit.length; i++) {
            String address = fastInit[i];
            list.add(new Probe('5', address, null, true));
        }
        String[] canIds = {"10", "11", "12"};
        for (int i = 0; i < canIds.length; i++) {
            String id = canIds[i];
            list.add(new Probe('5', "81 " + id + " F0", null, true));
        }
        for (int i = 1; i <= 31; i++) {
            // Skips i = 16..18, which are targets 10, 11 and 12. The address "81 10 F1" and the
            // others like it are already queued with keyword wakeup by the fast-init loop above.
            if (i < 16 || i > 18) {
                // %02X pads the target to two hex digits, so i = 1 gives "81 01 F1" and i = 31
                // gives "81 1F F1".
                list.add(new Probe('5', String.format(Locale.US, "81 %02X F1", i), null, true));
            }
        }
        return (Probe[]) list.toArray(new Probe[0]);
    }

    /**
     * Sent at most once per scan, before the first keyword-wakeup probe. Nothing resets
     * keywordSent or these settings, so every later probe, keyword or not, runs with them.
     */
    public static final String[] KEYWORD_COMMANDS = {"ATKW0", "ATAT0", "ATST FF"};

    /** One command handed to the transport: text, its read timeout, and how
     *  long to wait after the previous reply before sending it. */
    public static final class Command {
        public final String text;
        public final int timeoutMs;
        public final int delayMs;
        public final String phase; // "setup" | "init" | "read" | "sample"

        public Command(String text, int timeoutMs, int delayMs, String phase) {
            this.text = text;
            this.timeoutMs = timeoutMs;
            this.delayMs = delayMs;
            this.phase = phase;
        }
    }

    /** What the exploration found on one responding ECU. */
    public static final class EcuState {
        public final Probe probe;
        public final List positives = new ArrayList();   // successful read commands
        public final Map samples = new LinkedHashMap();  // "cmd" -> JSONArray of reply lines
        public int sampleRounds;
        public EcuState(Probe probe) { this.probe = probe; }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("at", probe.protocolCommand());
            o.put("address", probe.targetAddress());
            JSONArray pos = new JSONArray();
            for (int i = 0; i < positives.size(); i++) {
                pos.put((String) positives.get(i));
            }
            o.put("positive", pos);
            JSONObject s = new JSONObject();
            for (Iterator it = samples.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                s.put((String) entry.getKey(), entry.getValue());
            }
            o.put("samples", s);
            return o;
        }
    }

    public enum State { SETUP, INIT, READS, SAMPLES, DONE }

    // --- state the transport drives ---------------------------------------
    public State state = State.SETUP;
    /**
     * FIFO. nextCommand removes from index 0.
     */
    public final List queue = new ArrayList();
    public Command currentCommand;

    /**
     * Starts at -1 so the first queueInitCommands lands on PROBES[0]. Once it passes the end it
     * stays at or beyond PROBES.length, and every later call returns false.
     */
    public int probeIndex = -1;
    public final List ecus = new ArrayList();
    public EcuState activeEcu;
    public String stopReason;

    public final JSONArray steps = new JSONArray();
    public final JSONArray tried = new JSONArray();

    /** Create a scanner and queue the generic adapter setup commands. */
    public EcuScanner() {
        // Adapter setup shared by every probe: headers on, allow long
        // (>7-byte) frames.
        queue.add(new Command("ATH1", 2000, 0, "setup"));
        queue.add(new Command("ATAL", 2000, 0, "setup"));
    }

    /** Hand the scanner the previous command's raw reply (null = first call).
     *  The scanner records/classifies the reply, moves to the next state as
     *  needed, and answers with the next command to send — or null when the
     *  plan is complete. Before returning the command it never waits: the
     *  caller sleeps {@link Command#delayMs} first. */
    public Command nextCommand(String previousReply) {
        // The reply always belongs to currentCommand. On the first call it is null, so the null
        // reply is never folded in.
        if (currentCommand != null) {
            onReply(currentCommand, previousReply);
            currentCommand = null;
        }
        // Loops until advance queues something or reports that the plan is over. After DONE, every
        // further call returns null.
        while (queue.isEmpty()) {
            if (!advance()) {
                state = State.DONE;
                return null;
            }
        }
        currentCommand = (Command) queue.remove(0);
        return currentCommand;
    }

    /** Move to the next state and fill the queue. False when the plan is over. */
    public final boolean advance() {
        switch (state) {
            case SETUP:
                state = State.INIT;
                return queueInitCommands();
            case INIT:
                // The INIT queue has drained, so the 3E 01 reply has been folded. A non-null
                // activeEcu means that probe answered; otherwise move to the next probe.
                if (activeEcu != null) { state = State.READS; queueReads(); return true; }
                return queueInitCommands();
            case READS:
                state = State.SAMPLES;
                if (queueSamples()) return true;
                return restartInit(); // nothing to sample — try the next probe
            case SAMPLES:
                if (queueSamples()) return true;
                // After five rounds, or when nothing can be sampled, the ECU is dropped and the
                // scan moves to the next probe.
                return restartInit();
            case DONE:
            default:
                return false;
        }
    }

    /** Drop the current ECU and continue with the next probe. */
    public final boolean restartInit() {
        activeEcu = null;
        state = State.INIT;
        return queueInitCommands();
    }

    /** End the plan after an I/O failure: record the pending command with the
     *  error text and drop the rest of the queue. */
    public void fail(String reason) {
        // The pending command is recorded before the queue is cleared, so the report shows where
        // the run stopped.
        if (currentCommand != null) {
            onReply(currentCommand, "(error: " + reason + ")");
        }
        currentCommand = null;
        queue.clear();
        state = State.DONE;
        stopReason = reason;
    }

    // ---- exploration results ----

    public boolean hasEcus() {
        return !ecus.isEmpty();
    }

    public int ecuCount() {
        return ecus.size();
    }

    /** Total positive read replies across all responding ECUs. */
    public int countPositiveReplies() {
        int total = 0;
        for (int i = 0; i < ecus.size(); i++) {
            total += ((EcuState) ecus.get(i)).positives.size();
        }
        return total;
    }

    /** Joined protocol labels of all responding ECUs, e.g.
     *  "ATSP5 C1 33 F1 + ATSP4 81 11 F1 IIA 11", or null if none responded. */
    public String joinEcuProtocols() {
        if (ecus.isEmpty()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ecus.size(); i++) {
            if (out.length() > 0) out.append(" + ");
            out.append(((EcuState) ecus.get(i)).probe.protocolCommand());
        }
        return out.toString();
    }

    public final boolean hasEcuAddress(String address) {
        for (int i = 0; i < ecus.size(); i++) {
            if (((EcuState) ecus.get(i)).probe.targetAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /** Full structured report of the scan. */
    public JSONObject toJson() {
        JSONObject report = new JSONObject();
        try {
            report.put("tried", tried);
            JSONArray ecuArr = new JSONArray();
            for (int i = 0; i < ecus.size(); i++) {
                ecuArr.put(((EcuState) ecus.get(i)).toJson());
            }
            report.put("ecus", ecuArr);
            // Flat copies of the first responding ECU's fields.
            if (!ecus.isEmpty()) {
                JSONObject first = ecuArr.getJSONObject(0);
                report.put("ecu_at", first.getString("at"));
                report.put("positive", first.getJSONArray("positive"));
                report.put("samples", first.getJSONObject("samples"));
            } else {
                report.put("positive", new JSONArray());
                report.put("samples", new JSONObject());
            }
            report.put("steps", steps);
            if (stopReason != null) {
                report.put("stopped", stopReason);
            }
        } catch (Throwable t) { /* best effort */ }
        return report;
    }

    // ---- queue building / reply folding --------------------------------

    /** Move to the next probe whose address has not answered yet and queue its
     *  setup and TesterPresent init. False when no probe remains. */
    public final boolean queueInitCommands() {
        int next;
        do {
            next = probeIndex + 1;
            probeIndex = next;
            if (next >= PROBES.length) {
                return false;
            }
        } while (hasEcuAddress(PROBES[probeIndex].targetAddress()));
        Probe p = PROBES[probeIndex];
        queue.add(new Command("ATPC", 2000, 0, "setup")); // close any stale bus link
        if (p.keywordWakeup && !keywordSent) {
            for (String command : KEYWORD_COMMANDS) {
                queue.add(new Command(command, 2000, 0, "setup"));
            }
            keywordSent = true;
        }
        queue.add(new Command("ATSP" + p.protocolId, 2000, 0, "setup"));
        if (p.iiaHeader != null) {
            queue.add(new Command("ATIIA " + p.iiaHeader, 2000, 0, "setup"));
        }
        queue.add(new Command("ATSH " + p.address, 2000, 0, "setup"));
        // The longer 9 s timeout leaves room for the bus init, unlike the 2 s used for AT setup.
        // This must stay the last command queued for the probe, because onReply reads
        // PROBES[probeIndex] when its reply arrives.
        queue.add(new Command("3E 01", 9000, 0, "init")); // TesterPresent, also triggers the bus init
        return true;
    }

    /** Queue the read pass: service 1A identifiers, Mode 01 PIDs 00/0C/11 and
     *  Mode 21 local IDs. */
    public final void queueReads() {
        // Seven service 1A identifiers. With 3 Mode 01 reads and 45 Mode 21 IDs, one read pass is
        // 55 commands.
        int[] dids = {0x80, 0x86, 0x8A, 0x90, 0x91, 0x92, 0x9B};
        for (int i = 0; i < dids.length; i++) {
            queue.add(new Command("1A " + String.format(Locale.US, "%02X", dids[i]), 2500, 0, "read"));
        }
        String[] fixedModeReads = {"01 00", "01 0C", "01 11"};
        for (int i = 0; i < fixedModeReads.length; i++) {
            queue.add(new Command(fixedModeReads[i], 2500, 0, "read"));
        }
        for (int i = 1; i <= 31; i++) {
            queue.add(new Command(String.format(Locale.US, "21 %02X", i), 2500, 0, "read"));
        }
        // 0x20 to 0xF0 in steps of 0x10 gives 14 IDs above the 1..31 range, so no ID is sent
        // twice.
        for (int i = 0x20; i <= 0xF0; i += 0x10) {
            queue.add(new Command(String.format(Locale.US, "21 %02X", i), 2500, 0, "read"));
        }
    }

    /** Queue one sample round (at most five per ECU) over the Mode 21 and
     *  Mode 01 0C/11 PIDs that answered during the read pass; the first
     *  command waits one second. False when there is nothing to sample or
     *  the rounds are used up. */
    public final boolean queueSamples() {
        if (activeEcu == null) {
            return false;
        }
        List candidates = new ArrayList();
        for (int i = 0; i < activeEcu.positives.size(); i++) {
            String cmd = (String) activeEcu.positives.get(i);
            // Only Mode 21 replies and 01 0C / 01 11 are resampled. 01 00 and the 1A identifiers
            // are read once. The order follows positives.
            if (cmd.startsWith("21") || cmd.equals("01 0C") || cmd.equals("01 11")) {
                candidates.add(cmd);
            }
        }
        // sampleRounds is counted per EcuState, so each ECU gets at most five rounds.
        if (candidates.isEmpty() || activeEcu.sampleRounds >= 5) {
            return false;
        }
        activeEcu.sampleRounds++;
        boolean first = true;
        for (int i = 0; i < candidates.size(); i++) {
            String cmd = (String) candidates.get(i);
            // Only the first command of each round gets the 1000 ms delay, which spaces the rounds
            // about a second apart.
            queue.add(new Command(cmd, 2500, first ? 1000 : 0, "sample"));
            first = false;
        }
        return true;
    }

    /** Classify one reply and fold it into the state. Never throws — a scan
     *  that throws would discard everything gathered. */
    public final void onReply(Command command, String reply) {
        String clean = normalize(reply);
        // Setup replies are not classified. Their steps are written without a "class" key.
        boolean recorded = "setup".equals(command.phase);
        Result result = recorded ? null : classifyReply(command.text, reply);
        try {
            if ("sample".equals(command.phase)) {
                // A sample reply with no active ECU is dropped and goes into neither samples nor
                // steps.
                if (activeEcu != null) {
                    JSONArray lines = (JSONArray) activeEcu.samples.get(command.text);
                    if (lines == null) {
                        lines = new JSONArray();
                        activeEcu.samples.put(command.text, lines);
                    }
                    lines.put(clean);
                    return;
                }
            } else {
                JSONObject step = new JSONObject();
                step.put("cmd", command.text);
                step.put("reply", clean);
                if (result != null) {
                    step.put("class", result.name().toLowerCase(Locale.US));
                }
                steps.put(step);
                if ("init".equals(command.phase)) {
                    Probe probe = PROBES[probeIndex];
                    JSONObject trial = new JSONObject();
                    trial.put("at", probe.protocolCommand());
                    // result is non-null here because the init phase is never "setup".
                    trial.put("class", result.name().toLowerCase(Locale.US));
                    tried.put(trial);
                    // ALIVE counts as found. That includes "NO DATA" after a successful bus init.
                    // NO_DATA, INIT_ERROR, REJECTED and OTHER move on to the next probe.
                    if (result == Result.POSITIVE || result == Result.NEGATIVE || result == Result.ALIVE) {
                        activeEcu = new EcuState(probe);
                        ecus.add(activeEcu);
                    }
                } else if ("read".equals(command.phase) && result == Result.POSITIVE && activeEcu != null) {
                    activeEcu.positives.add(command.text);
                }
            }
        } catch (Throwable ignore) {
            // diagnostics must never abort the run
        }
    }

    // ---- classification ------------------------------------------------

    /** Classify one reply against the request that produced it. */
    public static Result classifyReply(String sent, String reply) {
        if (reply == null) {
            return Result.OTHER;
        }
        String r = reply.toUpperCase(Locale.ROOT);
        // Both substrings may appear anywhere in the reply, not only on the same line.
        if (r.contains("ERROR") && r.contains("BUS INIT")) return Result.INIT_ERROR;
        if (r.contains("UNABLE TO CONNECT") || r.contains("BUS ERROR")
                || r.contains("CAN ERROR") || r.contains("FB ERROR")) {
            return Result.INIT_ERROR;
        }

        int[] bytes = parseHex(sent);
        if (bytes.length == 0) {
            return Result.OTHER;
        }
        int sid = bytes[0];
        // Example: "21 05" expects 0x61 followed by 05, and "1A 80" expects 5A 80. For a SID of
        // 0xC0 or above, the sum exceeds 0xFF and no byte can match.
        int expectedPositive = sid + 0x40;
        // For 3E the sub-function byte is ignored, so any 7E counts as positive. Sending "3E 01"
        // gives pid = -1.
        int pid = bytes.length > 1 && sid != 0x3E ? bytes[1] : -1;

        boolean traffic = false;
        // "\n" is turned into "\r" first, so CR, LF and CRLF replies split the same way.
        for (String line : r.replace("\n", "\r").split("\r")) {
            String trimmed = line.replace(">", "").trim();
            if (trimmed.isEmpty()) continue;
            if (trimmed.startsWith("BUS INIT") || trimmed.startsWith("SEARCHING")) continue;
            // Status lines such as "NO DATA" or "STOPPED" fail this hex test and never count as
            // traffic.
            if (!trimmed.replace(" ", "").matches("[0-9A-F]+")) continue;
            int[] lineBytes = parseHex(trimmed);
            if (lineBytes.length == 0) continue;
            traffic = true;
            // Only the first five bytes are searched, which leaves room for header bytes printed
            // under ATH1. For example, in "83 F1 33 7E 01" the 7E sits at index 3.
            for (int i = 0; i < Math.min(lineBytes.length, 5); i++) {
                if (lineBytes[i] == expectedPositive) {
                    if (pid < 0) return Result.POSITIVE;
                    if (i + 1 < lineBytes.length && lineBytes[i + 1] == pid) return Result.POSITIVE;
                }
                if (lineBytes[i] == 0x7F && i + 1 < lineBytes.length && lineBytes[i + 1] == sid) {
                    return Result.NEGATIVE;
                }
            }
        }
        // Any hex line outranks the "NO DATA" and "?" checks below.
        if (traffic) return Result.ALIVE;
        if (r.contains("NO DATA")) {
            // "NO DATA" after "BUS INIT: ...OK" means the bus init itself
            // succeeded — the ECU is alive, it just didn't answer here.
            if (r.contains("BUS INIT") && r.contains("OK")) return Result.ALIVE;
            return Result.NO_DATA;
        }
        if (r.contains("BUS INIT") && r.contains("OK")) return Result.ALIVE;
        if (r.contains("?")) return Result.REJECTED;
        return Result.OTHER;
    }

    /** Parse a hex string ("3E 01", "62860000008E0") into bytes; non-hex input
     *  yields an empty array so callers never juggle NumberFormatException. */
    public static int[] parseHex(String text) {
        if (text == null) {
            return new int[0];
        }
        String compact = text.replace(" ", "").toUpperCase(Locale.ROOT);
        if (!compact.matches("[0-9A-F]*")) {
            return new int[0];
        }
        // Odd-length input drops its last nibble, so "3E0" gives [0x3E]. Empty input gives an
        // empty array.
        int[] out = new int[compact.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = Integer.parseInt(compact.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    /** Compact one adapter reply to a single readable line. */
    public static String normalize(String reply) {
        if (reply == null) return "";
        String s = reply.replace(">", "");
        // Every line break becomes " | ". Runs of separators and blanks then collapse, so "41
        // 00\r\r>" becomes "41 00".
        s = s.replace("\r", " | ").replace("\n", " | ");
        s = s.replaceAll("\\s+", " ").replaceAll("(\\s*\\|\\s*)+", " | ").trim();
        if (s.startsWith("|")) s = s.substring(1).trim();
        if (s.endsWith("|")) s = s.substring(0, s.length() - 1).trim();
        // Longer replies keep the first 600 characters plus "…", which bounds the report size.
        return s.length() > 600 ? s.substring(0, 600) + "…" : s;
    }

    public boolean keywordSent;
}
