/*
 * Throws an IOException with the given message from a method that declares no checked exceptions.
 */
package unnamed;

import java.io.IOException;

public final class IoExceptions {

    public static void throwIoException(String message) {
        try {
            throw new IOException(message);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
