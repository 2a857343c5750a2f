// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.callback.BleNotifyCallbackCore (outside code no
// registry serves): the outcome of subscribing to a characteristic's notifications, then each value it notifies.
package com.melsatra.inskmp.insble.callback

import com.melsatra.inskmp.insble.exception.BleExceptionCore

abstract class BleNotifyCallbackCore {
    abstract fun onNotifySuccess()
    abstract fun onNotifyFailure(exception: BleExceptionCore)
    abstract fun onCharacteristicChanged(data: ByteArray)
}
