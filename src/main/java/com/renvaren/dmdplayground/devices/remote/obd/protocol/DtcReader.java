package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads stored, pending and permanent DTCs and clears them (service 04).
 */
public final class DtcReader {

    public interface DtcListCallback {
        void onDtcs(List codes);
        void onError(String message);
    }

    public interface ClearCallback {
        void onSuccess();
        void onError(String message);
    }

    public static final class DtcCode {
        // System letter: Powertrain, Chassis, Body or Network.
        public enum DtcSystem {
            POWERTRAIN, CHASSIS, BODY, NETWORK;

            public static DtcSystem fromLetter(char letter) {
                switch (letter) {
                    case 'B': return BODY;
                    case 'C': return CHASSIS;
                    case 'U': return NETWORK;
                    default: return POWERTRAIN;
                }
            }
        }
        public final String code;
        public final DtcSystem system;
        public DtcCode(String code) {
            this.code = code;
            // A null or empty code falls back to 'P', and fromLetter maps any unknown letter to
            // POWERTRAIN.
            char s = code != null && !code.isEmpty() ? code.charAt(0) : 'P';
            this.system = DtcSystem.fromLetter(s);
        }
    }

    public final Elm327Session link;

    /** Create a DTC reader backed by the given ELM327 session. */
    public DtcReader(Elm327Session link) {
        this.link = link;
    }

    public void readPendingDtcs(final DtcListCallback callback) {
        requestDtcs("07", callback);
    }

    public void readStoredDtcs(final DtcListCallback callback) {
        requestDtcs("03", callback);
    }

    public void readPermanentDtcs(final DtcListCallback callback) {
        requestDtcs("0A", callback);
    }

    /**
     * Request and parse DTCs for the given OBD-II mode.
     *
     * @param service the OBD service byte as a two-character hex string
     *                (e.g. "03" for stored, "07" for pending, "0A" for permanent).
     * @param callback receives the codes or an error; may be {@code null}. Parse
     *                 failures are logged and reported through {@code onError}.
     */
    public final void requestDtcs(final String service, final DtcListCallback callback) {
        link.sendCommand(service, 2000, new Elm327Session.ResponseListener() {
            @Override public void onResponse(String rawReply) {
                try {
                    List codes = parseDtcs(rawReply, service);
                    if (callback != null) callback.onDtcs(codes);
                } catch (Exception ex) {
                    Log.w("ObdDtcReader", "parse failed: " + ex.getMessage());
                    if (callback != null) callback.onError(ex.getMessage());
                }
            }
            @Override public void onError(String error) {
                if (callback != null) callback.onError(error);
            }
        });
    }

    /**
     * Parse raw ELM327 reply bytes into a list of decoded DTCs for a response
     * to the given OBD service ({@code "03"} stored, {@code "07"} pending,
     * {@code "0A"} permanent). Handles the positive-response header
     * ({@code 43 }/{@code 47 }/{@code 4A}) with an optional count byte,
     * all-zero padding, and repeated headers in multi-frame responses.
     */
    public static List parseDtcs(String reply, String service) {
        // EMPTY_LIST is immutable, so callers must copy it before adding codes.
        if (reply == null) return Collections.EMPTY_LIST;
        String clean = cleanResponse(reply);
        // No data means zero codes, not a failed parse.
        if (clean.isEmpty() || clean.contains("NODATA") || clean.contains("UNABLE")) {
            return Collections.EMPTY_LIST;
        }
        // Example: "03" gives 0x43 and marker "43"; "0A" gives 0x4A and marker "4A". A service
        // string that is not hex throws here, and requestDtcs reports that through onError.
        int responseSid = Integer.parseInt(service, 16) + 0x40;
        String responseMarker = String.format("%02X", responseSid);
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < clean.length(); ) {
            int marker = indexOfAligned(clean, responseMarker, i);
            if (marker < 0) break;
            int afterHeader = marker + 2;
            int afterFirstByte = afterHeader + 2;
            // A byte below 0x10 right after the marker is taken as a count byte and skipped.
            if (afterFirstByte <= clean.length()
                    && Integer.parseInt(clean.substring(afterHeader, afterFirstByte), 16) < 0x10) {
                afterHeader = afterFirstByte;
            }
            int nextMarker = indexOfAligned(clean, responseMarker, afterHeader);
            int end = nextMarker >= 0 ? nextMarker : clean.length();
            payload.append(clean, afterHeader, end);
            // Each segment runs only to the next marker, so repeated frame headers never enter the
            // payload.
            i = nextMarker >= 0 ? nextMarker : clean.length();
        }
        List codes = new ArrayList();
        String payloadText = payload.toString();
        // Four hex characters make one code, and a trailing partial word is ignored. The first
        // "0000" ends the list, and anything after it is dropped.
        for (int i = 0; i + 4 <= payloadText.length(); i += 4) {
            String word = payloadText.substring(i, i + 4);
            if ("0000".equals(word)) break;
            DtcCode decoded = parseDtcCode(word);
            if (decoded != null) codes.add(decoded);
        }
        return codes;
    }

    /**
     * Parse a single 4-hex-ascii DTC word like "0123" into a "P0123" code.
     * The two high bits choose the system letter (P/C/B/U), the next two
     * bits the first digit.
     */
    public static DtcCode parseDtcCode(String ascii) {
        if (ascii == null || ascii.length() != 4) return null;
        int value;
        try {
            value = Integer.parseInt(ascii, 16);
        } catch (NumberFormatException ex) {
            return null;
        }
        // An all-zero word is padding, not a code.
        if (value == 0) return null;
        // Two high bits = system type
        int systemBits = (value >> 14) & 0x3;
        char system;
        switch (systemBits) {
            case 0: system = 'P'; break;
            case 1: system = 'C'; break;
            case 2: system = 'B'; break;
            case 3: system = 'U'; break;
            default: system = 'P'; break;
        }
        int subNibble = (value >> 12) & 0x3;   // 0..3
        int rest = value & 0xFFF;
        String code = String.format("%c%d%03X", system, subNibble, rest);
        return new DtcCode(code);
    }

    public void clearDtcs(final ClearCallback callback) {
        // Service 04 → positive response "44".
        link.sendCommand("04", 2000, new Elm327Session.ResponseListener() {
            @Override
            public void onResponse(String response) {
                String clean = cleanResponse(response);
                // Success is a substring match, so "44" or "OK" anywhere in the cleaned reply
                // counts.
                if (clean.contains("44") || clean.contains("OK")) {
                    if (callback != null) callback.onSuccess();
                    return;
                }
                if (callback != null) {
                    callback.onError("Unexpected clear response: " + response);
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) callback.onError(error);
            }
        });
    }

    /** Find {@code marker} in {@code text} at or after {@code from}, only at a byte boundary. */
    private static int indexOfAligned(String text, String marker, int from) {
        int idx = text.indexOf(marker, from);
        while (idx >= 0 && (idx & 1) != 0) {
            idx = text.indexOf(marker, idx + 1);
        }
        return idx;
    }

    /** Clean a reply with {@link ObdResponseParser#cleanResponse} and drop "SEARCHING...". */
    private static String cleanResponse(String response) {
        if (response == null) {
            return "";
        }
        // "SEARCHING..." is removed after cleaning, so the rest of the parse sees only the reply
        // data.
        return ObdResponseParser.cleanResponse(response).replace("SEARCHING...", "");
    }
}
