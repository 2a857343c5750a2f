/*
 * Turns raw crash bytes into a mutable CrashInfo and then into strings. parse checks the first
 * bytes and sends the data either to the line-by-line regex parser or to the protobuf walk, which
 * hands nested messages as byte slices to parseHeader, parseThread and appendFrame. Both paths
 * fill frames and frameLabels side by side, one entry per stack frame. buildTitle, buildSignature,
 * getReason and toText only read a CrashInfo, so parse has to run first. ProtoReader keeps a
 * cursor that each read advances, and reports bad input with IllegalStateException; isFresh is a
 * separate check on timestamps.
 */
package com.renvaren.dmdplayground.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Reads one native crash record, either the protobuf tombstone or its text dump, and
 * boils it down to a crash signature and a short human summary.
 */
public abstract class TombstoneParser {

    /**
     * Groups: 1 signal number, 2 signal name, 3 code name, 4 and 5 sender pid and uid when a 'from
     * pid' part is present, 6 fault address as hex or a run of dashes. For example 'signal 6
     * (SIGABRT), code -6 (SI_TKILL), fault addr --------' gives 6, SIGABRT, SI_TKILL and a dashed
     * group 6.
     */
    public static final Pattern SIGNAL = Pattern.compile(
            "signal (\\d+) \\((\\w+)\\), code -?\\d+ \\((\\w+)(?: from pid (\\d+), uid (\\d+))?\\)(?:, fault addr (0x[0-9a-fA-F]+|-+))?");
    // the uid this app runs as
    public static final Pattern OWN_UID = Pattern.compile("^uid: (\\d+)\\s*$");
    /**
     * The greedy group runs to the last quote on the line, so quotes inside the message are kept.
     */
    public static final Pattern ABORT_MESSAGE = Pattern.compile("Abort message: '(.*)'");
    /**
     * Group 1 is the tid; the optional name is matched lazily, so the spaces before '>>>' are left
     * out of it.
     */
    public static final Pattern THREAD_LINE = Pattern.compile("pid: \\d+, tid: (\\d+)(?:, name: (.*?))?\\s+>>>");
    /**
     * Group 3 is the first token after the pc, and group 4 is everything inside the parentheses
     * after it, up to the last closing parenthesis.
     */
    public static final Pattern FRAME = Pattern.compile(
            "^\\s*#(\\d+)\\s+pc\\s+([0-9a-fA-F]+)\\s+(\\S+)(?: \\((.*)\\))?");

    // Only the fields a signature or a summary can be built from.
    public static final class CrashInfo {
        public int signal;
        public String signalName = "";
        public String code = "";
        public int senderPid;
        public int senderUid;
        /**
         * Kept as its own flag because a sender pid or uid of 0 is a real value, not a sign that
         * no sender is present.
         */
        public boolean hasSender;
        public long faultAddress;
        /**
         * Distinguishes a real fault address of 0 from no address; toText prints the address only
         * when this is set.
         */
        public boolean hasFaultAddress;
        public String abortMessage = "";
        /**
         * -1 means unset: parseText stops looking for the uid line once this is non-negative, and
         * describeUser compares against it only when it is non-negative. The text path stores the
         * 'uid:' value here.
         */
        public int ownPid = -1;
        /**
         * Cause messages from the protobuf form, in record order; the text parser never adds to
         * it.
         */
        public final List<String> causes = new ArrayList<>();
        public int threadId;
        public String threadName = "";
        // short strings for display
        public final List<String> frames = new ArrayList<>();
        // normalized frame headlines for grouping
        public final List<String> frameLabels = new ArrayList<>();

        /**
         * Causes, code and thread fields are not checked, so a record holding only a cause still
         * counts as empty.
         */
        public boolean isEmpty() {
            return signalName.isEmpty() && abortMessage.isEmpty() && frames.isEmpty();
        }
    }

    // Replaces hex addresses and numbers with '#' and caps the length at 120 characters.
    public static String normalize(String value) {
        // Null yields an empty string.
        if (value == null) return "";
        // Hex runs are replaced before plain digits; in the other order '0x7f12' would become
        // '#x#f#' instead of '#'. For example 'abort at 0x7f12 after 30 tries' becomes 'abort at #
        // after # tries'.
        String result = value
                .replaceAll("0x[0-9a-fA-F]+", "#")
                .replaceAll("\\d+", "#");
        return result.length() > 120 ? result.substring(0, 120) : result;
    }

