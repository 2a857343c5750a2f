/*
 * Starts one background thread, "device-scan", when the class loads and exposes a Handler on it,
 * so posted scan work runs there in order.
 */
package com.renvaren.dmdplayground.devices;

import android.os.Handler;
import android.os.HandlerThread;

public abstract class DeviceScanner {

    public static final Handler scanHandler;

    static {
        HandlerThread thread = new HandlerThread("device-scan");
        thread.start();
        scanHandler = new Handler(thread.getLooper());
    }

    public static Handler getScanHandler() {
        return scanHandler;
    }
}
