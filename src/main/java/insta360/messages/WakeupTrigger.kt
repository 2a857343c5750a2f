/*
 * Defines a proto3 enum with wire values 0 and 1, where WAKEUP_TRIGGER_UNKNOWN (0) is the default
 * and identity value. Its ADAPTER reads and writes varints and defers to fromValue for lookups.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class WakeupTrigger(
    override val value: Int,
) : WireEnum {
    WAKEUP_TRIGGER_UNKNOWN(0),

    WAKEUP_TRIGGER_ALBUM_PAGE(1),
    ;

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<WakeupTrigger> = object : EnumAdapter<WakeupTrigger>(
            WakeupTrigger::class,
            Syntax.PROTO_3,
            WAKEUP_TRIGGER_UNKNOWN
        ) {
            override fun fromValue(value: Int): WakeupTrigger? = WakeupTrigger.fromValue(value)
        }

        @JvmStatic
        fun fromValue(value: Int): WakeupTrigger? = when (value) {
            0 -> WAKEUP_TRIGGER_UNKNOWN
            1 -> WAKEUP_TRIGGER_ALBUM_PAGE
            else -> null
        }
    }
}