    /**
     * Builds the grouping key for one frame. The first argument keeps only what follows its last
     * slash, and the second argument, if non-empty, is appended after a colon. For example
     * ('/system/lib64/libc.so', 'abort') gives 'libc.so:abort'. appendFrame passes the function
     * name first; parseText passes the path token first and the parenthesized symbol second.
     */
    public static String frameLabel(String function, String mapName) {
        if (function == null) function = "";
        int slash = function.lastIndexOf('/');
        if (slash >= 0) function = function.substring(slash + 1);
        // Any name starting with these, such as 'base.apk!classes.dex', collapses to 'base', so
        // all such frames share one label.
        if (function.startsWith("base.odex") || function.startsWith("base.apk")) function = "base";

        String file = mapName == null ? "" : mapName;
        // strip compiler-generated unique suffixes
        file = file.replaceAll("\\.__uniq\\.\\d+", "");
        // Also removes '$' followed by 16 or more lowercase hex digits; 'foo.__uniq.123' and
        // 'bar$0123456789abcdef' reduce to 'foo' and 'bar'.
        file = file.replaceAll("\\$[0-9a-f]{16,}", "");
        return file.isEmpty() ? function : function + ":" + file;
    }

    /**
     * Returns an empty CrashInfo for null or zero-length input. Data is read as text only when
     * looksLikeText accepts it; everything else goes to the protobuf path.
     */
    public static CrashInfo parse(byte[] data) {
        CrashInfo info = new CrashInfo();
        if (data == null || data.length == 0) return info;
        if (looksLikeText(data)) {
            parseText(new String(data, StandardCharsets.UTF_8), info);
        } else {
            // Malformed protobuf input ends in an IllegalStateException from ProtoReader, which
            // this catch absorbs.
            try {
                parseProto(data, info);
            } catch (RuntimeException e) {
                // keep whatever was read before the error
            }
        }
        return info;
    }

    public static String buildTitle(CrashInfo info) {
        return info.signalName.isEmpty() ? "NativeCrash" : "NativeCrash " + info.signalName;
    }

    /**
     * Produces 'native|<signal name>|<normalized reason>|<up to six labels, each followed by ;>'.
     * For example SIGABRT with abort message 'check failed at 12' and labels 'libc.so:abort' and
     * 'libart.so' gives 'native|SIGABRT|check failed at #|libc.so:abort;libart.so;'. Separators
     * stay when parts are empty, so field positions are stable.
     */
    public static String buildSignature(CrashInfo info, String fallbackReason) {
        StringBuilder signature = new StringBuilder("native|");
        signature.append(info.signalName).append('|');
        // Only an abort message or a cause can give a reason here; the sender-based reason from
        // getReason never appears, because getReason is called only when one of those two is set.
        String reason = info.abortMessage.isEmpty() && info.causes.isEmpty()
                ? "" : getReason(info, null);
        // The caller's fallback is used only when there is neither a reason nor any frame label.
        if (reason.isEmpty() && info.frameLabels.isEmpty() && fallbackReason != null) {
            reason = fallbackReason;
        }
        signature.append(normalize(reason)).append('|');

        // Only the top six frames feed the key, so differences in deeper frames do not change the
        // signature.
        int count = Math.min(6, info.frameLabels.size());
        for (int i = 0; i < count; i++) {
            signature.append(info.frameLabels.get(i)).append(';');
        }
        return signature.toString();
    }

    /**
     * Rejects the data if any of the first 64 bytes is a control byte outside tab to carriage
     * return (0x09 to 0x0D); bytes 0x80 and above pass. The head must also contain one of the
     * markers, so plain text without one goes to the protobuf path.
     */
    public static boolean looksLikeText(byte[] data) {
        int count = Math.min(data.length, 64);
        for (int i = 0; i < count; i++) {
            int b = data[i] & 0xFF;
            if (b < 0x09 || (b > 0x0D && b < 0x20)) return false;
        }
        // Decoded as ASCII only for the marker checks; bytes above 0x7F become replacement
        // characters and cannot match.
        String head = new String(data, 0, count, StandardCharsets.US_ASCII);
        return head.startsWith("***") || head.contains("Build fingerprint") || head.contains("pid:");
    }

