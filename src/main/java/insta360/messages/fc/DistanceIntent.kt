/*
 * Names distance intents as a Wire proto3 enum. Each constant carries a wire number, the companion
 * ADAPTER encodes constants as those numbers, and decoding turns numbers back into constants
 * through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class DistanceIntent(
  override val value: Int
) : WireEnum {
  DISTANCE_INTENT_UNKNOWN(0),

  DISTANCE_INTENT_CLOSE(1),

  DISTANCE_INTENT_BODY(2),

  DISTANCE_INTENT_FAR(3),

  DISTANCE_INTENT_UP(4),

  DISTANCE_INTENT_DOWN(5),

  /**
   * The wire number is the declared value, not the distance in the name: LEVEL_2M travels as 6 and
   * LEVEL_200M as 13.
   */
  DISTANCE_INTENT_LEVEL_2M(6),

  DISTANCE_INTENT_LEVEL_4M(7),

  DISTANCE_INTENT_LEVEL_6M(8),

  DISTANCE_INTENT_LEVEL_10M(9),

  DISTANCE_INTENT_LEVEL_20M(10),

  DISTANCE_INTENT_LEVEL_50M(11),

  DISTANCE_INTENT_LEVEL_100M(12),

  DISTANCE_INTENT_LEVEL_200M(13),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DistanceIntent> = object : EnumAdapter<DistanceIntent>(
      DistanceIntent::class,
      Syntax.PROTO_3,
      DISTANCE_INTENT_UNKNOWN
    ) {
      override fun fromValue(value: Int): DistanceIntent? = DistanceIntent.fromValue(value)
    }

    /**
     * Maps 0..13 one to one and returns null for 14 or more and for negatives. UNKNOWN, the
     * adapter's identity, is not returned for them.
     */
    @JvmStatic
    fun fromValue(value: Int): DistanceIntent? = when (value) {
      0 -> DISTANCE_INTENT_UNKNOWN
      1 -> DISTANCE_INTENT_CLOSE
      2 -> DISTANCE_INTENT_BODY
      3 -> DISTANCE_INTENT_FAR
      4 -> DISTANCE_INTENT_UP
      5 -> DISTANCE_INTENT_DOWN
      6 -> DISTANCE_INTENT_LEVEL_2M
      7 -> DISTANCE_INTENT_LEVEL_4M
      8 -> DISTANCE_INTENT_LEVEL_6M
      9 -> DISTANCE_INTENT_LEVEL_10M
      10 -> DISTANCE_INTENT_LEVEL_20M
      11 -> DISTANCE_INTENT_LEVEL_50M
      12 -> DISTANCE_INTENT_LEVEL_100M
      13 -> DISTANCE_INTENT_LEVEL_200M
      else -> null
    }
  }
}
