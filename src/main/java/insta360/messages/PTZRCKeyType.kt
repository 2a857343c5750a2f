/*
 * Maps seven key constants to wire integers 0 to 6 for proto3 messages through a Wire adapter.
 * Encoding uses each constant's value, and decoding calls fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class PTZRCKeyType(
  override val value: Int
) : WireEnum {
  RC_KEY_RESET(0),

  RC_KEY_UP(1),

  RC_KEY_DOWN(2),

  RC_KEY_LEFT(3),

  RC_KEY_RIGHT(4),

  RC_KEY_MIDDLE(5),

  TP_KEY_PRESS(6);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PTZRCKeyType> = object : EnumAdapter<PTZRCKeyType>(
      PTZRCKeyType::class,
      Syntax.PROTO_3,
      RC_KEY_RESET
    ) {
      override fun fromValue(value: Int): PTZRCKeyType? = PTZRCKeyType.fromValue(value)
    }

    /**
     * Covers exactly 0 through 6. Adding a constant without a matching branch here would make its
     * value decode as unknown.
     */
    @JvmStatic
    fun fromValue(value: Int): PTZRCKeyType? = when (value) {
      0 -> RC_KEY_RESET
      1 -> RC_KEY_UP
      2 -> RC_KEY_DOWN
      3 -> RC_KEY_LEFT
      4 -> RC_KEY_RIGHT
      5 -> RC_KEY_MIDDLE
      6 -> TP_KEY_PRESS
      else -> null
    }
  }
}
