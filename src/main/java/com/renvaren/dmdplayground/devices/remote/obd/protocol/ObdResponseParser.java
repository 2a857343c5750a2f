package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static parsing/cleanup of raw OBD-II response strings from an ELM327 adapter.
 *
 * <p>{@link #cleanResponse} normalizes a raw response into one uppercase
 * string with frame index prefixes removed; the predicates and decoders
 * below all work on that cleaned form.</p>
 *
 * <p>Stateless; all methods are {@code static}.</p>
 */
public abstract class ObdResponseParser {

    // ==================================================================
    // Cleanup
    // ==================================================================

    /**
     * Strips whitespace, prompt and CR/LF, and joins multi-frame responses.
     *
     * <p>Two cleanup modes coexist:</p>
     * <ol>
     *   <li>When a length line (3 hex digits) precedes a frame-index line
     *       ({@code %d:}), the joined frames are cut to that many bytes
     *       so trailing padding is dropped.</li>
     *   <li>Otherwise frames are concatenated with the 2-char index
     *       prefix removed.</li>
     * </ol>
     * <p>Lines that are not frames are appended unchanged.</p>
     *
     * @param response the raw response (may be {@code null})
     * @return the cleaned response, or empty string if {@code null}
     */
    public static String cleanResponse(String response) {
        // A null response cleans to "", so the predicates and decoders that call this see null and
        // empty input alike.
        if (response == null) return "";

        // Normalize CR/LF, remove prompts/spaces, split into lines
        String raw = response.replace(">", "").replace("\n", "\r");
        // "\r\n" becomes "\r\r" and splits into an empty line; empty lines are dropped below.
        String[] lines = raw.split("\r");

        List<String> cleaned = new ArrayList<>(lines.length);
        for (String line : lines) {
            // Uppercasing with Locale.ROOT is needed because isHexDigit only accepts 'A'-'F' and
            // the sentinel checks match uppercase words. Removing spaces turns "41 0C 1A F8" into
            // "410C1AF8" and "NO DATA" into "NODATA".
            String t = line.replace(" ", "").replace("\t", "").trim().toUpperCase(Locale.ROOT);
            if (!t.isEmpty()) cleaned.add(t);
        }

        // Build result: frame lines lose their %d: prefix,
        // a length line directly before frame lines is consumed.
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < cleaned.size()) {
            String line = cleaned.get(i);

            // Detect ISO-TP length header + frame index
            boolean hasFrameIndex = false;
            int payloadBytes = -1;
            // A 3-hex-digit line counts as a length header only when a frame line follows it.
            // Otherwise it falls through and is appended as ordinary data.
            if (isLengthHeader(line) && i + 1 < cleaned.size()
                    && isFrameHeader(cleaned.get(i + 1))) {
                hasFrameIndex = true;
                // The header counts bytes in hex, and each byte is two hex characters. For
                // example, "014" is 20 bytes, so 40 characters. The i++ consumes the header line
                // so it is not copied into the output.
                payloadBytes = Integer.parseInt(line, 16) * 2;
                i++;
            }

            if (hasFrameIndex || isFrameHeader(line)) {
                int blockStart = out.length();
                // Consecutive frame lines form one block; the first non-frame line ends it.
                while (i < cleaned.size() && isFrameHeader(cleaned.get(i))) {
                    String dataLine = cleaned.get(i);
                    // The index is exactly one hex digit plus a colon, so the data always starts
                    // at offset 2. A bare "0:" contributes nothing.
                    int dataStart = 2;
                    if (dataStart < dataLine.length()) {
                        out.append(dataLine, dataStart, dataLine.length());
                    }
                    i++;
                }
                // Trim to the declared payload length on this iso-tp block,
                // dropping trailing padding.
                if (payloadBytes >= 0 && out.length() - blockStart > payloadBytes) {
                    out.setLength(blockStart + payloadBytes);
                }
            } else {
                out.append(line);
                i++;
            }
        }
        return out.toString();
    }

    /** True for a frame line starting with a hex index and a colon, e.g. {@code "0:..."}. */
    public static boolean isFrameHeader(String line) {
        // Lines shorter than 2 characters, such as a lone digit, are never frame headers.
        if (line.length() < 2) return false;
        char c0 = line.charAt(0);
        char c1 = line.charAt(1);
        return isHexDigit(c0) && c1 == ':';
    }

    /** Checks if a string is exactly 3 hex digits. */
    public static boolean isLengthHeader(String s) {
        if (s.length() != 3) return false;
        for (int k = 0; k < 3; k++) {
            if (!isHexDigit(s.charAt(k))) return false;
        }
        return true;
    }

    /** True for an uppercase hex digit. */
    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }

    // ==================================================================
    // Predicate checks
    // ==================================================================

    /**
     * Checks if the response contains an OBD negative response ({@code 7F}).
     *
     * @param response the raw response string
     * @return {@code true} if a {@code 7F} negative response byte is detected
     */
    public static boolean hasNegativeResponse(String response) {
        if (response == null) return false;

        String c = cleanResponse(response);
        // Only even offsets are checked, so "7F" must be byte-aligned. It also needs two more
        // bytes after it (6 characters in all) to count.
        for (int i = 0; i + 6 <= c.length(); i += 2) {
            if (c.charAt(i) != '7' || c.charAt(i + 1) != 'F') continue;

            boolean okHex = true;
            for (int j = i + 2; j < i + 6; j++) {
                char ch = c.charAt(j);
                boolean isHex = ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F'));
                if (!isHex) { okHex = false; break; }
            }
            if (okHex) return true;
        }
        return false;
    }

    /** True for empty / NODATA responses (whitespace and CR/LF are stripped first). */
    public static boolean isEmptyResponse(String response) {
        if (response == null) return true;
        String c = cleanResponse(response);
        // An empty result covers both null-adjacent input and input made only of prompts and
        // whitespace.
        return c.isEmpty() || c.contains("NODATA");
    }

    /**
     * Checks if the response contains the mode 01 PID 00 reply header {@code 4100}
     * followed by its four data bytes.
     */
    public static boolean hasPidReply(String response) {
        if (response == null) return false;
        String c = cleanResponse(response);
        int idx = c.indexOf("4100");
        // "4100" plus 4 data bytes is 12 characters. The match is a plain substring search and
        // need not be byte-aligned.
        return (idx >= 0 && c.length() >= idx + 12);
    }

    /**
     * Returns {@code true} when {@code response} indicates a bus or connection error.
     *
     * @param response the raw response string
     * @return {@code true} when the response contains an error marker and no
     *         valid or negative reply
     */
    public static boolean isErrorResponse(String response) {
        if (response == null) return false;

        String upper = cleanResponse(response);
        // A PID 00 reply or a negative response in the same buffer outranks any error text, so
        // such buffers are never reported as errors.
        if (hasPidReply(upper)) return false;
        if (hasNegativeResponse(upper)) return false;

        if (upper.contains("CANERROR")) return true;
        if (upper.contains("BUSERROR")) return true;
        if (upper.contains("UNABLETOCONNECT")) return true;

        int busInit = upper.indexOf("BUSINIT");
        if (busInit >= 0) {
            // BUSINIT counts only when "ERROR" appears somewhere after it; BUSINIT followed by
            // anything else is not an error here.
            int err = upper.indexOf("ERROR", busInit);
            if (err >= 0) return true;
        }
        return false;
    }

    // ==================================================================
    // Full frame-based decoder
    // ==================================================================

    /**
     * Strips an ELM327 {@code SEARCHING...} prefix from the response so
     * subsequent byte parsing operates on the actual data.
     *
     * @return the text after {@code "..."}, or an empty string when
     *         {@code SEARCHING} has no following {@code "..."}
     */
    private static String stripSearching(String s) {
        int i = s.indexOf("SEARCHING");
        if (i < 0) return s;
        // Skip past "SEARCHING..."
        int end = s.indexOf("...", i);
        // A SEARCHING without a following "..." yields "", which decodeResponse maps to NO_DATA.
        if (end < 0) return "";
        return s.substring(end + 3);
    }

    /**
     * Decodes the data bytes of a reply for the given PID.
     *
     * <p>Pipeline:</p>
     * <ol>
     *   <li>Clean the response with {@link #cleanResponse}.</li>
     *   <li>Match adapter sentinels (NODATA/STOPPED/UNABLE/CANERROR
     *       /BUSINIT/BUSERROR/ {@code ?}) and map them to their statuses.</li>
     *   <li>Strip {@code SEARCHING...} prefix if present.</li>
     *   <li>Find the expected reply header: {@code 41XX} for OBD mode 01,
     *       {@code 62XXXX} for mode 0x22. If it is missing, a negative
     *       response {@code 7F} means {@code UNSUPPORTED}, anything else
     *       {@code INCOMPLETE}.</li>
     *   <li>Parse hex bytes after the header. If insufficient, return
     *       {@code INCOMPLETE}. If parsing fails, return {@code ERROR}.</li>
     * </ol>
     *
     * @param response raw response from the ELM327, may contain framing
     * @param pid      the PID definition we expect a reply for
     * @return a {@link ParseResult} (never {@code null}); on
     *         {@link ResponseStatus#OK} the {@link ParseResult#data}
     *         array has {@code pid.length} elements
     */
    public static ParseResult decodeResponse(String response, PidDefinition pid) {
        if (response == null) {
            return new ParseResult(ResponseStatus.NO_DATA, null);
        }
        String response2 = cleanResponse(response);
        if (response2.isEmpty()) {
            return new ParseResult(ResponseStatus.NO_DATA, null);
        }

        // Sentinel matches (must come before parsing — these mean the
        // buffer contains plain-English error tokens, not hex).
        if (response2.contains("NODATA")) {
            return new ParseResult(ResponseStatus.NO_DATA, null);
        }
        if (response2.contains("STOPPED")) {
            return new ParseResult(ResponseStatus.ERROR, null);
        }
        // "UNABLE" also matches "UNABLETOCONNECT".
        if (response2.contains("UNABLE")) {
            return new ParseResult(ResponseStatus.ERROR, null);
        }
        if (response2.contains("CANERROR")) {
            return new ParseResult(ResponseStatus.ERROR, null);
        }
        // BUSINIT is an error only when "ERROR" follows it, as in isErrorResponse.
        int busInit = response2.indexOf("BUSINIT");
        if (busInit >= 0 && response2.indexOf("ERROR", busInit) >= 0) {
            return new ParseResult(ResponseStatus.ERROR, null);
        }
        if (response2.contains("BUSERROR")) {
            return new ParseResult(ResponseStatus.ERROR, null);
        }
        if (response2.contains("?")) {
            return new ParseResult(ResponseStatus.UNSUPPORTED, null);
        }

        // Strip SEARCHING... prefix.
        response2 = stripSearching(response2);
        if (response2.isEmpty()) {
            return new ParseResult(ResponseStatus.NO_DATA, null);
        }

        // Build the expected reply header.
        int responseMode = pid.getResponseMode();
        boolean udsMode = pid.isUdsMode();
        int pidNum = pid.pid;
        String expectedHeader;
        // For example, mode 0x22 with pid 0x1103 expects "621103", and mode 0x01 with pid 0x0D
        // expects "410D".
        if (udsMode) {
            // Response is 62XXXX (0x22 -> 0x62, 2-byte PID).
            expectedHeader = String.format("%02X%04X",
                    responseMode, pidNum & 0xFFFF);
        } else {
            // Other modes: mode + 0x40 followed by a 1-byte PID.
            expectedHeader = String.format("%02X%02X",
                    responseMode, pidNum & 0xFF);
        }

        // The first occurrence anywhere wins, and it need not be byte-aligned.
        int headerAt = response2.indexOf(expectedHeader);
        if (headerAt < 0) {
            // No reply for this PID: a negative response means the
            // ECU rejected it, otherwise the reply is incomplete.
            if (hasNegativeResponse(response2)) {
                return new ParseResult(ResponseStatus.UNSUPPORTED, null);
            }
            return new ParseResult(ResponseStatus.INCOMPLETE, null);
        }

        // Parse `pid.length` data bytes immediately after the header.
        int dataStart = headerAt + expectedHeader.length();
        // Example: header "621103" at 0 with length 1 needs at least 8 characters. Characters past
        // pid.length bytes are ignored.
        if (response2.length() < dataStart + (pid.length * 2)) {
            return new ParseResult(ResponseStatus.INCOMPLETE, null);
        }
        int[] out = new int[pid.length];
        try {
            for (int i = 0; i < pid.length; i++) {
                int pos = dataStart + (i * 2);
                out[i] = Integer.parseInt(response2.substring(pos, pos + 2), 16);
            }
        } catch (NumberFormatException nfe) {
            return new ParseResult(ResponseStatus.ERROR, null);
        }
        return new ParseResult(ResponseStatus.OK, out);
    }

    /**
     * Finds and decodes a {@code 41XX} reply for the given PID in {@code response}
     * and returns the 4 data bytes that follow.
     *
     * @param response the raw response string
     * @param pid      the requested OBD PID (0x00..0xFF)
     * @return the four data bytes of the matching response, or {@code null}
     */
    public static int[] findPidBytes(String response, int pid) {
        if (response == null) return null;

        String c = cleanResponse(response);
        if (c.contains("NODATA")) return null;
        if (c.contains("?")) return null;

        // Skip SEARCHING... prefix
        int searchingIdx = c.indexOf("SEARCHING");
        if (searchingIdx >= 0) {
            int end = c.indexOf("...", searchingIdx);
            // This is the same rule as stripSearching: an unterminated SEARCHING leaves nothing to
            // search.
            if (end >= 0) c = c.substring(end + 3);
            else c = "";
        }

        String key = String.format("41%02X", pid & 0xFF);
        int idx = c.indexOf(key);
        // Each occurrence is tried in turn, starting one character later, so overlapping or
        // misaligned matches are also tried. An occurrence too close to the end is skipped rather
        // than ending the search.
        while (idx >= 0) {
            // Four data bytes are always taken, whatever the PID: 4 header characters plus 8 data
            // characters.
            int endIdx = idx + 12;
            if (endIdx <= c.length()) {
                String payload = c.substring(idx + 4, endIdx);
                try {
                    int a = Integer.parseInt(payload.substring(0, 2), 16);
                    int b = Integer.parseInt(payload.substring(2, 4), 16);
                    int cc = Integer.parseInt(payload.substring(4, 6), 16);
                    int d = Integer.parseInt(payload.substring(6, 8), 16);
                    return new int[]{a, b, cc, d};
                } catch (NumberFormatException ignored) {
                    // try next occurrence
                }
            }
            idx = c.indexOf(key, idx + 1);
        }
        return null;
    }

    /**
     * Decoded result pairing a {@link ResponseStatus} with the byte
     * array (only populated when status is {@link ResponseStatus#OK}).
     */
    public static final class ParseResult {
        /**
         * data is null for every status except OK.
         */
        public final ResponseStatus status;
        /** Data bytes (only when {@link #status} is {@link ResponseStatus#OK}). */
        public final int[] data;

        public ParseResult(ResponseStatus status, int[] data) {
            this.status = status;
            // The array is stored without copying.
            this.data = data;
        }
    }

    /**
     * Status of a decoded response.
     */
    public enum ResponseStatus {
        /** Successfully parsed the data bytes. */
        OK,
        /** Adapter reported NO DATA or the response was empty. */
        NO_DATA,
        /** Adapter reported an error or stopped, or the data could not be parsed. */
        ERROR,
        /** PID not supported (negative response {@code 7F}, or adapter answered "?"). */
        UNSUPPORTED,
        /** Response truncated or otherwise missing bytes. */
        INCOMPLETE
    }
}
