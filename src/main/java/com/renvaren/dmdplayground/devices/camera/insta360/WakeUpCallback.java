/*
 * Listener passed to bleWakeUp by the client's wake-up step. Each outcome is only logged: success
 * with the camera type and serial suffix it was built for, failure with the numeric code.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import android.util.Log;

import androidx.annotation.NonNull;

import com.melsatra.sdk.camera.api.param.listener.BleWakeUpListener;
import com.melsatra.sdk.camera.core.model.CameraType;

/** Reports the wake-up broadcast's outcome only; a broadcast error is just logged. */
public class WakeUpCallback implements BleWakeUpListener {
    private static final String TAG = "INSTA360-CLIENT";

    private final Insta360Client client;
    @NonNull
    private final CameraType cameraType;
    /**
     * The serial suffix as tryWakeUp passes it, which is the last six characters of the saved
     * serial.
     */
    private final String serial;

    public WakeUpCallback(Insta360Client client, @NonNull final CameraType cameraType, final String serial) {
        this.cameraType = cameraType;
        this.serial = serial;
        this.client = client;
    }

    @Override
    public void onWakeUpSuccess() {
        Log.d(TAG, "Wake-up beacon up for " + cameraType + "/" + serial);
    }

    @Override
    public void onWakeUpError(int error) {
        Log.w(TAG, "wake-up broadcast failed (code " + error + ")");
    }
}
