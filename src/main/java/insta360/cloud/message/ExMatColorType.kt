/*
 * Names two color layouts by proto3 integer code and supplies the Wire adapter that converts
 * between codes and constants, with RGBA at 0 as the default.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class ExMatColorType(override val value: Int) : WireEnum {
    RGBA(0),
    YUV_I420(1),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ExMatColorType> = object : EnumAdapter<ExMatColorType>(ExMatColorType::class, Syntax.PROTO_3, RGBA) {
            override fun fromValue(value: Int): ExMatColorType? = ExMatColorType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): ExMatColorType? = when (value) {
            0 -> RGBA
            1 -> YUV_I420
            else -> null
        }
    }
}
