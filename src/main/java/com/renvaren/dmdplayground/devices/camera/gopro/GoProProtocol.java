package com.renvaren.dmdplayground.devices.camera.gopro;

/**
 * Pure GoPro command/query frame builders and response parsers.
 *
 * Responses start with: [0 = command id][1 = status code][2..] = entries, each
 * entry being [id][length][value bytes].
 */
public abstract class GoProProtocol {

    /** Keep-alive. 0x5B with a 1-byte payload. */
    public static byte[] buildKeepAlive() {
        // 0x5B = command ID, 0x01 = single body byte, then 0x42.
        return new byte[] { 0x5B, 0x01, 0x42 };
    }

    /** Build the bodies for a SET_MODE command. Auto-chunks via GoProPacketFramer in the caller. */
    public static byte[] buildSetMode(int opMode) {
        // 0x3E = command ID, 0x02 = body length in bytes.
        return new byte[] { 0x3E, 0x02,
            (byte) ((opMode >>> 8) & 0xFF),
            (byte) ( opMode        & 0xFF) };
    }

    /**
     * Build a SUBSCRIBE_QUERY_BY_ID command (0x53) that registers push notifications
     * for any number of single-byte status field IDs.
     */
    public static byte[] buildSubscribe(byte... statusFieldIds) {
        // Command id then the field ids, with no length byte: ids 10, 70, 33, 35 give {0x53, 10,
        // 70, 33, 35}.
        byte[] out = new byte[1 + statusFieldIds.length];
        out[0] = 0x53;
        System.arraycopy(statusFieldIds, 0, out, 1, statusFieldIds.length);
        return out;
    }

    /** Build the body for a record-toggle Set command. 0x01 = SHUTTER. */
    public static byte[] buildRecordToggle(boolean start) {
        // 0x01 = SET_SHUTTER command, length=1, then 0x01 to start / 0x00 to stop.
        return new byte[] { 0x01, 0x01, (byte) (start ? 0x01 : 0x00) };
    }

    /** Parsed 2-byte response header (command id + status) — entries follow at offset 2. */
    public static final class Response {
        public final int commandId;
        public final int status;
        public Response(int commandId, int status) { this.commandId = commandId; this.status = status; }
    }

    public static Response parseResponse(byte[] body) {
        if (body == null || body.length < 2) return null;
        // Both bytes are masked to 0..255.
        return new Response(body[0] & 0xFF, body[1] & 0xFF);
    }

    // ── TLV iteration ──────────────────────────────────────
    public interface TlvListener { void onEntry(int fieldId, byte[] value); }

    /**
     * Walks the TLV entries of a response, skipping the 2-byte header
     * (commandId + status). Returns the status byte, or -1 if the body is
     * too short. Stops at the first truncated entry.
     */
    public static int forEachEntry(byte[] body, TlvListener listener) {
        // Example: {0x53, 0x00, 0x0A, 0x01, 0x01} yields one entry, id 10 with value {1}, and
        // returns 0.
        if (body == null || body.length < 2) return -1;
        int status = body[1] & 0xFF;
        int p = 2;
        while (p < body.length) {
            int id = body[p] & 0xFF;
            // A trailing id with no length byte ends the walk.
            if (p + 1 >= body.length) break;
            int len = body[p + 1] & 0xFF;
            // An entry running past the end stops the walk; entries before it were already
            // delivered.
            if (p + 2 + len > body.length) break;
            byte[] value = new byte[len];
            System.arraycopy(body, p + 2, value, 0, len);
            if (listener != null) listener.onEntry(id, value);
            p += 2 + len;
        }
        return status;
    }

    // ── Value helpers ──────────────────────────────────────
    /** Big-endian uint32 from the first 4 bytes of value, or -1. */
    public static long readUint32(byte[] value) {
        if (value == null || value.length < 4) return -1;
        // Example: {0x00, 0x00, 0x0E, 0x10} gives 3600; the long keeps values above 2^31 - 1
        // positive.
        return ((long) (value[0] & 0xFF) << 24)
             | ((long) (value[1] & 0xFF) << 16)
             | ((long) (value[2] & 0xFF) << 8)
             | ((long)  (value[3] & 0xFF));
    }

    public static int readUint8(byte[] value) {
        // -1 for null or empty, otherwise 0..255.
        if (value == null || value.length < 1) return -1;
        return value[0] & 0xFF;
    }
}
