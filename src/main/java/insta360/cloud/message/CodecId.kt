/*
 * Pairs the codec kinds with their protobuf numbers and gives Wire a ProtoAdapter that resolves
 * decoded numbers via fromValue, with NONECODEC(0) as the proto3 default.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class CodecId(
  override val `value`: Int,
) : WireEnum {
  NONECODEC(0),
  H264(27),
  H265(173),
  PRORES(147),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CodecId> = object : EnumAdapter<CodecId>(
      CodecId::class, 
      Syntax.PROTO_3, 
      NONECODEC
    ) {
      override fun fromValue(`value`: Int): CodecId? = CodecId.fromValue(value)
    }

    /**
     * Matches exact numbers, so 147 gives PRORES; unlisted numbers give null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): CodecId? = when (value) {
      0 -> NONECODEC
      27 -> H264
      147 -> PRORES
      173 -> H265
      else -> null
    }
  }
}
