package com.renvaren.dmdplayground.devices.tpms;

/**
 * Decodes the 13-byte TPMS frame taken from a BLE advertisement
 * (see TpmsScanner.extractFrame).
 *
 *   data[2..7]   sensor ID, formatted as 12 uppercase hex chars
 *   data[8..9]   pressure, little-endian, in hundredths
 *   data[11]     kind in the upper 4 bits (only 8 is accepted)
 *   data[12]     temperature, offset by -52
 *
 * Returns null for frames that don't pass validation.
 */
public abstract class TpmsDecoder {

    /** Parsed sensor reading returned by {@link #parseFrame}. */
    public static final class TpmsReading {
        public final String  sensorId;     // uppercase hex of data[2..7]
        public final double  pressure;     // raw value / 100
        public final int     temperature;  // data[12] - 52
        public final int     status;       // see toTwelveBitId
        public final int     kind;         // upper nibble of data[11]

        public TpmsReading(String sensorId, double pressure, int temperature, int status, int kind) {
            this.sensorId    = sensorId;
            this.pressure    = pressure;
            this.temperature = temperature;
            this.status      = status;
            this.kind        = kind;
        }
    }

    /**
     * Parse a 13-byte frame.
     * @return a reading, or null if length isn't 13 or the kind nibble of data[11] isn't 0x08.
     */
    public static TpmsReading parseFrame(byte[] data) {
        // The length check covers every fixed index below; data[12] is the last byte read.
        if (data == null || data.length != 13) return null;

        int b = data[11] & 0xFF;
        int kind = (b & 0xF0) >> 4;
        if (kind != 0x08) return null;

        String sensorId = toHex(data, 2, 6);

        // Little-endian, unsigned: data[8]=0x10 and data[9]=0x01 give 0x0110 = 272, which becomes
        // 2.72.
        int pressureRaw = ((data[9] & 0xFF) << 8) | (data[8] & 0xFF);
        double pressure = pressureRaw / 100.0;

        // The byte is read unsigned, so the result runs from -52 to 203. For example, 0x50 (80)
        // gives 28.
        int temperature = (data[12] & 0xFF) - 52;

        int status = toTwelveBitId(data[11] & 0xFF);

        return new TpmsReading(sensorId, pressure, temperature, status, kind);
    }

    /** Low nibble of byte11 shifted into bits 8..11, combined with the whole byte. */
    public static int toTwelveBitId(int byte11) {
        // Result is 0..0xFFF, and the kind nibble stays in bits 4..7: 0x85 gives 0x500 | 0x85 =
        // 0x585.
        return (((byte11 & 0x0F) << 8) | (byte11 & 0xFF));
    }

    /** Uppercase no-separator hex of data[offset..offset+len) */
    public static String toHex(byte[] data, int offset, int len) {
        // No bounds check: offset + len must lie within data, or the loop throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // The & 0xFF stops negative bytes from sign-extending into eight hex digits.
            sb.append(String.format("%02X", data[offset + i] & 0xFF));
        }
        return sb.toString();
    }
}
