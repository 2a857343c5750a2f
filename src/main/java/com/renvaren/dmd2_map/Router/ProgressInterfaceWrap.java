/*
 * Pairs a progress listener with a remove flag. Both are fixed at construction and read back
 * through getters.
 */
package com.renvaren.dmd2_map.Router;

public class ProgressInterfaceWrap {
    final ProgressInterface listener;
    final boolean remove;
    public ProgressInterface getListener(){return listener;}
    public boolean getRemove() {return remove;}
    public ProgressInterfaceWrap(ProgressInterface progressInterface, boolean remove) {
        this.listener=progressInterface;
        this.remove=remove;
    }
}
