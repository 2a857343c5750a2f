/*
 * Pairs the two rotation intent numbers, 0 for unknown and 1 for spin, with constants. ADAPTER and
 * fromValue use the same lookup.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class RotationIntent(
  override val `value`: Int,
) : WireEnum {
  ROTATION_INTENT_UNKNOWN(0),
  ROTATION_INTENT_SPIN(1),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<RotationIntent> = object :
        EnumAdapter<RotationIntent>(
      RotationIntent::class,
      Syntax.PROTO_3,
      ROTATION_INTENT_UNKNOWN
    ) {
      override fun fromValue(`value`: Int): RotationIntent? = RotationIntent.fromValue(value)
    }

    /**
     * Any value other than 0 or 1, for example 2, gives null, which the adapter treats as an
     * unrecognised constant.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): RotationIntent? = when (value) {
      0 -> ROTATION_INTENT_UNKNOWN
      1 -> ROTATION_INTENT_SPIN
      else -> null
    }
  }
}
