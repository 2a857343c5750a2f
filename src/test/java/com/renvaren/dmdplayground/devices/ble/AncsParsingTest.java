package com.renvaren.dmdplayground.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** An iPhone notification (ANCS) announced on the notification source and its texts read from the data source. */
public class AncsParsingTest {

    private static void attr(ByteArrayOutputStream out, int id, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        out.write(id);
        out.write(v.length & 0xFF);
        out.write(v.length >> 8);
        out.write(v, 0, v.length);
    }

    @Test
    public void notificationSourceGivesCategoryUidAndFlags() {
        AncsNotification n = new AncsNotification(new byte[]{0, 0x04, 4, 1, 0x2A, 0x01, 0, 0});
        assertEquals("SOCIAL", n.getCategoryName());
        assertEquals(0x012A, n.getUidValue());
        assertTrue(n.isPreExisting());
        assertEquals("OTHER", new AncsNotification(new byte[]{0, 0, 99, 0, 0, 0, 0, 0}).getCategoryName());
        assertEquals("OTHER", new AncsNotification(new byte[3]).getCategoryName());
        assertEquals("NEWS", new AncsNotification(new byte[]{0, 0, 7, 0, 0, 0, 0, 0}).getCategoryName());
    }

    @Test
    public void dataSourceAttributesAreReassembledAcrossChunks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);                                   // command: get notification attributes
        out.write(new byte[]{0x2A, 0x01, 0, 0}, 0, 4);  // uid
        attr(out, 0, "Anna");
        attr(out, 1, "Ride group");
        String message = "Fuel stop in 10 km — café ☕ on the left, long text ".repeat(8);
        attr(out, 3, message);
        byte[] all = out.toByteArray();

        NotificationParser p = new NotificationParser();
        p.startParsing(Arrays.copyOfRange(all, 0, 7));        // header split mid-way
        assertFalse(p.isComplete());
        for (int i = 7; i < all.length; i += 20) p.addData(Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
        assertTrue(p.isComplete());
        p.extractAttributes();
        assertEquals("Anna", p.getTitle());
        assertEquals("Ride group", p.getSubtitle());
        assertEquals(message, p.getMessage());

        p.startParsing(Arrays.copyOfRange(all, 0, 3));
        assertEquals("a new notification clears the old texts", null, p.getTitle());
    }
}
