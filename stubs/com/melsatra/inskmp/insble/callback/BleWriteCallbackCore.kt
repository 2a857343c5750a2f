// Stand-in for the camera SDK's missing com.melsatra.inskmp.insble.callback.BleWriteCallbackCore (outside code no
// registry serves): a write split into chunks reports each chunk written (current of total), or the failure.
package com.melsatra.inskmp.insble.callback

import com.melsatra.inskmp.insble.exception.BleExceptionCore

abstract class BleWriteCallbackCore {
    abstract fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?)
    abstract fun onWriteFailure(exception: BleExceptionCore)
}
