/*
 * Maps the protobuf integers 0 to 4 onto the GimbalPanoType constants and back for Wire. ADAPTER
 * encodes a constant as its value and decodes by delegating to fromValue, with
 * GIMBAL_PANO_TYPE_UNKNOWN as the identity value for an absent field.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class GimbalPanoType(
  override val `value`: Int,
) : WireEnum {
  GIMBAL_PANO_TYPE_UNKNOWN(0),
  GIMBAL_PANO_TYPE_360(1),
  GIMBAL_PANO_TYPE_180(2),
  GIMBAL_PANO_TYPE_3X3(3),
  GIMBAL_PANO_TYPE_SUPER(4),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GimbalPanoType> = object : EnumAdapter<GimbalPanoType>(
      GimbalPanoType::class,
      Syntax.PROTO_3,
      GIMBAL_PANO_TYPE_UNKNOWN) {
      override fun fromValue(`value`: Int): GimbalPanoType? = GimbalPanoType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): GimbalPanoType? = when (value) {
      0 -> GIMBAL_PANO_TYPE_UNKNOWN
      1 -> GIMBAL_PANO_TYPE_360
      2 -> GIMBAL_PANO_TYPE_180
      3 -> GIMBAL_PANO_TYPE_3X3
      4 -> GIMBAL_PANO_TYPE_SUPER
      else -> null
    }
  }
}
