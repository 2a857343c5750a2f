/*
 * Maps pixel format kinds to and from their protobuf wire integers, which run from 0 through 10
 * with no gaps. ADAPTER encodes each constant's value under proto3 rules and decodes by calling
 * fromValue, so the constant list and the when must change together.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * 像素格式类型
 */
@Suppress("DataClassPrivateConstructor", "EnumEntryName", "RedundantSuppression")
enum class FCCameraFormatType constructor(
  override val `value`: Int,
) : WireEnum {
  FORMAT_TYPE_UNKNOWN(0),
  FORMAT_TYPE_NV12(1),
  FORMAT_TYPE_NV21(2),
  FORMAT_TYPE_YUV420(3),
  FORMAT_TYPE_YUV422(4),
  FORMAT_TYPE_RGB24(5),
  FORMAT_TYPE_BGR24(6),
  FORMAT_TYPE_RAW10(7),
  FORMAT_TYPE_RAW12(8),
  FORMAT_TYPE_RAW16(9),
  FORMAT_TYPE_P010_10LE(10),
  ;

  companion object {
    /**
     * FORMAT_TYPE_UNKNOWN, the 0 constant, is handed to the adapter as its default value.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<FCCameraFormatType> = object : EnumAdapter<FCCameraFormatType>(
        FCCameraFormatType::class,
        Syntax.PROTO_3, FORMAT_TYPE_UNKNOWN) {
      override fun fromValue(`value`: Int): FCCameraFormatType? = FCCameraFormatType.fromValue(value)
    }

    /**
     * Returns null for negative numbers and for anything above 10, such as 11.
     */
    @JvmStatic
    fun fromValue(`value`: Int): FCCameraFormatType? = when (value) {
      0 -> FORMAT_TYPE_UNKNOWN
      1 -> FORMAT_TYPE_NV12
      2 -> FORMAT_TYPE_NV21
      3 -> FORMAT_TYPE_YUV420
      4 -> FORMAT_TYPE_YUV422
      5 -> FORMAT_TYPE_RGB24
      6 -> FORMAT_TYPE_BGR24
      7 -> FORMAT_TYPE_RAW10
      8 -> FORMAT_TYPE_RAW12
      9 -> FORMAT_TYPE_RAW16
      10 -> FORMAT_TYPE_P010_10LE
      else -> null
    }
  }
}
