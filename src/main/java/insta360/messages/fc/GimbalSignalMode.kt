/*
 * Defines the three gimbal control modes as protobuf enum values, with a Wire adapter whose
 * decoding delegates to the companion fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class GimbalSignalMode(
  override val `value`: Int,
) : WireEnum {
  GIMBAL_MODE_DISCRETE(0),
  GIMBAL_MODE_CONTINUOUS_SPEED(1),
  GIMBAL_MODE_ANGLE_TARGET(2),
  ;

  public companion object {
    /**
     * GIMBAL_MODE_DISCRETE doubles as the proto3 identity: an encoded field with this value is
     * omitted, and a missing field reads back as discrete.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<GimbalSignalMode> = object : EnumAdapter<GimbalSignalMode>(GimbalSignalMode::class,
        Syntax.PROTO_3, GIMBAL_MODE_DISCRETE) {
      override fun fromValue(`value`: Int): GimbalSignalMode? = GimbalSignalMode.fromValue(`value`)
    }

    /**
     * fromValue(1) yields GIMBAL_MODE_CONTINUOUS_SPEED, while fromValue(3) or a negative number
     * yields null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): GimbalSignalMode? = when (`value`) {
      0 -> GIMBAL_MODE_DISCRETE
      1 -> GIMBAL_MODE_CONTINUOUS_SPEED
      2 -> GIMBAL_MODE_ANGLE_TARGET
      else -> null
    }
  }
}
