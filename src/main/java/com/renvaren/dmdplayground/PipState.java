package com.renvaren.dmdplayground;

/** Whether the activity is in picture-in-picture, for views that must not move meanwhile. */
public final class PipState {

    private static volatile boolean inPipMode;

    private PipState() {}

    public static boolean isInPipMode() { return inPipMode; }

    public static void setInPipMode(boolean value) { inPipMode = value; }
}
