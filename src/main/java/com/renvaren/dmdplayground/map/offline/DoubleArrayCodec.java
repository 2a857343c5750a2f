package com.renvaren.dmdplayground.map.offline;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Binary codec for a list of double arrays. Wire format: int count, then for
 * each array its int length followed by that many doubles.
 * Decoding is defensive and returns null on any malformed/oversized input.
 */
public abstract class DoubleArrayCodec {

    /** Decodes bytes into double arrays, or null if the bytes are absent/malformed. */
    public static List<double[]> decodeDoubleArrays(byte[] bytes) {
        // Big-endian, the ByteBuffer default, on both sides. One array of two doubles takes 4 + 4
        // + 16 = 24 bytes.
        if (bytes == null || bytes.length < 4) return null;
        try {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            int count = buf.getInt();
            // Each array has at least its 4-byte length header: reject counts the payload can't back.
            if (count <= 0 || count > bytes.length / 4) return null;
            List<double[]> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int len = buf.getInt();
                // Bounding len by the bytes left keeps a corrupt length from allocating a huge
                // array.
                if (len < 0 || len > buf.remaining() / 8) return null;
                double[] values = new double[len];
                for (int j = 0; j < len; j++) values[j] = buf.getDouble();
                out.add(values);
            }
            // Trailing bytes make the whole input invalid.
            return buf.hasRemaining() ? null : out;
        } catch (BufferUnderflowException ex) {
            return null;
        }
    }

    /** Encodes double arrays into bytes, or null for an empty/absent list; a null array is written with length 0. */
    public static byte[] encodeDoubleArrays(List<double[]> arrays) {
        // An empty list gives null, matching the decoder's rejection of count 0.
        if (arrays == null || arrays.isEmpty()) return null;
        int size = 4;
        for (double[] a : arrays) size += 4 + (a == null ? 0 : a.length * 8);
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putInt(arrays.size());
        for (double[] a : arrays) {
            // A null array decodes back as an empty array, not as null.
            int len = a == null ? 0 : a.length;
            buf.putInt(len);
            for (int j = 0; j < len; j++) buf.putDouble(a[j]);
        }
        return buf.array();
    }
}
