/*
 * Maps locked angles to protobuf numbers through Wire. The number is an index, not degrees, so
 * ANGLE_90 is 2. ANGLE_UNKNOWN at 0 is the proto3 default, and numbers outside 0 to 4 give null.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmStatic

enum class LockAngle(
  override val value: Int
) : WireEnum {
  ANGLE_UNKNOWN(0),
  ANGLE_0(1),
  ANGLE_90(2),
  ANGLE_180(3),
  ANGLE_270(4);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<LockAngle> = object : EnumAdapter<LockAngle>(
      LockAngle::class,
      Syntax.PROTO_3,
      ANGLE_UNKNOWN
    ) {
      override fun fromValue(value: Int): LockAngle? = LockAngle.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): LockAngle? = when (value) {
      0 -> ANGLE_UNKNOWN
      1 -> ANGLE_0
      2 -> ANGLE_90
      3 -> ANGLE_180
      4 -> ANGLE_270
      else -> null
    }
  }
}
