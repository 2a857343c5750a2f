/*
 * Passes a PTZ notify payload to the delegate's response handler; unlike the indicate path, this
 * payload cannot be null.
 */
package com.melsatra.fmg

import com.melsatra.camera.strategy.TraceUtil
import com.melsatra.common.Log
import java.nio.charset.Charset

@Suppress("ClassName")
internal class NotifyPtzCharacteristicChanged(
    private val data: ByteArray,
    private val delegate: FmgCommDelegate
) {
    suspend operator fun invoke() {
        // Text decoding happens only when tracing is on.
        if (TraceUtil.TRACE) {
            val string = String(data, Charset.defaultCharset())
            Log.d(FmgCommDelegate.TAG, "executeNextTaskIfAvailable Ptz notify data = $string")
        }
        delegate.onPtzResponse(data)
    }
}
