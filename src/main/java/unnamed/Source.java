package unnamed;

import java.io.Closeable;

public interface Source extends Closeable {
    long read(Buffer sink, long byteCount);

    Timeout timeout();

    /**
     * Redeclared without Closeable's checked IOException.
     */
    @Override
    void close();
}
