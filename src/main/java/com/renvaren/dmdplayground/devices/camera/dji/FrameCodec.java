package com.renvaren.dmdplayground.devices.camera.dji;

/**
 * The DJI camera frame: SOF 0xAA, length (10 bits) and version (6 bits) little-endian, command
 * type, encryption, three reserved bytes, sequence (little-endian), CRC-16 of those 10 bytes,
 * then command set, command id and payload, and a CRC-32 of everything before it. The shortest
 * frame, with no payload, is 18 bytes.
 */
public abstract class FrameCodec {

    public static final int HEADER_LENGTH = 12;
    public static final int MIN_LENGTH = 18;

    /** Command type bit 5: the frame is a reply. */
    public static final int TYPE_REPLY = 0x20;

    /** One decoded frame. */
    public static final class Frame {
        public final int cmdType;
        public final int messageId;
        public final byte cmdSet;
        public final byte cmdId;
        public final byte[] payload;

        public Frame(int cmdType, int messageId, byte cmdSet, byte cmdId, byte[] payload) {
            this.cmdType = cmdType;
            this.messageId = messageId;
            this.cmdSet = cmdSet;
            this.cmdId = cmdId;
            this.payload = payload;
        }

        /** True for a reply frame, which answers the request with the same message id. */
        public boolean needsResponse() {
            return (cmdType & TYPE_REPLY) != 0;
        }
    }

    public static byte[] encode(byte cmdSet, byte cmdId, byte cmdType, int msgId, byte[] payload) {
        int dataLen = payload == null ? 0 : payload.length;
        int len = MIN_LENGTH + dataLen;
        byte[] out = new byte[len];
        out[0] = (byte) 0xAA;
        out[1] = (byte) (len & 0xFF);
        out[2] = (byte) ((len >> 8) & 0x03);                 // version 0
        out[3] = cmdType;
        out[8] = (byte) (msgId & 0xFF);
        out[9] = (byte) ((msgId >> 8) & 0xFF);
        int crc16 = crc16(out, 0, 10);
        out[10] = (byte) (crc16 & 0xFF);
        out[11] = (byte) ((crc16 >> 8) & 0xFF);
        out[12] = cmdSet;
        out[13] = cmdId;
        if (dataLen > 0) System.arraycopy(payload, 0, out, 14, dataLen);
        int crc32 = crc32(out, 0, len - 4);
        for (int i = 0; i < 4; i++) out[len - 4 + i] = (byte) (crc32 >>> (8 * i));
        return out;
    }

    /** The frame length its header declares, or -1 when fewer than 3 bytes are there. */
    public static int readLength(byte[] buf, int offset, int available) {
        if (available < 3) return -1;
        return (buf[offset + 1] & 0xFF) | ((buf[offset + 2] & 0x03) << 8);
    }

    /** The frame in {@code buf}, or null when its magic, length or checksums are wrong. */
    public static Frame decode(byte[] buf) {
        if (buf == null || buf.length < MIN_LENGTH || (buf[0] & 0xFF) != 0xAA) return null;
        int len = readLength(buf, 0, buf.length);
        if (len != buf.length) return null;
        int crc16 = (buf[10] & 0xFF) | ((buf[11] & 0xFF) << 8);
        if (crc16 != crc16(buf, 0, 10)) return null;
        int crc32 = 0;
        for (int i = 0; i < 4; i++) crc32 |= (buf[len - 4 + i] & 0xFF) << (8 * i);
        if (crc32 != crc32(buf, 0, len - 4)) return null;
        byte[] payload = new byte[len - MIN_LENGTH];
        System.arraycopy(buf, 14, payload, 0, payload.length);
        int msgId = (buf[8] & 0xFF) | ((buf[9] & 0xFF) << 8);
        return new Frame(buf[3] & 0xFF, msgId, buf[12], buf[13], payload);
    }

    /** CRC-16, polynomial 0x8005 reflected, seed 0x3AA3. */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0x3AA3;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc & 0xFFFF;
    }

    /** CRC-32, polynomial 0x04C11DB7 reflected, seed 0x3AA3. */
    public static int crc32(byte[] data, int offset, int length) {
        int crc = 0x3AA3;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
        }
        return crc;
    }
}
