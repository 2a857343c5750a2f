/*
 * Names the two auto-return modes and gives Wire a proto3 adapter that maps them to and from their
 * numbers, 0 and 1.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class AutoReturnMode(
  override val value: Int
) : WireEnum {
  SET_ALTITUDE(0),

  OPTIMAL(1),
  ;

  companion object {
    /**
     * SET_ALTITUDE is the identity, so it is the value an absent field decodes to.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<AutoReturnMode> = object : EnumAdapter<AutoReturnMode>(
      AutoReturnMode::class,
      Syntax.PROTO_3,
      SET_ALTITUDE
    ) {
      override fun fromValue(value: Int): AutoReturnMode? = AutoReturnMode.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): AutoReturnMode? = when (value) {
      0 -> SET_ALTITUDE
      1 -> OPTIMAL
      else -> null
    }
  }
}
