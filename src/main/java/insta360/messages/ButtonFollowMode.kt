/*
 * Defines a five-code protobuf-3 enum, 0 to 4, with each constant's value as its wire integer. The
 * companion ADAPTER encodes by value and decodes through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class ButtonFollowMode(
  override val `value`: Int
) : WireEnum {
  FOLLOW_UNKNOWN(0),
  FOLLOW_FULL(1),
  FOLLOW_PARM(2),
  FOLLOW_MODE(3),
  FOLLOW_NONE(4);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ButtonFollowMode> = object : EnumAdapter<ButtonFollowMode>(
      ButtonFollowMode::class, 
      Syntax.PROTO_3, 
      FOLLOW_UNKNOWN
    ) {
      override fun fromValue(`value`: Int) = ButtonFollowMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): ButtonFollowMode? = when (value) {
      0 -> FOLLOW_UNKNOWN
      1 -> FOLLOW_FULL
      2 -> FOLLOW_PARM
      3 -> FOLLOW_MODE
      4 -> FOLLOW_NONE
      else -> null
    }
  }
}
