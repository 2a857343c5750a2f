/*
 * Pairs a listener with a remove flag; both are fixed at construction and read back through
 * getters.
 */
package com.renvaren.dmd2_map.GpxManager;

public class GpxRTInterfaceWrap {
    final GpxRTCalculatorInterface listener;
    final boolean remove;

    public GpxRTCalculatorInterface getListener() {
        return listener;
    }

    public boolean getRemove(){
        return remove;
    }

    public GpxRTInterfaceWrap(GpxRTCalculatorInterface listener, boolean remove){
        this.listener=listener;
        this.remove=remove;
    }
}
