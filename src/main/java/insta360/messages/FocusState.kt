/*
 * Holds the focus states the camera's messages carry, each with its wire number. fromValue turns a
 * number back into a member, and the proto3 adapter decodes through it. FOCUS_STATE_UNKNOWN,
 * number 0, is the adapter's default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class FocusState(
  public override val `value`: Int,
) : WireEnum {
  FOCUS_STATE_UNKNOWN(0),
  FOCUS_STATE_DOING(1),
  FOCUS_STATE_SUCCESS(2),
  FOCUS_STATE_FAIL(3),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FocusState> = object : EnumAdapter<FocusState>(
      FocusState::class,
      Syntax.PROTO_3,
      FOCUS_STATE_UNKNOWN
    ) {
      override fun fromValue(value: Int): FocusState? = FocusState.fromValue(value)
    }

    /**
     * Only 0 to 3 map to members. Any other number, such as a state the enum does not list,
     * returns null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): FocusState? = when (value) {
      0 -> FOCUS_STATE_UNKNOWN
      1 -> FOCUS_STATE_DOING
      2 -> FOCUS_STATE_SUCCESS
      3 -> FOCUS_STATE_FAIL
      else -> null
    }
  }
}
