package com.melsatra.sdk.camera.api.param.listener

interface BleWakeUpListener {
    fun onWakeUpSuccess()
    fun onWakeUpError(code: Int)
}