    /**
     * Walks the top-level message once. It stores scalar fields and the header directly and
     * collects every field 16 entry, then picks a thread in two passes. Unknown fields are skipped
     * by wire type.
     */
    public static void parseProto(byte[] data, CrashInfo info) {
        ProtoReader reader = new ProtoReader(data, 0, data.length);
        List<byte[]> mainThreads = new ArrayList<>();
        while (reader.hasMore()) {
            int tag = reader.readTag();
            int field = tag >>> 3;
            int wire = tag & 7;
            // Varints are cast to int, keeping only their low 32 bits.
            if (field == 6 && wire == 0) info.threadId = (int) reader.readVarint();
            else if (field == 7 && wire == 0) info.ownPid = (int) reader.readVarint();
            else if (field == 10 && wire == 2) parseHeader(reader.readBytes(), info);
            else if (field == 14 && wire == 2) info.abortMessage = reader.readString();
            else if (field == 15 && wire == 2) {
                // Each field 15 is a nested message whose field 1 holds the text; entries without
                // a non-empty one are dropped.
                String message = readStringField(reader.readBytes(), 1);
                if (!message.isEmpty()) info.causes.add(message);
            } else if (field == 16 && wire == 2) mainThreads.add(reader.readBytes());
            else reader.skipField(wire);
        }

        // first the thread whose id matches the crashing thread
        for (byte[] entry : mainThreads) {
            // Each entry wraps the thread in its field 2; if several appear, only the last is
            // kept.
            ProtoReader entryReader = new ProtoReader(entry, 0, entry.length);
            byte[] thread = null;
            while (entryReader.hasMore()) {
                int tag = entryReader.readTag();
                if (tag >>> 3 == 2 && (tag & 7) == 2) {
                    thread = entryReader.readBytes();
                } else {
                    entryReader.skipField(tag & 7);
                }
            }
            // Compares against the threadId set from field 6, which stays 0 when that field is
            // absent; stops at the first matching thread that has frames.
            if (thread != null && parseThread(thread, info, true)) return;
        }
        // otherwise the first thread that has any frames
        for (byte[] entry : mainThreads) {
            ProtoReader entryReader = new ProtoReader(entry, 0, entry.length);
            while (entryReader.hasMore()) {
                int tag = entryReader.readTag();
                if (tag >>> 3 == 2 && (tag & 7) == 2) {
                    // Unlike the first pass, every field 2 in an entry is tried in order, and the
                    // accepted thread's id and name overwrite threadId and threadName.
                    if (parseThread(entryReader.readBytes(), info, false)) return;
                } else {
                    entryReader.skipField(tag & 7);
                }
            }
        }
    }

    /**
     * Reads the signal section into info: number, name, code, sender flag, uid and pid,
     * fault-address flag and value. faultAddress keeps the full 64-bit varint, unlike the int
     * fields, and missing fields keep their defaults.
     */
    public static void parseHeader(byte[] data, CrashInfo info) {
        ProtoReader reader = new ProtoReader(data, 0, data.length);
        while (reader.hasMore()) {
            int tag = reader.readTag();
            int field = tag >>> 3;
            int wire = tag & 7;
            if (field == 1 && wire == 0) info.signal = (int) reader.readVarint();
            else if (field == 2 && wire == 2) info.signalName = reader.readString();
            else if (field == 4 && wire == 2) info.code = reader.readString();
            else if (field == 5 && wire == 0) info.hasSender = reader.readVarint() != 0;
            else if (field == 6 && wire == 0) info.senderUid = (int) reader.readVarint();
            else if (field == 7 && wire == 0) info.senderPid = (int) reader.readVarint();
            else if (field == 8 && wire == 0) info.hasFaultAddress = reader.readVarint() != 0;
            else if (field == 9 && wire == 0) info.faultAddress = reader.readVarint();
            else reader.skipField(wire);
        }
    }

    /**
     * Decodes one thread and, if it qualifies, copies its id, name and first 64 frames into info
     * and returns true. It returns false without touching info when primaryOnly is set and the id
     * differs from info.threadId, or when the thread has no frames. Frames stay raw slices until
     * both checks pass, so a rejected thread adds nothing.
     */
    public static boolean parseThread(byte[] data, CrashInfo info, boolean primaryOnly) {
        ProtoReader reader = new ProtoReader(data, 0, data.length);
        List<byte[]> frames = new ArrayList<>();
        int id = 0;
        String name = "";
        while (reader.hasMore()) {
            int tag = reader.readTag();
            int field = tag >>> 3;
            int wire = tag & 7;
            if (field == 1 && wire == 0) id = (int) reader.readVarint();
            else if (field == 2 && wire == 2) name = reader.readString();
            else if (field == 4 && wire == 2) frames.add(reader.readBytes());
            else reader.skipField(wire);
        }
        if (primaryOnly && id != info.threadId) return false;
        if (frames.isEmpty()) return false;

        info.threadId = id;
        info.threadName = name;
        int index = 0;
        for (byte[] frame : frames) {
            // frames and frameLabels grow together here, so both stop at the same 64-entry cap.
            if (index >= 64) break;
            appendFrame(frame, index, info);
            index++;
        }
        return true;
    }

