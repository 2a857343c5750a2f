/*
 * Maps the six IMU calibration faces to the integers a proto3 Wire message carries, and back
 * again. ADAPTER encodes a constant as its value and decodes through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class ImuCalibFace(
  override val value: Int
) : WireEnum {
  IMU_FACE_Z_UP(0),
  IMU_FACE_Z_DOWN(1),
  IMU_FACE_X_UP(2),
  IMU_FACE_X_DOWN(3),
  IMU_FACE_Y_UP(4),
  IMU_FACE_Y_DOWN(5);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ImuCalibFace> = object : EnumAdapter<ImuCalibFace>(
      ImuCalibFace::class,
      Syntax.PROTO_3,
      IMU_FACE_Z_UP
    ) {
      // Unknown integers come back null, which the adapter treats as an unknown constant rather
      // than as a face.
      override fun fromValue(value: Int) = ImuCalibFace.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ImuCalibFace? = when (value) {
      0 -> IMU_FACE_Z_UP
      1 -> IMU_FACE_Z_DOWN
      2 -> IMU_FACE_X_UP
      3 -> IMU_FACE_X_DOWN
      4 -> IMU_FACE_Y_UP
      5 -> IMU_FACE_Y_DOWN
      else -> null
    }
  }
}
