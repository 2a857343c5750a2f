/*
 * Lists five time-scale modes as proto3 enum codes 0 to 4 and gives Wire an adapter for them;
 * kDefaultValue at 0 is the value an absent field reads as.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class ExporterTimeScaleType(override val value: Int) : WireEnum {
    kDefaultValue(0),
    kInterpolateFinalFrame(1),
    kInterpolateFinalFrameAI(2),
    kInterpolateSourceFrame(3),
    kRepeatSingleSourceFrame(4),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ExporterTimeScaleType> = object : EnumAdapter<ExporterTimeScaleType>(ExporterTimeScaleType::class, Syntax.PROTO_3, kDefaultValue) {
            // Decoding routes every integer through fromValue below, so a new constant needs its
            // code both in the constructor list and in the when table.
            override fun fromValue(value: Int): ExporterTimeScaleType? = ExporterTimeScaleType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): ExporterTimeScaleType? = when (value) {
            0 -> kDefaultValue
            1 -> kInterpolateFinalFrame
            2 -> kInterpolateFinalFrameAI
            3 -> kInterpolateSourceFrame
            4 -> kRepeatSingleSourceFrame
            else -> null
        }
    }
}
