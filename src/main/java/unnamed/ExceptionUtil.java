/*
 * Throws a given throwable without needing a throws clause, preferring a copy made by
 * ThrowableUtils.tryCopy; the Void return is never reached.
 */
package unnamed;

public abstract class ExceptionUtil {

    public static final Void fail(Throwable t) {
        return throwWithSuppressed(t);
    }

    public static final Void throwWithSuppressed(Throwable th) {
        try {
            Throwable e;
            try {
                e = ThrowableUtils.tryCopy(th, th);
            } catch (Throwable ignored) {
                e = null;
            }
            // A failed copy or a null copy falls back to throwing the original.
            throw e instanceof Throwable ? e : th;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

}
