// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.callback.BleWakeupCallbackCore (outside code no
// registry serves): how the BLE layer reports the end of a wake-up advertisement to a sleeping camera.
package com.melsatra.inskmp.insble.callback

interface BleWakeupCallbackCore {
    fun wakeupSuccess()
    fun wakeupError(error: Int)
}
