/*
 * Admits each new token value once, refusing non-positive indexes and repeats of the active token
 * until reset.
 */
package com.renvaren.dmdplayground.map.avoids;

public final class ChangeGate {
    public boolean active;
    public long token;

    public synchronized boolean tryAcquire(int index, long value) {
        if (index <= 0) return false;
        // Example: tryAcquire(1, 7) gives true, then false; reset makes it true again.
        if (active && token == value) return false;
        active = true;
        token = value;
        return true;
    }

    public synchronized void reset() {
        active = false;
    }
}
