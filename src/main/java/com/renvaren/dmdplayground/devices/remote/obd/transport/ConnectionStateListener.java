package com.renvaren.dmdplayground.devices.remote.obd.transport;

/** Receives connection state changes from an OBD transport. */
public interface ConnectionStateListener {

    /** Coarse connection state. */
    enum ConnectionState {
        /**
         * Only the states are defined here; which transitions occur, and in what order, is up to
         * the transport reporting them.
         */
        IDLE,
        CONNECTING,
        INITIALIZING,
        READY,
        DISCONNECTED,
        ERROR
    }

    /** Called with the new state and an optional detail text. */
    void onStateChanged(ConnectionState state, String detail);
}
