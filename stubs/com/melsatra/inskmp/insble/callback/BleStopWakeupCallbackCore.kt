// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.callback.BleStopWakeupCallbackCore (outside
// code no registry serves): how the BLE layer reports the end of a stopped wake-up advertisement.
package com.melsatra.inskmp.insble.callback

abstract class BleStopWakeupCallbackCore {
    abstract fun stopWakeupSuccess()
    abstract fun stopWakeupError(errorCode: Int)
}
