/*
 * Maps the four ResultIndex protobuf enum numbers to constants and back. It also provides an
 * adapter that Wire message code uses to read and write this enum as a proto3 varint.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class ResultIndex(
  public override val `value`: Int,
) : WireEnum {
  RESULT_INDEX_UNSPECIFIED(0),
  RESULT_INDEX_APEI(1),
  RESULT_INDEX_CLIP(2),
  RESULT_INDEX_PLANE(3),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ResultIndex> = object : EnumAdapter<ResultIndex>(
      ResultIndex::class,
      Syntax.PROTO_3,
      RESULT_INDEX_UNSPECIFIED
    ) {
      // Delegates to the companion lookup; a null return makes the adapter reject the number
      // during decode.
      protected override fun fromValue(`value`: Int): ResultIndex? = ResultIndex.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): ResultIndex? = when (value) {
      0 -> RESULT_INDEX_UNSPECIFIED
      1 -> RESULT_INDEX_APEI
      2 -> RESULT_INDEX_CLIP
      3 -> RESULT_INDEX_PLANE
      else -> null
    }
  }
}
