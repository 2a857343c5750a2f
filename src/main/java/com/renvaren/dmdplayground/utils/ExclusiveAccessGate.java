package com.renvaren.dmdplayground.utils;

/**
 * Lets one permission prompt open at a time, and the automatic (not user-asked) prompt only once
 * per run. A denial is worth telling the user only when they asked for the prompt themselves.
 */
public final class ExclusiveAccessGate {

    private boolean open;
    private boolean automaticUsed;
    private boolean openedAutomatically;

    /** Takes the gate; refused while a prompt is open, or for a second automatic prompt. */
    public synchronized boolean tryAcquire(boolean automatic) {
        if (open) return false;
        if (automatic && automaticUsed) return false;
        if (automatic) automaticUsed = true;
        open = true;
        openedAutomatically = automatic;
        return true;
    }

    /**
     * Frees the gate. Returns whether a denial should be reported: the prompt was open, it was
     * asked for by the user, and it was not granted.
     */
    public synchronized boolean release(boolean granted) {
        boolean report = open && !openedAutomatically && !granted;
        open = false;
        return report;
    }
}
