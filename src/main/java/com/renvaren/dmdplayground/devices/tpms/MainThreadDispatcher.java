package com.renvaren.dmdplayground.devices.tpms;

import android.os.Looper;

public class MainThreadDispatcher implements TpmsStore.StoreListener {
    public final TpmsManager owner;

    public MainThreadDispatcher(TpmsManager owner) {
        this.owner = owner;
    }

    /** Processes the reading on the main thread, posting it there when called from another thread. */
    @Override
    public void onReading(SensorReading reading) {
        if (reading == null) return;
        // On the main thread the reading is processed inline; otherwise it is posted. Either way
        // TpmsManager state is touched on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            owner.processReading(reading);
        } else {
            owner.mainHandler.post(() -> owner.processReading(reading));
        }
    }
}
