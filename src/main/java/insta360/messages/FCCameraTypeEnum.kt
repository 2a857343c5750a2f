/*
 * Maps camera-type numbers in proto3 messages to enum constants and supplies the Wire adapter that
 * writes each constant's value and reads numbers back through the companion lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FCCameraTypeEnum(override val value: Int) : WireEnum {
    CAMERA_TYPE_OV(0),
    CAMERA_TYPE_GNU(1),
    CAMERA_TYPE_IMX01F(2),
    CAMERA_TYPE_UNKNOWN(3);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): FCCameraTypeEnum? = when (value) {
            0 -> CAMERA_TYPE_OV
            1 -> CAMERA_TYPE_GNU
            2 -> CAMERA_TYPE_IMX01F
            3 -> CAMERA_TYPE_UNKNOWN
            else -> null
        }

        @JvmField
        public val ADAPTER: ProtoAdapter<FCCameraTypeEnum> = object : EnumAdapter<FCCameraTypeEnum>(
            FCCameraTypeEnum::class,
            Syntax.PROTO_3,
            CAMERA_TYPE_OV
        ) {
            override fun fromValue(value: Int): FCCameraTypeEnum? = FCCameraTypeEnum.fromValue(value)
        }
    }
}
