/*
 * Forwards BLE wake-up results from the core callback to an optional listener, logging each
 * outcome first.
 */
package com.melsatra.sdk.camera.core.native_

import com.melsatra.inskmp.insble.callback.BleWakeupCallbackCore
import com.melsatra.sdk.camera.api.param.listener.BleWakeUpListener
import com.melsatra.sdk.common.log.Logger

/**
 * With a null listener both outcomes are still logged, but nothing is forwarded.
 */
internal class BleWakeUpCallback(private val listener: BleWakeUpListener?) : BleWakeupCallbackCore {

    override fun wakeupError(error: Int) {
        Logger.i("UnifiedTransport", "start ble wake up error = $error")
        listener?.onWakeUpError(error)
    }

    override fun wakeupSuccess() {
        Logger.i("UnifiedTransport", "start ble wake up success")
        listener?.onWakeUpSuccess()
    }
}
