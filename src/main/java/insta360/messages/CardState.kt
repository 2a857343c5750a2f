/*
 * Gives the eight CardState constants fixed protobuf integers 0 to 7, with a proto3 ADAPTER that
 * writes each constant's value and reads integers back through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class CardState(
  override val value: Int,
) : WireEnum {
  STOR_CS_PASS(0),
  STOR_CS_NOCARD(1),
  STOR_CS_NOSPACE(2),
  STOR_CS_INVALID_FORMAT(3),
  STOR_CS_WPCARD(4),
  STOR_CS_OTHER_ERROR(5),
  STOR_CS_FORMATTING(6),
  STOR_CS_MOUNTING(7),
  ;

  companion object {
    /**
     * STOR_CS_PASS is the identity value, so a field holding it is omitted on the wire.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CardState> = object : EnumAdapter<CardState>(
        CardState::class,
        Syntax.PROTO_3,
        STOR_CS_PASS,
      ) {
      override fun fromValue(`value`: Int): CardState? = CardState.fromValue(value)
    }

    /**
     * Matches on the declared value, not the ordinal, so 7 yields STOR_CS_MOUNTING while 8 or -1
     * yields null, which the adapter reports as an unrecognized constant.
     */
    @JvmStatic
    fun fromValue(`value`: Int): CardState? = when (value) {
      0 -> STOR_CS_PASS
      1 -> STOR_CS_NOCARD
      2 -> STOR_CS_NOSPACE
      3 -> STOR_CS_INVALID_FORMAT
      4 -> STOR_CS_WPCARD
      5 -> STOR_CS_OTHER_ERROR
      6 -> STOR_CS_FORMATTING
      7 -> STOR_CS_MOUNTING
      else -> null
    }
  }
}
