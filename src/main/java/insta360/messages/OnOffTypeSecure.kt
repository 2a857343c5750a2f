/*
 * Encodes a three-state on/off control as proto3 integers, which its Wire adapter reads back
 * through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class OnOffTypeSecure(override val value: Int) : WireEnum {
	CTRL_UNKNOWN(0),

	CTRL_ON(1),

	CTRL_OFF(2);

	companion object {
		/**
		 * CTRL_UNKNOWN, code 0, is the identity, so an unset field reads as unknown rather than as
		 * on or off.
		 */
		@JvmField
		val ADAPTER: ProtoAdapter<OnOffTypeSecure> = object : EnumAdapter<OnOffTypeSecure>(
			OnOffTypeSecure::class,
			Syntax.PROTO_3,
			CTRL_UNKNOWN
		) {
			override fun fromValue(value: Int): OnOffTypeSecure? = OnOffTypeSecure.fromValue(value)
		}

		@JvmStatic
		fun fromValue(value: Int): OnOffTypeSecure? {
			// 1 gives CTRL_ON and 2 gives CTRL_OFF, while 3 or more gives null.
			return when (value) {
				0 -> CTRL_UNKNOWN
				1 -> CTRL_ON
				2 -> CTRL_OFF
				else -> null
			}
		}
	}
}
