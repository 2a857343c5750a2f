package com.renvaren.dmdplayground.devices.camera.gopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** GoPro BLE commands cut into 20-byte packets and responses put back together and read. */
public class GoProFramingTest {

    @Test
    public void recordToggleFitsOnePacket() {
        byte[][] packets = GoProPacketFramer.splitIntoPackets(GoProProtocol.buildRecordToggle(true));
        assertEquals(1, packets.length);
        assertArrayEquals(new byte[]{0x03, 0x01, 0x01, 0x01}, packets[0]);
    }

    @Test
    public void longMessageSplitsAndReassembles() {
        byte[] msg = new byte[50];
        for (int i = 0; i < msg.length; i++) msg[i] = (byte) i;
        byte[][] packets = GoProPacketFramer.splitIntoPackets(msg);
        assertEquals(3, packets.length);
        assertEquals(0x20, packets[0][0] & 0xE0);              // extended 13-bit length header
        assertEquals(50, ((packets[0][0] & 0x1F) << 8) | (packets[0][1] & 0xFF));
        assertEquals((byte) 0x80, packets[1][0]);
        assertEquals((byte) 0x81, packets[2][0]);
        assertEquals(20, packets[0].length);

        GoProPacketFramer.PacketReassembler r = new GoProPacketFramer.PacketReassembler();
        assertNull(r.feed(packets[0]));
        assertNull(r.feed(packets[1]));
        assertArrayEquals(msg, r.feed(packets[2]));
    }

    @Test
    public void responseEntriesAreWalkedUntilATruncatedOne() {
        byte[] body = {0x53, 0x00, 0x0A, 0x01, 0x01, 0x46, 0x04, 0x00, 0x00, 0x0E, 0x10, 0x21, 0x05, 0x01};
        List<Integer> ids = new ArrayList<>();
        List<byte[]> values = new ArrayList<>();
        assertEquals(0, GoProProtocol.forEachEntry(body, (id, v) -> { ids.add(id); values.add(v); }));
        assertEquals(List.of(10, 70), ids);
        assertEquals(3600, GoProProtocol.readUint32(values.get(1)));
        assertEquals(-1, GoProProtocol.forEachEntry(new byte[]{0x53}, null));
    }
}
