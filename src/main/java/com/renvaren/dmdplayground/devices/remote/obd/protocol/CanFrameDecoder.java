package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.Locale;

/**
 * Picks the data bytes of one CAN ID out of the text an ELM327 prints while monitoring the bus
 * (ATMA), one frame a line, with or without the 3-digit header in front.
 */
public abstract class CanFrameDecoder {

    /** The first {@code length} data bytes of the first frame of {@code canId}, or null. */
    public static int[] decode(String raw, int canId, int length) {
        if (raw == null || length <= 0) return null;
        String header = String.format(Locale.US, "%03X", canId & 0x7FF);
        for (String line : raw.split("[\r\n>]+")) {
            String hex = line.replace(" ", "").toUpperCase(Locale.US);
            if (hex.isEmpty() || !hex.matches("[0-9A-F]+")) continue;
            // With headers on, the line starts with the ID; its data follows.
            if (hex.length() % 2 == 1 && hex.startsWith(header)) hex = hex.substring(3);
            if (hex.length() % 2 != 0 || hex.length() < length * 2) continue;
            int[] data = new int[length];
            for (int i = 0; i < length; i++) {
                data[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return data;
        }
        return null;
    }
}
