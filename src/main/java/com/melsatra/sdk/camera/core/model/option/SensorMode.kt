package com.melsatra.sdk.camera.core.model.option

import com.melsatra.sdk.camera.core.model.BaseEnum

/** Which of the camera's lenses is active; nativeValue is the number of the protocol's SensorDevice. */
enum class SensorMode(override val nativeValue: Int) : BaseEnum {
    UNKNOWN(0),
    FRONT(1),
    REAR(2),
    ALL(3);

    companion object {
        @JvmStatic
        fun nativeOf(value: Int): SensorMode = entries.find { it.nativeValue == value } ?: UNKNOWN
    }
}