    /**
     * Formats one frame and derives its label. For index 3, pc 0x1a2b, function 'abort', map
     * 'libc.so' and offset 4096 the display string is '#03 pc 0000000000001a2b  abort
     * (libc.so+4096)' and the label is 'abort:libc.so'. The offset is printed in decimal, and the
     * map part is left out when there is no map name.
     */
    public static void appendFrame(byte[] data, int index, CrashInfo info) {
        ProtoReader reader = new ProtoReader(data, 0, data.length);
        long pc = 0;
        String function = "";
        String mapName = "";
        long mapOffset = 0;
        while (reader.hasMore()) {
            int tag = reader.readTag();
            int field = tag >>> 3;
            int wire = tag & 7;
            if (field == 1 && wire == 0) pc = reader.readVarint();
            else if (field == 4 && wire == 2) mapName = reader.readString();
            else if (field == 5 && wire == 0) mapOffset = reader.readVarint();
            else if (field == 6 && wire == 2) function = reader.readString();
            else reader.skipField(wire);
        }
        StringBuilder frame = new StringBuilder();
        // %016x pads the pc to 16 hex digits; a pc with the top bit set prints as its unsigned
        // 64-bit hex form.
        frame.append(String.format(Locale.US, "#%02d pc %016x  %s", index, pc, function));
        if (!mapName.isEmpty()) {
            frame.append(" (").append(mapName).append('+').append(mapOffset).append(')');
        }
        info.frames.add(frame.toString());
        info.frameLabels.add(frameLabel(function, mapName));
    }

    /**
     * Returns the first field numbered wantedField that is length-delimited, decoded as UTF-8, or
     * an empty string if there is none. Other fields, including wantedField with another wire
     * type, are skipped.
     */
    public static String readStringField(byte[] data, int wantedField) {
        ProtoReader reader = new ProtoReader(data, 0, data.length);
        while (reader.hasMore()) {
            int tag = reader.readTag();
            int field = tag >>> 3;
            int wire = tag & 7;
            if (field == wantedField && wire == 2) return reader.readString();
            reader.skipField(wire);
        }
        return "";
    }

