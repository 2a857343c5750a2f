/*
 * Maps video codec kinds to and from their protobuf wire integers. ADAPTER reads and writes them
 * under proto3 rules and resolves decoded numbers through fromValue.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("DataClassPrivateConstructor", "EnumEntryName", "RedundantSuppression")
enum class FCCameraCodecType constructor(
  override val `value`: Int,
) : WireEnum {
  CODEC_TYPE_UNKNOWN(0),
  CODEC_TYPE_H264(1),
  CODEC_TYPE_H265(2),
  CODEC_TYPE_MJPEG(3),
  ;

  companion object {
    /**
     * CODEC_TYPE_UNKNOWN is the 0 constant and serves as the adapter's default value.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraCodecType> = object : EnumAdapter<FCCameraCodecType>(
        FCCameraCodecType::class,
        Syntax.PROTO_3, CODEC_TYPE_UNKNOWN) {
      override fun fromValue(`value`: Int): FCCameraCodecType? = FCCameraCodecType.fromValue(value)
    }

    /**
     * Returns null for any number outside 0 to 3, such as 4.
     */
    @JvmStatic
    fun fromValue(`value`: Int): FCCameraCodecType? = when (value) {
      0 -> CODEC_TYPE_UNKNOWN
      1 -> CODEC_TYPE_H264
      2 -> CODEC_TYPE_H265
      3 -> CODEC_TYPE_MJPEG
      else -> null
    }
  }
}
