package com.renvaren.dmdplayground.devices.camera.gopro;

import java.util.ArrayList;

/**
 * Stateless GoPro BLE command framing utilities.
 *
 * <p>Framing rules:
 * <ul>
 *   <li>Command &lt;= 31 bytes  →  single 1-byte header [length], payload follows.</li>
 *   <li>Longer commands        →  2-byte header [0x20|hi5, lo8] + data.</li>
 *   <li>If the command does not fit into one 20-byte packet, the rest of the data is
 *       split into continuation packets, each prefixed with [0x80 | seq&0xF].</li>
 * </ul>
 */
public abstract class GoProPacketFramer {

    /**
     * Split a raw GoPro command payload into packets of at most 20 bytes with
     * the GoPro framing headers.
     */
    public static byte[][] splitIntoPackets(byte[] payload) {
        int len = payload.length;

        // Lengths up to 31 fit the 5-bit field of a one-byte header. Longer ones need two header
        // bytes, so the first packet carries one byte less data.
        int headerSize = (len <= 31) ? 1 : 2;
        int maxFirstPayload = 20 - headerSize;

        // Fast path: everything fits in one packet
        if (len <= maxFirstPayload) {
            // An empty payload yields a single one-byte packet holding 0x00.
            byte[] pkt = new byte[headerSize + len];
            writeHeader(pkt, len, headerSize);
            System.arraycopy(payload, 0, pkt, headerSize, len);
            return new byte[][]{pkt};
        }

        ArrayList<byte[]> packets = new ArrayList<>();

        // First packet: header + first data slice
        byte[] first = new byte[20];
        writeHeader(first, len, headerSize);
        System.arraycopy(payload, 0, first, headerSize, maxFirstPayload);
        packets.add(first);

        // Continuation packets: [0x80 | seq & 0x0F] + data
        int offset = maxFirstPayload;
        int seq = 0;
        while (offset < len) {
            // Each continuation spends one byte on its header, leaving 19 data bytes. Example: a
            // 50-byte command gives [0x20, 0x32] + 18 bytes, then [0x80] + 19, then [0x81] + 13.
            int chunk = Math.min(19, len - offset);
            byte[] pkt = new byte[1 + chunk];
            // Only the low four bits of the counter are sent, so the 17th continuation wraps back
            // to 0x80.
            pkt[0] = (byte) (0x80 | (seq & 0x0F));
            System.arraycopy(payload, offset, pkt, 1, chunk);
            packets.add(pkt);
            offset += chunk;
            seq++;
        }

        return packets.toArray(new byte[0][]);
    }

    public static void writeHeader(byte[] buf, int commandLength, int headerSize) {
        if (headerSize == 1) {
            buf[0] = (byte) (commandLength & 0x1F);
        } else {
            buf[0] = (byte) (0x20 | ((commandLength >>> 8) & 0x1F));   // 001 = extended 13-bit length
            buf[1] = (byte) (commandLength & 0xFF);
        }
    }

    // =========================================================================
    // Inbound packet reassembly
    // =========================================================================

    /**
     * Reassembles inbound GoPro BLE notification packets into complete logical
     * messages.
     *
     * <p>Feed raw BLE packets one at a time via {@link #feed(byte[])}. When a
     * complete message body is available the method returns the raw body bytes.
     * All intermediate calls return {@code null}.
     *
     * <p>Not thread-safe — callers must synchronize externally or confine to a
     * single thread.
     */
    public static final class PacketReassembler {

        public byte[] buffer = new byte[256];
        public int expectedLength = 0;
        public int receivedLength = 0;
        public boolean inProgress = false;

        /**
         * Process one BLE packet.
         *
         * @param pkt raw notification bytes
         * @return complete message body or {@code null}
         */
        public byte[] feed(byte[] pkt) {
            if (pkt == null || pkt.length == 0) return null;

            int idx;
            int firstByte = pkt[0] & 0xFF;

            if ((firstByte & 0x80) == 0) {
                // ── Start packet ──────────────────────────────────────────
                idx = 1;
                int hdrType = (firstByte >> 5) & 0x03;
                if (hdrType == 0) {
                    // 5-bit length in the header byte
                    expectedLength = firstByte & 0x1F;
                } else if (hdrType == 1) {
                    // 13-bit length across the header byte and the next byte
                    if (pkt.length < 2) return null;
                    // Example: bytes 0x21, 0x04 give (1 << 8) | 4 = 260.
                    expectedLength = ((firstByte & 0x1F) << 8) | (pkt[1] & 0xFF);
                    idx = 2;
                } else if (hdrType == 2) {
                    // 16-bit length in the next two bytes
                    if (pkt.length < 3) return null;
                    expectedLength = ((pkt[1] & 0xFF) << 8) | (pkt[2] & 0xFF);
                    idx = 3;
                } else {
                    // hdrType == 3: unsupported header — reset
                    reset();
                    return null;
                }

                // Zero-length messages and declared lengths above 8192 drop any partial message
                // instead of growing the buffer.
                if (expectedLength <= 0 || expectedLength > 8192) { reset(); return null; }
                // The buffer only grows and is reused across messages; it never shrinks.
                if (buffer.length < expectedLength) buffer = new byte[expectedLength];
                // A new start packet discards any message still being assembled.
                receivedLength = 0;
                inProgress = true;

            } else {
                // ── Continuation packet ───────────────────────────────────
                if (!inProgress) return null; // orphan continuation
                // The continuation's sequence nibble is not read; data is appended in arrival
                // order.
                idx = 1;
            }

            // Append data from this packet
            int toCopy = Math.min(pkt.length - idx, expectedLength - receivedLength);
            if (toCopy > 0) {
                System.arraycopy(pkt, idx, buffer, receivedLength, toCopy);
                receivedLength += toCopy;
            }

            if (receivedLength >= expectedLength) {
                // A copy is returned because the buffer is overwritten by the next message.
                byte[] result = new byte[expectedLength];
                System.arraycopy(buffer, 0, result, 0, expectedLength);
                reset();
                return result;
            }
            return null;
        }

        public final void reset() {
            inProgress = false;
            receivedLength = 0;
            expectedLength = 0;
        }
    }
}
