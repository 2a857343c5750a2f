/*
 * Enumerates six camera posture values with contiguous codes 0 through 5 and provides a proto3
 * Wire adapter whose decoding relies on the companion fromValue lookup.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class CameraPostureType(
  override val `value`: Int
) : WireEnum {
  CAMERA_POSTURE_ROTATE_0(0),
  CAMERA_POSTURE_ROTATE_90(1),
  CAMERA_POSTURE_ROTATE_180(2),
  CAMERA_POSTURE_ROTATE_270(3),
  CAMERA_POSTURE_UP(4),
  CAMERA_POSTURE_DOWN(5);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CameraPostureType> = object : EnumAdapter<CameraPostureType>(
      CameraPostureType::class, 
      Syntax.PROTO_3, 
      CAMERA_POSTURE_ROTATE_0) {
      override fun fromValue(`value`: Int): CameraPostureType? = CameraPostureType.fromValue(value)
    }

    /**
     * Looks up by exact code; for example 3 gives CAMERA_POSTURE_ROTATE_270, while 6 or -1 give
     * null, which the Wire enum adapter treats as an unrecognised constant.
     */
    @JvmStatic
    fun fromValue(`value`: Int): CameraPostureType? = when (value) {
      0 -> CAMERA_POSTURE_ROTATE_0
      1 -> CAMERA_POSTURE_ROTATE_90
      2 -> CAMERA_POSTURE_ROTATE_180
      3 -> CAMERA_POSTURE_ROTATE_270
      4 -> CAMERA_POSTURE_UP
      5 -> CAMERA_POSTURE_DOWN
      else -> null
    }
  }
}
