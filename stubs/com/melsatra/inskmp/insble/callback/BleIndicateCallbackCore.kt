// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.callback.BleIndicateCallbackCore (outside code no
// registry serves): the outcome of subscribing to a characteristic's indications, then each value it indicates.
package com.melsatra.inskmp.insble.callback

import com.melsatra.inskmp.insble.exception.BleExceptionCore

abstract class BleIndicateCallbackCore {
    abstract fun onIndicateSuccess()
    abstract fun onIndicateFailure(exception: BleExceptionCore)
    abstract fun onCharacteristicChanged(data: ByteArray?)
}
