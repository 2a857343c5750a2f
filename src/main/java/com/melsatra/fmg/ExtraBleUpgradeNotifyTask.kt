/*
 * Suspend task that passes extra-BLE upgrade notification bytes on to the delegate, first logging
 * them as hex when tracing is on. A null payload is logged as "null" and still forwarded.
 */
package com.melsatra.fmg

import com.melsatra.camera.strategy.TraceUtil
import com.melsatra.common.Log

internal class ExtraBleUpgradeNotifyTask(private val data: ByteArray?, private val delegate: FmgCommDelegate) :
    suspend () -> Unit {

    @OptIn(ExperimentalStdlibApi::class)
    override suspend fun invoke() {
        if (TraceUtil.TRACE) {
            Log.d(
                FmgCommDelegate.TAG,
                "extra ble upgrade notify data = ${data?.toHexString(HexFormat.Default)}"
            )
        }
        delegate.onExtraBleUpgradeNotify(data)
    }
}
