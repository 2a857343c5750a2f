/*
 * Holds up to 8192 bytes of a buffer in a pooled segment, where the readable bytes sit between pos
 * and limit. push and pop link and unlink segments in the ring. split and share hand out prefixes,
 * either by sharing the array or by copying into a pooled segment. writeTo moves bytes between
 * segments, and compact uses it to merge a small tail segment into its predecessor and then
 * recycle itself.
 */
package unnamed;

import java.util.Arrays;

// A chunk of a byte buffer; segments are linked into a circular doubly linked list.
public final class BufferSegment {

    public static final Companion companion = new Companion(null);

    public BufferSegment prev;
    public BufferSegment next;

    public final byte[] data;
    /**
     * Readable bytes are data[pos, limit); pos moves forward as bytes are consumed.
     */
    public int pos;
    public int limit;

    /**
     * When set, other segments read the same array, so the space before pos may not be reclaimed
     * by shifting.
     */
    public boolean shared;
    /**
     * Only an owner segment may have bytes appended to it by writeTo.
     */
    public boolean owner;

    public BufferSegment() {
        this.data = new byte[8192];
        this.owner = true;
        this.shared = false;
    }

    public BufferSegment(byte[] data, int pos, int limit, boolean shared,
            boolean owner) {
        data.getClass();
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    public final void compact() {
        if (prev == this) {
            Failures.fail("cannot compact");
            return;
        }
        if (!prev.owner) return;
        // Room in prev is the free tail plus, when prev is unshared, its consumed prefix; e.g.
        // prev at pos 3000, limit 8000 gives 192 + 3000 = 3192 bytes, so a 2000-byte tail is
        // merged.
        int i = limit - pos;
        prev.getClass();
        int i2 = 8192 - prev.limit;
        prev.getClass();
        int i3 = prev.shared ? 0 : prev.pos;
        if (i > i2 + i3) return;
        prev.getClass();
        writeTo(prev, i);
        pop();
        SegmentPool.recycle(this);
    }

    public final BufferSegment pop() {
        // Null signals that this was the only segment in the ring.
        BufferSegment result = next == this ? null : next;
        prev.getClass();
        prev.next = this.next;
        next.getClass();
        next.prev = this.prev;
        prev = null;
        this.next = null;
        return result;
    }

    /**
     * Inserts the argument right after this and returns it, so calls can be chained.
     */
    public final BufferSegment push(BufferSegment bufferSegment) {
        bufferSegment.getClass();
        bufferSegment.prev = this;
        bufferSegment.next = next;
        BufferSegment bufferSegment2 = this.next;
        bufferSegment2.getClass();
        bufferSegment2.prev = bufferSegment;
        next = bufferSegment;
        return next;
    }

    /**
     * Marks this segment shared as well, so neither side shifts the common array.
     */
    public final BufferSegment share() {
        shared = true;
        return new BufferSegment(data, pos, limit, true, false);
    }

    public final BufferSegment split(int i) {
        // A count of zero or more than the readable bytes is rejected.
        if (i <= 0 || i > limit - pos) {
            ErrorsKt.fail("byteCount out of range");
            return null;
        }

        // Large prefixes share the backing array; small ones are copied into a pooled segment.
        BufferSegment bufferSegment;
        if (i >= 1024) {
            bufferSegment = share();
        } else {
            bufferSegment = SegmentPool.take();
            byte[] bArr = data;
            byte[] bArr2 = bufferSegment.data;
            int i2 = pos;
            ByteArrays.copyIntoDefault(bArr, bArr2, 0, i2, i2 + i, 2, null);
        }

        // For pos 100, limit 2100 and a count of 1500, the prefix covers 100..1600 and this
        // segment then starts at 1600.
        bufferSegment.limit = bufferSegment.pos + i;
        pos += i;

        prev.getClass();
        // The prefix goes before this segment so the bytes keep their order.
        prev.push(bufferSegment);
        return bufferSegment;
    }

    /**
     * Copies the whole array, so the result may be written without affecting other sharers.
     */
    public final BufferSegment unsharedCopy() {
        byte[] bArr = data;
        byte[] bArr2 = Arrays.copyOf(bArr, bArr.length);
        return new BufferSegment(bArr2, pos, limit, false, true);
    }

    public final void writeTo(BufferSegment bufferSegment, int i) {
        bufferSegment.getClass();
        if (!bufferSegment.owner) {
            Failures.fail("only owner can write");
            return;
        }

        // When the bytes do not fit after limit, the target's readable bytes are first shifted to
        // index 0, which is only allowed if it is unshared and everything fits in 8192.
        if (bufferSegment.limit + i > 8192) {
            if (bufferSegment.shared) throw new IllegalArgumentException();

            if ((bufferSegment.limit + i) - bufferSegment.pos > 8192)
                throw new IllegalArgumentException();
            byte[] bArr = bufferSegment.data;
            ByteArrays.copyIntoDefault(bArr, bArr, 0, bufferSegment.pos, bufferSegment.limit, 2, null);
            bufferSegment.limit -= bufferSegment.pos;
            bufferSegment.pos = 0;
        }

        byte[] bArr2 = data;
        byte[] bArr3 = bufferSegment.data;
        int i2 = bufferSegment.limit;
        int i3 = pos;
        ByteArrays.copyInto(bArr2, bArr3, i2, i3, i3 + i);
        bufferSegment.limit += i;
        pos += i;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
