package com.renvaren.dmd2launcher.RemoteNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class iPhoneConnectorTest {

    private static void attribute(ByteArrayOutputStream out, int id, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(id);
        out.write(bytes.length & 0xFF);
        out.write(bytes.length >> 8);
        out.write(bytes, 0, bytes.length);
    }

    @Test
    public void anAttributesAnswerBecomesTheLaunchersNotificationOnceComplete() {
        Map<Long, String> categories = new HashMap<>();
        categories.put(0x01020304L, "INCOMING_CALL");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(0);
        answer.write(new byte[]{4, 3, 2, 1}, 0, 4);
        attribute(answer, 0, "com.apple.mobilephone");
        attribute(answer, 1, "Anna");
        attribute(answer, 3, "Incoming call");
        byte[] whole = answer.toByteArray();

        byte[] firstPiece = java.util.Arrays.copyOf(whole, whole.length - 4);
        assertNull(iPhoneConnector.parseAttributes(firstPiece, categories));
        assertEquals("Anna!@&Incoming call!@&INCOMING_CALL!@&com.apple.mobilephone",
                iPhoneConnector.parseAttributes(whole, categories));
        // the request asks for the same notification, with title and message lengths little-endian
        byte[] request = iPhoneConnector.attributesRequest(0x01020304L);
        assertEquals(4, request[1]);
        assertEquals(1, request[4]);
        assertEquals(64, request[7]);
        assertEquals(1, request[11]);
    }
}
