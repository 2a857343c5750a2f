/*
 * Defines a proto3 enum of twelve results with wire values 0 to 11, read and written as varints by
 * its ADAPTER through fromValue. SUCCESS (0) is the identity value, so a proto3 field holding it
 * is not written, and an absent field decodes as SUCCESS. SUCCESS and CONNECT_SUCCESS are separate
 * constants with different numbers, 0 and 5.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class WifiConnectionResult(
    override val value: Int,
) : WireEnum {
    SUCCESS(0),

    TIMEOUT(1),

    ERROR_CONNECT_FAILED(2),

    PASSWORD_ERROR(3),

    UNABLE_ASSIGN_IP(4),

    CONNECT_SUCCESS(5),

    NO_SCAN_RESULT(6),

    ROUTER_LIMITED(7),

    SIGNAL_WEAK(8),

    UNSUPPORTED_SELF_SSID(9),

    UNSUPPORTED_ENCRYPTION(10),

    CHANNEL_FORBIDDEN(11),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WifiConnectionResult> = object : EnumAdapter<WifiConnectionResult>(
            WifiConnectionResult::class,
            Syntax.PROTO_3,
            SUCCESS
        ) {
            override fun fromValue(value: Int): WifiConnectionResult? =
                WifiConnectionResult.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): WifiConnectionResult? = when (value) {
            0 -> SUCCESS
            1 -> TIMEOUT
            2 -> ERROR_CONNECT_FAILED
            3 -> PASSWORD_ERROR
            4 -> UNABLE_ASSIGN_IP
            5 -> CONNECT_SUCCESS
            6 -> NO_SCAN_RESULT
            7 -> ROUTER_LIMITED
            8 -> SIGNAL_WEAK
            9 -> UNSUPPORTED_SELF_SSID
            10 -> UNSUPPORTED_ENCRYPTION
            11 -> CHANNEL_FORBIDDEN
            else -> null
        }
    }
}