    /**
     * Scans the text dump line by line. Each header pattern is tried only until its field is set,
     * and a line that matches one goes no further. Frames come only from the first 'backtrace:'
     * section, and the first non-frame line after a frame closes it.
     */
    public static void parseText(String text, CrashInfo info) {
        // Splitting on LF or CRLF keeps a trailing carriage return out of every line.
        String[] lines = text.split("\\r?\\n");
        boolean inBacktrace = false;
        boolean sawFrames = false;
        for (String line : lines) {
            if (info.signalName.isEmpty()) {
                Matcher m = SIGNAL.matcher(line);
                if (m.find()) {
                    info.signal = Integer.parseInt(m.group(1));
                    info.signalName = m.group(2);
                    info.code = m.group(3);
                    if (m.group(4) != null) {
                        info.hasSender = true;
                        info.senderPid = Integer.parseInt(m.group(4));
                        info.senderUid = Integer.parseInt(m.group(5));
                    }
                    // A dashed group 6 leaves hasFaultAddress false; only a value starting with 0x
                    // sets it.
                    String fault = m.group(6);
                    if (fault != null && fault.startsWith("0x")) {
                        info.hasFaultAddress = true;
                        try {
                            // Parsed as unsigned so an address with the top bit set, such as
                            // 0xffffffffffffffff, fits in the long.
                            info.faultAddress = Long.parseUnsignedLong(fault.substring(2), 16);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    continue;
                }
            }

            // Only the first line that is exactly 'uid: N' counts, and its value goes into ownPid.
            if (info.ownPid < 0) {
                Matcher m = OWN_UID.matcher(line);
                if (m.find()) {
                    info.ownPid = Integer.parseInt(m.group(1));
                    continue;
                }
            }
            if (info.abortMessage.isEmpty()) {
                Matcher m = ABORT_MESSAGE.matcher(line);
                if (m.find()) {
                    info.abortMessage = m.group(1);
                    continue;
                }
            }
            // The first matching line with a nonzero tid or a name fixes the thread for the rest
            // of the scan.
            if (info.threadName.isEmpty() && info.threadId == 0) {
                Matcher m = THREAD_LINE.matcher(line);
                if (m.find()) {
                    info.threadId = Integer.parseInt(m.group(1));
                    if (m.group(2) != null) info.threadName = m.group(2).trim();
                    continue;
                }
            }

            if (line.trim().equals("backtrace:")) {
                // Opens the section only before any frame was read, so a later 'backtrace:'
                // heading adds nothing.
                if (!sawFrames) inBacktrace = true;
                continue;
            }
            if (!inBacktrace) continue;

            // drop the " (BuildId: ...)" trailer before matching
            String stripped = line;
            int buildId = stripped.indexOf(" (BuildId:");
            // The trailer must start after index 0; the stripped copy is used only for matching.
            if (buildId > 0) stripped = stripped.substring(0, buildId);
            Matcher m = FRAME.matcher(stripped);
            if (m.find()) {
                sawFrames = true;
                // Past 64 frames the line is skipped, but sawFrames stays set, so the section
                // still ends at the next non-frame line.
                if (info.frames.size() >= 64) continue;
                // The display string keeps the whole trimmed line, BuildId trailer included.
                info.frames.add(line.trim());
                // drop the "+offset" part
                String map = m.group(4) == null ? "" : m.group(4);
                int plus = map.lastIndexOf('+');
                // Example: group 4 'abort+164' becomes 'abort'; a '+' at position 0 is kept.
                if (plus > 0) map = map.substring(0, plus);
                // Group 3 is the path after the pc, so '#00 pc 0004 /system/lib64/libc.so
                // (abort+164)' is labeled 'libc.so:abort'.
                info.frameLabels.add(frameLabel(m.group(3), map));
            } else if (sawFrames) {
                // the backtrace has ended
                inBacktrace = false;
            }
        }
    }

    // The abort message or first cause if there is one, else the signal and its sender,
    // else the given java trace.
    public static String getReason(CrashInfo info, String javaTrace) {
        if (!info.abortMessage.isEmpty()) return info.abortMessage;
        if (!info.causes.isEmpty()) return info.causes.get(0);
        // Gives the signal name plus its sender, e.g. 'SIGKILL sent by pid 123, uid 0 (root)'; a
        // missing name becomes 'signal'.
        if (info.hasSender) {
            String name = info.signalName.isEmpty() ? "signal" : info.signalName;
            return name + " " + describeSender(info);
        }
        // A null javaTrace yields an empty string.
        return javaTrace == null ? "" : javaTrace;
    }

    /**
     * Adds a label in parentheses only when describeUser returns one, e.g. 'sent by pid 42, uid
     * 10123 (another app)'.
     */
    public static String describeSender(CrashInfo info) {
        String who = describeUser(info);
        return "sent by pid " + info.senderPid + ", uid " + info.senderUid
                + (who.isEmpty() ? "" : " (" + who + ")");
    }

    // Describes who sent the signal, by its uid.
    public static String describeUser(CrashInfo info) {
        int uid = info.senderUid;
        // Checked first, so if ownPid equals a listed uid such as 1000, 'this app' wins.
        if (info.ownPid >= 0 && uid == info.ownPid) return "this app";
        if (uid == 0) return "root";
        if (uid == 1000) return "system";
        if (uid == 2000) return "shell";
        // The remainder drops whole multiples of 100000: 1010123 gives 10123, which falls in 10000
        // to 19999 and reads as 'another app'. Any other uid gives an empty string.
        int appId = uid % 100000;
        if (appId >= 10000 && appId < 20000) return "another app";
        return "";
    }

    /**
     * Renders info in text-dump style: signal line, abort message, one 'Cause:' line per cause, a
     * thread line and an indented backtrace, each only when its data is present. The signal line
     * needs a signal name; code, sender and fault address are added to it only when set.
     */
    public static String toText(CrashInfo info, String javaTrace) {
        StringBuilder text = new StringBuilder();
        if (!info.signalName.isEmpty()) {
            text.append("signal ").append(info.signal).append(" (").append(info.signalName).append(')');
            if (!info.code.isEmpty()) text.append(", code ").append(info.code);
            if (info.hasSender) {
                text.append(", ").append(describeSender(info));
            }
            if (info.hasFaultAddress) {
                // Printed as lowercase hex without padding, e.g. 0x1a2b.
                text.append(String.format(Locale.US, ", fault addr 0x%x", info.faultAddress));
            }
            text.append('\n');
        }
        if (!info.abortMessage.isEmpty()) text.append("Abort message: '").append(info.abortMessage).append("'\n");
        for (String cause : info.causes) text.append("Cause: ").append(cause).append('\n');
        if (!info.threadName.isEmpty() || info.threadId != 0) {
            text.append("thread ").append(info.threadId);
            if (!info.threadName.isEmpty()) text.append(" (").append(info.threadName).append(')');
            text.append('\n');
        }
        if (!info.frames.isEmpty()) {
            text.append("backtrace:\n");
            for (String frame : info.frames) text.append("  ").append(frame).append('\n');
        }
        // The 'no tombstone' line appears only when no section above wrote anything, with
        // javaTrace after a colon when it is non-empty.
        if (text.length() == 0) {
            text.append("no tombstone");
            if (javaTrace != null && !javaTrace.isEmpty()) text.append(": ").append(javaTrace);
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Whether a tombstone is recent enough to report: at most 14 days old, and newer
     * than the last report, or at most 3 days old when there is no last report.
     */
    public static boolean isFresh(long tombstoneMillis, long lastPlayReportMillis, long nowMillis) {
        // Zero or negative timestamps are never fresh.
        if (tombstoneMillis <= 0) return false;
        // 14 days is 1,209,600,000 ms. A tombstone dated after nowMillis has a negative age and
        // passes both age checks.
        if (nowMillis - tombstoneMillis > 14L * 24 * 60 * 60 * 1000) return false;
        // Without a last report only the 3-day window (259,200,000 ms) applies: a 2-day-old
        // tombstone is fresh and a 5-day-old one is not. With a last report, a 5-day-old tombstone
        // is fresh only if it is strictly newer than that report.
        if (lastPlayReportMillis <= 0) return nowMillis - tombstoneMillis <= 3L * 24 * 60 * 60 * 1000;
        return tombstoneMillis > lastPlayReportMillis;
    }

    /**
     * Minimal reader for the protobuf wire format.
     */
    public static final class ProtoReader {
        public final byte[] buf;
        /**
         * Cursor into buf; every read advances it, and no read goes past end.
         */
        public int pos;
        /**
         * Exclusive bound, offset plus length; every reader in this file starts at offset 0 of its
         * own slice.
         */
        public final int end;

        public ProtoReader(byte[] buf, int offset, int length) {
            this.buf = buf;
            this.pos = offset;
            this.end = offset + length;
        }

        public boolean hasMore() { return pos < end; }

        /**
         * Callers split the tag with >>> 3 and & 7; tag 82 gives field 10, wire type 2.
         */
        public int readTag() { return (int) readVarint(); }

        /**
         * Decodes a base-128 varint with the low 7-bit group first, reading at most ten bytes
         * (shifts 0 to 63). Bytes 0xAC 0x02 give 44 + (2 << 7) = 300. Running out of data throws
         * instead of reading past end.
         */
        public long readVarint() {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end) {
                    throw new IllegalStateException("truncated varint");
                }
                byte b = buf[pos++];
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return result;
            }
            throw new IllegalStateException("varint too long");
        }

        public byte[] readBytes() {
            long length = readVarint();
            // A ten-byte varint can decode to a negative long, so both bounds are checked before
            // the int cast, against the bytes left rather than the buffer size.
            if (length < 0 || length > end - pos) {
                throw new IllegalStateException("bad length");
            }
            byte[] out = new byte[(int) length];
            // Copies into a new array, so nested readers work on their own slices.
            System.arraycopy(buf, pos, out, 0, out.length);
            pos += out.length;
            return out;
        }

        public String readString() { return new String(readBytes(), StandardCharsets.UTF_8); }

        public void skipField(int wire) {
            switch (wire) {
                case 0: readVarint(); break;
                // Wire types 1 and 5 are fixed 8 and 4 bytes. Group types 3 and 4 go to
                // an IllegalStateException.
                case 1: skip(8); break;
                case 2: {
                    // Length-delimited fields are skipped with the same bounds check as readBytes,
                    // without copying.
                    long length = readVarint();
                    if (length < 0 || length > end - pos) {
                        throw new IllegalStateException("bad length");
                    }
                    pos += (int) length;
                    break;
                }
                case 5: skip(4); break;
                default: throw new IllegalStateException("wire type " + wire);
            }
        }

        /**
         * Throws when count exceeds the bytes left before end.
         */
        public final void skip(int count) {
            if (count > end - pos) {
                throw new IllegalStateException("truncated");
            }
            pos += count;
        }
    }
}
