package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import android.util.Log;

/**
 * Vehicle-info diagnostic queries (VIN, ECU name, calibration id).
 *
 * <p>All three use OBD mode {@code 0x09} (request vehicle information)
 * with a 2000 ms command timeout.</p>
 */
public final class ObdVehicleInfo {

    private static final String TAG = "ObdVehicleInfo";

    /**
     * Async callback for vehicle-info queries.
     */
    public interface InfoCallback {
        void onResult(String value);
        void onError(String error);
    }

    public final Elm327Session connection;

    /**
     * @param connection the active connection to query through
     */
    public ObdVehicleInfo(Elm327Session connection) {
        this.connection = connection;
    }

    // ==================================================================
    // Public queries
    // ==================================================================

    /** Reads the 17-character Vehicle Identification Number. */
    public void getVin(InfoCallback callback) { requestInfo("0902", callback, 17); }

    /** Reads the ECU name string (up to 20 ASCII chars). */
    public void getEcuName(InfoCallback callback) { requestInfo("090A", callback, 20); }

    /** Reads the calibration-id field (up to 16 ASCII chars). */
    public void getCalibrationId(InfoCallback callback) { requestInfo("0904", callback, 16); }

    // ==================================================================
    // Internals
    // ==================================================================

    public final void requestInfo(final String command,
                             final InfoCallback callback,
                             final int maxLen) {
        // Every query uses the same 2000 ms timeout.
        connection.sendCommand(command, 2000, new Elm327Session.ResponseListener() {
            @Override
            public void onResponse(String response) {
                try {
                    // The command minus its mode gives the info type; for example, "0902" gives
                    // "02", which means searching for marker "4902".
                    String value = extractVehicleInfoText(response, command.substring(2));
                    if (value != null && !value.isEmpty()) {
                        // Longer text is cut, not rejected; for a VIN, only the first 17
                        // characters are kept.
                        if (value.length() > maxLen) {
                            value = value.substring(0, maxLen);
                        }
                        if (callback != null) callback.onResult(value);
                    } else if (callback != null) {
                        callback.onError("Empty response");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "parse failed: " + e.getMessage());
                    if (callback != null) callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) callback.onError(error);
            }
        });
    }

    /**
     * Extracts ASCII text for a mode 09 vehicle-info response.
     *
     * <p>Every {@code "49 <pid>"} marker is followed by optional count bytes
     * and then ASCII data bytes. The marker and the count bytes are
     * stripped and the ASCII characters collected.</p>
     *
     * <p>Only printable characters ({@code 0x20..0x7E}) are kept.</p>
     *
     * @param response raw response (may be multi-frame)
     * @param pid      hex string identifying the info type ({@code "02"} for VIN)
     * @return the printable ASCII portion, trimmed
     */
    public static String extractVehicleInfoText(String response, String pid) {
        if (response == null) return "";
        // Removing "SEARCHING..." keeps its letters from being read as data.
        String r = ObdResponseParser.cleanResponse(response).replace("SEARCHING...", "");
        if (r.isEmpty() || r.contains("NODATA") || r.contains("UNABLE")) return "";

        // 1. Collect the data hex after every response marker.
        StringBuilder hex = new StringBuilder();
        String responseMarker = "49" + pid.toUpperCase();
        int idx = 0;
        while (idx < r.length()) {
            int markerAt = r.indexOf(responseMarker, idx);
            if (markerAt < 0) break;
            int dataStart = markerAt + responseMarker.length();
            if (dataStart + 2 <= r.length()) {
                // Non-hex characters here make parseInt throw; requestInfo turns that into
                // onError.
                int possibleCount = Integer.parseInt(
                        r.substring(dataStart, dataStart + 2), 16);
                // Skip a leading count byte (<= 0x0F).
                if (possibleCount <= 0x0F) {
                    dataStart += 2;
                }
            }
            // Skip a further leading byte <= 0x07 as a counter;
            // printable ASCII starts at 0x20.
            if (dataStart + 2 <= r.length()) {
                int possibleCounter = Integer.parseInt(
                        r.substring(dataStart, dataStart + 2), 16);
                // Both skip limits are below 0x20, so a printable first character is never
                // skipped.
                if (possibleCounter <= 0x07) {
                    dataStart += 2;
                }
            }
            // Data runs up to the next marker, so everything between two markers is treated as
            // data.
            int next = r.indexOf(responseMarker, dataStart);
            int dataEnd = next >= 0 ? next : r.length();
            // Take everything up to the next marker (or the end).
            String lineData = r.substring(dataStart, dataEnd);
            hex.append(lineData);
            // dataEnd is always past markerAt, so the loop always advances and ends.
            idx = dataEnd;
        }

        // 2. Bytes -> printable ASCII only.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            // Padding such as 0x00 and other non-printable bytes is dropped; for example, 0x31
            // becomes '1'.
            if (b >= 0x20 && b < 0x7F) {
                text.append((char) b);
            }
        }
        // The trim removes spaces, which the printable filter keeps, from both ends.
        return text.toString().trim();
    }
}
