/*
 * Defines the proto3 enum of preset command kinds and maps each one to its wire number. The
 * companion ADAPTER serializes it with Wire, using PRESET_CMD_UNKNOW (0) as the default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class PresetCommandType(
    override val value: Int
) : WireEnum {
    PRESET_CMD_UNKNOW(0),
    PRESET_CMD_CREATE(1),
    PRESET_CMD_DELETE(2),
    PRESET_CMD_QUERY(3);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PresetCommandType> = object : EnumAdapter<PresetCommandType>(
            PresetCommandType::class,
            Syntax.PROTO_3,
            PRESET_CMD_UNKNOW
        ) {
            override fun fromValue(`value`: Int): PresetCommandType? = PresetCommandType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): PresetCommandType? = when (value) {
            0 -> PRESET_CMD_UNKNOW
            1 -> PRESET_CMD_CREATE
            2 -> PRESET_CMD_DELETE
            3 -> PRESET_CMD_QUERY
            else -> null
        }
    }
}
