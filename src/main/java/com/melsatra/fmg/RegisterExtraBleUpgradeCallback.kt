/*
 * Listens on the indicate characteristic of the separate BLE upgrade channel and forwards its
 * payloads to FmgCommDelegate. Each payload is posted to the delegate, hex-logged when tracing is
 * on, then handed to onExtraBleUpgradeNotify. A successful registration is reported to the given
 * RegisterBleCallback. A failed one is only logged, so that callback hears nothing on failure.
 */
package com.melsatra.fmg

import com.melsatra.camera.strategy.TraceUtil
import com.melsatra.common.Log
import com.melsatra.inskmp.insble.BleLogCore
import com.melsatra.inskmp.insble.callback.BleIndicateCallbackCore
import com.melsatra.inskmp.insble.exception.BleExceptionCore

internal class RegisterExtraBleUpgradeCallback(
    private val registerBleCallback: FmgCommDelegate.RegisterBleCallback,
    private val delegate: FmgCommDelegate
) : BleIndicateCallbackCore() {

    @OptIn(ExperimentalStdlibApi::class)
    override fun onCharacteristicChanged(data: ByteArray?) {
        // Handling runs through delegate.post rather than inline, and a null payload logs as null
        // and is forwarded as null.
        delegate.post {
            if (TraceUtil.TRACE) {
                val hexString = data?.toHexString(HexFormat.Default)
                Log.d(FmgCommDelegate.TAG, "nit extra ble upgrade notify data = $hexString")
            }
            delegate.onExtraBleUpgradeNotify(data)
        }
    }

    override fun onIndicateSuccess() {
        Log.d(FmgCommDelegate.TAG, "nit ota蓝牙升级indicate注册成功")
        registerBleCallback.onRegisterSuccess()
        BleLogCore.d("nit register extra ble upgrade success")
    }

    override fun onIndicateFailure(exception: BleExceptionCore) {
        Log.d(FmgCommDelegate.TAG, "ota蓝牙升级indicate注册失败")
        BleLogCore.d("nit register extra ble upgrade error $exception")
    }
}
