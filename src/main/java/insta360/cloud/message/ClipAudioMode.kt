/*
 * Numbers the clip audio modes for protobuf; ADAPTER resolves decoded numbers via fromValue, with
 * kNone as the proto3 default.
 */
package insta360.cloud.message

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * 音频模式
 */
public enum class ClipAudioMode(
  override val `value`: Int,
) : WireEnum {
  kNone(0),
  kDirectionFocus(1),
  kSpatialAudio360(3),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ClipAudioMode> = object : EnumAdapter<ClipAudioMode>(
      ClipAudioMode::class, 
      Syntax.PROTO_3, 
      kNone
    ) {
      override fun fromValue(`value`: Int): ClipAudioMode? = ClipAudioMode.fromValue(value)
    }

    /**
     * Number 2 has no constant, so fromValue(2) returns null, as does any value besides 0, 1 and
     * 3.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): ClipAudioMode? = when (value) {
      0 -> kNone
      1 -> kDirectionFocus
      3 -> kSpatialAudio360
      else -> null
    }
  }
}
