package com.renvaren.dmdplayground.devices.remote.obd.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import unnamed.IoExceptions;

/**
 * Reads an adapter response off a transport stream up to the {@code '>'}
 * prompt.
 *
 * <p>The read has an overall {@code timeoutMs} and a shorter
 * {@code idleTimeoutMs} that restarts on every byte read. Once the
 * {@code '>'} prompt is matched, bytes still buffered right after it are
 * drained as well, bounded by {@link #MAX_TRAILING_DRAIN_BYTES}.</p>
 */
public abstract class ObdResponseReader {
    /**
     * Caps the post-prompt drain so a stream that keeps delivering bytes cannot hold the caller
     * indefinitely.
     */
    private static final int MAX_TRAILING_DRAIN_BYTES = 4096;

    public static final class ReadResult {
        /** Total bytes consumed, including any trailing-drain bytes after the prompt. */
        public final int count;
        /** True if the {@code '>'} prompt was read. */
        public final boolean terminated;

        public ReadResult(int count, boolean terminated) {
            this.count = count;
            this.terminated = terminated;
        }

        /**
         * True if the {@code '>'} prompt was read, or if nothing was read
         * at all.
         */
        public boolean isComplete() {
            // A read that ends with zero bytes also counts as complete, for example an idle or
            // overall timeout with no reply. Only a partial reply without the prompt does not.
            return terminated || count == 0;
        }
    }

    /**
     * @param stream         the transport's input stream
     * @param isCancelled    polled while waiting; the read stops once it
     *                       returns true
     * @param timeoutMs      overall cap on the read
     * @param idleTimeoutMs  how long to keep waiting once bytes stop
     *                       arriving before giving up (restarted on
     *                       every successful byte read)
     */
    public static ReadResult readUntilPrompt(InputStream stream,
                                             BooleanSupplier isCancelled,
                                             long timeoutMs,
                                             long idleTimeoutMs)
            throws IOException {
        int count = 0;
        boolean terminated = false;
        long start = System.currentTimeMillis();
        long idleStart = start;

        // A zero or negative timeoutMs skips the loop and returns count 0, which isComplete()
        // accepts.
        while ((System.currentTimeMillis() - start) < timeoutMs
                && !isCancelled.getAsBoolean()) {
            // Polling available() keeps read() from blocking, so the timeouts and cancellation are
            // checked between bytes. The idle wait sleeps 4 ms per poll.
            if (stream.available() > 0) {
                int value = stream.read();
                if (value < 0) {
                    IoExceptions.throwIoException("EOF");
                    return null;
                }
                count++;
                idleStart = System.currentTimeMillis();
                if ((char) value == '>') {
                    terminated = true;
                    break;
                }
            } else if (System.currentTimeMillis() - idleStart < idleTimeoutMs) {
                try {
                    Thread.sleep(4L);
                } catch (InterruptedException e) {
                    // Restore the interrupt flag before turning the interrupt into an IOException,
                    // so callers can still see it.
                    Thread.currentThread().interrupt();
                    IoExceptions.throwIoException("Interrupted");
                    return null;
                }
            } else {
                break;
            }
        }

        // Trailing bytes are read only after a matched prompt and only while already available.
        // They are counted but their content is discarded.
        if (terminated) {
            int drained = 0;
            while (stream.available() > 0
                    && drained < MAX_TRAILING_DRAIN_BYTES
                    && stream.read() >= 0) {
                drained++;
            }
            count += drained;
        }
        return new ReadResult(count, terminated);
    }
}
