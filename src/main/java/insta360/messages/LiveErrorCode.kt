/*
 * Maps live error codes to their protobuf integers for Wire encoding and decoding. ADAPTER
 * delegates to fromValue, and any integer outside 0 to 5 decodes to null.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LiveErrorCode(
    override val value: Int
) : WireEnum {
    LIVE_ERROR_NONE(0),

    LIVE_ERROR_NORMAL(1),

    LIVE_ERROR_OVERHEART(2),

    LIVE_ERROR_NETWORK(3),

    LIVE_ERROR_TOKEN_EXPIRED(4),

    LIVE_ERROR_CAMERA_BUSY(5);

    companion object {
        /**
         * Declared as a mutable JVM static field, so Java code reads it directly. LIVE_ERROR_NONE
         * is the proto3 default and is given to the adapter as its identity value.
         */
        @JvmField
        var ADAPTER: ProtoAdapter<LiveErrorCode> = object : EnumAdapter<LiveErrorCode>(LiveErrorCode::class, Syntax.PROTO_3, LIVE_ERROR_NONE) {
            override fun fromValue(value: Int): LiveErrorCode? {
                return LiveErrorCode.fromValue(value)
            }
        }

        @JvmStatic
        fun fromValue(value: Int): LiveErrorCode? {
            return when (value) {
                0 -> LIVE_ERROR_NONE
                1 -> LIVE_ERROR_NORMAL
                2 -> LIVE_ERROR_OVERHEART
                3 -> LIVE_ERROR_NETWORK
                4 -> LIVE_ERROR_TOKEN_EXPIRED
                5 -> LIVE_ERROR_CAMERA_BUSY
                else -> null
            }
        }
    }
}
