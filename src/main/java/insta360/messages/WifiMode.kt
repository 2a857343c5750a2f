/*
 * Defines a proto3 enum with wire values 0 to 4, read and written as varints by its ADAPTER, which
 * defers to fromValue. AP (0) is the default and identity value, so a field holding it is not
 * encoded.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class WifiMode(
    override val value: Int,
) : WireEnum {
    AP(0),

    STA(1),

    P2P(2),

    Android_Aware(3),

    IOS_Aware(4),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WifiMode> = object : EnumAdapter<WifiMode>(
            WifiMode::class,
            Syntax.PROTO_3,
            AP
        ) {
            override fun fromValue(value: Int): WifiMode? = WifiMode.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): WifiMode? = when (value) {
            0 -> AP
            1 -> STA
            2 -> P2P
            3 -> Android_Aware
            4 -> IOS_Aware
            else -> null
        }
    }
}
