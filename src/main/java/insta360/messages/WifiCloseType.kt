/*
 * Defines a proto3 enum with wire values 0 to 2, read and written as varints by its ADAPTER, which
 * looks numbers up through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class WifiCloseType(
    override val value: Int,
) : WireEnum {
    NORMAL(0),

    SHUTDOWN(1),

    FW_UPDATE(2),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WifiCloseType> = object : EnumAdapter<WifiCloseType>(
            WifiCloseType::class,
            Syntax.PROTO_3,
            NORMAL
        ) {
            override fun fromValue(value: Int): WifiCloseType? = WifiCloseType.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): WifiCloseType? = when (value) {
            0 -> NORMAL
            1 -> SHUTDOWN
            2 -> FW_UPDATE
            else -> null
        }
    }
}
