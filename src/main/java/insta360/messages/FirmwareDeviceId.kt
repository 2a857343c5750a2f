/*
 * Identifies which firmware target a message refers to (the main or screen SoC or MCU) as proto3
 * enum numbers 0 to 4. ADAPTER serialises constants by value and resolves decoded numbers through
 * fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FirmwareDeviceId(override val value: Int) : WireEnum {
    /**
     * Number 0 doubles as the adapter's identity value, so it is what a proto3 field of this type
     * reads as when unset.
     */
    FIRMWARE_DEVICE_ID_UNKNOWN(0),

    /**
     * 主soc设备
     */
    FIRMWARE_DEVICE_ID_MAIN_SOC(1),

    /**
     * 主mcu设备
     */
    FIRMWARE_DEVICE_ID_MAIN_MCU(2),

    /**
     * 屏soc设备
     */
    FIRMWARE_DEVICE_ID_SCREEN_SOC(3),

    /**
     * 屏mcu设备
     */
    FIRMWARE_DEVICE_ID_SCREEN_MCU(4),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<FirmwareDeviceId> = object : EnumAdapter<FirmwareDeviceId>(
            FirmwareDeviceId::class,
            Syntax.PROTO_3,
            FIRMWARE_DEVICE_ID_UNKNOWN
        ) {
            override fun fromValue(value: Int): FirmwareDeviceId? = FirmwareDeviceId.fromValue(value)
        }

        /**
         * fromValue(3) gives FIRMWARE_DEVICE_ID_SCREEN_SOC, while numbers outside 0 to 4 give
         * null, which makes the adapter's decode throw.
         */
        @JvmStatic
        fun fromValue(value: Int): FirmwareDeviceId? = when (value) {
            0 -> FIRMWARE_DEVICE_ID_UNKNOWN
            1 -> FIRMWARE_DEVICE_ID_MAIN_SOC
            2 -> FIRMWARE_DEVICE_ID_MAIN_MCU
            3 -> FIRMWARE_DEVICE_ID_SCREEN_SOC
            4 -> FIRMWARE_DEVICE_ID_SCREEN_MCU
            else -> null
        }
    }
}
