/*
 * Maps stream-status numbers in proto3 messages to enum constants, with a Wire adapter that writes
 * each constant's value and decodes numbers through the companion lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class FCCameraStreamStatus(override val value: Int) : WireEnum {
    STREAM_STATUS_NULL(0),
    STREAM_STATUS_READY(1),
    STREAM_STATUS_RUNNING(2),
    STREAM_STATUS_PRESTOP(3),
    STREAM_STATUS_ERROR(4);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): FCCameraStreamStatus? = when (value) {
            0 -> STREAM_STATUS_NULL
            1 -> STREAM_STATUS_READY
            2 -> STREAM_STATUS_RUNNING
            3 -> STREAM_STATUS_PRESTOP
            4 -> STREAM_STATUS_ERROR
            else -> null
        }

        /**
         * STREAM_STATUS_NULL (0) serves as the identity value, so the adapter's default is this
         * constant, not a Kotlin null.
         */
        @JvmField
        public val ADAPTER: ProtoAdapter<FCCameraStreamStatus> = object : EnumAdapter<FCCameraStreamStatus>(
            FCCameraStreamStatus::class,
            Syntax.PROTO_3,
            STREAM_STATUS_NULL
        ) {
            // Delegating here means the adapter and direct callers share one number-to-constant
            // table.
            override fun fromValue(value: Int): FCCameraStreamStatus? = FCCameraStreamStatus.fromValue(value)
        }
    }
}
