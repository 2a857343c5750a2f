package com.melsatra.sdk.camera.api.param.listener

import com.melsatra.sdk.camera.core.model.option.ChargeBoxData

interface ChargeBoxStatusListener {
    fun onChargeBoxStatusChange(chargeBoxData: ChargeBoxData)
}
