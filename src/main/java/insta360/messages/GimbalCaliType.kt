/*
 * Maps the protobuf integers 0 to 3 onto the GimbalCaliType constants and back for Wire. ADAPTER
 * decodes through fromValue, so an integer outside 0–3 is reported as an unknown enum constant
 * rather than turned into a constant.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class GimbalCaliType(
  override val `value`: Int,
) : WireEnum {
  GIMBAL_CALI_TYPE_UNKNOWN(0),
  GIMBAL_CALI_TYPE_IDLE(1),
  GIMBAL_CALI_TYPE_IMU(2),
  GIMBAL_CALI_TYPE_MAG(3),
  ;

  public companion object {
    /**
     * GIMBAL_CALI_TYPE_UNKNOWN is the proto3 identity value, the default this field takes when it
     * is absent.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<GimbalCaliType> = object : EnumAdapter<GimbalCaliType>(
      GimbalCaliType::class,
      Syntax.PROTO_3,
      GIMBAL_CALI_TYPE_UNKNOWN) {
      override fun fromValue(`value`: Int): GimbalCaliType? = GimbalCaliType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): GimbalCaliType? = when (value) {
      0 -> GIMBAL_CALI_TYPE_UNKNOWN
      1 -> GIMBAL_CALI_TYPE_IDLE
      2 -> GIMBAL_CALI_TYPE_IMU
      3 -> GIMBAL_CALI_TYPE_MAG
      else -> null
    }
  }
}
