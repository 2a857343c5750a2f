/*
 * Encodes a positional intent (front, back, left or right) as the integers 1 to 4, with 0 reserved
 * for unknown. Decoding goes through fromValue, which yields null for any other number.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class PositionIntent(
  override val `value`: Int,
) : WireEnum {
  POSITION_INTENT_UNKNOWN(0),
  POSITION_INTENT_FRONT(1),
  POSITION_INTENT_BACK(2),
  POSITION_INTENT_LEFT(3),
  POSITION_INTENT_RIGHT(4),
  ;

  public companion object {
    /**
     * UNKNOWN is the identity, so a missing field decodes to it rather than to a direction.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<PositionIntent> = object : EnumAdapter<PositionIntent>(
      PositionIntent::class,
      Syntax.PROTO_3,
      POSITION_INTENT_UNKNOWN
    ) {
      override fun fromValue(`value`: Int): PositionIntent? = PositionIntent.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): PositionIntent? = when (value) {
      0 -> POSITION_INTENT_UNKNOWN
      1 -> POSITION_INTENT_FRONT
      2 -> POSITION_INTENT_BACK
      3 -> POSITION_INTENT_LEFT
      4 -> POSITION_INTENT_RIGHT
      else -> null
    }
  }
}
