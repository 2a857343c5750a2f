package unnamed;

import java.io.IOException;
import java.util.Objects;

/**
 * Wrapper for {@link IOException}.
 */
public final class WrappedIOException extends IOException {

  /**
   * Create a new {@code WrappedIOException}.
   *
   * @param cause the underlying cause.
   */
  public WrappedIOException(final Throwable cause) {
    // A null cause fails here with NullPointerException instead of being stored.
    super(Objects.requireNonNull(cause));
  }
}
