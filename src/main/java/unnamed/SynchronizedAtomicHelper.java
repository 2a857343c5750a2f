/*
 * Lock-based compare-and-set operations for the future helper. Each cas method locks the future
 * itself, compares the field to the expected value by reference and writes the update only on a
 * match, returning whether it did. putNext and putThread write waiter fields directly without
 * locking.
 */
package unnamed;

public final class SynchronizedAtomicHelper extends FutureAtomicHelper {
    public SynchronizedAtomicHelper() {
        super(null);
    }

    @Override
    public final void putNext(FutureWaiter waiter, FutureWaiter next) {
        waiter.next = next;
    }

    @Override
    public final void putThread(FutureWaiter waiter, Thread thread) {
        waiter.thread = thread;
    }

    @Override
    public final boolean casListeners(FutureState future, FutureListener expected, FutureListener update) {
        synchronized (future) {
            // Reference comparison, not equals, so only the exact expected object counts as a
            // match.
            if (future.listeners == expected) {
                future.listeners = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean casValue(FutureState future, Object expected, Object update) {
        synchronized (future) {
            if (future.value == expected) {
                future.value = update;
                return true;
            }
            return false;
        }
    }

    @Override
    public final boolean casWaiters(FutureState future, FutureWaiter expected, FutureWaiter update) {
        synchronized (future) {
            if (future.waiters == expected) {
                future.waiters = update;
                return true;
            }
            return false;
        }
    }

}
