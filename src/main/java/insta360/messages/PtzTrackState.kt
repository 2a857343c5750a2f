/*
 * Defines the proto3 enum of PTZ track states, numbered 0 to 5, with a Wire adapter for reading
 * and writing it. TRACK_UNKNOWN (0) is the default that the adapter uses when the field is absent.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class PtzTrackState(
    override val value: Int
) : WireEnum {
    TRACK_UNKNOWN(0),
    TRACK_START(1),
    TRACK_ACTIVE(2),
    TRACK_RECOVERING(3),
    TRACK_END(4),
    TRACK_DETECTING(5);

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PtzTrackState> = object : EnumAdapter<PtzTrackState>(
            PtzTrackState::class,
            Syntax.PROTO_3,
            TRACK_UNKNOWN
        ) {
            override fun fromValue(`value`: Int): PtzTrackState? = PtzTrackState.fromValue(value)
        }

        @JvmStatic
        fun fromValue(`value`: Int): PtzTrackState? = when (value) {
            0 -> TRACK_UNKNOWN
            1 -> TRACK_START
            2 -> TRACK_ACTIVE
            3 -> TRACK_RECOVERING
            4 -> TRACK_END
            5 -> TRACK_DETECTING
            else -> null
        }
    }
}
