/*
 * Numbers eight capture types 0 through 7 for protobuf, with ADAPTER writing each constant's value
 * and decoding through fromValue. RAW_CAPTURE_TYPE_OFF at 0 is the identity value, so a message
 * field holding it is left out of the encoding.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class RawCaptureType(
  override val value: Int
) : WireEnum {
  RAW_CAPTURE_TYPE_OFF(0),

  RAW_CAPTURE_TYPE_DNG(1),

  RAW_CAPTURE_TYPE_RAW(2),

  RAW_CAPTURE_TYPE_PURESHOT(3),

  RAW_CAPTURE_TYPE_PURESHOT_RAW(4),

  RAW_CAPTURE_TYPE_INSP(5),

  RAW_CAPTURE_TYPE_INSP_RAW(6),

  RAW_CAPTURE_TYPE_IDEAL_RAW(7);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<RawCaptureType> = object : EnumAdapter<RawCaptureType>(
      RawCaptureType::class, Syntax.PROTO_3, RAW_CAPTURE_TYPE_OFF) {
      override fun fromValue(`value`: Int): RawCaptureType? = RawCaptureType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): RawCaptureType? = when (value) {
      0 -> RAW_CAPTURE_TYPE_OFF
      1 -> RAW_CAPTURE_TYPE_DNG
      2 -> RAW_CAPTURE_TYPE_RAW
      3 -> RAW_CAPTURE_TYPE_PURESHOT
      4 -> RAW_CAPTURE_TYPE_PURESHOT_RAW
      5 -> RAW_CAPTURE_TYPE_INSP
      6 -> RAW_CAPTURE_TYPE_INSP_RAW
      7 -> RAW_CAPTURE_TYPE_IDEAL_RAW
      else -> null
    }
  }
}
