/*
 * Gives the audio channel layouts their protobuf numbers, 0 to 2, and a Wire ProtoAdapter whose
 * decoding resolves numbers through fromValue, using NONE as the proto3 default.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class ChannelLayout(
  override val `value`: Int,
) : WireEnum {
  NONE(0),
  MONO(1),
  STEREO(2),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ChannelLayout> = object : EnumAdapter<ChannelLayout>(
      ChannelLayout::class, 
      Syntax.PROTO_3, 
      NONE
    ) {
      override fun fromValue(`value`: Int): ChannelLayout? = ChannelLayout.fromValue(value)
    }

    /**
     * Any other number yields null rather than a constant.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): ChannelLayout? = when (value) {
      0 -> NONE
      1 -> MONO
      2 -> STEREO
      else -> null
    }
  }
}
