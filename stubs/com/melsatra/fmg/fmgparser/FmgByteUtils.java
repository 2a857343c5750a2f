// Stand-in for the camera SDK's missing com.melsatra.fmg.fmgparser.FmgByteUtils (outside code no registry serves):
// the gimbal protocol's fixed-width integer and float fields, little-endian as BLE payloads are.
package com.melsatra.fmg.fmgparser;

public final class FmgByteUtils {

    public static final FmgByteUtils INSTANCE = new FmgByteUtils();

    private FmgByteUtils() {
    }

    private static byte[] littleEndian(long value, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    public byte[] longToUint32ByteArray(long value) {
        return littleEndian(value, 4);
    }

    public byte[] longToUint64ByteArray(long value) {
        return littleEndian(value, 8);
    }

    public byte[] floatToUint32ByteArray(float value) {
        return littleEndian(Float.floatToIntBits(value), 4);
    }

    public byte[] doubleToUint64ByteArray(double value) {
        return littleEndian(Double.doubleToLongBits(value), 8);
    }

    public int uint16BytesToInt(byte low, byte high) {
        return (low & 0xFF) | ((high & 0xFF) << 8);
    }

    public long uint64ByteArrayToLong(byte[] data) {
        long value = 0;
        for (int i = Math.min(8, data.length) - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
