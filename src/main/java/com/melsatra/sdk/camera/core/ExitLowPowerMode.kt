/*
 * Asks the camera to leave low-power mode by setting its access-camera-file state to the LOCK
 * native value; a failure is logged as a warning and never reaches the caller.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.model.capture.LockScreenState
import com.melsatra.sdk.common.log.Logger

internal suspend fun DeviceCoreImpl.exitLowPowerMode() {
  setAccessCameraFileState(LockScreenState.LOCK.nativeValue).onFailure {
    Logger.w("DeviceCoreImpl", "auto exit low power mode failed: ${it.message}")
  }
}
