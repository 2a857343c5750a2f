/*
 * Lists eleven height intents with protobuf numbers 0 to 10 and converts between them for Wire
 * serialization. The adapter and fromValue use the same table, so adding a constant also requires
 * a new branch in fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class HeightIntent(
  override val `value`: Int,
) : WireEnum {
  HEIGHT_INTENT_UNKNOWN(0),
  HEIGHT_INTENT_LOW(1),
  HEIGHT_INTENT_FLAT(2),
  HEIGHT_INTENT_HIGH(3),
  HEIGHT_INTENT_RISE(4),
  HEIGHT_INTENT_UP(5),
  HEIGHT_INTENT_DOWN(6),
  HEIGHT_INTENT_LEVEL_4M(7),
  HEIGHT_INTENT_LEVEL_6M(8),
  HEIGHT_INTENT_LEVEL_10M(9),
  HEIGHT_INTENT_LEVEL_20M(10),
  ;

  public companion object {
    /**
     * HEIGHT_INTENT_UNKNOWN, number 0, is the proto3 identity and therefore the value of any unset
     * field.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<HeightIntent> = object : EnumAdapter<HeightIntent>(HeightIntent::class,
        Syntax.PROTO_3, HEIGHT_INTENT_UNKNOWN) {
      override fun fromValue(`value`: Int): HeightIntent? = HeightIntent.fromValue(`value`)
    }

    /**
     * Each number maps to exactly one constant, for example 7 to HEIGHT_INTENT_LEVEL_4M, and 11 or
     * above returns null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): HeightIntent? = when (`value`) {
      0 -> HEIGHT_INTENT_UNKNOWN
      1 -> HEIGHT_INTENT_LOW
      2 -> HEIGHT_INTENT_FLAT
      3 -> HEIGHT_INTENT_HIGH
      4 -> HEIGHT_INTENT_RISE
      5 -> HEIGHT_INTENT_UP
      6 -> HEIGHT_INTENT_DOWN
      7 -> HEIGHT_INTENT_LEVEL_4M
      8 -> HEIGHT_INTENT_LEVEL_6M
      9 -> HEIGHT_INTENT_LEVEL_10M
      10 -> HEIGHT_INTENT_LEVEL_20M
      else -> null
    }
  }
}
