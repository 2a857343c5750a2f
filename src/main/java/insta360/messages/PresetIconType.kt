/*
 * Defines the proto3 enum of preset icon kinds, numbered 0 to 10, and serializes it through a Wire
 * EnumAdapter. PRESETICON_UNKNOW (0) is the proto3 default, so a field that holds it is left off
 * the wire and is read back as this constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class PresetIconType(
    override val value: Int
) : WireEnum {
    PRESETICON_UNKNOW(0),
    PRESETICON_SKIING(1),
    PRESETICON_CYCLING(2),
    PRESETICON_OUTDOORS(3),
    PRESETICON_VLOG(4),
    PRESETICON_STARFIELD(5),
    PRESETICON_C1(6),
    PRESETICON_C2(7),
    PRESETICON_C3(8),
    PRESETICON_C4(9),
    PRESETICON_C5(10);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PresetIconType> = object : EnumAdapter<PresetIconType>(
            PresetIconType::class,
            Syntax.PROTO_3,
            PRESETICON_UNKNOW
        ) {
            // Delegates to the companion fromValue, so both lookups go through one table.
            override fun fromValue(`value`: Int): PresetIconType? = PresetIconType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): PresetIconType? = when (value) {
            0 -> PRESETICON_UNKNOW
            1 -> PRESETICON_SKIING
            2 -> PRESETICON_CYCLING
            3 -> PRESETICON_OUTDOORS
            4 -> PRESETICON_VLOG
            5 -> PRESETICON_STARFIELD
            6 -> PRESETICON_C1
            7 -> PRESETICON_C2
            8 -> PRESETICON_C3
            9 -> PRESETICON_C4
            10 -> PRESETICON_C5
            else -> null
        }
    }
}
