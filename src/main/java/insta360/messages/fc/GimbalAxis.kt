/*
 * Gives the three gimbal axes fixed protobuf numbers and converts between those numbers and
 * constants for Wire encoding and decoding.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class GimbalAxis(
  override val `value`: Int,
) : WireEnum {
  GIMBAL_AXIS_PITCH(0),
  GIMBAL_AXIS_YAW(1),
  GIMBAL_AXIS_ROLL(2),
  ;

  public companion object {
    /**
     * GIMBAL_AXIS_PITCH is passed as the proto3 identity, the value an absent field decodes to.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<GimbalAxis> = object : EnumAdapter<GimbalAxis>(GimbalAxis::class,
        Syntax.PROTO_3, GIMBAL_AXIS_PITCH) {
      override fun fromValue(`value`: Int): GimbalAxis? = GimbalAxis.fromValue(`value`)
    }

    /**
     * Returns null outside 0 to 2, which lets the adapter spot numbers it does not know.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): GimbalAxis? = when (`value`) {
      0 -> GIMBAL_AXIS_PITCH
      1 -> GIMBAL_AXIS_YAW
      2 -> GIMBAL_AXIS_ROLL
      else -> null
    }
  }
}
