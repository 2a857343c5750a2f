/*
 * Notify-registration callback for the extra-BLE upgrade characteristic. Registration success or
 * failure is logged and forwarded to the given RegisterBleCallback. Each characteristic change is
 * not handled here: it is handed to the delegate through post as an ExtraBleUpgradeNotifyTask,
 * which does the processing.
 */
package com.melsatra.fmg

import com.melsatra.common.Log
import com.melsatra.inskmp.insble.BleLogCore
import com.melsatra.inskmp.insble.callback.BleNotifyCallbackCore
import com.melsatra.inskmp.insble.exception.BleExceptionCore

internal class RegisterExtraBleUpgradeCallback(
    private val registerBleCallback: FmgCommDelegate.RegisterBleCallback,
    private val delegate: FmgCommDelegate
) :
    BleNotifyCallbackCore() {

    override fun onNotifySuccess() {
        Log.d(FmgCommDelegate.TAG, "nit ota蓝牙升级notify注册成功")
        registerBleCallback.onRegisterSuccess()
        BleLogCore.d("nit register extra ble upgrade success")
    }

    override fun onNotifyFailure(exception: BleExceptionCore) {
        Log.d(FmgCommDelegate.TAG, "nit ota蓝牙升级notify注册失败")
        registerBleCallback.onRegisterFailure(exception)
        BleLogCore.d("nit register extra ble upgrade error $exception")
    }

    override fun onCharacteristicChanged(data: ByteArray) {
        delegate.post(ExtraBleUpgradeNotifyTask(data, delegate))
    }
}
