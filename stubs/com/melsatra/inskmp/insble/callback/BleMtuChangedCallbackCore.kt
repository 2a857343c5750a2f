// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.callback.BleMtuChangedCallbackCore (outside code
// no registry serves): the outcome of asking a BLE device for a larger MTU.
package com.melsatra.inskmp.insble.callback

import com.melsatra.inskmp.insble.exception.BleExceptionCore

abstract class BleMtuChangedCallbackCore {
    abstract fun onMtuChanged(mtu: Int)
    abstract fun onSetMTUFailure(exception: BleExceptionCore)
}
