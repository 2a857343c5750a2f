package com.renvaren.dmdplayground.map.hubpins;

import android.os.Handler;
import android.os.Looper;

/** Posts the pin layer's results back to the main thread. */
final class MainThread {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }
}
