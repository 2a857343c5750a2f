/*
 * Maps each button press kind to a fixed wire integer for proto3 messages. ADAPTER decodes through
 * fromValue, which accepts only 0 through 8 and returns null for any other number. CLICK, at 0, is
 * the default identity value.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class ButtonPressType(override val value: Int) : WireEnum {
  CLICK(0),

  DOUBLE_CLICK(1),

  TRIPLE_CLICK(2),

  LONG_PRESS(3),

  SHUTDOWN_CLICK(4),

  SHUTDOWN_DOUBLE_CLICK(5),

  SHUTDOWN_TRIPLE_CLICK(6),

  SHUTDOWN_LONG_PRESS(7),

  BUTTON_PRESS_TYPE_NUM(8);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ButtonPressType> = object :
        EnumAdapter<ButtonPressType>(ButtonPressType::class, Syntax.PROTO_3, CLICK) {
      override fun fromValue(`value`: Int): ButtonPressType? = ButtonPressType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): ButtonPressType? = when (value) {
      0 -> CLICK
      1 -> DOUBLE_CLICK
      2 -> TRIPLE_CLICK
      3 -> LONG_PRESS
      4 -> SHUTDOWN_CLICK
      5 -> SHUTDOWN_DOUBLE_CLICK
      6 -> SHUTDOWN_TRIPLE_CLICK
      7 -> SHUTDOWN_LONG_PRESS
      8 -> BUTTON_PRESS_TYPE_NUM
      else -> null
    }
  }
}
