package com.renvaren.dmdplayground.nav;

import java.util.function.Consumer;

/**
 * Holds one long-lived component for NavCore. publish replaces the held one (releasing the replaced
 * one through the given callback); wrap hands out the held one when there is one, so a later consumer
 * takes it over, and releases the offered one it does not keep.
 */
public final class ValueDispatcher {

    private final Consumer<Object> release;
    private Object value;

    public ValueDispatcher(Consumer<Object> release) {
        this.release = release;
    }

    public synchronized void publish(Object next) {
        Object previous = value;
        value = next;
        if (previous != null && previous != next) release.accept(previous);
    }

    public synchronized Object wrap(Object offered) {
        if (value == null) {
            value = offered;
            return offered;
        }
        if (offered != null && offered != value) release.accept(offered);
        return value;
    }
}
