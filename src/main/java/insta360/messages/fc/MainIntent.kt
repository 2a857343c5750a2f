/*
 * Gives each intent code in a proto3 Wire message its enum constant. The fifteen constants carry
 * the contiguous values 0 through 14. ADAPTER writes a constant's value and reads through
 * fromValue, so the when table and the constructor values must stay in step.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class MainIntent(
  override val value: Int
) : WireEnum {
  MAIN_INTENT_UNKNOWN(0),
  MAIN_INTENT_FOLLOW(1),
  MAIN_INTENT_AWAY(2),
  MAIN_INTENT_ORBIT(3),
  MAIN_INTENT_ROCKET(4),
  MAIN_INTENT_COMET(5),
  MAIN_INTENT_TAKEOFF(6),
  MAIN_INTENT_LAND(7),
  MAIN_INTENT_BRAKE(8),
  MAIN_INTENT_STOP(9),
  MAIN_INTENT_FOLLOW_CYCLE(10),
  MAIN_INTENT_FOLLOW_SKI(11),
  MAIN_INTENT_PHOTO(12),
  MAIN_INTENT_RECORD_START(13),
  MAIN_INTENT_RECORD_STOP(14);

  companion object {
    /**
     * MAIN_INTENT_UNKNOWN is the adapter's identity value, the proto3 default that an absent field
     * reads as.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<MainIntent> = object : EnumAdapter<MainIntent>(
      MainIntent::class,
      Syntax.PROTO_3,
      MAIN_INTENT_UNKNOWN
    ) {
      override fun fromValue(value: Int) = MainIntent.fromValue(value)
    }

    /**
     * Any code outside 0..14, such as 15, falls to null.
     */
    @JvmStatic
    fun fromValue(value: Int): MainIntent? = when (value) {
      0 -> MAIN_INTENT_UNKNOWN
      1 -> MAIN_INTENT_FOLLOW
      2 -> MAIN_INTENT_AWAY
      3 -> MAIN_INTENT_ORBIT
      4 -> MAIN_INTENT_ROCKET
      5 -> MAIN_INTENT_COMET
      6 -> MAIN_INTENT_TAKEOFF
      7 -> MAIN_INTENT_LAND
      8 -> MAIN_INTENT_BRAKE
      9 -> MAIN_INTENT_STOP
      10 -> MAIN_INTENT_FOLLOW_CYCLE
      11 -> MAIN_INTENT_FOLLOW_SKI
      12 -> MAIN_INTENT_PHOTO
      13 -> MAIN_INTENT_RECORD_START
      14 -> MAIN_INTENT_RECORD_STOP
      else -> null
    }
  }
}
