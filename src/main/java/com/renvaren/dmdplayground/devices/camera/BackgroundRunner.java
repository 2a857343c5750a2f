package com.renvaren.dmdplayground.devices.camera;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Shared background thread for camera BLE I/O and other camera connect plumbing.
 */
public abstract class BackgroundRunner {

    /**
     * One thread, started at class load, for all camera I/O, so posted tasks run one at a time in
     * post order.
     */
    public static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("camera-ble-io");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * A null runnable is dropped without error.
     */
    public static void post(Runnable runnable) {
        if (runnable != null) handler.post(runnable);
    }
}
