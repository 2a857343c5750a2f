/*
 * Holds one process-wide Application in a static field, reachable through the INSTANCE singleton.
 * requireContext succeeds only after setContext has stored a non-null value.
 */
package com.melsatra.sdk.common;

import android.app.Application;

import com.melsatra.sdk.common.exception.SdkNotInitializedException;
import com.melsatra.sdk.common.kotlin.KotlinExtKt;

public final class InstaSDK {
    public static final InstaSDK INSTANCE;
    private static Application context;

    private InstaSDK() {
    }

    // Returns the stored application context, or a failure if the SDK was not initialized.
    public final Object requireContext_d1pmJ48() {
        Application app = context;
        if (app != null) {
            return app;
        } else {
            SdkNotInitializedException e = new SdkNotInitializedException(null, 1, null);
            return KotlinExtKt.failure(e);
        }
    }

    /**
     * Only the first non-null context is kept and later calls are ignored. A null argument leaves
     * the slot empty, so a later call can still fill it.
     */
    public final void setContext(Application context) {
        if (InstaSDK.context == null) {
            InstaSDK.context = context;
        }
    }

    static {
        InstaSDK instance = new InstaSDK();
        INSTANCE = instance;
    }
}
