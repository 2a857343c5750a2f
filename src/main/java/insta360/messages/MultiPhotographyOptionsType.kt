/*
 * Numbers its six constants 0 through 5 for proto3 transfer through ADAPTER, with 0 as the
 * identity value. fromValue maps each number back to its constant and returns null for any other
 * number. The adapter relies on that null to reject input numbers it does not know.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class MultiPhotographyOptionsType(
  override val `value`: Int,
) : WireEnum {
  MULTI_PHOTOGRAPHY_OPTION_UNKNOWN(0),
  RESOLUTION(1),
  PHOTOGRAPHY_INTERNAL_FLOWSTATE(2),
  DIMENSION_TYPE(3),
  VISION_TYPE(4),
  MULTI_PHOTOGRAPHY_OPTIONS_TYPE_NUM(5),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<MultiPhotographyOptionsType> = object : EnumAdapter<MultiPhotographyOptionsType>(
      MultiPhotographyOptionsType::class,
      Syntax.PROTO_3,
      MULTI_PHOTOGRAPHY_OPTION_UNKNOWN
    ) {
      public override fun fromValue(`value`: Int): MultiPhotographyOptionsType? =
          MultiPhotographyOptionsType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): MultiPhotographyOptionsType? = when (value) {
      0 -> MULTI_PHOTOGRAPHY_OPTION_UNKNOWN
      1 -> RESOLUTION
      2 -> PHOTOGRAPHY_INTERNAL_FLOWSTATE
      3 -> DIMENSION_TYPE
      4 -> VISION_TYPE
      5 -> MULTI_PHOTOGRAPHY_OPTIONS_TYPE_NUM
      else -> null
    }
  }
}
