/*
 * Maps each live-broadcast option constant to the integer it carries on the protobuf wire, and
 * maps that integer back. The companion's ADAPTER passes decoding to fromValue, so the when table
 * there must stay in step with the constructor values. Any integer outside 0 to 11 yields null
 * instead of a constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class LiveBroadCastOptionType(
    override val value: Int
) : WireEnum {
    /**
     * Value 0 is the proto3 default, and this constant is also given to the adapter as its
     * identity value for unset fields.
     */
    LIVEBROADCAST_OPTION_UNKNOWN(0),

    LIVEBROADCAST_OPTION_RESOLUTION(1),

    LIVEBROADCAST_OPTION_ENABLE_AUTO_BITRATE(2),

    LIVEBROADCAST_OPTION_PREFER_VIDEO_BITRATE(3),

    LIVEBROADCAST_OPTION_PREFER_AUDIO_BITRATE(4),

    LIVEBROADCAST_OPTION_VIDEO_ENCODER(5),

    LIVEBROADCAST_OPTION_AUDIO_ENCODER(6),

    LIVEBROADCAST_OPTION_PLATFORM(7),

    LIVEBROADCAST_OPTION_RTMP_ADDRESS(8),

    LIVEBROADCAST_OPTION_JUMP_FROM_TYPE(9),

    LIVEBROADCAST_OPTION_CLOSE_PARAMS(10),

    /**
     * Its value 11 equals the number of constants declared before it.
     */
    LIVEBROADCAST_OPTIONS_NUM(11);

    companion object {
        @JvmField
        var ADAPTER: ProtoAdapter<LiveBroadCastOptionType> = object : EnumAdapter<LiveBroadCastOptionType>(LiveBroadCastOptionType::class, Syntax.PROTO_3, LIVEBROADCAST_OPTION_UNKNOWN) {
            override fun fromValue(value: Int): LiveBroadCastOptionType? {
                return LiveBroadCastOptionType.fromValue(value)
            }
        }

        /**
         * Static for Java callers. Any constant added above needs a matching branch here, or
         * decoding its value returns null.
         */
        @JvmStatic
        fun fromValue(value: Int): LiveBroadCastOptionType? {
            return when (value) {
                0 -> LIVEBROADCAST_OPTION_UNKNOWN
                1 -> LIVEBROADCAST_OPTION_RESOLUTION
                2 -> LIVEBROADCAST_OPTION_ENABLE_AUTO_BITRATE
                3 -> LIVEBROADCAST_OPTION_PREFER_VIDEO_BITRATE
                4 -> LIVEBROADCAST_OPTION_PREFER_AUDIO_BITRATE
                5 -> LIVEBROADCAST_OPTION_VIDEO_ENCODER
                6 -> LIVEBROADCAST_OPTION_AUDIO_ENCODER
                7 -> LIVEBROADCAST_OPTION_PLATFORM
                8 -> LIVEBROADCAST_OPTION_RTMP_ADDRESS
                9 -> LIVEBROADCAST_OPTION_JUMP_FROM_TYPE
                10 -> LIVEBROADCAST_OPTION_CLOSE_PARAMS
                11 -> LIVEBROADCAST_OPTIONS_NUM
                else -> null
            }
        }
    }
}
