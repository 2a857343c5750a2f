package com.renvaren.dmdplayground.devices.camera.dji;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte-level builders and parsers for the camera protocol payloads used by
 * {@link DjiCameraClient}.  All fields are little-endian.
 */
public abstract class DjiPayloads {

    /** Build the 33-byte payload for the 0x00 / 0x19 camera-connection request (pairing request). */
    public static byte[] buildPairingRequest(int deviceId, byte[] pairKey,
                                              int extra,
                                              int requestMode, int flag) {
        // 4+1+16+4+1+1+2+4 = 33 bytes. Offsets: 0 id, 4 key length, 5..20 key, 21 extra, 25 zero,
        // 26 mode, 27..28 flag, 29..32 zeros.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 1 + 16 + 4 + 1 + 1 + 2 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(deviceId);
        // Keys longer than 16 bytes are cut to 16. The length byte holds the count copied; a
        // 6-byte key gives 6 and ten zero bytes.
        int n = Math.min(pairKey.length, 16);
        buffer.put((byte) n);
        byte[] padded = new byte[16];
        System.arraycopy(pairKey, 0, padded, 0, n);
        buffer.put(padded);
        buffer.putInt(extra);
        buffer.put((byte) 0x00);
        buffer.put((byte) requestMode);
        // Only the low 16 bits of flag are kept.
        buffer.putShort((short) flag);
        buffer.put(new byte[4]);
        return buffer.array();
    }

    /**
     * Build the 9-byte acknowledgement for the camera's 0x00 / 0x19 connection request:
     * device id, extra byte, flag byte and three zero bytes.
     */
    public static byte[] buildControlCommand(int deviceId, int extra, byte flag) {
        // 9 bytes: id at 0..3, extra at 4, flag at 5, zeros at 6..8.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 5).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(deviceId);
        buffer.put((byte) extra);
        buffer.put(flag);
        buffer.put(new byte[3]);
        return buffer.array();
    }

    /**
     * Build the 9-byte payload of the 0x1D / 0x03 record command: device id, action byte
     * and four zero bytes.
     *
     * @param deviceId   the 4-byte device id
     * @param action     the record-action flag
     */
    public static byte[] buildRecordCommand(int deviceId, byte action) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + 1 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(deviceId);
        buffer.put(action);                          // record-action flag
        buffer.put(new byte[4]);                    // zero padding
        return buffer.array();
    }

    /** 6-byte subscription blob for the 0x1D / 0x05 status-push subscription. */
    public static byte[] buildSubscribe(byte topic, byte interval) {
        // Example: topic 0x03, interval 20 gives {0x03, 0x14, 0, 0, 0, 0}.
        return new byte[]{topic, interval, 0, 0, 0, 0};
    }

    /* ------------------------------------------------------------------ parsers */

    /** Mode byte at payload[37] of a 0x1D / 0x02 status push (needs at least 38 bytes). */
    public static Integer parseStatusCode(byte[] payload) {
        // All three status parsers require 38 bytes, even though this one reads only index 37.
        if (payload == null || payload.length < 38) return null;
        return payload[37] & 0xFF;
    }

    /** Recording flag of a 0x1D / 0x02 status push: payload[1] == 0x03 (needs at least 38 bytes). */
    public static Boolean parseRecording(byte[] payload) {
        if (payload == null || payload.length < 38) return null;
        return (payload[1] & 0xFF) == 0x03;
    }

    /** Little-endian int at payload[23..26] of a 0x1D / 0x02 status push (needs at least 38 bytes). */
    public static Integer parseCounter(byte[] payload) {
        if (payload == null || payload.length < 38) return null;
        // Reads offsets 23..26. Example: bytes 01 00 00 00 give 1.
        return ByteBuffer.wrap(payload, 23, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Parse the 33-byte camera-connection request laid out like {@link #buildPairingRequest}. */
    public static ResponseHeader parseHeader(byte[] payload) {
        // Same offsets as buildPairingRequest: mode at 26, data at 27..28, and flag taken from
        // offset 29, the first trailer byte.
        if (payload == null || payload.length < 33) return null;
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int deviceId = buffer.getInt();
        buffer.get();
        buffer.get(new byte[16]);
        buffer.getInt();
        buffer.get();
        int mode = buffer.get() & 0xFF;
        int data = buffer.getShort() & 0xFFFF;
        byte[] trailer = new byte[4];
        buffer.get(trailer);
        return new ResponseHeader(deviceId, mode, data, trailer[0]);
    }

    public static Integer parseHandshakeResult(byte[] payload) {
        if (payload == null || payload.length < 5) return null;
        // Result byte is at index 4, so at least 5 bytes are required.
        return payload[4] & 0xFF;
    }

    public static Integer parseRecordResult(byte[] payload) {
        if (payload == null || payload.length < 1) return null;
        return payload[0] & 0xFF;
    }

    public static final class ResponseHeader {
        public final int deviceId;
        public final int mode;
        public final int data;
        public final byte flag;

        public ResponseHeader(int deviceId, int mode, int data, byte flag) {
            this.deviceId = deviceId;
            this.mode = mode;
            this.data = data;
            this.flag = flag;
        }
    }
}
