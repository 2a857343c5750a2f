/*
 * Logs the separate BLE upgrade notification payload as hex when tracing is on, then always passes
 * the raw bytes to onExtraBleUpgradeNotify.
 */
package com.melsatra.fmg

import com.melsatra.camera.strategy.TraceUtil
import com.melsatra.common.Log

/**
 * 处理 NIT 独立蓝牙升级通知数据
 */
@OptIn(ExperimentalStdlibApi::class)
internal fun FmgCommDelegate.notifyExtraBleUpgradeData(data: ByteArray) {
    if (TraceUtil.TRACE) {
        val hexString = data.toHexString(HexFormat.Default)
        Log.d(FmgCommDelegate.TAG, "nit extra ble upgrade notify data = $hexString")
    }
    onExtraBleUpgradeNotify(data)
}
