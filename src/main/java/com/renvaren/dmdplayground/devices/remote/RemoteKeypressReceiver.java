package com.renvaren.dmdplayground.devices.remote;

/**
 * Gate for the remote's key presses: while {@link #disabled} is set (the launcher reports its
 * call UI on screen) the activity hands key events on untouched instead of acting on them.
 */
public final class RemoteKeypressReceiver {

    /** Set and cleared by the call-UI broadcast; read on every key event. */
    public static volatile boolean disabled;

    private RemoteKeypressReceiver() {}
}
