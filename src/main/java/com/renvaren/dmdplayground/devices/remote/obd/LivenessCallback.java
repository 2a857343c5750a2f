/*
 * Handles the reply to the ATI liveness probe that ObdClient sends on an idle READY link. Success
 * only clears the in-flight flag. Failure clears it too, then on the main thread shuts the link
 * and redials the saved address, unless a disconnect was requested.
 */
package com.renvaren.dmdplayground.devices.remote.obd;

import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session;
import com.renvaren.dmdplayground.utils.CrashReporter;

/** @brief Warm-resume liveness probe callback. */
public class LivenessCallback
            implements Elm327Session.ResponseListener {
    public final ObdClient client;
    public LivenessCallback(ObdClient client) { this.client = client; }

    @Override public void onResponse(String r) {
        // Clearing the flag lets the health check send another probe.
        client.probeInFlight = false;
        Log.d(ObdClient.TAG, "Warm-resume liveness OK: "
                + r.trim());
    }
    @Override public void onError(String reason) {
        client.probeInFlight = false;
        Log.w(ObdClient.TAG, "Warm-resume liveness FAILED ("
                + reason
                + ") — dropping dead socket and reconnecting");
        CrashReporter.addBreadcrumb("obd",
                "liveness probe FAILED on READY socket"
                        + " — reconnecting");
        // Dead socket — shut the link down, then reconnect.
        final String savedAddress = client.deviceAddress;
        client.mainHandler.post(() -> {
            if (savedAddress != null) {
                // Reconnects were aborted in the meantime.
                if (client.disconnectRequested) return;
                // shutdownLink sets stopRequested; connect clears it and, with the state no longer
                // READY, dials afresh.
                client.shutdownLink(false);
                client.connect(savedAddress);
            }
        });
    }
}
