/*
 * Maps the integers 0 to 11 to named constants in both directions. Each constant carries its
 * number in value, fromValue turns a number back into a constant or null, and ADAPTER uses
 * fromValue to read and write the enum on the protobuf wire, with PTZ_OPTION_UNKNOWN as the proto3
 * default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

/**
 * 云台出厂类型
 */
enum class PTZFactoryType(override val value: Int) : WireEnum {
    PTZ_OPTION_UNKNOWN(0),

    /**
     * 链接测试
     */
    LINK_TEST(1),

    /**
     * 感应芯片
     */
    TOUCH_IC(2),

    /**
     * AF校准
     */
    AF_CORRECT(3),

    /**
     *  Hall开关测试
     */
    HALL_SWITCH(4),

    RC_KEY(5),

    SENSOR_SERIAL_GMS586(6),

    PTZ_GIMBAL_MIDPOINT_CALI(7),

    PTZ_INTER_DETECT(8),

    PTZ_MC_SELF_TEST(9),

    PTZ_CALIBRATION_MODE(10),

    /**
     * 出厂选项数量
     */
    PTZ_OPTIONS_NUM(11),

    ;

    companion object {
        /**
         * A number that fromValue doesn't know, such as 12 or -1, makes decoding throw
         * EnumConstantNotFoundException. A containing message may catch that and keep the number
         * as an unknown field.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<PTZFactoryType> = object : EnumAdapter<PTZFactoryType>(
            PTZFactoryType::class,
            Syntax.PROTO_3,
            PTZ_OPTION_UNKNOWN
        ) {
            override fun fromValue(`value`: Int): PTZFactoryType? = PTZFactoryType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): PTZFactoryType? = when (value) {
            0 -> PTZ_OPTION_UNKNOWN
            1 -> LINK_TEST
            2 -> TOUCH_IC
            3 -> AF_CORRECT
            4 -> HALL_SWITCH
            5 -> RC_KEY
            6 -> SENSOR_SERIAL_GMS586
            7 -> PTZ_GIMBAL_MIDPOINT_CALI
            8 -> PTZ_INTER_DETECT
            9 -> PTZ_MC_SELF_TEST
            10 -> PTZ_CALIBRATION_MODE
            // PTZ_OPTIONS_NUM decodes like any other member, so 11 is accepted as a wire value.
            11 -> PTZ_OPTIONS_NUM
            else -> null
        }
    }
}
