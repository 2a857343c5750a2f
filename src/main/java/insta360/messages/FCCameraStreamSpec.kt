/*
 * Maps the two stream-spec numbers used in proto3 messages to enum constants and supplies the Wire
 * adapter that encodes and decodes them via the companion lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FCCameraStreamSpec(override val value: Int) : WireEnum {
    STREAM_SPEC_NORMAL(0),
    STREAM_SPEC_HIGH_FRAME_RATE(1);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): FCCameraStreamSpec? = when (value) {
            0 -> STREAM_SPEC_NORMAL
            1 -> STREAM_SPEC_HIGH_FRAME_RATE
            else -> null
        }

        @JvmField
        public val ADAPTER: ProtoAdapter<FCCameraStreamSpec> = object : EnumAdapter<FCCameraStreamSpec>(
            FCCameraStreamSpec::class,
            Syntax.PROTO_3,
            STREAM_SPEC_NORMAL
        ) {
            override fun fromValue(value: Int): FCCameraStreamSpec? = FCCameraStreamSpec.fromValue(value)
        }
    }
}
