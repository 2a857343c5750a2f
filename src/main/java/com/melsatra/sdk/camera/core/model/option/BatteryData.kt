package com.melsatra.sdk.camera.core.model.option

import insta360.messages.BatteryInfo

/** The camera's battery: level out of scale, and whether it runs on the charger. */
data class BatteryData(val level: Int, val scale: Int, val isCharging: Boolean) {

    companion object {
        @JvmStatic
        fun nativeOf(info: BatteryInfo) =
            BatteryData(info.battery_level, info.battery_scale, info.power_type == BatteryInfo.PowerType.ADAPTER_)
    }
}
