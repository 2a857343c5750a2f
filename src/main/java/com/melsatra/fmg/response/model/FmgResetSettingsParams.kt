package com.melsatra.fmg.response.model

/** What a reset to defaults leaves on the gimbal: its settings and the user's trim in degrees. */
class FmgResetSettingsParams {
    var fmgSettingsParams: FmgSettingsParams? = null
    var degrees: Float = 0f
}
