/*
 * Proto3 enum of submode option kinds, converted to and from wire integers through ADAPTER.
 * ADAPTER calls fromValue and uses SUBMODE_OPTION_UNKNOWN (0) as the default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class SubmodeOptionType(
  override val `value`: Int,
) : WireEnum {
  SUBMODE_OPTION_UNKNOWN(0),
  SUB_SELF_TIMER(1),
  SUB_MODE_OPTIONS_TYPE_NUM(2),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SubmodeOptionType> = object : EnumAdapter<SubmodeOptionType>(
      SubmodeOptionType::class,
      Syntax.PROTO_3,
      SUBMODE_OPTION_UNKNOWN
    ) {
      override fun fromValue(`value`: Int): SubmodeOptionType? = SubmodeOptionType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): SubmodeOptionType? = when (value) {
      0 -> SUBMODE_OPTION_UNKNOWN
      1 -> SUB_SELF_TIMER
      2 -> SUB_MODE_OPTIONS_TYPE_NUM
      else -> null
    }
  }
}
