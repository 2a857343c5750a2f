/*
 * Decodes an eight-byte notification event header into final fields and carries title, subtitle
 * and message strings that callers set afterwards. A null payload, or one shorter than eight
 * bytes, gives an all-zero event in category 0.
 */
package com.renvaren.dmdplayground.devices.ble;

import androidx.annotation.Nullable;

public class AncsNotification {

    /**
     * The category byte indexes this table directly, so the order of the names has to match the
     * byte values received.
     */
    public static final String[] CATEGORY_NAMES = {
            "OTHER", "INCOMING_CALL", "MISSED_CALL", "VOICE_CALL", "SOCIAL",
            "SCHEDULE", "EMAIL", "NEWS", "HEALTH_AND_FITNESS", "BUSINESS_AND_FINANCE",
            "LOCATION", "ENTERTAINMENT"
    };

    public final int eventId;
    public final byte flags;
    public final int categoryId;
    public final String categoryName;
    public final byte[] uid;
    public String title;
    public String message;
    public String subtitle;

    public AncsNotification(@Nullable byte[] payload) {
        if (payload == null || payload.length < 8) {
            eventId = 0;
            flags = 0;
            categoryId = 0;
            categoryName = CATEGORY_NAMES[0];
            uid = new byte[]{0, 0, 0, 0};
            return;
        }

        eventId = payload[0] & 0xFF;
        flags = payload[1];
        int catId = payload[2] & 0xFF;
        // The byte is masked to 0..255, so any value of 12 or more falls back to index 0; for
        // example 0x0C becomes "OTHER".
        categoryId = (catId >= 0 && catId < CATEGORY_NAMES.length) ? catId : 0;
        categoryName = CATEGORY_NAMES[categoryId];
        // Byte 3 is skipped, and bytes 4 to 7 are copied into a new four-byte array.
        uid = new byte[]{payload[4], payload[5], payload[6], payload[7]};
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getUid() {
        return uid;
    }

    /**
     * Assembles the uid little-endian, so bytes {0x01, 0x02, 0x00, 0x00} give 513.
     */
    public int getUidValue() {
        if (uid == null || uid.length < 4) return 0;
        return (uid[0] & 0xFF) | ((uid[1] & 0xFF) << 8) |
                ((uid[2] & 0xFF) << 16) | ((uid[3] & 0xFF) << 24);
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Tests bit 0x04 of the flags byte, so a flags value of 0x06 returns true.
     */
    public boolean isPreExisting() {
        return (flags & 0x04) != 0;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
