/*
 * Names fifteen capture modes with codes 0 through 14 for protobuf messages; ADAPTER encodes by
 * value and decodes through the companion fromValue, with Capture_MODE_UNKNOWN as the proto3
 * default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CaptureMode(
  override val `value`: Int
) : WireEnum {
  Capture_MODE_UNKNOWN(0),
  Capture_MODE_NORMAL(1),
  Capture_MODE_BULLETTIME(2),
  Capture_MODE_HDR(3),
  Capture_MODE_TIMESHIFT(4),
  Capture_MODE_SUPER_VIDEO(5),
  Capture_MODE_LOOPRECORDING(6),
  Capture_MODE_FPV(7),
  Capture_MODE_MOVIE(8),
  Capture_MODE_SLOWMOTION(9),
  Capture_MODE_SELFIE(10),
  Capture_MODE_PURE_VIDEO(11),
  Capture_MODE_DASH_CAM(12),
  Capture_MODE_PTZ(13),
  Capture_MODE_MOSQUITO(14);

  companion object {
    /**
     * Because Capture_MODE_UNKNOWN is the identity, proto3 encoding omits a field holding it, so
     * on the wire it cannot be told apart from a field that was never set.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<CaptureMode> = object : EnumAdapter<CaptureMode>(
      CaptureMode::class, 
      Syntax.PROTO_3, 
      Capture_MODE_UNKNOWN) {
      override fun fromValue(`value`: Int): CaptureMode? = CaptureMode.fromValue(value)
    }

    /**
     * Each code in the when must equal the constructor value of its constant; for example 13 gives
     * Capture_MODE_PTZ, while 15 gives null.
     */
    @JvmStatic
    fun fromValue(`value`: Int): CaptureMode? = when (value) {
      0 -> Capture_MODE_UNKNOWN
      1 -> Capture_MODE_NORMAL
      2 -> Capture_MODE_BULLETTIME
      3 -> Capture_MODE_HDR
      4 -> Capture_MODE_TIMESHIFT
      5 -> Capture_MODE_SUPER_VIDEO
      6 -> Capture_MODE_LOOPRECORDING
      7 -> Capture_MODE_FPV
      8 -> Capture_MODE_MOVIE
      9 -> Capture_MODE_SLOWMOTION
      10 -> Capture_MODE_SELFIE
      11 -> Capture_MODE_PURE_VIDEO
      12 -> Capture_MODE_DASH_CAM
      13 -> Capture_MODE_PTZ
      14 -> Capture_MODE_MOSQUITO
      else -> null
    }
  }
}
