/*
 * Transfers a requested number of bytes between a ByteSource and a byte array, one prepared
 * segment at a time. The source is completed afterward even when a step throws.
 */
package unnamed;

public abstract class ByteCopier {
    public static final void writeTo(ByteSource source, byte[] b, int offset, int length) {
        PreparedSegment head = HeadPreparer.prepareRead(source, 1, null);
        try {
            do {
                // Each pass takes at most what the current segment holds. For example, with length
                // 10 and 4 bytes available it moves 4, then prepares another segment for the
                // remaining 6.
                int bytesToCopy = Math.min(length, head.getLimit() - head.getWritePosition());
                SegmentIo.writeTo(head, b, offset, bytesToCopy);
                offset += bytesToCopy;
                length -= bytesToCopy;
                if (length > 0) {
                    head = HeadPreparer.prepareRead(source, 1, head);
                }
            } while (length > 0);
        } finally {
            source.complete();
        }
    }

    // Bit 2 of mask selects offset 0, bit 4 selects the rest of the array as length.
    public static void writeTo(ByteSource source, byte[] b, int offset, int length, int mask, Object marker) {
        if ((mask & 2) != 0) {
            offset = 0;
        }
        writeTo(source, b, offset, (mask & 4) != 0 ? b.length - offset : length);
    }
}
