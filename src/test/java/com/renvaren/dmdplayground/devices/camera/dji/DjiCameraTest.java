package com.renvaren.dmdplayground.devices.camera.dji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DJI camera frames, and the handshake the camera's own connection request completes. */
@RunWith(RobolectricTestRunner.class)
public class DjiCameraTest {

    @Test
    public void cameraConnectionRequestCompletesTheHandshake() {
        DjiCameraClient client = new DjiCameraClient(RuntimeEnvironment.getApplication());
        client.state = DjiCameraClient.State.CONNECTING;
        client.transportListener.onReady();
        assertEquals(DjiCameraClient.State.HANDSHAKING, client.getState());

        // the camera's reply to our pairing request only can refuse; its own request (mode 2) accepts
        byte[] request = DjiPayloads.buildPairingRequest(0x1234, new byte[]{1, 2, 3}, 0, 0x02, 0);
        client.transportListener.onPacket(FrameCodec.encode((byte) 0x00, (byte) 0x19, (byte) 0x02, 77, request));
        assertEquals(DjiCameraClient.State.READY, client.getState());

    }

    @Test
    public void framesRoundTripAndCarryTheirLengthAndReplyBit() {
        byte[] payload = DjiPayloads.buildRecordCommand(0x33FF0000, (byte) 0x01);
        byte[] buf = FrameCodec.encode((byte) 0x1D, (byte) 0x03, (byte) FrameCodec.TYPE_REPLY, 0x1234, payload);
        assertEquals(18 + payload.length, buf.length);
        assertEquals(buf.length, FrameCodec.readLength(buf, 0, 3));
        FrameCodec.Frame f = FrameCodec.decode(buf);
        assertEquals(0x1234, f.messageId);
        assertEquals(0x1D, f.cmdSet);
        assertEquals(0x03, f.cmdId);
        assertArrayEquals(payload, f.payload);
        assertTrue(f.needsResponse());
        assertFalse(FrameCodec.decode(FrameCodec.encode((byte) 0, (byte) 0x19, (byte) 2, 1, null)).needsResponse());
    }

    @Test
    public void corruptOrShortFramesAreRejected() {
        byte[] buf = FrameCodec.encode((byte) 0x1D, (byte) 0x05, (byte) 2, 9, new byte[]{3, 1});
        byte[] header = buf.clone();
        header[8] ^= 0x01;                        // sequence changed: header CRC-16 fails
        assertNull(FrameCodec.decode(header));
        byte[] body = buf.clone();
        body[14] ^= 0x01;                         // payload changed: CRC-32 fails
        assertNull(FrameCodec.decode(body));
        byte[] magic = buf.clone();
        magic[0] = 0x55;
        assertNull(FrameCodec.decode(magic));
        assertNull(FrameCodec.decode(new byte[17]));
        assertEquals(-1, FrameCodec.readLength(buf, 0, 2));
    }
}
