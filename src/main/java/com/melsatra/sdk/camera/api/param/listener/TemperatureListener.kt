package com.melsatra.sdk.camera.api.param.listener

import insta360.messages.TemperatureState

interface TemperatureListener {
    fun onTemperatureUpdate(tempState: TemperatureState)
}
