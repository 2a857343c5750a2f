package unnamed;

/** A sink that does nothing, similar to /dev/null. */
public final class NullSink implements Sink {
  @Override public void write(Buffer2 source, long byteCount) {
    // Skipping consumes the bytes, so the source drains although nothing is kept.
    source.skip(byteCount);
  }

  @Override public void flush() {}

  @Override public Timeout timeout() {
    return Timeout.NONE;
  }

  @Override public void close() {}
}
