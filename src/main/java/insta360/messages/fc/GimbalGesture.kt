/*
 * Defines a Wire-compatible enum for a gimbal gesture, where number 0 means no gesture and 1 a
 * double tap; fromValue and the adapter share one mapping.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class GimbalGesture(
  override val `value`: Int,
) : WireEnum {
  GIMBAL_GESTURE_NONE(0),
  GIMBAL_GESTURE_DOUBLE_TAP(1),
  ;

  public companion object {
    /**
     * GIMBAL_GESTURE_NONE is the proto3 identity, so an unset field and an explicit none look the
     * same on the wire.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<GimbalGesture> = object : EnumAdapter<GimbalGesture>(GimbalGesture::class,
        Syntax.PROTO_3, GIMBAL_GESTURE_NONE) {
      override fun fromValue(`value`: Int): GimbalGesture? = GimbalGesture.fromValue(`value`)
    }

    /**
     * Numbers other than 0 and 1 map to null.
     */
    @JvmStatic
    public fun fromValue(`value`: Int): GimbalGesture? = when (`value`) {
      0 -> GIMBAL_GESTURE_NONE
      1 -> GIMBAL_GESTURE_DOUBLE_TAP
      else -> null
    }
  }
}
