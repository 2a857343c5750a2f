package com.melsatra.sdk.camera.core.model.option

import insta360.messages.ChargeboxConnectedStatus

/** The charging box's state as the camera reports it. */
data class ChargeBoxData(val status: ChargeboxConnectedStatus)
