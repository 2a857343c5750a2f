/*
 * Passes a PTZ indicate payload to the delegate's response handler, or does nothing with it when
 * the payload is null.
 */
package com.melsatra.fmg

import com.melsatra.camera.strategy.TraceUtil
import com.melsatra.common.Log
import java.nio.charset.Charset

@Suppress("ClassName")
internal class IndicatePtzCharacteristicChanged(
    private val data: ByteArray?,
    private val delegate: FmgCommDelegate
) {
    suspend operator fun invoke() {
        // The bytes are decoded to text only for this trace log, and the payload passed on is not
        // touched.
        if (TraceUtil.TRACE) {
            val string = data?.let { String(it, Charset.defaultCharset()) }
            Log.d(FmgCommDelegate.TAG, "executeNextTaskIfAvailable Ptz Indicate data = $string")
        }
        data?.let { delegate.onPtzResponse(it) }
    }
}
