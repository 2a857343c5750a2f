package com.renvaren.dmdplayground.devices.remote.obd;

import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener.ConnectionState;
import com.renvaren.dmdplayground.utils.CrashReporter;

/** @brief ELM327 init result: runs the capability scan on success,
 *         tears the link down and reports ERROR on failure. */
public class InitCallback
            implements Elm327Session.InitListener {
    public final ObdClient client;
    public InitCallback(ObdClient client) { this.client = client; }

    @Override public void onInitialized() {
        client.runCapabilityScan();
    }

    @Override public void onError(String reason) {
        Log.w(ObdClient.TAG, "Init failed: " + reason);
        CrashReporter.addBreadcrumb("obd",
                "ELM327 init failed: " + reason);
        // Init failed — tear the socket down instead of leaving it
        // open in ERROR.
        client.transport.tearDown();
        // Surface to the UI.
    if (!client.listeners.isEmpty()) {
            client.mainHandler.post(() -> {
                for (ConnectionStateListener l
                        : client.listeners) {
                    l.onStateChanged(
                            ConnectionState.ERROR,
                            "ELM327 init failed: "
                            + reason);
                }
            });
    }
}
}
