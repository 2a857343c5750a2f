/*
 * Pairs a ProgressInterface listener with a boolean remove flag, both fixed at construction and
 * read back through getters.
 */
package com.renvaren.dmd2launcher.Map.Router;

public class ProgressInterfaceWrap {
    final ProgressInterface listener;

    public ProgressInterface getListener() {
        return listener;
    }

    public boolean getRemove() {
        return remove;
    }

    final boolean remove;

    public ProgressInterfaceWrap(ProgressInterface listener, boolean remove) {
        this.listener = listener;
        this.remove = remove;
    }
}
