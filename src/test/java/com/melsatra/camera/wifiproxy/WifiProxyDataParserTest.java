package com.melsatra.camera.wifiproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiProxyDataParserTest {

    @Test
    public void connectDataAndDisconnectFramesAreParsed() {
        byte[] address = "cam:80".getBytes(StandardCharsets.UTF_8);
        byte[] connect = new byte[6 + address.length];
        System.arraycopy(new byte[]{1, 0, 0x01, 0x02, 0x00, 0x07}, 0, connect, 0, 6);
        System.arraycopy(address, 0, connect, 6, address.length);
        assertEquals(new WifiProxyConnectData(0x0102, 7, "cam:80", true), WifiProxyDataParser.INSTANCE.parse(connect, true));

        WifiProxyMessageData message = (WifiProxyMessageData) WifiProxyDataParser.INSTANCE.parse(new byte[]{2, 0, 0, 3, 9, 8}, false);
        assertEquals(3, message.getChannelId());
        assertArrayEquals(new byte[]{9, 8}, message.getData());

        assertEquals(new WifiProxyDisconnectData(-1, false), WifiProxyDataParser.INSTANCE.parse(new byte[]{3, 0, (byte) 0xFF, (byte) 0xFF}, false));
    }

    @Test
    public void unknownTypeOrShortFrameGivesNull() {
        assertNull(WifiProxyDataParser.INSTANCE.parse(new byte[]{4, 0, 0, 1}, true));
        assertNull(WifiProxyDataParser.INSTANCE.parse(new byte[]{1, 0, 0}, true));
    }
}
