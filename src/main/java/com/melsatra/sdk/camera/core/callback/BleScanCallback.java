/*
 * Listener interface for a device scan: start, each device as it is found, the final list, or an
 * error.
 */
package com.melsatra.sdk.camera.core.callback;

import com.melsatra.inskmp.insble.data.BleDeviceCore;

import java.util.List;

public interface BleScanCallback {
   void onError(Throwable throwable);

   void onFinished(List<BleDeviceCore> devices);

   void onScanning(BleDeviceCore device);

   void onStarted();
}
